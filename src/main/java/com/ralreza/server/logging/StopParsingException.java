/*
 * Extends SAXException so it can be thrown from any SAX callback and pass through the parser to
 * the caller.
 */
package com.ralreza.server.logging;

import org.xml.sax.SAXException;

/**
 * Thrown by a SAX handler to end parsing on purpose once it has what it needs; callers catch it
 * and treat the parse as complete.
 */
public class StopParsingException extends SAXException {

    private static final long serialVersionUID = 1L;

    public StopParsingException() {
        super();
    }
}
