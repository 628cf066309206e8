package com.ralreza.server.idp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

/**
 * Factory class to help idp manager to initialize
 * various types of sensors from IDP configuration entry.
 *
 *
 */
public final class SensorFactory
{
  /**
   * Type specific logger.
   */
  private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();


  /**
   * Prevent instantiation.
   */
  private SensorFactory()
  {

  }


  /**
   * Factory method initiating a new sensor from idp configuration entry.
   *
   * @param sensors the manager where sensor is to be installed.
   * @param idpRule        configuration entry.
   * @param restoreState   whether to restore the state of a max rate sensor
   *                       from its backup folder
   * @return    sensor corresponding to the entry.
   */
  public static final Sensor createSensor(final CriterionSensors  sensors,
                                          final IdpRule idpRule,
                                          final boolean restoreState)
  {
    // Builds a sensor from the rule's criterion type. Only a MAX_RATE sensor ever restores saved
    // state, and only when restoreState is set.
    Integer criterion = idpRule.getCriterion();
    IdpCriterion idpCriterion = IdpCriterion.getCriterion(criterion);
    IdpCriterionType idpCriterionType = idpCriterion.getType();
    AbstractSensor sensor;
    boolean restore = false;

    switch (idpCriterionType)
    {
      case MIN:
        sensor = new MinSensor(sensors);
        break;
      case MAX:
        sensor = new MaxSensor(sensors);
        break;
      case MAX_RATE:
        sensor = new MaxRateSensor(sensors);
        restore = restoreState;
        break;
      case EVENT:
        sensor = new EventSensor(sensors);
        break;
      case NEW:
        sensor = new NewSensor(sensors);
        break;
      default:
        // A criterion type with no case here fails at once instead of yielding an unconfigured
        // sensor.
        throw new IllegalStateException("Unsupported criterion type: " + idpCriterionType);
    }

    sensor.setCriterionId(criterion);

    sensor.setRuleName(idpRule.getReferenceName());
    sensor.setMessage(idpRule.getDisplayName());

    // The multiplier is applied only to criteria marked as multiplied. Other sensors keep whatever
    // multiplier they had at construction.
    if (idpCriterion.isMultiplied())
    {
      sensor.setValueMultiplier(idpRule.getMultiplier());
    }

    sensor.setCriterionValue(idpRule.getValue());
    sensor.setPeriod(idpRule.getPeriod());

    sensor.setScheduleName(idpRule.getIdpSchedule());
    sensor.setActionName(idpRule.getIdpAction());

    sensor.setStrictMode(idpRule.isRestrictToGroupPolicy());
    sensor.setGroupPolicyName(idpRule.getGroupPolicy());
    sensor.setIpRestrictionEnabled(idpRule.isEnforceByIp());
    sensor.setUserRestrictionEnabled(idpRule.isEnforceByUser());

    // Restoring runs only after every setting above has been applied to the sensor.
    if (restore)
    {
      SensorBackupManager backupManager = SensorBackupManager.getInstance();
      try
      {
        sensor.loadState(backupManager.getSensorDir(sensor));
      }
      catch (Exception e)
      {
        // A failed load is only logged. The sensor is still returned and keeps the counters it was
        // created with.
        LOG.warning("IDP_FAILED_TO_LOAD_SENSOR_INFO", e);
      }
    }

    return sensor;
  }
}
