/*
 * Lists the project nodes of one type, grouped by label for display, after optionally deleting or
 * copying the selected ones. execute runs the operation, then stores search cookies through the
 * form and calls populateForm. populateForm builds one row per node with its ports, plus a sorted
 * list, the label union, the comma-joined names and a label-to-policies map limited to search
 * matches. getNodeType is static and is also called by the other two actions.
 */
package com.ralreza.web.actions;

import com.ralreza.server.idp.IdpGroup;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.BaseListForm;
import com.ralreza.web.forms.XmlPolicyListForm;
import com.ralreza.web.forms.XmlPolicyListForm.Port;
import com.ralreza.web.forms.XmlPolicyListForm.XmlPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class XmlPolicyListAction extends Action {
	private static final TypedLogger AUDIT_LOG =
			LoggingManager.getInstance().getAuditLogger();

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		XmlPolicyListForm f = (XmlPolicyListForm) form;
		NamespaceManager namespaceMgr = NamespaceManager.getInstance();
		NodeType nodeType = getNodeType(request);
		// Cookie names come from the enum name, so each node type keeps its own search and scope,
		// for example FS_PROJECT_NODE_SEARCH.
		String searchCookie = nodeType.name() + "_SEARCH";
		String labelCookie = nodeType.name() + "_SCOPE";
		String op = mapping.getParameter();
		if ("delete".equals(op)) {
			delete(f, errors, nodeType);
		} else if ("copy".equals(op)) {
			copyContentPolicies(f.getSelected(), errors);
		}
		// Runs before populateForm, which reads the search text and search scope from the form.
		f.setSearchCookies(request, response, searchCookie, labelCookie);
		populateForm(f, request, namespaceMgr, nodeType);
		return WebUtils.findForward(request, mapping, null);
	}

	private void populateForm(XmlPolicyListForm f, HttpServletRequest request,
			NamespaceManager namespaceMgr, NodeType nodeType) {
		List projectNodes = namespaceMgr.getFSProjectNodes(false, nodeType);
		List<XmlPolicy> list = new ArrayList<XmlPolicy>(projectNodes.size());
		IdpManager idpManager = IdpManager.getInstance();

		StringBuilder names = new StringBuilder();
		boolean hasProjectsWithoutLabels = false;

		// A TreeSet gives a sorted label union without duplicates; labels {b,a} and {a} produce
		// "a,b".
		Set<String> tagSet = new TreeSet<String>();

		final String search = f.getSearch();

		// Unlabelled policies are grouped under this localized message text, which is also added
		// to the label tags.
		String noLabelsKey = WebUtils.lookupMessage("noLabels");

		Map<String, List<XmlPolicy>> displayMap =
				new HashMap<String, List<XmlPolicy>>();
		// An exception inside the loop stops processing the remaining nodes; rows already added
		// are kept and the trace is printed.
		try {
			for (int i = 0; i < projectNodes.size(); ++i) {
				FSProjectNode projectNode = (FSProjectNode) projectNodes.get(i);
				XmlPolicy item = new XmlPolicy();
				Integer pId = projectNode.getId();
				item.setNodeId(pId);
				String name = projectNode.getDisplayName();
				item.setName(name);

				List<String> tags = projectNode.getLabels();
				// A node counts as labelled only when StringUtils.hasNonEmptyFirst accepts its
				// list; otherwise it joins the no-labels group.
				if (StringUtils.hasNonEmptyFirst(tags)) {
					tagSet.addAll(tags);
					item.setLabels(StringUtils.join(tags,","));
				} else {
					hasProjectsWithoutLabels = true;
				}

				item.setDescription(projectNode.getDescription());

				item.setPortList(populatePortList(pId, namespaceMgr));
				item.setSerializedDescriptor(projectNode
						.getSerializedDescriptor());
				item.setDateModified(ManagedObjectUtil.getModifiedDate(projectNode));
				// A failure to look up or wrap the IDP group is logged, and the row is still added
				// without it.
				try {
					IdpGroup group = idpManager.getIdpGroup(projectNode
							.getIdpGroup());
					if (AUDIT_LOG.isFinerEnabled()) {
						AUDIT_LOG.finer("projectNode.getId()="+projectNode.getId());
					}
					item.setUiIdpGroup(UiManagedObjectFactory
							.createUiManagedObject(group));
				} catch (Exception e) {
					AUDIT_LOG.error("Could not set UI IDP Group on WSDL policy", e);
				}
				list.add(item);

				// Names of all nodes, not just search matches, are joined with commas, with none
				// after the last.
				names.append(name).append((i < (projectNodes.size() - 1)) ? ","
						: "");
				// Only nodes matching the search enter displayMap; a node with several labels
				// appears under each of them.
				if(ManagedObjectUtil.matchesFilter(search, projectNode)) {
					if (!StringUtils.hasNonEmptyFirst(tags)) {
						addLabel(noLabelsKey, item, displayMap);
					} else {
						for (String label : tags) {
							addLabel(label, item, displayMap);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		WebUtils.sortByProperty(list, XmlPolicy.class, "name", true);

		f.setNodeType(nodeType.getId());
		f.setList(list);

		String lbls = "";
		if (!tagSet.isEmpty()) {
			lbls = StringUtils.join(tagSet,",");
		}

		// The no-labels text is appended last. Tags {a,b} plus one unlabelled node give "a,b,"
		// followed by that text.
		if (hasProjectsWithoutLabels) {
			if(lbls.isEmpty()) {
				lbls = noLabelsKey;
			} else {
				lbls = lbls + "," + noLabelsKey;
			}
		}
		f.setLabelTags(lbls);

		f.setNameTags(names.toString());
		// Groups follow the user's search scope when it is set, otherwise every label. The comma
		// order of that list becomes the display order.
		f.setDisplayListMap(createDisplayListMap(
				((f.getSearchScope().isEmpty() ? lbls
						: f.getSearchScope())).split(","), displayMap));
		WebUtils.populateExpandedRowIds(f, request);
	}

	/**
	 * The LinkedHashMap keeps the input label order. Labels with no matching policies, and
	 * repeated labels, are skipped, and each group is sorted by name.
	 */
	private Map<String, List<XmlPolicy>> createDisplayListMap(String[] labels,
			Map<String, List<XmlPolicy>> policyMap) {
		Map<String, List<XmlPolicy>> displayListMap = new LinkedHashMap<String, List<XmlPolicy>>();
		for (String label : labels) {
			List<XmlPolicy> policies = policyMap.get(label);
			if ((policies != null) && (displayListMap.get(label) == null)) {
				WebUtils.sortByProperty(policies, XmlPolicy.class, "name", true);
				displayListMap.put(label, policies);
			}
		}
		return displayListMap;
	}

	/**
	 * An UnboundNodeException or PolicyNotFoundException for any port is logged and yields an
	 * empty port list for the whole policy.
	 */
	private List<XmlPolicyListForm.Port> populatePortList(Integer nId, NamespaceManager namespaceMgr) {
		try {
			CommunicationManager commMgr = CommunicationManager.getInstance();
			PortInfo[] ports = namespaceMgr.getWsdlArray(nId);
			List<Port> portList = new ArrayList<Port>(ports.length);
			for (PortInfo port : ports) {
				Port p = new Port();
				p.setNodeId(port.getNodeId());
				p.setName(port.getPortName());
				p.setEnabled(port.isEnabled());
				p.setVirtualUri(port.getVirtualUri());
				p.setRemoteUri(port.getRemoteUri());
				p.setListenerProtocol(port.getListenerProtocol());
				p.setRemoteProtocol(port.getRemoteProtocol());
				p.setEnabledNotActive(port.isEnabledNotActive());
				FSVirtualDirectoryNode childNode = (FSVirtualDirectoryNode) namespaceMgr
						.getNodeById(port.getNodeId());
				p.setPortAcl(childNode.getAclPolicyName());
				p.setRemotePolicy(childNode.getRemotePolicyName());
				p.setVirtualHost(childNode.getVirtualHost());
				p.setHostHeader(childNode.getHostHeader());

				String listenerName = childNode.getListenerPolicyName();
				p.setListenerPolicy(listenerName);
				// The listener ACL is only filled when a listener policy is named and supports
				// ACLs. A named policy that does not exist raises PolicyNotFoundException, caught
				// below.
				if (!StringUtils.isEmpty(listenerName)) {
					AbstractListenerPolicy lp = commMgr.requirePolicyOfType(listenerName, AbstractListenerPolicy.class);
					if (lp.isAclSupported()) {
						p.setListenerAcl(lp.getAclPolicyName());
					}
				}

				portList.add(p);
			}
			return portList;
		} catch (UnboundNodeException ex) {
			AUDIT_LOG.error("exception while getting port nodes", ex);
		} catch (PolicyNotFoundException pnfe) {
			AUDIT_LOG.error("exception while getting listener policy", pnfe);
		}
		return new ArrayList<Port>(0);
	}

	/**
	 * Each selected id is removed as the given node type. Failures are recorded and the loop
	 * continues.
	 */
	public static void delete(BaseListForm<?> f, ActionErrors errors, NodeType nodeType) {
		NamespaceManager namespaceMgr = NamespaceManager.getInstance();
		for (int i = 0; i < f.getSelected().length; ++i) {
			String id = f.getSelected()[i];
			try {
				namespaceMgr.removeNodeWithLogging(new Integer(id),
						nodeType);
			} catch (Exception e) {
				WebUtils.addError(errors, e);
			}
		}
	}

	/**
	 * An empty or missing parameter, or any type id outside the five project types, gives
	 * FS_PROJECT_NODE. A non-numeric value throws NumberFormatException from parseInt.
	 */
	public static final NodeType getNodeType(HttpServletRequest req) {
		String t = req.getParameter("nodeType");
		NodeType nodeType;
		if (StringUtils.isEmpty(t)) {
			nodeType = NodeType.FS_PROJECT_NODE;
		} else {
			nodeType = NodeType.getById(Integer.parseInt(t));
			switch (nodeType) {
			case FS_PROJECT_NODE:
			case JSON_PROJECT_NODE:
			case REST_PROJECT_NODE:
			case HTML_PROJECT_NODE:
			case OPENAPI_PROJECT_NODE:
				break;
			default:
				nodeType = NodeType.FS_PROJECT_NODE;
			}
		}
		return nodeType;
	}

	/**
	 * Appends the item to the label's list, creating the list on first use.
	 */
	private void addLabel(String label, XmlPolicy item, Map<String, List<XmlPolicy>> displayMap) {
		List<XmlPolicy> items = displayMap.get(label);
		if (items == null) {
			items = new ArrayList<XmlPolicy>();
			items.add(item);
		} else {
			items.add(item);
		}
		displayMap.put(label, items);
	}

	/**
	 * Each id is copied independently; a failure records an error and the next id is still tried.
	 */
	public static void copyContentPolicies(String[] ids, ActionErrors errors) {
		NamespaceManager mgr = NamespaceManager.getInstance();

		for (String id : ids) {
			try {
				FSProjectNode cp = 
						(FSProjectNode) mgr.getNodeById(Integer.valueOf(Integer.parseInt(id)));
				mgr.copyProjectNode(cp);
			}
			catch (Exception e) {
				WebUtils.addError(errors, e);
			}
		}
	}
}
