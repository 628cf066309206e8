package com.ralreza.server.database;

import com.ralreza.server.listener.ProcessState;

/**
 * Writes {@link DatabaseObject}s of one kind to their database.
 */
public interface DatabaseSession
{
    /**
     * Writes an object to its database.
     *
     * @param object
     *            the object to write.
     * @param state
     *            the state of the request the object comes from.
     * @throws Exception
     *             if the object cannot be written.
     */
    void insert(DatabaseObject object, ProcessState state) throws Exception;
}
