/*
 * Turns an uploaded OpenAPI document (JSON or YAML) into a project node holding the document, one
 * virtual directory, one operation per path and method, and messages under each operation.
 * ParsedSpec.parse first normalises the text to JSON and extracts an OperationSpec list.
 * applyOpenApiPolicy then either updates an existing project or creates a new one, stores the
 * validated content, syncs the virtual directory, and syncs operations and messages, deleting
 * those no longer in the document. applyOpenApiPolicy sets the per-import fields currentPolicy and
 * operationsAdded, which the sync steps read, so it must run before them. Problems are logged
 * rather than thrown, and getLogRecords exposes everything logged on this instance.
 */
package com.ralreza.server.process.openapi;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.IdpDefaults;
import com.ralreza.server.listener.http.filter.RequestFilter;
import com.ralreza.server.listener.http.filter.RequestFilterFactory;
import com.ralreza.server.listener.http.filter.RequestFilterPolicy;
import com.ralreza.server.listener.http.filter.RequestManager;
import com.ralreza.server.openapi.OpenApiValidator;
import com.ralreza.server.openapi.Message;
import com.ralreza.server.openapi.OpenApiManager;
import com.ralreza.server.openapi.OpenApiPolicy;
import com.ralreza.server.openapi.Operation;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.OpenApiProjectNode;
import com.ralreza.server.process.wsdl.DeduplicatingLogger;
import com.ralreza.util.JsonUtil;
import com.ralreza.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.LogRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports OpenAPI documents into projects, virtual directories, operations and messages.
 */
public class OpenApiImporter {
    /**
     * JSON keys read from the document; parsePathItem scans the eight method names in the order
     * listed here.
     */
    private static final String PATHS = "paths";
    private static final String GET = "get";
    private static final String PUT = "put";
    private static final String POST = "post";
    private static final String DELETE = "delete";
    private static final String OPTIONS = "options";
    private static final String HEAD = "head";
    private static final String PATCH = "patch";
    private static final String TRACE = "trace";
    private static final String REQUEST_BODY = "requestBody";
    private static final String RESPONSES = "responses";
    private static final String DESCRIPTION = "description";
    private static final String SUMMARY = "summary";
    private static final String CONSUMES = "consumes";
    private static final String PRODUCES = "produces";
    private static final String CONTENT = "content";

    /**
     * Accumulates warnings and severe entries across every import run on this instance; nothing in
     * this class clears it.
     */
    private final DeduplicatingLogger wsdlLogger = new DeduplicatingLogger();
    /**
     * Reset to false at the start of each apply and set true once syncOperations keeps an
     * operation; only createProject reads it, to warn about an empty project.
     */
    private boolean operationsAdded;
    /**
     * Policy of the import in progress; syncVirtualDirectory and syncOperations read its reference
     * name, virtual directory path and operation list, and syncOperations writes the new operation
     * list back.
     */
    private OpenApiPolicy currentPolicy;

    /**
     * @return The logger records.
     */
    public LogRecord[] getLogRecords() {
        return wsdlLogger.getRecordsArray();
    }

    /**
     * Apply (create project) an OpenAPI document to a Gateway project node.
     *
     * @param policy The OpenApiPolicy for the object to import
     * @param openApiFileName The OpenAPI document file name with extension.
     * @param isProject true if this to update an existing project.
     * @param openApi OpenAPI document content.
     */
    public void applyOpenApiPolicy(final OpenApiPolicy policy, final String openApiFileName,
                                   final boolean isProject, ParsedSpec openApi) {
        final String name = policy.getReferenceName();
        final String description = policy.getDescription();
        List<String> labels = policy.getLabels();
        List<OpenApiSource> items = new ArrayList<>(1);
        OpenApiSource openApiSource =
                new OpenApiSource(openApiFileName, openApi.getOriginalText(), openApi.getNormalizedText(), openApi.getJson());
        // Per-import state is reset before either branch, so values left by an earlier call on
        // this instance cannot affect this one.
        this.currentPolicy = policy;
        this.operationsAdded = false;
        items.add(openApiSource);

        // An update looks the project up by the policy's reference name; if it is missing, a
        // severe entry is logged and nothing else is changed.
        if (isProject) {
            OpenApiProjectNode projectNode = (OpenApiProjectNode) findProjectNode(name);
            if (projectNode == null) {
                wsdlLogger.logSevere("WI_OPENAPI_PROJECT_NOT_FOUND", name);
            } else {
                applyProjectNode(projectNode, openApi, items);
            }
        } else {
            createProject(openApi, name, description, labels, items);
        }
    }

