/*
 * Holds the settings of an IDP action as a managed object. These cover abort and stealth, logging,
 * alert and SNMP trap waits, process alerts, quarantine to a database or remote policy, access
 * restriction with throttle and period, and an audit database. Most setters store values as given;
 * only the three wait setters clamp negatives to zero. Policy fields keep reference names, which
 * getDisplayParameterMap resolves to display names through AccessManager, DatabaseManager and
 * CommunicationManager, falling back to the raw name. Each policy-name getter's @DependsOn names
 * the same flag method that gates that entry in the display map.
 */
package com.ralreza.server.idp;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.EnumUtils;
import com.ralreza.util.IdentifiableEnum;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlTransient;

@TaskLink(url = IdpAction.LINK_URL)
@ListLink(url = IdpAction.LIST_LINK_URL)
@ObjectType(displayKey = "IDPACTION_TYPE")
public final class IdpAction extends AbstractManagedObject {

  /**
   * Each constant carries an explicit numeric id, kept apart from its ordinal, so stored ids stay
   * fixed if constants are reordered.
   */
  public enum Restriction implements IdentifiableEnum<Restriction> {
    NONE(0),
    THROTTLE(1),
    BLOCK(2);

    private final int _id;

    Restriction(int id) {
      _id = id;
    }

    @Override
    public int getId() {
      return _id;
    }

    /**
     * Resolves a stored numeric id back to a constant through EnumUtils; the deprecated int setter
     * relies on it.
     */
    public static Restriction getById(int id) {
      return EnumUtils.findById(Restriction.class, id);
    }

  }

  /**
   * A format pattern whose %s receives the referenceId query value.
   */
  public static final String LINK_URL = "/showIdpAction.do?referenceId=%s";
  public static final String LIST_LINK_URL = "/showIdpActionList.do";

  /**
   * Bounds and default for the throttle percent; the default seeds _throttlePercent below.
   */
  public static final int THROTTLE_PERCENT_MIN = 1;
  public static final int THROTTLE_PERCENT_MAX = 99;
  public static final int THROTTLE_PERCENT_DEFAULT = 50;

  private boolean _useAlert;
  private String _userPolicyReferenceName;
  private int _alertWaitSeconds;
  /**
   * Abort and logging start enabled, while every other flag starts false and every wait starts at
   * zero.
   */
  private boolean _isAbort = true;
  private boolean _isStealth;
  private boolean _isLogging = true;
  private int _loggingWaitSeconds;
  private boolean _isSnmpTrap;
  private int _snmpTrapWaitSeconds;
  private boolean _useQuarantineToDatabase;
  private boolean _useQuarantineToRemotePolicy;
  private String _quarantineRemotePolicy;
  private String _quarantineRemotePolicyPath;
  /**
   * Starting at NONE means the display map omits the throttle and period entries until another
   * restriction is set.
   */
  private Restriction _accessRestriction = Restriction.NONE;
  private int _accessRestrictionPeriodSeconds;
  private int _throttlePercent = THROTTLE_PERCENT_DEFAULT;
  private boolean _useAuditDatabase;
  private String _auditDatabasePolicy;
  private String _quarantineDatabasePolicy;
  private String _processName;
  /**
   * The default TASK_LIST_GROUP is labelled with the group message key in the display map.
   */
  private ProcessType _processType = ProcessType.TASK_LIST_GROUP;
  private boolean _isProcessAlert;

  public boolean isUseAlert() {
    return _useAlert;
  }

  public void setUseAlert(boolean emailAlert) {
    _useAlert = emailAlert;
  }

  /**
   * Returns the user policy's reference name, not the policy itself; the display map looks the
   * policy up by this name.
   */
  @DependsOn(type = UserPolicy.class, methodName = "isUseAlert")
  public String getUserPolicy() {
    return _userPolicyReferenceName;
  }

  public void setUserPolicy(String userPolicyReferenceName) {
    _userPolicyReferenceName = userPolicyReferenceName;
  }

  public int getAlertWait() {
    return _alertWaitSeconds;
  }

  public void setAlertWait(int alertWaitSeconds) {
    // Negative waits clamp to zero, so -5 is stored as 0 and 30 stays 30; the logging and SNMP
    // wait setters do the same.
    _alertWaitSeconds = Math.max(alertWaitSeconds, 0);
  }

