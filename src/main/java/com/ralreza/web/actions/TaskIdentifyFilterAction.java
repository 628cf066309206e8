/*
 * Shows or stores one header condition of an Identify task, chosen by the mapping parameter. It
 * works like the value filter editor but also handles a comparator, a value type and a value. A
 * password value type is shown as a fixed mask. On save, a value that comes back equal to that
 * mask leaves the stored value in place. Filter and value types go through the form's filter-type
 * map, while comparators use their enum names. The task is changed only after every check has
 * passed.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.Identify;
import com.ralreza.server.process.task.IdentifyHeaderCondition;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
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
 * Action of the filters of the identify task: edits a single header condition of an Identify
 * task, either the one at the form's filter index, or a new one when the form is flagged as new.
 */
public class TaskIdentifyFilterAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		TaskIdentifyFilterForm niceform = (TaskIdentifyFilterForm) form;
		String cmd = mapping.getParameter();
		if ("new".equals(cmd)) {
			// Only "new" sets the flag; "save" uses the flag the posted form carries.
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
	 * Returns null when the reference names no task or a task that is not an Identify.
	 */
	private static Identify getTask(TaskIdentifyFilterForm niceform) {
		AbstractTask at = TaskListManager.getInstance().getTask(niceform.getTaskReferenceName());
		return at instanceof Identify ? (Identify) at : null;
	}

	private static void populateForm(TaskIdentifyFilterForm niceform, ActionErrors errors) {
		try {
			Identify identify = getTask(niceform);
			if (identify != null) {
				TaskList tl = TaskListManager.getInstance().getTaskList(identify.getTaskListReferenceName());
				niceform.setTaskListReferenceName(tl.getReferenceName());
				niceform.setTaskListDisplayName(tl.getDisplayName());
				niceform.setTaskReferenceName(identify.getReferenceName());
				niceform.setTaskDisplayName(identify.getDisplayName());

				// A new filter shows the defaults of a fresh condition.
				IdentifyHeaderCondition condition = niceform.isNewFilter() ? new IdentifyHeaderCondition()
						: identify.getHeaderConditions().get(niceform.getFilterIndex());
				niceform.setFilterType(condition.getFilterType().toString());
				niceform.setHeaderName(condition.getHeaderName());
				niceform.setComparator(condition.getComparator().toString());
				niceform.setValueType(condition.getValueType().toString());
				// Stored passwords never reach the page; the mask is shown in their place.
				niceform.setValue(condition.getValueType().isPassword() ? "********" : condition.getValue());
				niceform.setEnabled(condition.isEnabled());
			}
		} catch (Exception x) {
			WebUtils.addError(errors, x);
		}
	}

	private static void save(TaskIdentifyFilterForm niceform, ActionErrors errors) {
		try {
			Identify identify = getTask(niceform);
			if (identify != null) {
				// Filter type and value type both use the filter-type map, each reporting on its
				// own field.
				IdentifyHeaderCondition.ValueType filterType = getValueType(niceform.getFilterType(), "filterType", errors);
				// Types that need no source name store an empty header name.
				String headerName = "";
				// A null filter type already has its error, so the name check is skipped.
				if (filterType != null && filterType.isNeedSourceName()) {
					headerName = StringUtils.trimToNull(niceform.getHeaderName());
					if (StringUtils.isEmpty(headerName)) {
						errors.add("headerName", new ActionMessage("common.error.required"));
					}
				}
				IdentifyHeaderCondition.Comparator comparator = getComparator(niceform.getComparator(), errors);
				IdentifyHeaderCondition.ValueType valueType = getValueType(niceform.getValueType(), "valueType", errors);

				// The task is changed only if every check above passed.
				if (errors.isEmpty()) {
					List<IdentifyHeaderCondition> conditions = identify.getHeaderConditions();
					IdentifyHeaderCondition condition;
					if (niceform.isNewFilter()) {
						condition = new IdentifyHeaderCondition();
						// A new condition is appended, so it becomes the last index.
						conditions.add(condition);
					}
					else {
						condition = conditions.get(niceform.getFilterIndex());
					}
					condition.setFilterType(filterType);
					condition.setHeaderName(headerName);
					condition.setComparator(comparator);
					condition.setValueType(valueType);
					// the mask of a stored password coming back means the value was not edited
					if (!(valueType.isPassword() && "********".equals(niceform.getValue()))) {
						condition.setValue(niceform.getValue());
					}
					condition.setEnabled(niceform.isEnabled());
					identify.setHeaderConditions(conditions);
					// The task gets back its own list, now changed, and modifyTask receives the
					// whole task.
					TaskListManager.getInstance().modifyTask(identify);
				}
			}
		} catch (Exception x) {
			WebUtils.addError(errors, x);
		}
	}

	/**
	 * Maps a choice of the form's type list to a ValueType. An unknown choice adds an
	 * invalidChoice error and returns null.
	 */
	private static IdentifyHeaderCondition.ValueType getValueType(String choice, String field, ActionErrors errors) {
		// Any choice missing from the map, unknown or absent, gives null here.
		IdentifyHeaderCondition.ValueType type = TaskIdentifyFilterForm.getFilterTypeMap().get(choice);
		if (type == null) {
			errors.add(field, new ActionMessage("common.error.invalidChoice", choice));
		}
		return type;
	}

	/**
	 * @return the comparator of the given name; null, with an error on "comparator", for a name
	 *         of no comparator
	 */
	public static IdentifyHeaderCondition.Comparator getComparator(String name, ActionErrors errors) {
		try {
			// Null or an unknown name makes valueOf throw a RuntimeException, which is turned into
			// an invalidChoice error on "comparator".
			return IdentifyHeaderCondition.Comparator.valueOf(name);
		} catch (RuntimeException e) {
			errors.add("comparator", new ActionMessage("common.error.invalidChoice", name));
			return null;
		}
	}
}
