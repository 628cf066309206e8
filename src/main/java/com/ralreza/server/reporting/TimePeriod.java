/*
 * Defines the fixed reporting windows. Each one computes a start and an end Date from a given
 * "now", using Calendar instances in the default time zone and locale, and each names a sampling
 * granularity, an id and a message key. Every constant wraps an anonymous TimePeriodImpl subclass,
 * and the enum's getters delegate to it. Windows that lie wholly in the past end one millisecond
 * before the current day, week, month or year begins, so their bounds are inclusive. The "to date"
 * windows end at now, and CUSTOM returns null for both bounds.
 */
package com.ralreza.server.reporting;

import com.ralreza.util.EnumUtils;
import com.ralreza.util.MessageKeyedEnum;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public enum TimePeriod implements MessageKeyedEnum<TimePeriod> {

    TODAY(new TimePeriodImpl(0, "RM_TIME_PERIOD_TODAY", SamplingPeriod.HOUR) {
        @Override
        public Date computeStart(Date now) {
            return getBeginningOfDay(now).getTime();
        }

        @Override
        public Date computeEnd(Date now) {
            return now;
        }
    }),
    
    /**
     * Both bounds are computed on today's day boundaries and then moved back one day, giving
     * 00:00:00.000 through 23:59:59.999 of the previous date.
     */
    YESTERDAY(new TimePeriodImpl(1, "RM_TIME_PERIOD_YESTERDAY", SamplingPeriod.HOUR) {
        @Override
        public Date computeStart(Date now) {
            Calendar calendar = getBeginningOfDay(now);
            calendar.add(Calendar.DATE, -1);
            return calendar.getTime();
        }

        @Override
        public Date computeEnd(Date now) {
            Calendar calendar = getEndOfDay(now);
            calendar.add(Calendar.DATE, -1);
            return calendar.getTime();
        }
    }),
    
    LAST_24_HOURS(new TimePeriodImpl(2, "RM_TIME_PERIOD_LAST_24_HOURS", SamplingPeriod.HOUR) {
        @Override
        public Date computeStart(Date now) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Subtracts 23 hours from the start of the current hour. For example, now 14:37
            // becomes 14:00 and then 15:00 the previous day, which yields 24 hourly buckets that
            // include the current partial hour.
            calendar.add(Calendar.HOUR_OF_DAY, -((int) TimeUnit.DAYS.toHours(1) - 1));
            return calendar.getTime();
        }

        @Override
        public Date computeEnd(Date now) {
            return now;
        }
    }),
    
    WEEK_TO_DATE(new TimePeriodImpl(3, "RM_TIME_PERIOD_WEEK_TO_DATE", SamplingPeriod.DAY) {
        @Override
        public Date computeStart(Date now) {
            Calendar calendar = getBeginningOfDay(now);
            // Day-of-week 1 is Calendar.SUNDAY. The date it resolves to within the week follows
            // the Calendar's locale week rules.
            calendar.set(Calendar.DAY_OF_WEEK, 1);
            return calendar.getTime();
        }

        @Override
        public Date computeEnd(Date now) {
            return now;
        }
    }),
    
    LAST_WEEK(new TimePeriodImpl(4, "RM_TIME_PERIOD_LAST_WEEK", SamplingPeriod.DAY) {
        @Override
        public Date computeStart(Date now) {
            Calendar calendar = getBeginningOfDay(now);
            calendar.set(Calendar.DAY_OF_WEEK, 1);
            // Setting the first day of the week before subtracting a week gives the first day of
            // the previous week, at midnight.
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
            return calendar.getTime();
        }

        @Override
        public Date computeEnd(Date now) {
            Calendar calendar = getBeginningOfDay(now);
            calendar.set(Calendar.DAY_OF_WEEK, 1);
            // One millisecond before this week's first day begins is the last instant of the
            // previous week, so LAST_WEEK ends where WEEK_TO_DATE starts.
            calendar.add(Calendar.MILLISECOND, -1);
            return calendar.getTime();
        }
    }),
    
    LAST_7_DAYS(new TimePeriodImpl(5, "RM_TIME_PERIOD_LAST_7_DAYS", SamplingPeriod.DAY) {
        @Override
        public Date computeStart(Date now) {
            Calendar calendar = getBeginningOfDay(now);
            // Six days back plus today makes seven whole-day buckets. For example, now Wednesday
            // 10:00 gives a start of the previous Thursday at 00:00.
            calendar.add(Calendar.DATE, -6);
            return calendar.getTime();
        }

        @Override
        public Date computeEnd(Date now) {
            return now;
        }
    }),
    
    MONTH_TO_DATE(new TimePeriodImpl(6, "RM_TIME_PERIOD_MONTH_TO_DATE", SamplingPeriod.DAY) {
        @Override
        public Date computeStart(Date now) {
            Calendar calendar = getBeginningOfDay(now);
            calendar.set(Calendar.DATE, 1);
            return calendar.getTime();
        }

        @Override
        public Date computeEnd(Date now) {
            return now;
        }
    }),
    
    LAST_MONTH(new TimePeriodImpl(7, "RM_TIME_PERIOD_LAST_MONTH", SamplingPeriod.DAY) {
        @Override
        public Date computeStart(Date now) {
            Calendar calendar = getBeginningOfDay(now);
            calendar.set(Calendar.DATE, 1);
            // The day is set to 1 before the month is subtracted. For example, March 31 becomes
            // March 1 and then February 1, which avoids any day-of-month clamping during the month
            // subtraction.
            calendar.add(Calendar.MONTH, -1);
            return calendar.getTime();
        }

        @Override
        public Date computeEnd(Date now) {
            Calendar calendar = getBeginningOfDay(now);
            calendar.set(Calendar.DATE, 1);
            // Midnight on the 1st minus 1 ms is 23:59:59.999 on the last day of the previous
            // month, whatever its length.
            calendar.add(Calendar.MILLISECOND, -1);
            return calendar.getTime();
        }
    }),
    
    YEAR_TO_DATE(new TimePeriodImpl(8, "RM_TIME_PERIOD_YEAR_TO_DATE", SamplingPeriod.WEEK) {
        @Override
        public Date computeStart(Date now) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);
            calendar.set(Calendar.DAY_OF_YEAR, 1);
            // Truncating after setting the day of the year gives the same result as the other
            // windows' truncate-first order.
            moveToBeginningOfDay(calendar);
            return calendar.getTime();
        }

        @Override
        public Date computeEnd(Date now) {
            return now;
        }
    }),
    
    LAST_YEAR(new TimePeriodImpl(9, "RM_TIME_PERIOD_LAST_YEAR", SamplingPeriod.MONTH) {
        @Override
        public Date computeStart(Date now) {
            Calendar calendar = getBeginningOfDay(now);
            calendar.set(Calendar.DAY_OF_YEAR, 1);
            calendar.add(Calendar.YEAR, -1);
            return calendar.getTime();
        }

        @Override
        public Date computeEnd(Date now) {
            Calendar calendar = getBeginningOfDay(now);
            calendar.set(Calendar.DAY_OF_YEAR, 1);
            // The result is December 31 at 23:59:59.999 of the previous year, which pairs with the
            // start of January 1 in that same year.
            calendar.add(Calendar.MILLISECOND, -1);
            return calendar.getTime();
        }
    }),
    
    /**
     * The id -1 and the null sampling period mark a window whose bounds are not derived from now.
     * Callers must handle null dates and a null sampling period.
     */
    CUSTOM(new TimePeriodImpl(-1, "RM_TIME_PERIOD_CUSTOM", null) {

        @Override
        public Date computeStart(Date now) {
            return null;
        }

        @Override
        public Date computeEnd(Date now) {
            return null;
        }
    }),

    ;
    
    /**
     * Id, message key, sampling period and start/end calculations of a TimePeriod.
     */
    private static abstract class TimePeriodImpl {
        private final int id;
        private final String messageKey;
        /**
         * This value is null only for CUSTOM. It becomes the result of
         * getContinuousSamplingPeriod.
         */
        private final SamplingPeriod samplingPeriod;

        public TimePeriodImpl(int id, String messageKey, SamplingPeriod samplingPeriod) {
            this.id = id;
            this.messageKey = messageKey;
            this.samplingPeriod = samplingPeriod;
        }

        public final int getId() {
            return id;
        }

        public final String getMessageKey() {
            return messageKey;
        }

        public abstract Date computeStart(Date now);

        public abstract Date computeEnd(Date now);

        public final SamplingPeriod getSamplingPeriod() {
            return samplingPeriod;
        }
        
    }

    /**
     * Holds the per-constant id, key and date logic. All public instance methods of the enum
     * delegate to it.
     */
    private final TimePeriodImpl _timePeriodImpl;
    
    /**
     * Returns a new Calendar set to 23:59:59.999 on now's date in the default zone. The caller may
     * mutate it, as YESTERDAY does.
     */
    public static Calendar getEndOfDay(Date now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        moveToEndOfDay(calendar);
        return calendar;
    }

    /**
     * Returns a new Calendar at 00:00:00.000 on now's date. Most computeStart and computeEnd
     * bodies start from this and then adjust date fields.
     */
    public static Calendar getBeginningOfDay(Date now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        moveToBeginningOfDay(calendar);
        return calendar;
    }
    
    private TimePeriod(TimePeriodImpl timePeriodImpl) {
        this._timePeriodImpl = timePeriodImpl;
    }

    @Override
    public final int getId() {
        return _timePeriodImpl.getId();
    }

    @Override
    public final String getMessageKey() {
        return _timePeriodImpl.getMessageKey();
    }
    
    /**
     * @return SamplingPeriod for this TimePeriod, null for {@link #CUSTOM}
     */
    public final SamplingPeriod getContinuousSamplingPeriod() {
        return _timePeriodImpl.getSamplingPeriod();
    }
    
    /**
     * Only reads now. The result may be null, which happens for CUSTOM.
     */
    public final Date getStart(Date now) {
        return _timePeriodImpl.computeStart(now);
    }
    
    public final Date getEnd(Date now) {
        return _timePeriodImpl.computeEnd(now);
    }
    
    /**
     * Matches against the ids passed to TimePeriodImpl, for example 5 for LAST_7_DAYS and -1 for
     * CUSTOM.
     */
    public static final TimePeriod getById(int id) {
        return EnumUtils.findById(TimePeriod.class, id);
    }
    
    /**
     * Only time-of-day fields are cleared, so a date field set earlier, such as DAY_OF_YEAR in
     * YEAR_TO_DATE, is kept.
     */
    private static final void moveToBeginningOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private static final void moveToEndOfDay(Calendar calendar) {
        // These evaluate to 23, 59, 59 and 999, the last millisecond of the day.
        calendar.set(Calendar.HOUR_OF_DAY, (int) TimeUnit.DAYS.toHours(1) - 1);
        calendar.set(Calendar.MINUTE, (int) TimeUnit.HOURS.toMinutes(1) - 1);
        calendar.set(Calendar.SECOND, (int) TimeUnit.MINUTES.toSeconds(1) - 1);
        calendar.set(Calendar.MILLISECOND, (int) TimeUnit.SECONDS.toMillis(1) - 1);
    }
}
