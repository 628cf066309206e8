/*
 * Mutable record of a criterion's value for one request: either a number or a string under a key,
 * depending on which constructor made it. Both constructors and both value setters set the active
 * flag. setConstrained stores a description that getDetail later returns.
 */
package com.ralreza.server.idp;

/**
 * The value one request recorded for a criterion, kept in the request's state so that the sensors
 * of nodes found later (the operation) see it too: a number, or a string value with its key.
 */
public final class ExternalHandler {
    private final Integer id;
    private long longValue;
    private String stringValue;
    private String stringKey;
    private String description;
    /**
     * Set only by the string constructor, so a numeric handler still reports false after
     * setStringValue is called.
     */
    private boolean stringValued;
    private boolean active;

    /**
     * A numeric value.
     */
    public ExternalHandler(long value, String key, Integer id) {
        // The numeric constructor also stores a key, so getStringKey works for both kinds of
        // handler.
        this.id = id;
        this.longValue = value;
        this.stringKey = key;
        this.active = true;
    }

    /**
     * A string value under a key.
     */
    public ExternalHandler(String key, String value, Integer id) {
        this.id = id;
        this.stringKey = key;
        this.stringValue = value;
        this.stringValued = true;
        this.active = true;
    }

    /**
     * @return the id of the criterion
     */
    public Integer getId() {
        return id;
    }

    public long getLongValue() {
        return longValue;
    }

    public void setLongValue(long longValue) {
        this.longValue = longValue;
        this.active = true;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
        this.active = true;
    }

    public String getStringKey() {
        return stringKey;
    }

    public void setStringKey(String stringKey) {
        this.stringKey = stringKey;
    }

    /**
     * @return true when the value is a string
     */
    public boolean isStringValue() {
        return stringValued;
    }

    /**
     * @return true once the criterion was triggered, that is while the handler holds a recorded value
     */
    public boolean isTriggered() {
        return active;
    }

    /**
     * @return the detail of the trigger: the value of the constraints the value was recorded under
     */
    public String getDetail() {
        return description;
    }

    /**
     * Keeps the value of the constraints the value was recorded under.
     */
    public void setConstrained(String description) {
        this.description = description;
    }
}
