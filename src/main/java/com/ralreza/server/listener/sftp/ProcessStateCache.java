/*
 * Keeps one ProcessState per SSH session id in a static concurrent map. The first lookup for an id
 * creates its state, and a lookup that supplies a listener initializes a state that has no
 * listener policy yet. clearProcessState must be called when the session ends, or its entry stays
 * in the map. The class also sets the document id of the current thread's log lines.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DocIdentificationManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process state of each SSH session, from its login to its logoff, so that the login, the
 * file system and the transfers of a session share one state.
 */
final class ProcessStateCache
{
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /**
     * Static and shared by every SFTP listener, so session ids must not repeat across them.
     */
    private static final Map<String, ProcessState> STATES = new ConcurrentHashMap<>();

    private ProcessStateCache()
    {
    }

    /**
     * @param sessionId the id of the SSH session
     * @param listener the listener of the session, or null when it is not known yet; the first
     * call that gives it binds the state to the listener's virtual directory
     * @return the state of the session, made on the first call
     */
    static ProcessState getProcessState(String sessionId, SftpListener listener)
    {
        // computeIfAbsent creates at most one state per id, even when two threads look up the same
        // session at once.
        ProcessState state = STATES.computeIfAbsent(sessionId, id -> new ProcessState());
        // A listener policy that is already set means the state was initialized, so later calls
        // with a listener leave it as it is.
        if ((listener != null) && (state.getListenerPolicy() == null))
        {
            try
            {
                listener.initProcessState(state);
            }
            catch (AbortException e)
            {
                // A failed initialization is only logged, and the state is returned anyway. A
                // later call with a listener tries again only if the listener policy is still
                // null.
                LOG.warning("SFTP_SESSION_STATE_FAILED", sessionId, e);
            }
        }
        return state;
    }

    /**
     * Drops the state of a session that has ended.
     * @param sessionId the id of the SSH session
     */
    static void clearProcessState(String sessionId)
    {
        // Removing an id that is not present does nothing.
        STATES.remove(sessionId);
    }

    /**
     * Makes the id of the session, or of a transfer, the document id of the log lines this thread
     * writes.
     * @param documentId the id
     */
    static void updateDocumentId(String documentId)
    {
        DocIdentificationManager.setContext(documentId);
    }
}
