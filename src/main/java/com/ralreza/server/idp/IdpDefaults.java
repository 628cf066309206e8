package com.ralreza.server.idp;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gateway.VirtualDirectory;
import com.ralreza.server.gateway.VirtualDirectoryImpl;
import com.ralreza.server.idp.IdpAction.Restriction;
import com.ralreza.server.idp.IdpConfig.OperationMode;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class is used for creating default IDP entities and enforcing data
 * integrity constraints between IDP and its data.
 */
public final class IdpDefaults {

    private static final TypedLogger LOGGER =
        LoggingManager.getInstance().getSystemLogger();

    // hidden constructor
    private IdpDefaults() {
    }

    /**
     * Create a new default "Anytime" schedule entity.
     *
     * @return the entity
     */
    static IdpSchedule newAnytimeSchedule() {
        IdpSchedule entity = new IdpSchedule();
        try {
            entity.setReferenceName("Anytime");
            entity.setDisplayName(ResourceBundleWrapper.LOGGING.getString("IDPM_SCHEDULE_ANYTIME_DISPLAY_NAME"));
            entity.setSystemDefault(true);
            entity.setToAnytime();
            return entity;
        } catch (ValidationException e) {
            // The values set here are fixed literals, so a ValidationException means the defaults
            // no longer satisfy entity validation. Only the message is carried over, and the
            // original exception is not kept as the cause.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Create a new default "Abort" action entity.
     *
     * @return the entity
     */
    public static IdpAction newAbortAction() {
        IdpAction entity = new IdpAction();
        try {
            entity.setReferenceName("AbortAction");
            entity.setDisplayName(ResourceBundleWrapper.LOGGING.getString("IDPM_ACTION_ABORT_DISPLAY_NAME"));
            entity.setSystemDefault(true);
            // validateAction requires this flag to stay true for "AbortAction".
            entity.setAbort(true);
            entity.setStealth(false);
            entity.setLogging(true);
            entity.setUseQuarantineToDatabase(false);
            entity.setUseQuarantineToRemotePolicy(false);
            // With NONE, validateAction does not check the period, so 0 is accepted.
            entity.setAccessRestrictionEnum(IdpAction.Restriction.NONE);
            entity.setAccessRestrictionPeriod(0);
            entity.setUseAlert(false);
            entity.setSnmpTrapAlert(false);
            return entity;
        } catch (ValidationException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Configure the given entity as the default "Max Document Size" rule.
     *
     * @return the entity
     */
    static IdpRule maxDocumentSizeRule(IdpRule entity) {
        configureRule(entity,
            "MaxDocumentSize", 
            ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_MAX_PAYLOAD_SIZE_DISPLAY_NAME"),
            IdpCriterion.MAX_PAYLOAD_SIZE.getId());
        // The stored size is this value combined with IdpUnits.DOCUMENT_SIZE_MULTIPLIER. The two
        // setters belong together.
        entity.setValue(25);
        entity.setMultiplier(IdpUnits.DOCUMENT_SIZE_MULTIPLIER);
        return entity;
    }

    /**
     * Configure the given entity as the default "Max Xml Size" rule.
     *
     * @return the entity
     */
    static IdpRule maxXmlSizeRule(IdpRule entity) {
        configureRule(entity,
            "MaxXmlSize", 
            ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_MAX_XML_SIZE_DISPLAY_NAME"),
            IdpCriterion.MAX_XML_SIZE.getId());
        entity.setValue(10);
        entity.setMultiplier(IdpUnits.XML_SIZE_MULTIPLIER);
        return entity;
    }

    /**
     * Configure the given entity as the default "Max Archive Recursion" rule.
     *
     * @return the entity
     */
    static IdpRule maxArchiveRecursionRule(IdpRule entity) {
        configureRule(entity,
            "MaxArchiveRecursion", 
            ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_MAX_ARCHIVE_RECURSION_DISPLAY_NAME"),
            IdpCriterion.MAX_ARCHIVE_RECURSION.getId());
        // No multiplier is set, so this value is a plain recursion depth.
        entity.setValue(5);
        return entity;
    }

    /**
     * Configure the given entity as the default "Max Zip Payload" rule.
     *
     * @return the entity
     */
    static IdpRule maxZipPayloadRule(IdpRule entity) {
        configureRule(entity,
            "MaxZipPayload", 
            ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_MAX_ZIP_PAYLOAD_DISPLAY_NAME"),
            IdpCriterion.MAX_ZIP_PAYLOAD.getId());
        entity.setValue(25);
        entity.setMultiplier(IdpUnits.DOCUMENT_SIZE_MULTIPLIER);
        return entity;
    }
    
    /**
     * Configure the given entity as the default "No HTTP Filter Match" rule.
     *
     * @return the entity
     */
    static IdpRule noHttpFilterMatchRule(IdpRule entity) {
        return configureRule(entity,
            "NoHttpFilterMatch", 
            ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_NO_HTTP_FILTER_MATCH_DISPLAY_NAME"),
            IdpCriterion.EVT_NO_HTTP_FILTER_MATCH.getId());
    }

    /**
     * Configure the given entity as the default "Process Error" rule.
     *
     * @return the entity
     */
    static IdpRule processErrorRule(IdpRule entity) {
        return configureRule(entity,
            "ProcessError", 
            ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_PROCESS_ERROR_DISPLAY_NAME"),
            IdpCriterion.EVT_PROCESS_ERROR.getId());
    }

    /**
     * Configure the given entity as the default "No DocQuery Match" rule.
     *
     * @return the entity
     */
    static IdpRule noDocQueryMatchRule(IdpRule entity) {
        return configureRule(entity,
            "NoDocQueryMatch", 
            ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_NO_DOCQUERY_MATCH_DISPLAY_NAME"),
            IdpCriterion.EVT_NO_DOCQUERY_MATCH.getId());
    }

    /**
     * Configure the given entity as the default "Virus" rule.
     *
     * @return the entity
     */
    static IdpRule virusRule(IdpRule entity) {
        return configureRule(entity,
            "Virus", 
            ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_VIRUS_DISPLAY_NAME"),
            IdpCriterion.EVT_VIRUS.getId());
    }

    /**
     * Configure the given entity as the default "No WSDL Match" rule.
     *
     * @return the entity
     */
    static IdpRule noWsdlMatchRule(IdpRule entity) {
        return configureRule(entity,
            "NoWsdlMatch", 
            ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_NO_WSDL_MATCH_DISPLAY_NAME"),
            IdpCriterion.EVT_NO_WSDL_MATCH.getId());
    }
    
    /**
     * Configure the given entity as the default "Authentication Error" rule.
     *
     * @return the entity
     */
    static IdpRule authenticationErrorRule(IdpRule entity) {
        return configureRule(entity,
            "AuthenticationError", 
            ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_AUTHENTICATION_ERROR_DISPLAY_NAME"),
            IdpCriterion.EVT_AUTHENTICATION_ERROR.getId());
    }

    /**
     * Configure the given entity as the default "Authorization Error" rule.
     *
     * @return the entity
     */
    static IdpRule authorizationErrorRule(IdpRule entity) {
        return configureRule(entity,
            "AuthorizationError", 
            ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_AUTHORIZATION_ERROR_DISPLAY_NAME"),
            IdpCriterion.EVT_AUTHORIZATION_ERROR.getId());
    }

    /**
     * Configure the given entity as the default "WAF" rule.
     *
     * @return the entity
     */
    static IdpRule wafRule(IdpRule entity) {
        return configureRule(entity,
            "WAF", 
            ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_WAF_DISPLAY_NAME"),
            IdpCriterion.EVT_WAF.getId());
    }

    /**
     * Configure the given entity as the default "No OpenApi Match" rule.
     *
     * @return the entity
     */
    static IdpRule noOpenApiMatchRule(IdpRule entity) {
        return configureRule(entity,
            "NoOpenApiMatch", 
            ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_NO_OPENAPI_MATCH_DISPLAY_NAME"),
            IdpCriterion.EVT_NO_OPENAPI_MATCH.getId());
    }

    /**
     * Configure an IdpRule with default values.
     *
     * @return the configured entity.
     */
    static IdpRule configureRule(IdpRule entity,
        String name, String displayName, Integer criterion) {

        // Every default rule is created by this method as a system default with no group or per-IP
        // and per-user enforcement. The value and multiplier are left to the caller.
        try {
            entity.setReferenceName(name);
            entity.setDisplayName(displayName);
            entity.setSystemDefault(true);
            entity.setCriterion(criterion);
            entity.setRestrictToGroupPolicy(false);
            entity.setEnforceByIp(false);
            entity.setEnforceByUser(false);
            // The action and schedule are linked by reference name, so these strings must match
            // the names set in newAbortAction and newAnytimeSchedule. validateRuleChange rejects a
            // rule whose action or schedule does not resolve. It also forbids changing either one
            // on a system default rule, so every default rule stays bound to these two entities.
            entity.setIdpAction("AbortAction");
            entity.setAbortMessage("");
            entity.setIdpSchedule("Anytime");
            return entity;
        } catch (ValidationException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Configures the given group as the system group.
     * @param group the IdpGroup used as a default.
     * @return a configured System IdpGroup
     */
    static IdpGroup systemGroup(IdpGroup group) {
        // Each name here must equal the reference name of an existing rule, or validateGroupChange
        // rejects the group. "Max Failed Login Attempts" is the reference name set in
        // maxFailedLoginRule.
        String [] idpRequestRules = 
        {"MaxDocumentSize", "NoHttpFilterMatch", "ProcessError", 
         "Virus", "AuthenticationError", "AuthorizationError",
         "MaxArchiveRecursion", "Max Failed Login Attempts"};
        String [] idpResponseRules = 
        {"MaxDocumentSize", "NoHttpFilterMatch", "ProcessError",
         "Virus", "MaxArchiveRecursion", "Max Failed Login Attempts"};
        configureGroup(group, IdpGroupType.SYSTEM, idpRequestRules, idpResponseRules);
        return group;
    }

    /**
     * Configures the given group as the html policy group.
     * @param group the IdpGroup used as a default.
     * @return a configured Html Policy IdpGroup
     */
    static IdpGroup htmlPolicyGroup(IdpGroup group) {
        String [] idpRequestRules = 
        {"MaxDocumentSize", "MaxXmlSize", "NoHttpFilterMatch", 
         "ProcessError", "Virus", "AuthenticationError",
         "AuthorizationError"};
        String [] idpResponseRules = 
        {"MaxDocumentSize", "MaxXmlSize", "NoHttpFilterMatch", 
         "ProcessError", "Virus"};
         configureGroup(group, IdpGroupType.HTML_POLICY, idpRequestRules, idpResponseRules);
        return group;
    }

    /**
     * Configures the given group as the xml policy group.
     * @param group the IdpGroup used as a default.
     * @return a configured Xml Policy IdpGroup
     */
    public static IdpGroup xmlPolicyGroup(IdpGroup group) {
        String [] idpRequestRules = 
        {"MaxDocumentSize", "MaxXmlSize", "NoHttpFilterMatch", 
         "ProcessError", "Virus", "NoDocQueryMatch",
         "AuthenticationError", "AuthorizationError", "WAF"};
        String [] idpResponseRules = 
        {"MaxDocumentSize", "MaxXmlSize", "NoHttpFilterMatch", 
         "ProcessError", "Virus", "NoDocQueryMatch"};
        configureGroup(group, IdpGroupType.XML_POLICY, idpRequestRules, idpResponseRules);
        return group;
    }

    /**
     * Configures the given group as the wsdl policy group.
     * @param group the IdpGroup used as a default.
     * @return a configured WSDL Policy IdpGroup
     */
    static IdpGroup wsdlPolicyGroup(IdpGroup group) {
        String [] idpRequestRules = 
        {"MaxDocumentSize", "MaxXmlSize", "NoHttpFilterMatch", 
         "ProcessError", "Virus", "NoWsdlMatch", 
         "AuthenticationError", "AuthorizationError"};
        String [] idpResponseRules = 
        {"MaxDocumentSize", "MaxXmlSize", "NoHttpFilterMatch", 
         "ProcessError", "Virus", "NoWsdlMatch"};
        configureGroup(group, IdpGroupType.WSDL_POLICY, idpRequestRules, idpResponseRules);
        return group;
    }
    /**
     * Configures the given group as the json policy group.
     * @param group the IdpGroup used as a default.
     * @return a configured Json Policy IdpGroup
     */
    public static IdpGroup jsonPolicyGroup(IdpGroup group) {
        String [] idpRequestRules = 
        {"MaxDocumentSize", "MaxXmlSize", "NoHttpFilterMatch", 
         "ProcessError", "Virus", "AuthenticationError", 
         "AuthorizationError", "WAF"};
        String [] idpResponseRules = 
        {"MaxDocumentSize", "MaxXmlSize", "NoHttpFilterMatch", 
         "ProcessError", "Virus"};
        configureGroup(group, IdpGroupType.JSON_POLICY, idpRequestRules, idpResponseRules);
        return group;
    }

    /**
     * Configures the given group as the rest policy group.
     * @param group the IdpGroup used as a default.
     * @return a configured Rest Policy IdpGroup
     */
    public static IdpGroup restPolicyGroup(IdpGroup group) {
        String [] idpRequestRules = 
        {"MaxDocumentSize", "MaxXmlSize", "NoHttpFilterMatch", 
         "ProcessError", "Virus", "AuthenticationError", 
         "AuthorizationError", "WAF"};
        String [] idpResponseRules = 
        {"MaxDocumentSize", "MaxXmlSize", "NoHttpFilterMatch", 
         "ProcessError", "Virus"};
        configureGroup(group, IdpGroupType.REST_POLICY, idpRequestRules, idpResponseRules);
        return group;
    }

    /**
     * Configures the given group as the wsdl operation group.
     * @param group the IdpGroup used as a default.
     * @return a configured WSDL Operation IdpGroup
     */
    static IdpGroup wsdlOperationGroup(IdpGroup group) {
        // This group starts with no rules. WSDL_OPERATION is not a policy group type, so
        // validateGroupChange does not require auth rules for it.
        String [] idpRequestRules = {};
        String [] idpResponseRules = {};
        configureGroup(group, IdpGroupType.WSDL_OPERATION, idpRequestRules, idpResponseRules);
        return group;
    }

    /**
     * Configures the given group as the openApi policy group.
     * @param group the IdpGroup used as a default.
     * @return a configured OpenApi Policy IdpGroup
     */
    static IdpGroup openApiPolicyGroup(IdpGroup group) {
        String [] idpRequestRules = 
        {"MaxDocumentSize", "MaxXmlSize", "NoHttpFilterMatch", 
         "ProcessError", "Virus", "NoOpenApiMatch", 
         "AuthenticationError", "AuthorizationError", "WAF"};
        String [] idpResponseRules = 
        {"MaxDocumentSize", "MaxXmlSize", "NoHttpFilterMatch", 
         "ProcessError", "Virus", "NoOpenApiMatch"};
        configureGroup(group, IdpGroupType.OPENAPI_POLICY, idpRequestRules, idpResponseRules);
        return group;
    }


    /**
     * All default groups share this method. It marks them as system defaults and stores the rule
     * names as given, without resolving them.
     */
    private static void configureGroup(IdpGroup 
        entity, IdpGroupType type, String [] reqRules, String [] respRules) {
        try {
            // createGroupByName matches on this same default group name, so the two must stay in
            // step.
            entity.setReferenceName(type.getDefaultGroupName());
            // The bundle key is built from the enum constant name, for example
            // "IDPM_GROUP_DEFAULT_SYSTEM". Renaming an IdpGroupType constant requires a matching
            // resource key.
            entity.setDisplayName(ResourceBundleWrapper.LOGGING.getString("IDPM_GROUP_DEFAULT_" + type.name()));
            entity.setSystemDefault(true);
            entity.setIdpGroupType(type.getId());
            entity.setRequestIdpRules(reqRules);
            entity.setResponseIdpRules(respRules);
        } catch (ValidationException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Configure the given entity as the default "Max Failed Login Attempts" rule.
     *
     * @return the entity
     */
    static IdpRule maxFailedLoginRule(IdpRule entity) {
        // The display name is a literal here, unlike the other rules, which look theirs up in the
        // resource bundle.
        configureRule(entity,
            "Max Failed Login Attempts", 
            "Max Failed Login Attempts",
            IdpCriterion.MAX_USER_LOGIN_FAILURES.getId());
        entity.setValue(10);
        // The limit of 10 failures applies over IdpUnits.LOGIN_FAILURE_PERIOD, so this criterion
        // uses both a value and a period.
        entity.setPeriod(IdpUnits.LOGIN_FAILURE_PERIOD);
        return entity;
    }

    /**
     * Configure the given entity as the default rule with the given name.
     */
    static IdpRule createRuleByName(String name, IdpRule entity) {
        // Each name here must equal the reference name that the matching factory method sets. Any
        // name not listed throws IllegalArgumentException.
        if ("MaxDocumentSize".equals(name)) {
            return maxDocumentSizeRule(entity);
        } else if ("MaxXmlSize".equals(name)) {
            return maxXmlSizeRule(entity);
        } else if ("NoHttpFilterMatch".equals(name)) {
            return noHttpFilterMatchRule(entity);
        } else if ("ProcessError".equals(name)) {
            return processErrorRule(entity);
        } else if ("NoDocQueryMatch".equals(name)) {
            return noDocQueryMatchRule(entity);
        } else if ("Virus".equals(name)) {
            return virusRule(entity);
        } else if ("NoWsdlMatch".equals(name)) {
            return noWsdlMatchRule(entity);
        } else if ("AuthenticationError".equals(name)) {
            return authenticationErrorRule(entity);
        } else if ("AuthorizationError".equals(name)) {
            return authorizationErrorRule(entity);
        } else if ("MaxArchiveRecursion".equals(name)) {
            return maxArchiveRecursionRule(entity);
        } else if ("MaxZipPayload".equals(name)) {
            return maxZipPayloadRule(entity);
        } else if ("WAF".equals(name)) {
            return wafRule(entity);
        } else if ("NoOpenApiMatch".equals(name)) {
            return noOpenApiMatchRule(entity);
        } else {
            String msg = "Unknown IDP Rule: " + name;
            throw new IllegalArgumentException(msg);
        } 
    }

    /**
     * Configure the given entity as the default group with the given name.
     */
    static IdpGroup createGroupByName(String name, IdpGroup entity) {
        // Any name that is not one of the listed default group names throws
        // IllegalArgumentException.
        if (IdpGroupType.SYSTEM.getDefaultGroupName().equals(name)) {
            return systemGroup(entity);
        } else if (IdpGroupType.HTML_POLICY.getDefaultGroupName().equals(name)) {
            return htmlPolicyGroup(entity);
        } else if (IdpGroupType.XML_POLICY.getDefaultGroupName().equals(name)) {
            return xmlPolicyGroup(entity);
        } else if (IdpGroupType.WSDL_POLICY.getDefaultGroupName().equals(name)) {
            return wsdlPolicyGroup(entity);
        } else if (IdpGroupType.JSON_POLICY.getDefaultGroupName().equals(name)) {
            return jsonPolicyGroup(entity);
        } else if (IdpGroupType.REST_POLICY.getDefaultGroupName().equals(name)) {
            return restPolicyGroup(entity);
        } else if (IdpGroupType.WSDL_OPERATION.getDefaultGroupName().equals(name)) {
            return wsdlOperationGroup(entity);
        } else if (IdpGroupType.OPENAPI_POLICY.getDefaultGroupName().equals(name)) {
            return openApiPolicyGroup(entity);
        } else {
            String msg = "Unknown IDP Group ID: " + name;
            throw new IllegalArgumentException(msg);
        } 
    }

    /**
     * Get the formatted message for an i18n message key taking
     * a single integer argument.
     */
    static final String getFormattedMessage(String key, int value) {
        return ResourceBundleWrapper.LOGGING.getString(key, new String[] {
           Integer.toString(value)});
    }

    /**
     * Do not allow changes to "Anytime".
     * Otherwise validate the schedule.
     */
    static synchronized void validateSchedule(IdpSchedule entity, 
        IdpSchedule newEntity) throws ManagerException {

        // Any change whose new reference name is "Anytime" is refused. This check sits outside the
        // try block, so its ManagerException reaches the caller unwrapped, unlike the range errors
        // below.
        if (newEntity != null && 
            "Anytime".equals(newEntity.getReferenceName())) {
            throw new ManagerException(
                ResourceBundleWrapper.LOGGING.getString("IDPM_CANNOT_MODIFY",
                new String[] {ManagedObjectUtil.describeWithName(newEntity)}));
        }

        // The range checks throw ManagerException inside this try. The catch wraps them, along
        // with any other exception, into "Invalid settings in <name>", so the specific message
        // only survives as the cause.
        try {

            // one entry per day of the week
            for (int i = 0; i < 7; i++) {

                int startHour = entity.getStartHour(i);
                int startMinute = entity.getStartMinute(i);
                int endHour = entity.getEndHour(i);
                int endMinute = entity.getEndMinute(i);

                // validate start hour
                if (startHour < 0) {
                     throw new ManagerException(getFormattedMessage(
                        "IDPM_INVALID_START_HOUR", startHour));
                } else if (startHour >= TimeUnit.DAYS.toHours(1)) {
                     throw new ManagerException(getFormattedMessage(
                        "IDPM_INVALID_START_HOUR", startHour));
                }

                // validate end hour
                if (endHour < 0) {
                     throw new ManagerException(getFormattedMessage(
                        "IDPM_INVALID_END_HOUR", endHour));
                } else if (endHour >= TimeUnit.DAYS.toHours(1)) {
                     throw new ManagerException(getFormattedMessage(
                        "IDPM_INVALID_END_HOUR", endHour));
                }

                // validate start minute
                if (startMinute < 0) {
                     throw new ManagerException(getFormattedMessage(
                        "IDPM_INVALID_START_MINUTE", startMinute));
                } else if (startMinute >= TimeUnit.HOURS.toMinutes(1)) {
                     throw new ManagerException(getFormattedMessage(
                        "IDPM_INVALID_START_MINUTE", startMinute));
                }

                // validate end minute
                if (endMinute < 0) {
                     throw new ManagerException(getFormattedMessage(
                        "IDPM_INVALID_END_MINUTE", endMinute));
                } else if (endMinute >= TimeUnit.HOURS.toMinutes(1)) {
                     throw new ManagerException(getFormattedMessage(
                        "IDPM_INVALID_END_MINUTE", endMinute));
                }
            }

        } catch (Exception e) {
            String name = ManagedObjectUtil.describeWithName(entity);
            throw new ManagerException("Invalid settings in " + name, e);
        }
    }

    /**
     * The "Abort" action must abort. Otherwise validate the action settings.
     */
    static synchronized void validateAction(IdpAction entity) throws ManagerException {

        // The "Abort" action must always abort.
        if (entity.getReferenceName().equals("AbortAction")) {
            // Turning off abort on the default "AbortAction" is refused. The other flags of that
            // action may still be changed.
            if (!entity.isAbort()) {
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_ACTION_ABORT_MUST_ABORT"));
            }
        }

        // validate alert settings
        if (entity.isUseAlert()) {

            //validate user policy
            String policy = entity.getUserPolicy();

            if (AccessManager.getInstance().getUserPolicy(policy) == null) {
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_ALERT_POLICY"));
            }

            // validate alert wait time
            int wait = entity.getAlertWait();
            // A wait of 0 is accepted, and only negative values fail. The logging and trap waits
            // below follow the same rule.
            if (wait < 0) {
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_ALERT_WAIT", 
                    new String[] {Integer.toString(wait)}));
            }
        }

        // validate logging settings
        if (entity.isLogging()) {

            // validate wait time
            int wait = entity.getLoggingWait();
            if (wait < 0) {
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_LOGGING_WAIT", 
                    new String[] {Integer.toString(wait)}));
            }
        }

        // validate trap settings
        if (entity.isSnmpTrapAlert()) {

            // validate wait time
            int wait = entity.getSnmpTrapWait();
            if (wait < 0) {
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_TRAP_WAIT", 
                    new String[] {Integer.toString(wait)}));
            }
        }

        // validate process settings
        if (entity.isProcessAlert()) {

            // validate path or ref name
            String taskListOrGroup = entity.getProcessName();

            TaskListManager tlmgr = TaskListManager.getInstance();
            // Any process type other than TASK_LIST is looked up as a task list group. Both cases
            // report the same alert-policy message when the name does not resolve.
            ProcessType type = entity.getProcessType();

            if (type == ProcessType.TASK_LIST) {
                if (tlmgr.getTaskList(taskListOrGroup) == null) {
                    throw new ManagerException(
                        ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_ALERT_POLICY"));
                }
            } else {
                if (tlmgr.getTaskListGroup(taskListOrGroup) == null) {
                    throw new ManagerException(
                        ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_ALERT_POLICY"));
                }
            }

        }

        // validate access restrictions
        Restriction restriction = entity.getAccessRestrictionEnum();
        // Only NONE, THROTTLE and BLOCK are accepted. Any other Restriction constant is reported
        // by its id.
        if (!EnumSet.of(Restriction.NONE, Restriction.THROTTLE, Restriction.BLOCK).contains(restriction)) {
            throw new ManagerException(
                ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_ACCESS_RESTRICTION", 
                new String[] {Integer.toString(restriction.getId())}));
        }

        // validate access restriction period
        if (restriction != Restriction.NONE) {

            // validate period
            int period = entity.getAccessRestrictionPeriod();
            // A period of 0 passes. The period is checked only when a restriction is set, which is
            // why the default abort action can keep 0 with NONE.
            if (period < 0) {
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_ACCESS_RESTRICTION_PERIOD", 
                    new String[] {Integer.toString(period)}));
            }

        }

        // validate throttle percent only if defined
        if (restriction == Restriction.THROTTLE) {

            // validate percent
            int percent = entity.getThrottlePercent();
            // The throttle percent must be between 1 and 99 inclusive. Both 0 and 100 are
            // rejected.
            if (percent < 1 || percent > 99) {
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_THROTTLE_PERCENT", 
                    new String[] {Integer.toString(percent)}));
            }

        }
    }

    /**
     * Ensure the IDP Config is fully configured before publishing.
     */
    static synchronized void validateConfig(IdpConfig entity) throws ManagerException {

        OperationMode mode = entity.getOperationMode();

        // AGENT mode needs a remote policy name and ENFORCER mode needs a listener policy name.
        // Every other mode, including the STANDALONE default, passes with no further checks.
        if (OperationMode.AGENT == mode) {

            if (StringUtils.isEmpty(entity.getRemotePolicyName())) {
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_REMOTE_POLICY_REQUIRED"));
            }

        } else if (OperationMode.ENFORCER == mode) {

            if (StringUtils.isEmpty(entity.getListenerPolicyName())) {
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_LISTENER_POLICY_REQUIRED"));
            }

        }
    }

    /**
     * Create the context definition for the internal IDP listener.
     *
     * @return the context definition
     */
    static final ContextDefinition newIdpListener() {

        VirtualDirectory vdir = new VirtualDirectoryImpl();
        vdir.setVirtualPath("/idp");
        vdir.setErrorTemplateName("XML Template");
        vdir.setUseListenerAuth(true);
        vdir.setEnabled(true);

        try {
            vdir.setDisplayName("IDP Config Virtual Directory");

        } catch (ValidationException e) {
            // A fixed display name that fails validation is treated as a programming error and
            // rethrown unchecked.
            throw new RuntimeException(e);
        }

        // create context definition
        ContextDefinition contextDef = new ContextDefinition(vdir);
        contextDef.setProxyEngine("idpEngine");
        // The listener is bound to the IDP namespace id from NamespaceManager.
        contextDef.setNodeId(NamespaceManager.IDP_DUMMY_ID);
        return contextDef;
    }

    /**
     * Create a new default IDP configuration.
     *
     * @return the default configuration
     */
    static IdpConfig newIdpConfig() {
        IdpConfig entity = new IdpConfig();
        try {
            entity.setReferenceName("IDP_CONFIG_REFERENCE_NAME");
            entity.setDisplayName("IDP Clustering");
            entity.setSystemDefault(true);
            // STANDALONE is used here because validateConfig requires no policy name for it, so
            // the default config passes validation as created.
            entity.setOperationMode(OperationMode.STANDALONE);
            return entity;
        } catch (ValidationException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Verify that the IDP interface is up and running by sending it
     * a minimal XML document.
     *
     * @return the process state of the test request
     */
    public static final ProcessState processConfig(IdpConfig entity) 
        throws ConstraintException, AbortException, PolicyNotFoundException, LowMemoryException { 

        // The test request is the minimal document "<test/>", encoded as UTF-8 bytes.
        byte [] emptyXml = StringUtils.getUtf8Bytes("<test/>");
        return IdpEngine.sendRequest(emptyXml, entity);
    }

    /**
     * Get max sensor value for system node
     */
    static long getMaxSensorValue(IdpManager manager, IdpCriterion crit) {
        // This reads the sensors of the system node only. getOrCreateNodeSensors may still return
        // null, and that case yields 0.
        CriterionSensors cs = manager.getOrCreateNodeSensors(IdpManager.SYSTEM_NODE_ID);
        long max = 0;
        if (cs != null) {
            int critNum = crit.getId();
            List<Sensor> requestSensors = cs.getSensors(true, critNum);
            List<Sensor> responseSensors = cs.getSensors(false, critNum);
            // The true and false sensor lists are merged so that one loop covers both. The list is
            // sized up front to hold both.
            List<Sensor> arr = new ArrayList<>(requestSensors.size() + responseSensors.size());
            arr.addAll(requestSensors);
            arr.addAll(responseSensors);

            // Because max starts at 0, the result is never negative. An empty sensor list also
            // gives 0.
            for (Sensor s : arr) {
                max = Math.max(s.getCriterionValue(), max);
            }
        }
        return max;
    }

    /**
     * This method validates all possible changes to an IdpRule.
     */
    static synchronized void validateRuleChange(IdpManager manager, IdpRule object, IdpRule newObject) throws ManagerException {

        // if the rule is being changed...
        if (newObject != null) {

            // verify criterion can be changed
            if (!DeepObjects.deepEquals(object.getCriterion(), newObject.getCriterion())) {
                // The criterion can never change on an existing rule, whether or not it is a
                // system default.
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_CANNOT_MODIFY_CRITERION"));
            }

            // verify system default rules are not modified
            if (object.isSystemDefault()) {

                if (!DeepObjects.deepEquals(object.getIdpAction(), newObject.getIdpAction())) {
                    throw new ManagerException(
                        ResourceBundleWrapper.LOGGING.getString("IDPM_CANNOT_MODIFY_IDP_ACTION"));
                }

                if (!DeepObjects.deepEquals(object.getIdpSchedule(), newObject.getIdpSchedule())) {
                    throw new ManagerException(
                        ResourceBundleWrapper.LOGGING.getString("IDPM_CANNOT_MODIFY_IDP_SCHEDULE"));
                }

                // verify the user group restriction is not defined
                if (object.isRestrictToGroupPolicy()) {
                    // On a system default rule, the group-policy restriction must stay off.
                    // configureRule always sets it to false.
                    throw new ManagerException(
                        ResourceBundleWrapper.LOGGING.getString("IDPM_CANNOT_RESTRICT_TO_USER_GROUP"));
                }
            }
        }
        
        // verify the criterion is valid
        Integer criterion = object.getCriterion();
        IdpCriterion crit = IdpCriterion.getCriterion(criterion);
        // An unknown or null criterion is rejected. A null criterion is passed to the message as a
        // null argument.
        if (crit == null) {
            throw new ManagerException(
                ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_CRITERION", 
                new String[] {criterion == null ? null : criterion.toString()}));
        } else {

            // verify the value is valid (if supported for the criterion)
            if (crit.hasValue()) {
                long value = object.getValue();
                // The value is a long, and 0 is allowed. It is only checked when the criterion
                // declares that it has a value.
                if (value < 0) {
                    throw new ManagerException(
                        ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_VALUE", 
                        new Object[] {value}));
                }
            }

            // verify the period is valid (if supported for the criterion)
            if (crit.hasPeriod()) {
                int period = object.getPeriod();
                if (period < 0) {
                    throw new ManagerException(
                        ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_PERIOD", 
                        new String[] {Integer.toString(period)}));
                }
            }
        }

        // verify the schedule is valid
        IdpSchedule schedule = manager.getIdpSchedule(object.getIdpSchedule());
        if (schedule == null) {
            throw new ManagerException(
                ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_IDP_SCHEDULE"));
        }

        // verify the action is valid
        IdpAction action = manager.getIdpAction(object.getIdpAction());
        if (action == null) {
            throw new ManagerException(
                ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_IDP_ACTION"));            
        }

        // if the rule is restricted...
        if (object.isRestrictToGroupPolicy()) {

            // verify the ref name defines an existing group policy
            String refName = object.getGroupPolicy();
            if (AccessManager.getInstance().getGroupPolicy(refName) == null) {
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_GROUP_POLICY"));
            }
        }
    }

    // groups that require an authentication and authorization rule
    final private static EnumSet<IdpGroupType> POLICY_GROUP_TYPES = EnumSet.of(
        IdpGroupType.SYSTEM, 
        IdpGroupType.WSDL_POLICY, 
        IdpGroupType.XML_POLICY, 
        IdpGroupType.HTML_POLICY, 
        IdpGroupType.JSON_POLICY, 
        IdpGroupType.REST_POLICY,
        IdpGroupType.OPENAPI_POLICY
    );

    /**
     * This method validates all possible changes to an IdpGroup.
     */
    public static synchronized void validateGroupChange(IdpManager manager, IdpGroup object, IdpGroup newObject) throws ManagerException {

        // if the group type is being changed...
        if (newObject != null) {
            // verify the group type has not changed
            if (!DeepObjects.areEqual(object.getIdpGroupType(), newObject.getIdpGroupType())) {
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_CANNOT_MODIFY_IDP_GROUP_TYPE"));
            }
        }

        boolean hasAuthentication = false;
        boolean hasAuthorization = false;
        boolean hasRequestMaxPayload = false;

        // for each request rule...
        String [] refNames = object.getRequestIdpRules();
        // The flags accumulate over every request rule. A ref name that does not resolve, or a
        // rule that the group's acceptRule refuses, fails the whole group.
        for (String refName : refNames) {

            // verify the ref name defines a known rule
            // and that the rule is acceptable for the group type
            IdpRule rule = manager.getIdpRule(refName);
            if (rule == null) {
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_IDP_RULE"));
            } else {
                Integer criterion = rule.getCriterion();
                hasAuthentication = hasAuthentication || 
                    IdpCriterion.EVT_AUTHENTICATION_ERROR.getIdAsInteger().equals(criterion);
                hasAuthorization = hasAuthorization || 
                    IdpCriterion.EVT_AUTHORIZATION_ERROR.getIdAsInteger().equals(criterion);
                hasRequestMaxPayload = hasRequestMaxPayload ||
                    IdpCriterion.MAX_PAYLOAD_SIZE.getIdAsInteger().equals(criterion);
                if (!object.acceptRule(rule)) {
                    throw new ManagerException(
                        ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_IDP_RULE_FOR_GROUP_TYPE", 
                        new String[] {ManagedObjectUtil.describeWithName(rule), object.getIdpGroupTypeAsString()}));                    
                }
            }
        }

        // validate group has required rules
        IdpGroupType groupType = object.getType();
        
        // Every group type in POLICY_GROUP_TYPES must list at least one authentication-error rule
        // and one authorization-error rule among its request rules. The default request lists
        // above all contain both. WSDL_OPERATION is not in the set, so its empty lists pass.
        // Removing either rule from a default list makes the default group fail this check.
        if (POLICY_GROUP_TYPES.contains(groupType)) {
            if (!hasAuthentication) {
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_IDP_GROUP_MUST_CONTAIN_AUTHENTICATION_RULE"));
            }
            if (!hasAuthorization) {
                throw new ManagerException( 
                    ResourceBundleWrapper.LOGGING.getString("IDPM_IDP_GROUP_MUST_CONTAIN_AUTHORIZATION_RULE"));
            }
        }

        // Only the SYSTEM group must hold a max-payload rule, and it needs one on both the request
        // side and the response side. systemGroup lists "MaxDocumentSize" in both arrays for this
        // reason.
        if (groupType == IdpGroupType.SYSTEM && !hasRequestMaxPayload) {
            throw new ManagerException(
                ResourceBundleWrapper.LOGGING.getString("IDPM_IDP_GROUP_MUST_CONTAIN_REQ_MAX_PAYLOAD_RULE"));            
        }

        // for each response rule...
        boolean hasResponseMaxPayload = false;
        // Response rules get the same existence and acceptRule checks as request rules. The
        // authentication and authorization requirement applies only to the request side.
        refNames = object.getResponseIdpRules();

        for (String refName : refNames) {

            // verify the ref name defines a known rule
            // and that the rule is acceptable for the group type
            IdpRule rule = manager.getIdpRule(refName);
            if (rule == null) {
                throw new ManagerException(
                    ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_IDP_RULE"));
            } else {
                hasResponseMaxPayload = hasResponseMaxPayload || 
                    IdpCriterion.MAX_PAYLOAD_SIZE.getIdAsInteger().equals(rule.getCriterion());
                if (!object.acceptRule(rule)) {
                    throw new ManagerException(
                        ResourceBundleWrapper.LOGGING.getString("IDPM_INVALID_IDP_RULE_FOR_GROUP_TYPE", 
                        new String[] {ManagedObjectUtil.describeWithName(rule), object.getIdpGroupTypeAsString()}));
                }
            }
        }

        if (groupType == IdpGroupType.SYSTEM && !hasResponseMaxPayload) {
            throw new ManagerException(
                ResourceBundleWrapper.LOGGING.getString("IDPM_IDP_GROUP_MUST_CONTAIN_RESP_MAX_PAYLOAD_RULE"));              
        }
    }

	/**
	 * Maps a project node type to the default name of the IDP group that applies to it. That name
	 * is the one createGroupByName expects.
	 */
	public static String getGroupNameForNodeType(NodeType nodeType) {
        IdpGroupType groupType = null;
        switch(nodeType) {
	        case FS_PROJECT_NODE:
	        case FS_STS_PROJECT_NODE:
	            groupType = IdpGroupType.XML_POLICY;
	            break;
	        case FS_WSDL_PROJECT_NODE:
	        case FS_WEB_SERVICE_PROJECT_NODE:
	        case FS_AGGREGATE_WSDL_NODE:
	        	groupType = IdpGroupType.WSDL_POLICY;
	            break;
	        case FS_OPERATION_NODE:
	        	groupType = IdpGroupType.WSDL_OPERATION;
	            break;            
	        case JSON_PROJECT_NODE:
	        	groupType = IdpGroupType.JSON_POLICY;
	            break;            
	        case REST_PROJECT_NODE:
	        	groupType = IdpGroupType.REST_POLICY;
	            break;            
	        case HTML_PROJECT_NODE:
	        case OAUTH_PROJECT_NODE:
	        	groupType = IdpGroupType.HTML_POLICY;
	            break;                     
	        case OPENAPI_PROJECT_NODE:
	        	groupType = IdpGroupType.OPENAPI_POLICY;
	            break;             
            default:
                // The log message is built only when FINER logging is enabled, which avoids the
                // string concatenation otherwise.
                if (LOGGER.isFinerEnabled()) {
                    LOGGER.finer("node is invalid type: " + nodeType);
                }
                throw new IllegalArgumentException("nodeId is not a valid type");
        }
        
        // groupType is never null here, because the default branch throws.
        return groupType.getDefaultGroupName();
	}
	
}
