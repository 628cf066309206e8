package com.ralreza.server;

import com.ralreza.server.management.ConfigurationImportListener;
import com.ralreza.util.Stage;

/**
 * A Managed Object Service is a {@link Stage stage} that also listens for configuration imports.
 */
public interface ManagedObjectService extends Stage, ConfigurationImportListener, ManagedObjectEventListener
{
}
