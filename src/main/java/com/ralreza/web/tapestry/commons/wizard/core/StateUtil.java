/*
 * Maps three wizard values to one of four states: a non-null reference name picks a modify state
 * over a new one, and the continuation form is chosen only when both a step and a conversation are
 * present.
 */
package com.ralreza.web.tapestry.commons.wizard.core;

/**
 * Works out the state of a wizard from the values it keeps.
 */
public final class StateUtil
{
    private StateUtil()
    {
    }

    /**
     * @param referenceName The name of the existing object being edited, or null for a new one.
     * @param step The current step, or null before the first one.
     * @param conversationId The conversation, or null when none is open.
     * @return The state the values stand for.
     */
    public static State getStateFromContext(String referenceName, Step step, String conversationId)
    {
        // A step without a conversation, or a conversation without a step, still counts as a fresh
        // start; for example a reference name, a step and no conversation give MODIFY.
        boolean continuation = step != null && conversationId != null;
        if (referenceName != null)
        {
            return continuation ? State.MODIFY_CONTINUATION : State.MODIFY;
        }
        return continuation ? State.NEW_CONTINUATION : State.NEW;
    }
}
