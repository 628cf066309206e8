/*
 * Supplies the two preference roots of java.util.prefs, each a FileSystemPreferences tree in its
 * own subdirectory of the store directory. The roots live in static fields, so every factory
 * instance hands out the same two trees, each made once. A root's directory is fixed when it is
 * made, so the base directory must be set before the first preferences access. Otherwise the tree
 * ends up under the working directory.
 */
package com.ralreza.server.prefs;

import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * The preferences factory of the server, named by the system property
 * "java.util.prefs.PreferencesFactory" (see PreferencesWrapper.configureFactory). Both roots are
 * made on first use under {@link PreferencesStore#getStoreDirectory()}; pending changes are
 * written out when the JVM exits.
 */
public class FileSystemPreferencesFactory implements PreferencesFactory
{
    private static FileSystemPreferences userRoot;

    private static FileSystemPreferences systemRoot;

    @Override
    public Preferences userRoot()
    {
        // Locks on the class because the roots are static and shared by all instances.
        synchronized (FileSystemPreferencesFactory.class)
        {
            if (userRoot == null)
            {
                userRoot = createRoot("user", true);
            }
            return userRoot;
        }
    }

    @Override
    public Preferences systemRoot()
    {
        synchronized (FileSystemPreferencesFactory.class)
        {
            if (systemRoot == null)
            {
                systemRoot = createRoot("system", false);
            }
            return systemRoot;
        }
    }

    private static FileSystemPreferences createRoot(String name, boolean user)
    {
        // The root's directory is "user" or "system" under the store directory.
        final FileSystemPreferences root = new FileSystemPreferences(new File(PreferencesStore.getStoreDirectory(), name), user);
        Runtime.getRuntime().addShutdownHook(new Thread("prefs-" + name + "-flush")
        {
            @Override
            public void run()
            {
                try
                {
                    // flush writes this root and every loaded descendant when the JVM shuts down.
                    root.flush();
                }
                catch (BackingStoreException | IllegalStateException e)
                {
                    // A shutdown hook has no caller to report to, so the failure is only printed.
                    System.err.println("Could not write the preferences under " + root.getDirectory() + ": " + e);
                }
            }
        });
        return root;
    }
}
