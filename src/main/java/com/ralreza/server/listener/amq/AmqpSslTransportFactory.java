package com.ralreza.server.listener.amq;

/**
 * Registered for the "amqp+ssl" scheme: TLS sockets come from the SSL initiation policy named in
 * the broker URL, as for the "ssl" scheme.
 */
public class AmqpSslTransportFactory extends ActiveMqSslTransportFactory
{
}
