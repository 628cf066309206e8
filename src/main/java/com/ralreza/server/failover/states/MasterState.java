/*
 * Master mode. On start it refreshes the interface policy and, unless entered by a failover flip,
 * records the appliance's management, WAN and LAN MAC addresses in the failover policy and saves
 * it. It then saves the PPP configuration; on a flip it changes the server level to 4, fires
 * lifecycle events and sends an SNMP trap. Finally it makes sure a MasterListenerThread is running
 * and marks the state started. isActive needs both level 4 and a live listener thread.
 */
package com.ralreza.server.failover.states;

import com.ralreza.server.XmlServer;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ServerNotInitializedException;
import com.ralreza.server.failover.sockets.MasterListenerThread;
import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.failover.FailoverManagerException;
import com.ralreza.server.failover.FailoverPolicy;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.snmp.SnmpAgent;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.system.ApplianceModel;
import com.ralreza.util.NetworkUtils;

import java.io.IOException;

/**
 * Represents the master failover mode
 * 
 *
 */
public class MasterState extends StandbyStateBase {

    /**
     * Created on start when absent or dead and dropped on stop, so each start after a stop runs a
     * new thread.
     */
    private MasterListenerThread heartbeatThread;

    public MasterState() {
        super(FailoverState.MASTER_MODE, MASTER_MODE_NAME);
    }

    /**
     * Enters the master mode
     *
     * @param flip indicates if the mode is being toggled for a failover
     * @return true if successful
     */
    @Override
    public boolean start(boolean flip) {

        //get policies
        NetworkInterfacePolicy.getNetworkInterfacePolicy(true);
        FailoverManager fm = FailoverManager.getInstance();
        FailoverPolicy fPolicy = fm.getFailoverPolicy();

        //get mac addresses from appliance
        //don't do this if mastership has been forced
        if (!flip) {
            ApplianceModel model = ApplianceDetector.getApplianceModel();
            try {

                // Each MAC read is tried separately, so a failure on one interface is printed and
                // the others are still recorded.
                fPolicy.setMgmtMacAddress(NetworkUtils.getInterfaceMac(model.getMgmt()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fPolicy.setWanMacAddress(NetworkUtils.getInterfaceMac(model.getWan()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fPolicy.setLanMacAddress(NetworkUtils.getInterfaceMac(model.getLan()));
            } catch (IOException e) {
                e.printStackTrace();
            }

            //save the failover policy
            try {
                // If the updated policy cannot be saved, start returns false before any thread is
                // started.
                fm.updatePolicy(fPolicy);
            } catch (ManagerException e) {
                e.printStackTrace();
                return false;
            }
        }

        //save the ppp configuration
        try {
            // Saved on every start, flip or not; on failure false is returned, and the state
            // machine restarts the previous mode.
            fm.savePppConfiguration(fPolicy);
        } catch (FailoverManagerException e) {
            return false;
        }

        //reset the device level
        //but only if mastership has been forced
        //otherwise leave the level as is.
        if (flip) {
            try {
                XmlServer.getInstance().changeLevel(4);
            } catch (ServerNotInitializedException e) {
                return false;
            }

            //notify devices of change to alert level
            ConfigurationManager.getInstance().fireLifecycleEvents();

            SnmpAgent ma = SnmpAgent.getInstance();
            ma.sendAuthFailureTrap();

        }

        // A Thread can be started only once, so a dead thread is replaced, a live one is kept, and
        // only a NEW thread is started. This keeps repeated starts from throwing
        // IllegalThreadStateException.
        if (this.heartbeatThread == null || !this.heartbeatThread.isAlive()) {
            this.heartbeatThread = new MasterListenerThread();
        }

        //start the heartbeat thread
        if (this.heartbeatThread.getState() == Thread.State.NEW) {
            this.heartbeatThread.start();
        }
        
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
            return XmlServer.getInstance().getLevel() == 4 && this.heartbeatThread != null && this.heartbeatThread.isAlive();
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
        // Shutdown is requested and the reference dropped, so the next start builds a new thread.
        if (this.heartbeatThread != null) {
            this.heartbeatThread.shutdown();
            this.heartbeatThread = null;
        }
        return super.stop();
    }
}
