/*
 * Holds one shared failover state machine and moves the node between standalone (10), master (20)
 * and standby (30) states. The single failover policy is stored through the manager base's object
 * storage under the directory key defaultPolicyName. Policy changes from savePolicy and
 * toggleFailoverMode are persisted first through modifyFailoverPolicy, and are then applied by a
 * guarded transition when the stored mode differs from the current state. A transitionInProgress
 * flag under transitionLock lets only one transition, bootup entry or shutdown run at a time, and
 * other callers throw or return at once. After execute clears the static instance, the next
 * getInstance builds a new manager and a new ReplicationSync.
 */
package com.ralreza.server.failover;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.events.BootupListener;
import com.ralreza.server.events.BootupNotificationEvent;
import com.ralreza.server.failover.states.StandbyStateBase;
import com.ralreza.server.failover.states.FailoverState;
import com.ralreza.server.failover.states.FailoverStateMachine;
import com.ralreza.server.failover.states.MasterState;
import com.ralreza.server.failover.states.StandaloneState;
import com.ralreza.server.failover.states.StandbyState;
import com.ralreza.server.failover.sockets.ApplianceFailoverConfigurator;
import com.ralreza.server.failover.sockets.ApplianceFailoverNetwork;
import com.ralreza.server.failover.sockets.FailoverConfigurator;
import com.ralreza.server.failover.sockets.ReplicationSync;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.repository.BackupEvent;
import com.ralreza.server.repository.BackupEventListener;
import com.ralreza.server.repository.BackupManager;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.system.ApplianceModel;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.Stage;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * <P>
 * This class controls the system's failover state and provides access to the
 * failover policy that selects it.
 * </P>
 *
 * @see FailoverPolicy
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = FailoverPolicy.class)
public final class FailoverManager extends ManagerBase implements BackupEventListener, BootupListener {
    /**
     * Upper bound, in milliseconds, on the pause that canApplianceLoad takes on this object's
     * monitor before probing the master.
     */
    private static final int waitTimeoutMillis = 5000;

    /**
     * Directory and type key for every policy storage call. Because it is null, comparisons with
     * it go through Objects.equals.
     */
    private static final String defaultPolicyName = null;
    private static final String[] policyNames = new String[] {defaultPolicyName};


    /**
     * Set lazily by getInstance and cleared by execute, so a call after shutdown creates a fresh
     * manager.
     */
    private static FailoverManager instance;
    /**
     * Static, yet replaced in each constructor call, so getSynchronizer returns the one belonging
     * to the most recently built manager.
     */
    private static ReplicationSync synchronizer;


    private final FailoverStateMachine stateMachine;
    private final FailoverConfigurator configurator;

    /**
     * Guards transitionInProgress only. The transition work itself runs outside this lock, so the
     * flag acts as a try-lock: a second caller sees true and fails or returns instead of waiting.
     */
    private final Object transitionLock;
    private boolean transitionInProgress;

    /**
     * Reached only through getInstance. It passes 2 to the base in reduced mode and 3 otherwise,
     * starts in StandaloneState, and registers for bootup so that onBootup can enter the state
     * that was loaded.
     */
    private FailoverManager(FailoverConfigurator configurator) {
        super("PSC_FAILOVER_MANAGER_NAME", SystemUtil.isReducedMode() ? 2 : 3);

        this.configurator = configurator;

        stateMachine = new FailoverStateMachine(new StandaloneState());
        synchronizer = new ReplicationSync();
        transitionLock = new Object();

        XmlServer.addBootupListener(this);
    }

    /**
     * Maps a mode number to a fresh state object: 10 gives standalone, 20 master and 30 standby.
     * Any other value throws, so callers that create the state before saving reject a bad mode
     * before anything is persisted.
     */
    public FailoverState createState(int mode) {
        StandbyStateBase state = null;

        switch (mode) {
        case 10:
            state = new StandaloneState();
            break;
        case 20:
            state = new MasterState();
            break;
        case 30:
            state = new StandbyState();
            break;
        default:
            throw new RuntimeException("Unknown failover state: " + mode);
        }

        return state;
    }

    /**
     * Checks whether a connection to the master's address can be opened
     * from this system.
     *
     * @return boolean indicating socket connectivity with remote system
     */
    public boolean isMasterReachable() {
        return SocketUtil.isOpenTracked(FailoverPolicy.MASTER_IP, 1329);
    }


