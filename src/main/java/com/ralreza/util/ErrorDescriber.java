package com.ralreza.util;

/**
 * One-line descriptions of errors for messages shown to users.
 */
public final class ErrorDescriber
{
  private ErrorDescriber()
  {
  }

  /**
   * @return The message of the error, or of its first cause that has one; the class name if none has.
   */
  public static String describe(final Throwable error)
  {
    for (Throwable t = error; t != null; t = t.getCause())
    {
      final String message = t.getMessage();
      if (message != null && !message.trim().isEmpty())
      {
        return message;
      }
      if (t.getCause() == t)
      {
        break;
      }
    }
    return error.getClass().getSimpleName();
  }
}
