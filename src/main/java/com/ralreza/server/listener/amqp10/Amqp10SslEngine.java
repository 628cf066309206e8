/*
 * Adapts a JDK SSLEngine to the ProtonSslEngine interface by forwarding each call to it. Handshake
 * state, delegated tasks and session figures are read from the wrapped engine on every call, so
 * the values follow the engine as its handshake goes on.
 */
package com.ralreza.server.listener.amqp10;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.apache.qpid.proton.engine.impl.ssl.ProtonSslEngine;

/**
 * Hands a JDK TLS engine to the proton transport. (The served proton-j keeps its own engine facade
 * package-private.)
 */
class Amqp10SslEngine
implements ProtonSslEngine
{
    /** Bytes of the application buffer kept free, as the proton-j engine facade keeps them. */
    private static final int APPLICATION_BUFFER_EXTRA = 50;
    /**
     * The wrapped engine is shared with the caller that built it, and all TLS state lives there.
     */
    protected final SSLEngine engine;

    Amqp10SslEngine(SSLEngine engine)
    {
        this.engine = engine;
    }

    @Override
    public SSLEngineResult wrap(ByteBuffer source, ByteBuffer dest)
    throws SSLException
    {
        return engine.wrap(source, dest);
    }

    @Override
    public SSLEngineResult unwrap(ByteBuffer source, ByteBuffer dest)
    throws SSLException
    {
        return engine.unwrap(source, dest);
    }

    @Override
    public Runnable getDelegatedTask()
    {
        // Returns null when the engine has no pending task, as SSLEngine does.
        return engine.getDelegatedTask();
    }

    @Override
    public SSLEngineResult.HandshakeStatus getHandshakeStatus()
    {
        return engine.getHandshakeStatus();
    }

    @Override
    public int getEffectiveApplicationBufferSize()
    {
        // For example, a session application buffer of 16709 bytes is reported here as 16659.
        return engine.getSession().getApplicationBufferSize() - APPLICATION_BUFFER_EXTRA;
    }

    @Override
    public int getPacketBufferSize()
    {
        return engine.getSession().getPacketBufferSize();
    }

    @Override
    public String getCipherSuite()
    {
        return engine.getSession().getCipherSuite();
    }

    @Override
    public String getProtocol()
    {
        return engine.getSession().getProtocol();
    }

    @Override
    public boolean getUseClientMode()
    {
        return engine.getUseClientMode();
    }
}