    /**
     * Returns the shared instance, creating it on first use.
     */
    @ManagedOperation
    public static synchronized FailoverManager getInstance() {

        // The method is synchronized, so concurrent first calls build a single manager.
        // Non-appliance systems and the 45x rev B model get ApplianceFailoverNetwork, and other
        // appliances get ApplianceFailoverConfigurator.
        if (instance == null) {
            ApplianceModel model = ApplianceDetector.getApplianceModel();
            FailoverConfigurator configurator = null;

            if (!SystemUtil.isAppliance() || model.is45xRevBModel()) {
                configurator = new ApplianceFailoverNetwork();
            } else {
                configurator = new ApplianceFailoverConfigurator();
            }

            instance = new FailoverManager(configurator);
        }

        return instance;
    }



    /**
     * Persists the failover state from the configuration specified by the
     * provided FailoverPolicy.
     *
     * @param policy FailoverPolicy describing the new failover policy.
     *
     * @throws FailoverManagerException
     */
    public void savePolicy(FailoverPolicy policy) throws ManagerException {
        // Validates the mode change and does not force it. Forcing and skipping validation are
        // left to toggleFailoverMode.
        savePolicyAndTransition(policy, true, false);
    }


    /**
     * The order matters here. The method rejects a call during a transition, builds the desired
     * state so an unknown mode throws before saving, checks the direct switch, persists the
     * policy, and only then transitions. Example: the current mode is 20, the desired mode is 30
     * and validateStateChange is true, so FailoverTransitionException is thrown and nothing is
     * saved.
     */
    public void savePolicyAndTransition(FailoverPolicy policy, boolean validateStateChange, boolean forceStateChange) throws ManagerException {
        if (isTransitioning()) {
            throw new FailoverManagerException(
                    ResourceBundleWrapper.LOGGING.getString("FV_SAVE_FAILED_SYNC_IN_PROGRESS"));
        }

        int desiredMode = policy.getMode();
        FailoverState desiredState = createState(desiredMode);

        // Only a direct switch between master and standby is refused. From standalone, any of the
        // three modes is accepted.
        if (validateStateChange == true) {
            switch (getCurrentMode()) {
            case 20:
                if (desiredMode == 30) {
                    throw new FailoverTransitionException(
                        ResourceBundleWrapper.LOGGING.getString("FV_INVALID_MODE_TO_CHANGE",
                                new String[] {desiredState.getModeName(), stateMachine.getStateName()}));
                }
                break;
            case 30:
                if (desiredMode == 20) {
                    throw new FailoverTransitionException(
                        ResourceBundleWrapper.LOGGING.getString("FV_INVALID_MODE_TO_CHANGE",
                                new String[] {desiredState.getModeName(), stateMachine.getStateName()}));
                }
                break;
            }
        }

        modifyFailoverPolicy(policy);

        // If the policy is saved with the mode already in effect, the policy is persisted and no
        // transition runs.
        if (stateMachine.getState().getMode() != desiredMode) {
            transitionTo(desiredState, forceStateChange);
        }
    }

    /**
     * This method re-checks the flag under the lock, because the isTransitioning test in the
     * callers is not atomic with this call.
     */
    private void transitionTo(FailoverState state, boolean forceStateChange) throws FailoverTransitionException {
        synchronized(transitionLock) {
            if (transitionInProgress) {
                systemLog.error("FV_TRANSITION_IN_PROGRESS");
                throw new FailoverTransitionException(ResourceBundleWrapper.LOGGING.getString("FV_TRANSITION_IN_PROGRESS"));
            }

            transitionInProgress = true;
        }

        // The transition runs outside the lock so that isTransitioning and isFinished can read the
        // flag meanwhile. The finally block clears the flag even when the transition throws, so a
        // failed transition does not block later ones.
        try {
            stateMachine.transition(state, forceStateChange);
        } finally {
            synchronized(transitionLock) {
                transitionInProgress = false;
            }
        }
    }

    /**
     * Returns a snapshot of the flag, which may change as soon as the lock is released.
     */
    public boolean isTransitioning() {
        boolean isTransitioning = false;

        synchronized(transitionLock) {
            isTransitioning = transitionInProgress;
        }

        return isTransitioning;
    }

    /**
     * Retrieves the current failover policy
     *
     * @return <code>FailoverPolicy</code> instance representing the current
     *         policy.
     */
    @ManagedOperation
    public FailoverPolicy getFailoverPolicy() {
        // Looks up the object named "FailoverPolicy". The result can be null, which
        // isPeerConnected and canApplianceLoad check for.
        return getFailoverPolicy("FailoverPolicy");
    }

