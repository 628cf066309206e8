/*
 * Runs a Runnable on a new daemon thread and waits up to a set number of milliseconds for it to
 * finish. Call execute first; isTimedOut and checkTimeout then compare the measured wait with the
 * limit, and checkTimeout throws a ListenerException wrapping a TimeoutException that carries the
 * worker thread's stack.
 */
package com.ralreza.util;

import com.ralreza.server.listener.ListenerException;

import java.util.concurrent.TimeoutException;

public class TimedRunnable<T extends Runnable> {
    private final long timeoutMillis;
    private long elapsedMillis;
    private final T runnable;
    private Thread thread;

    public TimedRunnable(long timeoutMillis, T runnable) {
        this.timeoutMillis = timeoutMillis;
        this.runnable = runnable;
    }

    public void execute() {
        thread = new Thread(runnable, "TimedOperation");
        thread.setDaemon(true);
        thread.start();

        long start = System.currentTimeMillis();

        try {
            thread.join(timeoutMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        elapsedMillis = System.currentTimeMillis() - start;
    }

    public boolean isTimedOut() {
        // A wait at or beyond the limit counts as a timeout, even if the thread finished at that
        // same moment.
        return elapsedMillis >= timeoutMillis;
    }

    public TimeoutException createTimeoutException() {
        TimeoutException exception = new TimeoutException();

        if (thread != null) {
            exception.setStackTrace(thread.getStackTrace());
        }

        return exception;
    }

    public T getRunnable() {
        return runnable;
    }

    public void checkTimeout() throws ListenerException {
        if (isTimedOut()) {
            TimeoutException ex = createTimeoutException();
            throw new ListenerException(ex.getMessage(), ex);
        }
    }
}
