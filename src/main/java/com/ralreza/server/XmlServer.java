package com.ralreza.server;

import com.ralreza.license.LicenseException;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.license.LicenseType;
import com.ralreza.license.LicensingModel;
import com.ralreza.server.events.BootupListener;
import com.ralreza.server.events.BootupNotificationEvent;
import com.ralreza.server.events.ShutdownListener;
import com.ralreza.server.events.ShutdownNotificationEvent;
import com.ralreza.server.license.LicenseConfigManager;
import com.ralreza.server.license.LicenseServerConfig;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.logging.LogType;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.repository.BackupManager;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.util.BeanIntrospector;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.PscMonitorThread;
import com.ralreza.util.Stage;
import com.ralreza.util.JavaSecurityConfig;
import com.ralreza.util.ClassScanner;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.CommandLineParser;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.TimedRunnable;
import com.ralreza.util.Version;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.AddressValidator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The server
 */
public final class XmlServer {

    public static final String SHUTDOWN_STATUS_KEY = "shutdown status";

    /**
     * Shutdown marker
     */
    public static final String SHUTDOWN_VALUE = "shutdown";

    /**
     * Shutdown in progress marker
     */
    public static final String SHUTTING_DOWN_VALUE = "shutting down";

    /**
     * The shutdown timeout config key
     */
    public static final String TIMEOUT_KEY = "timeout";

    /**
     * The log to console config key
     */
    public static final String LOG_TO_CONSOLE_KEY = "logToConsole";

    /**
     * The log level config key
     */
    public static final String LOG_LEVEL_KEY = "logLevel";

    /**
     * The log to file config key
     */
    public static final String LOG_TO_FILE_KEY = "logToFile";

    /**
     * The port config key
     */
    public static final String PORT_KEY = "port";

    /**
     * The GDM port config key
     */
    public static final String GDM_PORT_KEY = "gdmPort";

    /**
     * The FSX file to load on startup config key
     */
    public static final String LOAD_FSX_KEY = "loadFsx";

    /**
     * The license config key
     */
    public static final String LICENSE_KEY = "license";

    /**
     * The FSX password config key
     */
    public static final String FSX_PASSWORD_KEY = "fsxPassword";

    /**
     * The usage key
     */
    public static final String USAGE_KEY = "usage";

    /**
     * The test mode key
     */
    public static final String TEST_MODE_KEY = "testMode";

    /**
     * Bootup completed marker
     */
    public static final String BOOTUP_COMPLETED_VALUE = "bootup completed";

    /**
     * Set by the testMode flag in the constructor or by setTestMode. It is static, so it is shared
     * across instances.
     */
    private static boolean testModeEnabled = false;

    /**
     * The name of the config directory
     */
    public static final String CONFIG_DIR_NAME = "config";

    /**
     * The subdirectory for security information
     */
    public static final String SECURITY_DIR_NAME = "security";

    /**
     * The subdirectory for ssh related keys and files
     */
    public static final String SSH_DIR_NAME = "ssh";

    /**
     * The ftppgp subdirectory
     */
    public static final String FTPPGP_DIR_NAME = "ftppgp";

    /**
     * The name of the library directory
     */
    public static final String LIB_DIR_NAME = "lib";

    public static final String REPOSITORY_DIR_NAME = "repository";

    static {
        // Runs at class load, before any instance exists: the security configuration is
        // initialized first, then the crypto manager is created.
        JavaSecurityConfig.initialize();
        CryptoManager.getInstance();
    }

    /**
     * The list of default directories
     */
    public static final String DEFAULT_DIRECTORIES = "archive," + SECURITY_DIR_NAME + "," + FTPPGP_DIR_NAME + ",";

    public static final String VERSION_PROPERTY = "com.ralreza.version";

    private static final String CLI_MANAGER_CLASS = "com.ralreza.server.cli.CliManager";

    private static final int SHUTDOWN_WAIT_MS = 5000;

    // =================================================================================
    // static members
    // =================================================================================
    /**
     * The instance of the server
     */
    private static XmlServer instance;

    /**
     * All the providers registered with the server
     */
    private static final List<Stage> providers = new ArrayList<Stage>();

    /**
     * The base directory of the server
     */
    private static String baseDirectory = "";

    /**
     * The configuration given to the XmlServer
     */
    private final Map<String, String> config;

    /**
     * True if we have entered shutdown phase.
     */
    private boolean shuttingDown;

    /**
     * The server's current level.
     */
    private int level = 0;

    /**
     * Thread that monitors server state level.
     */
    private PscMonitorThread levelChanger;

    /**
     * The timeout period. -1 signifies no timeout.
     */
    private long timeoutMs = -1;

    /**
     * The system logger
     */
    static final TypedLogger logger;

    private static final long defaultTimeoutMs = TimeUnit.MINUTES.toMillis(2);

    private static final Set<BootupListener> bootupListeners;
    private static final Set<ShutdownListener> shutdownListeners;
    private static boolean bootupCompleted;
    private static volatile boolean shutdownCompleted;
    private final boolean initialized;
    private boolean usingLastGoodConfig;

    // Map of memory usage for each stage
    private final Map<String, Long> memoryUsage = new LinkedHashMap<>();


    static {
        // Static blocks run in textual order, so logger is set here before any constructor or
        // static method uses it.
        LoggingManager loggerFactory = LoggingManager.getInstance();
        logger = loggerFactory.getSystemLogger();

        // DO NOT CHANGE THIS!  Add event handler to the bottom not the top
        TimerEventManager.getInstance().addListener(loggerFactory);

        bootupListeners = new HashSet<BootupListener>();
        shutdownListeners = new HashSet<ShutdownListener>();
    }

