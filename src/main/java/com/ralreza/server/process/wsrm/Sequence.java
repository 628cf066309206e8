/*
 * Tracks the state of one accepted sequence and which of its message numbers have arrived.
 * Received numbers are kept as merged ranges in a map sorted by lower end. markReceived,
 * isReceived and getRanges all work on these ranges rather than on single numbers, and getRanges
 * yields them in ascending order, ready to be listed in an acknowledgement.
 */
package com.ralreza.server.process.wsrm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A WS-ReliableMessaging sequence accepted by the gateway: its identifier, namespace and AcksTo
 * address, its state and the message numbers received so far. Callers synchronize on the sequence.
 */
public class Sequence {

    /**
     * The life cycle of a sequence.
     */
    public enum State {
        ACTIVE, CLOSED, TERMINATING
    }

    private String _identifier;
    private String _namespace;
    private String _acksTo;
    private boolean _addressable;
    private long _expires;
    /**
     * A new sequence starts ACTIVE; only close or setState move it to CLOSED or TERMINATING.
     */
    private State _state = State.ACTIVE;
    private boolean _lastMessageReceived;
    private long _lastMessageNumber;
    /** Received message numbers as ranges, lower end to upper end, never overlapping or adjacent. */
    private final TreeMap<Long, Long> _received = new TreeMap<>();

    public String getIdentifier() {
        return _identifier;
    }

    public void setIdentifier(String identifier) {
        _identifier = identifier;
    }

    /**
     * @return the WS-ReliableMessaging namespace the client uses
     */
    public String getNamespace() {
        return _namespace;
    }

    public void setNamespace(String namespace) {
        _namespace = namespace;
    }

    public String getAcksTo() {
        return _acksTo;
    }

    public void setAcksTo(String acksTo) {
        _acksTo = acksTo;
    }

    /**
     * @return true if messages can be sent to the AcksTo address (it is not anonymous)
     */
    public boolean isAddressable() {
        return _addressable;
    }

    public void setAddressable(boolean addressable) {
        _addressable = addressable;
    }

    /**
     * @return how long the sequence lives, in milliseconds; 0 for ever
     */
    public long getExpires() {
        return _expires;
    }

    public void setExpires(long expires) {
        _expires = expires;
    }

    public State getState() {
        return _state;
    }

    public void setState(State state) {
        _state = state;
    }

    /**
     * Closes the sequence: it accepts no more messages.
     */
    public void close() {
        _state = State.CLOSED;
    }

    public boolean isClosed() {
        return _state == State.CLOSED;
    }

    public boolean isTerminated() {
        return _state == State.TERMINATING;
    }

    public boolean isLastMessageReceived() {
        return _lastMessageReceived;
    }

    public void setLastMessageReceived(boolean lastMessageReceived) {
        _lastMessageReceived = lastMessageReceived;
    }

    public long getLastMessageNumber() {
        return _lastMessageNumber;
    }

    public void setLastMessageNumber(long lastMessageNumber) {
        _lastMessageNumber = lastMessageNumber;
    }

    /**
     * @return true if the message with this number has been received
     */
    public boolean isReceived(long messageNumber) {
        // floorEntry finds the range with the largest lower end not above the number, and the
        // number is received only if that range reaches it. With ranges 1-3 and 5-7, the number 4
        // finds 1-3 and is not received.
        Map.Entry<Long, Long> range = _received.floorEntry(messageNumber);
        return range != null && range.getValue() >= messageNumber;
    }

    /**
     * Records the message with this number as received, merging it into the adjacent ranges.
     */
    public void markReceived(long messageNumber) {
        // A number already inside a range needs no change, and returning here keeps the ranges
        // from overlapping.
        if (isReceived(messageNumber)) {
            return;
        }
        long lower = messageNumber;
        long upper = messageNumber;
        // A range ending at messageNumber - 1 is absorbed, and its lower end becomes the new lower
        // end.
        Map.Entry<Long, Long> below = _received.floorEntry(messageNumber - 1);
        if (below != null && below.getValue() == messageNumber - 1) {
            lower = below.getKey();
            _received.remove(below.getKey());
        }
        // A range starting at messageNumber + 1 is absorbed too, since keys are lower ends. With
        // ranges 1-3 and 5-7, marking 4 removes both and stores 1-7.
        Long aboveUpper = _received.remove(messageNumber + 1);
        if (aboveUpper != null) {
            upper = aboveUpper;
        }
        _received.put(lower, upper);
    }

    /**
     * @return the ranges of received message numbers, in ascending order
     */
    public List<SequenceRange> getRanges() {
        // The ranges are copied into new SequenceRange objects, so the returned list does not
        // change when later messages are marked.
        List<SequenceRange> ranges = new ArrayList<>(_received.size());
        for (Map.Entry<Long, Long> range : _received.entrySet()) {
            ranges.add(new SequenceRange(range.getKey(), range.getValue()));
        }
        return ranges;
    }
}
