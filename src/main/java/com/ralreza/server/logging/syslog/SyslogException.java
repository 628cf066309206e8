/*
 * Checked exception with two constructors, one of which keeps a cause, so setup and send failures
 * can be reported together with their origin.
 */
package com.ralreza.server.logging.syslog;

/**
 * Thrown when a syslog client cannot be configured or a message cannot be sent.
 */
public class SyslogException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SyslogException(String message)
  {
    super(message);
  }

  public SyslogException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
