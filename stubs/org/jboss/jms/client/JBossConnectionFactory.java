// Stand-in for the JBoss Messaging client (not served): a JBoss connection factory whose connections are made by the ActiveMQ client.
package org.jboss.jms.client;

import java.security.SecureRandom;

import javax.jms.JMSException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.SslContext;
import org.apache.activemq.transport.Transport;
import org.jboss.jms.client.delegate.ClientConnectionFactoryDelegate;

/**
 * Connects to the broker at a URL ("tcp://host:port" or "ssl://host:port"); TLS connections are
 * opened with the socket factory set on the {@link #getDelegate() delegate}. The broker is an
 * ActiveMQ (OpenWire) broker.
 */
public class JBossConnectionFactory extends ActiveMQConnectionFactory {

    private final ClientConnectionFactoryDelegate delegate = new ClientConnectionFactoryDelegate();

    public JBossConnectionFactory() {
        super();
    }

    public JBossConnectionFactory(final String brokerUrl) {
        super(brokerUrl);
    }

    /**
     * @return the transport settings of this factory
     */
    public Object getDelegate() {
        return delegate;
    }

    /**
     * Connections go over ActiveMQ's transport to an ActiveMQ broker, not through JBoss Remoting
     * as in JBoss Messaging. A socket factory set on the delegate reaches ActiveMQ by becoming the
     * thread's current SslContext for this one call. The finally block puts back the previous
     * context, so later transports on the thread are unaffected.
     */
    @Override
    protected Transport createTransport() throws JMSException {
        final SSLSocketFactory socketFactory = delegate.getSocketFactory();
        if (socketFactory == null) {
            return super.createTransport();
        }
        final SslContext previous = SslContext.getCurrentSslContext();
        final SslContext context = new SslContext();
        context.setSSLContext(new FactoryContext(socketFactory));
        try {
            SslContext.setCurrentSslContext(context);
            return super.createTransport();
        } finally {
            SslContext.setCurrentSslContext(previous);
        }
    }

    /**
     * A TLS context that hands out a given client socket factory.
     */
    private static final class FactoryContext extends SSLContext {
        FactoryContext(final SSLSocketFactory socketFactory) {
            super(new SSLContextSpi() {
                @Override
                protected void engineInit(final KeyManager[] km, final TrustManager[] tm, final SecureRandom sr) {
                    // the socket factory is already set up
                }

                @Override
                protected SSLSocketFactory engineGetSocketFactory() {
                    return socketFactory;
                }

                @Override
                protected SSLServerSocketFactory engineGetServerSocketFactory() {
                    throw new UnsupportedOperationException("Client sockets only");
                }

                @Override
                protected SSLEngine engineCreateSSLEngine() {
                    throw new UnsupportedOperationException("Client sockets only");
                }

                @Override
                protected SSLEngine engineCreateSSLEngine(final String host, final int port) {
                    throw new UnsupportedOperationException("Client sockets only");
                }

                @Override
                protected SSLSessionContext engineGetServerSessionContext() {
                    throw new UnsupportedOperationException("Client sockets only");
                }

                @Override
                protected SSLSessionContext engineGetClientSessionContext() {
                    throw new UnsupportedOperationException("Client sockets only");
                }
            }, null, "TLS");
        }
    }
}
