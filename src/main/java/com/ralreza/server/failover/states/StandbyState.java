/*
 * Standby mode. start saves the PPP configuration, changes the server level to 2, starts a
 * MasterConnectionThread and marks the state started; a failed PPP save returns false before
 * anything else happens. isActive needs both level 2 and a live thread. stop shuts the thread
 * down, turns off the failover configurator if it is active, and then runs the base stop.
 */
package com.ralreza.server.failover.states;

import com.ralreza.server.XmlServer;
import com.ralreza.server.ServerNotInitializedException;
import com.ralreza.server.failover.sockets.FailoverConfigurator;
import com.ralreza.server.failover.sockets.MasterConnectionThread;
import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.failover.FailoverManagerException;
import com.ralreza.server.failover.FailoverPolicy;

/**
 * Represents a standby mode where the appliance is
 * listening for master heartbeats
 * 
 *
 */
public class StandbyState extends StandbyStateBase {

    private MasterConnectionThread synchThread;

    public StandbyState() {
        super(FailoverState.STANDBY_MODE, STANDBY_MODE_NAME);
    }

    /**
     * Enters the standby mode
     *
     * @param flip indicates if the mode is being toggled for a failover
     * @return true if successful
     */
    @Override
    public boolean start(boolean flip) {

        FailoverManager fm = FailoverManager.getInstance();
        FailoverPolicy fPolicy = fm.getFailoverPolicy();

        //save the ppp configuration
        try {
            fm.savePppConfiguration(fPolicy);
        } catch (FailoverManagerException me) {
            return false;
        }

        //change the system level
        try{
            // A server that is not initialized leaves the level unchanged, and start carries on.
            XmlServer.getInstance().changeLevel(2);
        }catch( ServerNotInitializedException e ){

        }


        // A thread is created only when none is held; stop clears the field. Thread.start throws
        // IllegalThreadStateException on a thread already started, so start must come first or
        // follow a stop.
        if (this.synchThread == null) {
            this.synchThread = new MasterConnectionThread();
        }
        //start the heartbeat thread
        this.synchThread.start();

        //perform super
        return super.markStarted();
    }

    /**
     * Determines if the failover state is running
     *
     * @return true if running, false otherwise
     */
    @Override
    public boolean isActive() {
        try {
            return XmlServer.getInstance().getLevel() == 2 && this.synchThread != null && this.synchThread.isAlive();
        } catch (ServerNotInitializedException e) {
            return false;
        }
    }

    /**
     * Runs mode specific service stop tasks and calls super
     *
     * @return true if successful
     */
    @Override
    public boolean stop() {
        if (this.synchThread != null) {
            // The reference is dropped after shutdown so that the next start gets a fresh thread.
            this.synchThread.shutdown();
            this.synchThread = null;
        }

        //disable the failover configurator if enabled
        FailoverManager fm = FailoverManager.getInstance();
        FailoverConfigurator configurator = fm.getConfigurator();
        if(configurator.isActive()){
            configurator.deactivate();
        }

        return super.stop();
    }
}
