/*
 * Holds the status and correlation id of a reply to a CBS request, both fixed when the object is
 * built.
 */
package com.ralreza.server.listener.amqp10;

/**
 * The answer owed to a claims-based security (CBS) request on a link: its status and the
 * correlation id of the request.
 */
public final class CbsResponse
{
    private final int statusCode;
    private final Object correlationId;

    public CbsResponse(int statusCode, Object correlationId)
    {
        this.statusCode = statusCode;
        // Stored as given, so it may be null.
        this.correlationId = correlationId;
    }

    /**
     * @return the status, e.g. 200 for an accepted token
     */
    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * @return the message id or correlation id of the request, or null
     */
    public Object getCorrelationId()
    {
        return correlationId;
    }
}
