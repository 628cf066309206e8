package com.ralreza.server.logging.syslog;

import java.io.IOException;

/**
 * A connection that carries formatted syslog messages to a syslog destination.
 */
public interface SyslogTransport
{
  /**
   * Sends one formatted message.
   *
   * @param msg the message bytes
   * @throws IOException if the message cannot be sent
   */
  void send(byte[] msg) throws IOException;

  /**
   * Closes the connection.
   */
  void close();
}
