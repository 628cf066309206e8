/*
 * Exposes the task lists held by the TaskListManager singleton through the ManagedObjectStore
 * interface, passing each call on to it.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class TaskListStore implements ManagedObjectStore<TaskList>
{
	/**
	 * Returns whatever the manager gives for the name; save treats null as not yet stored.
	 */
	@Override
	public final TaskList get(String name)
	{
		return TaskListManager.getInstance().getTaskList(name);
	}


	/**
	 * Saves by reference name: adds the list when none with that name exists, and otherwise
	 * modifies the stored one.
	 */
	@Override
	public final void save(TaskList object) throws ManagerException
	{
		TaskListManager manager = TaskListManager.getInstance();
		if (manager.getTaskList(object.getReferenceName()) == null)
		{
			manager.addTaskList(object);
		}
		else
		{
			manager.modifyTaskList(object);
		}
	}


	@Override
	public final void remove(String name) throws ManagerException, DependencyException
	{
		TaskListManager.getInstance().removeTaskList(name);
	}


	@Override
	public final String[] getNames()
	{
		return TaskListManager.getInstance().getTaskListNames();
	}


	@Override
	public final TaskList[] getAll()
	{
		return TaskListManager.getInstance().getTaskLists();
	}
}
