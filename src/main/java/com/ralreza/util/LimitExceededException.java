/*
 * Being a checked IOException subtype, it passes through stream code that is declared to throw
 * IOException.
 */
package com.ralreza.util;

/**
 * Thrown when data read or copied goes over the size limit that the caller set.
 */
public class LimitExceededException
 extends java.io.IOException
{
  private static final long serialVersionUID = 1L;

  public LimitExceededException(final String message)
  {
    super(message);
  }

  /**
   * @param limit The limit, in bytes, that was exceeded.
   */
  public LimitExceededException(final long limit)
  {
    // A limit of 1024 gives "Size limit of 1024 bytes exceeded".
    super("Size limit of " + limit + " bytes exceeded");
  }
}
