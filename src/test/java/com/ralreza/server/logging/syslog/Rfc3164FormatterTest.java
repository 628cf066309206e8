/*
 * Exercises Rfc3164Formatter directly with no network. One test matches the line layout from
 * priority to message, and the other feeds 2000 characters and expects the line to be cut to
 * exactly MAX_MESSAGE_LENGTH.
 */
package com.ralreza.server.logging.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.logging.LogType;

import java.util.logging.Level;

import org.junit.Test;

public class Rfc3164FormatterTest {

  private final Rfc3164Formatter formatter = new Rfc3164Formatter();

  @Test
  public void writesPriorityTimestampHostAndLogNameThenTheMessage() {
    String line = formatter.format(14, Level.INFO, LogType.SYSTEM, "XS01", "s", 1L, "started");
    // "[ \\d]\\d" accepts a day of the month padded with a space as well as a two-digit day.
    assertTrue(line, line.matches("<14>[A-Z][a-z]{2} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d \\S+ "
        + LogType.SYSTEM.getLogName() + ": started\n"));
  }

  @Test
  public void longMessagesAreCutToTheLimitWithTheirTerminator() {
    StringBuilder body = new StringBuilder();
    for (int i = 0; i < 2000; i++) {
      body.append('x');
    }
    String line = formatter.format(14, Level.INFO, LogType.SYSTEM, "XS01", "s", 1L, body.toString());
    assertEquals(Rfc3164Formatter.MAX_MESSAGE_LENGTH, line.length());
    // The cut keeps the trailing newline, so the last body character sits just before it.
    assertTrue(line.endsWith("x\n"));
  }
}
