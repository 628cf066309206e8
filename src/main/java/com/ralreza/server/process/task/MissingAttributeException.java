/*
 * A TaskParserException subtype that reports a task definition missing a required attribute. It
 * carries only the message.
 */
package com.ralreza.server.process.task;

/**
 * Thrown when a task definition lacks a required attribute.
 */
public class MissingAttributeException extends TaskParserException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public MissingAttributeException(final String message)
    {
        super(message);
    }
}
