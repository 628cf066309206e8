/*
 * On every call, loads the header mapper task and puts its own name and its task list's names on
 * the form. For "save" it builds one entry from the form's source and target choices. It appends
 * the entry only if no check failed and then hands the task to modifyTask. Any exception, a wrong
 * task type included, is caught and reported.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.server.process.task.ProtocolHeaderMapper;
import com.ralreza.server.process.task.ProtocolHeaderMapperEntry;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskHeaderMapperEntryForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Adds an entry to the header mapper task named by the form's task reference name: "new" shows the
 * empty entry, "save" appends it to the task's entries.
 */
public final class TaskHeaderMapperEntryAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		TaskHeaderMapperEntryForm entryForm = (TaskHeaderMapperEntryForm) form;
		TaskListManager tlm = TaskListManager.getInstance();
		try {
			// The cast fails for a task of another type, and the catch below reports it.
			ProtocolHeaderMapper mapper = (ProtocolHeaderMapper) tlm.getTask(entryForm.getTaskReferenceName());
			entryForm.setTaskListReferenceName(mapper.getTaskListReferenceName());
			entryForm.setTaskListDisplayName(tlm.getTaskList(mapper.getTaskListReferenceName()).getDisplayName());
			entryForm.setTaskDisplayName(mapper.getDisplayName());
			if ("save".equals(mapping.getParameter())) {
				ProtocolHeaderMapperEntry entry = new ProtocolHeaderMapperEntry();
				// All four checks always run, so each bad field gets its own message in a single
				// pass.
				entry.setSourceType(valueType(entryForm.getSourceType(), "sourceType", errors));
				// The name is checked against the type just set; an invalid type is null and so
				// skips the required check.
				entry.setSourceName(name(entry.getSourceType(), entryForm.getSourceName(), "sourceName", errors));
				entry.setTargetType(valueType(entryForm.getTargetType(), "targetType", errors));
				entry.setTargetName(name(entry.getTargetType(), entryForm.getTargetName(), "targetName", errors));
				if (errors.isEmpty()) {
					// The entry is added to the list the task returns, so it goes last.
					mapper.getEntries().add(entry);
					tlm.modifyTask(mapper);
				}
			}
		} catch (Exception e) {
			WebUtils.addError(errors, e);
		}
		return WebUtils.findForward(request, mapping, errors);
	}

	private static ValueType valueType(String name, String field, ActionErrors errors) {
		try {
			// Both an unknown name and null throw a RuntimeException from valueOf; for example
			// "FOO" gives an invalidChoice error on the given field.
			return ValueType.valueOf(name);
		} catch (RuntimeException e) {
			errors.add(field, new ActionMessage("common.error.invalidChoice", name));
			return null;
		}
	}

	/** The name, required for a type that reads or writes one named value. */
	private static String name(ValueType type, String name, String field, ActionErrors errors) {
		if (type != null && type.isNeedSourceName() && StringUtils.isBlank(name)) {
			errors.add(field, new ActionMessage("common.error.required"));
		}
		// Null is stored as an empty name; other names are kept untrimmed, even blank ones for
		// types that need no name.
		return name == null ? "" : name;
	}
}
