package com.ralreza.server.idp;

import com.ralreza.server.ManagerException;
import com.ralreza.server.events.BootupListener;
import com.ralreza.server.events.BootupNotificationEvent;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

/**
 * Activate the IdpConfig on bootup
 *
 */
class IdpBootupListener implements BootupListener {

    /** System logger. */
    public static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();


    private final IdpManager idpManager;

    /**
     * Constructor.
     *
     * @param iMgr    The IDP Manager in use.
     */
    public IdpBootupListener(IdpManager iMgr)
    {
        idpManager = iMgr;
    }

    /**
     * Start the listener when notified.
     *
     *
     * @param e    The event that came over the bus.
     */
    @Override
    public synchronized void onBootup(BootupNotificationEvent e) {

        // activate the primary configuration so that IDP events are properly processed
        IdpConfig config = idpManager.getIdpConfig("IDP_CONFIG_REFERENCE_NAME");

        // Activation failure is only logged as a warning, so bootup is not interrupted by it.
        try {
            idpManager.activateConfig(config);
        } catch (ManagerException me) {
            logger.warning("IDPM_FAILED_TO_START_IDP_LISTENER", me);
        }
    }
}
