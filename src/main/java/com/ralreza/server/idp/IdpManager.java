/*
 * Singleton manager that stores five kinds of IDP objects (schedules, actions, rules, groups and
 * one config) through the ManagerBase directory methods, and keeps the runtime detection state
 * built from them. Per-node CriterionSensors are built lazily by getOrCreateNodeSensors and kept
 * in nodeSensorGroups under this object's monitor. Values reported through the record and evaluate
 * methods go to dispatchCriterion, which sends them to the sensors of the system pseudo node, the
 * project node and the operation node. Aborting size limits from each group's rules are indexed
 * into requestRuleValues and responseRuleValues and read back by getEffectiveLimit. In agent mode
 * values go to IdpEngine and its answers come back through dispatchRequest, while evaluateRequest
 * builds one IdpResponseCriteria per sensor for an incoming IdpRequest.
 */
package com.ralreza.server.idp;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.TimerEventManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.alert.AlertDispatcher;
import com.ralreza.server.alert.EmailAlert;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextConflictException;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.NodeTypes;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.snmp.SnmpAgent;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

/**
 * Manages IDP schedules, actions, rules, groups and configuration.
 */
@ManagedOperation(enabled=false)
@ManagedBy(value={IdpSchedule.class, IdpAction.class, IdpRule.class, IdpGroup.class, IdpConfig.class})
public final class IdpManager extends ManagerBase {

    // Reference names of the default objects that onObjectsLoaded creates when a loaded directory
    // lacks them; the rule names are also the keys that addDefaultRule looks up.
    public static final String DEFAULT_SCHEDULE_NAME = "Anytime";
    public static final String DEFAULT_ACTION_NAME = "AbortAction";
    public static final String MAX_DOCUMENT_SIZE_RULE = "MaxDocumentSize";
    public static final String MAX_XML_SIZE_RULE = "MaxXmlSize";
    public static final String MAX_ARCHIVE_RECURSION_RULE = "MaxArchiveRecursion";
    public static final String MAX_ZIP_PAYLOAD_RULE = "MaxZipPayload";
    public static final String NO_HTTP_FILTER_MATCH_RULE = "NoHttpFilterMatch";
    public static final String PROCESS_ERROR_RULE = "ProcessError";
    public static final String NO_DOC_QUERY_MATCH_RULE = "NoDocQueryMatch";
    public static final String VIRUS_RULE = "Virus";
    public static final String NO_WSDL_MATCH_RULE = "NoWsdlMatch";
    public static final String AUTHENTICATION_ERROR_RULE = "AuthenticationError";
    public static final String AUTHORIZATION_ERROR_RULE = "AuthorizationError";
    public static final String WAF_RULE = "WAF";
    public static final String NO_OPENAPI_MATCH_RULE = "NoOpenApiMatch";
    // Contains spaces and is used unchanged as a reference name by addDefaultRule.
    public static final String MAX_FAILED_LOGIN_ATTEMPTS_RULE = "Max Failed Login Attempts";
    // Reference name of the config that getIdpConfig(), applyRequestSensors and recordProjectSize
    // read; onObjectsLoaded creates it if it is missing after loading.
    public static final String DEFAULT_CONFIG_REFERENCE_NAME = "IDP_CONFIG_REFERENCE_NAME";
    public static final String CLUSTERING_GROUP_NAME = "IDP Clustering";
    // Pseudo node id -1 that keys the system-level sensors in nodeSensorGroups;
    // getOrCreateNodeSensors maps it to the SYSTEM group's default name instead of asking
    // NamespaceManager.
    public static final Integer SYSTEM_NODE_ID = -1;
    // Directory type names passed to the ManagerBase getObject, addObject, listObjects and
    // listNames calls; onObjectsLoaded also branches on them.
    private static final String SCHEDULE_TYPE_NAME = "IdpSchedule";
    private static final String ACTION_TYPE_NAME = "IdpAction";
    private static final String RULE_TYPE_NAME = "IdpRule";
    private static final String GROUP_TYPE_NAME = "IdpGroup";
    private static final String CONFIG_TYPE_NAME = "IdpConfig";
    public static final String ENGINE_NAME = "idpEngine";

    public static final String CONFIG_VIRTUAL_DIRECTORY_NAME = "IDP Config Virtual Directory";

    // Display names of project nodes gathered by getAlertEntry since the last flush; one set is
    // shared by every action and cleared whenever sendAlert or sendSnmpTrap formats a batch.
    private final Set<String> pendingAlertRecipients = new HashSet<>();
    // Returned as a copy by getDirectoryNames, so callers cannot change this static array.
    private static final String[] TYPE_NAMES = {SCHEDULE_TYPE_NAME,
        ACTION_TYPE_NAME,
        RULE_TYPE_NAME,
        GROUP_TYPE_NAME,
        CONFIG_TYPE_NAME
    };
    // Resolved once at class load from the logging resource bundle and used as the subject of
    // every alert email.
    private static final String ALERT_SUBJECT = ResourceBundleWrapper.LOGGING.getString("IDP_ALERTS");
    // sendSnmpTrap drops the oldest entry only when the size is already above 256 and then adds
    // one, so the log holds at most 257 entries: at 256 nothing is dropped and the add makes 257,
    // and at 257 one is dropped and one is added.
    public static final int MAX_VIOLATION_LOG_SIZE = 256;
    // Assigned in the static block below, so every default size is fixed at class load.
    public static final int DEFAULT_MAX_DOCUMENT_SIZE;
    public static final int DEFAULT_MAX_XML_SIZE;
    public static final long DEFAULT_MAX_PAYLOAD_SIZE;
    /**
     * Above this size a document is kept in a file instead of memory.
     */
    public static final long LARGE_DOCUMENT_SIZE;
    // Lazily created by getInstance and never replaced afterwards.
    private static IdpManager instance;
    // Node id to that node's sensors for its current group; guarded by this object's monitor, and
    // entries are rebuilt when the node's group changes.
    private final Map<Integer, CriterionSensors> nodeSensorGroups = new HashMap<>();
    // Action reference name to the pending alert batch and the last email and trap times for that
    // action; guarded by its own monitor, not by this.
    private final Map<String, AlertInfo> alertInfos = new HashMap<>();
    // Formatted trap batches, newest first; stays null until the first trap is formatted, and
    // getViolationLog reports that null case as no violations.
    private LinkedList<String> violationLog;
    // Group reference name to (criterion id to the smallest aborting limit in bytes); the outer
    // maps are locked on themselves and each inner map is locked on itself when read or updated.
    private final Map<String, Map<Integer, Long>> requestRuleValues;
    private final Map<String, Map<Integer, Long>> responseRuleValues;

    static {
        // 64-bit hosts get 100 as the base size and others get 10, so on amd64 the document and
        // XML defaults are 100 megabytes and the payload default is 100 gigabytes; the int casts
        // hold because even 100 megabytes fits in an int.
        final int size = (SystemUtil.isAmd64()) ? 100 : 10;
        DEFAULT_MAX_DOCUMENT_SIZE = (int) BinaryDataUnit.MEGABYTES.toBytes(size);
        DEFAULT_MAX_XML_SIZE = (int) BinaryDataUnit.MEGABYTES.toBytes(size);
        DEFAULT_MAX_PAYLOAD_SIZE = BinaryDataUnit.GIGABYTES.toBytes(size);
        // Documents above the default XML size are the ones treated as large.
        LARGE_DOCUMENT_SIZE = DEFAULT_MAX_XML_SIZE;
    }

    // Registers the timer, network-change and bootup listeners with this instance; only reachable
    // through getInstance.
    private IdpManager() {
        super("PSC_IDP_MANAGER_NAME", 4);
        TimerEventManager.getInstance().addListener(new IdpTimerListener(this));
        NetworkInterfacePolicy.addNetworkChangeListener(new IdpNetworkChangeListener());
        requestRuleValues = new HashMap<>();
        responseRuleValues = new HashMap<>();
        XmlServer.addBootupListener(new IdpBootupListener(this));
    }

    @ManagedOperation
    public static synchronized IdpManager getInstance() {
        // Class-level synchronization makes the null check and the creation atomic, so only one
        // instance is ever built.
        if (instance == null) {
            instance = new IdpManager();
        }

        return instance;
    }

    @ManagedOperation
    public synchronized IdpSchedule getIdpSchedule(final String name) {

        // onObjectsLoaded treats a null result here as "no schedule with that name".
        return (IdpSchedule) getObject(SCHEDULE_TYPE_NAME, name);
    }

    @ManagedOperation
    public synchronized void addIdpSchedule(final IdpSchedule schedule) throws ManagerException {
        // A null current value tells the validator that this is a new schedule, not a change.
        IdpDefaults.validateSchedule(schedule,  null /* no current value */);
        addObject(SCHEDULE_TYPE_NAME, schedule);
    }

    @ManagedOperation
    public synchronized void modifyIdpSchedule(final IdpSchedule schedule) throws ManagerException {
        // The stored schedule is read before the store so the validator can compare the old and
        // new values.
        final IdpSchedule current = getIdpSchedule(schedule.getReferenceName());

        IdpDefaults.validateSchedule(schedule, current);
        modifyObjectQuietly(SCHEDULE_TYPE_NAME, schedule);

        // The MODIFY event is fired by hand after the quiet store, so dependents are notified once
        // the new value is in place.
        DependencyManager.getInstance().fireEvent(schedule, ManagedObjectEventType.MODIFY);

    }

