package com.ralreza.server.idp;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.LowMemoryException;

import java.util.HashSet;
import java.util.Set;

/**
 * A sensor of novelty (a new user, source or operation): it fires the first time it sees a value.
 */
class NewSensor extends AbstractSensor
{
	private final Set<String> seen = new HashSet<String>();

	public NewSensor(CriterionSensors sensors)
	{
		super(sensors);
	}

	/**
	 * @return true when the value was not seen before
	 */
	private synchronized boolean firstSeen(String value)
	{
		return value != null && seen.add(value);
	}

	@Override
	protected void applyEventRestriction(long eventId, String eventType, ProcessState processState,
		ConstraintSet constraintSet) throws ConstraintException, LowMemoryException
	{
		if (firstSeen(Long.toString(eventId)))
		{
			fireAction(createEventById(eventId, eventType, processState.getClientHost(),
				resolveKey(processState, constraintSet)), processState, configuredTriggerSources(), constraintSet);
		}
	}

	@Override
	protected void applyRestriction(String username, String ipAddress, ProcessState processState,
		ConstraintSet constraintSet) throws ConstraintException, LowMemoryException
	{
		if (firstSeen(username))
		{
			fireAction(createEvent(username, ipAddress, processState.getClientHost(),
				resolveKey(processState, constraintSet)), processState, configuredTriggerSources(), constraintSet);
		}
	}
}
