/*
 * Exposes the TaskListManager singleton as a store of tasks keyed by reference name, delegating
 * every lookup, listing, save and removal to it.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class TaskRepository implements ManagedObjectStore<AbstractTask>
{

   @Override
   public final AbstractTask get(final String refName)
   {
      return TaskListManager.getInstance().getTask(refName);
   }

   @Override
   public final void save(final AbstractTask aTask) throws ManagerException
   {
      TaskListManager tm = TaskListManager.getInstance();

      // Saving works as an upsert: a reference name the manager does not know adds the task, and a
      // known one modifies the stored task.
      if (tm.getTask(aTask.getReferenceName()) == null)
      {
         tm.addTask(aTask);
      }
      else
      {
         tm.modifyTask(aTask);
      }
   }

   @Override
   public final void remove(final String refName) throws ManagerException, DependencyException
   {
      TaskListManager.getInstance().removeTask(refName);
   }

   @Override
   public final String[] getNames()
   {
      return TaskListManager.getInstance().getTaskNames();
   }

   @Override
   public final AbstractTask[] getAll()
   {
      return TaskListManager.getInstance().getTasks();
   }
}
