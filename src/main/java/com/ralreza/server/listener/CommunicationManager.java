/*
 * Stores the server's network policies, listener and remote, as managed objects in a
 * "ServerPolicies" directory next to the redirect, proxy and FTP user policy directories, and
 * drives the live peer behind each one. Bootup and the FINISH stage of a configuration import
 * start every peer, remote policies before listeners. The START stage of an import and the start
 * of shutdown stop them, listeners before remotes, each step bounded by a 20-second TimedRunnable.
 * Add, modify and remove store a policy and then start, restart or stop its peer, rolling stored
 * state back when that step fails. Running peers, per-policy context definitions and watchdog
 * restart tasks are kept in maps keyed by reference name. Helpers also build auto-removable remote
 * policies from a URI and match remote policies to a URI's protocol, host and port.
 */
package com.ralreza.server.listener;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagedObjectEvent;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.UserPreferences;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.events.BootupListener;
import com.ralreza.server.events.BootupNotificationEvent;
import com.ralreza.server.events.ShutdownListener;
import com.ralreza.server.events.ShutdownNotificationEvent;
import com.ralreza.server.listener.amq.ActiveMqListenerPolicy;
import com.ralreza.server.listener.amq.ActiveMqRemotePolicy;
import com.ralreza.server.listener.amqp.AmqpListenerPolicy;
import com.ralreza.server.listener.amqp.AmqpRemotePolicy;
import com.ralreza.server.listener.amqp10.Amqp10ListenerPolicy;
import com.ralreza.server.listener.amqp10.Amqp10RemotePolicy;
import com.ralreza.server.listener.ftp.FtpPolicy;
import com.ralreza.server.listener.ftp.FtpRemotePolicy;
import com.ralreza.server.listener.ftp.FtpUserPolicy;
import com.ralreza.server.listener.group.GroupListenerPolicy;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.http.AbstractHttpRemotePolicy;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.listener.http.RedirectPolicy;
import com.ralreza.server.listener.jboss.JbossListenerPolicy;
import com.ralreza.server.listener.jboss.JbossRemotePolicy;
import com.ralreza.server.listener.jms.AbstractJmsListenerPolicy;
import com.ralreza.server.listener.mq.MqListenerPolicy;
import com.ralreza.server.listener.mq.MqRemotePolicy;
import com.ralreza.server.listener.nfs.NfsListenerPolicy;
import com.ralreza.server.listener.s3.S3RemotePolicy;
import com.ralreza.server.listener.sftp.SftpListenerPolicy;
import com.ralreza.server.listener.sftp.SftpPolicy;
import com.ralreza.server.listener.sftp.SftpRemotePolicy;
import com.ralreza.server.listener.smtp.SmtpListenerPolicy;
import com.ralreza.server.listener.smtp.SmtpRemotePolicy;
import com.ralreza.server.listener.solace.SolaceListenerPolicy;
import com.ralreza.server.listener.solace.SolaceRemotePolicy;
import com.ralreza.server.listener.sunmq.SunMqListenerPolicy;
import com.ralreza.server.listener.sunmq.SunMqRemotePolicy;
import com.ralreza.server.listener.tibems.TibemsListenerPolicy;
import com.ralreza.server.listener.tibems.TibemsRemotePolicy;
import com.ralreza.server.listener.weblogic.WebLogicListenerPolicy;
import com.ralreza.server.listener.weblogic.WebLogicRemotePolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.annotation.ManagedOperation;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.Filter;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.Stage;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.TimedRunnable;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.mortbay.util.UrlEncoded;

