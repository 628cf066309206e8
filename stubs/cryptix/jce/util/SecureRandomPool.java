// Stand-in for the Cryptix JCE utilities (not served): a pool of SecureRandom instances shared between threads.
package cryptix.jce.util;

import java.security.SecureRandom;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Hands out SecureRandom instances, one per borrower at a time, and takes them back for reuse.
 */
public class SecureRandomPool {

    private final ConcurrentLinkedDeque<SecureRandom> free = new ConcurrentLinkedDeque<>();

    public SecureRandomPool() {
    }

    /**
     * @return a generator no other borrower holds; a new one when the pool is empty
     */
    public SecureRandom getSecureRandom() {
        final SecureRandom random = free.pollFirst();
        return random != null ? random : new SecureRandom();
    }

    /**
     * Gives a generator back to the pool.
     */
    public void freeSecureRandom(final SecureRandom random) {
        if (random != null) {
            free.offerFirst(random);
        }
    }
}
