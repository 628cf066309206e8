/*
 * Collects the counters that IdpStats exposes for a JSON document. The caller moves the depth with
 * enterElement and exitElement and reads it with getDepth. The maxima change only when the caller
 * reports them, so nothing here compares against limits.
 */
package com.ralreza.server.process;

import org.apache.xerces.dom.IdpStats;

/**
 * The statistics of a JSON document that the intrusion detection limits are checked against,
 * gathered while JsonUtil.checkLimits walks the document: the deepest nesting, the number of
 * elements (objects, array members and values) and the largest number of children of one element.
 */
public final class JsonLimits implements IdpStats {
    /**
     * Current nesting only; the deepest level seen is kept in maxElementDepth.
     */
    private int depth;
    private int maxElementDepth;
    private int elementCount;
    private int maxElementChildren;

    /**
     * Counts one level of nesting entered.
     */
    public void enterElement() {
        depth++;
    }

    /**
     * Counts one level of nesting left.
     */
    public void exitElement() {
        depth--;
    }

    /**
     * @return the current nesting level
     */
    public int getDepth() {
        return depth;
    }

    /**
     * Records a new deepest nesting.
     */
    public void depthExceeded(int newDepth) {
        // Keeps the larger value: reporting 5 and then 3 leaves 5.
        maxElementDepth = Math.max(maxElementDepth, newDepth);
    }

    /**
     * Counts one element.
     */
    public void addElement() {
        elementCount++;
    }

    /**
     * Records a new largest number of children of one element.
     */
    public void childrenExceeded(int children) {
        maxElementChildren = Math.max(maxElementChildren, children);
    }

    @Override
    public int getMaxElementDepth() {
        return maxElementDepth;
    }

    @Override
    public int getMaxElementCount() {
        // The IdpStats element count is the running total, not a maximum.
        return elementCount;
    }

    @Override
    public int getMaxElementChildren() {
        return maxElementChildren;
    }
}
