package com.ralreza.server;

import java.util.ArrayList;

/**
 * This version of {@link ValidationException} is capable of describing multiple errors.
 */
public class MultiFieldValidationException extends ValidationException
{
    /** Serial version identifier */
    private static final long serialVersionUID = 1L;
    /** List of error information, in their entirety */
    private final ArrayList<ErrorContext> _errs;

    /**
     * Default number of error items to expect
     */
    private static final int DEFAULT_ERROR_SIZE = 5;

    /**
     * Creates a new exception with errors to be added later
     */
    public MultiFieldValidationException()
    {
        // This is only the initial capacity; any number of errors can be added.
        _errs = new ArrayList<ErrorContext>(DEFAULT_ERROR_SIZE);
    }
    
    /**
     * Creates a new exception with a single error code and message
     * @param code exception error code
     * @param message exception message
     */
    public MultiFieldValidationException(int code, String message)
    {
        this();
        _errs.add(new ErrorContext(code, message));
    }

    /**
     * Add another error to the internally managed errors collection
     * @param code exception error code
     * @param message exception error message
     */
    public void addError(int code, String message)
    {
        _errs.add(new ErrorContext(code, message));
    }
    
    /**
     * Add another error to the internally managed errors collection
     * @param error exception error context
     */
    public void addError(ErrorContext error)
    {
        _errs.add(error);
    }
    
    /**
     * Returns all of error records held by this exception.
     */
    public ArrayList<ErrorContext> getErrors()
    {
        // Returns the live list, so changes made by the caller alter what getMessage and
        // getErrCount report.
        return _errs;
    }
    
    /**
     * Returns the number of errors held by this multi-field validation exception
     */
    public int getErrCount()
    {
        return _errs.size();
    }

    /** {@inheritDoc} */
    @Override
    public final String getMessage() 
    {
        StringBuilder s = new StringBuilder();
        // One line per error, joined by newlines with no trailing newline. With no errors the
        // message is the empty string.
        for (int i = 0; i < _errs.size() ; i++)
        {
            ErrorContext err = _errs.get(i);
            if (i != 0) s.append("\n");
            s.append(err.describe());
        }
        return s.toString();
    }
}
