/*
 * Serves the web-service policy list page as a Struts action. It first checks menu access when a
 * web service type is requested. It then applies the operation named by the mapping parameter
 * (delete, copy, enable or disable) to the selected node ids, and always rebuilds the listing
 * before forwarding. The listing is built in three levels: getLabelMap turns each matching WSDL
 * project node into a WsdlPolicy, populatePortList builds that policy's ports, and
 * populateOperationList builds each port's operations. The operation pass also updates the port's
 * enabled-not-active flag, so a port's state can depend on its operations' remote policies.
 * populateForm then groups the policies by label, filters the groups by search scope and sorts
 * them into the form.
 */
package com.ralreza.web.actions;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWebServiceProjectNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.webservice.WebServiceManager;
import com.ralreza.server.process.webservice.WebServiceType;
import com.ralreza.server.process.wsdl.OperationInfo;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.Label;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsdlPolicyListForm;
import com.ralreza.web.menus.Menu;
import com.ralreza.web.uiobjects.UiFSWsdlProjectNode;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Holds no instance fields, so all per-request state lives in the form, the request and the
 * response.
 */
public class WsdlPolicyListAction extends Action {

    /**
     * Used here only at finest level, to record exceptions that are swallowed while the list is
     * being built or toggled.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * execute appends "-" plus the type name to this, so each web service type keeps its own
     * expanded-view cookie. For example, type STS gives "wsdlPolicyListExpandedView-STS".
     */
    private final static String BASE_COOKIE_NAME = "wsdlPolicyListExpandedView";
    /**
     * This and the scope cookie name are handed to the form, which keeps the search text and
     * search scope between requests.
     */
    private final static String COOKIE_SEARCH_NAME = "wsdlPolicyListSearch";
    private final static String COOKIE_SCOPE_NAME = "wsdlPolicyListScope";

