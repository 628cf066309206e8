/*
 * Maps the number of values in a wizard page's activation context to the page's state by the
 * position of the constant.
 */
package com.ralreza.web.tapestry.commons.wizard.core;

/**
 * Where a wizard page stands, told apart by how many values its activation context holds: a new
 * object (none), an existing object (its name), a new object being edited (step and
 * conversation), an existing object being edited (name, step and conversation).
 */
public enum State
{
    NEW,
    MODIFY,
    NEW_CONTINUATION,
    MODIFY_CONTINUATION;

    /**
     * @param count The number of values of the activation context.
     * @return The state the count stands for.
     * @throws IllegalArgumentException for a count of no state.
     */
    public static State getStateFromInt(int count)
    {
        State[] states = values();
        if (count < 0 || count >= states.length)
        {
            throw new IllegalArgumentException("No wizard state for a context of " + count + " values");
        }
        // The count is used as the ordinal, so 0 is NEW and 3 is MODIFY_CONTINUATION; reordering
        // the constants changes every mapping.
        return states[count];
    }
}
