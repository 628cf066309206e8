/*
 * Carries an HTTP status together with either a message or a list of errors, so the code that
 * turns it into a response can read getStatus() and, when the message is null, getErrors(). The
 * message-based constructors always set the errors to an immutable empty list, so getErrors() is
 * never null for them.
 */
package com.ralreza.server.restapi.jaxrs.exception;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * Thrown by the REST API handlers to answer a request with an error status: either with one
 * message or, when the message is null, with a list of errors.
 */
public class FsRestException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final Response.Status status;
    private final List<Throwable> errors;

    public FsRestException(String message, Response.Status status)
    {
        super(message);
        this.status = status;
        this.errors = Collections.emptyList();
    }

    /** Answers with the cause's message; the cause is kept. */
    public FsRestException(Throwable cause, Response.Status status)
    {
        // A null cause gives a null message instead of a NullPointerException, and the cause is
        // still passed on.
        this(cause, cause == null ? null : cause.getMessage(), status);
    }

    /** Answers with the given message; the cause is kept. */
    public FsRestException(Throwable cause, String message, Response.Status status)
    {
        super(message, cause);
        this.status = status;
        this.errors = Collections.emptyList();
    }

    public FsRestException(List<Throwable> errors, Response.Status status)
    {
        // The cast selects RuntimeException's String constructor, because a bare null would be
        // ambiguous with the Throwable one. The errors list is stored as given.
        super((String) null);
        this.status = status;
        this.errors = errors;
    }

    public Response.Status getStatus()
    {
        return status;
    }

    public List<Throwable> getErrors()
    {
        return errors;
    }
}
