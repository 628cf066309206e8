// Stand-in for the JBoss Messaging client (not served): the settings behind a JBoss connection factory.
package org.jboss.jms.client.delegate;

import javax.net.ssl.SSLSocketFactory;

/**
 * The transport settings of a connection factory.
 */
public class ClientConnectionFactoryDelegate {

    private volatile SSLSocketFactory socketFactory;

    /**
     * Sets the socket factory the factory's TLS connections are opened with.
     */
    public void setSocketFactory(final SSLSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    /**
     * @return the socket factory for TLS connections; null for the JVM default
     */
    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }
}
