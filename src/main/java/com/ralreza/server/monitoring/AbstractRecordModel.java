/*
 * Plain holder for one report row's counts and last-invocation time. The setters store values as
 * given, so nothing here keeps successes plus failures equal to the total.
 */
package com.ralreza.server.monitoring;

/**
 * The invocation counts of one row of the web-service monitoring report.
 */
public abstract class AbstractRecordModel {
    /**
     * An int, so a count above Integer.MAX_VALUE cannot be held and would overflow.
     */
    private int totalInvocations;
    private int successes;
    private int failures;
    private String lastInvocation;

    public int getTotalInvocations() {
        return totalInvocations;
    }

    public void setTotalInvocations(int totalInvocations) {
        this.totalInvocations = totalInvocations;
    }

    public int getSuccesses() {
        return successes;
    }

    public void setSuccesses(int successes) {
        this.successes = successes;
    }

    public int getFailures() {
        return failures;
    }

    public void setFailures(int failures) {
        this.failures = failures;
    }

    /**
     * @return the formatted time of the last invocation, or null
     */
    public String getLastInvocation() {
        return lastInvocation;
    }

    public void setLastInvocation(String lastInvocation) {
        this.lastInvocation = lastInvocation;
    }
}