    /**
     * Update virtual directory nodes associated with this project.
     *
     * @param policy OpenAPI policy.
     * @param assertionName The name of the listener policy.
     * @param remotePolicyName The name of the backend policy
     */
    public void updateVirtualDirectories(final OpenApiPolicy policy, final String assertionName, final String remotePolicyName) {
        // The project is looked up directly here without resolveNode; if it is absent, the empty
        // array makes the loop a no-op.
        NamespaceManager nsm = NamespaceManager.getInstance();
        OpenApiProjectNode projectNode = (OpenApiProjectNode) nsm.findProjectNode(policy.getReferenceName(), NodeType.OPENAPI_PROJECT_NODE);
        FSVirtualDirectoryNode[] vdirs = projectNode == null? new FSVirtualDirectoryNode[0] : OpenApiManager.getChildNodes(projectNode);
        // A null ACL policy becomes the empty string, so every directory's ACL setting is
        // overwritten either way.
        String aclPolicyName = Objects.toString(policy.getAclPolicy(), "");
        for (FSVirtualDirectoryNode vdir : vdirs) {
            // Null listener or remote policy names leave the directory's existing settings
            // untouched, but the directory is enabled regardless.
            if (assertionName != null) {
                vdir.setListenerPolicyName(assertionName);
            }
            vdir.setEnabled(true);
            if (remotePolicyName != null) {
                vdir.setRemotePolicyName(remotePolicyName);
                vdir.setUseRemotePolicy(true);
            }
            setVirtualDirectoryPath(vdir, policy);
            vdir.setAclPolicyName(aclPolicyName);
            try {
                nsm.persistNode(resolveNode(vdir));
            } catch (Exception ex) {
                // If saving fails, the same changes are saved again with the directory disabled; a
                // failure of that second save is swallowed.
                wsdlLogger.logWarning("WI_OPENAPI_SAVE_VDIR_FAILED", ex.getMessage(), ex);
                // fall back to disabling object
                vdir.setEnabled(false);
                try {
                    nsm.persistNode(resolveNode(vdir));
                } catch (Exception ign) {
                    // very bad. ignore.
                }
            }
        }
    }

    /**
     * Updates pass true to syncVirtualDirectory, which skips the runtime conflict check and reuses
     * existing response messages; no empty-project warning is given on this path.
     */
    private void applyProjectNode(OpenApiProjectNode projectNode, ParsedSpec openApi, List<OpenApiSource> items) {
        setOpenApiContent(projectNode, items);
        saveNode(projectNode);
        syncVirtualDirectory(openApi, projectNode, true);
    }

    private void createProject(ParsedSpec openApi, final String name, final String description, List<String> labels, List<OpenApiSource> items) {
        OpenApiProjectNode projectNode = null;
        NamespaceManager nsm = NamespaceManager.getInstance();
        try {
            // A creation failure is logged as severe, leaving projectNode null so the method
            // returns without doing anything else.
            projectNode = (OpenApiProjectNode) nsm.createNodeUnique(NodeType.OPENAPI_PROJECT_NODE, name);
        } catch (Exception ex) {
            wsdlLogger.logSevere("WI_CREATE_PROJECT_FAILED", name, ex);
        }
        if (projectNode == null) {
            return;
        }
        // An empty description leaves the node's description unset.
        if (description != null && description.length() > 0) {
            projectNode.setDescription(description);
        }
        try {
            // A label validation failure becomes an IllegalArgumentException, which ends the
            // import before content is set or the node is saved here.
            projectNode.setLabels(labels);
        } catch (ValidationException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }

        // Content is stored and saved before the directory sync, so the project holds the document
        // even if later steps only log failures.
        setOpenApiContent(projectNode, items);
        saveNode(projectNode);
        syncVirtualDirectory(openApi, projectNode, false);
        if (!operationsAdded) {
            // What did we just save, an empty project?
            wsdlLogger.logWarning("WI_NO_OPENAPI_OPERATIONS");
        }
    }

