/*
 * Creates project nodes of the type named by the "nodeType" request parameter. The "new" operation
 * only proposes an unused default name. Any other operation creates the project, records its id,
 * its first port's id and its type in request attributes, and then saves it.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.process.DuplicateNodeException;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.XmlPolicyNewForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public final class XmlPolicyNewAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		XmlPolicyNewForm f = (XmlPolicyNewForm) form;

		NamespaceManager namespaceMgr = NamespaceManager.getInstance();
		NodeType nodeType = XmlPolicyListAction.getNodeType(request);
		String op = mapping.getParameter();
		if ("new".equals(op)) {
			final String baseName =
					WebUtils.lookupMessage("wa.new.xml.policy", Integer.valueOf(nodeType.getId()));
			String nextName = baseName;
			int idx = 2;
			// Probes baseName, then baseName2, baseName3 and so on until no project of this type
			// has the name. If the base and base2 exist, it proposes base3.
			while (namespaceMgr.findProjectNode(nextName, nodeType) != null) {
				nextName = baseName + idx;
				++idx;
			}
			f.setPolicyName(nextName);
		} else {
			String newName = f.getPolicyName();
			try {
				Node n = namespaceMgr.createProject(newName, null, nodeType);
				PortInfo[] ports = namespaceMgr.getWsdlArray(n.getId());
				request.setAttribute("xmlPolicyID", n.getId());
				// Reads the first port, so the new project must have at least one; an empty array
				// throws into the generic catch below.
				request.setAttribute("portNodeID", ports[0].getNodeId());
				request.setAttribute("nodeType", Integer.toString(nodeType.getId()));
				namespaceMgr.saveNode(n, false);
			} catch (ValidationException | DuplicateNodeException e) {
				errors.add("policyName", new ActionMessage("common.msg", e
						.getMessage()));
			} catch (Exception e) {
				WebUtils.addError(errors, e);
			}
		}
		f.setNodeType(Integer.toString(nodeType.getId()));
		return WebUtils.findForward(request, mapping, errors);
	}
}
