/*
 * An immutable event value: both arrays are cloned when the event is built and again when they are
 * read, so neither the sender nor a listener can alter a delivered event. Listeners read the event
 * type, the chain of descriptors that led to them and the dependents being notified.
 * getSourceChainString renders the chain as text.
 */
package com.ralreza.server;

/**
 * An event about a managed object, sent by {@link DependencyManager} to the listeners of the
 * objects that depend on it. The source chain runs from the object that changed down to the
 * object whose dependents are notified.
 */
public class ManagedObjectEvent
{
    private final ManagedObjectDescriptor<?>[] _sourceChain;
    private final ManagedObjectDescriptor<?>[] _dependents;
    private final ManagedObjectEventType _eventType;

    public ManagedObjectEvent(ManagedObjectDescriptor<?>[] sourceChain, ManagedObjectDescriptor<?>[] dependents,
        ManagedObjectEventType eventType)
    {
        // clone throws NullPointerException on a null array, so both arrays are required.
        _sourceChain = sourceChain.clone();
        _dependents = dependents.clone();
        _eventType = eventType;
    }

    /**
     * Returns the descriptors from the object that changed down to the last source.
     */
    public final ManagedObjectDescriptor<?>[] getSourceChain()
    {
        return _sourceChain.clone();
    }

    /**
     * Returns the objects that depend on the last source of the chain.
     */
    public final ManagedObjectDescriptor<?>[] getDependents()
    {
        return _dependents.clone();
    }

    public final ManagedObjectEventType getEventType()
    {
        return _eventType;
    }

    /**
     * Returns the source chain as display strings joined by " -> ".
     */
    public final String getSourceChainString()
    {
        StringBuilder sb = new StringBuilder();
        for (ManagedObjectDescriptor<?> md : _sourceChain)
        {
            // The separator goes before every entry but the first: a chain A, B, C prints "A -> B
            // -> C", and an empty chain prints "".
            if (sb.length() > 0)
            {
                sb.append(" -> ");
            }
            sb.append(md.getDisplayString());
        }
        return sb.toString();
    }

    @Override
    public String toString()
    {
        return _eventType + ": " + getSourceChainString();
    }
}