    /**
     * @param configFile the base directory of the server
     * @param cliParser  the command-line parser
     * @throws IOException        on i/o error
     * @throws XmlServerException if a server error occurs
     */
    private XmlServer(final String configFile, final CommandLineParser cliParser)
            throws IOException, XmlServerException {
        super();
        config = cliParser.getOptions();

        // Removes one trailing separator, e.g. "/opt/srv/" becomes "/opt/srv", so paths built by
        // appending a separator do not double it.
        if (configFile.endsWith(File.separator)) {
            baseDirectory = configFile.substring(0, configFile.length() - File.separator.length());
        } else {
            baseDirectory = configFile;
        }

        // Create all the subdirectories first thing
        createDirectories(XmlServer.getBaseDirectory());

        // ===========================================================================================
        // overriding log settings should go first to insure all log messages
        // are recorded
        // ===========================================================================================

        String timeoutStr = config.get(TIMEOUT_KEY);
        // A value that is not a whole number throws NumberFormatException out of the constructor.
        // -1, the default, means awaitShutdown waits without limit.
        if (timeoutStr != null) {
            timeoutMs = Long.parseLong(timeoutStr);
        }

        LoggingManager loggingManager = com.ralreza.server.logging.LoggingManager.getInstance();

        String logLevel = config.get(LOG_LEVEL_KEY);
        // CONFIG is the default, and an unrecognized level is logged with CONFIG kept. The name is
        // upper-cased first, so "fine" is accepted.
        Level level = Level.CONFIG;
        if (logLevel != null) {
            try {
                level = Level.parse(logLevel.toUpperCase());
            } catch (IllegalArgumentException ex) {
                logger.warning("XS_ERROR_READING_LOG_LEVEL", logLevel);
            }
        }

        loggingManager.setLogLevel(level);

        // should we log to the console
        if (Boolean.parseBoolean(config.get(LOG_TO_CONSOLE_KEY))) {
            loggingManager.installConsoleHandler();
        }

        // should we log to the a file
        if (Boolean.parseBoolean(config.get(LOG_TO_FILE_KEY))) {
            // Reopen log handles in case base directory changed
            loggingManager.reopenLogs(baseDirectory);
        }

        // ===========================================================================================
        // Now that log settings are overridden, log some basic startup info
        // ===========================================================================================

        logStartupInfo();
        logSystemPropertiesIfDebug();

        // ===========================================================================================
        // Test mode enabled?
        // ===========================================================================================

        if (cliParser.getFlags().contains(TEST_MODE_KEY)) {
            logger.info("XS_INFO_TEST_MODE");
            testModeEnabled = true;
        }

        // ===========================================================================================
        // Instantiate the Statistics object
        // ===========================================================================================
        Statistics.getInstance();

        // ===========================================================================================
        // Register listener for changes to the system's network interfaces.
        // ===========================================================================================
        registerNetworkListener();

        // ===========================================================================================
        // Initialize providers
        // ===========================================================================================

        initProviders();

        PreferencesWrapper preferences = new PreferencesWrapper(this);
        String shutdownStatus = preferences.getString(SHUTDOWN_STATUS_KEY, "");

        // Check for first run
        BackupManager backupManager = BackupManager.getInstance();
        // An empty status with no backup is a first run. Any status other than SHUTDOWN_VALUE,
        // including an empty one when a backup exists, counts as an unclean shutdown, and the last
        // good configuration is imported.
        if ("".equals(shutdownStatus) && !backupManager.hasBackup()) {
            logger.info("XS_INFO_FIRST_RUN");
        } else if (!shutdownStatus.equals(SHUTDOWN_VALUE)) {
            // notify the user that the server did not shut down properly
            logger.warning("XS_INFO_UNCLEAN_SHUTDOWN");
            logger.warning("XS_INFO_USING_LAST_GOOD_CONFIGURATION");
            usingLastGoodConfig = backupManager.importConfiguration();
            // Rebuilt after the import, as selectConfigStore also does, so the status written
            // later goes through a wrapper created after the import.
            preferences = new PreferencesWrapper(this);
        }

        // Always start system components at level 2
        changeLevel(2);

        // Raise to level 4 if the appliance may load, else fall back to level 2. The failover
        // check is asked at level 3, where the failover manager has loaded its stored policy.
        if (changeLevel(3) && canApplianceLoad() && changeLevel(4)) {
            // Level 2 is always reached first. Level 4 is tried only when the failover check
            // allows the appliance to load. If that check or the change to 3 or 4 fails, the
            // server drops back to level 2 and the command-line system policy is not applied.
            applySystemPolicy(config);
        } else {
            logger.warning("XS_CHANGE_LEVEL_FAILED");
            changeLevel(2);
        }

        // Set once the level changes are done, whether or not level 4 was reached.
        this.initialized = true;

        preferences = selectConfigStore(preferences, backupManager);

        try {
            // A failed validation falls back to the license option when it is present. Errors
            // while importing it are logged with the original validation failure, and startup
            // continues.
            LicenseManagerFactory.getLicenseManagerInstance().validate();
        } catch (LicenseException e) {
            if (config.containsKey(LICENSE_KEY)) {
                try {
                    importLicense(config.get(LICENSE_KEY));
                } catch (Throwable t) {
                    logger.warning("XS_LICENSE_CHECK_FAILED", e);
                }
            } else {
                logger.warning("XS_LICENSE_CHECK_FAILED", e);
            }
        }

        // Marks bootup as done. The status becomes SHUTDOWN_VALUE only after a completed shutdown,
        // so a crash from here on is treated as unclean at the next start.
        preferences.putString(SHUTDOWN_STATUS_KEY, BOOTUP_COMPLETED_VALUE);

        // ===========================================================================================
        // Load FSX databases
        // ===========================================================================================

        String loadFsxFile = config.get(LOAD_FSX_KEY);
        if (!StringUtils.isEmpty((CharSequence) loadFsxFile)) {
            String loadFsxPassword = config.get(FSX_PASSWORD_KEY);
            if (StringUtils.isEmpty((CharSequence) loadFsxPassword)) {
                // A missing or empty password falls back to a fixed default.
                loadFsxPassword = "<default-fsx-password>";
            }
            loadFsxFile(loadFsxFile, loadFsxPassword.toCharArray());
        }
    }

