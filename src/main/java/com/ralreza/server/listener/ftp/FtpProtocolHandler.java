package com.ralreza.server.listener.ftp;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractListener;
import com.ralreza.server.listener.RequestReceiver;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.filter.CodecPool;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.http.filter.RequestManagerException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.quarantine.QuarantineException;
import com.ralreza.server.quarantine.QuarantineManager;

import java.io.IOException;

/**
 * FTP handler for the process pipeline. Most hooks give fixed answers: no proxy mode, every IP and
 * host allowed, no short-circuit, no cache use, no stealth close, no header removal and length -1.
 */
public class FtpProtocolHandler implements RequestReceiver {

	private final static TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
	private final FtpListenerConfig config;

	public FtpProtocolHandler(final FtpListenerConfig config) {
		this.config = config;
	}

	/**
	 * Return true if this request is to be processed in proxy mode.
	 *
	 * @return true if the request should use full proxy semantics for header
	 *         processing
	 */
	@Override
	public boolean isProxyMode() {
		return false;
	}

	/**
	 * Protocol initialization.
	 *
	 * @param state process execution state
	 */
	@Override
	public void initProcessState(final ProcessState state) {
	}

	/**
	 * Check if ip of the request is allowed by policy.
	 *
	 * @param the process execution state
	 * @return true if ip allowed by any policy, false otherwise
	 */
	@Override
	public boolean isIpAllowed(final ProcessState state) {
		return true;
	}

	/**
	 * Check if business policy requires client to specify FTP host.
	 *
	 * @param the process execution state
	 * @return true if Host is optional or specified , false if required and not
	 *         specified
	 */
	@Override
	public boolean isHostAllowed(final ProcessState state) {
		return true;
	}

	@Override
	public void checkAuthentication(final ProcessState state, final DataFunnel funnel) {
	}

	@Override
	public boolean shortCircuit(final ProcessState state) {
		return false;
	}

	/**
	 * Check if response from cache should be used. The response is
	 * returned using the funnel it it should be used.
	 *
	 * @param state process execution state
	 * @param funnel data funnel
	 */
	@Override
	public void useCache(final ProcessState state, final DataFunnel funnel) {
	}

	@Override
	public void sendToClient(final ProcessState state, final DataFunnel funnel)
			throws AbortException {
		try {
			funnel.writeOut();
			// The timestamp is set from the funnel length only after writeOut succeeds. A failed
			// write ends as an AbortException with a server-fault ErrorInfo, and no timestamp is
			// set.
			state.setTimestamp(funnel.getLength());
		} catch (IOException | DataFunnelExportException e) {
			throw new AbortException (ErrorInfo.serverFaultOf(e), e);
		}
	}

	/**
	 * Protocol specific handling to close connection with stealth.
	 *
	 * @param state protocol state
	 */
	@Override
	public void closeWithStealth(final ProcessState state) {
	}

	/**
	 * Quarantine the request based on business policy filters.
	 *
	 * @param state process execution state
	 */
	@Override
	public void quarantineRequest(final ProcessState state) {
		// Quarantine runs only when the state has at least one primary or secondary identity
		// provider and the body bytes are not null.
		if ((!state.getIdentityProviders().isEmpty()
				|| !state.getSecondaryProviders().isEmpty()) && null != state.getBodyBytes()) {
			/*
			 * Quarantine message data per filters found in business policy.
			 */
			try {
				QuarantineManager.getInstance().quarantine(state);
			} catch (QuarantineException e) {
				// A quarantine failure is logged at warning level and not rethrown, so request
				// processing carries on.
				if (logger.isWarningEnabled()) {
					logger.warning("FSRV_QUARANTINE_FAILED", e);
				}
			}
		}
	}

	/**
	 * Free all memory and supporting objects from the process execution state
	 * context.
	 *
	 * @param state process execution state
	 */
	@Override
	public void cleanup(final ProcessState state) {

		// clean up any data that was allocated to a request filter.
		final RequestHandler requestFilter = state.getRequestFilter();
		if (requestFilter != null) {
			CodecPool.getInstance().release(requestFilter);
			// Clearing the state after release means a second cleanup finds null and does not
			// release the same filter to the pool again.
			state.setRequestFilter((RequestHandler)null);
		}
	}

	/**
	 * <code>true</code> if the protocol is responsible for handling the full
	 * doc id for QA unmarshall, false if the unmarshall handles verifying and
	 * re-inserting the doc id into the stream.
	 *
	 * @return boolean value
	 */
	@Override
	public boolean protocolHandlesDocId() {
		return false;
	}

	@Override
	public PolicyLogConfig getPolicyLogConfig() {
		// The extra value is null until setExtra is called on the config.
		return AbstractListener.buildPolicyLogConfig(this.config.getExtra());
	}

	@Override
	public void log(final ProcessState state) {
		if (logger.isFineEnabled()) {
			// The guard means the message arguments are only built when fine logging is on. The
			// second argument is formatted as host:status.
			logger.fine("PROXY_FTP_RECEIVER_FTP_REQUEST", new Object[] {
					state.getAttributeValue("command line"),
					state.getClientHost() + ":" + state.getStatusCode(),
					state.getListenerPolicy().getDisplayName(),
					state.getVirtualDirectoryNode().getDisplayName(),
					state.getAttributeValue("ftp user")});

		}
	}

	@Override
	public long getLength(final ProcessState state) {
		return -1;
	}

	@Override
	public RequestContext getMatchable(final ProcessState state) {
		final FtpRequest ftpRequest = state.getFtpSession();
		// Each call builds a new matcher around the session's FtpRequest.
		return new FtpRequestMatcher(ftpRequest);
	}

	/**
	 * Return true if process should invoke the marshall and unmarshall methods.
	 *
	 * @param state process execution state
	 * @return true of invoked methods
	 */
	@Override
	public boolean canProcess(final ProcessState state) {
		return true;
	}

	@Override
	public void unmarshall(final ProcessState state, final DataFunnel dataFunnel,
			final RequestHandler requestFilter, final RequestContext matchable)
			throws AbortException, ConstraintException {
		/*
		 * Process request data.
		 */

		requestFilter.process(matchable, state, dataFunnel);
		// Byte counts are taken after the filter has processed the funnel, so they are the
		// processed length.
		try {
			final long streamSize = dataFunnel.getLength();
			final TransferStats handler = this.config.getHandler();
			// Any value of getProcessAs other than REQUEST counts toward response bytes.
			if (state.getProcessAs() == ProcessState.ProcessAs.REQUEST) {
				handler.addRequestBytes(streamSize);
			} else {
				handler.addResponseBytes(streamSize);
			}
		} catch (DataFunnelExportException e) {
			throw new AbortException(e);
		}
	}

	@Override
	public void marshall(final ProcessState state, final DataFunnel dataFunnel) throws AbortException {
		final RequestHandler requestFilter = state.getRequestFilter();

		// Reinsert this data

		final FtpRequest ftpSession = state.getFtpSession();
		// Data the session removed is put back into the funnel before decodeContent runs. The
		// state must still hold a request filter here, so marshall has to run before cleanup.
		dataFunnel.setOutput(ftpSession.getRemovedData());

		try {
			requestFilter.decodeContent(state, dataFunnel);

		} catch (RequestManagerException e) {

			// A decode failure becomes an encode-failed ErrorInfo that carries the exception
			// message.
			final ErrorInfo errorInfo =
					ErrorInfo.encodeFailed(e.getMessage());

			throw new AbortException(errorInfo, e);
		}
	}

	@Override
	public void removeHeaders(final ProcessState state) {
	}

}
