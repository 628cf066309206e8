// Stand-in for the Maverick SSH library (not served): the SFTP channel of a client session (Apache MINA SSHD's SFTP client).
package com.maverick.sftp;

import com.maverick.ssh.SshException;

import java.io.IOException;

import org.apache.sshd.sftp.client.SftpClient;

/**
 * Low-level SFTP requests on the open channel.
 */
public class SftpSubsystemChannel {

    private final SftpClient client;

    public SftpSubsystemChannel(final SftpClient client) {
        this.client = client;
    }

    /**
     * Opens a directory for listing.
     *
     * @return the directory, holding the open handle
     */
    public SftpFile openDirectory(final String path) throws SftpStatusException, SshException {
        try {
            final String absolute = client.canonicalPath(path);
            final SftpFileAttributes attributes = SftpFileAttributes.of(client.stat(absolute));
            return new SftpFile(absolute, attributes, client, client.openDir(absolute));
        } catch (IOException e) {
            throw com.sshtools.sftp.SftpClient.toSftpException(e);
        }
    }

    /**
     * Sets the attributes of a path (the ones given: size, ids, permissions, times).
     */
    public void setAttributes(final String path, final SftpFileAttributes attributes)
            throws SftpStatusException, SshException {
        try {
            client.setStat(path, attributes.toClientAttributes());
        } catch (IOException e) {
            throw com.sshtools.sftp.SftpClient.toSftpException(e);
        }
    }
}
