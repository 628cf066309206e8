/*
 * Keeps a local backup copy of the exported server configuration in a repository subdirectory,
 * restores from it, and manages backup policy and backup configuration objects through the base
 * manager's object store. An export writes a temporary file and then puts it in place of the
 * backup file. scheduleBackup queues a single export five minutes later on a daemon timer;
 * scheduleLock and backupScheduled merge repeated calls into one run, which then notifies
 * listeners. A separate static timer runs a BackupTask at the next date computed from the default
 * configuration's time, interval and days; advance, configuration changes and clock changes cancel
 * it and compute it again. refreshConfiguration runs when BackupConfig objects load, creates or
 * links the default configuration from the default policy, and may mark that policy for removal
 * after bootup or an import.
 */
package com.ralreza.server.repository;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.SystemManager;
import com.ralreza.server.TimerEventManager;
import com.ralreza.server.XmlServer;
import com.ralreza.server.events.BootupListener;
import com.ralreza.server.events.BootupNotificationEvent;
import com.ralreza.server.events.TimeChangeEvent;
import com.ralreza.server.events.TimeChangeListener;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.management.ImportInfo;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

@ManagedOperation(enabled = false)
@ManagedBy(value = {BackupPolicy.class, BackupConfiguration.class})
public final class BackupManager extends ManagerBase implements TimeChangeListener, BootupListener
{
    // The finished backup and the temporary file written during an export share this extension and
    // differ only in base name.
    private static final String fileExtension = "fsx";
    private static final String backupFileName = "backup." + fileExtension;
    private static final String tempBackupFileName = "temp-backup." + fileExtension;

    private static final String policyTypeName = "BackupPolicy";
    private static final String configTypeName = "BackupConfig";

    // getDirectoryNames returns these names; policies and configurations are stored under them,
    // and onObjectsLoaded compares against configTypeName to decide when to refresh.
    private static final String [] typeNames = new String[]{policyTypeName, configTypeName};

    public static final String DEFAULT_POLICY_NAME = "DefaultBackupPolicy";
    // Calls to scheduleBackup made during this window are absorbed into the export already queued.
    private static final long backupDelay = TimeUnit.MINUTES.toMillis(5);// 5 minutes
    public static final String DEFAULT_CONFIG_NAME = "DefaultBackupConfig";

    private File directory;
    private static BackupManager instance;
    // Runs the one-shot delayed exports from scheduleBackup; scheduleBackup replaces it with a new
    // daemon timer when scheduling throws IllegalStateException, as a cancelled java.util.Timer
    // does.
    private Timer timer;
    private final Object scheduleLock = new Object();
    // True from the moment an export is queued until its task has exported and notified listeners;
    // read and written only under scheduleLock.
    private boolean backupScheduled;
    private final List<BackupEventListener> listeners;
    // Static timer for the recurring BackupTask, created on demand by scheduleTimer and set to
    // null by cancelTimer, because a cancelled Timer cannot take new tasks.
    private static Timer scheduleTimer;
    // Set by refreshConfiguration when the default policy should be deleted; cleared only once
    // removeDefaultPolicyIfPending has removed it.
    private boolean removeDefaultPolicy;

    private BackupManager()
    {
        this("repository");
    }

    // The path is the server base directory plus the separator plus subDirectory; the no-argument
    // constructor passes "repository". The timer is a daemon, so a queued export does not keep the
    // JVM alive.
    private BackupManager(String subDirectory)
    {
        super("PSC_BACKUP_MANAGER_NAME", 4);
        StringBuilder sb = new StringBuilder();
        sb.append(XmlServer.getBaseDirectory());
        sb.append(File.separator);
        sb.append(subDirectory);
        setDirectory(sb.toString());
        timer = new Timer("Backup Manager", true);
        listeners = new ArrayList<BackupEventListener>();
    }

    public String getDirectoryName()
    {
        return directory.getName();
    }

    // mkdirs also creates missing parents; exports, imports and deletes all resolve their files
    // against this directory.
    public void setDirectory(String path)
    {
        this.directory = new File(path);
        if (!directory.exists())
        {
            directory.mkdirs();
        }
    }

