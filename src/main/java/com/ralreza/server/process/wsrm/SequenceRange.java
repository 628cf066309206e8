/*
 * An immutable pair of the lower and upper message numbers of one received range, as produced by
 * Sequence.getRanges.
 */
package com.ralreza.server.process.wsrm;

/**
 * A range of consecutive message numbers of a sequence, both ends included.
 */
public final class SequenceRange {
    private final long _lower;
    private final long _upper;

    public SequenceRange(long lower, long upper) {
        _lower = lower;
        _upper = upper;
    }

    public long getLower() {
        return _lower;
    }

    public long getUpper() {
        return _upper;
    }
}
