/*
 * Tracks SAX start and end events with one counter per open element on a stack, so the top of the
 * stack is the element that receives each new child. Running maxima for depth and children, and
 * totals for elements and processing instructions, are kept in fields and copied into the single
 * stats object only when getStats is called.
 */
package com.ralreza.server.process;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.xerces.dom.XMLIdpStats;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Gathers the statistics of an XML document while it is parsed: the deepest nesting of elements,
 * the number of elements, the largest number of children of one element and the number of
 * processing instructions.
 */
public class XmlStatsHandler extends DefaultHandler {
    private final XMLIdpStats stats = new XMLIdpStats();
    /**
     * The child count of each open element, innermost first; for <a><b/><c/></a>, a's count
     * reaches 2, giving maxChildren 2, maxDepth 2 and elementCount 3.
     */
    private final Deque<int[]> childCounts = new ArrayDeque<>();
    private int elementCount;
    private int maxDepth;
    private int maxChildren;
    private int piCount;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        int[] parent = childCounts.peek();
        if (parent != null) {
            parent[0]++;
            maxChildren = Math.max(maxChildren, parent[0]);
        }
        childCounts.push(new int[1]);
        elementCount++;
        maxDepth = Math.max(maxDepth, childCounts.size());
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        childCounts.pop();
    }

    @Override
    public void processingInstruction(String target, String data) {
        piCount++;
    }

    /**
     * @return the statistics of what has been parsed so far
     */
    public XMLIdpStats getStats() {
        stats.setMaxElementDepth(maxDepth);
        stats.setMaxElementCount(elementCount);
        stats.setMaxElementChildren(maxChildren);
        stats.setPiCount(piCount);
        return stats;
    }
}
