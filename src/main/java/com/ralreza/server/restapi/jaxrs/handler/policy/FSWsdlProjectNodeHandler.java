/*
 * Exposes REST operations that create and upgrade WSDL-based service policies, driven by a request
 * entity that names the WSDL source (a WSDL library or a URL), the operations to expose and a JSON
 * array of per-port listener and remote policy settings. Creation and upgrade both validate the
 * port JSON first, then build or re-import the WSDL project node through NamespaceManager. They
 * then bind one virtual directory per port to its listener and remote policies and persist the
 * result through an FSProjectNodeHandler delegate. Validation messages gathered along the way
 * share the errorMessages field, which each public entry point resets before use.
 */
package com.ralreza.server.restapi.jaxrs.handler.policy;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.NOT_ACCEPTABLE;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.BoundRemotePolicy;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.SavingException;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.BaseNode;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.wsdl.WsdlDetails;
import com.ralreza.server.process.wsdl.WsdlInfo;
import com.ralreza.server.process.wsdl.SchemaElementHelper;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.process.wsdl.WsdlImporter;
import com.ralreza.server.process.wsdl.WsdlInfoException;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.server.restapi.FSPseudoWsdlNode;
import com.ralreza.server.restapi.FSPseudoWsdlUpgradeNode;
import com.ralreza.server.restapi.FSPseudoWsdlUpgradeNode.WsdlType;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.UrlPathValidator;
import com.ralreza.util.validation.Validators;
import com.ralreza.web.WebUtils;
import com.wordnik.swagger.annotations.ApiImplicitParam;
import com.wordnik.swagger.annotations.ApiImplicitParams;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.LogRecord;

import javax.validation.Valid;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.wsdl.WSDLException;

import org.apache.struts.action.ActionErrors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends PolicyHandler with the pseudo-WSDL entity and holds a delegate handler for the real
 * FSWsdlProjectNode, which does conflict checks, removal and persistence.
 */
@ManagedOperation
public class FSWsdlProjectNodeHandler extends PolicyHandler<FSPseudoWsdlNode> {

    /**
     * Keys read from each object of the portInformation JSON array; the same keys are used by
     * validateJsonArray and updateVirtualDirectory.
     */
    public static final String LISTENER_POLICY = "listenerPolicy";
    public static final String REMOTE_POLICY = "remotePolicy";
    public static final String VIRTUAL_PATH = "virtualPath";
    public static final String PORT_INFORMATION = "portInformation";

    /**
     * Delegate that checks name conflicts, removes half-built policies on failure and saves the
     * finished node.
     */
    private final FSProjectNodeHandler<FSWsdlProjectNode> wsdlHandler = new FSProjectNodeHandler<FSWsdlProjectNode>(FSWsdlProjectNode.class);
    /**
     * Messages collected during one request; reset at the start of createPolicyForm and
     * upgradePolicy, then read by createWsdlProjectFromUrl and validateWsdlLibraryParams, which
     * throw if it is not empty.
     */
    private List<String> errorMessages;

    /**
     * Gives access to the entity class
     */
    public FSWsdlProjectNodeHandler(Class<FSPseudoWsdlNode> entityClass) {
        super(entityClass);
    }

    /**
     * Creates a WSDL file mapping
     *
     * @param createWsdl An entity representing the properties of a WSDL file mapping
     * @return The WSDL based service with the provided properties
     */
    @ApiOperation(value = "REST_API_POLICY_HANDLER_CREATE_POLICY_DESCRIPTION")
    public Response createPolicyForm(@Context UriInfo uriInfo, @Valid FSPseudoWsdlNode createWsdl) throws Exception {
        // Reset before any validation so messages from an earlier request on this instance are not
        // reported again.
        errorMessages = new ArrayList<String>();
        // Port information is parsed and validated before any node is created, so bad listener or
        // remote names fail the request without leaving a partial project behind.
        final JSONArray jsonArray = KeyPairHandler.getValidJsonArray(createWsdl.getPortInformation(), PORT_INFORMATION);
        validateJsonArray(jsonArray);
        final String name = createWsdl.getDisplayName();
        Validators.NOT_EMPTY.validate(name, "name");
        // Rejects a display name already used by an existing resource before any WSDL is imported.
        wsdlHandler.validateConflictingResourceDoesNotExist(name);
        return createPolicyInternal(uriInfo, createWsdlProjectNode(createWsdl));
    }

