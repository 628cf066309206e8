package com.ralreza.server.listener;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.util.LowMemoryException;

/**
 * The per-message hooks shared by both sides of a transaction: the listener that receives a
 * request and the remote that receives its response. The request processor reads data through
 * them and lets each side drop the headers it must not pass on.
 */
public interface HeaderRemover {

    /**
     * Removes the protocol headers that must not be passed on.
     * @param state the transaction
     * @throws AbortException if the headers cannot be processed
     */
    public void removeHeaders(ProcessState state) throws AbortException;

    /**
     * @param state the transaction
     * @return whether the received data is processed by the task lists
     */
    public boolean canProcess(ProcessState state) throws ConstraintException, AbortException;

    /**
     * @param state the transaction
     * @return what request filters match the received data against, or null for none
     */
    public RequestContext getMatchable(ProcessState state);

    /**
     * @param state the transaction
     * @return the length of the received body, -1 when unknown
     */
    public long getLength(ProcessState state);

    /**
     * Reads the received data into the funnel.
     */
    public void unmarshall(ProcessState state, DataFunnel funnel, RequestHandler filter, RequestContext context)
            throws AbortException, ConstraintException;

    /**
     * Writes the funnel's data to the other side.
     */
    public void marshall(ProcessState state, DataFunnel funnel)
            throws AbortException, LowMemoryException, ConstraintException;

    /**
     * Writes the transaction's protocol details to the log.
     * @param state the transaction
     */
    public void log(ProcessState state);
}