    /**
     * Only the first item that passes schema validation is written to the project. With the
     * single-item list built by applyOpenApiPolicy, an invalid document leaves the stored content
     * unchanged, yet the callers still go on to sync directories and operations.
     */
    private void setOpenApiContent(OpenApiProjectNode projectNode, List<OpenApiSource> openApi) {
        boolean first = true;
        for (OpenApiSource item : openApi) {
            String orig = item.getOriginalText();
            String norm = item.getNormalizedText();
            try {
                OpenApiValidator.validateAgainstSchema(item.getJson());
                if (first) {
                    first = false;
                    projectNode.setOpenApiFileName(item.getFileName());
                    projectNode.setOpenApi(StringUtils.getUtf8Bytes(norm));
                    // Only save original content if it differs from normalized.
                    projectNode.setOrigApi(Objects.equals(norm, orig)? null : StringUtils.getUtf8Bytes(orig));
                }
            } catch (org.everit.json.schema.ValidationException e) {
                // Each nested cause is logged separately so that every schema violation appears;
                // without causes, the top-level exception is logged instead.
                List<org.everit.json.schema.ValidationException> causes = e.getCausingExceptions();
                if (causes.size() > 0) {
                    for (Exception ex : causes) {
                        wsdlLogger.logSevere("WI_INVALID_OPENAPI", ex);
                    }
                } else {
                    wsdlLogger.logSevere("WI_INVALID_OPENAPI", e);
                }
            } catch (Exception e) {
                wsdlLogger.logSevere("WI_INVALID_OPENAPI", e);
            }
        }
    }

    /**
     * Creates (if necessary) and updates the virtual directory.
     */
    private void syncVirtualDirectory(ParsedSpec openApi, OpenApiProjectNode projectNode, boolean update) {
        // The directory takes the policy's reference name, and existing child directories are
        // matched by display name.
        String vdirName = currentPolicy.getReferenceName();
        Map<String, FSVirtualDirectoryNode> remainingVdirs = findVirtualDirectoriesByName(projectNode);
        FSVirtualDirectoryNode vdir = remainingVdirs.get(vdirName);
        if (vdir == null) {
            // A newly created directory is read-only and in proxy mode; if creation fails,
            // configuration and operation sync are skipped but other directories are still removed
            // below.
            vdir = (FSVirtualDirectoryNode) createNode(NodeType.FS_VIRTUAL_DIRECTORY_NODE, vdirName, projectNode);
            if (vdir != null) {
                vdir.setReadOnly(true);
                vdir.setProxyMode(true);
            }
        }
        if (vdir != null) {
            // A CRUD request filter policy is found or created for this directory and linked by
            // reference name.
            RequestFilter rf = RequestFilterFactory.createFilter(RequestFilterFactory.RequestFilterType.CRUD);
            RequestFilter[] rfs = {rf};
            RequestFilterPolicy rfp = RequestManager.getInstance().findOrCreatePolicy(vdir, rfs);
            setVirtualDirectoryPath(vdir, currentPolicy);
            vdir.setRequestFilterPolicy(rfp.getReferenceName());
            // The node is saved with its path and filter policy before operations are built
            // against it, and saved again after syncOperations.
            saveNode(vdir);
            syncOperations(openApi, vdir, update);
            saveNode(vdir);
        }
        // Every other directory under the project is deleted, so after a sync the project has at
        // most this one directory.
        remainingVdirs.remove(vdirName);
        removeNodes(remainingVdirs);
    }

    /**
     * The same policy path is used as both the local and the remote path; an invalid path is
     * logged, and the directory keeps whatever path it had.
     */
    private void setVirtualDirectoryPath(FSVirtualDirectoryNode vdir, OpenApiPolicy policy) {
        String path = policy.getVirtualDirectory();
        try {
            vdir.setPath(path);
            vdir.setRemotePath(path);
        } catch (ValidationException e) {
            wsdlLogger.logWarning("WI_INVALID_URL", path, e);
        }
    }

