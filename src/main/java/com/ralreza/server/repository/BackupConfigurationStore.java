/*
 * Exposes the backup configurations held by the BackupManager singleton through the generic
 * ManagedObjectStore interface. Every method fetches the singleton on each call and forwards to
 * it, so this class keeps no state of its own.
 */
package com.ralreza.server.repository;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class BackupConfigurationStore implements ManagedObjectStore<BackupConfiguration> {

    @Override
    public final BackupConfiguration get(String name) {
        return BackupManager.getInstance().getBackupConfiguration( name );
    }

    @Override
    public final void save(BackupConfiguration configuration) throws ManagerException {
        BackupManager manager = BackupManager.getInstance();
        // Saving is an upsert keyed on the reference name. An unknown name is added and a known
        // one is modified, so callers need not know whether the configuration already exists.
        if ( manager.getBackupConfiguration( configuration.getReferenceName() ) == null ) {
            manager.addBackupConfiguration( configuration );
        } else {
            manager.modifyBackupConfiguration( configuration );
        }
    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException {
        BackupManager.getInstance().removeBackupConfiguration( name );
    }

    @Override
    public final String[] getNames() {
        return BackupManager.getInstance().getBackupConfigurationNames();
    }

    @Override
    public final BackupConfiguration[] getAll() {
        return BackupManager.getInstance().getBackupConfigurations();
    }

}
