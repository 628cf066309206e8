/*
 * Carries the per-compound state that NFS4AsyncFuture passes to every handler: the caller's
 * identity and address, the file system, the access privilege, and the current and saved file
 * handles. Handlers such as PUTROOTFH and OPEN set the current handle, and later operations read
 * it through getCurrentFileHandle. An unset handle becomes the NFS error the compound ends with.
 * Only the two file handles change after construction.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.FileHandle;
import com.cloudera.hadoop.hdfs.nfs.nfs4.NFS4Exception;
import com.cloudera.hadoop.hdfs.nfs.security.AccessPrivilege;
import com.ralreza.server.listener.nfs.compound.ReadCompoundRequest;

import java.net.InetAddress;

/**
 * One compound request of a client as it is served: who sent it, the file system it works on and
 * the current and saved file handles its operations pass on to each other.
 */
public final class NfsRequestContext {

    /** NFS4ERR_NOFILEHANDLE: no current file handle is set. */
    private static final int NFS4ERR_NOFILEHANDLE = 10020;
    /** NFS4ERR_RESTOREFH: no saved file handle is set. */
    private static final int NFS4ERR_RESTOREFH = 10030;
    /** NFS4ERR_ACCESS: the client may not do this. */
    private static final int NFS4ERR_ACCESS = 13;

    /**
     * Transaction id of the RPC call that carried this compound.
     */
    private final int xid;
    private final ReadCompoundRequest request;
    private final NfsConfiguration config;
    private final InetAddress clientAddress;
    private final String callingHost;
    private final String user;
    private final String[] groups;
    private final NfsFileSystem fileSystem;
    private final AccessPrivilege accessPrivilege;
    /**
     * Null until setCurrentFileHandle is called; among the handlers, PUTROOTFH and OPEN set it. A
     * compound that reads it before then ends with NFS4ERR_NOFILEHANDLE.
     */
    private FileHandle currentFileHandle;
    private FileHandle savedFileHandle;

    public NfsRequestContext(int xid, ReadCompoundRequest request, NfsConfiguration config, InetAddress clientAddress,
                             String callingHost, String user, String[] groups, NfsFileSystem fileSystem,
                             AccessPrivilege accessPrivilege) {
        this.xid = xid;
        this.request = request;
        this.config = config;
        this.clientAddress = clientAddress;
        this.callingHost = callingHost;
        this.user = user;
        // Copied on the way in and on every getGroups call, so no caller's array can change the
        // groups held here.
        this.groups = groups.clone();
        this.fileSystem = fileSystem;
        this.accessPrivilege = accessPrivilege;
    }

    public int getXid() {
        return xid;
    }

    public ReadCompoundRequest getRequest() {
        return request;
    }

    public NfsConfiguration getConfig() {
        return config;
    }

    public InetAddress getClientAddress() {
        return clientAddress;
    }

    public String getCallingHost() {
        return callingHost;
    }

    public String getUser() {
        return user;
    }

    public String[] getGroups() {
        return groups.clone();
    }

    public NfsFileSystem getFileSystem() {
        return fileSystem;
    }

    public AccessPrivilege getAccessPrivilege() {
        return accessPrivilege;
    }

    /**
     * @throws NFS4Exception NFS4ERR_ACCESS unless the client may write
     */
    public void checkWriteAccess() throws NFS4Exception {
        // Only READ_WRITE passes. Any other privilege, including null, raises NFS4ERR_ACCESS.
        if (accessPrivilege != AccessPrivilege.READ_WRITE) {
            throw new NFS4Exception(NFS4ERR_ACCESS);
        }
    }

    /**
     * @return the current file handle
     * @throws NFS4Exception NFS4ERR_NOFILEHANDLE if none is set
     */
    public FileHandle getCurrentFileHandle() throws NFS4Exception {
        if (currentFileHandle == null) {
            throw new NFS4Exception(NFS4ERR_NOFILEHANDLE);
        }
        return currentFileHandle;
    }

    /**
     * Accepts null, which makes the next getCurrentFileHandle fail with NFS4ERR_NOFILEHANDLE.
     */
    public void setCurrentFileHandle(FileHandle currentFileHandle) {
        this.currentFileHandle = currentFileHandle;
    }

    /**
     * @return the saved file handle
     * @throws NFS4Exception NFS4ERR_RESTOREFH if none is saved
     */
    public FileHandle getSavedFileHandle() throws NFS4Exception {
        if (savedFileHandle == null) {
            throw new NFS4Exception(NFS4ERR_RESTOREFH);
        }
        return savedFileHandle;
    }

    public void setSavedFileHandle(FileHandle savedFileHandle) {
        this.savedFileHandle = savedFileHandle;
    }
}
