/*
 * Opens an SFTP connection for a remote policy and puts a message through it. createClient
 * connects through SftpClientFactory, rejects a connection that is not authenticated, and wraps
 * the connection in SftpFtpClient. connect is the AbstractFtpProxy hook and delegates to
 * createClient. transferData uses a fresh client for each message: it passes a connect failure to
 * handleError, runs the transfer only when a client was made, and always quits afterward.
 */
package com.ralreza.server.listener.sftp;

import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ftp.AbstractFtpProxy;
import com.ralreza.server.listener.ftp.AbstractFtpRemotePolicy;
import com.ralreza.server.listener.ftp.FtpClient;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * The peer of an SFTP remote policy: puts each message as a file on the remote SFTP server.
 */
public class SftpHandler extends AbstractFtpProxy
{
    public SftpHandler(SftpRemotePolicy policy)
    {
        super(policy);
    }

    @Override
    public FtpClient connect(AbstractFtpRemotePolicy policy, ProcessState state) throws Exception
    {
        // The cast holds only for an SftpRemotePolicy; any other policy type throws
        // ClassCastException here.
        return createClient((SftpRemotePolicy) policy, state);
    }

    /**
     * Connects and logs in to the remote of a policy.
     * @param policy the remote
     * @param state the state of the request
     * @return the client of the SFTP session
     * @throws SshException if the server cannot be reached or refuses the login
     * @throws Exception if the SFTP session cannot be opened
     */
    public static FtpClient createClient(SftpRemotePolicy policy, ProcessState state) throws Exception
    {
        SshClient ssh = SftpClientFactory.connect(policy, state);
        // A connection that reached the server but did not authenticate is closed before the
        // exception is thrown, so it is not left open.
        if (!ssh.isAuthenticated())
        {
            ssh.disconnect();
            throw new SshException(ResourceBundleWrapper.LOGGING.getString("SFTP_REMOTE_LOGIN_REFUSED",
                policy.getDisplayName()));
        }
        return new SftpFtpClient(ssh);
    }

    /**
     * Puts the message as a file on the remote of a policy, in a session of its own.
     * @param policy the remote
     * @param state the state of the request
     * @param funnel the message
     * @throws AbortException if the file cannot be put
     */
    public static void transferData(SftpRemotePolicy policy, ProcessState state, DataFunnel funnel)
        throws AbortException
    {
        FtpClient client = null;
        try
        {
            client = createClient(policy, state);
        }
        catch (Exception e)
        {
            // If handleError returns instead of throwing, client stays null and the transfer below
            // is skipped.
            handleError(e, state);
        }
        if (client != null)
        {
            try
            {
                runTransfer(client, policy, state, funnel);
            }
            finally
            {
                // quit runs in finally, so the connection is closed even when runTransfer throws.
                // A failure of quit is swallowed so that it cannot replace the transfer's own
                // exception.
                try
                {
                    client.quit();
                }
                catch (Exception e)
                {
                    // the transfer is over; a failed logout changes nothing
                }
            }
        }
    }
}