    /*
     * Configures floating licensing from the license option
     */
    private void importLicense(String licensePropertyString) {
        LicenseConfigManager licenseConfigManager = LicenseConfigManager.getInstance();
        LicenseServerConfig serverConfig = licenseConfigManager.getLicenseServerConfig();
        // The model is switched to floating before parsing. The config is saved only when it ends
        // up with license servers and applyLease accepts it.
        serverConfig.setLicensingModel(LicensingModel.FLOATING);

        applyLicenseParams(licensePropertyString, serverConfig);

        if (StringUtils.isEmpty((CharSequence) serverConfig.getLicenseServers())
                || !licenseConfigManager.applyLease(serverConfig, false)) {
            logger.warning("XS_LICENSE_IMPORT_FAIL");
        } else {
            try {
                licenseConfigManager.modifyLicenseServerConfig(serverConfig);
            } catch (ManagerException e) {
                logger.warning("XS_LICENSE_IMPORT_FAIL", e);
            }
        }
    }

    /**
     * Applies key=value items from the license option to the given config. An invalid value leaves
     * the matching setting untouched.
     */
    public static void applyLicenseParams(String licensePropertyString, LicenseServerConfig serverConfig) {
        // Items are split on semicolons when the string holds any, otherwise on commas. So the
        // commas inside a servers host list survive only when items are separated by semicolons.
        String separator = licensePropertyString.contains(";") ? ";" : ",";
        String[] licenseItems = licensePropertyString.split(separator);
        String server = null;
        // Default port for the license server entries. A servers item reads the port at the moment
        // it is parsed, so a port item only affects it when the port item comes earlier. A server
        // item uses the final port, whatever the order. E.g. "server=lic;port=8443" gives
        // "lic:8443", while "servers=lic;port=8443" gives "lic:443".
        int port = 443;
        for (String item : licenseItems) {
            // Each item is key=value. An item without "=" gets an empty value, and anything after
            // a second "=" is dropped. Unknown keys are ignored.
            String[] args = item.split("=");
            String key = args.length > 0 ? args[0] : "";
            String value = args.length > 1 ? args[1] : "";
            switch (key) {
                case "servers":
                    if (AddressValidator.isHostOrAddress(value)) {
                        serverConfig.setLicenseServers(value + ":" + port);
                    } else if (AddressValidator.isValidHostList(value)) {
                        serverConfig.setLicenseServers(value);
                    } else
                        reportInvalidParam(key, value);
                    break;
                case "server":
                    if (AddressValidator.isHostOrAddress(value)) {
                        server = value;
                    } else
                        reportInvalidParam(key, value);
                    break;
                case "dr_server":
                    if (AddressValidator.isHostOrAddress(value)) {
                        serverConfig.setDisasterRecoveryServer(value);
                    } else
                        reportInvalidParam(key, value);
                    break;
                case "port":
                    if (AddressValidator.isValidPortString(value)) {
                        port = Integer.parseInt(value);
                    } else
                        reportInvalidParam(key, value);
                    break;
                case "dr_port":
                    if (AddressValidator.isValidPortString(value)) {
                        serverConfig.setDisasterRecoveryPort(Integer.parseInt(value));
                    } else
                        reportInvalidParam(key, value);
                    break;
                case "type":
                    try {
                        serverConfig.setLicenseType(LicenseType.valueOf(value.toUpperCase()));
                    } catch (IllegalArgumentException ex) {
                        reportInvalidParam(key, value);
                    }
                    break;
                case "auto":
                    serverConfig.setAutoRelease(Boolean.parseBoolean(value));
                    break;
                case "time":
                    int time;
                    // Lease time must be a whole number from 1 to 1440. Non-numeric text maps to
                    // -1, so it is reported like any out-of-range value.
                    try { time = Integer.parseInt(value); } catch (NumberFormatException e) { time = -1; }
                    if (time < 1 || time > 1440)
                        reportInvalidParam(key, value);
                    else
                        serverConfig.setLeaseTime(time);
                    break;
                default:
                    break;
            }
        }

        // A valid server item overrides any servers item, because it is applied after the loop.
        if (server != null)
            serverConfig.setLicenseServers(server + ":" + port);
    }

    /**
     * Invalid items are printed to standard output and skipped, and parsing continues with the
     * next item.
     */
    static void reportInvalidParam(String key, String value) {
        System.out.println(String.format("Invalid %s param %s", key, value));
    }

    private void loadFsxFile(final String file, final char[] password) {
        File fsxFile = new File(file);
        String filePath = fsxFile.getAbsolutePath();
        if (fsxFile.exists()) {
            logger.info("XS_LOADING_FSX_FILE", filePath);
            ConfigurationManager configurationManager = ConfigurationManager.getInstance();
            try {
                configurationManager.importFile(fsxFile, password, true);
            } catch (Exception e) {
                logger.warning("XS_FAILED_TO_LOAD_FSX", e);
            }
        } else {
            logger.warning("XS_FSX_FILE_DOES_NOT_EXIST", filePath);
        }
    }

    /**
     * Asks the failover manager whether the appliance may load
     *
     * @return the failover manager's answer, or true if it cannot be asked
     */
    public boolean canApplianceLoad() {
        // Any exception, such as an absent class, a missing method or a null answer being unboxed,
        // leaves the default true.
        boolean canLoad = true;
        try {
            Stage failoverManager = SystemUtil.instantiateManager(
                    "com.ralreza.server.failover.FailoverManager");
            canLoad = (Boolean) failoverManager.getClass().getMethod("canApplianceLoad")
                    .invoke(failoverManager, (Object[]) null);
        } catch (Exception e) {
        }
        return canLoad;
    }

    /**
     * Chooses the correct preferences based on the current state of the server
     *
     * @param preferences   current preferences wrapper
     * @param backupManager a backup manager
     * @return the correct preferences wrapper
     */
    public PreferencesWrapper selectConfigStore(PreferencesWrapper preferences,
                                                BackupManager backupManager) {
        // Check if the configuration store should be restored from last good configuration
        AccessManager accessManager = AccessManager.getInstance();
        // Restores the last good configuration when access is ready, no super-user policies exist
        // and a backup is available. Callers must use the returned wrapper, which is a new one
        // after an import.
        if (accessManager.isFinished()
                && accessManager.getSuperUserPolicies().length == 0 && backupManager.hasBackup()) {
            logger.warning("XS_INFO_USING_LAST_GOOD_CONFIGURATION");
            usingLastGoodConfig = backupManager.importConfiguration();
            preferences = new PreferencesWrapper(this);
        }
        return preferences;
    }

