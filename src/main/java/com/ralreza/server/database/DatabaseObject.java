/*
 * Contract for an object written by a DatabaseSession. The session set with setProcessor does the
 * writing, and the reference name picks the database policy. The success key and its arguments
 * form the log line once the write is done. Being a WorkerTask, the object can also be run later
 * rather than at once.
 */
package com.ralreza.server.database;

import com.ralreza.util.WorkerTask;

/**
 * Something to be written to a database by a {@link DatabaseSession}, either at once or later on
 * the database thread pool (hence a {@link WorkerTask}). The reference name names the database
 * policy to write to.
 */
public interface DatabaseObject extends WorkerTask
{
    void setReferenceName(String referenceName);

    /**
     * @return the reference name of the database policy to write to.
     */
    String getReferenceName();

    /**
     * @return the database policy to write to.
     */
    DatabasePolicy getDatabasePolicy();

    void setProcessor(DatabaseSession session);

    /**
     * @return the session that writes this object.
     */
    DatabaseSession getProcessor();

    /**
     * @return the key of the message logged when the object has been written.
     */
    String getSuccessMessageKey();

    /**
     * @return the arguments of the message logged when the object has been written.
     */
    Object[] getLogArguments();
}