  public boolean isAbort() {
    return _isAbort;
  }

  public void setAbort(boolean isAbort) {
    _isAbort = isAbort;
  }

  public boolean isStealth() {
    return _isStealth;
  }

  public void setStealth(boolean isStealth) {
    _isStealth = isStealth;
  }

  public boolean isLogging() {
    return _isLogging;
  }

  public void setLogging(boolean isLogging) {
    _isLogging = isLogging;
  }

  public int getLoggingWait() {
    return _loggingWaitSeconds;
  }

  public void setLoggingWait(int logWaitSeconds) {
    _loggingWaitSeconds = Math.max(logWaitSeconds, 0);
  }

  public boolean isSnmpTrapAlert() {
    return _isSnmpTrap;
  }

  public void setSnmpTrapAlert(boolean isSnmpTrap) {
    _isSnmpTrap = isSnmpTrap;
  }

  public int getSnmpTrapWait() {
    return _snmpTrapWaitSeconds;
  }

  public void setSnmpTrapWait(int trapWaitSeconds) {
    _snmpTrapWaitSeconds = Math.max(trapWaitSeconds, 0);
  }

  public boolean isUseQuarantineToDatabase() {
    return _useQuarantineToDatabase;
  }

  public void setUseQuarantineToDatabase(boolean useQuarantineToDatabase) {
    _useQuarantineToDatabase = useQuarantineToDatabase;
  }

  public boolean isUseQuarantineToRemotePolicy() {
    return _useQuarantineToRemotePolicy;
  }

  public void setUseQuarantineToRemotePolicy(boolean useQuarantineToRemote) {
    _useQuarantineToRemotePolicy = useQuarantineToRemote;
  }

  @DependsOn(type = AbstractRemotePolicy.class, methodName = "isUseQuarantineToRemotePolicy")
  public String getQuarantineRemotePolicy() {
    return _quarantineRemotePolicy;
  }

  public void setQuarantineRemotePolicy(String quarantineRemotePolicy) {
    _quarantineRemotePolicy = quarantineRemotePolicy;
  }

  /**
   * The path is stored independently of the remote policy name and is shown on its own when
   * non-null.
   */
  public String getQuarantineRemotePolicyPath() {
    return _quarantineRemotePolicyPath;
  }

  public void setQuarantineRemotePolicyPath(String path) {
    _quarantineRemotePolicyPath = path;
  }

  public Restriction getAccessRestrictionEnum() {
    return _accessRestriction;
  }

  public void setAccessRestrictionEnum(Restriction restriction) {
    _accessRestriction = restriction;
  }

  /**
   * Converts a numeric id through Restriction.getById and, unlike setAccessRestrictionEnum, also
   * marks the object to be saved.
   */
  @Deprecated
  public void setAccessRestriction(int id) {
    _accessRestriction = Restriction.getById(id);
    setMarkedToBeSaved(true);

  }

  @DependsOn(accessor = "getProcessTypeClass", methodName = "isProcessAlert")
  public String getProcessName() {
    return _processName;
  }

  public void setProcessName(String processName) {
    _processName = processName;
  }

  public ProcessType getProcessType() {
    return _processType;
  }

  public Class<? extends ManagedObject> getProcessTypeClass() {
    return _processType.getProcessTypeClass();
  }

  public void setProcessType(ProcessType processType) {
    _processType = processType;
  }

  public boolean isProcessAlert() {
    return _isProcessAlert;
  }

  public void setProcessAlert(boolean processAlert) {
    _isProcessAlert = processAlert;
  }

  /**
   * Maps each restriction to its LOGGING bundle label. A null restriction makes the switch throw
   * NullPointerException before reaching default.
   */
  public String getAccessRestrictionAsString() {
    Restriction restriction = getAccessRestrictionEnum();
    switch (restriction) {
      case NONE:
        return ResourceBundleWrapper.LOGGING.getString("IDPACTION_RESTRICT_NONE");
      case THROTTLE:
        return ResourceBundleWrapper.LOGGING.getString("IDPACTION_RESTRICT_THROTTLE");
      case BLOCK:
        return ResourceBundleWrapper.LOGGING.getString("IDPACTION_RESTRICT_BLOCK");
      default:
        throw new IllegalStateException("Unsupported restriction: " + restriction);
    }
  }

