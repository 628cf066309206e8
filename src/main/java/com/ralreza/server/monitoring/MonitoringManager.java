/*
 * Collects, keeps and serves gateway performance statistics in two modes, chosen by isLicensed.
 * When isLicensed returns true, records are archived and reports are read through statement
 * requests against the data source named by the performance monitoring config. Otherwise the class
 * keeps a 1440-slot per-minute ring, a 600-slot per-second ring and per-policy hourly latency
 * buckets in memory, and builds reports from those. Per-node monitors sit in a map keyed by node
 * id under a permit lock, and dispatchState feeds them request and response events. Timers drive
 * hourly, per-minute and per-second tasks. Config load, import, bootup, network change and license
 * events start and stop the /perf context on the AdminListener listener.
 */
package com.ralreza.server.monitoring;

import com.ralreza.license.License;
import com.ralreza.license.LicenseEvent;
import com.ralreza.license.LicenseImportEvent;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabaseType;
import com.ralreza.server.database.StatementRequest;
import com.ralreza.server.events.BootupListener;
import com.ralreza.server.events.BootupNotificationEvent;
import com.ralreza.server.events.NetworkChangeEvent;
import com.ralreza.server.events.NetworkChangeListener;
import com.ralreza.server.gateway.VirtualDirectory;
import com.ralreza.server.gateway.VirtualDirectoryImpl;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.jmxremote.JmxRemoteManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextConflictException;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.logging.FSLogRecord;
import com.ralreza.server.logging.LogFileName;
import com.ralreza.server.logging.LogRecordBean;
import com.ralreza.server.logging.LogType;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.monitoring.ga.GAPolicy;
import com.ralreza.server.monitoring.ga.GAPolicyRepository;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.restapi.jaxrs.Display;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.DateHelper;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.Pair;
import com.ralreza.util.ReentrantPermitLock;
import com.ralreza.util.Stage;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * Lazily created singleton. The private constructor starts a sender thread, fills both rings,
 * subscribes to network changes and bootup, and schedules the hourly task, so getInstance is the
 * only way these side effects happen.
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = {MonitoringConfig.class, GAPolicy.class})
public final class MonitoringManager extends ManagerBase implements LicenseEvent, NetworkChangeListener, BootupListener {

    public static final int DEFAULT_PRIORITY = 1;
    // 1440 slots, one per minute of a day. Dividing by DEFAULT_PRIORITY (1) leaves the value
    // unchanged; a value of 2 there would give 720 slots.
    public static final int MINUTES_PER_DAY = (int)TimeUnit.DAYS.toMinutes(1) / DEFAULT_PRIORITY;
    // 600 slots, one per second over ten minutes, sized the same way as the minute ring.
    public static final int SECONDS_PER_WINDOW = (int)TimeUnit.MINUTES.toSeconds(10) / DEFAULT_PRIORITY;

    // Each SELECT/INSERT pair is used by lookupId. The select reads the id of an existing name;
    // when it yields 0, the insert adds the row and the select runs again to read the new id.
    public static final String GATEWAY_SELECT_SQL = "SELECT id FROM Gateways WHERE name = ?";
    public static final String GATEWAY_INSERT_SQL = "INSERT INTO Gateways (name) VALUES (?)";

    public static final String SRC_IP_SELECT_SQL = "SELECT id FROM SrcIPs WHERE IP = ?";
    public static final String SRC_IP_INSERT_SQL = "INSERT INTO SrcIPs (IP) VALUES (?)";

    public static final String DST_IP_SELECT_SQL = "SELECT id FROM DstIPs WHERE IP = ?";
    public static final String DST_IP_INSERT_SQL = "INSERT INTO DstIPs (IP) VALUES (?)";

    public static final String VIRTUAL_DIR_SELECT_SQL = "SELECT id FROM VirtualDirs WHERE URI = ?";
    public static final String VIRTUAL_DIR_INSERT_SQL = "INSERT INTO VirtualDirs (URI) VALUES (?)";

    public static final String VIRTUAL_HOST_SELECT_SQL = "SELECT id FROM VirtualHosts WHERE name = ?";
    public static final String VIRTUAL_HOST_INSERT_SQL = "INSERT INTO VirtualHosts (name) VALUES (?)";

    public static final String POLICY_SELECT_SQL = "SELECT id FROM Policies WHERE name = ?";
    public static final String POLICY_INSERT_SQL = "INSERT INTO Policies (name) VALUES (?)";

    public static final String OPERATION_SELECT_SQL = "SELECT id FROM Operations WHERE name = ?";
    public static final String OPERATION_INSERT_SQL = "INSERT INTO Operations (name) VALUES (?)";

    public static final String PROTOCOL_SELECT_SQL = "SELECT id FROM Protocols WHERE name = ?";
    public static final String PROTOCOL_INSERT_SQL = "INSERT INTO Protocols (name) VALUES (?)";

    public static final String METHOD_SELECT_SQL = "SELECT id FROM Methods WHERE name = ?";
    public static final String METHOD_INSERT_SQL = "INSERT INTO Methods (name) VALUES (?)";

    public static final String USER_SELECT_SQL = "SELECT id FROM Users WHERE name = ?";
    public static final String USER_INSERT_SQL = "INSERT INTO Users (name) VALUES (?)";

    // Older reference name that migrateDefaultConfig moves to PERFORMANCE_CONFIG_NAME. After
    // migration, most lookups here use the performance name; onObjectsLoaded still tries this one
    // first.
    public static final String DEFAULT_CONFIG_REF = "DefaultMonitorConfig";
    public static final String PERFORMANCE_CONFIG_NAME = "Performance Monitoring";

    // The engine name and virtual path go into the context built by createPerfDirectory, and
    // submitStats posts to the same path.
    public static final String MONITORING_ENGINE_NAME = "monitoringEngine";
    public static final String PERF_PATH = "/perf";
    public static final String PERF_DIRECTORY_DISPLAY_NAME =
            "Performance Monitoring Virtual Directory";

    private static final String CONFIG_COLLECTION_NAME = "MonitoringConfigs";
    public static final String GA_POLICY_COLLECTION_NAME = "GoogleAnalyticsPolicies";
    // Collections the base manager loads. getDirectoryNames returns a clone, so callers cannot
    // change this array.
    private static final String[] COLLECTION_NAMES = new String[] {
        CONFIG_COLLECTION_NAME,
        GA_POLICY_COLLECTION_NAME,
    };

    private static final int MAX_BUFFER_SIZE = 100;

    private static MonitoringManager instance;

    // Product name from the last imported license, compared in onLicenseImported to detect a
    // product change. It starts null, so the first import counts as a change unless its product
    // name is also null.
    private static String licensedProductName;

    // Guards monitorsByNodeId. Lookups use acquire/release; additions, removals, clearing and stat
    // resets use lockExclusive/unlockExclusive.
    private final ReentrantPermitLock monitorsLock = new ReentrantPermitLock();

    // A TreeMap, so refreshMonitors walks the monitors in ascending node id order.
    private final Map<Integer, AbstractNodeStats> monitorsByNodeId =
            new TreeMap<>();

    // Daemon timer shared by the hourly StatisticsTask and the StatsTimerTask instances.
    // secondTask and minuteTask are null while their task is not scheduled, and that null check is
    // what prevents double scheduling.
    private final Timer timer;
    private TimerTask secondTask;
    private TimerTask minuteTask;

    // Handler that updateLogListener registers with LoggingManager while unlicensed, enabled and
    // forwarding to the central console; null in every other state.
    private Handler statsHandler;

    // Records handed to the StatsSenderThread started in the constructor. Each queued record has
    // reserved 1 KB in the monitoring memory account, and onReset releases that amount for every
    // record it drops.
    private final BlockingQueue<StatsRecord> pendingQueue;

    // Ring buffers of samples. minuteIndex and secondIndex point at the slot being filled, and
    // each advance resets the next slot so it starts empty.
    private final List<MonitoringSample> minuteBuckets;
    private final List<MonitoringSample> secondBuckets;

    private int secondIndex;
    private int minuteIndex;
    // Hour of day, 0 to 23, selecting the hourly bucket that recordTraffic writes; set only by
    // rollHour.
    private int hourOfDay;
    // Time of the last getSecondBuckets call. Once this is more than a minute old, recordSample
    // stops the per-second task.
    private long lastAccessTime;

    // Filled lazily by getConfig. onReset clears it, so the next getConfig reads the stored
    // performance config again.
    private MonitoringConfig cachedConfig;

