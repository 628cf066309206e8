/*
 * Hands the same SnmpLogAdapter to every SNMP4J logger request, whether by class, by name or for
 * the root. As a result loggers() yields exactly that one adapter, and a setting made on one
 * logger applies to all.
 */
package com.ralreza.server.snmp;

import java.util.Collections;
import java.util.Iterator;

import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;

/**
 * Makes SNMP4J log through the server's system log: every SNMP4J logger is the one
 * {@link SnmpLogAdapter}.
 */
public class SnmpLogFactory extends LogFactory
{
    private final SnmpLogAdapter adapter = new SnmpLogAdapter();

    @Override
    protected LogAdapter createLogger(Class c)
    {
        return adapter;
    }

    @Override
    protected LogAdapter createLogger(String className)
    {
        return adapter;
    }

    @Override
    public LogAdapter getRootLogger()
    {
        return adapter;
    }

    @Override
    public Iterator loggers()
    {
        return Collections.singletonList(adapter).iterator();
    }
}
