/*
 * Checks the three string parameters of a schedule form and turns them into typed values. validate
 * parses the interval first, then checks the time against TIME, then requires at least one day
 * unless the schedule is daily. Each failure throws a ValidationException carrying a localized
 * message from the WEBADMIN bundle. getIntervalValue and getDayValues are public, so a page can
 * read the parsed values once validate passes.
 */
package com.ralreza.web.tapestry.components;

import com.ralreza.server.ValidationException;
import com.ralreza.server.repository.Interval;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.tapestry5.BindingConstants;
import org.apache.tapestry5.annotations.Parameter;

/**
 * Schedule input: an interval (daily, weekly or monthly), the days it runs on (days of the week
 * 1 to 7 for weekly, days of the month 1 to 31 or 32 for the last day for monthly, separated by
 * commas) and the time of day (HH:mm).
 */
public class FsScheduler {

    /**
     * Accepts 00:00 to 23:59 with two-digit hours and minutes; 9:30 fails because the hour needs
     * two digits.
     */
    private static final Pattern TIME = Pattern.compile("([01][0-9]|2[0-3]):[0-5][0-9]");

    @Parameter(required = true, defaultPrefix = BindingConstants.PROP)
    private String interval;

    @Parameter(required = true, defaultPrefix = BindingConstants.PROP)
    private String days;

    @Parameter(required = true, defaultPrefix = BindingConstants.PROP)
    private String time;

    /**
     * @throws ValidationException when the interval, the time or, for a weekly or monthly
     *         schedule, the days are missing or out of range.
     */
    public void validate() throws ValidationException {
        Interval iv = getIntervalValue();
        // The time is trimmed only for matching, so " 08:15 " passes while the bound property
        // keeps the spaces.
        if (time == null || !TIME.matcher(time.trim()).matches()) {
            throw new ValidationException(ResourceBundleWrapper.WEBADMIN.getString("common.error.timeFormat"));
        }
        // getDayValues may throw for a bad day before the empty check runs; an all-blank list such
        // as " , " yields an empty set and is reported as required.
        if (iv != Interval.DAILY && getDayValues(iv).isEmpty()) {
            throw new ValidationException(ResourceBundleWrapper.WEBADMIN.getString("common.error.required"));
        }
    }

    /**
     * @throws ValidationException when no known interval is chosen.
     */
    public Interval getIntervalValue() throws ValidationException {
        try {
            // valueOf needs the exact constant name, so "weekly" fails. A null interval throws
            // NullPointerException, which is also caught here and reported as required.
            return Interval.valueOf(interval.trim());
        } catch (RuntimeException e) {
            throw new ValidationException(ResourceBundleWrapper.WEBADMIN.getString("common.error.required"), e);
        }
    }

    /**
     * @return The chosen days for the interval: none for a daily schedule.
     * @throws ValidationException when a day is not a number of the interval's range.
     */
    public Set<Integer> getDayValues(Interval iv) throws ValidationException {
        Set<Integer> result = new LinkedHashSet<Integer>();
        // A null days string gives an empty set, which validate then reports as required for a
        // non-daily interval.
        if (iv == Interval.DAILY || days == null) {
            return result;
        }
        // Weekly days range from 1 to 7; any other non-daily interval allows days up to
        // Interval.LAST_DAY_EQUIVALENT.
        int max = iv == Interval.WEEKLY ? 7 : Interval.LAST_DAY_EQUIVALENT;
        for (String day : days.split(",")) {
            String trimmed = day.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int value;
            try {
                value = Integer.parseInt(trimmed);
            } catch (NumberFormatException e) {
                throw new ValidationException(ResourceBundleWrapper.WEBADMIN.getString("common.error.int"), e);
            }
            if (value < 1 || value > max) {
                throw new ValidationException(ResourceBundleWrapper.WEBADMIN.getString("common.error.invalidChoice"));
            }
            // The LinkedHashSet drops repeats and keeps the order of first entry, so "3,1,3" gives
            // [3, 1].
            result.add(value);
        }
        return result;
    }
}
