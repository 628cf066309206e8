// Stand-in for the Maverick SSH server (not served): the attributes of a file as the SFTP server sends and receives them.
package com.maverick.sshd;

import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

/**
 * Size, owner, permissions and times (in seconds) of a file served over SFTP. An attribute that is
 * not set is not sent.
 */
public class SftpFileAttributes {

    private final String charset;
    private UnsignedInteger32 uid;
    private String username;
    private UnsignedInteger32 gid;
    private String group;
    private UnsignedInteger64 size;
    private UnsignedInteger32 permissions;
    private UnsignedInteger64 accessedTime;
    private UnsignedInteger64 modifiedTime;

    /**
     * @param charset  the character set of the names
     */
    public SftpFileAttributes(final String charset) {
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * @param name  the user name; null if not known
     */
    public void setUID(final UnsignedInteger32 uid, final String name) {
        this.uid = uid;
        this.username = name;
    }

    /**
     * @param name  the group name; null if not known
     */
    public void setGID(final UnsignedInteger32 gid, final String name) {
        this.gid = gid;
        this.group = name;
    }

    public boolean hasUID() {
        return uid != null;
    }

    public UnsignedInteger32 getUID() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public boolean hasGID() {
        return gid != null;
    }

    public UnsignedInteger32 getGID() {
        return gid;
    }

    public String getGroup() {
        return group;
    }

    public boolean hasSize() {
        return size != null;
    }

    public UnsignedInteger64 getSize() {
        return size;
    }

    public void setSize(final UnsignedInteger64 size) {
        this.size = size;
    }

    public UnsignedInteger32 getPermissions() {
        return permissions;
    }

    public void setPermissions(final UnsignedInteger32 permissions) {
        this.permissions = permissions;
    }

    /**
     * @return the last access time in seconds; null if not set
     */
    public UnsignedInteger64 getAccessedTime() {
        return accessedTime;
    }

    /**
     * @return the last modification time in seconds; null if not set
     */
    public UnsignedInteger64 getModifiedTime() {
        return modifiedTime;
    }

    /**
     * Sets both times, in seconds.
     */
    public void setTimes(final UnsignedInteger64 accessedTime, final UnsignedInteger64 modifiedTime) {
        this.accessedTime = accessedTime;
        this.modifiedTime = modifiedTime;
    }

    /**
     * @return whether the permissions say directory
     */
    public boolean isDirectory() {
        return permissions != null && (permissions.longValue() & 0170000L) == 0040000L;
    }
}
