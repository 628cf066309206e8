/*
 * Subtype of TaskParserException, so code catching parse failures also catches validation
 * failures; carries a message only.
 */
package com.ralreza.server.process.task;

/**
 * Thrown when a parsed task fails validation.
 */
public class TaskValidationException extends TaskParserException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public TaskValidationException(final String message)
    {
        super(message);
    }
}
