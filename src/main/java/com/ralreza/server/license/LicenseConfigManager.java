package com.ralreza.server.license;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.license.License;
import com.ralreza.license.LicenseEvent;
import com.ralreza.license.LicenseException;
import com.ralreza.license.LicenseImportEvent;
import com.ralreza.license.LicenseLease;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.events.BootupListener;
import com.ralreza.server.events.BootupNotificationEvent;
import com.ralreza.server.events.ShutdownNotificationEvent;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.util.Stage;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Controls the set of defined {@link LicenseServerConfig}s and also acts as the LicenseChange listener for PSC
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = LicenseServerConfig.class)
public class LicenseConfigManager extends ManagerBase implements LicenseEvent, BootupListener {
    /**
     * The directory name for license server configs
     */
    public static final String LICENSE_CONFIG_NAME = "LicenseServerConfig";

    /**
     * The number of minutes of leased time remaining before we should attemt a license server renewal.
     */
    public static final int RENEWAL_THRESHOLD_MINUTES = 5;

    /**
     * Cached lease. It is cleared when a license is imported, so the next fetchLease queries the
     * server again.
     */
    private LicenseLease currentLease;
    private LicenseServerConfig currentConfig;

    /**
     * The name of the license objects that hold configuration for contacting the license server
     */
    private static final String[] configNameArray = new String[]{LICENSE_CONFIG_NAME};

    private static final String configName = LICENSE_CONFIG_NAME;
    /**
     * Set only by getInstance. LeaseReleaseListener reads it during shutdown.
     */
    private static LicenseConfigManager instance;
    /**
     * Set once shutdown starts, so isFinished stops contacting license servers.
     */
    private boolean shuttingDown;

    public LicenseConfigManager() {

        super("PSC_LICENSE_MANAGER_NAME", 4);
        // Registers for license import events and bootup while the object is still being
        // constructed.
        LicenseManagerFactory.getLicenseManagerInstance().addLicenseListener(this);
        XmlServer.addBootupListener(this);
    }

    @Override
    protected String[] getDirectoryNames() {
        return configNameArray.clone();
    }

    @Override
    protected void onDirectoryLoading(String directory) {

    }

    /**
     * Has a side effect: each call that reports finished also refreshes the license, which may
     * contact license servers.
     */
    @Override
    public boolean isFinished() {
        boolean result = super.isFinished();
        if (result && !shuttingDown) {
            refreshLicense();
        }
        return result;
    }

    /**
     * For floating licenses, the cached or fetched lease is checked or renewed. Without a lease, a
     * new one is requested from the primary servers. For other licenses, expiry is checked only
     * when the license has a type.
     */
    private void refreshLicense() {
        LicenseServerConfig config = getLicenseServerConfig();
        if (config.isFloatingLicense()) {
            LicenseLease lease = fetchLease(config);
            if (lease == null) {
                // hit the remote server first
                if (!applyLease(config, false)) {
                    LicenseManager manager = LicenseManagerFactory.getLicenseManagerInstance();
                    manager.isExpired();
                }
            } else {
                updateLease(config, lease);
            }
        } else {
            LicenseManager manager = LicenseManagerFactory.getLicenseManagerInstance();
            if (manager.getLicense().getLicenseType() != null) {
                manager.isExpired();
            }
        }
    }

    private void updateLease(LicenseServerConfig config, LicenseLease lease) {
        // When the lease is not DR, applyLease is skipped because of short-circuit evaluation.
        // When it is DR but the primary lease cannot be obtained, control falls through to the
        // else branch, which may call applyLease again.
        if (lease.isDRLicense()  && applyLease(config, false)) {
            try {
                // After switching back to a primary lease, the DR lease is returned. Any failure
                // to return it is ignored.
                LicenseServerClient.releaseLease(config, true);
            } catch (IOException | JSONException e) {
                // ignore
            }
        } else {
            LicenseManager manager = LicenseManagerFactory.getLicenseManagerInstance();
            // A lease that is expired or starts in the future is replaced by requesting a new one
            // from the primary servers.
            if (lease.isExpired() || new Date().before(lease.getLeaseStartTimeAsDate())) {
                manager.isExpired();
                // hit the remote server first
                applyLease(config, false);
            } else {
                // only attempt to renew the license if we are nearing expiration
                if (lease.getTimeRemaining() <= RENEWAL_THRESHOLD_MINUTES) {
                    License license = manager.getLicense();
                    try {
                        // currentLease is replaced only on success. On an IOException it keeps the
                        // old lease and a DR lease is requested. A JSONException is only logged.
                        currentLease = LicenseServerClient.renewLease(config, license.useDrServer());
                    } catch(IOException ex) {
                        systemLog.warning("LICENSE_SERVER_MANAGER_FAILED_TO_UPDATE_LEASE", ex);
                        applyLease(config, true);
                    } catch (JSONException ex) {
                        systemLog.warning("LICENSE_SERVER_MANAGER_FAILED_TO_UPDATE_LEASE", ex);
                    }
                }
            }
        }
    }

