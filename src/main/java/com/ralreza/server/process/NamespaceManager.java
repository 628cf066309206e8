/*
 * Holds the tree of project, folder, virtual-directory, operation and message nodes as a
 * process-wide singleton. Nodes are created, saved, copied and removed through it. Nodes live in
 * an id map with a child-to-parent map, both guarded by nodeLock, and projects carry NO_PARENT_ID
 * as their parent. A save runs undoNodeUpdate on the stored snapshot, swaps the node in, persists
 * it through NamespaceStore and runs afterNodeUpdate, which re-registers listener contexts,
 * request filters, monitoring, IdP group membership and API caches; removal tears these down
 * children first. WSDL projects feed a parsed-WSDL cache used to serve WSDL and schema bytes, and
 * aggregate WSDL nodes link imported operations back through aggregate operation ids.
 */
package com.ralreza.server.process;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseException;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagedObjectEvent;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.idp.IdpGroup;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.idp.SensorBackupManager;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.AbstractTcpRemotePolicy;
import com.ralreza.server.listener.BoundRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextConflictException;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.group.GroupListenerPolicy;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.filter.DuplicateRequestFilterException;
import com.ralreza.server.listener.http.filter.RequestFilter;
import com.ralreza.server.listener.http.filter.RequestFilterPolicy;
import com.ralreza.server.listener.http.filter.RequestFilterPolicyType;
import com.ralreza.server.listener.http.filter.RequestManager;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.openapi.OpenApiManager;
import com.ralreza.server.openapi.Operation;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.portalapi.jaxrs.resource.api.Api;
import com.ralreza.server.process.node.BaseNode;
import com.ralreza.server.process.node.BufferHolder;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.FSFolderNode;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSStsProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWebServiceProjectNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeFactory;
import com.ralreza.server.process.node.NodeTypes;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.OAuthProjectNode;
import com.ralreza.server.process.node.OpenApiProjectNode;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.Schema;
import com.ralreza.server.process.webservice.AbstractWebServicePolicy;
import com.ralreza.server.process.webservice.WebServiceType;
import com.ralreza.server.process.wsdl.OperationInfo;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.process.wsdl.SchemaElementHelper;
import com.ralreza.server.process.wsdl.WsdlDetails;
import com.ralreza.server.process.wsdl.WsdlFile;
import com.ralreza.server.process.wsdl.WsdlImporter;
import com.ralreza.server.process.wsdl.WsdlInfo;
import com.ralreza.server.process.wsdl.WsdlInfoException;
import com.ralreza.server.process.wsdl.WsdlProcessor;
import com.ralreza.server.process.wsdl.WsdlResult;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.util.AccessRecord;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.Tuple;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.annotation.ManagedOperation;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

/**
 * Singleton reached through getInstance, since the constructor is private. ManagedBy lists Node
 * and FSVirtualDirectoryNode, the same two classes whose stores getDependencies registers, and
 * isCascadeEnabled answers false for every directory name.
 */
