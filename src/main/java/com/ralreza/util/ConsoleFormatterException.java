package com.ralreza.util;

/**
 * Thrown when a row handed to the ConsoleFormatter does not fit its columns.
 */
public class ConsoleFormatterException
 extends Exception
{
  private static final long serialVersionUID = 1L;

  public ConsoleFormatterException(final String message)
  {
    super(message);
  }
}
