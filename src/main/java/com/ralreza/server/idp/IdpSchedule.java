/*
 * Models a weekly schedule in which each of the seven days, Sunday first, has an enabled flag and
 * a start and end hour and minute, and an optional inclusive date range can limit the whole
 * schedule. isActive answers whether an epoch-millisecond time falls inside the schedule, using a
 * window for one day that is cached in shared fields; init and moveRange rebuild it when a time
 * passes the cached day or a time setter has cleared it. The schedule also converts to and from a
 * space-separated string and renders itself as log text and as a display map. The cache methods
 * are synchronized on the instance.
 */
package com.ralreza.server.idp;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.util.DateUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Weekly schedule with a time window for each day and an optional date range.
 */
@TaskLink(url = IdpSchedule.LINK_URL)
@ListLink(url = IdpSchedule.LIST_LINK_URL)
@ObjectType(displayKey = "IDPSCHEDULE_TYPE")
public class IdpSchedule extends AbstractManagedObject {

    private static final boolean DEFAULT_DAY_ENABLED = true;
    private static final int DEFAULT_START_HOUR = 0;
    private static final int DEFAULT_START_MINUTE = 0;
    private static final int DEFAULT_END_HOUR = 0;
    private static final int DEFAULT_END_MINUTE = 0;
    /**
     * Tokens per day in the setDaysAndTimes and getDaysAndTimes string: enabled, start hour, start
     * minute, end hour, end minute; seven days make 35 tokens.
     */
    private static final int NUM_CONFIG_ENTRIES = 5;
    private static final String DELIMITER_CHAR = " ";
    /**
     * Built by the no-argument constructor, so it is an anytime schedule; getDefaultIdpSchedule
     * hands out clones, so callers get copies rather than this instance.
     */
    private static final IdpSchedule DEFAULT = new IdpSchedule();
    /**
     * In getDisplayParameterMap, hours above this value lose 12 and are shown as PM.
     */
    private static final int NUM_AM_HOURS = 12;
    /**
     * Shared by all instances; SimpleDateFormat is not thread-safe, so toString formats inside a
     * block that is synchronized on it.
     */
    private static final DateFormat IDP_SCHEDULE_DATE_FORMAT = new SimpleDateFormat("EEE MMM dd yyyy", Locale.US);

    public static final String LINK_URL = "/showIdpSchedule.do?referenceId=%s";
    public static final String LIST_LINK_URL = "/showIdpScheduleList.do";

    /**
     * All five arrays use index 0 for Sunday through 6 for Saturday, the same as
     * Calendar.DAY_OF_WEEK minus one as computed in init.
     */
    private boolean[] _daysOfTheWeek = new boolean[7];
    private int[] _startHour = new int[7];
    private int[] _startMinute = new int[7];
    private int[] _endHour = new int[7];
    private int[] _endMinute = new int[7];

    /**
     * Cached window for the day last evaluated, in epoch ms. -1 means nothing is cached yet and
     * forces init on the next isActive call.
     */
    private long _currentLongStartTime = -1;
    /**
     * Window end on the cached day in epoch ms; it can lie before the start, which marks a window
     * that wraps past midnight.
     */
    private long _currentLongEndTime = -1;
    /**
     * Midnight that begins the day after the cached day; isActive rebuilds the cache only for
     * times later than this.
     */
    private long _currentLastDay = -1;
    /**
     * Index 0-6 of the cached day, used by isActive to read that day's enabled flag.
     */
    private int _currentDayOfWeek = -1;

    /**
     * When false, isActive ignores _startDate and _endDate.
     */
    private boolean _useDateRange;

    /**
     * Inclusive bounds in epoch ms checked by isActive; setStartDate stores its value as given,
     * while setEndDate first passes its value through DateUtils.toDayBoundary.
     */
    private long _startDate;
    private long _endDate;

    public IdpSchedule() {
        super();
        // Every new schedule starts with all days enabled, 00:00-00:00 windows and no date range.
        setToAnytime();
    }

    /**
     * Returns a copy of all seven 'day enabled' flags.
     * The order is: Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, and Saturday.
     */
    public boolean[] getDaysOfWeek() {
        return (boolean[]) _daysOfTheWeek.clone();
    }