@ManagedOperation(enabled = false)
@ManagedBy({Node.class, FSVirtualDirectoryNode.class})
public final class NamespaceManager extends ManagerBase {
    // Preference keys under which nextNodeId persists the last id it handed out; the counter lives
    // in a child preferences node named by NODE_IDS_KEY under this class's preferences.
    private final static String CURRENT_ID_KEY = "currentId";
    private static final String NODE_IDS_KEY = "NODE_IDS";
    // Internal and display names of the read-only folder that createProject adds to each project;
    // createVirtualDirectory looks the folder up by the first name and falls back to the second.
    private final static String VIRTUAL_DIRECTORIES_NAME = "VirtualDirectories";
    private final static String VIRTUAL_DIRECTORIES_DISPLAY_NAME = "Virtual Directories";
    // Parent id recorded in parentIds for top-level project nodes. getChildren(NO_PARENT_ID)
    // therefore lists the projects, and getParentId on a project finds no node under this key and
    // returns null, which ends the upward walks in getProjectOf, getQualifiedName and
    // getSlashPath.
    public static final Integer NO_PARENT_ID = -1;
    // Ids of pseudo-nodes, taken from the ids of their node types rather than from nextNodeId.
    public static final Integer REST_API_DUMMY_ID = nodeTypeId(NodeType.REST_API_DUMMY_NODE);
    public static final Integer PORTAL_API_DUMMY_ID = nodeTypeId(NodeType.PORTAL_API_DUMMY_NODE);
    public static final Integer IDP_DUMMY_ID = nodeTypeId(NodeType.IDP_DUMMY_NODE);
    public static final Integer MONITORING_DUMMY_ID = nodeTypeId(NodeType.MONITORING_DUMMY_NODE);
    // Minimal WSDL document that createAggregateWsdl imports when a wrapper aggregation selects no
    // files, so the import still has an entry point.
    private static final String EMPTY_WSDL_TEXT = "<wsdl:definitions targetNamespace=\"http://ralreza\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"/>";
    private static final WsdlFile EMPTY_WSDL = new WsdlFile(StringUtils.getUtf8Bytes(EMPTY_WSDL_TEXT), "empty.wsdl", null, "");
    public static final int MAX_SIZE_BYTES = (int) BinaryDataUnit.MEGABYTES.toBytes(5L);
    // Lifetime of the single cached WsdlInfo held in the static cache fields below: an entry
    // filled at time t is served until t plus ten seconds.
    private static final long WSDL_CACHE_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10L);
    // Lazily created by getInstance; configurationImported replaces it with the manager that
    // NamespaceStore.loadNamespace returns.
    private static NamespaceManager instance;
    // All bound nodes by id, in insertion order; a node counts as bound exactly while it has an
    // entry here. Guarded by nodeLock together with parentIds, projectInfos and aggregateWsdls.
    private final Map<Integer, Node> nodes;
    // Child id to parent id. addNode writes an entry for every node it binds, with NO_PARENT_ID
    // for roots, and unregisterNode removes it together with the nodes entry.
    private final Map<Integer, Integer> parentIds;
    // Index from (project type, project display name) to that project's id and the ids of its
    // operations by display name, used by getNodeIdByName. Keys use the display name the project
    // had when its entry was first added.
    private final Map<Tuple.Tuple2<NodeType, String>, ProjectInfo> projectInfos;
    // Parsed WsdlInfo per WSDL project id, filled by cacheWsdl only when the project buffer parses
    // to exactly one entry, and read by getCachedWsdl.
    private final Map<Integer, WsdlInfo> aggregateWsdls;
    // IdP group reference name to the ids of the projects and operations that use it. Its
    // accessors synchronize on the manager instance rather than on nodeLock.
    private final Map<String, Set<Integer>> idpGroupNodeIds;
    // Guards the static single-entry WSDL cache fields below, which every caller of
    // getCachedWsdlInfo shares.
    private static final Object CACHE_LOCK = new Object();
    private static Integer cachedWsdlId;
    private static AccessUser cachedAccessor;
    private static WsdlInfo cachedWsdl;
    private static long cachedWsdlExpiry;
    private static String cachedDefaultHost;
    private static String cachedProtocolHost;
    // Lock for the node maps. It is held for map reads and writes, while most calls into other
    // managers run outside it.
    private final Object nodeLock = new Object();

    // Passes a resource key and a two-minute interval, among other arguments, to ManagerBase. Most
    // maps are LinkedHashMaps so iteration follows binding order; projectInfos is only looked up
    // by key, so a HashMap suffices.
    private NamespaceManager() {
        super("PSC_NAMESPACE_MANAGER_NAME", 4, TimeUnit.MINUTES.toMillis(2L));
        nodes = new LinkedHashMap<>();
        projectInfos = new HashMap<>();
        parentIds = new LinkedHashMap<>();
        aggregateWsdls = new LinkedHashMap<>();
        idpGroupNodeIds = new LinkedHashMap<>();
    }

    // Used only to initialise the static pseudo-node ids from their node types.
    private static Integer nodeTypeId(NodeType type) {
        return type.getId();
    }

    // Drops every in-memory node and derived index, together with the API caches, node IdP sensors
    // and monitors built from them. execute and configurationImported call this before nodes are
    // loaded again, so no registration from the old tree survives a reload.
    @Override
    protected void onReset() {
        Api.clearCache();
        synchronized (nodeLock) {
            nodes.clear();
            projectInfos.clear();
            parentIds.clear();
            aggregateWsdls.clear();
            idpGroupNodeIds.clear();
            IdpManager.getInstance().clearNodeSensors();
            MonitoringManager.getInstance().clearMonitors();
        }
    }

    // A null node, or one whose id has no entry in nodes, is rejected with UnboundNodeException;
    // checkIdBound performs the map test under nodeLock.
    private void checkNodeBound(Node node) throws UnboundNodeException {
        if (node == null) {
            throw new UnboundNodeException();
        }
        checkIdBound(node.getId());
    }

    private void checkIdBound(Integer id) throws UnboundNodeException {
        if (id == null) {
            throw new UnboundNodeException();
        }
        synchronized (nodeLock) {
            if (nodes.get(id) == null) {
                throw new UnboundNodeException();
            }
        }
    }

    // The parent must be bound (looked up without a deep copy and without a permission check) and
    // must accept children; otherwise UnboundNodeException or WrongParentTypeException is thrown.
    private void checkParentType(Node parent) throws WrongParentTypeException, UnboundNodeException {
        if (parent == null || findNode(parent.getId(), false, false) == null) {
            throw new UnboundNodeException();
        }
        if (!parent.canHaveChildren()) {
            throw new WrongParentTypeException();
        }
    }

    // For a root, a name clashes only with a project of the same name and the same type, so
    // projects of different types may share a name. Under a parent, any visible non-operation
    // child with the same getName clashes; operation children are skipped. The comparison is
    // case-sensitive.
    private void checkNameAvailable(Node parent, String name, NodeType type) throws DuplicateNodeException, UnboundNodeException {
        if (parent == null) {
            FSProjectNode project = findProjectNode(name, type);
            if (project != null) {
                throw new DuplicateNodeException(name);
            }
        } else {
            for (Node child : getChildren(parent.getId())) {
                if (child instanceof FSOperationNode) {
                    continue;
                }
                if (child.getName().equals(name)) {
                    throw new DuplicateNodeException(name);
                }
            }
        }
    }

    // Binds a node in memory without persisting it. A creation record is stamped only when the
    // node has no access records yet, so reloaded and copied nodes keep the history they already
    // carry.
    void addNode(Node node, Node parent) {
        AccessRecord[] accessRecords = node.getAccessRecords();
        if (accessRecords == null || accessRecords.length == 0) {
            ManagedObjectUtil.addCreationRecord(node);
        }
        synchronized (nodeLock) {
            Integer nodeId = node.getId();
            nodes.put(nodeId, node);
            // addProjectInfo runs before this node's parentIds entry exists, so for an operation
            // it must walk up from the supplied parent; walking from the node itself would find no
            // parent.
            addProjectInfo(node, parent);
            if (parent != null) {
                parentIds.put(node.getId(), parent.getId());
            } else {
                parentIds.put(node.getId(), NO_PARENT_ID);
            }
        }
    }

    // Direct children visible to the current session, returned as the live stored nodes.
    public List<Node> getChildren(Integer parentId) throws UnboundNodeException {
        return getChildrenOfType(parentId, Node.class, false);
    }

    // With deep set, each child is a clone from cloneManagedNode(child, false), which keeps
    // buffers, so callers may change it without touching the stored node.
    public List<Node> getChildNodes(Integer parentId, boolean deep) throws UnboundNodeException {
        return getChildrenOfType(parentId, Node.class, deep);
    }

    private <T> List<T> getChildrenOfType(Integer parentId, Class<T> type) throws UnboundNodeException {
        return getChildrenOfType(parentId, type, false);
    }

    // Scans every bound node and keeps those whose recorded parent equals parentId, that pass the
    // level-1 admin permission check and that are instances of type, so each call is linear in the
    // total node count. NO_PARENT_ID is accepted without a lookup, while any other unbound parent
    // id throws. The list is new on each call, so callers may remove from it.
    private <T> List<T> getChildrenOfType(Integer parentId, Class<T> type, boolean deep) throws UnboundNodeException {
        synchronized (nodeLock) {
            Collection<Node> nodes = this.nodes.values();
            List<T> result = new ArrayList<>(this.nodes.size());
            if (!NO_PARENT_ID.equals(parentId)) {
                if (this.nodes.get(parentId) == null) {
                    throw new UnboundNodeException();
                }
            }
            for (Node node : nodes) {
                if (parentId.equals(parentIds.get(node.getId()))) {
                    // Nodes failing the permission check are silently omitted, so a caller may see
                    // fewer children than are bound.
                    if (AccessSessionUtil.hasAdminPermission(node, 1)) {
                        if (type.isAssignableFrom(node.getClass())) {
                            Node copy;
                            if (deep) {
                                copy = cloneManagedNode(node, false);
                            } else {
                                copy = node;
                            }
                            result.add((T) copy);
                        }
                    }
                }
            }
            return result;
        }
    }

    // A null node means the root, which gives the top-level projects.
    public List<Node> getChildNodes(Node node) throws UnboundNodeException {
        if (node == null) {
            return getChildren(NO_PARENT_ID);
        }
        return getChildren(node.getId());
    }

    // Clone used for deep lookups; nested is true, so a copy that is a BufferHolder has its buffer
    // cleared.
    private static Node cloneNode(Node node) {
        return (Node) cloneManagedNode(node, true);
    }

    // Fetches with the permission check applied. includeChildren is passed as nested, so here it
    // only decides whether a buffer-holding copy has its buffer cleared.
    public static Node getNodeCopy(Integer id, boolean includeChildren) {
        Node orig = getInstance().getNodeById(id);
        return cloneManagedNode(orig, includeChildren);
    }

    // Relies on the managed object's clone. With nested set, a copy that is a BufferHolder has its
    // buffer cleared by NodeTypes.clearBuffer; otherwise the copy is returned as produced.
    public static <T extends Node> T cloneManagedNode(T node, boolean nested) {
        T copy = (T) ((ManagedObject) node).clone();
        if (nested) {
            if (copy instanceof BufferHolder) {
                NodeTypes.clearBuffer((BufferHolder) copy);
            }
        }
        return copy;
    }

    public Node getNodeById(Integer id) {
        return getNodeById(id, false);
    }

    // Always applies the permission check; deep returns a clone with any buffer cleared instead of
    // the live node.
    public Node getNodeById(Integer id, boolean deep) {
        return findNode(id, deep, true);
    }

    // Reads the map under nodeLock, then, outside the lock, sets the result to null when
    // checkPermissions is set and the session lacks level-1 admin permission, and replaces it with
    // a buffer-cleared clone when deep is set. A missing id and a denied node both give null.
    public Node findNode(Integer id, boolean deep, boolean checkPermissions) {
        Node node;
        synchronized (nodeLock) {
            node = nodes.get(id);
        }
        if (checkPermissions) {
            if (node != null) {
                if (!AccessSessionUtil.hasAdminPermission(node, 1)) {
                    node = null;
                }
            }
        }
        if (deep) {
            if (node != null) {
                node = cloneNode(node);
            }
        }
        return node;
    }

    // Top-level FSProjectNode instances visible to the session, as live nodes, in binding order.
    public List<FSProjectNode> getAllProjectNodes() {
        List<FSProjectNode> projects = null;
        try {
            projects = getChildrenOfType(NO_PARENT_ID, FSProjectNode.class);
        } catch (UnboundNodeException e) {
            return projects;
        }
        return projects;
    }

    // With includeAggregates false, only nodes whose type is exactly FS_WSDL_PROJECT_NODE are
    // kept, which excludes subclasses typed otherwise; with it true, every FSWsdlProjectNode
    // instance is kept.
    public List<FSWsdlProjectNode> getWsdlProjectNodes(boolean includeAggregates) {
        List<FSProjectNode> projects = getAllProjectNodes();
        List<FSWsdlProjectNode> result = new ArrayList<>();
        for (FSProjectNode node : projects) {
            if (node instanceof FSWsdlProjectNode) {
                if (includeAggregates || node.getType() == NodeType.FS_WSDL_PROJECT_NODE) {
                    result.add((FSWsdlProjectNode) node);
                }
            }
        }
        return result;
    }

    // Same pattern for web-service projects: the flag widens the result from the exact type to
    // every FSWebServiceProjectNode instance.
    public List<FSWebServiceProjectNode> getWebServiceProjectNodes(boolean includeAggregates) {
        List<FSProjectNode> projects = getAllProjectNodes();
        List<FSWebServiceProjectNode> result = new ArrayList<>();
        for (FSProjectNode node : projects) {
            if (node instanceof FSWebServiceProjectNode) {
                if (includeAggregates || node.getType() == NodeType.FS_WEB_SERVICE_PROJECT_NODE) {
                    result.add((FSWebServiceProjectNode) node);
                }
            }
        }
        return result;
    }

    // includeWsdl true keeps every FSAggregateWsdlNode instance; false keeps only those typed
    // exactly FS_AGGREGATE_WSDL_NODE.
    public List<FSAggregateWsdlNode> getAggregateWsdlNodes(boolean includeWsdl) {
        List<FSProjectNode> projects = getAllProjectNodes();
        List<FSAggregateWsdlNode> result = new ArrayList<>();
        for (FSProjectNode node : projects) {
            if (node instanceof FSAggregateWsdlNode) {
                if (includeWsdl || node.getType() == NodeType.FS_AGGREGATE_WSDL_NODE) {
                    result.add((FSAggregateWsdlNode) node);
                }
            }
        }
        return result;
    }

    // Wrappers over getFSProjectNodes, one per node type.
    public List<FSProjectNode> getFsProjectNodes(boolean includeTemplates) {
        return getFSProjectNodes(includeTemplates, NodeType.FS_PROJECT_NODE);
    }

    public List<FSProjectNode> getJsonProjectNodes(boolean includeTemplates) {
        return getFSProjectNodes(includeTemplates, NodeType.JSON_PROJECT_NODE);
    }

    public List<FSProjectNode> getRestProjectNodes(boolean includeTemplates) {
        return getFSProjectNodes(includeTemplates, NodeType.REST_PROJECT_NODE);
    }

    public List<FSProjectNode> getHtmlProjectNodes(boolean includeTemplates) {
        return getFSProjectNodes(includeTemplates, NodeType.HTML_PROJECT_NODE);
    }

    // With includeTemplates set, type is ignored and every visible project is returned, whatever
    // its class; otherwise only projects whose type equals the argument are returned.
    @ManagedOperation
    public List<FSProjectNode> getFSProjectNodes(boolean includeTemplates, NodeType type) {
        List<FSProjectNode> projects = getAllProjectNodes();
        List<FSProjectNode> result = new ArrayList<>();
        for (FSProjectNode node : projects) {
            if (includeTemplates) {
                result.add(node);
                continue;
            }
            NodeType nodeType = node.getType();
            if (nodeType == type) {
                result.add(node);
            }
        }
        return result;
    }

    // With includeTemplates set, any FSStsProjectNode instance is kept; otherwise only nodes typed
    // exactly FS_STS_PROJECT_NODE. The OAuth and OpenAPI lookups below follow the same rule.
    public List<FSStsProjectNode> getStsProjectNodes(boolean includeTemplates) {
        List<FSProjectNode> taskListGroups = getAllProjectNodes();
        List<FSStsProjectNode> result = new ArrayList<>();
        for (FSProjectNode node : taskListGroups) {
            if (node instanceof FSStsProjectNode) {
                if (includeTemplates || node.getType() == NodeType.FS_STS_PROJECT_NODE) {
                    result.add((FSStsProjectNode) node);
                }
            }
        }
        return result;
    }

    public List<OAuthProjectNode> getOAuthProjectNodes(boolean includeTemplates) {
        List<FSProjectNode> taskListGroups = getAllProjectNodes();
        List<OAuthProjectNode> result = new ArrayList<>(taskListGroups.size());
        for (FSProjectNode node : taskListGroups) {
            if (node instanceof OAuthProjectNode) {
                if (includeTemplates || node.getType() == NodeType.OAUTH_PROJECT_NODE) {
                    result.add((OAuthProjectNode) node);
                }
            }
        }
        return result;
    }

    public List<OpenApiProjectNode> getOpenApiProjectNodes(boolean includeTemplates) {
        List<FSProjectNode> projects = getAllProjectNodes();
        List<OpenApiProjectNode> result = new ArrayList<>();
        for (FSProjectNode node : projects) {
            if (node instanceof OpenApiProjectNode) {
                if (includeTemplates || node.getType() == NodeType.OPENAPI_PROJECT_NODE) {
                    result.add((OpenApiProjectNode) node);
                }
            }
        }
        return result;
    }

    // Returns the parent node rather than its id. The child must be bound. A project's recorded
    // parent is NO_PARENT_ID, which has no node, so the result is null for roots. No permission
    // check is applied to the parent.
    public Node getParentId(Integer id) throws UnboundNodeException {
        synchronized (nodeLock) {
            if (nodes.get(id) == null) {
                throw new UnboundNodeException();
            }
            Integer parentId = parentIds.get(id);
            return nodes.get(parentId);
        }
    }

    // A null node is rejected with UnboundNodeException, matching the other parent lookups.
    public Node getParent(Node node) throws UnboundNodeException {
        if (node != null) {
            return getParentId(node.getId());
        }
        throw new UnboundNodeException();
    }

    // Walks up through getParent until it returns null, then returns the last node if it is a
    // project. For example, an operation under a virtual directory under a folder under a project
    // yields the project after four steps. A null node, an unbound node on the chain or a
    // non-project root all end in UnboundNodeException.
    public FSProjectNode getProjectOf(Node node) throws UnboundNodeException {
        if (node != null) {
            Node last = null;
            while (node != null) {
                last = node;
                node = getParent(last);
            }
            if (last instanceof FSProjectNode) {
                return (FSProjectNode) last;
            }
        }
        throw new UnboundNodeException();
    }

    // Public removal entry point; see removeNodeChecked for the rules.
    public void removeNode(Integer id, NodeType type) throws DeletingException, UnboundNodeException, AccessException {
        removeNodeChecked(id, type);
    }

    // Requires a bound node and level-2 admin permission, and throws AccessException naming the
    // user and the node otherwise. The node is first deleted from storage and then its whole
    // subtree is unregistered in memory. Removing a project also drops the project from
    // IdpManager.
    private void removeNodeChecked(Integer id, NodeType type) throws DeletingException, UnboundNodeException, AccessException {
        Node node;
        synchronized (nodeLock) {
            node = getNodeById(id);
            checkNodeBound(node);
        }
        if (!AccessSessionUtil.hasAdminPermission(node, 2)) {
            AccessUser user = AccessManager.getInstance().getCurrentSession().getUser();
            throw new AccessException(user, ResourceBundleWrapper.LOGGING.getString("RBAC_REMOVE_FAILED_NO_PERMISSIONS", new Object[]{user.getUsername(), node.getDisplayName()}));
        }
        synchronized (nodeLock) {
            // The type argument acts as a guard: when it differs from the stored node's type,
            // nothing is deleted and no exception is raised.
            if (node.getType() == type) {
                NamespaceStore.deleteNode(node);
                removeNodeTree(node);
            }
        }
        if (node instanceof FSProjectNode) {
            IdpManager.getInstance().removeNode(node.getId());
        }
    }

    // Tears down what afterNodeUpdate set up for the node's type, then drops the node from the
    // maps. Teardown runs outside nodeLock because it calls other managers, while the map cleanup
    // runs under it. For an id that is not bound, teardown is skipped but any map entries are
    // still removed.
    private void unregisterNode(Integer id) throws UnboundNodeException, SavingException {
        Node node;
        synchronized (nodeLock) {
            node = nodes.get(id);
        }
        if (node != null) {
            DependencyManager.getInstance().unregisterDependencies(node);
            CommunicationManager comMan = CommunicationManager.getInstance();
            NodeType nodeType = node.getType();
            switch (nodeType) {
                case FS_PROJECT_NODE:
                case REST_PROJECT_NODE:
                case HTML_PROJECT_NODE:
                case JSON_PROJECT_NODE:
                    updateProjectIdpGroup((FSProjectNode) node, false);
                    Api.removeXmlCache((FSProjectNode) node);
                    break;
                case FS_WEB_SERVICE_PROJECT_NODE:
                    updateWebServiceIdpGroup((FSWebServiceProjectNode) node, false);
                    break;
                case FS_WSDL_PROJECT_NODE:
                    updateWsdlIdpGroup((FSWsdlProjectNode) node, false);
                    Api.removeWsdlCache((FSWsdlProjectNode) node);
                    break;
                case FS_STS_PROJECT_NODE:
                    updateStsIdpGroup((FSStsProjectNode) node, false);
                    break;
                // The policy names are read before unregisterVirtualDirectory runs. The remote
                // policy (only when the directory uses one) and the listener policy are then
                // offered to removeIfAutoRemove, and any failure there is ignored so removal
                // continues.
                case FS_VIRTUAL_DIRECTORY_NODE:
                    FSVirtualDirectoryNode vdir = (FSVirtualDirectoryNode) node;
                    String lpName = vdir.getListenerPolicyName();
                    String rpName = vdir.getRemotePolicyName();
                    unregisterVirtualDirectory(vdir);
                    try {
                        if (vdir.isUseRemotePolicy()) {
                            if (!StringUtils.isEmpty((CharSequence) rpName)) {
                                comMan.removeIfAutoRemove(rpName);
                            }
                        }
                        if (!StringUtils.isEmpty((CharSequence) lpName)) {
                            comMan.removeIfAutoRemove(lpName);
                        }
                    } catch (Exception e) {}
                    unmonitor(node);
                    Api.removeCache(vdir);
                    break;
                // An operation leaves its IdP group and monitoring, then offers its remote policy
                // for automatic removal, with any failure ignored.
                case FS_OPERATION_NODE:
                    FSOperationNode onode = (FSOperationNode) node;
                    String opRpName = onode.getRemotePolicyName();
                    updateOperationIdpGroup(onode, false);
                    unmonitor(node);
                    try {
                        if (!StringUtils.isEmpty((CharSequence) opRpName)) {
                            comMan.removeIfAutoRemove(opRpName);
                        }
                    } catch (Exception e) {}
                    break;
                case FS_AGGREGATE_WSDL_NODE:
                    detachAggregateWsdl((FSAggregateWsdlNode) node);
                    break;
                // A message whose parent chain can no longer be resolved only produces a warning,
                // and removal continues.
                case FS_MESSAGE_NODE:
                    try {
                        notifyDocMessageRemoved((FSMessageNode) node);
                    } catch (UnboundNodeException e) {
                        auditLogger.warning("NM_FAILED_TO_REM_MSG_MAPPING", node.getDisplayName());
                    }
                    break;
                case OPENAPI_PROJECT_NODE:
                    updateOpenApiIdpGroup((OpenApiProjectNode) node, false);
                    Api.removeXmlCache((OpenApiProjectNode) node);
                    break;
                case OAUTH_PROJECT_NODE:
                    updateOAuthIdpGroup((OAuthProjectNode) node, false);
                    break;
                default:
                    break;
            }
        }
        // The operation's project is resolved before nodes and parentIds lose their entries,
        // because getProjectOf walks parentIds and would fail afterwards.
        synchronized (nodeLock) {
            if (node instanceof FSProjectNode) {
                String projectName = node.getDisplayName();
                Tuple.Tuple2<NodeType, String> key = Tuple.of(node.getType(), projectName);
                projectInfos.remove(key);
            } else if (node instanceof FSOperationNode) {
                String opName = node.getDisplayName();
                try {
                    FSProjectNode projectNode = getProjectOf(node);
                    ProjectInfo nip = projectInfos.get(Tuple.of(projectNode.getType(), projectNode.getDisplayName()));
                    if (nip != null) {
                        nip.remove(opName);
                    }
                } catch (UnboundNodeException e) {}
            }
            nodes.remove(id);
            parentIds.remove(id);
        }
    }

    // Post-order: children are unregistered before their parent, so each child can still resolve
    // its parent chain, for example when a message finds its operation and virtual directory. A
    // SavingException from teardown becomes DeletingException. Children are listed through the
    // permission filter, so children hidden from the session are not visited here.
    private void removeNodeTree(Node node) throws DeletingException, UnboundNodeException {
        if (node != null) {
            if (node.canHaveChildren()) {
                List<Node> children = getChildNodes(node);
                for (Node child : children) {
                    removeNodeTree(child);
                }
            }
            try {
                unregisterNode(node.getId());
            } catch (SavingException e) {
                throw new DeletingException(e);
            }
            return;
        }
        throw new UnboundNodeException();
    }

    // Public save path. fast is passed through as the internalNode flag to NamespaceStore, and
    // access checks always run.
    public void saveNode(Node node, boolean fast) throws SavingException, UnboundNodeException, PolicyNotFoundException, AccessException {
        updateNode(node, fast, false);
    }

    // The steps run in order: permission check, bound check, access record, snapshot of the stored
    // node, undoNodeUpdate on that snapshot, context validation for enabled virtual directories,
    // swap into the maps, persist, then afterNodeUpdate. With skipAccessCheck set, there is no
    // permission check and no access record, the undo step removes nothing, and the node is
    // written only when it is marked to be saved.
    void updateNode(Node node, boolean internalNode, boolean skipAccessCheck) throws SavingException, UnboundNodeException, PolicyNotFoundException, AccessException {
        if (!skipAccessCheck) {
            if (!AccessSessionUtil.hasAdminPermission(node, 2)) {
                AccessUser user = AccessManager.getInstance().getCurrentSession().getUser();
                throw new AccessException(user, ResourceBundleWrapper.LOGGING.getString("RBAC_MODIFY_FAILED_NO_PERMISSION", new Object[]{user.getUsername(), node.getName()}));
            }
        }
        checkNodeBound(node);
        if (!skipAccessCheck) {
            ManagedObjectUtil.addAccessRecord(node, "");
        }
        Node before;
        synchronized (nodeLock) {
            // before is the object currently stored. If the caller edited that same instance
            // rather than a copy, before and node are one object and the undo step sees the new
            // values.
            before = nodes.get(node.getId());
            if (before == null) {
                throw new UnboundNodeException();
            }
        }
        // Old registrations are removed before the new node goes in, so a changed listener policy,
        // IdP group or cache key does not leave the previous entry behind.
        undoNodeUpdate(node, skipAccessCheck, before);
        try {
            registerVirtualDirectoryContext(node);
        } catch (ContextConflictException cfx) {
            throwContextConflict(cfx);
        }
        synchronized (nodeLock) {
            nodes.put(node.getId(), node);
            addProjectInfo(node, null);
            // The saved flag is cleared before the write, so a later internal update does not
            // persist the node again unless it is marked anew.
            if (!skipAccessCheck || node.isMarkedToBeSaved()) {
                node.setMarkedToBeSaved(false);
                NamespaceStore.saveNode(node, internalNode);
            }
        }
        afterNodeUpdate(node, skipAccessCheck, before);
    }

    // Also false for an unknown id or a node hidden from the session, since getNodeById then
    // returns null.
    public boolean isAggregateWsdlNode(Integer id) {
        return getNodeById(id) instanceof FSAggregateWsdlNode;
    }

    // Only validates: for an enabled virtual directory, it checks that the context would not clash
    // on its listener policy, throwing ContextConflictException if it would, and registers
    // nothing. Registration happens later in restoreVirtualDirectory.
    private void registerVirtualDirectoryContext(Node node) throws PolicyNotFoundException, ContextConflictException {
        if (node.getType() == NodeType.FS_VIRTUAL_DIRECTORY_NODE) {
            FSVirtualDirectoryNode vp = (FSVirtualDirectoryNode) node;
            if (vp.isEnabled()) {
                CommunicationManager comMan = CommunicationManager.getInstance();
                String policyName = vp.getListenerPolicyName();
                ContextDefinition contextSpec = new ContextDefinition(vp);
                comMan.validateContext(policyName, contextSpec);
            }
        }
    }

    // Re-registers dependencies and type-specific state for the saved node, mirroring
    // undoNodeUpdate case by case: listener context, monitoring and API cache for virtual
    // directories; WSDL cache, IdP group and API caches for projects; monitoring and IdP group for
    // operations; runtime message mapping for messages. For aggregates it only audit-logs the
    // contained WSDLs, and only when access checks are on.
    public void afterNodeUpdate(Node node, boolean skipAccessCheck, Node before) throws UnboundNodeException, SavingException {
        DependencyManager depMan = DependencyManager.getInstance();
        depMan.registerDependencies(node);
        switch (node.getType()) {
            case FS_VIRTUAL_DIRECTORY_NODE:
                FSVirtualDirectoryNode vp = (FSVirtualDirectoryNode) node;
                restoreVirtualDirectory(skipAccessCheck, depMan, (FSVirtualDirectoryNode) before, vp);
                updateMonitoring(before, node);
                Api.addCache(vp);
                break;
            case FS_WSDL_PROJECT_NODE:
                updateWsdlIdpGroup((FSWsdlProjectNode) node, true);
                Api.addWsdlCache((FSWsdlProjectNode) node);
                break;
            case FS_WEB_SERVICE_PROJECT_NODE:
                updateWebServiceIdpGroup((FSWebServiceProjectNode) node, true);
                break;
            case FS_AGGREGATE_WSDL_NODE:
                FSAggregateWsdlNode ag = (FSAggregateWsdlNode) node;
                if (!skipAccessCheck) {
                    try {
                        for (WsdlInfo wi : WsdlInfo.parse(NodeTypes.getPlainBuffer(ag))) {
                            auditLogger.info("NM_UPDATE_WSDL_SUCCEEDED", new Object[]{wi.getName(), wi.getDescription()});
                        }
                    } catch (WsdlInfoException wix) {
                        auditLogger.error("wsdl info exception", wix);
                    }
                }
                break;
            case FS_PROJECT_NODE:
            case REST_PROJECT_NODE:
            case HTML_PROJECT_NODE:
            case JSON_PROJECT_NODE:
                updateProjectIdpGroup((FSProjectNode) node, true);
                Api.addXmlCache((FSProjectNode) node);
                break;
            case FS_STS_PROJECT_NODE:
                updateStsIdpGroup((FSStsProjectNode) node, true);
                break;
            case FS_OPERATION_NODE:
                updateMonitoring(before, node);
                updateOperationIdpGroup((FSOperationNode) node, true);
                break;
            case FS_MESSAGE_NODE:
                notifyDocMessageAdded((FSMessageNode) node);
                break;
            case OAUTH_PROJECT_NODE:
                updateOAuthIdpGroup((OAuthProjectNode) node, true);
                break;
            case OPENAPI_PROJECT_NODE:
                updateOpenApiIdpGroup((OpenApiProjectNode) node, true);
                Api.addXmlCache((OpenApiProjectNode) node);
                break;
            default:
                break;
        }
    }

    // Removes, for the stored snapshot before, what afterNodeUpdate registered, choosing the
    // branch by the new node's type. With skipAccessCheck set, nothing is removed at all. A
    // message's runtime mapping is removed only when its message type is the same in before and
    // node.
    public void undoNodeUpdate(Node node, boolean skipAccessCheck, Node before) throws UnboundNodeException {
        DependencyManager depMan = DependencyManager.getInstance();
        if (!skipAccessCheck) {
            depMan.unregisterDependencies(before);
        }
        switch (node.getType()) {
            case FS_VIRTUAL_DIRECTORY_NODE:
                if (!skipAccessCheck) {
                    FSVirtualDirectoryNode vp = (FSVirtualDirectoryNode) before;
                    unregisterVirtualDirectory(vp);
                    Api.removeCache(vp);
                }
                break;
            case FS_WSDL_PROJECT_NODE:
                if (!skipAccessCheck) {
                    updateWsdlIdpGroup((FSWsdlProjectNode) before, false);
                    Api.removeWsdlCache((FSWsdlProjectNode) before);
                }
                break;
            case FS_WEB_SERVICE_PROJECT_NODE:
                if (!skipAccessCheck) {
                    updateWebServiceIdpGroup((FSWebServiceProjectNode) before, false);
                }
                break;
            case FS_PROJECT_NODE:
            case REST_PROJECT_NODE:
            case HTML_PROJECT_NODE:
            case JSON_PROJECT_NODE:
                if (!skipAccessCheck) {
                    updateProjectIdpGroup((FSProjectNode) before, false);
                    Api.removeXmlCache((FSProjectNode) before);
                }
                break;
            case FS_STS_PROJECT_NODE:
                if (!skipAccessCheck) {
                    updateStsIdpGroup((FSStsProjectNode) before, false);
                }
                break;
            case FS_OPERATION_NODE:
                if (!skipAccessCheck) {
                    updateOperationIdpGroup((FSOperationNode) before, false);
                }
                break;
            case FS_MESSAGE_NODE:
                if (!skipAccessCheck && ((FSMessageNode) before).getMessageType() == ((FSMessageNode) node).getMessageType()) {
                    notifyDocMessageRemoved((FSMessageNode) before);
                }
                break;
            case OAUTH_PROJECT_NODE:
                if (!skipAccessCheck) {
                    updateOAuthIdpGroup((OAuthProjectNode) before, false);
                }
                break;
            case OPENAPI_PROJECT_NODE:
                if (!skipAccessCheck) {
                    updateOpenApiIdpGroup((OpenApiProjectNode) before, false);
                    Api.removeXmlCache((OpenApiProjectNode) before);
                }
                break;
            default:
                break;
        }
    }

    // Registers the new directory's filters and contexts. If that throws SavingException, the
    // previous snapshot's registration and dependencies are restored first (unless skipAccessCheck
    // is set), and then the exception is rethrown. The node is already stored and saved by this
    // point.
    public void restoreVirtualDirectory(boolean skipAccessCheck, DependencyManager depMan, FSVirtualDirectoryNode before, FSVirtualDirectoryNode vp) throws SavingException {
        try {
            registerListenerPolicy(vp);
        } catch (SavingException sx) {
            if (!skipAccessCheck) {
                registerListenerPolicy(before);
                depMan.registerDependencies(before);
            }
            throw sx;
        }
    }

    // Re-registers every virtual directory found anywhere below the project.
    public void activateProjectDirectories(FSProjectNode project) throws UnboundNodeException, SavingException {
        List<Node> children = getChildNodes(project);
        Collection<FSVirtualDirectoryNode> vps = collectVirtualDirectories(children);
        for (FSVirtualDirectoryNode vp : vps) {
            activateVirtualDirectory(vp);
        }
    }

    // Unregisters and then registers, so a refreshed directory does not end up with duplicate
    // context or filter entries; onObjectEvent uses this when a dependency changes.
    private void activateVirtualDirectory(FSVirtualDirectoryNode vp) throws SavingException {
        unregisterVirtualDirectory(vp);
        registerListenerPolicy(vp);
    }

    // Does nothing for a disabled directory. For an enabled one, it stores the filters of its
    // request-filter policy under the directory id, then adds its context to the listener policy,
    // or to each member when that policy is a group. A duplicate request filter surfaces as
    // SavingException. Exceptions from the network-policy lookup and from adding contexts are
    // caught by the outer handler and ignored.
    private void registerListenerPolicy(FSVirtualDirectoryNode vp) throws SavingException {
        CommunicationManager comMan = CommunicationManager.getInstance();
        String policyName = vp.getListenerPolicyName();
        boolean enabled = vp.isEnabled();
        if (enabled) {
            ContextDefinition contextSpec = new ContextDefinition(vp);
            try {
                String filterPolicyName = vp.getRequestFilterPolicy();
                RequestManager filterMan = RequestManager.getInstance();
                RequestFilterPolicy filterPolicy = filterMan.getRequestFilterPolicy(filterPolicyName);
                RequestFilter[] requestFilters = filterPolicy.getRequestFilters();
                filterMan.putFilters(vp.getId(), requestFilters);
            } catch (DuplicateRequestFilterException dx) {
                throw new SavingException(dx);
            }
            String listenerPolicyName = vp.getListenerPolicyName();
            try {
                AbstractNetworkPolicy networkPolicy = comMan.getNetworkPolicy(listenerPolicyName);
                if (networkPolicy instanceof GroupListenerPolicy) {
                    GroupListenerPolicy grp = (GroupListenerPolicy) networkPolicy;
                    for (String sp : grp.getListenerPolicies()) {
                        try {
                            comMan.addPolicyContext(sp, contextSpec);
                        } catch (ContextConflictException cfx) {
                            throwContextConflict(cfx);
                        }
                    }
                } else {
                    try {
                        comMan.addPolicyContext(policyName, contextSpec);
                    } catch (ContextConflictException cfx) {
                        throwContextConflict(cfx);
                    }
                }
            } catch (Exception x) {}
        }
    }

    // Always throws SavingException. The message names the clashing context path and a remark: the
    // owner name recorded in the context when it has no node id; otherwise the display string of
    // the project owning that node, or an empty remark when the owner is missing or its project
    // cannot be resolved.
    private void throwContextConflict(ContextConflictException cfx) throws SavingException {
        String remark = "";
        ContextDefinition contextSpec = cfx.getContextSpec();
        String contextPath = contextSpec.getContextName();
        Integer ownerId = contextSpec.getNodeId();
        if (ownerId == null) {
            remark = contextSpec.getOwnerName();
        } else {
            Node owner = getNodeById(ownerId, true);
            if (owner != null) {
                try {
                    FSProjectNode ownerProject = getProjectOf(owner);
                    remark = ownerProject.getDisplayString();
                } catch (UnboundNodeException ux) {
                    auditLogger.info("Unbound node while reporting context conflict");
                }
            }
        }
        throw new SavingException(ResourceBundleWrapper.LOGGING.getString("NM_VIRTUAL_DIRECTORY_EXISTS", new Object[]{contextPath, remark}), cfx);
    }

    // Acts only on enabled directories, mirroring registerListenerPolicy. It removes the context
    // entry keyed by path, virtual host and case flag from the listener policy or from each group
    // member, ignoring errors, and then drops the directory's request filters.
    private void unregisterVirtualDirectory(FSVirtualDirectoryNode vp) {
        boolean enabled = vp.isEnabled();
        if (enabled) {
            CommunicationManager comMan = CommunicationManager.getInstance();
            String policyName = vp.getListenerPolicyName();
            String vpath = ContextDefinition.toContextPath(vp.getPath());
            String vhost = vp.getVirtualHost();
            boolean ignoreCase = vp.isVirtualPathCaseInsensitive();
            try {
                AbstractNetworkPolicy networkPolicy = comMan.getNetworkPolicy(policyName);
                if (networkPolicy instanceof GroupListenerPolicy) {
                    GroupListenerPolicy grp = (GroupListenerPolicy) networkPolicy;
                    for (String sp : grp.getListenerPolicies()) {
                        comMan.removeContextEntry(sp, ignoreCase, vpath, vhost);
                    }
                } else {
                    comMan.removeContextEntry(policyName, ignoreCase, vpath, vhost);
                }
            } catch (Exception x) {}
            RequestManager filterMan = RequestManager.getInstance();
            filterMan.removeFilters(vp.getId());
        }
    }

    // Parses the node's plain buffer. Only a buffer holding exactly one WSDL is cached; with zero
    // or several entries, any existing cache entry is left untouched. An IllegalArgumentException
    // from parsing is rethrown as WsdlInfoException.
    private void cacheWsdl(FSWsdlProjectNode node) throws WsdlInfoException {
        synchronized (nodeLock) {
            try {
                WsdlInfo[] wsdls = WsdlInfo.parse(NodeTypes.getPlainBuffer(node));
                if (wsdls.length == 1) {
                    aggregateWsdls.put(node.getId(), wsdls[0]);
                }
            } catch (IllegalArgumentException e) {
                throw new WsdlInfoException(e);
            }
        }
    }

    private void uncacheWsdl(FSWsdlProjectNode node) {
        synchronized (nodeLock) {
            aggregateWsdls.remove(node.getId());
        }
    }

    // Null when the node was never cached or has been uncached.
    public WsdlInfo getCachedWsdl(FSWsdlProjectNode node) {
        synchronized (nodeLock) {
            return aggregateWsdls.get(node.getId());
        }
    }

    // Dot-joined getName values from the root down. For example, project Orders, folder
    // VirtualDirectories and directory Main give Orders.VirtualDirectories.Main. A null node gives
    // an empty string, and an unbound node throws.
    public String getQualifiedName(Node node) throws UnboundNodeException {
        StringBuilder fqn = new StringBuilder();
        if (node != null) {
            synchronized (nodeLock) {
                Node cn = nodes.get(node.getId());
                if (cn == null) {
                    throw new UnboundNodeException();
                }
                fqn.append(node.getName());
                node = getParent(node);
                while (node != null) {
                    fqn.insert(0, ".");
                    fqn.insert(0, node.getName());
                    node = getParent(node);
                }
            }
        }
        return fqn.toString();
    }

    // Each level is prepended as a slash plus its display path, falling back to getName when that
    // is empty. For example, operation Get with first input message Req, under directory Main in
    // project Orders, gives /Orders/VirtualDirectories/Main/Get(Req).
    public String getSlashPath(Node node) throws UnboundNodeException {
        StringBuilder qn = new StringBuilder();
        Node n = node;
        if (n != null) {
            synchronized (nodeLock) {
                Node cn = nodes.get(n.getId());
                if (cn == null) {
                    throw new UnboundNodeException();
                }
                while (n != null) {
                    String dispPath = getDisplayPath(n);
                    if (dispPath == null || dispPath.isEmpty()) {
                        dispPath = n.getName();
                    }
                    // The slash is inserted at 0 and the segment at 1, so each segment sits right
                    // after its own slash and ahead of everything built so far.
                    qn.insert(0, '/');
                    qn.insert(1, dispPath);
                    n = getParent(n);
                }
            }
        }
        return qn.toString();
    }

    // Operation nodes get their first input message name appended in parentheses: GetQuote with
    // message GetQuoteRequest becomes GetQuote(GetQuoteRequest), and with no such message it
    // becomes GetQuote(). Other nodes return their display name unchanged.
    public static String getDisplayPath(Node node) {
        String opName = node.getDisplayName();
        if (node.getType() == NodeType.FS_OPERATION_NODE) {
            if (node instanceof FSOperationNode) {
                String msgName = getFirstMessageName((FSOperationNode) node);
                opName = opName + "(" + msgName + ")";
            }
        }
        return opName;
    }

    // Uses the static instance, so getInstance must already have run. Returns the display name of
    // the first type-0 message in child order, or an empty string when there is none or the
    // operation is unbound.
    public static String getFirstMessageName(FSOperationNode op) {
        String msgName = "";
        try {
            FSMessageNode[] inMsgs = instance.getMessagesOfType(op, 0);
            if (inMsgs.length > 0) {
                msgName = inMsgs[0].getDisplayName();
            }
        } catch (UnboundNodeException ex) {}
        return msgName;
    }

    // Checks run in order: licence for the type, write permission on the parent (only when
    // saving), parent validity for non-project types, then name clash. The node gets the name, and
    // the session's admin domain if it has none, and is bound in memory. When saving, the new node
    // itself also needs level-2 permission and is written to the store; with save false, the
    // caller must persist it later.
    Node createNode(String name, NodeType type, Node parent, boolean save) throws DuplicateNodeException, WrongParentTypeException, SavingException, UnboundNodeException, AccessException {
        try {
            checkLicense(type);
        } catch (LicenseException e) {
            throw new SavingException(e.getMessage());
        }
        AccessManager am = AccessManager.getInstance();
        SessionContext session = am.getCurrentSession();
        if (save && parent != null) {
            if (!AccessSessionUtil.hasAdminPermission(parent, 2)) {
                AccessUser user = am.getCurrentSession().getUser();
                throw new AccessException(user, ResourceBundleWrapper.LOGGING.getString("RBAC_ADD_FAILED_NO_PERMISSIONS", new Object[]{user.getUsername(), parent.getName()}));
            }
        }
        // Project types are roots and skip the parent check; every other type needs a bound parent
        // that accepts children.
        switch (type) {
            case FS_PROJECT_NODE:
            case REST_PROJECT_NODE:
            case HTML_PROJECT_NODE:
            case JSON_PROJECT_NODE:
            case FS_WSDL_PROJECT_NODE:
            case FS_WEB_SERVICE_PROJECT_NODE:
            case FS_STS_PROJECT_NODE:
            case FS_AGGREGATE_WSDL_NODE:
            case OAUTH_PROJECT_NODE:
            case OPENAPI_PROJECT_NODE:
                break;
            default:
                checkParentType(parent);
        }
        checkNameAvailable(parent, name, type);
        Node node = NodeFactory.create(type);
        Objects.requireNonNull(node);
        try {
            node.setDisplayName(name);
        } catch (ValidationException vx) {
            throw new IllegalArgumentException(vx.getMessage());
        }
        if (session != null) {
            if (node.getAdminDomain() == null) {
                String domain = AccessSessionUtil.getCurrentDomainName();
                node.setAdminDomain(domain);
            }
        }
        if (save) {
            if (!AccessSessionUtil.hasAdminPermission(node, 2)) {
                String user = session == null ? "" : session.getUser().getUsername();
                throw new SavingException(ResourceBundleWrapper.LOGGING.getString("RBAC_ADD_FAILED_NO_PERMISSIONS", new Object[]{user, name}));
            }
        }
        addNode(node, parent);
        if (save) {
            saveNewNode(node);
        }
        return node;
    }

    // Types without a feature need no licence. Otherwise the message key is built from the feature
    // name, so each licensed feature needs a matching resource entry of the form
    // NM_<feature>_NOT_LICENSED.
    public static void checkLicense(NodeType type) throws LicenseException {
        Feature required = type.getFeature();
        if (required != null) {
            if (!LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(required)) {
                throw new LicenseException(ResourceBundleWrapper.LOGGING.getString("NM_" + required.name() + "_NOT_LICENSED"));
            }
        }
    }

    private void saveNewNode(Node node) throws SavingException {
        NamespaceStore.saveNode(node, false);
    }

    // The parent is found with the permission check applied. A missing or hidden parent arrives as
    // null, which for a non-project type then fails in checkParentType with UnboundNodeException.
    public Node createNode(String name, NodeType type, Integer parentId) throws DuplicateNodeException, UnboundNodeException, WrongParentTypeException, SavingException, AccessException {
        Node parent = getNodeById(parentId);
        return createNode(name, type, parent, true);
    }

    // Creates and saves a root project, then sets defaults in memory only: the task and task-list
    // upgrade flags, HTTP-only cookies, and the user's default task-list group as the request
    // process (WSDL projects) or as both request and response processes (other projects). These
    // later changes are not written here, so callers persist the node afterwards.
    public FSProjectNode createProjectNode(String name, NodeType type) throws DuplicateNodeException, UnboundNodeException, WrongParentTypeException, SavingException, AccessException {
        FSProjectNode node = (FSProjectNode) createNode(name, type, null, true);
        String taskListGroup = UserPreferencesManager.getInstance().getUserPreferences("UserPreferences").getDefaultTaskListGroup();
        if (node != null) {
            node.setNewTaskUpgraded(true);
            node.setNewTaskListGroupUpgraded(true);
            if (!StringUtils.isEmpty((CharSequence) taskListGroup)) {
                if (node instanceof FSWsdlProjectNode) {
                    FSWsdlProjectNode wsdl = (FSWsdlProjectNode) node;
                    wsdl.setProcessRequest(true);
                    wsdl.setRequestProcessName(taskListGroup);
                    wsdl.setRequestProcessType(ProcessType.TASK_LIST_GROUP);
                } else {
                    node.setRequestProcessName(taskListGroup);
                    node.setRequestProcessType(ProcessType.TASK_LIST_GROUP);
                    node.setResponseProcessName(taskListGroup);
                    node.setResponseProcessType(ProcessType.TASK_LIST_GROUP);
                }
            }
            node.setHttpOnlyCookie(true);
        }
        return node;
    }

    // Depth-first over the given nodes and all their visible descendants, appending matches to
    // result in pre-order.
    public void collectNodesOfType(NodeType type, List<Node> nodes, List<Node> result) throws UnboundNodeException {
        for (Node node : nodes) {
            if (node.getType() == type) {
                result.add(node);
            }
            List<Node> childNodes = getChildNodes(node);
            collectNodesOfType(type, childNodes, result);
        }
    }

    // Distinct parents of all virtual directories under the project, sorted by node id through the
    // TreeMap. In a project built by createProject, this is the VirtualDirectories folder.
    public List<Node> getVirtualDirectoryRootNodes(Integer projectId) throws UnboundNodeException {
        List<Node> tnodes = getChildNodes(getNodeById(projectId));
        List<FSVirtualDirectoryNode> vds = collectVirtualDirectories(tnodes);
        Map<Integer, Node> roots = new TreeMap<>();
        for (FSVirtualDirectoryNode vd : vds) {
            Node n = getParent(vd);
            if (!roots.containsKey(n.getId())) {
                roots.put(n.getId(), n);
            }
        }
        return new ArrayList<>(roots.values());
    }

    public List<FSVirtualDirectoryNode> getVirtualDirectories(Integer nodeId) throws UnboundNodeException {
        return getVirtualDirectories(nodeId, false);
    }

    // internal requests deep copies of the direct children only; deeper levels are still read as
    // live nodes by collectVirtualDirectories.
    public List<FSVirtualDirectoryNode> getVirtualDirectories(Integer nodeId, boolean internal) throws UnboundNodeException {
        List<Node> children = getChildNodes(nodeId, internal);
        return collectVirtualDirectories(children);
    }

    // Recursive pre-order search through visible descendants. A node is kept only if it is typed
    // FS_VIRTUAL_DIRECTORY_NODE and is also an FSVirtualDirectoryNode. Null input gives an empty
    // list.
    private List<FSVirtualDirectoryNode> collectVirtualDirectories(List<Node> nodes) throws UnboundNodeException {
        List<FSVirtualDirectoryNode> result = new Vector<>();
        if (nodes != null) {
            for (Node node : nodes) {
                if (node.getType() == NodeType.FS_VIRTUAL_DIRECTORY_NODE) {
                    if (node instanceof FSVirtualDirectoryNode) {
                        result.add((FSVirtualDirectoryNode) node);
                    }
                }
                List<Node> subnodes = getChildNodes(node);
                result.addAll(collectVirtualDirectories(subnodes));
            }
        }
        return result;
    }

    public List<FSOperationNode> getOperations(Integer nodeId) throws UnboundNodeException {
        List<Node> children = getChildren(nodeId);
        return collectOperations(children);
    }

    // Same recursive pre-order search as collectVirtualDirectories, for operation nodes; null
    // input gives an empty list.
    public List<FSOperationNode> collectOperations(List<Node> nodes) throws UnboundNodeException {
        List<FSOperationNode> result = new ArrayList<>();
        if (nodes == null) {
            return result;
        }
        for (Node node : nodes) {
            if (node.getType() == NodeType.FS_OPERATION_NODE) {
                if (node instanceof FSOperationNode) {
                    result.add((FSOperationNode) node);
                }
            }
            List<Node> subnodes = getChildNodes(node);
            result.addAll(collectOperations(subnodes));
        }
        return result;
    }

    // Filters a fresh child list in place, keeping message nodes whose message type equals type,
    // so the array holds only FSMessageNode elements.
    public FSMessageNode[] getMessagesOfType(FSOperationNode op, int type) throws UnboundNodeException {
        List<Node> nodes = getChildNodes(op);
        ListIterator<Node> li = nodes.listIterator();
        while (li.hasNext()) {
            Node node = li.next();
            if (node.getType() == NodeType.FS_MESSAGE_NODE) {
                if (node instanceof FSMessageNode) {
                    FSMessageNode msg = (FSMessageNode) node;
                    if (msg.getMessageType() == type) {
                        continue;
                    }
                }
            }
            li.remove();
        }
        return nodes.toArray(new FSMessageNode[0]);
    }

    // Maps each source URI to the published URL of its enabled virtual directory. Keys are the
    // project name, the directory name and the URI, separated by spaces, and every operation URI
    // below the directory maps to the same directory URL. When vpath is not null, only directories
    // at that virtual path are included.
    private Map<String, String> buildVirtualDirectoryUrlMap(List<FSVirtualDirectoryNode> virtualDirectories, String defaultHost, String vpath) throws PolicyNotFoundException, UnboundNodeException {
        Map<String, String> urlMap = new LinkedHashMap<>();
        if (virtualDirectories == null) {
            return urlMap;
        }
        for (FSVirtualDirectoryNode vpn : virtualDirectories) {
            String nodePath = vpn.getVirtualPath();
            boolean enabled = vpn.isEnabled();
            // skip disabled directories and, when a path is given, directories at other paths
            if (!enabled || vpath != null && pathsDiffer(vpath, nodePath, vpn.isVirtualPathCaseInsensitive())) {
                continue;
            }
            // The original remote URI, when set, takes precedence over the current one, so keys
            // keep matching after applyRemoteSpecs rewrites remote URIs.
            String loc = vpn.getOriginalRemoteURI();
            if (loc == null) {
                loc = vpn.getRemoteURI();
            }
            Node project = getParent(vpn);
            String projectName = project.getDisplayName();
            String vpnName = vpn.getDisplayName();
            String url = getVirtualDirectoryUrl(vpn, defaultHost);
            url = GlobalVariables.resolveVariables(url);
            urlMap.put(projectName + " " + vpnName + " " + loc, url);
            try {
                URL sourceUrl = new URL(loc);
                int port = sourceUrl.getPort();
                int defaultPort = sourceUrl.getDefaultPort();
                if (port == defaultPort) {
                    URL altUrl = new URL(sourceUrl.getProtocol(), sourceUrl.getHost(), -1, sourceUrl.getFile());
                    urlMap.put(projectName + " " + vpnName + " " + altUrl, url);
                }
            } catch (MalformedURLException ignored) {}
            List<FSOperationNode> operations = collectOperations(getChildNodes(vpn));
            for (FSOperationNode def : operations) {
                String opUrl = def.getOriginalRemoteURI();
                if (opUrl == null) {
                    opUrl = def.getRemoteURI();
                }
                urlMap.put(projectName + " " + vpnName + " " + opUrl, url);
                try {
                    URL sourceUrl = new URL(opUrl);
                    int port = sourceUrl.getPort();
                    int defaultPort = sourceUrl.getDefaultPort();
                    if (port == defaultPort) {
                        URL altUrl = new URL(sourceUrl.getProtocol(), sourceUrl.getHost(), -1, sourceUrl.getFile());
                        urlMap.put(vpnName + " " + altUrl, url);
                    }
                } catch (MalformedURLException ignored) {}
            }
        }
        return urlMap;
    }

    public static String getVirtualDirectoryUrl(FSVirtualDirectoryNode child, String defaultHost) throws PolicyNotFoundException {
        String policyName = child.getListenerPolicyName();
        String path = child.getPath();
        return buildUrl(policyName, path, child, defaultHost);
    }

    public static String buildUrl(String policyName, String path, FSVirtualDirectoryNode child, String defaultHost) throws PolicyNotFoundException {
        if (StringUtils.isBlank(policyName)) {
            String msg = ResourceBundleWrapper.LOGGING.getString("NM_WSDL_PORTS_NOT_MAPPED");
            throw new PolicyNotFoundException(msg);
        }
        CommunicationManager comMan = CommunicationManager.getInstance();
        AbstractNetworkPolicy networkPolicy = comMan.getNetworkPolicy(policyName);
        if (networkPolicy instanceof HttpListenerPolicy) {
            HttpListenerPolicy hp = (HttpListenerPolicy) networkPolicy;
            String protocol = hp.getListenerProtocolString();
            String host = hp.getListenerIp();
            if (host.equals("0.0.0.0")) {
                host = defaultHost;
            }
            String port = Integer.toString(hp.getListenerPort());
            String partialUrl = path;
            if (!partialUrl.startsWith("/")) {
                partialUrl = "/" + partialUrl;
            }
            if (child != null) {
                if (child.isUseAltLocation()) {
                    if (!StringUtils.isEmpty((CharSequence) child.getAltProtocol())) {
                        protocol = child.getAltProtocol();
                    }
                    host = child.getAltHost();
                    port = child.getAltPort();
                }
            }
            return protocol + "://" + host + ":" + port + partialUrl;
        }
        String msg = ResourceBundleWrapper.LOGGING.getString("NM_UNSUPPORTED_POLICY_TYPE", policyName);
        throw new PolicyNotFoundException(msg);
    }

    // Same keys as buildOperationNodeMap, with operation node ids as values.
    private Map<String, Integer> buildOperationIdMap(String vpath, List<FSVirtualDirectoryNode> virtualDirectories, AclChecker aclChecker, Set<String> projects) throws UnboundNodeException {
        Map<String, FSOperationNode> nodeMap = buildOperationNodeMap(vpath, virtualDirectories, aclChecker, projects);
        Map<String, Integer> idMap = new LinkedHashMap<>(nodeMap.size());
        for (Map.Entry<String, FSOperationNode> entry : nodeMap.entrySet()) {
            idMap.put(entry.getKey(), entry.getValue().getId());
        }
        return idMap;
    }

    // For each enabled directory at vpath whose ACL policy the checker allows, adds each allowed
    // operation under two keys and records 'project directory' in projects. The keys are the port
    // QName plus the display path, and the QName plus the display name with empty parentheses. For
    // example, namespace urn:a, element P, and operation Get with message Req give
    // {urn:a}P/Get(Req) and {urn:a}P/Get().
    private Map<String, FSOperationNode> buildOperationNodeMap(String vpath, List<FSVirtualDirectoryNode> virtualDirectories, AclChecker aclChecker, Set<String> projects) throws UnboundNodeException {
        Map<String, FSOperationNode> opMap = new LinkedHashMap<>();
        if (virtualDirectories == null) {
            return opMap;
        }
        for (FSVirtualDirectoryNode vpn : virtualDirectories) {
            boolean vpAccess = aclChecker.isAllowed(vpn.getAclPolicyName());
            boolean opAccess = false;
            String vpnName = vpn.getDisplayName();
            String projectName = getParent(vpn).getDisplayName();
            String nodePath = vpn.getVirtualPath();
            boolean enabled = vpn.isEnabled();
            if (!enabled || vpath != null && pathsDiffer(vpath, nodePath, vpn.isVirtualPathCaseInsensitive())) {
                continue;
            }
            List<FSOperationNode> operations = new ArrayList<>();
            try {
                operations = collectOperations(getChildNodes(vpn));
            } catch (UnboundNodeException unbe) {
                auditLogger.error("Failed to get wsdl operation nodes", unbe);
            }
            // opAccess is only refreshed while vpAccess holds, so a denied directory contributes
            // no operations.
            for (FSOperationNode def : operations) {
                if (vpAccess) {
                    opAccess = def != null;
                    if (opAccess) {
                        opAccess = aclChecker.isAllowed(def.getAclPolicyName());
                    }
                }
                if (opAccess) {
                    QName qname = new QName(vpn.getNamespace(), vpn.getElement());
                    String opName = getDisplayPath(def);
                    opMap.put(qname + "/" + opName, def);
                    opMap.put(qname + "/" + def.getDisplayName() + "()", def);
                    projects.add(projectName + " " + vpnName);
                }
            }
        }
        return opMap;
    }

    // Both paths are normalised to end in a slash, with an empty path becoming /; only the second
    // also gets a leading slash added. For example, /api and api both become /api/ and do not
    // differ, and with ignoreCase set, /API and /api do not differ either.
    private static boolean pathsDiffer(String path1, String path2, boolean ignoreCase) {
        String v1 = path1;
        if (StringUtils.isEmpty((CharSequence) v1)) {
            v1 = "/";
        } else if (!v1.endsWith("/")) {
            v1 = v1 + "/";
        }
        String v2 = path2;
        if (StringUtils.isEmpty((CharSequence) v2)) {
            v2 = "/";
        } else {
            if (v2.charAt(0) != '/') {
                v2 = "/" + v2;
            }
            if (!v2.endsWith("/")) {
                v2 = v2 + "/";
            }
        }
        return ignoreCase ? !v1.equalsIgnoreCase(v2) : !v1.equals(v2);
    }

    // The lower-cased action picks the document: xsd=xsdN returns schema N and wsdl=wsdlN returns
    // WSDL file N, with an out-of-range or unparsable N falling back to 0. Any other action, or
    // xsd when there are no schemas, returns the first WSDL file. For example, xsd=xsd2 with three
    // schemas returns the third; with two schemas, it returns the first.
    public byte[] getWsdlBytes(Integer nodeId, AccessUser user, String defaultHost, String protocolHost, ProcessState state) throws WrongParentTypeException, WsdlInfoException, UnboundNodeException, PolicyNotFoundException {
        WsdlInfo info = getCachedWsdlInfo(nodeId, user, defaultHost, protocolHost, state);
        Collection<WsdlFile> wsdlCollection = info.getFiles().values();
        WsdlFile[] files = wsdlCollection.toArray(new WsdlFile[0]);
        String action = state.getAction().toLowerCase();
        String[] spec = action.split("=");
        byte[] wsdlBytes = null;
        int wsdlNumber = 0;
        String key = spec[0];
        if (key.equals("xsd")) {
            String prefix = "xsd";
            int prefixLength = prefix.length();
            Collection<Schema> xsdCollection = info.getSchemas().values();
            Schema[] xsds = xsdCollection.toArray(new Schema[0]);
            if (spec.length > 1) {
                String value = spec[1];
                if (value.startsWith(prefix)) {
                    try {
                        wsdlNumber = Integer.parseInt(value.substring(prefixLength));
                    } catch (NumberFormatException ignored) {}
                    if (wsdlNumber < 0 || wsdlNumber >= xsds.length) {
                        wsdlNumber = 0;
                    }
                }
            }
            if (wsdlNumber < xsds.length) {
                wsdlBytes = xsds[wsdlNumber].getBytes();
            }
        } else if (key.equals("wsdl")) {
            String prefix = "wsdl";
            int prefixLength = prefix.length();
            if (spec.length > 1) {
                String value = spec[1];
                if (value.startsWith(prefix)) {
                    try {
                        wsdlNumber = Integer.parseInt(value.substring(prefixLength));
                    } catch (NumberFormatException ignored) {}
                    if (wsdlNumber < 0 || wsdlNumber >= files.length) {
                        wsdlNumber = 0;
                    }
                }
            }
            if (wsdlNumber < files.length) {
                wsdlBytes = files[wsdlNumber].getBytes();
            }
        }
        if (wsdlBytes == null) {
            wsdlBytes = files[0].getBytes();
        }
        return wsdlBytes;
    }

    // Starts from all WSDL-derived projects and keeps only web-service projects whose web service
    // type equals webServiceType; the filtered list itself is returned.
    public List<FSWsdlProjectNode> getWebServiceWsdlNodes(WebServiceType webServiceType) {
        List<FSWsdlProjectNode> wsdlNodes = getWsdlProjectNodes(true);
        Iterator<FSWsdlProjectNode> i = wsdlNodes.iterator();
        while (i.hasNext()) {
            FSWsdlProjectNode wsdl = i.next();
            if (wsdl instanceof FSWebServiceProjectNode) {
                FSWebServiceProjectNode ds = (FSWebServiceProjectNode) wsdl;
                WebServiceType wt = ds.getWebServiceType();
                if (webServiceType.equals(wt)) {
                    continue;
                }
            }
            i.remove();
        }
        return wsdlNodes;
    }

    // Builds an AclChecker from the include flags and excluded project names and delegates.
    public WsdlInfo getWsdlInfo(Integer projectId, boolean proxyInclude, boolean proxiedInclude, String[] excludedProjects, String defaultHost, String operationHost, boolean translateDirector) throws WrongParentTypeException, WsdlInfoException, UnboundNodeException, PolicyNotFoundException {
        return getWsdlInfo(projectId, new AclChecker(proxyInclude, proxiedInclude, excludedProjects), defaultHost, operationHost, translateDirector);
    }

    // Cache front for getWsdlBytes; a miss builds the info through a StateAclChecker for the given
    // user and state.
    private WsdlInfo getCachedWsdlInfo(Integer nodeId, AccessUser user, String defaultHost, String protocolHost, ProcessState state) throws WrongParentTypeException, WsdlInfoException, UnboundNodeException, PolicyNotFoundException {
        WsdlInfo info = null;
        synchronized (CACHE_LOCK) {
            // Single-entry cache shared by all callers. The node id, a deep-equal user and both
            // hosts form the key. On a hit, the state is that of the
            // call that filled the entry. The read and the write are separate lock sections, so
            // two callers may build the same info at once, and the last writer wins.
            if (nodeId.equals(cachedWsdlId)) {
                if (DeepObjects.deepEquals(user, cachedAccessor)
                        && Objects.equals(defaultHost, cachedDefaultHost)
                        && Objects.equals(protocolHost, cachedProtocolHost)) {
                    if (System.currentTimeMillis() < cachedWsdlExpiry) {
                        info = cachedWsdl;
                    }
                }
            }
        }
        if (info == null) {
            AclChecker aclChecker = new StateAclChecker(user, state);
            info = getWsdlInfo(nodeId, aclChecker, defaultHost, protocolHost, true);
            // The entry is stored only on a miss, so a hit does not move the expiry forward.
            synchronized (CACHE_LOCK) {
                cachedWsdlId = nodeId;
                cachedAccessor = user;
                cachedDefaultHost = defaultHost;
                cachedProtocolHost = protocolHost;
                cachedWsdl = info;
                cachedWsdlExpiry = System.currentTimeMillis() + WSDL_CACHE_TIMEOUT_MILLIS;
            }
        }
        return info;
    }

    // Runs the cached parsed WSDL of a WSDL project through a WsdlProcessor built from its virtual
    // directories and the ACL checker. A node that is missing, hidden or not a WSDL project raises
    // WrongParentTypeException.
    public WsdlInfo getWsdlInfo(Integer projectId, AclChecker aclChecker, String defaultHost, String operationHost, boolean translateDirector) throws WrongParentTypeException, WsdlInfoException, UnboundNodeException, PolicyNotFoundException {
        WsdlResult info = loadWsdlInfo(projectId, aclChecker, defaultHost, operationHost, translateDirector);
        return info.getInfo();
    }

    private WsdlResult loadWsdlInfo(Integer projectId, AclChecker aclChecker, String defaultHost, String operationHost, boolean translateDirector) throws WrongParentTypeException, WsdlInfoException, UnboundNodeException, PolicyNotFoundException {
        Node node = getNodeById(projectId);
        if (!(node instanceof FSWsdlProjectNode)) {
            throw new WrongParentTypeException();
        }
        FSWsdlProjectNode wsdlNode = (FSWsdlProjectNode) node;
        WsdlProcessor processor = buildWsdlProcessor(aclChecker, defaultHost, operationHost, translateDirector, wsdlNode);
        WsdlInfo wsdlInfo = getCachedWsdl(wsdlNode);
        WsdlFile[] files = wsdlInfo.getFiles().values().toArray(new WsdlFile[0]);
        Map<String, Schema> xsdMap = wsdlInfo.getSchemas();
        return processor.processWsdls(files, new ArrayList<>(xsdMap.values()));
    }

    // operationHost is used as the virtual-path filter for both maps, so with a non-null value
    // only directories at that path contribute URLs and operations. projects is filled as a side
    // effect of building the operation map.
    private WsdlProcessor buildWsdlProcessor(
        AclChecker aclChecker,
        String defaultHost,
        String operationHost,
        boolean translateDirector,
        FSWsdlProjectNode wsdlNode) throws UnboundNodeException, PolicyNotFoundException {
        List<FSVirtualDirectoryNode> virtualDirectories = collectVirtualDirectories(getChildNodes(wsdlNode));
        Set<String> projects = new HashSet<>();
        Map<String, String> vpnMap = buildVirtualDirectoryUrlMap(virtualDirectories, defaultHost, operationHost);
        Map<String, Integer> opMap = buildOperationIdMap(operationHost, virtualDirectories, aclChecker, projects);
        return new WsdlProcessor(vpnMap, opMap, projects, translateDirector, wsdlNode);
    }

    // Aggregate operation ids linked from the project's operations; negative ids are skipped.
    public List<Integer> getAggregateOperationIds(Integer projectId) throws UnboundNodeException {
        List<Integer> opIds = new ArrayList<>();
        List<FSOperationNode> ops = getOperations(projectId);
        for (FSOperationNode op : ops) {
            Integer aopId = op.getAggregateOpId();
            if (aopId < 0) {
                continue;
            }
            opIds.add(aopId);
        }
        return opIds;
    }

    // location selects a part of the cached WsdlInfo through SchemaElementHelper. WSDL errors
    // become WsdlInfoException, and a non-WSDL node raises UnboundNodeException.
    public WsdlDetails getWsdlDefinition(Integer nodeId, String location) throws UnboundNodeException, WsdlInfoException {
        Node node = getNodeById(nodeId);
        if (node instanceof FSWsdlProjectNode) {
            FSWsdlProjectNode wsdlNode = (FSWsdlProjectNode) node;
            WsdlInfo info = getCachedWsdl(wsdlNode);
            try {
                return SchemaElementHelper.getDetails(info, location);
            } catch (WSDLException wx) {
                throw new WsdlInfoException(wx);
            }
        } else {
            throw new UnboundNodeException();
        }
    }

    // Validates the name. Unless includeAllPartners is set, an existing WSDL project with that
    // name fails with ValidationException. The selected operation ids become the key-to-id map
    // used by createAggregateWsdl, and projects collects the contributing directories.
    public FSWsdlProjectNode createAggregateWsdlNodeFromWsdl(Integer aggregateNodeId, String name, String version, List<String> wsdlLocations, boolean includeAllPartners, String extraPorts, List<Integer> operationIds, List<LogRecord> logOut, String defaultHost, String portalHost, String username, String password, String netmask) throws WsdlInfoException, UnboundNodeException, ValidationException {
        ManagedObjectUtil.validateDefaultName(name);
        if (!includeAllPartners) {
            FSProjectNode duplicate = findProjectNode(name, NodeType.FS_WSDL_PROJECT_NODE);
            if (duplicate != null) {
                throw new ValidationException(new DuplicateNodeException(name));
            }
        }
        Set<String> projects = new HashSet<>();
        Node node = getNodeById(aggregateNodeId);
        if (node instanceof FSAggregateWsdlNode) {
            FSAggregateWsdlNode aggregateNode = (FSAggregateWsdlNode) node;
            Map<String, Integer> idMap = mapOperationIds(operationIds, projects);
            return createAggregateWsdl(aggregateNode, name, version, wsdlLocations, includeAllPartners, extraPorts, idMap, projects, logOut, defaultHost, portalHost, username, password, netmask);
        } else {
            throw new UnboundNodeException();
        }
    }

    // For each WSDL child of the aggregate, gathers the ids of operations under the directories of
    // every virtual-directory root.
    public List<Integer> getAggregatedOperationIds(FSAggregateWsdlNode aggregateNode) throws UnboundNodeException {
        ArrayList<Integer> result = new ArrayList<>();
        for (Node wsdlNode : getChildNodes(aggregateNode)) {
            for (Node root : getVirtualDirectoryRootNodes(wsdlNode.getId())) {
                collectOperationIds(result, getWsdlArray(root.getId()));
            }
        }
        return result;
    }

    public void collectOperationIds(List<Integer> ids, PortInfo[] operations) throws UnboundNodeException {
        for (PortInfo o : operations) {
            for (FSOperationNode n : getOperations(o.getNodeId())) {
                ids.add(n.getId());
            }
        }
    }

    // Builds the same two keys per operation as buildOperationNodeMap, without ACL filtering. Each
    // id must name a visible operation whose parent is a virtual directory, and each project and
    // directory pair is added to projectList.
    public Map<String, Integer> mapOperationIds(List<Integer> selectedOperationIds, Set<String> projectList) throws UnboundNodeException {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Integer id : selectedOperationIds) {
            Node node = getNodeById(id);
            if (!(node instanceof FSOperationNode)) {
                throw new UnboundNodeException();
            }
            FSOperationNode op = (FSOperationNode) node;
            FSVirtualDirectoryNode vp = (FSVirtualDirectoryNode) getParentId(id);
            String project = getParent(vp).getDisplayName();
            String targetNamespace = vp.getNamespace();
            String portName = vp.getElement();
            String qname = new QName(targetNamespace, portName).toString();
            String slashPath = qname + "/" + getDisplayPath(op);
            String opPath = qname + "/" + op.getDisplayName() + "()";
            result.put(slashPath, id);
            result.put(opPath, id);
            projectList.add(project + " " + vp.getDisplayName());
        }
        return result;
    }

    public Map<String, Integer> mapOperationIds(List<Integer> selectedOperationIds) throws UnboundNodeException {
        return mapOperationIds(selectedOperationIds, new HashSet<>());
    }

    // True when any operation below the node has an id in opIds.
    private boolean containsAnyOf(Node wsdlOps, Set<Integer> opIds) throws UnboundNodeException {
        return containsAnyOf(wsdlOps, (Collection<Integer>) opIds) != null;
    }

    // First operation below parent, in pre-order, whose id is in nodeIds, or null.
    public Node containsAnyOf(Node parent, Collection<Integer> nodeIds) throws UnboundNodeException {
        for (Node node : getOperations(parent.getId())) {
            if (nodeIds.contains(node.getId())) {
                return node;
            }
        }
        return null;
    }

    // Keeps the aggregate entries whose same-named child node contains at least one of the
    // operations.
    public WsdlInfo[] getWsdlsWithOperations(FSAggregateWsdlNode aggregateNode, Set<Integer> operations) throws WsdlInfoException, UnboundNodeException {
        WsdlInfo[] infos = WsdlInfo.parse(NodeTypes.getPlainBuffer(aggregateNode));
        List<WsdlInfo> result = new ArrayList<>();
        for (WsdlInfo wsdl : infos) {
            Node wsdlNode = findChildByName(aggregateNode, wsdl.getName());
            if (wsdlNode != null) {
                if (containsAnyOf(wsdlNode, operations)) {
                    result.add(wsdl);
                }
            }
        }
        return result.toArray(new WsdlInfo[0]);
    }

    // Collects the WSDL files and schemas of every aggregate entry that holds a selected
    // operation, processes them into one WSDL set named after the new project, and imports it as a
    // new WSDL project linked to the aggregate. The import's log records go to the audit log, and
    // to logOut when given. The result is the project found by name after a successful, working
    // import; any other outcome ends in WsdlInfoException.
    private FSWsdlProjectNode createAggregateWsdl(FSAggregateWsdlNode aggregateNode, String name, String version, List<String> featureNames, boolean wrapperAggregation, String extraPorts, Map<String, Integer> operationMap, Set<String> projectList, List<LogRecord> logOut, String defaultHost, String portalHost, String username, String password, String netmask) throws WsdlInfoException, UnboundNodeException, ValidationException {
        FSWsdlProjectNode result = null;
        WsdlProcessor processor = new WsdlProcessor(null, operationMap, projectList, true, defaultHost, extraPorts, true, portalHost, true, username, password, netmask, name + ".wsdl");
        WsdlInfo[] infos = WsdlInfo.parse(NodeTypes.getPlainBuffer(aggregateNode));
        List<WsdlFile> pathNames = new ArrayList<>();
        List<Schema> xsdDefinitions = new ArrayList<>();
        Set<Integer> qualifiedOperationIds = new HashSet<>(operationMap.values());
        for (WsdlInfo wi : infos) {
            Node serviceNode = findChildByName(aggregateNode, wi.getName());
            if (serviceNode != null) {
                if (containsAnyOf(serviceNode, qualifiedOperationIds)) {
                    Collection<WsdlFile> wsdlFiles = wi.getFiles().values();
                    for (WsdlFile wsdlFile : wsdlFiles) {
                        // Files are deduplicated by name and content, so a file shared by several
                        // entries is processed once.
                        if (!containsWsdlPart(pathNames, wsdlFile)) {
                            pathNames.add(wsdlFile);
                        }
                    }
                    xsdDefinitions.addAll(wi.getSchemas().values());
                }
            }
        }
        WsdlResult processedWsdls = processor.processWsdls(pathNames.toArray(new WsdlFile[0]), xsdDefinitions);
        WsdlInfo extendedWsdlInfo = processedWsdls.getInfo();
        WsdlFile[] files = extendedWsdlInfo.getFiles().values().toArray(new WsdlFile[0]);
        Map<String, Schema> xsdMap = extendedWsdlInfo.getSchemas();
        // A wrapper aggregation with nothing selected still imports, using the empty WSDL as its
        // entry point.
        if (wrapperAggregation && files.length == 0) {
            files = new WsdlFile[]{EMPTY_WSDL};
        }
        if (files.length > 0) {
            WsdlImporter importer = new WsdlImporter();
            // The first processed file is handed to the importer as the entry point, under its own
            // file name.
            WsdlFile entryPoint = files[0];
            byte[] wsdlBuffer = entryPoint.getBytes();
            String key = entryPoint.getFileName();
            boolean success = importer.runImport(name, version, featureNames, wsdlBuffer, key, xsdMap, wrapperAggregation, aggregateNode.getId(), aggregateNode.getDisplayName(), operationMap, false);
            for (LogRecord lr : importer.getLogRecords()) {
                auditLogger.log(lr.getLevel(), "NM_MESSAGE", lr.getMessage());
                if (logOut != null) {
                    logOut.add(lr);
                }
            }
            if (success) {
                if (importer.isWorking()) {
                    result = (FSWsdlProjectNode) findProjectNode(name, NodeType.FS_WSDL_PROJECT_NODE);
                }
            } else {
                // On failure the importer is reset and result stays null, which leads to the
                // exception below.
                importer.reset();
            }
        }
        if (result == null) {
            String message = ResourceBundleWrapper.LOGGING.getString("NM_AGGREGATE_IMPORT_FAILED");
            throw new WsdlInfoException(message);
        }
        return result;
    }

    // A match requires equal file names (null-safe) and byte-for-byte equal content.
    private boolean containsWsdlPart(List<WsdlFile> collected, WsdlFile wsdlFile) {
        boolean matched = false;
        for (WsdlFile c : collected) {
            if (StringUtils.equalsNullSafe(wsdlFile.getFileName(), c.getFileName())) {
                if (Arrays.equals(wsdlFile.getBytes(), c.getBytes())) {
                    matched = true;
                    break;
                }
            }
        }
        return matched;
    }

    // Schemas of the cached parsed WSDL, in map order, as a fresh list the caller may change.
    public LinkedList<Schema> getSchemas(Integer nodeId) throws WrongParentTypeException {
        Node node = getNodeById(nodeId);
        if (node instanceof FSWsdlProjectNode) {
            FSWsdlProjectNode wsdlNode = (FSWsdlProjectNode) node;
            WsdlInfo wi = getCachedWsdl(wsdlNode);
            Map<String, Schema> schemaMap = wi.getSchemas();
            return new LinkedList<>(schemaMap.values());
        } else {
            throw new WrongParentTypeException();
        }
    }

    public PortInfo[] getWsdlArray(Integer nodeId) throws UnboundNodeException {
        List<PortInfo> result = getWsdlInfos(nodeId);
        return result.toArray(new PortInfo[0]);
    }

    // Builds one PortInfo per virtual directory below the node, covering its listener URL, remote
    // URL, protocols, enabled state and operations. A port that is enabled but has a disabled
    // listener or remote policy, or no enabled request filter, is flagged enabled-not-active. A
    // missing policy leaves the listener URL null or the stored remote URI in place instead of
    // failing.
    @Nonnull
    public List<PortInfo> getWsdlInfos(Integer nodeId) throws UnboundNodeException {
        CommunicationManager comMan = CommunicationManager.getInstance();
        List<FSVirtualDirectoryNode> virtualDirectories = collectVirtualDirectories(getChildNodes(getNodeById(nodeId)));
        List<PortInfo> result = new ArrayList<>(virtualDirectories.size());
        for (FSVirtualDirectoryNode vd : virtualDirectories) {
            Node parent = getParent(vd);
            PortInfo portInfo = new PortInfo();
            portInfo.setNodeId(vd.getId());
            portInfo.setPortName(vd.getDisplayName());
            portInfo.setDescription(vd.getDescription());
            portInfo.setServiceName(parent.getDisplayName());
            portInfo.setEnabled(vd.isEnabled());
            portInfo.setProxyMode(vd.isProxyMode());
            String lpInfo = null;
            boolean lpEnabled = true;
            String lpName = vd.getListenerPolicyName();
            try {
                AbstractListenerPolicy lp = comMan.requirePolicyOfType(lpName, AbstractListenerPolicy.class);
                lpEnabled = lp.isEnabled();
                portInfo.setListenerProtocol(lp.getListenerProtocolString());
                portInfo.setListenerPolicy(lp);
                // For a group policy, each member contributes one URL line, and the protocol field
                // ends up holding the last member's protocol.
                if (lp instanceof GroupListenerPolicy) {
                    GroupListenerPolicy glp = (GroupListenerPolicy) lp;
                    StringBuilder sb = new StringBuilder();
                    for (String policyName : glp.getListenerPolicies()) {
                        AbstractListenerPolicy p = comMan.requirePolicyOfType(policyName, AbstractListenerPolicy.class);
                        portInfo.setListenerProtocol(p.getListenerProtocolString());
                        String info = getListenerPolicyInfo(vd, p);
                        sb.append(info).append("\n\r");
                    }
                    lpInfo = sb.toString();
                } else {
                    String info = getListenerPolicyInfo(vd, lp);
                    lpInfo = info;
                }
            } catch (PolicyNotFoundException pnfx) {}
            portInfo.setVirtualUri(lpInfo);
            boolean rpEnabled = true;
            String rpInfo = vd.getRemoteURI();
            String rpName = vd.getRemotePolicyName();
            // Without a remote policy, the stored remote URI is reported unchanged.
            if (vd.isUseRemotePolicy()) {
                if (!rpName.isEmpty()) {
                    try {
                        AbstractRemotePolicy rp = comMan.requirePolicyOfType(rpName, AbstractRemotePolicy.class);
                        rpEnabled = rp.isEnabled();
                        if (rp instanceof GroupRemotePolicy) {
                            GroupRemotePolicy grp = (GroupRemotePolicy) rp;
                            StringBuilder sb = new StringBuilder();
                            for (String policyName : grp.getRemotePolicyNames()) {
                                rp = (AbstractRemotePolicy) comMan.getNetworkPolicy(policyName);
                                portInfo.setRemoteProtocol(rp.getRemoteProtocolString());
                                String info = getRemotePolicyInfo(vd, rp);
                                sb.append(info).append("\n\r");
                            }
                            rpInfo = sb.toString();
                        } else {
                            portInfo.setRemoteProtocol(rp.getRemoteProtocolString());
                            String info = getRemotePolicyInfo(vd, rp);
                            rpInfo = info;
                        }
                    } catch (PolicyNotFoundException pnfx) {}
                }
            }
            portInfo.setRemoteUri(rpInfo);
            // rfpEnabled starts false, so a missing filter policy, or one with no enabled filter,
            // counts as inactive.
            boolean rfpEnabled = false;
            String rfpName = vd.getRequestFilterPolicy();
            RequestManager rqm = RequestManager.getInstance();
            RequestFilterPolicy filterPolicy = rqm.getRequestFilterPolicy(rfpName);
            if (filterPolicy != null) {
                RequestFilter[] filters = filterPolicy.getRequestFilters();
                if (filters != null) {
                    for (RequestFilter filter : filters) {
                        if (filter.isEnabled()) {
                            rfpEnabled = true;
                            break;
                        }
                    }
                }
            }
            if (portInfo.isEnabled()) {
                if (!lpEnabled || !rpEnabled || !rfpEnabled) {
                    portInfo.setEnabledNotActive(true);
                }
            }
            List<FSOperationNode> operations = collectOperations(getChildNodes(vd));
            List<OperationInfo> opInfo = new ArrayList<>(operations.size());
            for (FSOperationNode node : operations) {
                OperationInfo oi = new OperationInfo();
                oi.setNodeId(node.getId());
                oi.setName(node.getDisplayName());
                oi.setEnabled(node.isEnabled());
                opInfo.add(oi);
            }
            portInfo.setOperations(opInfo.toArray(new OperationInfo[0]));
            result.add(portInfo);
        }
        return result;
    }

    // Endpoint URL of the listener policy for the directory's path, given a leading slash.
    public String getListenerPolicyInfo(FSVirtualDirectoryNode vd, AbstractListenerPolicy lp) {
        String path = vd.getPath();
        path = normalizePath(path);
        ListenerEndpoint info = lp.getServerPolicyInfo();
        return info.toUrl(path);
    }

    // Adds a leading slash to a non-empty path; null and empty paths come back unchanged.
    public String normalizePath(String path) {
        String result = path;
        if (!StringUtils.isEmpty((CharSequence) result)) {
            if (result.charAt(0) != '/') {
                result = "/" + result;
            }
        }
        return result;
    }

    public String getRemotePolicyInfo(FSVirtualDirectoryNode vd, AbstractRemotePolicy rp) {
        String path = vd.getRemotePath();
        path = normalizePath(path);
        ListenerEndpoint info = rp.getServerPolicyInfo();
        return info.toRemoteUrl(path);
    }

    // Clears all in-memory node state after the base class's execute.
    @Override
    public void execute() throws Exception {
        super.execute();
        onReset();
    }

    // Loads the namespace from storage only while the manager is not finished, then lets the base
    // class advance and restores IdP sensor backups after the nodes are in place. Returns the
    // singleton.
    @Override
    public Stage advance() throws Exception {
        if (!isFinished()) {
            systemLog.info("NM_READING_STORAGE");
            NamespaceStore.loadNamespace();
            super.advance();
            SensorBackupManager.getInstance().restoreAll();
        }
        return instance;
    }

    // Rebuilds from storage after an import: clears state, replaces the singleton with the manager
    // loadNamespace returns, and audit-logs every project tree. A loading failure is only printed,
    // which leaves the state cleared.
    @Override
    public void configurationImported(ImportEvent event) {
        try {
            onReset();
            instance = NamespaceStore.loadNamespace();
            logProjectNodes();
        } catch (LoadingException e) {
            e.printStackTrace();
        }
    }

    private void logProjectNodes() {
        for (FSProjectNode node : getAllProjectNodes()) {
            logNodeTree(node);
        }
    }

    // Pre-order: each node is logged before its children, and a subtree that cannot be listed is
    // skipped.
    private void logNodeTree(Node node) {
        logAddition(node, Level.INFO);
        if (node.canHaveChildren()) {
            try {
                for (Node child : getChildNodes(node)) {
                    logNodeTree(child);
                }
            } catch (UnboundNodeException uex) {}
        }
    }

    // Class-level synchronization makes the lazy creation happen once across threads.
    @ManagedOperation
    public static synchronized NamespaceManager getInstance() {
        if (instance == null) {
            instance = new NamespaceManager();
        }
        return instance;
    }

    // The message's parent is taken as its operation and the operation's parent as its virtual
    // directory; the runtime message is registered under that triple.
    private void notifyDocMessageAdded(FSMessageNode message) throws UnboundNodeException {
        FSOperationNode operation = (FSOperationNode) getParent(message);
        FSVirtualDirectoryNode virtualDirectory = (FSVirtualDirectoryNode) getParent(operation);
        DocIdentificationManager dm = DocIdentificationManager.getInstance();
        dm.registerRuntimeMessage(virtualDirectory, operation, message);
    }

    // A null operation or directory skips the unregistration, so a message with a partly missing
    // chain is ignored.
    private void notifyDocMessageRemoved(FSMessageNode message) throws UnboundNodeException {
        FSOperationNode operation = (FSOperationNode) getParent(message);
        DocIdentificationManager dm = DocIdentificationManager.getInstance();
        if (operation != null) {
            FSVirtualDirectoryNode virtualDirectory = (FSVirtualDirectoryNode) getParent(operation);
            if (virtualDirectory != null) {
                dm.unregisterRuntimeMessage(virtualDirectory, operation, message);
            }
        }
    }

    // Snapshot of the ids currently in the group, empty when the group has none.
    public synchronized Integer[] getNodeIdsForGroup(IdpGroup group) {
        Set<Integer> ids = idpGroupNodeIds.get(group.getReferenceName());
        if (ids == null) {
            ids = new HashSet<>();
        }
        return ids.toArray(new Integer[0]);
    }

    // Group sets are created on first use.
    private synchronized void addIdpGroupNode(String groupReference, Integer nodeId) {
        Set<Integer> ids = idpGroupNodeIds.computeIfAbsent(groupReference, r -> new HashSet<>());
        ids.add(nodeId);
    }

    // An emptied set is removed, so the map only holds groups that are in use.
    private synchronized void removeIdpGroupNode(String groupReference, Integer nodeId) {
        Set<Integer> ids = idpGroupNodeIds.get(groupReference);
        if (ids != null) {
            ids.remove(nodeId);
            if (ids.isEmpty()) {
                idpGroupNodeIds.remove(groupReference);
            }
        }
    }

    // Compares the descriptor of each STS, web-service or OAuth project with policy and returns
    // the first matching project id, or null. Other project types have no descriptor and never
    // match.
    public synchronized Integer findNodeIdByPolicy(ManagedObjectDescriptor<? extends AbstractWebServicePolicy<?>> policy) {
        for (FSProjectNode node : getAllProjectNodes()) {
            ManagedObjectDescriptor descriptor = null;
            if (node instanceof FSStsProjectNode) {
                FSStsProjectNode ws = (FSStsProjectNode) node;
                descriptor = ws.getWebServicePolicyDescriptor();
            } else if (node instanceof FSWebServiceProjectNode) {
                FSWebServiceProjectNode ws = (FSWebServiceProjectNode) node;
                descriptor = ws.getWebServicePolicyDescriptor();
            } else if (node instanceof OAuthProjectNode) {
                OAuthProjectNode oauth = (OAuthProjectNode) node;
                descriptor = oauth.getWebServicePolicyDescriptor();
            }
            if (policy.equals(descriptor)) {
                return node.getId();
            }
        }
        return null;
    }

    // Slash path used for logging; falls back to the bare id when the node is missing, hidden or
    // unbound.
    String getNodeDisplayPath(Integer nodeId) {
        Node node = getNodeById(nodeId);
        String displayName = null;
        if (node != null) {
            try {
                displayName = getSlashPath(node);
            } catch (UnboundNodeException ignored) {}
        }
        if (displayName == null) {
            displayName = nodeId.toString();
        }
        return displayName;
    }

    // Both helpers resolve the project first, so they throw UnboundNodeException for a node
    // outside a project tree.
    private boolean isNotAggregate(Node node) throws UnboundNodeException {
        Node project = getProjectOf(node);
        return project.getType() != NodeType.FS_AGGREGATE_WSDL_NODE;
    }

    private boolean isProxyProject(Node node) throws UnboundNodeException {
        Node project = getProjectOf(node);
        NodeType type = project.getType();
        return isProjectType(type);
    }

    // Virtual directories in proxy project types get directory monitoring restarted; operations in
    // any non-aggregate project get operation monitoring restarted. The stop step runs only when a
    // previous snapshot exists.
    private void updateMonitoring(Node before, Node node) throws UnboundNodeException {
        MonitoringManager mon = MonitoringManager.getInstance();
        if (isProxyProject(node) && node instanceof FSVirtualDirectoryNode) {
            if (before != null) {
                mon.stopVirtualDirMonitoring((FSVirtualDirectoryNode) node);
            }
            mon.startVirtualDirMonitoring((FSVirtualDirectoryNode) node);
        } else if (isNotAggregate(node)) {
            if (node instanceof FSOperationNode) {
                if (before != null) {
                    mon.stopNodeMonitoring(node);
                }
                mon.startOperationMonitoring((FSOperationNode) node);
            }
        }
    }

    // Mirror of updateMonitoring for removal: stops directory or operation monitoring under the
    // same project-type rules.
    private void unmonitor(Node node) throws UnboundNodeException {
        MonitoringManager mon = MonitoringManager.getInstance();
        if (isProxyProject(node) && node instanceof FSVirtualDirectoryNode) {
            mon.stopVirtualDirMonitoring((FSVirtualDirectoryNode) node);
        } else if (isNotAggregate(node)) {
            if (node instanceof FSOperationNode) {
                mon.stopNodeMonitoring(node);
            }
        }
    }

    // Rejects an existing aggregate of the same name, so createNodeUnique keeps the given name
    // unless one appears in the meantime. The new node's buffer is set to an empty WSDL list
    // before the full save, and any failure in that step surfaces as SavingException.
    public FSAggregateWsdlNode createAggregateWsdlNode(String name, String description) throws SavingException, DuplicateNodeException, AccessException, ValidationException {
        ManagedObjectUtil.validateDefaultName(name);
        FSProjectNode duplicate = findProjectNode(name, NodeType.FS_AGGREGATE_WSDL_NODE);
        if (duplicate != null) {
            throw new DuplicateNodeException(name);
        }
        FSAggregateWsdlNode node = (FSAggregateWsdlNode) createNodeUnique(NodeType.FS_AGGREGATE_WSDL_NODE, name);
        if (node != null) {
            if (description != null) {
                if (!description.isEmpty()) {
                    node.setDescription(description);
                }
            }
            try {
                NodeTypes.setCompressedBuffer(node, WsdlInfo.toXml(new WsdlInfo[0]));
                saveNode(node, false);
                logAddition(node, Level.INFO);
            } catch (Exception ex) {
                throw new SavingException(ex);
            }
        }
        return node;
    }

    // Parses the aggregate's buffer. A missing, hidden or non-aggregate node gives
    // WsdlInfoException.
    public WsdlInfo[] getAggregateWsdls(Integer aggregateNodeId) throws WsdlInfoException {
        Node node = getNodeById(aggregateNodeId);
        if (node != null) {
            if (node.getType() == NodeType.FS_AGGREGATE_WSDL_NODE) {
                FSAggregateWsdlNode aggregateNode = (FSAggregateWsdlNode) node;
                return WsdlInfo.parse(NodeTypes.getPlainBuffer(aggregateNode));
            }
        }
        String message = ResourceBundleWrapper.LOGGING.getString("NM_AGGREGATE_NOT_FOUND");
        throw new WsdlInfoException(message);
    }

    // First entry whose name matches exactly, or null.
    public WsdlInfo getAggregateWsdl(Integer aggregateNodeId, String name) throws WsdlInfoException {
        WsdlInfo[] infos = getAggregateWsdls(aggregateNodeId);
        WsdlInfo result = null;
        for (WsdlInfo wi : infos) {
            if (wi.getName().equals(name)) {
                result = wi;
                break;
            }
        }
        return result;
    }

    // Names in the order getWsdlContent numbers them: WSDL file names first, then the names of
    // imported schemas only.
    public String[] getWsdlNames(Integer aggregateNodeId, String name) throws WsdlInfoException {
        WsdlInfo found = getAggregateWsdl(aggregateNodeId, name);
        List<String> result = new ArrayList<>();
        if (found == null) {
            String errMsg = ResourceBundleWrapper.LOGGING.getString("WI_WSDL_NOT_FOUND", name);
            throw new WsdlInfoException(errMsg);
        }
        for (WsdlFile bp : found.getFiles().values()) {
            String path = bp.getFileName();
            result.add(path);
        }
        for (Schema schema : found.getSchemas().values()) {
            if (schema.isImported()) {
                result.add(schema.getName());
            }
        }
        return result.toArray(new String[0]);
    }

    // number indexes the WSDL files first and then the imported schemas. For example, with two
    // files and three imported schemas, 1 returns the second file, 3 returns the second imported
    // schema, and 5 throws IllegalArgumentException. Negative numbers also throw.
    public byte[] getWsdlContent(Integer aggregateNodeId, String name, int number) throws WsdlInfoException {
        WsdlInfo found = getAggregateWsdl(aggregateNodeId, name);
        byte[] result = null;
        if (number < 0) {
            throw new IllegalArgumentException();
        }
        if (found == null) {
            String errMsg = ResourceBundleWrapper.LOGGING.getString("WI_WSDL_NOT_FOUND", name);
            throw new WsdlInfoException(errMsg);
        }
        Map<String, WsdlFile> files = found.getFiles();
        int wsdlCount = files.size();
        if (number < wsdlCount) {
            WsdlFile[] fileArray = files.values().toArray(new WsdlFile[wsdlCount]);
            result = fileArray[number].getBytes();
        } else {
            number -= wsdlCount;
            Map<String, Schema> schemaMap = found.getSchemas();
            int schemaCount = schemaMap.size();
            List<Schema> importedSchemas = new ArrayList<>(schemaCount);
            for (Schema schema : schemaMap.values()) {
                if (schema.isImported()) {
                    importedSchemas.add(schema);
                }
            }
            Schema[] importedSchemaArray = importedSchemas.toArray(new Schema[0]);
            if (number < importedSchemaArray.length) {
                result = importedSchemaArray[number].getBytes();
            } else {
                throw new IllegalArgumentException();
            }
        }
        return result;
    }

    // Rewrites the aggregate's buffer without the first entry named name and saves it, clears
    // aggregate links that pointed at the removed child's operations, then removes that child node
    // with audit logging. A missing entry or child fails with DeletingException before anything
    // changes, and other failures are wrapped in DeletingException.
    public void deleteAggregateWsdl(Integer aggregateNodeId, String name) throws DeletingException {
        Node node = getNodeById(aggregateNodeId);
        if (node != null) {
            if (node.getType() == NodeType.FS_AGGREGATE_WSDL_NODE) {
                FSAggregateWsdlNode aggregateNode = (FSAggregateWsdlNode) node;
                try {
                    WsdlInfo[] infos = WsdlInfo.parse(NodeTypes.getPlainBuffer(aggregateNode));
                    // remaining has one slot fewer than infos; the removeIndex bound keeps the
                    // copy loop inside it when no entry matches.
                    WsdlInfo[] remaining = new WsdlInfo[infos.length - 1];
                    int removeIndex = 0;
                    WsdlInfo toDelete = null;
                    for (WsdlInfo info : infos) {
                        if (toDelete == null) {
                            if (info.getName().equals(name)) {
                                toDelete = info;
                                continue;
                            }
                        }
                        if (removeIndex < remaining.length) {
                            remaining[removeIndex] = info;
                            removeIndex++;
                        }
                    }
                    if (toDelete != null) {
                        Node wsdlNode = findChildByName(aggregateNode, name);
                        if (wsdlNode != null) {
                            NodeTypes.setCompressedBuffer(aggregateNode, WsdlInfo.toXml(remaining));
                            saveNode(aggregateNode, false);
                            unbindOperations(aggregateNodeId, wsdlNode);
                            removeNodeWithLogging(wsdlNode.getId(), wsdlNode.getType());
                            logModification(aggregateNode, aggregateNode, Level.INFO);
                            return;
                        } else {
                            String message = ResourceBundleWrapper.LOGGING.getString("WI_WSDL_NOT_FOUND", name);
                            throw new DeletingException(message);
                        }
                    } else {
                        String message = ResourceBundleWrapper.LOGGING.getString("WI_WSDL_NOT_FOUND", name);
                        throw new DeletingException(message);
                    }
                } catch (DeletingException deletingException) {
                    throw deletingException;
                } catch (Exception e) {
                    throw new DeletingException(e);
                }
            }
        }
        String message = ResourceBundleWrapper.LOGGING.getString("NM_AGGREGATE_NOT_FOUND");
        throw new DeletingException(message);
    }

    // Resets aggregateOpId to the default id, and saves, on every operation of the aggregate's
    // WSDL projects that pointed at an operation under wsdlNode.
    public void unbindOperations(Integer aggregateNodeId, Node wsdlNode) throws UnboundNodeException, SavingException {
        List<Node> nodes = Collections.singletonList(wsdlNode);
        List<FSOperationNode> operations = collectOperations(nodes);
        Set<Integer> operationIds = new HashSet<>(operations.size());
        for (FSOperationNode op : operations) {
            operationIds.add(op.getId());
        }
        Set<FSWsdlProjectNode> wsdls = getWsdlsInAggregate(aggregateNodeId);
        for (FSWsdlProjectNode wsdl : wsdls) {
            List<FSOperationNode> wsdlOperations = getOperations(wsdl.getId());
            for (FSOperationNode opOriginal : wsdlOperations) {
                Integer aopId = opOriginal.getAggregateOpId();
                if (operationIds.contains(aopId)) {
                    opOriginal.setAggregateOpId(BaseNode.DEFAULT_ID);
                    saveNodeQuietly(opOriginal);
                }
            }
        }
    }

    // Appends 2, 3 and so on directly to the name until no project of that type has it. With
    // Orders and Orders2 taken, the project is created as Orders3.
    public Node createNodeUnique(NodeType type, String name) throws DuplicateNodeException, SavingException, AccessException {
        String nodeName = name;
        int counter = 2;
        while (findProjectNode(nodeName, type) != null) {
            nodeName = name + counter++;
        }
        try {
            return createProjectNode(nodeName, type);
        } catch (UnboundNodeException | WrongParentTypeException ex) {
            throw new SavingException(ex);
        }
    }

    // Display name and type must both match. Returns a clone, so changes to the result do not
    // touch the stored node until it is saved.
    public FSProjectNode findProjectNode(String name, NodeType type) {
        FSProjectNode result = null;
        List<FSProjectNode> nodes = getAllProjectNodes();
        if (name != null) {
            for (FSProjectNode node : nodes) {
                if (name.equals(node.getDisplayName())) {
                    if (type == node.getType()) {
                        result = node.clone();
                        break;
                    }
                }
            }
        }
        return result;
    }

    // First visible project with the display name, of any type, returned as the live stored node.
    public FSProjectNode findProjectByName(String name) {
        List<FSProjectNode> nodes = getAllProjectNodes();
        if (name != null) {
            for (FSProjectNode node : nodes) {
                if (name.equals(node.getDisplayName())) {
                    return node;
                }
            }
        }
        return null;
    }

    public boolean hasProjectNamed(String name) {
        List<FSProjectNode> nodes = getAllProjectNodes();
        if (name != null) {
            for (FSProjectNode node : nodes) {
                if (name.equals(node.getDisplayName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // First visible direct child whose display name equals name; name must not be null.
    public Node findChildByName(Node parent, String name) throws UnboundNodeException {
        Node[] nodes = getChildNodes(parent).toArray(new Node[0]);
        Node result = null;
        for (Node node : nodes) {
            if (name.equals(node.getDisplayName())) {
                result = node;
                break;
            }
        }
        return result;
    }

    // Tries proposal, then proposal2, proposal3 and so on among the parent's children.
    public String uniqueName(String proposal, Node parent) throws UnboundNodeException {
        String result = proposal;
        int count = 2;
        while (findChildByName(parent, result) != null) {
            result = proposal + count;
            count++;
        }
        return result;
    }

    // Children of parent whose display names match the WSDL's service names, keyed by that name;
    // unmatched names are skipped.
    public Map<String, Node> getWsdlOperationsByName(Node parent, WsdlInfo info) throws UnboundNodeException {
        Map<String, Node> operationsMap = new LinkedHashMap<>();
        String[] names = info.getServiceNames();
        if (names != null) {
            for (String name : names) {
                Node child = findChildByName(parent, name);
                if (child != null) {
                    operationsMap.put(child.getDisplayName(), child);
                }
            }
        }
        return operationsMap;
    }

    // Works on a deep copy. A non-directory or unknown id is logged and yields an empty array.
    public BoundRemotePolicy[] getRemoteSpecs(Integer nodeId) {
        Node tnode = getNodeById(nodeId, true);
        if (!(tnode instanceof FSVirtualDirectoryNode)) {
            auditLogger.info("node id did not point to a virtual directory node: " + (tnode == null ? nodeId : tnode.getDisplayName()));
            return new BoundRemotePolicy[0];
        }
        FSVirtualDirectoryNode virtualDirectory = (FSVirtualDirectoryNode) tnode;
        return buildRemoteSpecs(virtualDirectory);
    }

    // Groups the remote URIs of a virtual directory and its operations, each with its remote
    // policy, path and host header, and asks the communication manager for the matching and
    // non-matching remote policies of each URI. Original URIs take precedence over current ones.
    // The directory's own URI is included unless its project is a web-service project; when it has
    // none and the project is a proxy type, one is built from its remote policy's endpoint.
    public BoundRemotePolicy[] buildRemoteSpecs(FSVirtualDirectoryNode virtualDirectory) {
        CommunicationManager comMan = CommunicationManager.getInstance();
        Map<String, String> remotePolicyBindings = new LinkedHashMap<>();
        Map<String, String> remotePathBindings = new LinkedHashMap<>();
        Map<String, String> hostHeaderBindings = new LinkedHashMap<>();
        String vpUri = virtualDirectory.getOriginalRemoteURI();
        if (vpUri == null) {
            vpUri = virtualDirectory.getRemoteURI();
        }
        FSProjectNode parentProject = null;
        try {
            parentProject = getProjectOf(virtualDirectory);
        } catch (Exception ex) {
            auditLogger.error(ex.getMessage(), ex);
        }
        String vpPolicy = virtualDirectory.getRemotePolicyName();
        if (!StringUtils.isEmpty((CharSequence) vpUri)) {
            if (!(parentProject instanceof FSWebServiceProjectNode)) {
                remotePolicyBindings.put(vpUri, vpPolicy);
            }
        } else {
            try {
                if (parentProject != null && isProjectType(parentProject.getType())) {
                    AbstractRemotePolicy vpRemotePolicy = comMan.requirePolicyOfType(virtualDirectory.getRemotePolicyName(), AbstractRemotePolicy.class);
                    String path = virtualDirectory.getRemotePath();
                    path = normalizePath(path);
                    ListenerEndpoint endpoint = vpRemotePolicy.getServerPolicyInfo();
                    URL tURI = new URL(endpoint.getContextPath(), endpoint.getRemoteHost(), endpoint.getRemotePort(), path);
                    remotePolicyBindings.put(tURI.toString(), vpPolicy);
                }
            } catch (MalformedURLException | PolicyNotFoundException mux) {}
        }
        try {
            List<FSOperationNode> operations = collectOperations(getChildNodes(virtualDirectory));
            for (FSOperationNode node : operations) {
                String operationRemoteUri = node.getOriginalRemoteURI();
                if (operationRemoteUri == null) {
                    operationRemoteUri = node.getRemoteURI();
                }
                String operationTargetPolicy = node.getRemotePolicyName();
                if (!StringUtils.isEmpty((CharSequence) operationRemoteUri)) {
                    if (!node.isWebServiceLocallyImplemented()) {
                        // Locally implemented operations are skipped. A URI shared by several
                        // operations keeps the last one's policy, path and host header.
                        remotePolicyBindings.put(operationRemoteUri, operationTargetPolicy);
                        remotePathBindings.put(operationRemoteUri, node.getRemotePath());
                        hostHeaderBindings.put(operationRemoteUri, node.getHostHeader());
                    }
                }
            }
        } catch (UnboundNodeException unbe) {
            auditLogger.error("Failed to get wsdl operation nodes", unbe);
        }
        List<BoundRemotePolicy> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : remotePolicyBindings.entrySet()) {
            String uri = entry.getKey();
            String policyName = entry.getValue();
            String remotePath = remotePathBindings.get(uri);
            String hostHeader = hostHeaderBindings.get(uri);
            BoundRemotePolicy spec = new BoundRemotePolicy();
            spec.setOriginalUri(uri);
            spec.setRemotePolicyName(policyName);
            spec.setRemotePath(remotePath);
            spec.setHostHeader(hostHeader);
            spec.setMatchingPolicies(comMan.findMatchingRemotes(uri));
            spec.setLightweightPolicies(comMan.findNonMatchingRemotes(uri));
            result.add(spec);
        }
        return result.toArray(new BoundRemotePolicy[0]);
    }

    // A directory in proxy mode with exactly one spec takes that spec's policy, path and rebuilt
    // URI; in every other case its remote settings are cleared. The directory is saved first. Each
    // operation whose original URI matches a spec is then updated the same way on a copy and
    // saved, and finally the directory's WSDL is exported.
    public void applyRemoteSpecs(FSVirtualDirectoryNode virtualDirectory, BoundRemotePolicy[] specs) throws SavingException, UnboundNodeException, PolicyNotFoundException, AccessException, ValidationException {
        if (specs.length == 1) {
            if (virtualDirectory.isProxyMode()) {
                BoundRemotePolicy bpol = specs[0];
                String tPolicy = bpol.getRemotePolicyName();
                virtualDirectory.setRemotePolicyName(tPolicy);
                virtualDirectory.setRemotePath(bpol.getRemotePath());
                virtualDirectory.setUseRemotePolicy(true);
                String remoteUri = buildRemoteUri(bpol);
                virtualDirectory.setRemoteURI(remoteUri);
            } else {
                virtualDirectory.setRemotePolicyName("");
                virtualDirectory.setUseRemotePolicy(false);
                virtualDirectory.setRemoteURI("");
                virtualDirectory.setRemotePath("");
            }
        } else {
            virtualDirectory.setRemotePolicyName("");
            virtualDirectory.setUseRemotePolicy(false);
            virtualDirectory.setRemoteURI("");
            virtualDirectory.setRemotePath("");
        }
        persistNode(virtualDirectory);
        Map<String, BoundRemotePolicy> specMap = new LinkedHashMap<>(specs.length);
        for (BoundRemotePolicy spec : specs) {
            String originalRemoteURI = spec.getOriginalUri();
            specMap.put(originalRemoteURI, spec);
        }
        List<FSOperationNode> operations;
        try {
            operations = collectOperations(getChildNodes(virtualDirectory));
        } catch (UnboundNodeException unbe) {
            auditLogger.error("Failed to get wsdl operation nodes", unbe);
            return;
        }
        for (FSOperationNode operation : operations) {
            // Changes are made on a clone so the stored operation keeps its old values until
            // persistNode swaps the copy in, which gives undoNodeUpdate the previous registrations
            // to remove.
            FSOperationNode original = cloneManagedNode(operation, false);
            String operationRemoteUri = original.getOriginalRemoteURI();
            if (operationRemoteUri == null) {
                operationRemoteUri = original.getRemoteURI();
            }
            BoundRemotePolicy spec = specMap.get(operationRemoteUri);
            if (spec != null) {
                String remotePolicy = spec.getRemotePolicyName();
                if (virtualDirectory.isProxyMode()) {
                    original.setRemotePolicyName(remotePolicy);
                    original.setRemotePath(spec.getRemotePath());
                    String operationRemoteUriAfterSubstitution = buildRemoteUri(spec);
                    original.setRemoteURI(operationRemoteUriAfterSubstitution);
                    original.setHostHeader(spec.getHostHeader());
                } else {
                    original.setRemotePolicyName("");
                    original.setRemotePath("");
                    original.setRemoteURI("");
                    original.setHostHeader("");
                }
                persistNode(original);
            }
        }
        PartnerManager.getInstance().exportWsdl(virtualDirectory);
    }

    // Rewrites the original URI onto the TCP remote policy's server host and port, keeping the
    // protocol, file and fragment. If the policy cannot be required as a TCP policy but exists as
    // a remote policy, [referenceName] is returned. A missing policy, an empty policy name or URI,
    // or a malformed URL gives an empty string.
    private String buildRemoteUri(BoundRemotePolicy bpol) {
        CommunicationManager comMan = CommunicationManager.getInstance();
        String vpPolicy = bpol.getRemotePolicyName();
        AbstractTcpRemotePolicy tcpRemote = null;
        String remoteUri = bpol.getOriginalUri();
        try {
            if (!StringUtils.isEmpty((CharSequence) vpPolicy)) {
                tcpRemote = comMan.requirePolicyOfType(vpPolicy, AbstractTcpRemotePolicy.class);
            }
        } catch (PolicyNotFoundException pnf) {
            try {
                AbstractRemotePolicy policy = comMan.requirePolicyOfType(vpPolicy, AbstractRemotePolicy.class);
                String tname = policy.getReferenceName();
                return "[" + tname + "]";
            } catch (PolicyNotFoundException pnfx) {
                auditLogger.error("Failed to get remote policy", pnf);
                return "";
            }
        }
        if (!StringUtils.isEmpty((CharSequence) remoteUri) && tcpRemote != null) {
            String remoteHost = tcpRemote.getRemoteServerIp();
            int remotePort = tcpRemote.getRemoteServerPort();
            URL original;
            try {
                original = new URL(remoteUri);
            } catch (MalformedURLException mux) {
                auditLogger.error("Failed to reconstruct original URL", mux);
                return "";
            }
            String protocol = original.getProtocol();
            String file = original.getFile();
            String ref = original.getRef();
            if (ref != null) {
                file = file + ref;
            }
            URL subst;
            try {
                URL testWithPort = new URL(protocol, remoteHost, remotePort, file);
                URL testWithoutPort = new URL(protocol, remoteHost, file);
                if (testWithPort.equals(testWithoutPort)) {
                    subst = testWithoutPort;
                } else {
                    subst = testWithPort;
                }
            } catch (MalformedURLException mux) {
                auditLogger.error("Failed to reconstruct original URL", mux);
                return "";
            }
            return subst.toString();
        }
        auditLogger.info("Existing URI was empty");
        return "";
    }

    // Runs when an aggregate is removed. Every WSDL project linked to it loses the link and its
    // library name, and its operations lose their aggregate operation ids; each change is saved
    // individually.
    private void detachAggregateWsdl(FSAggregateWsdlNode aggregateNode) throws SavingException {
        Set<FSWsdlProjectNode> wsdlNodes = getWsdlsInAggregate(aggregateNode.getId());
        for (FSWsdlProjectNode wsdl : wsdlNodes) {
            wsdl.setAggregateWsdlId(BaseNode.DEFAULT_ID);
            wsdl.setWsdlLibraryName("");
            saveNodeQuietly(wsdl);
            try {
                List<FSOperationNode> operations = getOperations(wsdl.getId());
                for (FSOperationNode op : operations) {
                    op.setAggregateOpId(BaseNode.DEFAULT_ID);
                    saveNodeQuietly(op);
                }
            } catch (UnboundNodeException unbe) {
                unbe.printStackTrace();
            }
        }
    }

    // Wraps any exception from saving, including access and policy errors, into SavingException.
    private void saveNodeQuietly(Node node) throws SavingException {
        try {
            saveNode(node, false);
        } catch (Exception ex) {
            throw new SavingException(ex);
        }
    }

    // Only projects typed exactly FS_WSDL_PROJECT_NODE are considered.
    public Set<FSWsdlProjectNode> getWsdlsInAggregate(Integer aggregateNodeId) {
        List<FSWsdlProjectNode> wsdlNodes = getWsdlProjectNodes(false);
        Set<FSWsdlProjectNode> result = new HashSet<>();
        for (FSWsdlProjectNode wsdlNode : wsdlNodes) {
            if (wsdlNode.getAggregateWsdlId().equals(aggregateNodeId)) {
                result.add(wsdlNode);
            }
        }
        return result;
    }

    // Walks up from the node to the nearest virtual directory, including the node itself; null
    // when none is found or the id is unknown or hidden.
    @ManagedOperation
    public FSVirtualDirectoryNode getFSVirtualDirectoryNode(Integer nodeId) throws UnboundNodeException {
        Node node = getNodeById(nodeId);
        while (node != null && !(node instanceof FSVirtualDirectoryNode)) {
            node = getParent(node);
        }
        return (FSVirtualDirectoryNode) node;
    }

    @Override
    protected String[] getDirectoryNames() {
        return new String[0];
    }

    // Declares the Node and FSVirtualDirectoryNode stores, each backed by a new NodeStore.
    @Override
    public Set<ConfigurationParameter<?>> getDependencies() {
        Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet<>();
        dependencies.add(new ConfigurationParameter<>(Node.class, new NodeStore()));
        dependencies.add(new ConfigurationParameter<>(FSVirtualDirectoryNode.class, new NodeStore()));
        return dependencies;
    }

    @Override
    protected void onDirectoryLoading(String s) {}

    @Override
    protected void onObjectsLoaded(String s, ManagedObject[] managedObjects) {}

    // Rejects a duplicate name for the type, creates and saves the project, then adds a read-only
    // VirtualDirectories folder, plus a default virtual directory inside it for proxy project
    // types. The folder is created unsaved and written by persistNode, so it goes through the full
    // update path.
    public FSProjectNode createProject(String name, String description, NodeType type) throws ValidationException, DuplicateNodeException, SavingException, UnboundNodeException, PolicyNotFoundException, WrongParentTypeException, AccessException {
        ManagedObjectUtil.validateDefaultName(name);
        FSProjectNode duplicate = findProjectNode(name, type);
        if (duplicate != null) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("NM_DUPLICATE_NODE", name));
        }
        FSProjectNode project = (FSProjectNode) createNodeUnique(type, name);
        if (project != null) {
            if (description != null) {
                if (!description.isEmpty()) {
                    project.setDescription(description);
                }
            }
            persistNode(project);
            FSFolderNode virtualDirectories = (FSFolderNode) createNode(VIRTUAL_DIRECTORIES_NAME, NodeType.FS_FOLDER_NODE, project, false);
            if (virtualDirectories != null) {
                virtualDirectories.setReadOnly(true);
                persistNode(virtualDirectories);
                if (isProjectType(type)) {
                    createDefaultVirtualDirectory(project);
                }
            }
        }
        return project;
    }

    // Creates a virtual directory with the localised default name and saves it; null when the
    // project has no virtual-directories folder.
    public FSVirtualDirectoryNode createDefaultVirtualDirectory(Node projectNode) throws DuplicateNodeException, SavingException, UnboundNodeException, PolicyNotFoundException, WrongParentTypeException, AccessException {
        FSVirtualDirectoryNode vpNode = createVirtualDirectory(projectNode, ResourceBundleWrapper.LOGGING.getString("NM_VIR_DIR_DISPLAY_NAME"));
        if (vpNode != null) {
            persistNode(vpNode);
        }
        return vpNode;
    }

    // Returns null when the project has no folder under either name. The name is made unique
    // within the folder. The directory gets the request-filter policy matching the project type,
    // proxy mode and remote-policy use, and is bound but not saved.
    public FSVirtualDirectoryNode createVirtualDirectory(Node projectNode, String displayName) throws DuplicateNodeException, SavingException, UnboundNodeException, WrongParentTypeException, AccessException {
        FSVirtualDirectoryNode vpNode = null;
        Node virtualDirectories = findChildByName(projectNode, VIRTUAL_DIRECTORIES_NAME);
        if (virtualDirectories == null) {
            virtualDirectories = findChildByName(projectNode, VIRTUAL_DIRECTORIES_DISPLAY_NAME);
        }
        if (virtualDirectories != null) {
            displayName = uniqueName(displayName, virtualDirectories);
            vpNode = (FSVirtualDirectoryNode) createNode(displayName, NodeType.FS_VIRTUAL_DIRECTORY_NODE, virtualDirectories, false);
            if (vpNode != null) {
                vpNode.setRequestFilterPolicy(RequestFilterPolicyType.getByNodeType(projectNode.getType()).getName());
                vpNode.setProxyMode(true);
                vpNode.setUseRemotePolicy(true);
            }
        }
        return vpNode;
    }

    // Full save with access checks, followed by a modification log entry.
    public void persistNode(Node node) throws SavingException, UnboundNodeException, PolicyNotFoundException, AccessException {
        updateNode(node, false);
    }

    // Takes a permission-checked snapshot for the modification log, then performs a full save with
    // access checks.
    public void updateNode(Node node, boolean fast) throws SavingException, UnboundNodeException, PolicyNotFoundException, AccessException {
        Node before = getNodeById(node.getId(), false);
        saveNode(node, fast);
        logModification(before, node, Level.INFO);
    }

    // No permission check is applied; null for an unknown id.
    public NodeType getNodeType(Integer id) {
        Node node;
        synchronized (nodeLock) {
            node = nodes.get(id);
        }
        if (node == null) {
            return null;
        }
        return node.getType();
    }

    // Ids that are not in the node map are tried as OpenAPI operation ids. Only project and
    // operation nodes carry a group; other nodes give null.
    @ManagedOperation
    public String getIdpGroup(Integer id) {
        String idpGroup = null;
        Node node;
        synchronized (nodeLock) {
            node = nodes.get(id);
        }
        if (node == null) {
            Operation operation = OpenApiManager.getInstance().getOperationById(id);
            if (operation != null) {
                idpGroup = operation.getIdpGroup();
            }
        } else if (node instanceof FSProjectNode) {
            FSProjectNode project = (FSProjectNode) node;
            idpGroup = project.getIdpGroup();
        } else if (node instanceof FSOperationNode) {
            FSOperationNode operation = (FSOperationNode) node;
            idpGroup = operation.getIdpGroup();
        }
        return idpGroup;
    }

    private void updateOperationIdpGroup(FSOperationNode node, boolean add) {
        if (add) {
            addIdpGroupNode(node.getIdpGroup(), node.getId());
        } else {
            removeIdpGroupNode(node.getIdpGroup(), node.getId());
        }
    }

    // Adding also parses and caches the WSDL; a parse failure is logged, and group membership is
    // still recorded. Removing also drops the cache entry.
    public void updateWsdlIdpGroup(FSWsdlProjectNode node, boolean add) {
        if (add) {
            try {
                cacheWsdl(node);
            } catch (WsdlInfoException px) {
                auditLogger.error("wsdl info exception", px);
            }
            addIdpGroupNode(node.getIdpGroup(), node.getId());
        } else {
            uncacheWsdl(node);
            removeIdpGroupNode(node.getIdpGroup(), node.getId());
        }
    }

    // Web-service projects reuse the WSDL handling, including the WSDL cache; STS, OAuth and
    // OpenAPI projects reuse the plain project handling.
    private void updateWebServiceIdpGroup(FSWebServiceProjectNode node, boolean add) {
        updateWsdlIdpGroup((FSWsdlProjectNode) node, add);
    }

    private void updateStsIdpGroup(FSStsProjectNode node, boolean add) {
        updateProjectIdpGroup(node, add);
    }

    private void updateOAuthIdpGroup(OAuthProjectNode node, boolean add) {
        updateProjectIdpGroup(node, add);
    }

    private void updateOpenApiIdpGroup(OpenApiProjectNode node, boolean add) {
        updateProjectIdpGroup(node, add);
    }

    private void updateProjectIdpGroup(FSProjectNode node, boolean add) {
        String idpGroup = node.getIdpGroup();
        Integer id = node.getId();
        if (add) {
            addIdpGroupNode(idpGroup, id);
        } else {
            removeIdpGroupNode(idpGroup, id);
        }
    }

    // A project gets an index entry only when its key is absent, so an existing entry keeps its
    // operation names. Operations are registered under their project's entry, created on demand,
    // by display name.
    private void addProjectInfo(Node node, Node suggestedParent) {
        Integer id = node.getId();
        if (node instanceof FSProjectNode) {
            Tuple.Tuple2<NodeType, String> key = Tuple.of(node.getType(), node.getDisplayName());
            if (!projectInfos.containsKey(key)) {
                ProjectInfo info = new ProjectInfo(id);
                projectInfos.put(key, info);
            }
        } else if (node instanceof FSOperationNode) {
            try {
                final FSProjectNode projectNode = suggestedParent == null ? getProjectOf(node) : getProjectOf(suggestedParent);
                Tuple.Tuple2<NodeType, String> key = Tuple.of(projectNode.getType(), projectNode.getDisplayName());
                ProjectInfo info = projectInfos.computeIfAbsent(key, k -> new ProjectInfo(projectNode.getId()));
                info.put(node.getDisplayName(), id);
            } catch (UnboundNodeException ux) {
                auditLogger.error("Unbound node adding project info", ux);
            }
        }
    }

    // relativeName is an operation display name. Returns null when the project or the name is
    // unknown, and reads projectInfos without taking nodeLock.
    public Integer getNodeIdByName(String projectName, NodeType type, String relativeName) {
        Integer result = null;
        Tuple.Tuple2<NodeType, String> key = Tuple.of(type, projectName);
        ProjectInfo nip = projectInfos.get(key);
        if (nip != null) {
            result = nip.get(relativeName);
        }
        return result;
    }

    // True for the four proxy project types whose virtual directories get directory monitoring and
    // a default virtual directory; WSDL, STS, OAuth and OpenAPI projects give false.
    public static boolean isProjectType(NodeType type) {
        boolean result;
        switch (type) {
            case FS_PROJECT_NODE:
            case REST_PROJECT_NODE:
            case JSON_PROJECT_NODE:
            case HTML_PROJECT_NODE:
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    // Deep copy of a project tree with fresh ids, a unique project name and every virtual
    // directory disabled.
    public <T extends FSProjectNode> T copyProjectNode(T node) throws PolicyNotFoundException, SavingException, UnboundNodeException, AccessException, ValidationException {
        return copyNode(null, node);
    }

    // Clones the node, gives it a new id, binds and saves it under parent, then recurses into the
    // original's children. Copied virtual directories start disabled, so saving them registers no
    // listener context and cannot clash with the source. The whole copy runs under nodeLock, which
    // is re-entrant for the nested calls.
    private <T extends Node> T copyNode(Node parent, T node) throws PolicyNotFoundException, SavingException, UnboundNodeException, AccessException, ValidationException {
        T copy;
        synchronized (nodeLock) {
            copy = cloneManagedNode(node, false);
            copy.setId(nextNodeId());
            if (copy instanceof FSProjectNode) {
                FSProjectNode projectCopy = (FSProjectNode) copy;
                setProjectName(projectCopy, projectCopy.getDisplayName());
            } else if (copy instanceof FSVirtualDirectoryNode) {
                FSVirtualDirectoryNode vpCopy = (FSVirtualDirectoryNode) copy;
                vpCopy.setEnabled(false);
            }
            addNode(copy, parent);
            updateNode(copy, false);
            for (Node child : getChildren(node.getId())) {
                copyNode(copy, child);
            }
        }
        return copy;
    }

    // Replaces the name with the first free variant from uniqueProjectNameFor; validation errors
    // from setDisplayName propagate.
    public void setProjectName(FSProjectNode node, String name) throws ValidationException {
        String uniqueName = uniqueProjectNameFor(name);
        node.setDisplayName(uniqueName);
    }

    // A proposal ending in -N continues counting from N; any other proposal counts from 2. For
    // example, with Orders taken, Orders becomes Orders-2; with Orders-3 taken, the first
    // candidate is Orders-3 again and the next is Orders-4.
    private String uniqueProjectNameFor(String proposal) {
        String result;
        synchronized (nodeLock) {
            Pattern pattern = Pattern.compile("^(.+)-([0-9]+)$");
            Matcher matcher = pattern.matcher(proposal);
            String baseName;
            int count;
            if (matcher.matches()) {
                baseName = matcher.group(1);
                count = Integer.parseInt(matcher.group(2));
            } else {
                baseName = proposal;
                count = 2;
            }
            String projectName = proposal;
            while (hasProjectNamed(projectName)) {
                projectName = baseName + "-" + count++;
            }
            result = projectName;
        }
        return result;
    }

    // The display path is computed before removal, since the node can no longer be resolved
    // afterwards; both success and failure are audit-logged, and the failure is rethrown.
    public void removeNodeWithLogging(Integer id, NodeType type) throws DeletingException, UnboundNodeException, AccessException {
        String displayPath = getNodeDisplayPath(id);
        try {
            removeNode(id, type);
            auditLogger.info("NM_REMOVE_SUCCEEDED", displayPath);
        } catch (DeletingException | UnboundNodeException | RuntimeException | AccessException ex) {
            auditLogger.info("NM_REMOVE_FAILED", displayPath);
            throw ex;
        }
    }

    // Continues from the persisted counter; when none is stored (0), it starts after the largest
    // bound id. It then skips ids in use and persists the id it returns. For example, a stored 41
    // with 42 already bound returns 43. The id is not reserved until the node is bound.
    public synchronized Integer nextNodeId() {
        PreferencesWrapper pwn = new PreferencesWrapper(NamespaceManager.class);
        PreferencesWrapper lowerLevel = pwn.childNode(NODE_IDS_KEY);
        int last = lowerLevel.getInt(CURRENT_ID_KEY, 0);
        if (last == 0) {
            int greatest = 0;
            Set<Integer> existingIds = nodes.keySet();
            for (int id : existingIds) {
                if (id > greatest) {
                    greatest = id;
                }
            }
            last = greatest;
        }
        last++;
        if (nodes.size() == Integer.MAX_VALUE) {
            throw new IllegalStateException("Out of IDs");
        }
        // skip ids already in use, wrapping around to 1
        while (nodes.containsKey(last)) {
            // Integer.MAX_VALUE % Integer.MAX_VALUE is 0, so the candidate after the maximum id is
            // 1.
            last = last % Integer.MAX_VALUE + 1;
        }
        lowerLevel.putInt(CURRENT_ID_KEY, last);
        return last;
    }

    // For each dependent of the changed object that is a virtual directory, reactivates the
    // directory from the directory store so its contexts and filters reflect the change. A failure
    // for one dependent is logged, and the rest continue.
    @Override
    public void onObjectEvent(ManagedObjectEvent event) {
        super.onObjectEvent(event);
        ManagedObjectRegistry registry = ManagedObjectRegistry.getInstance();
        ManagedObjectStore store = registry.getStore(FSVirtualDirectoryNode.class);
        for (ManagedObjectDescriptor md : event.getDependents()) {
            try {
                if (FSVirtualDirectoryNode.class.isAssignableFrom(md.getManagedObjectClass())) {
                    FSVirtualDirectoryNode vp = (FSVirtualDirectoryNode) store.get(md.getManagedObjectReferenceName());
                    if (vp != null) {
                        activateVirtualDirectory(vp);
                    }
                }
            } catch (Exception x) {
                auditLogger.warning("NM_FAILED_TO_UPDATE_DEPENDENCY", registry.resolveDisplayName(md));
            }
        }
    }

    // An unbound project id becomes IllegalStateException. Display names are compared null-safely,
    // and the match is read again through getNodeById, so it is null if the session cannot see it.
    public FSVirtualDirectoryNode findVirtualDirectoryByName(Integer projectNodeId, String displayName) {
        List<FSVirtualDirectoryNode> virtualDirectories;
        try {
            virtualDirectories = getVirtualDirectories(projectNodeId);
        } catch (UnboundNodeException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        FSVirtualDirectoryNode result = null;
        for (FSVirtualDirectoryNode n : virtualDirectories) {
            if (DeepObjects.deepEquals(n.getDisplayName(), displayName)) {
                result = (FSVirtualDirectoryNode) getNodeById(n.getId());
                break;
            }
        }
        return result;
    }

    // Searches operations by display name and their type-0 messages by name. The first message
    // found wins, and the search continues past a same-named operation that lacks the message.
    public FSMessageNode findMessage(int operationProjectNodeId, String operationName, String messageName) throws UnboundNodeException {
        FSMessageNode msg = null;
        for (FSOperationNode operationNode : getOperations(operationProjectNodeId)) {
            if (operationNode.getDisplayName().equals(operationName)) {
                msg = findMessageByName(getMessagesOfType(operationNode, 0), messageName);
                if (msg != null) {
                    break;
                }
            }
        }
        return msg;
    }

    // First operation below the node whose display name matches exactly, or null.
    public FSOperationNode findOperation(int operationProjectNodeId, String displayName) throws UnboundNodeException {
        FSOperationNode result = null;
        for (FSOperationNode op : getOperations(operationProjectNodeId)) {
            if (op.getDisplayName().equals(displayName)) {
                result = op;
                break;
            }
        }
        return result;
    }

    @Override
    protected boolean isCascadeEnabled(String s) {
        return false;
    }

    private static FSMessageNode findMessageByName(FSMessageNode[] nodes, String messageName) {
        FSMessageNode result = null;
        for (FSMessageNode msg : nodes) {
            if (msg.getDisplayName().equals(messageName)) {
                result = msg;
                break;
            }
        }
        return result;
    }

    // An all-digit string is treated as a node id, anything else as a project display name, so a
    // project whose name is all digits cannot be found by name here.
    @ManagedOperation
    public Node getNode(String projectIdOrName) {
        if (StringUtils.isDigits((CharSequence) projectIdOrName)) {
            int nodeId = Integer.parseInt(projectIdOrName);
            return getNodeById(nodeId);
        }
        return findProjectByName(projectIdOrName);
    }
}
