package com.ralreza.web.actions;

import com.ralreza.server.SystemManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.reporting.DeliveryFormat;
import com.ralreza.server.reporting.ReportingManager;
import com.ralreza.server.reporting.ReportingPolicy;
import com.ralreza.server.reporting.ReportingSchedule;
import com.ralreza.server.reporting.ScheduleType;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsdlReportScheduleForm;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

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
 * Manages a Struts Action desinged to configure the WSDL Reporting Schedule
 */
public final class WsdlReportScheduleAction extends Action {

    private static final TypedLogger AUDIT_LOG = LoggingManager.getInstance().getAuditLogger();

    /**
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public final ActionForward execute(ActionMapping mapping, ActionForm form,
                                       HttpServletRequest request, HttpServletResponse response)
    {
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        WsdlReportScheduleForm wrsForm = (WsdlReportScheduleForm) form;

        // The mapping parameter picks the path: "save" stores the posted values, and any other
        // value loads the stored policy into the form.
        if ("save".equals(mapping.getParameter()))
            save(wrsForm, errors, messages);
        else
            populateForm(wrsForm);
        // This runs after either branch, so the page always gets its dropdown lists, even when
        // saving failed validation. It also replaces the user dropdown set in populateForm.
        populateDropdowns(wrsForm);
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * populates the view with the information for this policy, where
     * possible, otherwise leave unpopulated (i.e. if user expects to create
     * schedule referring to a specific user, must make sure user exists and
     * has an email address set)
     *
     * @param wrsForm - the form to populate
     */
    private final void populateForm(WsdlReportScheduleForm wrsForm) {
        // load policy from Reporting Manager
        String policyID = wrsForm.getPolicyID();
        ReportingPolicy policy = ReportingManager.getInstance().getReportingPolicy(policyID);
        wrsForm.setReportName(policy.getDisplayName());

        // set format(s)
        Set formatSet = policy.getDeliveryFormatSet();
        String[] formats = new String[formatSet.size()];
        int i = 0;

        for (Iterator iter = formatSet.iterator(); iter.hasNext();)
            formats[i++] = ((DeliveryFormat) iter.next()).name();
        wrsForm.setFormat(formats);

        // load reporting schedule
        ReportingSchedule rs = policy.getReportingSchedule();

        // load users for delivery
        wrsForm.setSystemUsers(StringUtils.toStringArray(policy.getUserList()));
        // populateDropdowns, which execute always calls afterwards, overwrites this with users
        // that have an email address, sorted in natural order.
        wrsForm.setUserDropdown(policy.getUserList());

        wrsForm.setOtherEmails(emailListToString(policy.getEmailList()));
        ScheduleType type = rs.getScheduleTypeEnum();
        // A disabled schedule, or one with no type, is shown as "none". A type not handled below
        // leaves the frequency as it already was on the form.
        if (rs.isEnabled() && type != null) {
            switch (type) {
                case DAILY:
                    wrsForm.setFrequency("daily");
                    break;
                case WEEKLY:
                    wrsForm.setFrequency("weekly");
                    wrsForm.setDayOfWeek(rs.getScheduleDate());
                    break;
                case MONTHLY:
                    wrsForm.setFrequency("monthly");
                    wrsForm.setDayOfMonth(Integer.toString(rs.getScheduleDate()));
                    break;
            }
        } else {
            wrsForm.setFrequency("none");
        }

        // hours are stored as 24 hour time -- convert to 12 hour time
		// for the user (0 = AM, 1 = PM)
		int hour = rs.getStartHour();
		int amPm = 0;
		// A negative stored hour means no start time has been set, so it is shown as hour 0 AM.
		if (hour < 0) {
			// default -- midnight
			hour = 0;
		} else if (hour >= 12) {
			amPm = 1;
			hour -= 12;
		}

        int minute = rs.getStartMinute();
        // A negative stored minute is shown as 0.
        if (minute < 0) {
            minute = 0;
        }

        wrsForm.setTime(WebUtils.formatTime(hour, minute));
		wrsForm.setAmPm(amPm);
    }

