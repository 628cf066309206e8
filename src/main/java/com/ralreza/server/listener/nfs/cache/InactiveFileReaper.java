/*
 * Runs a background thread that repeatedly sleeps for a fixed interval and then closes file state
 * that has stayed idle past a cutoff. Each sweep makes two passes over copied key sets. The first
 * pass asks each idle InodeState to close what was idle before the cutoff. The second pass removes
 * and closes each open file whose open entry was last accessed before that same cutoff. Key sets
 * are copied under each map's own monitor, and the lookups that follow run outside the lock.
 */
package com.ralreza.server.listener.nfs.cache;

import com.cloudera.hadoop.hdfs.nfs.nfs4.FileHandle;
import com.cloudera.hadoop.hdfs.nfs.nfs4.state.OpenResource;
import com.ralreza.server.listener.nfs.OpenFileState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public final class InactiveFileReaper extends Thread {
  
  private static final TypedLogger LOG = LoggingManager.getInstance()
      .getSystemLogger();

  private final ConcurrentMap<FileHandle, InodeState> handleStates;
  private final Map<FileHandle, OpenFileState> openFiles;
  private final long sleepMillis;
  private final long maxIdleMillis;

  /**
   * Volatile so a requestShutdown call from another thread is seen by the loop, which stops only
   * after finishing its current sleep and sweep.
   */
  private volatile boolean running;

  public InactiveFileReaper(final Map<FileHandle, OpenFileState> openFilesMap,
      final ConcurrentMap<FileHandle, InodeState> handleMap,
      final long sleepMillis, final long maxIdleMillis) {
    this.openFiles = openFilesMap;
    this.handleStates = handleMap;
    this.sleepMillis = sleepMillis;
    this.maxIdleMillis = maxIdleMillis;
    running = true;
    setName(("HDFSStateBackgroundWorker-" + this.getId()));
  }

  @Override
  public void run() {
    while (running) {
      try {
        // An interrupt only cuts this sleep short; a sweep still follows and the loop continues
        // while running is true.
        TimeUnit.MILLISECONDS.sleep(sleepMillis);
      } catch (InterruptedException e) {

      }
      sweep();
    }

  }

  private void sweep() {
    closeInactiveFiles(handleStates, maxIdleMillis, openFiles);
  }

  public static void closeInactiveFiles(
      final Map<FileHandle, InodeState> handleStates, final long maxIdleMillis,
      final Map<FileHandle, OpenFileState> openFiles) {
    // Cutoff time: with maxIdleMillis 60000 and a clock of 1,000,000, ts is 940,000, so an entry
    // last accessed at 939,999 is closed.
    final long ts = System.currentTimeMillis() - maxIdleMillis;

    Set<FileHandle> handles = null;
    synchronized (handleStates) {
      handles = new HashSet<FileHandle>(handleStates.keySet());
    }

    InodeState inodeState = null;
    for (FileHandle handle : handles) {
      inodeState = handleStates.get(handle);
      if (inodeState == null || !inodeState.isIdle()) {
        continue;
      }

      try {
        inodeState.closeIdleBefore(ts);
      } catch (Exception e) {
        if (LOG.isFineEnabled()) {
          LOG.fine("NFS_ERROR_CLOSING_INACTIVE_FILE", e);
        }
      }
    }

    synchronized (openFiles) {
      handles = new HashSet<FileHandle>(openFiles.keySet());
    }

    OpenResource openResource = null;
    OpenFileEntry openFileEntry = null;
    for (FileHandle handle : handles) {
      inodeState = handleStates.get(handle);
      // Every open file must also have an InodeState; otherwise checkState throws
      // IllegalStateException, which ends this sweep.
      Preconditions.checkState(inodeState != null);

      openResource = inodeState.getOpenResource();

      if (openResource != null) {
        openFileEntry = (OpenFileEntry) openResource.get();

        if (openFileEntry.getLastAccess() < ts) {
          if (LOG.isFineEnabled()) {
            LOG.fine("NFS_CLOSING_INACTIVE_FILE");
          }

          OpenFileState openFile = null;
          synchronized (openFiles) {
            // The entry is removed under the lock and closed only if this remove returned it, so a
            // file removed concurrently elsewhere is not closed here as well.
            openFile = openFiles.remove(handle);
          }
          if (openFile != null) {
            try {
              openFile.close(true);
            } catch (Exception e) {
              if (LOG.isFineEnabled()) {
                LOG.fine("NFS_ERROR_CLOSING_INACTIVE_FILE", e);
              }
            }
          }
        }
      }
    }

  }

  public void requestShutdown() {
    running = false;
  }

}
