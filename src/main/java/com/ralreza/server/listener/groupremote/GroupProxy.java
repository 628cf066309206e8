package com.ralreza.server.listener.groupremote;

import com.ralreza.server.ValidationException;
import com.ralreza.server.cloud.CloudException;
import com.ralreza.server.cloud.CloudManager;
import com.ralreza.server.cloud.CloudPolicy;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractProcessListener;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.AbstractTcpRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessListener;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.RequestThrottle;
import com.ralreza.server.listener.RetryException;
import com.ralreza.server.listener.UnavailableException;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.jms.AbstractJmsRemotePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.snmp.SnmpAgent;
import com.ralreza.util.TimedCache;
import com.ralreza.util.CookieUtils;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Listener that stands in for a group of remote policies. It picks one server per request (the
 * affinity server first, then the strategy's policy chooser), stores the chosen policy and its
 * active handler on the process state, and delegates listener calls to that handler. It also
 * tracks per-server state for failover and Retry-After waits.
 */
public class GroupProxy extends AbstractProcessListener {

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /**
     * The list of available servers is reused for 5000 ms before it is rebuilt from the entries'
     * states.
     */
    private static final long AVAILABLE_CACHE_MILLIS = TimeUnit.SECONDS.toMillis(5);
    /**
     * 60 seconds, converted back to 60000 ms when the cloud refresh task is scheduled.
     */
    private static final long CLOUD_REFRESH_SECONDS = TimeUnit.MINUTES.toSeconds(1);
    /**
     * At most one reachability probe every 2000 ms, so a burst of failures against a down server
     * doesn't probe it over and over.
     */
    private static final long STATE_CHECK_MILLIS = TimeUnit.SECONDS.toMillis(2);

    /**
     * Number of server affinity entries to remember.
     */
    private static final int AFFINITY_CACHE_SIZE = 200000;

    /**
     * Timer for checking that failover servers are back up and for checking
     * that cloud-enabled remote systems still exist.
     * This timer is a daemon thread.
     */
    private static final Timer timer = new Timer("GroupProxySender", true);

    /**
     * Static, so every group proxy shares the same connection counts. Reservations and releases
     * pass this lock and map to RequestThrottle.
     */
    private static final Object connectionLimitLock = new Object();
    private static final Map<String, Integer> connectionCounts = new HashMap<String, Integer>();

    /** lock for servers, availableCache and availableCacheExpiry */
    private final Object serversLock = new Object();

    /** lock for lastStateCheck and failoverInProgress */
    private final Object stateLock = new Object();

    private final GroupRemotePolicy groupPolicy;
    private final TimedCache<String, String> affinityCache;

    private final PolicyChooser policyChooser;

    /**
     * The servers of the group, keyed by {@link #serverKey}.  Each remote
     * policy may have multiple servers if it's cloud enabled.  Access is
     * guarded by serversLock; the map is replaced in {@link #refreshPolicies}.
     */
    private Map<String, ServerEntry> servers;
    /**
     * Result of listAvailable, valid only while the current time is below availableCacheExpiry. It
     * is set to null whenever the map is replaced or a server's state changes.
     */
    private List<String> availableCache;
    private long availableCacheExpiry;

    /**
     * Guarded by this object's monitor; startTasks, stopTasks and isRunning are synchronized.
     */
    private boolean running;
    private TimerTask cloudRefreshTask;
    private TimerTask retryTask;

    /**
     * Time in millis of the last check performed to see if any servers are
     * unavailable.  This is used for failover to prevent repeated checking of
     * servers that may be down.
     */
    private long lastStateCheck;
    /**
     * True while one thread probes a server in checkFailover; other failing threads wait on
     * stateLock until it is cleared.
     */
    private boolean failoverInProgress;

    /**
     * The server map starts empty and is filled by refreshPolicies in startTasks. Choosing a
     * policy before then finds no server and aborts.
     */
    public GroupProxy(final GroupRemotePolicy policy) {
        groupPolicy = policy;
        affinityCache = new ExpiringCache<String, String>("affinity", AFFINITY_CACHE_SIZE, 1);
        policyChooser = groupPolicy.getStrategy().getPolicyChooser(policy);
        servers = new HashMap<>();
    }

    @Override
    public final AbstractNetworkPolicy getNetworkPolicy() {
        return groupPolicy;
    }

    @Override
    public final synchronized void startListener() {
        // A second start without a stop does nothing.
        if (!running) {
            long retryDelayMillis = TimeUnit.SECONDS.toMillis(groupPolicy.getRetryDelay());
            // Fills the server map first. The cloud refresh repeats only when some remote policy
            // has a cloud policy; otherwise the server list stays fixed until the next start.
            if (refreshPolicies()) {
                long cloudRefreshMillis = TimeUnit.SECONDS.toMillis(CLOUD_REFRESH_SECONDS);
                cloudRefreshTask = new CloudRefreshTask();
                timer.schedule(cloudRefreshTask, cloudRefreshMillis, cloudRefreshMillis);
            } else {
                cloudRefreshTask = null;
            }

            running = true;

            // Only one retry task is ever scheduled for this proxy.
            if (retryTask != null) {
                retryTask.cancel();
            }
            retryTask = new RetryTask();
            // The retry delay is in seconds; for example, 30 gives a first run after 30000 ms and
            // then one every 30000 ms.
            timer.schedule(retryTask, retryDelayMillis, retryDelayMillis);
        }
    }

    @Override
    public final synchronized void stopListener() {
        if (running) {
            // A task already in its run may finish it. Both tasks check isRunning before doing
            // work.
            running = false;
            if (cloudRefreshTask != null) {
                cloudRefreshTask.cancel();
            }
            retryTask.cancel();
        }
    }

    @Override
    public final void sendRequest(final ProcessState state, final DataFunnel dest) throws AbortException, RetryException, ConstraintException {
        String serverKey = serverKeyFor(state);
        ProcessListener peer = state.getProtocolHandler();

        // -1 means not measured. On failure count stays -1, and time is measured in the finally
        // block.
        long time = -1;
        long count = -1;
        policyChooser.requestStarted(serverKey);
        long startMillis = System.currentTimeMillis();
        try {
            peer.sendRequest(state, dest);
            time = System.currentTimeMillis() - startMillis;
            count = dest.getSize();
        } catch (DataFunnelExportException ex) {
            // Export failures abort with a server fault and don't trigger failover.
            ErrorInfo errorInfo = ErrorInfo.serverFaultOf(ex);
            throw new AbortException(errorInfo, ex);
        } catch (UnavailableException ex) {
            // With failover, the server is checked (and may be marked UNREACHABLE) and the request
            // is retried through RetryException. Without failover the exception propagates
            // unchanged.
            if (groupPolicy.isUseFailover()) {
                String policyName = ManagedObjectUtil.describeWithName(state.getRemotePolicy());
                LOG.warning("GRPRXSND_NOT_RESPONDING", policyName, ex);
                checkFailover(state);
                String message = ResourceBundleWrapper.LOGGING.getString(
                        "GRPRXSND_NOT_RESPONDING", policyName);
                throw new RetryException(message);
            } else {
                throw ex;
            }
        } finally {
            if (time == -1) {
                time = System.currentTimeMillis() - startMillis;
            }
            policyChooser.requestCompleted(serverKey, count, time);
        }
    }

    @Override
    public void prepare(ProcessState state) throws AbortException, RetryException {
        // Order matters: the handler prepares the response first, then a 503 becomes a
        // RetryException before the policy chooser sees the response.
        state.getProtocolHandler().prepare(state);
        handleRetryAfter(state);
        policyChooser.responsePrepared(state);
    }

    @Override
    public final void log(final ProcessState state) {
        state.getProtocolHandler().log(state);
    }

    @Override
    public final void release(final ProcessState state) {
        state.getProtocolHandler().release(state);
        // Releases the reservation made in connect, which is recorded on the state under
        // GROUP_PROXY_CONNECTION_RESERVED.
        if (groupPolicy.isLimitConnections()) {
            RequestThrottle.release(state.getRemotePolicy().getReferenceName(), state,
                    connectionLimitLock, connectionCounts,
                    ProcessStateKey.GROUP_PROXY_CONNECTION_RESERVED);
        }
    }

    @Override
    public final boolean isAvailable() {
        return false;
    }

    @Override
    public final RequestContext getMatchable(final ProcessState state) {
        return state.getProtocolHandler().getMatchable(state);
    }

    @Override
    public final boolean canProcess(final ProcessState state) throws ConstraintException, AbortException {
        return state.getProtocolHandler().canProcess(state);
    }

    @Override
    public final void unmarshall(final ProcessState state, final DataFunnel source,
                                 final RequestHandler filter, final RequestContext matchable) throws AbortException,
            ConstraintException {
        state.getProtocolHandler().unmarshall(state, source, filter, matchable);
    }

    @Override
    public final void marshall(final ProcessState state, final DataFunnel dataFunnel) throws AbortException, LowMemoryException, ConstraintException {
        // A preselected policy is used as is and is never swapped for another server on failure.
        AbstractRemotePolicy preselectedPolicy = (AbstractRemotePolicy) state.getStateValue(
                ProcessStateKey.PRESELECTED_REMOTE_POLICY);
        int attemptsAfterCheck = 0;

        // The first attempt saves the request values and later attempts restore them, so a retry
        // starts from the same state.
        copyProcessState(state);

        // If there's a failing connection, it might go ahead and check for
        // failed connections.  If that makes a different policy available, redo
        // the connection, but only once so that it can't loop forever.
        for (;;) {
            ProcessListener peer = null;
            try {
                connect(state, dataFunnel, preselectedPolicy);
                peer = state.getProtocolHandler();
                peer.marshall(state, dataFunnel);
                return;
            } catch (UnavailableException ex) {
                if (groupPolicy.isUseFailover()) {
                    // Try again.  If problem persists, let the exception
                    // bubble up to the client.
                    String policyName = ManagedObjectUtil.describeWithName(state.getRemotePolicy());
                    LOG.warning("GRPRXSND_NOT_RESPONDING", policyName, ex);
                    checkFailover(state);

                    // A preselected policy, or a second failure (attemptsAfterCheck reaching 2),
                    // rethrows. Otherwise the loop chooses again, which skips the server if
                    // checkFailover marked it UNREACHABLE.
                    if (preselectedPolicy != null || ++attemptsAfterCheck > 1) {
                        throw ex;
                    } else {
                        // peer is null when connect itself failed, so there is nothing to release.
                        if (peer != null) {
                            // Release here so connections to this policy will be
                            // re-initialized on the next try.
                            peer.release(state);
                        }
                    }
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * The first call stores a copy of the mapped path, content type, session id, response headers
     * and process-as under PROCESS_STATE; later calls copy those values back onto the state.
     * Headers are cloned both ways so changes made during one attempt don't reach the saved copy.
     */
    public void copyProcessState(final ProcessState state) {
        if (state.hasState(ProcessStateKey.PROCESS_STATE)) {
            ProcessState originalState = (ProcessState) state.getStateValue(ProcessStateKey.PROCESS_STATE);
            state.setMappedPath(originalState.getMappedPath());
            state.setContentType(originalState.getContentType());
            state.setSessionId(originalState.getSessionId());
            state.setResponseHeaders(originalState.getResponseHeadersOrCreate().clone());
            state.setProcessAs(originalState.getProcessAs());
        } else {
            ProcessState originalState = new ProcessState();
            originalState.setMappedPath(state.getMappedPath());
            originalState.setContentType(state.getContentType());
            originalState.setSessionId(state.getSessionId());
            originalState.setResponseHeaders(state.getResponseHeadersOrCreate().clone());
            originalState.setProcessAs(state.getProcessAs());

            state.putState(ProcessStateKey.PROCESS_STATE, originalState);
        }
    }

    @Override
    public final long getLength(final ProcessState state) {
        return state.getProtocolHandler().getLength(state);
    }

    /**
     * Leaves the decision whether execution should be skipped to the policy
     * chooser of the group's strategy.
     *
     * @param ps - the current process state.
     * @return true if execution should be skipped.
     */
    @Override
    public boolean shouldSkip(final ProcessState ps) {
        return policyChooser.shouldSkip(ps);
    }

    /**
     * Return the name of the remote policy in the group that would be chosen
     * first.  Return an empty string if no policy could be chosen.
     *
     * @return name of selected remote policy or empty string.
     */
    public final String getPolicyName() {
        // A null state skips affinity and logging, and pickFirst takes the first available server
        // without asking the policy chooser.
        AbstractRemotePolicy selectedPolicy = null;
        try {
            // mimic a process that will not have anything to marshall for the response.
            DataFunnel funnel = new DataFunnel(new byte[0], null);
            selectedPolicy =  choosePolicy(null, funnel, true);
        } catch (LowMemoryException ex) {
        } catch (AbortException ex) {
        }
        return selectedPolicy == null ? "" :selectedPolicy.getDisplayName();
    }

    /**
     * Choose a remote policy unless one is preset, reserve a connection if the
     * group limits connections, and set the policy and its active handler on
     * the process state.
     *
     * @param state   ProcessState passed in to a listener method.
     * @param dataFunnel DataFunnel to contain response data.
     * @param presetRemotePolicy policy to use, or null to choose one.
     * @throws AbortException If peer can't be chosen.
     * @throws com.ralreza.util.LowMemoryException
     *          low memory
     */
    private void connect(final ProcessState state, DataFunnel dataFunnel, AbstractRemotePolicy presetRemotePolicy)
            throws AbortException, LowMemoryException {
        // An explicit policy bypasses choosing, affinity and the available list.
        AbstractRemotePolicy selectedRemotePolicy = presetRemotePolicy == null ?
                choosePolicy(state, dataFunnel, false) :
                presetRemotePolicy;

        // if the group is limiting connections, reserve a connection before
        // looking up the handler.
        if (groupPolicy.isLimitConnections()) {
            // The reservation is taken before the handler lookup and recorded on the state for
            // release.
            RequestThrottle.acquire(state, selectedRemotePolicy, groupPolicy.getConnectionLimit(),
                    connectionLimitLock, connectionCounts, ProcessStateKey.GROUP_PROXY_CONNECTION_RESERVED);
        }

        final CommunicationManager commMan = CommunicationManager.getInstance();
        ProcessListener handler = (ProcessListener) commMan.
                getActiveHandler(selectedRemotePolicy.getReferenceName());

        // Set before the null check, so the UnavailableException and the failover check in
        // marshall refer to the selected policy.
        state.setRemotePolicy(selectedRemotePolicy);
        if (handler == null) {
            String policyName = ManagedObjectUtil.describeWithName(selectedRemotePolicy);
            String message = ResourceBundleWrapper.LOGGING.getString("FSRV_NO_REMOTE_PEER", policyName);
            throw new UnavailableException(new ListenerException(message), state);
        }
        state.setProtocolHandler(handler);
    }

    /**
     * Chooses once and stores the result under PRESELECTED_REMOTE_POLICY, so later calls and
     * marshall reuse the same policy.
     */
    public AbstractRemotePolicy selectPolicy(final ProcessState state, DataFunnel dataFunnel)
            throws AbortException, LowMemoryException {
        AbstractRemotePolicy presetRemotePolicy =
                (AbstractRemotePolicy) state.getStateValue(ProcessStateKey.PRESELECTED_REMOTE_POLICY);
        if (presetRemotePolicy == null) {
            presetRemotePolicy = choosePolicy(state, dataFunnel, false);
            state.putState(ProcessStateKey.PRESELECTED_REMOTE_POLICY, presetRemotePolicy);
        }

        return presetRemotePolicy;
    }

    /**
     * Order: cached or fresh available list, then the affinity server if it is still available,
     * then the first entry or the chooser's pick. Throws AbortException when nothing is available
     * or the picked entry can't be opened; no other server is tried.
     */
    private AbstractRemotePolicy choosePolicy(final ProcessState state, DataFunnel dataFunnel, boolean pickFirst)
            throws AbortException, LowMemoryException {
        long now = System.currentTimeMillis();
        String affinityKey = affinityKey(state);
        String remoteName = null;
        Map<String, ServerEntry> localServers;
        List<String> availables = null;
        boolean foundAffinity = false;
        // The map and the cached list are read together under the lock, so the cached names belong
        // to localServers even if refreshPolicies swaps the map afterwards.
        synchronized (serversLock) {
            localServers = servers;
            if (now < availableCacheExpiry) {
                // use the cached list of available servers while it hasn't expired
                availables = availableCache;
            }
        }

        if (availables == null) {
            availables = listAvailable(localServers);
        }

        // prefer the server remembered for the affinity key if it's still available
        if (affinityKey != null) {
            remoteName = affinityCache.get(affinityKey);
            if (remoteName != null) {
                if (availables.contains(remoteName)) {
                    foundAffinity = true;
                } else {
                    remoteName = null;
                }
            }
        }

        // An affinity server that is no longer available was reset to null above, so a new server
        // is chosen and remembered instead.
        if (remoteName == null && availables.size() > 0) {
            remoteName = pickFirst ? availables.get(0) :
              policyChooser.selectServer(availables, state, dataFunnel);
        }

        String ourName = ManagedObjectUtil.describeWithName(groupPolicy);

        if (!StringUtils.isEmpty(remoteName)) {
            ServerEntry entry = localServers.get(remoteName);
            String entryName = entry.getDescription();
            AbstractRemotePolicy selectedPolicy;
            try {
                selectedPolicy = openPolicy(entry);
                if (LOG.isFineEnabled() && state != null) {
                    if (foundAffinity) {
                        LOG.fine("GRPRXSND_AFFINITY_POLICY",
                                new Object[]{ourName, entryName, groupPolicy.getServerAffinity().ordinal(), affinityKey});
                    } else {
                        String strategy = ResourceBundleWrapper.LOGGING.getString(groupPolicy.getStrategy().getMessageKey());
                        LOG.fine("GRPRXSND_CHOOSING_POLICY", new Object[]{ourName, strategy, remoteName, availables});
                    }
                }
                // Affinity is refreshed on every successful choice, including one that came from
                // affinity.
                rememberAffinity(state, remoteName);
                return selectedPolicy;
            } catch (PolicyNotFoundException ex) {
                LOG.warning("GRPRXSND_POL_NOT_EXIST", new Object[]{ourName, entryName}, ex);
            } catch (ValidationException ex) {
                LOG.warning("GRPRXSND_BAD_SERVER", new Object[]{ourName, entryName, entry.getServerName()}, ex);
            }
        }

        String message = ResourceBundleWrapper.LOGGING.getString("GRPRXSND_CHOOSE_FAILED", ourName);
        ErrorInfo errorInfo = ErrorInfo.serverFault(message);
        throw new AbortException(errorInfo);
    }

    /**
     * Keeps only usable entries in AVAILABLE state, in the map's iteration order, which is
     * configured order for maps built by refreshPolicies.
     */
    private List<String> listAvailable(Map<String, ServerEntry> localServers) {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, ServerEntry> mapEntry : localServers.entrySet()) {
            String key = mapEntry.getKey();
            ServerEntry entry = mapEntry.getValue();
            ServerState state = entry.getState();
            if (isPolicyUsable(entry)) {
                if (state == ServerState.AVAILABLE) {
                    result.add(key);
                } else if (LOG.isFineEnabled()) {
                    LOG.fine("GRPRXSND_POLICY_REJECTED", new String[]{groupPolicy.getDisplayString(),
                            entry.getDescription(), state.name()});
                }
            } else if (LOG.isFineEnabled()) {
                LOG.fine("GRPRXSND_POLICY_DISABLED", new String[]{groupPolicy.getDisplayString(), entry.getDescription()});
            }
        }

        synchronized (serversLock) {
            // Don't cache the available servers if the list of servers got
            // recreated.
            if (localServers == this.servers) {
                availableCache = result;
                availableCacheExpiry = System.currentTimeMillis() + AVAILABLE_CACHE_MILLIS;
            }
        }
        return result;
    }

    private void clearAvailableCache() {
        synchronized (serversLock) {
            availableCache = null;
        }
    }

    /** return true if the remote policy is enabled and if it's a cloud, its cloud policy is also enabled. */
    private boolean isPolicyUsable(ServerEntry entry) {
        final CommunicationManager commMan = CommunicationManager.getInstance();
        String policyName = entry.getPolicyName();
        boolean result = commMan.isPolicyEnabled(policyName);
        String cloudPolicyName = groupPolicy.getCloudPolicies().get(policyName);
        // A remote policy with a cloud policy also needs that cloud policy enabled.
        if (result && !StringUtils.isEmpty(cloudPolicyName)) {
            result = CloudManager.getInstance().getCloudPolicy(cloudPolicyName).isEnabled();
        }
        return result;
    }

    /**
     * For a cloud entry, a copy of the remote policy (requirePolicyOfType returns a copy) is pointed
     * at the entry's host, so the returned policy carries that host. serverKeyFor later reads it
     * back from the same fields.
     */
    private static AbstractRemotePolicy openPolicy(ServerEntry entry) throws PolicyNotFoundException, ValidationException {
        final CommunicationManager commMan = CommunicationManager.getInstance();
        String policyName = entry.getPolicyName();
        AbstractRemotePolicy result;
        if (entry.isCloudServer()) {
            String hostName = entry.getServerName();
            // For a cloud server, get the policy and point it at the entry's server.
            result = commMan.requirePolicyOfType(policyName, AbstractRemotePolicy.class);

            if (result instanceof AbstractTcpRemotePolicy) {
                ((AbstractTcpRemotePolicy) result).setRemoteServerIp(hostName);
            } else if (result instanceof AbstractJmsRemotePolicy) {
                ((AbstractJmsRemotePolicy) result).setHost(hostName);
            }
        } else {
            result = commMan.getPolicyOfType(policyName, AbstractRemotePolicy.class);
        }
        return result;
    }

    private void rememberAffinity(ProcessState state, String servername) throws LowMemoryException {
        String affinityKey = affinityKey(state);
        if (affinityKey != null) {
            affinityCache.put(affinityKey, servername);
        }
    }

    /**
     * Returns null, meaning no affinity, for a null state, a mode with no case here, or when
     * neither the header nor the cookie is present.
     */
    private String affinityKey(final ProcessState state) {
        if (state == null) {
            return null;
        }
        String result = null;
        switch (groupPolicy.getServerAffinity()) {
            case IP:
                result = state.getClientHost();
                break;
            case IP_PORT:
                result = state.getClientHost() + ":" + state.getStatusCode();
                break;
            case HEADER:
                MultiMap headers = state.getRequestHeaders();
                String headerName = groupPolicy.getServerAffinityHeader();
                if (headers != null && headers.contains(headerName)) {
                    // With several values for the header, only the first is used.
                    result = headers.getValues(headerName).get(0);
                    break;
                }
                // without the header, fall through to the cookie check
            case COOKIE:
                HttpServletRequest request = state.getRequest();
                if (request != null) {
                    Cookie[] cookies = request.getCookies();
                    Cookie affinityCookie = CookieUtils.findCookie(cookies, groupPolicy.getServerAffinityCookieName());
                    if (affinityCookie != null) {
                        result = StringUtils.abbreviateEnds(affinityCookie.getValue());
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Rebuild the servers map from the remote policies of the group and the
     * servers of their cloud policies.
     *
     * @return true if there is any cloud policy attached to a remote policy in
     * the group.
     */
    private boolean refreshPolicies() {
        String ourName = ManagedObjectUtil.describeWithName(groupPolicy);
        boolean result = false;
        final CommunicationManager commMan = CommunicationManager.getInstance();
        final CloudManager cloudMan = CloudManager.getInstance();
        Map<String, String> cloudPolicies = groupPolicy.getCloudPolicies();
        // Insertion order keeps servers in the group's configured order for listAvailable and
        // pickFirst.
        Map<String, ServerEntry> newServers = new LinkedHashMap<String, ServerEntry>();
        Map<String, ServerEntry> oldServers;
        synchronized (serversLock) {
            oldServers = servers;
        }

        for (String policyName : groupPolicy.getRemotePolicyNames()) {
            String cloudPolicyName = cloudPolicies.get(policyName);

            String remolDesc = "";

            try {
                remolDesc = ManagedObjectUtil.describeWithName(
                        commMan.requirePolicyOfType(policyName, AbstractRemotePolicy.class));
            } catch (PolicyNotFoundException ex) {
                // Skip a policy that doesn't exist and just log a warning.
                LOG.warning("GRPRXSND_POL_NOT_EXIST", new Object[]{ourName, remolDesc}, ex);
                continue;
            }
            if (StringUtils.isEmpty(cloudPolicyName)) {
                addServer(policyName, remolDesc, null, newServers);
            } else {
                CloudPolicy cloud = cloudMan.getCloudPolicy(cloudPolicyName);
                // Even if this call throws an exception, if there's any cloud
                // in the group, then this becomes a repeating task.
                result = true;
                try {
                    List<String> severList = cloudMan.getServerNames(cloud);
                    for (String server : severList) {
                        addServer(policyName, remolDesc, server, newServers);
                    }
                } catch (CloudException ex) {
                    LOG.warning("GRPRXSND_CLOUD_EXCEPTION", new Object[]{ourName, ManagedObjectUtil.describeWithName(cloud)}, ex);

                    // Keep the old servers from the previous update.
                    if (oldServers != null) {
                        // Copies every previous entry, so a failed server lookup keeps the last
                        // known servers.
                        newServers.putAll(oldServers);
                    }
                }
            }
        }

        synchronized (serversLock) {
            servers = newServers;
            // Cleared together with the swap so no list built from the old map is used.
            availableCache = null;
        }
        return result;
    }

    /**
     * An existing entry object is reused, so UNREACHABLE or WAIT state and the retry time survive
     * a refresh. New servers start AVAILABLE.
     */
    private void addServer(String policyName, String policyDesc, String serverName, Map<String, ServerEntry> newList) {
        String serverKey = serverKey(policyName, serverName);
        ServerEntry entry = null;
        synchronized (serversLock) {
            if (servers != null) {
                entry = servers.get(serverKey);
            }
        }
        if (entry == null) {
            entry = new ServerEntry(policyName, policyDesc, serverName, ServerState.AVAILABLE);
        }
        newList.put(serverKey, entry);
    }

    /**
     * Return a key used to lookup server entries.  If serverIp is null or empty,
     * then return the policy name only.  If serverIp isn't empty, then return
     * "policyName/serverIp"
     *
     * @param policyName policy name of server.
     * @param serverIp       servername
     * @return key for looking up server entry.
     */
    private static String serverKey(String policyName, String serverIp) {
        return StringUtils.isEmpty(serverIp) ? policyName : policyName + '/' + serverIp;
    }

    /** find the server that was used in the peer in the process state and update its state. */
    private void updateServerState(final ProcessState state, ServerState newState, long timeoutMillis) {
        String serverKey = serverKeyFor(state);
        synchronized (serversLock) {
            // With no entry, for example a server dropped by a refresh, nothing changes.
            ServerEntry entry = servers.get(serverKey);
            if (entry != null) {
                // The retry time matters only in WAIT state, where RetryTask compares it with the
                // current time.
                entry.setRetryTime(timeoutMillis);
                entry.setState(newState);
                clearAvailableCache();
            }
        }
    }

    /** find the server that was used in the remote policy in the process state and return its state. */
    private ServerState getServerState(final ProcessState state) {
        String serverKey = serverKeyFor(state);
        ServerState result;
        synchronized (serversLock) {
            ServerEntry entry = servers.get(serverKey);
            // A server missing from the map counts as AVAILABLE.
            result = entry == null ? ServerState.AVAILABLE : entry.getState();
        }
        return result;
    }

    /** return the key in the servers map representing the server used in the state. */
    private String serverKeyFor(ProcessState state) {
        AbstractRemotePolicy remoteService = state.getRemotePolicy();
        String policyName = remoteService.getReferenceName();
        String cloudPolicyName = groupPolicy.getCloudPolicies().get(policyName);
        String remoteServerIp = null;
        if (!StringUtils.isEmpty(cloudPolicyName)) {
            if (remoteService instanceof AbstractTcpRemotePolicy) {
                remoteServerIp = ((AbstractTcpRemotePolicy) remoteService).getRemoteServerIp();
            } else if (remoteService instanceof AbstractJmsRemotePolicy) {
                remoteServerIp = ((AbstractJmsRemotePolicy) remoteService).getHost();
            }
        }
        return serverKey(policyName, remoteServerIp);
    }

    /**
     * Check whether the server used by the state is still reachable, at most
     * once every STATE_CHECK_MILLIS.  If it isn't, mark it unreachable and
     * send out an SNMP trap.
     *
     * @param state used to get remote policy.
     */
    private void checkFailover(final ProcessState state) {
        String policyName = state.getRemotePolicy().getReferenceName();
        boolean sendTrap = false;
        boolean initiator = false;
        synchronized (stateLock) {
            // Waiting threads don't probe themselves; they return once the initiator has finished.
            if (failoverInProgress) {
                // If another thread is already checking if the remote policy
                // is down, wait for it instead of checking concurrently.
                while (failoverInProgress) {
                    try {
                        stateLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            } else if (System.currentTimeMillis() - lastStateCheck > STATE_CHECK_MILLIS) {
                failoverInProgress = true;
                initiator = true;
            }
        }

        if (initiator) {
            try {
                // Only a server still AVAILABLE is probed, and only then is lastStateCheck
                // updated. Failures on a server already marked don't start a new 2-second window.
                if (getServerState(state) == ServerState.AVAILABLE) {
                    boolean available = isPeerAvailable(policyName);
                    if (!available) {
                        sendTrap = true;
                        updateServerState(state, ServerState.UNREACHABLE, 0);
                    }
                    synchronized (stateLock) {
                        lastStateCheck = System.currentTimeMillis();
                    }
                }
            } finally {
                // Ensure that even with a runtime exception being thrown, anybody
                // waiting on the lock will be notified.
                synchronized (stateLock) {
                    failoverInProgress = false;
                    stateLock.notifyAll();
                }
            }
        }

        // The trap is sent outside stateLock, so waiting threads aren't held up by it.
        if (sendTrap) {
            SnmpAgent.getInstance().sendTrap25();
        }
    }

    private boolean isPeerAvailable(String policyName) {
        ProcessListener listener = (ProcessListener) CommunicationManager.getInstance().
                getActiveHandler(policyName);
        boolean result = false;
        // No active handler means the peer is treated as unavailable.
        if (listener != null) {
            result = listener.accepts(groupPolicy);
        }
        return result;
    }

    /**
     * On a 503 response, look for the "Retry-After" response header.  This
     * header may be either an integer value which indicates the number of
     * seconds to retry, or it could be an HTTP date.  The server is put in
     * WAIT state until that time (or now if the header is missing or invalid)
     * and a RetryException is thrown.
     *
     * @param state current process state
     */
    private void handleRetryAfter(ProcessState state) throws RetryException {
        int statusCode = state.getHttpStatus();
        if (statusCode == 503) {
            ProcessListener protocolHandler = state.getProtocolHandler();
            String policyName = ManagedObjectUtil.describeWithName(protocolHandler.getNetworkPolicy());
            MultiMap responseHeaders = state.getResponseHeaders();
            long now = System.currentTimeMillis();
            String retryDueTime = null;

            long retryAfterMillis = 0;
            boolean found = false;

            protocolHandler.log(state);
            if (responseHeaders != null) {
                retryDueTime = responseHeaders.get("Retry-After");
            }

            if (!StringUtils.isBlank(retryDueTime)) {
                // a number of seconds
                try {
                    // For example, "120" sets the retry time to now + 120000 ms.
                    retryAfterMillis = now + TimeUnit.SECONDS.toMillis(Long.parseLong(retryDueTime.trim()));
                    found = true;
                } catch (NumberFormatException ignore) {
                    // an HTTP date
                    try {
                        String httpDate = retryDueTime;
                        // Without an explicit zone, Date.parse reads the date in local time, so "
                        // GMT" is appended.
                        if (!httpDate.contains("GMT")) {
                            httpDate = httpDate + " GMT";
                        }
                        retryAfterMillis = Date.parse(httpDate);
                        found = true;
                    } catch (IllegalArgumentException ignore1) {
                        // invalid date
                    }
                }
            }

            // A missing or invalid header puts the server in WAIT until now, so the next RetryTask
            // run marks it available again.
            if (!found) {
                // missing or invalid header: retry as soon as possible
                retryAfterMillis = now;
            }

            updateServerState(state, ServerState.WAIT, retryAfterMillis);
            if (retryDueTime == null) {
                retryDueTime = "";
            }
            Object[] args = { policyName, retryDueTime };
            LOG.info("GRPRXSND_RETRY_AFTER", args);
            String message = ResourceBundleWrapper.LOGGING.getString(
                "GRPRXSND_RETRY_AFTER", args);

            throw new RetryException(message);
        }
    }

    /**
     * Synchronized so the timer threads see a stop made on another thread.
     */
    private synchronized boolean isRunning() {
        return running;
    }

    /** class used to check if cloud servers still exist and update server list. */
    private final class CloudRefreshTask extends TimerTask {
        @Override
        public void run() {
            // After a stop, a run that is already queued does nothing.
            if (isRunning()) {
                refreshPolicies();
            }
        }
    }

    /** class that checks unreachable or waiting servers to see if they're back up. */
    private final class RetryTask extends TimerTask {
        @Override
        public void run() {
            Map<String, ServerEntry> localServers;
            synchronized (serversLock) {
                localServers = servers;
            }
            // Iterates a snapshot of the map. Entries are shared with any newer map, so state
            // changes still apply.
            for (Map.Entry<String, ServerEntry> mapEntry : localServers.entrySet()) {
                ServerEntry entry = mapEntry.getValue();
                ServerState state = entry.getState();
                String policyName = entry.getPolicyName();
                // A failure for one entry is caught so the others are still checked. An exception
                // escaping a TimerTask would end the shared timer thread for every group.
                try {
                    if (isRunning()) {
                        if (LOG.isFineEnabled() && state != ServerState.AVAILABLE) {
                            LOG.fine("GRPRXSND_RUNNING_RETRY_TASK", new String[]{entry.getDescription(), groupPolicy.getDisplayString()});
                        }
                        if (state == ServerState.UNREACHABLE) {
                            if (LOG.isFineEnabled()) {
                                LOG.fine("GRPRXSND_RUNNING_RETRY_FOR_POLICY",
                                        new String[]{entry.getDescription(), groupPolicy.getDisplayString(), state.name()});
                            }
                            // Unreachable entries, cloud ones included, are probed through the
                            // policy's active handler by name, not by host.
                            if (isPolicyUsable(entry) && isPeerAvailable(policyName)) {
                                markAvailable(entry);
                            } else {
                                if (LOG.isFineEnabled()) {
                                    LOG.fine("GRPRXSND_RUNNING_RETRY_FAILED", new String[]{entry.getDescription(), groupPolicy.getDisplayString()});
                                }
                            }
                        } else if (state == ServerState.WAIT) {
                            if (LOG.isFineEnabled()) {
                                LOG.fine("GRPRXSND_RUNNING_RETRY_FOR_WAIT", new Object[]{new Date(entry.getRetryTime()), entry.getDescription()});
                            }
                            long now = System.currentTimeMillis();
                            // A WAIT entry becomes available once its retry time has passed,
                            // without a probe.
                            if (entry.getRetryTime() <= now) {
                                markAvailable(entry);
                            } else {
                                if (LOG.isFineEnabled()) {
                                    LOG.fine("GRPRXSND_RUNNING_RETRY_WAIT", new Object[]{policyName, new Date(entry.getRetryTime())});
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOG.warning("GRPRXSND_TEST_FAILED", entry.getDescription(), ex);
                }
            }
        }

        private void markAvailable(final ServerEntry entry) {
            entry.setState(ServerState.AVAILABLE);
            clearAvailableCache();
            if (LOG.isFineEnabled()) {
                if (entry.isCloudServer()) {
                    LOG.fine("GRPRXSND_SERVER_AVAILABLE",
                            new Object[]{ManagedObjectUtil.describeWithName(getNetworkPolicy()), entry.getDescription(), entry.getServerName()});
                } else {
                    LOG.fine("GRPRXSND_REMOTE_AVAILABLE", new Object[]{ManagedObjectUtil.describeWithName(getNetworkPolicy()), entry.getDescription()});
                }
            }
        }
    }
}
