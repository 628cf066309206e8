// Stand-in for the SSHTools SFTP client (not served): file transfer and file operations on a remote SFTP server through Apache MINA SSHD's SFTP client.
package com.sshtools.sftp;

import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpFileAttributes;
import com.maverick.sftp.SftpStatusException;
import com.maverick.sftp.SftpSubsystemChannel;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpException;

/**
 * An SFTP session on an authenticated SSH connection. Relative paths are taken from the working
 * directory, which starts at the login directory.
 */
public class SftpClient {

    /** SSH_FX_CONNECTION_LOST: the request failed without a status from the server. */
    private static final int STATUS_CONNECTION_LOST = 7;

    private final SshClient ssh;
    private final org.apache.sshd.sftp.client.SftpClient sftp;
    private final String home;
    private String cwd;

    /**
     * Opens the SFTP channel.
     *
     * @param ssh  an authenticated connection
     */
    public SftpClient(final SshClient ssh) throws SftpStatusException, SshException {
        this.ssh = ssh;
        if (!ssh.isAuthenticated()) {
            throw new SshException("The SSH connection is not authenticated");
        }
        try {
            this.sftp = SftpClientFactory.instance().createSftpClient(ssh.getSession());
            this.home = sftp.canonicalPath(".");
        } catch (IOException e) {
            throw failure(e);
        }
        this.cwd = home;
    }

    /**
     * @return a status exception for a failed request: the status of the server's reply, or
     *         "connection lost" when the request got no reply
     */
    public static SftpStatusException toSftpException(final IOException e) {
        if (e instanceof SftpException) {
            return new SftpStatusException(((SftpException) e).getStatus(), e.getMessage());
        }
        final SftpStatusException status = new SftpStatusException(STATUS_CONNECTION_LOST, e.getMessage());
        status.initCause(e);
        return status;
    }

    private SftpStatusException failure(final IOException e) throws SshException {
        if (!ssh.isAuthenticated()) {
            throw new SshException("The SSH connection is closed: " + e.getMessage(), e);
        }
        return toSftpException(e);
    }

    private String resolve(final String path) {
        if (path == null || path.isEmpty()) {
            return cwd;
        }
        if (path.startsWith("/")) {
            return path;
        }
        return cwd.endsWith("/") ? cwd + path : cwd + "/" + path;
    }

    /**
     * @return the channel for lower-level requests
     */
    public SftpSubsystemChannel getSubsystemChannel() {
        return new SftpSubsystemChannel(sftp);
    }

    /**
     * @return the login directory
     */
    public String getDefaultDirectory() throws SftpStatusException, SshException {
        return home;
    }

    /**
     * @return the working directory
     */
    public String pwd() throws SftpStatusException, SshException {
        return cwd;
    }