  public int getAccessRestrictionPeriod() {
    return _accessRestrictionPeriodSeconds;
  }

  /**
   * Stored in seconds; the display map shows it as whole minutes.
   */
  public void setAccessRestrictionPeriod(int restrictPeriodSeconds) {
    _accessRestrictionPeriodSeconds = restrictPeriodSeconds;
  }


  public int getThrottlePercent() {
    return _throttlePercent;
  }

  public void setThrottlePercent(int throttlePercent) {
    _throttlePercent = throttlePercent;
  }

  public boolean isUseAuditDatabase() {
    return _useAuditDatabase;
  }

  public void setUseAuditDatabase(boolean useAuditDatabase) {
    _useAuditDatabase = useAuditDatabase;
  }

  @DependsOn(type = DatabasePolicy.class, methodName = "isUseAuditDatabase")
  public String getAuditDatabasePolicy() {
    return _auditDatabasePolicy;
  }

  public void setAuditDatabasePolicy(String auditDatabasePolicy) {
    _auditDatabasePolicy = auditDatabasePolicy;
  }

  @DependsOn(type = DatabasePolicy.class, methodName = "isUseQuarantineToDatabase")
  public String getQuarantineDatabasePolicy() {
    return _quarantineDatabasePolicy;
  }

  public void setQuarantineDatabasePolicy(String quarantineDatabasePolicy) {
    _quarantineDatabasePolicy = quarantineDatabasePolicy;
  }

  @Override
  @XmlTransient
  public String getReferenceName() {
    return super.getReferenceName();
  }

  @Override
  @XmlTransient
  public String getDisplayName() {
    return super.getDisplayName();
  }

