package com.ralreza.server.idp;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

/**
 * An intrusion detection rule: the criterion it watches with its limit (value times multiplier)
 * and period, the action and schedule that apply when it fires, and how it restricts the users
 * and addresses that break it.
 */
@ListLink(url = IdpRule.LIST_LINK_URL)
@ObjectType(displayKey = "IDPRULE_TYPE")
public final class IdpRule extends AbstractManagedObject {
  public static final String LIST_LINK_URL = "/showIdpRuleList.do";

  private Integer _criterion;
  private int _value;
  private long _multiplier = 1L;
  private int _period = IdpUnits.DEFAULT_PERIOD;
  private String _idpAction = IdpManager.DEFAULT_ACTION_NAME;
  private String _idpSchedule = IdpManager.DEFAULT_SCHEDULE_NAME;
  private String _groupPolicy;
  private boolean _restrictToGroupPolicy;
  private boolean _enforceByIp;
  private boolean _enforceByUser;
  private String _abortMessage;

  /**
   * @return the id of the {@link IdpCriterion} the rule watches
   */
  public Integer getCriterion() {
    return _criterion;
  }

  public void setCriterion(Integer criterion) {
    _criterion = criterion;
  }

  /**
   * @return the limit of the rule, in units of the multiplier
   */
  public int getValue() {
    return _value;
  }

  public void setValue(int value) {
    _value = value;
  }

  /**
   * @return the size of one unit of the value, for example a megabyte for document sizes
   */
  public long getMultiplier() {
    return _multiplier;
  }

  public void setMultiplier(long multiplier) {
    _multiplier = multiplier;
  }

  /**
   * @return the period over which rates are counted, in seconds
   */
  public int getPeriod() {
    return _period;
  }

  public void setPeriod(int period) {
    _period = period;
  }

  @DependsOn(type = IdpAction.class)
  public String getIdpAction() {
    return _idpAction;
  }

  public void setIdpAction(String idpAction) {
    _idpAction = idpAction;
  }

  @DependsOn(type = IdpSchedule.class)
  public String getIdpSchedule() {
    return _idpSchedule;
  }

  public void setIdpSchedule(String idpSchedule) {
    _idpSchedule = idpSchedule;
  }

  @DependsOn(type = GroupPolicy.class, methodName = "isRestrictToGroupPolicy")
  public String getGroupPolicy() {
    return _groupPolicy;
  }

  public void setGroupPolicy(String groupPolicy) {
    _groupPolicy = groupPolicy;
  }

  /**
   * @return true when the rule applies only to users of its group policy
   */
  public boolean isRestrictToGroupPolicy() {
    return _restrictToGroupPolicy;
  }

  public void setRestrictToGroupPolicy(boolean restrictToGroupPolicy) {
    _restrictToGroupPolicy = restrictToGroupPolicy;
  }

  public boolean isEnforceByIp() {
    return _enforceByIp;
  }

  public void setEnforceByIp(boolean enforceByIp) {
    _enforceByIp = enforceByIp;
  }

  public boolean isEnforceByUser() {
    return _enforceByUser;
  }

  public void setEnforceByUser(boolean enforceByUser) {
    _enforceByUser = enforceByUser;
  }

  /**
   * @return the message returned to the client when the rule aborts a request, or null for the
   * default message
   */
  public String getAbortMessage() {
    return _abortMessage;
  }

  public void setAbortMessage(String abortMessage) {
    _abortMessage = abortMessage;
  }

  /**
   * @return the name of the unit of the value of a size criterion, or "" for other criteria
   */
  public String getValueUnitString() {
    IdpCriterion criterion = _criterion == null ? null : IdpCriterion.getById(_criterion);
    if (criterion != null && criterion.isMultiplied()) {
      return IdpCriterion.getSizeUnitString(_multiplier);
    }
    return "";
  }

  @Override
  public IdpRule clone() {
    return (IdpRule) super.clone();
  }

  @Override
  public Map<String, String> getDisplayParameterMap() {
    Map<String, String> map = super.getDisplayParameterMap();
    IdpCriterion criterion = _criterion == null ? null : IdpCriterion.getById(_criterion);
    map.put(ResourceBundleWrapper.LOGGING.getString("IDPRULE_KEY_CRITERION"), criterion == null ? "" : criterion.toString());
    map.put(ResourceBundleWrapper.LOGGING.getString("IDPRULE_KEY_VALUE"), _value + " " + getValueUnitString());
    map.put(ResourceBundleWrapper.LOGGING.getString("IDPRULE_KEY_PERIOD"), IdpCriterion.getPeriodString(_period));
    map.put(ResourceBundleWrapper.LOGGING.getString("IDPRULE_KEY_ACTION"), _idpAction);
    map.put(ResourceBundleWrapper.LOGGING.getString("IDPRULE_KEY_SCHEDULE"), _idpSchedule);
    map.put(ResourceBundleWrapper.LOGGING.getString("IDPRULE_KEY_ENFORCE_BY_IP"), LogUtils.yesNo(_enforceByIp));
    map.put(ResourceBundleWrapper.LOGGING.getString("IDPRULE_KEY_ENFORCE_BY_USER"), LogUtils.yesNo(_enforceByUser));
    if (_restrictToGroupPolicy) {
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPRULE_KEY_GROUP_POLICY"), _groupPolicy);
    }
    return map;
  }
}
