/*
 * Delivers the messages of one reliable-messaging sequence through the protocol handler stored on
 * each process state, adding ordering and retry rules from a ReliableMessagingPolicy. marshall
 * sets that handler on the state from the active handler registered for the remote reference;
 * sendRequest and the other delegating methods read it back. In in-order mode, senders block on
 * the sequence monitor until the message before theirs has been sent. When the remote end is
 * unavailable, sendRequest counts failures per sequence and message and asks for a retry until the
 * policy maximum is reached. After that it closes the sequence and aborts.
 */
package com.ralreza.server.listener.reliable;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractProcessListener;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ProcessListener;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RetryException;
import com.ralreza.server.listener.UnavailableException;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.wsrm.ReliableMessagingPolicy;
import com.ralreza.server.process.wsrm.Sequence;
import com.ralreza.server.process.wsrm.SequenceProcessor;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class ReliableMessagingListener extends AbstractProcessListener
{
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	private final Sequence sequence;

	private final ReliableMessagingPolicy policy;

	/** Map of number of retries when the remote endpoint is unavailable. Maintained on a per message, per sequence basis. */
	private final Map<String, Map<String, Integer>> retryCounts;

	/** Holds last processed message id for inorder delivery. */
	private final Map<String, String> lastProcessedIds;

	public ReliableMessagingListener(final Sequence sequence, final ReliableMessagingPolicy policy)
	{
		this.sequence = sequence;
		this.policy = policy;
		// retryCounts is only touched inside synchronized (retryCounts) blocks, and through
		// sendRequest lastProcessedIds is read and written while the sequence monitor is held.
		this.retryCounts = new HashMap<>();
		this.lastProcessedIds = new HashMap<>();
	}

	public Sequence getSequence()
	{
		return sequence;
	}

	@Override
	public synchronized void startListener()
	{
	}

	@Override
	public synchronized void stopListener()
	{
	}

	@Override
	public AbstractNetworkPolicy getNetworkPolicy()
	{
		return null;
	}

	@Override
	public void sendRequest(final ProcessState state, final DataFunnel funnel) throws AbortException, ConstraintException, RetryException
	{
		final ProcessListener T = state.getProtocolHandler();
		final boolean inOrder = policy.isInOrder();
		final String id = sequence.getIdentifier();

		try {
			if (inOrder) {
				// In-order mode treats the token as a number that must follow the last delivered
				// one exactly.
				final long tokenValue = Long.parseLong(state.getToken());
				synchronized (sequence) {
					try {
						String lastProcessedId = lastProcessedIds.get(id);
						if (lastProcessedId == null) {
							// With nothing delivered yet the baseline is 0, so the first message
							// to go out must carry token 1.
							lastProcessedId = "0";
						}

						processInOrder(state, funnel, T, id, tokenValue, lastProcessedId);
					} catch (final UnavailableException unx) {
						// Handled by the retry logic below
						throw unx;
					} finally {
						// Wakes every sender waiting on this sequence, whether this delivery
						// succeeded or failed, so each one re-reads the last processed id.
						sequence.notifyAll();
					}
				}
			} else {
				// Unordered mode sends at once without taking the sequence monitor.
				T.sendRequest(state, funnel);
				T.prepare(state);
			}
		} catch (final UnavailableException unx) {
			final Map<String, Integer> sequenceMap;
			final String msgId = state.getToken();
			Integer retries;
			synchronized (retryCounts) {
				// Counts are kept per sequence id and then per message token; a missing count
				// means this is the first failure for the message.
				sequenceMap = retryCounts.computeIfAbsent(id, t -> new HashMap<>());

				retries = sequenceMap.get(msgId);
			}
			if (retries == null) {
				retries = 1;
			}

			final int maxRetries = policy.getMaxRetries();

			// Example with maxRetries 3: the first failure finds no count, uses 1, stores 2 and
			// retries; the second uses 2, stores 3 and retries; the third finds 3, which is not
			// below 3, so the sequence is closed and the request aborted.
			if (retries < maxRetries) {
				final String remoteUri = ManagedObjectUtil.describeWithName(T.getNetworkPolicy());
				synchronized (retryCounts) {
					sequenceMap.put(msgId, retries + 1);
				}
				logger.warning("GRPRXSND_NO_RESPONSE", remoteUri, unx);
				// The count stays stored until release removes it, so the caller's next attempt of
				// the same message continues from it.
				throw new RetryException(ResourceBundleWrapper.LOGGING.getString("GRPRXSND_NO_RESPONSE", remoteUri));
			} else {
				// We have retried the max number of times on this message, now give up
				final SequenceProcessor processor = SequenceProcessor.getInstance();
				logger.fine("PXENG_RETRY_LIMIT_REACHED");

				try {
					// A failure to close is ignored so that the abort below still reports the
					// retry-limit error.
					processor.closeSequence(sequence);
				} catch (final Exception e) {
					// don't let this hide the original problem
				}
				synchronized (sequence) {
					// Senders waiting in processInOrder wake, see the closed sequence and return
					// without sending.
					sequence.notifyAll();
				}

				throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("PXENG_RETRY_LIMIT_REACHED")));
			}
		}
	}

	public void processInOrder(final ProcessState state, final DataFunnel sc, final ProcessListener T, final String id, final long tokenValue, final String lastProcessedId) throws AbortException, RetryException, ConstraintException
	{
		// sequence.wait needs the caller to hold the sequence monitor, as sendRequest does;
		// waiting releases it so the sender of the earlier message can get in.
		long lastProcessedValue = Long.parseLong(lastProcessedId);
		do {
			// Example: last processed 4 and token 6. The loop waits up to a minute at a time and
			// re-reads the map on each wake; once 5 is stored, 6 == 5 + 1 and the loop ends.
			if (tokenValue == lastProcessedValue + 1) { // last processed message was the one we're waiting for
				break;
			}

			try {
				if (!sequence.isClosed()) {
					sequence.wait(TimeUnit.MINUTES.toMillis(1L));
				} else {
					// A closed sequence ends the wait and returns without sending this message.
					return;
				}
			} catch (final InterruptedException iex) {
			}

			// another message may have been delivered while waiting
			final String latestId = lastProcessedIds.get(id);
			if (latestId != null) {
				lastProcessedValue = Long.parseLong(latestId);
			}
		} while (true);

		T.sendRequest(state, sc);
		T.prepare(state);
		// The token is recorded only after send and prepare both succeed; if either throws,
		// waiting senders keep the old baseline.
		lastProcessedIds.put(id, state.getToken());
	}

	@Override
	public boolean isAvailable()
	{
		return false;
	}

	@Override
	public void release(final ProcessState state)
	{
		final String id = sequence.getIdentifier();
		synchronized (retryCounts) {
			final Map<String, Integer> sequenceMap = retryCounts.get(id);
			if (sequenceMap != null) {
				// Drops this message's retry count once it is finished; the per-sequence map
				// itself stays.
				sequenceMap.remove(state.getToken());
			}
		}

		final ProcessListener T = state.getProtocolHandler();
		T.release(state);
	}

	@Override
	public void marshall(final ProcessState state, final DataFunnel sc) throws AbortException, LowMemoryException, ConstraintException
	{
		final int maxRetries = policy.getMaxRetries();

		final AbstractRemotePolicy remotePolicy = state.getRemotePolicy();

		final CommunicationManager commManager = CommunicationManager.getInstance();
		final String remoteRefName = remotePolicy.getReferenceName();
		// The handler is found by the remote policy's reference name and stored on the state,
		// where the delegating methods read it.
		final ProcessListener T = (ProcessListener) commManager.getActiveHandler(remoteRefName);
		if (T != null) {
			state.setProtocolHandler(T);
		} else {
			final String err = ResourceBundleWrapper.LOGGING.getString("FSRV_NO_REMOTE_PEER", remoteRefName);
			throw new AbortException(ErrorInfo.serverFault(err));
		}

		// Tries up to maxRetries times in a row with no pause and rethrows only the last
		// UnavailableException; with a maximum of 0 or less the loop does not run and nothing is
		// marshalled.
		for (int i = 0; i < maxRetries; i++) {
			try {
				T.marshall(state, sc);
				break;
			} catch (final UnavailableException unx) {
				if (i + 1 == maxRetries) {
					throw unx;
				} // else retry
			}
		}
	}

	@Override
	public void unmarshall(final ProcessState state, final DataFunnel requestDataFunnel, final RequestHandler requestFilter, final RequestContext requestContext) throws AbortException, ConstraintException
	{
		final ProcessListener T = state.getProtocolHandler();
		T.unmarshall(state, requestDataFunnel, requestFilter, requestContext);
	}

	@Override
	public boolean canProcess(final ProcessState state) throws ConstraintException, AbortException
	{
		final ProcessListener T = state.getProtocolHandler();
		return T.canProcess(state);
	}

	@Override
	public RequestContext getMatchable(final ProcessState state)
	{
		final ProcessListener T = state.getProtocolHandler();
		return T.getMatchable(state);
	}

	@Override
	public long getLength(final ProcessState state)
	{
		final ProcessListener T = state.getProtocolHandler();
		return T.getLength(state);
	}

	@Override
	public void log(final ProcessState state)
	{
		final ProcessListener T = state.getProtocolHandler();
		T.log(state);
	}
}
