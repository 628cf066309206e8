/*
 * Keeps the state that the operation handlers share: file handles mapped to paths through the
 * inode cache, one InodeState per handle, and the files open for writing. getHandle gives out
 * handles, getPath turns one back into a path for file system calls, and close closes every open
 * file and empties both caches, after which old handles fail as stale.
 */
package com.ralreza.server.listener.nfs.cache;

import com.cloudera.hadoop.hdfs.nfs.nfs4.FileHandle;
import com.cloudera.hadoop.hdfs.nfs.nfs4.NFS4Exception;
import com.ralreza.server.listener.nfs.OpenFileState;
import com.ralreza.server.listener.nfs.metrics.NfsMetrics;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The server side state of the NFS server: the file handles given out, what is open on each file
 * and the files open for writing.
 */
public final class NfsEngine {

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    /** Path of the root of the exported file system. */
    public static final String ROOT_PATH = "/";
    /** NFS4ERR_STALE: the file handle is no longer known. */
    private static final int NFS4ERR_STALE = 70;

    private final InodeCache inodeCache;
    private final File[] tempDirs;
    private final NfsMetrics metrics;
    private final Map<FileHandle, OpenFileState> openFiles;
    private final ConcurrentMap<FileHandle, InodeState> handleStates;
    private final boolean closeOnCommit;
    /**
     * Starts at 1 because 0 is kept for the root path, so no other path receives the root's
     * handle.
     */
    private final AtomicLong nextHandle = new AtomicLong(1L);

    /**
     * @param inodeCache the paths of the file handles
     * @param tempDirs the directories written data is buffered in
     * @param metrics the totals of the server
     * @param openFiles the files open for writing, by file handle
     * @param handleStates what is open on each file, by file handle
     * @param closeOnCommit whether a commit closes the file
     */
    public NfsEngine(InodeCache inodeCache, File[] tempDirs, NfsMetrics metrics, Map<FileHandle, OpenFileState> openFiles,
                     ConcurrentMap<FileHandle, InodeState> handleStates, boolean closeOnCommit) {
        this.inodeCache = inodeCache;
        // The array is copied here and in getTempDirs, so neither the caller nor a reader can swap
        // the directories this engine uses.
        this.tempDirs = tempDirs.clone();
        this.metrics = metrics;
        this.openFiles = openFiles;
        this.handleStates = handleStates;
        this.closeOnCommit = closeOnCommit;
    }

    private static byte[] toBytes(long value) {
        // ByteBuffer writes big-endian by default, so 1 becomes the eight bytes 00 00 00 00 00 00
        // 00 01, which form the handle.
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }

    /**
     * @return the file handle of the root of the exported file system
     */
    public FileHandle getRootHandle() {
        return getHandle(ROOT_PATH);
    }

    /**
     * @param path the path of a file
     * @return its file handle, given out now if it has none
     */
    public synchronized FileHandle getHandle(String path) {
        // The lookup and the put run under this object's lock, so two concurrent calls for the
        // same new path cannot give out two handles.
        FileHandle handle = inodeCache.lookupHandle(path);
        if (handle == null) {
            // The root path always maps to the handle made from 0; other new paths take the
            // counter in turn, so the first gets 1 and the next 2.
            handle = ROOT_PATH.equals(path) ? new FileHandle(toBytes(0L)) : new FileHandle(toBytes(nextHandle.getAndIncrement()));
            inodeCache.put(handle, new Inode(path));
        }
        return handle;
    }

    /**
     * @param handle a file handle
     * @return the path of its file
     * @throws NFS4Exception NFS4ERR_STALE if the handle is not known
     */
    public String getPath(FileHandle handle) throws NFS4Exception {
        // An unknown handle, such as one dropped by forget or close, raises NFS4ERR_STALE instead
        // of returning null.
        Inode inode = inodeCache.getEntry(handle);
        if (inode == null) {
            throw new NFS4Exception(NFS4ERR_STALE);
        }
        return inode.getName();
    }

    /**
     * @param handle a file handle
     * @return what is open on its file
     */
    public InodeState getInodeState(FileHandle handle) {
        // The first request for a handle stores a fresh InodeState, and later calls return that
        // same object until forget or close removes it.
        return handleStates.computeIfAbsent(handle, h -> new InodeState());
    }

    /**
     * Keeps a file open for writing.
     *
     * @param handle the file handle
     * @param file the open file
     */
    public void putOpenFile(FileHandle handle, OpenFileState file) {
        // The map's own thread safety is not relied on; every access here locks the map itself,
        // and any other code that uses it must do the same.
        synchronized (openFiles) {
            openFiles.put(handle, file);
        }
    }

    /**
     * @param handle a file handle
     * @return the file open for writing, or null
     */
    public OpenFileState getOpenFile(FileHandle handle) {
        synchronized (openFiles) {
            return openFiles.get(handle);
        }
    }

    /**
     * @param handle a file handle
     * @return the file that was open for writing, or null
     */
    public OpenFileState removeOpenFile(FileHandle handle) {
        synchronized (openFiles) {
            return openFiles.remove(handle);
        }
    }

    /**
     * @param handle a file handle that is no longer valid
     */
    public void forget(FileHandle handle) {
        // Only the inode cache and the per-handle state are dropped; a file open for writing under
        // the handle stays until removeOpenFile takes it out.
        inodeCache.remove(handle);
        handleStates.remove(handle);
    }

    public boolean isCloseOnCommit() {
        return closeOnCommit;
    }

    public File[] getTempDirs() {
        return tempDirs.clone();
    }

    public NfsMetrics getMetrics() {
        return metrics;
    }

    /**
     * Closes every file open for writing and forgets all file handles.
     */
    public void close() {
        List<OpenFileState> files;
        synchronized (openFiles) {
            // The files are copied and the map emptied under the lock, then closed outside it, so
            // a slow close does not block other users of the map.
            files = new ArrayList<OpenFileState>(openFiles.values());
            openFiles.clear();
        }
        for (OpenFileState file : files) {
            try {
                file.close(true);
            } catch (IOException e) {
                if (LOG.isFineEnabled()) {
                    LOG.fine("NFS_ERROR_CLOSING_INACTIVE_FILE", e);
                }
            }
        }
        handleStates.clear();
        inodeCache.clear();
    }
}
