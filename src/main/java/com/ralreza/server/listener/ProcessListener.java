/*
 * Contract for a listener that sends a request on behalf of a process. prepare, sendRequest and
 * release act on a ProcessState, while isAvailable, accepts, shouldSkip and resolve tell callers
 * whether and how to use it.
 */
package com.ralreza.server.listener;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.process.DataFunnel;

public interface ProcessListener extends ListenerPeer, HeaderRemover {
    void sendRequest(ProcessState state,
                  DataFunnel funnel) throws AbortException, RetryException, ConstraintException;
    
    void prepare(ProcessState state) throws AbortException, RetryException;

    void release(ProcessState state);

    boolean isAvailable();

    boolean accepts(GroupRemotePolicy groupRemotePolicy);

    boolean shouldSkip(ProcessState state);

    String resolve(ProcessState state, String key);
}
