// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.xml;

/**
 * The XML documents read during one analysis, shared by its schema processors.
 */
public class XMLDocumentCache {
}
