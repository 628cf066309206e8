/*
 * Uses Formatter.formatMessage, which localizes the message through the record's resource bundle,
 * if it has one, and fills the {0}-style parameters. No date, level or line end is added.
 */
package com.ralreza.server.logging.syslog;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Body formatter of a syslog handler: the record's message with its parameters filled in. The
 * syslog header is added by the client's {@link SyslogFormatter}.
 */
public class PlainFormatter extends Formatter
{
  @Override
  public String format(final LogRecord record)
  {
    return formatMessage(record);
  }
}
