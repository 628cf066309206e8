/*
 * Holds an immutable record of where an element sits in a logged message: its line and column,
 * with 0 meaning unknown, an optional document path and the element name. The constructor only
 * stores these values, and the getters return them unchanged.
 */
package com.ralreza.server.wsi;

/**
 * Where in a logged message an element was found.
 */
public final class ElementLocation {
    private final int lineNumber;
    private final int columnNumber;
    private final String path;
    private final String elementName;

    /**
     * Constructor.
     *
     * @param lineNumber   The line, 0 when unknown
     * @param columnNumber The column, 0 when unknown
     * @param path         The path of the element in the document, or null
     * @param elementName  The name of the element
     */
    public ElementLocation(int lineNumber, int columnNumber, String path, String elementName) {
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.path = path;
        this.elementName = elementName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public String getPath() {
        return path;
    }

    public String getElementName() {
        return elementName;
    }
}