    /**
     * Logs basic startup information like the version that is running.
     */
    private void logStartupInfo() {
        LicenseManager licenseManager = LicenseManagerFactory.getLicenseManagerInstance();

        // DO NOT CHANGE THIS!  Add event listeners at the bottom not the top
        TimerEventManager.getInstance().addListener(licenseManager);

        logger.info("XS_SERVER_STARTING");

        // Print version information
        Version version = Version.SYSTEM_VERSION;
        logger.info("XS_VERSION", version.getVersion());
        logger.info("XS_PRODUCT_LINE", licenseManager.getProductName());
        logger.info("XS_SERVER_STARTING_END");

        System.setProperty(VERSION_PROPERTY, version.getVersion());
    }

    /**
     * @return the current instance of the server.
     * @throws ServerNotInitializedException @see {@link ServerNotInitializedException}
     */
    public static synchronized XmlServer getInstance() throws ServerNotInitializedException {
        // Null until main assigns the instance after construction, and null again after shutdown.
        if (instance == null) {
            throw new ServerNotInitializedException(
                    ResourceBundleWrapper.LOGGING.getString("XS_SERVER_HAS_NOT_FINISHED_INITIALIZING"));
        }
        return instance;
    }

    /**
     * @return the base directory of the server
     */
    public static String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * @return the config directory for the server
     */
    public static String getConfigDirectory() {
        // E.g. base directory "/opt/srv" gives "/opt/srv/config/", with a trailing separator.
        return getBaseDirectory() + File.separator + CONFIG_DIR_NAME + File.separator;
    }

    /**
     * Sets the base directory for the server
     *
     * @param value the base directory
     */
    public static void setBaseDirectory(final String value) {
        baseDirectory = value;
    }

    /**
     * @return the configuration given to the server
     */
    public Map<String, String> getConfig() {
        return config;
    }

    /**
     * Prints the usage for xmlserver.jar
     */
    private static void printUsage() {
        Object[] parms = new Object[1];
        parms[0] = XmlServer.class.getName();
        System.out.println(ResourceBundleWrapper.LOGGING.getString("XS_USAGE", parms));
    }

    /**
     * Creates directories if they are missing
     *
     * @param directory the parent directory
     * @throws XmlServerException on error creating directories
     */
    private void createDirectories(final String directory) throws XmlServerException {
        File dirFile = new File(directory);

        if (!dirFile.exists()) {
            Object[] parms = new Object[1];
            parms[0] = dirFile.getPath();

            // The base directory is made with mkdir, so its parent must already exist.
            // Subdirectories use mkdirs.
            if (!dirFile.mkdir()) {
                throw new XmlServerException(ResourceBundleWrapper.LOGGING.getString("XS_ERROR_CREATE_DIR", parms));
            }
        }

        // Create the lib directory
        createDirectory(dirFile, LIB_DIR_NAME);

        // create the user config directory
        createDirectory(dirFile, CONFIG_DIR_NAME);

        // Make all the rest of the directories
        StringTokenizer token = new StringTokenizer(DEFAULT_DIRECTORIES, ",");
        // The trailing comma in DEFAULT_DIRECTORIES yields no empty name, since StringTokenizer
        // skips empty fields.
        while (token.hasMoreElements()) {
            String subDir = (String) token.nextElement();
            createDirectory(dirFile, subDir);
        }

        for (LogType logDirectory : LogType.values()) {
            createDirectory(dirFile, logDirectory.getDirectory());
        }

        // create the ssh key directory
        File keyParent = new File(dirFile.getPath() + File.separator + SECURITY_DIR_NAME);
        // ssh sits under security, which the loop above has already created.
        createDirectory(keyParent, SSH_DIR_NAME);
    }

    /**
     * Creates a sub-directory or system directory (like "lib","archive" and "security")
     *
     * @param parent           the parent directory
     * @param subDirectoryName the sub directory name
     * @throws XmlServerException on error creating directories
     */
    private void createDirectory(final File parent, final String subDirectoryName) throws XmlServerException {
        File subDir = new File(parent, subDirectoryName);

        if (!subDir.exists()) {
            Object[] parms = new Object[1];
            parms[0] = subDir.getPath();

            if (!subDir.mkdirs()) {
                throw new XmlServerException(ResourceBundleWrapper.LOGGING.getString("XS_ERROR_CREATE_DIR", parms));
            }
        }
    }

    private void initProviders()
            throws IOException {
        // The order here is the load order, which changeLevel uses to start providers forward and
        // stop them backward. A class that fails or yields null is logged and left out.
        List<ManifestEntry> manifests = ManifestEntry.loadAll();
        for (ManifestEntry manifest : manifests) {
            for (String pscName : manifest.getValues()) {
                try {
                    Stage provider = SystemUtil.instantiateManager(pscName);
                    if (provider != null) {
                        providers.add(provider);
                    }
                } catch (Exception ex) {
                    logger.warning("XS_ERROR_PSC_INIT", ClassScanner.simpleName(pscName), ex);
                }
            }
        }
    }

    /**
     * Static so main can stop providers when construction failed and no instance exists. Stops
     * them in reverse load order, over a copy of the list.
     */
    private static final void shutdownProviders() {
        // copy providers and reverse to shutdown
        // Stages in the reverse order they were started.
        ArrayList<Stage> shutdownList = new ArrayList<Stage>(providers);
        Collections.reverse(shutdownList);

        for (Stage provider : shutdownList) {
            // Skips providers whose isFinished is false, and the CLI manager, which shutdown runs
            // separately at the very end.
            if (provider != null && provider.isFinished() &&
                !provider.getClass().getName().equals(CLI_MANAGER_CLASS))
            {
                shutdownProvider(provider);
            }
        }
    }

    /**
     * Runs the provider's shutdown method in a thread
     *
     * @param provider the provider to shutdown
     * @return the equivalent of a runnable future
     */
    public static TimedRunnable<ShutdownTask> shutdownProvider(final Stage provider) {
        // The timeout check right after execute relies on execute returning only once the task
        // ended or its timeout passed. Callers then read the timer's status and its task.
        final String label = provider.getLabel();
        final ShutdownTask task = new ShutdownTask(provider, label);
        TimedRunnable<ShutdownTask> result = new TimedRunnable<>(provider.getTimeout(), task);
        result.execute();
        logTimeout(result, "XS_PSC_SHUTDOWN_TIMED_OUT", label);
        return result;
    }

