package com.ralreza.server.idp;

import com.ralreza.server.SystemManager;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.idp.audit.AuditInfo;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.TimedCache;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.MutableInt;
import com.ralreza.util.CacheXml;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xml.sax.SAXException;

/**
 * The sensor implementation that factors out common code in the implementation
 * of various sensors.  It should be subclassed by each of the different
 * criterion implementation classes.
 */
abstract class AbstractSensor implements Sensor
{
	/**
	 * The name of the state file when the throttled ip entries
	 * are saved.
	 */
	private static final String THROTTLED_IPS_FILE = "throttledIps.xml";
	/**
	 * The name of the state file when the throttled user entries
	 * are saved.
	 */
	private static final String THROTTLED_USERS_FILE = "throttledUsers.xml";
	/**
	 * The name of the state file when the blocked ip entries
	 * are saved.
	 */
	private static final String BLOCKED_IPS_FILE = "blockedIps.xml";
	/**
	 * The name of the state file when the blocked user entries
	 * are saved.
	 */
	private static final String BLOCKED_USERS_FILE = "blockedUsers.xml";

	/**
	 * The shared criteria used when the caller supplies none.
	 */
	private static final IdpResponseCriteria DEFAULT_CONTEXT = new IdpResponseCriteria();

	/**
	 * The divisor that turns a throttle percentage into a fraction.
	 */
	private static final int PERCENT_SCALE = 100;

	/**
	 * Eight hours in seconds: 8 * 3600 = 28,800, well within int range.
	 */
	private static final int CACHE_EXPIRY_SECONDS = (int) TimeUnit.HOURS.toSeconds(8L);

	/**
	* The logger for sensor messages.
	*/
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
	/**
	 * The info included in the audit records.
	 */
	public static final AuditInfo DEFAULT_INFO = new AuditInfo();

	private final CriterionSensors context;
	private String ruleName;
    private String message = "";
	/**
	 * This default holds until setCriterionId runs; setCriterionValue and buildAuditRecord look
	 * the criterion up by this id.
	 */
	private Integer criterionId = IdpCriterion.MAX_PAYLOAD_SIZE.getId();
    private Long criterionValue = Long.valueOf(0L);
	/**
	 * A multiplier of 1 leaves criterion values unchanged.
	 */
	private long valueMultiplier = 1L;
	private int period = IdpUnits.DEFAULT_PERIOD;
	private String scheduleName = "Anytime";
	private String actionName;
	private boolean strictMode;
	private String groupPolicyName;
	private boolean ipRestrictionEnabled;
	private boolean userRestrictionEnabled;

	private final ExpiringCache<String, MutableInt> throttledIps
		= new ExpiringCache<>("idp", 1L);
	private final ExpiringCache<String, MutableInt> throttledUsers
		= new ExpiringCache<>("idp", 1L);
	private final ExpiringCache<String, MutableInt> blockedIps
		= new ExpiringCache<>("idp", 1L);
	private final ExpiringCache<String, MutableInt> blockedUsers
		= new ExpiringCache<>("idp", 1L);

	/**
	 * The last time (in milliseconds past the epoch) that this sensor was
	 * last logged.
	 */
	private long lastLogTime;
	/**
	 * The last time (in milliseconds past the epoch) that this sensor had sent
	 * a snmp trap.
	 */
	private long lastSnmpTrapTime;

	/**
	 * The number of firings counted since the last log.
	 */
	private int loggingCounter;
	/**
	 * The counter reported when the snmp trap wait has elapsed.
	 */
	private int snmpTrapCounter;

	/**
	* The last firing state of this sensor. No State means no firing.
	*/
	private EnumSet<Sensor.FiringState> firingStates = EnumSet.noneOf(Sensor.FiringState.class);

	 /**
	 * The lock guarding the logging and snmp trap counters.
	 */
	private final Object lock = new Object();

	/**
	 * Whether this criterion is enabled.
	 */
	private boolean enabled = true;

	/**
	 * Whether a save is needed to persist changes.
	 */
	private boolean pendingSave;

	/** The cached messages for the reason a user is throttled/blocked */
	private final Map<String, String> userMessages = new HashMap<>();

	/** The cached messages for the reason an ip is throttled/blocked */
	private final Map<String, String> ipMessages = new HashMap<>();

	/**
	 * Creates a new instance with the associated context.
	 *
	 * @param criteriaSensors the context to use.
	 */
	protected AbstractSensor(CriterionSensors criteriaSensors)
	{
		this.context = criteriaSensors;
		// Eight hours becomes each cache's default expiry. Entries added with a positive period
		// use that period instead.
		throttledIps.setExpirationSeconds(CACHE_EXPIRY_SECONDS);
		throttledUsers.setExpirationSeconds(CACHE_EXPIRY_SECONDS);
		blockedIps.setExpirationSeconds(CACHE_EXPIRY_SECONDS);
		blockedUsers.setExpirationSeconds(CACHE_EXPIRY_SECONDS);
	}

	/**
	 * Returns back the context.
	 *
	 * @return the context.
	 */
	@Override
	public final CriterionSensors getContext()
	{
		return context;
	}

	/**
	* Returns the most recent firing state of this sensor.
	*/
	@Override
	public final EnumSet<Sensor.FiringState> getFiringStates()
	{
		// This returns the live set that fireAction adds to. resetFiringStates swaps in a new set,
		// so a set obtained earlier keeps its old contents.
		return firingStates;
	}

	/** Reset firing states to none */
	@Override
	public final void resetFiringStates()
	{
		firingStates = EnumSet.noneOf(Sensor.FiringState.class);
	}

    /**
     * Returns back the message associated with this criterion.
     * @return the message associated with this criterion
     */
    @Override
    public final String getMessage()
    {
        return message;
    }

    /**
     * Sets the message associated with this criterion.
     * @param message the message associated with this criterion.
     */
    protected final void setMessage(String message)
    {
        // A null message is ignored and the previous one, initially empty, is kept.
        if(message != null)
            this.message = message;
    }

	/**
	 * Returns back the criterion id.
	 * @return the criterion id.
	 */
	@Override
	public final Integer getCriterionId()
	{
		return criterionId;
	}

	/**
	 * Sets the criterion id.
	 * @param criterionId the criterion id.
	 */
	protected final void setCriterionId(Integer criterionId)
	{
		this.criterionId = criterionId;
	}

	/**
	 * Returns back the criterionValue.
	 *
	 * @return the criterionValue.
	 */
	@Override
	public final long getCriterionValue()
	{
		return criterionValue;
	}

	/**
	 * Returns the value to used to evaluate events or requests against.
	 *
	 * @param ipValue the value of the request or event's ip address.
	 * @param userMessage the message of the well-known key.
	 *
	 * @return the value.
	 */
	protected final long getEffectiveValue(String ipValue, String userMessage)
	{
		// Whether a throttle applies to this request.
		boolean tight = isRestricted(ipValue, userMessage);

		// Return the criterion value if restrictions don't matter, or
		// the modified value.
		return tight ? scaleValue(true) : criterionValue;
	}

	/**
	 * Returns the value to used to evaluate events or requests against.
	 *
	 * @param ipValue the value of the request or event's ip address.
	 * @param userMessage the message of the well-known key.
	 *
	 * @return the value.
	 */
	protected final long getInverseEffectiveValue(String ipValue, String userMessage)
	{
		// Whether a throttle applies to this request.
		boolean tight = isRestricted(ipValue, userMessage);

		// Return the criterion value if restrictions don't matter, or
		// the modified value.
		return tight ? scaleValue(false) : criterionValue;
	}

	/**
	 * Returns back the message associated with the specified ip
	 * address.
	 *
	 * @param ipAddress the ip address.
	 *
	 * @return the message or {@code null}, if one cannot be found.
	 */
	@Override
	public final String getIpMessage(String ipAddress)
	{
		// Check the all ip address if ip account lockout is disabled.
		if (!ipRestrictionEnabled)
		{
			// With ip restriction disabled, fireAction creates no per-ip entries, so every address
			// gets the message stored under the all-ips key.
			return ipMessages.get("255.255.255.255");
		}

		// Otherwise check for the ip address.
		return ipMessages.get(ipAddress);
	}

	/**
	 * Returns back the message associated with the specified user
	 * message.
	 *
	 * @param userMessage the user message.
	 *
	 * @return the message or {@code null}, if one cannot be found.
	 */
	@Override
	public final String getUserMessage(String userMessage)
	{
		if (userMessage == null)
		{
			return null;
		}
		return userMessages.get(userMessage);
	}

	/**
	 * Returns back how many times the specified ip address has
	 * been blocked.
	 *
	 * @param ipAddress the ip address.
	 *
	 * @return how many times the specified ip address has been
	 * blocked.
	 */
	@Override
	public final int getBlockedIpCount(String ipAddress)
	{
		// The checked for value.
		MutableInt value = blockedIps.get(ipAddress);

		// Non-persisted values are zero, or the stored value.
		return value == null ? 0 : value.getValue();
	}


