/*
 * The volatile field lets one thread set the listener and another read it without locks;
 * isListening reads it once into a local, so a concurrent set to null cannot strike between the
 * check and the call.
 */
package com.ralreza.server.listener.http;

/**
 * Holds the listener an HTTP receiver runs beside it, if any, so that the receiver stops it when
 * it is taken out of service.
 */
public class HttpProxyHolder
{
    private volatile HttpProxyListener _listener;

    public HttpProxyListener getListener()
    {
        return _listener;
    }

    public void setListener(HttpProxyListener listener)
    {
        _listener = listener;
    }

    /**
     * @return whether a listener is held and running
     */
    public boolean isListening()
    {
        HttpProxyListener listener = _listener;
        return (listener != null) && listener.isRunning();
    }
}