    /**
     * Keeps the XmlServer running until a shutdown request has been made.
     */
    public void awaitShutdown() {
        // Must be called on the registered instance, because it waits on instance while holding
        // this object's monitor. The wait releases the monitor, so shutdown can enter and call
        // notifyAll.
        synchronized (this) {
            shuttingDown = false;
            // Make sure that a kill still shuts the server down.
            Runtime.getRuntime().addShutdownHook(new Thread("XmlServer Shutdown") {

                @Override
                public void run() {
                    try {
                        // The hook runs shutdown when the JVM terminates, e.g. on a kill, unless
                        // shutdown already started. Once shutdown has cleared instance,
                        // getInstance throws and the hook does nothing.
                        XmlServer server = getInstance();
                        if (!shuttingDown) {
                            server.shutdown();
                        }
                    } catch (ServerNotInitializedException e) {
                        // do nothing
                    }
                }
            });

            if (!shuttingDown) {
                try {
                    /*
                     * Wait until something notifies us, or until the timeout runs out and
                     * then go to the shutdown method.
                     */
                    if (timeoutMs == -1) {
                        instance.wait();
                    } else {
                        // With a timeout, shutdown runs once the wait ends, whether by notify or
                        // by the time running out.
                        instance.wait(timeoutMs);
                        instance.shutdown();
                    }
                } // end try
                catch (Throwable ex) {
                    logger.warning("XS_ERROR_START", ex);
                }
            }
        }
    }

    /**
     * Keeps the XmlServer running until the wait is up. Then shuts down.
     *
     * @param msToWait the time to wait
     */
    public void stopAfter(long msToWait) {
        synchronized (this) {
            try {
                this.wait(msToWait);
                shutdown();
            } catch (Throwable ex) {
                logger.warning("XS_ERROR_STOP", ex);
            } // end catch
        }
    }

    /**
     * Shuts down and cleans up the XmlServer.
     */
    public void shutdown() {
        synchronized (this) {
            try {
                // Only the first call does the work; later calls return at once.
                if (shuttingDown) {
                    return;
                }

                shuttingDown = true;
                // Wakes the thread blocked in awaitShutdown.
                instance.notifyAll();

                stopLevelChanger();
                notifyShutdownStarted();

                PreferencesWrapper preferences = new PreferencesWrapper(this);
                // Status is set to SHUTTING_DOWN_VALUE before providers stop and to SHUTDOWN_VALUE
                // only after they stop. A crash in between is therefore seen as unclean at the
                // next start.
                preferences.putString(SHUTDOWN_STATUS_KEY, SHUTTING_DOWN_VALUE);
                logger.info("XS_INFO_SHUTDOWN");

                shutdownProviders();

                // Mark the shutdown as clean
                preferences.putString(SHUTDOWN_STATUS_KEY, SHUTDOWN_VALUE);
                preferences.syncStore();
                logger.info("XS_INFO_SHUTDOWN_COMPLETE");

                // Remove the process id file if it exists
                File pidFile = new File("/var/run/forumd.pid");
                if (pidFile.exists()) {
                    pidFile.delete();
                }

                if (instance != null) {
                    notifyShutdownCompleted();
                    // After listeners are told shutdown completed, waits 5,000 ms on instance,
                    // releasing the monitor. It then runs the CLI manager stage that
                    // shutdownProviders skips, ignoring its errors.
                    instance.wait(SHUTDOWN_WAIT_MS);
                    try {
                        SystemUtil.instantiateManager(CLI_MANAGER_CLASS).execute();
                    } catch (Exception e) {
                    }
                    // From here getInstance throws, so the shutdown hook and ShutdownThread find
                    // no server.
                    instance = null;
                }
            } // end try
            catch (Throwable ex) {
                System.out.println(ResourceBundleWrapper.LOGGING.getString("XS_ERROR_STOP"));
            } finally {
                // Runs even when shutdown failed, so user preferences are flushed in every case.
                Preferences backup = Preferences.userRoot();
                try {
                    backup.flush();
                } catch (BackingStoreException e) {
                    logger.warning("XS_FAILED_TO_BACKUP_PREFERENCES", e);
                }
            }

        } // end synchronized
    }

    /**
     * Starts the server up
     *
     * @param args the command-line arguments
     */
    public static void main(String[] args) {
        try {
            CommandLineParser cliParser = new CommandLineParser(args);
            List<String> parameters = cliParser.getParameters();

            if (cliParser.getFlags().contains(USAGE_KEY)) {
                printUsage();
                System.exit(0);
            }

            // if we have arguments, use them other wise, use the default "xmlserver"
            String configFileName;
            if (parameters.isEmpty()) {
                // Without a parameter the base directory is "xmlserver", relative to the working
                // directory.
                configFileName = "xmlserver";
            } else {
                // the argument is the base directory
                configFileName = parameters.get(0);
            }

            // instance is assigned only after the constructor returns. Until then getInstance
            // fails, including in the network listener.
            instance = new XmlServer(configFileName, cliParser);

            instance.notifyBootup();

            if (instance.isUsingLastGoodConfig()) {
                BackupManager.getInstance().exportConfiguration();
            }

            logger.info("XS_INITIALIZATION");
            instance.printStartDate();

            // flush all loggers before we block
            LoggingManager.getInstance().flushAll();

            // move logs to log directory
            com.ralreza.server.logging.LogUtils.cleanXmlServerDir();

            instance.awaitShutdown();
        } // end try
        catch (Throwable ex) {
            // On any startup failure, providers are stopped as in a normal shutdown, and logs are
            // flushed.
            logger.warning("XS_ERROR_START", ex);
            ex.printStackTrace();
            shutdownProviders();
            logger.info("XS_INFO_SHUTDOWN_COMPLETE");
            LoggingManager.getInstance().flushAll();
        } // end catch
    }

