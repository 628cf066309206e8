/*
 * Fires the rule's action on every event it receives, with no count or threshold in between. Both
 * restriction hooks build an entry (one from the event id, one from user and address) and pass it
 * to fireAction with the rule's configured trigger sources.
 */
package com.ralreza.server.idp;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.LowMemoryException;

/**
 * A sensor of an event (an error, a virus, a failed match): every occurrence fires the rule.
 */
class EventSensor extends AbstractSensor
{
	public EventSensor(CriterionSensors sensors)
	{
		super(sensors);
	}

	@Override
	protected void applyEventRestriction(long eventId, String eventType, ProcessState processState,
		ConstraintSet constraintSet) throws ConstraintException, LowMemoryException
	{
		fireAction(createEventById(eventId, eventType, processState.getClientHost(),
			resolveKey(processState, constraintSet)), processState, configuredTriggerSources(), constraintSet);
	}

	@Override
	protected void applyRestriction(String username, String ipAddress, ProcessState processState,
		ConstraintSet constraintSet) throws ConstraintException, LowMemoryException
	{
		fireAction(createEvent(username, ipAddress, processState.getClientHost(),
			resolveKey(processState, constraintSet)), processState, configuredTriggerSources(), constraintSet);
	}
}
