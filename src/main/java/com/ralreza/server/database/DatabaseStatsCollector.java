/*
 * Collects History records from any thread into statistics journals. record only adds to a
 * lock-free queue, so it never waits on the collector's lock. The journals are plain hash maps
 * touched only inside synchronized methods, so flush and every getter run one at a time. Each
 * record lands in three journals at once: by data source, by data source and project, and by that
 * pair plus task.
 */
package com.ralreza.server.database;

import com.ralreza.server.statistics.StatsJournal;
import com.ralreza.util.Pair;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Collects the {@link History} records of the connection pools and sums them up in journals: one
 * per data source, one per data source and project (a null project standing for the use outside
 * any project), and one per data source, project and task. Records are queued by
 * {@link #record(History)} and taken into the journals by {@link #flush()}, which every read does
 * first.
 */
public class DatabaseStatsCollector
{
    /**
     * Records waiting for the next flush, filled without holding the collector's lock.
     */
    private final ConcurrentLinkedQueue<History> pending = new ConcurrentLinkedQueue<>();

    private final Map<String, StatsJournal<DBPeriodicStats, History>> dataSources = new HashMap<>();

    private final Map<Pair<String, String>, StatsJournal<DBPeriodicStats, History>> policies = new HashMap<>();

    /** By data source and project, then by task type and task name (null outside a task). */
    private final Map<Pair<String, String>, Map<Pair<String, String>, StatsJournal<DBPeriodicStats, History>>> tasks = new HashMap<>();

    /**
     * Queues a record for the journals.
     *
     * @param history
     *            the record of one use of a connection.
     */
    public void record(History history)
    {
        pending.add(history);
    }

    /** Takes the queued records into the journals. */
    public synchronized void flush()
    {
        History history;
        // poll drains until the queue is empty, which includes records added while the loop runs.
        while ((history = pending.poll()) != null)
        {
            Pair<String, String> policyKey = new Pair<>(history.getDataSourceName(), history.getPolicyName());
            journal(dataSources, history.getDataSourceName()).record(history);
            journal(policies, policyKey).record(history);
            // A record outside a task has a null task name and so a null key. The LinkedHashMap
            // accepts that key, which gives use outside a task its own journal.
            Pair<String, String> taskKey = history.getTaskName() == null ? null : new Pair<>(history.getTaskType(), history.getTaskName());
            // The inner map is a LinkedHashMap, so getJournals lists tasks in the order their
            // first record was flushed.
            journal(tasks.computeIfAbsent(policyKey, k -> new LinkedHashMap<>()), taskKey).record(history);
        }
    }

    /**
     * @param dataSourceName
     *            the reference name of the database policy.
     * @return the journal of the data source; empty if it was never used.
     */
    public synchronized StatsJournal<DBPeriodicStats, History> getDataSourceJournal(String dataSourceName)
    {
        // Looking up a name that was never used creates and keeps an empty journal, so reads also
        // add entries to the maps.
        flush();
        return journal(dataSources, dataSourceName);
    }

    /**
     * @param dataSourceName
     *            the reference name of the database policy.
     * @param policyName
     *            the display name of the project; null for the use outside any project.
     * @return the journal of the data source for the project; empty if there was no such use.
     */
    public synchronized StatsJournal<DBPeriodicStats, History> getPolicyJournal(String dataSourceName, String policyName)
    {
        flush();
        // A null policyName builds the same key as records made outside a project, so this returns
        // their journal.
        return journal(policies, new Pair<>(dataSourceName, policyName));
    }

    /**
     * @param dataSourceName
     *            the reference name of the database policy.
     * @param policyName
     *            the display name of the project; null for the use outside any project.
     * @return the journals of the tasks of the project that used the data source, keyed by task
     *         type and task name; the key null stands for the use outside a task.
     */
    public synchronized Map<Pair<String, String>, StatsJournal<DBPeriodicStats, History>> getJournals(String dataSourceName,
            String policyName)
    {
        flush();
        Map<Pair<String, String>, StatsJournal<DBPeriodicStats, History>> journals = tasks.get(new Pair<>(dataSourceName, policyName));
        // Returns a copy of the map, so the caller can iterate it outside the lock; the journals
        // inside are the live ones, not copies.
        return journals == null ? new LinkedHashMap<>() : new LinkedHashMap<>(journals);
    }

    private static <K> StatsJournal<DBPeriodicStats, History> journal(Map<K, StatsJournal<DBPeriodicStats, History>> map, K key)
    {
        // Each new journal gets a DBPeriodicStats factory and History::getTime as the time of each
        // record.
        return map.computeIfAbsent(key, k -> new StatsJournal<>(DBPeriodicStats::new, History::getTime));
    }
}
