package com.ralreza.server;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.SystemUtil;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * This is a utility class that provides methods to query various services at run-time.
 */
@ManagedOperation
public final class Statistics
{
    /**
     * Single reference to the only instance of this class.
     */
    private static final Statistics STATISTICS = new Statistics();

    /**
     * Start-date of the application.
     */
    private final Date _startDate;

    /**
     * The uptime-date uses the start-date by default but can be adjusted.
     */
    private Date _uptimeDate;

    /**
     * System uptime reading taken at startup; only used on Linux.
     */
    private long _adjustment;

    /**
     * Shared date format, replaced when the time changes.
     */
    private SimpleDateFormat _sdf;

    /**
     * Static initializers run in textual order, so STATISTICS is already assigned here and
     * getInstance() in the listener never returns null.
     */
    static
    {
        TimerEventManager tim = TimerEventManager.getInstance();
        tim.addListener((dte) ->
        {
            getInstance().resetUptime((Date)dte.getSource(), dte.isPreviousDateValid());
        });
    }

    /**
     * Private, singular constructor (this is a singleton class).
     */
    private Statistics()
    {
        _startDate = new Date();
        _uptimeDate = _startDate;
        if (SystemUtil.isLinux())
        {
            // System uptime at startup, used later to measure elapsed time. On other systems it
            // stays 0 and is not read.
            _adjustment = LinuxUtils.getUptimeMillis();
        }
        _sdf = new SimpleDateFormat();
    }

    /**
     * Returns a reference to the only instance of this class.
     */
    public static Statistics getInstance()
    {
        return STATISTICS;
    }

    /**
     *  Returns the date time of the moment in the format "EEE, d MMM yyyy hh:mm:ss a z".
     *
     *  @return The date time of the moment in the format "EEE, d MMM yyyy hh:mm:ss a z".
     */
    public String getDateTimeFormatted()
    {
        // SimpleDateFormat is not thread-safe and this instance is shared, so setting the pattern
        // and formatting run under one lock.
        synchronized (_sdf)
        {
            _sdf.applyPattern("EEE, d MMM yyyy hh:mm:ss a z");
            Date now = new Date();
            return _sdf.format(now);
        }
    }

    /**
     *  Returns the date when the application was started.
     *
     *  @return The date when the application was started.
     */
    public Date getStartDate()
    {
        return _startDate;
    }

    /**
     * Returns the time the application was started, in milliseconds since the epoch.
     */
    public long getStartTime()
    {
        return _startDate.getTime();
    }


    /**
     * Returns a nicely formatted version of the date when the application was started.
     */
    public String getStartDateTimeFormatted()
    {
        synchronized (_sdf)
        {
            _sdf.applyPattern("EEE, d MMM yyyy hh:mm:ss a z");
            return _sdf.format(_startDate);
        }
    }

    /**
     * Returns a nicely formatted representation of the amount of time the application has been
     * up and running.
     */
    public String getUpTimeFormatted()
    {
        if (_uptimeDate.after(new Date()))
        {
            // The uptime date lies in the future, so report a time change.
            TimerEventManager.getInstance().notifyTimeChanged(_uptimeDate);
        }
        Calendar startCal = Calendar.getInstance();
        Calendar uptimeCal = Calendar.getInstance();
        Date nowDate;
        if (SystemUtil.isLinux())
        {
            // Elapsed time from the system uptime clock, which wall-clock changes do not affect.
            // For example, 1,000,000 ms at startup and 4,600,000 ms now give 3,600,000 ms, so the
            // start is taken as one hour before now.
            long nixUptime = LinuxUtils.getUptimeMillis() - _adjustment;
            nowDate = new Date(System.currentTimeMillis() - nixUptime);
        }
        else
        {
            // Elsewhere the base is _uptimeDate, which resetUptime shifts when the time changes.
            nowDate = _uptimeDate;
        }
        startCal.setTime(nowDate);
        // uptimeCal still holds the current time from Calendar.getInstance().
        return calculateTimeDifference(startCal.toInstant(), uptimeCal.toInstant());
    }

