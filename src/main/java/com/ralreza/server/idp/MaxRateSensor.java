package com.ralreza.server.idp;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.CacheXml;
import com.ralreza.util.MutableLong;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.xml.sax.SAXException;

/**
 * Max rate sensor for username and source ip address conditions.
 */
class MaxRateSensor extends AbstractSensor
{

  /**
   * Minimum sensor period, in seconds, from which counter updates schedule a state save.
   */
  private static final long CLEANUP_INTERVAL = TimeUnit.MINUTES.toSeconds(1L);


  /**
   * IP periods file name.
   */
  private static final String IP_PERIODS_FILE_NAME = "ipPeriods.xml";

  /**
   * User periods file name.
   */
  private static final String USER_PERIODS_FILE_NAME = "userPeriods.xml";


  /**
   * Counters keyed by source ip address; also holds the global counter.
   */
  private final ExpiringCache<String, MutableLong> ipCounters;


  /**
   * Counters keyed by match label.
   */
  private final ExpiringCache<String, MutableLong> userCounters;

  /**
   * Constructor.
   *
   * @param sensors the manager where sensor is to be installed.
   */
  public MaxRateSensor(CriterionSensors sensors)
  {
    super(sensors);
    // These expiries hold only until setPeriod replaces them with the sensor period.
    ipCounters      = new ExpiringCache<>("idp", 1L);
    userCounters    = new ExpiringCache<>("idp", 1L);
    ipCounters.setAlignExpiry(true);
    userCounters.setAlignExpiry(true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void applyEventRestriction(long quantity, String    label,
                                    ProcessState      state,
                                    ConstraintSet     constraints)
    throws ConstraintException, LowMemoryException
  {
    IdpResponseCriteria context = new IdpResponseCriteria();
    String sourceAdd            = state.getClientHost();

    String matchLabel           = resolveKey(state, constraints);

    context.setSourceId(sourceAdd);
    context.setLabel(matchLabel);

    boolean strict              = constraints.isStrictCheck();

    // Counting comes first, so the fired event carries the count that crossed the threshold.
    updateCounters(context, quantity, strict);

    trigger(context, label, state, constraints);
  }


  /**
   * Update alarm counters for this sensor.
   *
   * @param context           information about the event that is being considered.
   * @param quantity how many event elements are attempted to be processed in this request.
   * @param strictMode      when set, the IP counters are not updated.
   * @throws LowMemoryException if we would exceed memory constraints by keeping another counter
   */
  private void updateCounters(IdpResponseCriteria    context,
                              long        quantity,
                              boolean     strictMode) throws LowMemoryException
  {
    String sourceAddress    = context.getSourceId();
    String matchLabel       = context.getLabel();

    // Each increment and the read of its value happen under one lock. The value stored in the
    // context is therefore the one that was compared.
    synchronized (this)
    {
      boolean ipRestriction   = isIpRestrictionEnabled();
      boolean userRestriction = isUserRestrictionEnabled();


      // The global counter is used only when neither IP nor user restriction is enabled. In that
      // case every source shares one count.
      if (!ipRestriction && !userRestriction)
      {
        context.setEveryoneTrigger(getGlobalTrigger(quantity,
                                          matchLabel, sourceAddress));
        if (context.isEveryoneTrigger())
        {
          context.setEveryoneTriggerValue(globalCounter().get());
        }
      }


      // In strict mode the IP counter is neither incremented nor checked.
      if (ipRestriction && !strictMode)
      {


        context.setIpTrigger(getIpTrigger(quantity, matchLabel, sourceAddress));
        if (context.isIpTrigger())
        {

          context.setIpTriggerValue(ipCounter(sourceAddress).get());
        }
      }


      // Events without a label never touch the user counters.
      if (userRestriction && matchLabel != null)
      {


        context.setUserTrigger(getUserTrigger(quantity, matchLabel, sourceAddress));
        if (context.isUserTrigger())
        {
          context.setUserTriggerValue(userCounter(matchLabel).get());
        }

      }


      // At most one save is pending at a time. For example, a 30-second period never saves from
      // here, while a 300-second period does.
      if (!isPendingSave() && getPeriod() >= CLEANUP_INTERVAL)
      {
        scheduleSave();
      }

    }
  }

  /**
   * Create event element for each criterion that is applicable to this context.
   *
   * @param context that identifies whether any of the criteria triggered.
   * @param label  event label
   * @param state  process state information about source ip user etc.
   * @param constraints constraints applied to the fired action.
   * @throws ConstraintException on constraint failure.
   * @throws LowMemoryException if some of the alarms could not be created because of low memory.
   */
  private void trigger (IdpResponseCriteria context,
                               String label,
                               ProcessState state,
                               ConstraintSet constraints)
    throws ConstraintException, LowMemoryException
  {
    // At most one action fires per call. Precedence is global, then IP and user together, then IP,
    // then user.
    if (context.isEveryoneTrigger())
    {



      // A global trigger reports both the IP and USER sources.
      EnumSet<Sensor.TriggerSource>      triggerSources =
        EnumSet.of(Sensor.TriggerSource.IP, Sensor.TriggerSource.USER);

      fireAction(createEventById(context.getEveryoneTriggerValue(), label,
        context.getSourceId(), context.getLabel()),
        state, triggerSources, constraints);


    }
    else if (context.isIpTrigger() && context.isUserTrigger())
    {
      // When both counters trip, the larger count is reported. For example, IP 12 and user 7 give
      // 12.
      long            triggerValue
        = Math.max(context.getIpTriggerValue(), context.getUserTriggerValue());
      EnumSet<Sensor.TriggerSource>      triggerSources =
        EnumSet.of(Sensor.TriggerSource.IP, Sensor.TriggerSource.USER);


      fireAction(createEventById(triggerValue,
        label, context.getSourceId(), context.getLabel()),
        state, triggerSources, constraints);

    }
    else if (context.isIpTrigger())
    {
      long triggerValue = context.getIpTriggerValue();

      EnumSet<Sensor.TriggerSource>      triggerSources = EnumSet.of(Sensor.TriggerSource.IP);

      fireAction(createEventById(triggerValue, label, context.getSourceId(), context.getLabel()),
        state, triggerSources, constraints);
    }
    else if (context.isUserTrigger())
    {
      long triggerValue = context.getUserTriggerValue();

      EnumSet<Sensor.TriggerSource>      triggerSources = EnumSet.of(Sensor.TriggerSource.USER);

      fireAction(createEventById(triggerValue, label, context.getSourceId(), context.getLabel()),
        state, triggerSources, constraints);
    }

  }


  /**
   * Check whether universal trigger threshold is exceeded.
   *
   * @param quantity    number of elements in the batch.
   * @param matchLabel    label of the affected data.
   * @param sourceAddress ip address where the activity originated.
   * @return true if this particular measurement exceeded this particular threshold.
   * @throws LowMemoryException if we reached the limit of how many
   * independent criteria we can track with current amount of memory
   */
  private boolean getGlobalTrigger(long quantity, String matchLabel,
                                     String sourceAddress) throws LowMemoryException
  {
    return exceedsValue(quantity, globalCounter(), matchLabel, sourceAddress);
  }

  /**
   * Check whether trigger threshold is exceeded for IP address.
   *
   * @param quantity  number of elements in the batch.
   * @param matchLabel    label of the affected data.
   * @param sourceAddress originating ip address.
   * @return true if this particular measurement exceeded this particular threshold.
   * @throws LowMemoryException if we reached the limit of how many
   * independent criteria we can track with current amount of memory
   */
  private boolean getIpTrigger(long quantity, String matchLabel,
                               String sourceAddress) throws LowMemoryException
  {
    return exceedsValue(quantity, ipCounter(sourceAddress), matchLabel, sourceAddress);

  }

  /**
   * Check if the user specific trigger threshold is exceeded.
   *
   * @param quantity  number of elements in the batch.
   * @param matchLabel     label of the affected data.
   * @param sourceAddress  originating ip address.
   * @return true if this particular measurement exceeded this particular threshold.
   * @throws LowMemoryException if we reached the limit of how many
   * independent criteria we can track with current amount of memory
   */
  private boolean getUserTrigger(long quantity, String matchLabel,
                                 String sourceAddress) throws LowMemoryException
  {
    return exceedsValue(quantity, userCounter(matchLabel), matchLabel, sourceAddress);
  }


  /**
   * Increment the counter and check it against the effective criterion value.
   *
   * @param quantity      how much to increment the counter by.
   * @param counter       counter to update.
   * @param matchLabel    label of the affected data.
   * @param sourceAddress originating ip address.
   * @return true if the updated count exceeds the effective value.
   */
  private boolean exceedsValue(long quantity, MutableLong counter,
                               String matchLabel, String sourceAddress)
  {
    // The counter grows even when the threshold is not crossed. The test is strictly greater: with
    // a value of 10, a count of 8 plus 3 gives 11 and trips, while exactly 10 does not.
    counter.set(counter.get() + quantity);
    return counter.get() > getEffectiveValue(sourceAddress, matchLabel);
  }


  /**
   * Retrieve or create IPcounter.
   *
   * @param key counter key.
   * @return counter.
   * @throws LowMemoryException if we don't have enough memory.
   */
  private MutableLong ipCounter(String key) throws LowMemoryException
  {
    // Get-or-create. Callers hold this sensor's lock, and adding an entry may throw
    // LowMemoryException.
    MutableLong counter = ipCounters.get(key);
    if (counter == null)
    {
      counter = new MutableLong();
      ipCounters.put(key, counter);
    }
    return counter;
  }

  /**
   * Retrieve or create global counter.
   * @return counter.
   * @throws LowMemoryException when not enough memory.
   */
  private MutableLong globalCounter() throws LowMemoryException
  {
    // The global counter shares the IP cache, so it expires and is saved with the IP counters.
    MutableLong counter = ipCounters.get("255.255.255.255");
    if (counter == null)
    {
      counter = new MutableLong();
      ipCounters.put("255.255.255.255", counter);
    }
    return counter;
  }


  /**
   * Retrieve or create user counter.
   *
   * @param key counter key.
   * @return counter.
   * @throws LowMemoryException if we don't have enough memory.
   */
  private MutableLong userCounter(String key) throws LowMemoryException
  {
    MutableLong counter = userCounters.get(key);
    if (counter == null)
    {
      counter = new MutableLong();
      userCounters.put(key, counter);
    }
    return counter;
  }



  /**
   * Delete user counter for this particular label.
   * @param matchLabel  user counter map key for data matching label.
   */
  protected final synchronized void clearUser(String matchLabel)
  {
    // Synchronized on the same monitor as the counter updates, so a clear never interleaves with
    // an increment.
    userCounters.remove(matchLabel);
  }

  /**
   * Delete IP counter for this particular address.
   * @param ipAddress originating ip address
   */
  protected final synchronized void clearIp(String ipAddress)
  {
    ipCounters.remove(ipAddress);
  }


  /**
   * Not supported by this sensor type.
   *
   * @param ipAddress       source ip address.
   * @param userName        the userName who is performing the operation
   * @param state           process state information.
   * @param constraints     constraints that this class defines for extra security.
   */
  @Override
  public void applyRestriction(String ipAddress, String userName,
                               ProcessState      state,
                               ConstraintSet     constraints)
    throws ConstraintException
  {
    /*
     * Sensor of this type applies only to events.
    */
    throwProgrammingError();
  }


  /**
   * Set the period representing sensor's memory.
   *
   * @param period number of seconds that some of the counters will live for.
   */
  @Override
  public synchronized void setPeriod(int period)
  {
    super.setPeriod(period);
    // Counter expiry follows the sensor period, for example 300 seconds for a 300-second period.
    ipCounters.setExpirationSeconds(period);
    userCounters.setExpirationSeconds(period);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected void applyContextRestriction(IdpResponseCriteria context, String label,
                                         ProcessState state,
                                         ConstraintSet constraints)
    throws LowMemoryException, ConstraintException
  {
    // The context's counts overwrite the local counters instead of adding to them, so the sensor
    // adopts values computed elsewhere.
    synchronized (this)
    {
      if (context.isEveryoneTrigger())
      {
        long everyonePlace = context.getEveryoneTriggerValue();
        MutableLong place = globalCounter();
        place.set(everyonePlace);
      }

      if (context.isUserTrigger())
      {

        {
          long userPlace = context.getUserTriggerValue();
          MutableLong place = userCounter(context.getLabel());
          place.set(userPlace);
        }
      }

      if (context.isIpTrigger())
      {
        long ipPlace = context.getIpTriggerValue();
        MutableLong place = ipCounter(context.getSourceId());
        place.set(ipPlace);
      }
    }

    // The action fires after the lock is released.
    trigger(context, label, state, constraints);



  }


  /**
   * Create idp justification context.
   *
   * @param requestCriteria information about data access trying to get through.
   * @param quantity        how many rows have already been granted.
   * @return  justification context information.
   * @throws LowMemoryException if not enough memory to keep track of another counter.
   */
  @Override
  public IdpResponseCriteria createContext(IdpRequest requestCriteria, long quantity)
    throws LowMemoryException
  {
    IdpResponseCriteria responseCriteria  = new IdpResponseCriteria();
    String matchLabel           = requestCriteria.getLabel();
    String groupPolicy          = requestCriteria.getDescription();
    String sourceAddress        = requestCriteria.getTitle();


    responseCriteria.setSourceId(sourceAddress);
    responseCriteria.setLabel(matchLabel);

    boolean isCurrentUser       = requestCriteria.getType()
      == IdpRequest.IdpType.USER;

    // Counting happens only for applicable requests, and only when evaluateTriggers reports
    // nothing.
    if (isApplicable(matchLabel, groupPolicy, isCurrentUser))
    {
      boolean strict              = isCurrentUser && !isStrictMode();
      if (evaluateTriggers(sourceAddress, matchLabel, strict, responseCriteria).isEmpty())
      {
        if (isRestricted(sourceAddress, matchLabel))
        {
          fillContext(sourceAddress, matchLabel, strict, responseCriteria);
        }


        // The context may be filled before counting, and updateCounters then overwrites each
        // trigger flag it evaluates.
        updateCounters(responseCriteria, quantity, strict);
      }
    }

    return responseCriteria;
  }


  /**
   * Check whether sensor applies to particular entity (operation / user).
   *
   * @param matchLabel
   *        reference
   * @param groupPolicy
   *        typed description (role or administrative operation)
   * @param isFromUser
   *        should I assume it's from user.
   * @return  true iff we should operate on this entry.
   */
  private boolean isApplicable(
    String matchLabel,
    String groupPolicy,
    boolean isFromUser)
  {
    // Strict mode needs a non-empty label. A request without a group policy is checked for
    // membership in this sensor's policy; otherwise the policy names must match exactly.
    if (isStrictMode())
    {
      if (StringUtils.isEmpty(matchLabel))
      {
        return false;
      }
      String myGroupPolicy = getGroupPolicyName();
      if (groupPolicy == null)
      {
        AccessManager am    = AccessManager.getInstance();
        return am.getGroupPolicy(myGroupPolicy).isMember(matchLabel);
      }

      return myGroupPolicy.equals(groupPolicy);
    }

    // Outside strict mode, non-user requests always apply. User requests apply only when user
    // restriction is enabled.
    return !isFromUser || isUserRestrictionEnabled();

  }



  /**
   * Save live sensor state.
   *
   * @param idpFolder backup target folder.
   * @throws IOException on failure.
   */
  @Override
  public void saveState(final File idpFolder) throws IOException
  {
    super.saveState(idpFolder);
    writeStateFile(idpFolder, IP_PERIODS_FILE_NAME, ipCounters);
    writeStateFile(idpFolder, USER_PERIODS_FILE_NAME, userCounters);
  }

  /**
   * Restore sensor state.
   *
   * @param idpFolder  sensor persisted file folder.
   * @throws IOException on failure.
   * @throws SAXException on parse failure.
   */
  @Override
  public void loadState(final File idpFolder)
    throws IOException, SAXException
  {
    // Base state is restored first, then the IP counters, then the user counters.
    super.loadState(idpFolder);
    loadCounters(idpFolder, IP_PERIODS_FILE_NAME, ipCounters);
    loadCounters(idpFolder, USER_PERIODS_FILE_NAME, userCounters);
  }


  /**
   * Restore sensor cache state in the supplied caches at the supplied location.
   *
   * @param idpFolder location.
   * @param fileName  name of the state file.
   * @param ipAndLabelCounters  cache to load sensor state.
   * @throws IOException if read fails.
   * @throws SAXException on parse failure.
   */
  private void loadCounters(final File idpFolder,
                            final String fileName,
                            final ExpiringCache<String, MutableLong> ipAndLabelCounters)
    throws IOException, SAXException
  {
    File targetFile = new File(idpFolder, fileName);
    // A missing or zero-length file leaves the cache as it was instead of failing the parse.
    if (targetFile.exists() && targetFile.length() > 0L)
    {
      CacheXml.readLongEntries(ipAndLabelCounters, new FileInputStream(targetFile));
    }
  }


}
