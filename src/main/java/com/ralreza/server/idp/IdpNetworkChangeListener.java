package com.ralreza.server.idp;

import com.ralreza.server.ManagerException;
import com.ralreza.server.events.NetworkChangeEvent;
import com.ralreza.server.events.NetworkChangeListener;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

/**
 * Implements the network change listener for the IdpManager.
 *
 */
public class IdpNetworkChangeListener implements NetworkChangeListener {
    protected static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();


    /**
     * Handle the event of the network interface configuration changing.
     *
     * @param event The event class which fired this event.
     */
    @Override
    public final void onNetworkChange(NetworkChangeEvent event) {

        IdpManager idpManager = IdpManager.getInstance();
        // Nothing is restarted while the manager is inactive.
        if (idpManager.isFinished()) {

            // The event source must be the policy as it was before the change; any other source
            // type fails this cast with a ClassCastException. The current policy is read fresh so
            // the two can be compared.
            NetworkInterfacePolicy oldNetworkPolicy = (NetworkInterfacePolicy) event.getSource();
            NetworkInterfacePolicy newNetworkPolicy = NetworkInterfacePolicy.getNetworkInterfacePolicy();

            // only make changes if there are relevant network settings changes for us to deal with
            if ((oldNetworkPolicy.getTopologyMode() != newNetworkPolicy.getTopologyMode()) ||
                    NetworkInterfacePolicy.hasIpChanged(oldNetworkPolicy) ||
                    NetworkInterfacePolicy.hasDNSChanged(oldNetworkPolicy)) {

                // The same config object is deactivated and then reactivated, restarting it under
                // the new network settings.
                IdpConfig reallyOldConfig = idpManager.getIdpConfig("IDP_CONFIG_REFERENCE_NAME");

                idpManager.deactivateConfig(reallyOldConfig);
                try {
                    idpManager.activateConfig(reallyOldConfig);
                } catch (ManagerException me) {
                    logger.warning("IDPM_FAILED_TO_START_IDP_LISTENER", me);
                }
            }
        }
    }
}
