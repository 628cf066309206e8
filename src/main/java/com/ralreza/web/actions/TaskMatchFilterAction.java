/*
 * Edits one header filter of a Match task, found by its reference name in TaskListManager and
 * picked by filterIndex unless a new filter is being added. The "new" command sets the newFilter
 * flag and shows the defaults of a fresh MatchHeaderFilter. "save" validates the form and writes
 * it back, refilling the policy dropdown on error so the page can redisplay. Any other command
 * loads the existing filter. The forward is chosen by WebUtils.findForward from the collected
 * errors.
 */
package com.ralreza.web.actions;

import com.ralreza.server.filter.FilterManager;
import com.ralreza.server.filter.RegexFilterPolicy;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.IdentifyHeaderCondition;
import com.ralreza.server.process.task.Match;
import com.ralreza.server.process.task.MatchHeaderFilter;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskMatchFilterForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public final class TaskMatchFilterAction
    extends Action
{

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
    {
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        TaskMatchFilterForm niceform = (TaskMatchFilterForm)form;
        String cmd = mapping.getParameter();
        if ("new".equals(cmd)) {
            niceform.setNewFilter(true);
            populateForm(niceform, errors);
        }
        else if ("save".equals(cmd)) {
            save(niceform, errors);
            if(!errors.isEmpty()) {
                populateDropdowns(niceform);
            }
        }
        else {
            populateForm(niceform, errors);
        }
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Returns null when the reference name finds no task or the task is not a Match; callers then
     * skip their work without adding an error.
     */
    private Match getTask(TaskMatchFilterForm niceform) {
        TaskListManager mgr = TaskListManager.getInstance();
        AbstractTask at = mgr.getTask(niceform.getTaskReferenceName());
        Match m = null;
        if (at instanceof Match) {
            m = (Match)at;
        }
        return m;
    }

    private void populateForm(TaskMatchFilterForm niceform, ActionErrors errors){
        try{
            TaskListManager mgr = TaskListManager.getInstance();
            Match m = getTask(niceform);
            if (m  != null) {
                // The task list and task names are copied so the form carries both reference and
                // display names.
                TaskList tl = mgr.getTaskList(m.getTaskListReferenceName());
                niceform.setTaskListReferenceName(tl.getReferenceName());
                niceform.setTaskListDisplayName(tl.getDisplayName());
                niceform.setTaskReferenceName(m.getReferenceName());
                niceform.setTaskDisplayName(m.getDisplayName());
    
                MatchHeaderFilter mhf;
                // A new filter only shows defaults here; nothing is added to the task until save.
                if (niceform.isNewFilter()) {
                    mhf = new MatchHeaderFilter();
                }
                else {
                    List headerFilters = m.getHeaderFilters();
                    // An index outside the list throws, and the catch below records that as an
                    // error.
                    mhf = (MatchHeaderFilter)headerFilters.get(niceform.getFilterIndex());
                }
                niceform.setFilterType(mhf.getFilterType().toString());
                niceform.setHeaderName(mhf.getHeaderName());
                niceform.setPolicyName(mhf.getPolicyName());
                niceform.setRequired(mhf.isRequired());
                
                // The dropdown is filled only when the task was found.
                populateDropdowns(niceform);
            }
        } catch (Exception x){
            WebUtils.addError(errors, x);
        }
    }


    private static void populateDropdowns(TaskMatchFilterForm niceform) {
        niceform.setPolicies(getPolicyNames());
    }


    /**
     * Returns a sorted copy of the policy names, so {"zeta","alpha"} becomes [alpha, zeta].
     */
    private static List<String> getPolicyNames() {
        String[] names = FilterManager.getInstance().getRegexFilterPolicyNames();
        List<String> lnames = new ArrayList<String>(names.length);
        Collections.addAll(lnames, names);
        Collections.sort(lnames);
        return lnames;
    }

    /**
     * Validation problems accumulate in errors, and the task is changed and persisted only if none
     * are recorded.
     */
    private void save(TaskMatchFilterForm niceform, ActionErrors errors){
        try{
            TaskListManager mgr = TaskListManager.getInstance();
            Match m = getTask(niceform);
            if (m  != null) {
                List headerFilters = m.getHeaderFilters();
                IdentifyHeaderCondition.ValueType filterType = getFilterType(niceform, errors);
                String policy = niceform.getPolicyName();
                RegexFilterPolicy r = 
                    FilterManager.getInstance().getRegexFilterPolicy(policy);
                // For filter types that need no source name, the empty string is stored and the
                // form's header name is ignored.
                String headerName ="";
                
                if (filterType.isNeedSourceName()) {
                    // Whitespace-only input trims to null and fails the required check.
                    headerName = StringUtils.trimToNull(niceform.getHeaderName());
                    if (StringUtils.isEmpty(headerName)) {
                        errors.add("headerName", 
                                   new ActionMessage("common.error.required"));
                    }
                }
                
                // A policy that has replacements is refused for the four value types listed, with
                // the taskMatchFilter.error.readOnly message.
                if (r.hasReplacements() && 
                    (filterType == IdentifyHeaderCondition.ValueType.X509_ATTRIBUTE || 
                     filterType == IdentifyHeaderCondition.ValueType.USERNAME || 
                     filterType == IdentifyHeaderCondition.ValueType.SOURCE_IP || 
                     filterType == IdentifyHeaderCondition.ValueType.REQUEST_URL))
                {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, 
                               new ActionMessage("taskMatchFilter.error.readOnly"));
                }
                
                // Any error recorded so far, including a bad filter type or a missing header name,
                // blocks the write.
                if(errors.isEmpty()) {
                    MatchHeaderFilter mhf;
                    if (niceform.isNewFilter()) {
                        mhf = new MatchHeaderFilter();
                        // A new filter is appended at the end, so its index equals the old list
                        // size.
                        headerFilters.add(mhf);
                    }
                    else {
                        mhf = (MatchHeaderFilter)headerFilters.get(niceform.getFilterIndex());
                    }
                    mhf.setFilterType(filterType);
                    mhf.setHeaderName(headerName);
                    mhf.setPolicyName(niceform.getPolicyName());
                    mhf.setRequired(niceform.isRequired());
                    
                    // The list is stored back and the whole Match is persisted through modifyTask.
                    m.setHeaderFilters(headerFilters);
                    mgr.modifyTask(m);
                }
            }
        } 
        catch (Exception x){
            WebUtils.addError(errors, x);
        }
    }

    private static IdentifyHeaderCondition.ValueType getFilterType(TaskMatchFilterForm niceform, ActionErrors errors)
    {
        // The form's string choice is looked up in TaskMatchFilterForm's filter type map. An
        // unknown choice yields null and adds an invalidChoice error on filterType.
        String choice = niceform.getFilterType();
        IdentifyHeaderCondition.ValueType type =
            (IdentifyHeaderCondition.ValueType)TaskMatchFilterForm.getFilterTypeMap().get(choice);
        if (type == null) {
            errors.add("filterType", new ActionMessage("common.error.invalidChoice"));
        }
        return type;
    }
}
