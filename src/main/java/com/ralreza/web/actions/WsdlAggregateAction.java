/*
 * Handles the edit page of an aggregate WSDL policy, a namespace node that groups several WSDLs.
 * "new" only marks the form. "save" creates the node on the first save, or otherwise updates the
 * description on a copy of the existing node. "remove" deletes the selected WSDLs from the
 * aggregate. Afterwards populateForm reloads the name, description and sorted WSDL list from the
 * namespace, unless the form still describes a policy that has not been created.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DeletingException;
import com.ralreza.server.process.DuplicateNodeException;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.SavingException;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.wsdl.WsdlInfo;
import com.ralreza.server.process.wsdl.WsdlInfoException;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsdlAggregateForm;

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

/**
 * Actions for handling aggregate WSDL policies.
 * 
 */
public class WsdlAggregateAction extends Action {

    /**
     * The audit logger is shared by every instance; the failures below are logged to it at finer
     * level.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                              HttpServletResponse response) throws Exception {

        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        WsdlAggregateForm wfagForm = (WsdlAggregateForm) form;
        String parameter = mapping.getParameter();
        // Marks the form so that populateForm skips loading and save creates a node instead of
        // updating one.
        if ("new".equals(parameter)) {
            wfagForm.setNewPolicy(true);
        } else if ("save".equals(parameter)) {
            save(wfagForm, errors);
        } else if ("remove".equals(parameter)) {
            removeWsdls(wfagForm, errors);
        }
        // Runs after save, so a successful first save, which clears newPolicy and sets the id,
        // already shows the created node.
        populateForm(wfagForm, request);
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Populates the form.
     */
    private void populateForm(WsdlAggregateForm form, HttpServletRequest request) {
        if (!form.isNewPolicy()) {
            // an ID set as a request attribute takes precedence over the one in the form
            Integer id = (Integer)request.getAttribute("id");
            if (id != null) {
                form.setId( id );
            }           
            
            NamespaceManager nm = NamespaceManager.getInstance();
            // The cast requires the node with this id to be an aggregate WSDL node.
            FSAggregateWsdlNode aggrtWsdlNode = (FSAggregateWsdlNode) nm.getNodeById(form.getId(), false);
            // Both name fields are filled from the node's display name.
            form.setAggregateName(aggrtWsdlNode.getDisplayName());
            form.setAggregateDisplayName(aggrtWsdlNode.getDisplayName());
            form.setDescription(aggrtWsdlNode.getDescription());
            try {
                WsdlInfo[] wsdls = nm.getAggregateWsdls(form.getId());
                List<WsdlAggregateForm.Wsdl> myWsdls = new ArrayList<WsdlAggregateForm.Wsdl>(wsdls.length);
                for (WsdlInfo wsdl : wsdls) {
                    WsdlAggregateForm.Wsdl myWsdl = new WsdlAggregateForm.Wsdl();
                    myWsdl.setName(wsdl.getName());
                    myWsdl.setDescription(wsdl.getDescription());
                    myWsdls.add(myWsdl);
                }
                WebUtils.sortByProperty(myWsdls, WsdlAggregateForm.Wsdl.class, "name", true);
                form.setList(myWsdls);
            } catch (WsdlInfoException e) {
                logger.finer("Error getting WSDL info", e);
            }
        }
    }

    /**
     * Saves the aggregation policy changes.
     */
    private void save(WsdlAggregateForm form, ActionErrors errors) {
        NamespaceManager wwm = NamespaceManager.getInstance();
        String aggregateDisplayName = form.getAggregateDisplayName();

        FSAggregateWsdlNode node = null;
        // newPolicy is cleared and the id set only when creation succeeds. Any caught exception
        // keeps the form in new mode and leaves node null, so nothing is persisted.
        if (form.isNewPolicy()) {
            try {
                node = wwm.createAggregateWsdlNode(aggregateDisplayName, form.getDescription());
                form.setNewPolicy(false);
                form.setId(node.getId());
            } catch (ValidationException ex) {
                errors.add("aggregateDisplayName", new ActionMessage("common.msg", ex.getMessage()));
            } catch (AccessException  | SavingException ex) {
                logger.finer("Exception creating WDSL aggregate", ex);
                WebUtils.addError(errors, ex);
            } catch (DuplicateNodeException ex) {
                logger.finer("Exception creating WDSL aggregate", ex);
                errors.add("aggregateDisplayName", new ActionMessage("common.msg", ex.getMessage()));
            }
        } else {
            // An existing node is edited through a copy, so the change only takes effect through
            // persistNode.
            node = (FSAggregateWsdlNode) NamespaceManager.getNodeCopy(form.getId(), false);
        }
        if (node != null) {
            // Only the description is applied to an existing node; an edited display name in the
            // form is not saved.
            node.setDescription(form.getDescription());
            try {
                wwm.persistNode(node);
            } catch (Exception e) {
                WebUtils.addError(errors, e);
            }
        }
    }

    /**
     * Removes WSDLs from the aggregation policy.
     */
    private void removeWsdls(WsdlAggregateForm form, ActionErrors errors) {
        NamespaceManager wwm = NamespaceManager.getInstance();
        // WSDLs selected for removal
        String[] wsdls = form.getSelected();
        // Each selected WSDL is deleted separately; a DeletingException is recorded and the
        // remaining names are still processed.
        for (String wsdl : wsdls) {
            try {
                wwm.deleteAggregateWsdl(form.getId(), wsdl);
            } catch (DeletingException e) {
                WebUtils.addError(errors, e);
            }
        }
    }
}
