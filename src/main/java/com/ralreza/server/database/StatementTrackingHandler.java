/*
 * Builds a java.lang.reflect.Proxy around a connection. The proxy's handler records the SQL of
 * each prepare call before forwarding it, so the statements can be read back after the connection
 * is used. The handler is reached from the proxy through Proxy.getInvocationHandler, and its list
 * grows for the life of the proxy.
 */
package com.ralreza.server.database;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands between a caller and a connection and notes the text of every statement the caller
 * prepares (prepareStatement, prepareCall). Everything else goes to the connection unchanged.
 */
public final class StatementTrackingHandler implements java.lang.reflect.InvocationHandler
{
    private final Connection connection;

    private final List<PreparedStatementWrapper> statements = new ArrayList<>();

    private StatementTrackingHandler(Connection connection)
    {
        this.connection = connection;
    }

    /**
     * Wraps a connection; {@link Proxy#getInvocationHandler(Object)} on the result gives the
     * handler with the statements.
     *
     * @param connection
     *            the connection to track.
     * @return the tracking connection.
     */
    public static Connection wrap(Connection connection)
    {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                new StatementTrackingHandler(connection));
    }

    /**
     * @return the statements prepared so far, in order.
     */
    public synchronized List<PreparedStatementWrapper> getStatements()
    {
        return new ArrayList<>(statements);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String name = method.getName();
        // Only calls whose first argument is a String are recorded, which covers the
        // prepareStatement and prepareCall overloads. The SQL is noted even if the prepare call
        // then fails.
        if (("prepareStatement".equals(name) || "prepareCall".equals(name)) && args != null && args.length > 0
                && args[0] instanceof String)
        {
            // The lock guards the list against getStatements copying it from another thread.
            synchronized (this)
            {
                statements.add(new PreparedStatementWrapper((String) args[0]));
            }
        }
        try
        {
            // Methods such as equals and hashCode also reach the real connection, since the proxy
            // routes them through this handler.
            return method.invoke(connection, args);
        }
        catch (InvocationTargetException e)
        {
            // Unwraps the reflection wrapper, so callers see the connection's own exception, such
            // as an SQLException, rather than an InvocationTargetException.
            throw e.getCause();
        }
    }
}