	/**
	 * Returns back how many times the specified user message has
	 * been blocked.
	 *
	 * @param userMessage the user message.
	 *
	 * @return how many times the specified user message has been
	 * blocked.
	 */
	@Override
	public final int getBlockedUserCount(String userMessage)
	{
		// Short-circuit null keys.
		if (userMessage == null)
		{
			return 0;
		}

		// The checked for value.
		MutableInt value = blockedUsers.get(userMessage);

		// Non-persisted values are zero, or the stored value.
		return value == null ? 0 : value.getValue();
	}

	/**
	 * Returns back how many times the specified ip address has
	 * been throttled.
	 *
	 * @param ipAddress the ip address.
	 *
	 * @return how many times the specified ip address has been
	 * throttled.
	 */
	@Override
	public final int getThrottledIpCount(String ipAddress)
	{
		// The checked for value.
		MutableInt value = throttledIps.get(ipAddress);

		// Non-persisted values are zero, or the stored value.
		return value == null ? 0 : value.getValue();
	}

	/**
	 * Returns back how many times the specified user message has
	 * been throttled.
	 *
	 * @param userMessage the user message.
	 *
	 * @return how many times the specified user message has been
	 * throttled.
	 */
	@Override
	public final int getThrottledUserCount(String userMessage)
	{
		// Short-circuit null keys.
		if (userMessage == null)
		{
			return 0;
		}

		// The checked for value.
		MutableInt value = throttledUsers.get(userMessage);

		// Non-persisted values are zero, or the stored value.
		return value == null ? 0 : value.getValue();
	}

	/**
	 * Returns whether the specified event should be restricted
	 * through one of the throttling configurations.
	 *
	 * @param ipAddress the ip address of the event.
	 * @param userMessage the well-known key of the event.
	 *
	 * @return whether the specified event should be restricted
	 * through one of the throttling configurations.
	 */
	protected final boolean isRestricted(String ipAddress, String userMessage)
	{
		// The all-ips throttle applies even when ip restriction is disabled; the per-ip and
		// per-user checks each depend on their own flag.
		return isIpThrottled(ipAddress)
			|| isUserThrottled(userMessage) || isAllIpsThrottled();
	}

	/**
	 * Returns whether the specified ip address should be throttled.
	 *
	 * @param ipAddress the ip address to check.
	 *
	 * @return whether the specified ip address should be throttled.
	 */
	protected final boolean isIpThrottled(String ipAddress)
	{
		// Ip throttling is only used when ip restriction is enabled.
		return ipRestrictionEnabled && throttledIps.get(ipAddress) != null;
	}

	/**
	* Throttles the specified ip address.
	*
	* @param ipAddress the ip address to throttle.
	* @param action the action that handles throttling.
	* @param msg the error message that detailed the reason for throttling.
	*/
	private final void throttleIp(String ipAddress, IdpAction action, String msg)
		throws LowMemoryException
	{
		// A period of zero or less means the entry does not expire.
		if (!isIpThrottled(ipAddress))
		{
			// Only the first throttle creates the entry and records its message. A repeat keeps
			// the original expiry and message, and a save is scheduled either way.
			int period = action.getAccessRestrictionPeriod();
			if (period <= 0)
			{
				throttledIps.putNoExpiry(ipAddress, new MutableInt());
			}
			else
			{
				throttledIps.putWithExpiry(ipAddress, new MutableInt(), period);
			}
			ipMessages.put(ipAddress, msg);
		}
		scheduleSave();
	}

	/**
	 * Returns whether the specified user message should be throttled.
	 *
	 * @param userMessage the well-known key to check.
	 *
	 * @return whether the specified user message should be throttled.
	 */
	protected final boolean isUserThrottled(String userMessage)
	{
		// User throttling is only used when user restriction is enabled.
		return userRestrictionEnabled
			&& userMessage != null && throttledUsers.get(userMessage) != null;
	}

	/**
	 * Throttles the specified user message.
	 *
	 * @param userMessage the user message to throttle.
	 * @param action the action that handles throttling.
	 * @param msg the error message that detailed the reason for throttling.
	 */
	private final void throttleUser(String userMessage, IdpAction action, String msg)
		throws LowMemoryException
	{
		// A period of zero or less means the entry does not expire.
		if (!isUserThrottled(userMessage))
		{
			// Same rule as for ips: a repeat throttle keeps the first expiry and message.
			int period = action.getAccessRestrictionPeriod();
			if (period <= 0)
			{
				throttledUsers.putNoExpiry(userMessage, new MutableInt());
			}
			else
			{
				throttledUsers.putWithExpiry(userMessage, new MutableInt(), period);
			}
			userMessages.put(userMessage, msg);
		}
		scheduleSave();
	}

	/**
	 * Returns whether all access should be throttled.  If this is
	 * true, then ip and user messages can be ignored.
	 *
	 * @return whether all access should be throttled..
	 */
	protected final boolean isAllIpsThrottled()
	{
		return throttledIps.get("255.255.255.255") != null;
	}

	/**
	* Throttles all ip addresses.
	*
	* @param action the action that handles throttling.
	*/
	private final void throttleAllIps(IdpAction action)
		throws LowMemoryException
	{
		// A period of zero or less means the entry does not expire.
		if (!isAllIpsThrottled())
		{
			// The all-ips entry gets no message here; fireAction stores it under the same key
			// right after.
			int period = action.getAccessRestrictionPeriod();
			MutableInt value = new MutableInt();
			if (period <= 0)
			{
				throttledIps.putNoExpiry("255.255.255.255", value);
			}
			else
			{
				throttledIps.putWithExpiry("255.255.255.255", value, period);
			}
		}
		scheduleSave();
	}

	/**
	 * Scales the criterion value by the action's throttle percent.  When
	 * the system is <i>tight</i>, the value is multiplied by the percentage,
	 * otherwise it is divided by it.
	 *
	 * @param tight whether the system is in a <i>tight</i> state, where
	 * restrictions are in place for various ip addresses and user messages.
	 *
	 * @return the value to be used for event actions.
	 */
	private final long scaleValue(boolean tight)
	{
		IdpAction idpAction = IdpManager.getInstance().getIdpAction(actionName);

		// The base value and the effective percentage.
		long baseValue = criterionValue;
		// This is integer arithmetic on longs. With a criterion value of 200 and a throttle
		// percent of 50, the tight result is 200 * 50 / 100 = 100 and the loose result is 200 *
		// 100 / 50 = 400. Multiplying before dividing keeps small values from collapsing to zero,
		// but remainders are still dropped: 7 at 33 percent gives 231 / 100 = 2.
		int percentValue = idpAction.getThrottlePercent();

		// The results.
		return tight ? (baseValue * percentValue) / PERCENT_SCALE
			: (baseValue * PERCENT_SCALE) / percentValue;
	}

	/**
	 * Fills in the context with appropriate throttling values for those
	 * parameters already set in the criteria (most likely the ip address
	 * and the user name).
	 *
	 * @param ip the ip address of the request.
	 * @param userMessage the well-known key of the request.
	 * @param strictCheckOnly whether only strict checking of data should be done.
	 */
	protected final void fillContext(String ip, String userMessage, boolean strictCheckOnly)
	{
		// The target is the single static DEFAULT_CONTEXT shared by all sensors. The lasting
		// effect of this call is the counter increments on this sensor's caches.
		fillContext(ip, userMessage, strictCheckOnly, DEFAULT_CONTEXT);
	}

	/**
	 * Fills in the context with appropriate throttling values for those
	 * parameters already set in the criteria (most likely the ip address
	 * and the user name).
	 *
	 * @param ip the ip address of the request.
	 * @param userMessage the well-known key of the request.
	 * @param strictCheckOnly whether only strict checking of data should be done.
	 * @param criteria the criteria to fill in.
	 */
	protected final void fillContext(String ip, String userMessage, boolean strictCheckOnly, IdpResponseCriteria criteria)
	{
		if (isAllIpsThrottled())
		{
			criteria.setEveryoneThrottled(true);
			criteria.setEveryoneThrottledValue(incrementAllIpsThrottled());
		}
		// The ip throttle is skipped entirely in strict-check-only mode. The all-ips and user
		// throttles are still recorded and counted.
		if (isIpThrottled(ip) && !strictCheckOnly)
		{
			criteria.setIpThrottled(true);
			criteria.setIpThrottledValue(incrementThrottledIp(ip));
		}
		if (isUserThrottled(userMessage))
		{
			criteria.setUserThrottled(true);
			criteria.setUserThrottledValue(incrementThrottledUser(userMessage));
		}
	}

	/**
	 * Returns which blocking triggers are set for the specified ip
	 * and user message.
	 *
	 * @param ip the ip address.
	 * @param userMessage the user message.
	 * @param strictCheckOnly Whether only strict checking of data should be done
	 * @return the set of sources of blocking.
	 */
	protected final EnumSet<Sensor.TriggerSource> evaluateTriggers(String ip,
		String userMessage, boolean strictCheckOnly)
	{
		// Like fillContext, this writes into the shared DEFAULT_CONTEXT; the returned set and the
		// counter increments are what callers act on.
		return evaluateTriggers(ip, userMessage, strictCheckOnly, DEFAULT_CONTEXT);
	}