    // Returns false when the export is skipped or throws; returns true otherwise, including when
    // the rename only logs a warning.
    public boolean exportConfiguration()
    {
        boolean success = true;
        try
        {
            // Skip the backup while there is no management address, or while the
            // protected default key store's hardware is not ready.
            if (!SystemUtil.hasMgmtAddress()
                || (SecurityWorldManager.isDefaultKeyStoreProtected()
                    && !SecurityWorldManager.isHardwareReady()))
            {
                return false;
            }
            // Writing to a temporary file first leaves the previous backup untouched until a
            // complete export exists; an exception here skips the delete and rename below.
            File backup = new File(directory, tempBackupFileName);
            try (FileOutputStream outputStream = new FileOutputStream(backup);
                    BufferedOutputStream out = new BufferedOutputStream(outputStream))
            {
                ConfigurationManager.getInstance().exportConfiguration(out,
                    ConfigurationManager.getKeyCharsCopy());
            }
            // The old file is deleted first because File.renameTo may fail when the destination
            // already exists on some platforms.
            File backupFileName = new File(directory, BackupManager.backupFileName);
            backupFileName.delete();
            if (!backup.renameTo(backupFileName))
            {
                systemLog.warning("REPOSITORY_BACKUP_ERROR");
            }
        }
        catch (Exception e)
        {
            systemLog.error("REPOSITORY_BACKUP_ERROR", e);
            success = false;
        }
        return success;
    }

    // Each stage change cancels and recomputes the recurring backup from the current default
    // configuration.
    @Override
    public synchronized Stage advance() throws Exception
    {
        Stage stage = super.advance();
        rescheduleBackup();
        return stage;
    }

    // Checks only the finished file; a leftover temporary file does not count.
    public boolean hasBackup()
    {
        File backup = new File(directory, backupFileName);
        return backup.exists();
    }

    // Returns true only when the backup file exists and importFailover completes; a missing file
    // is logged as info and any exception is logged as an error, both giving false.
    public boolean importConfiguration()
    {
        try
        {
            File backup = new File(directory, backupFileName);
            if (backup.exists())
            {
                try (FileInputStream inputStream = new FileInputStream(backup);
                        BufferedInputStream in = new BufferedInputStream(inputStream))
                {
                    ConfigurationManager.getInstance().importFailover(in,
                        ConfigurationManager.getKeyCharsCopy(), new ImportInfo());
                }
                systemLog.info("REPOSITORY_BACKUP_SUCCEEDED");
                return true;
            }
            else
            {
                systemLog.info("REPOSITORY_NO_BACKUP_FILE");
            }
        }
        catch (Exception e)
        {
            systemLog.error("REPOSITORY_BACKUP_ERROR", e);
        }
        return false;
    }

    public void deleteBackup()
    {
        File backup = new File(directory, backupFileName);
        if (backup.exists())
        {
            FileUtils2.deleteFile(backup);
        }
    }

    // Lazily creates the single instance on first call, using the "repository" subdirectory;
    // synchronized so concurrent first calls share one instance.
    @ManagedOperation
    public static synchronized BackupManager getInstance()
    {
        if (instance == null)
        {
            instance = new BackupManager();
        }
        return instance;
    }

    // Stops the recurring backup timer before the base class runs.
    @Override
    public final void execute() throws Exception
    {
        cancelTimer();
        super.execute();
    }

