/*
 * Runs one command on a worker thread by handing the listener and state to the request processor.
 * A finally block then closes the transfer stream and sets done while holding the state's monitor,
 * and wakes every thread waiting on it. A thread waiting on the state is therefore released
 * however processing ended.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.server.listener.RequestReceiver;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.io.Closeable;
import java.io.IOException;

/**
 * Runs one SFTP command through the processing pipeline. The stream of the transfer is closed when
 * it ends, and the state's monitor is told that it is done.
 */
public final class CommandRunner implements Runnable {

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    private final ProcessState state;
    private final RequestReceiver listener;
    private final Closeable stream;
    /**
     * Volatile so isDone sees the change without taking the state's lock. It is set once and never
     * cleared.
     */
    private volatile boolean done;

    /**
     * @param state the state of the command
     * @param listener the listener the command came in on
     * @param stream the stream of the transfer, or null
     */
    public CommandRunner(ProcessState state, RequestReceiver listener, Closeable stream) {
        this.state = state;
        this.listener = listener;
        this.stream = stream;
    }

    @Override
    public void run() {
        try {
            // An exception from processing still leaves run once the finally block has finished.
            RequestProcessor.getInstance().process(listener, state);
        } finally {
            if (stream != null) {
                try {
                    // A failure to close is only logged at fine level. It neither replaces an
                    // exception from processing nor stops the waiters from being woken.
                    stream.close();
                } catch (IOException e) {
                    LOG.fine("SFTP_CLOSE_FAILED", e);
                }
            }
            // done is set inside the monitor, so a waiter that checks isDone under the same lock
            // before calling wait cannot miss the notify.
            synchronized (state) {
                done = true;
                state.notifyAll();
            }
        }
    }

    /**
     * @return true once the command has been run
     */
    public boolean isDone() {
        return done;
    }
}
