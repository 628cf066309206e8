/*
 * Stores and restores the namespace tree of nodes in a preferences repository: root nodes sit
 * directly under the "namespace" node, and each child sits under its parent's record in a
 * "children" node. Loading resets the namespace manager and walks the stored tree depth-first,
 * adding each node to the manager and adjusting it (buffer compression, filter policy, identity
 * group type). It then relinks WSDL projects to their aggregate WSDL libraries. Saving and
 * deleting find a node's repository by recursing up through its parents in the manager, so a node
 * must be bound there first.
 */
package com.ralreza.server.process;

import com.ralreza.server.idp.IdpGroup;
import com.ralreza.server.idp.IdpGroupType;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.http.filter.RequestFilter;
import com.ralreza.server.listener.http.filter.RequestManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.node.BufferHolder;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.JsonProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.NodeTypes;
import com.ralreza.server.process.node.RestProjectNode;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class NamespaceStore {

	private static final String NAMESPACE_NODE = "namespace";

	private static final String CHILDREN_NODE = "children";

	private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

	private NamespaceStore() {

	}

	public static final PreferencesWrapper namespaceRepository() {
		return new PreferencesWrapper(NamespaceStore.class).parentNode().childNode(NAMESPACE_NODE);
	}

	/**
	 * Recurses up to a root. For a chain root R then child C, C's repository is
	 * namespace/R/children; an unbound node's UnboundNodeException becomes a SavingException.
	 */
	static final PreferencesWrapper repositoryFor(Node node) throws SavingException {
		NamespaceManager nm = NamespaceManager.getInstance();
		try {
			Node parent = nm.getParent(node);
			PreferencesWrapper result;
			if(parent == null) {
				result = namespaceRepository();
			} else {
				result = repositoryFor(parent).childNode(parent.getReferenceName()).childNode(CHILDREN_NODE);
			}
			return result;
		} catch(UnboundNodeException ex) {
			throw new SavingException(ex);
		}
	}


	/**
	 * The manager is reset before any node is read. A failure loading one root is logged and
	 * skipped so the remaining roots still load; only a failure to open or list the root names
	 * becomes a LoadingException.
	 */
	public static final NamespaceManager loadNamespace() throws LoadingException {
		NamespaceManager nm = NamespaceManager.getInstance();
		nm.onReset();

		try {

			PreferencesWrapper repo = namespaceRepository();
			String[] names = repo.getChildNames();
			for(String name : names) {
				try {
					loadNode(repo, name, null);
				} catch(Throwable ex) {
					LOGGER.warning("PFS_FAILED_TO_LOAD", name, ex);
				}
			}
		} catch(Throwable ex) {
			throw new LoadingException(ex);
		}
		//let's print the projects loaded
		List<FSProjectNode> projects = nm.getAllProjectNodes();
		StringBuilder infoBuilder = new StringBuilder();
		for(int i = 0; i < projects.size(); i++) {
			if(i != 0) {
				infoBuilder.append(",");
			}
			FSProjectNode node = projects.get(i);
			infoBuilder.append(node.getDisplayName());
			if(node.getType() == NodeType.FS_WSDL_PROJECT_NODE) {
				FSWsdlProjectNode wsdlProject = (FSWsdlProjectNode)node;
				syncAggregateWsdl(wsdlProject, nm);
			}
		}
		LOGGER.info("PFS_LOADED_PROJECTS", infoBuilder.toString());
		return nm;
	}

	/**
	 * A negative aggregate id means the project is unlinked, so nothing happens. Otherwise the
	 * library is looked up by its stored name, and relinking runs only when shouldRelinkAggregate
	 * reports that the stored id and name disagree.
	 */
	public static void syncAggregateWsdl(FSWsdlProjectNode wsdlProject, NamespaceManager nm) {
		Integer aggregatedId = wsdlProject.getAggregateWsdlId();
		if(aggregatedId.intValue() < 0) {
			return;
		}
		boolean aggregatedFound = nm.isAggregateWsdlNode(aggregatedId);
		String wsdlLibraryName = wsdlProject.getWsdlLibraryName();
		Node wsdlNode = nm.getNodeById(aggregatedId);
		FSAggregateWsdlNode wsdlLibrary = (FSAggregateWsdlNode)nm.findProjectNode(wsdlLibraryName, NodeType.FS_AGGREGATE_WSDL_NODE);
		if(shouldRelinkAggregate(wsdlLibraryName, aggregatedFound, wsdlNode)) {
			linkAggregateOperations(wsdlProject, nm, wsdlLibrary);
		}
	}

	/**
	 * Returns true for an empty name whose id is not an aggregate node, or for a non-empty name
	 * whose id is not found. It also returns true for a found node whose display name differs,
	 * e.g. name "Lib" with the id pointing at "Old". Note that && binds tighter than || here.
	 */
	private static boolean shouldRelinkAggregate(String wsdlLibraryName, boolean aggregatedFound, Node wsdlNode) {
		if(StringUtils.isEmpty(wsdlLibraryName) && !aggregatedFound) {
			return true;
		}
		if(!StringUtils.isEmpty(wsdlLibraryName)) {
			return (aggregatedFound && !wsdlLibraryName.equals(wsdlNode.getDisplayName()) || !aggregatedFound);
		}
		return false;
	}

	/**
	 * With no library, the project's id and name revert to defaults and every linked operation's
	 * aggregate op id is reset. Otherwise library operations are indexed by display path, and each
	 * linked project operation takes the id of the library operation with the same path; an
	 * operation with no matching path keeps its old id.
	 */
	public static void linkAggregateOperations(FSWsdlProjectNode wsdl, NamespaceManager nm, FSAggregateWsdlNode wsdlLibrary) {
		Map<String, Integer> libOpMaping;
		if(wsdlLibrary == null) {
			wsdl.setAggregateWsdlId(FSWsdlProjectNode.DEFAULT_ID);
			wsdl.setWsdlLibraryName("");
			libOpMaping = Collections.emptyMap();
		} else {
			libOpMaping = new HashMap<String, Integer>();
			Integer aggregateId = wsdlLibrary.getId();
			wsdl.setAggregateWsdlId(aggregateId);
			try {
				List<FSOperationNode> ops = nm.getOperations(aggregateId);
				for(FSOperationNode op : ops) {
					String opPath = NamespaceManager.getDisplayPath(op);
					Integer opId = op.getId();
					libOpMaping.put(opPath, opId);
				}
			} catch(UnboundNodeException ex) {
				ex.printStackTrace();
			}
		} 
		saveNodeQuietly(wsdl, nm);


		//process the operations of this WSDL
		try {
			List<FSOperationNode> ops = nm.getOperations(wsdl.getId());
			for(FSOperationNode op : ops) {
				Integer aggregatedOpId = op.getAggregateOpId();
				// Operations with a negative aggregate op id are unlinked and are neither changed
				// nor saved.
				if(aggregatedOpId.intValue() >= 0) {
					if(wsdlLibrary == null) {
						op.setAggregateOpId(FSOperationNode.DEFAULT_ID);
					} else {
						String opPath = NamespaceManager.getDisplayPath(op);
						if(libOpMaping.containsKey(opPath)) { 
							op.setAggregateOpId(libOpMaping.get(opPath));
						}
					}
					saveNodeQuietly(op, nm);
				}
			}
		} catch(UnboundNodeException ex) {
			ex.printStackTrace();
		}

	}

	
	/**
	 * Saves only this node, not its children, and prints failures instead of throwing, so one bad
	 * save does not stop relinking.
	 */
	public static void saveNodeQuietly(Node node, NamespaceManager nm) {
		try { 
			nm.saveNode(node, false);
		} catch(SavingException | 
				UnboundNodeException | 
				PolicyNotFoundException | 
				AccessException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The node is added under its parent before it is adjusted, and updateNode runs after the
	 * adjustments. Children are read from referenceName/children and loaded with this node as
	 * parent. A child's LoadingException passes through unchanged, so its message names the
	 * deepest failing node, and the rest of this root's subtree is abandoned. Any other throwable
	 * is wrapped with this node's reference name.
	 */
	private static final void loadNode(PreferencesWrapper parentRepo, String referenceName, Node parent) throws LoadingException {
		try {
			NamespaceManager nm = NamespaceManager.getInstance();
			Node node = (Node)parentRepo.loadManagedObject(referenceName);
			NodeType type = node.getType();
			NamespaceManager.checkLicense(type);
			if(LOGGER.isFinerEnabled()) {
				//predicate check
				LOGGER.finer("PFS_LOADING_NODE", NamespaceManager.getDisplayPath(node));
			}
			nm.addNode(node, parent);
			compressBuffer(node);
			ensureFilterPolicy(node);
			ensureIdpGroupType(node);
			nm.updateNode(node, false, true);
			if(node.canHaveChildren()) {
				PreferencesWrapper repo = parentRepo.childNode(referenceName).childNode(CHILDREN_NODE);
				String[] childrenReferenceNames = repo.getChildNames();
				for(String childReferenceName : childrenReferenceNames) {
					loadNode(repo, childReferenceName, node);
				}
			}
		} catch(LoadingException ex) {
			throw ex;
		} catch(Throwable ex) {
			String message = ResourceBundleWrapper.LOGGING.getString("PFS_FAILED_TO_LOAD", referenceName);
			throw new LoadingException(message, ex);
		}
	}

	
	/**
	 * For JSON or REST projects whose referenced identity group has the wrong type for the project
	 * kind, the project is pointed at a group of the right type and marked to be saved.
	 */
	public static void ensureIdpGroupType(Node node) {
		if(node instanceof JsonProjectNode || node instanceof RestProjectNode) {
			FSProjectNode project = (FSProjectNode)node;
			IdpManager im = IdpManager.getInstance();
			String idpGroupReferenceName = project.getIdpGroup();
			IdpGroup group = im.getIdpGroup(idpGroupReferenceName);
			IdpGroupType groupType = (node instanceof JsonProjectNode ? IdpGroupType.JSON_POLICY : IdpGroupType.REST_POLICY);
			if(group.getType() != groupType) {
				project.setIdpGroup(im.findOrCreateGroup(groupType, group).getReferenceName());
				project.setMarkedToBeSaved(true);
			}
		}
	}
		
	/**
	 * A virtual directory still holding old-style request filters gets a filter policy reference
	 * for them and is marked to be saved.
	 */
	public static void ensureFilterPolicy(Node node) {
		if(node instanceof FSVirtualDirectoryNode) {
			FSVirtualDirectoryNode virtualDirectoryNode = (FSVirtualDirectoryNode)node;
			RequestFilter[] filters = virtualDirectoryNode.getOldRequestFilters();
			if(filters != null) {
				virtualDirectoryNode.setRequestFilterPolicy(RequestManager.getInstance().findOrCreatePolicy(virtualDirectoryNode, filters).getReferenceName());
				virtualDirectoryNode.setMarkedToBeSaved(true);
			}
		}
	}

	private static final void compressBuffer(Node node) {
		// Counts compressions; the node is persisted only when an uncompressed, non-null buffer
		// was compressed.
		int size = 0;
		if(node instanceof BufferHolder) {
			BufferHolder bufferHolder = (BufferHolder)node;
			if(!bufferHolder.isCompressed()) {
				byte[] buffer = bufferHolder.getBuffer();
				if(buffer != null) {
					NodeTypes.compress(bufferHolder);
					size++;
				}
			}
		}
		if(size > 0) {
			persistNode(node);
		}
	}

	/**
	 * A save failure is logged as a warning rather than thrown, so loading continues.
	 */
	private static void persistNode(Node node) {
		try {
			saveNode(node, false);
		} catch(SavingException ex) {
			LOGGER.warning("NM_FAILED_TO_SAVE", ManagedObjectUtil.describeWithName(node), ex);
		}
	}

	/**
	 * The node is written first; when recursive, each child known to the manager is then saved
	 * recursively through saveNode.
	 */
	private static final void saveNodeTree(Node node, boolean recursive) throws SavingException {
		PreferencesWrapper repo = repositoryFor(node);
		repo.putManagedObject(node);
		if(recursive) {
			try {
				Iterator children = NamespaceManager.getInstance().getChildNodes(node).iterator();
				while(children.hasNext()) {
					saveNode((Node)children.next(), true);
				}
			} catch(UnboundNodeException ex) {
				throw new SavingException(ex);
			}
		}
	}


	/**
	 * Leaf nodes are written alone; nodes that can have children go through saveNodeTree, which
	 * writes descendants only when recursive is true.
	 */
	public static final void saveNode(Node node, boolean recursive) throws SavingException {
		if(node.canHaveChildren()) {
			saveNodeTree(node, recursive);			//node and all children
		} else {
			PreferencesWrapper repo = repositoryFor(node);
			repo.putManagedObject(node);			//node only
		}
	}

	/**
	 * A null node is ignored. Any failure, including an unbound node, becomes a DeletingException.
	 */
	public static final void deleteNode(Node node) throws DeletingException {
		if(node != null) {
			try {
				PreferencesWrapper repo = repositoryFor(node).childNode(node.getReferenceName());
				repo.removeNode();
			} catch(Exception ex) {
				throw new DeletingException(ex);
			}
		}
	}
}
