/*
 * Lists all request filter policies as paged UI objects and handles the list page's bulk
 * operations. The mapping parameter picks delete, reload (reinstall the default policies) or copy
 * of the selected policy names, all through the RequestManager singleton. Whatever the operation,
 * the list is rebuilt afterwards, so the page shows the state after the change. Any other
 * parameter only lists.
 */
package com.ralreza.web.actions;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.http.filter.RequestManager;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.PagedListForm;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;
import com.ralreza.web.uiobjects.UiRequestFilterPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public final class RequestFilterPolicyListAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        PagedListForm requestFilterPolicyListForm = (PagedListForm) form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        String operation = mapping.getParameter();
        if ("delete".equals(operation)) this.delete(requestFilterPolicyListForm, errors);
        else if ("reload".equals(operation)) this.reload(requestFilterPolicyListForm, errors);
        else if ("copy".equals(operation)) this.copy(requestFilterPolicyListForm, errors);
        this.populateList(request, requestFilterPolicyListForm, errors);
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Names that no longer resolve to a policy are skipped. Exceptions from copyPolicy are not
     * caught here and leave execute.
     */
    private final void copy(PagedListForm<UiRequestFilterPolicy> form, ActionErrors errors) throws ValidationException, ManagerException {
        String[] selected = form.getSelected();
        if (selected != null) {
            RequestManager requestManager = RequestManager.getInstance();
            for (String policyName : selected) {
                if (requestManager.getRequestFilterPolicy(policyName) != null) {
                    requestManager.copyPolicy(policyName);
                }
            }
        }
    }

    /**
     * Ignores the selection and lets the manager install its default policies.
     */
    private final void reload(PagedListForm<UiRequestFilterPolicy> form, ActionErrors errors) {
        RequestManager requestMgr = RequestManager.getInstance();
        requestMgr.installDefaultPolicies();
    }

    /**
     * Wraps every policy in a UI object and lets the form's pager sort by displayName and cut out
     * the current page. The result is copied into a new list before it is set on the form.
     */
    private void populateList(HttpServletRequest request, PagedListForm<UiRequestFilterPolicy> form, ActionErrors errors) {
        UiRequestFilterPolicy[] uiObjs = UiManagedObjectFactory.createUiManagedObjects(RequestManager.getInstance().getRequestFilterPolicies(), null, null, new UiRequestFilterPolicy[0]);
        List sorted = form.getPager().apply(Arrays.asList(uiObjs), UiRequestFilterPolicy.class, "displayName", null, true);
        List uiObjects = new ArrayList(sorted.size());
        for (Iterator iter = sorted.iterator(); iter.hasNext(); ) {
            UiRequestFilterPolicy policy = (UiRequestFilterPolicy) iter.next();
            uiObjects.add(policy);
        }
        form.setList(uiObjects);
    }

    /**
     * Each selected name is removed on its own. A ManagerException or DependencyException for one
     * name is recorded as a global message, and the loop goes on with the rest.
     */
    private final void delete(PagedListForm<UiRequestFilterPolicy> form, ActionErrors errors) {
        String[] dnsToDelete = form.getSelected();
        for (String dn : dnsToDelete) {
            try {
                RequestManager.getInstance().removeRequestFilterPolicy(dn);
            } catch (ManagerException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            } catch (DependencyException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        }
    }
}
