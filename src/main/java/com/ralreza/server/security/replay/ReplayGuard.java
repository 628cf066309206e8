package com.ralreza.server.security.replay;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.saml.SamlAssertionProcessor;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A replay guard keeps track of recent nonce values to stop processing when a replay is detected. After a nonce has
 * been seen, it is kept in a cache for the tolerance period, then expired.
 */
public final class ReplayGuard {
    // lazy-initialized singleton
    private static class InstanceHolder {
        /**
         * The holder class is loaded on the first getInstance() call. All state is static, so
         * every caller shares one nonce table.
         */
        public static final ReplayGuard INSTANCE = new ReplayGuard();
    }

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    /**
     * Every read and write of this map, nextCleanup and reservedKilobytes happens inside
     * synchronized (nonces).
     */
    private static final Map<String, Long> nonces = new HashMap<String, Long>();

    private static boolean enabled = true;
    private static final long DEFAULT_TOLERANCE_MILLIS = TimeUnit.MINUTES.toMillis(5L);
    /**
     * With the default tolerance of 5 minutes, a sweep runs at most once per minute (300000 / 5 =
     * 60000 ms).
     */
    private static final long CLEANUP_DIVISOR = 5;

    // amount of time in milliseconds to keep a nonce around, also the maximum timestamp age
    private static long tolerance = DEFAULT_TOLERANCE_MILLIS;

    // interval between sweeps of expired nonces
    private static long cleanupInterval = tolerance / CLEANUP_DIVISOR;
    /**
     * Starts at 0, so the first nonce checked triggers a sweep.
     */
    private static long nextCleanup;

    // approximate number of nonce entries per kilobyte of reserved memory
    private static final int ENTRIES_PER_KILOBYTE = 3;

    // maximum length for nonce string
    private static final int MAX_NONCE_LENGTH = 28;

    // nonce length limit applied by checkReplay; a non-positive value turns the length check off there
    private static final int NONCE_LENGTH_LIMIT = MAX_NONCE_LENGTH;

    // reservation book-keeping
    // the total memory reserved (in kilobytes) for nonces
    private static long reservedKilobytes;

    // lazy-initialized singleton - can't be instantiated
    private ReplayGuard() {
    }

    public static ReplayGuard getInstance() {
        return ReplayGuard.InstanceHolder.INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public long getTolerance() {
        return tolerance;
    }


    /**
     * The cleanup interval follows the tolerance, e.g. 10000 ms gives 2000 ms. Entries already
     * stored keep their earlier expiration.
     */
    public void setTolerance(long tolerance) {
        this.tolerance = tolerance;
        this.cleanupInterval = tolerance / CLEANUP_DIVISOR;
    }


    /**
     * Check the nonce and timestamp values for a replay.
     */
    public boolean checkReplay(String nonce, String timestamp) throws SecurityProcessingException {
        // The limit is 28, which is positive, so this path always applies the length check.
        return checkReplayWithLengthCheck(nonce, timestamp, NONCE_LENGTH_LIMIT > 0);
    }

    /**
     * Check the nonce and timestamp values for a replay.
     */
    public boolean checkReplayWithLengthCheck(String nonce, String timestamp, boolean checkNonceLength) throws SecurityProcessingException {
        // match the nonce and/or timestamp if configured
        boolean replay = false;
        if (enabled) {
            long now = System.currentTimeMillis();

            if (nonce != null) {
                if (checkNonceLength) {
                    int nonceLength = nonce.length();
                    if (nonceLength > NONCE_LENGTH_LIMIT) {
                        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WP_NONCE_TOO_BIG", new Object[]
                                {nonceLength, NONCE_LENGTH_LIMIT}));
                    }
                }
                synchronized (nonces) {
                    // Reservation is sized before this nonce is added, so it trails the table by
                    // at most one entry.
                    adjustReservedMemory();
                    // blunt synchronization on the shared nonce table
                    Long expiration = nonces.put(nonce, now + tolerance);
                    replay = expiration != null;
                    if (replay && logger.isFineEnabled()) {
                        logger.fine("WP_REPLAY_BY_NONCE", new Object[]{nonce, new Date(expiration).toString()});
                    }

                    // cleanup
                    if (now > nextCleanup) {
                        if (logger.isFinestEnabled()) {
                            logger.finest("cleanup nonce table size=" + nonces.size());
                        }
                        // Removes every entry whose expiration time has passed.
                        nonces.values().removeIf(s -> {return now > s;});
                        nextCleanup = now + cleanupInterval;
                        if (logger.isFinestEnabled()) {
                            logger.finest("nonce table size=" + nonces.size());
                        }
                    }
                }
            }
            // The timestamp is checked only when no nonce replay was found. A timestamp is a
            // replay once it is older than the tolerance. Future timestamps never match.
            if (timestamp != null && !replay) {
                try {
                    long timestampMillis = SamlAssertionProcessor.parseSamlDate(timestamp).getTime() + tolerance;
                    replay = timestampMillis < now;
                    if (replay && logger.isFineEnabled()) {
                        logger.fine("WP_REPLAY_BY_TIMESTAMP", new Object[]{timestamp, new Date(timestampMillis).toString()});
                    }
                } catch (Exception e) {
                    // raise exceptions on an invalid timestamp since it can't be ignored
                    throw new SecurityProcessingException(e);
                }
            }
        }
        return replay;
    }


    /**
     * Keeps the memory reservation at table size / 3 KB using integer division. For example, 300
     * entries need 100 KB: if 90 KB are held, 10 more are reserved. Fewer than 3 entries need
     * none.
     */
    private void adjustReservedMemory() throws SecurityProcessingException {// take the reservation hit - access the shared memory handler to make reservations
        // claim back memory if any was freed
        long shift = nonces.size() / ENTRIES_PER_KILOBYTE - reservedKilobytes;
        if (shift > 0) {
            // On a failed reservation the exception is thrown before reservedKilobytes changes, so
            // the book-keeping still matches what was actually reserved.
            if (!SystemUtil.getSystemMemoryInfo().tryReserve("replay", shift, BinaryDataUnit.KILOBYTES)) {
                String mess = ResourceBundleWrapper.LOGGING.getString("WP_TOO_BUSY");
                throw new SecurityProcessingException(mess);
            }
            if (logger.isFinestEnabled()) {
                logger.finest("replay reserving " + shift + "k bytes");
            }
        } else if (shift < 0) {
            SystemUtil.getSystemMemoryInfo().release("replay", -shift, BinaryDataUnit.KILOBYTES);
            if (logger.isFinestEnabled()) {
                logger.finest("replay freeing " + (-shift) + "k bytes");
            }
        }
        reservedKilobytes += shift;  // so we can keep track here
        if (logger.isFinestEnabled()) {
            logger.finest("replay using " + reservedKilobytes + "k bytes");
        }
    }
}
