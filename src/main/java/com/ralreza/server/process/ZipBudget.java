/*
 * Holds a byte limit with running totals that the code reading nested archives updates as it goes:
 * consume adds the bytes read, getRemaining subtracts them from the limit, and enterArchive and
 * leaveArchive must be called in pairs to keep the depth right. There is no locking.
 */
package com.ralreza.server.process;

/**
 * The number of uncompressed bytes the archives of one document may still yield, shared by an
 * archive and all archives nested in it.
 */
public final class ZipBudget {
    private final long _limit;
    private long _consumed;
    private int _depth;

    /**
     * @param limit the number of bytes that may be read in all
     */
    public ZipBudget(long limit) {
        _limit = limit;
    }

    /**
     * Counts bytes read from an archive.
     */
    public void consume(long bytes) {
        // No check is made here, so the total can pass the limit; with limit 100, consuming 60 and
        // then 50 leaves getRemaining at -10.
        _consumed += bytes;
    }

    public long getConsumed() {
        return _consumed;
    }

    /**
     * @return the bytes that may still be read; zero or less when the budget is used up
     */
    public long getRemaining() {
        return _limit - _consumed;
    }

    /**
     * Counts a nested archive being entered.
     */
    public void enterArchive() {
        _depth++;
    }

    /**
     * Counts a nested archive being left.
     */
    public void leaveArchive() {
        _depth--;
    }

    /**
     * @return the number of nested archives currently entered
     */
    public int getDepth() {
        return _depth;
    }
}