    /**
     * Returns a copy of all seven 'start hour' values.
     * The order is: Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, and Saturday.
     */
    public int[] getStartHour() {
        return (int[]) _startHour.clone();
    }

    /**
     * Returns a copy of all seven 'end hour' values.
     * The order is: Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, and Saturday.
     */
    public int[] getEndHour() {
        return (int[]) _endHour.clone();
    }

    /**
     * Returns a copy of all seven 'start minute' values.
     * The order is: Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, and Saturday.
     */
    public int[] getStartMinute() {
        return (int[]) _startMinute.clone();
    }

    /**
     * Returns a copy of all seven 'end minute' values.
     * The order is: Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, and Saturday.
     */
    public int[] getEndMinute() {
        return (int[]) _endMinute.clone();
    }

    /**
     * Sets all days flag to TRUE.
     * Sets all start times to zero (midnight).
     * Sets all end times to zero (midnight).
     */
    public void setToAnytime() {
        for (int i = 0; i < 7; i++) {
            _daysOfTheWeek[i] = true;
            _startHour[i] = 0;
            _startMinute[i] = 0;
            _endHour[i] = 0;
            _endMinute[i] = 0;
            _useDateRange = false;
        }
        // The times have just been reset, so any cached window is dropped and the next isActive
        // call runs init.
        clearCachedWindow();
    }

    public boolean isDayEnabled(int day) {
        // Valid days run from 0 (Sunday) to 6 (Saturday); anything else is rejected before the
        // array is touched, here and in every per-day accessor below.
        if (day < 0 || day > 6) {
            throw new IllegalArgumentException("Invalid day");
        }
        return _daysOfTheWeek[day];
    }

    public void setDayEnabled(int day, boolean enabled) {
        if (day < 0 || day > 6) {
            throw new IllegalArgumentException("Invalid day");
        }
        // No cache reset is needed: isActive reads the day flag from the array on every call
        // rather than from the cached window.
        _daysOfTheWeek[day] = enabled;
    }

    public int getStartHour(int day) {
        if (day < 0 || day > 6) {
            throw new IllegalArgumentException("Invalid day");
        }
        return _startHour[day];
    }

    public void setStartHour(int day, int hour) {
        if (day < 0 || day > 6) {
            throw new IllegalArgumentException("Invalid day");
        }
        // TimeUnit.DAYS.toHours(1) is 24, so hours 0 to 23 are accepted; setEndHour applies the
        // same range.
        if (hour < 0 || hour >= TimeUnit.DAYS.toHours(1L)) {
            throw new IllegalArgumentException("Invalid hour");
        }
        _startHour[day] = hour;
        // The cached start and end were computed from the old hour, so they are dropped and the
        // next isActive call sees -1 and runs init.
        clearCachedWindow();
    }

    public int getStartMinute(int day) {
        if (day < 0 || day > 6) {
            throw new IllegalArgumentException("Invalid day");
        }
        return _startMinute[day];
    }

    public void setStartMinute(int day, int minute) {
        if (day < 0 || day > 6) {
            throw new IllegalArgumentException("Invalid day");
        }
        // TimeUnit.HOURS.toMinutes(1) is 60, so minutes 0 to 59 are accepted; setEndMinute applies
        // the same range.
        if (minute < 0 || minute >= TimeUnit.HOURS.toMinutes(1L)) {
            throw new IllegalArgumentException("Invalid minute");
        }
        _startMinute[day] = minute;
        clearCachedWindow();
    }

    public int getEndHour(int day) {
        if (day < 0 || day > 6) {
            throw new IllegalArgumentException("Invalid day");
        }
        return _endHour[day];
    }

    public void setEndHour(int day, int hour) {
        if (day < 0 || day > 6) {
            throw new IllegalArgumentException("Invalid day");
        }
        if (hour < 0 || hour >= TimeUnit.DAYS.toHours(1L)) {
            throw new IllegalArgumentException("Invalid hour");
        }
        _endHour[day] = hour;
        clearCachedWindow();
    }

    public int getEndMinute(int day) {
        if (day < 0 || day > 6) {
            throw new IllegalArgumentException("Invalid day");
        }
        return _endMinute[day];
    }

