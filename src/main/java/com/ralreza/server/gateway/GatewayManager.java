package com.ralreza.server.gateway;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextConflictException;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.repository.BackupManager;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.DateUtils;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.format.FormatStyle;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Manages HTML policies, virtual directories, cache policies and scheduled policies, each kept in
 * its own directory under one of the keys below. Enabled virtual directories are also registered
 * with CommunicationManager, enabled NFS cache policies are also mounted, and enabled scheduled
 * policies also have a timer task.
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = {HtmlPolicy.class, VirtualDirectory.class, CachePolicy.class, ScheduledPolicy.class})
public final class GatewayManager extends ManagerBase
{
    // These keys are the directory names returned by getDirectoryNames and used in every lookup,
    // so each must stay distinct.
    private static final String HTML_POLICY_KEY = "HtmlPolices";
    private static final String VIRTUAL_DIR_KEY = "VirtualDirs";

    private static final String CACHE_POLICY_KEY = "CachePolicies";

    /**
     * The key under which scheduled policies are stored.
     */
    public static final String SCHEDULED_POLICY_KEY = "ScheduledPolicies";

    // Static and shared by all tasks. execute cancels it and sets it to null, and advance creates
    // a new one.
    private static Timer scheduler;

    // getDirectoryNames returns a clone of this array, so callers cannot reorder or change it.
    private static final String[] POLICY_KEYS = new String[]{HTML_POLICY_KEY, VIRTUAL_DIR_KEY, CACHE_POLICY_KEY, SCHEDULED_POLICY_KEY};


    private GatewayManager()
    {
        super("PSC_GATEWAY_MANAGER_NAME", 3);
        scheduler = createScheduler();

    }

    /**
     * Create a new scheduler running on a daemon thread.
     *
     * @return the new scheduler
     */
    @Nonnull
    private Timer createScheduler()
    {
        // Runs on a daemon thread, so a pending task does not keep the JVM alive.
        return new Timer("Scheduler", true);
    }

    // Resolved NFS paths of the cache policies mounted by this manager. validateNfsPath uses it to
    // refuse a second policy on the same path.
    private final Set<String> nfsPaths = new HashSet<>();
    // Holds at most one live task per scheduled policy reference name. It is locked on itself
    // because timer threads also call scheduleTask.
    private final Map<String, TimerTask> scheduledTasks = new HashMap<>();

    private static GatewayManager instance;
    /**
     * Gets the GatewayManager
     *
     * @return the GatewayManager
     */
    @ManagedOperation
    public static synchronized GatewayManager getInstance()
    {
        if (instance == null)
        {
            instance = new GatewayManager();
        }
        return instance;
    }

    /**
     * Gets the HTML Policy with the given name
     *
     * @param referenceName The Name of the HtmlPolicy
     * @return The defined HTML Policy
     */
    @ManagedOperation
    public synchronized HtmlPolicy getHtmlPolicy(String referenceName)
    {
        return (HtmlPolicy) getObject(HTML_POLICY_KEY, referenceName);
    }

    /**
     * Adds a new HTML Policy
     *
     * @param policy The HtmlPolicy
     * @throws ManagerException Thrown if the HtmlPolicy already defined
     */
    @ManagedOperation
    public synchronized void addHtmlPolicy(HtmlPolicy policy)
        throws ManagerException
    {
        addObject(HTML_POLICY_KEY, policy);
    }

    /**
     * Modifies an existing HTML Policy
     *
     * @param policy The HtmlPolicy
     * @throws ManagerException Thrown if the HtmlPolicy has not been added
     */
    @ManagedOperation
    public synchronized void modifyHtmlPolicy(HtmlPolicy policy)
        throws ManagerException
    {
        modifyObject(HTML_POLICY_KEY, policy);
    }

