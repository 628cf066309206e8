package com.ralreza.server.idp;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.LowMemoryException;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;

/**
 * The run-time form of an intrusion detection rule on one node: it evaluates the events and
 * values of requests against the rule's criterion, fires the rule's action and keeps the users
 * and addresses it blocks or throttles.
 */
public interface Sensor
{
	/**
	 * What a firing did.
	 */
	enum FiringState
	{
		TRIGGER,
		LOG,
		ALERT,
		DB_AUDIT,
		QUARANTINE,
		STEALTH,
		ABORT,
		CLASH
	}

	/**
	 * What a restriction applies to.
	 */
	enum TriggerSource
	{
		IP,
		USER
	}

	/**
	 * @return the sensors of the node this sensor belongs to
	 */
	CriterionSensors getContext();

	/**
	 * @return true when the sensor checks requests, false when it checks responses
	 */
	default boolean isRequestSensor()
	{
		return getContext().getSensors(true, getCriterionId()).contains(this);
	}

	EnumSet<FiringState> getFiringStates();

	void resetFiringStates();

	String getMessage();

	Integer getCriterionId();

	long getCriterionValue();

	String getIpMessage(String ipAddress);

	String getUserMessage(String userMessage);

	int getBlockedIpCount(String ipAddress);

	int getBlockedUserCount(String userMessage);

	int getThrottledIpCount(String ipAddress);

	int getThrottledUserCount(String userMessage);

	void unblockUser(String userMessage);

	void unthrottleUser(String userMessage);

	void unblockIp(String ipAddress);

	void unthrottleIp(String ipAddress);

	Date getBlockedIpExpiry(String ipAddress);

	Date getThrottledIpExpiry(String ipAddress);

	Date getBlockedUserExpiry(String userMessage);

	Date getThrottledUserExpiry(String userMessage);

	int getPeriod();

	String getActionName();

	/**
	 * @return true when the sensor's action aborts in stealth mode
	 */
	boolean isStealth();

	boolean isEnabled();

	String getRuleName();

	void handleEventById(long eventId, String eventType, ProcessState processState, ConstraintSet constraintSet)
		throws ConstraintException, LowMemoryException;

	void handleEvent(String username, String ipAddress, ProcessState processState, ConstraintSet constraintSet)
		throws ConstraintException, LowMemoryException;

	void handleEventWithContext(IdpResponseCriteria criteria, String eventType, ProcessState processState,
		ConstraintSet constraintSet) throws ConstraintException, LowMemoryException;

	IdpResponseCriteria createContext(IdpRequest request, long maxValue) throws LowMemoryException;

	String[] getBlockedUsers();

	String[] getThrottledUsers();

	String[] getBlockedIps();

	String[] getThrottledIps();

	long getLastLogTime();

	void setLastLogTime(long lastLogTime);

	long getLastSnmpTrapTime();

	void setLastSnmpTrapTime(long lastSnmpTrapTime);

	void saveState(File stateDirectory) throws IOException;

	void deleteStateFiles(File stateDirectory);

	Date getExpiry(IdpAction.Restriction restriction, String ip);

	Date getUserExpiry(IdpAction.Restriction restriction, String user);

	void clearIpRestriction(IdpAction.Restriction restriction, String ipAddress);

	void clearUserRestriction(IdpAction.Restriction restriction, String userMessage);

	int getIpRestrictionCount(IdpAction.Restriction restriction, String ipAddress);

	int getUserRestrictionCount(IdpAction.Restriction restriction, String userMessage);
}
