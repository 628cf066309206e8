/*
 * Fixes the SQL handed to DatabaseQuery at null, so the text comes only from the abstract getSql
 * override; isCallable in the base class reads that override too.
 */
package com.ralreza.server.database;

/**
 * A {@link DatabaseQuery} that builds its statement from its settings (see {@link #getSql()}) and
 * runs on the given database policy.
 */
public abstract class DatabaseTask extends DatabaseQuery
{
    /**
     * @param policy
     *            the database policy to run the statement on.
     */
    protected DatabaseTask(DatabasePolicy policy)
    {
        super(policy, null);
    }

    /**
     * @return the statement, built from the settings of the task.
     */
    @Override
    public abstract String getSql();
}
