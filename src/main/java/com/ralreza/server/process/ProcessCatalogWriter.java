/*
 * Serializes the server's configured policies into one namespaced XML catalog and returns it as
 * bytes from buildCatalog, the only public method. buildCatalog borrows a DocumentBuilder from a
 * shared pool and creates the root catalog element. It then calls the section writers in a fixed
 * order: WSDL libraries, WSDL policies, the XML, REST, JSON and HTML policy lists, access control,
 * network policies, task list groups, IDP groups and IDP rules. Each writer reads through a
 * getInstance() manager and appends child elements to the parent it is given, handing nested items
 * to smaller helpers. Checked lookup failures are caught close to the item and logged at finer
 * level, so a failing item loses only its own subtree and the rest of the catalog is still
 * written.
 */
package com.ralreza.server.process;

import com.ralreza.auth.ldap.LdapManager;
import com.ralreza.auth.ldap.LdapPolicy;
import com.ralreza.auth.siteminder.SiteMinderManager;
import com.ralreza.auth.siteminder.SiteMinderPolicy;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpGroup;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.idp.IdpRule;
import com.ralreza.server.idp.IdpSchedule;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.AbstractTcpRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.listener.jms.AbstractJmsListenerPolicy;
import com.ralreza.server.listener.jms.AbstractJmsRemotePolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.PseudoTaskListGroup;
import com.ralreza.server.process.task.Schema;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.wsdl.OperationInfo;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.process.wsdl.WsdlFile;
import com.ralreza.server.process.wsdl.WsdlInfo;
import com.ralreza.server.process.wsdl.WsdlInfoException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A static-only utility: it holds no state besides constants and the shared logger, and the
 * private constructor below keeps it from being instantiated.
 */
public final class ProcessCatalogWriter {
    /**
     * Name of the document element; buildCatalog creates the document with this name in
     * catalogNamespace.
     */
    public static final String catalogElement = "catalog";

    /**
     * Only the root element is created in this namespace; every other element is made with plain
     * createElement, so the children carry no namespace of their own.
     */
    public static final String catalogNamespace = "http://www.vendor.example/catalog";

    /**
     * Element name for the JMS addresses child, used by both the listener and the remote policy
     * writers.
     */
    private static final String addressesName = "addresses";

    /**
     * List and entry names for JSON policies, handed to writePolicyList by writePolicySections.
     */
    private static final String jsonPoliciesName = "jsonPolicies";

    private static final String jsonPolicyName = "jsonPolicy";

    /**
     * Entry and list names for REST policies, handed to writePolicyList by writePolicySections in
     * the same way as the JSON pair.
     */
    private static final String restPolicyName = "restPolicy";

    private static final String restPoliciesName = "restPolicies";

    /**
     * Shared by every writer. Each caught failure in this class is logged here at finer level
     * only, and the catalog is built on without the failing item.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    /**
     * The public names from here on form the catalog vocabulary. Most writers use these constants,
     * but some sections use the same string as a literal (documents, policyLogSettings,
     * errorCodes, errorCode, eventLog, taskListGroups), so renaming a constant does not rename
     * those.
     */
    public static final String wsdlLibrariesElement = "wsdlLibraries";

    public static final String wsdlLibraryElement = "wsdlLibrary";

    public static final String nameElement = "name";

    public static final String descriptionElement = "description";

    public static final String wsdlListElement = "wsdlList";

    public static final String wsdlElement = "wsdl";

    public static final String xsdElement = "xsd";

    public static final String documentsElement = "documents";

    public static final String serviceElement = "service";

    public static final String addressLocationElement = "addressLocation";

    public static final String portElement = "port";

    public static final String locationElement = "location";

    public static final String operationElement = "operation";

    public static final String wsdlPoliciesElement = "wsdlPolicies";

    public static final String wsdlPolicyElement = "wsdlPolicy";

    public static final String targetNamespaceElement = "targetNamespace";

    public static final String portNameElement = "portName";

    public static final String serviceNameElement = "serviceName";

    public static final String statusElement = "status";

    public static final String wsdlAccessEnabledElement = "wsdlAccessEnabled";

    public static final String aclElement = "acl";

    public static final String errorTemplateElement = "errorTemplate";

    public static final String listenerPolicyElement = "listenerPolicy";

    public static final String virtualUriElement = "virtualUri";

    public static final String publishedProtocolElement = "publishedProtocol";

    public static final String publishedHostElement = "publishedHost";

    public static final String publishedPortElement = "publishedPort";

    public static final String operationListElement = "operationList";

    public static final String remotePolicyElement = "remotePolicy";

    public static final String remoteUriElement = "remoteUri";

    public static final String physicalUriElement = "physicalUri";

    public static final String inputElement = "input";

    public static final String outputElement = "output";

    public static final String taskListElement = "taskList";

    public static final String taskListGroupElement = "taskListGroup";

    public static final String taskListGroupsElement = "taskListGroups";

    public static final String typeElement = "type";

    public static final String xmlPoliciesElement = "xmlPolicies";

    public static final String xmlPolicyElement = "xmlPolicy";

    public static final String htmlPoliciesElement = "htmlPolicies";

    public static final String htmlPoliciesAltElement = "htmlPolicies";

    public static final String protectedVirtualResourceElement = "protectedVirtualResource";

    public static final String virtualDirectoryElement = "virtualDirectory";

    public static final String accessElement = "access";

    public static final String aclPoliciesElement = "aclPolicies";

    public static final String aclPolicyElement = "aclPolicy";

    public static final String aclGroupListElement = "aclGroupList";

    public static final String groupElement = "group";

    public static final String usersElement = "users";

    public static final String userPolicyElement = "userPolicy";

    public static final String usernameElement = "username";

    public static final String recoverablePasswordElement = "recoverablePassword";

    public static final String privilegedAccessElement = "privilegedAccess";

    public static final String emailElement = "email";

    public static final String signatureKeyElement = "signatureKey";

    public static final String dnAliasElement = "dnAlias";

    public static final String ldapPoliciesElement = "ldapPolicies";

    public static final String ldapPolicyElement = "ldapPolicy";

    public static final String groupsElement = "groups";

    public static final String groupTypeElement = "groupType";

    public static final String containerUsersElement = "containerUsers";

    public static final String userElement = "user";

    public static final String serverElement = "server";

    public static final String sslElement = "ssl";

    public static final String authTypeElement = "authType";

    public static final String cacheTimeoutElement = "cacheTimeout";

    public static final String rootDnElement = "rootDn";

    public static final String contextElement = "context";

    public static final String usernameAttributeElement = "usernameAttribute";

    public static final String passwordAttributeElement = "passwordAttribute";

    public static final String groupAttributeElement = "groupAttribute";

    public static final String emailAttributeElement = "emailAttribute";

    public static final String certificateAttributeElement = "certificateAttribute";

    public static final String dnAttributeElement = "dnAttribute";

    public static final String filterAttributeElement = "filterAttribute";

    public static final String filterValueElement = "filterValue";

    public static final String filterElement = "filter";

    public static final String siteminderPoliciesElement = "siteminderPolicies";

    public static final String siteMinderPolicyElement = "siteMinderPolicy";

    public static final String agentNameElement = "agentName";

    public static final String adminResourceElement = "adminResource";

    public static final String policyServerElement = "policyServer";

    public static final String networkPoliciesElement = "networkPolicies";

    public static final String listenerPoliciesElement = "listenerPolicies";

    public static final String remotePoliciesElement = "remotePolicies";

    public static final String groupRemotePoliciesElement = "groupRemotePolicies";

    public static final String protocolElement = "protocol";

    public static final String ipElement = "ip";

    public static final String authenticationElement = "authentication";

    public static final String processResponseElement = "processResponse";

    public static final String groupRemotePolicyElement = "groupRemotePolicy";

    public static final String failoverElement = "failover";

    public static final String retryDelayElement = "retryDelay";

    /**
     * Attribute that holds the 1-based position of each member remote policy inside a group remote
     * policy.
     */
    public static final String orderAttribute = "order";

    public static final String idpGroupsElement = "idpGroups";

    public static final String idpGroupElement = "idpGroup";

    public static final String idpRuleGroupElement = "idpRuleGroup";

    public static final String idpRuleNameElement = "idpRuleName";

    public static final String idpRulesElement = "idpRules";

    public static final String idpRuleElement = "idpRule";

    public static final String criterionElement = "criterion";

    public static final String enforceOnlyOnUserGroupElement = "enforceOnlyOnUserGroup";

    public static final String userGroupElement = "userGroup";

    public static final String enforceByIpElement = "enforceByIp";

    public static final String enforceByUserElement = "enforceByUser";

    public static final String thresholdValueElement = "thresholdValue";

    public static final String thresholdPeriodElement = "thresholdPeriod";

    public static final String idpActionElement = "idpAction";

    public static final String idpActionMessageElement = "idpActionMessage";

    public static final String idpScheduleElement = "idpSchedule";

    public static final String policyNameElement = "PolicyName";

    public static final String policyLogSettingsElement = "policyLogSettings";

    public static final String eventLogElement = "eventLog";

    public static final String errorCodesElement = "errorCodes";

    public static final String errorCodeElement = "errorCode";

    public static final String logLevelElement = "logLevel";

    public static final String patternMatchElement = "patternMatch";

    public static final String taskElement = "task";

    /**
     * Display words for booleans and fixed choices. enabledStatus, onOffStatus, yesNoStatus,
     * allowAllIfEmpty, groupTypeName and the two authentication builders return the same words as
     * string literals rather than reading these constants.
     */
    public static final String yesValue = "Yes";