    /**
     * Removes a HTML Policy
     *
     * @param referenceName The Name of HTML Policy
     * @throws ManagerException Thrown if the HtmlPolicy does not exist
     * @throws DependencyException Thrown if the HtmlPolicy is referenced by another managed object
     */
    @ManagedOperation
    public synchronized void removeHtmlPolicy(String referenceName)
        throws ManagerException, DependencyException
    {
        // The policy is fetched before removal because the lookup returns null afterwards. Its
        // virtual directories are removed only after the policy itself has been removed.
        HtmlPolicy htmlPolicy = getHtmlPolicy(referenceName);
        removeObject(HTML_POLICY_KEY, referenceName);
        if (htmlPolicy != null)
        {
            // If one removal throws, the directories before it are already gone and the rest stay
            // defined.
            for (String virtualDirectoryName : htmlPolicy.getVirtualDirectories())
            {
                removeVirtualDirectory(virtualDirectoryName);
            }
        }
    }

    /**
     * Returns an array of the defined HTML Policies.
     *
     * @return an array of the defined HTML Policies.
     */
    @ManagedOperation
    public synchronized HtmlPolicy[] getHtmlPolicies()
    {
        return listObjects(HTML_POLICY_KEY, false, new HtmlPolicy[0]);
    }

    /**
     * Returns an array of the defined HTML Policy names.
     *
     * @return an array of the defined HTML Policy names.
     */
    public synchronized String[] getHtmlPolicyNames()
    {
        return listNames(HTML_POLICY_KEY, false);
    }

    /**
     * Retrieves the Virtual Directory with the given name
     *
     * @param referenceName The Name of the Virtual Directory
     * @return The Virtual Directory with the given name
     */
    @ManagedOperation
    public synchronized VirtualDirectory getVirtualDirectory(String referenceName)
    {
        return (VirtualDirectory) getObject(VIRTUAL_DIR_KEY, referenceName);
    }

    /**
     * Adds a new Virtual Directory.
     *
     * @param dir The Virtual Directory
     * @throws ManagerException Thrown if the Virtual Directory already exists.
     */
    @ManagedOperation
    public synchronized void addVirtualDirectory(VirtualDirectory dir)
        throws ManagerException
    {
        addObject(VIRTUAL_DIR_KEY, dir);
        // Disabled directories are only stored. If registration fails, the directory stays stored
        // anyway, because addObject has already run.
        if (dir.isEnabled())
        {
            registerVirtualDirectory(dir);
        }
    }

    /**
     * Modifies an existing Virtual Directory
     *
     * @param dir The Virtual Directory
     * @throws ManagerException Thrown if the Virtual Directory is not defined.
     */
    @ManagedOperation
    public synchronized void modifyVirtualDirectory(VirtualDirectory dir)
        throws ManagerException
    {
        // The stored copy is read before it is replaced, so its own registration can be removed.
        VirtualDirectory virtualDirectory = getVirtualDirectory(dir.getReferenceName());
        // The quiet modify defers the MODIFY event to the finally block, so listeners get it after
        // the registrations are switched, even when registering the new one fails.
        modifyObjectQuietly(VIRTUAL_DIR_KEY, dir);
        try
        {
            // The old entry is unregistered first, so a new entry with the same path and host does
            // not raise ContextConflictException.
            if (virtualDirectory.isEnabled())
            {
                unregisterVirtualDirectory(virtualDirectory);
            }
            if (dir.isEnabled())
            {
                registerVirtualDirectory(dir);
            }
        }
        finally
        {
            DependencyManager.getInstance().fireEvent(dir, ManagedObjectEventType.MODIFY);
        }
    }

    /**
     * Removes a Virtual Directory
     *
     * @param referenceName The Name of the Virtual Directory
     * @throws ManagerException Thrown if the Virtual Directory does not exist.
     * @throws DependencyException Thrown if the Virtual Directory is referenced by another managed object
     */
    @ManagedOperation
    public synchronized void removeVirtualDirectory(String referenceName)
        throws ManagerException, DependencyException
    {
        // The directory is read before removal because it is needed to unregister it.
        VirtualDirectory dir = getVirtualDirectory(referenceName);
        removeObject(VIRTUAL_DIR_KEY, referenceName);
        if (dir != null && dir.isEnabled())
        {
            unregisterVirtualDirectory(dir);
        }
    }

