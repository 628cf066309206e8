/*
 * An immutable pair of an error code and a message; describe and toString render it as one "code:
 * message" line.
 */
package com.ralreza.server;

/**
 * One error of a {@link MultiFieldValidationException}: a code naming the field or check that
 * failed, and its message.
 */
public class ErrorContext
{
    private final int _errorCode;

    private final String _message;

    public ErrorContext(int errorCode, String message)
    {
        _errorCode = errorCode;
        _message = message;
    }

    public int getErrorCode()
    {
        return _errorCode;
    }

    public String getMessage()
    {
        return _message;
    }

    /**
     * Returns the error as one line: its code and message.
     */
    public String describe()
    {
        // For code 12 and message "bad port" this gives "12: bad port"; a null message prints as
        // "null".
        return _errorCode + ": " + _message;
    }

    @Override
    public String toString()
    {
        return describe();
    }
}
