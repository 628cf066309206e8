/*
 * Holds the request and response sensors of one node and rebuilds them when the node's IDP group
 * or a single rule changes. The constructor, reloadGroup and refreshRule swap in whole new arrays
 * while holding the object's lock, and the getters return clones, so a caller never sees an array
 * while it is being changed. Rule names are resolved through IdpManager and turned into sensors by
 * SensorFactory, which receives this object as the sensors' owner. Lookups by criterion scan the
 * current array from start to end.
 */
package com.ralreza.server.idp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The sensors of one node (a policy, an operation or the system): one for each rule of the node's
 * IDP group, for requests and for responses.
 */
public final class CriterionSensors
{
  private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

  private final Integer nodeId;
  private String groupName;
  /**
   * The arrays start empty so the getters work before any group is loaded. Later code replaces the
   * whole array and never writes into an array already in use.
   */
  private Sensor[] requestSensors = new Sensor[0];
  private Sensor[] responseSensors = new Sensor[0];

  /**
   * @param nodeId       the id of the node
   * @param group        the IDP group of the node, or null when it has none
   * @param restoreState true to restore the saved counts of the sensors
   */
  public CriterionSensors(final Integer nodeId, final IdpGroup group, final boolean restoreState)
  {
    this.nodeId = nodeId;
    reloadGroup(group, restoreState);
  }

  /**
   * Logs a debug message of the IDP processing.
   */
  public static void logDebugMessage(final String category, final String message)
  {
    // The guard skips building the concatenated string when fine-level logging is off.
    if (LOG.isFineEnabled())
    {
      LOG.debug(category + ": " + message);
    }
  }

  public Integer getNodeId()
  {
    return nodeId;
  }

  public synchronized String getGroupName()
  {
    return groupName;
  }

  public synchronized Sensor[] getRequestSensors()
  {
    return requestSensors.clone();
  }

  public synchronized Sensor[] getResponseSensors()
  {
    return responseSensors.clone();
  }

  /**
   * @return the request or response sensors that watch the criterion
   */
  public synchronized List<Sensor> getSensors(final boolean request, final int criterionId)
  {
    final List<Sensor> result = new ArrayList<Sensor>();
    for (final Sensor sensor : request ? requestSensors : responseSensors)
    {
      // The null check avoids unboxing a null id during the comparison. Sensors without a
      // criterion therefore never match.
      if (sensor.getCriterionId() != null && sensor.getCriterionId() == criterionId)
      {
        result.add(sensor);
      }
    }
    return result;
  }

  /**
   * @return true when the node watches the criterion on requests or responses
   */
  public boolean isTriggered(final boolean request, final Integer criterionId)
  {
    // Not synchronized itself, because getSensors takes the lock. A null criterion id returns
    // false without scanning.
    return criterionId != null && !getSensors(request, criterionId).isEmpty();
  }

  /**
   * Rebuilds the sensors from the rules of the group.
   */
  public synchronized void reloadGroup(final IdpGroup group, final boolean restoreState)
  {
    // A node without a group keeps no sensors, and its group name becomes null.
    if (group == null)
    {
      groupName = null;
      requestSensors = new Sensor[0];
      responseSensors = new Sensor[0];
      return;
    }
    groupName = group.getReferenceName();
    requestSensors = createSensors(group.getRequestIdpRules(), restoreState);
    responseSensors = createSensors(group.getResponseIdpRules(), restoreState);
  }

  /**
   * Rebuilds the sensors of the rule with its changed settings.
   */
  public synchronized void refreshRule(final IdpRule rule)
  {
    // Both arrays are searched because the same rule may be listed for requests, for responses or
    // for both.
    requestSensors = replaceSensors(requestSensors, rule);
    responseSensors = replaceSensors(responseSensors, rule);
  }

  private Sensor[] replaceSensors(final Sensor[] sensors, final IdpRule rule)
  {
    // Works on a copy, and the caller assigns the result to the field, so clones handed out
    // earlier keep the old sensors.
    final Sensor[] result = sensors.clone();
    for (int i = 0; i < result.length; i++)
    {
      if (rule.getReferenceName().equals(result[i].getRuleName()))
      {
        // Sensors are matched to the rule by reference name. The replacement is created with
        // restoreState false, so saved counts are not restored into it.
        result[i] = SensorFactory.createSensor(this, rule, false);
      }
    }
    return result;
  }

  private Sensor[] createSensors(final String[] ruleNames, final boolean restoreState)
  {
    final IdpManager manager = IdpManager.getInstance();
    final List<Sensor> sensors = new ArrayList<Sensor>();
    for (final String ruleName : ruleNames)
    {
      final IdpRule rule = manager.getIdpRule(ruleName);
      // Names the manager does not know are skipped, so the array can be shorter than the group's
      // list of names.
      if (rule != null)
      {
        sensors.add(SensorFactory.createSensor(this, rule, restoreState));
      }
    }
    return sensors.toArray(new Sensor[0]);
  }
}