    /**
     * Creates/updates operations and messages.
     * Sets references on existing messages and operations if updating.
     */
    private void syncOperations(ParsedSpec openApi, FSVirtualDirectoryNode vdir, boolean isUpdate) {
        OpenApiManager manager = OpenApiManager.getInstance();
        // Existing operations by name.
        // We'll delete any remaining operations after the parse
        Map<String, Operation> operations = findOperationsByName(currentPolicy);
        List<String> operationRefNames = new ArrayList<>();
        for (OperationSpec spec : openApi.getOperations()) {
            String name = spec.getName();
            Operation operation = operations.get(name);
            boolean isOperationUpdate = false;
            if (operation == null) {
                // A new operation is registered with the manager at once; if that fails, it is
                // null and the spec is skipped without being recorded.
                operation = newOperation(name, currentPolicy.getReferenceName());
            } else {
                isOperationUpdate = true;
            }
            if (operation == null) {
                continue;
            }

            // Create/remove messages
            Map<String, Message> messagesByName  = getMessagesByName(operation);
            List<String> messageRefs = new ArrayList<>();
            // Fields are applied before createOperation decides whether to keep the operation, so
            // they are also set on operations that end up removed.
            applyOperationFields(spec, operation);
            operations.remove(name);
            // False means no type-0 message was obtained, either because of a runtime conflict or
            // because message creation failed. The operation is then deleted and left out of the
            // policy's list.
            if (createOperation(spec, messageRefs, operation, vdir, isUpdate, isOperationUpdate)) {
                addMessages(spec, messageRefs, messagesByName, operation);
                operationsAdded = true;
                // messages no longer in the document
                for (Message message : messagesByName.values()) {
                    removeMessage(message);
                }

                // The reference order is the method message first, then status-code messages in
                // the order parsed from the document.
                operation.setMessageReferenceNames(messageRefs.toArray(new String[0]));
                saveOperation(operation);
                operationRefNames.add(operation.getReferenceName());
            } else {
                // no messages. delete operation node.
                removeOperation(operation);
            }
        }
        // The policy's operation list is replaced with only the operations kept in this run; if
        // saving it fails, only a warning is logged.
        currentPolicy.setOperationReferenceNames(operationRefNames.toArray(new String[0]));
        try {
            manager.modifyOpenApiPolicy(currentPolicy);
        } catch (ManagerException ex) {
            wsdlLogger.logWarning("WI_OPENAPI_SAVE_OPERATIONS_FAILED", ex.getMessage(), ex);
        }

        // Stale operations are deleted after the policy has been saved with the new list, so the
        // saved policy no longer names them.
        for (Operation o : operations.values()) {
            removeOperation(o);
        }
    }

    /**
     * A null description or summary keeps the operation's existing value on update; path, method,
     * consumes and produces are always overwritten.
     */
    private static void applyOperationFields(final OperationSpec spec, Operation operation) {
        final String desc = spec.getDescription();
        if (desc != null) {
            operation.setDescription(desc);
        }
        String summary = spec.getSummary();
        if (summary != null) {
            operation.setSummary(summary);
        }
        operation.setPath(spec.getPath());
        operation.setMethod(spec.getMethod());
        operation.setConsumes(OpenApiValidator.toBooleanMap(spec.getConsumes()));
        operation.setProduces(OpenApiValidator.toBooleanMap(spec.getProduces()));
    }

    /**
     * Create or update an operation.
     */
    private boolean createOperation(OperationSpec spec, List<String> messageRefs, Operation operation, FSVirtualDirectoryNode vdir, boolean isUpdate, boolean isOperationUpdate) {
        Message message = null;
        String path = spec.getPath();
        String method = spec.getMethod();
        OpenApiOperation runtimeOperation = new OpenApiOperation(path, method);
        boolean skipOperation = false;
        if (path.contains("?")) {
            wsdlLogger.logWarning("WI_OPENAPI_QUERY_IN_PATH", path);
        }
        // a result of 0 means the operation conflicts with an existing one
        if (!isUpdate && (OpenApiOperation.checkConflict(vdir, runtimeOperation) == 0)) {
            skipOperation = true;
            wsdlLogger.logWarning("WI_RUNTIME_OP_CONFLICT", spec.getName());
        }

        if (!skipOperation) {
            // Only an existing operation during an update can reuse its type-0 message; otherwise,
            // or if none is found, a new one is created.
            if (isUpdate && isOperationUpdate) {
                message = getOperationResponseMessage(operation);
            }
            if (message == null) {
                message = newMessage(method, 0, operation);
            }
            if (message != null) {
                messageRefs.add(message.getReferenceName());
            }
        }

        return message != null;
    }