/**
 * Single instance created lazily by getInstance; the private constructor hooks it to network,
 * license, bootup and shutdown events. The ManagedBy list names the same policy classes that
 * getDependencies registers.
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = {AbstractNetworkPolicy.class, RedirectPolicy.class, ProxyPolicy.class, FtpUserPolicy.class, FtpPolicy.class,
        FtpRemotePolicy.class, GroupRemotePolicy.class, GroupListenerPolicy.class, HttpListenerPolicy.class,
        HttpRemotePolicy.class, JbossListenerPolicy.class, JbossRemotePolicy.class, MqListenerPolicy.class,
        MqRemotePolicy.class, SftpPolicy.class, SftpListenerPolicy.class, SftpRemotePolicy.class,
        SmtpListenerPolicy.class, SmtpRemotePolicy.class, SunMqListenerPolicy.class, SunMqRemotePolicy.class,
        TibemsListenerPolicy.class, TibemsRemotePolicy.class, WebLogicListenerPolicy.class, WebLogicRemotePolicy.class,
        ActiveMqListenerPolicy.class, ActiveMqRemotePolicy.class, S3RemotePolicy.class, NfsListenerPolicy.class,
        SolaceListenerPolicy.class, SolaceRemotePolicy.class, Amqp10ListenerPolicy.class, Amqp10RemotePolicy.class,
        AmqpListenerPolicy.class, AmqpRemotePolicy.class})
public final class CommunicationManager extends ManagerBase implements BootupListener {

    // Folder removed from the base directory and from its parent each time server policies load.
    private static final String ffdcFolderName = "FFDC";
    // Reference name of the hidden HTTP listener created in onObjectsLoaded;
    // isAdminListenerAllowed compares against it to decide which license state lets a policy
    // start.
    public static final String adminListenerName = "AdminListener";
    // Port given to the admin listener only when onObjectsLoaded creates it; an existing policy of
    // that name keeps its own port.
    private static final int adminListenerPort = 5060;
    // Characters held back from the 80-character reference-name limit in toReferenceName. 12 is
    // the length of "-Listener" plus a "-" and two digits, so a name ending in "-Listener-99"
    // still fits.
    private static final int referenceNameReserve = 12;
    private static final String redirectPoliciesType = "redirect-policies";
    private static final String serverPoliciesType = "ServerPolicies";
    private static final String proxyPoliciesType = "ProxyPolicies";
    private static final String ftpUserPoliciesType = "FtpUserPolicies";
    // Directory names, in the order getDirectoryNames reports them. The same strings are the first
    // argument to every addObject, getObject, listObjects and removeObject call in this class.
    private static final String[] policyTypes = {redirectPoliciesType, ftpUserPoliciesType, serverPoliciesType, proxyPoliciesType};
    // Set to five seconds in the static initializer near the end of the class.
    private static final long shortTimeoutMillis;
    // Limit for each start or stop run through TimedRunnable. A policy that takes longer is logged
    // as timed out, and the checked variants also report the timeout to their callers.
    private static final long listenerTimeoutMillis = TimeUnit.SECONDS.toMillis(20);
    // Held by getInstance, which creates it on the first call while holding the class lock.
    private static CommunicationManager instance;

    // Peer currently serving each policy, by reference name. enablePolicy puts entries,
    // disablePolicy removes them and onReset clears the map. Every access locks the map itself,
    // which lets stop tasks on other threads update it while stopListeners holds the manager's
    // lock.
    private final Map<String, ListenerPeer> activeHandlers = new HashMap<>();
    // Per-policy URL maps handed out by getPolicyUrls. An entry is dropped when its policy is
    // modified or removed, and all entries are cleared on reset.
    private final Map<String, Map<String, URL>> policyUrls = new HashMap<>();
    // Context definitions per policy reference name, keyed by HostAliases. An empty map is created
    // when a policy is added or loaded. addPolicyContext only stores into an existing map, and
    // enablePolicy replays the map's values into each new peer.
    private final Map<String, Map<HostAliases, ContextDefinition>> policyContexts = new HashMap<>();
    // Daemon timer that runs watchdog tasks. stopListeners cancels it and sets it to null,
    // startListeners makes a new one, and scheduleWatchdog does nothing while it is null.
    private Timer timer;
    // At most one restart task per reference name; every access locks the map itself.
    private final Map<String, PolicyRestartTask> watchdogTasks;
    // True from the end of startListeners until stopListeners runs. Both set it in finally blocks,
    // so a failing pass still updates it. isFinished and restartListenersOfType read it.
    private boolean started;

    // The instance is only reachable through getInstance, so each listener registered here looks
    // it up again when it fires instead of capturing this.
    private CommunicationManager() {
        super("PSC_COMMUNICATION_MANAGER_NAME", 4);
        // Network changes are ignored until the manager reports finished. After that, all
        // listeners restart when the topology mode differs from the policy carried as the event
        // source, or when the IP or DNS settings changed relative to it.
        NetworkInterfacePolicy.addNetworkChangeListener(networkChangeEvent -> {
            final CommunicationManager mgr = getInstance();
            if (!mgr.isFinished()) {
                return;
            }
            final NetworkInterfacePolicy oldPolicy = (NetworkInterfacePolicy) networkChangeEvent.getSource();
            final NetworkInterfacePolicy currentPolicy = NetworkInterfacePolicy.getNetworkInterfacePolicy();
            if (oldPolicy.getTopologyMode() != currentPolicy.getTopologyMode() ||
                NetworkInterfacePolicy.hasIpChanged((NetworkInterfacePolicy) networkChangeEvent.getSource()) ||
                NetworkInterfacePolicy.hasDNSChanged((NetworkInterfacePolicy) networkChangeEvent.getSource())) {
                mgr.restartListeners();
            }
        });
        // An imported license whose type is null triggers a full restart, which applies
        // isAdminListenerAllowed to every policy again.
        LicenseManagerFactory.getLicenseManagerInstance().addLicenseListener(importEvent -> {
            if (importEvent.getLicense().getLicenseType() == null) {
                final CommunicationManager mgr = getInstance();
                mgr.restartListeners();
            }
        });
        // A daemon timer, so its thread does not keep the JVM alive on its own.
        timer = new Timer("Communication Manager", true);
        watchdogTasks = new HashMap<>();
        // onBootup performs the first full startListeners.
        XmlServer.addBootupListener(this);
        // On SHUTDOWN_STARTED all peers are stopped; other shutdown event types are ignored.
        XmlServer.addShutdownListener(new ShutdownListener() {
            @Override
            public void onShutdown(ShutdownNotificationEvent event) {
                if (event.getType() == ShutdownNotificationEvent.EventType.SHUTDOWN_STARTED) {
                    stopListeners();
                }
            }

            // Time granted for that stop: 200 ms per object counted by countObjects. For example,
            // 40 objects allow 8,000 ms.
            @Override
            public long getTimeout() {
                return getInstance().countObjects() * 200L;
            }
        });
    }

    // Synchronized on the class, so two concurrent first calls still construct only one instance.
    @ManagedOperation
    public static synchronized CommunicationManager getInstance() {
        if (instance == null) {
            instance = new CommunicationManager();
        }
        return instance;
    }

    // Stops every running peer and the watchdog machinery. The timer and the watchdog tasks go
    // first, so no restart fires while peers stop. The policies are snapshotted under the
    // activeHandlers lock and stopped after the lock is released. The parallel stop tasks run on
    // other threads and need that lock to remove their entries, so holding it here would block
    // them. Listener policies stop before remote ones. A peer whose policy is neither kind is not
    // stopped here.
    private synchronized void stopListeners() {
        try {
            systemLog.info("CM_STOP_LISTENERS");
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            synchronized (watchdogTasks) {
                for (TimerTask task : watchdogTasks.values()) {
                    task.cancel();
                }
                watchdogTasks.clear();
            }
            List<AbstractNetworkPolicy> localPolicies = new LinkedList<>();
            List<AbstractNetworkPolicy> remotePolicies = new LinkedList<>();
            synchronized (activeHandlers) {
                for (ListenerPeer peer : activeHandlers.values()) {
                    AbstractNetworkPolicy policy = peer.getNetworkPolicy();
                    if (policy instanceof AbstractListenerPolicy) {
                        localPolicies.add(policy);
                    } else if (policy instanceof AbstractRemotePolicy) {
                        remotePolicies.add(policy);
                    }
                }
            }
            stopPolicies(localPolicies);
            stopPolicies(remotePolicies);
            systemLog.info("CM_STOP_LISTENERS_SUCCEEDED");
        } finally {
            started = false;
        }
    }

    // Stops the given policies concurrently through a parallel stream and returns only after each
    // stop has finished or timed out.
    private void stopPolicies(List<AbstractNetworkPolicy> policies) {
        policies.parallelStream().forEach(this::stopListenerWithTimeout);
    }

    // Runs disablePolicy through a StopTask bounded by 20 s. A timeout is only logged here. The
    // returned runnable lets callers such as stopListenerChecked check the timeout and read the
    // task's captured ListenerException.
    public TimedRunnable<StopTask> stopListenerWithTimeout(AbstractNetworkPolicy policy) {
        StopTask task = new StopTask(policy);
        TimedRunnable<StopTask> runnable = new TimedRunnable<>(listenerTimeoutMillis, task);
        runnable.execute();
        if (runnable.isTimedOut()) {
            String name = ManagedObjectUtil.describeWithName(policy);
            systemLog.warning("CM_STOP_LISTENER_TIMED_OUT", name, runnable.createTimeoutException());
        }
        return runnable;
    }

    // Starts every stored policy, asking getPolicies for the list with includeDisabled set to
    // true; each StartTask still skips policies whose isEnabled is false. Remote policies start
    // before listeners, the reverse of stopListeners, and one after another. A failure or timeout
    // for one policy is logged and the pass continues. The timer is recreated if stopListeners
    // cancelled it, so watchdogs can be scheduled again.
    private synchronized void startListeners() {
        try {
            AbstractNetworkPolicy[] policies = getPolicies(true);
            List<AbstractListenerPolicy> serverListeners = new LinkedList<>();
            List<AbstractRemotePolicy> remotePolicies = new LinkedList<>();
            systemLog.info("CM_START_LISTENERS");
            for (AbstractNetworkPolicy policy : policies) {
                if (policy instanceof AbstractListenerPolicy) {
                    AbstractListenerPolicy abstractListenerPolicy = (AbstractListenerPolicy) policy;
                    serverListeners.add(abstractListenerPolicy);
                } else if (policy instanceof AbstractRemotePolicy) {
                    AbstractRemotePolicy abstractRemotePolicy = (AbstractRemotePolicy) policy;
                    remotePolicies.add(abstractRemotePolicy);
                }
            }
            for (AbstractRemotePolicy remotePolicy : remotePolicies) {
                startListenerWithTimeout(remotePolicy);
            }
            for (AbstractListenerPolicy localPolicy : serverListeners) {
                startListenerWithTimeout(localPolicy);
            }
            if (timer == null) {
                timer = new Timer("Communication Manager", true);
            }
        } finally {
            started = true;
        }
    }

    // Same pattern as stopListenerWithTimeout, using a StartTask. StartTask catches its own
    // exceptions, so failures reach the caller only through the returned runnable.
    public TimedRunnable<StartTask> startListenerWithTimeout(AbstractNetworkPolicy policy) {
        StartTask startTask = new StartTask(policy);
        TimedRunnable<StartTask> runnable = new TimedRunnable<>(listenerTimeoutMillis, startTask);
        runnable.execute();
        if (runnable.isTimedOut()) {
            systemLog.warning("CM_START_LISTENER_TIMED_OUT", ManagedObjectUtil.describeWithName(policy), runnable.createTimeoutException());
        }
        return runnable;
    }

    // The admin listener and all other policies are allowed in opposite license states.
    private static final boolean isAdminListenerAllowed(AbstractNetworkPolicy listenerPolicy) {
        // For example, in command-center mode the policy named AdminListener gets true and every
        // other policy gets false; outside that mode the results are swapped.
        boolean licensed = LicenseManagerFactory.getLicenseManagerInstance().isCommandCenterMode();
        boolean allowed;
        if (adminListenerName.equals(listenerPolicy.getReferenceName())) {
            allowed = licensed;
        } else {
            allowed = !licensed;
        }
        return allowed;
    }

    // Sets the capacity of the system memory info to the currently available memory, in
    // kilobytes. Called before each full start.
    private static void applyBinaryBufferLimit() {
        // Reading and capacity both use KILOBYTES, so the value is passed through without
        // conversion. Because it follows the memory free at that moment, each call can set a
        // different capacity.
        long availableBinaryBufferKilobyteLimit = SystemUtil.getAvailableMemory(BinaryDataUnit.KILOBYTES);
        SystemUtil.getSystemMemoryInfo().setCapacity(availableBinaryBufferKilobyteLimit, BinaryDataUnit.KILOBYTES);
    }

    // Validation gets a null original name, which marks the policy as new. The empty context map
    // is created before the policy is stored, so enablePolicy can replay contexts into the peer.
    // If starting fails with a validation or listener error, the stored copy is switched to
    // disabled and the error is rethrown: the policy then exists but is not running.
    @ManagedOperation
    public final void addNetworkPolicy(AbstractNetworkPolicy networkPolicy) throws ValidationException, ManagerException, ListenerException {
        networkPolicy.doValidate(null);
        String referenceName = networkPolicy.getReferenceName();
        policyContexts.put(referenceName, new HashMap<>());
        addObject(serverPoliciesType, networkPolicy);
        enableOrRollback(networkPolicy);
    }

    // Adds a copy of a stored policy under a generated unique name. Listener policies come back disabled and are not
    // started; remote policies keep their stored enabled flag.
    public final void reregisterPolicy(String referenceName) throws ManagerException, ValidationException, ListenerException {
        // Going through addNetworkPolicy, the copy is validated as a new policy and, when enabled,
        // started; a start failure leaves it stored but disabled.
        AbstractNetworkPolicy policy = (AbstractNetworkPolicy) createNamedCopy(serverPoliciesType, referenceName);
        if (policy instanceof AbstractListenerPolicy) {
            policy.setEnabled(false);
        }
        addNetworkPolicy(policy);
    }

    // Each typed add method below only narrows the parameter type for managed-operation callers
    // and delegates to addNetworkPolicy unchanged.
    @ManagedOperation
    public final void addFtpPolicy(FtpPolicy ftpPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(ftpPolicy);
    }

    @ManagedOperation
    public final void addFtpRemotePolicy(FtpRemotePolicy ftpRemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(ftpRemotePolicy);
    }

    @ManagedOperation
    public final void addGroupRemotePolicy(GroupRemotePolicy groupRemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(groupRemotePolicy);
    }

    @ManagedOperation
    public final void addGroupListenerPolicy(GroupListenerPolicy groupListenerPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(groupListenerPolicy);
    }

    @ManagedOperation
    public final void addHttpListenerPolicy(HttpListenerPolicy httpListenerPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(httpListenerPolicy);
    }

    @ManagedOperation
    public final void addHttpRemotePolicy(HttpRemotePolicy httpRemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(httpRemotePolicy);
    }

    @ManagedOperation
    public final void addJbossListenerPolicy(JbossListenerPolicy jbossListenerPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(jbossListenerPolicy);
    }

    @ManagedOperation
    public final void addJbossRemotePolicy(JbossRemotePolicy jbossRemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(jbossRemotePolicy);
    }

    @ManagedOperation
    public final void addMqListenerPolicy(MqListenerPolicy mqListenerPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(mqListenerPolicy);
    }

    @ManagedOperation
    public final void addMqRemotePolicy(MqRemotePolicy mqRemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(mqRemotePolicy);
    }

    @ManagedOperation
    public final void addSftpPolicy(SftpPolicy sftpPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(sftpPolicy);
    }

    @ManagedOperation
    public final void addSftpListenerPolicy(SftpListenerPolicy sftpListenerPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(sftpListenerPolicy);
    }

    @ManagedOperation
    public final void addSftpRemotePolicy(SftpRemotePolicy sftpRemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(sftpRemotePolicy);
    }

    @ManagedOperation
    public final void addSmtpListenerPolicy(SmtpListenerPolicy smtpListenerPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(smtpListenerPolicy);
    }

    @ManagedOperation
    public final void addSmtpRemotePolicy(SmtpRemotePolicy smtpRemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(smtpRemotePolicy);
    }

    @ManagedOperation
    public final void addSunMqListenerPolicy(SunMqListenerPolicy sunMqListenerPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(sunMqListenerPolicy);
    }

    @ManagedOperation
    public final void addSunMqRemotePolicy(SunMqRemotePolicy sunMqRemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(sunMqRemotePolicy);
    }

    @ManagedOperation
    public final void addTibemsListenerPolicy(TibemsListenerPolicy tibemsListenerPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(tibemsListenerPolicy);
    }

    @ManagedOperation
    public final void addTibemsRemotePolicy(TibemsRemotePolicy tibemsRemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(tibemsRemotePolicy);
    }

    @ManagedOperation
    public final void addWebLogicListenerPolicy(WebLogicListenerPolicy webLogicListenerPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(webLogicListenerPolicy);
    }

    @ManagedOperation
    public final void addWebLogicRemotePolicy(WebLogicRemotePolicy webLogicRemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(webLogicRemotePolicy);
    }

    @ManagedOperation
    public final void addActiveMqListenerPolicy(ActiveMqListenerPolicy activeMqListenerPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(activeMqListenerPolicy);
    }

    @ManagedOperation
    public final void addActiveMqRemotePolicy(ActiveMqRemotePolicy activeMqRemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(activeMqRemotePolicy);
    }

    @ManagedOperation
    public final void addS3RemotePolicy(S3RemotePolicy s3RemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(s3RemotePolicy);
    }

    @ManagedOperation
    public final void addNfsListenerPolicy(NfsListenerPolicy nfsListenerPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(nfsListenerPolicy);
    }

    @ManagedOperation
    public final void addSolaceListenerPolicy(SolaceListenerPolicy solaceListenerPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(solaceListenerPolicy);
    }

    @ManagedOperation
    public final void addSolaceRemotePolicy(SolaceRemotePolicy solaceRemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(solaceRemotePolicy);
    }

    @ManagedOperation
    public final void addAmqp10ListenerPolicy(Amqp10ListenerPolicy amqp10ListenerPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(amqp10ListenerPolicy);
    }

    @ManagedOperation
    public final void addAmqp10RemotePolicy(Amqp10RemotePolicy amqp10RemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(amqp10RemotePolicy);
    }

    @ManagedOperation
    public final void addAmqpListenerPolicy(AmqpListenerPolicy amqpListenerPolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(amqpListenerPolicy);
    }

    @ManagedOperation
    public final void addAmqpRemotePolicy(AmqpRemotePolicy amqpRemotePolicy) throws ValidationException, ManagerException, ListenerException {
        addNetworkPolicy(amqpRemotePolicy);
    }

    // Start step shared by add and modify. Only ValidationException and ListenerException trigger
    // the rollback: enabled is set to false and saved through modifyObject before the error is
    // rethrown. Any other exception, such as the IllegalStateException from enablePolicy,
    // propagates with the stored enabled flag unchanged. A disabled policy is not touched.
    private void enableOrRollback(AbstractNetworkPolicy abstractNetworkPolicy) throws ValidationException, ListenerException, ManagerException {
        if (abstractNetworkPolicy.isEnabled()) {
            try {
                enablePolicy(abstractNetworkPolicy);
            } catch (ValidationException | ListenerException e) {
                abstractNetworkPolicy.setEnabled(false);
                modifyObject(serverPoliciesType, abstractNetworkPolicy);
                throw e;
            }
        }
    }

    // A missing entry becomes a PolicyNotFoundException with a localized message, so callers never
    // receive null.
    @ManagedOperation
    public AbstractNetworkPolicy getNetworkPolicy(String referenceName) throws PolicyNotFoundException {
        AbstractNetworkPolicy policy = (AbstractNetworkPolicy) getObject(serverPoliciesType, referenceName);
        if (policy == null) {
            throw new PolicyNotFoundException(ResourceBundleWrapper.LOGGING.getString("CM_POLICY_NOT_FOUND", referenceName));
        }
        return policy;
    }

    // Passes false for the same listObjects flag that getPolicies calls includeDisabled.
    @ManagedOperation
    public AbstractNetworkPolicy[] getNetworkPolicies() {
        return listObjects(serverPoliciesType, false, new AbstractNetworkPolicy[0]);
    }


    // Keeps each stored policy that policyClass.isInstance accepts, so instances of subclasses are
    // included too. Array.newInstance builds an array whose runtime component type is policyClass,
    // which makes the unchecked cast to T[] hold. Example: with two FTP policies among five
    // stored, FtpPolicy.class yields an FtpPolicy[2].
    private <T extends AbstractNetworkPolicy> T[] collectPoliciesOfClass(Class<T> policyClass) {
        AbstractNetworkPolicy[] policies = getNetworkPolicies();
        List<T> collected = new ArrayList<>();
        for (AbstractNetworkPolicy policy : policies) {
            if (policyClass.isInstance(policy)) {
                collected.add(policyClass.cast(policy));
            }
        }
        T[] array = (T[]) Array.newInstance(policyClass, collected.size());
        collected.toArray(array);
        return array;
    }

    // Each typed getter below returns every stored policy that is an instance of the named class,
    // via collectPoliciesOfClass; when there is none the array is empty.
    @ManagedOperation
    public final FtpPolicy[] getFtpPolicies() {
        return collectPoliciesOfClass(FtpPolicy.class);
    }

    @ManagedOperation
    public final FtpRemotePolicy[] getFtpRemotePolicies() {
        return collectPoliciesOfClass(FtpRemotePolicy.class);
    }

    @ManagedOperation
    public final GroupListenerPolicy[] getGroupListenerPolicies() {
        return collectPoliciesOfClass(GroupListenerPolicy.class);
    }

    @ManagedOperation
    public final GroupRemotePolicy[] getGroupRemotePolicies() {
        return collectPoliciesOfClass(GroupRemotePolicy.class);
    }

    @ManagedOperation
    public final HttpListenerPolicy[] getHttpListenerPolicies() {
        return collectPoliciesOfClass(HttpListenerPolicy.class);
    }

    @ManagedOperation
    public final HttpRemotePolicy[] getHttpRemotePolicies() {
        return collectPoliciesOfClass(HttpRemotePolicy.class);
    }

    @ManagedOperation
    public final JbossListenerPolicy[] getJbossListenerPolicies() {
        return collectPoliciesOfClass(JbossListenerPolicy.class);
    }

    @ManagedOperation
    public final JbossRemotePolicy[] getJbossRemotePolicies() {
        return collectPoliciesOfClass(JbossRemotePolicy.class);
    }

    @ManagedOperation
    public final MqListenerPolicy[] getMqListenerPolicies() {
        return collectPoliciesOfClass(MqListenerPolicy.class);
    }

    @ManagedOperation
    public final MqRemotePolicy[] getMqRemotePolicies() {
        return collectPoliciesOfClass(MqRemotePolicy.class);
    }

    @ManagedOperation
    public final SftpPolicy[] getSftpPolicies() {
        return collectPoliciesOfClass(SftpPolicy.class);
    }

    @ManagedOperation
    public final SftpListenerPolicy[] getSftpListenerPolicies() {
        return collectPoliciesOfClass(SftpListenerPolicy.class);
    }

    @ManagedOperation
    public final SftpRemotePolicy[] getSftpRemotePolicies() {
        return collectPoliciesOfClass(SftpRemotePolicy.class);
    }

    @ManagedOperation
    public final SmtpListenerPolicy[] getSmtpListenerPolicies() {
        return collectPoliciesOfClass(SmtpListenerPolicy.class);
    }

    @ManagedOperation
    public final SmtpRemotePolicy[] getSmtpRemotePolicies() {
        return collectPoliciesOfClass(SmtpRemotePolicy.class);
    }

    @ManagedOperation
    public final SunMqListenerPolicy[] getSunMqListenerPolicies() {
        return collectPoliciesOfClass(SunMqListenerPolicy.class);
    }

    @ManagedOperation
    public final SunMqRemotePolicy[] getSunMqRemotePolicies() {
        return collectPoliciesOfClass(SunMqRemotePolicy.class);
    }

    @ManagedOperation
    public final TibemsListenerPolicy[] getTibemsListenerPolicies() {
        return collectPoliciesOfClass(TibemsListenerPolicy.class);
    }

    @ManagedOperation
    public final TibemsRemotePolicy[] getTibemsRemotePolicies() {
        return collectPoliciesOfClass(TibemsRemotePolicy.class);
    }

    @ManagedOperation
    public final WebLogicListenerPolicy[] getWebLogicListenerPolicies() {
        return collectPoliciesOfClass(WebLogicListenerPolicy.class);
    }

    @ManagedOperation
    public final WebLogicRemotePolicy[] getWebLogicRemotePolicies() {
        return collectPoliciesOfClass(WebLogicRemotePolicy.class);
    }

    @ManagedOperation
    public final ActiveMqListenerPolicy[] getActiveMqListenerPolicies() {
        return collectPoliciesOfClass(ActiveMqListenerPolicy.class);
    }

    @ManagedOperation
    public final ActiveMqRemotePolicy[] getActiveMqRemotePolicies() {
        return collectPoliciesOfClass(ActiveMqRemotePolicy.class);
    }

    @ManagedOperation
    public final S3RemotePolicy[] getS3RemotePolicies() {
        return collectPoliciesOfClass(S3RemotePolicy.class);
    }

    @ManagedOperation
    public final NfsListenerPolicy[] getNfsListenerPolicies() {
        return collectPoliciesOfClass(NfsListenerPolicy.class);
    }

    @ManagedOperation
    public final SolaceListenerPolicy[] getSolaceListenerPolicies() {
        return collectPoliciesOfClass(SolaceListenerPolicy.class);
    }

    @ManagedOperation
    public final SolaceRemotePolicy[] getSolaceRemotePolicies() {
        return collectPoliciesOfClass(SolaceRemotePolicy.class);
    }

    @ManagedOperation
    public final Amqp10ListenerPolicy[] getAmqp10ListenerPolicies() {
        return collectPoliciesOfClass(Amqp10ListenerPolicy.class);
    }

    @ManagedOperation
    public final Amqp10RemotePolicy[] getAmqp10RemotePolicies() {
        return collectPoliciesOfClass(Amqp10RemotePolicy.class);
    }

    @ManagedOperation
    public final AmqpListenerPolicy[] getAmqpListenerPolicies() {
        return collectPoliciesOfClass(AmqpListenerPolicy.class);
    }

    @ManagedOperation
    public final AmqpRemotePolicy[] getAmqpRemotePolicies() {
        return collectPoliciesOfClass(AmqpRemotePolicy.class);
    }

    // Lists the names in the server policies directory, using the same flag as getNetworkPolicies.
    public String[] getServerPolicyNames() {
        return listNames(serverPoliciesType, false);
    }

    // Lenient lookup through findObject. A missing policy and a policy of another class both end
    // in the same CM_TYPED_POLICY_NOT_FOUND exception, because isInstance(null) is false.
    public <T extends AbstractNetworkPolicy> T getPolicyOfType(String referenceName, Class<T> policyClass) throws PolicyNotFoundException {
        AbstractNetworkPolicy listenerPolicy = (AbstractNetworkPolicy) findObject(serverPoliciesType, referenceName, false);
        if (policyClass.isInstance(listenerPolicy)) {
            return policyClass.cast(listenerPolicy);
        }
        throw new PolicyNotFoundException(ResourceBundleWrapper.LOGGING.getString("CM_TYPED_POLICY_NOT_FOUND", referenceName));
    }

    // Strict lookup. A missing name yields the plain CM_POLICY_NOT_FOUND from getNetworkPolicy,
    // while an existing policy of the wrong class yields CM_TYPED_POLICY_NOT_FOUND, so the message
    // tells the two cases apart.
    public <T extends AbstractNetworkPolicy> T requirePolicyOfType(String referenceName, Class<T> policyClass) throws PolicyNotFoundException {
        AbstractNetworkPolicy policy = getNetworkPolicy(referenceName);
        if (policyClass.isInstance(policy)) {
            return policyClass.cast(policy);
        }
        throw new PolicyNotFoundException(ResourceBundleWrapper.LOGGING.getString("CM_TYPED_POLICY_NOT_FOUND", referenceName));
    }

    // Each typed getter below delegates to requirePolicyOfType with its class, so it either
    // returns a policy of that class or throws.
    @ManagedOperation
    public final FtpPolicy getFtpPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, FtpPolicy.class);
    }

    @ManagedOperation
    public final FtpRemotePolicy getFtpRemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, FtpRemotePolicy.class);
    }

    @ManagedOperation
    public final GroupListenerPolicy getGroupListenerPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, GroupListenerPolicy.class);
    }

    @ManagedOperation
    public final GroupRemotePolicy getGroupRemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, GroupRemotePolicy.class);
    }

    @ManagedOperation
    public final HttpListenerPolicy getHttpListenerPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, HttpListenerPolicy.class);
    }

    @ManagedOperation
    public final HttpRemotePolicy getHttpRemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, HttpRemotePolicy.class);
    }

    @ManagedOperation
    public final JbossListenerPolicy getJbossListenerPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, JbossListenerPolicy.class);
    }

    @ManagedOperation
    public final JbossRemotePolicy getJbossRemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, JbossRemotePolicy.class);
    }

    @ManagedOperation
    public final MqListenerPolicy getMqListenerPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, MqListenerPolicy.class);
    }

    @ManagedOperation
    public final MqRemotePolicy getMqRemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, MqRemotePolicy.class);
    }

    @ManagedOperation
    public final SftpPolicy getSftpPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, SftpPolicy.class);
    }

    @ManagedOperation
    public final SftpListenerPolicy getSftpListenerPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, SftpListenerPolicy.class);
    }

    @ManagedOperation
    public final SftpRemotePolicy getSftpRemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, SftpRemotePolicy.class);
    }

    @ManagedOperation
    public final SmtpListenerPolicy getSmtpListenerPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, SmtpListenerPolicy.class);
    }

    @ManagedOperation
    public final SmtpRemotePolicy getSmtpRemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, SmtpRemotePolicy.class);
    }

    @ManagedOperation
    public final SunMqListenerPolicy getSunMqListenerPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, SunMqListenerPolicy.class);
    }

    @ManagedOperation
    public final SunMqRemotePolicy getSunMqRemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, SunMqRemotePolicy.class);
    }

    @ManagedOperation
    public final TibemsListenerPolicy getTibemsListenerPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, TibemsListenerPolicy.class);
    }

    @ManagedOperation
    public final TibemsRemotePolicy getTibemsRemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, TibemsRemotePolicy.class);
    }

    @ManagedOperation
    public final WebLogicListenerPolicy getWebLogicListenerPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, WebLogicListenerPolicy.class);
    }

    @ManagedOperation
    public final WebLogicRemotePolicy getWebLogicRemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, WebLogicRemotePolicy.class);
    }

    @ManagedOperation
    public final ActiveMqListenerPolicy getActiveMqListenerPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, ActiveMqListenerPolicy.class);
    }

    @ManagedOperation
    public final ActiveMqRemotePolicy getActiveMqRemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, ActiveMqRemotePolicy.class);
    }

    @ManagedOperation
    public final S3RemotePolicy getS3RemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, S3RemotePolicy.class);
    }

    @ManagedOperation
    public final NfsListenerPolicy getNfsListenerPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, NfsListenerPolicy.class);
    }

    @ManagedOperation
    public final SolaceListenerPolicy getSolaceListenerPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, SolaceListenerPolicy.class);
    }

    @ManagedOperation
    public final SolaceRemotePolicy getSolaceRemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, SolaceRemotePolicy.class);
    }

    @ManagedOperation
    public final Amqp10ListenerPolicy getAmqp10ListenerPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, Amqp10ListenerPolicy.class);
    }

    @ManagedOperation
    public final Amqp10RemotePolicy getAmqp10RemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, Amqp10RemotePolicy.class);
    }

    @ManagedOperation
    public final AmqpListenerPolicy getAmqpListenerPolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, AmqpListenerPolicy.class);
    }

    @ManagedOperation
    public final AmqpRemotePolicy getAmqpRemotePolicy(String referenceName) throws PolicyNotFoundException {
        return requirePolicyOfType(referenceName, AmqpRemotePolicy.class);
    }

    // A missing policy counts as disabled instead of raising, so this works as a plain test.
    public boolean isPolicyEnabled(String name) {
        AbstractNetworkPolicy policy = null;
        try {
            policy = getNetworkPolicy(name);
        } catch (PolicyNotFoundException e) {
        }
        return policy != null && policy.isEnabled();
    }

    // Starts or restarts the peer for one policy. The license gate comes first: a refused policy
    // only loses its watchdog entry and returns, with no error and no log line. After that, a
    // disabled policy raises IllegalStateException and checkEnableAllowed may veto the start. Any
    // peer already registered under the name is stopped before a new one starts. The outcome is
    // logged to the current sink in the finally block, whether the method returns or throws.
    void enablePolicy(AbstractNetworkPolicy policy) throws ValidationException, ListenerException {
        if (!isAdminListenerAllowed(policy)) {
            disarmWatchdog(policy.getReferenceName());
            return;
        }
        String referenceName = policy.getReferenceName();
        boolean success = false;
        try {
            if (!policy.isEnabled()) {
                throw new IllegalStateException("Cannot start disabled policy" + ManagedObjectUtil.describeWithName(policy));
            }

            policy.checkEnableAllowed();
            ListenerPeer activeHandler;
            synchronized (activeHandlers) {
                activeHandler = activeHandlers.get(referenceName);
            }
            // The lookup and the stop are separate steps, so the activeHandlers lock is not held
            // while a peer stops.
            if (null != activeHandler) {
                activeHandler.stopListener();
            }
            // A policy without a peer still counts as a success but leaves no map entry, so
            // isRunning reports false for it.
            ListenerPeer newHandler = policy.getPeer();
            if (null != newHandler) {
                newHandler.startListener();
                synchronized (activeHandlers) {
                    activeHandlers.put(referenceName, newHandler);
                }
            }
            // For a configurable peer, every stored context for this name is pushed in with
            // setHandler; a policy without a context map skips this. notifyAll is then called
            // while holding the peer's monitor, waking any thread waiting on that object.
            if (newHandler instanceof ListenerConfigurable) {
                Map<HostAliases, ContextDefinition> definitions = policyContexts.get(referenceName);
                if (definitions != null) {
                    Iterator<ContextDefinition> def = definitions.values().iterator();
                    ListenerConfigurable config = (ListenerConfigurable) newHandler;
                    while (def.hasNext()) {
                        config.setHandler(def.next());
                    }
                    synchronized (config) {
                        config.notifyAll();
                    }
                }
            }
            success = true;
            // Success ends any watchdog registration for this name, since the peer is now
            // registered.
            disarmWatchdog(referenceName);
        } finally {
            String name = ManagedObjectUtil.describeWithName(policy);
            TypedLogger finalLogger = LogUtils.currentSink();
            if (success) {
                finalLogger.config("CM_SP_ENABLE_SUCCEEDED", name);
            } else {
                finalLogger.config("CM_SP_ENABLE_FAILED", name);
            }
        }
    }

    // Order is stop, remove from storage, then clean runtime state, and a failing stop aborts
    // before anything is removed. If removeObject fails, an enabled policy is started again and
    // the original error is rethrown. A ValidationException during that restart is wrapped in
    // IllegalStateException, because this method does not declare it. The context map, watchdog
    // and URL map are cleared only after storage removal succeeded.
    @ManagedOperation
    public void removeNetworkPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        AbstractNetworkPolicy objectToRemove = getNetworkPolicy(name);
        if (objectToRemove.isEnabled()) {
            stopListenerChecked(objectToRemove);
        }
        try {
            removeObject(serverPoliciesType, name);
        } catch (RuntimeException | ManagerException | DependencyException e) {
            // Rollback
            if (objectToRemove.isEnabled()) {
                try {
                    enablePolicy(objectToRemove);
                } catch (ValidationException e1) {
                    throw new IllegalStateException(e1.getMessage(), e1);
                }
            }
            throw e;
        }
        policyContexts.remove(name);
        cancelWatchdog(name);
        synchronized (policyUrls) {
            policyUrls.remove(name);
        }
        // Removing an FTP listener also removes the FTP user policies it references;
        // removeFtpUserPolicy skips names that no longer exist.
        if (objectToRemove instanceof FtpPolicy) {
            FtpPolicy ftpPolicy = (FtpPolicy) objectToRemove;
            String[] userNames = ftpPolicy.getFtpUserReferenceNames();
            for (String userName : userNames) {
                removeFtpUserPolicy(userName);
            }
        }
    }

    // Each typed remove method below delegates to removeNetworkPolicy. Only the name decides which
    // policy goes; the policy's class is not checked against the method.
    @ManagedOperation
    public final void removeFtpPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeFtpRemotePolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeGroupListenerPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeGroupRemotePolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeHttpListenerPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeHttpRemotePolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeJbossListenerPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeJbossRemotePolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeMqListenerPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeMqRemotePolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeSftpPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeSftpListenerPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeSftpRemotePolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeSmtpListenerPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeSmtpRemotePolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeSunMqListenerPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeSunMqRemotePolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeTibemsListenerPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeTibemsRemotePolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeWebLogicListenerPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeWebLogicRemotePolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeActiveMqListenerPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeActiveMqRemotePolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeS3RemotePolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeNfsListenerPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeSolaceListenerPolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    @ManagedOperation
    public final void removeSolaceRemotePolicy(String name) throws PolicyNotFoundException, ManagerException, DependencyException, ListenerException {
        removeNetworkPolicy(name);
    }

    // The policy's own reference name is taken as the name of the stored policy it replaces.
    @ManagedOperation
    public final void modifyNetworkPolicy(AbstractNetworkPolicy policy) throws PolicyNotFoundException, ListenerException, ValidationException, ManagerException {
        applyModification(policy.getReferenceName(), policy);
    }

    // Each typed modify method below delegates to modifyNetworkPolicy unchanged.
    @ManagedOperation
    public final void modifyFtpPolicy(FtpPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyFtpRemotePolicy(FtpRemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyGroupListenerPolicy(GroupListenerPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyGroupRemotePolicy(GroupRemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyHttpListenerPolicy(HttpListenerPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyHttpRemotePolicy(HttpRemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyJbossListenerPolicy(JbossListenerPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyJbossRemotePolicy(JbossRemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyMqListenerPolicy(MqListenerPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyMqRemotePolicy(MqRemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifySftpPolicy(SftpPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifySftpListenerPolicy(SftpListenerPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifySftpRemotePolicy(SftpRemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifySmtpListenerPolicy(SmtpListenerPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifySmtpRemotePolicy(SmtpRemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifySunMqListenerPolicy(SunMqListenerPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifySunMqRemotePolicy(SunMqRemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyTibemsListenerPolicy(TibemsListenerPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyTibemsRemotePolicy(TibemsRemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyWebLogicListenerPolicy(WebLogicListenerPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyWebLogicRemotePolicy(WebLogicRemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyActiveMqListenerPolicy(ActiveMqListenerPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyActiveMqRemotePolicy(ActiveMqRemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyS3RemotePolicy(S3RemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyNfsListenerPolicy(NfsListenerPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifySolaceListenerPolicy(SolaceListenerPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifySolaceRemotePolicy(SolaceRemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyAmqp10ListenerPolicy(Amqp10ListenerPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyAmqp10RemotePolicy(Amqp10RemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyAmqpListenerPolicy(AmqpListenerPolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    @ManagedOperation
    public final void modifyAmqpRemotePolicy(AmqpRemotePolicy policy) throws ValidationException, ManagerException, ListenerException, PolicyNotFoundException {
        modifyNetworkPolicy(policy);
    }

    // Replaces the stored policy named originalName with the given policy. The caller needs
    // permission to modify the old policy. Validation gets originalName rather than null. A
    // MultiFieldValidationException with zero errors is accepted, while any other
    // ValidationException propagates. The old peer is stopped. Then, in a finally block that runs
    // even if stopping failed, the new policy is stored, started through enableOrRollback, and a
    // MODIFY event is fired to dependents.
    public void applyModification(String originalName, AbstractNetworkPolicy policy) throws PolicyNotFoundException, ListenerException, ValidationException, ManagerException {
        AbstractNetworkPolicy oldPolicy = getNetworkPolicy(originalName);
        checkPermission(oldPolicy, (byte) 2, "ABSMGR_MODIFY_FAILED_NO_PERMISSION");

        MultiFieldValidationException muve;
        try {
            policy.doValidate(originalName);
            muve = new MultiFieldValidationException();
        } catch (MultiFieldValidationException newMuve) {
            muve = newMuve;
        }
        if (muve.getErrCount() > 0) {
            throw muve;
        }
        // Editing clears the auto-remove flag, so once a remote policy made by createRemotePolicy
        // is modified, removeIfAutoRemove no longer deletes it.
        policy.setAutoRemove(false);
        try {
            if (oldPolicy.isEnabled()) {
                stopListenerChecked(oldPolicy);
            }
        } finally {
            // A changed reference name is reset to originalName, so this path never renames; the
            // context map is therefore taken out and put back under the same name.
            if (!originalName.equals(policy.getReferenceName())) {
                policy.setReferenceName(originalName);
            }
            modifyObjectQuietly(serverPoliciesType, policy);
            try {
                Map<HostAliases, ContextDefinition> contexts = policyContexts.remove(originalName);
                policyContexts.put(policy.getReferenceName(), contexts);
                enableOrRollback(policy);
                // Reached only when enableOrRollback did not throw. Besides dropping the map
                // entry, this also cancels the task's timer schedule.
                cancelWatchdog(originalName);
                synchronized (policyUrls) {
                    policyUrls.remove(originalName);
                }
            } finally {
                DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
            }
        }
    }

    // Stops and unregisters the peer for one policy. The map entry is removed in a finally block,
    // so a peer whose stopListener throws is still forgotten, and the next enablePolicy starts a
    // new one. A policy with no registered peer succeeds with nothing to do. The outcome is logged
    // to the current sink either way.
    void disablePolicy(AbstractNetworkPolicy policy) throws ListenerException {
        boolean succeeded = false;
        String name = policy.getReferenceName();
        ListenerPeer activeHandler;
        synchronized (activeHandlers) {
            activeHandler = activeHandlers.get(name);
        }
        try {
            if (null != activeHandler) {
                try {
                    activeHandler.stopListener();
                } finally {
                    synchronized (activeHandlers) {
                        activeHandlers.remove(name);
                    }
                }
            }
            succeeded = true;
        } finally {
            String objectName = ManagedObjectUtil.describeWithName(policy);
            TypedLogger finalLogger = LogUtils.currentSink();
            if (succeeded) {
                finalLogger.config("CM_SP_DISABLE_SUCCEEDED", objectName);
            } else {
                finalLogger.config("CM_SP_DISABLE_FAILED", objectName);
            }
        }
    }

    // True when a peer is registered under the name. enablePolicy registers one only after
    // startListener has returned, and this does not ask the peer whether it is still up.
    public boolean isRunning(AbstractNetworkPolicy policy) {
        String name = policy.getReferenceName();
        synchronized (activeHandlers) {
            ListenerPeer peer = activeHandlers.get(name);
            return peer != null;
        }
    }

    // listPoliciesOfType and the endpoint helpers below all build on this list.
    public AbstractNetworkPolicy[] getAllPolicies() {
        return getPolicies(false);
    }


    // includeDisabled is handed unchanged to listObjects; startListeners passes true,
    // getAllPolicies false.
    protected AbstractNetworkPolicy[] getPolicies(boolean includeDisabled) {
        return listObjects(serverPoliciesType, includeDisabled, new AbstractNetworkPolicy[0]);
    }


    // Same filtering as collectPoliciesOfClass but over getAllPolicies. The list holds
    // AbstractNetworkPolicy, but every element passed isInstance, and the array from
    // Array.newInstance has component type T, so toArray stores them without an
    // ArrayStoreException.
    public <T extends AbstractNetworkPolicy> T[] listPoliciesOfType(Class<T> type) {
        AbstractNetworkPolicy[] all = getAllPolicies();
        List<AbstractNetworkPolicy> chosen = new ArrayList<>();
        for (AbstractNetworkPolicy policy : all) {
            if (type.isInstance(policy)) {
                chosen.add(policy);
            }
        }
        return chosen.toArray((T[]) Array.newInstance(type, chosen.size()));
    }

    // Returns null when no peer is registered. Only the lookup is locked; the caller uses the peer
    // outside that lock.
    public ListenerPeer getActiveHandler(String name) {
        synchronized (activeHandlers) {
            return activeHandlers.get(name);
        }
    }

    // Covers each enabled TCP listener whose peer is ListenerConfigurable and whose listener
    // implements ListenerStats; a policy without a running peer is skipped.
    public ListenerStats[] getTcpListeners() {
        return collectTcpListeners().toArray(new ListenerStats[0]);
    }

    // One entry per enabled TCP listener that exposes ListenerStats: the requests active and at
    // most active, and the connections open and at most open.
    public TcpListenerStatistics[] getTcpStatistics() {
        AbstractListenerPolicy[] policies = listPoliciesOfType(AbstractTcpListenerPolicy.class);
        List<TcpListenerStatistics> result = new ArrayList<>();
        for (AbstractListenerPolicy policy : policies) {
            if (policy.isEnabled()) {
                ListenerPeer peer;
                synchronized (activeHandlers) {
                    peer = activeHandlers.get(policy.getReferenceName());
                }
                if (peer instanceof ListenerConfigurable) {
                    ListenerLifecycle listener = ((ListenerConfigurable) peer).getListener();
                    if (listener instanceof ListenerStats) {
                        ListenerStats stats = (ListenerStats) listener;
                        // Entries are labelled with the display name, not the reference name.
                        result.add(new TcpListenerStatistics(policy.getDisplayName(), stats.getErrorCount(),
                                stats.getRetryCount(), stats.getBacklog(), stats.getMaxConnections()));
                    }
                }
            }
        }
        return result.toArray(new TcpListenerStatistics[0]);
    }

    // Same walk as getTcpStatistics, but it returns the ListenerStats objects themselves;
    // getTcpListeners copies them into an array.
    private List<ListenerStats> collectTcpListeners() {
        AbstractListenerPolicy[] policies = listPoliciesOfType(AbstractTcpListenerPolicy.class);
        List<ListenerStats> stats = new ArrayList<>();
        for (AbstractListenerPolicy policy : policies) {
            String key = policy.getReferenceName();
            if (policy.isEnabled()) {
                ListenerPeer peer;
                synchronized (activeHandlers) {
                    peer = activeHandlers.get(key);
                }
                if (peer instanceof ListenerConfigurable) {
                    ListenerLifecycle listener = ((ListenerConfigurable) peer).getListener();
                    if (listener instanceof ListenerStats) {
                        stats.add((ListenerStats) listener);
                    }
                }
            }
        }
        return stats;
    }


    // Used when the security manager has no PGP policy named "None". An FTP policy whose put or
    // get PGP reference is the literal "None" gets an empty reference instead and is marked to be
    // saved. Other policy types are left alone.
    public static void clearNonePgpPolicies(AbstractNetworkPolicy policy) {
        if (policy instanceof FtpPolicy) {
            FtpPolicy ftpPolicy = (FtpPolicy) policy;
            if ("None".equals(ftpPolicy.getPutPgpPolicy())) {
                ftpPolicy.setPutPgpPolicy("");
                ftpPolicy.setMarkedToBeSaved(true);
            }
            if ("None".equals(ftpPolicy.getGetPgpPolicy())) {
                ftpPolicy.setGetPgpPolicy("");
                ftpPolicy.setMarkedToBeSaved(true);
            }
        }
    }

    // A JMS listener policy whose allowed-types mask is -1 gets a mask holding only the bit for
    // its own message type, and is marked to be saved. Example: message type 3 gives 1 << 3 = 8.
    // Any value other than -1 is kept.
    void initAllowedMessageTypes(AbstractNetworkPolicy policy) {
        if (policy instanceof AbstractJmsListenerPolicy) {
            AbstractJmsListenerPolicy jmsPolicy = (AbstractJmsListenerPolicy) policy;
            if (jmsPolicy.getAllowedMessageTypes() == -1) {
                jmsPolicy.setAllowedMessageTypes(1 << jmsPolicy.getMessageType());
                jmsPolicy.setMarkedToBeSaved(true);
            }
        }
    }

    // Runtime maps are cleared by onReset before the base execute runs; the log line follows it.
    @Override
    public synchronized void execute() throws Exception {
        onReset();
        super.execute();
        systemLog.info("CM_HTTP_STOPPED");
    }

    // Registers this manager as both start and finish listener of the ConfigurationManager before
    // the base class advances, and returns itself as the next stage.
    @Override
    public synchronized Stage advance() throws Exception {
        ConfigurationManager configManager = ConfigurationManager.getInstance();
        configManager.addStartListener(this);
        configManager.addFinishListener(this);
        super.advance();
        return this;
    }

    // First full start after boot; the buffer limit is applied just before it.
    @Override
    public synchronized void onBootup(BootupNotificationEvent event) {
        applyBinaryBufferLimit();
        startListeners();
    }

    // Ties peers to the import lifecycle. START stops them all, RELOAD lets the base class handle
    // the reload, and FINISH applies the buffer limit again and starts them all. Any other stage
    // is ignored.
    @Override
    public void configurationImported(ImportEvent importEvent) {
        switch (importEvent.getImportStage()) {
            case START:
                stopListeners();
                break;
            case RELOAD:
                super.configurationImported(importEvent);
                break;
            case FINISH:
                applyBinaryBufferLimit();
                startListeners();
                break;
            default:
                break;
        }
    }

    // Stop and start are two separately synchronized calls, and this method holds no lock of its
    // own, so another synchronized call can run between them.
    public void restartListeners() {
        stopListeners();
        startListeners();
    }

    // Returns the base class's answer unchanged. As a side effect, once listeners have been
    // started, each enabled listener policy is passed to checkListenerState, which gives one with
    // no peer, or one not reporting up, a watchdog. Network-change handling and onObjectEvent both
    // gate on this method, so the check runs on every such event.
    @Override
    public boolean isFinished() {
        boolean finished = false;
        if (super.isFinished()) {
            if (started) {
                for (AbstractListenerPolicy policy : listPoliciesOfType(AbstractListenerPolicy.class)) {
                    if (policy.isEnabled()) {
                        ListenerPeer peer;
                        synchronized (activeHandlers) {
                            peer = activeHandlers.get(policy.getReferenceName());
                        }
                        checkListenerState(policy, peer);
                    }
                }
            }


            finished = true;
        }
        return finished;
    }

    // A missing peer, or a policy that is not up, gets a watchdog through scheduleWatchdog, which
    // ignores a policy that already has one. The log line is written only when fine-level logging
    // is enabled.
    private void checkListenerState(AbstractListenerPolicy policy, ListenerPeer peer) {
        if (peer == null || !policy.isUp()) {
            if (systemLog.isFineEnabled()) {
                systemLog.info("CM_SERVER_NOT_RESPONDING", policy.getDisplayName());
            }
            scheduleWatchdog(policy);
        } else if (peer instanceof ListenerConfigurable) {
            ListenerLifecycle listener = ((ListenerConfigurable) peer).getListener();
            if (listener != null) {
                listener.stop();
            }
        }
    }


    // Adds one context definition to a listener policy. validateContext throws when the policy or
    // the referenced remote policy is missing, or when the same HostAliases key is already used.
    // The definition is stored only if the policy has a context map, which add and load create. It
    // is also pushed to a running configurable peer, and an audit entry records policy, context
    // name, key and description.
    public synchronized void addPolicyContext(final String policyRef, final ContextDefinition definition) throws ContextConflictException, PolicyNotFoundException {
        validateContext(policyRef, definition);
        HostAliases key = new HostAliases(definition);
        Map<HostAliases, ContextDefinition> policyContext = policyContexts.get(policyRef);
        if (policyContext != null) {
            policyContext.put(key, definition);
            ListenerPeer activeHandler;
            synchronized (activeHandlers) {
                activeHandler = activeHandlers.get(policyRef);
            }
            if (activeHandler instanceof ListenerConfigurable) {
                ((ListenerConfigurable) activeHandler).setHandler(definition);
            }
            if (auditLogger.isInfoEnabled()) {
                auditLogger.info("CM_SERVER_POLICY_CONTEXT_ADDED", new Object[]{policyRef, definition.getContextName(), definition.getContextKey(), definition.getDescription()});
            }
        }
    }


    // Identifies the entry by the definition's context name and key and delegates to
    // removeContextEntry.
    public synchronized void removePolicyContext(final String policyRef, final ContextDefinition definition) {
        String contextName = definition.getContextName();
        String contextKey = definition.getContextKey();
        removeContextEntry(policyRef, !definition.isCaseSensitive(), contextName, contextKey);
    }

    // Tells a running configurable peer to drop the context, then removes the stored entry by a
    // HostAliases built from name and key. That key must equal the one addPolicyContext built from
    // the whole definition for the entry to be found. The audit entry is written even when nothing
    // was stored.
    public synchronized void removeContextEntry(final String policyRef, boolean remote, String contextName, String contextKey) {
        ListenerPeer activeHandler;
        synchronized (activeHandlers) {
            activeHandler = activeHandlers.get(policyRef);
        }
        if (activeHandler instanceof ListenerConfigurable) {
            ((ListenerConfigurable) activeHandler).configure(contextKey, remote, contextName);
        }
        Map<HostAliases, ContextDefinition> policyContext = policyContexts.get(policyRef);
        if (policyContext != null) {
            policyContext.remove(new HostAliases(contextName, contextKey));
        }
        if (auditLogger.isInfoEnabled()) {
            auditLogger.info("CM_SERVER_POLICY_CONTEXT_REMOVED", new Object[]{policyRef, contextName});
        }
    }

    public List<ListenerEndpoint> findMatchingRemotes(String uri) {
        URI parsedURI;
        try {
            parsedURI = new URI(uri);
        } catch (URISyntaxException e) {
            systemLog.error("CM_MATCH_INVALID_URI", uri, e);
            return new ArrayList<>();
        }
        String protocol = parsedURI.getScheme() == null ? null : parsedURI.getScheme().toLowerCase();
        String ip = parsedURI.getHost();
        int port = parsedURI.getPort();
        // -1 is what URI.getPort returns when the URI names no port.
        if (port == -1) {
            try {
                port = parsedURI.toURL().getDefaultPort();
            } catch (MalformedURLException | IllegalArgumentException e) {
            }
        }
        ListenerEndpoint[] serverInfos = findRemotesByEndpoint(protocol, ip, port);
        List<ListenerEndpoint> results = new ArrayList<>(serverInfos.length);
        Collections.addAll(results, serverInfos);
        return results;
    }

    // Returns all remote endpoints minus those matching the URI, compared with
    // ListenerEndpoint.equals. The result can include non-TCP remote policies, which
    // findMatchingRemotes never returns.
    public List<ListenerEndpoint> findNonMatchingRemotes(String uri) {
        List<ListenerEndpoint> matching = findMatchingRemotes(uri);
        List<ListenerEndpoint> remotes = getRemoteInfoList();
        remotes.removeAll(matching);
        return remotes;
    }

    // Returns a mutable list so findNonMatchingRemotes can apply removeAll to it.
    private List<ListenerEndpoint> getRemoteInfoList() {
        ListenerEndpoint[] remotes = getRemoteInfos();
        List<ListenerEndpoint> results = new ArrayList<>(remotes.length);
        Collections.addAll(results, remotes);
        return results;
    }


    // Only TCP remote policies are considered. A policy matches when its protocol string equals
    // the requested one ignoring case and its port is exactly equal. Its normalized IP is then
    // compared as text, and if that differs both names are resolved and compared address by
    // address. A resolution failure skips only that policy. A null protocol or host yields an
    // empty result.
    private synchronized ListenerEndpoint[] findRemotesByEndpoint(String protocol, String ip, int port) {
            if (protocol == null || ip == null) {
                return new ListenerEndpoint[0];
            }
            AbstractTcpRemotePolicy[] tcpRemotePolicies = listPoliciesOfType(AbstractTcpRemotePolicy.class);
            List<AbstractTcpRemotePolicy> result = new ArrayList<>(tcpRemotePolicies.length);
            // Port -1 is replaced by the protocol's default port; a protocol that URL cannot
            // handle yields an empty result.
            int canonicalPort = port;
            if (canonicalPort == -1) {
                try {
                    URL url = new URL(protocol, ip, canonicalPort, "");
                    canonicalPort = url.getDefaultPort();
                } catch (MalformedURLException e) {
                    return new ListenerEndpoint[0];
                }
            }
            for (AbstractTcpRemotePolicy tcpRemotePolicy : tcpRemotePolicies) {
                try {
                    if (protocol.equalsIgnoreCase(tcpRemotePolicy.getRemoteProtocolString()) &&
                            canonicalPort == tcpRemotePolicy.getRemoteServerPort()) {
                        String policyIP = tcpRemotePolicy.getNormalizedRemoteServerIp();
                        if (ip.equalsIgnoreCase(policyIP)) {
                            result.add(tcpRemotePolicy);
                        } else {
                            addIfSameAddress(ip, result, tcpRemotePolicy, policyIP);
                        }
                    }
                } catch (UnknownHostException e) {
                }
            }
            return toServerInfos(result.toArray(new AbstractTcpRemotePolicy[0]));
    }

    // Resolves every address of both names with InetAddress.getAllByName, which may query DNS, and
    // adds the policy once at the first shared address. Example: a request naming a host matches a
    // policy stored as one of that host's addresses.
    private void addIfSameAddress(String ip, List<AbstractTcpRemotePolicy> result, AbstractTcpRemotePolicy tcpRemotePolicy, String policyIP)
            throws UnknownHostException {
            InetAddress[] requested = InetAddress.getAllByName(ip);
            InetAddress[] policy = InetAddress.getAllByName(policyIP);
            for (InetAddress req : requested) {
                for (InetAddress pol : policy) {
                    if (req.equals(pol)) {
                        result.add(tcpRemotePolicy);
                        return;
                    }
                }
            }
    }

    // Endpoints for every listener policy in the list from getAllPolicies.
    public synchronized ListenerEndpoint[] getListenerInfos() {
        AbstractListenerPolicy[] listeners = listPoliciesOfType(AbstractListenerPolicy.class);
        return toServerInfos(listeners);
    }

    // Endpoints for every remote policy, of any transport, in the list from getAllPolicies.
    public synchronized ListenerEndpoint[] getRemoteInfos() {
        AbstractRemotePolicy[] remotes = listPoliciesOfType(AbstractRemotePolicy.class);
        return toServerInfos(remotes);
    }

    // Endpoints for every policy that is an instance of the given class.
    public synchronized ListenerEndpoint[] getInfosOfType(Class<? extends AbstractNetworkPolicy> serverPolicyClass) {
        AbstractNetworkPolicy[] policies = listPoliciesOfType(serverPolicyClass);
        return toServerInfos(policies);
    }

    // A null filter keeps every policy of the class; names follow the order of listPoliciesOfType
    // after filtering.
    public synchronized <T extends AbstractNetworkPolicy> List<String> getPolicyNamesMatching(Class<T> serverPolicyClass, Filter<? super AbstractNetworkPolicy> filter) {
        AbstractNetworkPolicy[] policies = listPoliciesOfType(serverPolicyClass);
        if (filter != null) {
            policies = ManagedObjectUtil.filterObjects(policies, filter);
        }
        List<String> names = new ArrayList<>(policies.length);
        for (AbstractNetworkPolicy policy : policies) {
            names.add(policy.getReferenceName());
        }
        return names;
    }

    // The TreeSet drops equal endpoints and sorts the rest by ListenerEndpoint's natural ordering,
    // so the result can be shorter than the input.
    private synchronized ListenerEndpoint[] toServerInfos(AbstractNetworkPolicy[] listeners) {
        Set<ListenerEndpoint> result = new TreeSet<>();
        for (AbstractNetworkPolicy listener : listeners) {
            result.add(listener.getServerPolicyInfo());
        }
        return result.toArray(new ListenerEndpoint[0]);
    }

    // Throws PolicyNotFoundException for an unknown name. Only a policy flagged auto-remove, as
    // createRemotePolicy makes them, is removed.
    public synchronized void removeIfAutoRemove(String policyName) throws Exception {
        AbstractNetworkPolicy listenerPolicy = getNetworkPolicy(policyName);
        if (listenerPolicy.isAutoRemove()) {
            removeNetworkPolicy(policyName);
        }
    }

    // Builds a remote policy from the URI scheme: http and https use serverIp and port, while jms
    // reads everything from the URI itself. Any other scheme, or none, is a ValidationException
    // naming it. The policy is marked auto-remove and gets policyName as both reference and
    // display name. It is then enabled and added, which validates, stores and starts it; a failed
    // start leaves it stored but disabled.
    public synchronized void createRemotePolicy(String policyName, String uri, String serverIp, String port) throws ValidationException, ListenerException, ManagerException {
        URI parsedURI;
        try {
            parsedURI = new URI(uri);
        } catch (URISyntaxException e) {
            throw new ValidationException(e);
        }
        String protocol = parsedURI.getScheme();
        AbstractRemotePolicy policy;
        if ("http".equalsIgnoreCase(protocol)) {
            policy = createHttpRemotePolicy(serverIp, port);
        } else if ("https".equalsIgnoreCase(protocol)) {
            policy = createHttpsRemotePolicy(serverIp, port);
        } else if ("jms".equalsIgnoreCase(protocol)) {
            policy = createJmsRemotePolicy(parsedURI);
        } else {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CM_SERVER_CREATE_REMOTE_POLICY", protocol));
        }
        policy.setAutoRemove(true);
        policy.setReferenceName(policyName);
        policy.setDisplayName(policyName);
        enableAndAdd(policy);
    }

    // Builds an HTTP policy with SSL on and binds it to the first SSL initiation policy name
    // listed. If there is none, a new one is created and registered; if registering fails, the SSL
    // policy name is set to empty.
    private AbstractRemotePolicy createHttpsRemotePolicy(String serverIp, String port) throws ValidationException {
        HttpRemotePolicy policy = createHttpRemotePolicy(serverIp, port);
        policy.setRemoteServerSSLEnabled(true);
        SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
        String[] sslInitiationPolicyNames = spm.getSslInitiationPolicyNames();
        String name;
        if (sslInitiationPolicyNames.length > 0) {
            name = sslInitiationPolicyNames[0];
        } else {
            try {
                SslInitiationPolicy newPolicy = spm.createSslInitiationPolicy();
                spm.addSslInitiationPolicy(newPolicy);
                name = newPolicy.getReferenceName();
            } catch (ManagerException e) {
                name = "";
            }
        }
        policy.setSSLInitiationPolicy(name);
        return policy;
    }

    // The port string must parse as an integer, otherwise NumberFormatException escapes. A
    // negative number keeps the policy's default port. The response-processing and chunking
    // defaults come from the preferences object named "UserPreferences", and both timeouts use the
    // HTTP remote defaults.
    private HttpRemotePolicy createHttpRemotePolicy(String ip, String port) throws ValidationException {
        HttpRemotePolicy policy = new HttpRemotePolicy();
        policy.setRemoteServerIp(ip);
        int portNum = Integer.parseInt(port);
        if (portNum >= 0) {
            policy.setRemoteServerPort(portNum);
        }
        UserPreferencesManager upm = UserPreferencesManager.getInstance();
        UserPreferences userPreferences = upm.getUserPreferences("UserPreferences");
        policy.setProcessResponse(userPreferences.isProcessResponseDefault());
        policy.setUseChunking(userPreferences.isUseChunkingDefault());
        policy.setConnectTimeout(AbstractHttpRemotePolicy.DEFAULT_CONNECT_TIMEOUT_MILLIS);
        policy.setReadTimeout(AbstractHttpRemotePolicy.DEFAULT_READ_TIMEOUT_MILLIS);
        return policy;
    }

    private TibemsRemotePolicy createJmsRemotePolicy(URI uri) throws ValidationException {
        TibemsRemotePolicy rp = new TibemsRemotePolicy();
        String query = uri.getQuery() == null ? "" : uri.getQuery().replace(';', '&');
        UrlEncoded properties = new UrlEncoded(query);
        String path = uri.getPath();
        if (path != null) {
            rp.setReqDestination(path.replaceAll(".*/", ""));
        }
        // The vendor defaults to "jndi" when absent, and with that vendor replyToDestination is
        // ignored further down.
        String jmsVendor = properties.containsKey("vendor") ? getEncodedValue(properties, "vendor") : "jndi";
        boolean jndi = "jndi".equalsIgnoreCase(jmsVendor);
        if (properties.containsKey("brokerURL")) {
            String url = getEncodedValue(properties, "brokerURL");
            if (!url.startsWith("tcp://") && !url.startsWith("ssl://")) {
                url = "tcp://" + url;
            }
            rp.setServerUrl(url);
        }
        if (properties.containsKey("brokerUrl")) {
            String url = getEncodedValue(properties, "brokerUrl");
            if (!url.startsWith("tcp://") && !url.startsWith("ssl://")) {
                url = "tcp://" + url;
            }
            rp.setServerUrl(url);
        }
        if (properties.containsKey("host")) {
            String url = "tcp://" + getEncodedValue(properties, "host");
            if (properties.containsKey("port")) {
                url += ":" + getEncodedValue(properties, "port");
            }
            rp.setServerUrl(url);
        }
        if (properties.containsKey("defaultUser")) {
            rp.setReqUserName(getEncodedValue(properties, "defaultUser"));
        }
        if (properties.containsKey("defaultPassword")) {
            rp.setReqPassword(getEncodedValue(properties, "defaultPassword"));
        }
        // Any domain value other than "topic", ignoring case, sets both request and reply topic
        // mode to false.
        if (properties.containsKey("domain")) {
            boolean topic = "topic".equalsIgnoreCase(getEncodedValue(properties, "domain"));
            rp.setReqTopic(topic);
            rp.setRepTopic(topic);
        }
        if (properties.containsKey("replyToDestination") && !jndi) {
            rp.setRepDestination(getEncodedValue(properties, "replyToDestination"));
        }
        // "persistent" sets delivery mode 2 and "non-persistent" sets 1, ignoring case; any other
        // value leaves the mode unchanged.
        if (properties.containsKey("deliveryMode")) {
            String persistent = getEncodedValue(properties, "deliveryMode");
            if ("persistent".equalsIgnoreCase(persistent)) {
                rp.setReqDeliveryMode(2);
            } else if ("non-persistent".equalsIgnoreCase(persistent)) {
                rp.setReqDeliveryMode(1);
            }
        }
        return rp;
    }

    // Returns the first value given for the key, cast to String.
    private String getEncodedValue(UrlEncoded properties, Object key) {
        return (String) properties.getValue(key, 0);
    }

    // Forces enabled, so addNetworkPolicy will also try to start the policy.
    public void enableAndAdd(AbstractNetworkPolicy policy) throws ValidationException, ListenerException, ManagerException {
        policy.setEnabled(true);
        addNetworkPolicy(policy);
    }

    public void addToServer(AbstractTcpListenerPolicy policy) throws IOException {
        invokeApplianceAction(policy, "addServerPolicy");
    }

    public void removeFromServer(AbstractTcpListenerPolicy policy) throws IOException {
        invokeApplianceAction(policy, "deleteServerPolicy");
    }

    // Acts only on an appliance, and only for a listener bound to a specific address rather than
    // the any-address. The named appliance method is invoked reflectively with the policy and the
    // current network interface policy. addToServer and removeFromServer pass "addServerPolicy"
    // and "deleteServerPolicy".
    public void invokeApplianceAction(AbstractTcpListenerPolicy policy, String methodName) throws IOException {
        if (SystemUtil.isAppliance()) {
            String normalizedListenerIp = policy.getNormalizedListenerIp();
            if (!AddressValidator.isAnyAddress(normalizedListenerIp)) {
                NetworkInterfacePolicy networkInterfacePolicy = NetworkInterfacePolicy.getNetworkInterfacePolicy();
                SystemUtil.invokeApplianceMethod(methodName,
                        new Class<?>[]{AbstractTcpListenerPolicy.class, NetworkInterfacePolicy.class},
                        new Object[]{policy, networkInterfacePolicy});
            }
        }
    }

    // Returns a copy, so callers cannot change the shared static array.
    @Override
    protected String[] getDirectoryNames() {
        return CommunicationManager.policyTypes.clone();
    }

    // LinkedHashSet keeps insertion order. The abstract network policy and the redirect, proxy and
    // FTP user policies are registered with their own handler objects, every concrete policy class
    // with null.
    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        Set<ConfigurationParameter<?>> params = new LinkedHashSet<>();
        params.add(new ConfigurationParameter<>(AbstractNetworkPolicy.class, new NetworkPolicyAdapter()));
        params.add(new ConfigurationParameter<>(RedirectPolicy.class, new RedirectPolicyRepository()));
        params.add(new ConfigurationParameter<>(ProxyPolicy.class, new ProxyPolicyManager()));
        params.add(new ConfigurationParameter<>(FtpUserPolicy.class, new FtpUserPolicyRepository()));
        params.add(new ConfigurationParameter<>(FtpPolicy.class, null));
        params.add(new ConfigurationParameter<>(FtpRemotePolicy.class, null));
        params.add(new ConfigurationParameter<>(GroupListenerPolicy.class, null));
        params.add(new ConfigurationParameter<>(GroupRemotePolicy.class, null));
        params.add(new ConfigurationParameter<>(HttpListenerPolicy.class, null));
        params.add(new ConfigurationParameter<>(HttpRemotePolicy.class, null));
        params.add(new ConfigurationParameter<>(JbossListenerPolicy.class, null));
        params.add(new ConfigurationParameter<>(JbossRemotePolicy.class, null));
        params.add(new ConfigurationParameter<>(MqListenerPolicy.class, null));
        params.add(new ConfigurationParameter<>(MqRemotePolicy.class, null));
        params.add(new ConfigurationParameter<>(SftpPolicy.class, null));
        params.add(new ConfigurationParameter<>(SftpListenerPolicy.class, null));
        params.add(new ConfigurationParameter<>(SftpRemotePolicy.class, null));
        params.add(new ConfigurationParameter<>(SmtpListenerPolicy.class, null));
        params.add(new ConfigurationParameter<>(SmtpRemotePolicy.class, null));
        params.add(new ConfigurationParameter<>(SunMqListenerPolicy.class, null));
        params.add(new ConfigurationParameter<>(SunMqRemotePolicy.class, null));
        params.add(new ConfigurationParameter<>(TibemsListenerPolicy.class, null));
        params.add(new ConfigurationParameter<>(TibemsRemotePolicy.class, null));
        params.add(new ConfigurationParameter<>(WebLogicListenerPolicy.class, null));
        params.add(new ConfigurationParameter<>(WebLogicRemotePolicy.class, null));
        params.add(new ConfigurationParameter<>(ActiveMqListenerPolicy.class, null));
        params.add(new ConfigurationParameter<>(ActiveMqRemotePolicy.class, null));
        params.add(new ConfigurationParameter<>(S3RemotePolicy.class, null));
        params.add(new ConfigurationParameter<>(NfsListenerPolicy.class, null));
        params.add(new ConfigurationParameter<>(SolaceListenerPolicy.class, null));
        params.add(new ConfigurationParameter<>(SolaceRemotePolicy.class, null));
        params.add(new ConfigurationParameter<>(Amqp10ListenerPolicy.class, null));
        params.add(new ConfigurationParameter<>(Amqp10RemotePolicy.class, null));
        params.add(new ConfigurationParameter<>(AmqpListenerPolicy.class, null));
        params.add(new ConfigurationParameter<>(AmqpRemotePolicy.class, null));
        return params;
    }

    // Nothing needs doing before a directory loads.
    @Override
    protected void onDirectoryLoading(String directoryName) {
    }

    // Every directory except FTP user policies is reported case-insensitive, so only FTP user
    // names that differ just in case count as distinct.
    @Override
    public boolean isCaseInsensitive(String directoryName) {
        return !ftpUserPoliciesType.equals(directoryName);
    }

    // Runs only for the server policies directory. Before the loaded policies are processed, FFDC
    // folders and the mqjms.log file are deleted from the base directory. Each policy then gets
    // its JMS allowed-types mask filled in, loses "None" PGP references when no PGP policy of that
    // name exists, and receives a new empty context map.
    @Override
    protected void onObjectsLoaded(String directoryName, ManagedObject[] objects) {
        if (serverPoliciesType.equals(directoryName)) {
            deleteFfdcDirectories();
            deleteMqLogFile();
            PgpPolicy none = SecurityPolicyManager.getInstance().getPgpPolicy("None");
            for (ManagedObject object : objects) {
                AbstractNetworkPolicy policy = (AbstractNetworkPolicy) object;
                String referenceName = policy.getReferenceName();
                initAllowedMessageTypes(policy);
                if (none == null) {
                    clearNonePgpPolicies(policy);
                }
                policyContexts.put(referenceName, new HashMap<>());
            }
            AbstractNetworkPolicy adminListener = null;
            try {
                adminListener = getNetworkPolicy(adminListenerName);
            } catch (PolicyNotFoundException e) {
            }
            // When no admin listener exists and the system has a management address, a hidden
            // system-default HTTP listener is created on the management IP and added enabled; any
            // exception while doing so is swallowed.
            if (adminListener == null && SystemUtil.hasMgmtAddress()) {
                HttpListenerPolicy policy = new HttpListenerPolicy();
                try {
                    policy.setReferenceName(adminListenerName);
                    policy.setDisplayName(adminListenerName);
                    policy.setReferenceName(adminListenerName);
                    policy.setHidden(true);
                    policy.setSystemDefault(true);
                    policy.setEnabled(true);
                    policy.setListenerIp(NetworkInterfacePolicy.getNetworkInterfacePolicy().getIpForMgmtListeners());
                    policy.setListenerPort(adminListenerPort);
                    addNetworkPolicy(policy);
                } catch (Exception e) {
                }
            }
        }
    }

    // Acts only once finished. Every dependent of the changed object that is a network policy and
    // enabled is restarted. A failure is logged as severe with the policy's description, or its
    // bare name when the lookup itself failed, and the loop continues.
    @Override
    public void onObjectEvent(ManagedObjectEvent event) {
        if (isFinished()) {
            for (ManagedObjectDescriptor descriptor : event.getDependents()) {
                Class<?> aClass = descriptor.getManagedObjectClass();
                if (AbstractNetworkPolicy.class.isAssignableFrom(aClass)) {
                    String referenceName = descriptor.getManagedObjectReferenceName();
                    AbstractNetworkPolicy cachedPolicy = null;
                    try {
                        cachedPolicy = getNetworkPolicy(referenceName);
                        if (cachedPolicy.isEnabled()) {
                            restartListener(cachedPolicy);
                        }
                    } catch (Exception e) {
                        systemLog.severe("CM_RESTART_LISTENER_ERROR", cachedPolicy == null ? referenceName : ManagedObjectUtil.describeWithName(cachedPolicy));
                    }
                }
            }
        }
    }


    // Stops, then starts, reporting problems as exceptions. A stop error or timeout aborts before
    // the start. The start timeout is checked with checkTimeout, and an error captured by the
    // StartTask is rethrown with its original type where rethrowError keeps it.
    final void restartListener(AbstractNetworkPolicy original) throws ListenerException, ValidationException {
        stopListenerChecked(original);
        TimedRunnable<StartTask> timedRunnable = startListenerWithTimeout(original);
        timedRunnable.checkTimeout();
        StartTask task = timedRunnable.getRunnable();
        if (task.hasError()) {
            task.rethrowError();
        }
    }


    // checkTimeout is consulted first; then the ListenerException captured by the StopTask, if
    // any, is thrown.
    private void stopListenerChecked(AbstractNetworkPolicy original) throws ListenerException {
        TimedRunnable<StopTask> stopTaskTimedRunnable = stopListenerWithTimeout(original);
        stopTaskTimedRunnable.checkTimeout();
        StopTask task = stopTaskTimedRunnable.getRunnable();
        if (task.hasError()) {
            throw task.getError();
        }
    }

    // Clears runtime maps only; peers are not stopped and watchdog tasks are not cancelled here.
    @Override
    protected synchronized void onReset() {
        synchronized (activeHandlers) {
            activeHandlers.clear();
        }
        policyUrls.clear();
        policyContexts.clear();
    }

    // The redirect, proxy and FTP user methods below are plain storage operations synchronized on
    // the manager, with no peers involved. Each remove does nothing when the name is absent.
    @ManagedOperation
    public final synchronized RedirectPolicy getRedirectPolicy(String name) {
        return (RedirectPolicy) getObject(redirectPoliciesType, name);
    }

    @ManagedOperation
    public final synchronized void addRedirectPolicy(RedirectPolicy redirectPolicy) throws ManagerException {
        addObject(redirectPoliciesType, redirectPolicy);
    }

    @ManagedOperation
    public final synchronized void modifyRedirectPolicy(RedirectPolicy redirectPolicy) throws ManagerException {
        modifyObject(redirectPoliciesType, redirectPolicy);
    }

    @ManagedOperation
    public final synchronized void removeRedirectPolicy(String name) throws ManagerException, DependencyException {
        if (getRedirectPolicy(name) != null) {
            removeObject(redirectPoliciesType, name);
        }
    }

    @ManagedOperation
    public final synchronized RedirectPolicy[] getRedirectPolicies() {
        return listObjects(redirectPoliciesType, false, new RedirectPolicy[0]);
    }

    public final synchronized String[] getRedirectPolicyNames() {
        return listNames(redirectPoliciesType, false);
    }

    @ManagedOperation
    public final synchronized ProxyPolicy getProxyPolicy(String name) {
        return (ProxyPolicy) getObject(proxyPoliciesType, name);
    }

    @ManagedOperation
    public final synchronized void addProxyPolicy(ProxyPolicy proxyPolicy) throws ManagerException {
        addObject(proxyPoliciesType, proxyPolicy);
    }

    @ManagedOperation
    public final synchronized void modifyProxyPolicy(ProxyPolicy proxyPolicy) throws ManagerException {
        modifyObject(proxyPoliciesType, proxyPolicy);
    }

    @ManagedOperation
    public final synchronized void removeProxyPolicy(String name) throws ManagerException, DependencyException {
        if (getProxyPolicy(name) != null) {
            removeObject(proxyPoliciesType, name);
        }
    }

    @ManagedOperation
    public final synchronized ProxyPolicy[] getProxyPolicies() {
        return listObjects(proxyPoliciesType, false, new ProxyPolicy[0]);
    }

    public final synchronized String[] getProxyPolicyNames() {
        return listNames(proxyPoliciesType, false);
    }

    @ManagedOperation
    public final synchronized FtpUserPolicy getFtpUserPolicy(String name) {
        return (FtpUserPolicy) getObject(ftpUserPoliciesType, name);
    }

    @ManagedOperation
    public final synchronized void addFtpUserPolicy(FtpUserPolicy ftpUserPolicy) throws ManagerException {
        addObject(ftpUserPoliciesType, ftpUserPolicy);
    }

    @ManagedOperation
    public final synchronized void modifyFtpUserPolicy(FtpUserPolicy ftpUserPolicy) throws ManagerException {
        modifyObject(ftpUserPoliciesType, ftpUserPolicy);
    }

    @ManagedOperation
    public final synchronized void removeFtpUserPolicy(String name) throws ManagerException, DependencyException {
        if (getFtpUserPolicy(name) != null) {
            removeObject(ftpUserPoliciesType, name);
        }
    }

    @ManagedOperation
    public final synchronized FtpUserPolicy[] getFtpUserPolicies() {
        return listObjects(ftpUserPoliciesType, false, new FtpUserPolicy[0]);
    }

    public final synchronized String[] getFtpUserPolicyNames() {
        return listNames(ftpUserPoliciesType, false);
    }

    // Schedules a restart task for the policy, first run after 30 s and every 30 s after that.
    // Nothing changes for a null policy, for a name that already has a task, or while
    // stopListeners has cancelled the timer.
    public final void scheduleWatchdog(AbstractListenerPolicy policy) {
        long periodMillis = 30000L;
        if (policy != null) {
            String referenceName = policy.getReferenceName();
            synchronized (watchdogTasks) {
                if (!watchdogTasks.containsKey(referenceName) && timer != null) {
                    PolicyRestartTask task = new PolicyRestartTask(referenceName);
                    timer.schedule(task, periodMillis, periodMillis);
                    watchdogTasks.put(referenceName, task);
                }
            }
        }
    }

    // True only while a task is registered; both cancelWatchdog and disarmWatchdog remove the
    // entry.
    public boolean hasWatchdog(AbstractListenerPolicy policy) {
        String name = policy.getReferenceName();
        synchronized (watchdogTasks) {
            return watchdogTasks.containsKey(name);
        }
    }

    // Removes the task and cancels it; the cancel happens outside the lock because it only needs
    // the task.
    public final void cancelWatchdog(String name) {
        TimerTask task;
        synchronized (watchdogTasks) {
            task = watchdogTasks.remove(name);
        }
        if (null != task) {
            task.cancel();
        }
    }

    // Removes the task from the map without cancelling its timer schedule; instead the task gets
    // setRestartWhenUp(false). With the entry gone, a later scheduleWatchdog can register a new
    // task for the name.
    public final void disarmWatchdog(String name) {
        synchronized (watchdogTasks) {
            PolicyRestartTask task = watchdogTasks.remove(name);
            if (task != null) {
                task.setRestartWhenUp(false);
            }
        }
    }

    // Convenience form with no names reserved.
    public final String generateUniqueName(boolean remote, String displayName) {
        return generateUniqueName(remote, displayName, Collections.<String>emptyList());
    }

    // Tries the base name, then base-2, base-3 and so on, until one is neither a stored policy nor
    // in reserved. Example: "My Server" as a remote gives "My-Server-Remote"; if that and
    // "My-Server-Remote-2" are taken, the result is "My-Server-Remote-3". The loop ends only when
    // a free name is found.
    public final String generateUniqueName(boolean remote, String displayName, Collection<String> reserved) {
        String base = toReferenceName(remote, displayName);
        String referenceName = base;
        int i = 2;
        for (; ; ) {
            boolean notFound;
            try {
                getNetworkPolicy(referenceName);
                notFound = false;
            } catch (PolicyNotFoundException e) {
                notFound = true;
            }
            if (notFound && !reserved.contains(referenceName)) {
                return referenceName;
            }
            referenceName = base + '-' + (i);
            i++;
        }
    }

    @Nonnull
    private static String toReferenceName(boolean remote, String displayName) {
        // Spaces become hyphens; every other character is kept.
        String base = displayName.replace(' ', '-');

        // Leave room for the suffix within the 80-character name limit.
        int len = base.length();
        // Example: a 75-character name gives 75 + 12 - 80 = 7, so it is cut to 68 characters, and
        // adding "-Listener" brings it to 77.
        int overflow = len + referenceNameReserve - 80;
        if (overflow > 0) {
            base = base.substring(0, len - overflow);
        }

        // The suffix is capitalised when any uppercase letter survives the truncation, so "Orders"
        // becomes "Orders-Listener" and "orders" becomes "orders-listener".
        boolean canBeCamelCase = base.matches(".*\\p{Lu}.*");
        String suffix = canBeCamelCase
                ? (remote ? "-Remote" : "-Listener")
                : (remote ? "-remote" : "-listener");
        return base + suffix;
    }

    // Returns the stored map itself, creating an empty one on first request, so callers share it.
    // The entry disappears when the policy is modified or removed.
    public Map<String, URL> getPolicyUrls(String listenerPolicyName) {
        synchronized (policyUrls) {
            return policyUrls.computeIfAbsent(listenerPolicyName, key -> new HashMap<>(2));
        }
    }

    // Deletes mqjms.log directly under the base directory, if present.
    private final void deleteMqLogFile() {
        String baseDirectory = XmlServer.getBaseDirectory();
        File logFile = new File(baseDirectory + File.separator + "mqjms.log");
        deleteIfExists(logFile);
    }

    // Looks for the folder in the base directory and in its parent.
    private void deleteFfdcDirectories() {
        File baseDirFile = new File(XmlServer.getBaseDirectory());
        File ffdcFolder = new File(baseDirFile, ffdcFolderName);
        deleteIfExists(ffdcFolder);
        ffdcFolder = new File(baseDirFile.getParentFile(), ffdcFolderName);
        deleteIfExists(ffdcFolder);
    }

    // Any Throwable from the deletion is ignored, so cleanup cannot interrupt policy loading.
    private void deleteIfExists(File f) {
        if (f.exists()) {
            try {
                FileUtils2.deleteFile(f);
            } catch (Throwable e) {
            }
        }
    }

    // Runnable handed to TimedRunnable for a start. It calls enablePolicy only for an enabled
    // policy, and catches every exception, storing it and logging a warning. The runner therefore
    // sees normal completion, and callers inspect hasError.
    public static class StartTask implements Runnable {
        private final AbstractNetworkPolicy policy;
        private Exception error;

        public StartTask(AbstractNetworkPolicy policy) {
            this.policy = policy;
        }

        @Override
        public void run() {
            try {
                if (policy.isEnabled()) {
                    CommunicationManager.getInstance().enablePolicy(policy);
                }
            } catch (Exception e) {
                error = e;
                CommunicationManager.systemLog.warning("CM_COULD_NOT_ENABLE_POLICY", policy.getDisplayName(), e);
            }
        }

        public boolean hasError() {
            return error != null;
        }

        /**
         * Keeps a ListenerException or ValidationException as it is and wraps anything else in a
         * ListenerException; meant to be called after hasError returned true.
         */
        public void rethrowError() throws ListenerException, ValidationException {
            if (error instanceof ListenerException) {
                throw (ListenerException) error;
            } else if (error instanceof ValidationException) {
                throw (ValidationException) error;
            } else {
                throw new ListenerException(error.getMessage(), error);
            }
        }
    }

    // Stop counterpart of StartTask. Every failure ends up as a ListenerException, with other
    // exceptions wrapped along with their message.
    public static class StopTask implements Runnable {
        private AbstractNetworkPolicy policy;
        private ListenerException error;

        public StopTask(AbstractNetworkPolicy policy) {
            this.policy = policy;
        }

        @Override
        public void run() {
            try {
                CommunicationManager.getInstance().disablePolicy(policy);
            } catch (ListenerException e) {
                error = e;
            } catch (Exception e) {
                error = new ListenerException(e.getMessage(), e);
            }
        }

        /**
         * setPolicy and clear let one task object be reused for another policy.
         */
        public void setPolicy(AbstractNetworkPolicy policy) {
            this.policy = policy;
        }

        public void clear() {
            policy = null;
            error = null;
        }

        public boolean hasError() {
            return error != null;
        }

        public ListenerException getError() {
            return error;
        }
    }

    static {
        shortTimeoutMillis = TimeUnit.SECONDS.toMillis(5);
    }


    // Acts only while started. Each enabled policy of the class loses its watchdog and is started
    // again; enablePolicy stops an existing peer first, so this works as a restart. Timeouts are
    // only logged.
    public <T extends AbstractListenerPolicy> void restartListenersOfType(Class<T> listenerPolicyClass) {
        if (started) {
            AbstractListenerPolicy[] tcpListeners = listPoliciesOfType(listenerPolicyClass);
            for (AbstractListenerPolicy policy : tcpListeners) {
                if (policy.isEnabled()) {
                    cancelWatchdog(policy.getReferenceName());
                    startListenerWithTimeout(policy);
                }
            }
        }
    }


    // The target must be a listener policy, and if the definition uses a remote policy, that name
    // must be a remote policy. For a group listener the duplicate check runs against each member
    // listener's contexts rather than the group's own; otherwise it runs against the policy
    // itself.
    public void validateContext(String policyRef, ContextDefinition definition) throws PolicyNotFoundException, ContextConflictException {
        AbstractListenerPolicy listenerPolicy = requirePolicyOfType(policyRef, AbstractListenerPolicy.class);
        if (definition.isUseRemotePolicy()) {
            requirePolicyOfType(definition.getRemotePolicyName(), AbstractRemotePolicy.class);
        }
        if (listenerPolicy instanceof GroupListenerPolicy) {
            GroupListenerPolicy groupPolicy = (GroupListenerPolicy) listenerPolicy;
            List<String> memberRefs = groupPolicy.getListenerPolicies();
            for (String ref : memberRefs) {
                checkNoDuplicateContext(ref, definition);
            }
        } else {
            checkNoDuplicateContext(policyRef, definition);
        }
    }


    // A conflict means the policy's context map already holds an equal HostAliases key, and the
    // exception carries the existing definition. A policy without a context map never conflicts.
    public void checkNoDuplicateContext(String policyRef, ContextDefinition definition) throws ContextConflictException {
        Map<HostAliases, ContextDefinition> map = policyContexts.get(policyRef);
        HostAliases key = new HostAliases(definition);
        if (map != null && map.containsKey(key)) {
            ContextDefinition existing = map.get(key);
            throw new ContextConflictException(existing);
        }
    }

    // The FTP user policies directory never cascades; other directories follow the base rule.
    @Override
    protected boolean isCascadeEnabled(final String directoryName) {
        return super.isCascadeEnabled(directoryName) && !ftpUserPoliciesType.equals(directoryName);
    }
}