    public static final String noValue = "No";

    public static final String requestValue = "Request";

    public static final String responseValue = "Response";

    public static final String disabledValue = "disabled";

    public static final String enabledValue = "enabled";

    public static final String onValue = "On";

    public static final String offValue = "Off";

    public static final String basicAuthValue = "Basic";

    public static final String digestAuthValue = "Digest";

    public static final String cookieAuthValue = "Cookie";

    public static final String kerberosAuthValue = "Kerberos";

    public static final String sslClientAuthValue = "SSL Client Auth";

    public static final String allowAllValue = "Allow All";

    public static final String localValue = "Local";

    private ProcessCatalogWriter() {
    }

    /**
     * Builds the whole catalog and returns its formatted serialization; the call order below fixes
     * the order of the root's children. On a ParserConfigurationException or IOException the error
     * is logged and whatever bytes reached out are returned. That is an empty array when the
     * failure comes before serialization.
     */
    public static byte[] buildCatalog() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DocumentBuilderPool documentBuilders = DocumentBuilderPool.getInstance();
        DocumentBuilder builder = null;
        try {
            // The builder is borrowed from a pool and has to go back in the finally block. acquire
            // may throw before the assignment, which is why builder starts as null and the release
            // is guarded.
            builder = documentBuilders.acquire();
            DOMImplementation domImplementation = builder.getDOMImplementation();
            // The null doctype argument means the document has no DOCTYPE node.
            Document document = domImplementation.createDocument(catalogNamespace, catalogElement, null);
            Element rootElement = document.getDocumentElement();
            // Each writer appends its section to the root as soon as it is called, so this
            // sequence is the order readers of the catalog see.
            writeWsdlLibraries(document, rootElement);
            writeWsdlPolicies(document, rootElement);
            writePolicySections(document, rootElement);
            writeAccess(document, rootElement);
            writeNetworkPolicies(document, rootElement);
            writeTaskListGroups(document, rootElement);
            writeIdpGroups(document, rootElement);
            writeIdpRules(document, rootElement);
            XmlUtils.writeDocumentFormatted(document, new BufferedOutputStream(out), true);
        } catch (ParserConfigurationException pce) {
            logger.finer("Failed to create DocumentBuilder", pce);
        } catch (IOException ioe) {
            logger.finer("Failed to serialize DOM into bytes", ioe);
        } finally {
            if (builder != null)
                documentBuilders.release(builder);
        }
        // Reached both on success and after a caught failure, since neither catch rethrows;
        // callers always get a byte array back, possibly empty.
        return out.toByteArray();
    }

    /**
     * Writes one wsdlLibrary per aggregate WSDL node, each with a name, a description and a
     * wsdlList holding one wsdl entry for each child node of the library that has aggregate WSDL
     * info.
     */
    private static void writeWsdlLibraries(Document document, Element parent) {
        Element wsdlLibrariesEl = document.createElement(wsdlLibrariesElement);
        parent.appendChild(wsdlLibrariesEl);
        NamespaceManager namespaces = NamespaceManager.getInstance();
        for (FSAggregateWsdlNode library : namespaces.getAggregateWsdlNodes(false)) {
            Element libraryEl = document.createElement(wsdlLibraryElement);
            wsdlLibrariesEl.appendChild(libraryEl);
            Element nameEl = document.createElement(nameElement);
            libraryEl.appendChild(nameEl);
            nameEl.setTextContent(library.getDisplayName());
            Element descriptionEl = document.createElement(descriptionElement);
            libraryEl.appendChild(descriptionEl);
            descriptionEl.setTextContent(library.getDescription());
            Element wsdlListEl = document.createElement(wsdlListElement);
            libraryEl.appendChild(wsdlListEl);
            // The try sits inside the library loop. A lookup failure ends only the current
            // library's wsdlList, keeps the entries already added, and moves on to the next
            // library.
            try {
                for (Node wsdlNode : namespaces.getChildNodes(library)) {
                    // The aggregate WSDL is looked up by library id plus the child's display name;
                    // a null result skips that child without adding any element.
                    WsdlInfo wsdlInfo = namespaces.getAggregateWsdl(library.getId(), wsdlNode.getDisplayName());
                    if (wsdlInfo == null)
                        continue;
                    writeWsdl(document, wsdlListEl, wsdlNode, wsdlInfo);
                }
            } catch (WsdlInfoException wie) {
                logger.finer("Failed to obtain WsdlInfo", wie);
            } catch (UnboundNodeException une) {
                logger.finer("Failed to retrieve services", une);
            }
        }
    }

    /**
     * Writes one wsdl entry: name and description from the node, a target namespace, a documents
     * list of file names and imported schema names, and then the service tree found under the
     * node.
     */
    private static void writeWsdl(Document document, Element wsdlListEl, Node node, WsdlInfo wsdlInfo) {
        Element wsdlEl = document.createElement(wsdlElement);
        wsdlListEl.appendChild(wsdlEl);
        Element nameEl = document.createElement(nameElement);
        wsdlEl.appendChild(nameEl);
        nameEl.setTextContent(node.getDisplayName());
        Element descriptionEl = document.createElement(descriptionElement);
        wsdlEl.appendChild(descriptionEl);
        descriptionEl.setTextContent(node.getDescription());
        Element targetNamespaceEl = document.createElement(targetNamespaceElement);
        wsdlEl.appendChild(targetNamespaceEl);
        // The first file service name is written as the target namespace, so names [a, b] give a.
        // An empty list gives the literal N/A.
        List<String> list = wsdlInfo.getFileServiceNames();
        targetNamespaceEl.setTextContent(list.size() > 0 ? list.get(0) : "N/A");
        Element documentsEl = document.createElement("documents");
        wsdlEl.appendChild(documentsEl);
        // Every WSDL file is listed by file name, each inside its own element named wsdl within
        // documents.
        for (WsdlFile wsdlFile : wsdlInfo.getFiles().values()) {
            Element wsdlFileEl = document.createElement(wsdlElement);
            documentsEl.appendChild(wsdlFileEl);
            wsdlFileEl.setTextContent(wsdlFile.getFileName());
        }
        for (Schema schema : wsdlInfo.getSchemas().values()) {
            // Only schemas flagged as imported are listed, as xsd entries; the rest are skipped.
            if (!schema.isImported())
                continue;
            Element schemaEl = document.createElement(xsdElement);
            documentsEl.appendChild(schemaEl);
            schemaEl.setTextContent(schema.getName());
        }
        // A failure in the service walk is logged here. The wsdl entry keeps its name, namespace
        // and documents even if services are missing or only partly written.
        try {
            writeServices(document, wsdlEl, node);
        } catch (UnboundNodeException une) {
            logger.finer("Failed to obtain service node", une);
        }
    }

    /**
     * Adds a service element for each virtual directory root found under the node's id and fills
     * it with that service's ports. If the root lookup itself throws, no service is written and
     * writeWsdl logs the exception.
     */
    private static void writeServices(Document document, Element wsdlEl, Node libraryNode) throws UnboundNodeException {
        NamespaceManager namespaces = NamespaceManager.getInstance();
        for (Node serviceNode : namespaces.getVirtualDirectoryRootNodes(libraryNode.getId())) {
            Element serviceEl = document.createElement(serviceElement);
            wsdlEl.appendChild(serviceEl);
            Element nameEl = document.createElement(nameElement);
            serviceEl.appendChild(nameEl);
            nameEl.setTextContent(serviceNode.getDisplayName());
            Element addressLocationEl = document.createElement(addressLocationElement);
            wsdlEl.appendChild(addressLocationEl);
            // Port failures are caught per service, so one bad service does not stop the services
            // after it.
            try {
                writePorts(document, serviceEl, serviceNode);
            } catch (UnboundNodeException une) {
                logger.finer("Failed to obtain service node", une);
            }
        }
    }

    /**
     * Writes a port element for each PortInfo of the service node, holding the port name and its
     * virtual URI as location, followed by its operations.
     */
    private static void writePorts(Document document, Element serviceEl, Node serviceNode) throws UnboundNodeException {
        NamespaceManager namespaces = NamespaceManager.getInstance();
        for (PortInfo portInfo : namespaces.getWsdlArray(serviceNode.getId())) {
            Element portEl = document.createElement(portElement);
            serviceEl.appendChild(portEl);
            Element nameEl = document.createElement(nameElement);
            portEl.appendChild(nameEl);
            nameEl.setTextContent(portInfo.getPortName());
            Element locationEl = document.createElement(locationElement);
            portEl.appendChild(locationEl);
            locationEl.setTextContent(portInfo.getVirtualUri());
            // Catching per port keeps a missing operation list from dropping the later ports. This
            // port's name and location are already appended when the failure happens.
            try {
                writeOperations(document, portEl, portInfo);
            } catch (UnboundNodeException une) {
                logger.finer("Failed to obtain port node", une);
            }
        }
    }

    /**
     * Lists operation display names as plain text children of the port. The lookup uses the
     * PortInfo's node id, not the service node's id.
     */
    private static void writeOperations(Document document, Element portEl, PortInfo portInfo) throws UnboundNodeException {
        NamespaceManager namespaces = NamespaceManager.getInstance();
        for (FSOperationNode operation : namespaces.getOperations(portInfo.getNodeId())) {
            Element operationEl = document.createElement(operationElement);
            portEl.appendChild(operationEl);
            operationEl.setTextContent(operation.getDisplayName());
        }
    }

    /**
     * Appends the wsdlPolicies section, with one wsdlPolicy entry per WSDL project node.
     */
    private static void writeWsdlPolicies(Document document, Element parent) {
        Element wsdlPoliciesEl = document.createElement(wsdlPoliciesElement);
        parent.appendChild(wsdlPoliciesEl);
        NamespaceManager namespaces = NamespaceManager.getInstance();
        for (FSWsdlProjectNode wsdl : namespaces.getWsdlProjectNodes(false))
            writeWsdlPolicy(document, wsdlPoliciesEl, wsdl);
    }

    /**
     * Writes a WSDL project as name, description, target namespace, log settings and then one port
     * entry per PortInfo, in that order.
     */
    private static void writeWsdlPolicy(Document document, Element wsdlPoliciesEl, FSWsdlProjectNode projectNode) {
        Element wsdlPolicyEl = document.createElement(wsdlPolicyElement);
        wsdlPoliciesEl.appendChild(wsdlPolicyEl);
        Element nameEl = document.createElement(nameElement);
        nameEl.setTextContent(projectNode.getDisplayName());
        wsdlPolicyEl.appendChild(nameEl);
        Element descriptionEl = document.createElement(descriptionElement);
        descriptionEl.setTextContent(projectNode.getDescription());
        wsdlPolicyEl.appendChild(descriptionEl);
        NamespaceManager namespaces = NamespaceManager.getInstance();
        // The cached WSDL for the project gives the target namespace, using the same
        // first-name-or-N/A rule as writeWsdl.
        WsdlInfo wsdlInfo = namespaces.getCachedWsdl(projectNode);
        Element targetNamespaceEl = document.createElement(targetNamespaceElement);
        List<String> serviceNames = wsdlInfo.getFileServiceNames();
        if (serviceNames.size() > 0) {
            targetNamespaceEl.setTextContent(serviceNames.get(0));
        } else {
            targetNamespaceEl.setTextContent("N/A");
        }
        wsdlPolicyEl.appendChild(targetNamespaceEl);
        // Log settings are attached before the ports, so in the output they come right after
        // targetNamespace.
        writePolicyLogSettings(document, wsdlPolicyEl, projectNode);
        // If the port list cannot be obtained, the failure is logged and the policy keeps only its
        // header fields and log settings.
        try {
            for (PortInfo portInfo : namespaces.getWsdlArray(projectNode.getId()))
                writeWsdlPort(document, wsdlPolicyEl, portInfo, projectNode);
        } catch (UnboundNodeException une) {
            logger.finer("Failed to retrieve PortInfo", une);
        }
    }

    /**
     * Describes one exposed port of a WSDL project. It writes service and port names, status, the
     * WSDL access link and its switch, the ACL, error template, listener policy, virtual URI, and
     * the published protocol, host and port. Then come the project's IDP group and the operation
     * list.
     */
    private static void writeWsdlPort(Document document, Element wsdlPolicyEl, PortInfo portInfo, FSWsdlProjectNode projectNode) {
        // The PortInfo's node id is resolved to its virtual directory node, which supplies the URL
        // and most access fields; the cast expects an FSVirtualDirectoryNode.
        FSVirtualDirectoryNode vd = (FSVirtualDirectoryNode) NamespaceManager.getInstance().getNodeById(portInfo.getNodeId(), false);
        Element portEl = document.createElement(portElement);
        wsdlPolicyEl.appendChild(portEl);
        Element serviceNameEl = document.createElement(serviceNameElement);
        serviceNameEl.setTextContent(portInfo.getServiceName());
        portEl.appendChild(serviceNameEl);
        Element portNameEl = document.createElement(portNameElement);
        portNameEl.setTextContent(portInfo.getPortName());
        portEl.appendChild(portNameEl);
        Element statusEl = document.createElement(statusElement);
        statusEl.setTextContent(enabledStatus(portInfo.isEnabled()));
        portEl.appendChild(statusEl);
        // The URL is built once and used for both the WSDL access link and the virtual URI.
        // buildWsdlUrl returns an empty string on failure, which leaves the access link as just
        // ?WSDL.
        String vdUrl = buildWsdlUrl(vd);
        Element accessEl = document.createElement(wsdlElement);
        // The WSDL is reached by appending the ?WSDL query to the virtual directory URL, so a URL
        // ending in /svc gives /svc?WSDL.
        accessEl.setTextContent(vdUrl + "?WSDL");
        portEl.appendChild(accessEl);
        Element enableAccessEl = document.createElement(wsdlAccessEnabledElement);
        enableAccessEl.setTextContent(yesNoStatus(vd.isAccessWsdl()));
        portEl.appendChild(enableAccessEl);
        Element aclEl = document.createElement(aclElement);
        // An ACL name that StringUtils.isEmpty reports as empty is shown as Allow All instead.
        aclEl.setTextContent(allowAllIfEmpty(vd.getAclPolicyName()));
        portEl.appendChild(aclEl);
        Element errorTemplateEl = document.createElement(errorTemplateElement);
        errorTemplateEl.setTextContent(vd.getErrorTemplateName());
        portEl.appendChild(errorTemplateEl);
        Element listenerPolicyEl = document.createElement(listenerPolicyElement);
        listenerPolicyEl.setTextContent(vd.getListenerPolicyName());
        portEl.appendChild(listenerPolicyEl);
        Element inboundUriEl = document.createElement(virtualUriElement);
        inboundUriEl.setTextContent(vdUrl);
        portEl.appendChild(inboundUriEl);
        // The published protocol, host and port are the virtual directory's alternate settings,
        // written without any fallback.
        Element publishProtocolEl = document.createElement(publishedProtocolElement);
        publishProtocolEl.setTextContent(vd.getAltProtocol());
        portEl.appendChild(publishProtocolEl);
        Element publishHostEl = document.createElement(publishedHostElement);
        publishHostEl.setTextContent(vd.getAltHost());
        portEl.appendChild(publishHostEl);
        Element publishPortEl = document.createElement(publishedPortElement);
        publishPortEl.setTextContent(vd.getAltPort());
        portEl.appendChild(publishPortEl);
        // The IDP group is read from the project, not the port, so every port of one project shows
        // the same group.
        writeIdpGroup(document, portEl, projectNode.getIdpGroup());
        Element opListEl = document.createElement(operationListElement);
        portEl.appendChild(opListEl);
        // Each operation gets its own try, so an unbound operation node drops only that operation.
        // Its element is appended before the lookups, so a partly filled operation element can
        // still remain in the list.
        for (OperationInfo operationInfo : portInfo.getOperations()) {
            try {
                writeOperation(document, opListEl, operationInfo);
            } catch (UnboundNodeException une) {
                logger.finer("Failed to add operation", une);
            }
        }
    }

    /**
     * Adds a policyLogSettings block whose status shows whether the project overrides logging; the
     * detail children appear only when it does.
     */
    private static void writePolicyLogSettings(Document document, Element policyEl, FSProjectNode projectNode) {
        // The block is filled first and attached only at the end, so it lands after everything the
        // caller appended before the call.
        Element settingsEl = document.createElement("policyLogSettings");
        Element statusEl = document.createElement(statusElement);
        settingsEl.appendChild(statusEl);
        boolean overrideLogSettings = projectNode.isOverrideLogSettings();
        statusEl.setTextContent(enabledStatus(overrideLogSettings));
        // With the override off, the block holds nothing but status set to disabled.
        if (overrideLogSettings) {
            PolicyLogConfig config = projectNode.getPolicyLogConfig();
            Element levelEl = document.createElement(logLevelElement);
            settingsEl.appendChild(levelEl);
            // The level is written as the label LogUtils.levelLabel gives the configured level,
            // not as a raw value.
            levelEl.setTextContent(LogUtils.levelLabel(config.getLevel()));
            // Error codes are listed only when message-code logging is on. An empty code list
            // still produces an empty errorCodes element.
            if (config.isLogMessageCodes()) {
                List<String> ids = config.getErrorCodes();
                Element codesEl = document.createElement("errorCodes");
                settingsEl.appendChild(codesEl);
                for (String id : ids) {
                    Element idEl = document.createElement("errorCode");
                    codesEl.appendChild(idEl);
                    idEl.setTextContent(id);
                }
            }
            // The pattern match is written whenever the override is on, whether or not error codes
            // are listed.
            Element patternEl = document.createElement(patternMatchElement);
            settingsEl.appendChild(patternEl);
            patternEl.setTextContent(config.getPatternMatch());
            // eventLog is an empty marker element: it is present when event logging is enabled and
            // absent otherwise.
            if (config.isEventLogEnabled()) {
                Element eventLogEl = document.createElement("eventLog");
                settingsEl.appendChild(eventLogEl);
            }
        }
        policyEl.appendChild(settingsEl);
    }

    /**
     * Resolves an IDP group reference name through IdpManager and writes the group's display name.
     * The element is appended before the lookup.
     */
    private static void writeIdpGroup(Document document, Element element, String idpRuleGroup) {
        String idpGroupName;
        Element idpGroupEl = document.createElement(idpGroupElement);
        element.appendChild(idpGroupEl);
        IdpManager idpManager = IdpManager.getInstance();
        IdpGroup idpGroup = idpManager.getIdpGroup(idpRuleGroup);
        idpGroupName = idpGroup.getDisplayName();
        idpGroupEl.setTextContent(idpGroupName);
    }

    /**
     * Writes one operation of a WSDL port: name, status, ACL, remote policy and physical URI, the
     * source WSDL library and WSDL names, and input and output process references.
     */
    private static void writeOperation(Document document, Element opListEl, OperationInfo opInfo) throws UnboundNodeException {
        Element operationEl = document.createElement(operationElement);
        opListEl.appendChild(operationEl);
        Element nameEl = document.createElement(nameElement);
        nameEl.setTextContent(opInfo.getName());
        operationEl.appendChild(nameEl);
        Element statusEl = document.createElement(statusElement);
        statusEl.setTextContent(enabledStatus(opInfo.isEnabled()));
        operationEl.appendChild(statusEl);
        NamespaceManager namespaces = NamespaceManager.getInstance();
        // The operation node is resolved from the info's node id and cast to FSOperationNode; it
        // supplies the ACL, the remote target and the aggregate link.
        FSOperationNode opNode = (FSOperationNode) namespaces.getNodeById(opInfo.getNodeId());
        Element aclEl = document.createElement(aclElement);
        aclEl.setTextContent(allowAllIfEmpty(opNode.getAclPolicyName()));
        operationEl.appendChild(aclEl);
        Element remotePolicyEl = document.createElement(remotePolicyElement);
        remotePolicyEl.setTextContent(opNode.getRemotePolicyName());
        operationEl.appendChild(remotePolicyEl);
        Element remoteUriEl = document.createElement(physicalUriElement);
        // The physical URI is derived from the operation's remote policy and remote path; an
        // unknown policy or a malformed URL yields an empty string.
        remoteUriEl.setTextContent(remoteUrl(opNode));
        operationEl.appendChild(remoteUriEl);
        // A negative aggregate id skips the parent walk and leaves both names empty. The
        // wsdlLibrary and wsdl elements are still written, just blank.
        Integer id = opNode.getAggregateOpId();
        String wsdlLibraryName = "";
        String wsdlName = "";
        if (id.intValue() >= 0) {
            // The WSDL node sits three levels above the aggregate operation, its library one level higher.
            Node aggregateOperation = namespaces.getNodeById(id);
            Node wsdlNode = namespaces.getParent(namespaces.getParent(namespaces.getParent(aggregateOperation)));
            wsdlLibraryName = namespaces.getParent(wsdlNode).getDisplayName();
            wsdlName = wsdlNode.getDisplayName();
        }
        Element wsdlLibraryEl = document.createElement(wsdlLibraryElement);
        wsdlLibraryEl.setTextContent(wsdlLibraryName);
        operationEl.appendChild(wsdlLibraryEl);
        Element wsdlEl = document.createElement(wsdlElement);
        wsdlEl.setTextContent(wsdlName);
        operationEl.appendChild(wsdlEl);
        // Only message-type nodes among the operation's children are kept. The message type picks
        // the element: 0 gives input, 1 gives output, and any other value is skipped without an
        // element.
        List<Node> messages = namespaces.getChildNodes(opNode);
        List<Node> inOut = new ArrayList<Node>();
        namespaces.collectNodesOfType(NodeType.FS_MESSAGE_NODE, messages, inOut);
        for (Object obj : inOut) {
            FSMessageNode messageNode = (FSMessageNode) obj;
            Element messageEl = null;
            if (messageNode.getMessageType() == 0) {
                Element inputEl = document.createElement(inputElement);
                operationEl.appendChild(inputEl);
                messageEl = inputEl;
            } else if (messageNode.getMessageType() == 1) {
                Element outputEl = document.createElement(outputElement);
                operationEl.appendChild(outputEl);
                messageEl = outputEl;
            }
            // Message references pass an empty type string, so no type element follows them.
            if (messageEl != null)
                writeProcessReference(document, messageEl, messageNode.getProcessName(), messageNode.getProcessType(), "");
        }
    }

    /**
     * Writes a reference to a task list or task list group under parentEl, followed by a type
     * element when emptyType is non-empty. It is package-private, so other classes in this package
     * can call it as well.
     */
    static void writeProcessReference(Document document, Element parentEl, String processName, ProcessType processType, String emptyType) {
        Element processEl;
        TaskListManager taskListManager = TaskListManager.getInstance();
        // TASK_LIST resolves through getTaskList; every other ProcessType value is looked up as a
        // task list group name.
        switch (processType) {
            case TASK_LIST:
                TaskList taskList = taskListManager.getTaskList(processName);
                processEl = document.createElement(taskListElement);
                parentEl.appendChild(processEl);
                // The reference element is appended even when the name does not resolve, and is
                // then left without text rather than dropped.
                if (taskList != null)
                    processEl.setTextContent(taskList.getDisplayName());
                break;
            default:
                TaskListGroup taskListGroup = taskListManager.getTaskListGroup(processName);
                processEl = document.createElement(taskListGroupElement);
                parentEl.appendChild(processEl);
                if (taskListGroup != null)
                    processEl.setTextContent(taskListGroup.getDisplayName());
                break;
        }
        // The type element is appended to parentEl as a sibling after the reference, not as its
        // child. writePolicy relies on this to label its two references Request and Response.
        if (!StringUtils.isEmpty(emptyType)) {
            Element typeEl = document.createElement(typeElement);
            parentEl.appendChild(typeEl);
            typeEl.setTextContent(emptyType);
        }
    }

    /**
     * Writes four sibling policy lists, in the order XML, REST, JSON, HTML, all through the same
     * writePolicyList path with their own list and entry names.
     */
    private static void writePolicySections(Document document, Element parentEl) {
        NamespaceManager namespaceManager = NamespaceManager.getInstance();
        writePolicyList(document, parentEl, xmlPoliciesElement, xmlPolicyElement, namespaceManager.getFsProjectNodes(false));
        writePolicyList(document, parentEl, restPoliciesName, restPolicyName, namespaceManager.getRestProjectNodes(false));
        writePolicyList(document, parentEl, jsonPoliciesName, jsonPolicyName, namespaceManager.getJsonProjectNodes(false));
        writePolicyList(document, parentEl, htmlPoliciesElement, htmlPoliciesAltElement, namespaceManager.getHtmlProjectNodes(false));
    }

    /**
     * Creates the named list element and one entry per project node; the list element is written
     * even when there are no projects.
     */
    private static void writePolicyList(Document document, Element parentEl, String listName, String policyName, List<FSProjectNode> policyList) {
        Element policyListEl = document.createElement(listName);
        parentEl.appendChild(policyListEl);
        for (FSProjectNode projectNode : policyList) {
            // Each policy is tried on its own, so an unbound node stops only that entry. Whatever
            // it appended before the failure stays in the list.
            try {
                writePolicy(document, policyListEl, projectNode, policyName);
            } catch (UnboundNodeException une) {
                logger.finer("Failed to retrieve policy", une);
            }
        }
    }

    /**
     * Writes one project as an entry named by the caller. It holds name, description, the
     * protected-resource switch, a virtualDirectory per port, the request and response process
     * references with their type labels, the IDP group and the log settings.
     */
    private static void writePolicy(Document document, Element xmlPoliciesEl, FSProjectNode projectNode, String name) throws UnboundNodeException {
        Element xmlPolicyEl = document.createElement(name);
        xmlPoliciesEl.appendChild(xmlPolicyEl);
        Element nameEl = document.createElement(nameElement);
        nameEl.setTextContent(projectNode.getDisplayName());
        xmlPolicyEl.appendChild(nameEl);
        Element descriptionEl = document.createElement(descriptionElement);
        descriptionEl.setTextContent(projectNode.getDescription());
        xmlPolicyEl.appendChild(descriptionEl);
        Element protectedResourceEl = document.createElement(protectedVirtualResourceElement);
        protectedResourceEl.setTextContent(onOffStatus(projectNode.isProtectVirtualResource()));
        xmlPolicyEl.appendChild(protectedResourceEl);
        NamespaceManager namespaceManager = NamespaceManager.getInstance();
        // getWsdlArray may throw UnboundNodeException, which propagates to writePolicyList. The
        // entry then keeps only its name, description and protection switch.
        for (PortInfo portInfo : namespaceManager.getWsdlArray(projectNode.getId()))
            writeVirtualDirectory(document, xmlPolicyEl, portInfo);
        // Request is written before Response, and each reference is followed by its own type
        // element, giving reference, type, reference, type.
        writeProcessReference(document, xmlPolicyEl, projectNode.getRequestProcessName(), projectNode.getRequestProcessType(), "Request");
        writeProcessReference(document, xmlPolicyEl, projectNode.getResponseProcessName(), projectNode.getResponseProcessType(), "Response");
        writeIdpGroup(document, xmlPolicyEl, projectNode.getIdpGroup());
        writePolicyLogSettings(document, xmlPolicyEl, projectNode);
    }

    /**
     * Writes one virtual directory of a policy. Status and name come from the PortInfo; listener,
     * virtual URI, remote policy and URI, ACL and error template come from the resolved node.
     */
    private static void writeVirtualDirectory(Document document, Element xmlPolicyEl, PortInfo portInfo) {
        FSVirtualDirectoryNode vd = (FSVirtualDirectoryNode) NamespaceManager.getInstance().getNodeById(portInfo.getNodeId(), false);
        Element staticVdEl = document.createElement(virtualDirectoryElement);
        xmlPolicyEl.appendChild(staticVdEl);
        Element statusEl = document.createElement(statusElement);
        statusEl.setTextContent(enabledStatus(portInfo.isEnabled()));
        staticVdEl.appendChild(statusEl);
        Element vdNameEl = document.createElement(nameElement);
        vdNameEl.setTextContent(portInfo.getPortName());
        staticVdEl.appendChild(vdNameEl);
        Element listenerPolicyEl = document.createElement(listenerPolicyElement);
        listenerPolicyEl.setTextContent(vd.getListenerPolicyName());
        staticVdEl.appendChild(listenerPolicyEl);
        Element virtualUriEl = document.createElement(virtualUriElement);
        // The virtual URI uses this machine's local address as host; see buildWsdlUrl.
        virtualUriEl.setTextContent(buildWsdlUrl(vd));
        staticVdEl.appendChild(virtualUriEl);
        Element remotePolicyEl = document.createElement(remotePolicyElement);
        remotePolicyEl.setTextContent(vd.getRemotePolicyName());
        staticVdEl.appendChild(remotePolicyEl);
        Element remoteUriEl = document.createElement(remoteUriElement);
        // The remote URI is assembled from the node's remote policy endpoint and its remote path,
        // and is empty when either lookup or URL building fails.
        remoteUriEl.setTextContent(remoteUrl(vd));
        staticVdEl.appendChild(remoteUriEl);
        Element aclEl = document.createElement(aclElement);
        aclEl.setTextContent(allowAllIfEmpty(vd.getAclPolicyName()));
        staticVdEl.appendChild(aclEl);
        Element errorTemplateEl = document.createElement(errorTemplateElement);
        errorTemplateEl.setTextContent(vd.getErrorTemplateName());
        staticVdEl.appendChild(errorTemplateEl);
    }

    /**
     * Gathers the access-control sections under one access element, in the order ACL policies,
     * users, groups, LDAP policies, then the siteminderPolicies list.
     */
    private static void writeAccess(Document document, Element parentEl) {
        Element accessEl = document.createElement(accessElement);
        parentEl.appendChild(accessEl);
        writeAclPolicies(document, accessEl);
        writeUsers(document, accessEl);
        writeGroups(document, accessEl);
        writeLdapPolicies(document, accessEl);
        writeSiteMinderPolicies(document, accessEl);
    }

    /**
     * Lists each ACL policy with the display names of the groups that pass its permission check.
     */
    private static void writeAclPolicies(Document document, Element accessEl) {
        Element aclPoliciesEl = document.createElement(aclPoliciesElement);
        accessEl.appendChild(aclPoliciesEl);
        AccessManager accessManager = AccessManager.getInstance();
        for (AclPolicy policy : accessManager.getAclPolicies()) {
            Element aclPolicyEl = document.createElement(aclPolicyElement);
            aclPoliciesEl.appendChild(aclPolicyEl);
            Element nameEl = document.createElement(nameElement);
            nameEl.setTextContent(policy.getDisplayName());
            aclPolicyEl.appendChild(nameEl);
            Set<String> groups = policy.getGroups();
            Element aclGroupListEl = document.createElement(aclGroupListElement);
            aclPolicyEl.appendChild(aclGroupListEl);
            // Each group DN maps to a GroupPolicy, whose reference name keys the permission
            // lookup. Only groups for which hasAccess(4) holds are listed, so a policy can end up
            // with an empty aclGroupList.
            for (String dn : groups) {
                GroupPolicy groupPolicy = accessManager.getGroupPolicy(dn);
                String groupName = groupPolicy.getReferenceName();
                if (policy.getPermissions(groupName).hasAccess(4)) {
                    Element groupEl = document.createElement(groupElement);
                    aclGroupListEl.appendChild(groupEl);
                    groupEl.setTextContent(groupPolicy.getDisplayName());
                }
            }
        }
    }

    private static void writeUsers(Document document, Element accessEl) {
        Element usersEl = document.createElement(usersElement);
        accessEl.appendChild(usersEl);
        AccessManager accessManager = AccessManager.getInstance();
        for (UserPolicy userPolicy : accessManager.getUserPolicies())
            writeUserPolicy(document, usersEl, userPolicy);
    }

    /**
     * Writes a user's name and enabled status, then On or Off for whether the original password is
     * stored and whether the user is a super user, then email, signing key and DN alias.
     */
    private static void writeUserPolicy(Document document, Element usersEl, UserPolicy userPolicy) {
        Element userPolicyEl = document.createElement(userPolicyElement);
        usersEl.appendChild(userPolicyEl);
        Element nameEl = document.createElement(usernameElement);
        nameEl.setTextContent(userPolicy.getUsername());
        userPolicyEl.appendChild(nameEl);
        Element statusEl = document.createElement(statusElement);
        statusEl.setTextContent(enabledStatus(userPolicy.isEnabled()));
        userPolicyEl.appendChild(statusEl);
        Element recoverablePasswordEl = document.createElement(recoverablePasswordElement);
        recoverablePasswordEl.setTextContent(onOffStatus(userPolicy.isStoreOriginalPassword()));
        userPolicyEl.appendChild(recoverablePasswordEl);
        Element privilegedAccessEl = document.createElement(privilegedAccessElement);
        privilegedAccessEl.setTextContent(onOffStatus(userPolicy.isSuperUser()));
        userPolicyEl.appendChild(privilegedAccessEl);
        Element emailEl = document.createElement(emailElement);
        emailEl.setTextContent(userPolicy.getEmail());
        userPolicyEl.appendChild(emailEl);
        Element signatureKeyEl = document.createElement(signatureKeyElement);
        signatureKeyEl.setTextContent(userPolicy.getSigningKey());
        userPolicyEl.appendChild(signatureKeyEl);
        Element dnAliasEl = document.createElement(dnAliasElement);
        dnAliasEl.setTextContent(userPolicy.getDnAlias());
        userPolicyEl.appendChild(dnAliasEl);
    }

    /**
     * Appends the ldapPolicies list with one entry per policy returned by LdapManager.
     */
    private static void writeLdapPolicies(Document document, Element accessEl) {
        Element ldapPoliciesEl = document.createElement(ldapPoliciesElement);
        accessEl.appendChild(ldapPoliciesEl);
        LdapManager ldapManager = LdapManager.getInstance();
        for (LdapPolicy ldapPolicy : ldapManager.getLdapPolicies())
            writeLdapPolicy(document, ldapPoliciesEl, ldapPolicy);
    }

    /**
     * Appends the groups list with one entry per GroupPolicy from AccessManager.
     */
    private static void writeGroups(Document document, Element accessEl) {
        Element groupsEl = document.createElement(groupsElement);
        accessEl.appendChild(groupsEl);
        AccessManager accessManager = AccessManager.getInstance();
        for (GroupPolicy group : accessManager.getGroupPolicies())
            writeGroupPolicy(document, groupsEl, group);
    }

    /**
     * Writes a group's display name, a type label from groupTypeName, and one user element per
     * member name inside containerUsers.
     */
    private static void writeGroupPolicy(Document document, Element groupsEl, GroupPolicy group) {
        Element groupEl = document.createElement(groupElement);
        groupsEl.appendChild(groupEl);
        Element nameEl = document.createElement(nameElement);
        nameEl.setTextContent(group.getDisplayName());
        groupEl.appendChild(nameEl);
        Element groupTypeEl = document.createElement(groupTypeElement);
        groupTypeEl.setTextContent(groupTypeName(group));
        groupEl.appendChild(groupTypeEl);
        Element usersEl = document.createElement(containerUsersElement);
        groupEl.appendChild(usersEl);
        for (String user : group.getUsers()) {
            Element userEl = document.createElement(userElement);
            userEl.setTextContent(user);
            usersEl.appendChild(userEl);
        }
    }

    /**
     * Writes an LDAP policy's connection settings and attribute mapping. The port and cache
     * timeout are turned into text with Integer.toString and Long.toString, and booleans become
     * Yes or No.
     */
    private static void writeLdapPolicy(Document document, Element ldapPoliciesEl, LdapPolicy ldapPolicy) {
        Element ldapPolicyEl = document.createElement(ldapPolicyElement);
        ldapPoliciesEl.appendChild(ldapPolicyEl);
        Element nameEl = document.createElement(nameElement);
        nameEl.setTextContent(ldapPolicy.getDisplayName());
        ldapPolicyEl.appendChild(nameEl);
        Element privilegedAccessEl = document.createElement(privilegedAccessElement);
        ldapPolicyEl.appendChild(privilegedAccessEl);
        privilegedAccessEl.setTextContent(yesNoStatus(ldapPolicy.isAdmin()));
        Element serverEl = document.createElement(serverElement);
        serverEl.setTextContent(ldapPolicy.getHost());
        ldapPolicyEl.appendChild(serverEl);
        Element portEl = document.createElement(portElement);
        portEl.setTextContent(Integer.toString(ldapPolicy.getPort()));
        ldapPolicyEl.appendChild(portEl);
        Element sslEl = document.createElement(sslElement);
        sslEl.setTextContent(yesNoStatus(ldapPolicy.isUseSsl()));
        ldapPolicyEl.appendChild(sslEl);
        Element authTypeEl = document.createElement(authTypeElement);
        // The auth mechanism type is written in its lowercase name form.
        authTypeEl.setTextContent(ldapPolicy.getAuthMechanismType().getLowercaseName());
        ldapPolicyEl.appendChild(authTypeEl);
        Element userEl = document.createElement(userElement);
        userEl.setTextContent(ldapPolicy.getPrincipal());
        ldapPolicyEl.appendChild(userEl);
        Element cacheTimeoutEl = document.createElement(cacheTimeoutElement);
        cacheTimeoutEl.setTextContent(Long.toString(ldapPolicy.getCacheTimeout()));
        ldapPolicyEl.appendChild(cacheTimeoutEl);
        // rootDn carries the value of getContext(), while the context element that follows carries
        // getContextTypeString(); these are separate getters.
        Element rootDnEl = document.createElement(rootDnElement);
        rootDnEl.setTextContent(ldapPolicy.getContext());
        ldapPolicyEl.appendChild(rootDnEl);
        Element contextEl = document.createElement(contextElement);
        contextEl.setTextContent(ldapPolicy.getContextTypeString());
        ldapPolicyEl.appendChild(contextEl);
        Element usernameEl = document.createElement(usernameAttributeElement);
        usernameEl.setTextContent(ldapPolicy.getUserId());
        ldapPolicyEl.appendChild(usernameEl);
        Element passwordEl = document.createElement(passwordAttributeElement);
        passwordEl.setTextContent(ldapPolicy.getPasswordId());
        ldapPolicyEl.appendChild(passwordEl);
        Element groupEl = document.createElement(groupAttributeElement);
        groupEl.setTextContent(ldapPolicy.getGroupId());
        ldapPolicyEl.appendChild(groupEl);
        Element emailEl = document.createElement(emailAttributeElement);
        emailEl.setTextContent(ldapPolicy.getEmailId());
        ldapPolicyEl.appendChild(emailEl);
        Element certificateEl = document.createElement(certificateAttributeElement);
        certificateEl.setTextContent(ldapPolicy.getCertificateId());
        ldapPolicyEl.appendChild(certificateEl);
        Element dnEl = document.createElement(dnAttributeElement);
        dnEl.setTextContent(ldapPolicy.getDnId());
        ldapPolicyEl.appendChild(dnEl);
        Element filterAttributeEl = document.createElement(filterAttributeElement);
        filterAttributeEl.setTextContent(ldapPolicy.getFilterId());
        ldapPolicyEl.appendChild(filterAttributeEl);
        Element filterValueEl = document.createElement(filterValueElement);
        filterValueEl.setTextContent(ldapPolicy.getFilterValue());
        ldapPolicyEl.appendChild(filterValueEl);
        Element filterEl = document.createElement(filterElement);
        filterEl.setTextContent(ldapPolicy.getFilter());
        ldapPolicyEl.appendChild(filterEl);
    }

    /**
     * Appends the siteminderPolicies list with one entry per policy from its manager.
     */
    private static void writeSiteMinderPolicies(Document document, Element accessEl) {
        Element siteminderPoliciesEl = document.createElement(siteminderPoliciesElement);
        accessEl.appendChild(siteminderPoliciesEl);
        SiteMinderManager siteMinderManager = SiteMinderManager.getInstance();
        for (SiteMinderPolicy siteMinderPolicy : siteMinderManager.getSiteMinderPolicies())
            writeSiteMinderPolicy(document, siteminderPoliciesEl, siteMinderPolicy);
    }

    /**
     * Writes name, enabled status, agent name, admin resource, and the host under the policyServer
     * element.
     */
    private static void writeSiteMinderPolicy(Document document, Element siteminderPoliciesEl, SiteMinderPolicy siteMinderPolicy) {
        Element siteMinderPolicyEl = document.createElement(siteMinderPolicyElement);
        siteminderPoliciesEl.appendChild(siteMinderPolicyEl);
        Element nameEl = document.createElement(nameElement);
        nameEl.setTextContent(siteMinderPolicy.getDisplayName());
        siteMinderPolicyEl.appendChild(nameEl);
        Element statusEl = document.createElement(statusElement);
        statusEl.setTextContent(enabledStatus(siteMinderPolicy.isEnable()));
        siteMinderPolicyEl.appendChild(statusEl);
        Element agentNameEl = document.createElement(agentNameElement);
        agentNameEl.setTextContent(siteMinderPolicy.getAgentName());
        siteMinderPolicyEl.appendChild(agentNameEl);
        Element adminResourceEl = document.createElement(adminResourceElement);
        adminResourceEl.setTextContent(siteMinderPolicy.getAdminResource());
        siteMinderPolicyEl.appendChild(adminResourceEl);
        Element policyServerEl = document.createElement(policyServerElement);
        policyServerEl.setTextContent(siteMinderPolicy.getHost());
        siteMinderPolicyEl.appendChild(policyServerEl);
    }

    /**
     * Writes listener, remote and group remote lists in that order. Each list is filled from
     * CommunicationManager.listPoliciesOfType for the matching class.
     */
    private static void writeNetworkPolicies(Document document, Element rootElement) {
        Element networkPoliciesEl = document.createElement(networkPoliciesElement);
        rootElement.appendChild(networkPoliciesEl);
        CommunicationManager communicationManager = CommunicationManager.getInstance();
        AbstractListenerPolicy[] listenerPolicies = communicationManager.listPoliciesOfType(AbstractListenerPolicy.class);
        Element listenerPoliciesEl = document.createElement(listenerPoliciesElement);
        networkPoliciesEl.appendChild(listenerPoliciesEl);
        for (AbstractListenerPolicy listenerPolicy : listenerPolicies)
            writeListenerPolicy(document, listenerPoliciesEl, listenerPolicy);
        Element remotePoliciesEl = document.createElement(remotePoliciesElement);
        networkPoliciesEl.appendChild(remotePoliciesEl);
        AbstractRemotePolicy[] remotePolicies = communicationManager.listPoliciesOfType(AbstractRemotePolicy.class);
        for (AbstractRemotePolicy remotePolicy : remotePolicies)
            writeRemotePolicy(document, remotePoliciesEl, remotePolicy);
        Element groupRemotePoliciesEl = document.createElement(groupRemotePoliciesElement);
        networkPoliciesEl.appendChild(groupRemotePoliciesEl);
        GroupRemotePolicy[] groupRemotePolicies = communicationManager.listPoliciesOfType(GroupRemotePolicy.class);
        for (GroupRemotePolicy groupRemotePolicy : groupRemotePolicies)
            writeGroupRemotePolicy(document, groupRemotePoliciesEl, groupRemotePolicy);
    }

    /**
     * Writes name, status and protocol for every listener. TCP listeners add ip, port and
     * authentication, JMS listeners add addresses, and other kinds add nothing more before the
     * ACL.
     */
    private static void writeListenerPolicy(Document document, Element listenerPoliciesEl, AbstractListenerPolicy listenerPolicy) {
        Element listenerPolicyEl = document.createElement(listenerPolicyElement);
        listenerPoliciesEl.appendChild(listenerPolicyEl);
        Element nameEl = document.createElement(nameElement);
        listenerPolicyEl.appendChild(nameEl);
        nameEl.setTextContent(listenerPolicy.getDisplayName());
        Element statusEl = document.createElement(statusElement);
        listenerPolicyEl.appendChild(statusEl);
        statusEl.setTextContent(enabledStatus(listenerPolicy.isEnabled()));
        Element protocolEl = document.createElement(protocolElement);
        listenerPolicyEl.appendChild(protocolEl);
        protocolEl.setTextContent(listenerPolicy.getListenerProtocolString());
        if (listenerPolicy instanceof AbstractTcpListenerPolicy) {
            AbstractTcpListenerPolicy tcpPolicy = (AbstractTcpListenerPolicy) listenerPolicy;
            Element ipEl = document.createElement(ipElement);
            listenerPolicyEl.appendChild(ipEl);
            ipEl.setTextContent(tcpPolicy.getListenerIp());
            Element portEl = document.createElement(portElement);
            listenerPolicyEl.appendChild(portEl);
            portEl.setTextContent(tcpPolicy.getListenerPortStr());
            Element authEl = document.createElement(authenticationElement);
            listenerPolicyEl.appendChild(authEl);
            authEl.setTextContent(listenerAuthentication(tcpPolicy));
        } else if (listenerPolicy instanceof AbstractJmsListenerPolicy) {
            AbstractJmsListenerPolicy jmsPolicy = (AbstractJmsListenerPolicy) listenerPolicy;
            Element addressesEl = document.createElement(addressesName);
            listenerPolicyEl.appendChild(addressesEl);
            addressesEl.setTextContent(jmsPolicy.getAddresses());
        }
        // The ACL name is written as returned, without the Allow All substitution used for virtual
        // directories and operations.
        Element aclEl = document.createElement(aclElement);
        listenerPolicyEl.appendChild(aclEl);
        aclEl.setTextContent(listenerPolicy.getAclPolicyName());
    }

    /**
     * Writes name, status and protocol for every remote policy. TCP policies add ip, port and
     * authentication, JMS policies add addresses, and a processResponse switch closes each entry.
     */
    private static void writeRemotePolicy(Document document, Element remotePoliciesEl, AbstractRemotePolicy remotePolicy) {
        Element remotePolicyEl = document.createElement(remotePolicyElement);
        remotePoliciesEl.appendChild(remotePolicyEl);
        Element nameEl = document.createElement(nameElement);
        remotePolicyEl.appendChild(nameEl);
        nameEl.setTextContent(remotePolicy.getDisplayName());
        Element statusEl = document.createElement(statusElement);
        remotePolicyEl.appendChild(statusEl);
        statusEl.setTextContent(enabledStatus(remotePolicy.isEnabled()));
        Element protocolEl = document.createElement(protocolElement);
        remotePolicyEl.appendChild(protocolEl);
        protocolEl.setTextContent(remotePolicy.getRemoteProtocolString());
        if (remotePolicy instanceof AbstractTcpRemotePolicy) {
            AbstractTcpRemotePolicy tcpPolicy = (AbstractTcpRemotePolicy) remotePolicy;
            Element ipEl = document.createElement(ipElement);
            remotePolicyEl.appendChild(ipEl);
            ipEl.setTextContent(tcpPolicy.getRemoteServerIp());
            Element portEl = document.createElement(portElement);
            remotePolicyEl.appendChild(portEl);
            portEl.setTextContent(tcpPolicy.getRemoteServerPortStr());
            Element authEl = document.createElement(authenticationElement);
            remotePolicyEl.appendChild(authEl);
            authEl.setTextContent(remoteAuthentication(tcpPolicy));
        } else if (remotePolicy instanceof AbstractJmsRemotePolicy) {
            AbstractJmsRemotePolicy jmsPolicy = (AbstractJmsRemotePolicy) remotePolicy;
            Element addressesEl = document.createElement(addressesName);
            remotePolicyEl.appendChild(addressesEl);
            addressesEl.setTextContent(jmsPolicy.getAddresses());
        }
        // processResponse is written for every remote policy kind as On or Off.
        Element processResponseEl = document.createElement(processResponseElement);
        remotePolicyEl.appendChild(processResponseEl);
        processResponseEl.setTextContent(onOffStatus(remotePolicy.isProcessResponse()));
    }

    /**
     * Writes a group remote policy's name, failover strategy display name, protocol, retry delay,
     * and its member remote policy names.
     */
    private static void writeGroupRemotePolicy(Document document, Element groupRemotePoliciesEl, GroupRemotePolicy groupRemotePolicy) {
        Element groupRemotePolicyEl = document.createElement(groupRemotePolicyElement);
        groupRemotePoliciesEl.appendChild(groupRemotePolicyEl);
        Element nameEl = document.createElement(nameElement);
        groupRemotePolicyEl.appendChild(nameEl);
        nameEl.setTextContent(groupRemotePolicy.getDisplayName());
        Element failoverEl = document.createElement(failoverElement);
        groupRemotePolicyEl.appendChild(failoverEl);
        failoverEl.setTextContent(groupRemotePolicy.getStrategy().getDisplayName());
        Element protocolEl = document.createElement(protocolElement);
        groupRemotePolicyEl.appendChild(protocolEl);
        protocolEl.setTextContent(groupRemotePolicy.getProtocolString());
        Element retryDelayEl = document.createElement(retryDelayElement);
        groupRemotePolicyEl.appendChild(retryDelayEl);
        retryDelayEl.setTextContent(Integer.toString(groupRemotePolicy.getRetryDelay()));
        Element remotePoliciesEl = document.createElement(remotePoliciesElement);
        groupRemotePolicyEl.appendChild(remotePoliciesEl);
        List<String> remotePolicyNames = groupRemotePolicy.getRemoteDisplayNames();
        // Members are numbered from 1 in list order through the order attribute, so names [a, b,
        // c] get 1, 2 and 3.
        int order = 1;
        for (String remotePolicyName : remotePolicyNames) {
            Element remotePolicyEl = document.createElement(remotePolicyElement);
            remotePoliciesEl.appendChild(remotePolicyEl);
            remotePolicyEl.setTextContent(remotePolicyName);
            remotePolicyEl.setAttribute(orderAttribute, Integer.toString(order++));
        }
    }

    /**
     * Builds a comma-separated list of the authentication methods an HTTP listener accepts, in the
     * fixed order Basic, Digest, Cookie, Kerberos, SSL Client Auth. Basic plus Cookie, for
     * example, gives "Basic, Cookie". A listener that is not an HttpListenerPolicy gets an empty
     * string.
     */
    private static String listenerAuthentication(AbstractTcpListenerPolicy listenerPolicy) {
        String listenerAuth = "";
        if (listenerPolicy instanceof HttpListenerPolicy) {
            HttpListenerPolicy httpListenerPolicy = (HttpListenerPolicy) listenerPolicy;
            if (httpListenerPolicy.isUseBasicAuthentication())
                listenerAuth = "Basic";
            if (httpListenerPolicy.isUseDigestAuthentication()) {
                // The separator is added only when the string already holds a method, so the
                // result never starts with a comma.
                if (!StringUtils.isEmpty(listenerAuth))
                    listenerAuth = listenerAuth + ", ";
                listenerAuth = listenerAuth + "Digest";
            }
            if (httpListenerPolicy.isUseCookieAuthentication()) {
                if (!StringUtils.isEmpty(listenerAuth))
                    listenerAuth = listenerAuth + ", ";
                listenerAuth = listenerAuth + "Cookie";
            }
            if (httpListenerPolicy.isUseKerberosAuthentication()) {
                if (!StringUtils.isEmpty(listenerAuth))
                    listenerAuth = listenerAuth + ", ";
                listenerAuth = listenerAuth + "Kerberos";
            }
            // SSL client authentication is listed only when SSL is on and the named termination
            // policy both exists and authenticates clients. A policy name that does not resolve
            // just leaves it out.
            if (httpListenerPolicy.isListenerSSLEnabled()) {
                SslTerminationPolicy sslPolicy = SecurityPolicyManager.getInstance().getSslTerminationPolicy(httpListenerPolicy.getListenerSSLPolicyName());
                if (sslPolicy != null && sslPolicy.isAuthenticateClient()) {
                    if (!StringUtils.isEmpty(listenerAuth))
                        listenerAuth = listenerAuth + ", ";
                    listenerAuth = listenerAuth + "SSL Client Auth";
                }
            }
        }
        return listenerAuth;
    }

    /**
     * Works like listenerAuthentication but for HTTP remote policies, with only two methods:
     * Basic, and SSL Client Auth when the initiation policy presents a certificate to the backend.
     * Both together give "Basic, SSL Client Auth"; other remote kinds get an empty string.
     */
    private static String remoteAuthentication(AbstractTcpRemotePolicy remotePolicy) {
        String remoteAuth = "";
        if (remotePolicy instanceof HttpRemotePolicy) {
            HttpRemotePolicy httpRemotePolicy = (HttpRemotePolicy) remotePolicy;
            if (httpRemotePolicy.isUseBasicAuthentication())
                remoteAuth = "Basic";
            if (httpRemotePolicy.isRemoteServerSSLEnabled()) {
                SslInitiationPolicy sslPolicy = SecurityPolicyManager.getInstance().getSslInitiationPolicy(httpRemotePolicy.getSSLInitiationPolicy());
                if (sslPolicy != null && sslPolicy.getPresentCertificateToBackend()) {
                    if (!StringUtils.isEmpty(remoteAuth))
                        remoteAuth = remoteAuth + ", ";
                    remoteAuth = remoteAuth + "SSL Client Auth";
                }
            }
        }
        return remoteAuth;
    }

    /**
     * Writes every task list group with its name, the name of its type enum constant, and its task
     * lists flattened beneath it.
     */
    private static void writeTaskListGroups(Document document, Element rootEl) {
        Element taskListGroupsEl = document.createElement("taskListGroups");
        rootEl.appendChild(taskListGroupsEl);
        TaskListManager manager = TaskListManager.getInstance();
        for (TaskListGroup taskListGroup : manager.getTaskListGroups()) {
            Element taskListGroupEl = document.createElement(taskListGroupElement);
            taskListGroupsEl.appendChild(taskListGroupEl);
            Element nameEl = document.createElement(nameElement);
            nameEl.setTextContent(taskListGroup.getDisplayName());
            taskListGroupEl.appendChild(nameEl);
            Element typeEl = document.createElement(typeElement);
            typeEl.setTextContent(taskListGroup.getType().name());
            taskListGroupEl.appendChild(typeEl);
            // The group's pseudo group is wrapped in a one-element list so the recursive walk in
            // writeTaskLists can start from it.
            writeTaskLists(document, manager, taskListGroupEl, Arrays.asList(taskListGroup.getPseudoTaskListGroup()));
        }
    }

    /**
     * Writes each pseudo group's task list with its tasks, then recurses into nested references.
     * Nested lists are appended to the same group element, so the tree comes out flattened
     * depth-first as sibling taskList elements.
     */
    private static void writeTaskLists(Document document, TaskListManager manager, Element taskListGroupEl, List<PseudoTaskListGroup> taskLists) {
        for (PseudoTaskListGroup pseudoTaskListGroup : taskLists) {
            Element taskListEl = document.createElement(taskListElement);
            taskListGroupEl.appendChild(taskListEl);
            // The task list is found by the pseudo group's reference name; its display name and
            // task reference names both come from that lookup.
            TaskList taskList = manager.getTaskList(pseudoTaskListGroup.getTaskListReferenceName());
            Element nameEl = document.createElement(nameElement);
            nameEl.setTextContent(taskList.getDisplayName());
            taskListEl.appendChild(nameEl);
            for (String taskReferenceName : taskList.getTaskReferenceNames()) {
                Element taskEl = document.createElement(taskElement);
                taskListEl.appendChild(taskEl);
                AbstractTask task = manager.getTask(taskReferenceName);
                Element taskNameEl = document.createElement(nameElement);
                taskNameEl.setTextContent(task.getDisplayName());
                taskEl.appendChild(taskNameEl);
                Element typeEl = document.createElement(typeElement);
                // The type child holds the task's getTaskName(), which is separate from its
                // display name above.
                typeEl.setTextContent(task.getTaskName());
                taskEl.appendChild(typeEl);
            }
            // Nested references are walked only when there are some, and their lists follow this
            // taskList element as siblings.
            List taskListReferenceNames = pseudoTaskListGroup.getTaskListReferenceNames();
            if (taskListReferenceNames.size() > 0)
                writeTaskLists(document, manager, taskListGroupEl, taskListReferenceNames);
        }
    }

    /**
     * Lists each IDP group with the distinct display names of the rules it uses, request rules
     * first and then response rules.
     */
    private static void writeIdpGroups(Document document, Element rootEl) {
        Element idpGroupsEl = document.createElement(idpGroupsElement);
        rootEl.appendChild(idpGroupsEl);
        IdpManager idpManager = IdpManager.getInstance();
        for (IdpGroup idpGroup : idpManager.getIdpGroups()) {
            Element idpGroupEl = document.createElement(idpGroupElement);
            idpGroupsEl.appendChild(idpGroupEl);
            Element nameEl = document.createElement(nameElement);
            nameEl.setTextContent(idpGroup.getDisplayName());
            idpGroupEl.appendChild(nameEl);
            Element idpRuleGroupEl = document.createElement(idpRuleGroupElement);
            idpGroupEl.appendChild(idpRuleGroupEl);
            // The processed list is new for each group. A rule used for both request and response
            // appears once within a group but can appear again in other groups; request [r1, r2]
            // and response [r2, r3] give r1, r2, r3.
            ArrayList<String> processedRules = new ArrayList();
            String[] requestRules = idpGroup.getRequestIdpRules();
            for (String requestRule : requestRules)
                writeIdpRuleName(document, idpRuleGroupEl, requestRule, processedRules);
            String[] responseRules = idpGroup.getResponseIdpRules();
            for (String responseRule : responseRules)
                writeIdpRuleName(document, idpRuleGroupEl, responseRule, processedRules);
        }
    }

    /**
     * Writes a rule's display name unless its reference name is already in processedRules, then
     * records it. Duplicates are detected by reference name, not display name.
     */
    private static void writeIdpRuleName(Document document, Element idpRuleGroupEl, String idpRuleName, List<String> processedRules) {
        if (!processedRules.contains(idpRuleName)) {
            IdpRule idpRule = IdpManager.getInstance().getIdpRule(idpRuleName);
            Element idpRuleNameEl = document.createElement(idpRuleNameElement);
            idpRuleGroupEl.appendChild(idpRuleNameEl);
            idpRuleNameEl.setTextContent(idpRule.getDisplayName());
            processedRules.add(idpRuleName);
        }
    }

    /**
     * Appends the idpRules section, one full rule definition per rule from IdpManager.
     */
    private static void writeIdpRules(Document document, Element rootEl) {
        Element idpRulesEl = document.createElement(idpRulesElement);
        rootEl.appendChild(idpRulesEl);
        IdpManager idpManager = IdpManager.getInstance();
        for (IdpRule idpRule : idpManager.getIdpRules())
            writeIdpRule(document, idpRulesEl, idpRule);
    }

    /**
     * Writes a rule's full definition. The criterion, threshold period, action and schedule are
     * held on the rule as codes or reference names, and are turned into display text through
     * IdpCriterion and IdpManager lookups.
     */
    private static void writeIdpRule(Document document, Element idpRulesEl, IdpRule idpRule) {
        IdpManager idpManager = IdpManager.getInstance();
        Element idpRuleEl = document.createElement(idpRuleElement);
        idpRulesEl.appendChild(idpRuleEl);
        Element nameEl = document.createElement(nameElement);
        idpRuleEl.appendChild(nameEl);
        nameEl.setTextContent(idpRule.getDisplayName());
        Element descriptionEl = document.createElement(descriptionElement);
        idpRuleEl.appendChild(descriptionEl);
        descriptionEl.setTextContent(idpRule.getDescription());
        Element criterionEl = document.createElement(criterionElement);
        idpRuleEl.appendChild(criterionEl);
        criterionEl.setTextContent(IdpCriterion.getCriterion(idpRule.getCriterion()).getDescription());
        Element restrictEl = document.createElement(enforceOnlyOnUserGroupElement);
        idpRuleEl.appendChild(restrictEl);
        restrictEl.setTextContent(yesNoStatus(idpRule.isRestrictToGroupPolicy()));
        Element userGroupEl = document.createElement(userGroupElement);
        idpRuleEl.appendChild(userGroupEl);
        userGroupEl.setTextContent(idpRule.getGroupPolicy());
        Element byIpEl = document.createElement(enforceByIpElement);
        idpRuleEl.appendChild(byIpEl);
        byIpEl.setTextContent(yesNoStatus(idpRule.isEnforceByIp()));
        Element byUserEl = document.createElement(enforceByUserElement);
        idpRuleEl.appendChild(byUserEl);
        byUserEl.setTextContent(yesNoStatus(idpRule.isEnforceByUser()));
        Element ruleEl = document.createElement(thresholdValueElement);
        idpRuleEl.appendChild(ruleEl);
        // The threshold value is written through String.valueOf, so its numeric type does not
        // matter to the output.
        ruleEl.setTextContent(String.valueOf(idpRule.getValue()));
        Element periodEl = document.createElement(thresholdPeriodElement);
        idpRuleEl.appendChild(periodEl);
        periodEl.setTextContent(IdpCriterion.getPeriodString(idpRule.getPeriod()));
        Element idpActionEl = document.createElement(idpActionElement);
        idpRuleEl.appendChild(idpActionEl);
        String idpActionName = idpRule.getIdpAction();
        idpActionEl.setTextContent(idpManager.getIdpAction(idpActionName).getDisplayName());
        Element idpActionMessageEl = document.createElement(idpActionMessageElement);
        idpRuleEl.appendChild(idpActionMessageEl);
        idpActionMessageEl.setTextContent(idpRule.getAbortMessage());
        String scheduleName = idpRule.getIdpSchedule();
        IdpSchedule schedule = idpManager.getIdpSchedule(scheduleName);
        Element idpScheduleEl = document.createElement(idpScheduleElement);
        idpRuleEl.appendChild(idpScheduleEl);
        idpScheduleEl.setTextContent(schedule.getDisplayName());
    }

    /**
     * Maps true to enabled and false to disabled, the wording used for every status element.
     */
    private static final String enabledStatus(boolean state) {
        return state ? "enabled" : "disabled";
    }

    /**
     * Returns the URL that NamespaceManager builds for the virtual directory with this machine's
     * local address as host. An unresolvable local host gives an empty host, and a missing policy
     * gives an empty URL.
     */
    private static final String buildWsdlUrl(FSVirtualDirectoryNode vdNode) {
        String host = "";
        try {
            // The local address is looked up on every call, so once for each port or virtual
            // directory written.
            host = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException unknownHostException) {
            // falls back to an empty host
        }
        String url = "";
        try {
            url = NamespaceManager.getVirtualDirectoryUrl(vdNode, host);
        } catch (PolicyNotFoundException pnfe) {
            logger.finer("Policy not found obtaining WSDL URL", pnfe);
        }
        return url;
    }

    private static final String remoteUrl(FSVirtualDirectoryNode vdNode) {
        return buildRemoteUrl(vdNode.getRemotePolicyName(), vdNode.getRemotePath());
    }

    private static final String remoteUrl(FSOperationNode opNode) {
        return buildRemoteUrl(opNode.getRemotePolicyName(), opNode.getRemotePath());
    }

    /**
     * Builds a remote endpoint URL from a remote policy's server info and a path. An unknown
     * policy or a URL that java.net.URL rejects yields an empty string, and the failure is logged.
     */
    private static final String buildRemoteUrl(String remotePolicyName, String uriPath) {
        String url = "";
        CommunicationManager communicationManager = CommunicationManager.getInstance();
        try {
            AbstractRemotePolicy remotePolicy = communicationManager.requirePolicyOfType(remotePolicyName, AbstractRemotePolicy.class);
            ListenerEndpoint serverPolicyInfo = remotePolicy.getServerPolicyInfo();
            // getContextPath() is passed as the protocol argument of the four-argument URL
            // constructor, with remote host, port and the path as the file part. URL throws
            // MalformedURLException when that protocol has no handler.
            URL path = new URL(serverPolicyInfo.getContextPath(), serverPolicyInfo.getRemoteHost(), serverPolicyInfo.getRemotePort(), uriPath);
            url = path.toString();
        } catch (PolicyNotFoundException pnfe) {
            logger.finer("Failed to find policy", pnfe);
        } catch (MalformedURLException mue) {
            logger.finer("Could not create URL", mue);
        }
        return url;
    }

    /**
     * Substitutes Allow All when StringUtils.isEmpty reports the ACL name empty; any other name is
     * returned unchanged.
     */
    private static final String allowAllIfEmpty(String name) {
        if (StringUtils.isEmpty(name))
            name = "Allow All";
        return name;
    }

    /**
     * Maps true to On and false to Off, used for the protection, password, privilege and
     * processResponse switches.
     */
    private static final String onOffStatus(boolean state) {
        return state ? "On" : "Off";
    }

    /**
     * Maps true to Yes and false to No, used for WSDL access, LDAP flags and IDP enforcement
     * switches.
     */
    private static final String yesNoStatus(boolean state) {
        return state ? "Yes" : "No";
    }

    /**
     * Local groups are labelled Local. External groups take the part of their reference name
     * before the first hyphen, so corp-staff gives corp; an external name without a hyphen stays
     * Local.
     */
    private static final String groupTypeName(GroupPolicy group) {
        String type = "Local";
        if (group.isExternal()) {
            String referenceName = group.getReferenceName();
            int index = referenceName.indexOf("-");
            if (index != -1)
                type = referenceName.substring(0, index);
        }
        return type;
    }
}
