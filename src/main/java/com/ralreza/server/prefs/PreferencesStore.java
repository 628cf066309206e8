/*
 * Locates the preferences repository under the server base directory and imports preference
 * documents into it. The factory asks getStoreDirectory for the directory when it makes each root.
 * importPreferences loads a document through the standard Preferences API and then flushes both
 * roots.
 */
package com.ralreza.server.prefs;

import com.ralreza.server.XmlServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

/**
 * The place of the preferences repository on disk: the directory "prefs" under the server base
 * directory, holding one tree for the user root and one for the system root. The nodes are kept
 * there by {@link FileSystemPreferences}.
 */
public final class PreferencesStore
{
    /** The directory under the base directory that holds the repository. */
    public static final String STORE_DIR_NAME = "prefs";

    private PreferencesStore()
    {
    }

    /**
     * Returns the path of the repository directory. When no base directory is set yet, the
     * directory is taken relative to the working directory.
     *
     * @return the repository directory.
     */
    public static String getStoreDirectory()
    {
        String base = XmlServer.getBaseDirectory();
        // A null or empty base directory falls back to the working directory: with base "data" the
        // result is data/prefs, and without a base it is ./prefs, with the platform's separator.
        File dir = new File(base == null || base.isEmpty() ? "." : base, STORE_DIR_NAME);
        return dir.getPath();
    }

    /**
     * Imports an XML preferences document (as written by
     * {@link Preferences#exportSubtree(java.io.OutputStream)}) and writes the imported nodes to
     * disk at once.
     *
     * @param in
     *            the document to read.
     * @throws IOException
     *             if the document cannot be read or the nodes cannot be written.
     * @throws InvalidPreferencesFormatException
     *             if the document is not a valid preferences document.
     */
    public static void importPreferences(InputStream in) throws IOException, InvalidPreferencesFormatException
    {
        Preferences.importPreferences(in);
        try
        {
            // The import goes through the factory's roots and may touch either tree, so both are
            // flushed; otherwise the nodes would stay in memory until the shutdown hook. If the
            // user root fails, the system root is not flushed.
            Preferences.userRoot().flush();
            Preferences.systemRoot().flush();
        }
        catch (BackingStoreException e)
        {
            // BackingStoreException is wrapped so that callers see only the declared IOException.
            throw new IOException(e.getMessage(), e);
        }
    }
}
