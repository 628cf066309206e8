/*
 * Takes the primary IDP configuration through a configuration import. At the START stage the
 * configuration is deactivated, at RELOAD the event is handed to the manager, and at FINISH the
 * configuration is activated again. Every stage looks it up under the same reference name.
 */
package com.ralreza.server.idp;

import com.ralreza.server.ManagerException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ConfigurationImportListener;
import com.ralreza.server.management.ImportEvent;

/**
 * Reacts to configuration import events on behalf of the IDP manager.
 *
 */
class IdpConfigImportListener implements ConfigurationImportListener {
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    private final IdpManager idpManager;

    public IdpConfigImportListener(IdpManager idpManager) {
        this.idpManager = idpManager;
    }

    @Override
    public void configurationImported(ImportEvent event) {

        switch (event.getImportStage()) {
            case START:
                IdpConfig config = idpManager.getIdpConfig("IDP_CONFIG_REFERENCE_NAME");
                idpManager.deactivateConfig(config);
                break;
            case RELOAD:
                idpManager.configurationImported(event);
                break;
            case FINISH:
                try {
                    // Each stage arrives in its own call, so the configuration is looked up again
                    // here. The variable declared under START is in scope on this path but not
                    // assigned.
                    config = idpManager.getIdpConfig("IDP_CONFIG_REFERENCE_NAME");
                    idpManager.activateConfig(config);
                } catch (ManagerException me) {
                    // A failed activation is only logged, so this method still returns normally.
                    logger.warning("IDPM_FAILED_TO_START_IDP_LISTENER", me);
                }
                break;
            default:
                break;
        }
    }
}
