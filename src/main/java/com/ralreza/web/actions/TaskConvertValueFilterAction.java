/*
 * Shows or stores one value header filter of a Convert XML Node task, chosen by the mapping
 * parameter. "new" sets the form's new flag and fills it from a fresh filter. "save" checks the
 * posted choices and writes them into the task. Any other parameter fills the form from the filter
 * at the form's index. Every path finds the task by reference name through TaskListManager and
 * does nothing when that task is not a ConvertXmlNode. Check messages and caught exceptions gather
 * in the request's ActionErrors, which are passed on to pick the forward.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.ConvertValueHeaderFilter;
import com.ralreza.server.process.task.ConvertXmlNode;
import com.ralreza.server.process.task.IdentifyHeaderCondition;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskConvertValueFilterForm;
import com.ralreza.web.forms.TaskIdentifyFilterForm;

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
 * Edits a single value filter of a Convert XML Node task: either the one at the form's filter
 * index, or a new one when the form is flagged as new.
 */
public final class TaskConvertValueFilterAction
    extends Action
{

    /**
     * Only "new" sets the new flag; "save" reads whatever flag the form already carries, so a
     * posted new filter is appended and anything else overwrites the filter at the index.
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
    {
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        TaskConvertValueFilterForm niceform = (TaskConvertValueFilterForm)form;
        String cmd = mapping.getParameter();
        if ("new".equals(cmd)) {
            niceform.setNewFilter(true);
            populateForm(niceform, errors);
        }
        else if ("save".equals(cmd)) {
            save(niceform, errors);
        }
        else {
            populateForm(niceform, errors);
        }
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Returns null when the reference names no task or a task that is not a Convert XML Node.
     */
    private ConvertXmlNode getTask(TaskConvertValueFilterForm niceform) {
        AbstractTask at = TaskListManager.getInstance().getTask(niceform.getTaskReferenceName());
        ConvertXmlNode c = null;
        if (at instanceof ConvertXmlNode) {
            c = (ConvertXmlNode)at;
        }
        return c;
    }

    private void populateForm(TaskConvertValueFilterForm niceform, ActionErrors errors) {
        try {
            ConvertXmlNode c = getTask(niceform);
            if (c != null) {
                TaskList tl = TaskListManager.getInstance().getTaskList(c.getTaskListReferenceName());
                // Names come from the task list the task points to, not from the form, so the page
                // always shows the stored names.
                niceform.setTaskListReferenceName(tl.getReferenceName());
                niceform.setTaskListDisplayName(tl.getDisplayName());
                niceform.setTaskReferenceName(c.getReferenceName());
                niceform.setTaskDisplayName(c.getDisplayName());

                ConvertValueHeaderFilter filter;
                if (niceform.isNewFilter()) {
                    filter = new ConvertValueHeaderFilter();
                }
                else {
                    // An index outside the task's filter list throws from List.get; the catch
                    // below turns that into a request error.
                    filter = c.getHeaderFilters().get(niceform.getFilterIndex());
                }
                niceform.setFilterType(filter.getFilterType().toString());
                niceform.setHeaderName(filter.getHeaderName());
                niceform.setEnabled(filter.isEnabled());
            }
        } catch (Exception x) {
            // Every failure, a missing task list included, ends up as an error on the request
            // instead of leaving the action.
            WebUtils.addError(errors, x);
        }
    }

    private void save(TaskConvertValueFilterForm niceform, ActionErrors errors) {
        try {
            ConvertXmlNode c = getTask(niceform);
            if (c != null) {
                // Uses the same choice map as the Identify filter form, so both pages offer the
                // same filter types.
                IdentifyHeaderCondition.ValueType filterType =
                    TaskIdentifyFilterForm.getFilterTypeMap().get(niceform.getFilterType());
                // Types that need no source name keep this empty name.
                String headerName = "";
                if (filterType == null) {
                    errors.add("filterType", new ActionMessage("common.error.invalidChoice", niceform.getFilterType()));
                }
                else if (filterType.isNeedSourceName()) {
                    // Blank input becomes null and fails the required check, and other input is
                    // trimmed: "  X-Id " is stored as "X-Id".
                    headerName = StringUtils.trimToNull(niceform.getHeaderName());
                    if (StringUtils.isEmpty(headerName)) {
                        errors.add("headerName", new ActionMessage("common.error.required"));
                    }
                }

                // The task is changed only if every check above passed.
                if (errors.isEmpty()) {
                    List<ConvertValueHeaderFilter> filters = c.getHeaderFilters();
                    ConvertValueHeaderFilter filter;
                    if (niceform.isNewFilter()) {
                        filter = new ConvertValueHeaderFilter();
                        // The new filter is appended at the end of the task's list, which makes it
                        // the last index.
                        filters.add(filter);
                    }
                    else {
                        filter = filters.get(niceform.getFilterIndex());
                    }
                    filter.setFilterType(filterType);
                    filter.setHeaderName(headerName);
                    filter.setEnabled(niceform.isEnabled());
                    // The list given back is the one read from the task, now changed, and
                    // modifyTask then receives the whole task.
                    c.setHeaderFilters(filters);
                    TaskListManager.getInstance().modifyTask(c);
                }
            }
        }
        catch (Exception x) {
            WebUtils.addError(errors, x);
        }
    }
}
