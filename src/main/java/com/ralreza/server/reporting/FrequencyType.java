/*
 * Lists the report frequency options, each pairing a numeric id with a message key for its display
 * text.
 */
package com.ralreza.server.reporting;

import com.ralreza.util.EnumUtils;
import com.ralreza.util.MessageKeyedEnum;

public enum FrequencyType
    implements MessageKeyedEnum<FrequencyType>
{
    CONTINUOUS(1, "RM_VIEW_CONTINUOUS"),
    AVERAGE(2, "RM_VIEW_AVERAGE_DAY"),
    TOTAL(4, "RM_VIEW_AVERAGE_TOTAL");

    private final int _id;
    private final String _messageKey;

    FrequencyType(int id, String messageKey)
    {
        _id = id;
        _messageKey = messageKey;
    }

    @Override
    public final int getId()
    {
        return _id;
    }

    @Override
    public final String getMessageKey()
    {
        return _messageKey;
    }

    /**
     * Maps a stored id back to its constant through EnumUtils.findById; for example, 2 gives
     * AVERAGE.
     */
    public final static FrequencyType getById(int id)
    {
        return EnumUtils.findById(FrequencyType.class, id);
    }
}
