package com.ralreza.server.filter;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.EncodingDetector;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * This class implements a CharSequence backed by an InputStream. The
 * input stream does not have to support random access; however, reverse access
 * requires rewinding, which might not be supported by certain stream
 * implementations (see rewind() for information). This class may be useful in examining very
 * large files without causing Memory problems.
 *
 */
public final class StreamCharSequence implements CharSequence
{

  private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

  /**
   * Buffer 8kb by default
   */
  private static final int SMALL_CHUNK_SIZE = (int) BinaryDataUnit.KILOBYTES.toBytes(8);
  /**
   * Buffer 2mb of very large streams
   */
  private static final int LARGE_CHUNK_SIZE = (int) BinaryDataUnit.MEGABYTES.toBytes(2);

  private final InputStream stream;
  private final String charset;
  private final int length;
  private final int chunkSize;
  private final AbstractCharSequenceBuffer buffer;
  private BufferedReader reader;
  private int readPosition;

  /**
   * Builds a new StreamCharSequence for the given {@link InputStream}. The constructor determines
   * the character encoding, then scans the stream to retrieve the length. After the scan is
   * complete, the stream is reset to its original position.
   *
   * @param stream
   *          The stream to proxy
   * @param charset
   *          The character set to use.
   * @throws IOException
   *           If an error occurs while trying to read from stream
   */
  public StreamCharSequence(final InputStream stream, final String charset) throws IOException
  {
    this(stream, charset, AbstractCharSequenceBuffer.Type.STRING, -1);
  }

  /**
   * Builds a new StreamCharSequence for the given {@link InputStream}. The constructor determines
   * the character encoding, then scans the stream to retrieve the length. After the scan is
   * complete, the stream is reset to its original position.
   *
   * @param stream
   *          The stream to proxy
   * @param charset
   *          The character set to use.
   * @param bufferType
   *          The type of Buffer to use.
   * @param chunkSize
   *          The chunk size. if -1, the buffer size will be chosen from the stream length.
   * @throws IOException
   *           If an error occurs while trying to read from stream
   */
  protected StreamCharSequence(final InputStream stream, final String charset, final AbstractCharSequenceBuffer.Type bufferType,
      final int chunkSize) throws IOException
  {
    // countChars reads the stream to its end, so the rewind() at the end of the constructor must
    // succeed before any charAt. The stream therefore has to support reset().
    this.stream = stream;

    /* Determine the encoding to use. */
    this.charset = EncodingDetector.detect(this.stream, charset);

    /* Get the length by scanning the stream. */
    this.length = countChars(this.stream, this.charset);

    if (chunkSize == -1)
    {
      // The length is in characters, while the constants are byte counts used here as character
      // counts. Only streams longer than twice LARGE_CHUNK_SIZE get the large chunk. An explicit
      // chunkSize is used as given.
      this.chunkSize = this.length > LARGE_CHUNK_SIZE * 2 ? LARGE_CHUNK_SIZE : SMALL_CHUNK_SIZE;
    }
    else
    {
      this.chunkSize = chunkSize;
    }

    // Capacity is at least 1, because create rejects 0, and never exceeds the stream length. An
    // empty stream gets a one-character buffer. Example: a 500-character stream with an 8 KB chunk
    // gets capacity 500.
    this.buffer = AbstractCharSequenceBuffer.create(bufferType, Math.min(Math.max(this.length, 1), this.chunkSize));

    /* Go back to the beginning of the stream */
    rewind();
  }

  /**
   * Determines the number of characters in a stream.
   *
   * @param stream
   *          The stream to check.
   * @param charset
   *          The character set to use.
   * @return The number of characters in the stream
   * @throws IOException
   *           If an error occurs while reading the stream
   */

  private int countChars(final InputStream stream, final String charset) throws IOException
  {
    // This reader is not closed, since closing it would also close the caller's stream.
    final Reader reader = new BufferedReader(new InputStreamReader(stream, charset));

    /*
     * Get the length by scanning through the stream.
     */
    long length = 0;
    final char[] buffer = new char[SMALL_CHUNK_SIZE];
    while (true)
    {
      int read = reader.read(buffer);
      if (read < 1)
      {
        // This evaluates to Integer.MAX_VALUE. The count is kept as a long so that a stream longer
        // than an int is detected instead of wrapping.
        final int max = (int) Math.min(Integer.MAX_VALUE, Long.MAX_VALUE);
        if (length > max)
        {
          LOG.warning("REGEXFILTER_MATCHER_MATCH_TOO_BIG", Integer.toString(max));
          throw new IllegalArgumentException(ResourceBundleWrapper.LOGGING.getString("REGEXFILTER_MATCHER_MATCH_TOO_BIG",
              Integer.toString(Integer.MAX_VALUE)));
        }
        return (int) length;
      }
      else
      {
        length += read;
      }
    }
  }