    @ManagedOperation
    public synchronized void removeIdpSchedule(final String name) throws ManagerException, DependencyException {
        removeObject(SCHEDULE_TYPE_NAME, name);
    }

    @ManagedOperation
    public synchronized IdpSchedule[] getIdpSchedules() {
        return listObjects(SCHEDULE_TYPE_NAME, false, new IdpSchedule[0]);
    }

    public synchronized String[] getScheduleNames() {
        return listNames(SCHEDULE_TYPE_NAME, false);
    }

    @ManagedOperation
    public synchronized IdpAction getIdpAction(final String name) {
        return (IdpAction) getObject(ACTION_TYPE_NAME, name);
    }

    @ManagedOperation
    public synchronized void addIdpAction(final IdpAction action) throws ManagerException {
        IdpDefaults.validateAction(action);
        addObject(ACTION_TYPE_NAME, action);
    }

    @ManagedOperation
    public synchronized void modifyIdpAction(final IdpAction action) throws ManagerException {
        // The current action is fetched before the store so that a change of its abort flag can
        // still be detected afterwards.
        IdpDefaults.validateAction(action);
        final String name = action.getReferenceName();
        final IdpAction current = getIdpAction(name);
        modifyObjectQuietly(ACTION_TYPE_NAME, action);

        DependencyManager.getInstance().fireEvent(action, ManagedObjectEventType.MODIFY);

        /* Refresh rules if it changed between aborting and non-aborting */
        if (current.isAbort() != action.isAbort()) {
            // Only groups that reference rules using this action are re-indexed. indexGroupRules
            // counts a size rule only when its action aborts, so turning abort on adds those
            // rules' limits to the group minimums and turning it off removes them.
            Arrays.stream(getIdpRules()).filter(rule -> name.equals(rule.getIdpAction())).forEach(this::propagateRule);
        }
    }

    @ManagedOperation
    public synchronized void removeIdpAction(final String name) throws ManagerException, DependencyException {
        removeObject(ACTION_TYPE_NAME, name);
    }

    @ManagedOperation
    public synchronized IdpAction[] getIdpActions() {
        return listObjects(ACTION_TYPE_NAME, false, new IdpAction[0]);
    }

    public synchronized String[] getActionNames() {
        return listNames(ACTION_TYPE_NAME, false);
    }

    @ManagedOperation
    public synchronized IdpRule getIdpRule(final String name) {
        return (IdpRule) getObject(RULE_TYPE_NAME, name);
    }

    @ManagedOperation
    public synchronized void addIdpRule(final IdpRule rule) throws ManagerException {
        // A null previous rule marks this as an addition for validateRuleChange.
        IdpDefaults.validateRuleChange(this, rule, null);
        addObject(RULE_TYPE_NAME, rule);
    }

    @ManagedOperation
    public synchronized void modifyIdpRule(final IdpRule rule) throws ManagerException {
        // The stored rule is looked up before it is replaced so the validator sees both versions.
        IdpDefaults.validateRuleChange(this, rule, getIdpRule(rule.getReferenceName()));
        modifyObjectQuietly(RULE_TYPE_NAME, rule);

        try {
            // Sensors and group indexes are refreshed before the event; the finally block still
            // fires MODIFY if the refresh throws.
            refreshRule(rule.clone());
        } finally {
            DependencyManager.getInstance().fireEvent(rule, ManagedObjectEventType.MODIFY);
        }
    }

    @ManagedOperation
    public synchronized void removeIdpRule(final String name) throws ManagerException, DependencyException {
        removeObject(RULE_TYPE_NAME, name);
    }

    @ManagedOperation
    public synchronized IdpRule[] getIdpRules() {
        return listObjects(RULE_TYPE_NAME, false, new IdpRule[0]);
    }

    public synchronized String[] getRuleNames() {
        return listNames(RULE_TYPE_NAME, false);
    }

    public synchronized void reloadRule(final String name) throws ManagerException {
        // Rebuilds the named rule from IdpDefaults, given the current stored rule, and sends it
        // through the full modify path, including validation, sensor refresh and the MODIFY event.
        modifyIdpRule(IdpDefaults.createRuleByName(name, getIdpRule(name)));
    }

    @ManagedOperation
    public synchronized IdpGroup getIdpGroup(final String name) {
        return (IdpGroup) getObject(GROUP_TYPE_NAME, name);
    }

    @ManagedOperation
    public synchronized void addIdpGroup(final IdpGroup group) throws ManagerException {
        IdpDefaults.validateGroupChange(this, group, null);
        addObject(GROUP_TYPE_NAME, group);
        // Indexing right after the add makes the new group's aborting limits visible to
        // getEffectiveLimit at once.
        indexGroupRules(group);
    }

    @ManagedOperation
    public synchronized void modifyIdpGroup(final IdpGroup group) throws ManagerException {
        IdpDefaults.validateGroupChange(this, group, getIdpGroup(group.getReferenceName()));
        modifyObjectQuietly(GROUP_TYPE_NAME, group);

        try {
            // Node sensors bound to this group are reloaded and its limit index rebuilt before
            // MODIFY is fired, which the finally block does even on failure.
            refreshGroup(group.clone());
        } finally {
            DependencyManager.getInstance().fireEvent(group, ManagedObjectEventType.MODIFY);
        }
    }

    @ManagedOperation
    public synchronized void removeIdpGroup(final String name) throws ManagerException, DependencyException {
        // The group is read before removal because removeGroupState needs it; if removeObject
        // throws, the sensor and limit state are left untouched.
        final IdpGroup oldGroup = getIdpGroup(name);

        removeObject(GROUP_TYPE_NAME, name);

        if (oldGroup != null) {
            // Skipped when no group had that name, since there is no state keyed by it.
            removeGroupState(oldGroup);
        }
    }

    @ManagedOperation
    public synchronized IdpGroup[] getIdpGroups() {
        return listObjects(GROUP_TYPE_NAME, false, new IdpGroup[0]);
    }

    public synchronized String[] getGroupNames() {
        return listNames(GROUP_TYPE_NAME, false);
    }

    public synchronized void reloadGroup(final String name) throws ManagerException {
        // Like reloadRule: the named group is rebuilt from IdpDefaults and sent through
        // modifyIdpGroup.
        modifyIdpGroup(IdpDefaults.createGroupByName(name, getIdpGroup(name)));
    }

    @ManagedOperation
    public IdpConfig getIdpConfig() {
        return getIdpConfig(DEFAULT_CONFIG_REFERENCE_NAME);
    }

    @ManagedOperation
    public synchronized IdpConfig getIdpConfig(final String name) {
        return (IdpConfig) getObject(CONFIG_TYPE_NAME, name);
    }

    @ManagedOperation
    public synchronized IdpConfig[] getIdpConfigs() {
        return listObjects(CONFIG_TYPE_NAME, false, new IdpConfig[0]);
    }

    public synchronized String[] getConfigNames() {
        return listNames(CONFIG_TYPE_NAME, false);
    }

    @ManagedOperation
    public synchronized void addIdpConfig(IdpConfig config) throws ManagerException {
        IdpDefaults.validateConfig(config);
        addObject(CONFIG_TYPE_NAME, config);
        // The listener is activated only after the config is stored; a ManagerException from
        // activation reaches the caller.
        activateConfig(config);
    }

    @ManagedOperation
    public synchronized void modifyIdpConfig(final IdpConfig config) throws ManagerException {
        // The previous config is needed so its listener context can be removed before the new one
        // is registered, which moves the listener if the policy name or the mode changed.
        final IdpConfig oldValue = getIdpConfig(config.getReferenceName());

        IdpDefaults.validateConfig(config);
        modifyObjectQuietly(CONFIG_TYPE_NAME, config);

        try {
            deactivateConfig(oldValue);
            activateConfig(config);
        } finally {
            DependencyManager.getInstance().fireEvent(config, ManagedObjectEventType.MODIFY);
        }
    }

    @ManagedOperation
    public synchronized void removeIdpConfig(final String name) throws ManagerException, DependencyException {
        // Read before removal so the listener context it registered can still be torn down.
        final IdpConfig oldValue = getIdpConfig(name);

        removeObject(CONFIG_TYPE_NAME, name);

        if (oldValue != null) {
            deactivateConfig(oldValue);
        }
    }

    // Every node's sensors get the changed rule whatever group they belong to, and then the groups
    // that reference the rule are re-indexed.
    private synchronized void refreshRule(final IdpRule rule) {
        nodeSensorGroups.values().forEach(nodeSensors -> nodeSensors.refreshRule(rule));
        propagateRule(rule);
    }

    // Re-indexes every group referencing the rule, whether or not it is an aborting limit now.
    private void propagateRule(final IdpRule rule) {

        /* Propagate aborting limits into minimum values. */
        getGroupsReferencingRule(rule).forEach(this::indexGroupRules);
    }