    /**
     * Changes the working directory.
     */
    public void cd(final String path) throws SftpStatusException, SshException {
        try {
            final String target = sftp.canonicalPath(resolve(path));
            if (!sftp.stat(target).isDirectory()) {
                throw new SftpStatusException(4, target + " is not a directory");
            }
            cwd = target;
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * @return the server's canonical form of a path, taken from the working directory, which stays
     */
    public String getAbsolutePath(final String path) throws SftpStatusException, SshException {
        try {
            return sftp.canonicalPath(resolve(path));
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * @return the path a symbolic link points to
     */
    public String getSymbolicLinkTarget(final String link) throws SftpStatusException, SshException {
        try {
            return sftp.readLink(resolve(link));
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * Lists the working directory.
     *
     * @param maximumFiles  the most entries returned; 0 for all
     */
    public SftpFile[] ls(final int maximumFiles) throws SftpStatusException, SshException {
        return ls(cwd, maximumFiles);
    }

    /**
     * Lists a directory ("." and ".." left out).
     *
     * @param maximumFiles  the most entries returned; 0 for all
     */
    public SftpFile[] ls(final String path, final int maximumFiles) throws SftpStatusException, SshException {
        return list(resolve(path), null, maximumFiles);
    }

    /**
     * Lists the entries of a directory whose names match a pattern.
     *
     * @param pattern  a glob pattern (e.g. "*.xml"), or a regular expression when regex is set
     * @param maximumFiles  the most entries returned; 0 for all
     */
    public SftpFile[] ls(final String path, final String pattern, final boolean regex, final int maximumFiles)
            throws SftpStatusException, SshException {
        final PathMatcher matcher = FileSystems.getDefault().getPathMatcher((regex ? "regex:" : "glob:") + pattern);
        return list(resolve(path), matcher, maximumFiles);
    }

    private SftpFile[] list(final String dir, final PathMatcher matcher, final int maximumFiles)
            throws SftpStatusException, SshException {
        final List<SftpFile> files = new ArrayList<>();
        try {
            for (org.apache.sshd.sftp.client.SftpClient.DirEntry entry : sftp.readDir(dir)) {
                final String name = entry.getFilename();
                if (".".equals(name) || "..".equals(name)) {
                    continue;
                }
                if (matcher != null && !matcher.matches(Paths.get(name))) {
                    continue;
                }
                final String path = dir.endsWith("/") ? dir + name : dir + "/" + name;
                files.add(new SftpFile(path, SftpFileAttributes.of(entry.getAttributes())));
                if (maximumFiles > 0 && files.size() >= maximumFiles) {
                    break;
                }
            }
        } catch (IOException e) {
            throw failure(e);
        }
        return files.toArray(new SftpFile[0]);
    }

    /**
     * @return the attributes of a path (links followed)
     */
    public SftpFileAttributes stat(final String path) throws SftpStatusException, SshException {
        try {
            return SftpFileAttributes.of(sftp.stat(resolve(path)));
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * Opens a remote file for reading.
     *
     * @return the file, holding the open handle
     */
    public SftpFile openFile(final String path) throws SftpStatusException, SshException {
        final String absolute = resolve(path);
        try {
            final SftpFileAttributes attributes = SftpFileAttributes.of(sftp.stat(absolute));
            return new SftpFile(absolute, attributes, sftp,
                    sftp.open(absolute, org.apache.sshd.sftp.client.SftpClient.OpenMode.Read));
        } catch (IOException e) {
            throw failure(e);
        }
    }

    public void mkdir(final String path) throws SftpStatusException, SshException {
        try {
            sftp.mkdir(resolve(path));
        } catch (IOException e) {
            throw failure(e);
        }
    }

    public void rename(final String oldPath, final String newPath) throws SftpStatusException, SshException {
        try {
            sftp.rename(resolve(oldPath), resolve(newPath));
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * Removes a path.
     *
     * @param force  whether a directory may be removed too (otherwise only files are)
     * @param recurse  whether the contents of a directory are removed first
     */
    public void rm(final String path, final boolean force, final boolean recurse)
            throws SftpStatusException, SshException {
        final String absolute = resolve(path);
        try {
            if (sftp.lstat(absolute).isDirectory()) {
                if (!force) {
                    throw new SftpStatusException(4, absolute + " is a directory");
                }
                if (recurse) {
                    for (SftpFile child : list(absolute, null, 0)) {
                        rm(child.getAbsolutePath(), true, true);
                    }
                }
                sftp.rmdir(absolute);
            } else {
                sftp.remove(absolute);
            }
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * Creates a symbolic link.
     *
     * @param target  the path the link points to
     * @param link  the path of the new link
     */
    public void symlink(final String target, final String link) throws SftpStatusException, SshException {
        try {
            sftp.symLink(resolve(link), target);
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * Uploads a stream to a remote file, replacing it. The stream is read to its end, not closed.
     */
    public void put(final InputStream in, final String path) throws SftpStatusException, SshException {
        try (OutputStream out = sftp.write(resolve(path))) {
            in.transferTo(out);
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * Downloads a remote file into a stream. The stream is not closed.
     */
    public void get(final String path, final OutputStream out) throws SftpStatusException, SshException {
        try (InputStream in = sftp.read(resolve(path))) {
            in.transferTo(out);
        } catch (IOException e) {
            throw failure(e);
        }
    }
}
