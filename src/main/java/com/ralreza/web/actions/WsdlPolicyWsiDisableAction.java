/*
 * Shows or saves which WS-I assertion checks are enabled, with the mapping parameter choosing the
 * operation. Message assertions are stored on a WSDL policy node, and description assertions
 * through WsiValidator. The populate methods list every assertion id and mark as selected those
 * not in the disabled set. The save methods treat selected ids as enabled and every other id as
 * disabled. Any other parameter value simply forwards.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.wsi.BaseWsiAnalyzer;
import com.ralreza.server.wsi.WsiValidator;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsiDisableListForm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WsdlPolicyWsiDisableAction extends Action {

    public ActionForward execute( ActionMapping mapping, ActionForm form,
              HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        WsiDisableListForm wsiForm = (WsiDisableListForm)form;

        String parameter = mapping.getParameter();
        if ("disable".equals(parameter)) {
            disable(wsiForm, errors);
            if (errors.isEmpty()) {
                // The flag is set only when the node was persisted without error.
                request.setAttribute("disableDone", Boolean.TRUE);
            }
        } else if ("populate".equals(parameter)) {
            populateForm(wsiForm);
        } else if ("disableWsdl".equals(parameter)) {
            disableWsdl(wsiForm);
        } else if ("populateWsdl".equals(parameter)) {
            populateWsdlForm(wsiForm);
        }

        return WebUtils.findForward(request, mapping, null);
    }

    private void populateForm(WsiDisableListForm wsiForm) {
        wsiForm.setMessage(true);
        FSWsdlProjectNode wsdlNode = (FSWsdlProjectNode)NamespaceManager.getInstance().getNodeById(wsiForm.getWsdlPolicyID(), true);
        addEnabledNames(wsiForm, BaseWsiAnalyzer.getMessageAssertionIds(), new ArrayList<String>(), wsdlNode.disabledWsiSet());
    }

    /**
     * Keeps the order of the id list, e.g. ids [A, B, C] with B disabled give selected [A, C].
     */
    private void addEnabledNames(WsiDisableListForm wsiForm, List<String> wsiDescriptions, ArrayList<String> enabledNames,
                                 Set<String> disabledWsiSet) {
        for (String wsiDesc : wsiDescriptions) {
            if (!disabledWsiSet.contains(wsiDesc)) {
                enabledNames.add(wsiDesc);
            }
        }
        String[] enabled = enabledNames.toArray(new String[0]);
        wsiForm.setList(wsiDescriptions);
        wsiForm.setSelected(enabled);
    }

    private void disable(WsiDisableListForm wsiForm, ActionErrors errors) {
        wsiForm.setMessage(true);
        // The copy is changed first and stored in one persistNode call at the end; a failure there
        // becomes an error, so disableDone is not set.
        FSWsdlProjectNode node = (FSWsdlProjectNode)NamespaceManager.getNodeCopy( wsiForm.getWsdlPolicyID(), false );
        List<String> wsiDescriptions = BaseWsiAnalyzer.getMessageAssertionIds();
        Set<String> disable = new HashSet<String>(wsiDescriptions);
        // Each selected id is enabled even if it is not in the assertion list, and it is removed
        // from the disable set; all ids left in the set are disabled.
        for (String enable : wsiForm.getSelected()) {
            node.enableWsi(enable);
            disable.remove(enable);
        }
        for (String d : disable) {
            node.disableWsi(d);
        }
        try {
            NamespaceManager.getInstance().persistNode( node );
        } catch (Exception e) {
            WebUtils.addError(errors, e);
        }
    }

    private void populateWsdlForm(WsiDisableListForm wsiForm) {
        wsiForm.setMessage(false);

        wsiForm.setVersion11(WsiValidator.isVersion112());
        addEnabledNames(wsiForm, BaseWsiAnalyzer.getDescriptionAssertionIds(), new ArrayList<String>(), WsiValidator.getDisabledAssertions());
    }

    private void disableWsdl(WsiDisableListForm wsiForm) {
        wsiForm.setMessage(false);

        // When the version choice changed, only the version is updated, and the selection in that
        // same submission is not applied.
        if (wsiForm.isVersion11() != WsiValidator.isVersion112()) {
            WsiValidator.updateVersion11(wsiForm.isVersion11());
            return;
        }

        List<String> descriptionAssertionIds = BaseWsiAnalyzer.getDescriptionAssertionIds();
        // The disabled set is every description assertion id minus the selected ones, e.g. ids [A,
        // B] with A selected gives {B}.
        Set<String> disabled = new HashSet<String>(descriptionAssertionIds);
        String[] selected = wsiForm.getSelected();
        for (String enabledAssertion : selected) {
            disabled.remove(enabledAssertion);
        }
        WsiValidator.updateDisabledAssertions(disabled);
    }
}
