/*
 * Adapts an SFTP session to the FTP client operations, so code written against FtpClient can drive
 * an SFTP server. The constructor opens the session on a connection that must already be
 * authenticated, and each operation forwards to that session. quit closes the whole SSH
 * connection, after which the session cannot be used. The ASCII flag is the only mutable state,
 * and only put reads it: in ASCII mode the input is first converted to LF line ends in memory.
 */
package com.ralreza.server.listener.sftp;

import com.maverick.sftp.SftpFile;
import com.maverick.ssh.SshClient;
import com.ralreza.server.listener.ftp.FtpClient;
import com.sshtools.sftp.SftpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The FTP client operations on an SFTP session of an authenticated SSH connection. SFTP moves
 * bytes only: in ASCII mode a file put has its CR LF line ends written as LF.
 */
public class SftpFtpClient implements FtpClient
{
    private final SshClient ssh;
    private final SftpClient sftpClient;
    /**
     * False by default, so a new client is in binary mode until setAsciiMode is called.
     */
    private boolean asciiMode;

    /**
     * @param ssh the authenticated connection
     * @throws Exception if the SFTP session cannot be opened
     */
    public SftpFtpClient(SshClient ssh) throws Exception
    {
        this.ssh = ssh;
        this.sftpClient = new SftpClient(ssh);
    }

    /**
     * @return the SFTP session
     */
    public SftpClient getSftpClient()
    {
        return sftpClient;
    }

    @Override
    public void setAsciiMode()
    {
        asciiMode = true;
    }

    @Override
    public void setBinaryMode()
    {
        asciiMode = false;
    }

    @Override
    public String printWorkingDirectory() throws Exception
    {
        return sftpClient.pwd();
    }

    @Override
    public void quit()
    {
        ssh.disconnect();
    }

    @Override
    public void changeDirectory(String remotePath) throws Exception
    {
        sftpClient.cd(remotePath);
    }

    @Override
    public void put(InputStream input, String remotePath, Object destinationFile) throws Exception
    {
        try
        {
            // In ASCII mode the whole input is read into memory before the transfer starts, so a
            // large text file costs its full size in heap.
            sftpClient.put(asciiMode ? toUnixLineEnds(input) : input, remotePath);
        }
        finally
        {
            // The caller's stream is closed here whether the put succeeds or fails, so the caller
            // must not use it again.
            input.close();
        }
    }

    @Override
    public void get(String remotePath, OutputStream output) throws Exception
    {
        sftpClient.get(remotePath, output);
    }

    @Override
    public void makeDirectory(String remotePath) throws Exception
    {
        sftpClient.mkdir(remotePath);
    }

    @Override
    public void createLink(String source, String destination) throws Exception
    {
        sftpClient.symlink(source, destination);
    }

    @Override
    public void deleteFile(String remotePath) throws Exception
    {
        sftpClient.rm(remotePath, false, false);
    }

    @Override
    public void removeDirectory(String remotePath) throws Exception
    {
        sftpClient.rm(remotePath, true, false);
    }

    @Override
    public void rename(String oldPath, String newPath) throws Exception
    {
        sftpClient.rename(oldPath, newPath);
    }

    @Override
    public String list() throws Exception
    {
        return names(sftpClient.ls(0));
    }

    @Override
    public String list(String path) throws Exception
    {
        return names(sftpClient.ls(path, 0));
    }

    private static String names(SftpFile[] files)
    {
        StringBuilder names = new StringBuilder();
        for (SftpFile file : files)
        {
            // Each name is followed by a newline, so an empty directory gives "" and two files a
            // and b give "a\nb\n".
            names.append(file.getFilename()).append('\n');
        }
        return names.toString();
    }

    /**
     * Drops each CR that is directly followed by LF and keeps every other byte, a lone CR
     * included. previous holds the last byte read, or -1 before the first. Example: "a\r\nb\rc\r"
     * becomes "a\nb\rc\r".
     */
    private static InputStream toUnixLineEnds(InputStream input) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int previous = -1;
        int c;
        while ((c = input.read()) != -1)
        {
            // A CR is held back until the next byte shows it does not start a CR LF pair, and only
            // then is it written.
            if ((previous == '\r') && (c != '\n'))
            {
                out.write('\r');
            }
            if (c != '\r')
            {
                out.write(c);
            }
            previous = c;
        }
        // A CR at the very end has no next byte, so it is written here rather than lost.
        if (previous == '\r')
        {
            out.write('\r');
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
}