    // Returns each group that names the rule in its request or response list; the else-if adds a
    // group only once even when both lists name the rule.
    private List<IdpGroup> getGroupsReferencingRule(final IdpRule rule) {
        final IdpGroup[] groups = getIdpGroups();
        final List<IdpGroup> matches = new ArrayList<>();
        final String name = rule.getReferenceName();

        for (IdpGroup group : groups) {
            if (containsReference(name, group.getRequestIdpRules())) {
                matches.add(group);
            } else if (containsReference(name, group.getResponseIdpRules())) {
                matches.add(group);
            }
        }

        return matches;
    }

    // Exact, case-sensitive match of the reference name against the array.
    private boolean containsReference(final String name, final String[] names) {

        return Arrays.asList(names).contains(name);
    }

    // Only nodes whose sensors currently belong to this group are reloaded; the group's limit
    // index is rebuilt for both request and response rules.
    private synchronized void refreshGroup(final IdpGroup group) {
        for (CriterionSensors nodeSensors : nodeSensorGroups.values()) {
            if (group.getReferenceName().equals(nodeSensors.getGroupName())) {
                nodeSensors.reloadGroup(group, false);
            }
        }

        indexGroupRules(group);
    }

    // Drops the sensors of every node bound to the group through the iterator, which avoids a
    // ConcurrentModificationException; getOrCreateNodeSensors builds them again on the node's next
    // use.
    private synchronized void removeGroupState(final IdpGroup group) {
        for (final Iterator<CriterionSensors> iterator = nodeSensorGroups.values().iterator(); iterator.hasNext(); ) {
            if (group.getReferenceName().equals(iterator.next().getGroupName())) {
                iterator.remove();
            }
        }

        // Each outer map is locked on itself, the same lock that resetRuleValueMap and
        // getEffectiveLimit take.
        synchronized (requestRuleValues) {
            requestRuleValues.remove(group.getReferenceName());
        }
        synchronized (responseRuleValues) {
            responseRuleValues.remove(group.getReferenceName());
        }
    }

