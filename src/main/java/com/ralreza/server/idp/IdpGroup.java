/*
 * Managed object holding a group type id and two lists of rule reference names, one for requests
 * and one for responses. The lists can be set from arrays or from comma-separated text; either way
 * a private copy is stored, and the getters return copies. The type id is looked up as an
 * IdpGroupType on each call, and acceptRule asks that type whether a rule's criterion fits the
 * group. clone copies the rule arrays as well, so the clone's lists can be edited separately from
 * the original's.
 */
package com.ralreza.server.idp;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

/**
 * A group of intrusion detection rules that applies to one kind of node: the rules checked on
 * requests and those checked on responses. The group type decides which criteria its rules may
 * watch.
 */
@ListLink(url = IdpGroup.LIST_LINK_URL)
@ObjectType(displayKey = "IDPGROUP_TYPE")
public final class IdpGroup extends AbstractManagedObject {
  public static final String LIST_LINK_URL = "/showIdpGroupList.do";

  /**
   * Stored as the numeric id of the type and defaults to the system type. getType looks the id up
   * on every call.
   */
  private int _idpGroupType = IdpGroupType.SYSTEM.getId();
  private String[] _requestIdpRules = new String[0];
  private String[] _responseIdpRules = new String[0];

  /**
   * @return the id of the group's {@link IdpGroupType}
   */
  public int getIdpGroupType() {
    return _idpGroupType;
  }

  public void setIdpGroupType(int idpGroupType) {
    _idpGroupType = idpGroupType;
  }

  public IdpGroupType getType() {
    return IdpGroupType.getById(_idpGroupType);
  }

  /**
   * @return the display name of the group type
   */
  public String getIdpGroupTypeAsString() {
    return getType().toString();
  }

  /**
   * @return the reference names of the rules checked on requests
   */
  public String[] getRequestIdpRules() {
    return _requestIdpRules.clone();
  }

  public void setRequestIdpRules(String[] requestIdpRules) {
    // Null becomes an empty array, so the getters, clone and the display map never see null.
    _requestIdpRules = requestIdpRules == null ? new String[0] : requestIdpRules.clone();
  }

  /**
   * Sets the request rules from a comma-separated list of reference names.
   */
  public void setRequestIdpRules(String requestIdpRules) {
    _requestIdpRules = split(requestIdpRules);
  }

  /**
   * @return the reference names of the rules checked on responses
   */
  public String[] getResponseIdpRules() {
    return _responseIdpRules.clone();
  }

  public void setResponseIdpRules(String[] responseIdpRules) {
    _responseIdpRules = responseIdpRules == null ? new String[0] : responseIdpRules.clone();
  }

  /**
   * Sets the response rules from a comma-separated list of reference names.
   */
  public void setResponseIdpRules(String responseIdpRules) {
    _responseIdpRules = split(responseIdpRules);
  }

  private static String[] split(String names) {
    // Text that StringUtils.isEmpty rejects gives an empty array rather than a single blank name.
    if (StringUtils.isEmpty(names)) {
      return new String[0];
    }
    // Each part is trimmed, so "a, b" gives a and b. Inner empty parts are kept, so "a,,b" gives
    // three names with an empty one in the middle, while String.split drops trailing empty parts.
    String[] parts = names.split(",");
    for (int i = 0; i < parts.length; i++) {
      parts[i] = parts[i].trim();
    }
    return parts;
  }

  /**
   * @return true when the group type allows the criterion of the rule
   */
  public boolean acceptRule(IdpRule rule) {
    // The null check comes first, so no type lookup happens for a rule without a criterion, and
    // such a rule is never accepted.
    return rule.getCriterion() != null && getType().acceptCriterion(rule.getCriterion());
  }

  @Override
  public IdpGroup clone() {
    // The arrays are cloned again so that edits to the clone's rule lists never reach this group.
    IdpGroup clone = (IdpGroup) super.clone();
    clone._requestIdpRules = _requestIdpRules.clone();
    clone._responseIdpRules = _responseIdpRules.clone();
    return clone;
  }

  @Override
  public Map<String, String> getDisplayParameterMap() {
    Map<String, String> map = super.getDisplayParameterMap();
    map.put(ResourceBundleWrapper.LOGGING.getString("IDPGROUP_KEY_TYPE"), getIdpGroupTypeAsString());
    map.put(ResourceBundleWrapper.LOGGING.getString("IDPGROUP_KEY_REQUEST_RULES"), String.join(", ", _requestIdpRules));
    map.put(ResourceBundleWrapper.LOGGING.getString("IDPGROUP_KEY_RESPONSE_RULES"), String.join(", ", _responseIdpRules));
    return map;
  }
}