	/**
	 * Returns which blocking triggers are set for the specified ip
	 * and user message.
	 *
	 * @param ip the ip address.
	 * @param userMessage the user message.
	 * @param strictCheckOnly Whether only strict checking of data should be done
	 * @param criteria the criteria to record the blocking states in.
	 * @return the set of sources of blocking.
	 */
	protected final EnumSet<Sensor.TriggerSource> evaluateTriggers(String ip,
		String userMessage, boolean strictCheckOnly, IdpResponseCriteria criteria)
	{
		// A block on all ips short-circuits. Both sources are reported, and the per-ip and
		// per-user counters are neither checked nor advanced.
		if (isAllIpsBlocked())
		{
			criteria.setEveryoneBlocked(true);
			criteria.setEveryoneBlockedValue(incrementAllIpsBlocked());
			return EnumSet.of(Sensor.TriggerSource.IP, Sensor.TriggerSource.USER);
		}
		else
		{
			// Otherwise, check for blocked ips or user messages.
			EnumSet<Sensor.TriggerSource> retVal = EnumSet.noneOf(Sensor.TriggerSource.class);
			if (isIpBlocked(ip))
			{
				criteria.setIpBlocked(true);
				// In strict-check-only mode the ip is still reported as blocked, but its counter
				// is not advanced; the user counter always is.
				if (!strictCheckOnly)
				{
					criteria.setIpBlockedValue(incrementBlockedIp(ip));
				}
				retVal.add(Sensor.TriggerSource.IP);
			}
			if (isUserBlocked(userMessage))
			{
				criteria.setUserBlocked(true);
				criteria.setUserBlockedValue(incrementBlockedUser(userMessage));
				retVal.add(Sensor.TriggerSource.USER);
			}
			return retVal;
		}
	}

	/**
	 * Returns which blocking triggers are set in the specified criteria,
	 * copying their counters into this sensor.
	 *
	 * @param ip the ip address.
	 * @param userMessage the user message.
	 * @param strictCheckOnly Whether only strict checking of data should be done
	 * @param criteria the criteria containing the blocking states.
	 * @return the set of sources of blocking.
	 */
	protected final EnumSet<Sensor.TriggerSource> evaluateTriggersFromContext(
		String ip, String userMessage, boolean strictCheckOnly, IdpResponseCriteria criteria)
	{
		// Handle block all quickly so we stop checking.
		if (criteria.isEveryoneBlocked())
		{
			// Copy the counter from the criteria.
			int instance = criteria.getEveryoneBlockedValue();
			// Counters copied from the criteria replace this sensor's values rather than adding to
			// them, and a key with no entry here is ignored. No save is scheduled, so copied
			// counts reach the state files only when some other change schedules one.
			setCounter(blockedIps, "255.255.255.255", instance);
			return EnumSet.of(Sensor.TriggerSource.IP, Sensor.TriggerSource.USER);
		}
		else
		{
			// Otherwise, check for blocked ips or user messages.
			EnumSet<Sensor.TriggerSource> retVal = EnumSet.noneOf(Sensor.TriggerSource.class);
			if (criteria.isIpBlocked())
			{
				if (!strictCheckOnly)
				{
					// Copy the counter from the criteria.
					int instance = criteria.getIpBlockedValue();
					setCounter(blockedIps, ip, instance);
				}
				retVal.add(Sensor.TriggerSource.IP);
			}
			if (criteria.isUserBlocked())
			{
				// Copy the counter from the criteria.
				int instance = criteria.getUserBlockedValue();
				setCounter(blockedUsers, userMessage, instance);
				retVal.add(Sensor.TriggerSource.USER);
			}
			return retVal;
		}
	}

	/**
	 * Returns whether the specified ip address should be blocked.
	 *
	 * @param ipAddress the ip address to check.
	 *
	 * @return whether the specified ip address should be blocked.
	 */
	protected final boolean isIpBlocked(String ipAddress)
	{
		// Ip blocking is only used when ip restriction is enabled.
		return ipRestrictionEnabled
			&& (blockedIps.get(ipAddress) != null);
	}

	/**
	 * Blocks the specified client ip address.
	 *
	 * @param ipAddress the ip address to block.
	 * @param action the action that handles blocking.
	 * @param msg the error message that detailed the reason for blocking.
	 */
	private final void blockIp(String ipAddress, IdpAction action, String msg)
		throws LowMemoryException
	{
		// A period of zero or less means the entry does not expire.
		if (!isIpBlocked(ipAddress))
		{
			// A repeat block keeps the first expiry and message but still schedules a save.
			int period = action.getAccessRestrictionPeriod();
			if (period <= 0)
			{
				blockedIps.putNoExpiry(ipAddress, new MutableInt());
			}
			else
			{
				blockedIps.putWithExpiry(ipAddress, new MutableInt(), period);
			}
			ipMessages.put(ipAddress, msg);
		}
		scheduleSave();
	}

	/**
	 * Returns whether the specified user message should be blocked.
	 *
	 * @param userMessage the well-known key to check.
	 *
	 * @return whether the specified user message should be blocked.
	 */
	protected final boolean isUserBlocked(String userMessage)
	{
		// User blocking is only used when user restriction is enabled.
		return userRestrictionEnabled && userMessage != null && (blockedUsers.get(userMessage) != null);
	}

	private final void blockUser(String userMessage, IdpAction action, String msg)
		throws LowMemoryException
	{
		// A period of zero or less means the entry does not expire.
		if (userMessage != null && !isUserBlocked(userMessage))
		{
			int period = action.getAccessRestrictionPeriod();
			if (period <= 0)
			{
				blockedUsers.putNoExpiry(userMessage, new MutableInt());
			}
			else
			{
				blockedUsers.putWithExpiry(userMessage, new MutableInt(), period);
			}
			userMessages.put(userMessage, msg);
		}
		scheduleSave();
	}

	/**
	 * Returns whether all ip addresses should be blocked.
	 *
	 * @return whether all ip addresses should be blocked.
	 */
	protected final boolean isAllIpsBlocked()
	{
		return blockedIps.get("255.255.255.255") != null;
	}

	/**
	* Blocks all ip addresses.
	*
	* @param action the action that handles blocking.
	*/
	private final void blockAllIps(IdpAction action)
		throws LowMemoryException
	{
		// A period of zero or less means the entry does not expire.
		if (!isAllIpsBlocked())
		{
			int period = action.getAccessRestrictionPeriod();
			MutableInt value = new MutableInt();
			if (period <= 0)
			{
				blockedIps.putNoExpiry("255.255.255.255", value);
			}
			else
			{
				blockedIps.putWithExpiry("255.255.255.255", value, period);
			}
		}
		scheduleSave();
	}

	@Override
	public final void unblockUser(String userMessage)
	{
		removeFromList(userMessage, blockedUsers);
		scheduleSave();
	}

	public void removeFromList(String userMessage, ExpiringCache<String, MutableInt> list)
	{
		// A null key removes nothing, though the callers still schedule a save.
		if (userMessage != null)
		{
			list.remove(userMessage);
			// Max-rate sensors also clear their own state for this user.
			if (this instanceof MaxRateSensor)
			{
				((MaxRateSensor)this).clearUser(userMessage);
			}
		}

	}

	@Override
	public final void unthrottleUser(String userMessage)
	{
		removeFromList(userMessage, throttledUsers);
		scheduleSave();
	}

	@Override
	public final void unblockIp(String ipAddress)
	{
		blockedIps.remove(ipAddress);
		// Max-rate sensors also clear their own state for this ip.
		if (this instanceof MaxRateSensor)
		{
			((MaxRateSensor)this).clearIp(ipAddress);
		}
		scheduleSave();
	}

	@Override
	public final void unthrottleIp(String ipAddress)
	{
		throttledIps.remove(ipAddress);
		if (this instanceof MaxRateSensor)
		{
			((MaxRateSensor)this).clearIp(ipAddress);
		}
		scheduleSave();
	}

	@Override
	public final Date getBlockedIpExpiry(String ipAddress)
	{
		return blockedIps.getExpiryDate(ipAddress);
	}

	@Override
	public final Date getThrottledIpExpiry(String ipAddress)
	{
		return throttledIps.getExpiryDate(ipAddress);
	}

	@Override
	public final Date getBlockedUserExpiry(String userMessage)
	{
		if (userMessage != null)
		{
			return blockedUsers.getExpiryDate(userMessage);
		}
		return null;
	}

	@Override
	public final Date getThrottledUserExpiry(String userMessage)
	{
		if (userMessage != null)
		{
			return throttledUsers.getExpiryDate(userMessage);
		}
		return null;
	}

