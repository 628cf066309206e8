// Stand-in for the JBoss Messaging client (not served): the version of the JMS client in use (the ActiveMQ client the stand-in hands on to).
package org.jboss.messaging.util;

import org.apache.activemq.ActiveMQConnectionMetaData;

/**
 * Version of the messaging client.
 */
public final class Version {

    private static final Version INSTANCE = new Version();

    private Version() {
    }

    public static Version instance() {
        return INSTANCE;
    }

    /**
     * @return the name and version of the client that makes the JBoss connections
     */
    public String getProviderVersion() {
        // Names the ActiveMQ client, where the JBoss class reports a JBoss Messaging version.
        return ActiveMQConnectionMetaData.PROVIDER_NAME + " " + ActiveMQConnectionMetaData.PROVIDER_VERSION;
    }
}
