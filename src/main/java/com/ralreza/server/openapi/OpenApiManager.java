/*
 * Keeps three directories of managed objects (policies, operations and messages) and wires them
 * into project nodes in the namespace. A policy lists operation reference names, and each
 * operation lists message reference names; the lookups resolve those names and drop any that do
 * not resolve. When a policy's project node exists, registering walks policy, then operations,
 * then messages. It caches each operation by id and binds each message into every virtual
 * directory under the node, and unregistering reverses this. advance and refreshAll re-register
 * every policy and then prune whatever no policy with a live project node still reaches. Removal
 * cascades downward: a policy takes its project node and operations with it, and an operation
 * takes its messages.
 */
package com.ralreza.server.openapi;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.process.DeletingException;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSFolderNode;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.OpenApiProjectNode;
import com.ralreza.server.process.openapi.OpenApiImporter;
import com.ralreza.server.process.openapi.OpenApiOperation;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.util.Stage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ManagedOperation(enabled = false)
@ManagedBy(value = { OpenApiPolicy.class, Operation.class, Message.class })
public final class OpenApiManager extends ManagerBase {

	// Lazily created in getInstance, which holds the class lock, so at most one instance is built.
	private static OpenApiManager instance;

	// Only this key is treated as case-insensitive; the operation and message keys are
	// case-sensitive.
	private static final String POLICIES_KEY = "open-api-policies";
	private static final String OPERATIONS_KEY = "operations";
	private static final String MESSAGES_KEY = "messages";

	// Order is policies, operations, messages. getDirectoryNames hands out a clone, so callers
	// cannot rewrite this shared array.
	private static final String[] ALL_KEYS = { POLICIES_KEY, OPERATIONS_KEY, MESSAGES_KEY };

	// Holds only operations of policies whose project node was found at registration time.
	// registerPolicy fills it, unregisterPolicy empties it per policy, and onReset clears it
	// entirely.
	private final Map<Integer, Operation> operationsById = new HashMap<>();

	private OpenApiManager() {
		super("PSC_OPEN_API_NAME", 4);
	}

	@Override
	protected String[] getDirectoryNames() {
		return ALL_KEYS.clone();
	}

	@Override
	public boolean isCaseInsensitive(String key) {
		// Returns false only for the two exact keys. For example, "operations" gives false, while
		// "open-api-policies" or any unknown key gives true.
		return !OPERATIONS_KEY.equals(key) && !MESSAGES_KEY.equals(key);
	}

	@Override
	public boolean isCascadeEnabled(String key) {
		// Both conditions must hold, so the operation and message directories never cascade,
		// whatever the base class allows.
		return super.isCascadeEnabled(key) && isCaseInsensitive(key);
	}

	// Intentionally empty: binding is not done while directories load but later, in refreshAll.
	@Override
	protected void onDirectoryLoading(String key) {
	}

	@Override
	protected void onObjectsLoaded(String key, ManagedObject[] objects) {
	}

	@Override
	public Stage advance() throws Exception {
		// The base stage advance runs first, then every call rebinds and prunes before the base's
		// stage is returned unchanged.
		Stage stage = super.advance();
		refreshAll();
		return stage;
	}

	public void refreshAll() {
		// Re-registering already cached operations overwrites their operationsById entries with
		// the currently stored objects.
		for (OpenApiPolicy policy : getOpenApiPolicies()) {
			registerPolicy(policy, policy.getReferenceName());
		}
		// Pruning runs after registration, against the same policy list, so only unreachable names
		// are deleted.
		removeStaleEntries();
	}

	private void registerPolicy(OpenApiPolicy policy, String referenceName) {
		// A policy whose project node is not found is skipped entirely: none of its operations are
		// cached or bound.
		OpenApiProjectNode node = (OpenApiProjectNode) NamespaceManager.getInstance().findProjectNode(referenceName,
				NodeType.OPENAPI_PROJECT_NODE);
		if (node != null) {
			// The virtual directories are fetched once per policy and reused for every message of
			// every operation.
			FSVirtualDirectoryNode[] vds = getChildNodes(node);
			for (Operation operation : getPolicyOperations(policy)) {
				Message[] messages = getOperationMessages(operation);
				operationsById.put(operation.getId(), operation);
				for (Message message : messages) {
					linkMessage(message, operation, vds);
				}
			}
		}
	}