	/**
	 * Sets the criterion value to the specified value.
	 *
	 * @param value the criterion value.
	 */
	protected final void setCriterionValue(long value)
	{
		// Negative values are clamped to 0. The multiplier is applied only here, at set time,
		// using whatever criterion id is held now. So setCriterionId and setValueMultiplier must
		// run before this, and a multiplier set afterwards does not change the stored value. For a
		// multiplied criterion, 3 with a multiplier of 1000 stores 3000.
		criterionValue = Math.max(value, 0L);
		if (IdpCriterion.getCriterion(criterionId).isMultiplied())
			criterionValue = criterionValue.intValue() * valueMultiplier;
	}

	/**
	 * Sets the value multiplier.
	 *
	 * @param value the value multiplier.
	 */
	protected final void setValueMultiplier(long value)
	{
		valueMultiplier = value;
	}

	/**
	 * Returns back the period.
	 *
	 * @return the period.
	 */
	@Override
	public final int getPeriod()
	{
		return period;
	}

	/**
	 * Set the period to the specified value.
	 *
	 * @param period the period.
	 */
	protected void setPeriod(int period)
	{
		// Negative periods are clamped to 0.
		this.period = Math.max(period, 0);
	}

	/**
	 * Returns back the actionName.
	 *
	 * @return the actionName.
	 */
	@Override
	public final String getActionName()
	{
		return actionName;
	}

	/**
	 * Returns whether the action of this sensor aborts in stealth mode.
	 *
	 * @return whether the action of this sensor aborts in stealth mode.
	 */
	@Override
	public final boolean isStealth()
	{
		IdpAction action = IdpManager.getInstance().getIdpAction(actionName);
		return action != null && action.isStealth();
	}

	/**
	 * Sets the action name.
	 *
	 * @param actionName the action name.
	 */
	protected final void setActionName(String actionName)
	{
		this.actionName = actionName;
	}

	/**
	 * Returns whether this criterion is enabled.
	 *
	 * @return whether this criterion is enabled.
	 */
	@Override
	public final boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Sets whether this criterion is enabled.
	 *
	 * @param enabled whether this criterion is enabled.
	 */
	protected final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Sets the ruleName to the specified value.
	 * @param ruleName the name of the rule.
	 */
	protected final void setRuleName(String ruleName)
	{
		this.ruleName = ruleName;
	}

	/**
	 * Returns back the name of the rule.
	 *
	 * @return the name of the rule.
	 */
	@Override
	public final String getRuleName()
	{
		return ruleName;
	}

	/**
	 * Sets the idpSchedule to the specified value.
	 * @param scheduleName the name of the schedule.
	 */
	protected final void setScheduleName(String scheduleName)
	{
		this.scheduleName = scheduleName;
	}

	protected final String getScheduleName()
	{
		return scheduleName;
	}

	/**
	 * Returns back the strictMode.
	 *
	 * @return the strictMode.
	 */
	protected final boolean isStrictMode()
	{
		return strictMode;
	}

	/**
	 * Sets the strictMode.
	 *
	 * @param strictMode the strictMode.
	 */
	protected final void setStrictMode(boolean strictMode)
	{
		this.strictMode = strictMode;
	}

	/**
	 * Returns back the groupPolicy.
	 *
	 * @return the groupPolicy.
	 */
	protected final String getGroupPolicyName()
	{
		return groupPolicyName;
	}

	/**
	 * Sets the groupPolicy.
	 *
	 * @param groupPolicy the groupPolicy.
	 */
	protected final void setGroupPolicyName(String groupPolicy)
	{
		this.groupPolicyName = groupPolicy;
	}

	/**
	 * Returns whether ip account lockout should be employed.
	 *
	 * @return whether ip account lockout should be employed.
	 */
	protected final boolean isIpRestrictionEnabled()
	{
		return ipRestrictionEnabled;
	}

	/**
	 * Sets whether ip account lockout should be employed.
	 *
	 * @param ipRestriction whether ip account lockout should be employed.
	 */
	protected final void setIpRestrictionEnabled(boolean ipRestriction)
	{
		this.ipRestrictionEnabled = ipRestriction;
	}

	/**
	 * Returns whether the associated user will be prevented from authenticating
	 * if account lockout occurs.
	 *
	 * @return whether the associated user will be prevented from authenticating
	 * if account lockout occurs.
	 */
	protected final boolean isUserRestrictionEnabled()
	{
		return userRestrictionEnabled;
	}

	/**
	 * Sets whether the associated user will be prevented from authenticating
	 * if account lockout occurs.
	 *
	 * @param userRestriction whether the associated user will be prevented
	 * from authenticating if account lockout occurs.
	 */
	protected final void setUserRestrictionEnabled(boolean userRestriction)
	{
		this.userRestrictionEnabled = userRestriction;
	}


	/**
	 * Processes the specified event.  If the criterion is exceeded, then the
	 * appropriate action will be taken.  If the criterion is not exceeded,
	 * then the request will be examined to see if current restrictions apply
	 * to it.  If they do, then appropriate behaviors for information requests
	 * will be noted.
	 *
	 * @param eventId the id of the event to check.
	 * @param eventType the type of the event.
	 * @param processState the process state associated with the event.
	 * @param constraintSet the constraint set containing the event context.
	 *
	 * @throws ConstraintException if the firing action aborts the request.
	 * @throws LowMemoryException if it looked like storing a throttled/blocked
	 * entry so low memory it could not be stored.
	 */
	@Override
	public final void handleEventById(long eventId, String eventType,
		ProcessState processState, ConstraintSet constraintSet)
		throws ConstraintException, LowMemoryException
	{
		// The key is resolved before the policy check, so triggers, the entry and any restriction
		// all use the same key.
		String userMessage = resolveKey(processState, constraintSet);

		// Only handle requests this sensor applies to.
		if (matchesPolicy(processState.getAccessUser(), constraintSet.isStrictCheck()))
		{
			// Strict-check-only means the constraint set asks for a strict check but this sensor
			// is not in strict mode. It narrows which triggers fire the action and which counters
			// advance.
			boolean strictCheckOnly = constraintSet.isStrictCheck() && !isStrictMode();

			// Check against throttling configuration, if needed.
			String ipAddress = processState.getClientHost();
			EnumSet<Sensor.TriggerSource> triggers = evaluateTriggers(
				ipAddress, userMessage, strictCheckOnly);
			if (!triggers.isEmpty())
			{
				// Fire the associated action.
				IdpEntry entry = createEventById(eventId, eventType, ipAddress, userMessage);
				// In strict-check-only mode, only a user trigger fires the action here and in
				// handleEventWithContext; handleEvent requires an ip trigger instead.
				if (!strictCheckOnly || triggers.contains(Sensor.TriggerSource.USER))
				{
					fireAction(entry, processState, triggers, constraintSet);
				}
			}

			// Fill in appropriate throttling configuration, if needed.
			else
			{
				// Throttle values are filled only when nothing is blocked, and the subclass
				// restriction step runs only in that case.
				if (isRestricted(ipAddress, userMessage))
				{
					fillContext(ipAddress, userMessage, strictCheckOnly);
				}
				applyEventRestriction(eventId, eventType, processState, constraintSet);
			}
		}
	}

	/**
	 * Processes the specified event.  If the criterion is exceeded, then the
	 * appropriate action will be taken.  If the criterion is not exceeded,
	 * then the request will be examined to see if current restrictions apply
	 * to it.  If they do, then appropriate behaviors for information requests
	 * will be noted.
	 *
	 * @param username the username associated with the event.
	 * @param ipAddress the ip address associated with the event.
	 * @param processState the process state associated with the event.
	 * @param constraintSet the constraint set containing the event context.
	 *
	 * @throws ConstraintException if the firing action aborts the request.
	 * @throws LowMemoryException if it looked like storing a throttled/blocked
	 * entry so low memory it could not be stored.
	 */
	@Override
	public final void handleEvent(String username, String ipAddress,
		ProcessState processState, ConstraintSet constraintSet)
		throws ConstraintException, LowMemoryException
	{
		String userMessage = resolveKey(processState, constraintSet);

		// Only handle requests this sensor applies to.
		if (matchesPolicy(processState.getAccessUser(), constraintSet.isStrictCheck()))
		{
			boolean strictCheckOnly = constraintSet.isStrictCheck() && !isStrictMode();

			// Check against throttling configuration, if needed.
			String userIp = processState.getClientHost();
			EnumSet<Sensor.TriggerSource> triggers = evaluateTriggers(
				userIp, userMessage, strictCheckOnly);
			if (!triggers.isEmpty())
			{
				// Fire the associated action.
				IdpEntry entry = createEvent(username, ipAddress, userIp, userMessage);
				// In strict-check-only mode, only an ip trigger fires the action on this path.
				if (!strictCheckOnly || triggers.contains(Sensor.TriggerSource.IP))
				{
					fireAction(entry, processState, triggers, constraintSet);
				}
			}

			// Fill in appropriate throttling configuration, if needed.
			else
			{
				if (isRestricted(userIp, userMessage))
				{
					fillContext(userIp, userMessage, strictCheckOnly);
				}
				applyRestriction(username, ipAddress, processState, constraintSet);
			}
		}
	}