    /**
     * The mapping parameter selects the operation, and an unrecognised or absent parameter only
     * lists. The early return on denied access is the only path that forwards with an error
     * collection.
     */
    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
                                 final HttpServletResponse response)
            throws Exception
    {

        final ActionErrors errors = WebUtils.getOrCreateErrors(request);
        final WsdlPolicyListForm listForm = (WsdlPolicyListForm) form;

        // Checks if the user has access to the requested web service type, if one is given
        final String webServiceTypeName = listForm.getWebServiceType();
        // Enum.valueOf throws IllegalArgumentException for a name that is not a WebServiceType
        // constant. Only ManagerException is caught below, so a bad name escapes execute.
        if (!StringUtils.isEmpty(webServiceTypeName)) {
            final WebServiceType webServiceType = Enum.valueOf(WebServiceType.class, webServiceTypeName);

            final Menu webServiceTypeMenu = webServiceType.getAccessMenu();
            try {
                // A denial is reported as a global message, and the method returns before any
                // operation or list population runs.
                AccessManager.getInstance().checkMenuAccess(webServiceTypeMenu);
            } catch (ManagerException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
                return WebUtils.findForward(request, mapping, errors);
            }
        }

        //Sets the selected scope in the form
        listForm.setSearchCookies(request, response, COOKIE_SEARCH_NAME, COOKIE_SCOPE_NAME);
        // The value comes from the action mapping configuration, so this one class can back
        // several routes that differ only in the parameter.
        final String action = mapping.getParameter();

        if ("delete".equals(action)) {
            delete(listForm, errors);
        } else if ("copy".equals(action)) {
            // Copying is delegated to the shared static helper, which receives the raw selected id
            // strings.
            XmlPolicyListAction.copyContentPolicies(listForm.getSelected(), errors);
        } else if ("enable".equals(action) || "disable".equals(action)) {
            togglePolicies(listForm, errors, action);
        }

        // Population runs after the operation so the page reflects deletions and toggles made in
        // this same request.
        populateForm(listForm, request, NamespaceManager.getInstance());
        // An empty type name gives the bare base cookie name, and any other name gives the
        // suffixed one.
        WebUtils.setExpandedView(listForm, request, response, BASE_COOKIE_NAME + (StringUtils.isEmpty(webServiceTypeName) ? "" : "-" + webServiceTypeName));
        return WebUtils.findForward(request, mapping, null);
    }

    /**
     * Each selected id must name a WSDL project node. Every port of that node is toggled through
     * WsdlPolicyAction.togglePort, and enable is true only for the "enable" action.
     */
    private void togglePolicies(WsdlPolicyListForm listForm, ActionErrors errors, String action) {
        final String[] selected = listForm.getSelected();
        final boolean enable = "enable".equals(action);
        NamespaceManager namespaceManager = NamespaceManager.getInstance();
        for (String nodeIdString : selected) {
            try {
                // A non-numeric id makes new Integer throw NumberFormatException, which is not
                // caught here and leaves execute. An unbound node id is only logged, and the loop
                // moves on to the next id.
                final PortInfo[] portList = namespaceManager.getWsdlArray(new Integer(nodeIdString));
                for (PortInfo portInfo : portList) {
                    WsdlPolicyAction.togglePort(enable, errors, namespaceManager, portInfo.getNodeId());
                }
            } catch (UnboundNodeException e) {
                logger.finest("exception while toggling port nodes", e);
            }
        }
    }

    private void populateForm(WsdlPolicyListForm listForm, HttpServletRequest request, NamespaceManager namespaceManager) {

        List<FSWsdlProjectNode> wsdlNodeList;
        final String webServiceTypeName = listForm.getWebServiceType();
        // With no type selected, every type-related display field is set to null so the view
        // renders the generic listing.
        if (StringUtils.isEmpty(webServiceTypeName)) {
            wsdlNodeList = namespaceManager.getWsdlProjectNodes(false);
            listForm.setWebServiceType(null);
            listForm.setWebServiceTypeDisplayName(null);
            listForm.setWebServiceTypePolicyDisplayName(null);
            listForm.setWebServiceTypePolicyDisplayNamePlural(null);

        } else {
            WebServiceType webServiceType;
            try {
                // The bad value is wrapped with a message that names it. The original exception is
                // kept as the cause.
                webServiceType = Enum.valueOf(WebServiceType.class, webServiceTypeName);
            } catch (Exception e) {
                throw new IllegalArgumentException("Illegal Web Service Type: " + webServiceTypeName, e);
            }

            listForm.setWebServiceType(webServiceType.name());
            listForm.setWebServiceTypeDisplayName(webServiceType.getDisplayName());
            listForm.setWebServiceTypePolicyDisplayName(webServiceType.getPolicyDisplayName());
            listForm.setWebServiceTypePolicyDisplayNamePlural(webServiceType.getPolicyDisplayNamePlural());

            // With a type given, only that type's WSDL nodes are listed, and its display names
            // label the page.
            wsdlNodeList = namespaceManager.getWebServiceWsdlNodes(webServiceType);
        }

        Map<String, ArrayList<WsdlPolicyListForm.WsdlPolicy>> labelToServices = getLabelMap(listForm.getSearch(), wsdlNodeList, namespaceManager);

        // Build tag list
        List<Label<WsdlPolicyListForm.WsdlPolicy>> sortedLabels  = new ArrayList<>();
        // Collects every label key, including those the scope filter drops, as a comma-separated
        // string for the tag list. Its order follows HashMap iteration, so labels "A" and "B" may
        // come out as "A,B" or "B,A".
        StringBuilder temp = new StringBuilder();
        for (Map.Entry<String, ArrayList<WsdlPolicyListForm.WsdlPolicy>> entry : labelToServices.entrySet()) {
            // Add entry if search scope is empty or if search scope is set and name is found in scope names (case sensitive)
            if (listForm.getSearchScope().isEmpty() || listForm.getSearchScope().contains(entry.getKey())) {
                Label<WsdlPolicyListForm.WsdlPolicy> newLabel = new Label<>();
                newLabel.setName(entry.getKey());
                // Each label's policies are sorted in place by their name property before being
                // attached to the label.
                WebUtils.sortByProperty(entry.getValue(), WsdlPolicyListForm.WsdlPolicy.class, "name", true);
                newLabel.setItems(entry.getValue());
                sortedLabels.add(newLabel);
            }
            if (temp.length() > 0) temp.append(",");
            temp.append(entry.getKey());
        }
        // Sort the labels on the resulting List
        WebUtils.sortByProperty(sortedLabels, Label.class, "name", true);
        listForm.setList(sortedLabels);
        listForm.setLabelTags(temp.toString());

        WebUtils.populateExpandedRowIds(listForm, request);
    }

    /**
     * Each PortInfo becomes one Port, with values copied from the port info and from its virtual
     * directory node. An unbound node or a missing listener or remote policy on any port aborts
     * the loop. The method then returns an empty list, so ports already built are discarded.
     */
    private List<WsdlPolicyListForm.Port> populatePortList(Integer wsdlNodeId, NamespaceManager manager) {
        try {
            final CommunicationManager communicationManager = CommunicationManager.getInstance();
            final PortInfo[] portList = manager.getWsdlArray(wsdlNodeId);
            List<WsdlPolicyListForm.Port> retList = new ArrayList<>(portList.length);
            for (PortInfo portInfo : portList) {
                final WsdlPolicyListForm.Port port = new WsdlPolicyListForm.Port();
                retList.add(port);
                port.setNodeId(portInfo.getNodeId());
                port.setName(portInfo.getPortName());
                port.setEnabled(portInfo.isEnabled());

                // portInfo values
                port.setVirtualUri(portInfo.getVirtualUri());
                port.setListenerProtocol(portInfo.getListenerProtocol());
                port.setRemoteUri(portInfo.getRemoteUri());
                port.setRemoteProtocol(portInfo.getRemoteProtocol());
                port.setEnabledNotActive(portInfo.isEnabledNotActive());

                // node values
                final FSVirtualDirectoryNode vd = (FSVirtualDirectoryNode) manager.getNodeById(portInfo.getNodeId());
                port.setPortAcl(vd.getAclPolicyName());
                port.setVirtualHost(vd.getVirtualHost());
                final String listenerPolicyName = vd.getListenerPolicyName();
                port.setListenerPolicy(listenerPolicyName);
                if (!StringUtils.isEmpty(listenerPolicyName)) {
                    // The listener ACL is recorded only when the listener policy reports ACL
                    // support. Otherwise the port's listener ACL stays unset.
                    final AbstractListenerPolicy lPolicy = communicationManager.requirePolicyOfType(
                            listenerPolicyName, AbstractListenerPolicy.class);
                    if (lPolicy.isAclSupported()) {
                        port.setListenerAcl(lPolicy.getAclPolicyName());
                    }
                }
                final String remotePolicyName = vd.getRemotePolicyName();
                // The remote policy is looked up only so it can be logged. A missing policy still
                // throws PolicyNotFoundException and empties the whole port list.
                if (!StringUtils.isEmpty(remotePolicyName)) {
                    final AbstractRemotePolicy rPolicy = communicationManager.requirePolicyOfType(
                            remotePolicyName, AbstractRemotePolicy.class);

                    if (logger.isFinestEnabled()) {
                        logger.finest("policy: " + rPolicy);
                    }
                }
                // The parent flag is true when the port is disabled or already enabled-not-active.
                // For example, a disabled port makes each of its enabled operations
                // enabled-not-active.
                port.setOperationList(populateOperationList(portInfo.getOperations(), manager, port, !portInfo.isEnabled() || port.isEnabledNotActive()));
            }

            return retList;
        } catch (UnboundNodeException e) {
            logger.finest("exception while getting port nodes", e);
        } catch (PolicyNotFoundException e) {
            logger.finest("exception while getting listener policy", e);
        }
        return Collections.emptyList();
    }

    /**
     * Builds one Operation per OperationInfo. It tracks whether any enabled operation ended up
     * enabled-not-active, and that result may update the port's own flag after the loop.
     */
    private List<WsdlPolicyListForm.Operation> populateOperationList(OperationInfo[] operationArray, NamespaceManager manager, WsdlPolicyListForm.Port port, boolean parentEnabledNotActive) {

        final List<WsdlPolicyListForm.Operation> retList = new ArrayList<>(operationArray.length);
        final CommunicationManager communicationManager = CommunicationManager.getInstance();
        boolean childEnabledNotActive = false;
        for (OperationInfo operationInfo : operationArray) {
            final WsdlPolicyListForm.Operation operation = new WsdlPolicyListForm.Operation();
            // The operation is added before the try, so a failure below leaves it listed but only
            // partly filled.
            retList.add(operation);
            operation.setNodeId(operationInfo.getNodeId());
            operation.setName(operationInfo.getName());
            operation.setEnabled(operationInfo.isEnabled());
            try {
                final FSOperationNode fsOperationNode = (FSOperationNode) manager.getNodeById(operationInfo.getNodeId());
                final String remotePolicyName = fsOperationNode.getRemotePolicyName();
                String remoteUri = fsOperationNode.getRemoteURI();

                // Defaults to true so an operation with no remote policy never counts as inactive.
                boolean remotePolicyActive = true;
                operation.setRemotePolicy(remotePolicyName);
                // The port's protocol is the default. A resolved remote policy replaces it with
                // its own protocol.
                operation.setRemoteProtocol(port.getRemoteProtocol());
                operation.setAcl(fsOperationNode.getAclPolicyName());

                if (!StringUtils.isEmpty(remotePolicyName)) {
                    try {
                        final AbstractRemotePolicy rPolicy = communicationManager.requirePolicyOfType(
                                remotePolicyName, AbstractRemotePolicy.class);

                        remotePolicyActive = rPolicy.isEnabled();
                        operation.setRemoteProtocol(rPolicy.getRemoteProtocolString()); // can override port setting

                        String remotePath = fsOperationNode.getRemotePath();
                        if (!StringUtils.isEmpty(remotePath)) {
                            // The remote path is normalised only when one is set, and an empty or
                            // null path is passed on as it is.
                            remotePath = WebUtils.normalizeUrlPath(remotePath, false);
                        }
                        final ListenerEndpoint pnfo = rPolicy.getServerPolicyInfo();
                        operation.setLink(rPolicy.getLink());
                        // The displayed URI is rebuilt from the policy's endpoint and the
                        // operation's path, replacing the node's own remote URI.
                        remoteUri = getRemoteUri(remotePath, pnfo);
                    } catch (PolicyNotFoundException e) {
                        // A missing policy shows its name in brackets, such as "[myPolicy]".
                        // remotePolicyActive then stays true.
                        remoteUri = "[" + remotePolicyName + "]";
                    }
                }
                operation.setRemoteUri(remoteUri);
                // Only enabled operations can be enabled-not-active. For example, with the parent
                // flag false and a disabled remote policy, the operation is flagged and
                // childEnabledNotActive becomes true.
                if (operationInfo.isEnabled()) {
                    operation.setEnabledNotActive(parentEnabledNotActive || !remotePolicyActive);
                    if (operation.isEnabledNotActive()) {
                        childEnabledNotActive = true;
                    }
                }

                operation.setUiIdpGroup(UiManagedObjectFactory.createUiManagedObject(IdpManager.getInstance()
                        .getIdpGroup(fsOperationNode.getIdpGroup())));
                operation.setWebServiceLocallyImplemented(fsOperationNode.isWebServiceLocallyImplemented());
            }
            catch (Exception e) {
                logger.finest("exception while getting operation node", e);
            }
        }
        // The port flag is recomputed from its operations only for an enabled port that was not
        // already inactive. One operation with a disabled remote policy is enough to mark the
        // whole port enabled-not-active.
        if (port.isEnabled() && !parentEnabledNotActive) {
            port.setEnabledNotActive(childEnabledNotActive);
        }
        return retList;
    }

    private String getRemoteUri(final String remotePath, final ListenerEndpoint pnfo) {
        String remoteUri;
        try {
            URL remoteUrl =
                    new URL(pnfo.getProtocol(), pnfo.getRemoteHost(),
                            pnfo.getRemotePort(), remotePath);
            remoteUri = remoteUrl.toString();
        }
        catch (MalformedURLException e) {
            remoteUri = pnfo.getRemoteUrl();
        }
        return remoteUri;
    }

    /**
     * Each selected id is handled on its own. STS web service project nodes are removed through
     * their STS policy, and other nodes are removed as WSDL project nodes. Any failure, including
     * a non-numeric id, is added to errors and the loop continues.
     */
    private void delete(final WsdlPolicyListForm form, final ActionErrors errors) {
        final String[] nodeIds = form.getSelected();
        final WebServiceManager webServiceManager = WebServiceManager.getInstance();

        final NamespaceManager namespaceManager = NamespaceManager.getInstance();
        for (String nodeIdString : nodeIds) {
            try {
                Integer nodeId = new Integer(nodeIdString);
                final Node node = namespaceManager.getNodeById(nodeId, true);

                // For a Web Service Project Node, remove its Web Service Policy
                if (node.getType() == NodeType.FS_WEB_SERVICE_PROJECT_NODE) {
                    final FSWebServiceProjectNode wspn = (FSWebServiceProjectNode) node;
                    final String webServicePolicy = wspn.getWebServicePolicy();

                    final WebServiceType wspnType = wspn.getWebServiceType();
                    if (WebServiceType.STS.equals(wspnType)) {
                        try {
                            webServiceManager.removeStsPolicy(webServicePolicy);
                        } catch (ManagerException | DependencyException e) {
                            WebUtils.addError(errors, e);
                        }
                    } else {
                        // Web service types other than STS end up here, and the outer catch turns
                        // this exception into a page error for this id.
                        throw new IllegalArgumentException("Unsupported web service type: " + wspnType.name());
                    }
                } else {
                    // Remove the WSDL Policy
                    namespaceManager.removeNodeWithLogging(nodeId, NodeType.FS_WSDL_PROJECT_NODE);
                }
            } catch (Exception e) {
                WebUtils.addError(errors, e);
            }
        }
    }

    /**
     * Keeps only nodes that pass the search filter and builds a WsdlPolicy with ports for each. It
     * then files the policy under each of its labels, so a policy with two labels appears in both
     * lists as the same object.
     */
    public Map<String,ArrayList<WsdlPolicyListForm.WsdlPolicy>> getLabelMap(String search, List<FSWsdlProjectNode> wsdlProjectList, NamespaceManager manager) {
           // text shown for policies without labels
           final String noLabelsText = WebUtils.lookupMessage("noLabels");
           String labelString = noLabelsText;
           HashMap<String,ArrayList<WsdlPolicyListForm.WsdlPolicy>> labelMap = new HashMap<>();
           for (FSWsdlProjectNode fsWSPN : wsdlProjectList) {
               boolean matches = ManagedObjectUtil.matchesFilter(search, fsWSPN);
               if (matches) {
                   // Copy goodies from fsWSPN to newWsdlProj
                   WsdlPolicyListForm.WsdlPolicy newWsdlProj = new WsdlPolicyListForm.WsdlPolicy();
                   Integer nodeId = fsWSPN.getId();
                   newWsdlProj.setNodeId(nodeId);
                   // The cast assumes the factory returns a UiFSWsdlProjectNode for WSDL project
                   // nodes.
                   newWsdlProj.setUiFSWsdlProjectNode((UiFSWsdlProjectNode) UiManagedObjectFactory.createUiManagedObject(fsWSPN));
                   newWsdlProj.setName(fsWSPN.getDisplayName());
                   newWsdlProj.setDescription(fsWSPN.getDescription());
                   newWsdlProj.setLabels(fsWSPN.getLabels());
                   // Port and operation failures are absorbed inside populatePortList, so one bad
                   // port never removes the policy from the list.
                   newWsdlProj.setPortList(populatePortList(nodeId, manager));
                   newWsdlProj.setSerializedDescriptor(fsWSPN.getSerializedDescriptor());
                   newWsdlProj.setDateModified(ManagedObjectUtil.getModifiedDate(fsWSPN));

                   try {
                       // A failed IDP group lookup is only logged. The policy is still listed,
                       // just without its group.
                       newWsdlProj.setUiIdpGroup(UiManagedObjectFactory.createUiManagedObject(IdpManager.getInstance()
                               .getIdpGroup(fsWSPN.getIdpGroup())));
                   } catch (Exception e) {
                       logger.finest("Could not set UI IDP Group on WSDL policy", e);
                   }

                   // In case we have NO labels
                   if (newWsdlProj.getLabels() == null || newWsdlProj.getLabels().size() < 1) {
                       addLabel(labelString, newWsdlProj, labelMap);
                   } else {
                       // In case we have labels
                       // For every label in wsdl service
                       //       check if there's an existing entry in map
                       //           yes--> we add the policy to it
                       //           no --> we make a new element
                       for (String label : fsWSPN.getLabels()) {
                           addLabel(label, newWsdlProj, labelMap);
                       }
                   }
               }
           }
           return labelMap;
       }

       /**
        * Gets the label's list or creates it on first use, then appends the policy. A label key
        * seen for the first time starts a list holding just this policy.
        */
       public void addLabel(String label, WsdlPolicyListForm.WsdlPolicy newWsdlProj, Map<String,ArrayList<WsdlPolicyListForm.WsdlPolicy>> labelMap) {
           ArrayList<WsdlPolicyListForm.WsdlPolicy> policiesForLabel = labelMap.get(label);
           if (policiesForLabel == null) {
               policiesForLabel=new ArrayList<>();
               policiesForLabel.add(newWsdlProj);
               labelMap.put(label, policiesForLabel);
           } else {
               policiesForLabel.add(newWsdlProj);
           }
       }


}