    /**
     * populates drop-down fields on the form
     * @param wrsForm to populate dropdowns on
     */
    private final void populateDropdowns(WsdlReportScheduleForm wrsForm) {
        // get list of users that can be sent summary reports
        AccessManager accessMan = AccessManager.getInstance();
        UserPolicy[] usersFound = accessMan.getUserPolicies();
        ArrayList users = new ArrayList(usersFound.length);
        for (UserPolicy userPolicy : usersFound) {
            String email = userPolicy.getEmail();
            if (!StringUtils.isEmpty(email)) {
                users.add(userPolicy.getReferenceName());
            }
        }
        Collections.sort(users, NaturalOrderComparator.NATURAL);
        wrsForm.setUserDropdown(users);

        // populate form with drop-down for days of week
        String[] weekdays = new DateFormatSymbols(ResourceBundleWrapper.WEBADMIN.getLocale())
                                                                .getWeekdays();
        // The keys 1 to 7 match Calendar.SUNDAY through Calendar.SATURDAY. The weekly branch of
        // save stores the chosen key unchanged as the schedule date.
        List daysOfWeek = new ArrayList(7);
        daysOfWeek.add(new Pair(1, weekdays[Calendar.SUNDAY]));
        daysOfWeek.add(new Pair(2, weekdays[Calendar.MONDAY]));
        daysOfWeek.add(new Pair(3, weekdays[Calendar.TUESDAY]));
        daysOfWeek.add(new Pair(4, weekdays[Calendar.WEDNESDAY]));
        daysOfWeek.add(new Pair(5, weekdays[Calendar.THURSDAY]));
        daysOfWeek.add(new Pair(6, weekdays[Calendar.FRIDAY]));
        daysOfWeek.add(new Pair(7, weekdays[Calendar.SATURDAY]));
        wrsForm.setDaysOfWeekDropdown(daysOfWeek);

        wrsForm.setAmPmDropdown(WebUtils.getTimePeriodDropdown());
    }

    /**
     * saves posted values from form to ReportingPolicy Object
     *
     * @param wrsForm - holds posted values
     * @param errors - holds validation errors generated by input
     */
    private final void save(WsdlReportScheduleForm wrsForm, ActionErrors errors,
                            ActionMessages messages) {
        //  use SimpleDateFormat to validate time
        DateFormat time = new SimpleDateFormat("hh:mm");
        // With a non-lenient parser, "hh:mm" accepts only 12-hour clock values. Out-of-range input
        // such as "13:70" raises ParseException instead of rolling over.
        time.setLenient(false);

        String policyID = wrsForm.getPolicyID();
        ReportingManager reportingMan = ReportingManager.getInstance();

        // load policy and update
        ReportingPolicy policy = reportingMan.getReportingPolicy(policyID);

        String frequency = wrsForm.getFrequency();
        String[] formats = wrsForm.getFormat();
        // Formats are always cleared first, so posting no formats leaves the policy with none.
        policy.clearDeliveryFormat();

        if (null != formats) {
            EnumSet set = EnumSet.noneOf(DeliveryFormat.class);
            for (String f : formats) {
                try {
                    // valueOf throws on names that are not DeliveryFormat constants. Such values
                    // are logged and skipped, and the remaining formats are still saved.
                    set.add(DeliveryFormat.valueOf(f));
                } catch (Exception e) {
                    AUDIT_LOG.finer("Unknown format: " + f);
                }
            }

            policy.setDeliveryFormatSet(set);
        }
        else if (!"none".equals(frequency))
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("wsdlReportSchedule.error.chooseFormat"));

        if (null != wrsForm.getSystemUsers())
            policy.setUserList(Arrays.asList(wrsForm.getSystemUsers()));
        else
            policy.setUserList(Collections.<String>emptyList());

        List emailList = parseEmailList(wrsForm.getOtherEmails());

        // The list is set on the policy before validation, but the policy is stored only when
        // there are no errors. Only one address error is reported, however many addresses are bad.
        policy.setEmailList(emailList);

        for (Object o : emailList) {
            String email = (String) o;

            if (!AddressValidator.isValidEmailAddress(email)) {
                errors.add("otherEmails", new ActionMessage("common.error.emailFormat"));
                break;
            }
        }