	/**
	 * Process the specified event, which did not cause the idp value to be
	 * exceeded.
	 * @param eventId the id of the event to handle
	 * @param eventType the type of the event to handle.
	 * @param processState the process state for the request.
	 * @param constraintSet the set of constraints containing the user context.
	 *
	 * @throws ConstraintException if there was an error processing the event.
	 * @throws LowMemoryException if it looked like storing a throttled/blocked
	 * entry so low memory it could not be stored.
	 */
	protected abstract void applyEventRestriction(long eventId, String eventType,
		ProcessState processState, ConstraintSet constraintSet)
		throws ConstraintException, LowMemoryException;

	/**
	 * Process the specified context, which did not cause the idp value to be
	 * exceeded.
	 * @param criteria the context to handle
	 * @param eventType the type of the event to handle.
	 * @param processState the process state for the request.
	 * @param constraintSet the set of constraints containing the user context.
	 *
	 * @throws ConstraintException if there was an error processing the context.
	 * @throws LowMemoryException if it looked like storing a throttled/blocked
	 * entry so low memory it could not be stored.
	 */
	protected void applyContextRestriction(IdpResponseCriteria criteria, String eventType,
		ProcessState processState, ConstraintSet constraintSet)
		throws LowMemoryException, ConstraintException
	{
		// This does nothing by default; sensors that handle contexts override it.
		return;
	}

	/**
	 * Process the specified event, which did not cause the idp value to be
	 * exceeded.
	 *
	 * @param username the username for the request.
	 * @param ipAddress the ip address of the request.
	 * @param processState the process state for the request.
	 * @param constraintSet the set of constraints containing the user context.
	 *
	 * @throws ConstraintException if there was an error processing the event.
	 * @throws LowMemoryException if it looked like storing a throttled/blocked
	 * entry so low memory it could not be stored.
	 */
	protected abstract void applyRestriction(String username, String ipAddress,
		ProcessState processState, ConstraintSet constraintSet)
		throws ConstraintException, LowMemoryException;

		/**
	 * @return what a firing of this sensor restricts: the ip address and the user as the rule
	 * enforces them, or both when it enforces neither (everyone is restricted)
	 */
	protected final EnumSet<Sensor.TriggerSource> configuredTriggerSources()
	{
		EnumSet<Sensor.TriggerSource> sources = EnumSet.noneOf(Sensor.TriggerSource.class);
		if (isIpRestrictionEnabled())
		{
			sources.add(Sensor.TriggerSource.IP);
		}
		if (isUserRestrictionEnabled())
		{
			sources.add(Sensor.TriggerSource.USER);
		}
		return sources.isEmpty() ? EnumSet.allOf(Sensor.TriggerSource.class) : sources;
	}

	/**
	 * Throws an exception, indicating that somebody has used the wrong processing method
	 * for the criterion implementation.
	 */
	protected static final void throwProgrammingError()
	{
		throw new IllegalArgumentException(ResourceBundleWrapper.LOGGING.getString("IDP_SENSOR_PROGRAMMING_ERROR"));
	}

	/**
	 * Returns back all the blocked users.
	 *
	 * @return all the blocked users.
	 */
	@Override
	public final String[] getBlockedUsers()
	{
		return blockedUsers.keys().toArray(new String[0]);
	}

	/**
	 * Returns back all the throttled users.
	 *
	 * @return all the throttled users.
	 */
	@Override
	public final String[] getThrottledUsers()
	{
		return throttledUsers.keys().toArray(new String[0]);
	}

	/**
	 * Returns back all the blocked ips.
	 *
	 * @return all the blocked ips.
	 */
	@Override
	public final String[] getBlockedIps()
	{
		return blockedIps.keys().toArray(new String[0]);
	}

	/**
	 * Returns back all the throttled ips.
	 *
	 * @return all the throttled ips.
	 */
	@Override
	public final String[] getThrottledIps()
	{
		return throttledIps.keys().toArray(new String[0]);
	}

	 /**
	 * Returns whether this sensor applies to the specified user.
	 *
	 * @param accessUser the user of the request.
	 * @param ipOnly the constraint set's strict check flag.
	 * @return whether this sensor applies.
	 */
	private final boolean matchesPolicy(com.ralreza.server.security.access.AccessUser accessUser,
		boolean ipOnly)
	{
		// In strict mode the user must belong to the group policy.
		if (isStrictMode())
		{
			// No user means no match.
			if (accessUser == null)
			{
				return false;
			}

			// Make sure it's part of the relevant group policy, if set.
			return accessUser.isMember(AccessManager.getInstance().getGroupPolicy(getGroupPolicyName()));
		}
		else
		{
			// Outside strict mode every request matches, except that a strict-check request
			// matches only when user restriction is enabled.
			return !ipOnly || isUserRestrictionEnabled();
		}
	}

	/**
	 * Fires the associated action.
	 *
	 * @param idpEntry the associated idp entry.
	 * @param processState the associated process state.
	 * @param triggers the sources that triggered the action.
	 * @param constraintSet the constraint set containing the user context.
	 *
	 * @throws ConstraintException if firing the action resulted in the
	 * situation that should be aborted.
	 * @throws LowMemoryException if it looked like storing a throttled/blocked
	 * entry so low memory it could not be stored.
	 */
	protected final void fireAction(IdpEntry idpEntry,
		ProcessState processState, EnumSet<Sensor.TriggerSource> triggers,
		ConstraintSet constraintSet)
		throws ConstraintException, LowMemoryException
	{
		// TRIGGER is recorded before the schedule check. It is set even when the schedule is
		// inactive and nothing else happens for the firing.
		firingStates.add(Sensor.FiringState.TRIGGER);

		//Log the idp message.
		String logString = idpEntry.getMessage();
		IdpManager manager = IdpManager.getInstance();

		IdpSchedule schedule = manager.getIdpSchedule(scheduleName);
		IdpAction action = idpEntry.getAction();
		long currentTime = System.currentTimeMillis();

		ProcessState.ProcessAs processAs = processState.getProcessAs();
		// the node being processed (project, directory or operation)
		Integer nodeId = processState.getNode() == null ? null : processState.getNode().getId();

		// If the schedule is active, then continue.
		if (schedule.isActive(currentTime))
		{
			if (action.isLogging())
			{
				int myLoggingCounter = 0;
				synchronized (lock)
				{
					loggingCounter++;
					// Log lines are rate limited per sensor. Every firing bumps the counter, but
					// only the first firing at or after lastLogTime plus the action's logging wait
					// writes a line, and that line carries the count since the previous one. With
					// a 60 second wait and firings at 0, 10, 20, 30, 40 and 60 seconds, the first
					// logs a count of 1, the next four only count, and the one at 60 logs a count
					// of 5.
					if (currentTime >= lastLogTime
						+ TimeUnit.SECONDS.toMillis(action.getLoggingWait()))
					{
						lastLogTime = currentTime;
						myLoggingCounter = loggingCounter;
						loggingCounter = 0;
					}
				}
				// The log line is written outside the lock, so a slow logger does not hold up
				// other threads counting firings.
				if (myLoggingCounter > 0)
				{
					firingStates.add(Sensor.FiringState.LOG);
					if (logger.isWarningEnabled())
					{
						this.logFiring(idpEntry, processAs, nodeId, myLoggingCounter);
					}
				}
			}
			if (action.isSnmpTrapAlert())
			{
				int myLoggingCounter = 0;
				synchronized (lock)
				{
					snmpTrapCounter++;
					if (currentTime >= lastSnmpTrapTime
						+ TimeUnit.SECONDS.toMillis(action.getSnmpTrapWait()))
					{
						lastSnmpTrapTime = currentTime;
						myLoggingCounter = snmpTrapCounter;
						snmpTrapCounter = 0;
					}
				}

				if (myLoggingCounter > 0)
				{
					firingStates.add(Sensor.FiringState.LOG);
					if (logger.isWarningEnabled())
					{
						this.logFiring(idpEntry, processAs, nodeId, myLoggingCounter);
					}
				}
			}

			// Handle blocking/throttling.  Narrow restrictions handled
			// ahead of general ones.
			String ipAddress = processState.getClientHost();
			// This resolves the key the same way the handlers did, so the restriction lands on the
			// same key the triggers were evaluated against.
			String wellKnownKey = resolveKey(processState, constraintSet);
			IdpAction.Restriction accessRestrictionEnum
				= action.getAccessRestrictionEnum();
			switch(accessRestrictionEnum)
			{
			case BLOCK:
				{
					// If there are no targeted restrictions, then block
					// all ip addresses.
					if (!ipRestrictionEnabled && !userRestrictionEnabled)
					{
						blockAllIps(action);
						ipMessages.put("255.255.255.255", logString);
					}

					// Otherwise, for ip and user, add only if enabled and
					// marked for the event.
					else
					{
						if (ipRestrictionEnabled && triggers.contains(
							Sensor.TriggerSource.IP))
						{
							blockIp(ipAddress, action, logString);
						}
						if (userRestrictionEnabled
							&& triggers.contains(Sensor.TriggerSource.USER))
						{
							blockUser(wellKnownKey, action, logString);
						}
					}
				}
				break;
			case THROTTLE:
				{
					// If there are no targeted restrictions, then throttle
					// all ip addresses.
					if (!userRestrictionEnabled
						&& !ipRestrictionEnabled)
					{
						throttleAllIps(action);
						ipMessages.put("255.255.255.255", logString);
					}

					// Otherwise, for ip and user, add only if enabled and
					// marked for the event.
					else
					{
						if (ipRestrictionEnabled && triggers.contains(
							Sensor.TriggerSource.IP))
						{
							throttleIp(ipAddress, action, logString);
						}
						if (userRestrictionEnabled
							&& triggers.contains(Sensor.TriggerSource.USER))
						{
							throttleUser(wellKnownKey, action, logString);
						}
					}
				}
				break;
			// NONE only skips blocking and throttling; logging, audit, alerts, quarantine and
			// abort still follow.
			case NONE:
				break;
			default:
				// An unlisted restriction value throws after any logging has run, but before the
				// audit, alerts and quarantine.
				throw new IllegalStateException(
					"Unsupported access restriction: "
					+ accessRestrictionEnum);
			}
			// After the restriction, the steps run in this order: database audit, partners, alert,
			// snmp trap, process action, quarantine, abort. A failed audit throws a
			// ConstraintException from here, so every later step is skipped for that firing.
			if (action.isUseAuditDatabase())
			{
				firingStates.add(Sensor.FiringState.DB_AUDIT);
				auditToDatabase(idpEntry, processState, logString, action, constraintSet);
			}

			// Hand off to any associated partners.
			PartnerManager.getInstance().processIdp(this, idpEntry, processState);

			if (action.isUseAlert())
			{
				firingStates.add(Sensor.FiringState.ALERT);
				manager.sendAlert(this, logString, processState);
			}

			// snmp trap.
			if (action.isSnmpTrapAlert())
			{
				firingStates.add(Sensor.FiringState.ALERT);
				manager.sendSnmpTrap(this, logString, processState);
			}

			// If we need to run a document node, do it
			if(action.isProcessAlert())
			{
				firingStates.add(Sensor.FiringState.ALERT);
				runProcessAction(processState, action.getProcessType(), action.getProcessName());
			}

			// Quarantine the entry, in one of two ways depending on
			// the process state.
			if (action.isUseQuarantineToDatabase() || action.isUseQuarantineToRemotePolicy())
			{
				firingStates.add(Sensor.FiringState.QUARANTINE);
				// An entry of the request is quarantined with the request bytes; one of the response
				// with the response bytes.
				if (processState.isRequestOrNone())
				{
					processState.addIdentityProvider(idpEntry);
				}
				else
				{
					processState.addSecondaryProvider(idpEntry);
				}
			}

			// Abort the messages, if requested.  This is the last step since
			// the exception ends the firing.
			if (action.isAbort())
			{
				firingStates.add(Sensor.FiringState.ABORT);
				ConstraintException ex = new ConstraintException(
					ResourceBundleWrapper.LOGGING.getString("IDP_ABORT_PROC_MESSAGE",
					new Object[] {message}), idpEntry);
				// Stealth only adds the STEALTH state; the same exception is thrown either way.
				if (action.isStealth())
				{
					firingStates.add(Sensor.FiringState.STEALTH);
				}
				throw ex;
			}
		}
	}

