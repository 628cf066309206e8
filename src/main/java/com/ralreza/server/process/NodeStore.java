/*
 * Puts the NamespaceManager singleton behind the ManagedObjectStore interface for nodes, using the
 * decimal form of each node's id as its identifier. Reads hand back copies of the managed nodes.
 * save only updates a node that already exists with the same type and parent. New nodes go through
 * storeNode, which first removes any project node that has the same name and type.
 */
package com.ralreza.server.process;

import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.NodeTypes;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.util.ManagedObjectUtil;

import java.util.List;
import java.util.Objects;

public class NodeStore implements ManagedObjectStore<Node> {
	@Override
	public final Node get(String identifier) {
		Integer id;
		try {
			// A non-numeric identifier is thrown as IllegalStateException, not as a store
			// exception.
			id = new Integer(identifier);
		} catch (NumberFormatException e) {
			throw new IllegalStateException("Invalid node ID: " + identifier, e);
		}
		NamespaceManager namespaceMgr = NamespaceManager.getInstance();
		Node original = namespaceMgr.getNodeById(id);
		// A copy is returned, so changes to it have no effect until save.
		return original == null ? null : NamespaceManager.cloneManagedNode(original, false);
	}

	@Override
	public final void save(Node node) throws ManagerException {
		NamespaceManager nsMgr = NamespaceManager.getInstance();
		// The reference name is parsed outside the try, so a NumberFormatException here is not
		// wrapped in ManagerException.
		Node original = nsMgr.getNodeById(new Integer(node.getReferenceName()));
		try {
			if (original != null && this.isSameTarget(original, node)) {
				nsMgr.updateNode(node, false);
			} else {
				// No matching original, a changed type or a different parent all end up here, and
				// the catch below wraps them in ManagerException.
				throw new IllegalArgumentException(ManagedObjectUtil.describeWithName(node) + " creation not supported");
			}
		} catch (Exception e) {
			throw new ManagerException(e.getMessage(), e);
		}
	}

	/**
	 * Parents are compared with Objects.equals, so two nodes without parents count as the same
	 * target. A node that is not bound anywhere gives false.
	 */
	private boolean isSameTarget(Node one, Node two) {
		if (one.getType() != two.getType()) {
			return false;
		}
		NamespaceManager nsMgr = NamespaceManager.getInstance();
		try {
			Node parentOne = nsMgr.getParent(one);
			Node parentTwo = nsMgr.getParent(two);
			return Objects.equals(parentOne, parentTwo);
		} catch (UnboundNodeException e) {
			return false;
		}
	}

	public final Node findExisting(Node node) {
		NamespaceManager nsMgr = NamespaceManager.getInstance();
		return nsMgr.findProjectNode(node.getDisplayName(), node.getType());
	}

	public final void storeNode(Node parent, Node node) throws Exception {
		NamespaceManager nsMgr = NamespaceManager.getInstance();
		if (node instanceof FSProjectNode) {
			// A project node with the same display name and type is removed first, so the new node
			// takes its place.
			Node oldNode = nsMgr.findProjectNode(node.getDisplayName(), node.getType());
			if (oldNode != null) {
				nsMgr.removeNode(oldNode.getId(), oldNode.getType());
			}
		}
		// The new id comes from the created node, and the filter policy and IdP group type are set
		// up before the node is saved.
		node.setId(nsMgr.createNode(node.getDisplayName(), node.getType(), parent, true).getId());
		NamespaceStore.ensureFilterPolicy(node);
		NamespaceStore.ensureIdpGroupType(node);
		// The save mark is cleared before saveNode is called.
		if (node.isMarkedToBeSaved()) {
			node.setMarkedToBeSaved(false);
		}
		nsMgr.saveNode(node, false);
	}

	@Override
	public final void remove(String identifier) throws ManagerException {
		NamespaceManager nsMgr = NamespaceManager.getInstance();
		Integer id;
		try {
			id = new Integer(identifier);
		} catch (NumberFormatException e) {
			throw new IllegalStateException("Invalid node ID: " + identifier, e);
		}
		Node node = nsMgr.getNodeById(id);
		if (node != null) {
			try {
				nsMgr.removeNode(node.getId(), node.getType());
			} catch (DeletingException | AccessException | UnboundNodeException e) {
				throw new ManagerException(e.getMessage(), e);
			}
		}
	}

	@Override
	public final String[] getNames() {
		NamespaceManager nsMgr = NamespaceManager.getInstance();
		List nodes = nsMgr.getAllProjectNodes();
		int nodeCount = nodes.size();
		String[] identifiers = new String[nodeCount];
		for (int i = 0; i < nodeCount; ++i) {
			FSProjectNode nextNode = (FSProjectNode) nodes.get(i);
			identifiers[i] = nextNode.getReferenceName();
		}
		return identifiers;
	}

	@Override
	public final Node[] getAll() {
		// Always empty; nodes are listed through getNames.
		return new Node[0];
	}

	public static final Node findProjectNode(String refName, Class<? extends FSProjectNode> cls) {
		Integer id = findProjectNodeId(cls, refName);
		return id == null ? null : NamespaceManager.getNodeCopy(id, true);
	}

	/**
	 * Looks up the node type from the class, then finds the node by reference name and type. Null
	 * means there is no such node.
	 */
	public static final Integer findProjectNodeId(Class<? extends FSProjectNode> cls, String refName) {
		NodeType type = NodeTypes.getNodeType(cls);
		FSProjectNode nth = NamespaceManager.getInstance().findProjectNode(refName, type);
		return nth == null ? null : nth.getId();
	}
}
