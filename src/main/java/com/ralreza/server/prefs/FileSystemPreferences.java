/*
 * Keeps a java.util.prefs tree on disk, one directory per node, with the node's keys in a
 * properties XML file. AbstractPreferences calls the SPI methods under the node's lock. Those
 * methods work on an in-memory sorted map that is read from the file on first use and marks the
 * node dirty when changed. A flush walks the loaded nodes, creating missing directories and
 * writing dirty maps through a temporary file and a move. A sync does the same and then drops the
 * map, so the next access rereads the file. Child names become directory names through escape and
 * unescape.
 */
package com.ralreza.server.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

/**
 * A preferences node kept as a directory: its keys and values are in the XML properties file
 * {@value #VALUES_FILE} of the directory, each child node is a subdirectory. Names of child nodes
 * are escaped so that any node name gives a valid directory name that cannot clash with the values
 * file.
 * <p>
 * The values of a node are read from disk on first use and then kept in memory. Changes stay in
 * memory until {@link #flush()} (or {@link #flushToDisk()}) writes them; {@link #hasUnsavedChanges()}
 * tells whether any node of the subtree has some. A removed node loses its directory at once.
 */
public class FileSystemPreferences extends AbstractPreferences
{
    /** The file of a node directory that holds the node's keys and values. */
    static final String VALUES_FILE = ".prefs.xml";

    /**
     * The node's own directory: the parent's directory plus the escaped child name. It may not
     * exist until the node is first flushed.
     */
    private final File dir;

    /**
     * Copied from the parent into every child, so a whole tree answers isUserNode the same as its
     * root.
     */
    private final boolean userNode;

    /** The keys and values, read on first use; null until then. */
    private TreeMap<String, String> values;

    /**
     * Set when putSpi, or a removal that found the key, changes the map. Cleared once writeValues
     * succeeds or the node is removed. Only a dirty node has its values file rewritten.
     */
    private boolean dirty;

    /**
     * Creates a root node kept in the given directory.
     *
     * @param dir
     *            the directory of the root node.
     * @param userNode
     *            whether this is the root of the user tree.
     */
    FileSystemPreferences(File dir, boolean userNode)
    {
        // A null parent with the empty name is how AbstractPreferences makes a root. The inherited
        // newNode stays false, so a root never counts as unsaved just because its directory is
        // missing.
        super(null, "");
        this.dir = dir;
        this.userNode = userNode;
    }

    private FileSystemPreferences(FileSystemPreferences parent, String name)
    {
        super(parent, name);
        this.dir = new File(parent.dir, escape(name));
        this.userNode = parent.userNode;
        // A node whose directory is missing is new. AbstractPreferences uses newNode to fire a
        // node-added event, and here it makes hasUnsavedChanges report true until flushSpi creates
        // the directory. Nothing is created on disk here.
        this.newNode = !this.dir.isDirectory();
    }

    /**
     * @return the directory that holds this node.
     */
    File getDirectory()
    {
        return dir;
    }

    @Override
    public boolean isUserNode()
    {
        return userNode;
    }

