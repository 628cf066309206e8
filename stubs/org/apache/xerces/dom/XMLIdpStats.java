/*
 * Stand-in for org.apache.xerces.dom.XMLIdpStats, a class of a patched Xerces that is not on Maven
 * Central (the served xercesImpl 2.12.2 lacks it): the statistics of a parsed XML document,
 * among them the count of processing instructions.
 */
package org.apache.xerces.dom;

public class XMLIdpStats implements IdpStats
{
    private int piCount;

    /**
     * @return the number of processing instructions in the document
     */
    public int getPiCount()
    {
        return piCount;
    }

    public void setPiCount(int piCount)
    {
        this.piCount = piCount;
    }
}
