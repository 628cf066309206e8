/*
 * Holds one mutable method code, which is AUTH_NONE until set.
 */
package com.ralreza.server.listener.http;

/**
 * The authentication method a request was last checked with, one of the AUTH_ codes of
 * {@link HttpProxyReceiver}; it names the method when a failure is reported.
 */
public class AuthMethodRecord
{
    private int _method = HttpProxyReceiver.AUTH_NONE;

    public int getMethod()
    {
        return _method;
    }

    public void setMethod(int method)
    {
        // The value is not checked against the AUTH_ codes.
        _method = method;
    }
}
