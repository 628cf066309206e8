/*
 * Signals a context clash, carries the context that is already bound, and uses that context's name
 * as the message.
 */
package com.ralreza.server.listener;

/**
 * Thrown when a context is added to a policy that already holds a different context under the
 * same name and host.
 */
public class ContextConflictException extends Exception
{
    private final ContextDefinition existing;

    public ContextConflictException(ContextDefinition existing)
    {
        // existing must not be null, because its name is read before the field is set.
        super(existing.getContextName());
        this.existing = existing;
    }

    /**
     * @return the context already bound
     */
    public ContextDefinition getContextSpec()
    {
        return existing;
    }
}
