package com.ralreza.server.reporting;

import com.ralreza.util.EnumUtils;
import com.ralreza.util.MessageKeyedEnum;

/**
 * Represents scheduling type.
 */
public enum ScheduleType implements MessageKeyedEnum<ScheduleType> {
    
    /**
     * Scheduled every day at the start time.
     */
    DAILY(1, "RM_SCHED_DAILY"), 
    
    /**
     * Scheduled on the same day of every week at the start time. 
     */
    WEEKLY(2, "RM_SCHED_WEEKLY"),
    
    /**
     * Scheduled on the same day every month at the start time. 
     */
    MONTHLY(4, "RM_SCHED_MONTHLY");
    
    /**
     * The ids are 1, 2 and 4. An id with no match, such as 3, makes getById return null.
     */
    private final int _id;
    private final String _messageKey;

    private ScheduleType(final int id, final String messageKey) {
        _id = id;
        _messageKey = messageKey;
    }

    @Override
    public final int getId() {
        return _id;
    }

    @Override
    public final String getMessageKey() {
        return _messageKey;
    }
    
    /**
     * @param id to look for
     * @return ScheduleType.  Returns null if no ScheduleType matches the supplied id
     */
    public static final ScheduleType getById(final int id) {
        return EnumUtils.findById(ScheduleType.class, id);
    }
    
}