	private void unregisterPolicy(OpenApiPolicy policy) {
		OpenApiProjectNode node = (OpenApiProjectNode) NamespaceManager.getInstance()
				.findProjectNode(policy.getReferenceName(), NodeType.OPENAPI_PROJECT_NODE);
		if (node != null) {
			FSVirtualDirectoryNode[] vds = getChildNodes(node);
			for (Operation operation : getPolicyOperations(policy)) {
				for (Message message : getOperationMessages(operation)) {
					unlinkMessage(message, operation, vds);
				}
				operationsById.remove(operation.getId());
			}
		}
	}

	// registerResponse sits inside the loop, so it runs once per virtual directory: three
	// directories register the same pair three times, and zero directories register and bind
	// nothing.
	private static void linkMessage(Message message, Operation operation, FSVirtualDirectoryNode[] vds) {
		DocIdentificationManager docIdentMngr = DocIdentificationManager.getInstance();
		for (FSVirtualDirectoryNode node : vds) {
			docIdentMngr.registerResponse(operation, message);
			OpenApiOperation.bind(node, operation, message);
		}
	}

	private static void unlinkMessage(Message message, Operation operation, FSVirtualDirectoryNode[] vds) {
		DocIdentificationManager docIdentMngr = DocIdentificationManager.getInstance();
		for (FSVirtualDirectoryNode node : vds) {
			// These casts require the operation to be an FSFolderNode and the message an
			// FSMessageNode at runtime.
			docIdentMngr.unregisterResponse((FSFolderNode) operation, (FSMessageNode) message);
			OpenApiOperation.unbind(node, operation, message);
		}
	}

	/**
	 * Removes project nodes, operations and messages that are not referenced by
	 * any policy with an existing project node.
	 */
	private void removeStaleEntries() {
		NamespaceManager namespaceMngr = NamespaceManager.getInstance();
		@SuppressWarnings("unchecked")
		List<OpenApiProjectNode> openApiProjectNodes = namespaceMngr.getOpenApiProjectNodes(false);
		// Each set starts with every known name; names reachable from a live policy are then
		// struck out, and the leftovers are deleted.
		Set<String> projectNames = new HashSet<>();
		OpenApiPolicy[] policies = getOpenApiPolicies();
		Set<String> operationNames = new HashSet<>();
		Set<String> messageNames = new HashSet<>();
		// Project nodes are keyed by display name here and matched against policy reference names
		// below.
		openApiProjectNodes.forEach(e -> projectNames.add(e.getDisplayName()));
		Collections.addAll(operationNames, getOperationNames());
		Collections.addAll(messageNames, getMessageNames());
		for (OpenApiPolicy policy : policies) {
			String referenceName = policy.getReferenceName();
			OpenApiProjectNode node = (OpenApiProjectNode) namespaceMngr.findProjectNode(referenceName,
					NodeType.OPENAPI_PROJECT_NODE);
			// A policy without a project node strikes out nothing. For example, with operations
			// {a, b, c} and one live policy listing only a, operations b and c are removed, along
			// with any messages not listed by a.
			if (node != null) {
				Operation[] operations = getPolicyOperations(policy);
				projectNames.remove(referenceName);
				for (Operation operation : operations) {
					Message[] messages = getOperationMessages(operation);
					operationNames.remove(operation.getReferenceName());
					for (Message message : messages) {
						messageNames.remove(message.getReferenceName());
					}
				}
			}
		}
		// Deletion goes projects, then operations, then messages. The first ManagerException or
		// DependencyException ends the whole sweep, and the error is dropped, so any names not yet
		// processed stay in place.
		try {
			for (String name : projectNames) {
				removeOpenApiProjectNode(name);
			}
			for (String name : operationNames) {
				removeOperation(name);
			}
			for (String name : messageNames) {
				removeMessage(name);
			}
		} catch (ManagerException mx) {
			/* no-op */
		} catch (DependencyException de) {
			/* no-op */
		}
	}

