/*
 * Monitors a virtual directory node on top of AbstractNodeStats. getStatsKey joins the node's
 * project, server and virtual host values into one key. getRecordMap groups the stored entries by
 * HTTP method into Record totals, summed from the StatsEntry objects at call time.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.process.node.FSVirtualDirectoryNode;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The monitor of a virtual directory. Its requests are kept by HTTP method.
 */
public class VirtualDirStats extends AbstractNodeStats {
    /**
     * The HTTP methods whose requests are summed up in {@link #getRecordMap()}.
     */
    private static final String[] METHODS = {
        "GET", "POST", "HEAD", "PUT", "DELETE", "OPTIONS", "TRACE", "CONNECT", "PATCH"
    };

    public VirtualDirStats(FSVirtualDirectoryNode node) {
        super(node);
    }

    @Override
    protected String getStatsKey() {
        // The five values are joined as strings in this order, with no separator.
        return getProjectId() + getProjectName() + getServerName() + getVhostId() + getVhostName();
    }

    /**
     * @return the totals of the requests of each HTTP method that was used, by method
     */
    public Map<String, Record> getRecordMap() {
        // A LinkedHashMap keeps the METHODS order. Methods with no entries are left out, and so is
        // any method not in the list.
        Map<String, Record> records = new LinkedHashMap<>();
        for (String method : METHODS) {
            StatsEntry[] entries = getEntries(method);
            if (entries.length > 0) {
                records.put(method, new Record(entries));
            }
        }
        return records;
    }

    /**
     * The totals of the requests of one HTTP method.
     */
    public static class Record {
        private int totalInvocations;
        private int failures;
        private Date lastInvocation;

        /**
         * The totals are a snapshot taken at construction. Each getter locks its entry separately,
         * so one entry's requests and errors may come from slightly different moments.
         */
        Record(StatsEntry[] entries) {
            for (StatsEntry entry : entries) {
                totalInvocations += entry.getRequests();
                failures += entry.getErrors();
                Date time = entry.getLastTime();
                // The latest time wins, and entries that have no time yet are skipped.
                if (time != null && (lastInvocation == null || lastInvocation.before(time))) {
                    lastInvocation = time;
                }
            }
        }

        public int getTotalInvocations() {
            return totalInvocations;
        }

        public int getFailures() {
            return failures;
        }

        /**
         * @return the time of the last request, formatted, or null when there is none
         */
        public String getLastInvocation() {
            if (lastInvocation == null) {
                return null;
            }
            // Formatted at each call in medium style with the default locale and time zone.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(lastInvocation);
        }
    }
}
