package com.ralreza.server.listener.nfs.cache;

import com.cloudera.hadoop.hdfs.nfs.nfs4.FileHandle;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.LowMemoryException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Maintains an {@link ExpiringCache} of {@link FileHandle} -> {@link Inode}
 * values, as well as a map from file path to {@link FileHandle}.
 */
public final class InodeCache {
  /**
   * Caps the inode cache at 100,000 entries; the TTL works out to 86,400 seconds (one day).
   */
  private static final int MAX_ENTRIES = 100 * 1000;
  private static final int TTL_SECONDS = (int) TimeUnit.DAYS.toSeconds(1);

  /**
   * Default for {@link #pathCacheEnabled}. When enabled, entries with names
   * longer than one character are stored with expiry and re-put on lookup.
   */
  private static final boolean ALWAYS_LOOKUP = false;

  /**
   * With the default false, put stores every inode through putNoExpiry and getEntry never re-puts.
   */
  private boolean pathCacheEnabled = ALWAYS_LOOKUP;

  private final ExpiringCache<FileHandle, Inode> inodeCache =
    new InodeLruCache();

  /**
   * Map containing mapping of path -> file handle.
   */
  private final Map<String, FileHandle> handlesByPath =
    new HashMap<String, FileHandle>();

  /**
   * The two maps are cleared one after the other, not atomically, so a concurrent put can land
   * between them.
   */
  public void clear() {
    inodeCache.clear();
    synchronized (handlesByPath) {
      handlesByPath.clear();
    }
  }

  /**
   * Looks up the file handle for the given path.
   *
   * @param path -- path to check.
   * @return FileHandle, if found.  Null otherwise.
   */
  public FileHandle lookupHandle(String path) {
    // The path map can still name a handle whose inode has left the cache, so the handle is
    // checked against the inode cache before it is returned.
    FileHandle handle = null;
    synchronized (handlesByPath) {
      handle = handlesByPath.get(path);
    }

    // Ensure the cache value is still current.
    if (getEntry(handle) == null) {
      handle = null;
    }

    return handle;
  }

  /**
   * Looks up the inode for the given file handle.
   *
   * @param handle -- Handle to check.
   * @return Inode, if found.  Null otherwise.
   */
  public Inode getEntry(FileHandle handle) {
    // Only when pathCacheEnabled is set and the name is longer than one character is a hit re-put
    // to refresh its expiry. A LowMemoryException on that re-put is dropped, and the value read is
    // still returned.
    Inode value = this.inodeCache.get(handle);
    try {
      if (value != null) {
        // Re-put the entry to refresh its expiry.
        if (pathCacheEnabled && value.getName().length() > 1) {
          inodeCache.put(handle, value);
        }
      }
    } catch (LowMemoryException e) {
    }

    return value;
  }

  public void put(FileHandle handle, Inode inode) {
    String inodeName = inode.getName();

    // Names of one character or less, and every name while pathCacheEnabled is false, are stored
    // without expiry.
    try {
      if (pathCacheEnabled && inodeName.length() > 1) {
        inodeCache.put(handle, inode);
      } else {
        inodeCache.putNoExpiry(handle, inode);
      }

      // Not reached if the cache put throws LowMemoryException, so no path is mapped to a handle
      // that was never cached. Paths are keyed by inode name, so a second inode with the same name
      // replaces the first handle.
      synchronized (handlesByPath) {
        handlesByPath.put(inodeName, handle);
      }
    } catch (LowMemoryException e) {
    }
  }

  public void remove(FileHandle handle) {
    Inode removed = this.inodeCache.remove(handle);

    // The path entry is dropped only when an inode was actually removed from the cache.
    if (null != removed) {
      synchronized (handlesByPath) {
        handlesByPath.remove(removed.getName());
      }
    }
  }

  /**
   * Implementation of the data cache with a
   * max entry limit and a TTL.
   */
  private class InodeLruCache extends ExpiringCache<FileHandle, Inode> {
    /**
     * Constructor.  Sets max items in the cache at MAX_ENTRIES.
     */
    public InodeLruCache() {
      super("inode", MAX_ENTRIES, 1);
      setExpirationSeconds(TTL_SECONDS);
    }

    @Override
    protected void evictEntry(CacheEntry<FileHandle, Inode> entry) {
      // Eviction also clears the path entry, so a path does not outlive its inode. The name is
      // read before super.evictEntry runs.
      String inodeName = entry.getValue().getName();
      super.evictEntry(entry);
      synchronized (handlesByPath) {
        handlesByPath.remove(inodeName);
      }
    }
  }
}
