/*
 * Standalone mode. On start it turns off the failover configurator if it is running, and changes
 * the server level to 4 when the server is initialized and a network interface policy exists. It
 * then returns what markStarted reports, because a server that is not initialized is silently
 * ignored.
 */
package com.ralreza.server.failover.states;

import com.ralreza.server.XmlServer;
import com.ralreza.server.ServerNotInitializedException;
import com.ralreza.server.failover.sockets.FailoverConfigurator;
import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.listener.NetworkInterfacePolicy;

/**
 * A state that represents the disabled mode
 * 
 *
 */
public class StandaloneState extends StandbyStateBase {

    public StandaloneState() {
        super(FailoverState.STANDALONE_MODE, STANDALONE_MODE_NAME);
    }

    /**
     * Enters the standalone mode
     *
     * @param flip indicates if the mode is being toggled for a failover
     * @return true if successful
     */
    public boolean start(boolean flip) {

        FailoverManager fm = FailoverManager.getInstance();

        //disable the failover configurator if enabled
        FailoverConfigurator fc = fm.getConfigurator();
        if(fc.isActive()){
            fc.deactivate();
        }

        try {
            XmlServer system = XmlServer.getInstance();
            if( system.isInitialized() ){
                // Without an interface policy, the level is left as it is.
                if(NetworkInterfacePolicy.getNetworkInterfacePolicy() != null) {
                    system.changeLevel(4);
                }
            }
        } catch (ServerNotInitializedException e) {
        }

        //perform super
        return super.markStarted();
    }

}
