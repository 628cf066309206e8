/*
 * Immutable record of one rule firing, built with the nested Builder and passed on, for example
 * inside a ConstraintException. The builder collects parts one setter at a time, and build copies
 * them into final fields; parts never set stay null, zero or false. Blocking and throttling each
 * come as three flags (all addresses, the user, the single address), and isBlocked and isThrottled
 * fold each set of three into one answer. The date is copied when it enters the builder and again
 * on every read, so no caller can change the date an entry holds.
 */
package com.ralreza.server.idp;

import java.util.Date;

/**
 * One firing of an intrusion detection rule: the measured value (as text), the limit it broke,
 * the rule, its sensor and action, the user and address of the request, and whether they were blocked or
 * throttled. Entries are made with {@link Builder}.
 */
public final class IdpEntry {
    private final String message;
    private final Sensor sensor;
    private final long eventId;
    private final String source;
    /**
     * Holds the rule's limit as it applied to the request; the measured value travels separately
     * as text in message.
     */
    private final long value;
    private final Date date;
    private final IdpRule rule;
    private final IdpAction action;
    private final String user;
    private final String ipAddress;
    /**
     * This flag and the next two are the blocking flags for all addresses, the request's user and
     * the request's address; the three throttle flags below follow the same pattern.
     */
    private final boolean allIpsBlocked;
    private final boolean userBlocked;
    private final boolean ipBlocked;
    private final boolean allIpsThrottled;
    private final boolean userThrottled;
    private final boolean ipThrottled;

    /**
     * Private, so entries can only be created through Builder.build, which passes itself in.
     */
    private IdpEntry(Builder builder) {
        this.message = builder.message;
        this.sensor = builder.sensor;
        this.eventId = builder.eventId;
        this.source = builder.source;
        this.value = builder.value;
        this.date = builder.date;
        this.rule = builder.rule;
        this.action = builder.action;
        this.user = builder.user;
        this.ipAddress = builder.ipAddress;
        this.allIpsBlocked = builder.allIpsBlocked;
        this.userBlocked = builder.userBlocked;
        this.ipBlocked = builder.ipBlocked;
        this.allIpsThrottled = builder.allIpsThrottled;
        this.userThrottled = builder.userThrottled;
        this.ipThrottled = builder.ipThrottled;
    }

    /**
     * @return the measured value or event, as text
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the sensor of the rule that fired
     */
    public Sensor getSensor() {
        return sensor;
    }

    /**
     * @return the message of the sensor that fired (the rule's display name), or null without a sensor
     */
    public String getSensorMessage() {
        return sensor == null ? null : sensor.getMessage();
    }

    public long getEventId() {
        return eventId;
    }

    /**
     * @return the type of the event that fired the rule
     */
    public String getSource() {
        return source;
    }

    /**
     * @return the limit of the rule as it applied to the request
     */
    public long getValue() {
        return value;
    }

    /**
     * Returns a fresh copy on each call, or null when the builder was given no date.
     */
    public Date getDate() {
        return date == null ? null : new Date(date.getTime());
    }

    public IdpRule getRule() {
        return rule;
    }

    public IdpAction getAction() {
        return action;
    }

    public String getUser() {
        return user;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * @return true when the request's user or address (or all addresses) is blocked
     */
    public boolean isBlocked() {
        // True when any of the three block flags is set. A throttle flag alone leaves this false.
        return allIpsBlocked || userBlocked || ipBlocked;
    }

    /**
     * @return true when the request's user or address (or all addresses) is throttled
     */
    public boolean isThrottled() {
        // True when any of the three throttle flags is set, regardless of the block flags.
        return allIpsThrottled || userThrottled || ipThrottled;
    }

    public boolean isAllIpsBlocked() {
        return allIpsBlocked;
    }

    public boolean isUserBlocked() {
        return userBlocked;
    }

    public boolean isIpBlocked() {
        return ipBlocked;
    }

    /**
     * Collects the parts of an entry.
     */
    public static final class Builder {
        /**
         * The fields mirror the entry's. A builder can be reused, and each build reads the values
         * held at that moment.
         */
        private String message;
        private Sensor sensor;
        private long eventId;
        private String source;
        private long value;
        private Date date;
        private IdpRule rule;
        private IdpAction action;
        private String user;
        private String ipAddress;
        private boolean allIpsBlocked;
        private boolean userBlocked;
        private boolean ipBlocked;
        private boolean allIpsThrottled;
        private boolean userThrottled;
        private boolean ipThrottled;

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder sensor(Sensor sensor) {
            this.sensor = sensor;
            return this;
        }

        public Builder eventId(long eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder value(long value) {
            this.value = value;
            return this;
        }

        public Builder date(Date date) {
            // Copies the Date so that later changes to the caller's object do not reach the built
            // entry.
            this.date = date == null ? null : new Date(date.getTime());
            return this;
        }

        public Builder rule(IdpRule rule) {
            this.rule = rule;
            return this;
        }

        public Builder action(IdpAction action) {
            this.action = action;
            return this;
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        public Builder ipAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder allIpsBlocked(boolean allIpsBlocked) {
            this.allIpsBlocked = allIpsBlocked;
            return this;
        }

        public Builder userBlocked(boolean userBlocked) {
            this.userBlocked = userBlocked;
            return this;
        }

        public Builder ipBlocked(boolean ipBlocked) {
            this.ipBlocked = ipBlocked;
            return this;
        }

        public Builder allIpsThrottled(boolean allIpsThrottled) {
            this.allIpsThrottled = allIpsThrottled;
            return this;
        }

        public Builder userThrottled(boolean userThrottled) {
            this.userThrottled = userThrottled;
            return this;
        }

        public Builder ipThrottled(boolean ipThrottled) {
            this.ipThrottled = ipThrottled;
            return this;
        }

        /**
         * Nothing is validated here, so an entry without a rule, sensor or date is allowed.
         */
        public IdpEntry build() {
            return new IdpEntry(this);
        }
    }
}