        // An enabled schedule needs at least one system user or one other email address. The check
        // reads the lists that were just set above.
        if (!"none".equals(frequency) && policy.getUserList().size() == 0 &&
                policy.getEmailList().size() == 0)
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("wsdlReportSchedule.error.setUserOrEmail"));

        //  look at frequency radio options to decide what to set in Reporting Manager
        if ("none".equals(frequency)) {
            policy.disableSchedule();
            // The type is cleared so that populateForm later shows "none".
            policy.getReportingSchedule().setScheduleTypeEnum(null);
        } else {
            //  getting here means we need to set the schedule for this policy
            int date = -1;

            //  set ScheduleType
            ScheduleType scheduleType;

            if ("daily".equals(frequency)) {
                scheduleType = ScheduleType.DAILY;
            } else if ("weekly".equals(frequency)) {
                scheduleType = ScheduleType.WEEKLY;
                date = wrsForm.getDayOfWeek();
            } else {
                scheduleType = ScheduleType.MONTHLY;
                try {
                    int day = Integer.parseInt(wrsForm.getDayOfMonth());
                    // Days 1 to 28 exist in every month, including February.
                    if (day >= 1 && day <= 28)
                        date = day;
                    else
                        errors.add("dayOfMonth", new ActionMessage("wsdlReportSchedule.error.invalidDate"));
                } catch (NumberFormatException e) {
                    errors.add("dayOfMonth", new ActionMessage("wsdlReportSchedule.error.invalidDate"));
                }
            }

            //  see if user has entered a good string field for start time
            //  if not dump a good example into the field ...
            int hour = 0;
            int minute = 0;
            try {
                Date start = time.parse(wrsForm.getTime());

                //
                // translate user supplied hour from AM/PM to 24 hour time
                //
                Calendar rightNow = Calendar.getInstance();
                rightNow.setTime(start);
                // "hh" parses 12 as hour 0, so 12 AM gives 0 and 12 PM gives 0 + 12 = 12. For
                // example, 02:15 with PM gives 14:15.
                hour = rightNow.get(Calendar.HOUR_OF_DAY);

                // make sure a reasonable hour is entered. I.e. 12 AM is midnight,
                // 12 PM is noon, 0202 PM does not exist
                if (hour < 12 && wrsForm.getAmPm() == 1)
                    hour += 12;

                minute = rightNow.get(Calendar.MINUTE);
            } catch (ParseException pEx) {
                // The error message carries the current time in "hh:mm" form as an example of
                // valid input.
                errors.add("time", new ActionMessage("common.error.timeFormat", time.format(new Date())));
            }

            // Any earlier error, including a missing format or recipient, stops the schedule from
            // being enabled.
            if (errors.isEmpty()) {
                //  now enable schedule
                policy.enableSchedule(scheduleType, date, hour, minute);
            }
        }

        // we cannot send email if the email host is not set
        String hostname = SystemManager.getInstance().getSystemPolicy().getSmtpServer();
        // A missing SMTP host is added as a message, not an error, so the save still goes ahead.
        if (StringUtils.isEmpty(hostname))
            messages.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("wsdlReportSchedule.error.smtpServerNotSet"));

        //  update policy and store
        if (errors.isEmpty()) {
            //  save in reporting manager
            try {
                // Failures while storing are shown as form errors, not propagated.
                reportingMan.modifyReportingPolicy(policy);
            } catch (Exception e) {
                WebUtils.addError(errors, e);
            }
        }
    }

    /**
     * creates a string representation of a list of email addresses
     *
     * @param emails - list of addresses to convert into a string
     * @return string representation of a list of email addresses
     */
    private final String emailListToString(List<String> emails) {
        // join addresses with a comma separator
        StringBuilder otherEmails = new StringBuilder();

        for (String email : emails)
            otherEmails.append(", ").append(email);

        // This drops the leading ", ". For an empty list the builder is empty, and delete clamps
        // its end index, so the result is "".
        otherEmails.delete(0, 2);

        return otherEmails.toString();
    }

    /**
     * breaks up string into tokens, where tokens are separated by comma & spaces
     * are trimmed.
     *
     * @param emailString - string to parse out into tokens
     *
     * @return returns a list containing the email addresses parsed out from the
     *         passed in string. If no email addresses are found, then an empty
     *         list is returned
     */
    private final List<String> parseEmailList(String emailString) {
        // Blank entries, such as " " between two commas, become empty strings after trimming.
        StringTokenizer tokens = new StringTokenizer(emailString, ",");
        LinkedList<String> emailList = new LinkedList<String>();

        while (tokens.hasMoreTokens()) {
            emailList.add(tokens.nextToken().trim());
        }

        return emailList;
    }
}
