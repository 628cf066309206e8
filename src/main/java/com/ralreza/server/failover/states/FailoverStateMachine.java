/*
 * Holds the current failover mode and moves between modes. transition first runs the MAC address
 * actions for the pair of old and new modes, then stops the current state and starts the new one.
 * If either step fails, the current state is started again and FailoverTransitionException is
 * thrown; only a successful start replaces state. A move from standby to master also sends an
 * alert email. enterState and leaveState start or stop the current state without replacing it and
 * ignore the result.
 */
package com.ralreza.server.failover.states;

import com.ralreza.server.XmlServer;
import com.ralreza.server.ServerNotInitializedException;
import com.ralreza.server.SystemManager;
import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.failover.FailoverPolicy;
import com.ralreza.server.failover.FailoverTransitionException;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.system.ApplianceManager;
import com.ralreza.system.ApplianceModel;
import com.ralreza.util.StringUtils;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.util.Collections;

/**
 * This class represents the failover state machine
 *
 */
public class FailoverStateMachine {

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /**
     * Replaced only by setState or by a successful transition.
     */
    private FailoverState state;

    /**
     * Creates the state machine
     *
     * @param failoverState the failover state
     */
    public FailoverStateMachine(FailoverState failoverState) {
        super();
        this.state = failoverState;
    }

    /**
     * Gets the current failover state
     *
     * @return the failover state
     */
    public FailoverState getState() {
        return this.state;
    }

    /**
     * Sets the current failover state
     *
     * @param state the failover state
     */
    public void setState(FailoverState state) {
        this.state = state;
    }

    /**
     * Gets the failover state name
     *
     * @return the failover state name
     */
    public String getStateName() {
        return this.state.getModeName();
    }


    /**
     * Transitions to a new mode
     * This will exit the current state and enter the new state
     *
     * @param newState the new state
     * @param toggle indicates if the mode is being toggled for a failover
     * @throws FailoverTransitionException if the transition fails for some reason
     */
    public void transition(FailoverState newState, boolean toggle) throws FailoverTransitionException {
        // Kept so the alert check after the swap can tell which mode was left.
        FailoverState previousState = this.state;

        //reset or restore MACs depending on the transition
        this.runTransitionActions(this.state, newState);

        //first stop the current state
        if (!this.state.stop()) {
            // If the current state will not stop, it is started again with the same toggle, and
            // the transition fails with that mode's name.
            this.state.start(toggle);
            LOG.warning("FV_TRANSITION_FAILED", this.state.getModeName());
            throw new FailoverTransitionException(ResourceBundleWrapper.LOGGING.getString("FV_TRANSITION_FAILED", new String[]{this.state.getModeName()}));
        } else {
            //now start the new state
            boolean modeStarted = newState.start(toggle);
            // Only a successful start replaces the state; otherwise the old state, already
            // stopped, is started again before throwing.
            if (modeStarted) {
                this.state = newState;

                //send alert if We moved from standby mode to master mode
                if (FailoverState.STANDBY_MODE == previousState.getMode() && FailoverState.MASTER_MODE == newState.getMode()) {

                    //get notification email address
                    String email = SystemManager.getInstance().getSystemPolicy().getAlertsEmail();

                    NetworkInterfacePolicy nifPolicy = NetworkInterfacePolicy.getNetworkInterfacePolicy();

                    // The WAN IP goes into the subject when an interface policy exists; otherwise
                    // the subject reads "not available".
                    String subjectIp = "not available";
                    if (nifPolicy != null) {
                        subjectIp = nifPolicy.getDeviceIpWan();
                    }

                    String emailSubject = ResourceBundleWrapper.LOGGING.getString("FV_FAILOVER_SUBJECT", subjectIp);
                    String emailBody = ResourceBundleWrapper.LOGGING.getString("FV_FAILOVER_BODY");
                    //send the email
                    com.ralreza.server.alert.AlertDispatcher.getInstance().send(
                            new com.ralreza.server.alert.EmailAlert(
                                    email,
                                    emailSubject,
                                    emailBody,
                                    Collections.<com.ralreza.server.alert.AlertAttachment>emptyList()));
                }
                LOG.info("FV_TRANSITION_SUCCEEDED", newState.getModeName());
            } else {
                // restart the original mode
                this.state.start(toggle);

                LOG.warning("FV_INTO_TRANSITION_FAILED", newState.getModeName());
                throw new FailoverTransitionException(ResourceBundleWrapper.LOGGING.getString("FV_INTO_TRANSITION_FAILED", new String[]{newState.getModeName()}));
            }
        }
    }

