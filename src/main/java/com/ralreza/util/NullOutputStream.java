/*
 * Discards every byte, so writing code can run without its output being kept.
 */
package com.ralreza.util;

import java.io.OutputStream;

/**
 * An output stream that discards everything written to it.
 */
public final class NullOutputStream extends OutputStream
{
  @Override
  public void write(final int b)
  {
  }

  /**
   * The offset and length are not checked, so any range is accepted.
   */
  @Override
  public void write(final byte[] b, final int off, final int len)
  {
  }
}
