/*
 * Exposes monitoring configurations as a ManagedObjectStore by passing each operation to the
 * MonitoringManager singleton. The adapter holds no state of its own; save chooses between adding
 * and modifying by checking whether the reference name is already known.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class MonitoringConfigAdapter
    implements ManagedObjectStore< MonitoringConfig > {

    @Override
    public final void remove(String referenceName)
            throws ManagerException, DependencyException {
        MonitoringManager.getInstance().removeMonitoringConfig(referenceName);
    }

    @Override
    public final MonitoringConfig[] getAll() {
        return MonitoringManager.getInstance().getMonitoringConfigs();
    }

    @Override
    public final MonitoringConfig get(String referenceName) {
        return MonitoringManager.getInstance().getMonitoringConfig(referenceName);
    }

    @Override
    public final void save(MonitoringConfig monConfig) throws ManagerException {
        final MonitoringManager manager = MonitoringManager.getInstance();
        
        // A config whose reference name is not found is added; one already present is replaced
        // through modify.
        if (manager.getMonitoringConfig(monConfig.getReferenceName()) == null) {
            manager.addMonitoringConfig(monConfig);
        } else {
            manager.modifyMonitoringConfig(monConfig);
        }
    }

    @Override
    public final String[] getNames() {
        return MonitoringManager.getInstance().getMonitoringConfigNames();
    }
}