    // Name-to-id caches for the lookup tables. Each is seeded with the empty name mapped to 0, and
    // lookupId synchronises on the map itself. onReset empties them, seed included, but lookupId
    // returns 0 for empty names before consulting the map, so that loss changes nothing.
    private final Map<String, Integer> gatewayIds = newEmptyCounter();
    private final Map<String, Integer> srcIpIds = newEmptyCounter();
    private final Map<String, Integer> dstIpIds = newEmptyCounter();
    private final Map<String, Integer> virtualDirIds = newEmptyCounter();
    private final Map<String, Integer> virtualHostIds = newEmptyCounter();
    private final Map<String, Integer> policyIds = newEmptyCounter();
    private final Map<String, Integer> operationIds = newEmptyCounter();
    private final Map<String, Integer> protocolIds = newEmptyCounter();
    private final Map<String, Integer> methodIds = newEmptyCounter();
    private final Map<String, Integer> userIds = newEmptyCounter();

    // In-memory per-policy statistics keyed by the record's policy name, used for unlicensed
    // reports. recordTraffic adds entries, rollHour resets one hourly bucket per entry, and
    // purgeStats and onReset clear the whole map.
    private final Map<String, PolicyStats> policyStats = new HashMap<>();

    private MonitoringManager() {
        // Order of setup: the sender thread starts first, then both rings are filled, so every
        // slot holds a sample before any index is read.
        super("PSC_MONITORING_MANAGER", 3);

        this.pendingQueue = new LinkedBlockingQueue<>();
        (new StatsSenderThread(this.pendingQueue)).start();

        this.minuteBuckets = new ArrayList<>(MINUTES_PER_DAY);
        this.minuteIndex = 0;
        for (int x = 0; x < MINUTES_PER_DAY; x++) {
            this.minuteBuckets.add(new MonitoringSample());
        }
        this.secondBuckets = new ArrayList<>(SECONDS_PER_WINDOW);
        // Filled under the lock on secondBuckets, the same monitor that currentSecondBucket and
        // advanceSecondIndex use.
        synchronized (this.secondBuckets) {
            this.secondIndex = 0;
            for (int x = 0; x < SECONDS_PER_WINDOW; x++) {
                this.secondBuckets.add(new MonitoringSample());
            }
        }

        NetworkInterfacePolicy.addNetworkChangeListener(this);

        // No policy stats exist yet, so rollHour only sets hourOfDay from the clock before any
        // traffic is recorded. The hourly task first runs at the start of the next hour and then
        // every hour.
        rollHour();
        timer = new Timer("Monitoring Manager", true);
        Date startTime = DateHelper.nextHour();
        timer.scheduleAtFixedRate(new StatisticsTask(), startTime, TimeUnit.HOURS.toMillis(1));
        XmlServer.addBootupListener(this);
    }

    @ManagedOperation
    public static synchronized MonitoringManager getInstance() {
        if (instance == null) {
            instance = new MonitoringManager();
            LicenseManagerFactory.getLicenseManagerInstance()
                    .addLicenseListener(instance);
        }
        return instance;
    }

    // Stats come from getOperationStats and error counts from getOperationErrorCounts over the
    // display range. When an operation has a count, its error percentage is recomputed as count /
    // requests * 100; for example, 3 errors in 120 requests gives 2.5. Otherwise the stored
    // percentage is kept. Either value is then rounded with the shared format. In unlicensed mode
    // the error map is always empty, so stored values are kept.
    public List<Operation> listOperations(Display display, int gatewayId, String policyId)
            throws ProcessException {
        DecimalFormat format = MonitoringInfo.getDecimalFormat();
        List<Operation> list = new ArrayList<>();
        long[] range = display.getStartEnd();
        long startTime = range[0];
        long endTime = range[1];
        Map<String, Operation> map =
                getOperationStats(startTime, endTime, gatewayId, policyId);
        Map<String, Integer> errors =
                getOperationErrorCounts(startTime, endTime, gatewayId, policyId);
        for (Operation op : map.values()) {
            long requests = op.getRequests();
            double errorPct;
            if (errors.containsKey(op.getName())) {
                int count = errors.get(op.getName());
                errorPct = (count / (double)requests) * 100;
            } else {
                errorPct = op.getErrorPct();
            }
            op.setErrorPct(MonitoringInfo.round(format, errorPct));
            list.add(op);
        }
        return list;
    }

    // Works like listOperations for policies, except that policies whose project node is marked
    // excluded are left out of the result.
    public List<Policy> listPolicies(int gatewayId, Display display)
            throws ProcessException {
        DecimalFormat format = MonitoringInfo.getDecimalFormat();
        long[] range = display.getStartEnd();
        long startTime = range[0];
        long endTime = range[1];
        List<Policy> list = new ArrayList<>();
        Map<String, Policy> map =
                getPolicyStats(startTime, endTime, gatewayId);
        Map<String, Integer> errors =
                getPolicyErrorCounts(startTime, endTime, gatewayId);
        Collection<Policy> policies = map.values();
        NamespaceManager names = NamespaceManager.getInstance();
        // Loaded once, so the exclusion check for each policy scans the same list instead of
        // asking the namespace again.
        List<FSProjectNode> projectNodes = names.getAllProjectNodes();

        for (Policy policy : policies) {
            if (isPolicyExcluded(policy.getName(), projectNodes) == true) {
                continue;
            } else {
                long requests = policy.getRequests();
                double errorPct;
                if (errors.containsKey(policy.getName())) {
                    int count = errors.get(policy.getName());
                    errorPct = (count / (double)requests) * 100;
                } else {
                    errorPct = policy.getErrorPct();
                }
                policy.setErrorPct(MonitoringInfo.round(format, errorPct));
                list.add(policy);
            }
        }
        return list;
    }

    // Matches by display name, and the first project node with that name decides. A name with no
    // matching node, or matching only nodes whose display name is null, counts as not excluded.
    public static boolean isPolicyExcluded(String policyName,
            List<FSProjectNode> listOfPolicy) {
        for (FSProjectNode projectdata : listOfPolicy) {
            String name = projectdata.getDisplayName();
            if (name != null) {
                if (name.equals(policyName)) {
                    return projectdata.isExcluded();
                }
            }
        }
        return false;
    }

    // Removes every monitor under the exclusive lock. No JmxRemoteManager unregister call is made
    // here, whereas stopMonitoring makes one per node.
    public void clearMonitors() {
        this.monitorsLock.lockExclusive();
        try {
            this.monitorsByNodeId.clear();
        } finally {
            this.monitorsLock.unlockExclusive();
        }
    }

    // Keeps the monitors registered and only clears their counters. The exclusive lock holds back
    // lookups while the map is walked.
    public void refreshMonitors() {
        this.monitorsLock.lockExclusive();
        try {
            Collection<AbstractNodeStats> monitors = this.monitorsByNodeId.values();
            for (AbstractNodeStats monitor : monitors) {
                monitor.clearStats();
            }
        } finally {
            this.monitorsLock.unlockExclusive();
        }
    }

    // A request start is counted through recordRequest, and processEnded counts the end through
    // recordResponse.
    public void processStarted(ProcessState state) {
        dispatchState(state, false);
    }

    public void processEnded(ProcessState state) {
        dispatchState(state, true);
    }

    // Picks the operation node when the state has one and the virtual directory node otherwise, so
    // a state carrying both is counted only against its operation. The lock covers only the map
    // lookup; recording runs outside it. A state with neither node, or a node without a monitor,
    // is ignored.
    private void dispatchState(ProcessState state, boolean finished) {
        Node opNode = state.getOperationNode();
        Integer nodeId = null;
        if (opNode == null) {
            opNode = state.getVirtualDirectoryNode();
            if (opNode != null) {
                nodeId = opNode.getId();
            }
        } else {
            nodeId = opNode.getId();
        }

        if (nodeId != null) {
            AbstractNodeStats monitor = null;
            this.monitorsLock.acquire();
            try {
                monitor = this.monitorsByNodeId.get(nodeId);
            } finally {
                this.monitorsLock.release();
            }
            if (monitor == null) {
                return;
            }
            if (finished) {
                monitor.recordResponse(state);
            } else {
                monitor.recordRequest(state);
            }
        }
    }

    // Reloads node info on every call before returning. An unknown id throws MonitoringException;
    // that and UnboundNodeException are logged and rethrown. Any other exception from loadNodeInfo
    // is logged and null is returned, so callers such as getStats must handle null.
    public AbstractNodeStats getMonitor(Integer nodeId) throws MonitoringException,
            UnboundNodeException {
        AbstractNodeStats node;
        this.monitorsLock.acquire();
        try {
            node = this.monitorsByNodeId.get(nodeId);
        } finally {
            this.monitorsLock.release();
        }
        try {
            if (node == null) {
                String msg =
                        ResourceBundleWrapper.LOGGING.getString(
                                "MON_OPERATION_NOT_FOUND", nodeId);
                throw new MonitoringException(msg);
            }

            node.loadNodeInfo();
            return node;
        } catch (MonitoringException | UnboundNodeException e) {
            systemLog.severe("MON_EXCEPTION_MESSAGE", e);
            throw e;
        } catch (Exception e) {
            systemLog.severe("MON_EXCEPTION_MESSAGE", e);
            return null;
        }
    }

