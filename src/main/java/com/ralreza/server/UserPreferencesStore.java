/*
 * Adapts the user preferences manager singleton to the generic managed object store interface;
 * each method fetches the manager on every call and delegates to it, so this store holds no state
 * of its own.
 */
package com.ralreza.server;

import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Exposes the {@link UserPreferencesManager} class as a {@link ManagedObjectStore} for user preferences.
 */
public class UserPreferencesStore implements ManagedObjectStore<UserPreferences>
{
    @Override
    public final UserPreferences get(String name)
    {
        return UserPreferencesManager.getInstance().getUserPreferences(name);
    }

    @Override
    public final void save(UserPreferences obj) throws ManagerException
    {
        UserPreferencesManager upManager = UserPreferencesManager.getInstance();
        // A null lookup under the object's reference name means it is not stored yet, so it is
        // added; otherwise the existing entry is modified.
        if (upManager.getUserPreferences(obj.getReferenceName()) == null)
        {
            upManager.addUserPreferences(obj);
        }
        else
        {
            upManager.modifyUserPreferences(obj);
        }
    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException
    {
        UserPreferencesManager.getInstance().removeUserPreferences(name);
    }

    @Override
    public final String[] getNames()
    {
        return UserPreferencesManager.getInstance().getPreferenceNames();
    }

    @Override
    public final UserPreferences[] getAll()
    {
        return UserPreferencesManager.getInstance().getUserPreferencesPolicies();
    }
}
