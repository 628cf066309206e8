/*
 * Adds no behaviour of its own, so sessions follow HashSessionManager's defaults and no
 * secure-cookie setting is made here.
 */
package com.ralreza.server.listener.http;

import org.mortbay.jetty.servlet.HashSessionManager;

/**
 * Session manager of the listener contexts: sessions are kept in memory only, for the servlets
 * of the context that ask for one; the session cookies are not marked secure.
 */
public class DummySessionManager extends HashSessionManager
{
    private static final long serialVersionUID = 1L;
}
