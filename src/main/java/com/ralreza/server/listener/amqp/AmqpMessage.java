/*
 * Immutable holder that wraps one RabbitMQ delivery as a unit of work for an AMQP listener.
 */
package com.ralreza.server.listener.amqp;

import com.rabbitmq.client.QueueingConsumer.Delivery;

/**
 * A message for an AMQP listener to process: a delivery of its queue.
 */
public class AmqpMessage
{
    private final Delivery delivery;

    public AmqpMessage(Delivery delivery)
    {
        this.delivery = delivery;
    }

    public Delivery getDelivery()
    {
        return delivery;
    }
}
