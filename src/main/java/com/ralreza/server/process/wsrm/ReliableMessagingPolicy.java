/*
 * Holds four WS-ReliableMessaging settings with fixed defaults: destination role, exactly-once
 * delivery, no ordering and three retries. The enum setters turn null back into those defaults, so
 * the getters never return null, and the retry setter refuses negative counts.
 */
package com.ralreza.server.process.wsrm;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;

/**
 * The WS-ReliableMessaging settings of a virtual directory or WSDL policy: the role of the
 * gateway, the delivery assurance, whether messages are delivered in order and how often a send
 * is retried.
 */
@ObjectType(displayKey = "WSRM_POLICY_TYPE")
public class ReliableMessagingPolicy extends AbstractManagedObject {
    private ProcessorType _role = ProcessorType.DESTINATION;
    private DeliveryAssurance _deliveryAssurance = DeliveryAssurance.EXACTLY_ONCE;
    private boolean _inOrder = false;
    private int _maxRetries = 3;

    public ProcessorType getRole() {
        return _role;
    }

    public void setRole(ProcessorType role) {
        // Null restores the default instead of being stored.
        _role = role == null ? ProcessorType.DESTINATION : role;
    }

    public DeliveryAssurance getDeliveryAssurance() {
        return _deliveryAssurance;
    }

    public void setDeliveryAssurance(DeliveryAssurance deliveryAssurance) {
        _deliveryAssurance = deliveryAssurance == null ? DeliveryAssurance.EXACTLY_ONCE : deliveryAssurance;
    }

    /**
     * @return true if the messages of a sequence are delivered in message number order
     */
    public boolean isInOrder() {
        return _inOrder;
    }

    public void setInOrder(boolean inOrder) {
        _inOrder = inOrder;
    }

    /**
     * @return how often a failed send is retried
     */
    public int getMaxRetries() {
        return _maxRetries;
    }

    public void setMaxRetries(int maxRetries) throws ValidationException {
        // Zero is allowed and means a failed send is not retried.
        if (maxRetries < 0) {
            throw new ValidationException("The number of retries must not be negative: " + maxRetries);
        }
        _maxRetries = maxRetries;
    }

    @Override
    public ReliableMessagingPolicy clone() {
        // The fields declared here are enums and primitives, so the copy shares nothing mutable
        // from this class.
        return (ReliableMessagingPolicy) super.clone();
    }
}
