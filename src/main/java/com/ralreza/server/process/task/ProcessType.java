/*
 * Process kinds, each mapped to the managed object class that runs it.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.ManagedObject;

public enum ProcessType
{
    NONE,
    TASK_LIST,
    TASK_LIST_GROUP;

    public Class<? extends ManagedObject> getProcessTypeClass()
    {
        switch(this)
        {
            case TASK_LIST:
                return TaskList.class;

            // NONE also lands here and maps to TaskListGroup.
            default:
                return TaskListGroup.class;
        }
    }
}
