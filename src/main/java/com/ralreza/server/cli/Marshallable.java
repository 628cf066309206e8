package com.ralreza.server.cli;

/**
 * An object sent to the CLI client as bytes.
 */
public interface Marshallable
{
    /**
     * The characters that a backslash escapes in user input, so that they are taken literally.
     */
    char[] USER_INPUT_SEQUENCE_ESCAPE_CHARS = new char[] { '|', '\\', '"', '\'' };

    byte[] getMarshalledData();
}