    private void printStartDate() {
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat();
        // hh is the 12-hour clock, paired with a for AM/PM. The default locale and time zone are
        // used.
        String pattern = "EEE, d MMM yyyy hh:mm:ss a z";

        format.applyPattern(pattern);

        logger.info("XS_PRINT_DATE", format.format(now));
    }

    /**
     * Moves providers from the current server state to the requested level.
     *
     * @param newLevel  the target level for all running providers.
     * @return {@code true} if successful; else {@code false} to signal
     * a problem occurred.
     */
    public synchronized boolean changeLevel(final int newLevel) {
        boolean result = true;
        try {
            // Stops the monitor thread first. Only a completed change reaches startLevelChanger,
            // so an early return of false leaves the monitor stopped and level unchanged.
            stopLevelChanger();

            // =========================================================
            // Stop requested providers (reverse load order)
            // =========================================================
            for (int i = providers.size() - 1; i >= 0; i--) {

                // Walks providers from last to first, so later-loaded providers stop before those
                // loaded ahead of them. Only providers whose state is above the target and whose
                // isFinished is true are stopped. A timed-out or failed stop aborts the change
                // unless the provider's state is 3.
                final Stage provider = providers.get(i);
                final int providerLevel = provider.getState();

                if (providerLevel > newLevel && provider.isFinished()) {
                    TimedRunnable<ShutdownTask> shutdownTimer = shutdownProvider(provider);
                    final ShutdownTask shutdownProvider = shutdownTimer.getRunnable();
                    if (shouldStopProvider(shutdownTimer, provider, shutdownProvider)) {
                        return false; // shutdown failed
                    }
                }
            }

            // =========================================================
            // Re-init requested providers (in load order), each one
            // replaced by a fresh instance
            // =========================================================
            long freeMemory = gcAndGetFreeMemory();
            // Walks in load order. Each provider whose state is at or below the target and whose
            // isFinished is false is replaced in the list by a new instance of the same class
            // before its init, so the list never keeps the old object.
            for (int i = 0; i < providers.size(); i++) {
                Stage provider = providers.get(i);
                final int providerOldLevel = provider.getState();

                if (providerOldLevel <= newLevel && !provider.isFinished()) {
                    //Get a copy of the provider
                    provider = SystemUtil.instantiateManager(provider.getClass().getName());
                    providers.set(i, provider);

                    // Start the new provider at the new level.
                    final TimedRunnable<InitTask> initTimer = initProvider(provider);

                    String providerClass = provider.getLabel();
                    final InitTask initProvider = initTimer.getRunnable();
                    // Failure means a timeout, a Throwable from advance, or advance returning
                    // null. It aborts the change unless the provider was at state 3. A state-3
                    // provider that failed stays in the list as the new instance.
                    if (initTimer.isTimedOut()
                            || initProvider.hasError() || initProvider.getProvider() == null) {
                        // Did not successfully activate a new version of the provider
                        // =========================================================
                        // A failed activation aborts the level change,
                        // except for providers at level 3.
                        // =========================================================
                        if (providerOldLevel != 3) {
                            return false; // activation failed
                        }
                    } else {
                        // Memory charged to a provider is the drop in free memory across its init.
                        // E.g. free memory falling from 500,000,000 to 480,000,000 bytes records
                        // 20,000,000 bytes, converted to kilobytes. The new reading becomes the
                        // baseline for the next provider. A rise records nothing and removes any
                        // earlier entry.
                        long currentFreeMemory = gcAndGetFreeMemory();
                        recordMemoryUsage(providerClass,
                                BinaryDataUnit.BYTES.toKilobytes(freeMemory - currentFreeMemory));
                        freeMemory = currentFreeMemory;
                    }
                }
            }

            level = newLevel;
            startLevelChanger();
        } catch (final Exception ex) {
            logger.warning("XS_CHANGE_LEVEL_FAILED", ex);
            result = false;
        }

        return result;
    }

    /**
     * True only when the stop timed out or failed and the provider's state is not 3, so state-3
     * providers never block a level change.
     */
    private boolean shouldStopProvider(TimedRunnable<ShutdownTask> shutdownTimer, Stage provider, ShutdownTask shutdownProvider) {
        final int providerLevel = provider.getState();
        return (shutdownTimer.isTimedOut() || shutdownProvider.hasError())
                && providerLevel != 3;
    }

    /**
     * Invokes the specified provider's init method in a new thread.
     *
     * @param provider to initialize in separate thread (not time-critical).
     * @return a timer that will capture execution timeout and await completion.
     */
    private TimedRunnable<InitTask> initProvider(final Stage provider) {

        final String label = provider.getLabel();
        final InitTask initProvider = new InitTask(provider);
        final TimedRunnable<InitTask> initTimer =
                new TimedRunnable<>(provider.getTimeout(), initProvider);

        initTimer.execute();    // start init in a separate thread.
        logTimeout(initTimer, "XS_PSC_INIT_TIMED_OUT", label);
        return initTimer;       // return the execution wrapper
    }

    /**
     * Returns the current server state level.
     *
     * @return the current level of all running providers.
     */
    public synchronized int getLevel() {
        return level;
    }

    // -----------------------------------------------------------
    // Bootup event subsystem
    // -----------------------------------------------------------

    /**
     * Adds a listener to receive bootup notifications.
     *
     * @param listener to add (if not already present)
     */
    public static void addBootupListener(final BootupListener listener) {
        if (!bootupListeners.contains(listener)) {
            synchronized (bootupListeners) {
                bootupListeners.add(listener);
            }
        }
    }

    /**
     * Removes the specified listener.
     * <p>
     * <b>Note:</b> A notification batch already in progress may still deliver
     * the event to the listener.
     *
     * @param listener to remove
     */
    public static void removeBootupListener(final BootupListener listener) {
        synchronized (bootupListeners) {
            bootupListeners.remove(listener);
        }
    }

    private void notifyBootup() {
        BootupNotificationEvent event = new BootupNotificationEvent(this,
                BootupNotificationEvent.EventType.BOOTUP_COMPLETED);
        dispatchBootupEvent(event);
        // Set only after dispatch returns or times out, so isBootupCompleted is false while
        // listeners handle the event.
        bootupCompleted = true;
    }

