/*
 * Copies a ProcessAttachments task into its form and parses the form back into the task.
 * populateTask stores the operation and target by enum name and the comparator by toString.
 * saveTask parses these back, falling back to REMOVE or CONTENT when a name does not parse. It
 * also records required-field errors that depend on the chosen options, then delegates to the
 * parent saveTask. A field that fails its check leaves the task's previous value in place.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.IdentifyHeaderCondition;
import com.ralreza.server.process.task.ProcessAttachments;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.util.StringUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskProcessAttachmentsForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

public class TaskProcessAttachmentsAction
    extends AbstractTaskAction
{
    @Override
    protected void populateTask(TaskForm form,
                                ActionErrors errors,
                                HttpServletRequest request,
                                AbstractTask t)
        throws Exception
    {
        TaskProcessAttachmentsForm niceform = (TaskProcessAttachmentsForm)form;
        ProcessAttachments pa = (ProcessAttachments)t;
        // With a null task the form is left untouched.
        if (pa != null) {
            niceform.setFilterAttachments(pa.isFilterAttachments());
            // name() is used so that Operation.valueOf and Target.valueOf in saveTask can read the
            // values back.
            niceform.setOperation(pa.getOperation().name());
            niceform.setComparator(pa.getComparator().toString());
            niceform.setHeaderName(pa.getHeaderName());
            niceform.setHeaderValue(pa.getHeaderValue());
            niceform.setTarget(pa.getTarget().name());
            niceform.setProcessHeaderName(pa.getProcessHeaderName());
            niceform.setUserAttribute(pa.getUserAttribute());
            niceform.setConvertAttachments(pa.isConvertAttachments());
        }
    }

    @Override
    protected AbstractTask createTask(TaskForm form, ActionErrors errors)
        throws Exception
    {
        return new ProcessAttachments();
    }

    @Override
    protected void saveTask(TaskForm form,
                            ActionErrors errors,
                            HttpServletRequest request,
                            TaskList parent,
                            AbstractTask t)
        throws Exception
    {
        TaskProcessAttachmentsForm niceform = (TaskProcessAttachmentsForm)form;
        ProcessAttachments pa = (ProcessAttachments)t;
        if (pa != null) {
            String comparatorStr = niceform.getComparator();
            boolean processAttachments = niceform.isFilterAttachments();
            IdentifyHeaderCondition.Comparator comparator = null;
            // The comparator is parsed and set only when filtering is on; otherwise it stays null
            // here and the task keeps its earlier comparator.
            if (processAttachments) {
                comparator =
                    TaskIdentifyFilterAction.getComparator(comparatorStr, errors);
                pa.setComparator(comparator);
            }
            try {
                // valueOf throws on a null or unknown name, and the operation then falls back to
                // REMOVE.
                pa.setOperation(ProcessAttachments.Operation.valueOf(niceform.getOperation()));
            }
            catch (Exception x) {
                pa.setOperation(ProcessAttachments.Operation.REMOVE);
            }
            pa.setFilterAttachments(processAttachments);
            String headerName = StringUtils.trimToNull(niceform.getHeaderName());
            // The header name is required only when filtering is on, and an error leaves the old
            // name on the task.
            if (processAttachments && StringUtils.isEmpty(headerName)) {
                errors.add("headerName", new ActionMessage("common.error.required"));
            }
            else {
                pa.setHeaderName(headerName);
            }
            String headerValue = StringUtils.trimToNull(niceform.getHeaderValue());
            // The header value is not stored for the EXISTS comparator. With filtering off the
            // comparator is null, so the value is stored.
            if (IdentifyHeaderCondition.Comparator.EXISTS != comparator) {
                pa.setHeaderValue(headerValue);
            }
            try {
                pa.setTarget(ProcessAttachments.Target.valueOf(niceform.getTarget()));
            }
            catch (Exception x) {
                pa.setTarget(ProcessAttachments.Target.CONTENT);
            }
            String processHeaderName = StringUtils.trimToNull(niceform.getProcessHeaderName());
            // Target and operation are read back from the task so that the fallbacks applied above
            // are respected.
            ProcessAttachments.Target target = pa.getTarget();
            ProcessAttachments.Operation operation = pa.getOperation();
            // A process header name is required only when the target is a header and the operation
            // is not a block.
            if (StringUtils.isEmpty(processHeaderName) && 
                target.isHeader() && 
                !operation.isBlock()) {
                errors.add("processHeaderName", 
                           new ActionMessage("common.error.required"));
            }
            else {
                pa.setProcessHeaderName(processHeaderName);
            }
            String userAttribute = StringUtils.trimToNull(niceform.getUserAttribute());
            // A user attribute is required for operations that map to or from a user attribute.
            if (StringUtils.isEmpty(userAttribute) && 
                (operation.isMapToUserAttribute() || operation.isMapFromUserAttribute())) {
                errors.add("userAttribute", 
                           new ActionMessage("common.error.required"));
            }
            else {
                pa.setUserAttribute(userAttribute);
            }
            pa.setConvertAttachments(niceform.isConvertAttachments());
        }
        // The parent saveTask runs even when errors were recorded above.
        super.saveTask(form, errors, request, parent, t);
    }
}
