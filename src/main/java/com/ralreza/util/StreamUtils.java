/*
 * Copies byte and character streams through a fixed 8 KB buffer, optionally stopping at a byte
 * limit. The limited, draining and read-all helpers all go through the bounded byte copy, and each
 * copy flushes its output when done.
 */
package com.ralreza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Copying and reading of streams. None of the methods closes a stream.
 */
public final class StreamUtils
{
  private static final int BUFFER_SIZE = 8192;

  private StreamUtils()
  {
  }

  /**
   * Copies <code>in</code> to <code>out</code> until the end of <code>in</code>.
   *
   * @return The number of bytes copied.
   */
  public static long copy(final InputStream in, final OutputStream out) throws IOException
  {
    return copy(in, out, -1L);
  }

  /**
   * Copies at most <code>maxBytes</code> bytes of <code>in</code> to <code>out</code>.
   *
   * @param maxBytes The most bytes to copy, or a negative number to copy to the end.
   *
   * @return The number of bytes copied.
   */
  public static long copy(final InputStream in, final OutputStream out, final long maxBytes) throws IOException
  {
    final byte[] buffer = new byte[BUFFER_SIZE];
    long total = 0L;
    while (maxBytes < 0L || total < maxBytes)
    {
      // With a limit, each read asks for no more than is left, so the copy never overshoots:
      // maxBytes 10000 reads up to 8192, then at most 1808. The min is at most 8192, so the cast
      // to int cannot overflow.
      final int want = (maxBytes < 0L ? buffer.length : (int)Math.min(buffer.length, maxBytes - total));
      final int n = in.read(buffer, 0, want);
      // A negative count means the input ended before the limit was reached.
      if (n < 0)
      {
        break;
      }
      out.write(buffer, 0, n);
      total += n;
    }
    out.flush();
    return total;
  }

  /**
   * Copies <code>in</code> to <code>out</code> until the end of <code>in</code>.
   *
   * @return The number of characters copied.
   */
  public static long copy(final Reader in, final Writer out) throws IOException
  {
    final char[] buffer = new char[BUFFER_SIZE];
    long total = 0L;
    int n;
    while ((n = in.read(buffer)) >= 0)
    {
      out.write(buffer, 0, n);
      total += n;
    }
    out.flush();
    return total;
  }

  /**
   * Copies <code>in</code> to <code>out</code>, refusing input longer than <code>maxBytes</code>.
   *
   * @throws LimitExceededException When <code>in</code> holds more than <code>maxBytes</code> bytes; what
   *                                was copied up to the limit stays written.
   */
  public static long copyLimited(final InputStream in, final OutputStream out, final long maxBytes) throws IOException
  {
    final long copied = copy(in, out, maxBytes);
    // Reaching the limit does not tell whether more data follows, so one extra byte is read to
    // check. Input of exactly maxBytes bytes passes; when more data exists, that probe byte is
    // consumed from in before the exception.
    if (copied >= maxBytes && in.read() >= 0)
    {
      throw new LimitExceededException(maxBytes);
    }
    return copied;
  }

  /**
   * Reads <code>in</code> to its end into <code>sink</code>, e.g. to consume what is left of an
   * entry; returns the number of bytes read.
   */
  public static long drain(final InputStream in, final OutputStream sink) throws IOException
  {
    // The sink decides whether the rest is kept or discarded; the count covers every byte moved
    // until the end of in.
    return copy(in, sink);
  }

  /**
   * @return All bytes that remain in <code>in</code>.
   */
  public static byte[] readAll(final InputStream in) throws IOException
  {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // An unlimited copy, so the size of the result is bounded only by memory.
    copy(in, out);
    return out.toByteArray();
  }
}