    /**
     * Adds one type-1 message per status code, named by the code such as "200" or "default", and
     * reuses an existing message of the same name. The name is removed from the map even when
     * creation fails, so that old message is never deleted.
     */
    private void addMessages(OperationSpec spec, List<String> messageRefs, Map<String, Message> messages, Operation operation) {
        for (String name : spec.getStatusCodes()) {
            Message message = messages.get(name);
            if (message == null) {
                message = newMessage(name, 1, operation);
            }
            messages.remove(name);
            if (message != null) {
                messageRefs.add(message.getReferenceName());
            }
        }
    }

    /**
     * A failed removal is logged and the loop continues with the remaining directories.
     */
    private void removeNodes(Map<String, FSVirtualDirectoryNode> remainingVdirs) {
        NamespaceManager nsm = NamespaceManager.getInstance();
        for (String key : remainingVdirs.keySet()) {
            FSVirtualDirectoryNode vdir = remainingVdirs.get(key);
            try {
                nsm.removeNodeWithLogging(vdir.getId(), vdir.getType());
            } catch (Exception ex) {
                wsdlLogger.logWarning("WI_REMOVE_NODE_FAILED", vdir.getDisplayName(), ex);
            }
        }
    }

    /**
     * Removal failures, including dependency errors, are logged as warnings and do not stop the
     * sync.
     */
    private void removeOperation(Operation operation)  {
        OpenApiManager manager = OpenApiManager.getInstance();
        try {
            manager.removeOperation(operation.getReferenceName());
        } catch (ManagerException | DependencyException ex) {
            wsdlLogger.logWarning("WI_REMOVE_NODE_FAILED", operation.getDisplayName(), ex);
        }
    }

    /**
     * Same handling as removeOperation: failures are logged as warnings and the caller continues.
     */
    private void removeMessage(Message message)  {
        OpenApiManager manager = OpenApiManager.getInstance();
        try {
            manager.removeMessage(message.getReferenceName());
        } catch (ManagerException | DependencyException ex) {
            wsdlLogger.logWarning("WI_REMOVE_NODE_FAILED", message.getDisplayName(), ex);
        }
    }

    // Resolves the node through the namespace manager; null stays null.
    private static Node resolveNode(Node node) {
        Node resolved = node;
        if (resolved != null) {
            resolved = NamespaceManager.cloneManagedNode(resolved, false);
        }
        return resolved;
    }

    // Resolve project node
    private static Node findProjectNode(final String name) {
        NamespaceManager nsm = NamespaceManager.getInstance();
        // Returns null when no project with that name exists, because resolveNode passes null
        // through.
        return resolveNode(nsm.findProjectNode(name, NodeType.OPENAPI_PROJECT_NODE));
    }

    /**
     * If listing fails partway, the failure is logged and the children gathered so far are
     * returned, possibly none.
     */
    private Node[] getChildNodes(Node parent) {
        List<Node> nodes = new ArrayList<>();
        try {
            NamespaceManager nsm = NamespaceManager.getInstance();
            for (Node child : nsm.getChildNodes(parent)) {
                nodes.add(resolveNode(child));
            }
        } catch (Exception ex) {
            wsdlLogger.logWarning("WI_GET_CHILDREN_FAILED", parent.getDisplayName(), ex);
        }
        return nodes.toArray(new Node[0]);
    }