    /**
     * Fetch the current lease information from the license server
     * @param config config to use
     * @return lease or null
     */
    public LicenseLease fetchLease(LicenseServerConfig config) {
        // Queries the server only when no lease is cached. Errors are logged and the cached value,
        // possibly null, is returned.
        try {
            if (currentLease == null) {
                License license = LicenseManagerFactory.getLicenseManagerInstance().getLicense();
                // A license whose serial equals this constant, ignoring case, never queries the
                // server.
                if (!"0000000000".equalsIgnoreCase(license.getSerialNumber())){
                    currentLease = LicenseServerClient.getLease(config, license.useDrServer());
                }
            }
        } catch (IOException | JSONException ex) {
            systemLog.warning("LICENSE_SERVER_MANAGER_FAILED_TO_GET_LEASE_INFO", ex);
        }

        return currentLease;
    }

    /**
     * Returns true only when lease bytes were received and loaded. Missing bytes, request errors
     * and load failures all return false after logging.
     */
    public boolean applyLease(LicenseServerConfig config, boolean useDR) {
        try {
            LicenseManager manager = LicenseManagerFactory.getLicenseManagerInstance();
            LicenseLease lease = LicenseServerClient.acquireFloatingLease(config, useDR);
            byte[] bytes = lease.getBytes();
            if (bytes == null) {
                return false;
            }
            manager.loadLicense(bytes);
            return true;
        } catch (IOException | JSONException ex) {
            systemLog.warning("LICENSE_SERVER_MANAGER_FAILED_TO_LEASE_LICENSE", ex);
        } catch (LicenseException ex) {
            systemLog.warning("LICENSE_SERVER_MANAGER_FAILED_TO_APPLY_LEASED_LICENSE", ex);
        }
        return false;
    }

    @Override
    protected void onObjectsLoaded(String directory, ManagedObject [] loaded) {
        // Runs before updateLicenseServers, so a replaced array slot is the object that gets
        // updated.
        syncConfigs(loaded);
        updateLicenseServers(loaded);
    }

    private void updateLicenseServers(ManagedObject [] loaded) {
        for (ManagedObject object : loaded) {
            if(object instanceof LicenseServerConfig) {
                ((LicenseServerConfig) object).updateLicenseServer();
            }
        }
    }

    /**
     * Only the first loaded object is examined. The config held in memory wins: a missing config
     * is restored or created, and a differing loaded config is swapped out and marked for saving.
     */
    private void syncConfigs(ManagedObject[] loaded) {
        try {
            LicenseServerConfig targetConfig = null;
            if (loaded.length > 0) {
                targetConfig = (LicenseServerConfig) loaded[0];
                if (targetConfig.getReferenceName().equals(configName)) {
                    if (currentConfig == null) {
                        currentConfig = targetConfig;
                    }
                } else {
                    targetConfig = null;
                }
            }

            if (targetConfig == null) {
                if (currentConfig == null) {
                    createDefaultConfig();
                } else {
                    // add the current config back to the manager
                    addLicenseServerConfig(currentConfig);
                }
            } else {
                // currentConfig is non-null here, because it was taken from targetConfig above
                // when it was empty.
                if (!currentConfig.equals(targetConfig)) {
                    // replace with the current config
                    loaded[0] = currentConfig;
                    // persist the replacement
                    currentConfig.setMarkedToBeSaved(true);
                }
            }
        } catch (ManagerException e) {
            e.printStackTrace();
        }
    }

