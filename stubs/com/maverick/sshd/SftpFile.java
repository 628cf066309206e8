// Stand-in for the Maverick SSH server (not served): a directory entry or link target the SFTP server sends.
package com.maverick.sshd;

/**
 * A name with its attributes.
 */
public class SftpFile {

    private final String filename;
    private final SftpFileAttributes attributes;

    public SftpFile(final String filename, final SftpFileAttributes attributes) {
        this.filename = filename;
        this.attributes = attributes;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * @return the attributes; null if not known
     */
    public SftpFileAttributes getAttributes() {
        return attributes;
    }
}
