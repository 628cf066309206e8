/*
 * Serializable row model for one cached session. The user name and the Date key are fixed at
 * construction. The other fields stay null or zero until their setters are called.
 */
package com.ralreza.web.tapestry.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One session of a cookie cache as a page shows it: the user, when it was cached (its key), its
 * expiry, when it was last seen, the client address and the (abbreviated) cookie. The context
 * holds the values that the row's actions send back.
 */
public class Session implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _username;
    /**
     * The Date is kept and returned as the same object, so changing it outside changes the row's
     * key.
     */
    private final Date _key;
    /**
     * Stored and returned as the same array, not a copy.
     */
    private Object[] _context;
    private Date _expirationTime;
    /**
     * Kept as a long, unlike the Date fields; 0 until set.
     */
    private long _lastSeenTime;
    private String _clientIp;
    private String _cookie;

    public Session(String username, Date key) {
        _username = username;
        _key = key;
    }

    public String getUsername() {
        return _username;
    }

    public Date getKey() {
        return _key;
    }

    public Object[] getContext() {
        return _context;
    }

    public void setContext(Object[] context) {
        _context = context;
    }

    public Date getExpirationTime() {
        return _expirationTime;
    }

    public void setExpirationTime(Date expirationTime) {
        _expirationTime = expirationTime;
    }

    public long getLastSeenTime() {
        return _lastSeenTime;
    }

    public void setLastSeenTime(long lastSeenTime) {
        _lastSeenTime = lastSeenTime;
    }

    public String getClientIp() {
        return _clientIp;
    }

    public void setClientIp(String clientIp) {
        _clientIp = clientIp;
    }

    public String getCookie() {
        return _cookie;
    }

    public void setCookie(String cookie) {
        _cookie = cookie;
    }
}
