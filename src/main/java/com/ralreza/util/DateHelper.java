/*
 * Static helpers that compute instants in the default time zone: the start of today or tomorrow,
 * the next whole hour, minute or second, and a given clock time tomorrow. Each one builds a fresh
 * Calendar from the current time, moves it forward, then zeroes the smaller fields.
 */
package com.ralreza.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateHelper
{
  /**
   * These are fixed day counts, so month and year lengths ignore varying month lengths and leap
   * years.
   */
  public static final int daysPerWeek = 7;
  public static final int daysPerMonth = 30;
  public static final int daysPerYear = 365;

  private DateHelper()
  { }

  public static final Date tomorrow()
  {
    return startOfDayOffset(1);
  }

  public static final Date today()
  {
    return startOfDayOffset(0);
  }

  private static final Date startOfDayOffset(final int offset)
  {
    final Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_YEAR, offset);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  public static final Date nextHour()
  {
    final Calendar cal = Calendar.getInstance();
    // Adding before truncating rolls past midnight, so 23:37:12 gives 00:00:00 of the next day.
    cal.add(Calendar.HOUR_OF_DAY, 1);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  public static final Date nextMinute()
  {
    final Calendar cal = Calendar.getInstance();
    cal.add(Calendar.MINUTE, 1);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  public static final Date nextSecond()
  {
    final Calendar cal = Calendar.getInstance();
    cal.add(Calendar.SECOND, 1);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  public static Date tomorrowAt(final String timeString) throws ParseException {
    // Expects 12-hour text such as 02:30 PM, which becomes tomorrow at 14:30:00.000; text that
    // does not parse throws ParseException.
    final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
    final Calendar timeCal = Calendar.getInstance();
    timeCal.setTime(sdf.parse(timeString));
    final Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_YEAR, 1);
    // Only hour and minute are copied from the parsed value, and its date part is discarded.
    cal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
    cal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }
}
