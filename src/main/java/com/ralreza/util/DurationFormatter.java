package com.ralreza.util;

import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Text forms of lengths of time.
 */
public final class DurationFormatter
{
  private DurationFormatter()
  {
  }

  /**
   * @return The instant of <code>time</code> in milliseconds since the epoch.
   */
  public static long toEpochMillis(final ZonedDateTime time)
  {
    return time.toInstant().toEpochMilli();
  }

  /**
   * @return The name of the unit as shown after a number, e.g. "seconds".
   */
  public static String label(final TimeUnit unit)
  {
    return unit.name().toLowerCase(Locale.ROOT);
  }

  /**
   * @return The number of digits a count of the unit takes within the next larger unit (e.g. 2 for
   * seconds within a minute, 3 for milliseconds within a second).
   */
  public static int labelWidth(final TimeUnit unit)
  {
    switch (unit)
    {
      case DAYS:
        return 5;
      case HOURS:
      case MINUTES:
      case SECONDS:
        return 2;
      default:
        return 3;
    }
  }

  /**
   * @param epochMillis An instant in milliseconds since the epoch.
   * @return The time from now until then, in days, hours, minutes and seconds (e.g. "1d 2h 5m 0s");
   * an instant already passed gives "0s".
   */
  public static String format(final long epochMillis)
  {
    long seconds = Math.max(0L, TimeUnit.MILLISECONDS.toSeconds(epochMillis - System.currentTimeMillis()));
    final long days = TimeUnit.SECONDS.toDays(seconds);
    seconds -= TimeUnit.DAYS.toSeconds(days);
    final long hours = TimeUnit.SECONDS.toHours(seconds);
    seconds -= TimeUnit.HOURS.toSeconds(hours);
    final long minutes = TimeUnit.SECONDS.toMinutes(seconds);
    seconds -= TimeUnit.MINUTES.toSeconds(minutes);
    final StringBuilder text = new StringBuilder();
    if (days > 0)
    {
      text.append(days).append("d ");
    }
    if (days > 0 || hours > 0)
    {
      text.append(hours).append("h ");
    }
    if (days > 0 || hours > 0 || minutes > 0)
    {
      text.append(minutes).append("m ");
    }
    return text.append(seconds).append('s').toString();
  }
}