    public void setEndMinute(int day, int minute) {
        if (day < 0 || day > 6) {
            throw new IllegalArgumentException("Invalid day");
        }
        if (minute < 0 || minute >= TimeUnit.HOURS.toMinutes(1L)) {
            throw new IllegalArgumentException("Invalid minute");
        }
        _endMinute[day] = minute;
        clearCachedWindow();
    }

    public final boolean isUseDateRange() {
        return _useDateRange;
    }

    public final void setUseDateRange(boolean newUseDateRange) {
        // isActive reads this flag and both dates on every call, so these setters need not clear
        // the cached window.
        _useDateRange = newUseDateRange;
    }

    public final long getStartDate() {
        return _startDate;
    }

    public final void setStartDate(long newStartDate) {
        _startDate = newStartDate;
    }

    public final long getEndDate() {
        return _endDate;
    }

    /**
     * Sets the end date; values that are not positive are ignored.
     */
    public final void setEndDate(long date) {
        // Values of 0 or less leave the previous end date in place.
        if (date > 0) {
            Date dateIn = new Date(date);
            _endDate = DateUtils.toDayBoundary(dateIn, true).getTime();
        }
    }

    private final void advanceDayOfWeek(Calendar cal) {

        // Adds 86,400,000 ms, a fixed 24 hours, a value that fits in the int that Calendar.add
        // takes.
        cal.add(Calendar.MILLISECOND,
            (int) TimeUnit.DAYS.toMillis(1L));
    }

