/*
 * Being a checked exception, it must be caught or declared by every caller that reserves memory.
 */
package com.ralreza.util;

/**
 * Thrown when memory (or another reserved resource) cannot be reserved because too little is left.
 */
public class LowMemoryException
 extends Exception
{
  private static final long serialVersionUID = 1L;

  public LowMemoryException()
  {
    super("Not enough memory available");
  }

  public LowMemoryException(final String message)
  {
    super(message);
  }
}
