package com.ralreza.server.reporting;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Represents the schedule of a Report.
 */
@ManagedOperation
public final class ReportingSchedule implements Cloneable {
    
    private static final int AM_HOURS_IN_DAY = 12;
    
    /**
     * Flag set when the schedule type was changed by id, in which case the
     * ReportingSchedule should be saved.
     */
    private boolean _markedToBeSaved;
    
    /**
     * Flag used to determine if schedule is enabled, <code>false</code> means 
     * that there is no next schedule date.
     */
    private boolean _enabled;
    
    /**
     * The scheduling type. 
     * May be null.
     */
    private ScheduleType _scheduleType = ScheduleType.DAILY;
    
    /**
     * If {@link ScheduleType} is {@link ScheduleType#MONTHLY}, value will be the 
     * day of the month.
     * If {@link ScheduleType} is {@link ScheduleType#WEEKLY}, value will be the calendar
     * date for day of week i.e. one of 
     * {@link Calendar#MONDAY}, {@link Calendar#TUESDAY} etc.
     * For all other schedule types this field is ignored.
     */
    private int _scheduleDate = -1;

    /**
     * @see {@link Calendar#HOUR_OF_DAY}
     */
    private int _startHour = -1;

    /**
     * @see {@link Calendar#MINUTE}
     */
    private int _startMinute = -1;
    
    /**
     * Sets the ScheduleType with the given id and marks this schedule to be saved.
     * Unknown ids are ignored.
     */
    @Deprecated
    public final void setScheduleType(int scheduleType) {
        ScheduleType schedType = ScheduleType.getById(scheduleType);
        if (schedType != null) {
            setScheduleTypeEnum(schedType);
            // Only the int-id setter marks the schedule to be saved. setScheduleTypeEnum does not.
            _markedToBeSaved = true;
        }
    }

    public final ScheduleType getScheduleTypeEnum() {
        return _scheduleType;
    }

    public final void setScheduleTypeEnum(ScheduleType scheduleType) {
        this._scheduleType = scheduleType;
    }
    
    public final int getScheduleDate() {
        return _scheduleDate;
    }

    public final void setScheduleDate(int scheduleDate) {
        this._scheduleDate = scheduleDate;
    }

    public final int getStartHour() {
        return _startHour;
    }

    public final void setStartHour(int startHour) {
        this._startHour = startHour;
    }

    public final int getStartMinute() {
        return _startMinute;
    }

    public final void setStartMinute(int startMinute) {
        this._startMinute = startMinute;
    }

    public final boolean isEnabled() {
        return _enabled;
    }

    public final void setEnabled(boolean enabled) {
        this._enabled = enabled;
    }
    