	/**
	 * Runs a document node that was specified as a component in an idp action and an idp sensor is fired
	 *
	 * @param state The state of the process
	 * @param processType The type of processing required
	 * @param processName the name of the process node to run
	 */
	private void runProcessAction(ProcessState state, ProcessType processType, String processName)
	{
		DataFunnel docFunnel = new DataFunnel(DataFunnel.EMPTY_BYTES, null, true);
		// Any exception from the process run is logged and swallowed, so a failing process action
		// never stops quarantine or abort.
		try
		{
			if(!StringUtils.isEmpty((CharSequence)processName))
			{
				// Then execute the document node
				DocIdentificationManager.runTaskList(processName, processType, docFunnel, state,
					DebugProcessContext.TEMPLATE);
			}
		}
		catch(Exception ex)
		{
			// Log if we get any errors
			logger.error("PXENG_PROCESS_ERROR_FAILED",ex);
		}
	}



	/**
	 * Resolves the well-known event key, using the configuration for the
	 * particular criterion, or failing that, the request data from the
	 * internal state.
	 *
	 * @param internalState the internal state associated with the event.
	 * @param constraintSet the application state to verify.
	 *
	 * @return the resolved event key.
	 */
	protected final String resolveKey(ProcessState internalState,
		ConstraintSet constraintSet)
	{
		// A user key set on the constraint set overrides the user name from the process state.
		return (constraintSet.hasUserKey()) ? constraintSet.getUserKey()
			: internalState.getUsername();
	}

	/**
	 * A missing or disabled database policy skips the audit without error.
	 */
	private final void auditToDatabase(IdpEntry idpEntry, ProcessState processState,
		String idpLogString, IdpAction action, ConstraintSet constraintSet)
		throws ConstraintException
	{
		DatabasePolicy databasePolicy
			= DatabaseManager.getInstance().getDatabasePolicy(
				action.getAuditDatabasePolicy());
		try
		{
			// Add the audit item to the queue.
			if (databasePolicy != null && databasePolicy.isEnabled())
			{
				AuditRecord entry = buildAuditRecord(processState, idpLogString,
					databasePolicy, constraintSet);
				DatabaseManager.getInstance().getThreadPool().submit(entry);
			}
		}
		catch (Exception ex)
		{
			// Any failure while queuing the audit record aborts with a
			// constraint exception.
			ConstraintException databaseEx = new ConstraintException(
				ResourceBundleWrapper.LOGGING.getString("IDP_DB_PROC_MESSAGE",
				new Object[] {message}), idpEntry);
			// Only STEALTH is recorded before throwing; the exception carries this sensor's
			// message and the idp entry.
			if (action.isStealth())
			{
				firingStates.add(Sensor.FiringState.STEALTH);
			}
			throw databaseEx;
		}
	}

	/**
	 * Builds the audit record to use.
	 *
	 * @param processState the process state to analyze.
	 * @param idpLogString the idp message used to describe this 
	 * criterion.
	 * @param databasePolicy the database policy to use.
	 * @param constraintSet the constraint set to analyze.
	 *
	 * @return the audit record to use.
	 */
	AuditRecord buildAuditRecord(ProcessState processState,
		String idpLogString, DatabasePolicy databasePolicy,
		ConstraintSet constraintSet)
	{
		AuditRecord entry = new AuditRecord();
		entry.setDatabasePolicyName(databasePolicy.getReferenceName());
		entry.setInfo(DEFAULT_INFO);
		entry.setServerAddress(SystemManager.getWebAdminAddress());
		entry.setTimestamp(System.currentTimeMillis());
		entry.setMessage(message);

		// The value and period are only recorded for criteria
		// that use them.
		IdpCriterion idpCriterion = IdpCriterion.getCriterion(criterionId);
		entry.setCriterionValue(
			idpCriterion.hasValue() ? criterionValue.toString() : "-");
		entry.setPeriod(
			idpCriterion.hasPeriod() ? IdpCriterion.getPeriodString(period) : "-");

		// Event criteria record no log string.
		entry.setDescription((idpCriterion.getType() == IdpCriterionType.EVENT)
			? "-" : idpLogString);

		// Fill in the process state fields.
		entry.setRequestId(processState.getRequestId());
		entry.setClientIp(processState.getClientHost());
		entry.setRequestDetail(processState.getRequestPath());
		entry.setUserName(resolveKey(processState, constraintSet));
		entry.setPolicyName(ProcessStateNames.policyName(processState));
		entry.setNodeName(ProcessStateNames.nodeName(processState));
		entry.setParentNodeName(ProcessStateNames.parentNodeName(processState));
		entry.setBoundNodeName(ProcessStateNames.boundNodeName(processState));
		entry.setCurrentNodeName(ProcessStateNames.currentNodeName(processState));
		entry.setTargetNodeName(ProcessStateNames.targetNodeName(processState));
		return entry;
	}

