package com.ralreza.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text forms of exceptions.
 */
public final class ExceptionUtils
{
  private ExceptionUtils()
  {
  }

  /**
   * @return The stack trace of the error with its causes, as {@link Throwable#printStackTrace()} prints it.
   */
  public static String formatStackTrace(final Throwable error)
  {
    final StringWriter text = new StringWriter();
    try (PrintWriter out = new PrintWriter(text))
    {
      error.printStackTrace(out);
    }
    return text.toString();
  }
}
