/*
 * Stand-in for org.apache.xerces.dom.IdpStats, a class of a patched Xerces that is not on Maven
 * Central (the served xercesImpl 2.12.2 lacks it): the statistics of a parsed document that the
 * intrusion detection limits are checked against.
 */
package org.apache.xerces.dom;

public interface IdpStats
{
    /**
     * @return the deepest nesting of elements found
     */
    int getMaxElementDepth();

    /**
     * @return the number of elements found
     */
    int getMaxElementCount();

    /**
     * @return the largest number of children of one element
     */
    int getMaxElementChildren();
}
