/*
 * Exposes IdpManager's schedules through the ManagedObjectStore interface, with each method
 * fetching the IdpManager singleton and delegating to it. save works as an upsert keyed by
 * reference name: it adds a new schedule and modifies an existing one, except that an existing
 * schedule named "Anytime" is never changed.
 */
package com.ralreza.server.idp;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class IdpScheduleAdapter implements ManagedObjectStore<IdpSchedule>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public final IdpSchedule get(String    name)
  {
    IdpManager instance = IdpManager.getInstance();
    return instance.getIdpSchedule(name);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public final void save(IdpSchedule    schedule)
    throws ManagerException
  {
    IdpManager instance = IdpManager.getInstance();
    // The reference name decides between add and modify; an existing entry routes to modification.
    IdpSchedule exists  = instance.getIdpSchedule(schedule.getReferenceName());
    if (exists == null)
    {
      instance.addIdpSchedule(schedule);
    }
    else if (!"Anytime".equals(schedule.getReferenceName()))
    {
      // Only existing schedules other than "Anytime" get here; saving an existing "Anytime"
      // returns without change or error.
      instance.modifyIdpSchedule(schedule);
    }

  }



  /**
   * {@inheritDoc}
   */
  @Override
  public final void remove(String    name)
    throws ManagerException, DependencyException
  {
    IdpManager instance = IdpManager.getInstance();
    instance.removeIdpSchedule(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String[] getNames()
  {
    IdpManager instance = IdpManager.getInstance();
    return instance.getScheduleNames();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IdpSchedule[] getAll()
  {
    IdpManager instance = IdpManager.getInstance();
    return instance.getIdpSchedules();
  }


}