    /**
     * Tells whether this node or any of its loaded descendants has changes not yet written to disk.
     *
     * @return true if a flush would write something.
     */
    public boolean hasUnsavedChanges()
    {
        // Holds this node's lock while asking each child, which takes its own lock, so locks are
        // taken parent before child as AbstractPreferences does. Only nodes in the child cache are
        // checked. A removed new node does not count, since flushSpi never creates its directory.
        synchronized (lock)
        {
            if (dirty || (newNode && !isRemoved()))
            {
                return true;
            }
            for (AbstractPreferences child : cachedChildren())
            {
                if (((FileSystemPreferences) child).hasUnsavedChanges())
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Writes the pending changes of this node and its descendants to disk.
     *
     * @throws IllegalStateException
     *             if the changes cannot be written, or the node has been removed.
     */
    public void flushToDisk()
    {
        // For callers that cannot throw the checked BackingStoreException; the message and cause
        // are kept.
        try
        {
            flush();
        }
        catch (BackingStoreException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    protected void putSpi(String key, String value)
    {
        // Loading first matters: writeValues stores the whole map, so putting into an empty map
        // without reading the file would drop the keys already on disk.
        loadedValues().put(key, value);
        dirty = true;
    }

    @Override
    protected String getSpi(String key)
    {
        // A failing read throws IllegalStateException from readValues. AbstractPreferences.get
        // catches exceptions from getSpi and returns the caller's default instead.
        return loadedValues().get(key);
    }

    @Override
    protected void removeSpi(String key)
    {
        // Removing a key that is not there leaves the node clean, so no write is scheduled.
        if (loadedValues().remove(key) != null)
        {
            dirty = true;
        }
    }

    @Override
    protected void removeNodeSpi() throws BackingStoreException
    {
        // The children have been removed first, so only the values file (if written) is left.
        File file = new File(dir, VALUES_FILE);
        // The values file goes first because File.delete removes only empty directories. Any other
        // file left in the directory makes the second delete fail and the removal throw.
        if (file.exists() && !file.delete())
        {
            throw new BackingStoreException("Cannot delete " + file);
        }
        if (dir.exists() && !dir.delete())
        {
            throw new BackingStoreException("Cannot delete " + dir);
        }
        // An empty, clean map leaves nothing for hasUnsavedChanges to report or for a later flush
        // to write.
        values = new TreeMap<>();
        dirty = false;
    }

    @Override
    protected String[] keysSpi()
    {
        // The map is a TreeMap, so keys come back sorted.
        return loadedValues().keySet().toArray(new String[0]);
    }

    @Override
    protected String[] childrenNamesSpi()
    {
        List<String> names = new ArrayList<>();
        // listFiles gives null when the directory does not exist yet (a new node) or cannot be
        // listed; the node then has no children on disk. AbstractPreferences.childrenNames adds
        // the cached children, so unflushed ones still show.
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                // Only directories are nodes. The values file and its temporary file are plain
                // files and are skipped.
                if (file.isDirectory())
                {
                    names.add(unescape(file.getName()));
                }
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    protected AbstractPreferences childSpi(String name)
    {
        // Only builds the object; its directory is made by flushSpi.
        return new FileSystemPreferences(this, name);
    }

    @Override
    protected void syncSpi() throws BackingStoreException
    {
        // Pending changes are written before the map is dropped, so nothing is lost. The next
        // access then rereads the file and sees changes made on disk since.
        flushSpi();
        values = null;
    }

    @Override
    protected void flushSpi() throws BackingStoreException
    {
        // A removed node has already lost its directory; returning keeps a flush from recreating
        // it.
        if (isRemoved())
        {
            return;
        }
        // mkdirs also makes missing parent directories. A node with no keys still gets its
        // directory, so childrenNamesSpi lists it later.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new BackingStoreException("Cannot create " + dir);
        }
        // Cleared only once the directory exists, so a failed mkdirs leaves the node reported as
        // unsaved.
        newNode = false;
        // A clean node leaves its values file untouched.
        if (dirty)
        {
            writeValues();
            dirty = false;
        }
    }

    private TreeMap<String, String> loadedValues()
    {
        // Null means never read, or dropped by syncSpi. Callers run under the node's lock, which
        // AbstractPreferences holds around the SPI calls.
        if (values == null)
        {
            values = readValues();
        }
        return values;
    }

    private TreeMap<String, String> readValues()
    {
        TreeMap<String, String> map = new TreeMap<>();
        File file = new File(dir, VALUES_FILE);
        // No file (a new node, or one never given keys) yields an empty map. A read failure is
        // unchecked because the get and put SPI methods cannot throw BackingStoreException.
        if (file.isFile())
        {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file))
            {
                props.loadFromXML(in);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
            }
            // Copies only entries whose key and value are both strings.
            for (String key : props.stringPropertyNames())
            {
                map.put(key, props.getProperty(key));
            }
        }
        return map;
    }

    private void writeValues() throws BackingStoreException
    {
        Properties props = new Properties();
        props.putAll(loadedValues());
        File file = new File(dir, VALUES_FILE);
        // The temporary file is in the same directory, so the move is a rename within one file
        // system. With ATOMIC_MOVE a reader sees either the old file or the new one, never a
        // partly written one.
        File temp = new File(dir, VALUES_FILE + ".tmp");
        try
        {
            try (OutputStream out = new FileOutputStream(temp))
            {
                props.storeToXML(out, null, StandardCharsets.UTF_8);
            }
            try
            {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (AtomicMoveNotSupportedException e)
            {
                // Without atomic support the file is still replaced, but not atomically.
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException e)
        {
            throw new BackingStoreException(e);
        }
    }

    /**
     * Escapes a node name into a directory name: letters, digits, '-', '_' and (not first) '.' stay,
     * every other character is written as '%' and the hex digits of its UTF-8 bytes. No escaped
     * name starts with '.', so none equals ".", ".." or the values file.
     */
    static String escape(String name)
    {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking makes the byte unsigned, 0 to 255, so the lead bytes of multi-byte
            // characters such as 0xC3 are not negative.
            int b = bytes[i] & 0xff;
            // '%' is not plain, so it is itself escaped as %25, which lets unescape tell escapes
            // from text.
            boolean plain = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-'
                    || b == '_' || (b == '.' && i > 0);
            if (plain)
            {
                sb.append((char) b);
            }
            else
            {
                // High nibble then low nibble, in upper case: a space gives %20, a leading dot
                // gives %2E, and 'é' (UTF-8 C3 A9) gives %C3%A9.
                sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    /** Reverses {@link #escape(String)}. */
    static String unescape(String dirName)
    {
        // Each character yields at most one byte, so the name's length is enough room.
        byte[] out = new byte[dirName.length()];
        int n = 0;
        for (int i = 0; i < dirName.length(); i++)
        {
            char c = dirName.charAt(i);
            // Needs two more characters after the '%'; a '%' closer to the end is copied as is.
            if (c == '%' && i + 2 < dirName.length())
            {
                out[n++] = (byte) Integer.parseInt(dirName.substring(i + 1, i + 3), 16);
                i += 2;
            }
            else
            {
                out[n++] = (byte) c;
            }
        }
        // Decoding all bytes at once rejoins multi-byte sequences: %C3%A9 becomes the bytes C3 A9
        // and then 'é'.
        return new String(out, 0, n, StandardCharsets.UTF_8);
    }
}
