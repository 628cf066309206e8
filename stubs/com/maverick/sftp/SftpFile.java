// Stand-in for the Maverick SSH library (not served): a remote file of an SFTP client session (Apache MINA SSHD).
package com.maverick.sftp;

import com.maverick.ssh.SshException;

import java.io.IOException;

import org.apache.sshd.sftp.client.SftpClient;

/**
 * A remote path with its attributes; it may hold an open handle of the remote server.
 */
public class SftpFile {

    private final String absolutePath;
    private SftpFileAttributes attributes;
    private final SftpClient client;
    private SftpClient.CloseableHandle handle;

    /**
     * A file known only by its path, not opened on a server.
     *
     * @param path  the path
     * @param attributes  its attributes; null when not known
     */
    public SftpFile(final String path, final SftpFileAttributes attributes) {
        this(path, attributes, null, null);
    }

    /**
     * A file opened through Apache MINA SSHD's SFTP client.
     */
    public SftpFile(final String path, final SftpFileAttributes attributes, final SftpClient client,
            final SftpClient.CloseableHandle handle) {
        this.absolutePath = path;
        this.attributes = attributes;
        this.client = client;
        this.handle = handle;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    /**
     * @return the last element of the path
     */
    public String getFilename() {
        final String path = absolutePath.endsWith("/") && absolutePath.length() > 1
                ? absolutePath.substring(0, absolutePath.length() - 1) : absolutePath;
        final int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * @return the attributes; read from the server when the file was opened there and none are known
     */
    public SftpFileAttributes getAttributes() throws SftpStatusException, SshException {
        if (attributes == null && client != null) {
            try {
                attributes = SftpFileAttributes.of(client.stat(absolutePath));
            } catch (IOException e) {
                throw com.sshtools.sftp.SftpClient.toSftpException(e);
            }
        }
        return attributes;
    }

    public boolean isDirectory() throws SftpStatusException, SshException {
        final SftpFileAttributes a = getAttributes();
        return a != null && a.isDirectory();
    }

    /**
     * @return whether the file holds an open handle of the server
     */
    public boolean isOpen() {
        return handle != null && handle.isOpen();
    }

    /**
     * Closes the handle of the server.
     */
    public void close() throws SftpStatusException, SshException {
        if (handle != null) {
            try {
                handle.close();
            } catch (IOException e) {
                throw com.sshtools.sftp.SftpClient.toSftpException(e);
            } finally {
                handle = null;
            }
        }
    }
}
