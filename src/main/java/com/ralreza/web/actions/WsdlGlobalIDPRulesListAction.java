/*
 * Shows and saves which IDP group a project node uses. execute saves first when the mapping
 * parameter is save, then always repopulates the form from the stored node, so the page reflects
 * what was persisted. populateForm offers all IDP groups in a dropdown, filtered by a category
 * chosen from the node's class.
 */
package com.ralreza.web.actions;

import com.ralreza.server.idp.IdpGroup;
import com.ralreza.server.idp.PolicyIdpGroupFilter;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.HtmlProjectNode;
import com.ralreza.server.process.node.JsonProjectNode;
import com.ralreza.server.process.node.OAuthProjectNode;
import com.ralreza.server.process.node.OpenApiProjectNode;
import com.ralreza.server.process.node.RestProjectNode;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsdlIDPRuleListForm;
import com.ralreza.web.uiobjects.UiFSProjectNode;
import com.ralreza.web.uiobjects.UiIdpGroup;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.Arrays;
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

/**
 * Provides handling methods for WSDL access control action.
 *
 */
public class WsdlGlobalIDPRulesListAction extends Action {

    /**
     * Audit logger; save logs only the cause of a failure, at finest level.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * Displays access control.
     *
     * @param mapping ActionMapping
     * @param form    ActionForm
     * @param request ServletRequest
     * @param response ServletResponse
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward execute(
            ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        WsdlIDPRuleListForm wsdlIDPRuleListForm = (WsdlIDPRuleListForm) form;

        String parameter = mapping.getParameter();

        if ("save".equals(parameter)) {
            save(wsdlIDPRuleListForm, errors, messages);
        }

        populateForm(wsdlIDPRuleListForm, errors);

        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * populate form
     *
     * @param form form
     * @param errors errors
     */
    private void populateForm(WsdlIDPRuleListForm form, ActionErrors errors) {
        try {
            // The node is loaded by the form's policy id and wrapped as a UI object for the view.
            FSProjectNode wsdlProjectNode = (FSProjectNode) NamespaceManager.getNodeCopy(form.getWsdlPolicyID(), false);

            form.setUiFSProjectNode((UiFSProjectNode) UiManagedObjectFactory.createUiManagedObject(wsdlProjectNode));
            form.setIdpGroup(wsdlProjectNode.getIdpGroup());

            IdpGroup[] idpRules = IdpManager.getInstance().getIdpGroups();

            PolicyIdpGroupFilter idpGroupType;
            // The filter follows the node's class: WSDL for plain and aggregate WSDL nodes, WEB
            // for HTML and OAuth nodes, JSON, REST and OPEN_API for their own types, and GENERIC
            // otherwise. The checks run in order, and the first match wins.
            if ((wsdlProjectNode instanceof FSWsdlProjectNode) || (wsdlProjectNode instanceof FSAggregateWsdlNode)) {
                idpGroupType = PolicyIdpGroupFilter.WSDL;
            } else if (wsdlProjectNode instanceof JsonProjectNode) {
                idpGroupType = PolicyIdpGroupFilter.JSON;
            } else if (wsdlProjectNode instanceof RestProjectNode) {
                idpGroupType = PolicyIdpGroupFilter.REST;
            } else if ((wsdlProjectNode instanceof HtmlProjectNode) || wsdlProjectNode instanceof OAuthProjectNode ) {
                idpGroupType = PolicyIdpGroupFilter.WEB;
            } else if (wsdlProjectNode instanceof OpenApiProjectNode) {
                idpGroupType = PolicyIdpGroupFilter.OPEN_API;
            } else {
                idpGroupType = PolicyIdpGroupFilter.GENERIC;
            }
            // All groups from IdpManager go to the factory together with the filter and a typed
            // empty array for the result.
            List<UiIdpGroup> idpRuleDropdown = Arrays.asList(UiManagedObjectFactory.createUiManagedObjects(idpRules, idpGroupType, null, new UiIdpGroup[] {}));
            form.setIdpGroupDropdown(idpRuleDropdown);

        } catch (Exception ex) {
            // Any failure becomes a form error; fields set before it stay on the form.
            WebUtils.addError(errors, ex);
        }

    }

    /**
     * save form
     *
     * @param form form
     * @param errors errors
     * @param messages messages
     */
    private void save(WsdlIDPRuleListForm form, ActionErrors errors, ActionMessages messages) {
        NamespaceManager wsdlManager = NamespaceManager.getInstance();
        // Loaded outside the try, so a failure here leaves execute as an exception rather than
        // becoming a form error; only failures from persistNode are caught.
        FSProjectNode wsdlProjectNode = (FSProjectNode) NamespaceManager.getNodeCopy(form.getWsdlPolicyID(), false);
        // Only the IDP group is changed on the loaded node before it is passed to persistNode.
        wsdlProjectNode.setIdpGroup(form.getIdpGroup());
        try {
            wsdlManager.persistNode(wsdlProjectNode);
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("wsdlPolicy.saveSucceeded"));

        } catch (Exception ex) {
            logger.finest("cause of exception is " + ex.getCause());
            WebUtils.addError(errors, ex);
        }
    }
}
