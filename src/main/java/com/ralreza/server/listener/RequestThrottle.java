package com.ralreza.server.listener;

import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.HttpRemoteListener;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

/**
 * Throttles request processing per remote policy.  The caller supplies the lock and the counters, so all callers
 * sharing the same lock and counters share the same counts.
 */
public final class RequestThrottle
{
	private RequestThrottle()
	{
		// Static class, only static methods.
	}
	
	/**
	 * Acquires a resource using the given lock.  This will wait if necessary for a resource to become available
	 * up to the wait timeout.  If no resource is available within that time this service is considered too
	 * busy and an {@link AbortException} is thrown.
	 * 
	 * @param processState contains the keys used
	 * @param policy the current request or response policy
	 * @param maximum the maximum number of resources for the policy
	 * @param lock the lock used to synchronize against the counters
	 * @param counts the counters for the current remote resource
	 * @param key the key used to store the number of acquired resources
	 * @throws AbortException if a resource can not be obtained within the wait timeout
	 */
	public static void acquire(ProcessState processState,
		AbstractRemotePolicy policy, int maximum, Object lock, Map<String,Integer> counts,
		ProcessStateKey key)
			throws AbortException
	{
		final String referenceName = policy.getReferenceName();
		synchronized (lock)
		{
			boolean acquired = false;
			while (!acquired)
			{
				// A missing entry counts as zero acquired.
				int count = 0;
				if (counts.containsKey(referenceName))
				{
					count = counts.get(referenceName);
				}
				// Compares the count before incrementing. With a maximum of 3 and a count of 2,
				// this acquires and stores 3, while a count of 3 waits. A maximum of 0 never
				// acquires and ends in the abort below.
				if (count++ < maximum)
				{
					acquired = true;
					// Marks this state as holding a resource, so release only decrements for
					// callers that acquired.
					processState.putState(key, "true");
					counts.put(referenceName, count);
				}
				else
				{
					try
					{
						final long start = System.currentTimeMillis();
						// Each wait is timed separately. A thread woken by notifyAll before the
						// minute passes re-checks the count and then starts a new minute, so the
						// abort comes only when one full wait passes with no release.
						lock.wait(HttpRemoteListener.ONE_MINUTE_MILLIS);
						if (System.currentTimeMillis() - start >= HttpRemoteListener.ONE_MINUTE_MILLIS)
						{
							final String message = ResourceBundleWrapper.LOGGING.getString(
								"HTPS_TOO_BUSY", new Object[] { Integer.toString(maximum), policy.getDisplayName() });
							throw new AbortException(ErrorInfo.serviceUnavailable(message));
						}
					}
					catch (InterruptedException e)
					{
						// We continue to wait if we're interrupted
					}
				}
			}
		}
	}
	
	/**
	 * Releases a resource acquired for the given key, if any, and wakes up waiting threads.
	 */
	public static void release(String referenceName, ProcessState processState, Object lock, Map<String,Integer> counts,
		ProcessStateKey key)
	{
		synchronized (lock)
		{
			// Without the marker this state never acquired, or already released, so the count is
			// left alone.
			if (processState.getStateValue(key) != null)
			{
				int count = counts.get(referenceName);
				// The count never goes below zero.
				if (count > 0)
				{
					count--;
				}
				counts.put(referenceName, count);
				processState.removeState(key);
				// Wakes all waiters because they may be waiting on different reference names that
				// share this lock.
				lock.notifyAll();
			}
		}
	}
}
