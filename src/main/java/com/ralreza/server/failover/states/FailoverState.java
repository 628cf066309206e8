/*
 * Contract that every failover mode implements so the state machine can stop one mode and start
 * another. start and stop report success as booleans, and copy yields a separate state. Each mode
 * exposes a numeric constant, which the state machine compares to choose transition actions, and a
 * display name. The names are looked up in the logging resource bundle once, when the interface is
 * initialized.
 */
package com.ralreza.server.failover.states;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Interface for failover states
 * 
 *
 */
public interface FailoverState extends Cloneable {

    /** Mode constants */

    public static final int STANDALONE_MODE = 10;

    public static final int MASTER_MODE = 20;

    public static final int STANDBY_MODE = 30;


    static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    static final String STANDALONE_MODE_NAME =  ResourceBundleWrapper.LOGGING.getString( "FV_STANDALONE_MODE" );
    static final String MASTER_MODE_NAME =  ResourceBundleWrapper.LOGGING.getString( "FV_MASTER_MODE" );
    static final String STANDBY_MODE_NAME =  ResourceBundleWrapper.LOGGING.getString( "FV_STANDBY_MODE" );

    /**
     * Enters the state
     *
     * @param flip indicates if the mode is being toggled for a failover
     * @return true if successful
     */
    boolean start(boolean flip);

    /**
     * Exits the state
     *
     * @return true if successful
     */
    boolean stop();
    
    
    /**
     * Gets the name of the mode for this failover state
     *
     * @return the failover mode name
     */
    public String getModeName();

    /**
     * Gets the mode of this state
     *
     * @return the mode constant of this state
     */
    public int getMode();

    /**
     * Determines if the failover state is running
     *
     * @return true if running, false otherwise
     */
    public boolean isActive();

    /**
     * Creates a copy of the current state
     *
     * @return the new failover state
     */
    FailoverState copy();
}
