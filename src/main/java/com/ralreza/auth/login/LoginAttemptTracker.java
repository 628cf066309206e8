/*
 * Counts failed logins per username inside a sliding window equal to the cache's expiration time,
 * which the constructor sets to DEFAULT_TIMEOUT seconds. Each username maps to a list of attempt
 * timestamps in arrival order; recording appends and prunes, counting prunes and reads the size.
 * Both public methods run under one lock, so a list is never pruned and appended at the same time.
 * Usernames are abbreviated to MAX_USERNAME_LENGTH before use, so names that abbreviate alike
 * share one entry.
 */
package com.ralreza.auth.login;

import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.TimedCache;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Keeps track of the recent failed login attempts for each username in an in-memory cache.
 * Attempts older than the cache's expiration time are discarded when attempts are recorded or counted.
 */
final class LoginAttemptTracker
{
    private static final int MAX_USERNAME_LENGTH = 1024;
    private static final int MAX_LOG_LENGTH = 1000;

    /**
     * Capacity handed to the cache; behaviour beyond it is up to ExpiringCache.
     */
    private static final int MAX_CACHE_ENTRIES = 10000;
    private static final int CACHE_CONCURRENCY_LEVEL = 2;

    public static final int DEFAULT_TIMEOUT = 15;

    /**
     * Guards both reads and changes of the cached lists, which are plain LinkedLists.
     */
    private final Object LOCK = new Object();
    private final TypedLogger logger;
    private final TimedCache<String, LinkedList<FailedLoginAttempt>> failedLoginCache;


    /**
     * @param debugMode selects the logger used by this tracker.
     */
    public LoginAttemptTracker(final boolean debugMode)
    {
        this.logger = LogUtils.sinkFor(debugMode);

        failedLoginCache = new ExpiringCache<String, LinkedList<FailedLoginAttempt>>("failed_login", MAX_CACHE_ENTRIES, CACHE_CONCURRENCY_LEVEL);
        // This value is also the counting window, since getExpiryCutoff reads it back from the
        // cache.
        failedLoginCache.setExpirationSeconds(DEFAULT_TIMEOUT);
    }


    public final void recordFailedLogin(final String originalUsername)
            throws LowMemoryException
    {
        // getFailedLoginCount abbreviates the same way, so both methods reach the same cache
        // entry.
        final String username = StringUtils.abbreviate(MAX_USERNAME_LENGTH, originalUsername);
        synchronized(LOCK)
        {
            logger.info("LOGIN_CONTEXT_ADDING_FAILED_LOGIN_ATTEMPT", username);

            LinkedList<FailedLoginAttempt> attempts = failedLoginCache.get(username);
            if (attempts == null)
            {
                attempts = new LinkedList<FailedLoginAttempt>();
            }

            final FailedLoginAttempt newAttempt = new FailedLoginAttempt();
            attempts.add(newAttempt);

            // Cutoff is the new attempt's time minus the window; with 15 seconds, an attempt at
            // 10:00:20 keeps earlier attempts from 10:00:05 on.
            final Date cutoff = getExpiryCutoff(newAttempt.getTimestamp());
            removeExpired(cutoff, attempts);

            failedLoginCache.put(username, attempts); // yes, recache it, in case new value and not just a LinkedList object that was added to

            logAttemptCount(username, attempts);
        }
    }


    public final int getFailedLoginCount(final String originalUsername)
    {
        final String username = StringUtils.abbreviate(MAX_USERNAME_LENGTH, originalUsername);
        synchronized(LOCK)
        {
            logger.finer("LOGIN_CONTEXT_GET_FAILED_LOGIN_ATTEMPT_COUNT", username);

            final LinkedList<FailedLoginAttempt> attempts = failedLoginCache.get(username);
            final int count;
            if (attempts == null)
            {
                count = 0;
            }
            else
            {
                // Pruning changes the cached list in place, so counts stay inside the window even
                // when no new failure is recorded.
                final Date cutoff = getExpiryCutoff(new Date());
                removeExpired(cutoff, attempts);
                count = attempts.size();
            }

            // Logs a count of zero and an empty history when the name has no entry.
            logAttemptCount(username, attempts);

            return count;
        }
    }


    private final void logAttemptCount(final String username, final List<FailedLoginAttempt> attempts)
    {
        logger.finer("LOGIN_CONTEXT_FAILED_LOGIN_ATTEMPT_COUNT",
                        new Object[]{
                            Integer.valueOf((attempts == null)
                            ? 0
                            : attempts.size()),
                        username,
                        (attempts == null) ? "" : StringUtils.abbreviateMiddle(attempts.toString(), MAX_LOG_LENGTH)});
    }


    /**
     * Subtracts the window in milliseconds; with 15 seconds that is now minus 15000 ms.
     */
    private final Date getExpiryCutoff(final Date now)
    {
        return new Date(now.getTime() - TimeUnit.SECONDS.toMillis(failedLoginCache.getExpirationSeconds()));
    }


    // delete all failed attempts that occurred before cutoff date
    private static final void removeExpired(final Date cutoff, final LinkedList<FailedLoginAttempt> attempts)
    {
        // Stops at the first attempt not before the cutoff, which relies on attempts being
        // appended in time order so the list runs oldest first.
        final Iterator<FailedLoginAttempt> itr = attempts.iterator();
        while (itr.hasNext() && (itr.next().getTimestamp().before(cutoff)))
        {
            itr.remove();
        }
    }



    /**
     * One failed attempt, stamped with the time it was created; toString prints that time for the
     * count log line.
     */
    private static final class FailedLoginAttempt
    {
        private Date timestamp;

        private FailedLoginAttempt()
        {
            this.timestamp = new Date();
        }

        public Date getTimestamp()
        {
            return timestamp;
        }

        @Override
        public final String toString()
        {
            return timestamp.toString();
        }
    }

}
