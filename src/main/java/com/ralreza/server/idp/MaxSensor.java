package com.ralreza.server.idp;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.LowMemoryException;

/**
 * A sensor of a maximum: it fires when a measured value (a size or a count) is above the rule's
 * limit, which is tightened for restricted clients.
 */
class MaxSensor extends AbstractSensor
{
	public MaxSensor(CriterionSensors sensors)
	{
		super(sensors);
	}

	@Override
	protected void applyEventRestriction(long value, String eventType, ProcessState processState,
		ConstraintSet constraintSet) throws ConstraintException, LowMemoryException
	{
		String ipAddress = processState.getClientHost();
		String key = resolveKey(processState, constraintSet);
		if (value > getEffectiveValue(ipAddress, key))
		{
			fireAction(createEventById(value, eventType, ipAddress, key), processState,
				configuredTriggerSources(), constraintSet);
		}
	}

	/**
	 * A maximum is measured as a number, never as a named value.
	 */
	@Override
	protected void applyRestriction(String username, String ipAddress, ProcessState processState,
		ConstraintSet constraintSet)
	{
		throwProgrammingError();
	}
}
