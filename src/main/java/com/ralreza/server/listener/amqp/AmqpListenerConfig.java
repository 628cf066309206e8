/*
 * Read-only contract for the AMQP settings that listener and remote policies share. It covers the
 * broker connection (hosts, virtual host, credentials, TLS), the queue and its persistence, and
 * the exchange binding, either by routing key or by matching headers.
 */
package com.ralreza.server.listener.amqp;

import java.util.Map;

/**
 * The broker, exchange and queue settings shared by the AMQP listener and remote policies.
 */
public interface AmqpListenerConfig
{
    /**
     * Host and port name one broker, while getAddresses can list several.
     */
    String getHost();

    int getPort();

    /**
     * @return the broker addresses, "host:port" entries separated by commas
     */
    String getAddresses();

    String getVirtualHost();

    boolean isAuthenticate();

    String getUsername();

    String getPassword();

    boolean isUseSsl();

    /**
     * @return the SSL initiation policy of a TLS connection
     */
    String getSslInitiationPolicy();

    String getQueueName();

    boolean isQueuePersistence();

    boolean isSynchronous();

    ExchangeType getExchangeType();

    String getExchangeName();

    String getRoutingKey();

    /**
     * @return the headers a message must have, for a headers exchange
     */
    Map<String, String> getMatchingHeaders();

    /**
     * @return whether all matching headers must match (true) or any one of them
     */
    boolean isMatchAll();

    /**
     * @return whether the exchange and queues are declared durable
     */
    boolean isDurable();
}