    /**
     * Returns a list of all defined Virtual Directories.
     *
     * @return a list of all defined Virtual Directories.
     */
    @ManagedOperation
    public synchronized VirtualDirectory[] getVirtualDirectories()
    {
        return listObjects(VIRTUAL_DIR_KEY, false, new VirtualDirectory[0]);
    }

    /**
     * Returns a list of all defined Virtual Directory names.
     *
     * @return a list of all defined Virtual Directory names.
     */
    public synchronized String[] getVirtualDirectoryNames()
    {
        return listNames(VIRTUAL_DIR_KEY, false);
    }

    // Maps an already-used path and an unknown listener policy to ManagerException. A path
    // conflict is also logged.
    private void registerVirtualDirectory(VirtualDirectory dir)
        throws ManagerException
    {
        ContextDefinition def = new ContextDefinition(dir);
        CommunicationManager comMan = CommunicationManager.getInstance();

        try
        {
            comMan.addPolicyContext(dir.getListenerPolicy(), def);
        }
        catch (ContextConflictException e)
        {
            String path = dir.getVirtualPath();
            systemLog.warning("GATEWAY_MANAGER_VIR_DIR_EXIST", path, e);
            String message = ResourceBundleWrapper.LOGGING.getString("GATEWAY_MANAGER_VIR_DIR_EXIST", path);
            throw new ManagerException(message, e);
        }
        catch (PolicyNotFoundException e)
        {
            throw new ManagerException(e.getMessage(), e);
        }
    }

    private void unregisterVirtualDirectory(VirtualDirectory dir)
    {
        CommunicationManager comMan = CommunicationManager.getInstance();
        String policy = dir.getListenerPolicy();
        String path = dir.getVirtualPath();
        String host = dir.getVirtualHost();
        // These arguments must match the values the context was registered with, or the entry is
        // not found.
        comMan.removeContextEntry(policy, dir.isVirtualPathCaseInsensitive(), path, host);
    }

    /**
     * Gets the cache process policy with the given name
     *
     * @param referenceName The name of the cache policy
     * @return The defined cache policy, or <code>null</code> if no cache policy exists with the given name.
     */
    @ManagedOperation
    public synchronized CachePolicy getCachePolicy(String referenceName)
    {
        return (CachePolicy) getObject(CACHE_POLICY_KEY, referenceName);
    }

    /**
     * Adds a new cache process policy.
     *
     * @param cacheProcess - The cache process to be added
     * @throws ManagerException if a cache process policy with the given name has already been defined
     */

    @ManagedOperation
    public final void addCachePolicy(CachePolicy cacheProcess)
        throws ManagerException
    {
        // The path is validated before storing, so a duplicate path is rejected with nothing
        // stored. A failed mount after addObject leaves the policy stored, with the mount error
        // recorded.
        validateNfsPath(cacheProcess);
        addObject(CACHE_POLICY_KEY, cacheProcess);
        mountNfs(cacheProcess);
        ResponseCache.getInstance().cleanPolicy(cacheProcess);
    }

