package com.ralreza.server.listener.smtp;

import com.ralreza.util.MessageKeyedEnum;

/**
 * Indicate source of value for a named element. Can be a static constant or an attribute from
 * a message.
 *
 */
public enum ValueSource implements MessageKeyedEnum<ValueSource> {

    /**
     * Named element will have a constant value.
     */
    STATIC(0, "VALUE_SOURCE_STATIC"),
    /**
     * Named element will be populated with the content of attribute.
     */
    ATTRIBUTE(1, "VALUE_SOURCE_ATTRIBUTE");

    /**
     * Ids 0 for STATIC and 1 for ATTRIBUTE are exposed through getId, so keep them distinct and
     * unchanged for existing constants.
     */
    private final int _id;
    private final String _messageKey;

    ValueSource(final int id, final String messageKey) {
        _id = id;
        _messageKey = messageKey;
    }

    /**
     * Checks whether the value source is static.
     *
     * @return  Returns true if the source is of static value.
     */
    public boolean isStatic() {
        // Identity comparison is exact here because each enum constant is a single instance.
        return (STATIC == this);
    }

    /**
     * Checks whether the value source is attribute.
     * @return Returns true if the source is of attribute.
     */
    public boolean isAttribute() {
        return (ATTRIBUTE == this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessageKey() {
        return _messageKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getId() {
        return _id;
    }
}