    // Only ENFORCER mode registers the IDP listener context on the config's listener policy. A
    // missing policy is only logged, while a context conflict becomes a ManagerException naming
    // the conflicting context.
    void activateConfig(IdpConfig config) throws ManagerException {
        final IdpConfig.OperationMode operationMode = config.getOperationMode();

        if (IdpConfig.OperationMode.ENFORCER == operationMode) {
            final String policyName = config.getListenerPolicyName();

            try {
                final ContextDefinition context = IdpDefaults.newIdpListener();

                CommunicationManager.getInstance().addPolicyContext(policyName, context);
            } catch (PolicyNotFoundException e) {
                systemLog.error("IDPM_FAILED_TO_START_IDP_LISTENER", e);
            } catch (ContextConflictException e) {
                final ContextDefinition contextSpec = e.getContextSpec();

                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("IDPM_VIRTUAL_DIRECTORY_EXISTS", contextSpec.getContextName()));
            }
        }
    }

    // Mirrors activateConfig: in ENFORCER mode it removes a newly built IDP listener definition
    // from the config's policy, and in other modes it does nothing.
    void deactivateConfig(IdpConfig config) {
        final IdpConfig.OperationMode operationMode = config.getOperationMode();

        if (IdpConfig.OperationMode.ENFORCER == operationMode) {
            CommunicationManager.getInstance().removePolicyContext(config.getListenerPolicyName(), IdpDefaults.newIdpListener());
        }
    }

    @Override
    protected String[] getDirectoryNames() {
        // A copy is returned so the base class cannot change the static order.
        return TYPE_NAMES.clone();
    }

    @Override
    protected void onDirectoryLoading(String directoryType) {
        /* Nothing to do */
    }

    // Runs after each directory loads and fills in any missing defaults for that type. Each
    // default is added through the public add methods, so it is validated and indexed, and a
    // failure is logged per object so the rest still load.
    @Override
    protected void onObjectsLoaded(final String directoryType, final ManagedObject[] mObjects) {
        if (SCHEDULE_TYPE_NAME.equals(directoryType)) { // default value
            if (getIdpSchedule(DEFAULT_SCHEDULE_NAME) == null) {
                final IdpSchedule schedule = IdpDefaults.newAnytimeSchedule();
                try {
                    addIdpSchedule(schedule);
                } catch (Exception e) {
                    systemLog.error("IDPM_COULD_NOT_ADD_DEFAULT_POLICY", new String[]{ManagedObjectUtil.describeWithName(schedule)}, e);
                }
            }
        } else if (ACTION_TYPE_NAME.equals(directoryType)) { // default value
            if (getIdpAction(DEFAULT_ACTION_NAME) == null) {
                final IdpAction action = IdpDefaults.newAbortAction();
                try {
                    addIdpAction(action);
                } catch (Exception e) {
                    systemLog.error("IDPM_COULD_NOT_ADD_DEFAULT_POLICY", new String[]{ManagedObjectUtil.describeWithName(action)}, e);
                }
            }
        } else if (RULE_TYPE_NAME.equals(directoryType)) { // default value
            addDefaultRule(MAX_DOCUMENT_SIZE_RULE, IdpDefaults::maxDocumentSizeRule);
            addDefaultRule(MAX_ZIP_PAYLOAD_RULE, IdpDefaults::maxZipPayloadRule);
            addDefaultRule(MAX_XML_SIZE_RULE, IdpDefaults::maxXmlSizeRule);
            addDefaultRule(NO_HTTP_FILTER_MATCH_RULE, IdpDefaults::noHttpFilterMatchRule);
            addDefaultRule(PROCESS_ERROR_RULE, IdpDefaults::processErrorRule);
            // NoDocQueryMatch is not just added when missing: if it exists as a system default
            // whose display name differs from the localized name, the loaded copy gets that name
            // and is marked to be saved.
            final IdpRule noDocQuery = getIdpRule(NO_DOC_QUERY_MATCH_RULE);
            if (noDocQuery == null) {
                addDefaultRuleQuietly(IdpDefaults.noDocQueryMatchRule(new IdpRule()));
            } else {
                final String name = ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_NO_DOCQUERY_MATCH_DISPLAY_NAME");

                if (noDocQuery.isSystemDefault() && !noDocQuery.getDisplayName().equals(name)) {
                    try {
                        // Edits the matching entry in the loaded objects array, stopping at the
                        // first match, and flags only that entry for saving.
                        for (ManagedObject obj: mObjects) {
                            if (obj.getReferenceName().equals(noDocQuery.getReferenceName())) {
                                obj.setDisplayName(name);
                                obj.setMarkedToBeSaved(true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        systemLog.error("IDPM_COULD_NOT_MODIFY_DEFAULT_POLICY", new String[]{ManagedObjectUtil.describeWithName(noDocQuery)}, e);
                    }
                }
            }
            addDefaultRule(VIRUS_RULE, IdpDefaults::virusRule);
            addDefaultRule(NO_WSDL_MATCH_RULE, IdpDefaults::noWsdlMatchRule);
            addDefaultRule(AUTHENTICATION_ERROR_RULE, IdpDefaults::authenticationErrorRule);
            addDefaultRule(AUTHORIZATION_ERROR_RULE, IdpDefaults::authorizationErrorRule);
            addDefaultRule(MAX_ARCHIVE_RECURSION_RULE, IdpDefaults::maxArchiveRecursionRule);
            addDefaultRule(WAF_RULE, IdpDefaults::wafRule);
            addDefaultRule(MAX_FAILED_LOGIN_ATTEMPTS_RULE, IdpDefaults::maxFailedLoginRule);
            addDefaultRule(NO_OPENAPI_MATCH_RULE, IdpDefaults::noOpenApiMatchRule);
        } else if (GROUP_TYPE_NAME.equals(directoryType)) { // default value
            addDefaultGroup(IdpGroupType.SYSTEM, IdpDefaults::systemGroup);
            addDefaultGroup(IdpGroupType.HTML_POLICY, IdpDefaults::htmlPolicyGroup);
            addDefaultGroup(IdpGroupType.XML_POLICY, IdpDefaults::xmlPolicyGroup);
            addDefaultGroup(IdpGroupType.WSDL_POLICY, IdpDefaults::wsdlPolicyGroup);
            addDefaultGroup(IdpGroupType.JSON_POLICY, IdpDefaults::jsonPolicyGroup);
            addDefaultGroup(IdpGroupType.REST_POLICY, IdpDefaults::restPolicyGroup);
            addDefaultGroup(IdpGroupType.WSDL_OPERATION, IdpDefaults::wsdlOperationGroup);
            addDefaultGroup(IdpGroupType.OPENAPI_POLICY, IdpDefaults::openApiPolicyGroup);

            // Indexes every loaded group. The default groups were already indexed by addIdpGroup;
            // indexing reads rules and actions through getIdpRule and getIdpAction, so it only
            // sees those already present.
            indexGroups(mObjects);
        } else if (CONFIG_TYPE_NAME.equals(directoryType)) { // default value
            if (getIdpConfig(DEFAULT_CONFIG_REFERENCE_NAME) == null) {
                final IdpConfig config = IdpDefaults.newIdpConfig();
                try {
                    addIdpConfig(config);
                } catch (Exception e) {
                    systemLog.error("IDPM_COULD_NOT_ADD_DEFAULT_POLICY", new String[]{ManagedObjectUtil.describeWithName(config)}, e);
                }
            }
        }
    }

    // Looks the group up by its type's default name, and only when absent fills a blank IdpGroup
    // through the creator and adds it.
    private void addDefaultGroup(IdpGroupType groupType, Function<IdpGroup, IdpGroup> creator) {
        if (getIdpGroup(groupType.getDefaultGroupName()) == null) {
            final IdpGroup group = creator.apply(new IdpGroup());
            try {
                addIdpGroup(group);
            } catch (Exception e) {
                systemLog.error("IDPM_COULD_NOT_ADD_DEFAULT_POLICY", new String[]{ManagedObjectUtil.describeWithName(group)}, e);
            }
        }
    }

    // The creator fills a blank IdpRule; nothing happens when a rule with that reference name
    // already exists.
    private void addDefaultRule(String ruleName, Function<IdpRule, IdpRule> creator) {
        if (getIdpRule(ruleName) == null) {
            addDefaultRuleQuietly(creator.apply(new IdpRule()));
        }
    }

    // Objects that are not IdpGroup instances are skipped.
    private void indexGroups(final ManagedObject[] objects) {
        for (final ManagedObject mObject : objects) {
            if (mObject instanceof IdpGroup) {
                indexGroupRules((IdpGroup) mObject);
            }
        }

    }

    /* Rebuilds the minimum aborting limits of a group's request and response rules. */
    private void indexGroupRules(final IdpGroup group) {

        // Request and response limits are indexed separately because getEffectiveLimit picks the
        // map by whether the state is on the request side.
        final String reference = group.getReferenceName();
        final Map<Integer, Long> requestValues = resetRuleValueMap(reference, requestRuleValues);

        updateMinimumValues(requestValues, group.getRequestIdpRules());

        final Map<Integer, Long> responseValues = resetRuleValueMap(reference, responseRuleValues);

        updateMinimumValues(responseValues, group.getResponseIdpRules());

    }

    // Clears and reuses an existing inner map instead of replacing it, so the map a reader got
    // from getEffectiveLimit is emptied and refilled in place; a new group gets a fresh map.
    private Map<Integer, Long> resetRuleValueMap(final String name, final Map<String, Map<Integer, Long>> ruleValues) {
        final Map<Integer, Long> valueMap;

        synchronized (ruleValues) {
            if (ruleValues.containsKey(name)) {
                valueMap = ruleValues.get(name);
                valueMap.clear();
            } else {
                valueMap = new HashMap<>();
                ruleValues.put(name, valueMap);
            }
        }

        return valueMap;
    }

    // Keeps, per criterion id, the smallest value times multiplier over the aborting limit rules.
    // Example: two aborting MAX_XML_SIZE rules with values 10 and 5 and the same multiplier 1024
    // yield 5120 for that criterion.
    private void updateMinimumValues(final Map<Integer, Long> valueMap, final String[] ruleNames) {
        for (String ruleName : ruleNames) {
            final IdpRule rule = getIdpRule(ruleName);

            if (isAbortingLimit(rule)) {
                final long value = rule.getValue() * rule.getMultiplier();
                final Integer id = rule.getCriterion();

                synchronized (valueMap) {
                    if (valueMap.containsKey(id)) {
                        if (value < valueMap.get(id)) {
                            valueMap.put(id, value);
                        }
                    } else {
                        valueMap.put(id, value);
                    }
                }
            }
        }
    }

    // Only MAX_XML_SIZE and MAX_ZIP_PAYLOAD rules count, and only when their action exists and
    // aborts; every other criterion gives false.
    private boolean isAbortingLimit(final IdpRule rule) {
        final int criterionId = rule.getCriterion();

        if (criterionId == IdpCriterion.MAX_XML_SIZE.getId() || criterionId == IdpCriterion.MAX_ZIP_PAYLOAD.getId()) {
            final IdpAction action = getIdpAction(rule.getIdpAction());

            return (action != null && action.isAbort());
        }

        return false;
    }

    // Used for defaults, so a validation or store failure is logged with the rule's name instead
    // of stopping the loading.
    private void addDefaultRuleQuietly(final IdpRule rule) {
        try {
            addIdpRule(rule);
        } catch (Exception e) {
            systemLog.error("IDPM_COULD_NOT_ADD_DEFAULT_POLICY", new String[]{ManagedObjectUtil.describeWithName(rule)}, e);
        }
    }

    // Returns 0 when no sensor matches. The source type set must be exactly {IP} or exactly
    // {USER}, so an empty set or one with both sources also gives 0.
    public synchronized int countHits(final IdpAccessRestriction request) {
        final Sensor sensor = findSensor(request);
        int result = 0;

        if (sensor == null) {
            return result;
        }

        final String key = request.getSource();
        final IdpAction.Restriction restriction = request.getAccessRestriction();

        if (request.getSourceType().equals(EnumSet.of(Sensor.TriggerSource.IP))) {
            result = sensor.getIpRestrictionCount(restriction, key);
        } else {
            if (request.getSourceType().equals(EnumSet.of(Sensor.TriggerSource.USER))) {
                result = sensor.getUserRestrictionCount(restriction, key);
            }
        }

        return result;
    }

    // Returns the sensor's message for the source, or null when no sensor matches or the source
    // type is not exactly IP or exactly USER.
    public synchronized String getSensorDetail(final IdpAccessRestriction request) {
        final Sensor sensor = findSensor(request);

        if (sensor == null) {
            return null;
        }

        String result = null;

        if (request.getSourceType().equals(EnumSet.of(Sensor.TriggerSource.IP))) {
            result = sensor.getIpMessage(request.getSource());
        } else {
            if (request.getSourceType().equals(EnumSet.of(Sensor.TriggerSource.USER))) {
                result = sensor.getUserMessage(request.getSource());
            }
        }

        return result;
    }

    // The returned date is the sensor's expiry for this restriction and source; null when no
    // sensor matches or the source type is not exactly IP or USER.
    public synchronized Date getLastEventTime(final IdpAccessRestriction request) {
        final Sensor sensor = findSensor(request);

        if (sensor == null) {
            return null;
        }

        Date result = null;
        final IdpAction.Restriction restriction = request.getAccessRestriction();
        final String key = request.getSource();

        if (request.getSourceType().equals(EnumSet.of(Sensor.TriggerSource.IP))) {
            result = sensor.getExpiry(restriction, key);
        } else {
            if (request.getSourceType().equals(EnumSet.of(Sensor.TriggerSource.USER))) {
                result = sensor.getUserExpiry(restriction, key);
            }
        }

        return result;
    }

    // Clears the restriction for each entry; entries without a matching sensor or with a mixed
    // source type are skipped silently.
    public synchronized void resetSensors(IdpAccessRestriction[] requests) {

        for (IdpAccessRestriction request : requests) {
            final Sensor sensor = findSensor(request);

            if (sensor == null) {
                continue;
            }

            final String key = request.getSource();
            final IdpAction.Restriction restriction = request.getAccessRestriction();

            if (request.getSourceType().equals(EnumSet.of(Sensor.TriggerSource.IP))) {
                sensor.clearIpRestriction(restriction, key);
            } else {
                if (request.getSourceType().equals(EnumSet.of(Sensor.TriggerSource.USER))) {
                    sensor.clearUserRestriction(restriction, key);
                }
            }
        }
    }

    // Reads nodeSensorGroups without creating anything. A key from listSensors stops matching once
    // the node's sensors are rebuilt for another group, since the group names must be equal.
    private synchronized Sensor findSensor(final IdpAccessRestriction request) {
        final Integer id = request.getNodeId();
        final CriterionSensors nodeSensors = nodeSensorGroups.get(id);

        if (nodeSensors == null || !nodeSensors.getGroupName().equals(request.getIdpGroupName())) {
            return null;
        }

        // The rule name picks the first matching sensor on the chosen side.
        final Sensor[] sensors = (request.isRequest()) ? nodeSensors.getRequestSensors() : nodeSensors.getResponseSensors();

        for (final Sensor s : sensors) {
            if (s.getRuleName().equals(request.getIdpRuleName())) {
                return s;
            }
        }

        return null;
    }

    // Builds one key per blocked or throttled user or IP, per sensor, per side, per node; each key
    // can be passed back to countHits, getSensorDetail, getLastEventTime or resetSensors.
    public synchronized IdpAccessRestriction[] listSensors() {
        final List<IdpAccessRestriction> list = new ArrayList<>();

        for (Integer id : nodeSensorGroups.keySet()) {
            final CriterionSensors nodeSensors = nodeSensorGroups.get(id);

            list.addAll(Arrays.asList(buildSensorKeys(id, nodeSensors, true, nodeSensors.getRequestSensors())));
            list.addAll(Arrays.asList(buildSensorKeys(id, nodeSensors, false, nodeSensors.getResponseSensors())));
        }

        return list.toArray(new IdpAccessRestriction[0]);
    }

    // Static synchronized, so it locks the class object rather than the manager instance.
    private static synchronized IdpAccessRestriction[] buildSensorKeys(final Integer id, final CriterionSensors nodeSensors, final boolean request, final Sensor[] sensors) {
        final List<IdpAccessRestriction> list = new ArrayList<>();

        for (Sensor s : sensors) {
            // For each sensor, user restrictions are listed before IP ones and blocks before
            // throttles.
            list.addAll(Arrays.asList(buildKeys(id, nodeSensors, request, s, IdpAction.Restriction.BLOCK, EnumSet.of(Sensor.TriggerSource.USER), s.getBlockedUsers())));
            list.addAll(Arrays.asList(buildKeys(id, nodeSensors, request, s, IdpAction.Restriction.THROTTLE, EnumSet.of(Sensor.TriggerSource.USER), s.getThrottledUsers())));

            list.addAll(Arrays.asList(buildKeys(id, nodeSensors, request, s, IdpAction.Restriction.BLOCK, EnumSet.of(Sensor.TriggerSource.IP), s.getBlockedIps())));
            list.addAll(Arrays.asList(buildKeys(id, nodeSensors, request, s, IdpAction.Restriction.THROTTLE, EnumSet.of(Sensor.TriggerSource.IP), s.getThrottledIps())));
        }

        return list.toArray(new IdpAccessRestriction[0]);
    }

    private static synchronized IdpAccessRestriction[] buildKeys(final Integer id, final CriterionSensors nodeSensors, final boolean request, final Sensor sensor, final IdpAction.Restriction restriction, final EnumSet<Sensor.TriggerSource> triggerSources,
        final String[] keys) {
        final List<IdpAccessRestriction> list = new ArrayList<>();

        for (String key : keys) {
            list.add(buildKey(id, nodeSensors, request, sensor, restriction, triggerSources, key));
        }

        return list.toArray(new IdpAccessRestriction[0]);
    }

    // Copies the node, group, side, rule, restriction, source type and source into a new request
    // object, matching the fields findSensor reads.
    private static IdpAccessRestriction buildKey(final Integer id, final CriterionSensors nodeSensors, final boolean request, final Sensor sensor, final IdpAction.Restriction restriction, final EnumSet<Sensor.TriggerSource> triggerSources, final String key) {
        final IdpAccessRestriction result = new IdpAccessRestriction();
        result.setNodeId(id);
        result.setIdpGroupName(nodeSensors.getGroupName());
        result.setRequest(request);
        result.setIdpRuleName(sensor.getRuleName());
        result.setAccessRestriction(restriction);
        result.setSourceType(triggerSources);
        result.setSource(key);

        return result;
    }

    // Drops all runtime state, including node sensors with their backup tasks, pending alerts and
    // group limit indexes; stored objects are not touched here.
    @Override
    protected synchronized void onReset() {
        clearNodeSensors();
        alertInfos.clear();

        requestRuleValues.clear();
        responseRuleValues.clear();
    }

    // One configuration parameter per managed type; the LinkedHashSet keeps schedule, action,
    // rule, group, config order.
    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        final Set<ConfigurationParameter<?>> result = new LinkedHashSet<>();

        result.add(new ConfigurationParameter<>(IdpSchedule.class, new IdpScheduleAdapter()));
        result.add(new ConfigurationParameter<>(IdpAction.class, new IdpActionStore()));
        result.add(new ConfigurationParameter<>(IdpRule.class, new IdpRuleStore()));
        result.add(new ConfigurationParameter<>(IdpGroup.class, new IdpGroupStore()));
        result.add(new ConfigurationParameter<>(IdpConfig.class, new IdpConfigStore()));

        return result;
    }

    // Both source and user events feed the MAX_USER_LOGIN_FAILURES criterion; a source event
    // records 0 and a user event records 1, with an empty key.
    public final void recordSourceEvent(final String message, final ProcessState state)
        throws ConstraintException, LowMemoryException {
        recordEvent(0, message, state);
    }

    public final void recordUserEvent(final String message, final ProcessState state) throws ConstraintException, LowMemoryException {
        recordEvent(1, message, state);
    }

    // The constraint set carries the message and sets the second flag that applyRequestSensors
    // also sets for that same criterion.
    private final void recordEvent(final long value, final String message, final ProcessState state)
        throws ConstraintException, LowMemoryException {
        final Integer id = IdpCriterion.MAX_USER_LOGIN_FAILURES.getId();
        final ConstraintSet constraints = new ConstraintSet(false, true, message);

        applyCriterion(id, buildCriterionState(id, value, "", constraints, state), constraints, state);
    }

    // Updates or creates the state's handler for the criterion with this value, then fans it out
    // through dispatchCriterion with an all-false constraint set.
    public void recordCriterionValue(final Integer id, final long value, final String message, final ProcessState state) throws ConstraintException, LowMemoryException {
        final ConstraintSet constraints = new ConstraintSet(false, false, null);

        applyCriterion(id, buildCriterionState(id, value, message, constraints, state), constraints, state);
    }

    private final void applyCriterion(final Integer id, final ExternalHandler handler, final ConstraintSet constraints, final ProcessState state) throws ConstraintException, LowMemoryException {
        dispatchCriterion(id, state.getRequestId(), handler, state, constraints);
    }

    // A null key records nothing. An existing handler for the criterion keeps its stored value and
    // only gets the new key, while a new handler takes both key and value.
    public void recordNamedValue(final Integer id, final String key, final String value, final ProcessState state) throws ConstraintException, LowMemoryException {

        if (key == null) {
            return;
        }

        final ExternalHandler handler;
        ExternalHandler pastHandler = state.getHandler(id);

        if (pastHandler == null) {
            handler = new ExternalHandler(key, value, id);
        } else {
            pastHandler.setStringKey(key);
            handler = pastHandler;
        }

        // The request id serves as the project node id in dispatchCriterion, which returns at once
        // when it is null.
        final Integer projectId = state.getRequestId();

        state.putHandler(handler);
        dispatchCriterion(id, projectId, handler, state, new ConstraintSet(false, false, null));
    }

    // Applies the triggered handlers to the operation node only; does nothing when the state has
    // no operation node.
    public void evaluateOperation(final ProcessState state) throws ProcessException, ConstraintException, LowMemoryException {
        final Node operation = state.getOperationNode();

        if (operation == null) {
            return;
        }

        applyRequestSensors(state, operation.getId(), IdpRequest.IdpType.OPERATION, false);
    }

    // Walks the state's triggered handlers. Rate criteria are skipped unless the config counts
    // local errors or the state is not processing a request. In agent mode rate handlers are not
    // dispatched locally: the engine is queried once per call and its answer is dispatched for the
    // byte and document count criteria.
    private void applyRequestSensors(final ProcessState state, final Integer nodeId, final IdpRequest.IdpType type, final boolean trustSession)
        throws ProcessException, ConstraintException, LowMemoryException {
        final IdpConfig config = getIdpConfig(DEFAULT_CONFIG_REFERENCE_NAME);
        final IdpConfig.OperationMode operationMode = config.getOperationMode();
        final boolean agentMode = IdpConfig.OperationMode.AGENT == operationMode;
        final boolean checkLocalErrors = config.isQuotaIncludesLocalErrors() || state.getProcessAs() != ProcessState.ProcessAs.REQUEST;
        boolean queried = false;

        for (final ExternalHandler handler : state.getHandlers()) {
            if (!handler.isTriggered()) {
                continue;
            }

            final Integer criterionId = handler.getId();
            final IdpCriterion criterion =  IdpCriterion.getById(criterionId);
            final boolean isRate = criterion.getType() == IdpCriterionType.MAX_RATE;

            if (!isRate || checkLocalErrors) {
                if (agentMode && isRate) {
                    if (!queried) {
                        queried = true;

                        long byteCount = 0;
                        // The byte count sent to the engine is the triggered MAX_BYTE_COUNT
                        // handler's value, or 0 when that handler is absent or untriggered.
                        final ExternalHandler byteCountHandler = state.getHandler(IdpCriterion.MAX_BYTE_COUNT.getId());
                        if (byteCountHandler != null && byteCountHandler.isTriggered()) {
                            byteCount = byteCountHandler.getLongValue();
                        }

                        // A null answer from the engine means nothing is dispatched for this call.
                        final IdpResponses responses = IdpEngine.queryIdpSafely(byteCount, state, type, config);

                        if (responses != null) {
                            dispatchRequest(type, IdpCriterion.MAX_BYTE_COUNT.getId(), state, responses);
                            dispatchRequest(type, IdpCriterion.MAX_DOCUMENT_COUNT.getId(), state, responses);
                        }
                    }

                    continue;
                }

                // Non-rate criteria, and rate criteria outside agent mode, go to the local
                // sensors; the handler's detail becomes the constraint message.
                dispatchCriterion(criterionId, nodeId, handler, state, new ConstraintSet(trustSession, criterion == IdpCriterion.MAX_USER_LOGIN_FAILURES, handler.getDetail()));
            }
        }
    }

    // Same as evaluateOperation but starting from the request id, and with the session-trust flag
    // set in each constraint set.
    public void evaluateUser(final ProcessState state) throws ProcessException, ConstraintException, LowMemoryException {
        applyRequestSensors(state, state.getRequestId(), IdpRequest.IdpType.USER, true);
    }

    // Picks the sensor nodes from the node type: an operation node feeds only itself, while any
    // listed project type feeds the system pseudo node, then the project, then the state's
    // operation node if there is one. Unknown types are only logged at fine level.
    private void dispatchCriterion(final Integer id, final Integer projectId, final ExternalHandler handler, final ProcessState state, final ConstraintSet constraints)
        throws ConstraintException, LowMemoryException {

        if (projectId == null) {
            return;
        }

        final NodeType nodeType = NamespaceManager.getInstance().getNodeType(projectId);

        if (nodeType != null) {
            switch (nodeType) {
                case FS_OPERATION_NODE:
                    applySensors(id, projectId, handler, state, constraints);

                    break;
                case FS_PROJECT_NODE:
                case JSON_PROJECT_NODE:
                case REST_PROJECT_NODE:
                case HTML_PROJECT_NODE:
                case FS_STS_PROJECT_NODE:
                case FS_WSDL_PROJECT_NODE:
                case FS_WEB_SERVICE_PROJECT_NODE:
                case FS_AGGREGATE_WSDL_NODE:
                case OAUTH_PROJECT_NODE:
                case OPENAPI_PROJECT_NODE:
                    applySensors(id, SYSTEM_NODE_ID, handler, state, constraints);
                    applySensors(id, projectId, handler, state, constraints);

                    final Node operation = state.getOperationNode();

                    if (operation != null) {
                        applySensors(id, operation.getId(), handler, state, constraints);
                    }

                    break;
                default:
                    if (systemLog.isFineEnabled()) {
                        systemLog.debug("Node is of unrecognized type: " + nodeType);
                    }

                    break;
            }
        }
    }

    // Firing states are reset before each event so getFiringStates reports only what this event
    // caused; string handlers and long handlers go to different sensor entry points.
    private void applySensors(final Integer id, final Integer nodeId, final ExternalHandler handler, final ProcessState state, final ConstraintSet constraints)
        throws ConstraintException, LowMemoryException {
        final List<Sensor> sensors = getSensors(nodeId, id, state.isRequestOrNone());

        if (sensors == null) {
            return;
        }

        for (final Sensor sensor : sensors) {
            sensor.resetFiringStates();

            final String key = handler.getStringKey();

            if (handler.isStringValue()) {
                sensor.handleEvent(handler.getStringValue(), key, state, constraints);
            } else {
                sensor.handleEventById(handler.getLongValue(), key, state, constraints);
            }
        }
    }

    // Unions the firing states of every sensor on the node and side for the criterion, and adds
    // CLASH when more than one sensor matched; for example two matching sensors give their
    // combined states plus CLASH. Node sensors are created if missing.
    public EnumSet<Sensor.FiringState> getFiringStates(final Integer nodeId, final Integer id, final boolean request) {
        final EnumSet<Sensor.FiringState> results = EnumSet.noneOf(Sensor.FiringState.class);
        int count = 0;
        final CriterionSensors nodeSensors = getOrCreateNodeSensors(nodeId);

        if (nodeSensors == null) {
            return results;
        }

        for (final Sensor sensor : nodeSensors.getSensors(request, id)) {
            results.addAll(sensor.getFiringStates());
            count++;
        }

        if (count > 1) {
            results.add(Sensor.FiringState.CLASH);
        }

        return results;
    }

    // Also cancels every sensor backup task, so no backup runs for sensors no longer held here.
    public synchronized void clearNodeSensors() {
        nodeSensorGroups.clear();
        SensorBackupManager.getInstance().cancelAll();
    }

    // The backup task is cancelled before the sensors are dropped, and state files are deleted
    // outside the monitor so the file work does not block other callers.
    public void removeNode(final Integer nodeId) {
        final SensorBackupManager backupManager = SensorBackupManager.getInstance();
        CriterionSensors nodeSensors;

        backupManager.cancelTask(nodeId);
        synchronized (this) {
            nodeSensors = nodeSensorGroups.remove(nodeId);
        }

        if (nodeSensors != null) {
            resetSensorsFor(nodeSensors.getRequestSensors(), backupManager);
            resetSensorsFor(nodeSensors.getResponseSensors(), backupManager);
        }
    }

    private void resetSensorsFor(Sensor[] sensors, SensorBackupManager backupManager) {
        for (final Sensor sensor : sensors) {
            sensor.deleteStateFiles(backupManager.getSensorDir(sensor));
        }
    }

    // One request size feeds both the minimum document size and the maximum payload size criteria.
    public void recordRequestSize(final long bytes, final ProcessState state) throws ConstraintException, LowMemoryException {
        recordCriterionValue(IdpCriterion.MIN_DOCUMENT_SIZE.getId(), bytes, "", state);
        recordCriterionValue(IdpCriterion.MAX_PAYLOAD_SIZE.getId(), bytes, "", state);
    }

    // In agent mode the byte count and a document count of 1 are stored on the state's handlers
    // and the engine's answer is dispatched; nothing happens without a request id. Otherwise both
    // values go to the local sensors, so each call counts as one document.
    public void recordProjectSize(final long bytes, final ProcessState state)
        throws ProcessException, ConstraintException, LowMemoryException {
        final IdpConfig config = getIdpConfig(DEFAULT_CONFIG_REFERENCE_NAME);
        final IdpConfig.OperationMode operationMode = config.getOperationMode();
        final String message = "";

        if (IdpConfig.OperationMode.AGENT == operationMode) {

            if (state.getRequestId() != null) {
                final IdpRequest.IdpType type = IdpRequest.IdpType.PROJECT;
                final IdpResponses responses = IdpEngine.queryIdpSafely(bytes, state, type, config);

                if (responses != null) {
                    final ConstraintSet constraints = new ConstraintSet(false, false, null);

                    buildCriterionState(IdpCriterion.MAX_BYTE_COUNT.getId(), bytes, message, constraints, state);
                    dispatchRequest(type, IdpCriterion.MAX_BYTE_COUNT.getId(), state, responses);
                    buildCriterionState(IdpCriterion.MAX_DOCUMENT_COUNT.getId(), 1, message, constraints, state);
                    dispatchRequest(type, IdpCriterion.MAX_DOCUMENT_COUNT.getId(), state, responses);
                }
            }
        } else {
            recordCriterionValue(IdpCriterion.MAX_BYTE_COUNT.getId(), bytes, message, state);
            recordCriterionValue(IdpCriterion.MAX_DOCUMENT_COUNT.getId(), 1, message, state);
        }
    }

    // Creates the node's sensors if needed; false when the id is null.
    public boolean isCriterionTriggered(final Integer nodeId, final boolean request, final Integer criterionId) {
        final CriterionSensors nodeSensors = getOrCreateNodeSensors(nodeId);

        return (nodeSensors != null && nodeSensors.isTriggered(request, criterionId));
    }

    // Blocked when the criterion fired at system, project or operation level, checked in that
    // order and stopping at the first hit.
    public boolean isBlocked(final ProcessState state, final Integer criterionId) {
        final Integer id = state.getRequestId();
        final boolean request = state.isRequestOrNone();
        final Node operation = state.getOperationNode();

        return (isCriterionTriggered(SYSTEM_NODE_ID, request, criterionId) || isCriterionTriggered(id, request, criterionId) || (operation != null && isCriterionTriggered(operation.getId(), request, criterionId)));
    }

    // Both maxima come from IdpDefaults scanning this manager's sensor values for the criterion.
    public long getMaxPayloadSize() {
        return IdpDefaults.getMaxSensorValue(this, IdpCriterion.MAX_PAYLOAD_SIZE);
    }

    public long getMaxXmlSize() {
        return IdpDefaults.getMaxSensorValue(this, IdpCriterion.MAX_XML_SIZE);
    }

    // Resolves the node's group: the SYSTEM default for the pseudo node, otherwise the group
    // NamespaceManager assigns, or failing that the default for the node type. Sensors are rebuilt
    // when absent or when the resolved group differs from theirs, and the map is only locked
    // around the get and put.
    CriterionSensors getOrCreateNodeSensors(final Integer id) {
        if (id == null) {
            return null;
        }

        CriterionSensors nodeSensors;
        String groupName = null;

        synchronized (this) {
            nodeSensors = nodeSensorGroups.get(id);
        }

        if (SYSTEM_NODE_ID.equals(id)) {
            groupName = IdpGroupType.SYSTEM.getDefaultGroupName();
        } else {
            final NamespaceManager namespace = NamespaceManager.getInstance();
            groupName = namespace.getIdpGroup(id);

            if (groupName == null) {
                final NodeType nodeType = namespace.getNodeType(id);

                if (nodeType != null) {
                    groupName = IdpDefaults.getGroupNameForNodeType(nodeType);
                }
            }
        }

        if (nodeSensors == null || (groupName != null && !groupName.equals(nodeSensors.getGroupName()))) {
            nodeSensors = new CriterionSensors(id, getIdpGroup(groupName), true);

            synchronized (this) {
                nodeSensorGroups.put(id, nodeSensors);
            }
        }

        return nodeSensors;
    }

    // Adds the event to the action's pending batch and emails the formatted batch at most once per
    // alertWait seconds. Example: with a wait of 60 and a last send at time t, an event at t+30s
    // is only queued, and one at t+60s sends everything queued.
    protected void sendAlert(final Sensor sensor, final String message, final ProcessState state) {
        final IdpAction action = getIdpAction(getIdpRule(sensor.getRuleName()).getIdpAction());
        String formattedAlert = null;
        final String actionId = action.getReferenceName();
        AlertInfo info;

        synchronized (alertInfos) {
            info = alertInfos.get(actionId);

            if (info == null) {
                info = new AlertInfo();
                alertInfos.put(actionId, info);
            }

            final AlertEntry entry = getAlertEntry(sensor, info, state.getProjectNode().getDisplayName());
            entry.record(message, state.getClientHost(), state.getUsername());

            final long currentTime = System.currentTimeMillis();

            // Sending clears both the batch and the shared recipient names, so the next window
            // starts empty.
            if (currentTime >= info.getLastLogTime() + TimeUnit.SECONDS.toMillis(action.getAlertWait())) {
                info.setLastLogTime(currentTime);
                formattedAlert = formatAlerts(info);
                pendingAlertRecipients.clear();
                info.clear();
            }
        }

        if (formattedAlert != null) {
            final String userPolicy = action.getUserPolicy();

            // The email is sent outside the lock, and only when the action uses alerts and its
            // user policy exists.
            if (action.isUseAlert()) {
                final UserPolicy policy = AccessManager.getInstance().getUserPolicy(userPolicy);

                if (policy != null) {
                    final EmailAlert alert = new EmailAlert(policy.getEmail(), ALERT_SUBJECT, formattedAlert, Collections.emptyList());

                    AlertDispatcher.getInstance().send(alert);
                }
            }
        }
    }

    // Same batching as sendAlert but timed by snmpTrapWait and lastSnmpTrapTime; the trap carries
    // no text, and the formatted batch goes to the violation log instead.
    protected void sendSnmpTrap(final Sensor sensor, final String message, final ProcessState state) {
        final IdpAction action = getIdpAction(getIdpRule(sensor.getRuleName()).getIdpAction());
        String formattedAlert = null;
        AlertInfo info;

        synchronized (alertInfos) {
            info = alertInfos.get(action.getReferenceName());

            if (info == null) {
                info = new AlertInfo();
                alertInfos.put(action.getReferenceName(), info);
            }

            final AlertEntry entry = getAlertEntry(sensor, info, state.getProjectNode().getDisplayName());
            entry.record(message, state.getClientHost(), state.getUsername());

            final long currentTime = System.currentTimeMillis();

            if (currentTime >= info.getLastSnmpTrapTime() + TimeUnit.SECONDS.toMillis(action.getSnmpTrapWait())) {
                info.setLastSnmpTrapTime(currentTime);
                formattedAlert = formatAlerts(info);
                pendingAlertRecipients.clear();
                info.clear();
            }
        }

        if (formattedAlert != null) {
            SnmpAgent.getInstance().sendEnterpriseSpecificTrap();

            if (violationLog == null) {
                violationLog = new LinkedList<>();
            }

            if (violationLog.size() > MAX_VIOLATION_LOG_SIZE) {
                violationLog.removeLast();
            }

            violationLog.addFirst(formattedAlert);
        }
    }

    // Adds the display name to the shared recipient set and puts a new entry under the rule's
    // name, replacing any earlier entry for that rule in the batch.
    private AlertEntry getAlertEntry(final Sensor sensor, final AlertInfo info, final String displayName) {
        pendingAlertRecipients.add(displayName);
        final AlertEntry entry = new AlertEntry(sensor, pendingAlertRecipients);
        info.put(sensor.getRuleName(), entry);

        return entry;
    }

    // Shifts every sensor's last log time on both sides by timeBase, or zeroes it when the flag is
    // false; see shiftTime.
    synchronized void shiftCountWindows(final long timeBase, final boolean dayLightSavingsTimesZone) {
        for (final CriterionSensors nodeSensors : nodeSensorGroups.values()) {
            shiftWindows(nodeSensors.getRequestSensors(), timeBase, dayLightSavingsTimesZone);
            shiftWindows(nodeSensors.getResponseSensors(), timeBase, dayLightSavingsTimesZone);
        }
    }

    // Same as shiftCountWindows but for the sensors' last trap times.
    synchronized void shiftTimeWindows(final long timeBase, final boolean dayLightSavingsTimesZone) {
        for (final CriterionSensors nodeSensors : nodeSensorGroups.values()) {
            shiftTimestamps(nodeSensors.getRequestSensors(), timeBase, dayLightSavingsTimesZone);
            shiftTimestamps(nodeSensors.getResponseSensors(), timeBase, dayLightSavingsTimesZone);
        }
    }

    private static synchronized void shiftWindows(final Sensor[] sensors, final long timeBase, final boolean dayLightSavingsTimesZone) {
        Arrays.stream(sensors).forEach(s -> shiftTime(s::getLastLogTime, s::setLastLogTime, dayLightSavingsTimesZone, timeBase));
    }

    private static synchronized void shiftTimestamps(final Sensor[] sensors, final long timeBase, final boolean dayLightSavingsTimesZone) {
        Arrays.stream(sensors).forEach(s -> shiftTime(s::getLastSnmpTrapTime, s::setLastSnmpTrapTime, dayLightSavingsTimesZone, timeBase));
    }

    // Reuses an existing group of the same type whose request and response rule arrays are equal
    // element by element and in order. Otherwise the passed group is renamed, marked not system
    // default, stripped of access records, typed and added, so the argument itself is changed.
    // Store failures become IllegalStateException.
    public IdpGroup findOrCreateGroup(final IdpGroupType groupType, final IdpGroup physicalGroup) {
        for (final IdpGroup logicalGroup : getIdpGroups()) {
            if (logicalGroup.getType() == groupType && Arrays.equals(physicalGroup.getRequestIdpRules(), logicalGroup.getRequestIdpRules()) && Arrays.equals(physicalGroup.getResponseIdpRules(), logicalGroup.getResponseIdpRules())) {
                return logicalGroup;
            }
        }

        try {
            final String name = generateReferenceName(physicalGroup.getDisplayName() + "_" + groupType.name());
            final String newName = ManagedObjectSupport.generateNameFrom(IdpGroup.class, name);
            physicalGroup.setReferenceName(newName);
            physicalGroup.setDisplayName(newName);
            physicalGroup.setSystemDefault(false);
            physicalGroup.setAccessRecords(null);
            physicalGroup.setIdpGroupType(groupType.getId());
            addIdpGroup(physicalGroup);

            return getIdpGroup(physicalGroup.getReferenceName());
        } catch (ManagerException | ValidationException e) {
            throw new IllegalStateException(e);
        }
    }

    // Replaces spaces with underscores, but returns null when a group already exists whose
    // reference name is the unconverted display name.
    public String generateReferenceName(String displayName) {
        String retVal = StringUtils.spacesToUnderscores(displayName);

        if (getIdpGroup(displayName) != null) {
            retVal = null;
        }

        return retVal;
    }

    // Returns the smallest indexed aborting limit for the criterion across the SYSTEM group, the
    // project's group and, only for deferred states, the operation's group. Example: limit 10 MB,
    // system 8 MB and project 5 MB give 5 MB. The limit argument is returned only when none of
    // those groups sets a value; it is not compared with the result.
    public long getEffectiveLimit(final ProcessState state, final IdpCriterion criterion, final long limit) {
        final FSProjectNode projectNode = state.getProjectNode();
        long value = Long.MAX_VALUE;

        if (projectNode == null) {
            return limit;
        }

        final Map<String, Map<Integer, Long>> ruleValues = (state.isRequestOrNone()) ? requestRuleValues : responseRuleValues;
        final String projectName = projectNode.getIdpGroup();
        final FSOperationNode operation = state.getOperationNode();
        final Map<Integer, Long> systemMap, projectMap, operationMap;

        synchronized (ruleValues) {
            systemMap = ruleValues.get(IdpGroupType.SYSTEM.getDefaultGroupName());
            projectMap = ruleValues.get(projectName);
            // Only deferred states look up the operation's group; otherwise the operation map
            // stays null and minLimit ignores it.
            operationMap = (state.isDeferred()) ? ruleValues.get(operation.getIdpGroup()) : null;
        }

        final int id = criterion.getId();

        value = minLimit(value, systemMap, id);
        value = minLimit(value, projectMap, id);
        value = minLimit(value, operationMap, id);

        if (value == Long.MAX_VALUE) {
            return limit;
        }

        return value;
    }

    // Returns the smaller of maxValue and the map's entry for the criterion; a null map or a
    // missing entry leaves maxValue unchanged.
    public long minLimit(final long maxValue, final Map<Integer, Long> limits, final int criterion) {
        long result = maxValue;

        if (limits != null) {
            synchronized (limits) {
                if (limits.containsKey(criterion)) {
                    result = Math.min(maxValue, limits.get(criterion));
                } else {
                    return result;
                }
            }
        }

        return result;
    }

    // Joins the entries' string forms in the map's iteration order, with no separator.
    private static String formatAlerts(final AlertInfo info) {
        final Iterator<AlertEntry> iterator = info.values().iterator();
        final StringBuilder builder = new StringBuilder();

        while (iterator.hasNext()) {
            builder.append(iterator.next());
        }

        return builder.toString();
    }

    // Shifts or zeroes every action's last email time with the same rule shiftTime applies to
    // sensors.
    void shiftLogTimes(final long timeBase, final boolean dayLightSavingsTimesZone) {
        synchronized (alertInfos) {
            alertInfos.values().forEach(i -> shiftTime(i::getLastLogTime, i::setLastLogTime, dayLightSavingsTimesZone, timeBase));
        }
    }

    void shiftSnmpTrapTimes(final long timeBase, final boolean dayLightSavingsTimesZone) {
        synchronized (alertInfos) {
            alertInfos.values().forEach(i -> shiftTime(i::getLastSnmpTrapTime, i::setLastSnmpTrapTime, dayLightSavingsTimesZone, timeBase));
        }
    }

    // Only positive times change. With the flag set, timeBase is added, so 5000 with a timeBase of
    // 3600000 becomes 3605000; without it the time becomes 0, which reopens the wait window at
    // once. A time of 0 stays 0.
    private static void shiftTime(LongSupplier getter, LongConsumer setter, boolean dayLightSavingsTimesZone, long timeBase) {
        final long startTime = getter.getAsLong();

        if (startTime > 0) {
            setter.accept(dayLightSavingsTimesZone ? startTime + timeBase : 0);
        }
    }

    // Lists the batches newest first, each followed by a dashed separator line.
    public String getViolationLog() {
        if (violationLog == null) {
            return ResourceBundleWrapper.LOGGING.getString("IDP_NO_VIOLATIONS");
        }

        final StringBuilder builder = new StringBuilder();

        for (String entry : violationLog) {
            builder.append(entry);
            builder.append("----------------------------------------------");
        }

        return builder.toString();
    }

    // The active flag selects request-side sensors when true and response-side ones when false;
    // null when the node id is null.
    private List<Sensor> getSensors(final Integer nodeId, final Integer id, final boolean active) {

        if (systemLog.isFinestEnabled()) {
            systemLog.finest("Retrieving " + ((active) ? "request" : "response") + "SensorGroup for nodeId:" + nodeId);
        }

        final CriterionSensors nodeSensors = getOrCreateNodeSensors(nodeId);

        if (nodeSensors == null) {
            return null;
        }

        return nodeSensors.getSensors(active, id);
    }

    // Sends the engine's answers down the same hierarchy as dispatchCriterion: OPERATION feeds
    // only the operation, while PROJECT and USER feed system, project and operation. Session trust
    // is set only for USER answers.
    private void dispatchRequest(final IdpRequest.IdpType type, final Integer id, final ProcessState state, final IdpResponses responses) throws LowMemoryException, ConstraintException {
        final Integer projectId = state.getRequestId();
        final ConstraintSet constraints = new ConstraintSet(type == IdpRequest.IdpType.USER, false, null);
        final Node operation = state.getOperationNode();
        Integer operationId = null;

        if (projectId == null) {
            return;
        }

        if (operation != null) {
            operationId = operation.getId();
        }

        switch (type) {
            case OPERATION:
                applyResponseCriteria(id, operationId, IdpRequest.IdpType.OPERATION, constraints, responses, state);

                break;
            case PROJECT:
            case USER:
                applyResponseCriteria(id, SYSTEM_NODE_ID, IdpRequest.IdpType.SYSTEM, constraints, responses, state);
                applyResponseCriteria(id, projectId, IdpRequest.IdpType.PROJECT, constraints, responses, state);

                if (operationId != null) {
                    applyResponseCriteria(id, operationId, IdpRequest.IdpType.OPERATION, constraints, responses, state);
                }

                break;
            default:
                if (systemLog.isFineEnabled()) {
                    systemLog.debug("IDP request is of unrecognized type: " + type);
                }

                break;
        }
    }

    // Only answers of the given level whose criterion id equals id are used, and each goes to the
    // sensors whose message equals the answer's name, the name applyRequestToSensors set.
    private void applyResponseCriteria(final Integer id, final Integer nodeId, final IdpRequest.IdpType type, final ConstraintSet constraints, final IdpResponses responses, final ProcessState state)
        throws LowMemoryException, ConstraintException {
        final List<IdpResponseCriteria> list = responses.getByType(type);

        if (list == null) {
            return;
        }

        final boolean active = state.isRequestOrNone();
        Integer otherId;

        for (final IdpResponseCriteria criteria : list) {
            otherId = criteria.getCriterionId();

            // intValue comparison avoids comparing Integer references, which could differ for
            // equal values.
            if (id.intValue() == otherId.intValue()) {
                final List<Sensor> sensors = getSensors(nodeId, id, active);

                if (sensors == null) {
                    continue;
                }

                final String name = criteria.getName();

                for (final Sensor sensor : sensors) {
                    if (sensor.getMessage().equals(name)) {
                        sensor.handleEventWithContext(criteria, "", state, constraints);
                    }
                }
            }
        }
    }

    // Fails with ProcessException when the request names no known project, or names an object that
    // did not resolve to an operation; otherwise it fills the responses down the same system,
    // project and operation hierarchy as dispatchRequest.
    void evaluateRequest(final IdpRequest request, final long maxValue, final Integer id, final IdpResponses responses)
        throws ProcessException {
        final IdpRequest.IdpType type = request.getType();
        Integer operationId = null;
        final Integer projectId = request.getNodeId();

        if (projectId == null) {
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("IDPM_NO_MATCHING_PROJECT", new Object[]{NodeTypes.getProjectNodeName(request.getNodeType()), request.getNamespace()}));
        }

        if (request.hasObjectName()) {
            operationId = request.getObjectId();

            if (operationId == null) {
                throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("IDPM_NO_MATCHING_OPERATION", new Object[]{NodeTypes.getProjectNodeName(request.getNodeType()), request.getNamespace(), request.getObjectName()}));
            }
        }

        switch (type) {
            case OPERATION:
                applyRequestToSensors(request, operationId, id, maxValue, IdpRequest.IdpType.OPERATION, responses);

                break;
            case PROJECT:
            case USER:
                applyRequestToSensors(request, SYSTEM_NODE_ID, id, maxValue, IdpRequest.IdpType.SYSTEM, responses);
                applyRequestToSensors(request, projectId, id, maxValue, IdpRequest.IdpType.PROJECT, responses);

                if (operationId != null) {
                    applyRequestToSensors(request, operationId, id, maxValue, IdpRequest.IdpType.OPERATION, responses);
                }

                break;
            default:
                if (systemLog.isFineEnabled()) {
                    systemLog.debug("IDP request is of unrecognized type: " + type);
                }

                break;
        }
    }

    // Each sensor adds exactly one IdpResponseCriteria, tagged with the hierarchy level, the
    // criterion id and the sensor message. applyResponseCriteria later matches responses on the
    // criterion id and that message. A LowMemoryException does not drop the entry. It is replaced
    // by an empty criteria marked as low-memory, so the other side still gets an answer from every
    // sensor.
    private void applyRequestToSensors(final IdpRequest request, final Integer nodeId, final Integer id, final long maxValue, final IdpRequest.IdpType type, final IdpResponses responses) {
        final List<Sensor> sensors = getSensors(nodeId, id, request.isActive());

        if (sensors == null) {
            return;
        }

        IdpResponseCriteria responseCriteria;

        for (Sensor sensor : sensors) {
            try {
                responseCriteria = sensor.createContext(request, maxValue);
            } catch (LowMemoryException ignored) {
                responseCriteria = new IdpResponseCriteria();
                responseCriteria.enableLowMemory();
            }

            responseCriteria.setType(type);
            responseCriteria.setCriterionId(id);
            responseCriteria.setName(sensor.getMessage());
            responses.add(responseCriteria);
        }
    }

    // Keeps one handler per criterion id in the state: an existing handler is updated in place
    // with the new value, key and constrained flag, and otherwise a new one is created and stored.
    private static ExternalHandler buildCriterionState(final Integer id, final long value, final String key, final ConstraintSet constraints, final ProcessState state) {
        final ExternalHandler handler;
        ExternalHandler pastHandler = state.getHandler(id);

        if (pastHandler == null) {
            handler = new ExternalHandler(value, key, id);
        } else {
            handler = pastHandler;
            handler.setLongValue(value);
            handler.setStringKey(key);
        }

        handler.setConstrained(constraints.getValue());
        state.putHandler(handler);

        return handler;
    }

    // Registers a listener for finished configuration imports before the base class advances the
    // stage.
    @Override
    public synchronized Stage advance() throws Exception {
        ConfigurationManager.getInstance().addFinishListener(new IdpConfigImportListener(this));

        return super.advance();
    }

    // Allows one minute more than the base timeout.
    @Override
    public long getTimeout() {
        return TimeUnit.MINUTES.toMillis(1L) + super.getTimeout();
    }

    // Waits for the sensor backup interval before the base execution runs.
    @Override
    public synchronized void execute() throws Exception {
        SensorBackupManager.getInstance().waitForInterval();
        super.execute();

    }

}