	// Returns clones of the node's virtual directories. On any failure the error is logged and the
	// directories collected so far are returned, possibly an empty array.
	public static FSVirtualDirectoryNode[] getChildNodes(OpenApiProjectNode node) {
		List<FSVirtualDirectoryNode> list = new ArrayList<>();
		try {
			List<?> children = NamespaceManager.getInstance().getVirtualDirectories(node.getId());
			for (Object child : children) {
				list.add((FSVirtualDirectoryNode) NamespaceManager.cloneManagedNode((FSVirtualDirectoryNode) child,
						false));
			}
		} catch (Exception e) {
			systemLog.error("WI_GET_CHILDREN_FAILED", node.getDisplayName(), e);
		}
		return list.toArray(new FSVirtualDirectoryNode[0]);
	}

	// Keeps the policy's name order; names with no stored operation are skipped, so the result
	// never holds null and may be shorter than the name list.
	public Operation[] getPolicyOperations(OpenApiPolicy policy) {
		List<Operation> list = new ArrayList<>();
		String[] names = policy.getOperationReferenceNames();
		for (String name : names) {
			Operation operation = getOperation(name);
			if (operation != null)
				list.add(operation);
		}
		return list.toArray(new Operation[0]);
	}

	// Same resolution rule as getPolicyOperations, applied to the operation's message names.
	public Message[] getOperationMessages(Operation operation) {
		List<Message> list = new ArrayList<>();
		String[] names = operation.getMessageReferenceNames();
		for (String name : names) {
			Message message = getMessage(name);
			if (message != null)
				list.add(message);
		}
		return list.toArray(new Message[0]);
	}

	// Returns null for ids never registered, or removed by unregisterPolicy or onReset.
	public Operation getOperationById(Integer id) {
		return operationsById.get(id);
	}

	@Override
	protected void onReset() {
		// Drops every binding as well as the id cache; the next refreshAll rebuilds both from the
		// stored policies.
		OpenApiOperation.clearBindings();
		operationsById.clear();
	}

	@Override
	public Set<ConfigurationParameter<?>> getDependencies() {
		// A LinkedHashSet keeps the parameters in policy, operation, message order.
		Set<ConfigurationParameter<?>> set = new LinkedHashSet<>();
		set.add(new ConfigurationParameter<OpenApiPolicy>(OpenApiPolicy.class, new OpenApiPolicyAdapter()));
		set.add(new ConfigurationParameter<Operation>(Operation.class, new OpenApiOperationStore()));
		set.add(new ConfigurationParameter<Message>(Message.class, new OpenApiMessageStore()));
		return set;
	}

	@ManagedOperation
	public synchronized static OpenApiManager getInstance() {
		if (instance == null)
			instance = new OpenApiManager();
		return instance;
	}

	@ManagedOperation
	public void addOpenApiPolicy(OpenApiPolicy policy) throws ManagerException {
		// The policy is stored first; binding happens only if its project node already exists.
		addObject(POLICIES_KEY, policy);
		registerPolicy(policy, policy.getReferenceName());
	}

	@ManagedOperation
	public void modifyOpenApiPolicy(OpenApiPolicy policy) throws ManagerException {
		String referenceName = policy.getReferenceName();
		// The stored version is unbound before being replaced, so operations dropped from the new
		// version lose their bindings. This requires a policy with this reference name to be
		// stored already.
		unregisterPolicy(getOpenApiPolicy(referenceName));
		modifyObject(POLICIES_KEY, policy);
		// Rebinding uses the name read before the modify; afterwards the importer updates virtual
		// directories from the policy's listener and remote policies.
		registerPolicy(policy, referenceName);
		(new OpenApiImporter()).updateVirtualDirectories(policy, policy.getListenerPolicy(), policy.getRemotePolicy());
	}

	@ManagedOperation
	public void removeOpenApiPolicy(String referenceName) throws ManagerException, DependencyException {
		OpenApiPolicy policy = getOpenApiPolicy(referenceName);
		// The project node is removed even when no policy with this name is stored.
		removeOpenApiProjectNode(referenceName);
		if (policy != null) {
			Operation[] operations = getPolicyOperations(policy);
			// The operation list is captured and then cleared in the stored policy before the
			// operations are removed, so the policy no longer names them while they go.
			policy.setOperationReferenceNames(new String[0]);
			modifyObjectQuietly(POLICIES_KEY, policy);
			for (Operation operation : operations) {
				removeOperation(operation.getReferenceName());
			}
		}
		// Runs whether or not the policy existed.
		removeObject(POLICIES_KEY, referenceName);
	}

