/*
 * SSL socket factory that builds one client factory from a fixed policy and forwards every socket
 * creation to it. The constructor asks SslUtils for a client factory configured by createPolicy,
 * and each createSocket overload passes its arguments straight through to that delegate.
 * getDefault returns a new instance on each call, so each caller gets its own delegate rather than
 * a shared one.
 */
package com.ralreza.util;

import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.protocol.ProtocolDefaults;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class PolicySocketFactory extends SSLSocketFactory
{
    /**
     * Set once by the constructor; it is left null when creating the client factory throws, since
     * that exception is only printed.
     */
    private SSLSocketFactory delegate;

    public PolicySocketFactory()
    {
        try
        {
            delegate = SslUtils.createClientSocketFactory(createPolicy("foo"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static SslInitiationPolicy createPolicy(String name)
    {
        // Each call makes a fresh policy; backend authentication is required, and the ignore flag
        // is false, so host name verification stays in effect.
        SslInitiationPolicy policy = new SslInitiationPolicy();
        ManagedObjectUtil.applyNames(policy, name, name);
        policy.setAuthenticateBackend(true);
        policy.setEnabledProtocols(ProtocolDefaults.PROTOCOLS);
        policy.setEnabledCipherSuites(ProtocolDefaults.CIPHER_SUITES);
        policy.setIgnoreHostnameVerification(false);
        return policy;
    }

    public static SocketFactory getDefault()
    {
        // Every call builds a new factory, and with it a new SSL client factory.
        return new PolicySocketFactory();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException
    {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress,
                               int localPort)
            throws IOException
    {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException
    {
        return delegate.createSocket(address, port);
    }

    @Override
    public Socket createSocket(String host, int port,
                               InetAddress localAddress, int localPort)
            throws IOException
    {
        return delegate.createSocket(host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return delegate.createSocket(host, port);
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }
}