  /**
   * Restarts reading the stream from its beginning. The rewind only succeeds if the stream supports
   * {@link InputStream#reset()}; otherwise an IOException is thrown.
   *
   * @throws IOException
   *           If the stream cannot be reset
   */

  public final void rewind() throws IOException
  {
    this.stream.reset(); // Might throw exception
    // A fresh reader is required because the previous one may still hold characters it buffered
    // before the reset.
    this.reader = new BufferedReader(new InputStreamReader(this.stream, this.charset));
    this.readPosition = 0;
    // With an empty buffer, bufferStart() equals readPosition, which is 0.
    this.buffer.clear();
  }

  @Override
  public final int length()
  {
    return length;
  }

  @Override
  public final char charAt(final int index)
  {
    // IOException from reading or rewinding is rethrown unchecked, because CharSequence.charAt
    // cannot declare it.
    try
    {
      if ((index < 0) || (index >= length))
      {
        throw new IndexOutOfBoundsException();
      }
      char result;
      final int start = bufferStart();
      // After fillBuffer the window covers index, so the recursive call ends in the last branch.
      if (index >= readPosition)
      {
        /* Have not reached position yet - buffer forward and try again */
        fillBuffer(index);
        result = charAt(index);
      }
      else if (index < start)
      {
        // Reading backward past the start of the buffered window costs a reset and a reread from
        // the beginning.
        rewind();
        result = charAt(index); // Start from the beginning, will buffer forward
      }
      else
      {
        result = buffer.charAt(index - start);
      }
      return result;
    }
    catch (final IOException e)
    {
      /* Ouch. There's no good way to deal with hard errors in this situation. */
      throw new IllegalStateException(e);
    }
  }

  /**
   * The buffer holds the last buffer.length() characters read, ending just before readPosition.
   */
  private final int bufferStart()
  {
    return readPosition - buffer.length();
  }

  private final void fillBuffer(final int index) throws IOException
  {
    if (index < readPosition)
    {
      throw new IllegalArgumentException("index (" + index + ") cannot be less than read position (" + readPosition + ")");
    }

    final int capacity = buffer.getCapacity();
    // Centres the window on index. Example: capacity 8192 and index 10000 give start 5904, and the
    // window ends at 14096 or at length if that is smaller.
    final long start = Math.max(index - (capacity / 2), 0);
    long skip = start - readPosition;

    // Reader.skip may skip fewer characters than requested, hence the loop. Skipped characters are
    // never buffered.
    if (skip >= 0L)
    {
      /* Discard the buffered content and skip forward to the new start. */
      buffer.clear();
      while (skip > 0L)
      {
        final long skipped = reader.skip(skip);
        readPosition += skipped;
        skip -= skipped;
      }
    }

    /* Should be at or before index, try to fill up to the buffer size. */
    int read;
    final long endLong = start + capacity;
    if (endLong > Integer.MAX_VALUE) // Cannot cast to int without overflow!
    {
      read = length;
    }
    else
    {
      read = (int) Math.min(endLong, length);
    }
    read -= readPosition; // Number of characters still to read from the stream

    // Non-circular buffers cannot drop their oldest characters, so they are emptied when the new
    // characters would not fit. Circular ones are simply appended to.
    if (!buffer.isCircular() && (buffer.getCapacity() < buffer.length() + read))
    {
      buffer.clear(); // Not enough room, just replace it all.
    }

    /* Read from the stream into the buffer */
    int remaining = read;
    // read is at least 1 here, because the window end always lies past index, and index is at or
    // past readPosition.
    final char[] charBuf = new char[Math.min(read, chunkSize)];
    while (remaining > 0)
    {
      final int readLen = Math.min(remaining, charBuf.length);
      final int len = reader.read(charBuf, 0, readLen);
      // The stream ended before reaching the length counted in the constructor.
      if (len == -1)
      {
        throw new IndexOutOfBoundsException(ResourceBundleWrapper.LOGGING.getString("REGEXFILTER_CHARSEQ_BAD_STATE"));
      }
      remaining -= len;
      readPosition += len;
      buffer.append(charBuf, 0, len);
    }
    // Makes the appended characters readable. The STRING and CHAR_BUFFER types expose them only
    // after flip.
    buffer.flip();
  }

  @Override
  public final CharSequence subSequence(final int start, final int end)
  {
    throw new UnsupportedOperationException(ResourceBundleWrapper.LOGGING.getString("REGEXFILTER_CHARSEQ_UNSUPPORTED",
        "subSequence"));
  }

}