    /**
     * Toggles the failover state
     *
     * @throws ManagerException
     */
    public void toggleFailoverMode() throws ManagerException {
        if (isTransitioning()) {
            throw new FailoverManagerException(
                ResourceBundleWrapper.LOGGING.getString("FV_TRANSITIONING_ALREADY"));
        }

        int currentMode = getCurrentMode();
        FailoverPolicy failoverPolicy = getFailoverPolicy();

        // Master to standby only changes the mode. Standby to master first notifies a reachable
        // master on port 1329; if that send fails with IOException, the exception is thrown before
        // the mode is changed or saved.
        switch (currentMode) {
        case 20:
            failoverPolicy.setMode(30);
            break;
        case 30:
            if (isMasterReachable()) {
                try {
                    Socket socket = new Socket(FailoverPolicy.MASTER_IP, 1329);
                    synchronizer.sendFailover(socket.getOutputStream());
                    socket.close();
                } catch(IOException e) {
                    throw new FailoverTransitionException(ResourceBundleWrapper.LOGGING.getString("FV_FAILED_TO_MASTER"), e);
                }
            }

            failoverPolicy.setMode(20);
            break;
        default:
            // Standalone has no counterpart to toggle to, so it ends here with an exception.
            throw new FailoverTransitionException(
                ResourceBundleWrapper.LOGGING.getString("FV_INVALID_STATE_TO_FAILOVER",
                        new String[] {stateMachine.getStateName()})
             );
        }

        // Validation is skipped because a toggle is exactly the master/standby switch that
        // validation forbids, and forceStateChange is passed as true to the state machine.
        savePolicyAndTransition(failoverPolicy, false, true);
    }

    /**
     * Tears down an active link before reconfiguring it. On success the link is left active, and
     * callers such as canApplianceLoad deactivate it themselves. Only mode 20 configures this node
     * as primary, so a policy with mode 30 or 10 configures it as non-primary.
     */
    public void savePppConfiguration(FailoverPolicy failoverPolicy) throws FailoverManagerException {
        if (configurator.isActive()) {
            configurator.deactivate();
        }

        try {
            boolean isPrimary = (failoverPolicy.getMode() == 20);

            configurator.configure(FailoverPolicy.MASTER_IP, FailoverPolicy.STANDBY_IP, isPrimary);
            configurator.activate();
        } catch (IOException e) {
            throw new FailoverManagerException(ResourceBundleWrapper.LOGGING.getString("FV_PPP_SAVE_FAILED"), e);
        }
    }

    /**
     * Returns the mode of the current failover state.
     *
     * @return integer value representing the mode
     */
    public int getCurrentMode() {
        return stateMachine.getState().getMode();
    }

    @Override
    public boolean isFinished() {
        // Reports finished while a transition is running, and otherwise only when the base is
        // finished and the current state is active.
        synchronized(transitionLock) {
            return transitionInProgress || (super.isFinished() && stateMachine.getState().isActive());
        }
    }

    /**
     * Returns the static synchronizer, which is shared by every caller and replaced when a new
     * manager is constructed.
     */
    public ReplicationSync getSynchronizer() {
        return synchronizer;
    }

    /**
     * Tells whether the peer appliance is heard on the failover link: a frame came from it within
     * the time in which the policy allows heartbeats to be lost.
     *
     * @return true if the peer is connected.
     */
    public boolean isPeerConnected() {
        FailoverPolicy policy = getFailoverPolicy();
        long last = synchronizer.getLastFrameTime();
        // A last frame time of 0 means no frame has been recorded, so the peer is reported as not
        // connected.
        if (policy == null || last == 0) {
            return false;
        }
        // The window is sync interval × (threshold + 1) seconds, and the value is widened to long
        // before the multiplication. Example: an interval of 10 s and a threshold of 2 give 30000
        // ms, so a frame 25 s old counts as connected and one 31 s old does not.
        long allowed = TimeUnit.SECONDS.toMillis((long) policy.getSyncInterval() * (policy.getSyncThreshold() + 1));
        return System.currentTimeMillis() - last <= allowed;
    }

    @Override
    public Stage advance() throws Exception {
        // Paired with removeBackupListener in execute.
        BackupManager.getInstance().addBackupListener(this);
        // Once registered, backup events reach handleBackupEvent, which may schedule a sync on a
        // master.
        return super.advance();
    }