	// A missing node is a no-op. The namespace's deletion, access and unbound-node exceptions are
	// rethrown as ManagerException with the cause kept.
	private void removeOpenApiProjectNode(String referenceName) throws ManagerException {
		NamespaceManager namespaceMngr = NamespaceManager.getInstance();
		OpenApiProjectNode removeNode = (OpenApiProjectNode) namespaceMngr.findProjectNode(referenceName,
				NodeType.OPENAPI_PROJECT_NODE);
		if (removeNode != null) {
			Integer nodeId = removeNode.getId();
			try {
				namespaceMngr.removeNodeWithLogging(nodeId, NodeType.OPENAPI_PROJECT_NODE);
			} catch (DeletingException | AccessException | UnboundNodeException e) {
				throw new ManagerException(e.getMessage(), e);
			}
		}
	}

	@ManagedOperation
	public OpenApiPolicy getOpenApiPolicy(String referenceName) {
		return (OpenApiPolicy) getObject(POLICIES_KEY, referenceName);
	}

	@ManagedOperation
	public OpenApiPolicy[] getOpenApiPolicies() {
		return listObjects(POLICIES_KEY, false, new OpenApiPolicy[0]);
	}

	@ManagedOperation
	public String[] getOpenApiPolicyNames() {
		return listNames(POLICIES_KEY, false);
	}

	@ManagedOperation
	public synchronized Operation getOperation(String referenceName) {
		return (Operation) getObject(OPERATIONS_KEY, referenceName);
	}

	@ManagedOperation
	public synchronized Operation[] getOperations() {
		return listObjects(OPERATIONS_KEY, false, new Operation[0]);
	}

	@ManagedOperation
	public synchronized String[] getOperationNames() {
		return listNames(OPERATIONS_KEY, false);
	}

	@ManagedOperation
	public synchronized void addOperation(Operation operation) throws ManagerException {
		addObject(OPERATIONS_KEY, operation);
	}

	@ManagedOperation
	public synchronized void modifyOperation(Operation operation) throws ManagerException {
		// The quiet modify is followed by an explicit MODIFY event fired through DependencyManager
		// for this operation.
		modifyObjectQuietly(OPERATIONS_KEY, operation);
		DependencyManager.getInstance().fireEvent(operation, ManagedObjectEventType.MODIFY);
	}

	@ManagedOperation
	public synchronized void removeOperation(String referenceName) throws ManagerException, DependencyException {
		Operation operation = getOperation(referenceName);
		if (operation != null) {
			Message[] messages = getOperationMessages(operation);
			// Same pattern as policy removal: the message list is captured, then cleared and
			// saved, before each message is removed.
			operation.setMessageReferenceNames(new String[0]);
			modifyObjectQuietly(OPERATIONS_KEY, operation);
			for (Message message : messages) {
				removeMessage(message.getReferenceName());
			}
		}
		// Runs even when no operation with this name is stored.
		removeObject(OPERATIONS_KEY, referenceName);
	}

	@ManagedOperation
	public synchronized Message getMessage(String referenceName) {
		return (Message) getObject(MESSAGES_KEY, referenceName);
	}

	@ManagedOperation
	public synchronized Message[] getMessages() {
		return listObjects(MESSAGES_KEY, false, new Message[0]);
	}

	@ManagedOperation
	public synchronized String[] getMessageNames() {
		return listNames(MESSAGES_KEY, false);
	}

	@ManagedOperation
	public synchronized void addMessage(Message message) throws ManagerException {
		addObject(MESSAGES_KEY, message);
	}

	@ManagedOperation
	public synchronized void modifyMessage(Message message) throws ManagerException {
		modifyObjectQuietly(MESSAGES_KEY, message);
		DependencyManager.getInstance().fireEvent(message, ManagedObjectEventType.MODIFY);
	}

	@ManagedOperation
	public synchronized void removeMessage(String referenceName) throws ManagerException, DependencyException {
		// Messages own nothing further, so removal is a single directory delete with no unbinding
		// here.
		removeObject(MESSAGES_KEY, referenceName);
	}

}
