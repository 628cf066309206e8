/*
 * Manages the server's database and Redis policies and the resources built from them: for each
 * database policy, a ConnectionPool and a DatabaseWorker fed by a blocking queue; one shared
 * AsyncThreadPool; and a UnifiedJedis client for each enabled Redis policy. Policies loaded from
 * the repository become pools and workers in onObjectsLoaded, and the add, modify and remove
 * operations keep the pool, worker, queue and client maps in step with the stored policies.
 * Synchronous work goes through execute, which borrows a pooled connection, runs a compiler on a
 * statement-tracking proxy and records a History in the stats collector. Asynchronous work goes
 * through enqueue and enqueueAndWait, onReset tears everything down in a fixed order, and a daemon
 * timer evicts idle connections from every pool.
 */
package com.ralreza.server.database;

import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagedObjectEvent;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.restapi.jaxrs.Display;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.util.AsyncThreadPool;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.DatabaseUtils;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.HexUtils;
import com.ralreza.util.MemoryHandler;
import com.ralreza.util.Pair;
import com.ralreza.util.Stage;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.ManagedObjectDescriptorValidator;
import com.ralreza.util.validation.Validators;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import redis.clients.jedis.UnifiedJedis;

import com.ralreza.annotation.ManagedOperation;

@ManagedOperation(enabled = false)
@ManagedBy(value = {DatabasePolicy.class, RedisPolicy.class})
public final class DatabaseManager extends ManagerBase {

    /**
     * "local" policy
     */
    private static final String localPoolName = "localpool";
    /**
     * "db" policy
     */
    public static final String dbPoolName = "dbpool";
    /**
     * Directory name for database policies
     */
    private static final String databasePolicyType = "DatabasePolicy";
    /**
     * Directory name for redis policies
     */
    private static final String redisPolicyType = "RedisPolicies";
    /**
     * Display name given to the "db" policy when it has another one
     */
    private static final String archivingPolicyName = "Archiving Policy";
    /**
     * The name of the thread pool
     */
    private static final String threadPoolName = "db_thread_pool";
    /**
     * An empty database policy array used as the type of policy listings
     */
    private static final DatabasePolicy[] NO_POLICIES = new DatabasePolicy[0];
    public static final int MIN_POOL_SIZE = 5;
    /**
     * Size of the thread pool used when the policies allow a single connection
     */
    private static final int DEFAULT_POOL_SIZE = 5;
    /**
     * Interval, in minutes, of the memory monitor task
     */
    private static final long IDLE_CHECK_MINUTES = 5L;

    /**
     * Thread Pool for database operations
     */
    private AsyncThreadPool threadPool;
    /**
     * Connection pools for each database policy keyed by policy reference name
     */
    private final Map<String, ConnectionPool> connectionPools = new HashMap<>();
    /**
     * Workers that process the queued statements, keyed by policy reference name
     */
    private final Map<String, DatabaseWorker> queueWorkers = new HashMap<>();
    /**
     * The queues that contain statements to execute asynchronously
     */
    private final Map<String, BlockingQueue<StatementRequest>> queues = new HashMap<>();
    /**
     * Redis clients keyed by policy display name
     */
    private final Map<String, UnifiedJedis> redisClients = new HashMap<>();
    /**
     * The singleton
     */
    private static DatabaseManager instance;

    // Receives a History from every execute call; the stats accessors at the end of the class read
    // their journals from it.
    private final DatabaseStatsCollector statsCollector;

    private DatabaseManager() {
        super("PSC_DATABASE_MANAGER_NAME", 4);
        // Registered once, by the singleton's constructor. On a network interface change it acts
        // only when isFinished() reports true. It then rebuilds all pools, workers, queues and
        // clients by calling onReset and then advance. It reaches the manager through getInstance
        // rather than capturing this.
        NetworkInterfacePolicy.addNetworkChangeListener(event -> {
            final DatabaseManager dbm = DatabaseManager.getInstance();
            // Ensure that the DatabaseManager is running
            if (!dbm.isFinished()) {
                return;
            }
            final Object policy = event.getSource();
            if (NetworkInterfacePolicy.hasIpForMgmtListenersChanged((NetworkInterfacePolicy)policy)
                    || NetworkInterfacePolicy.hasIpChanged((NetworkInterfacePolicy)policy)) {
                dbm.onReset();
                dbm.advance();
            }
        });
        // The timer is created as a daemon, so its thread does not keep the JVM alive. Both tasks
        // share that one thread, so a slow run of one delays the other. The memory monitor first
        // runs after five minutes and then every five; idle eviction starts after one minute and
        // repeats every minute, the same as the one-minute idle limit in
        // ConnectionPool.evictExpiredConnections.
        Timer memoryMonitorTimer = new Timer("Database Manager", true);
        memoryMonitorTimer.schedule(new MemoryMonitorTask(),
                                    TimeUnit.MINUTES.toMillis(IDLE_CHECK_MINUTES),
                                    TimeUnit.MINUTES.toMillis(IDLE_CHECK_MINUTES));
        // Schedule task to evict idle connections.
        memoryMonitorTimer.schedule(new IdleEvictionTask(),
                                    TimeUnit.MINUTES.toMillis(1),
                                    TimeUnit.MINUTES.toMillis(1));
        this.statsCollector = new DatabaseStatsCollector();
    }