    @Override
    public void execute() throws Exception {
        // Uses the same try-lock as transitionTo. If a transition is running, shutdown returns
        // silently and does none of the work below.
        synchronized(transitionLock) {
            if (transitionInProgress) return;
            transitionInProgress = true;
        }

        try {
            stateMachine.leaveState();
            super.execute();

            // These cleanup steps run only after leaveState and the base execute succeed. An
            // exception leaves the instance set and both listeners registered.
            instance = null; // force reload on access
            XmlServer.removeBootupListener(this);
            BackupManager.getInstance().removeBackupListener(this);
        } finally {
            synchronized(transitionLock) {
                transitionInProgress = false;
            }
        }
    }

    @Override
    public void configurationImported(ImportEvent event) {
        // Reads the policy before the import so that a standby can keep its mode. If the mode was
        // 30 before the import, the imported policy is forced back to 30 and saved. A save error
        // is printed rather than propagated.
        FailoverPolicy failoverPolicy = getFailoverPolicy();

        super.configurationImported(event);

        if (failoverPolicy != null) {
            int policyMode = failoverPolicy.getMode();

            if (policyMode == 30) {
                FailoverPolicy postImportPolicy = getFailoverPolicy();

                postImportPolicy.setMode(policyMode);

                try {
                    modifyFailoverPolicy(postImportPolicy);
                } catch (ManagerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBootup(BootupNotificationEvent event) {
        // Enters the current state, passing false, unless a transition or shutdown holds the flag,
        // in which case bootup entry is skipped.
        synchronized(transitionLock) {
            if (transitionInProgress) return;
            transitionInProgress = true;
        }

        try {
            stateMachine.enterState(false);
        } finally {
            synchronized(transitionLock) {
                transitionInProgress = false;
            }
        }
    }

    /**
     * Schedules a full synchronization; fails while a transition is in
     * progress or when the current mode is not 20.
     *
     * @throws FailoverManagerException
     */
    public void synchronize() throws FailoverManagerException {
        synchronized(transitionLock) {
            if (transitionInProgress) {
                systemLog.error("FV_SCHEDULED_FAILED_TRANSITION_IN_PROGRESS");
                throw new FailoverManagerException(
                    ResourceBundleWrapper.LOGGING.getString("FV_SCHEDULED_FAILED_TRANSITION_IN_PROGRESS"));
            }
        }

        // Reads the mode from the state machine, not from the stored policy, so a master policy
        // whose transition has not completed cannot schedule a sync.
        final int currentMode = stateMachine.getState().getMode();

        switch (currentMode) {
        case 20:
            synchronizer.scheduleFullSync();
            break;
        default:
            systemLog.error("FV_SYNCHRONIZATION_FAILED");
            throw new FailoverManagerException(
                ResourceBundleWrapper.LOGGING.getString("FV_SYNCHRONIZATION_FAILED"));
        }
    }



    public FailoverConfigurator getConfigurator() {
        return configurator;
    }


    @ManagedOperation
    public boolean canApplianceLoad() {
        FailoverPolicy failoverPolicy = getFailoverPolicy();

        // With no stored policy, loading is allowed.
        if (failoverPolicy == null) { return true; }

        int mode = failoverPolicy.getMode();

        switch (mode) {
        case 10:
            return true;
        case 20:
            // For a stored master policy, the method raises the link as non-primary (mode 30 in a
            // throwaway policy), pauses on appliances, and then probes the master address.
            // Example: if the master answers, the policy is saved as 30, StandbyState is set and
            // false is returned; if it does not answer, true is returned and the mode stays 20.
            try {
                FailoverPolicy peerAttemptPolicy = new FailoverPolicy();
                peerAttemptPolicy.setMode(30);

                savePppConfiguration(peerAttemptPolicy);

                if (SystemUtil.isAppliance()) {
                    synchronized(this) {
                        // Returns after waitTimeoutMillis, or earlier if notified, and an
                        // interrupt also ends the pause early.
                        try { this.wait(waitTimeoutMillis); } catch(InterruptedException e) {}
                    }
                }

                if (isMasterReachable()) {
                    // ok, we're a Standby node and need to get into the standby state
                    failoverPolicy.setMode(30);
                    try {
                        modifyFailoverPolicy(failoverPolicy);
                        // Asked at boot, before the state is entered: the standby state is entered then.
                        applyPolicyState(failoverPolicy);
                    } catch (ManagerException e) {
                        // The mode variable still holds 20 here, so the log names the master state
                        // as the transition that failed, and loading is refused all the same.
                        FailoverState state = createState(mode);
                        systemLog.error("FV_TRANSITION_FAILED", state.getModeName(), e);
                    }

                    return false;
                }
            } catch (FailoverManagerException e) {
                // If the link cannot be configured, the probe is skipped and loading proceeds as
                // master.
                return true;
            } finally {
                // Runs on every path through the mode-20 case, so the temporary link never stays
                // up after this method returns.
                configurator.deactivate();
            }

            return true;
        case 30:
            return false;
        default:
            // Unknown modes are only warned about, and loading goes ahead.
            systemLog.warning("FV_INVALID_MODE", Integer.toString(mode));
            return true;
        }
    }

    /**
     * Persists the policy only: unlike savePolicy, it does no validation, no transition check and
     * no state change.
     */
    public void updatePolicy(FailoverPolicy failoverPolicy) throws ManagerException {
        modifyFailoverPolicy(failoverPolicy);
    }


    /*
     * Overridden Manager base implementations
     */
    @Override
    protected synchronized void onReset() {}
    @Override
    protected void onDirectoryLoading(String type) {}

    @Override
    protected String[] getDirectoryNames() {
        // A clone is returned so that callers cannot alter the static array.
        return policyNames.clone();
    }

    @Override
    protected void onObjectsLoaded(String type, ManagedObject[] objects) {
        // Objects.equals is needed because the directory key is null. If no policy exists, a
        // default one is created and added, and its state is applied even if the add fails.
        if (Objects.equals(defaultPolicyName, type)) {
            FailoverPolicy failoverPolicy = getFailoverPolicy();
            if (failoverPolicy == null) {
                failoverPolicy = new FailoverPolicy();
                try {
                    addFailoverPolicy(failoverPolicy);
                } catch (ManagerException e) {
                    e.printStackTrace();
                }
            }
            applyPolicyState(failoverPolicy);
        }
    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        Set<ConfigurationParameter<?>> parameters = new LinkedHashSet<>();
        // Declares the single dependency, the FailoverPolicy type, backed by FailoverPolicyStore.
        parameters.add(new ConfigurationParameter<>(FailoverPolicy.class, new FailoverPolicyStore()));
        return parameters;
    }

    @Override
    protected boolean isCascadeEnabled(String type) {
        // Cascading stays off for the policy directory and follows the base decision for every
        // other type.
        return super.isCascadeEnabled(type) && !Objects.equals(defaultPolicyName, type);
    }

    @Override
    public void handleBackupEvent(BackupEvent event) {
        // Tests the stored policy's mode, while synchronize tests the state machine's mode. When
        // the two differ, synchronize throws, and the error is only printed.
        if (20 == getFailoverPolicy().getMode()) {
            try {
                synchronize();
            } catch(FailoverManagerException e) {
                e.printStackTrace();
            }
        }
    }

    @ManagedOperation
    public FailoverPolicy getFailoverPolicy(String identifier) {
        // This method and the storage methods below delegate to the base, all keyed by the same
        // null directory name.
        return (FailoverPolicy)getObject(defaultPolicyName, identifier);
    }

    @ManagedOperation
    public FailoverPolicy[] getFailoverPolicies() {
        return listObjects(defaultPolicyName, false, new FailoverPolicy[0]);
    }

    public String[] getPolicyNames() {
        return listNames(defaultPolicyName, false);
    }

    @ManagedOperation
    public void addFailoverPolicy(FailoverPolicy failoverPolicy) throws ManagerException {
        addObject(defaultPolicyName, failoverPolicy);
    }

    @ManagedOperation
    public void modifyFailoverPolicy(FailoverPolicy failoverPolicy) throws ManagerException {
        modifyObject(defaultPolicyName, failoverPolicy);
    }

    @ManagedOperation
    public void removeFailoverPolicy(String identifier) throws ManagerException, DependencyException {
        removeObject(defaultPolicyName, identifier);
    }




    /**
     * Sets the state directly without going through transitionTo, so no flag is taken and no
     * validation or forcing applies. It is used when policies are loaded and in canApplianceLoad.
     */
    private void applyPolicyState(FailoverPolicy failoverPolicy) {
        FailoverState state = createState(failoverPolicy.getMode());
        stateMachine.setState(state);
    }
}
