// Stand-in for the Maverick SSH library (not served): the attributes of a remote file, as Apache MINA SSHD's SFTP client reads them.
package com.maverick.sftp;

import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.sftp.client.SftpClient;

/**
 * Size, owner, permissions and times of a remote file. Owner and group are kept as text, the
 * numeric ids in {@code uid}/{@code gid} and the names in {@code username}/{@code group}; times are
 * in seconds.
 */
public class SftpFileAttributes {

    private final int type;
    private String uid;
    private String username;
    private String gid;
    private String group;
    private UnsignedInteger64 size;
    private UnsignedInteger32 permissions;
    private UnsignedInteger64 accessedTime;
    private UnsignedInteger64 modifiedTime;

    /**
     * @param channel  the channel the attributes belong to
     * @param type  the file type (as the SFTP v4+ type byte; 0 when unknown)
     */
    public SftpFileAttributes(final SftpSubsystemChannel channel, final int type) {
        this.type = type;
    }

    /**
     * @return the attributes of a reply of Apache MINA SSHD's SFTP client
     */
    public static SftpFileAttributes of(final SftpClient.Attributes a) {
        int type = 0;
        if (a.isRegularFile()) {
            type = 1;
        } else if (a.isDirectory()) {
            type = 2;
        } else if (a.isSymbolicLink()) {
            type = 3;
        }
        final SftpFileAttributes attributes = new SftpFileAttributes(null, type);
        if (a.getFlags().contains(SftpClient.Attribute.Size)) {
            attributes.size = new UnsignedInteger64(a.getSize());
        }
        if (a.getFlags().contains(SftpClient.Attribute.UidGid)) {
            attributes.uid = Integer.toString(a.getUserId());
            attributes.gid = Integer.toString(a.getGroupId());
        }
        if (a.getFlags().contains(SftpClient.Attribute.OwnerGroup)) {
            attributes.username = a.getOwner();
            attributes.group = a.getGroup();
        }
        if (a.getFlags().contains(SftpClient.Attribute.Perms)) {
            attributes.permissions = new UnsignedInteger32(a.getPermissions() & 0xFFFFFFFFL);
        }
        if (a.getFlags().contains(SftpClient.Attribute.AccessTime) && a.getAccessTime() != null) {
            attributes.accessedTime = new UnsignedInteger64(a.getAccessTime().to(TimeUnit.SECONDS));
        }
        if (a.getFlags().contains(SftpClient.Attribute.ModifyTime) && a.getModifyTime() != null) {
            attributes.modifiedTime = new UnsignedInteger64(a.getModifyTime().to(TimeUnit.SECONDS));
        }
        return attributes;
    }

    SftpClient.Attributes toClientAttributes() {
        final SftpClient.Attributes a = new SftpClient.Attributes();
        if (size != null) {
            a.size(size.longValue());
        }
        if (uid != null && gid != null) {
            a.owner(Integer.parseInt(uid), Integer.parseInt(gid));
        }
        if (permissions != null) {
            a.perms((int) permissions.longValue());
        }
        if (accessedTime != null && modifiedTime != null) {
            a.accessTime(accessedTime.longValue(), TimeUnit.SECONDS);
            a.modifyTime(modifiedTime.longValue(), TimeUnit.SECONDS);
        }
        return a;
    }

    boolean isDirectory() {
        return type == 2 || (permissions != null && (permissions.longValue() & 0170000L) == 0040000L);
    }

    public void setUID(final String uid) {
        this.uid = uid;
    }

    public void setGID(final String gid) {
        this.gid = gid;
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
     * @return the last access time in seconds; null if not known
     */
    public UnsignedInteger64 getAccessedTime() {
        return accessedTime;
    }

    /**
     * @return the last access time; null if not known
     */
    public Date getAccessedDateTime() {
        return accessedTime == null ? null : new Date(TimeUnit.SECONDS.toMillis(accessedTime.longValue()));
    }

    /**
     * @return the last modification time; null if not known
     */
    public Date getModifiedDateTime() {
        return modifiedTime == null ? null : new Date(TimeUnit.SECONDS.toMillis(modifiedTime.longValue()));
    }

    /**
     * Sets both times, in seconds.
     */
    public void setTimes(final UnsignedInteger64 accessedTime, final UnsignedInteger64 modifiedTime) {
        this.accessedTime = accessedTime;
        this.modifiedTime = modifiedTime;
    }
}
