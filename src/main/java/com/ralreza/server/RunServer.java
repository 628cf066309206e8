/*
 * A holder for one shared static read-write lock that coordinates readers and writers of the
 * configuration.
 */
package com.ralreza.server;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds the lock that keeps configuration changes apart from the work that reads the
 * configuration: request handling and exports take the read lock, an import or reset takes the
 * write lock.
 */
public final class RunServer
{
    /**
     * The server-wide configuration lock; fair, so a waiting import is not starved by requests.
     */
    public static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(true);

    /**
     * The private constructor prevents instances, so only the static lock is reachable.
     */
    private RunServer()
    {
    }
}