    private void createDefaultConfig() {
        LicenseServerConfig config = new LicenseServerConfig();
        try {
            config.setDisplayName(configName);
            config.setReferenceName(configName);
            config.setSystemDefault(true);

            // Also sets currentConfig through addLicenseServerConfig.
            addLicenseServerConfig(config);

            LicenseManager manager = LicenseManagerFactory.getLicenseManagerInstance();
            if (manager.getLicense().getLicenseType() != null) {
                manager.isExpired();
            }
        } catch (ValidationException | ManagerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onReset() {

    }

     @Override
    public Set<ConfigurationParameter<?>> getDependencies() {
        Set<ConfigurationParameter<?>> result = new LinkedHashSet<ConfigurationParameter<?>>();
        result.add(new ConfigurationParameter<>(LicenseServerConfig.class, new LicenseServerConfigLookup()));
        return result;
    }

    /**
     * Fetch the system default license config for the PSC license manager
     * @return license config
     */
    @ManagedOperation
    public LicenseServerConfig getLicenseServerConfig() {
        return getLicenseServerConfig(configName);
    }

    /**
     * Fetch the PSC license manager configuration with the provided referenceName
     * @param referenceName the license server config name
     * @return license config
     */
    @ManagedOperation
    public LicenseServerConfig getLicenseServerConfig(String referenceName) {
        return (LicenseServerConfig)getObject(configName, referenceName);
    }

    /**
     * Replace the PSC configuration for LicenseManager
     * @param config config to replace with
     * @throws ManagerException on error
     */
    @ManagedOperation
    public final void modifyLicenseServerConfig(LicenseServerConfig config) throws ManagerException {
        modifyObjectQuietly(configName, config);
        // currentConfig is updated only after the manager call succeeds. If the call throws, the
        // old value stays.
        currentConfig = config.clone();
    }

    /**
     * Add a new config to be used for the PSC licensing manager
     * @param config config to add
     * @throws ManagerException on error
     */
    @ManagedOperation
    public final void addLicenseServerConfig(LicenseServerConfig config) throws ManagerException {
        addObject(configName, config);
        currentConfig = config.clone();
    }

    /**
     * Remove the PSC license config with the provided name
     *
     * @param referenceName reference name of system config to remove
     * @throws ManagerException on error
     * @throws DependencyException if there are objects that depend on this config
     */
    @ManagedOperation
    public final void removeLicenseServerConfig(String referenceName) throws ManagerException, DependencyException {
        removeObject(configName, referenceName);
        // After removal, the next load without a matching config creates a default one.
        currentConfig = null;
    }

    /**
     * Lists all license server configs for the PSC license manager
     */
    @ManagedOperation
    protected final LicenseServerConfig [] getLicenseServerConfigs () {
        return listObjects(configName, false, new LicenseServerConfig[0]);
    }

    /**
     * Lists the names of all license server configs for the PSC license manager
     */
    @ManagedOperation
    public final String [] getLicenseServerConfigNames () {
        return listNames(configName, false);
    }

    // ---------------------------------------------------------------
    // static / common methods
    // ---------------------------------------------------------------

    /**
     * Listens to shutdown events so we can return the lease when Shutdown is called on us
     */
    public static class LeaseReleaseListener implements com.ralreza.server.events.ShutdownListener {
        @Override
        public void onShutdown(ShutdownNotificationEvent event) {
            if (event.getType() == ShutdownNotificationEvent.EventType.SHUTDOWN_STARTED) {
                // Set before any release work, so a concurrent isFinished no longer refreshes the
                // license.
                instance.shuttingDown = true;
                LicenseServerConfig config = instance.getLicenseServerConfig();
                if (config.isFloatingLicense()) {
                    if (config.isAutoRelease()) {
                        LicenseManager manager = LicenseManagerFactory.getLicenseManagerInstance();
                        try {
                            if (manager.isExpired()) {
                                LicenseServerClient.releaseLease(config, manager.getLicense().useDrServer());
                                systemLog.info("LICENSE_SERVER_LICENSE_RETURNED");
                            }
                        } catch (IOException | JSONException e) {
                            systemLog.warning("LICENSE_SERVER_MANAGER_DELETE_FAILED", e);
                        }
                    }
                }
            }
        }

        @Override
        public long getTimeout() {
            // Timeout of 10 seconds, which is 10000 ms.
            return TimeUnit.SECONDS.toMillis(10);
        }
    }

    /**
     * Fetch the singleton instance of this class
     * @return instance
     */
    @ManagedOperation
    public static final synchronized LicenseConfigManager getInstance() {
        // Synchronized, so the shutdown listener is registered once, together with the first
        // instance.
        if (instance == null) {
            instance = new LicenseConfigManager();
            XmlServer.addShutdownListener(new LeaseReleaseListener());
        }
        return instance;
    }

    @Override
    public synchronized void configurationImported(ImportEvent event) {
        // RELOAD reloads configs, FINISH re-evaluates the license, and other stages are ignored.
        switch (event.getImportStage()){
            case RELOAD:
                super.configurationImported(event);
                break;
            case FINISH:
                refreshLicense();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLicenseImported(LicenseImportEvent e) {
        // Forces the next fetchLease to ask the server instead of using the cached lease.
        currentLease = null;
    }

    @Override
    public synchronized Stage advance() throws Exception {
        // Registers as a finish listener before delegating to the base stage handling.
        ConfigurationManager.getInstance().addFinishListener(this);
        return super.advance();
    }

    @Override
    public void onBootup(BootupNotificationEvent event) {
        refreshLicense();
    }
}
