package com.ralreza.server.listener.amqp10;

/**
 * Work the AMQP 1.0 reactor thread is to do later, e.g. sending a response or settling a delivery.
 */
@FunctionalInterface
public interface DeferredAction
{
    /**
     * @throws Exception if the work fails
     */
    void perform() throws Exception;
}
