package com.ralreza.server;

import com.ralreza.util.MessageKeyedEnum;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * This enumeration contains the different types of actions that can occur with
 * managed objects.
 */
public enum ManagedObjectEventType implements MessageKeyedEnum<ManagedObjectEventType>
{
    /** Add event - a new object was added. */
    ADD(0, "MOE_ADD"),
    /** Modify event - the object is being modified */
    MODIFY(1, "MOE_MODIFY"),
    /** Remove event - the object is being removed from the system */
    REMOVE(2, "MOE_REMOVE"),
    /** Change cascade - a change is occurring as a result of a 'rename cascade' */
    CASCADE(3, "MOE_CASCADE");
    
    /**
     * Numeric id returned by getId; the constants use 0 to 3 in declaration order.
     */
    private final int _id;
    private final String _messageKey;
    
    /**
     * The second argument is the message key, not a display name.
     */
    private ManagedObjectEventType(int id, String name)
    {
        _id = id;
        _messageKey = name;
    }
    
    /** {@inheritDoc} */
    @Override
    public final int getId()
    {
        return _id;
    }
    
    /**
     * Returns the localized name of this message type.
     */
    public final String getName()
    {
        // Resolved from the LOGGING resource bundle on every call.
        return ResourceBundleWrapper.LOGGING.getString(_messageKey);
    }

    /** {@inheritDoc} */
    @Override
    public final String getMessageKey()
    {
        return _messageKey;
    }
}
