/*
 * Daemon worker that turns an AMQP listener's input into one serial stream. Messages queued
 * through offer are drained first, and the thread waits up to a second for a broker delivery only
 * when that queue is empty. Each message becomes a fresh ProcessState that holds the raw delivery,
 * and the request processor runs it with the listener as receiver.
 */
package com.ralreza.server.listener.amqp;

import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.QueueingConsumer.Delivery;
import com.rabbitmq.client.ShutdownSignalException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Takes the deliveries of an AMQP listener's queue, and the messages handed to the listener, one
 * at a time and has each processed by the listener until the listener stops.
 */
class AmqpConsumerThread extends Thread
{
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /**
     * How long a wait for a delivery lasts before the thread checks whether it is to stop.
     */
    private static final long POLL_MILLIS = TimeUnit.SECONDS.toMillis(1);

    /**
     * shutdown waits at most five seconds for run to return; after that it returns even if the
     * thread is still processing.
     */
    private static final long JOIN_MILLIS = TimeUnit.SECONDS.toMillis(5);

    private final AmqpListener listener;
    private final QueueingConsumer consumer;
    private final BlockingQueue<AmqpMessage> pending = new LinkedBlockingQueue<>();
    /**
     * Volatile because shutdown writes it from another thread and run reads it on every pass.
     */
    private volatile boolean running = true;

    AmqpConsumerThread(AmqpListener listener, QueueingConsumer consumer)
    {
        super("AmqpConsumer-" + listener.getNetworkPolicy().getReferenceName());
        setDaemon(true);
        this.listener = listener;
        this.consumer = consumer;
    }

    /**
     * Hands a message to the listener, to be processed before the next delivery of the queue.
     * @param message the message
     */
    void offer(AmqpMessage message)
    {
        // The queue has no set capacity, so offer does not block the caller.
        pending.offer(message);
    }

    /**
     * Stops taking deliveries and waits for the message in progress.
     */
    void shutdown()
    {
        running = false;
        // The interrupt cuts short a wait in nextDelivery, so the thread sees the cleared flag
        // without waiting out the poll.
        interrupt();
        try
        {
            join(JOIN_MILLIS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run()
    {
        while (running)
        {
            try
            {
                AmqpMessage message = pending.poll();
                if (message == null)
                {
                    // Returns null when the one-second poll times out; the loop then rechecks
                    // running and the pending queue.
                    Delivery delivery = consumer.nextDelivery(POLL_MILLIS);
                    if (delivery == null)
                    {
                        continue;
                    }
                    message = new AmqpMessage(delivery);
                }
                process(message);
            }
            catch (InterruptedException e)
            {
                // shutdown: the loop condition ends the thread
            }
            catch (ShutdownSignalException | ConsumerCancelledException e)
            {
                // A signal that comes after shutdown cleared the flag is expected and not logged;
                // one that comes while running is logged as a warning.
                if (running)
                {
                    LOG.warning("AMQP_CONSUMER_STOPPED", listener.getNetworkPolicy().getDisplayName(), e);
                }
                running = false;
            }
        }
    }

    private void process(AmqpMessage message)
    {
        Delivery delivery = message.getDelivery();
        ProcessState state = new ProcessState();
        // For example, exchange "orders" and routing key "eu.new" give the request URI
        // "/orders/eu.new".
        state.setRequestUri("/" + delivery.getEnvelope().getExchange() + "/" + delivery.getEnvelope().getRoutingKey());
        state.putState(ProcessStateKey.KEY_AMQP_REQUEST, delivery);
        RequestProcessor.getInstance().process(listener, state);
    }
}
