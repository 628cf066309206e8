/*
 * Enumerates schedule frequencies (daily, weekly, monthly), each with a numeric id and a message
 * key. It also precomputes locale-dependent day lists for display. getTime joins an interval's
 * localized label, its selected day values and a time string into one space-separated description.
 */
package com.ralreza.server.repository;

import com.ralreza.util.MessageKeyedEnum;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Set;

public enum Interval implements MessageKeyedEnum<Interval> {
	DAILY(0, "INTERVAL_DAILY"), WEEKLY(1, "INTERVAL_WEEKLY"), MONTHLY(2, "INTERVAL_MONTHLY");

	public static final String[] WEEKDAYS = DateFormatSymbols.getInstance().getWeekdays();
	/**
	 * The weekday array holds names at indexes 1 to 7, matching the Calendar day constants, so the
	 * copy skips slot 0.
	 */
	public static final String DAYS_OF_WEEK = StringUtils.join(Arrays.copyOfRange(WEEKDAYS, 1, 8));
	public static final String DAYS_OF_MONTH;
	public static final String DEFAULT_TIME = "00:00"; //$NON-NLS-1$
	public static final int LAST_DAY_EQUIVALENT = 32;

	static {
		// Holds 32 slots: days 1 to 31 at indexes 0 to 30, and the last-day label at index 31.
		// This matches LAST_DAY_EQUIVALENT (32) in getTime.
		String[] months = new String[31 + 1];
		int monthIndex = 0;
		for (int i = 0; i < 31; ++i) {
			months[monthIndex++] = Integer.toString(i + 1);
		}

		// Last day of month
		months[monthIndex] = WebUtils.lookupMessage("INTERVAL_LAST_DAY"); //$NON-NLS-1$
		DAYS_OF_MONTH = StringUtils.join(months);
	}

	private final int _id;
	private final String _messageKey;

	private Interval(int id, String messageKey) {
		_id = id;
		_messageKey = messageKey;
	}

	/**
	 * Values are weekday indexes for WEEKLY and day numbers for MONTHLY, visited in the set's
	 * iteration order. For example, WEEKLY with {2} and "10:00" gives the weekly label,
	 * WEEKDAYS[2], then "10:00". A null interval gives an empty label.
	 */
	public static String getTime(Interval interval, Set<Integer> times, String defaultTime) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(interval == null ? "" : ResourceBundleWrapper.LOGGING.getString(interval.getMessageKey()));
		buffer.append(" ");
		if (times != null && times.size() > 0) {
			for (int value : times) {
				if (WEEKLY == interval) {
					buffer.append(WEEKDAYS[value]);
				} else if (MONTHLY == interval && value == LAST_DAY_EQUIVALENT) {
					buffer.append(ResourceBundleWrapper.LOGGING.getString("INTERVAL_LAST_DAY"));
				} else {
					buffer.append(value);
				}
				buffer.append(" ");
			}
		}
		buffer.append(defaultTime);
		return buffer.toString();
	}

	@Override
	public int getId() {
		return _id;
	}

	@Override
	public String getMessageKey() {
		return _messageKey;
	}
}
