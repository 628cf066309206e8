/*
 * Runs each submitted request on its own pool thread, so the requests of many clients are served
 * at the same time.
 */
package com.ralreza.server.listener.nfs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Serves the compound requests of the NFS server on a pool of daemon threads.
 */
public final class RequestQueue {

    /**
     * A cached pool has no upper bound: it reuses an idle thread when there is one and starts a
     * new one otherwise.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "NfsRequest");
            // Daemon threads do not keep the JVM running once the other threads have ended.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * @param future the request to serve; it is done when served
     */
    public void submit(NFS4AsyncFuture future) {
        executor.execute(future);
    }
}
