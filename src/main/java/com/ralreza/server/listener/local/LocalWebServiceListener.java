/*
 * Process listener for operations whose web service is implemented inside the server. Instead of
 * sending anything over a network, sendRequest runs the state's operation node in place through
 * DocIdentificationManager and writes into the response funnel. Start, stop, marshall and
 * unmarshall do nothing. It always reports itself available, accepts every state and has no
 * network policy.
 */
package com.ralreza.server.listener.local;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractProcessListener;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSOperationNode;

public class LocalWebServiceListener extends AbstractProcessListener
{
	protected static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	@Override
	public void sendRequest(final ProcessState state, final DataFunnel responseDataFunnel) throws AbortException, ConstraintException {
		final FSOperationNode node = state.getOperationNode();
		// A state with no node, or whose node is not locally implemented, returns without doing
		// anything and without error.
		if (node != null && node.isWebServiceLocallyImplemented()) {
			try {
				DocIdentificationManager.runNode(node, responseDataFunnel, state);
			} catch (final ProcessException processException) {
				// Only the message is logged, and only at finer level; the full exception travels
				// on as the cause of the AbortException.
				if (logger.isFinerEnabled()) {
					logger.finer(processException.getMessage());
				}
				// Turns the process failure into error details so the caller can abort the request
				// with them.
				final ErrorInfo errorInfo = ErrorInfo.fromThrowable(processException);
				throw new AbortException(errorInfo, processException);
			}
		}
	}
	
	@Override
	public boolean isAvailable()
	{
		// There is no connection or remote resource that could be lost.
		return true;
	}

	@Override
	public void startListener() throws ListenerException
	{
	}

	@Override
	public void stopListener() throws ListenerException
	{
	}

	@Override
	public AbstractNetworkPolicy getNetworkPolicy() {
		// Null because there is no remote endpoint to describe.
		return null;
	}

	/**
	 * Accepts every state; the node check happens in sendRequest.
	 */
	@Override
	public boolean canProcess(final ProcessState state) throws ConstraintException, AbortException {
		return true;
	}

	@Override
	public void unmarshall(final ProcessState state, final DataFunnel requestDataFunnel, final RequestHandler requestFilter, final RequestContext requestContext) throws AbortException, ConstraintException {
	}

	@Override
	public void marshall(final ProcessState state, final DataFunnel responseDataFunnel) throws AbortException {
	}
}
