/*
 * Serializable row model for a cache listing. The policy name and timeout are fixed at
 * construction. The entry count, reference name and action context can change afterwards through
 * setters.
 */
package com.ralreza.web.tapestry.data;

import java.io.Serializable;

/**
 * One row of a cache page: the policy that owns the cache, how many entries it holds and their
 * timeout in minutes. The context holds the values that the row's actions send back.
 */
public class CacheEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _policyName;
    /**
     * Not final, so the count can be refreshed without rebuilding the row.
     */
    private int _activeEntries;
    private final long _timeoutMinutes;
    /**
     * Null until setReferenceName is called.
     */
    private String _referenceName;
    /**
     * Stored and returned as the same array, not a copy, so a caller that changes it changes the
     * row; null until set.
     */
    private Object[] _context;

    public CacheEntry(String policyName, int activeEntries, long timeoutMinutes) {
        _policyName = policyName;
        _activeEntries = activeEntries;
        _timeoutMinutes = timeoutMinutes;
    }

    public String getPolicyName() {
        return _policyName;
    }

    public int getActiveEntries() {
        return _activeEntries;
    }

    public void setActiveEntries(int activeEntries) {
        _activeEntries = activeEntries;
    }

    public long getTimeoutMinutes() {
        return _timeoutMinutes;
    }

    public String getReferenceName() {
        return _referenceName;
    }

    public void setReferenceName(String referenceName) {
        _referenceName = referenceName;
    }

    public Object[] getContext() {
        return _context;
    }

    public void setContext(Object[] context) {
        _context = context;
    }
}
