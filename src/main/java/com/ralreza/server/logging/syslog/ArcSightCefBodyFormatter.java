package com.ralreza.server.logging.syslog;

/**
 * Body formatter of a syslog handler sending CEF records: the plain message, which
 * {@link ArcSightCefFormatter} escapes and places in the CEF name field.
 */
public class ArcSightCefBodyFormatter extends PlainFormatter
{
}
