/*
 * Channel factory for the admin SSH listener: each session gets a CliSessionChannel tied to the
 * connection's session id, SFTP subsystem requests are refused, and the audit logger is supplied.
 */
package com.ralreza.server.ssh;

import com.ralreza.server.listener.sftp.SftpChannelFactory;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.maverick.sshd.Channel;
import com.maverick.sshd.Connection;
import com.maverick.sshd.SessionChannel;
import com.maverick.sshd.SftpSubsystem;
import com.maverick.sshd.UnsupportedChannelException;

public class CliSshServer extends SftpChannelFactory
{

  @Override
  protected Channel createSessionChannel(Connection con)
  {
    // The session id is what the channel later sets on AccessManager while running commands.
    return new CliSessionChannel(con.getSessionId());
  }

  @Override
  public TypedLogger getLogger()
  {
    return LoggingManager.getInstance().getAuditLogger();
  }

  @Override
  protected SftpSubsystem createSftpSubsystem(SessionChannel session) throws UnsupportedChannelException
  {
    //doesnt support sftp
    throw new UnsupportedChannelException();
  }
}
