package com.ralreza.server;

import com.ralreza.util.ClassScanner;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * This class corresponds to a key-value pair found in the <code>MANIFEST.MF</code> file;
 * a list of values is used to represent the value in an abstract fashion.
 */
public final class ManifestEntry
{
    /**
     * Prefix that marks a manifest key as one to be collected.
     */
    public static final String MANIFEST_PREFIX = "PSC_";

    /** Key-value pair name */
    private final String key;
    /** Key-value pair value */
    private final List<String> values;

    /**
     * Creates an entry with a copy of the given values.
     */
    public ManifestEntry(String key, List<String> values)
    {
        this.key = key;
        // Copied so that later changes to the caller's list do not affect this entry; getValues,
        // however, hands out this internal copy.
        this.values = new ArrayList<String>(values);
    }

    /**
     * Returns the key name
     */
    public final String getKey()
    {
        return key;
    }

    /**
     * Returns the values in a list format
     */
    public final List<String> getValues()
    {
        return values;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean equals(Object obj)
    {
        boolean yes = false;
        if (obj instanceof ManifestEntry)
        {
            ManifestEntry that = (ManifestEntry)obj;
            yes = (DeepObjects.deepEquals(this.key, that.key) && DeepObjects.deepEquals(this.values, that.values));
        }
        return yes;
    }

    /** {@inheritDoc} */
    @Override
    public final int hashCode()
    {
        // Built from the same two fields that equals compares.
        return DeepObjects.hashAll(values.hashCode(), key.hashCode());
    }

    /**
     * Loads and returns all manifest entries found in the JAR that includes this class.
     * @throws IOException if the Manifest cannot be accessed from the JAR
     */
    public static final List<ManifestEntry> loadAll() throws IOException
    {
        List<ManifestEntry> entries = new ArrayList<ManifestEntry>();
        // try-with-resources closes the JAR once the manifest has been read, also when reading
        // fails.
        try (JarFile jar = ClassScanner.findJarFile())
        {
            Collection<ManifestEntry> manEntries = readManifestEntries(jar);
            entries.addAll(manEntries);
        }
        return entries;
    }

    /**
     * Checks the attributes of the manifest for keys that start with a specific prefix; each key that matches is added to a list and this list
     * is returned to the caller.
     * @throws IOException if the manifest cannot be read from the JAR file
     */
    private static final Collection<ManifestEntry> readManifestEntries(JarFile jar) throws IOException
    {
        ArrayList<ManifestEntry> list = new ArrayList<ManifestEntry>();
        // A JAR without a manifest or without main attributes yields an empty list, not an error.
        Manifest manifest = jar.getManifest();
        if (manifest != null)
        {
            Attributes attributes = manifest.getMainAttributes();
            if (attributes != null)
            {
                for (Object attr : attributes.keySet())
                {
                    String name = attr.toString();
                    addManifestEntry(list, attributes, name);
                }
            }
        }
        return list;
    }

    /**
     * Adds a key-value pair to the manifest entry list if the given name (key) starts with the prefix and its value
     * holds at least one token.
     */
    private static void addManifestEntry(List<ManifestEntry> entries, Attributes attributes, String name)
    {
        // The prefix match is case-sensitive on the attribute name as written.
        if (name.startsWith(MANIFEST_PREFIX))
        {
            String value = attributes.getValue(name);
            if (value != null)
            {
                List<String> values = new ArrayList<String>();
                // Splits on whitespace (space, tab, newline, carriage return, form feed); for
                // example "a b  c" yields [a, b, c].
                StringTokenizer tok = new StringTokenizer(value);
                while (tok.hasMoreElements())
                {
                    String c = tok.nextToken();
                    values.add(c);
                }
                // A value that is empty or only whitespace produces no entry.
                if (!values.isEmpty()) entries.add(new ManifestEntry(name, values));
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(key);
        sb.append(": ");
        sb.append(StringUtils.join(values));
        return sb.toString();
    }
}
