/*
 * Exposes the task list groups held by the TaskListManager singleton through the
 * ManagedObjectStore interface, passing each call on to it.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class TaskListGroupStore implements ManagedObjectStore<TaskListGroup>
{

	@Override
	public final TaskListGroup get(final String referenceName)
	{
		return TaskListManager.getInstance().getTaskListGroup(referenceName);
	}


	/**
	 * Saves by reference name: adds the group when none with that name exists yet, and otherwise
	 * modifies the stored one.
	 */
	@Override
	public final void save(final TaskListGroup object) throws ManagerException
	{
		TaskListManager tlm = TaskListManager.getInstance();
		if (tlm.getTaskListGroup(object.getReferenceName()) == null)
		{
			tlm.addTaskListGroup(object);
		}
		else
		{
			tlm.modifyTaskListGroup(object);
		}
	}


	/**
	 * Manager and dependency failures from the manager pass through unchanged.
	 */
	@Override
	public final void remove(final String referenceName) throws ManagerException, DependencyException
	{
		TaskListManager.getInstance().removeTaskListGroup(referenceName);
	}


	@Override
	public final String[] getNames()
	{
		return TaskListManager.getInstance().getTaskListGroupNames();
	}


	@Override
	public final TaskListGroup[] getAll()
	{
		return TaskListManager.getInstance().getTaskListGroups();
	}
}