	/**
	 * Logs the firing event.
	 *
	 * @param entry the idp entry being processed.
	 * @param processType the execution type of the process.
	 * @param nodeId the id of the node being processed.
	 * @param totalAmt the total amount that was tallied when the
	 * counter was checked.
	 */
	private final void logFiring(IdpEntry entry,
		ProcessState.ProcessAs processType,
		Integer nodeId, int totalAmt)
	{
		// The list is positional for the IDP_SENSOR_MESSAGE entry: rule, group, policy, count,
		// execution type ordinal, node name, ip restriction label, ip, user restriction label,
		// user, reason. Reordering the adds changes the logged text.
		List<Object> list = new ArrayList<>();
		// First the rule name.
		IdpManager idpManager = IdpManager.getInstance();
		IdpRule idpRule = idpManager.getIdpRule(getRuleName());
		IdpGroup idpGroup = idpManager.getIdpGroup(getContext().getGroupName());
		list.add(idpRule.getDisplayName());
		list.add(idpGroup.getDisplayName());
		list.add(getPolicyName());
		// Then the number of events processed.
		list.add(Integer.valueOf(totalAmt));
		// Then add the execution type.
		list.add(Integer.valueOf(processType.ordinal()));
		// Then the node name.
		// Requests of XML projects carry no node; their line names none.
		Node node = nodeId == null ? null : NamespaceManager.getInstance().getNodeById(nodeId);
		list.add(node == null ? "" : node.getDisplayName());
		// The type of restriction, if indicated.
		String ip = entry.getIpAddress();
		boolean ipRestriction = false;
		// An all-ips block outranks an ip block, which outranks the all-ips and ip throttles. Only
		// the two block cases count as an ip restriction when the reason is chosen below.
		if (isAllIpsBlocked())
		{
			ipRestriction = true;
			list.add(ResourceBundleWrapper.LOGGING.getString("IDP_SENSOR_MESSAGE_ALL_IPS_BLOCKED"));
		}
		else if (isIpBlocked(ip))
		{
			ipRestriction = true;
			list.add(ResourceBundleWrapper.LOGGING.getString("IDP_SENSOR_MESSAGE_BLOCKED"));
		}
		else if (isAllIpsThrottled())
		{
			list.add(ResourceBundleWrapper.LOGGING.getString("IDP_SENSOR_MESSAGE_ALL_IPS_THROTTLED"));
		}
		else if (isIpThrottled(ip))
		{
			list.add(ResourceBundleWrapper.LOGGING.getString("IDP_SENSOR_MESSAGE_THROTTLED"));
		}
		else
		{
			list.add("");
		}
		// THen the ip address.
		list.add(ip);
		String user = entry.getUser();
		boolean userRestriction = false;
		if (isUserBlocked(user))
		{
			userRestriction = true;
			list.add(ResourceBundleWrapper.LOGGING.getString("IDP_SENSOR_MESSAGE_BLOCKED"));
		}
		else if (isUserThrottled(user))
		{
			list.add(ResourceBundleWrapper.LOGGING.getString("IDP_SENSOR_MESSAGE_THROTTLED"));
		}
		else
		{
			list.add("");
		}
		// Then the user. If no user is present, then put a dash.
		list.add(((user == null) ? "-" : user));
		String logMsg = "";
		// An ip block wins over a user block; with neither, the reason comes from the criterion's
		// error message.
		if (ipRestriction)
		{
			logMsg = ResourceBundleWrapper.LOGGING.getString("IDP_SENSOR_MESSAGE_IP_BLOCKED");
		}
		else if (userRestriction)
		{
			logMsg = ResourceBundleWrapper.LOGGING.getString("IDP_SENSOR_MESSAGE_USER_BLOCKED");
		}
		else
		{
			logMsg = IdpCriterion.getErrorMessage(entry);
		}
		list.add(logMsg);
		logger.warning("IDP_SENSOR_MESSAGE", list.toArray());
	}


	private final String getPolicyName()
	{
		try
		{
			// Any failure while resolving the node yields an empty name, so the log line is still
			// written.
			Integer nodeId = getContext().getNodeId();
			if (IdpManager.SYSTEM_NODE_ID.equals(nodeId))
			{
				return ResourceBundleWrapper.LOGGING.getString("IDP_SENSOR_SYSTEM");
			}
			return ManagedObjectUtil.describeWithName(
                NamespaceManager.getInstance().getNodeById(nodeId));
		}
		catch (Exception ex)
		{
			// If an exception is thrown, then the policy name cannot
			// be determined, so return a blank string.
			logger.config("Error attempting to get IDP Group's associated policy", ex);
			return "";
		}
	}

	/**
	 * Returns back a string representation of this object.
	 * @return the string representation of this object.
	 */
	@Override
	public final String toString()
	{
		return message + ", " + ruleName + ", " + criterionId + ", " + criterionValue + ", " + period + ", " + scheduleName + ", " + actionName;
	}

	private final int incrementBlockedIp(String ipAddress)
	{
		return incrementCounter(blockedIps, ipAddress);
	}

	private final int incrementBlockedUser(String userMessage)
	{
		return incrementCounter(blockedUsers, userMessage);
	}

	private final int incrementAllIpsBlocked()
	{
		return incrementCounter(blockedIps, "255.255.255.255");
	}

	private final int incrementThrottledIp(String ipAddress)
	{
		return incrementCounter(throttledIps, ipAddress);
	}

	private final int incrementThrottledUser(String userMessage)
	{
		return incrementCounter(throttledUsers, userMessage);
	}

	private final int incrementAllIpsThrottled()
	{
		return incrementCounter(throttledIps, "255.255.255.255");
	}

	/**
	 * Increments and returns the counter for the specified key in the specified cache.
	 *
	 * @param cache the cache to use.
	 * @param key the key to use.
	 *
	 * @return the count.
	 */
	private final int incrementCounter(TimedCache<String, MutableInt> cache, String key)
	{
		// A key with no entry is not created here; the caller gets 0 and no save is scheduled. An
		// existing entry is bumped, and a save is scheduled so the count survives a restart.
		MutableInt value = cache.get(key);
		if (value == null)
		{
			return 0;
		}
		else
		{
			value.setValue(value.getValue() + 1);
			scheduleSave();
			return value.getValue();
		}
	}

	/**
	 * Sets the counter for the specified key in the specified cache.
	 *
	 * @param cache the cache to use.
	 * @param key the key to use.
	 * @param newValue The value to set.
	 */
	private final void setCounter(TimedCache<String, MutableInt> cache, String key,
		int newValue)
	{
		MutableInt instance = cache.get(key);
		if (instance != null)
		{
			instance.setValue(newValue);
		}
		// No save is scheduled here.
	}

	/**
	 * Returns the last log time.
	 *
	 * @return the last log time.
	 */
	@Override
	public final long getLastLogTime()
	{
		return lastLogTime;
	}

	/**
	 * Sets the last log time.
	 *
	 * @param lastLogTime the last log time.
	 */
	@Override
	public final void setLastLogTime(long lastLogTime)
	{
		this.lastLogTime = lastLogTime;
	}

	/**
	 * Returns the last snmp trap time.
	 *
	 * @return the last snmp trap time.
	 */
	@Override
	public final long getLastSnmpTrapTime()
	{
		return lastSnmpTrapTime;
	}

	/**
	 * Sets the last snmp trap time.
	 *
	 * @param lastSnmpTrapTime the last snmp trap time.
	 */
	@Override
	public final void setLastSnmpTrapTime(long lastSnmpTrapTime)
	{
		this.lastSnmpTrapTime = lastSnmpTrapTime;
	}

	/**
	 * Creates an idp entry for the specified event.
	 *
	 * @param eventId the id of the event.
	 * @param eventType the type of event.
	 * @param ipAddress the associated ip address.
	 * @param userKey the associated user key.
	 *
	 * @return the idp entry for the specified event.
	 */
	protected final IdpEntry createEventById(long eventId, String eventType,
		String ipAddress, String userKey)
	{
		// The event id also becomes the entry message, and the event type is passed on as the
		// entry's source.
		return createEvent(Long.toString(eventId), eventId, eventType,
			ipAddress, userKey);
	}

	/**
	 * Creates an idp entry for the specified event.
	 *
	 * @param idpMessage the idp message.
	 * @param ruleName the value passed to the entry builder's source.
	 * @param ipAddress the associated ip address.
	 * @param userMessage the associated user message.
	 *
	 * @return the idp entry for the specified event.
	 */
	protected final IdpEntry createEvent(String idpMessage,
		String ruleName, String ipAddress, String userMessage)
	{
		return createEvent(idpMessage, 0L, ruleName, ipAddress, userMessage);
	}

	/**
	 * Creates an idp entry for the specified event.
	 *
	 * @param idpMessage the idp message.
	 * @param eventId the id of the event, or {@code 0L}.
	 * @param ruleName the value passed to the entry builder's source.
	 * @param ipAddress the associated ip address.
	 * @param userMessage the associated user message.
	 *
	 * @return the idp entry for the specified event.
	 */
	private final IdpEntry createEvent(String idpMessage, long eventId,
		String ruleName, String ipAddress, String userMessage)
	{
		// The scaled value depends on the kind of sensor.
		long criterionValue = 0L;
		// Max and max-rate sensors record the tight value and min sensors the loose one. With a
		// throttle percent below 100, a restricted client therefore meets a lower maximum or a
		// higher minimum. Any other sensor records 0.
		if (this instanceof MaxRateSensor || this instanceof MaxSensor)
		{
			criterionValue = getEffectiveValue(ipAddress, userMessage);
		}
		else
		{
			if (this instanceof MinSensor)
			{
				criterionValue = getInverseEffectiveValue(ipAddress,
					userMessage);
			}
		}

		IdpManager idpManager = IdpManager.getInstance();
		IdpEntry entry = new IdpEntry.Builder().message(idpMessage).sensor(this).eventId(eventId)
			.source(ruleName).value(criterionValue)
			.date(new Date()).rule(idpManager.getIdpRule(getRuleName()))
			.action(idpManager.getIdpAction(getActionName()))
			.user(userMessage).ipAddress(ipAddress).allIpsBlocked(isAllIpsBlocked())
			.userBlocked(isUserBlocked(userMessage))
			.ipBlocked(isIpBlocked(ipAddress))
			.allIpsThrottled(isAllIpsThrottled())
			.userThrottled(isUserThrottled(userMessage))
			.ipThrottled(isIpThrottled(ipAddress)).build();
		return entry;
	}