    /**
     * Calculates the time difference between then and now.
     */
    String calculateTimeDifference(Instant then, Instant now)
    {
        ZoneId id = ZoneId.systemDefault();
        LocalDateTime a = LocalDateTime.ofInstant(then, id);
        LocalDateTime b = LocalDateTime.ofInstant(now, id);
        // Years, months and days come from the calendar dates; hours and smaller units come from
        // the Duration after whole days are removed.
        Period period = Period.between(a.toLocalDate(), b.toLocalTime().isBefore(a.toLocalTime())
                ? b.toLocalDate().minusDays(1) : b.toLocalDate()).normalized();
        Duration duration = Duration.between(a, b);

        // Subtract the days from the duration
        long days = ChronoUnit.DAYS.between(a, b);
        duration = duration.minusDays(days);

        int years = period.getYears();
        // Months and days are clamped so they are never negative.
        int months = Math.max(period.getMonths(), 0);
        days = Math.max(0, period.getDays());

        // For example, 1 day 2 h 3 min 4.5 s leaves a 2 h 3 min 4.5 s duration, printed as 2 h, 3
        // min, 4 s, 500 ms.
        long hours = duration.toHours();
        if (hours != 0L){
            // Subtract the hours from the duration
            duration = duration.minusHours(hours);
        }
        long minutes = duration.toMinutes();
        if (minutes != 0L) {
            // Subtract the minutes from the duration
            duration = duration.minusMinutes(minutes);
        }
        long seconds = duration.getSeconds();
        if (seconds != 0L) {
            // Subtract the seconds from the duration
            duration = duration.minusSeconds(seconds);
        }
        long milliseconds = TimeUnit.NANOSECONDS.toMillis(duration.getNano());

        return String.format("%d years, %d months, %d days, %d h, %d min, %d s, %d ms",
                years, months, days, hours, minutes, seconds, milliseconds);
    }

    /**
     * Returns the maximum amount of memory the JVM will attempt to use.
     */
    public long getTotalVmMemory()
    {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Returns the amount of free JVM memory available to the JVM. The value may vary over
     * time.
     */
    public long getFreeVmMemory()
    {
        // Measured against maxMemory, so heap not yet allocated counts as free. For example, max
        // 1024 MB, total 512 MB and free 112 MB give 400 MB used and 624 MB reported free.
        return getTotalVmMemory() - getUsedVmMemory();
    }

    /**
     * Returns the amount of used JVM memory available to JVM.  The value may vary over time.
     */
    public long getUsedVmMemory()
    {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * Returns an array of statistics for all configured TCP-based listeners.
     */
    public com.ralreza.server.listener.TcpListenerStatistics[] getTcpStatistics()
    {
        CommunicationManager cm = CommunicationManager.getInstance();
        return cm.getTcpStatistics();
    }

    /**
     * Invoked in response to a time-change event; shifts the uptime date by the reported change, or restarts it
     * when the previous date is not valid.
     */
    private void resetUptime(Date updatedStartDate, boolean validPreviousDate)
    {
        if (validPreviousDate)
        {
            // The prior date is valid so we calculate the new uptime with delta calculations
            long delta = updatedStartDate.getTime() - _uptimeDate.getTime();
            // delta is how far the reported date lies after the current base; with a delta of
            // 300,000 ms the base becomes 300,000 ms before now.
            _uptimeDate = new Date(System.currentTimeMillis() - delta);
        }
        else
        {
            // No valid previous date so just create a new one
            _uptimeDate = new Date();
        }
        // The no-argument SimpleDateFormat takes the default locale and time zone at creation, so
        // a new instance picks up the current defaults.
        _sdf = new SimpleDateFormat();
    }
}
