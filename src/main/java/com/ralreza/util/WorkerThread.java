package com.ralreza.util;

import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DocIdentificationManager;

/**
 * The actual Thread utilized by AsyncThreadPool to run assignments.
 */
public class WorkerThread extends Thread {

    private WorkerTask task;
    private boolean running;
    private AsyncThreadPool callback;

    /**
     * @param name thread name.
     */
    public WorkerThread(final String name) {
        super(name);
        // As a daemon, an idle worker does not keep the JVM alive.
        setDaemon(true);
        running = true;
    }

    /**
     * Executes a WorkerTask asynchronously.
     * @param t - task to execute.
     * @param cb - callback object to inform when done.
     */
    public final synchronized void submit(final WorkerTask t, final AsyncThreadPool cb) {
        // Blocks until run() is back in wait(), since run() holds this monitor while a task
        // executes.
        task = t;
        callback = cb;
        notifyAll();
    }

    /**
     * Wakes up the thread and gets it to stop execution.
     */
    public final synchronized void shutdown() {
        running = false;
        notifyAll();
    }

    /** {@inheritDoc} */
    @Override
    public final synchronized void run() {
        // run() holds this monitor except inside wait(), so submit and shutdown take effect only
        // between tasks.
        while (running) {
            if (null != task) {
                // Any Throwable from the task is swallowed, so the thread stays alive for the next
                // task.
                try {
                    DocIdentificationManager.setContext(task.getContext());
                    TypedLogger.setPolicyConfig(task.getPolicyConfig());
                    task.execute();
                } catch (Throwable t) {
                    // ignore exception in the task
                } finally {
                    // The worker goes back to the pool while this lock is still held, so a task
                    // handed over right away is stored only after task is cleared below.
                    callback.returnWorker(this);
                    // always release the memory quota
                    SystemUtil.getSystemMemoryInfo().release(
                            callback.getName(),
                            task.getMemorySize(),
                            BinaryDataUnit.KILOBYTES);
                    // Cleared only after the memory release, which still reads the task's size.
                    task = null;
                    callback = null;
                    DocIdentificationManager.clearContext();
                    TypedLogger.clearPolicyConfig();
                }
            }
            try {
                // Woken by submit or shutdown; the loop then rechecks running and task.
                wait();
            } catch (InterruptedException e) {
                // ignore and continue...
            }
        }
    }
}