    /**
     * Runs transition specific actions
     *
     * @param oldState the old state
     * @param newState the new state
     */
    private void runTransitionActions(FailoverState oldState, FailoverState newState) {
        //reset MAC addresses
        if (FailoverState.MASTER_MODE == oldState.getMode() && FailoverState.STANDALONE_MODE == newState.getMode()) {

            //set system level
            try{
                // Master to standalone changes the level and then resets the MACs to appliance
                // defaults; if the server is not initialized, the level change is skipped and the
                // reset still runs. Standby to standalone only resets, standby to master restores,
                // and every other pair of modes does nothing.
                XmlServer.getInstance().changeLevel(2);
            }catch( ServerNotInitializedException e ){
                //cannot reset level, just trying to reset MAC addresses forget it
            }

            //reset mac addresses
            resetMacAddresses();
        }

        //set MAC addresses
        if (FailoverState.STANDBY_MODE == oldState.getMode() && FailoverState.MASTER_MODE == newState.getMode()) {
            // Applies the MAC addresses recorded in the failover policy; MasterState records its
            // own interface MACs there when started without a flip.
            restoreMacAddresses();
        }

        //reset MAC addresses
        if (FailoverState.STANDBY_MODE == oldState.getMode() && FailoverState.STANDALONE_MODE == newState.getMode()) {
            resetMacAddresses();
        }
    }

    /**
     * Restores configured MAC addresses from the failover policy
     */
    private void restoreMacAddresses() {
        //get mac addresses from failover policy
        FailoverManager fm = FailoverManager.getInstance();
        FailoverPolicy fp = fm.getFailoverPolicy();

        String mgmtMac;
        String wanMac;
        String lanMac;

        try {
            mgmtMac = fp.getMgmtMacAddress();
            wanMac = fp.getWanMacAddress();
            lanMac = fp.getLanMacAddress();

            //reset the mac addresses
            ApplianceModel model = ApplianceDetector.getApplianceModel();

            // The management MAC is applied only when the model has that interface. Empty values
            // are skipped so the interface keeps its current address, and any exception is printed
            // and stops the remaining interfaces.
            if(model.hasMgmtInterface() && ! StringUtils.isEmpty((CharSequence) mgmtMac)){
            	NetworkUtils.setMacAddress(model.getMgmt(), mgmtMac);
            }
            if( !StringUtils.isEmpty((CharSequence) wanMac)){
            	NetworkUtils.setMacAddress(model.getWan(), wanMac);
            }
            if( !StringUtils.isEmpty((CharSequence) lanMac)){
            	NetworkUtils.setMacAddress(model.getLan(), lanMac);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the MAC addresses to the appliance defaults
     */
    private void resetMacAddresses(){
        String mgmtMac;
        String wanMac;
        String lanMac;

        try {
        	// Uses the appliance's own addresses. WAN and LAN are always reset and management only
        	// if the model has it; an IOException stops at the failing interface.
        	ApplianceModel model = ApplianceDetector.getApplianceModel();
            //reset the mac addresses
        	if(model.hasMgmtInterface()){
        		mgmtMac = ApplianceManager.getMgmtAddress();
        		NetworkUtils.setMacAddress(model.getMgmt(), mgmtMac);
        	}

            wanMac = ApplianceManager.getWanAddress();
            NetworkUtils.setMacAddress(model.getWan(), wanMac);
            lanMac = ApplianceManager.getLanAddress();
            NetworkUtils.setMacAddress(model.getLan(), lanMac);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters the current state
     *
     * @param toggle indicates if the mode is being toggled for a failover
     */
    public void enterState(boolean toggle) {
        // The result of start is ignored here, unlike in transition.
        this.state.start(toggle);
    }

    /**
     * Leaves the current state
     */
    public void leaveState() {
        // The result of stop is ignored, and state keeps pointing at the stopped mode.
        this.state.stop();
    }

}
