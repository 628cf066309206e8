/*
 * Names the exchange kinds a policy may choose; code switching on them must handle all five
 * constants.
 */
package com.ralreza.server.listener.amqp;

/**
 * The kinds of AMQP exchange a policy can use; the lower-case name is the type sent to the broker.
 * DEFAULT is the broker's default exchange, which routes to the queue named by the routing key.
 */
public enum ExchangeType
{
    DEFAULT,
    DIRECT,
    TOPIC,
    FANOUT,
    HEADERS
}
