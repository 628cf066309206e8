/*
 * Stand-in for org.apache.xerces.dom.XMLIdpStats, a class of a patched Xerces that is not on Maven
 * Central (the served xercesImpl 2.12.2 lacks it): the statistics of a parsed XML document,
 * among them the count of processing instructions.
 */
package org.apache.xerces.dom;

public class XMLIdpStats implements IdpStats
{
    private int piCount;
    private int maxElementDepth;
    private int maxElementCount;
    private int maxElementChildren;

    @Override
    public int getMaxElementDepth()
    {
        return maxElementDepth;
    }

    public void setMaxElementDepth(int maxElementDepth)
    {
        this.maxElementDepth = maxElementDepth;
    }

    @Override
    public int getMaxElementCount()
    {
        return maxElementCount;
    }

    public void setMaxElementCount(int maxElementCount)
    {
        this.maxElementCount = maxElementCount;
    }

    @Override
    public int getMaxElementChildren()
    {
        return maxElementChildren;
    }

    public void setMaxElementChildren(int maxElementChildren)
    {
        this.maxElementChildren = maxElementChildren;
    }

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