    // Queues an export only when none is pending and bootup has completed; otherwise nothing is
    // queued, but markBackupTime still runs for every call.
    public void scheduleBackup()
    {
    	synchronized (scheduleLock)
        {
    		if (!backupScheduled && XmlServer.isBootupCompleted())
    		{
    	    	try
    	    	{
    				timer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							// Runs on the timer thread; listeners are notified even when
							// exportConfiguration returned false, and clearing the flag afterwards
							// lets the next call queue a new export.
							BackupManager manager = BackupManager.getInstance();
							manager.exportConfiguration(); // default backup configuration
							manager.notifyListeners();
							synchronized (scheduleLock)
							{
								backupScheduled = false;
							}
						}
					},
						backupDelay);
    	    		// Set only after schedule succeeds, so a thrown IllegalStateException leaves
    	    		// the flag false and this call's export is not queued; the next call uses the
    	    		// replacement timer.
    	    		backupScheduled = true;
    	    	}
    	    	catch (IllegalStateException e)
    	    	{
    	    		timer = new Timer("Backup Manager", true);
    	    	}
    		}
        }
        // Outside the lock, so it runs whether or not an export was queued.
        BackupTask.markBackupTime();
    }

	@Override
	protected String[] getDirectoryNames()
	{
	    // Returns a copy so callers cannot change the shared static array.
	    return typeNames.clone();
	}

	@Override
	public final Set<ConfigurationParameter<?>> getDependencies()
	{
        // LinkedHashSet keeps the policy dependency ahead of the configuration dependency in
        // iteration order.
        Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet<ConfigurationParameter<?>>();
		dependencies.add(new ConfigurationParameter<BackupPolicy>(BackupPolicy.class, new BackupPolicyRepository()));
		dependencies.add(new ConfigurationParameter<BackupConfiguration>(BackupConfiguration.class, new BackupConfigurationStore()));
		return dependencies;
	}

	@Override
	public final void onDirectoryLoading(String directoryName)
	{
	}

	@Override
	public final void onObjectsLoaded(String directoryName, ManagedObject[] objects)
	{
			// Only refresh the configuration once the
			// BackupConfig objects have been loaded.
			//
			if (configTypeName.equals(directoryName))
			{
				refreshConfiguration();
			}
	}

	// Acts only when the default configuration is missing, or when the default policy is
	// configured but the configuration names no policy. Example: a default policy with both time
	// and config-file password set, and a configuration with an empty policy name, passes
	// needsPolicyLink and is linked.
	void refreshConfiguration()
	{
		BackupPolicy policy = getBackupPolicy(DEFAULT_POLICY_NAME);
		BackupConfiguration config = getBackupConfiguration();
		if (config == null || needsPolicyLink(policy, config))
		{
		    try
		    {
				boolean isNewConfig = config == null;
				if (isNewConfig)
				{
					// A new configuration takes the default name as both reference and display
					// name, so getBackupConfiguration() finds it afterwards.
					config = new BackupConfiguration();
					config.setReferenceName(BackupManager.DEFAULT_CONFIG_NAME);
					config.setDisplayName(BackupManager.DEFAULT_CONFIG_NAME);
				}
		        if (policy != null)
		        {
                    // Copies the policy's legacy schedule fields (password, enabled, time,
                    // always-backup) into the configuration before the checks below read
                    // config.isEnabled().
                    policy.populateBackupConfig(config);
                    boolean backupTargetIsIncomplete = isTargetIncomplete(policy);
                    // Marks the default policy for removal; it is deleted on bootup or after a
                    // configuration import, and registering for both lets whichever event comes
                    // first perform the removal.
                    if (!config.isEnabled() && !backupTargetIsIncomplete)
                    {
                        XmlServer.addBootupListener((BootupListener) this);
                        removeDefaultPolicy = true;
                        ConfigurationManager.getInstance().addFinishListener(this);
                    }
                    if (backupTargetIsIncomplete && BackupPolicy.Target.DATABASE == policy.getTarget())
                    {
                        // Just make sure that the default backup policy
                        // is up to date on the target database policy.
                        //
                        String databasePolicy =
                            SystemManager.getInstance().getSystemPolicy().getConfigurationDatabasePolicy();
                        policy.setDatabasePolicy(databasePolicy);
                        modifyBackupPolicy(policy);
                    }
                    // The configuration is linked to the policy only when the policy is not marked
                    // for removal.
                    if (!removeDefaultPolicy)
                    {
                        config.setBackupPolicyName(policy.getReferenceName());
                    }
                }
		        else
		        {
		            // Without a default policy the configuration is stored disabled, so
		            // scheduleTimer will not schedule a BackupTask.
		            config.setEnabled(false);
		        }
				// New configurations are added; existing ones go through modifyObject directly,
				// which neither reschedules nor fires the dependency event that
				// modifyBackupConfiguration does.
				if (isNewConfig)
				{
					addBackupConfiguration(config);
				}
				else
				{
					modifyObject(configTypeName, config);
				}
			}
			catch (Exception e)
			{
				systemLog.severe(e.getMessage(), e);
			}
		}
	}

	// True only for an existing policy whose time and config-file password are both set while the
	// configuration's policy name is empty.
	private boolean needsPolicyLink(BackupPolicy policy, BackupConfiguration config)
    {
        return policy != null
            && policy.isConfigured()
            && StringUtils.isEmpty(config.getBackupPolicyName());
    }

	// FTP gives true when any of server, username or resolved password is non-empty; SFTP gives
	// true when a remote policy is named; DATABASE gives true when the system policy names a
	// configuration database policy, whatever this policy holds; AMAZON_S3 falls to the default
	// and gives false.
	private boolean isTargetIncomplete(BackupPolicy policy)
    {
        boolean isIncomplete;
        switch (policy.getTarget())
        {
            case FTP_SERVER:
                    isIncomplete = !StringUtils.isEmpty(policy.getServer())
                    || !StringUtils.isEmpty(policy.getUsername())
                    || !StringUtils.isEmpty(GlobalVariables.resolvePassword(policy.getPassword()));
                break;

            case SFTP_SERVER:
                    isIncomplete = !StringUtils.isEmpty(policy.getSftpRemotePolicy());
                break;

            case DATABASE:
                    String databasePolicy = SystemManager.getInstance().getSystemPolicy()
                        .getConfigurationDatabasePolicy();

                    isIncomplete = !StringUtils.isEmpty(databasePolicy);
                    break;

            default:
                isIncomplete = false;
                break;
        }
        return isIncomplete;
    }

	/****************************** Backup Policy ******************************/

	@ManagedOperation
	public final void addBackupPolicy(BackupPolicy policy) throws ManagerException
	{
		addObject(policyTypeName, policy);
	}

	@ManagedOperation
	public final void modifyBackupPolicy(BackupPolicy policy) throws ManagerException
	{
		// Uses the quiet modify of the base class, as modifyBackupConfiguration does for
		// configurations.
		modifyObjectQuietly(policyTypeName, policy);
	}

	@ManagedOperation
	public final void removeBackupPolicy(String backupPolicyName) throws ManagerException, DependencyException
	{
		removeObject(policyTypeName, backupPolicyName);
	}

	@ManagedOperation
	public final BackupPolicy getBackupPolicy(String backupPolicyName)
	{
		return (BackupPolicy) getObject(policyTypeName, backupPolicyName);
	}

	@ManagedOperation
	public final BackupPolicy[] getBackupPolicies()
	{
		// The empty array only supplies the element type for the returned array.
		return listObjects(policyTypeName, false, new BackupPolicy[0]);
	}

	public final String[] getBackupPolicyNames()
	{
		return listNames(policyTypeName, false);
	}

	/****************************** Backup Configuration ******************************/

	@ManagedOperation
	protected final BackupConfiguration[] getBackupConfigurations()
	{
		return listObjects(configTypeName, false, new BackupConfiguration[0]);
	}

	public final String[] getBackupConfigurationNames()
	{
		return listNames(configTypeName, false);
	}

    private Date nextRunDate(BackupConfiguration configuration)
    {
        String time = configuration.getTime();
        Interval interval = configuration.getInterval();
        Set<Integer> days = configuration.getDays();
        return calculateNextRun(time, interval, days);
    }

    // time must be "HH:mm"; the search starts today at that time with seconds zeroed (milliseconds
    // keep their current value). The result is always strictly after now. Example for the default
    // (daily) case at 14:00: "13:30" gives tomorrow 13:30, "15:00" gives today 15:00.
    public static final Date calculateNextRun(String time, Interval interval, Set<Integer> days)
    {
        String[] parts = time.split(":");
        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        Date now = new Date();
        switch (interval)
        {
            case WEEKLY:
                // days holds Calendar.DAY_OF_WEEK values (Sunday is 1). Example: on a Monday at
                // 10:00 with time "09:00" and days {2}, today has already passed, so the loop
                // steps seven days to the next Monday.
                while (!isWeekdayDue(calendar, now, days))
                {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;

            case MONTHLY:
                // monthDay is the length of the month the search is in. It is recomputed
                // when the search moves into the next month. Example: starting in a 28-day
                // February with days {32} gives February 28.
                int monthDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                // 32 stands for the last day of the month
                boolean hasLastDay = days.contains(32);
                while (!isMonthDayDue(calendar, days, monthDay, hasLastDay, now))
                {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    monthDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                }
                break;

            default:
                if (isOnOrBefore(now, calendar.getTime()))
                {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
        }
        return calendar.getTime();
    }

    // True when two is not after one; every caller passes now as one, so it means the candidate
    // time has already been reached.
    private static boolean isOnOrBefore(Date one, Date two)
    {
        return two.before(one) || two.equals(one);
    }

    private static boolean isWeekdayDue(Calendar calendar, Date now, Set<Integer> days)
    {
        return days.contains(calendar.get(Calendar.DAY_OF_WEEK))
            && !isOnOrBefore(now, calendar.getTime());
    }

    private static boolean isMonthDayDue(Calendar calendar, Set<Integer> days,
        int monthDay, boolean hasLastDay,
        Date now)
    {
        // A day matches when it is listed directly or, with 32 listed, when it is the last day of
        // its month. Example: days {31} skips a 30-day month entirely.
        return (days.contains(calendar.get(Calendar.DAY_OF_MONTH)) ||
                    (hasLastDay && monthDay == calendar.get(Calendar.DAY_OF_MONTH)))
                && !isOnOrBefore(now, calendar.getTime());
    }

    // Cancelling before scheduling leaves at most one pending BackupTask for calls made through
    // this method.
    private final void rescheduleBackup()
    {
        cancelTimer();
        scheduleTimer();
    }

    // Does nothing unless the default configuration is enabled; registering for time changes lets
    // onTimeChange recompute the date after a clock change.
    public final void scheduleTimer()
    {
        BackupConfiguration backupConfiguration = getBackupConfiguration();
        if (backupConfiguration.isEnabled())
        {
            if (scheduleTimer == null) 
            { 
                scheduleTimer = new Timer("Backup Manager", true); 
            }
            scheduleTimer.schedule(new BackupTask(), nextRunDate(backupConfiguration));
            TimerEventManager.getInstance().addListener(this);
        }
    }

    // Cancels every task on the static timer and stops listening for time changes until
    // scheduleTimer runs again.
    public final void cancelTimer()
    {
        if (scheduleTimer != null)
        {
            scheduleTimer.cancel();
        }
        scheduleTimer = null;
        TimerEventManager.getInstance().removeListener(this);
    }

    @Override
    public void onTimeChange(TimeChangeEvent event)
    {
        rescheduleBackup();
    }

	@ManagedOperation
	public BackupConfiguration getBackupConfiguration()
	{
		return getBackupConfiguration(DEFAULT_CONFIG_NAME);
	}

	@ManagedOperation
	public BackupConfiguration getBackupConfiguration(String backupConfigurationName)
	{
		return (BackupConfiguration) getObject(configTypeName, backupConfigurationName);
	}

	// The finally block fires the MODIFY event even when rescheduling throws; if
	// modifyObjectQuietly throws, neither step runs.
	@ManagedOperation
	public final void modifyBackupConfiguration(BackupConfiguration config) throws ManagerException
	{
		modifyObjectQuietly(configTypeName, config);
		try
		{
            rescheduleBackup();
		}
		finally
		{
			DependencyManager.getInstance().fireEvent(config, ManagedObjectEventType.MODIFY);
		}
	}

	@ManagedOperation
	protected final void addBackupConfiguration(BackupConfiguration config) throws ManagerException
	{
		addObject(configTypeName, config);
	}

	// Cancelling the timer stops a BackupTask that is already scheduled for the removed
	// configuration.
	protected final void removeBackupConfiguration(String backupConfigName) throws ManagerException, DependencyException
	{
		removeObject(configTypeName, backupConfigName);
		cancelTimer();
	}

	@Override
	public final synchronized void onReset()
	{
	}

	// A null listener is rejected; a listener already present, judged by equals, is not added
	// twice.
	public void addBackupListener(BackupEventListener listener)
    {
		if (listener == null)
		{
			throw new NullPointerException();
		}
		synchronized (listeners)
		{
			if (!listeners.contains(listener))
			{
				listeners.add(listener);
			}
		}
    }

	public void removeBackupListener(BackupEventListener listener)
    {
		if (listener == null)
		{
			throw new NullPointerException();
		}
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
    }

	// The event carries the finished backup file's path, whether or not the latest export
	// succeeded. Listeners run while holding the list's lock, so other threads' add and remove
	// calls wait until notification ends.
	private void notifyListeners()
	{
		File backup = new File(directory, backupFileName);
		BackupEvent event = new BackupEvent(backup);
		synchronized (listeners)
		{
			for (BackupEventListener listener : listeners)
			{
				listener.handleBackupEvent(event);
			}
		}
	}

    @Override
    public void onBootup(BootupNotificationEvent event)
    {
        removeDefaultPolicyIfPending();
    }

    @Override
    public void configurationImported(ImportEvent event)
    {
        super.configurationImported(event);
        removeDefaultPolicyIfPending();
    }

    // The flag is cleared only after the removal succeeds, so a failure is logged and the removal
    // is tried again on the next bootup or import event.
    private void removeDefaultPolicyIfPending()
    {
        try
        {
            if (removeDefaultPolicy)
            {
                removeBackupPolicy(DEFAULT_POLICY_NAME);
                removeDefaultPolicy = false;
            }
        }
        catch (ManagerException | DependencyException e)
        {
            systemLog.error("REPOSITORY_DELETE_DEFAULT_POLICY", e);
        }
    }
}
