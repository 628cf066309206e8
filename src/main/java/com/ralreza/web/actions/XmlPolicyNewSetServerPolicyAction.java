/*
 * Struts action that either prepares the form for attaching listener and remote policies to a port
 * node of an XML or JSON policy, or saves those choices onto the node. execute reads the policy
 * and port IDs from request attributes, then branches on the mapping parameter: "new" only runs
 * populateForm, while anything else runs savePort and refills the form only if errors were
 * collected. savePort edits a copy of the port node and persists it only when no error was
 * recorded. If errors occur, it removes policies it newly created so the user can retry.
 * createListenerPolicy reports failures into the shared ActionErrors instead of throwing.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.XmlPolicyNewSetServerPolicyForm;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;
import com.ralreza.web.tapestry.TapestryUtil;

import java.net.UnknownHostException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class XmlPolicyNewSetServerPolicyAction extends Action {
	private static final TypedLogger AUDIT_LOG = LoggingManager.getInstance().getAuditLogger();

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm f, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		ActionErrors errors = WebUtils.getOrCreateErrors(req);
		XmlPolicyNewSetServerPolicyForm form = (XmlPolicyNewSetServerPolicyForm) f;
		// Menu access to network policies is checked here for the page, and the same check gates
		// policy creation in savePort and the default remote radio in populateForm.
		form.setHasAccess( AccessSessionUtil.hasMenuAccess(MenuManager.getInstance().getMenu(MenuId.NETWORK_POLICIES)) );

		// This is the ID of the XML policy
		Object attr = req.getAttribute("xmlPolicyID");
		// The form value is replaced only when the attribute is an Integer; otherwise the form
		// keeps whatever ID it already holds.
		if (attr instanceof Integer) {
			form.setXmlPolicyID( (Integer) attr );
		} 
		// Need port's id
		attr = req.getAttribute("portNodeID");
		if (attr instanceof Integer) {
			form.setPortNodeID( (Integer) attr );
		} 
		
		NodeType nodeType = XmlPolicyListAction.getNodeType(req);

		// Writing "new".equals keeps a null mapping parameter from throwing; a null parameter
		// falls through to the save branch.
		if ("new".equals(mapping.getParameter())) {
			populateForm(form, nodeType);
		} else {
			savePort(form, errors, nodeType);
			// The form is refilled only on failure, so dropdowns and defaults are present when the
			// page is shown again with its errors.
			if ( !errors.isEmpty()) {
				populateForm(form, nodeType);
			}
		}
		return WebUtils.findForward(req, mapping, errors);
	}
	
	private void savePort(XmlPolicyNewSetServerPolicyForm form, ActionErrors errors, NodeType nodeType) {
		CommunicationManager comm = CommunicationManager.getInstance();

		// Port node id
		Integer portId = form.getPortNodeID();
		AUDIT_LOG.finest("port node to modify " + portId);
		// The node is a copy, so none of the changes below take effect until persistNode. The
		// original policy names are captured first so the rollback can tell newly created policies
		// from ones the node already had.
		FSVirtualDirectoryNode node = (FSVirtualDirectoryNode) NamespaceManager.getNodeCopy(portId, false);
		final String originalListenerPolicyName = node.getListenerPolicyName();
		final String originalRemotePolicyName = node.getRemotePolicyName();
		try {
				MenuManager mm = MenuManager.getInstance();
				// Without access the listener policy stays as it was, and the added error also
				// prevents the node from being persisted.
				if (AccessSessionUtil.hasMenuAccess(mm.getMenu(MenuId.NETWORK_POLICIES))) {
					// Create a new listener policy or use an existing one
					if (form.isNewListenerPolicy()) {
						AUDIT_LOG.finest("going to create new listener policy");
						// createListenerPolicy sets the node's listener name only after the policy
						// was added successfully.
						createListenerPolicy(errors, comm, node, form.getListenerPolicyName(), form.getListenerHost(), form.getListenerPort(), form.isUseDeviceIp());
					} else {
						// Using existing server policy for port
						String name = form.getExistingListenerPolicyName();
						AUDIT_LOG.finest("setting listener policy to existing one: " + name);
						node.setListenerPolicyName(name);
					}

					if (nodeType.equals(NodeType.JSON_PROJECT_NODE)) {
						node.setErrorTemplateName("JSON Template");
					}
				} else {
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("newWsdlPolicy.noAccessListener"));
				}
				
				// A path validation failure is recorded against its field, but processing
				// continues so every error is reported in one pass.
				try {
					node.setPath(form.getVirtualDirectoryPath());
				} catch (ValidationException e) {
					errors.add("virtualDirectoryPath", new ActionMessage("common.msg", e.getMessage()));
				}
				
				node.setRemotePath(form.getVirtualDirectoryPath());
				
				// newRemotePolicy is a three-way string: "true" creates a policy, "false" reuses
				// an existing one, and any other value, such as the "none" set by populateForm,
				// turns remote use and proxy mode off.
				switch (form.getNewRemotePolicy()) {
					case "true":
						
						// Create a new remote policy
						if (AccessSessionUtil.hasMenuAccess(mm.getMenu(MenuId.NETWORK_POLICIES))) {
							String remotePolicyName;
							AUDIT_LOG.finest("creating new remote policy");
							try {
								remotePolicyName = form.getRemotePolicyName();
								// If creation throws, the error is recorded and the node's remote
								// policy name is left untouched, so the rollback below finds no
								// new name to delete.
								comm.createRemotePolicy(remotePolicyName, "http:/", form.getRemoteIP(), form.getRemotePort());
								node.setRemotePolicyName(remotePolicyName);
								node.setUseRemotePolicy(true);
								node.setProxyMode(true);
							} catch (Exception ex) {
								WebUtils.addError(errors, ex);
							}
						} else {
							errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("newWsdlPolicy.noAccessRemote"));
						}
						break;
					case "false":
						// Using existing server policy
						String remotePolicyName = form.getExistingRemotePolicyName();
						AUDIT_LOG.finest("setting remote policy to existing one: " + remotePolicyName);
						node.setRemotePolicyName(remotePolicyName);
						node.setUseRemotePolicy(true);
						node.setProxyMode(true);
						break;
					default:
						// No new remote policy
						node.setUseRemotePolicy(false);
						node.setProxyMode(false);
				}

				node.setEnabled(true);

			// The node is saved only if every step above succeeded.
			if (errors.isEmpty()) {
				// Save the node
				NamespaceManager.getInstance().persistNode(node);
				AUDIT_LOG.finest("updated port node");
			}
		} catch (Exception e) {
			AUDIT_LOG.severe("Exception occurred trying to save server policy information for port", e);
			WebUtils.addError(errors, e);
			// After an unexpected exception the node is disabled and saved on a best-effort basis;
			// a second failure is ignored.
			node.setEnabled(false);
			try {
				NamespaceManager.getInstance().persistNode(node);
			} catch (Exception ex) {
				// Doin best here...
			}
		}

		if (!errors.isEmpty()) {
			// Something didn't work out on saving the info
			// User is informed of errors, he can fix them and try again without redoing everything
			// Delete the server policies created
			
			String listenerPolicyName = node.getListenerPolicyName();
			String remotePolicyName = node.getRemotePolicyName();
			
			// The node is read again, so only a name that actually got set and differs from the
			// original is removed. For example, with original "A" and new policy "B" set, "B" is
			// deleted. If creation failed, the name is still "A", so nothing is deleted and an
			// existing policy is never removed.
			if ( form.isNewListenerPolicy() && !StringUtils.isEmpty(listenerPolicyName) && !listenerPolicyName.equals(originalListenerPolicyName)) {
				try {
					comm.removeNetworkPolicy(listenerPolicyName);
				} catch (Exception e) {
					// Don't care
					AUDIT_LOG.severe("Exception removing server policy ", e);
				}					
			}

			// The same rule applies to the remote policy: it is removed only when this request
			// chose "true" and the node now holds a name it did not have before.
			if (form.getNewRemotePolicy().equals("true") && !StringUtils.isEmpty(remotePolicyName) && !remotePolicyName.equals(originalRemotePolicyName)) {
				try {
					comm.removeNetworkPolicy(remotePolicyName);
				} catch (Exception e) {
					// Don't care
					AUDIT_LOG.severe("Exception removing server policy ", e);
				}					
			}
		}
		NamespaceManager.getNodeCopy(portId, false);

	}

	/**
	 * Parse, host and other failures go to different error keys. A non-numeric port string raises
	 * NumberFormatException, which becomes a "listenerPort" field error. An unresolvable host
	 * becomes a "listenerHost" error. Anything else becomes a general error.
	 */
	static void createListenerPolicy( ActionErrors errors, CommunicationManager comm, FSVirtualDirectoryNode node, String listenerPolicyName, 
			String listenerHost, String listenerPort, boolean useDeviceIp) {
		try {
			comm.enableAndAdd( new HttpListenerPolicy.Builder(listenerPolicyName)
					.autoRemove(true)
					.listenerHost(listenerHost)
					.useDeviceIp(useDeviceIp)
					.listenerPort( Integer.parseInt(listenerPort))
					.errorTemplateName("Default Template")
					.build());
			node.setListenerPolicyName(listenerPolicyName);
		} catch (UnknownHostException e) {
			errors.add("listenerHost", new ActionMessage("common.msg", e.getMessage()));
		} catch (NumberFormatException e) {
			errors.add("listenerPort",new ActionMessage("common.error.port"));
		} catch (Exception e) {
			WebUtils.addError(errors, e);
		}
	}

	/**
	 * Depends on execute having set both node IDs on the form; the two nodes are cast to the
	 * project and virtual-directory types.
	 */
	private void populateForm(XmlPolicyNewSetServerPolicyForm form, NodeType nodeType) {
		CommunicationManager comm = CommunicationManager.getInstance();
		NamespaceManager nm = NamespaceManager.getInstance();

		FSProjectNode pNode = (FSProjectNode) nm.getNodeById(form.getXmlPolicyID(), false);
		FSVirtualDirectoryNode portNode = (FSVirtualDirectoryNode) nm.getNodeById(form.getPortNodeID(), false);
		
		form.setPort(portNode.getDisplayName());

		// Create listener policy dropdown
		form.setListenerPolicyDropdown( TapestryUtil.getUiListenerPolicies() );
		
		// Create listener policy name
		String projectName = pNode.getDisplayName();
		// The listener name is built from the project's display name; the remote name below uses
		// the same call with true.
		String lisName = comm.generateUniqueName(false, projectName);
		form.setListenerPolicyName(lisName);
		
		// Get a new HTTP server policy object
		HttpListenerPolicy sp = new HttpListenerPolicy();
		// The host, device-IP flag and port defaults come from a freshly constructed
		// HttpListenerPolicy rather than from any existing policy.
		form.setListenerHost(sp.getListenerIp());
		form.setUseDeviceIp(sp.isUseDeviceIp());
		form.setListenerPort(sp.getListenerPortStr());
		
		// Get virtual directory path
		form.setVirtualDirectoryPath(portNode.getPath());

		// Add dropdown
		List remotePolicies = TapestryUtil.getUiRemotePolicies();
		form.setRemotePolicyDropdown(remotePolicies);
		// Just default radios
		int s = remotePolicies.size();
		// Default radio choice: with existing remote policies, reuse one ("false"); with none,
		// create one ("true") if the user has access, otherwise "none", which savePort treats as
		// no remote policy.
		if (s > 0) {
			form.setNewRemotePolicy("false");
		} else {
			// The user can create network policies
			if (AccessSessionUtil.hasMenuAccess(MenuManager.getInstance().getMenu(MenuId.NETWORK_POLICIES))) {
				form.setNewRemotePolicy("true");
			} else {
				form.setNewRemotePolicy("none");
			}
		}
		form.setRemotePolicyName( comm.generateUniqueName(true, projectName) );
		HttpRemotePolicy remotePolicy = new HttpRemotePolicy();
		// The IP and port defaults come from a new HttpRemotePolicy, in the same way as the
		// listener defaults above.
		form.setRemoteIP( remotePolicy.getRemoteServerIp() );
		form.setRemotePort( remotePolicy.getRemoteServerPortStr() );
		
		// Node type: XML or JSON
		form.setNodeType(Integer.toString(nodeType.getId()));
	}
}
