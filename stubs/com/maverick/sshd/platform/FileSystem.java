// Stand-in for the Maverick SSH server (not served): the file system the SFTP subsystem serves.
package com.maverick.sshd.platform;

import com.maverick.sshd.SftpFile;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

import java.io.IOException;

/**
 * What the SFTP subsystem asks of the files it serves. Handles are opaque bytes the file system
 * hands out; a missing file is reported as {@link java.io.FileNotFoundException}, the end of a
 * directory listing as {@link java.io.EOFException}.
 */
public interface FileSystem {

    /**
     * @param flags  the SSH_FXF_* open flags (read 1, write 2, append 4, create 8, truncate 16, exclusive 32)
     * @return the handle of the open file
     */
    byte[] openFile(String path, UnsignedInteger32 flags, SftpFileAttributes attributes)
            throws PermissionDeniedException, IOException;

    /**
     * @return the number of bytes read into data; -1 at the end of the file
     */
    int readFile(byte[] handle, UnsignedInteger64 offset, byte[] data, int off, int len)
            throws InvalidHandleException, IOException;

    void writeFile(byte[] handle, UnsignedInteger64 offset, byte[] data, int off, int len)
            throws InvalidHandleException, IOException;

    /**
     * Closes a file or directory handle.
     */
    void closeFile(byte[] handle) throws InvalidHandleException, IOException;

    byte[] openDirectory(String path) throws PermissionDeniedException, IOException;

    SftpFile[] readDirectory(byte[] handle) throws InvalidHandleException, IOException;

    boolean makeDirectory(String path, SftpFileAttributes attributes) throws PermissionDeniedException, IOException;

    void removeDirectory(String path) throws PermissionDeniedException, IOException;

    void removeFile(String path) throws PermissionDeniedException, IOException;

    void renameFile(String oldpath, String newpath) throws PermissionDeniedException, IOException;

    void createSymbolicLink(String linkpath, String targetpath) throws PermissionDeniedException, IOException;

    SftpFile readSymbolicLink(String path) throws PermissionDeniedException, IOException;

    /**
     * @return the absolute form of a path
     */
    String getRealPath(String path) throws IOException;

    SftpFileAttributes getFileAttributes(String path) throws PermissionDeniedException, IOException;

    SftpFileAttributes getFileAttributes(byte[] handle)
            throws InvalidHandleException, PermissionDeniedException, IOException;

    void setFileAttributes(String path, SftpFileAttributes attributes) throws PermissionDeniedException, IOException;

    void setFileAttributes(byte[] handle, SftpFileAttributes attributes)
            throws InvalidHandleException, PermissionDeniedException, IOException;

    /**
     * The SFTP session ended: every handle is released.
     */
    void closeFilesystem();
}