    /**
     * Dispatches the specified notification batch to listeners.
     *
     * @param event to deliver to all listeners; existing listeners receive this
     *              event even if they are removed before the event is fired. I.e.
     *              A live copy is made into private storage and delivered downstream.
     */
    private void dispatchBootupEvent(final BootupNotificationEvent event) {
        // The listener copy is taken when the dispatcher runs, so listeners added until then still
        // receive the event. Listeners removed after the copy may still get it.
        final Runnable dispatcher = () -> {
            Set<BootupListener> liveEntries = null;

            // Create a copy of the current listener (atomic operation)
            synchronized (bootupListeners) {
                liveEntries = new HashSet<BootupListener>(bootupListeners);
            }
            // Fire event to all the listeners: one that fails (such as a manager that is not
            // loaded at level 2) does not keep it from the others, such as the failover manager
            liveEntries.forEach(listener -> {
                try {
                    listener.onBootup(event);
                } catch (RuntimeException e) {
                    logger.warning("XS_ERROR_START", e);
                }
            });
        };

        // Bootup listeners get 120,000 ms in total.
        TimedRunnable<?> timer = new TimedRunnable<Runnable>(defaultTimeoutMs, dispatcher);
        timer.execute();
        logTimeout(timer, "XS_NOTIFICATION_EVENT_TIMED_OUT", event.getType().name());
    }

    public static synchronized boolean isBootupCompleted() {
        return bootupCompleted;
    }

    public static boolean isShutdownCompleted() {
        return shutdownCompleted;
    }

    private boolean isUsingLastGoodConfig() {
        return usingLastGoodConfig;
    }

    public static void addShutdownListener(final ShutdownListener listener) {
        synchronized (shutdownListeners) {
            shutdownListeners.add(listener);
        }
    }

    public static void removeShutdownListener(final ShutdownListener listener) {
        synchronized (shutdownListeners) {
            shutdownListeners.remove(listener);
        }
    }

    private void notifyShutdownStarted() {
        dispatchShutdownEvent(new ShutdownNotificationEvent(this,
                ShutdownNotificationEvent.EventType.SHUTDOWN_STARTED));
    }

    private void notifyShutdownCompleted() {
        dispatchShutdownEvent(new ShutdownNotificationEvent(this,
                ShutdownNotificationEvent.EventType.SHUTDOWN_COMPLETED));
        // Set after the dispatch ends or times out. It is volatile, so other threads read it
        // without locking.
        shutdownCompleted = true;
    }

    /**
     * Dispatches the specified notification batch to listeners.
     *
     * @param event to deliver to all listeners; existing listeners receive this
     *              event even if they are removed before the event is fired. I.e.
     *              A live copy is made into private storage and delivered downstream.
     */
    private void dispatchShutdownEvent(final ShutdownNotificationEvent event) {
        final Set<ShutdownListener> liveClone;

        // Create a copy of the current listener (atomic operation)
        synchronized (shutdownListeners) {
            // Copied before dispatch, so listeners added later miss this event.
            liveClone = new HashSet<ShutdownListener>(shutdownListeners);
        }

        final Runnable dispatcher = () -> liveClone.forEach(listener -> listener.onShutdown(event));  // fire event to each listener

        // Wait for the listeners' combined timeouts, but at least the default time
        long timeout = liveClone.stream()
                .map(listener -> listener.getTimeout())
                .reduce(Long.valueOf(0L), Long::sum);

        // The timeout is the sum of listener timeouts, with 120,000 ms as a floor. E.g. 30,000 +
        // 50,000 + 60,000 gives 140,000 ms, while 20,000 + 40,000 gives 120,000 ms. A sum that
        // wraps negative also falls back to the floor.
        timeout = Math.max(defaultTimeoutMs, timeout);

        // run the listener broadcast in another thread
        TimedRunnable<?> timer = new TimedRunnable<Runnable>(timeout, dispatcher);
        timer.execute();
        logTimeout(timer, "XS_NOTIFICATION_EVENT_TIMED_OUT", event.getType().name());
    }

    private static void logTimeout(TimedRunnable<?> timer, String tag, String item) {
        if (timer.isTimedOut()) {
            logger.warning(tag, item, timer.createTimeoutException());
        }
    }

    /**
     * Logs all System properties when finer logging is enabled
     */
    public static final void logSystemPropertiesIfDebug() {
        if (logger.isFinerEnabled()) {
            logger.finer(buildSystemPropertiesReport());
        }
    }