    @ManagedOperation
    public static final synchronized DatabaseManager getInstance() {
        // Created lazily under the class lock, so concurrent callers get the same instance; the
        // constructor registers a listener and starts a timer, so it must run only once.
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    @Override
    public final Stage advance() {
        // Failures from the base advance are printed and swallowed, so callers always get the
        // singleton back and never see the exception.
        try {
            super.advance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DatabaseManager.instance;
    }

    /**
     * Returns the thread pool
     *
     * @return thread pool for database operations
     */
    public final synchronized AsyncThreadPool getThreadPool() {
        return threadPool;
    }

    /**
     * Returns a connection pool given a policy
     *
     * @param databasePolicy to get a pool for
     * @return connection pool
     */
    public ConnectionPool getConnectionPool(DatabasePolicy databasePolicy) {
        // Returns null when no pool is registered under the policy's reference name, for example
        // after removeDatabasePolicy or before the policies are loaded.
        synchronized (connectionPools) {
           return connectionPools.get(databasePolicy.getReferenceName());
        }
    }

    @ManagedOperation
    public final DatabasePolicy createDatabasePolicy() {
        DatabasePolicy policy = new DatabasePolicy();
        // If name generation fails, the stack trace is printed and the policy is returned with no
        // reference or display name set.
        try {
            String name = ManagedObjectSupport.generateName(DatabasePolicy.class);
            policy.setReferenceName(name);
            policy.setDisplayName(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return policy;
    }

    private final void validateDatabasePolicy(DatabasePolicy policy) throws ManagerException {
        // Checks run only for SSL-enabled policies: the SSL initiation policy name must be present
        // and must name an existing SslInitiationPolicy. Any ValidationException is rethrown as a
        // ManagerException with the same message, so callers see a single exception type.
        if (policy.isSslEnabled()) {
            try {
                String sslInitiationPolicyName = policy.getSslInitiationPolicy();
                Validators.REQUIRED.validate(sslInitiationPolicyName,
                               ResourceBundleWrapper.LOGGING.getString("DB_POL_SSL_POLICY"));
                ManagedObjectDescriptorValidator.EXISTS_VALIDATOR.validate(
                        ManagedObjectDescriptor.create(SslInitiationPolicy.class,
                                                       sslInitiationPolicyName),
                                                       ResourceBundleWrapper.LOGGING.getString("DB_POL_SSL_POLICY"));
            } catch (ValidationException ve) {
                throw new ManagerException(ve.getMessage(), ve);
            }
        }
    }

    @ManagedOperation
    public final void addDatabasePolicy(DatabasePolicy policy) throws ManagerException {
        // Validation runs first, so an invalid policy is neither stored nor given a pool and
        // worker.
        validateDatabasePolicy(policy);
        addObject(databasePolicyType, policy);
        createPool(policy);
    }

    @ManagedOperation
    public final void modifyDatabasePolicy(DatabasePolicy policy) throws ManagerException {
        validateDatabasePolicy(policy);
        // The pool is rebuilt after the policy is stored, so the new pool reads the updated
        // settings. The MODIFY event is fired in finally, so dependents are notified even if
        // reloadPool throws.
        modifyObjectQuietly(databasePolicyType, policy);
        try {
            reloadPool(policy);
        } finally {
            DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
        }
    }

    @ManagedOperation
    public final void removeDatabasePolicy(String policyName) throws ManagerException, DependencyException {
        // Removes the stored policy, then its pool and worker, then its queue; any requests still
        // in that queue are dropped with it.
        removeObject(databasePolicyType, policyName);
        removePool(policyName);
        queues.remove(policyName);
    }

    @ManagedOperation
    public final DatabasePolicy getDatabasePolicy(String policyName) {
        return (DatabasePolicy) getObject(databasePolicyType, policyName);
    }

    @ManagedOperation
    public final DatabasePolicy[] getDatabasePolicies() {
        return listObjects(databasePolicyType, false, NO_POLICIES);
    }

    public final String[] getDatabasePolicyNames() {
        return listNames(databasePolicyType, false);
    }

    @ManagedOperation
    public final void addRedisPolicy(RedisPolicy policy) throws ManagerException {
        addObject(redisPolicyType, policy);
        createRedisClient(policy);
    }

    // Clients are cached by display name. Because computeIfAbsent runs inside the lock, two
    // callers asking for the same name share one client. A disabled policy gets no client, and
    // null is returned.
    private UnifiedJedis createRedisClient(RedisPolicy policy) {
        if (policy.isEnabled()) {
            synchronized (redisClients) {
                return redisClients.computeIfAbsent(policy.getDisplayName(), k -> {
                    return RedisClientFactory.create(policy);
                });
            }
        }
        return null;
    }

    @ManagedOperation
    public final void modifyRedisPolicy(RedisPolicy policy) throws ManagerException {
        String displayName = policy.getDisplayName();
        // The old client is closed and removed before the policy is stored, so a renamed or
        // disabled policy does not leave its previous client open. A new client is created only if
        // the modified policy is enabled.
        closeRedisClient(displayName);
        modifyObject(redisPolicyType, policy);
        createRedisClient(policy);
    }

    private void closeRedisClient(String displayName) {
        synchronized(redisClients) {
            UnifiedJedis client = redisClients.remove(displayName);
            if (client != null) {
                client.close();
            }
        }
    }

    @ManagedOperation
    public final void removeRedisPolicy(String policyName) throws DependencyException, ManagerException {
        removeObject(redisPolicyType, policyName);
        // The client is looked up under the given policy name, the same key getRedisClient uses.
        closeRedisClient(policyName);
    }

    @ManagedOperation
    public final RedisPolicy getRedisPolicy(String policyName) {
        return (RedisPolicy) getObject(redisPolicyType, policyName);
    }

    @ManagedOperation
    public final RedisPolicy[] getRedisPolicies() {
        return listObjects(redisPolicyType, false, new RedisPolicy[]{});
    }

    @ManagedOperation
    public final String[] getRedisPolicyNames() {
        return listNames(redisPolicyType, false);
    }

    /**
     * Starts the database policy's worker
     *
     * @param policyName reference name of the database policy
     */
    private final void startQueueWorker(String policyName) {
        // An existing queue is reused, so when reloadPool replaces the worker, requests already
        // queued for the policy go to the new worker instead of being lost.
        BlockingQueue<StatementRequest> queue = queues.get(policyName);
        if (queue == null) {
            queue = new LinkedBlockingQueue<>();
            queues.put(policyName, queue);
        }
        DatabaseWorker worker = new DatabaseWorker(queue, policyName, false);
        queueWorkers.put(policyName, worker);
        worker.start();
    }

    /**
     * Adds an async request to the queue for execution
     *
     * @param policyName name of the database to access
     * @param request request to be processed
     */
    public final void enqueue(String policyName, StatementRequest request) {
        BlockingQueue<StatementRequest> queue = queues.get(policyName);
        // Each accepted request reserves one kilobyte under the "database" memory account, and
        // onReset releases one kilobyte per request still queued. If there is no queue for the
        // policy or the reservation fails, the request is silently dropped. An interrupt during
        // put is swallowed and the request is not queued.
        if (queue != null && SystemUtil.getSystemMemoryInfo().tryReserve("database", 1L, BinaryDataUnit.KILOBYTES)) {
            try {
                queue.put(request);
            } catch (InterruptedException ie) {
                //ignore; the system is shutting down
            }
        }
    }

    /**
     * Enqueues a request and blocks until its been processed
     *
     * @param databasePolicyName the database pool to get the connection from
     * @param stmt information for processing the statement
     * @throws ProcessException should there be an error
     */
    public final void enqueueAndWait(String databasePolicyName, StatementRequest stmt) throws ProcessException {
        BlockingQueue<StatementRequest> queue = queues.get(databasePolicyName);
        if (queue != null && SystemUtil.getSystemMemoryInfo().tryReserve("database", 1L, BinaryDataUnit.KILOBYTES)) {
            try {
                // The flags are reset before queuing, so awaitQueryResult's isCompleted check
                // reflects this run and not an earlier use of the same request object. As with
                // enqueue, a missing queue or a failed memory reservation returns at once, without
                // running the statement or throwing.
                stmt.setAsynchronous(false);
                stmt.setCompleted(false);
                queue.put(stmt);
                awaitQueryResult(stmt);
            } catch (InterruptedException ie) {
                //ignore; the system is shutting down
            }
        }
    }

    /**
     * Executes statements on a pooled connection of the given policy and
     * commits them if needed
     *
     * @param <T> return type of the compiler
     * @param <E> exception type thrown by the compiler
     * @param policy database policy to access
     * @param c compiler
     * @param useAutoCommit true if the connection should be set to auto commit
     * mode; false if the transaction semantics of the connection should be
     * used
     * @param state thread state
     * @return value returned by the compiler
     * @throws SQLException general exception
     * @throws E compiler exception
     */
    public final <T, E extends Exception> T execute(DatabasePolicy policy,
                                                    com.ralreza.util.ScriptCompiler<Connection, T, E> c,
                                                    boolean useAutoCommit,
                                                    ProcessState state) throws SQLException, E {
        // Timing covers the whole call, including the wait for a pooled connection. The elapsed
        // milliseconds are added to the state's expiry time in finally; for example, a call
        // starting at 1000 and ending at 1250 pushes the expiry 250 ms later.
        long startTime = System.currentTimeMillis();
        ConnectionPool pool = getConnectionPool(policy);
        T val = null;
        Connection conn = null;
        History history = new History(policy, state.getProjectNode(), state.getTask());
        try {
            // If getConnection throws, conn stays null. releaseConnection ignores a null
            // connection, so finally then only adjusts the expiry and records the history.
            conn = pool.getConnection();
            history.setInUseCount(pool.getInUseCount());
            history.markStarted();
            DatabaseUtils.setAutoCommitIfChanged(conn, useAutoCommit);
            // The compiler receives the tracking proxy, not the raw connection, so every statement
            // it prepares is captured. The list is read back from the proxy's
            // StatementTrackingHandler and stored as strings in the history.
            Connection proxy = StatementTrackingHandler.wrap(conn);
            val = c.compile(proxy);
            history.markCompleted();
            List<String> statements = ((StatementTrackingHandler) Proxy.getInvocationHandler(proxy)).getStatements()
                    .stream().map(PreparedStatementWrapper::toString)
                    .collect(Collectors.toList());
            history.setStatements(statements);
            // The commit runs only after the compiler succeeds. An SQLException marks the history
            // failed and rolls back before rethrowing. An exception of type E that is not an
            // SQLException skips both markFailed and the rollback, but the connection is still
            // released and the history recorded.
            DatabaseUtils.commitIfNeeded(conn);
        } catch (SQLException sqe) {
            history.markFailed();
            DatabaseUtils.rollbackQuietly(conn);
            throw sqe;
        } finally {
            // The release runs on every path. It returns the connection to the pool's idle list,
            // lowers the pool's in-use count and wakes any caller waiting in getConnection; a
            // draining pool closes it instead.
            pool.releaseConnection(conn);
            long endTime = System.currentTimeMillis();
            state.setExpiryTime(state.getExpiryTime() + (endTime - startTime));
            statsCollector.record(history);
        }
        return val;
    }

    @Nonnull
    private com.ralreza.server.statistics.StatsJournal<DBPeriodicStats, History> getPeriodicStats(String datasourceName) {
        return statsCollector.getDataSourceJournal(datasourceName);
    }

    /**
     * Waits for a query to be processed
     *
     * @param request unit of work to process
     * @throws InterruptedException
     * @throws ProcessException
     */
    public static void awaitQueryResult(StatementRequest request) throws InterruptedException, ProcessException {
        // A single wait of at most one minute on the request's monitor. If the request is still
        // not completed when the wait returns, the method goes on without error unless an
        // exception was recorded on the request.
        synchronized (request) {
            if (!request.isCompleted()) {
                request.wait(TimeUnit.MINUTES.toMillis(1));
            }
        }
        // A failure recorded on the request is wrapped in a ProcessException whose message
        // includes the request's SQL.
        if (request.getException() != null) {
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("DB_FAILED_TO_EXECUTE_QUERY", request.getSql()), request.getException());
        }
    }

    @Override
    protected final String[] getDirectoryNames() {
        return new String[]{databasePolicyType, redisPolicyType};
    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        // The LinkedHashSet keeps database policies ahead of Redis policies in the returned order.
        Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet<>();
        dependencies.add(new ConfigurationParameter<>(DatabasePolicy.class, new DatabasePolicyStore()));
        dependencies.add(new ConfigurationParameter<>(RedisPolicy.class, new RedisPolicyStore()));
        return dependencies;
    }

    @Override
    protected final void onDirectoryLoading(String dirName) {
        // Before database policies load, any stored "localpool" node is removed from the
        // repository, so no pool or worker is built for it. A backing store failure leaves the
        // node in place, and loading continues.
        if (databasePolicyType.equals(dirName)) {
            try {
                PreferencesWrapper repository = getRepository(dirName);
                if (repository.nodeExists(localPoolName)) {
                    repository.childNode(localPoolName).removeNode();
                }
            } catch (BackingStoreException e) {
                // Ignore... we tried.
            }
        }
    }

    @Override
    protected final void onObjectsLoaded(String dirName, ManagedObject[] objects) {
        //init any db pools that have been created
        if (databasePolicyType.equals(dirName)) {
            // The thread pool size is the sum of every policy's maximum connections; for example,
            // policies with 10 and 4 give 14. A total of exactly 1 is raised to DEFAULT_POOL_SIZE,
            // 5.
            int poolSize = 0;
            for (ManagedObject object : objects) {
                DatabasePolicy policy = (DatabasePolicy) object;
                String policyRefName = policy.getReferenceName();
                String policyDisplayName = policy.getDisplayName();
                systemLog.fine("DB_CONN_INIT",policyDisplayName);
                synchronized (connectionPools) {
                    connectionPools.put(policyRefName, new ConnectionPool(policy));
                }
                systemLog.fine("DB_CONN_INIT_DONE", policyDisplayName);
                poolSize += policy.getMaxConn();
                // A policy whose reference name is "dbpool" but whose display name differs is
                // renamed to "Archiving Policy" and marked to be saved.
                if (dbPoolName.equals(policyRefName) && !dbPoolName.equals(policyDisplayName)) {
                    try {
                        policy.setDisplayName(archivingPolicyName);
                    } catch (ValidationException e) {
                        e.printStackTrace();
                    }
                    policy.setMarkedToBeSaved(true);
                }
                startQueueWorker(policyRefName);
            }
            systemLog.fine("DB_POOL_START",threadPoolName);
            if (poolSize == 1) {
                poolSize = DEFAULT_POOL_SIZE;
            }
            // Created once, after all pools and workers exist; onReset shuts it down.
            threadPool = new AsyncThreadPool("db", poolSize, "Database Thread");
            systemLog.fine("DB_POOL_STARTED",threadPoolName);
        }
    }

    @Override
    protected synchronized void onReset() {
        // Workers are stopped before their queues are cleared. Each cleared queue releases one
        // kilobyte per pending request, undoing the reservations made by enqueue and
        // enqueueAndWait.
        for (DatabaseWorker worker : queueWorkers.values()) {
            worker.shutdown();
        }
        queueWorkers.clear();
        MemoryHandler memnt = SystemUtil.getSystemMemoryInfo();
        for (BlockingQueue<StatementRequest> queue : queues.values()) {
            final int count = queue.size();
            queue.clear();
            memnt.release("database", count, BinaryDataUnit.KILOBYTES);
        }
        queues.clear();
        if (threadPool != null) {
            threadPool.shutdown();
        }
        // Each pool's shutdown closes its idle connections and marks the pool draining.
        // Connections still checked out are then closed when released, instead of going back into
        // a discarded pool.
        synchronized (connectionPools) {
            for (ConnectionPool pool : connectionPools.values()) {
                pool.shutdown();
            }
            connectionPools.clear();
        }
        synchronized (this.redisClients) {
            redisClients.forEach((policyName, client) -> {
                client.close();
            });
            redisClients.clear();
        }
    }

    @Override
    public final synchronized void stop() throws Exception {
        // Runs the teardown before the base stop, under the same instance lock as onReset.
        onReset();
        super.stop();
    }

    @Override
    public final void onObjectEvent(ManagedObjectEvent event) {
        // Ensure that the DatabaseManager is running
        if (!isFinished()) {
            return;
        }
        // Each dependent that is a database policy still present has its pool and worker rebuilt.
        // Failures are logged one dependent at a time, so one bad policy does not stop the others
        // from reloading.
        for (ManagedObjectDescriptor depDescriptor : event.getDependents()) {
            try {
                Class type = depDescriptor.getManagedObjectClass();
                if (DatabasePolicy.class.isAssignableFrom(type)) {
                    DatabasePolicy dependent = getDatabasePolicy(depDescriptor.getManagedObjectReferenceName());
                    if (dependent != null) {
                        reloadPool(dependent);
                    }
                }
            } catch (Exception e) {
                systemLog.severe(e.getMessage(), e);
            }
        }
    }

    /**
     * Installs a JDBC driver
     *
     * @param driverBytes content of the JDBC driver file
     * @param driver Driver file to install
     * @throws ManagerException format or content error
     */
    public final static void installDriver(byte[] driverBytes, JdbcDriver driver) throws ManagerException {
        // The driver type must have at least one known DriverVersion; otherwise an
        // IllegalArgumentException is thrown before any checksum is computed.
        if (DriverVersion.findByDriver(driver).isEmpty()) {
            throw new IllegalArgumentException("Most likely you just added a new database type. "
                    + "You need to upgrade JDBC_DRIVERS_SHA1_DIGESTS with the list of allowed upgrade hashes");
        }
        // The SHA-1 fingerprint of the supplied bytes must match a known DriverVersion whose
        // driver deep-equals the requested one; otherwise the bytes are rejected and nothing is
        // written.
        final String hashSum = PKIKeyStoreUtils.sha1Fingerprint(driverBytes);
        DriverVersion version = DriverVersion.findByChecksum(hashSum);
        if (version == null || !DeepObjects.deepEquals(driver, version.getDriver())) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("DB_DRIVER_HASH_MISMATCH"));
        }
        String fileName = driver.getFileName();
        String basePath = XmlServer.getBaseDirectory();
        File driverDirectory = new File(basePath + File.separator + "lib");
        File tempDriverFile = new File(driverDirectory, fileName + ".tmp");
        File finalDriverFile = new File(driverDirectory, fileName);
        try {
            // The bytes are first written to a ".tmp" file beside the target in the base
            // directory's lib folder and then renamed into place, so the final file name appears
            // only after the write has finished. If the rename fails, the temp file is deleted.
            FileUtils2.writeBytes(tempDriverFile, driverBytes, false);
            if (!tempDriverFile.renameTo(finalDriverFile)) {
                tempDriverFile.delete();
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("DB_DRIVER_FAILED_TO_WRITE"));
            }
        } catch (IOException ioe) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("DB_DRIVER_FAILED_TO_WRITE", ioe));
        }
    }

    /**
     * Returns driver version
     *
     * @param databaseType database type
     * @param useMsJdbc true to use the Microsoft JDBC driver for SQL Server
     * @return The version information
     */
    public static String getDriverVersion(DatabaseType databaseType, boolean useMsJdbc) {
        JdbcDriver driver = getDriver(databaseType, useMsJdbc);
        if (driver == null) {
            throw new IllegalArgumentException(databaseType.toString());
        }
        try {
            File basePath = new File(XmlServer.getBaseDirectory() + File.separator + "lib");
            String jdbcDriverFile = driver.getFileName();
            // The digest of the installed driver file is formatted as spaced hex, the form passed
            // to findByChecksum. A certified version reports "Default", otherwise its version
            // string. Any failure, including a missing file or a checksum with no known version,
            // yields "0.0".
            final String allegedDigest = HexUtils.toSpacedHex(FileUtils2.computeDigest(new File(basePath, jdbcDriverFile), "SHA-1"));
            DriverVersion driverVersion = DriverVersion.findByChecksum(allegedDigest);
            return driverVersion.isCertified() ? "Default" : driverVersion.getVersion();
        } catch (Exception e) {
            return "0.0";
        }
    }

    /**
     * Lookup JDBC driver
     *
     * @param databaseType database type
     * @param useMsJdbc true to use the Microsoft JDBC driver for SQL Server
     * @return JDBC driver
     */
    protected final static JdbcDriver getDriver(DatabaseType databaseType, boolean useMsJdbc) {
        // MYSQL maps to the MariaDB driver, and SQLSERVER picks between two drivers based on
        // useMsJdbc. Any type not listed raises an IllegalStateException.
        switch (databaseType) {
            case DB2:
                return JdbcDriver.DB2;
            case MYSQL:
                return JdbcDriver.MARIADB;
            case ORACLE:
            case ORACLE_RAC:
                return JdbcDriver.ORACLE;
            case SQLSERVER:
                return useMsJdbc ? JdbcDriver.MSJDBC : JdbcDriver.JTDS;
            case POSTGRE_SQL:
                return JdbcDriver.POSTGRESQL;
            default:
                throw new IllegalStateException("No designated JDBC driver for database type: " + databaseType);
        }
    }

    /**
     * Task periodically evicts idle connections from all pools.
     */
    public void evictIdleConnections() {
        // Holds the connectionPools lock for the whole sweep, so pools are not added or removed
        // mid-iteration. Each pool closes the idle connections pooled more than a minute ago.
        synchronized (connectionPools) {
            for (ConnectionPool p : connectionPools.values()) {
                p.evictExpiredConnections();
            }
        }
    }

    /**
     * Used to recreate the connection pool when a policy is modified.
     *
     * @param policy The policy that the connection pool is based on.
     */
    private final void reloadPool(DatabasePolicy policy) {
        // The old pool is drained and marked draining before the new one is registered, so
        // connections borrowed from the old pool are closed when released rather than reused.
        removePool(policy.getReferenceName());
        createPool(policy);
    }

    /**
     * Removes pool and kills idle connections.
     *
     * @param policyRefName The name of the policy that the connection pool is
     * based on.
     */
    private final void removePool(String policyRefName) {
        ConnectionPool pool;
        synchronized (connectionPools) {
            // Only the map removal is locked. The draining happens outside the lock, so closing
            // connections does not block other pool lookups.
            pool = connectionPools.remove(policyRefName);
        }
        // Go ahead and clean up the connection pool, no more connections for you!
        if (pool != null) {
            pool.drainIdleConnections();
        }
        // The policy's queue is kept here so startQueueWorker can reuse it; only
        // removeDatabasePolicy drops it.
        DatabaseWorker worker = queueWorkers.remove(policyRefName);
        if (worker != null) {
            worker.shutdown();
        }
    }

    /**
     * Creates a new connection pool.
     *
     * @param policy that the connection pool is based on.
     */
    private final void createPool(DatabasePolicy policy) {
        String policyRefName = policy.getReferenceName();
        synchronized (connectionPools) {
            // Replaces any existing pool under the same reference name; the worker is started
            // after the pool is registered.
            connectionPools.put(policyRefName, new ConnectionPool(policy));
        }
        startQueueWorker(policyRefName);
    }

    public UnifiedJedis getRedisClient(String name) {
        synchronized (this.redisClients) {
            // A cached client is returned directly. Otherwise the named policy is looked up and a
            // client created, where computeIfAbsent in createRedisClient keeps concurrent first
            // calls from creating two clients. Returns null for a disabled policy.
            if (this.redisClients.containsKey(name)) {
                return this.redisClients.get(name);
            }
        }
        return createRedisClient(getRedisPolicy(name));
    }
    
    public void flushStatistics() {
        this.statsCollector.flush();
    }

    public DataSource getDataSourceStats(String databaseName, Display segment) {
        com.ralreza.server.statistics.StatsJournal<DBPeriodicStats, History> journal
                = getPeriodicStats(databaseName);
        // A new DataSource named after the database is filled by the journal for the requested
        // segment.
        DataSource dataSource = new DataSource();
        dataSource.setName(databaseName);
        return journal.populate(segment, dataSource);
    }

    public Policy getPolicyStats(String datasourceName, String policy, Display segment) {
        Policy p = new Policy();
        p.setName(policy);
        // The journal for this datasource and policy fills a new Policy named after the policy,
        // for the requested segment.
        return this.statsCollector.getPolicyJournal(datasourceName, policy)
                .populate(segment, p);
    }

    public Map<Pair<String, String>, com.ralreza.server.statistics.StatsJournal<DBPeriodicStats, History>> getStatsMap(
                            String fromDate, String toDate) {
        // Returns the collector's journals keyed by a Pair of strings, selected by the two date
        // strings, which are passed straight through.
        return this.statsCollector.getJournals(fromDate, toDate);
    }
}
