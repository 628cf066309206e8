/*
 * Settings for one Redis connection, checked as they are set. setHost and setPort throw
 * ValidationException and keep the old value on bad input. The user and password setters accept
 * anything and store null as empty. The defaults are enabled, no host, the standard port, no
 * credentials and no TLS; RedisClientFactory treats empty credentials as absent.
 */
package com.ralreza.server.database;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;

/**
 * The connection to a Redis server that cache policies may keep their entries in: host, port,
 * optional user and password, TLS, and whether the connection is in use at all.
 * {@link DatabaseManager} keeps these policies and one client for each enabled one.
 */
public class RedisPolicy extends AbstractManagedObject
{
    public static final int DEFAULT_PORT = 6379;

    private boolean _enabled = true;
    /**
     * Empty until setHost succeeds, since setHost refuses a blank host.
     */
    private String _host = "";
    private int _port = DEFAULT_PORT;
    private String _username = "";
    private String _password = "";
    private boolean _sslEnabled = false;

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    public String getHost()
    {
        return _host;
    }

    public void setHost(String host) throws ValidationException
    {
        if (StringUtils.isBlank(host))
        {
            throw new ValidationException("A Redis policy needs a host.");
        }
        // Surrounding spaces are trimmed, so " cache1 " is stored as "cache1".
        _host = host.trim();
    }

    public int getPort()
    {
        return _port;
    }

    public void setPort(int port) throws ValidationException
    {
        // Which ports are valid is decided by AddressValidator.isValidPort; a rejected port leaves
        // the previous one in place.
        if (!AddressValidator.isValidPort(port))
        {
            throw new ValidationException("Not a valid port: " + port);
        }
        _port = port;
    }

    /**
     * @return the user name; empty when the server asks for none (or for the password only).
     */
    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String username)
    {
        // Null is stored as empty, so getUsername never returns null and the factory's isEmpty
        // check is safe to call.
        _username = StringUtils.nullToEmpty(username);
    }

    /**
     * @return the password; empty when the server asks for none.
     */
    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String password)
    {
        _password = StringUtils.nullToEmpty(password);
    }

    public boolean isSslEnabled()
    {
        return _sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled)
    {
        _sslEnabled = sslEnabled;
    }

    @Override
    public RedisPolicy clone()
    {
        // Narrows the return type, so callers get a RedisPolicy without casting.
        return (RedisPolicy) super.clone();
    }
}