    // Groups monitors into ports by stats key. The ids are copied under the read lock so the loop
    // runs without holding it. Ids the namespace no longer resolves are skipped, and so are null
    // or excluded monitors. Each port is built from the first monitor seen for its key, and every
    // monitor with that key is then added to it.
    public MonitoredPort[] getStats() throws MonitoringException, UnboundNodeException {
        NamespaceManager names = NamespaceManager.getInstance();
        Set<Integer> nodeIds;
        this.monitorsLock.acquire();
        try {
            nodeIds = new HashSet<>(this.monitorsByNodeId.keySet());
        } finally {
            this.monitorsLock.release();
        }
        Map<String, MonitoredPort> ports = new HashMap<>();
        for (Integer nodeId : nodeIds) {
            if (names.getNodeById(nodeId, true) == null) {
                continue;
            }
            AbstractNodeStats monitor = getMonitor(nodeId);
            if (monitor == null || monitor.isExcluded()) {
                continue;
            }
            String source = monitor.getStatsKey();
            MonitoredPort port = ports.get(source);
            if (port == null) {
                // Only operation and virtual directory monitors can create a port. A monitor of
                // another type that comes first leaves port null and is dropped; once a port
                // exists for its key, any type is added.
                if (monitor instanceof FSOperationMonitor) {
                    port = new MonitoredPort((FSOperationMonitor)monitor);
                } else if (monitor instanceof VirtualDirStats) {
                    port = new MonitoredPort((VirtualDirStats)monitor);
                }
            }
            if (port != null) {
                port.addMonitor(monitor);
                ports.put(source, port);
            }
        }
        return ports.values().toArray(new MonitoredPort[0]);
    }

    // Each start method builds the monitor matching its node type and hands it to startMonitoring;
    // stopping works for any node type by id.
    public void startOperationMonitoring(FSOperationNode node) {
        FSOperationMonitor monitor = new FSOperationMonitor(node);
        startMonitoring(node, monitor);
    }

    public void stopNodeMonitoring(Node node) {
        stopMonitoring(node);
    }

    public void startVirtualDirMonitoring(FSVirtualDirectoryNode vdNode) {
        VirtualDirStats monitor = new VirtualDirStats(vdNode);
        startMonitoring(vdNode, monitor);
    }

    public void stopVirtualDirMonitoring(FSVirtualDirectoryNode vdNode) {
        stopMonitoring(vdNode);
    }

    // Check, load, check again. The read-locked check avoids loading node info for an id already
    // monitored. The second check under the exclusive lock keeps whichever monitor was stored
    // first when two callers race. A loadNodeInfo failure is logged, but the monitor is still
    // stored and registered with JMX.
    private void startMonitoring(Node node, AbstractNodeStats monitor) {
        Integer nodeId = node.getId();
        boolean exists;
        this.monitorsLock.acquire();
        try {
            exists = this.monitorsByNodeId.containsKey(nodeId);
        } finally {
            this.monitorsLock.release();
        }

        if (exists) {
            return;
        }

        try {
            monitor.loadNodeInfo();
        } catch (Exception e) {
            systemLog.severe("MON_FAILED_TO_START_MONITORING",
                    node.getDisplayName(), e);
        }
        this.monitorsLock.lockExclusive();
        try {
            if (!this.monitorsByNodeId.containsKey(nodeId)) {
                this.monitorsByNodeId.put(nodeId, monitor);
            }
        } finally {
            this.monitorsLock.unlockExclusive();
        }

        JmxRemoteManager manager = JmxRemoteManager.getInstance();
        manager.registerWsMonitor(monitor);
    }

    // Removes under the exclusive lock and unregisters from JMX only when an entry was removed, so
    // stopping an unmonitored node does nothing.
    private void stopMonitoring(Node node) {
        AbstractNodeStats monitor = null;
        Integer nodeId = node.getId();
        this.monitorsLock.lockExclusive();
        try {
            monitor = this.monitorsByNodeId.remove(nodeId);
        } catch (Exception e) {
            systemLog.severe("MON_FAILED_TO_STOP_MONITORING",
                    node.getDisplayName(), e);
        } finally {
            this.monitorsLock.unlockExclusive();
        }
        if (monitor != null) {
            JmxRemoteManager manager = JmxRemoteManager.getInstance();
            manager.unregisterWsMonitor(monitor);
        }
    }

