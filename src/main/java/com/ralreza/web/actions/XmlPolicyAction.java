/*
 * Drives the edit page for one project node and the ports beneath it. Each request first runs the
 * operation named by the Struts mapping parameter, then reloads the form from the stored node, so
 * the page shows persisted state rather than submitted values. "newPort" creates a default virtual
 * directory under the project and, on success, forwards at once with its id in the "portNodeID"
 * request attribute, skipping that reload. "save" validates form fields onto a copy of the node
 * and persists it only when no error was recorded. "enablePorts" and "deletePorts" act on the ids
 * in the form's selected array. Errors and messages collect in the request-scoped objects fetched
 * at the start.
 */
package com.ralreza.web.actions;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.security.access.ArchiveAccess;
import com.ralreza.server.waf.WafManager;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.XmlPolicyForm;
import com.ralreza.web.forms.XmlPolicyForm.Port;

import java.util.ArrayList;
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

public final class XmlPolicyAction extends Action {
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		XmlPolicyForm f = (XmlPolicyForm) form;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		ActionMessages messages = WebUtils.getOrCreateMessages(request);
		String op = mapping.getParameter();
		// XmlPolicyListAction.getNodeType reads the "nodeType" request parameter and falls back to
		// FS_PROJECT_NODE. The type scopes the save-time name uniqueness check and is written back
		// to the form at the end.
		NodeType nodeType = XmlPolicyListAction.getNodeType(request);
		if ("newPort".equals(op)) {
			Node n = create(f, errors);
			// When creation failed, n is null and an error is recorded, so control falls through
			// to populateForm and the edit page is shown again with the error.
			if (errors.isEmpty()) {
				request.setAttribute("portNodeID", n.getId());
				return WebUtils.findForward(request, mapping, errors);
			}
		} else if ("save".equals(op)) {
			save(f, errors, messages, nodeType);
		} else if ("enablePorts".equals(op)) {
			enablePorts(true, f, errors);
		} else if ("disablePorts".equals(op)) {
			enablePorts(false, f, errors);
		} else if ("deletePorts".equals(op)) {
			deletePorts(f, errors);
		}
		// Runs after every operation except a successful newPort, including a save that failed
		// validation. In that case the fields the user submitted are replaced by the stored node's
		// values.
		populateForm(f, request);
		f.setNodeType(Integer.toString(nodeType.getId()));
		return WebUtils.findForward(request, mapping, errors);
	}

	private void populateForm(XmlPolicyForm f, HttpServletRequest request)
			throws UnboundNodeException {
		NamespaceManager namespaceMgr = NamespaceManager.getInstance();

		Integer id = f.getXmlPolicyID();
		// XmlPolicyNewAction sets this attribute after creating a project. When it is present it
		// takes precedence over the form's id and is copied into the form, so later submits target
		// the same node.
		Integer tmpId = (Integer) request.getAttribute("xmlPolicyID");
		if (tmpId != null) {
			id = tmpId;
			f.setXmlPolicyID(id);
		}
		FSProjectNode n = (FSProjectNode) namespaceMgr.getNodeById(id, true);

		f.setPolicyName(n.getDisplayName());
		f.setDescription(n.getDescription());
		f.setProtectVirtualResource(n.isProtectVirtualResource());
		f.setProtectRootResource(n.isProtectRootResource());
		f.setSessionCookies(n.isSessionCookies());
		f.setSessionCookieName(n.getSessionCookieName());
		f.setCookiePath(n.getCookiePath());
		f.setCookieDomain(n.getCookieDomain());
		f.setSecureCookie(n.isSecureCookie());
		f.setHttpOnlyCookie(n.isHttpOnlyCookie());
		f.setSessionTimeout(Integer.toString(n.getSessionTimeout()));
		f.setSessionIdleTimeout(Integer.toString(n.getSessionIdleTimeout()));
		f.setPersistentSessions(n.isPersistentSessions());
		f.setDatabasePolicy(n.getDatabasePolicy());
		f.setWafPolicy(n.getWafPolicyName());
		f.setDefaultEncoding(n.getDefaultCharacterEncoding());
		f.setExcluded(n.isExcluded());
		f.setGoogleAnalyticPolicy(n.getGAPolicyReferenceName());
		f.setGoogleAnalyticsEnabled(n.isGAEnabled());
		// Set to true unconditionally, whatever the node holds.
		f.setHasDocuments(true);
		if (n.getLabels() != null) {
			f.setLabels(StringUtils.join(n.getLabels()));
		}

		// Cache fields are only copied when the license supports the CACHE feature; otherwise the
		// form keeps whatever cache values it already had.
		if(LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.CACHE)) {
			f.setCacheEnabled(n.isCacheEnabled());
			f.setCachePolicyName(n.getCachePolicyName());
		}
		
		// Each PortInfo becomes one form row. Virtual host and host header are not carried by
		// PortInfo, so each port's own node is fetched by id and cast to FSVirtualDirectoryNode to
		// read them.
		PortInfo[] ports = namespaceMgr.getWsdlArray(id);
		List<Port> portList = new ArrayList<Port>(ports.length);
		for (PortInfo portNode : ports) {
			XmlPolicyForm.Port p = new XmlPolicyForm.Port();			
			p.setId(portNode.getNodeId());
			p.setPortName(portNode.getPortName());
			p.setDescription(portNode.getDescription());
			p.setVirtualURI(portNode.getVirtualUri());
			p.setPhysicalURI(portNode.getRemoteUri());
			p.setEnabled(portNode.isEnabled());
			p.setEnabledNotActive(portNode.isEnabledNotActive());
			FSVirtualDirectoryNode vdn = (FSVirtualDirectoryNode) namespaceMgr
					.getNodeById(portNode.getNodeId());
			p.setVirtualHost(vdn.getVirtualHost());
			p.setHostHeader(vdn.getHostHeader());
			portList.add(p);
		}
		f.setList(portList);
		// Both dropdowns are rebuilt on every request from the current WAF and analytics policy
		// lists.
		f.setWafPolicyDropdown(WebUtils.getDropdown(WafManager.getInstance()
				.getWafPolicies()));
		f.setGoogleAnalyticPoliciesDropdown(WebUtils.getDropdown(MonitoringManager
				.getInstance().getGAPolicies()));
	}

	/**
	 * The name conflict check runs first and returns early on its own. Every later check adds to
	 * errors while writing some values onto a copy from getNodeCopy. The remaining fields are
	 * applied and the node stored only if errors is still empty at the end. Any unexpected
	 * exception becomes a generic error.
	 */
	private void save(XmlPolicyForm f, ActionErrors errors,
			ActionMessages messages, NodeType nodeType) {
		try {
			NamespaceManager namespaceMgr = NamespaceManager.getInstance();
			String newName = StringUtils.trimToNull(f.getPolicyName());
			FSProjectNode node = namespaceMgr.findProjectNode(newName, nodeType);
			Integer id = f.getXmlPolicyID();
			// A match on this policy's own id is allowed, so saving without renaming is not a
			// conflict.
			if ((node != null) && (!(node.getId().equals(id)))) {
				errors.add("policyName", new ActionMessage(
						"common.error.nameAlreadyInUse"));
			}
			if (!(errors.isEmpty()))
				return;
			FSProjectNode n = (FSProjectNode) NamespaceManager.getNodeCopy(id,
					false);
			// The default-name validation runs only on a rename; an unchanged name is not checked
			// again.
			if (!(n.getDisplayName().equals(newName))) {
				try {
					ManagedObjectUtil.validateDefaultName(newName);
				} catch (ValidationException ex) {
					WebUtils.addError(errors, "policyName", ex);
				}
			}
			// Timeout parsing and the persistent-session checks only happen when session cookies
			// are on. Otherwise the copy keeps its stored timeouts.
			if (f.isSessionCookies()) {
				String msgKey;
				if (StringUtils.isEmpty(f.getSessionCookieName()))
					errors.add("sessionCookieName", new ActionMessage(
							"common.error.required"));
				// msgKey names the field being parsed, so a failure is reported on the right one.
				// It switches to sessionIdleTimeout only after the first value parsed and was set.
				// For example, "30" and "abc" put the error on sessionIdleTimeout.
				msgKey = "sessionTimeout";
				try {
					int sessionTimeout = Integer.parseInt(f
							.getSessionTimeout());
					// The setters may throw IllegalArgumentException, which is caught below and
					// reported with its message.
					n.setSessionTimeout(sessionTimeout);
					msgKey = "sessionIdleTimeout";
					int idleTimeout = Integer.parseInt(f
							.getSessionIdleTimeout());
					n.setSessionIdleTimeout(idleTimeout);
					// An idle timeout larger than the session timeout is rejected; equal values
					// pass. For example, 30 and 45 give an error on sessionIdleTimeout.
					if (sessionTimeout < idleTimeout)
						errors.add(msgKey, new ActionMessage(
								"xmlPolicy.error.invalidTimeout"));
				} catch (NumberFormatException e) {
					errors.add(msgKey, new ActionMessage(
							"common.error.positiveInt"));
				} catch (IllegalArgumentException e) {
					// NumberFormatException is a subclass of IllegalArgumentException, so its
					// catch must come first. This branch therefore only sees exceptions thrown by
					// the setters.
					errors.add(msgKey, new ActionMessage("common.msg", e
							.getMessage()));
				}
				if (f.isPersistentSessions()) {
					if (StringUtils.isEmpty(f.getDatabasePolicy())) {
						errors.add("databasePolicy", new ActionMessage(
								"common.error.required"));
					} else {
						DatabasePolicy databasePolicy = DatabaseManager
								.getInstance().getDatabasePolicy(
										f.getDatabasePolicy());
						// A name that resolves to no database policy is reported the same way as
						// an empty one.
						if (databasePolicy == null) {
							errors.add("databasePolicy", new ActionMessage(
									"common.error.required"));
						} else {
							// A disabled policy, or one without archive access, only adds a
							// warning message, not an error, so the save still goes ahead.
							if (!databasePolicy.isEnabled()
									|| !ArchiveAccess.isEnabledFor(databasePolicy)) {
								messages.add(
										ActionMessages.GLOBAL_MESSAGE,
										new ActionMessage(
												"xmlPolicy.error.archivingDisabled"));
							}
						}
					}
				}
			}
			
			if(LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.CACHE)) {
				n.setCacheEnabled(f.isCacheEnabled());
				n.setCachePolicyName(f.getCachePolicyName());
			}

			String tagsStr = f.getLabels();
			try {
				// The raw label text is parsed into a list; parse failures become an error on the
				// labels field.
				n.setLabels(WebUtils.getLabelList(tagsStr));
			} catch (ValidationException e) {
				WebUtils.addError(errors, "labels", e);
			}

			// The remaining fields are applied only after every check has passed. Messages such as
			// the archiving warning do not block this step.
			if (errors.isEmpty()) {
				n.setDisplayName(newName);
				n.setDescription(f.getDescription());
				n.setProtectVirtualResource(f.isProtectVirtualResource());
				n.setProtectRootResource(f.isProtectRootResource());
				n.setSessionCookies(f.isSessionCookies());
				n.setSessionCookieName(f.getSessionCookieName());
				n.setCookiePath(f.getCookiePath());
				n.setCookieDomain(f.getCookieDomain());
				n.setSecureCookie(f.isSecureCookie());
				n.setHttpOnlyCookie(f.isHttpOnlyCookie());
				n.setPersistentSessions(f.isPersistentSessions());
				n.setDatabasePolicy(f.getDatabasePolicy());
				n.setWafPolicyName(f.getWafPolicy());
				n.setDefaultCharacterEncoding(f.getDefaultEncoding());
				n.setExcluded(f.isExcluded());
				n.setGAPolicyReferenceName(f.getGoogleAnalyticPolicy());
				n.setGAEnabled(f.isGoogleAnalyticsEnabled());
				// The node is persisted before the success message is added and saveNode is
				// called. If saveNode throws, the success message stays and an error is added
				// beside it.
				namespaceMgr.persistNode(n);
				String nodeTypeName = n.getDisplayType();
				messages.add(
						ActionMessages.GLOBAL_MESSAGE,
						new ActionMessage("xmlPolicy.saveSucceeded",
								nodeTypeName));
				namespaceMgr.saveNode(n, false);
			}
		} catch (Exception e) {
			WebUtils.addError(errors, e);
		}
	}

	/**
	 * Each selected id is loaded as a copy. If OAuthPolicyAction.isPortInvalid rejects it, the
	 * port is forced off and an error naming it is added. If persisting fails, the error is
	 * recorded and, if the port was enabled, a second persist with it disabled is tried, with that
	 * failure ignored. The loop moves on to the next id in every case.
	 */
	private void enablePorts(boolean enable, XmlPolicyForm f,
			ActionErrors errors) {
		String[] items = f.getSelected();
		NamespaceManager mgr = NamespaceManager.getInstance();
		for (String item : items) {
			FSVirtualDirectoryNode node = (FSVirtualDirectoryNode) NamespaceManager
					.getNodeCopy(new Integer(item), false);
			if (OAuthPolicyAction.isPortInvalid(enable, node)) {
				node.setEnabled(false);
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(
						"xmlPolicy.error.enablePort", node.getDisplayName()));
			} else {
				node.setEnabled(enable);
			}
			try {
				mgr.persistNode(node);
			} catch (Exception e) {
				WebUtils.addError(errors, e);
				if (node.isEnabled()) {
					node.setEnabled(false);
					try {
						mgr.persistNode(node);
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	private void deletePorts(XmlPolicyForm f, ActionErrors errors) {
		NamespaceManager namespaceMgr = NamespaceManager.getInstance();
		// Each selected id is removed as a FS_VIRTUAL_DIRECTORY_NODE. A failure records an error
		// and the remaining ids are still processed.
		for (int i = 0; i < f.getSelected().length; ++i) {
			String id = f.getSelected()[i];
			try {
				namespaceMgr.removeNodeWithLogging(new Integer(id),
						NodeType.FS_VIRTUAL_DIRECTORY_NODE);
			} catch (Exception e) {
				WebUtils.addError(errors, e);
			}
		}
	}

	/**
	 * Returns null when creating the virtual directory throws. The error is added to errors, which
	 * execute checks before reading the node's id.
	 */
	private Node create(XmlPolicyForm f, ActionErrors errors) {
		NamespaceManager namespaceMgr = NamespaceManager.getInstance();
		FSProjectNode n = (FSProjectNode) namespaceMgr.getNodeById(f
				.getXmlPolicyID(), true);
		FSVirtualDirectoryNode n2 = null;
		try {
			n2 = namespaceMgr.createDefaultVirtualDirectory(n);
		} catch (Exception e) {
			WebUtils.addError(errors, e);
		}
		return n2;
	}
}
