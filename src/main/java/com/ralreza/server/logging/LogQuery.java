/*
 * Immutable parameters of one read, built through LogQueryBuilder and then only read by the log
 * readers. build copies every builder field into the final fields, so later builder calls leave a
 * query that was already built unchanged. Fields that are never set keep the builder defaults: no
 * source pattern, no message filter, no dates, start index 0, lowest level FINEST and no record
 * limit.
 */
package com.ralreza.server.logging;

import java.util.Date;
import java.util.logging.Level;

/**
 * The filter and page of a read of log records: the pattern records must match (source), the
 * lowest level, the policy names (message), the first record and the most records to return, and
 * the date range.
 */
public final class LogQuery {

    private final String source;
    private final Level level;
    private final String message;
    private final int startIndex;
    private final int maxRecords;
    private final Date fromDate;
    private final Date toDate;

    /**
     * The Date fields refer to the same objects that the builder was given.
     */
    private LogQuery(LogQueryBuilder builder) {
        this.source = builder.source;
        this.level = builder.level;
        this.message = builder.message;
        this.startIndex = builder.startIndex;
        this.maxRecords = builder.maxRecords;
        this.fromDate = builder.fromDate;
        this.toDate = builder.toDate;
    }

    public String getSource() {
        return source;
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public static class LogQueryBuilder {
        private String source;
        /**
         * FINEST is the lowest standard level, so by default no record is left out because of its
         * level.
         */
        private Level level = Level.FINEST;
        private String message;
        private int startIndex;
        /**
         * With LogHandler.NO_LIMIT as the default, the whole matching range is returned unless a
         * limit is set.
         */
        private int maxRecords = LogHandler.NO_LIMIT;
        private Date fromDate;
        private Date toDate;

        public LogQueryBuilder setSource(String source) {
            this.source = source;
            return this;
        }

        public LogQueryBuilder setLevel(Level level) {
            this.level = level;
            return this;
        }

        public LogQueryBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LogQueryBuilder setStartIndex(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        public LogQueryBuilder setMaxRecords(int maxRecords) {
            this.maxRecords = maxRecords;
            return this;
        }

        public LogQueryBuilder setFromDate(Date fromDate) {
            this.fromDate = fromDate;
            return this;
        }

        public LogQueryBuilder setToDate(Date toDate) {
            this.toDate = toDate;
            return this;
        }

        /**
         * Each call makes a new query, so one builder can produce several queries that differ in a
         * few settings.
         */
        public LogQuery build() {
            return new LogQuery(this);
        }
    }
}