    // Declares both managed types with their adapters. The LinkedHashSet keeps the monitoring
    // config ahead of the GA policy in iteration order.
    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        Set<ConfigurationParameter<?>> set = new LinkedHashSet<>();
        set.add(new ConfigurationParameter<>(MonitoringConfig.class,
                new MonitoringConfigAdapter()));
        set.add(new ConfigurationParameter<>(GAPolicy.class,
                new GAPolicyRepository()));
        return set;
    }

    // Releases one kilobyte per dropped record, matching the 1 KB each enqueue reserved; 40 queued
    // records release 40 KB. The cached config, every id cache and the in-memory policy stats are
    // then cleared. The minute and second rings keep their data.
    @Override
    public void onReset() {
        int dropped = this.pendingQueue.size();
        this.pendingQueue.clear();
        SystemUtil.getSystemMemoryInfo().release("monitoring", dropped,
                    BinaryDataUnit.KILOBYTES);

        this.cachedConfig = null;

        this.gatewayIds.clear();
        this.srcIpIds.clear();
        this.dstIpIds.clear();
        this.virtualDirIds.clear();
        this.virtualHostIds.clear();
        this.policyIds.clear();
        this.operationIds.clear();
        this.protocolIds.clear();
        this.methodIds.clear();
        this.userIds.clear();

        this.policyStats.clear();
    }

    @Override
    public void onObjectsLoaded(String type, ManagedObject[] objs) {
        if (CONFIG_COLLECTION_NAME.equals(type)) {
            MonitoringConfig config = getMonitoringConfig(DEFAULT_CONFIG_REF);
            if (config == null) {
                config = getMonitoringConfig(PERFORMANCE_CONFIG_NAME);
                if (config == null) {
                    try {
                        config = new MonitoringConfig();
                        config.setReferenceName(PERFORMANCE_CONFIG_NAME);
                        config.setDisplayName(PERFORMANCE_CONFIG_NAME);
                        addMonitoringConfig(config);
                    } catch (Exception e) {
                        throw new IllegalArgumentException(e.getMessage());
                    }
                }
            }
            updateMinuteTask(config);
            updateLogListener(config);
        }
    }

    @Override
    public void onDirectoryLoading(String collectionName) {
    }

    @Override
    public String[] getDirectoryNames() {
        return COLLECTION_NAMES.clone();
    }

    @Override
    public synchronized Stage advance() throws Exception {
        ConfigurationManager.getInstance().addFinishListener(this);

        return super.advance();
    }

    @Override
    public synchronized void configurationImported(final ImportEvent event) {
        switch (event.getImportStage()) {
            case START: {
                MonitoringConfig config = getMonitoringConfig(PERFORMANCE_CONFIG_NAME);
                if (config != null) {
                    stopListener(config);
                }
                break;
            }
            case RELOAD: {
                super.configurationImported(event);
                break;
            }
            case FINISH: {
                try {
                    migrateDefaultConfig();
                    MonitoringConfig config = getMonitoringConfig(PERFORMANCE_CONFIG_NAME);
                    if (config != null) {
                        startListener(config);
                    }
                } catch (ManagerException e) {
                    systemLog.severe("MON_FAILED_TO_START_LISTENER", e);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public synchronized void onBootup(final BootupNotificationEvent event) {
        migrateDefaultConfig();
        MonitoringConfig config = getMonitoringConfig(PERFORMANCE_CONFIG_NAME);
        if (config == null) {
            return;
        }
        try {
            startListener(config);
        } catch (ManagerException e) {
            systemLog.severe("MON_FAILED_TO_START_LISTENER", e);
        }
    }

    /**
     * Re-registers a configuration stored under the old default name
     * under the performance monitoring name.
     */
    public void migrateDefaultConfig() {
        // The old entry is removed before the same object is re-added under the new name. Failures
        // are printed and not rethrown, and a config left in neither place is stored again under
        // its old name.
        MonitoringConfig config = getMonitoringConfig(DEFAULT_CONFIG_REF);
        if (config != null) {
            String oldDisplayName = config.getDisplayName();
            try {
                removeMonitoringConfig(DEFAULT_CONFIG_REF);
                config.setReferenceName(PERFORMANCE_CONFIG_NAME);
                config.setDisplayName(PERFORMANCE_CONFIG_NAME);
                // addMonitoringConfig also calls startListener for the migrated config, so a
                // successful migration brings the context up under the new name.
                addMonitoringConfig(config);
            } catch (ManagerException | DependencyException | ValidationException e) {
                e.printStackTrace();
                if (getMonitoringConfig(DEFAULT_CONFIG_REF) == null
                        && getMonitoringConfig(PERFORMANCE_CONFIG_NAME) == null) {
                    try {
                        config.setReferenceName(DEFAULT_CONFIG_REF);
                        config.setDisplayName(oldDisplayName);
                        // Goes through addObject directly rather than addMonitoringConfig, so
                        // restoring the old entry does not start the listener.
                        addObject(CONFIG_COLLECTION_NAME, config);
                    } catch (Exception restoreError) {
                        restoreError.printStackTrace();
                    }
                }
            }
        }
    }

    @ManagedOperation
    public void addMonitoringConfig(MonitoringConfig config)
            throws ManagerException {
        addObject(CONFIG_COLLECTION_NAME, config);

        startListener(config);
    }

    @ManagedOperation
    public void addGAPolicy(GAPolicy gaPolicy)
            throws ManagerException {
        addObject(GA_POLICY_COLLECTION_NAME, gaPolicy);
    }

    @ManagedOperation
    public void modifyMonitoringConfig(MonitoringConfig config)
            throws ManagerException {
        MonitoringConfig oldConfig = getMonitoringConfig(config.getReferenceName());

        modifyObjectQuietly(CONFIG_COLLECTION_NAME, config);
        try {
            updateMinuteTask(config);
            updateLogListener(config);
            onReset();

            stopListener(oldConfig);
            startListener(config);

        } finally {
            DependencyManager.getInstance().fireEvent(config,
                ManagedObjectEventType.MODIFY);
        }
    }

    @ManagedOperation
    public void modifyGAPolicy(GAPolicy gaPolicy)
            throws ManagerException {
        modifyObjectQuietly(GA_POLICY_COLLECTION_NAME, gaPolicy);
        DependencyManager.getInstance().fireEvent(gaPolicy,
            ManagedObjectEventType.MODIFY);
    }

    @ManagedOperation
    public GAPolicy copyGAPolicy(String parentResource) throws ManagerException, ValidationException {
        GAPolicy gaPolicy = getGAPolicy(parentResource);
        String name = ManagedObjectSupport.generateUniqueName(
                GAPolicy.class, gaPolicy.getDisplayName(), true);
        gaPolicy.setReferenceName(name);
        gaPolicy.setDisplayName(name);
        return gaPolicy;
    }

    @ManagedOperation
    public void removeMonitoringConfig(String referenceName)
            throws ManagerException, DependencyException {
        MonitoringConfig config = getMonitoringConfig(referenceName);
        removeObject(CONFIG_COLLECTION_NAME, referenceName);
        if (config != null) {
            stopListener(config);
        }
    }

    @ManagedOperation
    public void removeGAPolicy(String referenceName)
            throws ManagerException, DependencyException {
        removeObject(GA_POLICY_COLLECTION_NAME, referenceName);
    }

    @ManagedOperation
    public MonitoringConfig[] getMonitoringConfigs() {
        return listObjects(CONFIG_COLLECTION_NAME, false,
                new MonitoringConfig[0]);
    }

    public String[] getMonitoringConfigNames() {
        return listNames(CONFIG_COLLECTION_NAME, false);
    }

    @ManagedOperation
    public GAPolicy[] getGAPolicies() {
        return listObjects(GA_POLICY_COLLECTION_NAME, false, new GAPolicy[0]);
    }

    public String[] getGAPolicyNames() {
        return listNames(GA_POLICY_COLLECTION_NAME, false);
    }

    @ManagedOperation
    public GAPolicy getGAPolicy(String referenceName) {
        return (GAPolicy) getObject(GA_POLICY_COLLECTION_NAME, referenceName);
    }

    @ManagedOperation
    public MonitoringConfig getMonitoringConfig(String referenceName) {
        return (MonitoringConfig)getObject(CONFIG_COLLECTION_NAME, referenceName);
    }

    public void enqueue(StatsRecord event) {
        // Queues only when isLicensed returns false; in licensed mode the record is dropped here.
        // Each queued record first reserves 1 KB from the monitoring memory account, and a failed
        // reservation drops the record instead. An interrupt while putting prints the trace and
        // drops the record.
        if (isLicensed() == false) {
            if (SystemUtil.getSystemMemoryInfo().reserveMemory("monitoring", 1L,
                    BinaryDataUnit.KILOBYTES, false) == false) {
                return;
            }
            try {
                this.pendingQueue.put(event);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Called once per second sample. The current slot receives CPU, memory and one second of time,
    // the index advances (599 wraps to 0), and the slot now current is reset so it starts empty.
    // When idle, all 600 slots are reset and the index returns to 0.
    public void recordSample(MonitoringSnapshot snapshot) {
        // Real-time sampling stops once nobody has read the per-second buckets for a minute.
        long elapsed = System.currentTimeMillis() - this.lastAccessTime;
        if (elapsed > TimeUnit.MINUTES.toMillis(1)) {
            stopRealTimeTask();
            synchronized (this.secondBuckets) {
                this.secondIndex = 0;
                for (MonitoringSample s : this.secondBuckets) {
                    s.reset();
                }
            }
        } else {
            MonitoringSample v = currentSecondBucket();
            v.addCpu(snapshot.getCpu());
            v.addMem(snapshot.getMem());
            v.addTime(TimeUnit.SECONDS.toMillis(1));
            advanceSecondIndex();
            MonitoringSample s = currentSecondBucket();
            s.reset();
        }
    }

    // A snapshot closes the current minute: its values (system CPU here, not the plain CPU used by
    // recordSample) and one minute of time go into the slot, then the index advances and the next
    // slot is reset. A transaction record is added to the current minute and second slots without
    // advancing either. Other event types are ignored.
    public void recordStat(MonitoringEvent event) {
        MonitoringSample item = currentMinuteBucket();
        if (event instanceof MonitoringSnapshot) {
            MonitoringSnapshot snapshot = (MonitoringSnapshot) event;
            item.addCpu(snapshot.getCpuSystem());
            item.addMem(snapshot.getMem());
            item.addActiveThreads(snapshot.getActiveThreads());
            item.addConnEstablished(snapshot.getConnEstablished());
            item.addConnCloseWait(snapshot.getConnCloseWait());
            item.addConnTimeWait(snapshot.getConnTimeWait());
            item.addTime(TimeUnit.MINUTES.toMillis(1));
            advanceMinuteIndex();
            MonitoringSample next = currentMinuteBucket();
            next.reset();
        } else if (event instanceof TransactionRecord) {
            TransactionRecord record = (TransactionRecord) event;
            MonitoringSample v = currentSecondBucket();
            recordTraffic(item, record, v);
        }
    }

    // Adds latency to both slots. An error is marked only on the minute slot, and only when the
    // policy or server status is an error status. The record then goes into the policy's bucket
    // for hourOfDay, creating the PolicyStats on first sight of a name. It also goes into the
    // operation's bucket for that hour when an operation name is present.
    void recordTraffic(MonitoringSample sample, TransactionRecord record,
            MonitoringSample second) {
        long latency = record.getTotalLatency();
        sample.addLatency(latency);
        int policyCode = record.getResponseCode();
        int serverCode = record.getSentryResponseCode();
        if (HttpUtil.isErrorStatus(policyCode)
                || HttpUtil.isErrorStatus(serverCode)) {
            sample.markError();
        }

        second.addLatency(latency);

        String key = record.getPolicy();
        PolicyStats policy = this.policyStats.get(key);
        if (policy == null) {
            policy = new PolicyStats();
            policy.setName(key);
            this.policyStats.put(key, policy);
        }
        List<LatencyStats> policyHours = policy.getHourlyBuckets();
        policyHours.get(this.hourOfDay).addRecord(record);

        key = record.getOperation();
        if (!StringUtils.isEmpty(key)) {
            OperationStats operation = policy.getOperation(key);
            List<LatencyStats> operationHours = operation.getBuckets();
            operationHours.get(this.hourOfDay).addRecord(record);
        }
    }

    public void archive(MonitoringEvent event) {
        // Dispatches by event type. A ProcessException from an id lookup is logged and that record
        // is not archived; other event types are ignored.
        try {
            if (event instanceof MonitoringSnapshot) {
                MonitoringSnapshot snapshot = (MonitoringSnapshot) event;
                archiveSample(snapshot);
            } else if (event instanceof TransactionRecord) {
                TransactionRecord traffic = (TransactionRecord) event;
                archiveTraffic(traffic);
            } else if (event instanceof FSLogRecord) {
                FSLogRecord monitoringRecord = (FSLogRecord) event;
                archiveLogRecord(monitoringRecord);
            }
        } catch (ProcessException e) {
            systemLog.severe("MON_FAILED_TO_ARCHIVE_STAT", e);
        }
    }

    LogRecordInsert archiveLogRecord(FSLogRecord record)
            throws ProcessException {
        int gatewayId = getGatewayId(record.getGateway());
        int policyId = getPolicyId(record.getPolicyName());
        LogRecordInsert query = new LogRecordInsert(gatewayId, policyId, record);
        saveRecord(query);
        return query;
    }

    SnapshotInsertQuery archiveSample(MonitoringSnapshot snapshot) throws ProcessException {
        // Resolves only the gateway id; the snapshot supplies the rest of the row.
        int gatewayId = getGatewayId(snapshot.getGateway());
        SnapshotInsertQuery query = new SnapshotInsertQuery(snapshot, gatewayId);
        saveRecord(query);
        return query;
    }

    TransactionInsert archiveTraffic(TransactionRecord traffic) throws ProcessException {
        // Ten ids go through lookupId. The first time a value appears, it can take up to three
        // statements (select, insert, select); empty values map to 0 without any statement.
        TransactionInsert query =
                new TransactionInsert.TransactionBuilder().withRecord(traffic)
                        .withGatewayId(getGatewayId(traffic.getGateway()))
                        .withSrcIpId(getSrcIpId(traffic.getSrcIp()))
                        .withDstIpId(getDstIpId(traffic.getDstIp()))
                        .withVirtualDirId(getVirtualDirId(traffic.getVirtualDir()))
                        .withVirtualHostId(getVirtualHostId(traffic.getVirtualHost()))
                        .withPolicyId(getPolicyId(traffic.getPolicy()))
                        .withOperationId(getOperationId(traffic.getOperation()))
                        .withProtocolId(getProtocolId(traffic.getProtocol()))
                        .withMethodId(getMethodId(traffic.getMethod()))
                        .withUserId(getUserId(traffic.getUser())).build();
        saveRecord(query);
        return query;
    }

    private void saveRecord(StatementRequest update) {
        // Queues through DatabaseManager.enqueue. Unlike persistToDatabase, it checks neither the
        // enabled flag nor the license. It reads the data source name from getConfig, so a stored
        // performance config is required.
        MonitoringConfig config = getConfig();
        String name = config.getDataSource();
        DatabaseManager dbm = DatabaseManager.getInstance();
        dbm.enqueue(name, update);
    }

    // Package-visible, unlike the other id getters. The getters below differ only in the cache and
    // SQL pair they pass.
    int getGatewayId(String name) throws ProcessException {
        return lookupId(name, this.gatewayIds, GATEWAY_SELECT_SQL,
                GATEWAY_INSERT_SQL);
    }

    private int getSrcIpId(String ip) throws ProcessException {
        return lookupId(ip, this.srcIpIds, SRC_IP_SELECT_SQL,
                SRC_IP_INSERT_SQL);
    }

    private int getDstIpId(String ip) throws ProcessException {
        return lookupId(ip, this.dstIpIds, DST_IP_SELECT_SQL, DST_IP_INSERT_SQL);
    }

    private int getVirtualDirId(String uri) throws ProcessException {
        return lookupId(uri, this.virtualDirIds, VIRTUAL_DIR_SELECT_SQL,
                VIRTUAL_DIR_INSERT_SQL);
    }

    private int getVirtualHostId(String name) throws ProcessException {
        return lookupId(name, this.virtualHostIds, VIRTUAL_HOST_SELECT_SQL,
                VIRTUAL_HOST_INSERT_SQL);
    }

    private int getPolicyId(String name) throws ProcessException {
        return lookupId(name, this.policyIds, POLICY_SELECT_SQL,
                POLICY_INSERT_SQL);
    }

    private int getOperationId(String name) throws ProcessException {
        return lookupId(name, this.operationIds, OPERATION_SELECT_SQL,
                OPERATION_INSERT_SQL);
    }

    private int getProtocolId(String name) throws ProcessException {
        return lookupId(name, this.protocolIds, PROTOCOL_SELECT_SQL,
                PROTOCOL_INSERT_SQL);
    }

    private int getMethodId(String name) throws ProcessException {
        return lookupId(name, this.methodIds, METHOD_SELECT_SQL,
                METHOD_INSERT_SQL);
    }

    private int getUserId(String name) throws ProcessException {
        return lookupId(name, this.userIds, USER_SELECT_SQL, USER_INSERT_SQL);
    }

    /**
     * Returns the cached database id for a name, selecting it or inserting
     * a new row when it is not known yet. Empty names map to 0.
     */
    private int lookupId(String name, Map<String, Integer> ids,
            String selectSql, String insertSql)
            throws ProcessException {
        int id = 0;
        if (StringUtils.isEmpty(name)) {
            return id;
        }
        // Locking the specific cache serialises lookups for that table only, so two threads of
        // this manager cannot insert the same name twice, while other tables proceed in parallel.
        synchronized (ids) {
            if (ids.containsKey(name)) {
                id = ids.get(name);
            } else {
                IdLookupQuery query = new IdLookupQuery(selectSql, name);
                persistToDatabase(query);
                id = query.getId();
                // 0 means the select found no row. The name is inserted and the same query object
                // runs again to read the new id.
                if (id == 0) {
                    persistToDatabase(new IdInsertStatement(insertSql, name));
                    persistToDatabase(query);
                    id = query.getId();
                }
                // An id still not positive is not cached, so a later call for the same name
                // retries the select and insert.
                if (id <= 0) {
                    throw new ProcessException(
                            ResourceBundleWrapper.LOGGING.getString(
                                    "MON_FAILED_TO_GENERATE_ID", name));
                }
                ids.put(name, id);
            }
        }
        return id;
    }

    private void updateLogListener(MonitoringConfig config) {
        // Adds the handler once when unlicensed, enabled and forwarding to the central console,
        // and removes it in every other case, so repeated calls with the same flags change
        // nothing. isLicensed is read at call time, so a mode change takes effect at the next
        // call.
        boolean enabled = config.isEnabled();
        boolean sendToCentral = config.isSendStatsToCentralConsole();
        boolean licensed = isLicensed();

        LoggingManager manager = LoggingManager.getInstance();
        if (licensed == false && enabled == true && sendToCentral == true) {
            if (this.statsHandler == null) {
                this.statsHandler = new MonitoringLogHandler();
                manager.addHandler(this.statsHandler);
            }
        } else {
            if (this.statsHandler != null) {
                manager.removeHandler(this.statsHandler);
                this.statsHandler = null;
            }
        }
    }

    // Synchronised with stopRealTimeTask so at most one per-second task is scheduled. The current
    // slot is reset before the first run, which happens immediately and then every second.
    private synchronized void startRealTimeTask() {
        if (this.secondTask == null) {
            currentSecondBucket().reset();
            this.secondTask = new StatsTimerTask(true);
            this.timer.scheduleAtFixedRate(this.secondTask, new Date(),
                    TimeUnit.SECONDS.toMillis(1));
        }
    }

    private synchronized void stopRealTimeTask() {
        if (this.secondTask != null) {
            this.secondTask.cancel();
            this.secondTask = null;
        }
    }

    // Schedules one per-minute task, starting now, when the config is enabled, and cancels it when
    // disabled. Enabling again while it runs leaves the existing task in place.
    private void updateMinuteTask(MonitoringConfig config) {
        if (config.isEnabled()) {
            if (this.minuteTask == null) {
                this.minuteTask = new StatsTimerTask(false);
                this.timer.scheduleAtFixedRate(this.minuteTask, new Date(),
                        TimeUnit.MINUTES.toMillis(1));
            }
        } else {
            if (this.minuteTask != null) {
                this.minuteTask.cancel();
                this.minuteTask = null;
            }
        }
    }

    // Reads the stored performance config once and caches it; the result is null while none is
    // stored. modifyMonitoringConfig calls onReset, which clears the cache, so a modified config
    // is read again on the next call.
    public MonitoringConfig getConfig() {
        if (cachedConfig == null) {
            cachedConfig = getMonitoringConfig(PERFORMANCE_CONFIG_NAME);
        }
        return cachedConfig;
    }

    // Builds a new definition on every call, mapped to the monitoring engine and the dummy
    // monitoring node id. stopListener passes a newly built definition, not the one startListener
    // added. A rejected display name becomes an unchecked exception.
    private static final ContextDefinition createPerfDirectory() {
        VirtualDirectory vd = new VirtualDirectoryImpl();
        vd.setVirtualPath(PERF_PATH);
        vd.setErrorTemplateName("XML Template");
        vd.setUseListenerAuth(true);
        vd.setEnabled(true);
        try {
            vd.setDisplayName(PERF_DIRECTORY_DISPLAY_NAME);
        } catch (ValidationException e) {
            throw new RuntimeException(e);
        }
        ContextDefinition context = new ContextDefinition(vd);
        context.setProxyEngine(MONITORING_ENGINE_NAME);
        context.setNodeId(NamespaceManager.MONITORING_DUMMY_ID);
        return context;
    }

    // Adds the /perf context to AdminListener only when the config is enabled, accepts incoming
    // stats and the manager runs licensed; the listener is first switched on if it exists and is
    // off. Lookup, listener and validation errors are logged. A conflict with an existing context
    // becomes a ManagerException naming that context.
    void startListener(MonitoringConfig config) throws ManagerException {
        boolean enabled = config.isEnabled();
        boolean incomingStats = config.isAcceptIncomingStats();

        if (enabled && isLicensed() && incomingStats) {
            try {
                ContextDefinition context = createPerfDirectory();
                CommunicationManager communication = CommunicationManager.getInstance();
                ensureAdminListener();
                communication.addPolicyContext("AdminListener", context);
            } catch (PolicyNotFoundException | ListenerException | ValidationException e) {
                systemLog.severe("MON_FAILED_TO_START_LISTENER", e);
            } catch (ContextConflictException e) {
                ContextDefinition dup = e.getContextSpec();
                String msg = ResourceBundleWrapper.LOGGING.getString(
                    "MON_VIRTUAL_DIRECTORY_EXISTS", dup.getContextName());
                throw new ManagerException(msg);
            }
        }
    }

    // Checks the flags of the config passed in, which is why modifyMonitoringConfig passes the
    // config it read before storing the new one.
    void stopListener(MonitoringConfig config) {
        boolean enabled = config.isEnabled();
        boolean incomingStats = config.isAcceptIncomingStats();
        if (enabled && isLicensed() && incomingStats) {
            CommunicationManager manager = CommunicationManager.getInstance();
            manager.removePolicyContext("AdminListener", createPerfDirectory());
        }
    }

    @Override
    public final void onNetworkChange(NetworkChangeEvent event) {
        if (isFinished()) {
            NetworkInterfacePolicy old = (NetworkInterfacePolicy)event.getSource();
            NetworkInterfacePolicy current = NetworkInterfacePolicy.getNetworkInterfacePolicy();
            boolean restartListener = false;
            if (old.getTopologyMode() != current.getTopologyMode()) {
                restartListener = true;
            } else if (NetworkInterfacePolicy.hasIpChanged(old)) {
                restartListener = true;
            } else if (NetworkInterfacePolicy.hasDNSChanged(old)) {
                restartListener = true;
            }
            if (restartListener) {
                MonitoringConfig config = getMonitoringConfig(PERFORMANCE_CONFIG_NAME);
                if (config != null) {
                    stopListener(config);
                    try {
                        startListener(config);
                    } catch (ManagerException e) {
                        systemLog.severe("MON_VIRTUAL_DIRECTORY_EXISTS", e);
                    }
                }
            }
        }
    }

    // Licensed only; unlicensed calls do nothing. persistToDatabase additionally requires the
    // config to be enabled.
    public void purgeRange(long startTime, long endTime)
            throws ProcessException {
        if (isLicensed()) {
            RangePurgeQuery query = new RangePurgeQuery(startTime, endTime);
            persistToDatabase(query);
        }
    }

    // Licensed: returns the update count of the purge statement. Unlicensed: resets each minute
    // slot whose timestamp lies in the inclusive range and counts it, so a range covering 30
    // filled minutes returns 30; policy stats are cleared whatever the range. The list copy holds
    // the live samples, so resets reach the ring itself.
    public int purgeStats(long startTime, long endTime)
            throws ProcessException {
        int purged = 0;
        if (isLicensed()) {
            TransactionPurgeQuery query = new TransactionPurgeQuery(startTime, endTime);
            persistToDatabase(query);
            purged = query.getUpdateCount();
        } else {
            List<MonitoringSample> buckets =
                    new ArrayList<>(getMinuteBuckets());
            for (MonitoringSample sample : buckets) {
                long time = sample.getTimestamp();
                if (time < startTime || time > endTime) {
                    continue;
                } else {
                    sample.reset();
                    ++purged;
                }
            }
            this.policyStats.clear();
        }
        return purged;
    }

    public void purgeLogs(LogType type) throws ProcessException {
        if (isLicensed()) {
            LogTypePurgeQuery query = new LogTypePurgeQuery(type);
            persistToDatabase(query);
        }
    }

    // Licensed: the first query yields the gateways and the second receives that same map for the
    // range. Unlicensed: one gateway named after this system is built from the minute ring.
    public Map<String, Gateway> getGatewayStats(long beginTime, long endTime)
            throws ProcessException {
        Map<String, Gateway> gateways;
        if (isLicensed()) {
            GatewayStatsQuery query = new GatewayStatsQuery(beginTime, endTime);
            persistToDatabase(query);
            gateways = query.getGateways();

            GatewayCurrentStatsQuery detailQuery =
                    new GatewayCurrentStatsQuery(beginTime, endTime, gateways);
            persistToDatabase(detailQuery);
        } else {
            DecimalFormat format = MonitoringInfo.getDecimalFormat();
            DecimalFormat intFormat = MonitoringInfo.getDecimalFormatNoDigits();
            gateways = new HashMap<>(1);

            Gateway gateway = new Gateway();
            String gatewayName = SystemUtil.getSystemName();

            int idx = getMinuteIndex();
            List<MonitoringSample> buckets =
                    new ArrayList<>(getMinuteBuckets());

            double cpuTotal = 0;
            double maxCpu = 0;
            double memTotal = 0;
            double maxMem = 0;

            int threads = 0;
            int establishedConnections = 0;
            int closeWaitConnections = 0;
            int timeWaitConnections = 0;

            int maxThreads = 0;
            int maxEstablishedConnections = 0;
            int maxCloseWaitConnections = 0;
            int maxTimeWaitConnections = 0;

            int count = 0;

            long requestCount = 0;
            int errorCount = 0;

            // Slots in the inclusive range count toward averages and maxima only when they have
            // data, but their request and error counts are always summed.
            for (MonitoringSample stats : buckets) {
                long time = stats.getTimestamp();
                if (time >= beginTime && time <= endTime) {
                    if (stats.hasData()) {

                        ++count;

                        double cpu = stats.getCpuUsage();
                        cpuTotal += cpu;
                        maxCpu = Math.max(maxCpu, cpu);

                        double mem = stats.getMemoryUsage();
                        memTotal += mem;
                        maxMem = Math.max(maxMem, mem);

                        int threadCount = stats.getActiveThreads();
                        threads += threadCount;
                        maxThreads = Math.max(threadCount, maxThreads);

                        int connCount = stats.getEstConns();
                        establishedConnections += connCount;
                        maxEstablishedConnections =
                                Math.max(connCount,
                                        maxEstablishedConnections);

                        int somaxCount = stats.getCloseWaitConns();
                        closeWaitConnections += somaxCount;
                        maxCloseWaitConnections =
                                Math.max(somaxCount,
                                        maxCloseWaitConnections);

                        int timewaitCount = stats.getTimeWaitConns();
                        timeWaitConnections += timewaitCount;
                        maxTimeWaitConnections =
                                Math.max(timewaitCount,
                                        maxTimeWaitConnections);
                    }

                    requestCount += stats.getRequestCount();
                    errorCount += stats.getErrorCount();
                }
            }

            gateway.setName(gatewayName);
            gateway.setMaxCpu(MonitoringInfo.round(format, maxCpu));
            gateway.setMaxMem(MonitoringInfo.round(format, maxMem));
            gateway.setMaxThreads(maxThreads);
            gateway.setMaxEstConns(maxEstablishedConnections);
            gateway.setMaxCloseWaitConns(maxCloseWaitConnections);
            gateway.setMaxTimeWaitConns(maxTimeWaitConnections);
            gateway.setRequests(requestCount);
            // Error percentage, for example 5 errors in 200 requests gives 2.5; with no requests
            // it is 0.
            if (requestCount > 0) {
                gateway.setErrorPct(MonitoringInfo.round(format,
                        (errorCount / (double) requestCount) * 100));
            } else {
                gateway.setErrorPct(0.0);
            }
            // Avoids dividing by zero: with no data slots, every total is 0 and so is every
            // average.
            if (count == 0) {
                count = 1;
            }
            gateway.setAvgCpu(MonitoringInfo.round(format, cpuTotal / count));
            gateway.setAvgMem(MonitoringInfo.round(format, memTotal / count));

            gateway.setAvgThreads(MonitoringInfo.round(intFormat, threads / (double) count));

            gateway.setAvgEstConns(
                    MonitoringInfo.round(intFormat, establishedConnections / (double) count));

            gateway.setAvgCloseWaitConns(
                    MonitoringInfo.round(intFormat, closeWaitConnections / (double) count));

            gateway.setAvgTimeWaitConns(
                    MonitoringInfo.round(intFormat, timeWaitConnections / (double) count));

            // The slot at idx is still filling, so current values come from the one before it,
            // wrapping from 0 to the last slot (1439).
            int lastIndex = (idx == 0) ? (buckets.size() - 1) : (idx - 1);

            MonitoringSample stats = buckets.get(lastIndex);
            if (stats.hasData()) {

                gateway.setCurCpu(MonitoringInfo.round(format, stats.getCpuUsage()));

                gateway.setCurMem(MonitoringInfo.round(format, stats.getMemoryUsage()));

                gateway.setCurThreads(stats.getActiveThreads());
                gateway.setCurEstConns(stats.getEstConns());
                gateway.setCurCloseWaitConns(stats.getCloseWaitConns());
                gateway.setCurTimeWaitConns(stats.getTimeWaitConns());
            }

            gateways.put(gatewayName, gateway);
        }
        return gateways;
    }

    // Licensed: one query for the range and gateway. Unlicensed: each policy's hourly buckets in
    // range are merged, and a policy appears only when the merge counted at least one record. Its
    // id and name are both the policy name.
    public Map<String, Policy> getPolicyStats(long startTime, long endTime,
            int gatewayId) throws ProcessException {
        Map<String, Policy> aggregated;
        if (isLicensed()) {
            PolicyStatsQuery query =
                    new PolicyStatsQuery(startTime, endTime, gatewayId);
            persistToDatabase(query);
            aggregated = query.getPolicies();
        } else {
            aggregated = new HashMap<>(this.policyStats.size());
            Collection<PolicyStats> collection = this.policyStats.values();
            for (PolicyStats stats : collection) {
                List<LatencyStats> buckets = stats.getHourlyBuckets();
                aggregate(buckets, startTime, endTime, (q) -> {
                    Policy policy = new Policy();
                    String id = stats.getName();
                    policy.setId(id);
                    policy.setName(id);
                    MonitoringInfo.toMonitoringInfo(policy, q);
                    aggregated.put(id, policy);
                });
            }
        }
        return aggregated;
    }

    // Merges into a fresh LatencyStats, so the buckets themselves are left unchanged, and the
    // consumer is not called when nothing in range was counted. The range is inclusive at both
    // ends and tested against each bucket's start time, so a bucket starting before startTime is
    // left out even if it runs into the range.
    private static void aggregate(List<LatencyStats> buckets,
            long startTime, long endTime, Consumer<LatencyStats> consumer) {
        LatencyStats combined = new LatencyStats();
        for (LatencyStats sample : buckets) {
            long time = sample.getStartTime();
            if (time >= startTime && time <= endTime) {
                combined.merge(sample);
            }
        }
        if (combined.getCount() > 0) {
            consumer.accept(combined);
        }
    }

    // Licensed: policyId is parsed as a numeric database id, giving 0 when empty or not a number.
    // Unlicensed: policyId is used as the policy name key, and empty means all policies.
    // Operations with the same name in different policies share one result key, so the last one
    // merged wins.
    public Map<String, Operation> getOperationStats(long startTime, long endTime,
            int gatewayId, String policyId) throws ProcessException {
        Map<String, Operation> aggregated;
        if (isLicensed()) {
            int policy = parseId(policyId);
            OperationStatsQuery query =
                    new OperationStatsQuery(startTime, endTime, gatewayId, policy);
            persistToDatabase(query);
            aggregated = query.getOperations();
        } else {
            aggregated = new HashMap<>(0);
            if (StringUtils.isEmpty(policyId)) {
                Collection<PolicyStats> collection = this.policyStats.values();
                for (PolicyStats stats : collection) {
                    collectOperations(stats, aggregated, startTime, endTime);
                }
            } else {
                PolicyStats stats = this.policyStats.get(policyId);
                if (stats != null) {
                    collectOperations(stats, aggregated, startTime, endTime);
                }
            }
        }
        return aggregated;
    }

    // These four report methods have no license check of their own. persistToDatabase still skips
    // the statement when unlicensed or disabled.
    public Map<String, Long> getRequestTotals(long startTime, long endTime)
            throws ProcessException {
        GatewayCountQuery query =
                new GatewayCountQuery(startTime, endTime);
        persistToDatabase(query);
        return query.getGatewayCounts();
    }

    public Map<String, Integer> getErrorCounts(long startTime, long endTime)
            throws ProcessException {
        ErrorCountQuery query =
                new ErrorCountQuery(startTime, endTime);
        persistToDatabase(query);
        return query.getCounts();
    }

    public List<Pair<String, Integer>> getIncomingLogCounts()
            throws ProcessException {
        IncomingLogCountQuery query = new IncomingLogCountQuery();
        persistToDatabase(query);
        return query.getEntries();
    }

    public List<Pair<String, Integer>> getOutgoingLogCounts()
            throws ProcessException {
        OutgoingLogCountQuery query = new OutgoingLogCountQuery();
        persistToDatabase(query);
        return query.getEntries();
    }

    // Built only from the in-memory policy stats, pairing each name with itself, in HashMap order.
    public List<Pair<String, String>> getPolicyNames() {
        int size = this.policyStats.size();
        List<Pair<String, String>> list = new ArrayList<>(size);
        for (String policyName : this.policyStats.keySet()) {
            list.add(new Pair<>(policyName, policyName));
        }
        return list;
    }

    // Unlicensed: returns an empty map, so listPolicies keeps the error percentages already in the
    // stats.
    public Map<String, Integer> getPolicyErrorCounts(long startTime, long endTime,
            int gatewayId) throws ProcessException {
        Map<String, Integer> errors;
        if (isLicensed()) {
            PolicyErrorCountQuery query =
                    new PolicyErrorCountQuery(startTime, endTime, gatewayId);
            persistToDatabase(query);
            errors = query.getCounts();
        } else {
            errors = new HashMap<>(0);
        }
        return errors;
    }

    // Same split as getPolicyErrorCounts, with the policy parsed by parseId in licensed mode.
    public Map<String, Integer> getOperationErrorCounts(long startTime, long endTime,
            int gatewayId, String policyId) throws ProcessException {
        Map<String, Integer> errors;
        if (isLicensed()) {
            int policy = parseId(policyId);
            OperationErrorCountQuery query = new OperationErrorCountQuery(
                    startTime, endTime, gatewayId, policy);
            persistToDatabase(query);
            errors = query.getCounts();
        } else {
            errors = new HashMap<>(0);
        }
        return errors;
    }

    // Resolving ids may insert policy and gateway rows, so counting for a name not yet known adds
    // a row for it.
    public int logEvent(LogFileName logFile, String event,
            String policyName, String gatewayName, Level level)
            throws ProcessException {
        int policyId = getPolicyId(policyName);
        int gatewayId = getGatewayId(gatewayName);
        LogCountQuery query =
                new LogCountQuery(event, level, policyId, gatewayId, logFile);
        persistToDatabase(query);
        return query.getCount();
    }

    public List<LogRecordBean> queryLogs(LogFileName logFile, String event,
            String policyName, String gatewayName, Level level, int offset, int limit)
            throws ProcessException {
        // Negative offsets are clamped to 0. The database type is read from the configured data
        // source and passed into the query's builder.
        LogRecordQuery query = new LogRecordQuery.Builder().
                setSearch(event).
                setLevel(level).setPolicyId(getPolicyId(policyName)).
                setGatewayId(getGatewayId(gatewayName)).
                setPolicy(logFile).setOffset(Math.max(offset, 0)).
                setLimit(limit).setDatabaseType(getDatabaseType()).build();
        persistToDatabase(query);
        return query.getRecords();
    }

    // Looks up the data source of the current config, so it shares getConfig's need for a stored
    // performance config.
    private DatabaseType getDatabaseType() {
        String name = getConfig().getDataSource();
        DatabaseManager manager = DatabaseManager.getInstance();
        return manager.getDatabasePolicy(name).getDatabaseType();
    }

    // Runs the statement only when the config is enabled and the mode licensed. Otherwise callers
    // read results from a statement that never ran.
    private void persistToDatabase(StatementRequest update) throws ProcessException {
        MonitoringConfig config = getConfig();
        if (config.isEnabled() && isLicensed()) {
            String database = config.getDataSource();
            writeToDatabase(update, database);
        }
    }

    // Static so it can be used without the manager's config, with the caller naming the database.
    static void writeToDatabase(StatementRequest request,
            String database) throws ProcessException {
        DatabaseManager dbm = DatabaseManager.getInstance();
        dbm.enqueueAndWait(database, request);
    }

    // Seeds the empty name with id 0, the same value lookupId returns for empty names.
    private Map<String, Integer> newEmptyCounter() {
        Map<String, Integer> map = new HashMap<>();
        map.put("", 0);
        return map;
    }

   // Sends a minimal XML body through the config's remote, using the same path as real stats.
   public static ProcessState probeConfig(MonitoringConfig config)
            throws ConstraintException, AbortException, PolicyNotFoundException,
            LowMemoryException {
        byte[] bytes = StringUtils.getUtf8Bytes("<test/>");
        return submitStats(bytes, config);
    }

    // Looks up the config's remote by name as an AbstractRemotePolicy. When that remote is
    // enabled, it runs a request to PERF_PATH with an XML content type and policy logging off. If
    // the remote is disabled, the returned state is fresh and untouched.
    public static ProcessState submitStats(byte[] bytes,
            MonitoringConfig config) throws ConstraintException, AbortException,
            PolicyNotFoundException, LowMemoryException {
        MultiMap parameters = new MultiMap();
        parameters.add("Content-Type", "text/xml; charset=\"utf-8\"");
        String remoteName = config.getRemote();
        CommunicationManager communication = CommunicationManager.getInstance();
        AbstractRemotePolicy remote = communication.getPolicyOfType(
                remoteName, AbstractRemotePolicy.class);
        ProcessState response = new ProcessState();
        if (remote.isEnabled() == true) {
            RequestProcessor processor = RequestProcessor.getInstance();
            processor.processRequest(
                new ListenerSettings.Builder()
                        .setRemotePolicy(remote)
                        .setName(PERF_PATH)
                        .setFunnel(new DataFunnel(bytes, null))
                        .setParameters(parameters)
                        .setResponseState(response)
                        .setLogConfig(PolicyLogConfig.OFF_LOGGING)
                        .build());
        }
        return response;
    }

    /**
     * When the licensed product changes, an enabled configuration is
     * restarted with central console forwarding and incoming stats turned off.
     */
    @Override
    public void onLicenseImported(LicenseImportEvent event) {
        License newLicense = event.getLicense();
        String oldProductName = MonitoringManager.licensedProductName;
        String newProductName = newLicense.getProduct().getName();
        MonitoringConfig config = getConfig();
        boolean enabled = config.isEnabled();
        try {
            // The new name is stored before the comparison, so it is recorded even if the restart
            // below fails.
            MonitoringManager.licensedProductName = newProductName;
            if (Objects.equals(oldProductName, newProductName) == false) {
                if (enabled == true) {
                    // The config passes through modifyMonitoringConfig twice. The first pass, with
                    // enabled false, cancels the minute task and removes the log handler. The
                    // second re-enables it with central console forwarding and incoming stats off,
                    // so the minute task is scheduled again.
                    config.setEnabled(false);
                    modifyMonitoringConfig(config);
                    config.setEnabled(true);
                    config.setSendStatsToCentralConsole(false);
                    config.setAcceptIncomingStats(false);
                    modifyMonitoringConfig(config);
                }
            }
        } catch (Exception e) {
            systemLog.severe("MON_EXCEPTION_MESSAGE", e);
        }
    }

    // Switches AdminListener on if it exists and is off; a PolicyNotFoundException from the lookup
    // is swallowed.
    private void ensureAdminListener()
            throws ListenerException, ValidationException, ManagerException {
        CommunicationManager communication = CommunicationManager.getInstance();
        try {
            AbstractNetworkPolicy listener = communication.getNetworkPolicy(
                    "AdminListener");
            if (listener.isEnabled() == false) {
                listener.setEnabled(true);
                communication.modifyNetworkPolicy(listener);
            }
        } catch (PolicyNotFoundException e) {
        }
    }

    // Licensed here means the license manager reports command center mode. It is read fresh on
    // every call, so mode checks across this class follow license changes at once.
    public static final boolean isLicensed() {
        return LicenseManagerFactory.getLicenseManagerInstance().isCommandCenterMode();
    }

    // Unlike the second ring, the minute index is read and advanced without a lock.
    MonitoringSample currentMinuteBucket() {
        return this.minuteBuckets.get(this.minuteIndex);
    }

    void advanceMinuteIndex() {
        // Advances and wraps in one step; 1439 becomes 0.
        this.minuteIndex = (++this.minuteIndex) % MINUTES_PER_DAY;
    }

    // Returns the live list. Callers here copy it before iterating, but the samples in the copy
    // are shared with the ring.
    public List<MonitoringSample> getMinuteBuckets() {
        return this.minuteBuckets;
    }

    public int getMinuteIndex() {
        return this.minuteIndex;
    }

    // Both second-ring accessors lock the list, the same monitor the constructor used to fill it.
    MonitoringSample currentSecondBucket() {
        synchronized (this.secondBuckets) {
            return this.secondBuckets.get(this.secondIndex);
        }
    }

    void advanceSecondIndex() {
        synchronized (this.secondBuckets) {
            this.secondIndex = (++this.secondIndex) % SECONDS_PER_WINDOW;
        }
    }

    // Reading the second ring is what keeps it running: it stamps the access time and starts the
    // per-second task if it is stopped.
    public List<MonitoringSample> getSecondBuckets() {
        this.lastAccessTime = System.currentTimeMillis();
        startRealTimeTask();
        return this.secondBuckets;
    }

    public int getSecondIndex() {
        return this.secondIndex;
    }

    // Hourly buckets are indexed 0 to 23 and reused every day, so the bucket for the hour now
    // starting is reset for every policy and operation before recordTraffic writes to it. At
    // 14:00, for example, bucket 14 is cleared of the previous day's 14:00 traffic.
    void rollHour() {
        Collection<PolicyStats> policies = this.policyStats.values();
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        for (PolicyStats policy : policies) {
            List<LatencyStats> buckets = policy.getHourlyBuckets();
            buckets.get(hourOfDay).reset();
            Map<String, OperationStats> operations = policy.getOperations();
            Collection<OperationStats> values = operations.values();
            for (OperationStats operation : values) {
                buckets = operation.getBuckets();
                buckets.get(hourOfDay).reset();
            }
        }
        this.hourOfDay = hourOfDay;
    }

    // Adds one Operation per operation with traffic in range, keyed by operation name into the
    // shared result map.
    private void collectOperations(PolicyStats policy,
            Map<String, Operation> aggregated, long startTime, long endTime) {
        Map<String, OperationStats> operations = policy.getOperations();
        Collection<OperationStats> collection = operations.values();
        for (OperationStats operation : collection) {
            List<LatencyStats> buckets = operation.getBuckets();
            aggregate(buckets, startTime, endTime, (q) -> {
                Operation info = new Operation();
                String id = operation.getName();
                info.setName(id);
                MonitoringInfo.toMonitoringInfo(info, q);
                aggregated.put(id, info);
            });
        }
    }

    // Empty, null or non-numeric ids give 0; for example "7" gives 7 and "abc" gives 0.
    private int parseId(String nullableId) {
        int id = 0;
        if (!StringUtils.isEmpty(nullableId)) {
            try {
                id = Integer.parseInt(nullableId);
            } catch (NumberFormatException e) {
                id = 0;
            }
        }
        return id;
    }

    // Static entry point that fetches the singleton. Licensed: per-name request totals replace
    // each gateway's request count, and errors divided by that total give the percentage. A
    // gateway missing from the totals keeps its requests and gets 0 % errors. Unlicensed: the
    // single local gateway is returned as built, with its percentage already computed.
    public static List<Gateway> listGateways(Display display)
            throws ProcessException {
        DecimalFormat format = MonitoringInfo.getDecimalFormat();
        MonitoringManager manager = MonitoringManager.getInstance();
        long[] range = display.getStartEnd();
        Map<String, Gateway> map =
                manager.getGatewayStats(range[0], range[1]);
        List<Gateway> list = new ArrayList<>();

        if (MonitoringManager.isLicensed()) {
            Map<String, Long> requests =
                    manager.getRequestTotals(range[0], range[1]);
            Map<String, Integer> errors =
                    manager.getErrorCounts(range[0], range[1]);
            for (Gateway gateway : map.values()) {
                double errorPct = 0.0;
                String name = gateway.getName();
                if (requests.containsKey(name)) {
                    long count = requests.get(name);
                    gateway.setRequests(count);
                    if (errors.containsKey(name)) {
                        int errorCount = errors.get(name);
                        errorPct = (errorCount / (double) count) * 100;
                    }
                }
                gateway.setErrorPct(MonitoringInfo.round(format, errorPct));
                list.add(gateway);
            }
        } else {
            list.addAll(map.values());
        }
        return list;
    }

}