    /**
     * @param now the current time; it is not modified.
     * @return null if schedule is not enabled. Otherwise next scheduled date depending
     *      on the time 'now'.
     */
    final Date nextScheduleDate(Calendar now) {
        if (!_enabled) {
            // A disabled schedule yields null whatever its type, date or time.
            return null;
        }
        // Works on a copy so the caller's 'now' is left unchanged and can still be compared
        // against below.
        final Calendar calendar = (Calendar) now.clone();
        calendar.set(Calendar.HOUR_OF_DAY, _startHour);
        calendar.set(Calendar.MINUTE, _startMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        // The schedule type must not be null here, since switching on a null enum throws
        // NullPointerException.
        switch (_scheduleType) {
            case DAILY:
                if (calendar.before(now)) {
                    calendar.add(Calendar.DATE, 1);
                }
                break;
            case MONTHLY:
                // The day of the month is moved within the current month first. For example, with
                // 'now' on the 20th and a schedule date of 5, this gives the 5th of this month,
                // which is earlier, so it becomes the 5th of next month.
                calendar.set(Calendar.DAY_OF_MONTH, _scheduleDate);
                if (calendar.before(now)) {
                    calendar.add(Calendar.MONTH, 1);
                }
                break;
            case WEEKLY:
                // The weekday is resolved within the calendar's current week, so the result
                // depends on the first day of the week for the default locale.
                calendar.set(Calendar.DAY_OF_WEEK, _scheduleDate);
                if (calendar.before(now)) {
                    calendar.add(Calendar.WEEK_OF_YEAR, 1);
                }
                break;
            default:
        }
        return calendar.getTime();
    }
    
    /**
     * @return schedule period in milliseconds
     * @throws IllegalArgumentException if the schedule type is null or not supported.
     */
    public final long getSchedulePeriod() {
        final ScheduleType scheduleType = getScheduleTypeEnum();
        if (scheduleType == null) {
            throw new IllegalArgumentException("Unsupported schedule type" 
                    + (scheduleType == null ? null : scheduleType.toString()));
        }
        final long result;
        switch (scheduleType) {
            case DAILY:
                result = TimeUnit.DAYS.toMillis(1);
                break;
            case MONTHLY:
                // MONTHLY uses a fixed 30 days here, while nextScheduleDate moves by calendar
                // months.
                result = TimeUnit.DAYS.toMillis(30);
                break;
            case WEEKLY:
                result = TimeUnit.DAYS.toMillis(7);
                break;
            default:
                // unexpected because it's UNSUPPORTED
                throw new IllegalArgumentException("Unsupported schedule type" 
                        + scheduleType);
        }
        
        return result;
    }

    public final boolean isMarkedToBeSaved() {
        return _markedToBeSaved;
    }
    
    /**
     * @return the display parameter map for this Schedule.
     */
    public final Map<String, String> getDisplayParameterMap() {
        final Map<String, String> result = new LinkedHashMap<String, String>();

        String day = "";
        String time = "";
        final ScheduleType scheduleType = getScheduleTypeEnum();
        if (isEnabled()) {

            // Turns the 24-hour start hour into a 12-hour hour. The flag named am is true for
            // hours 12 to 23 and selects index 1 of the AM/PM strings. For example, 15 becomes 3
            // with index 1, 12 stays 12 with index 1, and 9 stays 9 with index 0.
            int hour = getStartHour();
            final boolean am;
            if (hour >= AM_HOURS_IN_DAY) {
                am = true;
                if (hour > AM_HOURS_IN_DAY) {
                    hour -= AM_HOURS_IN_DAY;
                }
            } else {
                am = false;
            }
            final String [] symbols = new DateFormatSymbols().getAmPmStrings();
            final int minute = getStartMinute();
            time = WebUtils.formatTime(hour, minute) + ' ' + symbols[am ? 1 : 0];
            if (scheduleType == ScheduleType.WEEKLY) {
                final int date = getScheduleDate();
                final String[] weeks = new DateFormatSymbols().getWeekdays();
                // The bounds check leaves day empty for the unset value -1 and for any
                // out-of-range weekday.
                if (date >= 0 && date < weeks.length) {
                    day = weeks[date];
                }
            }
            if (scheduleType == ScheduleType.MONTHLY) {
                day = String.valueOf(getScheduleDate());
            }
        }
        // The LinkedHashMap keeps the display order as type, date and time. A disabled schedule
        // still lists its type, but with an empty date and time.
        result.put(ResourceBundleWrapper.LOGGING.getString("RM_SCHED_TYPE"), 
                ResourceBundleWrapper.LOGGING.getString(scheduleType
                        == null ? "RM_SCHED_NONE" : scheduleType.getMessageKey()));
        result.put(ResourceBundleWrapper.LOGGING.getString("RM_SCHED_DATE"), day);
        result.put(ResourceBundleWrapper.LOGGING.getString("RM_SCHED_TIME"), time);
        
        return result;
    }

    @Override
    public final int hashCode() {
        // The save flag is part of equality, so two schedules with the same settings differ when
        // only one was set through the int id.
        return DeepObjects.hashAll(_markedToBeSaved, _enabled, _scheduleType, 
                _scheduleDate, _startHour, _startMinute);
    }

    @Override
    public final boolean equals(Object object) {
        boolean result = false;
        if (object instanceof ReportingSchedule) {
            final ReportingSchedule that = (ReportingSchedule) object;
            result = DeepObjects.areEqual(_markedToBeSaved, that._markedToBeSaved)
                    && DeepObjects.areEqual(_enabled, that._enabled)
                    && DeepObjects.deepEquals(_scheduleType, that._scheduleType)
                    && DeepObjects.areEqual(_scheduleDate, that._scheduleDate)
                    && DeepObjects.areEqual(_startHour, that._startHour)
                    && DeepObjects.areEqual(_startMinute, that._startMinute);
        }
        return result;
    }
    
    @Override
    public final ReportingSchedule clone() {
        try {
            // A shallow copy is enough because every field is a primitive or an enum constant.
            return (ReportingSchedule) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

}
