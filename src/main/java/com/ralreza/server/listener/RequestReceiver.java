/*
 * Declares the callbacks the request processor makes on the listener that accepted a request. They
 * cover setting up a transaction's state, IP and host allow checks, authentication against the
 * data funnel, an optional answer from the listener itself, caching, and the reply to the client.
 * They also cover the ways a request can end without a normal reply: a stealth close, quarantine
 * and cleanup. Because it extends HeaderRemover, every receiver must also meet that contract.
 */
package com.ralreza.server.listener;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.util.LowMemoryException;

/**
 * The receiving side of a transaction: the hooks the request processor calls on the listener
 * that took the request, from the access checks to the answer sent to the client.
 */
public interface RequestReceiver extends HeaderRemover {

    public PolicyLogConfig getPolicyLogConfig();

    /**
     * @return whether requests are forwarded to a remote policy
     */
    public boolean isProxyMode();

    /**
     * Sets up the state of a new transaction from the listener's binding.
     */
    public void initProcessState(ProcessState state) throws AbortException;

    /**
     * Answers with a boolean rather than throwing, so the caller decides how a refused address is
     * handled.
     */
    public boolean isIpAllowed(ProcessState state);

    public boolean isHostAllowed(ProcessState state);

    /**
     * Can throw LowMemoryException as well as constraint and abort failures, so callers must
     * handle all three.
     */
    public void checkAuthentication(ProcessState state, DataFunnel funnel)
            throws ConstraintException, AbortException, LowMemoryException;

    /**
     * @return true when the listener answered the request itself
     */
    public boolean shortCircuit(ProcessState state) throws ConstraintException, AbortException, LowMemoryException;

    public void useCache(ProcessState state, DataFunnel funnel);

    public void sendToClient(ProcessState state, DataFunnel funnel) throws AbortException;

    /**
     * Closes the client connection without an answer.
     */
    public void closeWithStealth(ProcessState state);

    public void quarantineRequest(ProcessState state);

    public void cleanup(ProcessState state);

    /**
     * @return whether the protocol carries document IDs itself
     */
    public boolean protocolHandlesDocId();
}
