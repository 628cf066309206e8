package com.ralreza.server.process.wsrm;

/**
 * The delivery guarantee an RM destination gives for the messages of a sequence.
 */
public enum DeliveryAssurance {
    /** Every message is delivered, duplicates may be. */
    AT_LEAST_ONCE,
    /** A message is delivered at most once; duplicates are discarded. */
    AT_MOST_ONCE,
    /** Every message is delivered exactly once; duplicates are discarded. */
    EXACTLY_ONCE
}