    /**
     * Picks the creation path from the WSDL source: only WSDL_LIBRARY goes to the library path,
     * and every other value, null included, goes to the URL path. A null node is reported as
     * NOT_FOUND. The node then gets its flags, log settings and port bindings.
     */
    private FSWsdlProjectNode createWsdlProjectNode(FSPseudoWsdlNode createWsdl) throws Exception {
        final WsdlType wsdlSource = createWsdl.getWsdlSource();
        final FSWsdlProjectNode node;
        if (WsdlType.WSDL_LIBRARY == wsdlSource) {
            node = createWsdlProjectFromLibrary(createWsdl);
        } else {
            node = createWsdlProjectFromUrl(createWsdl, wsdlSource);
        }
        if (node == null) {
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_COULD_NOT_CREATE_WSDL",
                    wsdlSource), NOT_FOUND);
        }
        // Runs after the node already exists in the namespace, which is why the failure paths
        // inside it remove the policy again.
        updateWsdlProject(createWsdl, node);
        return node;
    }

    /**
     * Copies validation, processing and post-processing settings from the request onto the new
     * node. The idpGroup and description are copied only when non-null, so a missing value keeps
     * the node's own default.
     */
    private void updateWsdlProject(FSPseudoWsdlNode createWsdl, FSWsdlProjectNode node) throws Exception {
        final String idpGroup = createWsdl.getIdpGroup();
        if (idpGroup != null) {
            node.setIdpGroup(idpGroup);
        }
        node.setAllowAdditionalHeaders(createWsdl.isAllowAdditionalHeaders());
        node.setEnvelopeValidation(createWsdl.isEnvelopeValidation());
        node.setHeaderValidation(createWsdl.isHeaderValidation());
        node.setBodyValidation(createWsdl.isBodyValidation());
        node.setWsiValidation(createWsdl.isWsiValidation());
        node.setProcessRequest(createWsdl.isProcessRequest());
        node.setProcessResponse(createWsdl.isProcessResponse());
        node.setRequestProcessType(createWsdl.getRequestProcessType());
        node.setRequestProcessName(createWsdl.getRequestProcessName());
        node.setResponseProcessName(createWsdl.getResponseProcessName());
        node.setResponseProcessType(createWsdl.getResponseProcessType());
        node.setPostRequestProcessName(createWsdl.getPostRequestProcessName());
        node.setPostRequestProcessType(createWsdl.getPostRequestProcessType());
        node.setPostResponseProcessName(createWsdl.getPostResponseProcessName());
        node.setPostResponseProcessType(createWsdl.getPostResponseProcessType());
        node.setPostProcessRequest(createWsdl.isPostProcessRequest());
        node.setPostProcessResponse(createWsdl.isPostProcessResponse());
        // If the log configuration is rejected, the just-created policy is removed by display name
        // before the exception is rethrown, so a failed request leaves no orphan project.
        try {
            updateProjectLogConfig(createWsdl, node);
        } catch (ValidationException e) {
            wsdlHandler.removePolicy(node.getDisplayName());
            throw e;
        }
        final String description = createWsdl.getDescription();
        if (description != null) {
            node.setDescription(description);
        }
        // The port JSON is parsed again here. With wsdlCount 0 and update false,
        // updateVirtualDirectory binds ports whenever the new project has at least one port. Any
        // failure removes the policy and is reported as BAD_REQUEST.
        try {
            final JSONArray jsonArray = KeyPairHandler.getValidJsonArray(createWsdl.getPortInformation(), PORT_INFORMATION);
            updateVirtualDirectory(jsonArray, node, 0, false);
        } catch (Exception e) {
            wsdlHandler.removePolicy(node.getDisplayName());
            throw new FsRestException(e, BAD_REQUEST);
        }
    }

    /**
     * Writes the request's policy log settings into the node's existing PolicyLogConfig object. It
     * changes that object in place, and ValidationException from the setters goes to the caller.
     */
    public static void updateProjectLogConfig(FSPseudoWsdlNode pseudo, FSProjectNode node) throws ValidationException {
        final PolicyLogConfig logConfig = node.getPolicyLogConfig();
        logConfig.setEnabled(pseudo.isPolicyLogEnabled());
        logConfig.setPolicyLogLevel(pseudo.getPolicyLogLevel());
        logConfig.setLogMessageCodes(pseudo.isLogLevelOverrideEnabled());
        logConfig.setFilterCodes(pseudo.isFilterCodes());
        logConfig.setErrorCodes(pseudo.getErrorCodes());
        logConfig.setPatternMatch(pseudo.getPatternMatch());
    }

    /**
     * Collects a missing URL and a name conflict as messages instead of failing on the first one,
     * then throws them all together as NOT_ACCEPTABLE, joined by CRLF.
     */
    private FSWsdlProjectNode createWsdlProjectFromUrl(FSPseudoWsdlNode createWsdl, WsdlType wsdlSource) {
        final String url = createWsdl.getWsdlUrl();
        if (url == null) {
            errorMessages.add(ResourceBundleWrapper.LOGGING.getString("REST_API_URL_NOT_DEFINED", wsdlSource));
        }
        final String name = createWsdl.getDisplayName();
        try {
            wsdlHandler.validateConflictingResourceDoesNotExist(name);
        } catch (Exception e) {
            errorMessages.add(e.getMessage());
        }
        final String userName = createWsdl.getUserName();
        final String password = createWsdl.getPassword();
        // Messages already added to errorMessages earlier in this request are included in this
        // check too.
        if (!errorMessages.isEmpty()) {
            final String join = StringUtils.join(errorMessages, "\r\n");
            throw new FsRestException(join, NOT_ACCEPTABLE);
        }
        // After a successful import, the new project is looked up again by display name and type.
        // The method returns null if the import reports no success, and the caller turns that into
        // NOT_FOUND.
        if (wsdlCreatedFromUrl(url, name, userName, password, false)) {
            final NamespaceManager namespace = NamespaceManager.getInstance();
            return (FSWsdlProjectNode) namespace.findProjectNode(name, NodeType.FS_WSDL_PROJECT_NODE);
        }
        return null;
    }

    /**
     * Names each missing library parameter, then throws every pending message at once. For
     * example, a null library and an empty operations list give the required list [library
     * message, "operations"], which is joined with ", " into one REST_API_NOT_DEFINED message
     * before the NOT_ACCEPTABLE throw.
     */
    private void validateWsdlLibraryParams(String wsdlLibrary, List<String> operations) {
        final List<String> required = new ArrayList<String>();
        if (wsdlLibrary == null) {
            required.add(ResourceBundleWrapper.LOGGING.getString("REST_API_LIBRARY_NOT_DEFINED"));
        }
        if (operations == null || operations.isEmpty()) {
            required.add("operations");
        }
        if (!required.isEmpty()) {
            final String join = StringUtils.join(required, ", ");
            errorMessages.add(ResourceBundleWrapper.LOGGING.getString("REST_API_NOT_DEFINED", join));
        }
        // Also raises any messages already in errorMessages, so this is the last validation gate
        // for the library path.
        if (!errorMessages.isEmpty()) {
            final String join = StringUtils.join(errorMessages, "\r\n");
            throw new FsRestException(join, NOT_ACCEPTABLE);
        }
    }

    /**
     * Finds the aggregate WSDL library by exact display name and builds the project from the
     * selected operations. The first matching library is used, and no match gives NOT_FOUND.
     */
    private FSWsdlProjectNode createWsdlProjectFromLibrary(FSPseudoWsdlNode createWsdl) throws UnboundNodeException, WsdlInfoException, WSDLException {
        final String wsdlLibrary = createWsdl.getWsdlLibrary();
        validateWsdlLibraryParams(wsdlLibrary, createWsdl.getOperations());
        final String name = createWsdl.getDisplayName();
        final String description = createWsdl.getDescription();
        final String namespace = createWsdl.getWsdlNamespace();
        final String definitionName = createWsdl.getWsdlDefinitionName();
        final String serviceName = createWsdl.getWsdlServiceName();
        final String portName = createWsdl.getWsdlPortName();
        final String bindingName = createWsdl.getWsdlBindingName();
        final List<String> operations = createWsdl.getOperations();
        final String portTypeName = createWsdl.getWsdlPortTypeName();
        FSWsdlProjectNode projectNode = null;
        final NamespaceManager manager = NamespaceManager.getInstance();
        // The aggregate nodes are scanned in the order the manager returns them. wsdlLibrary is
        // non-null here because validateWsdlLibraryParams has already thrown otherwise.
        for (FSAggregateWsdlNode node : manager.getAggregateWsdlNodes(false)) {
            final String libName = node.getDisplayName();
            if (libName.equals(wsdlLibrary)) {
                projectNode = updateWsdlDocument(name, description, namespace, definitionName, serviceName,
                        portName, bindingName, operations, portTypeName, node, false);
                break;
            }
        }
        if (projectNode == null) {
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_LIBRARY_NOT_FOUND",
                    wsdlLibrary), NOT_FOUND);
        }
        return projectNode;
    }

    /**
     * Builds or rebuilds a WSDL project from a library. It resolves the requested operation names
     * to ids, reads details from the first WSDL holding them and fills any missing service, port,
     * binding and port type names before calling the manager. The update flag is passed through so
     * the same call serves both create and upgrade.
     */
    private FSWsdlProjectNode updateWsdlDocument(String name, String description, String namespace, String wsdlDefinition, String serviceName,
                                                 String portName, String bindingName, List<String> operations, String portTypeName, FSAggregateWsdlNode node, boolean update)
            throws UnboundNodeException, WsdlInfoException, WSDLException {
        final NamespaceManager manager = NamespaceManager.getInstance();
        final Set<Integer> operationIdsFixed = new HashSet<>();
        // Fills operationIdsFixed as a side effect and returns that same set, so both names refer
        // to the matched operation ids.
        final Set<Integer> matchedOperationIds = getOperations(operations, manager.getAggregatedOperationIds(node), operationIdsFixed);
        final List<Integer> operationIds = new ArrayList<>(matchedOperationIds);
        final List<String> labels = new ArrayList<>();
        final List<LogRecord> logs = new ArrayList<>();

        final String virtualDirectoryName = name;
        // Only the WSDL documents that contain the selected operations are returned, so their
        // count decides where default names come from below.
        final WsdlInfo[] wsdlArray = manager.getWsdlsWithOperations(node, operationIdsFixed);
        final WsdlDetails wsdlDetails = SchemaElementHelper.getDetails(wsdlArray[0], portName);

        final String serviceNameFinal;
        final String portNameFinal;
        final String bindingNameFinal;
        final String portTypeNameFinal;

        // With exactly one WSDL, each null request value falls back to that WSDL's own name. For
        // example, a null service name and a WSDL service named "Orders" give "Orders".
        if (wsdlArray.length == 1) {
            // Use the wsdl details for the missing properties from the FSPseudoWsdlNode
            serviceNameFinal = getValue(serviceName, wsdlDetails.getServiceName());
            portNameFinal = getValue(portName, wsdlDetails.getPortName());
            bindingNameFinal = getValue(bindingName, wsdlDetails.getBindingName());
            portTypeNameFinal = getValue(portTypeName, wsdlDetails.getPortTypeName());
        } else {
            // In this case there isn't a single WSDL to use the details from, so use the given name for the missing values
            serviceNameFinal = (serviceName == null) ? virtualDirectoryName : serviceName;
            portNameFinal = (portName == null) ? virtualDirectoryName : portName;
            bindingNameFinal = (bindingName == null) ? virtualDirectoryName : bindingName;
            portTypeNameFinal = (portTypeName == null) ? virtualDirectoryName : portTypeName;
        }

        try {
            // A null namespace falls back to the target namespace of the first WSDL, whichever
            // branch chose the names.
            final String namespaceFinal = (namespace == null) ? wsdlDetails.getTargetNamespace() : namespace;
            // Same call as the web admin's "new WSDL policy from library" page.
            return manager.createAggregateWsdlNodeFromWsdl(node.getId(), name, description, labels, update, namespaceFinal,
                    operationIds, logs, wsdlDefinition, serviceNameFinal, portNameFinal, bindingNameFinal, portTypeNameFinal);
        } catch (WsdlInfoException | UnboundNodeException | ValidationException e) {
            // Manager failures are turned into a NOT_FOUND REST error that carries the original
            // message.
            throw new FsRestException(e.getMessage(), NOT_FOUND);
        }
    }

    /**
     * Binds each port of the project to a listener policy, an optional virtual path and optional
     * remote policies, in array order. The JSON entry at index i configures the virtual directory
     * of port i, so both lists must have the same length.
     */
    private void updateVirtualDirectory(JSONArray jsonArray, FSWsdlProjectNode projectNode, int wsdlCount, boolean update) throws Exception {
        final NamespaceManager nsManager = NamespaceManager.getInstance();
        final CommunicationManager part = CommunicationManager.getInstance();
        final PortInfo[] infoArray = nsManager.getWsdlArray(projectNode.getId());
        final int jlen = jsonArray.length();
        final int ilen = infoArray.length;
        // On create, wsdlCount is 0, so ports are bound whenever the project has any. On a URL
        // upgrade, update is false, so binding runs only when the port count grew: 2 ports before
        // and 3 after gives 2 < 3 and binding runs, while 2 and 2 skips it. A library upgrade
        // passes update true and always rebinds.
        if (wsdlCount < ilen || update) {
            // For example, 3 ports with 2 JSON entries fails with BAD_REQUEST, and the message
            // shows both counts.
            if (jlen != ilen) {
                throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_INVALID_NUM_LISTENERS",
                        new Object[]{ilen, jlen}), BAD_REQUEST);
            }
            for (int i = 0; i < ilen; i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                final String listenerPolicy = jsonObject.has(LISTENER_POLICY) ? jsonObject.getString(LISTENER_POLICY) : null;
                final String virtualPath = jsonObject.has(VIRTUAL_PATH) ? jsonObject.getString(VIRTUAL_PATH) : null;
                final String remotePolicy = jsonObject.has(REMOTE_POLICY) ? jsonObject.getString(REMOTE_POLICY) : null;
                // Works on a copy of the virtual directory node. The changes reach the namespace
                // through applyRemoteSpecs at the end of each iteration.
                final FSVirtualDirectoryNode vdNode = (FSVirtualDirectoryNode) NamespaceManager.getNodeCopy(infoArray[i].getNodeId(), false);
                final AbstractNetworkPolicy listener = part.getNetworkPolicy(listenerPolicy);
                vdNode.setListenerPolicyName(listenerPolicy);
                // The path is set only for an HTTP listener; for other listener types any
                // virtualPath in the entry is ignored.
                if (listener instanceof HttpListenerPolicy && virtualPath != null) {
                    vdNode.setPath(virtualPath);
                }
                final BoundRemotePolicy[] remoteArray;
                // Giving remote policies switches the directory to proxy mode and builds one
                // remote slot per backend. The listed names must match the slots one to one, and
                // each name is trimmed before being assigned by position.
                if (remotePolicy != null) {
                    vdNode.setShowAllRemote(true);
                    vdNode.setProxyMode(true);
                    remoteArray = nsManager.buildRemoteSpecs(vdNode);
                    final List<String> remoteList = StringUtils.splitToList(remotePolicy);
                    if (remoteList.size() != remoteArray.length) {
                        throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_INVALID_NUM_REMOTE_POLICIES",
                                new Object[]{remoteArray.length, remoteList.size()}), BAD_REQUEST);
                    }
                    for (int j = 0; j < remoteArray.length; j++) {
                        remoteArray[j].setRemotePolicyName(remoteList.get(j).trim());
                    }
                } else {
                    // Without remote policies, proxy mode is turned off and an empty spec array is
                    // applied.
                    vdNode.setShowAllRemote(false);
                    vdNode.setProxyMode(false);
                    remoteArray = new BoundRemotePolicy[0];
                }
                // Each bound directory is enabled before it is saved, so a port configured here is
                // always active.
                vdNode.setEnabled(true);
                try {
                    nsManager.applyRemoteSpecs(vdNode, remoteArray);
                } catch (PolicyNotFoundException | SavingException | UnboundNodeException | AccessException e) {
                    throw new FsRestException(e.getMessage(), NOT_FOUND);
                }
            }
        }
    }

    /**
     * Turns each requested operation string into aggregated operation ids and adds them to the
     * given set. A string matches every map key that contains it, so one request string can select
     * several ids. The format check needs a non-empty part between the first "{" and "}", and
     * removing that part must leave exactly one "/".
     */
    private Set<Integer> getOperations(List<String> operations, List<Integer> ids, Set<Integer> operationIds) throws UnboundNodeException {
        final NamespaceManager namespace = NamespaceManager.getInstance();
        final Map<String, Integer> idMap = namespace.mapOperationIds(ids);
        boolean isValid = true;
        // An empty operations list adds nothing; validateWsdlLibraryParams rejects that case
        // before this point.
        for (final String operation : operations) {
            boolean isMatch = false;
            final String formatted = operation.trim();
            for (final Map.Entry<String, Integer> entry : idMap.entrySet()) {
                // For example, "{urn:x}Svc/Op" has "urn:x" between the braces; removing it leaves
                // "{}Svc/Op", which splits into two pieces, so the string passes. Without braces
                // the string fails.
                final String name = org.apache.commons.lang.StringUtils.substringBetween(formatted, "{", "}");
                if (!StringUtils.isEmpty(name)) {
                    final String replace = formatted.replace(name, "");
                    final String[] split = replace.split("/");
                    if (split.length != 2) {
                        isValid = false;
                    }
                } else {
                    isValid = false;
                }
                // Matching uses substring containment on the mapped key, not equality.
                if (entry.getKey().contains(formatted)) {
                    operationIds.add(entry.getValue());
                    isMatch = true;
                }
            }
            // A string that matches no key, or fails the format check, stops the whole request
            // with NOT_FOUND. isValid is never reset between operations, so once any string fails
            // the check, the request fails.
            if (!isMatch || !isValid) {
                throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_OPERATION_INVALID",
                        formatted), NOT_FOUND);
            }
        }
        return operationIds;
    }

    /**
     * Downloads the WSDL and imports it under the given display name. update tells the importer
     * whether it is replacing an existing project. Import validation errors become BAD_REQUEST.
     */
    public boolean wsdlCreatedFromUrl(String sourceUrl, String displayName, String userName, String password, boolean update) {
        final byte[] wsdlBytes = WebUtils.getBytesFromURL(sourceUrl, new ActionErrors(), userName, password, null);
        final WsdlImporter importer = new WsdlImporter();
        final boolean success;
        try {
            success = importer.importWsdl(displayName, null, null, wsdlBytes, sourceUrl, update, false);
        } catch (ValidationException e) {
            throw new FsRestException(e.getMessage(), BAD_REQUEST);
        }
        // Any log record from the importer counts as failure, even when success is true. The
        // messages are joined with spaces and thrown as NOT_FOUND.
        final LogRecord[] logRecords = importer.getLogRecords();
        if (logRecords.length > 0) {
            final StringBuilder sb = new StringBuilder();
            for (final LogRecord logRecord : logRecords) {
                sb.append(logRecord.getMessage());
                sb.append(" ");
            }
            throw new FsRestException(sb.toString(), NOT_FOUND);
        }
        // The importer caches are cleared only after a successful import with no log records.
        if (success) {
            importer.clearCaches();
        }
        return success;
    }

    /**
     * Returns the first value unless it is null, then the second. For example, getValue(null,
     * "Svc") is "Svc" and getValue("", "Svc") is "", because only null triggers the fallback.
     */
    public static String getValue(String virtualName, String result) {
        String value = virtualName;
        if (virtualName == null) {
            value = result;
        }
        return value;
    }

    /**
     * Saves the node through the delegate and answers 201 Created, with a location URI built from
     * the display name and the saved node as the body. Used for both create and upgrade.
     */
    protected Response createPolicyInternal(UriInfo uriInfo, FSWsdlProjectNode node) throws Exception {
        final String name = node.getDisplayName();
        final FSWsdlProjectNode result = wsdlHandler.createOrUpdatePolicyInternal(name, node);
        return addResponseContentType(Response.created(getUri(uriInfo, name))).entity(result).build();
    }

    /**
     * Upgrades a WSDL based service from a WSDL library or a WSDL URL
     *
     * @param uriInfo The entity containing context path and id parameters
     * @return The upgraded WSDL based service
     */
    @ApiOperation(value = "REST_API_POLICY_HANDLER_UPGRADE_POLICY_DESCRIPTION")
    @ApiImplicitParams(
            @ApiImplicitParam(name = "id", dataType = "string", paramType = "path", required = true)
    )
    public Response upgradePolicy(@Context UriInfo uriInfo, @Valid FSPseudoWsdlUpgradeNode upgrade) throws Exception {
        // The policy to upgrade is named by the "id" path parameter and must already exist as a
        // WSDL project.
        final String name = (String) uriInfo.getPathParameters().getFirst("id");
        Validators.NOT_EMPTY.validate(name, "name");
        // Reset before validateWsdlLibraryParams, which reads this list on the library path.
        errorMessages = new ArrayList<String>();
        final NamespaceManager nsManager = NamespaceManager.getInstance();
        boolean update = false;
        FSWsdlProjectNode projectNode = (FSWsdlProjectNode) nsManager.findProjectNode(name, NodeType.FS_WSDL_PROJECT_NODE);
        if (projectNode == null) {
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_POLICY_NOT_FOUND", name), NOT_FOUND);
        }
        final Integer projectId = projectNode.getId();
        // The port count is taken before the upgrade, so updateVirtualDirectory can tell whether a
        // URL re-import added ports.
        final int wsdlCount = nsManager.getWsdlArray(projectId).length;
        final WsdlType wsdlSource = upgrade.getWsdlSource();
        final JSONArray jsonArray = KeyPairHandler.getValidJsonArray(upgrade.getPortInformation(), PORT_INFORMATION);

        validateJsonArray(jsonArray);

        // Three cases: a library source rebuilds the project from chosen operations and forces
        // port rebinding; any other non-URL source is rejected; a null or URL source re-imports
        // from the URL.
        if (WsdlType.WSDL_LIBRARY == wsdlSource) {
            final String wsdlLibrary = upgrade.getWsdlLibrary();
            final List<String> operations = upgrade.getOperations();
            validateWsdlLibraryParams(wsdlLibrary, operations);
            final FSAggregateWsdlNode aggregateNode = (FSAggregateWsdlNode) nsManager.findProjectNode(wsdlLibrary, NodeType.FS_AGGREGATE_WSDL_NODE);
            if (aggregateNode == null) {
                throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_LIBRARY_NOT_FOUND",
                        wsdlLibrary), NOT_FOUND);
            }
            projectNode = updateWsdlDocument(name, upgrade.getDescription(), upgrade.getWsdlNamespace(), upgrade.getWsdlDefinitionName(), upgrade.getWsdlServiceName(),
                    upgrade.getWsdlPortName(), upgrade.getWsdlBindingName(), operations, upgrade.getWsdlPortTypeName(), aggregateNode, true);
            update = true;
        } else if (wsdlSource != null && WsdlType.URL != wsdlSource) {
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_WSDL_HANDLER_INVALID_WSDL_SOURCE",
                    wsdlSource), BAD_REQUEST);
        } else {
            // A URL upgrade is refused for a project that is linked to an existing aggregate WSDL
            // library, so such projects can only be upgraded from a library.
            final Integer aggregateId = projectNode.getAggregateWsdlId();
            if (!BaseNode.DEFAULT_ID.equals(aggregateId) && nsManager.isAggregateWsdlNode(aggregateId)) {
                throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_WSDL_HANDLER_INVALID_UPGRADE_TYPE"),
                        BAD_REQUEST);
            }
            final String url = upgrade.getWsdlUrl();
            if (url == null) {
                throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_URL_NOT_DEFINED",
                        wsdlSource), BAD_REQUEST);
            }
            final String userName = upgrade.getUserName();
            final String password = upgrade.getPassword();
            // The boolean result is not checked here; import failures reach the caller only
            // through the exceptions thrown inside wsdlCreatedFromUrl.
            wsdlCreatedFromUrl(url, name, userName, password, true);

        }
        updateVirtualDirectory(jsonArray, projectNode, wsdlCount, update);
        // A fresh copy is loaded by id after the upgrade and rebinding, so the response shows the
        // stored state rather than the local variable.
        projectNode = (FSWsdlProjectNode) NamespaceManager.getNodeCopy(projectId, false);
        return createPolicyInternal(uriInfo, projectNode);
    }

    /**
     * Checks every port entry and gathers all problems before failing: path syntax, listener and
     * remote policy names through ManagedObjectUtil, and a virtual path given with a non-HTTP
     * listener. Every entry must carry listenerPolicy. An empty array passes.
     */
    public void validateJsonArray(JSONArray jsonArray) throws JSONException, PolicyNotFoundException {
        boolean listenerPolicy = true;
        final List<String> messageList = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            final JSONObject jsonObject = jsonArray.getJSONObject(i);
            String virtualPath = null;
            if (jsonObject.has(VIRTUAL_PATH)) {
                virtualPath = jsonObject.getString(VIRTUAL_PATH);
                try {
                    UrlPathValidator.INSTANCE.validate(virtualPath, VIRTUAL_PATH);
                } catch (ValidationException e) {
                    messageList.add(e.getMessage());
                }
            }
            // The listener check for an entry runs only when it has a listenerPolicy key. If any
            // entry lacks one, the flag stays false for the rest of the array.
            if (jsonObject.has(LISTENER_POLICY)) {
                final String listenerPolicyString = jsonObject.getString(LISTENER_POLICY);
                try {
                    ManagedObjectUtil.checkNotExists(AbstractListenerPolicy.class, listenerPolicyString);
                    // A virtual path may only be given together with an HTTP listener policy
                    if (!StringUtils.isEmpty(listenerPolicyString)) {
                        final AbstractNetworkPolicy networkPolicy = CommunicationManager.getInstance().getNetworkPolicy(listenerPolicyString);
                        if (!(networkPolicy instanceof HttpListenerPolicy) && virtualPath != null) {
                            messageList.add(ResourceBundleWrapper.LOGGING.getString("REST_API_VIRTUAL_DIRECTORY_PATH_INVALID",
                                    listenerPolicyString));
                        }
                    }
                } catch (ValidationException e) {
                    messageList.add(e.getMessage());
                }
            } else {
                listenerPolicy = false;
            }
            // The remote policy string is split into names, and each trimmed name is checked on
            // its own, so one bad name adds one message.
            if (jsonObject.has(REMOTE_POLICY)) {
                final String remotePolicyString = jsonObject.getString(REMOTE_POLICY);
                final List<String> remotePolicies = StringUtils.splitToList(remotePolicyString);
                for (final String string : remotePolicies) {
                    try {
                        final String trimName = string.trim();
                        ManagedObjectUtil.checkNotExists(AbstractRemotePolicy.class, trimName);
                    } catch (ValidationException e) {
                        messageList.add(e.getMessage());
                    }
                }
            }
        }
        // When other problems exist, the missing-listener message is appended to them, so one
        // BAD_REQUEST reports everything.
        if (!messageList.isEmpty()) {
            if (!listenerPolicy) {
                messageList.add(ResourceBundleWrapper.LOGGING.getString("REST_API_LISTENER_POLICY_REQUIRED"));
            }
            throw new FsRestException(StringUtils.join(messageList), BAD_REQUEST);
        }
        // With no other problems, a missing listener policy still fails on its own.
        if (!listenerPolicy) {
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_LISTENER_POLICY_REQUIRED"),
                    BAD_REQUEST);
        }
    }
}
