/*
 * Holds one connection use's time points in milliseconds from System.currentTimeMillis. The
 * creation time is fixed when the object is made; markStarted, then markCompleted or markFailed,
 * set the later points. A zero field means that point was not reached. Latency runs from creation
 * rather than from start, so time before markStarted counts in it.
 */
package com.ralreza.server.database;

import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.task.AbstractTask;

import java.util.Collections;
import java.util.List;

/**
 * The record of one use of a pooled connection: the database policy, the project and task it was
 * used for, when it started and ended, whether it failed, the connections in use when it got its
 * own, and the statements it prepared. {@link DatabaseStatsCollector} sums these up.
 */
public class History
{
    private final String dataSourceName;

    private final String policyName;

    private final String taskType;

    private final String taskName;

    /**
     * Fixed at construction; getLatency measures from here.
     */
    private final long createdTime = System.currentTimeMillis();

    private long startTime;

    private long endTime;

    private boolean failed;

    private int inUseCount;

    private List<String> statements = Collections.emptyList();

    /**
     * @param policy
     *            the database policy whose pool gave the connection.
     * @param projectNode
     *            the project being processed; null outside a project.
     * @param task
     *            the task being run; null outside a task.
     */
    public History(DatabasePolicy policy, FSProjectNode projectNode, AbstractTask task)
    {
        this.dataSourceName = policy.getReferenceName();
        // Without a project the name stays null; DatabaseStatsCollector keys that as the use
        // outside any project.
        this.policyName = projectNode == null ? null : projectNode.getDisplayName();
        // The task's type comes from its getTaskName and its name from getDisplayName.
        this.taskType = task == null ? null : task.getTaskName();
        this.taskName = task == null ? null : task.getDisplayName();
    }

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    /**
     * @return the display name of the project, or null outside a project.
     */
    public String getPolicyName()
    {
        return policyName;
    }

    /**
     * @return the type name of the task, or null outside a task.
     */
    public String getTaskType()
    {
        return taskType;
    }

    /**
     * @return the display name of the task, or null outside a task.
     */
    public String getTaskName()
    {
        return taskName;
    }

    /** Marks the moment the connection was obtained. */
    public void markStarted()
    {
        startTime = System.currentTimeMillis();
    }

    /** Marks the moment the work on the connection ended. */
    public void markCompleted()
    {
        endTime = System.currentTimeMillis();
    }

    /** Marks the work as failed, ending now. */
    public void markFailed()
    {
        // A failure also sets the end time, so a failed record has a latency without
        // markCompleted; a later markCompleted would move the end.
        failed = true;
        endTime = System.currentTimeMillis();
    }

    public boolean isFailed()
    {
        return failed;
    }

    /**
     * @return when the record was made (or started, once started), in milliseconds since the epoch.
     */
    public long getTime()
    {
        // Zero means markStarted was never called, so the creation time is used instead.
        return startTime == 0 ? createdTime : startTime;
    }

    /**
     * @return the milliseconds from asking for the connection to the end of the work; 0 if it has
     *         not ended.
     */
    public long getLatency()
    {
        // For example, created at 1000 and completed at 1250 gives 250. A record never completed
        // or failed gives 0, which DBPeriodicStats still counts as a request.
        return endTime == 0 ? 0 : endTime - createdTime;
    }

    public int getInUseCount()
    {
        return inUseCount;
    }

    public void setInUseCount(int inUseCount)
    {
        this.inUseCount = inUseCount;
    }

    public List<String> getStatements()
    {
        return statements;
    }

    public void setStatements(List<String> statements)
    {
        // The list is wrapped as unmodifiable rather than copied, so later changes to the passed
        // list still show through.
        this.statements = statements == null ? Collections.emptyList() : Collections.unmodifiableList(statements);
    }
}
