/*
 * Handles the edit page for one request filter policy, with the Struts mapping parameter naming
 * the operation: "new" starts a blank policy, "save" and "update" store the display name and
 * filter order, and "delete", "enable", "disable" and "defaults" change the selected filters or
 * reset them. Every operation except "new" loads the policy again from the RequestManager
 * singleton or builds it from defaults, changes it and persists it through the manager. The form's
 * newPolicy flag carries state between requests, so a later save knows whether to add or modify.
 * Finally the form is refilled from the policy and the forward is chosen by whether any errors
 * were recorded.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.http.filter.RequestFilter;
import com.ralreza.server.listener.http.filter.RequestFilterPolicy;
import com.ralreza.server.listener.http.filter.RequestFilterPolicyType;
import com.ralreza.server.listener.http.filter.RequestHandlerType;
import com.ralreza.server.listener.http.filter.RequestManager;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.RequestFilterPolicyForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public final class RequestFilterPolicyAction extends Action {

    public final ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        RequestFilterPolicyForm requestFilterPolicyForm = (RequestFilterPolicyForm) form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        String operation = mapping.getParameter();
        RequestManager manager = RequestManager.getInstance();
        RequestFilterPolicy policy;
        // "new" only marks the form; the policy is stored by the next save, which sees the flag
        // set here.
        if ("new".equals(operation)) {
            policy = new RequestFilterPolicy();
            requestFilterPolicyForm.setNewPolicy(true);
        } else {
            // True while the form holds a policy that is not stored yet, so the policy is rebuilt
            // from the typed display name and the DEFAULT filter set instead of being looked up.
            boolean updatePolicy = requestFilterPolicyForm.isNewPolicy();
            if (updatePolicy) {
                policy = new RequestFilterPolicy();
                try {
                    String displayName = requestFilterPolicyForm.getDisplayName();
                    // The display name doubles as the reference name, which later requests use to
                    // look the policy up.
                    policy.setReferenceName(displayName);
                    policy.setDisplayName(displayName);
                    policy.setRequestFilters(manager.getDefaultFilters(RequestFilterPolicyType.DEFAULT));
                } catch (ValidationException ve) {
                    errors.add("displayName", new ActionMessage("common.msg", ve.getMessage()));
                }
            } else {
                String policyName = requestFilterPolicyForm.getName();
                policy = manager.getRequestFilterPolicy(policyName);
                // An unknown name leaves nothing to edit, so the user goes to a message page that
                // links back to the policy list.
                if (manager.getRequestFilterPolicy(policyName) == null)
                    return WebUtils.message(request, "requestFilterPolicyList.title", "showRequestFilterPolicyList.do", "requestFilterPolicy.title", "requestFilterPolicy.error.missingPolicy", new String[]{requestFilterPolicyForm.getName()}, mapping);
            }
            if ("save".equals(operation) || "update".equals(operation)) {
                try {
                    policy.setDisplayName(requestFilterPolicyForm.getDisplayName());
                } catch (ValidationException ve) {
                    errors.add("displayName", new ActionMessage("common.msg", ve.getMessage()));
                }
                // The reorder runs after the name is set, so one request can change both before
                // errors decide whether anything is stored.
                this.updateRequestFilterOrder(policy, requestFilterPolicyForm.getRequestFilterIndices(), errors);
                if (errors.isEmpty()) try {
                    if (updatePolicy) {
                        manager.addRequestFilterPolicy(policy);
                        // Cleared after a successful add so later saves of this form modify the
                        // stored policy instead of adding it again.
                        requestFilterPolicyForm.setNewPolicy(false);
                    } else {
                        manager.modifyRequestFilterPolicy(policy);
                    }
                } catch (ManagerException e) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
                } catch (ValidationException e) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
                }
            } else if ("delete".equals(operation)) {
                this.delete(requestFilterPolicyForm, errors, policy);
            } else if ("enable".equals(operation)) {
                this.enable(true, requestFilterPolicyForm, errors, policy);
            } else if ("disable".equals(operation)) {
                this.enable(false, requestFilterPolicyForm, errors, policy);
            } else if ("defaults".equals(operation)) {
                this.restoreDefaults(requestFilterPolicyForm, errors);
                // Reloaded because restoreDefaults stores a changed policy, and the form should
                // show what is now stored.
                policy = manager.getRequestFilterPolicy(requestFilterPolicyForm.getName());
            }
        }
        // On errors only the filter list is refreshed, so the name and display name the user typed
        // stay in the form.
        if (errors.isEmpty()) this.populateForm(requestFilterPolicyForm, policy);
        else this.populateRequestFilters(requestFilterPolicyForm, policy);
        return WebUtils.findForward(request, mapping, errors);
    }

    private final void populateForm(RequestFilterPolicyForm form, RequestFilterPolicy policy) {
        form.setName(policy.getReferenceName());
        form.setDisplayName(ManagedObjectUtil.getNameOrReference(policy));
        form.setSystemDefault(policy.isSystemDefault());
        this.populateRequestFilters(form, policy);
    }

    /**
     * Each row's index is the filter's position in the policy array, which delete, enable and
     * updateRequestFilterOrder read back from the submitted form. Sorting by index keeps array
     * order. If the policy has no filter array, the form's current list is left as it is.
     */
    private void populateRequestFilters(RequestFilterPolicyForm form, RequestFilterPolicy policy) {
        RequestFilter[] filters = policy.getRequestFilters();
        if (filters != null) {
            List _filters = new ArrayList(filters.length);
            for (int i = 0; i < filters.length; i++) {
                RequestFilter filter = filters[i];
                RequestFilterPolicyForm.RequestFilter _filter = new RequestFilterPolicyForm.RequestFilter();
                _filter.setIndex(i);
                _filter.setName(filter.getName());
                RequestHandlerType type = filter.getRequestHandlerType();
                // The format column shows the localized label for the filter's handler type,
                // looked up by that type's message key.
                _filter.setFormat(ResourceBundleWrapper.WEBADMIN.getString(type.getMessageKey()));
                _filter.setDescription(filter.getDescription());
                _filter.setEnabled(filter.isEnabled());
                _filters.add(_filter);
            }
            WebUtils.sortByProperty(_filters, RequestFilterPolicyForm.RequestFilter.class, "index", true);
            form.setList(_filters);
        }
    }

    /**
     * Drops the filters at the selected positions and stores the shorter policy. For example, with
     * filters A, B, C, D and the selection "1" and "3", A and C remain. Any failure, including a
     * non-numeric index, becomes a form error, and the selection is cleared only on success.
     */
    private final void delete(RequestFilterPolicyForm form, ActionErrors errors, RequestFilterPolicy policy) {
        String[] selected = form.getSelected();
        Set indexes = new TreeSet();
        for (int i = 0; i < selected.length; i++) {
            indexes.add(new Integer(selected[i]));
        }
        RequestManager manager = RequestManager.getInstance();
        try {
            RequestFilter[] filters = policy.getRequestFilters();
            List newFilters = new ArrayList(filters.length);
            for (int i = 0; i < filters.length; i++) {
                RequestFilter filter = filters[i];
                if (!indexes.contains(new Integer(i))) newFilters.add(filter);
            }
            policy.setRequestFilters((RequestFilter[]) newFilters.toArray(new RequestFilter[newFilters.size()]));
            manager.modifyRequestFilterPolicy(policy);
            form.setSelected(null);
        } catch (Exception e) {
            WebUtils.addError(errors, e);
        }
    }

    /**
     * Sets the enabled flag on each selected filter in the policy's array in place, then writes
     * the array back and persists the policy. A bad or out-of-range index becomes a form error.
     */
    private void enable(boolean enable, RequestFilterPolicyForm form, ActionErrors errors, RequestFilterPolicy policy) {
        RequestManager manager = RequestManager.getInstance();
        try {
            RequestFilter[] filters = policy.getRequestFilters();
            String[] selected = form.getSelected();
            for (String indexStr : selected) {
                int index = Integer.parseInt(indexStr);
                RequestFilter filter = filters[index];
                filter.setEnabled(enable);
            }
            policy.setRequestFilters(filters);
            manager.modifyRequestFilterPolicy(policy);
        } catch (Exception e) {
            WebUtils.addError(errors, e);
        }
    }

    /**
     * The form's name serves both as the policy type name for the defaults and as the policy to
     * overwrite. When the type has no default filters, nothing is changed.
     */
    private final void restoreDefaults(RequestFilterPolicyForm form, ActionErrors errors) {
        RequestManager manager = RequestManager.getInstance();
        String type = form.getName();
        RequestFilter[] filters = manager.getDefaultFilters(RequestFilterPolicyType.getByName(type));
        try {
            if (filters.length > 0) {
                RequestFilterPolicy policy = manager.getRequestFilterPolicy(type);
                policy.setRequestFilters(filters);
                manager.modifyRequestFilterPolicy(policy);
            }
        } catch (Exception e) {
            WebUtils.addError(errors, e);
        }
    }

    /**
     * indices[i] names the current position of the filter that should move to slot i. For example,
     * A, B, C with the indices "2", "0", "1" becomes C, A, B. With fewer than two indices the
     * order is left unchanged.
     */
    private void updateRequestFilterOrder(RequestFilterPolicy policy, String[] indices, ActionErrors errors) {
        if (indices != null && indices.length > 1) {
            RequestFilter[] current = policy.getRequestFilters();
            RequestFilter[] filters = new RequestFilter[current.length];
            for (int i = 0; i < current.length; i++) {
                try {
                    int next = Integer.parseInt(indices[i]);
                    RequestFilter filter = current[next];
                    filters[i] = filter;
                } catch (NumberFormatException e) {
                    // The message gives the 1-based row, and returning before setRequestFilters
                    // leaves the policy's order untouched.
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("requestFilterPolicy.error.invalidRequestFilter", Integer.valueOf(i + 1)));
                    return;
                }
            }
            policy.setRequestFilters(filters);
        }
    }
}
