/*
 * Enumerates the allocation modes. Each has a fixed numeric id and a message key for its display
 * text, as MessageKeyedEnum requires. isManual and isLegacy each test for one constant.
 */
package com.ralreza.server;

import com.ralreza.util.MessageKeyedEnum;

public enum AllocationMode implements MessageKeyedEnum<AllocationMode>
{
    AUTO(0, "ALLOCATION_MODE_AUTO"),
    MANUAL(1, "ALLOCATION_MODE_MANUAL"),
    LEGACY(2, "ALLOCATION_MODE_LEGACY");

    private final int _id;

    private final String _messageKey;


    private AllocationMode(int id, String key)
    {
        _id = id;
        _messageKey = key;
    }


    @Override
    public int getId()
    {
        return _id;
    }


    @Override
    public String getMessageKey()
    {
        return _messageKey;
    }


    public boolean isManual()
    {
        return this == MANUAL;
    }


    public boolean isLegacy()
    {
        return this == LEGACY;
    }
}
