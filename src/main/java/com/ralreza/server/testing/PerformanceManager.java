/*
 * Manages stored performance test policies as a singleton whose only directory is "Tests". Add,
 * modify, remove, list and lookup all delegate to ManagerBase with that directory name.
 * getDependencies registers a PerformancePolicyStore, which calls back into this singleton, as the
 * way other components reach these policies. The load and reset hooks do nothing.
 */
package com.ralreza.server.testing;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.management.ManagedBy;

import java.util.LinkedHashSet;
import java.util.Set;

@ManagedOperation(
        enabled = false
)
@ManagedBy(
        value = PerformancePolicy.class
)
public final class PerformanceManager extends ManagerBase {
    private static final String TYPE_NAME = "Tests";
    /**
     * Sole directory this manager owns; getDirectoryNames hands out a copy so callers cannot
     * change it.
     */
    private static final String[] TYPE_NAMES = new String[]{"Tests"};
    private static PerformanceManager instance;

    /**
     * Private so instances come only from getInstance.
     */
    private PerformanceManager() {
        super("PSC_PERFORMANCE_MANAGER", 3);
    }

    @ManagedOperation
    public static synchronized PerformanceManager getInstance() {
        if (instance == null) {
            instance = new PerformanceManager();
        }

        return instance;
    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        // Declares one dependency: PerformancePolicy objects are reached through a new
        // PerformancePolicyStore.
        Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet();
        dependencies.add(new ConfigurationParameter<>(PerformancePolicy.class, new PerformancePolicyStore()));
        return dependencies;
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onObjectsLoaded(String directoryTypeName, ManagedObject[] managedObjects) {
    }

    @Override
    public void onDirectoryLoading(String directoryTypeName) {
    }

    @Override
    public String[] getDirectoryNames() {
        return (String[])TYPE_NAMES.clone();
    }

    @ManagedOperation
    public void addPerformancePolicy(PerformancePolicy policy) throws ManagerException {
        this.addObject("Tests", policy);
    }

    @ManagedOperation
    public void modifyPerformancePolicy(PerformancePolicy policy) throws ManagerException {
        this.modifyObject("Tests", policy);
    }

    @ManagedOperation
    public void removePerformancePolicy(String name) throws ManagerException, DependencyException {
        this.removeObject("Tests", name);
    }

    @ManagedOperation
    public PerformancePolicy[] getPerformancePolicies() {
        int i = 0;
        // Lists every policy in the directory; the empty array only fixes the element type of the
        // result.
        return this.listObjects("Tests", false, new PerformancePolicy[0]);
    }

    public String[] getPolicyNames() {
        return this.listNames("Tests", false);
    }

    @ManagedOperation
    public PerformancePolicy getPerformancePolicy(String name) {
        // The cast assumes every object under "Tests" is a PerformancePolicy;
        // PerformancePolicyStore.save treats a null result as a policy not yet stored.
        return (PerformancePolicy)this.getObject("Tests", name);
    }
}