  @Override
  public Map<String, String> getDisplayParameterMap() {
    // Starts from the superclass map and adds entries keyed by localized LOGGING labels, with
    // detail entries added only when their enabling flag is on.
    Map<String, String> map = super.getDisplayParameterMap();

    map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_ABORT_ENABLED"), LogUtils.yesNo(this.isAbort()));
    // Stealth is shown only while abort is on, because stealth is listed as a detail of aborting.
    if (isAbort()) {
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_STEALTH_ENABLED"), LogUtils.yesNo(this.isStealth()));
    }

    map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_LOGGING_ENABLED"), LogUtils.yesNo(this.isLogging()));
    if (isLogging()) {
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_LOGGING_WAIT"), ResourceBundleWrapper.LOGGING.getString("IDPACTION_VALUE_LOGGING_WAIT", Integer.toString(getLoggingWait())));
    }

    map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_ALERT_ENABLED"), LogUtils.yesNo(this.isUseAlert()));
    if (isUseAlert()) {
      String userPolicyName = getUserPolicy();
      // With no policy name set, the alert policy entry is skipped. A name with no matching policy
      // is shown as the raw reference name.
      if (userPolicyName != null) {
        UserPolicy userPolicy = AccessManager.getInstance().getUserPolicy(userPolicyName);
        String userPolicyDisplayName = (userPolicy == null) ? userPolicyName : userPolicy.getDisplayName();
        map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_ALERT_POLICY"), userPolicyDisplayName);
      }
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_ALERT_WAIT"), ResourceBundleWrapper.LOGGING.getString("IDPACTION_VALUE_ALERT_WAIT", Integer.toString(getAlertWait())));
    }
    // Unlike the other features, the SNMP trap gets no yes/no entry; only its wait appears, and
    // only when traps are enabled.
    if (isSnmpTrapAlert()) {
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_SNMP_TRAP_WAIT"), ResourceBundleWrapper.LOGGING.getString("IDPACTION_VALUE_SNMP_TRAP_WAIT", Integer.toString(getSnmpTrapWait())));
    }

    if (isProcessAlert()) {
      String key;
      // Every type other than TASK_LIST, including the default TASK_LIST_GROUP, uses the group
      // key; _processName is passed as the message argument.
      if (ProcessType.TASK_LIST.equals(_processType)) {
        key = "IDPACTION_KEY_PROCESS_TASK_LIST";
      } else {
        key = "IDPACTION_KEY_PROCESS_TASK_LIST_GROUP";
      }
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_PROCESS_ALERT"), ResourceBundleWrapper.LOGGING.getString(key, _processName));
    } else {
      // The process alert key is always present, with an empty value when process alerts are off.
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_PROCESS_ALERT"), "");
    }

    map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_QUARANTINE_TO_DATABASE_ENABLED"), LogUtils.yesNo(this.isUseQuarantineToDatabase()));
    if (isUseQuarantineToDatabase()) {
      DatabaseManager databaseManager = DatabaseManager.getInstance();
      String databasePolicyName = getQuarantineDatabasePolicy();
      DatabasePolicy databasePolicy = databaseManager.getDatabasePolicy(databasePolicyName);
      // If the policy is not found, the raw name is used. If that name is also null, the next step
      // substitutes an empty string so the entry is never null.
      String databaseDisplayName = (databasePolicy == null) ? databasePolicyName : databasePolicy.getDisplayName();
      if (databaseDisplayName == null) {
        databaseDisplayName = "";
      }
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_QUARANTINE_DB"), databaseDisplayName);
    }

    // The enabled entry is written in both branches, as yes here and no in the else branch.
    if (isUseQuarantineToRemotePolicy()) {
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_QUARANTINE_TO_REMOTE_ENABLED"), LogUtils.yesNo(true));
      String remotePolicyName = getQuarantineRemotePolicy();
      if(remotePolicyName!=null) {
        AbstractRemotePolicy remotePolicy = null;
        // Any exception from the lookup is caught, and the entry falls back to the raw reference
        // name instead of failing the whole map.
        try {
          remotePolicy = CommunicationManager.getInstance().requirePolicyOfType(remotePolicyName, AbstractRemotePolicy.class);
        } catch (Exception ex) {
          // fall back to the reference name below
          remotePolicy = null;
        }
        String remoteDisplayName = (remotePolicy == null) ? remotePolicyName : remotePolicy.getDisplayName();
        map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_QUARANTINE_REMOTE_POLICY"), remoteDisplayName);
      }
      String remotePath = getQuarantineRemotePolicyPath();
      if(remotePath!=null) {
        map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_QUARANTINE_REMOTE_PATH"), remotePath);
      }
    } else {
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_QUARANTINE_TO_REMOTE_ENABLED"), LogUtils.yesNo(false));
    }

    map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_ACCESS_RESTRICTION"), getAccessRestrictionAsString());

    // The throttle percent is shown only for THROTTLE; BLOCK has no percent.
    if (getAccessRestrictionEnum() == Restriction.THROTTLE) {
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_THROTTLE_PERCENT"), Integer.toString(getThrottlePercent()));
    }

    // Both THROTTLE and BLOCK show the period. toMinutes truncates, so 150 seconds shows as 2 and
    // 59 seconds as 0.
    if (getAccessRestrictionEnum() != Restriction.NONE) {
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_ACCESS_RESTRICTION_PERIOD"),
          ResourceBundleWrapper.LOGGING.getString("IDPACTION_VALUE_ACCESS_RESTRICTION_PERIOD", Long.toString(TimeUnit.SECONDS.toMinutes(getAccessRestrictionPeriod()))));
    }

    map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_AUDIT_DATABASE_ENABLED"), LogUtils.yesNo(this.isUseAuditDatabase()));
    // Mirrors the quarantine database lookup: use the display name, fall back to the raw name, and
    // use an empty string if both are missing.
    if (isUseAuditDatabase()) {
      DatabaseManager databaseManager = DatabaseManager.getInstance();
      String databasePolicyName = getAuditDatabasePolicy();
      DatabasePolicy databasePolicy = databaseManager.getDatabasePolicy(databasePolicyName);
      String databaseDisplayName = (databasePolicy == null) ? databasePolicyName : databasePolicy.getDisplayName();
      if (databaseDisplayName == null) {
        databaseDisplayName = "";
      }
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPACTION_KEY_AUDIT_DB"), databaseDisplayName);
    }

    return map;
  }

  /**
   * A covariant override that casts super.clone() to IdpAction, so callers get the concrete type
   * without casting.
   */
  @Override
  public IdpAction clone() {
    return (IdpAction) super.clone();
  }

}