    /**
     * Returns null without logging when the parent is null or cannot have children. The stored
     * name is made unique among siblings, but the display name is the requested name, which
     * findVirtualDirectoriesByName matches on.
     */
    private Node createNode(final NodeType type, final String name, Node parent) {
        Node node = null;
        if (parent != null && parent.canHaveChildren()) {
            String uniqueName = null;
            NamespaceManager nsm = NamespaceManager.getInstance();
            try {
                uniqueName = nsm.uniqueName(name, parent);
                node = nsm.createNode(uniqueName, type, parent.getId());
            } catch (Exception ex) {
                wsdlLogger.logWarning("WI_CREATE_NODE_FAILED", uniqueName, ex);
            }
            if (node != null) {
                try {
                    node.setDisplayName(name);
                } catch (ValidationException e) {
                    // An invalid display name becomes an IllegalArgumentException and is not
                    // logged like creation failures are.
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
        }

        return (resolveNode(node));
    }

    /**
     * The operation gets the default IdP group for operation nodes and a reference name derived
     * from the policy, and is added to the manager before its other fields are set. Those fields
     * are persisted later through saveOperation.
     */
    private Operation newOperation(final String name, String parentRefName) {
        OpenApiManager manager = OpenApiManager.getInstance();
        Operation operation = new Operation();
        try {
            operation.setIdpGroup(IdpDefaults.getGroupNameForNodeType(NodeType.FS_OPERATION_NODE));
            operation.setReferenceName(buildReferenceName(Operation.class, parentRefName));
            operation.setDisplayName(name);
            operation.setReadOnly(true);
            manager.addOperation(operation);
        } catch (ValidationException | ManagerException ex) {
            operation = null;
            wsdlLogger.logWarning("WI_CREATE_NODE_FAILED", name, ex);
        }

        return operation;
    }

    private Message newMessage(final String name, int messageType, Operation operation) {
        OpenApiManager manager = OpenApiManager.getInstance();
        String refTypeName = operation.getReferenceName();
        Message message = new Message();
        try {
            // The message's reference name is derived from its operation's reference name; any
            // validation or manager failure returns null after logging under the operation's name.
            message.setReferenceName(buildReferenceName(Message.class, refTypeName));
            message.setDisplayName(name);
            message.setReadOnly(true);
            message.setMessageType(messageType);
            manager.addMessage(message);
        } catch (ValidationException | ManagerException ex) {
            message = null;
            wsdlLogger.logWarning("WI_CREATE_NODE_FAILED", operation.getDisplayName(), ex);
        }

        return message;
    }

    /**
     * The hint joins the parent reference name and the class's simple name; for example, parent
     * "petstore" and Operation give "petstore_Operation", which generateNameFrom turns into the
     * final name.
     */
    private static <T extends ManagedObject> String buildReferenceName(Class<T> clazz, String parentRefName) throws ManagerException {
        StringBuilder guidHint = new StringBuilder(parentRefName).append("_").append(clazz.getSimpleName());
        return ManagedObjectSupport.generateNameFrom(clazz, guidHint.toString());
    }

    /**
     * Save failures are logged under the node's display name and never thrown to the caller.
     */
    private void saveNode(final Node node) {
        try {
            NamespaceManager nsm = NamespaceManager.getInstance();
            nsm.persistNode(resolveNode(node));
        } catch (Exception ex) {
            wsdlLogger.logWarning("WI_SAVE_NODE_FAILED", node.getDisplayName(), ex);
        }
    }

    /**
     * Get operation request or response messages.
     *
     * @param operation The operation to return request messages for.
     * @param messageType The message type,
     */
    public Message[] getMessages(Node operation, int messageType) {
        // Keeps only children that are Message instances of node type FS_MESSAGE_NODE with the
        // requested messageType. In this class, type 0 is the per-method message and type 1 the
        // per-status-code message.
        LinkedList<Message> messageList = new LinkedList<>();
        for (Node node : getChildNodes(operation)) {
            if (node instanceof Message) {
                messageList.add((Message) node);
            }
        }
        ListIterator<Message> li = messageList.listIterator();
        while (li.hasNext()) {
            Message msg = li.next();
            if (msg.getType() != NodeType.FS_MESSAGE_NODE || msg.getMessageType() != messageType) {
                li.remove();
            }
        }

        return messageList.toArray(new Message[0]);
    }

    /**
     * If two directories share a display name, the later one replaces the earlier in the map, so
     * only the one kept can be reused or removed by the sync.
     */
    private Map<String, FSVirtualDirectoryNode> findVirtualDirectoriesByName(OpenApiProjectNode projectNode) {
        Map<String, FSVirtualDirectoryNode> map = new HashMap<>();
        for (FSVirtualDirectoryNode vdir : OpenApiManager.getChildNodes(projectNode)) {
            map.put(vdir.getDisplayName(), vdir);
        }
        return map;
    }

    /**
     * Operations of the policy keyed by display name; as with directories, a duplicate name keeps
     * only the last one returned.
     */
    private static Map<String, Operation> findOperationsByName(OpenApiPolicy currentPolicy) {
        Map<String, Operation> operations = new HashMap<>();
        OpenApiManager manager = OpenApiManager.getInstance();
        for (Operation operation : manager.getPolicyOperations(currentPolicy)) {
            operations.put(operation.getDisplayName(), operation);
        }
        return operations;
    }

    /**
     * Returns the first type-0 message found, or null when the operation has none.
     */
    private Message getOperationResponseMessage(Operation operation) {
        OpenApiManager manager = OpenApiManager.getInstance();
        Message[] messages = manager.getOperationMessages(operation);
        Message message = null;
        for (Message msg : messages) {
            if (msg.getMessageType() == 0) {
                message = msg;
                break;
            }
        }
        return message;
    }

    /**
     * Only status-code messages (type 1) are included; the method message is handled separately by
     * createOperation.
     */
    private static Map<String, Message> getMessagesByName(Operation operation) {
        OpenApiManager manager = OpenApiManager.getInstance();
        Message[] messages = manager.getOperationMessages(operation);
        Map<String, Message> map = new HashMap<>();
        for (Message message : messages) {
            if (message.getMessageType() == 1) {
                map.put(message.getDisplayName(), message);
            }
        }
        return map;
    }

    private void saveOperation(Operation operation) {
        OpenApiManager manager = OpenApiManager.getInstance();
        try {
            manager.modifyOperation(operation);
        } catch (ManagerException ex) {
            wsdlLogger.logWarning("WI_SAVE_NODE_FAILED", operation.getDisplayName(), ex);
        }
    }

    /**
     * Immutable holder for one document's file name, its original and normalised texts, and its
     * parsed JSON.
     */
    private static final class OpenApiSource {
        private final String fileName;
        private final String originalText;
        private final String normalizedText;
        private final JSONObject json;

        OpenApiSource(String fileName, String originalText, String normalizedText, JSONObject json) {
            this.fileName = fileName;
            this.originalText = originalText;
            this.normalizedText = normalizedText;
            this.json = json;
        }

        public String getFileName() {
            return fileName;
        }


        public String getOriginalText() {
            return originalText;
        }


        public String getNormalizedText() {
            return normalizedText;
        }


        public JSONObject getJson() {
            return json;
        }
    }

    /**
     * OpenApi document parse object.
     */
    public static final class ParsedSpec {
        private final String normalizedText;
        private final JSONObject json;
        /**
         * Filled once by parseOperations during parse and returned directly by getOperations.
         */
        private final List<OperationSpec> operations = new ArrayList<>();
        private final String originalText;
        /**
         * Top-level consumes and produces lists, lowercased; empty when absent, and null only
         * until parseOperations runs.
         */
        private List<String> consumes;
        private List<String> produces;

        private ParsedSpec(String normalizedText, String originalText, JSONObject json) {
            this.normalizedText = normalizedText;
            this.originalText = originalText;
            this.json = json;
        }

        public String getNormalizedText() {
            return normalizedText;
        }

        public String getOriginalText() {
            return originalText;
        }

        public JSONObject getJson() {
            return json;
        }

        public List<OperationSpec> getOperations() {
            return operations;
        }

        public List<String> getConsumes() {
            return consumes;
        }

        public List<String> getProduces() {
            return produces;
        }

        /**
         * Parse an uploaded OpenAPI JSON or YAML document.
         *
         * @param originalText YAML or JSON document text
         */
        public static ParsedSpec parse(String originalText) throws JSONException, IOException {
            JSONObject json;
            String normalizedText;
            // JSON-looking input is used as both the normalised and the original text; otherwise
            // YAML is converted to JSON bytes and decoded as UTF-8. Parse errors propagate as
            // JSONException or IOException.
            if (JsonUtil.looksLikeJsonString(originalText)) {
                normalizedText = originalText;
                json = new JSONObject(originalText);
            } else {
                normalizedText = StringUtils.newStringUtf8(OpenApiValidator.yamlToJsonBytes(originalText));
                json = new JSONObject(normalizedText);
            }
            ParsedSpec spec = new ParsedSpec(normalizedText, originalText, json);
            spec.parseOperations();
            return spec;
        }

        private void parseOperations() throws JSONException {
            JSONObject paths = getJsonObject(json, PATHS);
            // The top-level lists are read before the paths check, so they are set even when the
            // document has no paths.
            consumes = getStringList(json, CONSUMES);
            produces = getStringList(json, PRODUCES);
            if (paths == null) {
                return;
            }
            // getNames returns null for an empty object, which is treated the same as having no
            // paths.
            String[] pathNames = JSONObject.getNames(paths);
            if (pathNames == null) {
                return;
            }
            for (String pathName : pathNames) {
                // Only keys beginning with "/" are paths, so extension keys such as "x-..." are
                // ignored; non-object path items are skipped as well.
                if (!pathName.startsWith("/")) {
                    continue;
                }
                JSONObject pathItem = getJsonObject(paths, pathName);
                if (pathItem == null) {
                    continue;
                }
                parsePathItem(pathName, pathItem);
            }
        }

        private void parsePathItem(String pathName, JSONObject pathItem) throws JSONException {
            // Only these eight keys become operations; any other key in a path item, such as
            // "parameters", is ignored.
            List<String> methods = Arrays.asList(GET, PUT, POST, DELETE, OPTIONS, HEAD, PATCH, TRACE);
            for (String method : methods) {
                if (pathItem.has(method)) {
                    parseOperation(pathName, pathItem, method);
                }
            }
        }

        private void parseOperation(String pathName, JSONObject pathItem, String method) throws JSONException {
            JSONObject operation = getJsonObject(pathItem, method);
            if (operation == null) {
                return;
            }
            OperationSpec.OperationBuilder builder = new OperationSpec.OperationBuilder();
            String description, summary;
            JSONObject responses = getJsonObject(operation, RESPONSES);
            List<String> statusCodes = new ArrayList<>();
            builder.setPath(pathName);
            builder.setMethod(method);
            Set<String> responseTypes = new HashSet<>();
            Set<String> requestTypes = new HashSet<>();
            if (responses != null) {
                String[] statusCodeNames = JSONObject.getNames(responses);
                if (statusCodeNames != null) {
                    for (String statusCode : statusCodeNames) {
                        // Extension keys are skipped; for example, responses {"200", "404",
                        // "x-foo"} give status codes 200 and 404, in the order getNames returns
                        // them.
                        if (!statusCode.startsWith("x-")) {
                            statusCodes.add(statusCode);
                            JSONObject response = getJsonObject(responses, statusCode);
                            collectContentTypes(response, responseTypes);
                        }
                    }
                }
            }
            builder.setStatusCodes(statusCodes);
            description = getOptionalString(operation, DESCRIPTION);
            builder.setDescription(description);
            summary = getOptionalString(operation, SUMMARY);
            builder.setSummary(summary);

            // Get request content types OpenAPIv3
            JSONObject requestBody = getJsonObject(operation, REQUEST_BODY);
            if (requestBody != null) {
                collectContentTypes(requestBody, requestTypes);
            }

            // OpenAPI v3 content types take priority. When none are found, the operation-level v2
            // "consumes" list is used, lowercased, and an empty list results if that is absent
            // too. The top-level lists are not applied per operation here.
            builder.setConsumes(requestTypes.isEmpty()? getStringList(operation, CONSUMES) : new ArrayList<>(requestTypes));
            builder.setProduces(responseTypes.isEmpty()? getStringList(operation, PRODUCES) : new ArrayList<>(responseTypes));

            operations.add(builder.build());
        }

        /**
         * Adds the keys of the "content" object; a "content" value that is not an object makes
         * getJSONObject throw, and that propagates out of parse.
         */
        private void collectContentTypes(JSONObject obj, Set<String> types) throws JSONException {
            if (obj != null && obj.has(CONTENT)) {
                String[] contentTypes = JSONObject.getNames(obj.getJSONObject(CONTENT));
                if (contentTypes != null) {
                    types.addAll(Arrays.asList(contentTypes));
                }
            }
        }

        /**
         * A missing property or a non-object value both give null, so callers treat them alike.
         */
        private static JSONObject getJsonObject(JSONObject parent, String propName)
                throws JSONException {
            JSONObject val = null;
            if (parent.has(propName)) {
                Object propVal = parent.get(propName);
                if (propVal instanceof JSONObject) {
                    val = (JSONObject)propVal;
                }
            }
            return val;
        }

        /**
         * A missing property gives an empty list, and a non-array value throws; values are
         * lowercased, so "Application/JSON" becomes "application/json".
         */
        private static List<String> getStringList(JSONObject parent, String propName)
                throws JSONException {
            List<String> types = new ArrayList<>();
            if (parent.has(propName)) {
                for (String val : JsonUtil.toStringList(parent.getJSONArray(propName))) {
                    types.add(val.toLowerCase());
                }
            }
            return types;
        }

        /**
         * Returns null when the property is absent, which applyOperationFields reads as "keep the
         * existing value".
         */
        private static String getOptionalString(JSONObject parent, String propName)
                throws JSONException {
            String val = null;
            if (parent.has(propName)) {
                val = parent.getString(propName);
            }
            return val;
        }
    }
}