    public static final String buildSystemPropertiesReport() {
        StringBuilder builder = new StringBuilder();
        builder.append("System Properties:\n");

        Set<Object> keys = System.getProperties().keySet();
        List<String> keyList = new ArrayList<String>(keys.size());
        for (Object key : keys) {
            if (key == null) {
                continue;
            }
            keyList.add(key.toString());
        }
        // Sorted by key for a stable order. Keys that are not strings are listed by their
        // toString.
        Collections.sort(keyList);

        Iterator<String> keyIter = keyList.iterator();
        while (keyIter.hasNext()) {
            String key = keyIter.next();
            // Values that are not strings print as null.
            String value = System.getProperty(key);

            // Build the output
            builder.append(key).append(" = ").append(value);

            // Separate all but the last line with newlines
            if (keyIter.hasNext()) {
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Stop level changing thread, if any currently running.
     */
    public synchronized void stopLevelChanger() {
        if (levelChanger != null && levelChanger.isAlive()) {
            levelChanger.shutdown();
        }
    }

    /**
     * Starts the level changing thread, needs to be called after a change of level.
     */
    public synchronized void startLevelChanger() {
        stopLevelChanger();
        // Needs level already updated. Any running monitor is stopped first, so only one runs at a
        // time.
        levelChanger = new PscMonitorThread(providers, level);
        levelChanger.start();
    }

    /**
     * Reboot the host machine.
     */
    public static void reboot() {
        shutdownOrReboot(true);
    }

    /**
     * Halt the host machine.
     */
    public static void shutdownServer() {
        shutdownOrReboot(false);
    }

    public static void shutdownOrReboot(boolean isReboot) {
        try {
            if (isReboot) {
                logger.info("XS_INFO_REBOOT_REQUESTED");
            } else {
                logger.info("XS_INFO_SHUTDOWN_REQUESTED");
            }
            com.ralreza.server.snmp.SnmpAgent snmpAgent = com.ralreza.server.snmp.SnmpAgent.getInstance();
            snmpAgent.sendLinkDownTrap();
        } finally {
            // Runs in finally, so the shutdown thread starts even if the SNMP trap throws. That
            // exception still propagates to the caller.
            Thread worker = new ShutdownThread(isReboot);
            worker.start();
        }
    }

    private static class ShutdownThread extends Thread {

        private final boolean reboot;

        public ShutdownThread(final boolean value) {
            super("XmlServer Shutdown Thread");
            // Non-daemon, so the JVM stays up until shutdown and any reboot or halt have run.
            setDaemon(false);
            reboot = value;
        }

        @Override
        public final void run() {
            try {
                getInstance().shutdown();
                try {
                    // The host is rebooted or halted only on an appliance, and only after server
                    // shutdown returned. An IOException from either is ignored.
                    if (SystemUtil.isAppliance()) {
                        if (reboot) {
                            LinuxUtils.reboot();
                        } else {
                            LinuxUtils.halt();
                        }
                    }
                } catch (IOException e) {
                    // ignore
                }
            } catch (ServerNotInitializedException ex) {
                logger.severe("XS_NO_SERVER_FOUND", ex);
            }
        }
    }

    /**
     * @return {@code true} once startup has brought up the providers.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Tells whether service is in test mode.
     *
     * @return {@code true} when in test mode, otherwise {@code false}
     */
    public static boolean isTestMode() {
        return testModeEnabled;
    }

    public static void setTestMode(boolean value) {
        testModeEnabled = value;
    }

    public void recordMemoryUsage(String stageLabel, long usedMemoryKb) {
        // Non-positive values remove the entry, so a stage whose init freed memory is not listed.
        if (usedMemoryKb > 0) {
            memoryUsage.put(stageLabel, usedMemoryKb);
        } else {
            memoryUsage.remove(stageLabel);
        }
    }

    public long gcAndGetFreeMemory() {
        // Requests a collection first, so earlier garbage weighs less in the free-memory reading.
        Runtime.getRuntime().gc();
        Statistics stats = Statistics.getInstance();
        return stats.getFreeVmMemory();
    }

    public Map<String, Long> getMemoryUsage() {
        long total = 0L;
        Map<String, Long> usage = new LinkedHashMap<>(this.memoryUsage);
        for (final String identifier : usage.keySet()) {
            long stageMem = usage.get(identifier);
            total += stageMem;
        }
        // Works on a copy, so the added "Total" never reaches the recorded map. A stage labeled
        // "Total" would be replaced by the sum.
        usage.put("Total", total);
        return usage;
    }

    private void applySystemPolicy(Map<String, String> config) {
        SystemManager systemManager = SystemManager.getInstance();
        SystemPolicy systemPolicy = systemManager.getSystemPolicy();
        // Ports from the command-line config are loaded for indices 0 and 2. The policy is written
        // back only when it then differs from the current one, and errors are logged, not thrown.
        SystemManager.loadPortFromSettings(systemPolicy, 0, config);
        SystemManager.loadPortFromSettings(systemPolicy, 2, config);

        Set<String> ignoreProperties = Collections.emptySet();
        if (!BeanIntrospector.isEqualBean(systemPolicy, systemManager.getSystemPolicy(), ignoreProperties)) {
            try {
                systemManager.modifySystemPolicy(systemPolicy);
            } catch (ValidationException | ManagerException e) {
                logger.warning(e.getMessage(), e);
            }
        }
    }

    /**
     * Registers a listener to monitor changes to the system's network interfaces and applies
     * changes to the system policy.
     */
    public void registerNetworkListener() {
        // The change runs in its own thread: the event comes from a provider's start, which holds
        // that provider while the level change waits for this server.
        NetworkInterfacePolicy.addNetworkChangeListener(event -> new Thread(() -> {
            if (canApplianceLoad()) {
                try {
                    XmlServer server = getInstance();
                    // Only a server held at level 2 is raised to 4 on a network change. Before
                    // main assigns the instance, getInstance throws, and that is ignored.
                    if (server.getLevel() == 2) {
                        // Change server system state level to reload system settings.
                        server.changeLevel(4);
                    }
                } catch (ServerNotInitializedException e) {
                    // ignore
                }
            }
        }, "XmlServer network change").start());
    }

    // =========================================================================
    // Private types
    // =========================================================================

    public static final class ShutdownTask implements Runnable {
        private final Stage stage;
        private final String label;
        private Exception error;

        private ShutdownTask(final Stage stage, final String label) {
            this.stage = stage;
            this.label = label;
        }

        @Override
        public void run() {
            try {
                logger.info("XS_INFO_PSC_SHUTDOWN", label);
                // Calling execute on the stage performs its shutdown. Any exception is kept so
                // hasError reports it.
                stage.execute();
                logger.info("XS_INFO_PSC_SHUTDOWN_SUCCEEDED", label);
            } catch (Exception ex) {
                error = ex;
                logger.warning("XS_ERROR_PSC_SHUTDOWN", label, ex);
            }
        }

        public boolean hasError() {
            return error != null;
        }
    }

    private static class InitTask implements Runnable {
        private final Stage stage;
        private Stage provider;
        private Throwable error;

        public InitTask(Stage stage) {
            this.stage = stage;
        }

        public boolean hasError() {
            return error != null;
        }

        @Override
        public void run() {
            String msgKey;
            String label = stage.getLabel();
            try {
                // advance returns the provider to use. A null result is logged as an init error
                // and counts as a failure in changeLevel, as does any Throwable.
                provider = stage.advance();
                msgKey = (provider == null) ? "XS_ERROR_PSC_INIT" : "XS_INFO_PSC_INIT";
                logger.info(msgKey, label);
            } catch (Throwable ex) {
                error = ex;
                logger.severe("XS_ERROR_PSC_INIT", label, ex);
            }
        }

        public Stage getProvider() {
            return provider;
        }
    }
}
