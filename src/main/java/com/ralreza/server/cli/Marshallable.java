/*
 * Implemented by objects the server sends to the CLI client, each supplying its own byte layout.
 */
package com.ralreza.server.cli;

/**
 * An object sent to the CLI client as bytes.
 */
public interface Marshallable
{
    /**
     * The quotes that open a sequence of user input taken literally, up to the same quote.
     */
    char[] USER_INPUT_SEQUENCE_ESCAPE_CHARS = new char[] { '"', '\'' };

    byte[] getMarshalledData();
}