    // Only enabled NFS policies are mounted. The path is recorded only after the mount succeeds,
    // and a failure is reported to ResponseCache before it is rethrown.
    void mountNfs(CachePolicy cacheProcess)
        throws ManagerException
    {
        try
        {
            if (cacheProcess.isEnabled() && cacheProcess.isUseNfs())
            {
                NfsMounter.mount(cacheProcess);
                nfsPaths.add(GlobalVariables.resolveVariables(cacheProcess.getNfsPath()));
            }
        }
        catch (IOException | InterruptedException e)
        {
            ResponseCache.getInstance().markNfsDown(cacheProcess, e);
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("GATEWAY_MANAGER_MOUNT_FAILED", ManagedObjectUtil.describeWithName(cacheProcess)), e);
        }
    }

    // The timeout is given in minutes.
    @Override
    public long getTimeout()
    {
        return getTimeout(TimeUnit.MINUTES);
    }

    // Paths are compared after variable resolution, so two differently written paths that resolve
    // to the same value conflict.
    private void validateNfsPath(CachePolicy cacheProcess)
        throws ManagerException
    {
        if (cacheProcess.isEnabled() && cacheProcess.isUseNfs())
        {
            String path = GlobalVariables.resolveVariables(cacheProcess.getNfsPath());
            if (nfsPaths.contains(path))
            {
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("GATEWAY_MANAGER_NFS_PATH_EXISTS", path));
            }
        }
    }

    /**
     * Modifies the cache policy
     *
     * @param cacheProcess the cache policy
     * @throws ManagerException if the cache policy with the given id does not exist
     */

    @ManagedOperation
    public final void modifyCachePolicy(CachePolicy cacheProcess)
        throws ManagerException
    {
        // Unmounting the old copy first also drops its path from nfsPaths, so a policy that keeps
        // its path passes validation. The refresh comes before the remount.
        CachePolicy oldPolicy = getCachePolicy(cacheProcess.getReferenceName());
        unmountNfs(oldPolicy, false);
        try
        {
            validateNfsPath(cacheProcess);
        }
        catch (ManagerException e)
        {
            mountNfs(oldPolicy);
            throw e;
        }
        modifyObject(CACHE_POLICY_KEY, cacheProcess);
        ResponseCache.getInstance().cleanPolicy(cacheProcess);
        mountNfs(cacheProcess);
    }

    // The policy's cached entries are cleared even when NFS is not used. The path is removed
    // before unmounting, so it is freed even if the unmount fails.
    void unmountNfs(CachePolicy cacheProcess, boolean lazy)
        throws ManagerException
    {
        try
        {
            ResponseCache.getInstance().cleanPolicy(cacheProcess);
            if (cacheProcess.isEnabled() && cacheProcess.isUseNfs())
            {
                nfsPaths.remove(GlobalVariables.resolveVariables(cacheProcess.getNfsPath()));
                NfsMounter.unmount(cacheProcess, lazy);
            }
        }
        catch (IOException | InterruptedException e)
        {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("GATEWAY_MANAGER_UMOUNT_FAILED", ManagedObjectUtil.describeWithName(cacheProcess)), e);
        }
    }

    /**
     * Removes the cache process policy
     *
     * @param referenceName the cache policy name
     * @throws ManagerException    if the cache policy with the given id does not exist
     * @throws DependencyException if the cache policy is in use by other managed objects
     */
    @ManagedOperation
    public final void removeCachePolicy(String referenceName)
        throws ManagerException, DependencyException
    {
        // An unknown name returns without error. The unmount happens before removeObject, so a
        // DependencyException from removeObject leaves the policy defined but unmounted.
        CachePolicy cachePolicy = getCachePolicy(referenceName);
        if (cachePolicy != null)
        {
            unmountNfs(cachePolicy, false);
            removeObject(CACHE_POLICY_KEY, referenceName);
            ResponseCache.getInstance().cleanPolicy(cachePolicy);
        }
    }

    /**
     * Retrieves a list of all cache process policies
     *
     * @return an array that contains all the cache process policies
     */
    @ManagedOperation
    public final CachePolicy[] getCachePolicies()
    {
        return listObjects(CACHE_POLICY_KEY, false, new CachePolicy[0]);
    }


    /**
     * Gets the cache policy names
     *
     * @return an array of the cache policy names
     */
    public final String[] getCachePolicyNames()
    {
        return listNames(CACHE_POLICY_KEY, false);
    }

    // Clears the whole cache, then unmounts normally and cancels every scheduled task.
    @Override
    public final void onReset()
    {
        ResponseCache.getInstance().cleanAllPolicies();
        unmountAll(false);
    }

    // Each failure is logged, so one failed unmount does not stop the others.
    private void unmountAll(boolean lazy)
    {
        for (CachePolicy policy : getCachePolicies())
        {
            String name = ManagedObjectUtil.describeWithName(policy);
            try
            {
                unmountNfs(policy, lazy);
            }
            catch (ManagerException e)
            {
                systemLog.warning("GATEWAY_MANAGER_UMOUNT_FAILED", name, e);
            }
        }
        for (ScheduledPolicy policy : getScheduledPolicies())
        {
            cancelTask(policy);
        }
    }

    // The timer is cancelled first, so no task starts during shutdown. The lazy unmount detaches
    // mounts that are still busy. advance creates a new timer.
    @Override
    public void execute()
        throws Exception
    {
        if (scheduler != null)
        {
            scheduler.cancel();
            scheduler = null;
        }
        unmountAll(true);
        super.execute();
        ResponseCache.getInstance().closeExecutors();
    }

    @Override
    public final String[] getDirectoryNames()
    {
        return POLICY_KEYS.clone();
    }

    @Override
    public final void onDirectoryLoading(String directoryName)
    {
    }

    // For cache policies, the cache is cleared and then every loaded policy is mounted, and a
    // failed mount is only logged. Scheduled policies get their tasks. Other directories need
    // nothing here.
    @Override
    public final void onObjectsLoaded(String directoryName, ManagedObject[] objects)
    {
        if (CACHE_POLICY_KEY.equals(directoryName))
        {
            ResponseCache.getInstance().cleanAllPolicies();

            for (ManagedObject object : objects)
            {
                CachePolicy cacheProcess = (CachePolicy) object;
                try
                {
                    mountNfs(cacheProcess);
                }
                catch (ManagerException e)
                {
                    systemLog.warning("COMMON_ERROR_MESSAGE", e.getMessage(), e.getCause());
                }
            }
        }
        else if (SCHEDULED_POLICY_KEY.equals(directoryName))
        {
            for (ManagedObject object : objects)
            {
                ScheduledPolicy policy = (ScheduledPolicy) object;
                scheduleTask(policy);
            }
        }
    }

    // LinkedHashSet keeps the dependencies in insertion order.
    @Override
    public final Set<ConfigurationParameter<?>> getDependencies()
    {
        Set<ConfigurationParameter<?>> set = new LinkedHashSet<>();
        set.add(new ConfigurationParameter<>(HtmlPolicy.class, new HtmlPolicyService()));
        set.add(new ConfigurationParameter<>(VirtualDirectory.class, new VirtualDirectoryStore()));
        set.add(new ConfigurationParameter<>(CachePolicy.class, new CachePolicyService()));
        set.add(new ConfigurationParameter<>(ScheduledPolicy.class, new ScheduledPolicyHandler()));
        return set;
    }

    // Only virtual directory names are case sensitive.
    @Override
    public final boolean isCaseInsensitive(String directoryName)
    {
        return !VIRTUAL_DIR_KEY.equals(directoryName);
    }

    /**
     * Gets a scheduled policy based on its reference name.
     *
     * @param referenceName the reference name
     * @return the policy or <code>null</code> if there is no policy with the given name
     */
    @ManagedOperation
    public ScheduledPolicy getScheduledPolicy(String referenceName)
    {
        return (ScheduledPolicy) getObject(SCHEDULED_POLICY_KEY, referenceName);
    }

    /**
     * Adds a new policy.
     *
     * @param policy the policy
     * @throws ManagerException if a policy with the same identifier has already been defined
     */
    @ManagedOperation
    public void addScheduledPolicy(ScheduledPolicy policy)
        throws ManagerException
    {
        // The policy is stored first. scheduleTask does nothing for a disabled policy.
        addObject(SCHEDULED_POLICY_KEY, policy);
        scheduleTask(policy);
    }

    /**
     * Modifies an existing policy.
     *
     * @param policy the policy
     * @throws ManagerException if a policy with the same identifier hasn't been defined
     */
    @ManagedOperation
    public void modifyScheduledPolicy(ScheduledPolicy policy)
        throws ManagerException
    {

        // The old task is cancelled before replacement, so the old schedule cannot fire alongside
        // the new one.
        cancelTask(getScheduledPolicy(policy.getReferenceName()));
        modifyObject(SCHEDULED_POLICY_KEY, policy);
        scheduleTask(policy);
    }

    /**
     * Removes the policy based on the reference name.
     *
     * @param referenceName the reference name
     * @throws DependencyException if there is another managed object referencing this policy
     * @throws ManagerException    if the policy doesn't exist
     */
    @ManagedOperation
    public void removeScheduledPolicy(String referenceName)
        throws DependencyException, ManagerException
    {
        // The task is cancelled before removal. If removeObject throws, the policy stays defined
        // without a task.
        ScheduledPolicy policy = getScheduledPolicy(referenceName);
        if (policy != null)
        {
            cancelTask(policy);
        }
        removeObject(SCHEDULED_POLICY_KEY, referenceName);
    }

    /**
     * Get all the names of the scheduled policies in the system.
     *
     * @return the name of the polices
     */
    @ManagedOperation
    public String[] getSchedulePolicyNames()
    {
        return listNames(SCHEDULED_POLICY_KEY, false);
    }

    /**
     * Lists the defined scheduled policies
     *
     * @return the scheduled policy
     */
    @ManagedOperation
    public ScheduledPolicy[] getScheduledPolicies()
    {
        return listObjects(SCHEDULED_POLICY_KEY, false, new ScheduledPolicy[0]);
    }

    // Creates a new scheduler if execute has discarded the old one, so tasks can be scheduled
    // again.
    @Override
    public synchronized Stage advance()
        throws Exception
    {
        if (scheduler == null)
        {
            scheduler = createScheduler();
        }
        return super.advance();
    }

    /**
     * Runs the specified scheduled policy. This method is not synchronized.
     *
     * @param policy the scheduled policy
     * @throws ProcessException     if an error occurs while executing the processes
     * @throws ConstraintException  if an error occurs while executing the processes
     * @throws LowMemoryException   if an error occurs while executing a scheduled action
     * @throws AbortException       if an error occurs while executing a scheduled action
     * @throws IOException if the document cannot be retrieved
     */
    public void runScheduledPolicy(ScheduledPolicy policy)
        throws ProcessException, ConstraintException, LowMemoryException, AbortException, IOException
    {
        // The stored document becomes the request body. Its content type is detected from the
        // bytes, since no request header supplies it.
        Document document = TaskListManager.getInstance().getDocument(policy.getDocument());
        ProcessState state = new ProcessState();
        byte[] bytes = document.getDocument();
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes))
        {
            state.setContentTypeHeader(ContentTypeUtils.detectContentType(in));
        }
        // One funnel and one state carry the data through the request process, the remote call and
        // the response process, in that order.
        DataFunnel funnel = new DataFunnel(bytes, null);

        runProcess(state, funnel, policy.getRequestProcessName(), policy.getRequestProcessType(), DebugProcessContext.SCHEDULE_REQUEST_PROCESS);
        dispatchRemoteRequest(state, funnel, policy);
        runProcess(state, funnel, policy.getResponseProcessName(), policy.getResponseProcessType(), DebugProcessContext.SCHEDULE_RESPONSE_PROCESS);
    }

    // Does nothing when the remote policy is not found. The response process still runs in that
    // case.
    private void dispatchRemoteRequest(ProcessState state, DataFunnel funnel, ScheduledPolicy policy)
        throws ConstraintException, LowMemoryException, AbortException
    {
        AbstractRemotePolicy network = findRemotePolicy(policy);
        if (network != null)
        {
            // The same state serves as request and response state, so the response process sees
            // what the remote call wrote.
            RequestProcessor.getInstance().processRequest(new ListenerSettings.Builder()
                .setRemotePolicy(network)
                .setName(policy.getRemotePath())
                .setFunnel(funnel)
                .setParameters(state.getRequestHeaders())
                .setRequestState(state)
                .setResponseState(state)
                .build());
        }
    }

    // Returns null when no network policy has that name.
    private AbstractRemotePolicy findRemotePolicy(ScheduledPolicy policy)
    {
        AbstractRemotePolicy network = null;
        try
        {
            network = (AbstractRemotePolicy) CommunicationManager.getInstance().getNetworkPolicy(policy.getRemotePolicy());
        }
        catch (PolicyNotFoundException e)
        {
        }
        return network;
    }

    private void runProcess(ProcessState state, DataFunnel funnel, String processName, ProcessType type, DebugProcessContext context)
        throws ConstraintException, ProcessException
    {
        // A null or empty process name skips that step.
        if (!StringUtils.isEmpty(processName))
        {
            DocIdentificationManager.runTaskList(processName, type, funnel, state, context);
        }
    }

    private void scheduleTask(final ScheduledPolicy policy)
    {
        if (policy.isEnabled())
        {
            // Every run that is still the policy's current task reschedules its policy in finally,
            // whether or not the run failed.
            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        getInstance().runScheduledPolicy(policy);
                    }
                    catch (ProcessException | ConstraintException | IOException | AbortException | LowMemoryException e)
                    {
                        systemLog.warning("GATEWAY_MANAGER_SCHEDULE_FAILED", ManagedObjectUtil.describeWithName(policy), e);
                    }
                    finally
                    {
                        // Rescheduling puts a new task into scheduledTasks and cancels this one,
                        // so each policy keeps one live task. For periodic policies this restarts
                        // the period, and for dated ones it computes the next date. A task that
                        // was replaced or cancelled meanwhile does not reschedule.
                        synchronized (scheduledTasks)
                        {
                            if (scheduledTasks.get(policy.getReferenceName()) == this)
                            {
                                scheduleTask(policy);
                            }
                        }
                    }
                }
            };
            if (policy.isUsePeriod())
            {
                // For example, a period of 5 with MINUTES gives 300000 ms: the first run comes
                // after 300000 ms and later runs come every 300000 ms.
                long millis = policy.getTimeUnit().toMillis(policy.getPeriod());
                scheduler.schedule(task, millis, millis);
            }
            else
            {
                // The next date comes from the policy's time, interval and days.
                Date date = computeNextRun(policy);
                if (systemLog.isDebugEnabled())
                {
                    systemLog.debug("GATEWAY_MANAGER_SCHEDULED", new String[]{policy.getDisplayString(), DateUtils.format(date, FormatStyle.LONG)});
                }
                scheduler.schedule(task, date);
            }
            TimerTask oldTask;
            synchronized (scheduledTasks)
            {
                oldTask = scheduledTasks.put(policy.getReferenceName(), task);
            }
            // The previous task is cancelled outside the lock. A run that is already in progress
            // still finishes.
            if (oldTask != null)
            {
                oldTask.cancel();
            }
        }
    }

    private Date computeNextRun(ScheduledPolicy policy)
    {
        return BackupManager.calculateNextRun(policy.getTime(), policy.getInterval(), policy.getDays());
    }

    // Does nothing when no task is registered, for example for a disabled policy.
    private void cancelTask(ScheduledPolicy policy)
    {
        String referenceName = policy.getReferenceName();
        synchronized (scheduledTasks)
        {
            if (scheduledTasks.containsKey(referenceName))
            {
                scheduledTasks.remove(referenceName).cancel();
            }
        }
    }
}
