/*
 * Base for failover states that stores a fixed mode number and name and a started flag, which
 * markStarted sets and stop clears, so isActive is true only between those two calls.
 */
package com.ralreza.server.failover.states;

/**
 * The common part of the failover states: the mode, its name, and whether the state has been
 * entered and not yet left.
 */
public abstract class StandbyStateBase implements FailoverState
{
    private final int mode;

    private final String modeName;

    /**
     * Volatile so a thread calling isActive sees the latest start or stop made by another thread.
     */
    private volatile boolean started;

    protected StandbyStateBase(int mode, String modeName)
    {
        this.mode = mode;
        this.modeName = modeName;
    }

    /**
     * Marks the state as entered; the last step of {@link #start(boolean)}.
     *
     * @return true.
     */
    protected boolean markStarted()
    {
        started = true;
        // Returning true lets a subclass end its start with return markStarted().
        return true;
    }

    /**
     * Marks the state as left. Subclasses stop their own services first.
     *
     * @return true.
     */
    @Override
    public boolean stop()
    {
        started = false;
        return true;
    }

    @Override
    public String getModeName()
    {
        return modeName;
    }

    @Override
    public int getMode()
    {
        return mode;
    }

    /**
     * @return true if the state has been entered and not left.
     */
    @Override
    public boolean isActive()
    {
        return started;
    }

    @Override
    public FailoverState copy()
    {
        try
        {
            // Object.clone makes a shallow copy, so the copy keeps the started flag and shares any
            // objects a subclass holds; if the class is not Cloneable, the exception becomes
            // IllegalStateException.
            return (FailoverState) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
