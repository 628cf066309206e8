package com.ralreza.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers: day boundaries, "today" tests, and the text forms of dates used in the UI and in
 * the license file.
 */
public final class DateUtils
{
  /**
   * The earliest date; stands for "no lower bound" of a date range (callers compare by identity).
   */
  public static final Date MIN_DATE = new Date(Long.MIN_VALUE);

  /**
   * The latest date; stands for "no upper bound" of a date range (callers compare by identity).
   */
  public static final Date MAX_DATE = new Date(Long.MAX_VALUE);

  private static final String ISO_DATE_PATTERN = "yyyy-MM-dd";

  private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

  private DateUtils()
  {
  }

  /**
   * @return <code>true</code> if <code>date</code> falls on the current day in the default time zone.
   */
  public static boolean isToday(final Date date)
  {
    return date != null && normalize(date).equals(normalize(new Date()));
  }

  /**
   * @return The start (midnight) of the day of <code>date</code>, or <code>null</code> for <code>null</code>.
   */
  public static Date normalize(final Date date)
  {
    return date == null ? null : toDayBoundary(date, false);
  }

  /**
   * @param end <code>true</code> for the last millisecond of the day, <code>false</code> for its first.
   * @return The boundary of the day of <code>date</code> in the default time zone.
   */
  public static Date toDayBoundary(final Date date, final boolean end)
  {
    final Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    cal.set(Calendar.HOUR_OF_DAY, end ? 23 : 0);
    cal.set(Calendar.MINUTE, end ? 59 : 0);
    cal.set(Calendar.SECOND, end ? 59 : 0);
    cal.set(Calendar.MILLISECOND, end ? 999 : 0);
    return cal.getTime();
  }

  /**
   * @return <code>date</code> in the given localized style of the default locale and time zone.
   */
  public static String format(final Date date, final FormatStyle style)
  {
    return DateTimeFormatter.ofLocalizedDateTime(style)
        .format(date.toInstant().atZone(ZoneId.systemDefault()));
  }

  /**
   * @return <code>date</code> as <code>yyyy-MM-dd HH:mm:ss</code>, or an empty string for <code>null</code>.
   */
  public static String formatDate(final Date date)
  {
    return date == null ? "" : new SimpleDateFormat(DATE_PATTERN).format(date);
  }

  /**
   * @return <code>date</code> as an ISO date (<code>yyyy-MM-dd</code>), or an empty string for <code>null</code>.
   */
  public static String formatIsoDate(final Date date)
  {
    return date == null ? "" : new SimpleDateFormat(ISO_DATE_PATTERN).format(date);
  }

  /**
   * @param text An ISO date (<code>yyyy-MM-dd</code>, as XML Schema <code>xs:date</code>).
   * @return The start of that day in the default time zone.
   */
  public static Date parseDate(final String text) throws ParseException
  {
    final SimpleDateFormat format = new SimpleDateFormat(ISO_DATE_PATTERN);
    format.setLenient(false);
    return format.parse(text.trim());
  }
}
