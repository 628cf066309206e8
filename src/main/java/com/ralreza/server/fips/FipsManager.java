/*
 * Holds one process-wide FIPS mode flag, backed by a stored FipsPolicy object. getInstance lazily
 * creates the single instance under the class lock. When the policy directory loads, the flag is
 * taken from the stored policy, or a default policy is stored if none is found. Each
 * modifyFipsPolicy call writes the policy, caches its mode and fires a MODIFY event to
 * DependencyManager. isFipsMode reports true only once isFinished holds and the license supports
 * FIPS, and isFeatureSupported relies on it to narrow the allowed features.
 */
package com.ralreza.server.fips;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.management.ManagedBy;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

@ManagedOperation(enabled = false)
@ManagedBy(value = FipsPolicy.class)
public final class FipsManager extends ManagerBase {

    private static final String policyName = null;

    /**
     * getDirectoryNames hands out a clone, so callers cannot alter this shared one-element array.
     */
    private static final String[] policyNames = {policyName};

    private static FipsManager instance = null;

    /**
     * Cached copy of the stored policy's mode, written by onObjectsLoaded and modifyFipsPolicy;
     * callers read it only through the gates in isFipsMode.
     */
    private boolean fipsMode;

    private FipsManager() {
        super("PSC_FIPS_MANAGER_NAME", 1);
    }

    @ManagedOperation
    public static synchronized FipsManager getInstance() {
        // The synchronized method makes sure concurrent first calls still create only one
        // instance.
        if (instance == null) {
            instance = new FipsManager();
        }

        return instance;
    }

    @ManagedOperation
    public boolean isFipsMode() {
        // Until isFinished() is true, this reports off whatever the cached flag holds.
        if (!isFinished()) {
            return false;
        } else if (LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.FIPS)) {
            return this.fipsMode;
        } else {
            return false;
        }
    }

    public void setFipsMode(boolean fipsMode) throws ManagerException {
        // The log line is written before the change, so it appears even if storing the policy then
        // throws.
        systemLog.info("FIPS_MODE_SET", (fipsMode) ? "on" : "off");
        // Read, change, write back: this needs a policy to be stored already (onObjectsLoaded
        // stores a default when none is found), since config is used directly.
        FipsPolicy config = this.getFipsPolicy();
        config.setFipsMode(fipsMode);
        modifyFipsPolicy(config);
    }

    public boolean isFeatureSupported(Feature feature) {
        // With FIPS on, each feature decides through its own isFipsSupported flag; with it off,
        // every feature is allowed.
        if (isFipsMode()) {
            return feature.isFipsSupported();
        } else {
            return true;
        }
    }

    @Override
    protected String[] getDirectoryNames() {
        return policyNames.clone();
    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet<ConfigurationParameter<?>>();
        // Declares a dependency on FipsPolicy, served by FipsPolicyService, which calls back into
        // this singleton.
        dependencies.add(new ConfigurationParameter<FipsPolicy>(FipsPolicy.class, new FipsPolicyService()));
        return dependencies;
    }

    @Override
    public final void onDirectoryLoading(String directory) {
        // nothing to do
    }

    @Override
    public final void onObjectsLoaded(final String dirNamed, final ManagedObject[] objects) {
        // policyName is null, so this branch runs only when the loaded directory name is also
        // null.
        if (Objects.equals(policyName, dirNamed)) {
            FipsPolicy policy = this.getFipsPolicy();
            // With no stored policy, a default one is stored; a failure is only logged, so loading
            // goes on and fipsMode keeps its previous value.
            if (policy == null) {
                try {
                    this.modifyFipsPolicy(new FipsPolicy());
                } catch (ManagerException mEx) {
                    systemLog.error(mEx.getMessage(), mEx);
                }
            } else {
                // An existing policy just sets the cached flag; no event is fired here, unlike in
                // modifyFipsPolicy.
                this.fipsMode = policy.isFipsMode();
            }
        }
    }

    @Override
    public final synchronized void onReset() {
        // nothing to do
    }

    @ManagedOperation
    public synchronized final FipsPolicy getFipsPolicy() {
        return (FipsPolicy) getObject(policyName, "FipsPolicy");
    }

    @ManagedOperation
    public synchronized final FipsPolicy[] getFipsPolicies() {
        return listObjects(policyName, false, new FipsPolicy[0]);
    }

    public synchronized final String[] getFipsPolicyNames() {
        return listNames(policyName, false);
    }

    @ManagedOperation
    public synchronized final void modifyFipsPolicy(FipsPolicy fipsPolicy) throws ManagerException {
        // Adds the policy if none is stored yet, otherwise replaces the stored one.
        if (getFipsPolicy() == null) {
            addObject(policyName, fipsPolicy);
        } else {
            modifyObjectQuietly(policyName, fipsPolicy);
        }
        // The finally block fires the MODIFY event even if reading the mode from fipsPolicy
        // throws.
        try {
            this.fipsMode = fipsPolicy.isFipsMode();
        } finally {
            DependencyManager.getInstance().fireEvent(fipsPolicy, ManagedObjectEventType.MODIFY);
        }
    }

}