	/**
	 * Processes the provided idp response criteria, which indicates that
	 * some information that matches the appropriate constraints should be
	 * considered.
	 *
	 * @param criteria the idp response criteria to process.
	 * @param eventType the type of event matching those going into the
	 * response criteria
	 * @param processState the process state of the current information
	 * request.
	 * @param constraintSet the set of constraints.
	 *
	 * @throws LowMemoryException if it looked like storing a throttled/blocked
	 * entry so low memory it could not be stored.
	 */
	@Override
	public final void handleEventWithContext(IdpResponseCriteria criteria,
		String eventType, ProcessState processState,
		ConstraintSet constraintSet)
		throws LowMemoryException, ConstraintException
	{
		String userMessage = resolveKey(processState, constraintSet);

		// Only handle requests this sensor applies to.
		if (matchesPolicy(processState.getAccessUser(), constraintSet.isStrictCheck()))
		{
			boolean strictCheckOnly = constraintSet.isStrictCheck() && !isStrictMode();

			// Check against throttling configuration, if needed.
			String ipAddress = processState.getClientHost();
			EnumSet<Sensor.TriggerSource> triggers = evaluateTriggersFromContext(
				ipAddress, userMessage, strictCheckOnly, criteria);
			if (!triggers.isEmpty())
			{
				// Fire the associated action.
				IdpEntry entry = createEventById(1L, eventType,
					ipAddress, userMessage);
				if (!strictCheckOnly || triggers.contains(Sensor.TriggerSource.USER))
				{
					fireAction(entry, processState, triggers, constraintSet);
				}
			}

			// Fill in appropriate throttling configuration, if needed.
			else
			{
				// Throttle values are filled only when the supplied criteria already report a
				// throttle; this path reads the given context, not this sensor's throttle state.
				if (criteria.isThrottled())
				{
					fillContext(ipAddress, userMessage,
						strictCheckOnly, criteria);
				}
				applyContextRestriction(criteria, eventType, processState,
					constraintSet);
			}
		}
	}

	/**
	 * Creates a new context object for the specified request.  This
	 * implementation returns {@code null}.
	 *
	 * @param request The current request.
	 * @param lastLogTime the time value supplied by the caller.
	 * @return the new context object.
	 *
	 * @throws LowMemoryException if it looked like storing a throttled/blocked
	 * entry so low memory it could not be stored.
	 */
	@Override
	public IdpResponseCriteria createContext(IdpRequest request, long lastLogTime)
		throws LowMemoryException
	{
		// A null result means this sensor builds no context; sensors that do build one override
		// this.
		return null;
	}

	@Override
	public void saveState(File stateDirectory) throws IOException
	{
		// Save the throttled ips, throttled users, blocked ips and blocked users.
		writeStateFile(stateDirectory, THROTTLED_IPS_FILE, throttledIps);
		writeStateFile(stateDirectory, THROTTLED_USERS_FILE, throttledUsers);
		writeStateFile(stateDirectory, BLOCKED_IPS_FILE, blockedIps);
		writeStateFile(stateDirectory, BLOCKED_USERS_FILE, blockedUsers);
		// This runs only after all four files are written; an IOException from any write leaves
		// the flag set.
		pendingSave = false;
	}

	@Override
	public void deleteStateFiles(File stateDirectory)
	{
		// This deletes the whole directory recursively, not only the four state files.
		FileUtils2.deleteRecursively(stateDirectory);
	}

	@Override
	public Date getExpiry(IdpAction.Restriction restriction, String ip)
	{
		switch (restriction)
		{
			case NONE:
				return null;
			case THROTTLE:
				return getThrottledIpExpiry(ip);
			case BLOCK:
				return getBlockedIpExpiry(ip);
		}
		// Values not listed above fall through to this exception.
		throw new IllegalStateException("Unsupported restriction: "
			+ restriction);
	}

	@Override
	public Date getUserExpiry(IdpAction.Restriction restriction, String user)
	{
		switch (restriction)
		{
			case NONE:
				return null;
			case THROTTLE:
				return getThrottledUserExpiry(user);
			case BLOCK:
				return getBlockedUserExpiry(user);
		}
		throw new IllegalStateException("Unsupported restriction: "
			+ restriction);
	}
	@Override
	public void clearIpRestriction(IdpAction.Restriction restriction, String ipAddress)
	{
		switch (restriction)
		{
			case NONE:
				break;
			case THROTTLE:
				unthrottleIp(ipAddress);
				break;
			case BLOCK:
				unblockIp(ipAddress);
				break;
			default:
				throw new IllegalStateException("Unsupported restriction: "
					+ restriction);
		}
	}

	@Override
	public void clearUserRestriction(IdpAction.Restriction restriction, String userMessageId)
	{
		switch (restriction)
		{
			case NONE:
				break;
			case THROTTLE:
				unthrottleUser(userMessageId);
				break;
			case BLOCK:
				unblockUser(userMessageId);
				break;
			default:
				throw new IllegalStateException("Unsupported restriction: "
					+ restriction);
		}
	}

	@Override
	public int getIpRestrictionCount(IdpAction.Restriction restriction, String ipAddress)
	{
		switch (restriction)
		{
			case NONE:
				return 0;
			case THROTTLE:
				return getThrottledIpCount(ipAddress);
			case BLOCK:
				return getBlockedIpCount(ipAddress);
			default:
				throw new IllegalStateException("Unsupported restriction: "
					+ restriction);
		}
	}

	@Override
	public int getUserRestrictionCount(IdpAction.Restriction restriction, String ipAddress)
	{
		switch (restriction)
		{
			case NONE:
				return 0;
			case THROTTLE:
				return getThrottledUserCount(ipAddress);
			case BLOCK:
				return getBlockedUserCount(ipAddress);
			default:
				throw new IllegalStateException("Unsupported restriction: "
					+ restriction);
		}
	}

	/**
	 * Writes the entries of the provided cache to a state file.
	 *
	 * @param stateDirectory the directory to write to.
	 * @param filename the filename to write to.
	 * @param entries the entries to save.
	 * @throws IOException if saving the file errors.
	 */
	protected final void writeStateFile(File stateDirectory, String filename, TimedCache<String, ?> entries)
		throws IOException
	{
		File file = new File(stateDirectory, filename);
		// An empty cache deletes its file instead of writing an empty one, so a reload does not
		// bring back entries that were removed.
		if (entries.size() > 0)
		{
			FileUtils2.writeBytes(file, StringUtils.getUtf8Bytes(CacheXml.toXml((ExpiringCache)entries)), false);
		}
		else
		{
			// No entries, so remove any stale state file.
			if (file.exists())
			{
				file.delete();
			}
		}
	}

	protected void loadState(File stateDirectory) throws IOException,
		SAXException
	{
		// Load up the throttled ips, throttled users, blocked ips and blocked users.
		readStateFile(stateDirectory, THROTTLED_IPS_FILE, throttledIps);
		readStateFile(stateDirectory, THROTTLED_USERS_FILE, throttledUsers);
		readStateFile(stateDirectory, BLOCKED_IPS_FILE, blockedIps);
		readStateFile(stateDirectory, BLOCKED_USERS_FILE, blockedUsers);
	}

	/**
	 * Reads the entries of the provided cache from a state file.
	 *
	 * @param stateDirectory the directory to read from.
	 * @param filename the filename to read from.
	 * @param entries the entries to load.
	 *
	 * @throws IOException if reading the file errors.
	 */
	private final void readStateFile(File stateDirectory, String filename,
		ExpiringCache<String, MutableInt> entries) throws IOException, SAXException
	{
		File file = new File(stateDirectory, filename);
		// A missing or zero-length file leaves the cache as it is.
		if (file.exists() && file.length() > 0L)
		{
			CacheXml.readIntEntries(entries, new FileInputStream(file));
		}
	}

	/**
	 * Returns whether a request to save updates has been scheduled.
	 *
	 * @return <code>true</code> if a save is needed.
	 */
	protected final synchronized boolean isPendingSave()
	{
		return pendingSave;
	}

	/**
	 * If a save is not already scheduled, then schedule it.
	 */
	protected final synchronized void scheduleSave()
	{
		// Only one backup is requested until saveState clears the flag, so a burst of changes
		// leads to a single scheduled save. The method is synchronized so two threads cannot both
		// see the flag clear.
		if (!pendingSave)
		{
			pendingSave = true;
			SensorBackupManager.getInstance().scheduleBackup(this);
		}
	}

}
