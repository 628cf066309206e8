package com.ralreza.server.listener.jms;

/**
 * What a JMS listener or remote policy gives to connect to its broker.
 */
public interface JmsConnectionPolicy
{
    /**
     * @return the broker addresses, "host:port" entries separated by commas
     */
    String getAddresses();

    /**
     * @return the name of the connection factory to look up, empty when the provider needs none
     */
    String getConnectionFactory();
}
