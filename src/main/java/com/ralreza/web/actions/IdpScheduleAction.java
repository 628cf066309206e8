/*
 * Struts action behind the IDP schedule pages, with new, save, delete and show paths. A schedule
 * has seven days, indexed 0 to 6, each with an enabled flag and start and end hours and minutes,
 * plus an optional date range. The form holds these as strings: the checked day indices in one
 * array and the times in four parallel arrays. Save parses them onto a clone of the stored
 * schedule, and populateForm writes them back.
 */
package com.ralreza.web.actions;

import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.idp.IdpSchedule;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.IdpScheduleForm;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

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
 * Shows, creates, saves and deletes IDP schedules. The mapping parameter picks the operation;
 * without one the schedule named by the form's referenceId is shown. The schedule's setters and
 * the manager check the values.
 */
public class IdpScheduleAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final IdpScheduleForm form = (IdpScheduleForm) actionForm;
		final ActionErrors errors = WebUtils.getOrCreateErrors(request);
		final ActionMessages messages = WebUtils.getOrCreateMessages(request);
		final IdpManager manager = IdpManager.getInstance();
		final String parameter = mapping.getParameter();

		if ("new".equals(parameter)) {
			form.setNewForm(true);
			populateForm(form, new IdpSchedule());
		} else if ("save".equals(parameter)) {
			try {
				IdpSchedule schedule = form.isNewForm() ? new IdpSchedule() : manager.getIdpSchedule(form.getReferenceId()).clone();
				schedule.setDisplayName(form.getDisplayName().trim());
				schedule.setDescription(form.getDescription());
				// A day is enabled when its index appears among the checked values; with days
				// {"1","3"}, only days 1 and 3 are enabled. The four time arrays need an entry for
				// every index from 0 to 6. A missing or non-numeric entry throws, and the catch
				// reports it.
				for (int day = 0; day < 7; day++) {
					schedule.setDayEnabled(day, Arrays.asList(form.getDays()).contains(String.valueOf(day)));
					schedule.setStartHour(day, Integer.parseInt(form.getStartHour()[day].trim()));
					schedule.setStartMinute(day, Integer.parseInt(form.getStartMinute()[day].trim()));
					schedule.setEndHour(day, Integer.parseInt(form.getEndHour()[day].trim()));
					schedule.setEndMinute(day, Integer.parseInt(form.getEndMinute()[day].trim()));
				}
				schedule.setUseDateRange(form.isUseDateRange());
				if (form.isUseDateRange()) {
					// Both dates are parsed and checked as a pair before either is set, so a
					// refused range leaves the schedule's dates unchanged. When the range is off,
					// the dates are not touched at all.
					SimpleDateFormat format = new SimpleDateFormat(IdpScheduleForm.DATE_PATTERN);
					long start = format.parse(form.getStartDate().trim()).getTime();
					long end = format.parse(form.getEndDate().trim()).getTime();
					schedule.validateDateRange(start, end);
					schedule.setStartDate(start);
					schedule.setEndDate(end);
				}
				if (form.isNewForm()) {
					schedule.setReferenceName(schedule.getDisplayName());
					manager.addIdpSchedule(schedule);
					form.setNewForm(false);
					form.setReferenceId(schedule.getReferenceName());
				} else {
					manager.modifyIdpSchedule(schedule);
				}
				messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("idpSchedule.message.saved"));
			} catch (Exception e) {
				WebUtils.addError(errors, e);
			}
		} else if ("delete".equals(parameter)) {
			String[] selected = request.getParameterValues("selected");
			for (String name : selected == null ? new String[0] : selected) {
				try {
					manager.removeIdpSchedule(name);
				} catch (Exception e) {
					WebUtils.addError(errors, e);
				}
			}
		} else {
			IdpSchedule schedule = manager.getIdpSchedule(form.getReferenceId());
			if (schedule == null) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.exist.struts", form.getReferenceId()));
			} else {
				populateForm(form, schedule);
			}
		}
		return WebUtils.findForward(request, mapping, WebUtils.SUCCESS, errors);
	}

	private void populateForm(IdpScheduleForm form, IdpSchedule schedule) {
		form.setReferenceId(schedule.getReferenceName());
		form.setDisplayName(schedule.getDisplayName());
		form.setDescription(schedule.getDescription());
		// days is filled from the front with the enabled indices only, then cut to their count.
		// For example, days 1 and 3 enabled give ["1","3"].
		String[] days = new String[7];
		int enabled = 0;
		for (int day = 0; day < 7; day++) {
			if (schedule.isDayEnabled(day)) {
				days[enabled++] = String.valueOf(day);
			}
			// The times are written into the form's own arrays, which must already hold seven
			// entries.
			form.getStartHour()[day] = String.valueOf(schedule.getStartHour(day));
			form.getStartMinute()[day] = String.valueOf(schedule.getStartMinute(day));
			form.getEndHour()[day] = String.valueOf(schedule.getEndHour(day));
			form.getEndMinute()[day] = String.valueOf(schedule.getEndMinute(day));
		}
		form.setDays(Arrays.copyOf(days, enabled));
		form.setUseDateRange(schedule.isUseDateRange());
		// Without a date range, the form's date fields keep whatever they held before.
		if (schedule.isUseDateRange()) {
			SimpleDateFormat format = new SimpleDateFormat(IdpScheduleForm.DATE_PATTERN);
			form.setStartDate(format.format(new Date(schedule.getStartDate())));
			form.setEndDate(format.format(new Date(schedule.getEndDate())));
		}
	}
}
