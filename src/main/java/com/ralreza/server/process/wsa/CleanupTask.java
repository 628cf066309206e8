/*
 * A timer job that deletes expired WS-Addressing records from the database policy a WSAddressing
 * task names. The policy name is read from the task on every run. If the policy no longer exists,
 * the job unschedules the cleanup for that name and does nothing else. Database failures are
 * logged rather than thrown.
 */
package com.ralreza.server.process.wsa;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.task.WSAddressing;

import java.sql.SQLException;
import java.util.TimerTask;

/**
 * Deletes, once a day, the expired {@link WsaRecord}s of the database policy a WS-Addressing task
 * keeps them in.
 */
public class CleanupTask extends TimerTask
{
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /**
     * Kept as a reference so that a change to the task's database policy is seen on the next run.
     */
    private final WSAddressing task;

    /**
     * @param task
     *            the task whose database policy is cleaned.
     */
    public CleanupTask(WSAddressing task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        // Looked up on each run, so a policy deleted since the last run is detected here.
        String policyName = task.getDatabasePolicy();
        DatabasePolicy policy = DatabaseManager.getInstance().getDatabasePolicy(policyName);

        if (policy == null)
        {
            // The policy is gone: stop cleaning it.
            WSAddressing.unscheduleCleanup(policyName);
            return;
        }

        try
        {
            // Only records with an expiry in the past are deleted; records that never expire are
            // kept.
            WsaRecordStore.deleteExpired(policy);
        }
        catch (SQLException | RuntimeException e)
        {
            LOG.warning("DATABASE_ERROR", e);
        }
    }
}
