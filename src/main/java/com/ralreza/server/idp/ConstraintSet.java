/*
 * Immutable description of one event that is handed to a sensor. The user key is not stored on its
 * own; it is derived from the value together with the userKey flag.
 */
package com.ralreza.server.idp;

/**
 * How a sensor is to treat one event: whether only a strict (session-trusted) check applies, and
 * the value that came with the event, which is the user key when it names the user.
 */
public final class ConstraintSet {
    private final boolean strictCheck;
    private final boolean userKey;
    private final String value;

    /**
     * @param strictCheck true for a strict check
     * @param userKey     true when the value is the key of the user
     * @param value       the value of the event, or null
     */
    public ConstraintSet(boolean strictCheck, boolean userKey, String value) {
        this.strictCheck = strictCheck;
        this.userKey = userKey;
        this.value = value;
    }

    public boolean isStrictCheck() {
        return strictCheck;
    }

    /**
     * @return true when the event names its user
     */
    public boolean hasUserKey() {
        // Both conditions are required: a set built with userKey true but a null value reports no
        // user key. In that case getUserKey also returns null.
        return userKey && value != null;
    }

    public String getUserKey() {
        return hasUserKey() ? value : null;
    }

    public String getValue() {
        return value;
    }
}
