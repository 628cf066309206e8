/*
 * Singleton manager that owns the reporting policies and the single reporting configuration, kept
 * in two managed directories. Loading the configuration directory sets the reportingEnabled flag,
 * and creates a default configuration from the system policy when none is stored. Each data entry
 * point (queryReportData, queueJob, submitRecord) checks that flag and then needs an enabled
 * database policy named by the configuration. Scheduled email reports run on one java.util.Timer.
 * advance builds it from every enabled policy schedule, it is rebuilt on policy removal,
 * modification and clock changes, and execute cancels it. Record storage goes through one
 * ReportingDao, either queued locally or handed to the database thread pool.
 */
package com.ralreza.server.reporting;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.TimerEventManager;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.events.TimeChangeEvent;
import com.ralreza.server.events.TimeChangeListener;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;

@ManagedOperation( enabled = false )
@ManagedBy(
    value = { ReportingPolicy.class, ReportingConfig.class } )
public final class ReportingManager
    extends ManagerBase
    implements TimeChangeListener
{
    private static final String reportingConfigDisplayName = "ReportingConfig";
    private static ReportingManager instance;

    // Lazy, synchronized creation, so concurrent first callers get the same instance.
    @ManagedOperation
    public static final synchronized ReportingManager getInstance()
    {
        if (instance == null)
        {
            instance = new ReportingManager();
        }
        return instance;
    }

    private ReportingManager()
    {
        super( "PSC_REPORT_MANAGER_NAME", 4 );
    }

    // Runs the query only when reporting is on and the configured database policy exists and is
    // enabled. Otherwise it returns ReportData.createDefault() instead of failing, and
    // getDatabasePolicy is not consulted while reporting is off.
    public final ReportData queryReportData( Date currentTime, ReportingInfo reportingInfo ) throws SQLException
    {
        final DatabasePolicy databasePolicy = isReportingEnabled() ? getDatabasePolicy() : null;
        if( isReportingEnabled() && databasePolicy != null && databasePolicy.isEnabled() )
        {
            return com.ralreza.server.reporting.dbadapter.ReportQueryBuilder.buildReportQuery(
                currentTime, databasePolicy, reportingInfo );
        }
        else return ReportData.createDefault();
    }

    // Cancelling the old timer drops every task scheduled on it, and a cancelled Timer accepts no
    // new tasks, so a fresh timer thread is started and all policies are scheduled again. One
    // calendar is shared across the policies.
    private final void scheduleReports()
    {
        if( timer != null )timer.cancel();
        timer = new Timer( "Reporting Manager" );

        final GregorianCalendar calendar = new GregorianCalendar();
        final ReportingPolicy[] policies = getReportingPolicies();
        for (final ReportingPolicy policy : policies)
        {
            schedulePolicy( calendar, policy );
        }
    }

    // Disabled schedules are skipped, and a null first date is only logged. With
    // scheduleAtFixedRate, a first date already in the past makes Timer run the missed executions
    // in quick succession, and a non-positive period makes it throw IllegalArgumentException. Uses
    // the current timer field, so scheduleReports must have created it first.
    private final void schedulePolicy( Calendar calendar, ReportingPolicy policy )
    {
        ReportEmailTask task = new ReportEmailTask( policy.getReferenceName() );
        ReportingSchedule schedule = policy.getReportingSchedule();
        if( schedule.isEnabled() )
        {
            final Date firstDate = schedule.nextScheduleDate( calendar );
            final long period = schedule.getSchedulePeriod();
            if ( firstDate != null )
            {
                timer.scheduleAtFixedRate( task, firstDate, period );
            }
            else
            {
                systemLog.warning( "RM_SCHEDULE_REPORT_FAILED", policy.getDisplayName() );
            }
        }
    }

    // Does nothing while reporting is off. The record gets the DAO as its processor before the
    // database policy is checked, and takes the policy's reference name before it is queued or
    // submitted. With no enabled database policy the record is dropped without error.
    // LowMemoryException is logged and rethrown as ReportingException with the localized message.
    public final void queueJob( ReportRecord reportRecord, ProcessState processState ) throws ReportingException
    {
        try
        {
            if (!isReportingEnabled())
            {
                return;
            }
            reportRecord.setProcessor( queue );
            final DatabasePolicy databasePolicy = getDatabasePolicy();
            if (databasePolicy != null && databasePolicy.isEnabled())
            {
                if (systemLog.isFineEnabled())
                {
                    systemLog.fine( "RM_QUEUEING_JOB" );
                }

                reportRecord.setReferenceName( databasePolicy.getReferenceName() );
                final DatabaseManager dbManager = DatabaseManager.getInstance();
                // queued mode keeps the job in the local queue, otherwise the database thread pool runs it
                if( queued )
                {
                    queue.insert( reportRecord, processState );
                }
                else
				{
                    dbManager.getThreadPool().submit( reportRecord );
				}
            }
        }
        catch (LowMemoryException e)
        {
            systemLog.warning( "RM_FAILED_TO_QUEUE", e );
            throw new ReportingException( ResourceBundleWrapper.LOGGING.getString( "RM_FAILED_TO_QUEUE" ), e );
        }
    }

    // Hands raw request and response bytes to the DAO when reporting and the database policy are
    // enabled. A ReportingException is logged as a warning and not passed on, so the caller never
    // sees submission failures.
    public final void submitRecord( long connectionId, ProcessState processState,
        byte[] requestBytes, byte[] responseBytes )
    {
        if( !isReportingEnabled() )
        {
            return;
        }

        final DatabasePolicy databasePolicy = getDatabasePolicy();
        if( databasePolicy != null && databasePolicy.isEnabled() )
        {
            if( systemLog.isFineEnabled() )
            {
                systemLog.fine( "RM_NEW_RECORD" );
            }
            try
            {
                queue.submitRecord( databasePolicy, processState, connectionId, requestBytes, responseBytes );
            }
            catch ( ReportingException e )
            {
                systemLog.warning( "RM_FAILED_TO_SEND_REPORT", e );
            }
        }
    }

    // Order matters: the base advance runs first, then the timer is built from the loaded
    // policies, then the manager starts listening for clock changes, which reschedule. Returns the
    // singleton as the next stage.
    @Override
    public Stage advance() throws Exception
    {
        super.advance();
        scheduleReports();
        TimerEventManager.getInstance().addListener( this );
        return instance;
    }

    // Stops listening for clock changes before cancelling the timer, so a later clock change no
    // longer rebuilds it.
    @Override
    public synchronized void execute() throws Exception
    {
        TimerEventManager.getInstance().removeListener( this );
        onReset();
        super.execute();
    }

    // The typed empty array gives the result its runtime element type.
    @ManagedOperation
	public final ReportingPolicy[] getReportingPolicies()
    {
        return listObjects( reportingPolicyName, false, new ReportingPolicy[0] );
    }

    public final String[] getReportingPolicyNames()
    {
        return listNames( reportingPolicyName, false );
    }

    @ManagedOperation
    public final ReportingPolicy getReportingPolicy( String name )
    {
        return (ReportingPolicy)getObject( reportingPolicyName, name );
    }

    // addObject runs first, so a rejected policy is never scheduled. Only the new policy is
    // scheduled, on the existing timer with a fresh calendar, instead of rebuilding every
    // schedule.
    @ManagedOperation
    public final void addReportingPolicy( ReportingPolicy policy ) throws ManagerException
    {
        addObject( reportingPolicyName, policy );
        schedulePolicy( new GregorianCalendar(), policy );
    }

    // No task references are kept, so removal rebuilds the whole schedule from the remaining
    // policies.
    @ManagedOperation
    public final void removeReportingPolicy( String name ) throws ManagerException, DependencyException
    {
        removeObject( reportingPolicyName, name );
        scheduleReports();
    }

    // Stores the change with modifyObjectQuietly and reschedules. The MODIFY event is fired in
    // finally, so dependents hear of the change even if rescheduling throws.
    @ManagedOperation
    public final void modifyReportingPolicy( ReportingPolicy policy ) throws ManagerException
    {
        modifyObjectQuietly( reportingPolicyName, policy );
        try
        {
            scheduleReports();
        }
        finally
        {
            DependencyManager.getInstance().fireEvent( policy, ManagedObjectEventType.MODIFY );
        }
    }

    // Returns a copy, so callers cannot change the shared static array.
    @Override
    protected final String[] getDirectoryNames()
    {
        return (String[]) managedTypeNames.clone();
    }

    // Insertion-ordered set: policies first, then the configuration.
    @Override
    public final Set<ConfigurationParameter<?>> getDependencies()
    {
        final Set<ConfigurationParameter<?>> parameterSet = new LinkedHashSet<ConfigurationParameter<?>>();
        parameterSet.add( new ConfigurationParameter<ReportingPolicy>( ReportingPolicy.class, new ReportingPolicyStore() ) );
        parameterSet.add( new ConfigurationParameter<ReportingConfig>( ReportingConfig.class, new ReportingConfigService() ) );
        return parameterSet;
    }

    // Nothing to prepare before a directory loads.
    @Override
    protected final void onDirectoryLoading( String name )
    {
    }

    // Only the configuration directory is handled. With no stored configuration, a default is
    // built from the system policy's reporting and save settings and added, which also sets the
    // flag. Any failure is logged and leaves the flag at its previous value, false at first.
    @Override
    protected final void onObjectsLoaded( String name, final ManagedObject[] objects )
    {
        if( reportingConfigName.equals( name ) )
        {
            if (objects.length == 0)
            {
                try
                {
                    final ReportingConfig reportingConfig = new ReportingConfig();
                    reportingConfig.setReferenceName( reportingConfigName );
                    reportingConfig.setDisplayName( reportingConfigDisplayName );
                    final SystemPolicy policy = SystemManager.getInstance().getSystemPolicy();
                    reportingConfig.setReportingEnabled( policy.isReportingEnabled() );
                    reportingConfig.setSaveRequestResponse( policy.isSaveRequestResponse() );
                    addReportingConfig( reportingConfig );
                    reportingEnabled = reportingConfig.isReportingEnabled();
                }
                catch( Exception e )
                {
                    systemLog.error( e.getMessage(), e );
                }
            }
            else
            {
                // Only the first stored configuration decides the flag; further entries are
                // ignored.
                final ReportingConfig config = (ReportingConfig)objects[ 0 ];
                reportingEnabled = config.isReportingEnabled();
            }
        }
    }

    // Cancels the timer but keeps the reference. A later scheduleReports cancels it again, which
    // has no further effect, before replacing it.
    @Override
    protected final synchronized void onReset()
    {
        if( timer != null )timer.cancel();
    }

    // The flag follows the configuration only after addObject succeeds.
    protected final void addReportingConfig( ReportingConfig reportingConfig ) throws ManagerException
    {
        addObject( reportingConfigName, reportingConfig );
        reportingEnabled = reportingConfig.isReportingEnabled();
    }

    // The flag takes the new value before the MODIFY event, which fires in finally.
    @ManagedOperation
    public final void modifyReportingConfig( ReportingConfig reportingConfig ) throws ManagerException
    {
        modifyObjectQuietly( reportingConfigName, reportingConfig );
        try
        {
            reportingEnabled = reportingConfig.isReportingEnabled();
        }
        finally
        {
            DependencyManager.getInstance().fireEvent( reportingConfig, ManagedObjectEventType.MODIFY );
        }
    }

    // Removing the configuration turns reporting off, whatever it contained.
    protected final void removeReportingConfig( String name ) throws ManagerException, DependencyException
    {
        removeObject( reportingConfigName, name );
        reportingEnabled = false;
    }

    protected final ReportingConfig findReportingConfig( String name )
    {
        return (ReportingConfig)getObject( reportingConfigName, name );
    }

    protected final ReportingConfig[] getReportingConfigs()
    {
        return listObjects( reportingConfigName, false, new ReportingConfig[ 0 ] );
    }

    public final String[] getReportingConfigNames()
    {
        return listNames( reportingConfigName, false );
    }

    // The single configuration is stored under the fixed name reportingConfigName, the same name
    // given to the default one in onObjectsLoaded.
    @ManagedOperation
    public final ReportingConfig getReportingConfig()
    {
        return findReportingConfig( reportingConfigName );
    }

    public final boolean isReportingEnabled()
    {
        return reportingEnabled;
    }

    // An empty policy name gives null without a lookup. Callers in this class treat null like a
    // disabled policy.
    public final DatabasePolicy getDatabasePolicy()
    {
        final String databasePolicyName = getReportingConfig().getDatabasePolicy();
        final DatabasePolicy databasePolicy;
        if( !StringUtils.isEmpty( (CharSequence)databasePolicyName ) )
            databasePolicy = DatabaseManager.getInstance().getDatabasePolicy( databasePolicyName );
        else
            databasePolicy = null;
        return databasePolicy;
    }

    // Cascading is switched off for the configuration type, on top of the base rules.
    @Override
    protected boolean isCascadeEnabled( String typeName )
    {
        return super.isCascadeEnabled( typeName ) && !reportingConfigName.equals( typeName );
    }

    // Schedule start dates derive from the clock, so a clock change rebuilds every schedule.
    @Override
    public final void onTimeChange( TimeChangeEvent event )
    {
        scheduleReports();
    }

    ReportingDao getQueue(){ return queue; }

    // Switches queueJob between the local queue (true) and the database thread pool (false, the
    // default).
    void setQueued( boolean value )
    {
        this.queued = value;
    }

    private static final String reportingPolicyName = "ReportingPolicy";
    private static final String reportingConfigName = "ReportingConfig";
    private static final String[] managedTypeNames
        = { reportingPolicyName, reportingConfigName };

    // Replaced on each scheduleReports; null until the first one.
    private Timer timer;
    // volatile, so a flag change is visible to threads calling submitRecord or queueJob without a
    // lock.
    private volatile boolean reportingEnabled;
    private final ReportingDao queue = new ReportingDao();
    private boolean queued;
}
