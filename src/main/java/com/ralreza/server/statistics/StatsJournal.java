/*
 * Sums events into per-minute and per-day buckets, held in two sorted maps keyed by period start.
 * record derives the event time, adds the event to both of its buckets and then drops buckets too
 * old to keep. populate first expires against the range end and then merges the buckets of a
 * Display range into the caller's summary. Both methods are synchronized, so the two maps always
 * change together.
 */
package com.ralreza.server.statistics;

import com.ralreza.server.restapi.jaxrs.Display;

import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

/**
 * Keeps the events of one source summed up by period: one summary per minute for the last day and
 * one per day for the last year. Older summaries are dropped as new events come in.
 *
 * @param <S>
 *            the summary of the events of one period.
 * @param <E>
 *            the recorded event.
 */
public class StatsJournal<S extends StatsJournal.Summary<S, E>, E>
{
    /**
     * The summary of the events of one period.
     *
     * @param <S>
     *            the type of the summary itself.
     * @param <E>
     *            the recorded event.
     */
    public interface Summary<S, E>
    {
        /** Takes one event into the summary. */
        void add(E event);

        /** Takes the events of another summary into this one. */
        void merge(S other);
    }

    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * 367 days rather than 365 keeps a full leap year plus the partly filled current day.
     */
    private static final long YEAR_AND_A_DAY = TimeUnit.DAYS.toMillis(367);

    private final Supplier<S> factory;

    private final ToLongFunction<E> timeOf;

    /** The summaries by minute, keyed by the start of the minute. */
    private final TreeMap<Long, S> minutes = new TreeMap<>();

    /** The summaries by day, keyed by the start of the day (UTC). */
    private final TreeMap<Long, S> days = new TreeMap<>();

    /**
     * @param factory
     *            makes an empty summary.
     * @param timeOf
     *            gives the time of an event, in milliseconds since the epoch.
     */
    public StatsJournal(Supplier<S> factory, ToLongFunction<E> timeOf)
    {
        this.factory = factory;
        this.timeOf = timeOf;
    }

    /**
     * Takes an event into the summaries of its minute and its day.
     *
     * @param event
     *            the event.
     */
    public synchronized void record(E event)
    {
        long time = timeOf.applyAsLong(event);
        // floorMod rounds down to the period start even for times before the epoch: time 125000
        // gives key 120000.
        minutes.computeIfAbsent(time - Math.floorMod(time, MINUTE), k -> factory.get()).add(event);
        // Epoch milliseconds carry no time zone, so day keys fall on UTC midnights.
        days.computeIfAbsent(time - Math.floorMod(time, DAY), k -> factory.get()).add(event);
        // Expiry runs after the add, so an event older than the kept range is added and then
        // dropped at once.
        expire(System.currentTimeMillis());
    }

    /**
     * Sums up the events of the time range of a display option into the given summary: for ranges
     * of up to a day the minutes of the range, for longer ranges the days.
     *
     * @param display
     *            the time range.
     * @param target
     *            the summary to fill.
     * @return the target.
     */
    public synchronized <T extends S> T populate(Display display, T target)
    {
        long[] startEnd = display.getStartEnd();
        // Expiring against the range end rather than the current time ties what remains to the
        // range being asked for.
        expire(startEnd[1]);
        TreeMap<Long, S> periods = display.getChronoUnit() == ChronoUnit.DAYS ? days : minutes;
        long period = periods == days ? DAY : MINUTE;
        // The start is rounded down so the period that contains it is included: a start of 90000
        // on the minute map gives from 60000.
        long from = startEnd[0] - Math.floorMod(startEnd[0], period);
        // Both ends are inclusive, so a bucket whose key equals the range end is merged too.
        for (S summary : periods.subMap(from, true, startEnd[1], true).values())
        {
            target.merge(summary);
        }
        return target;
    }

    private void expire(long now)
    {
        // A day plus one minute keeps the partly covered minute at the start of a 24-hour range.
        removeBefore(minutes, now - DAY - MINUTE);
        removeBefore(days, now - YEAR_AND_A_DAY);
    }

    private static void removeBefore(TreeMap<Long, ?> map, long limit)
    {
        // headMap excludes the limit, so only keys strictly below it are removed, through the
        // view's iterator.
        Iterator<? extends Map.Entry<Long, ?>> it = map.headMap(limit).entrySet().iterator();
        while (it.hasNext())
        {
            it.next();
            it.remove();
        }
    }
}