    /**
     * Builds the cached window for the day held in cal: start and end are that day at the
     * configured times with seconds zeroed, so on a 22:00-06:00 day the end lies before the start.
     * Called only from init, which sets _currentDayOfWeek first.
     */
    private synchronized void moveRange(Calendar cal) {
        int tempSH = _startHour[_currentDayOfWeek];
        int tempSM = _startMinute[_currentDayOfWeek];
        int tempEH = _endHour[_currentDayOfWeek];
        int tempEM = _endMinute[_currentDayOfWeek];

        // 00:00 - 00:00 is anytime for that day
        cal.set(Calendar.HOUR_OF_DAY, tempSH);
        cal.set(Calendar.MINUTE, tempSM);
        cal.set(Calendar.SECOND, 0);
        _currentLongStartTime = cal.getTimeInMillis();

        cal.set(Calendar.HOUR_OF_DAY, tempEH);
        cal.set(Calendar.MINUTE, tempEM);
        cal.set(Calendar.SECOND, 0);
        _currentLongEndTime = cal.getTimeInMillis();

        // get a copy of calendar set to midnight the next day.
        Calendar nextDay = (Calendar) cal.clone();
        advanceDayOfWeek(nextDay);
        nextDay.set(Calendar.HOUR_OF_DAY, 0);
        nextDay.set(Calendar.MINUTE, 0);
        nextDay.set(Calendar.SECOND, 0);
        // For a time on a Monday this yields Tuesday 00:00, so the cache stays valid for the rest
        // of Monday.
        _currentLastDay = nextDay.getTimeInMillis();

        // the cached day must end after the current window; otherwise move it two days further.
        long schelMS = cal.getTimeInMillis();
        // If the computed midnight is not after the time now held in cal (the window end), the
        // boundary is moved two more days ahead and zeroed again.
        if (_currentLastDay <= schelMS) {
            advanceDayOfWeek(nextDay);
            advanceDayOfWeek(nextDay);
            nextDay.set(Calendar.HOUR_OF_DAY, 0);
            nextDay.set(Calendar.MINUTE, 0);
            nextDay.set(Calendar.SECOND, 0);
            _currentLastDay = nextDay.getTimeInMillis();
        }
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives the
     * array index; a Wednesday gives 4 - 1 = 3.
     */
    private synchronized void init(long schel) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(schel));
        _currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        moveRange(cal);
    }

    /**
     * Only the start is reset, because -1 there is the marker that isActive tests; the other cache
     * fields are overwritten by the next init.
     */
    private synchronized void clearCachedWindow() {
        _currentLongStartTime = -1;
    }

    private synchronized boolean isWithinTimeWindow(long schel) {

        boolean active = false;
        // Start before end, e.g. 09:00-17:00: active from 09:00 through 17:00 inclusive. Otherwise
        // the start is at or after the end: 22:00-06:00 is active at 23:00 and at 03:00 but not at
        // 12:00, and 00:00-00:00 has both ends at midnight, so every time that day is at or after
        // the start and the day is active throughout.
        if (_currentLongStartTime < _currentLongEndTime) {
            // start time is before end time: active if the time falls within this range.
            active = (schel >= _currentLongStartTime) && (schel <= _currentLongEndTime);
        } else {
            // window wraps past midnight: active after the start or before the end.
            active = (schel >= _currentLongStartTime) || (schel <= _currentLongEndTime);
        }
        return active;

    }

    public final synchronized boolean isActive(long schel) {

        // Only a time after _currentLastDay, or a change to the times, rebuilds the cache. An
        // earlier time is checked against the window already cached.
        if (_currentLongStartTime == -1  // first time.
            || schel > _currentLastDay) { // after day cached, time to reinit.
            // For example, with Monday cached, a call for Tuesday 10:00 is past _currentLastDay,
            // so init rebuilds the window for Tuesday.
            init(schel);
        }

        // check date range if enabled.
        boolean inside = !_useDateRange || (schel >= _startDate && schel <= _endDate);

        // The date bounds are inclusive and always pass when the range is off; all three tests
        // must pass, and the day flag comes from the day cached by init.
        return inside
            && _daysOfTheWeek[_currentDayOfWeek]
            && isWithinTimeWindow(schel);
    }

    /**
     * Sets the days and times from seven space separated groups, one per day starting with Sunday,
     * each in the format: enabled startHour startMinute endHour endMinute.
     * Input with another number of tokens is ignored.
     */
    public void setDaysAndTimes(String s) {
        // StringTokenizer treats a run of spaces as one delimiter, so extra spaces between values
        // do not change the token count.
        StringTokenizer token = new StringTokenizer(s, DELIMITER_CHAR);
        if (token.countTokens() == (NUM_CONFIG_ENTRIES * 7)) {
            // The cache is cleared before parsing because the times are about to change.
            clearCachedWindow();
            try {
                for (int i = 0; i < 7; i++) {
                    // Boolean.valueOf yields true only for "true" in any letter case; any other
                    // text disables the day rather than failing.
                    _daysOfTheWeek[i] = Boolean.valueOf(token.nextToken()).booleanValue();
                    // A token that is not an integer throws NumberFormatException, which ends the
                    // loop: values already parsed keep their new settings and the rest keep their
                    // old ones.
                    _startHour[i] = Integer.parseInt(token.nextToken());
                    _startMinute[i] = Integer.parseInt(token.nextToken());
                    _endHour[i] = Integer.parseInt(token.nextToken());
                    _endMinute[i] = Integer.parseInt(token.nextToken());
                }
            } catch (NumberFormatException nfe) {
            }
        }
    }

    /**
     * Returns the days and times as seven space separated groups, one per day starting with Sunday,
     * each in the format: enabled startHour startMinute endHour endMinute.
     */
    public String getDaysAndTimes() {
        // Writes the same 35-token layout that setDaysAndTimes reads; an anytime schedule begins
        // "true 0 0 0 0 true 0 0 0 0".
        StringBuilder dayAndTimesSb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (i > 0) {
                dayAndTimesSb.append(DELIMITER_CHAR);
            }
            dayAndTimesSb.append(_daysOfTheWeek[i]);
            dayAndTimesSb.append(DELIMITER_CHAR);
            dayAndTimesSb.append(_startHour[i]);
            dayAndTimesSb.append(DELIMITER_CHAR);
            dayAndTimesSb.append(_startMinute[i]);
            dayAndTimesSb.append(DELIMITER_CHAR);
            dayAndTimesSb.append(_endHour[i]);
            dayAndTimesSb.append(DELIMITER_CHAR);
            dayAndTimesSb.append(_endMinute[i]);
        }
        return dayAndTimesSb.toString();
    }

    @Override
    public String toString() {
        // Starts from the localized SC_DAYS text and replaces the character at position i with '-'
        // for each disabled day i; day ends as the last enabled index, or 0 when none is enabled,
        // and only that day's times go into the message.
        StringBuilder daysOfWeek = new StringBuilder(ResourceBundleWrapper.LOGGING.getString("SC_DAYS"));
        int day = 0;
        for (int i = 0; i < 7; i++) {
            if (_daysOfTheWeek[i]) {
                day = i;
            } else {
                daysOfWeek.setCharAt(i, '-');
            }
        }

        // message parameters
        ArrayList<Object> params = new ArrayList<Object>();

        params.add(getDisplayName());
        params.add(daysOfWeek.toString());
        params.add(Integer.valueOf(_startHour[day]));
        params.add(Integer.valueOf(_startMinute[day]));
        params.add(Integer.valueOf(_endHour[day]));
        params.add(Integer.valueOf(_endMinute[day]));

        // The date-range message takes two more parameters: the start and end dates formatted by
        // the shared format.
        if (_useDateRange) {
            synchronized (IDP_SCHEDULE_DATE_FORMAT) {
                params.add(IDP_SCHEDULE_DATE_FORMAT.format(new Date(_startDate)));
                params.add(IDP_SCHEDULE_DATE_FORMAT.format(new Date(_endDate)));
            }
            return ResourceBundleWrapper.LOGGING.getString(
                "SC_SCHEDULE_DATE_RANGE", params.toArray());
        } else {
            return ResourceBundleWrapper.LOGGING.getString("SC_SCHEDULE", params.toArray());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equality in AbstractManagedObject must hold first; the schedule fields are compared only
        // after that.
        if (!super.equals(o)) {
            return false;
        }
        if (o instanceof IdpSchedule) {
            IdpSchedule rhs = (IdpSchedule) o;
            return DeepObjects.areEqual(rhs._daysOfTheWeek, _daysOfTheWeek)
                && DeepObjects.areEqual(rhs._startHour, _startHour)
                && DeepObjects.areEqual(rhs._startMinute, _startMinute)
                && DeepObjects.areEqual(rhs._endHour, _endHour)
                && DeepObjects.areEqual(rhs._endMinute, _endMinute)
                && DeepObjects.areEqual(rhs._useDateRange, _useDateRange)
                && DeepObjects.areEqual(rhs._startDate, _startDate)
                && DeepObjects.areEqual(rhs._endDate, _endDate);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Only the reference name is hashed, so schedules that differ only in days, times or dates
        // can share a hash.
        return ManagedObjectUtil.hashByReferenceName(this);
    }

    public static IdpSchedule getDefaultIdpSchedule() {
        return DEFAULT.clone();
    }

    public void validateDateRange(long start, long end)
        throws ValidationException {

        // Fails only when the range is enabled and start is not before end, e.g. equal values; the
        // arguments are checked, not the stored dates.
        if (!(start < end) && isUseDateRange()) {
            String errMsg = ResourceBundleWrapper.LOGGING.getString("IDPSCHEDULE_DATE_RANGE_ERROR");
            throw new ValidationException(errMsg);
        }
    }

    @XmlTransient
    @Override
    public final String getReferenceName() {

        return super.getReferenceName();
    }

    @XmlTransient
    @Override
    public String getDisplayName() {
        return super.getDisplayName();
    }

    /**
     * returns list of display object name value pairs corresponding to UI.
     */
    @Override
    public final Map<String, String> getDisplayParameterMap() {
        Map<String, String> displayParams = super.getDisplayParameterMap();
        DateFormatSymbols dfs = new DateFormatSymbols();

        String[] weekdays = dfs.getWeekdays();
        // getWeekdays is indexed by the Calendar constants SUNDAY (1) to SATURDAY (7), so the
        // names are remapped into the 0-6, Sunday-first order of the arrays.
        String[] dayNames = {weekdays[Calendar.SUNDAY],
            weekdays[Calendar.MONDAY],
            weekdays[Calendar.TUESDAY],
            weekdays[Calendar.WEDNESDAY],
            weekdays[Calendar.THURSDAY],
            weekdays[Calendar.FRIDAY],
            weekdays[Calendar.SATURDAY]};

        for (int day = 0; day < dayNames.length; day++) {
            NumberFormat nf = NumberFormat.getInstance();
            // At least two integer digits, so an hour of 9 and a minute of 5 show as 09 and 05.
            nf.setMinimumIntegerDigits(2);

            String[] amPmStrings = dfs.getAmPmStrings();
            String am = amPmStrings[Calendar.AM];
            String pm = amPmStrings[Calendar.PM];

            boolean isAM = true;

            int stHour = getStartHour(day);
            int stMinute = getStartMinute(day);
            // Converts to 12-hour form: 13 becomes 1 PM, 12 stays 12 PM, 0 becomes 12 AM and 1 to
            // 11 stay AM.
            if (stHour > NUM_AM_HOURS) {
                stHour -= NUM_AM_HOURS;
                isAM = false;
            } else if (stHour == NUM_AM_HOURS) {
                isAM = false;
            } else if (stHour == 0) {
                stHour = NUM_AM_HOURS;
            }

            // A disabled day shows the not-applicable text instead of a time.
            String start = isDayEnabled(day)
                ? ResourceBundleWrapper.LOGGING.getString("IDPSCHEDULE_VALUE_START_TIME",
                new String[]{nf.format(stHour),
                    nf.format(stMinute),
                    isAM ? am : pm}) :
                ResourceBundleWrapper.LOGGING.getString("IDPSCHEDULE_VALUE_START_TIME_NA");

            displayParams.put(
                ResourceBundleWrapper.LOGGING.getString("IDPSCHEDULE_KEY_START_TIME", new String[]{dayNames[day]}),
                start);

            // isAM is reset because the start-time conversion may have cleared it.
            isAM = true;
            int endHour = getEndHour(day);
            int endMinute = getEndMinute(day);
            if (endHour > NUM_AM_HOURS) {
                endHour -= NUM_AM_HOURS;
                isAM = false;
            } else if (endHour == NUM_AM_HOURS) {
                isAM = false;
            } else if (endHour == 0) {
                endHour = NUM_AM_HOURS;
            }

            String end = isDayEnabled(day)
                ? ResourceBundleWrapper.LOGGING.getString("IDPSCHEDULE_VALUE_END_TIME",
                new String[]{nf.format(endHour),
                    nf.format(endMinute),
                    isAM ? am : pm})
                : ResourceBundleWrapper.LOGGING.getString("IDPSCHEDULE_VALUE_END_TIME_NA");

            displayParams.put(
                ResourceBundleWrapper.LOGGING.getString("IDPSCHEDULE_KEY_END_TIME", new String[]{dayNames[day]}),
                end);
        }

        // Dates are shown only when the range is in use; otherwise the not-applicable text is
        // used.
        String startDateValue = isUseDateRange()
            ? ResourceBundleWrapper.LOGGING.getString(
            "IDPSCHEDULE_VALUE_START_DATE",
            IDP_SCHEDULE_DATE_FORMAT.format(new Date(getStartDate())))
            : ResourceBundleWrapper.LOGGING.getString("IDPSCHEDULE_VALUE_START_DATE_NA");

        displayParams.put(ResourceBundleWrapper.LOGGING.getString("IDPSCHEDULE_KEY_START_DATE", new String[0]), startDateValue);

        String endDateValue = isUseDateRange()
            ? ResourceBundleWrapper.LOGGING.getString(
            "IDPSCHEDULE_VALUE_END_DATE",
            IDP_SCHEDULE_DATE_FORMAT.format(new Date(getEndDate())))
            : ResourceBundleWrapper.LOGGING.getString("IDPSCHEDULE_VALUE_END_DATE_NA");

        displayParams.put(ResourceBundleWrapper.LOGGING.getString("IDPSCHEDULE_KEY_END_DATE", new String[0]), endDateValue);

        return displayParams;
    }

    @Override
    public final IdpSchedule clone() {
        // The five arrays are copied, so changing the clone's days or times does not touch this
        // schedule.
        IdpSchedule clone = (IdpSchedule) super.clone();
        clone._daysOfTheWeek = (boolean[]) _daysOfTheWeek.clone();
        clone._startHour = (int[]) _startHour.clone();
        clone._startMinute = (int[]) _startMinute.clone();
        clone._endHour = (int[]) _endHour.clone();
        clone._endMinute = (int[]) _endMinute.clone();
        return clone;
    }
}
