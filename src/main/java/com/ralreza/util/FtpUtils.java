package com.ralreza.util;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.repository.BackupPolicy;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.mail.URLName;

/**
 * Simple utilities for FTP operations.
 *
 */
public final class FtpUtils
{
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    private FtpUtils()
    {
        // prevent instantiation
    }

    /**
     * Uploads the given input stream to an FTP server as the given file.
     *
     * @param protocol    The URL protocol.
     * @param policy      The backup policy containing connection information.
     * @param fis         The file input stream.
     * @param filename    The filename.
     *
     * @throws java.io.IOException If any error occurs.
     */
    public static void uploadFile(String protocol, BackupPolicy policy, InputStream fis,
                                  String filename)
        throws IOException
    {
        String server = policy.getServer();
        String username = policy.getUsername();
        String path = buildRemotePath(filename, policy.getDirectory());

        if(LOG.isInfoEnabled()) {
            // The logged URL carries a fixed mask. The real password is resolved only afterwards
            // and never appears in this log line.
            LOG.info("FTP_UTIL_UPLOADING_FILE", new Object[]{new URLName(protocol, server, -1, path, username, "********")});
        }

        String password = GlobalVariables.resolvePassword(policy.getPassword());
        URLName url = new URLName(protocol, server, -1, path, username, password);
        // Credentials travel in the URL's user-info part. Port -1 leaves the protocol's default
        // port.
        URL furl = new URL(url.toString());
        FtpConnection ftpConn = new FtpConnection(furl, policy.isPassive());

        // The try block closes the FTP stream but not fis, which stays the caller's to close.
        try (OutputStream os = new BufferedOutputStream(ftpConn.getOutputStream())) {
            StreamUtils.copy(fis, os);
            os.flush();
        }
    }

    /**
     * Builds the file path on the remote system where a file should be uploaded.
     *
     * @param filename  The name of the file to be uploaded.
     * @param directory The directory where the file should be uploaded. Can be empty or null to specify that the file
     *                  should be uploaded to the current directory.
     *
     * @return The complete path of the file on the system.
     */
    public static String buildRemotePath(String filename, String directory)
    {
        StringBuilder targetPath = new StringBuilder();
        if (!StringUtils.isEmpty(directory)) {
            targetPath.append(directory);
            // One leading slash is stripped and a trailing one is ensured. For example, "/backups"
            // and "a.tgz" give "backups/a.tgz", and a null directory gives "a.tgz".
            if (targetPath.charAt(0) == '/') {
                targetPath.deleteCharAt(0);
            }

            if (!directory.endsWith("/")) {
                targetPath.append("/");
            }
        }
        targetPath.append(filename);
        return targetPath.toString();
    }
}
