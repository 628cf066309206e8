/*
 * A mutable holder, visible only in this package, that collects facts about the current request as
 * the Sts task finds them. It holds five independent flags and the realm, all starting as false or
 * null. Nothing here keeps the flags consistent with each other; each one is simply set and read.
 */
package com.ralreza.server.process.task;

/**
 * What the {@link Sts} task has learnt about the request it is processing: which protocol and
 * binding it came in, and the WS-Federation realm.
 */
final class StsRequestState
{
    private boolean _ssoHttp;
    private boolean _wsFed;
    private boolean _wsRequest;
    private boolean _raw;
    private boolean _noMessage;
    /**
     * Null until a WS-Federation request supplies a realm.
     */
    private String _realm;

    /**
     * @return true if the request came over HTTP as a SAML or WS-Federation single sign-on request
     */
    boolean isSsoHttp()
    {
        return _ssoHttp;
    }

    void setSsoHttp(boolean ssoHttp)
    {
        // No other flag is changed along with this one; callers set related flags themselves.
        _ssoHttp = ssoHttp;
    }

    /**
     * @return true if the request is a WS-Federation passive requestor request
     */
    boolean isWsFed()
    {
        return _wsFed;
    }

    void setWsFed(boolean wsFed)
    {
        _wsFed = wsFed;
    }

    /**
     * @return true if a WS-Federation sign-in (wa/wtrealm) was decoded from the request
     */
    boolean isWsRequest()
    {
        return _wsRequest;
    }

    void setWsRequest(boolean wsRequest)
    {
        _wsRequest = wsRequest;
    }

    /**
     * @return true if the raw SAML response is asked for instead of a form
     */
    boolean isRaw()
    {
        return _raw;
    }

    void setRaw(boolean raw)
    {
        _raw = raw;
    }

    /**
     * @return true if the request carries no message to process
     */
    boolean isNoMessage()
    {
        return _noMessage;
    }

    void setNoMessage(boolean noMessage)
    {
        _noMessage = noMessage;
    }

    /**
     * @return the realm (wtrealm) of a WS-Federation request
     */
    String getRealm()
    {
        return _realm;
    }

    void setRealm(String realm)
    {
        _realm = realm;
    }
}
