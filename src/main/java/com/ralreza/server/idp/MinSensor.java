package com.ralreza.server.idp;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.LowMemoryException;

/**
 * A sensor of a minimum: it fires when a measured value (a document size) is below the rule's
 * limit, which is raised for restricted clients.
 */
class MinSensor extends AbstractSensor
{
	public MinSensor(CriterionSensors sensors)
	{
		super(sensors);
	}

	@Override
	protected void applyEventRestriction(long value, String eventType, ProcessState processState,
		ConstraintSet constraintSet) throws ConstraintException, LowMemoryException
	{
		String ipAddress = processState.getClientHost();
		String key = resolveKey(processState, constraintSet);
		if (value < getInverseEffectiveValue(ipAddress, key))
		{
			fireAction(createEventById(value, eventType, ipAddress, key), processState,
				configuredTriggerSources(), constraintSet);
		}
	}

	/**
	 * A minimum is measured as a number, never as a named value.
	 */
	@Override
	protected void applyRestriction(String username, String ipAddress, ProcessState processState,
		ConstraintSet constraintSet)
	{
		throwProgrammingError();
	}
}
