package com.ralreza.server.listener.http;

import com.ralreza.server.idp.IdpManager;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies streams through a pool of reusable buffers, so that concurrent
 * copies share buffers instead of allocating new ones each time.
 */
public class PooledStreamCopier
{
  /**
   * The maximum number of intermediate buffers in use, zero for no limit.
   * At any point in time a buffer is either in the buffer pool, or in use.
   */
  private int maxBuffers;

  /**
   * A perpetually growing buffer pool
   */
  private final List<byte[]> bufferPool;

  /**
   * Initial capacity hint for the buffer pool; the default is used when
   * it is not positive.
   */
  private int poolSizeHint;

  /**
   * Current number of buffers in use
   */
  private int buffersInUse;

  /**
   * Object used for synchronization
   */
  private final Object poolLock;

  /**
   * Initial capacity of the buffer pool
   */
  private static final int INITIAL_POOL_CAPACITY = 75;

  /**
   * Size of buffer to copy with.
   */
  public static final int BUFFER_SIZE = 5120;

  /**
   * Construct a new instance of PooledStreamCopier
   */
  public PooledStreamCopier()
  {
    // poolSizeHint has no initializer and is zero here, so the pool starts with capacity
    // INITIAL_POOL_CAPACITY (75).
    bufferPool = new ArrayList<byte[]>(poolSizeHint > 0 ? poolSizeHint : INITIAL_POOL_CAPACITY);
    poolLock = new Object();
  }

  /**
   * Read an InputStream into a byte array, limited by the IDP's maximum
   * size.  The input stream is closed when done.
   *
   * @param in stream to read
   * @return the bytes read
   * @throws IOException on I/O error
   */
  public byte[] readAllBytes(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
    // An oversized document raises IOException instead of returning the bytes.
    final boolean limited = true; // strictly enforce IDP's max document size
    final boolean flush = false;  // need not flush writes
    final OutputStream mirror = null;
    try
    {
      copyStream(in, out, limited, flush, mirror);
      return out.toByteArray();
    }
    finally
    {
      // The input is closed even when the copy throws.
      in.close();
    }
  }

  /**
   * Copy an InputStream to an OutputStream.  The input stream is closed
   * when done.
   *
   * @param in stream to read
   * @param out stream to write
   * @return the number of bytes copied
   * @throws IOException on I/O error
   */
  public long copy(InputStream in, OutputStream out) throws IOException
  {
    final boolean limited = false; // no size limit
    final boolean flush = false;  // need not flush writes
    final OutputStream mirror = null;

    try
    {
      return copyStream(in, out, limited, flush, mirror);
    }
    finally
    {
      // Only the input is closed; the caller keeps ownership of out.
      in.close();
    }
  }

  /**
   * Copies a InputStream's contents to another.  Buffers 5K bytes at a time.
   * Neither stream is closed; the output is flushed when done.
   *
   * @param inputStream to read
   * @param outputStream to write
   * @param isLimited whether output limited by IDP's specified max doc size
   * @param performFlush cause a flush for every write
   * @param mirror mirror output stream, null for none
   * @return the number of bytes copied
   * @throws IOException on I/O error
   */
  public long copyStream(InputStream inputStream,
                         OutputStream outputStream,
                         boolean isLimited,
                         boolean performFlush,
                         OutputStream mirror) throws IOException
  {
    // The wrappers are never closed, so both underlying streams stay open. The buffered input may
    // read ahead from inputStream past the bytes copied.
    InputStream inStream = new BufferedInputStream(inputStream);
    BufferedOutputStream bufOut = new BufferedOutputStream(outputStream);
    OutputStream outStream = bufOut;

    long inputTally = 0L;
    byte buffer[] = null;
    long bufferLen = -1L;
    int  maxBufferLen = -1;
    boolean backupLimiterInUse = false;
    long maxXMLPayloadSize = 0L;
    if (isLimited)
    {
      maxXMLPayloadSize = IdpManager.getInstance().getMaxPayloadSize();
      long maxWrapperSize = IdpManager.DEFAULT_MAX_XML_SIZE;
      long maxDocumentSize = IdpManager.DEFAULT_MAX_DOCUMENT_SIZE;

      // How do we limit this file?
      if (outputStream instanceof ByteArrayOutputStream &&
          (maxXMLPayloadSize == 0 || maxXMLPayloadSize > maxWrapperSize))
      {
        // In-memory output is capped at the wrapper size when the IDP sets no limit or a larger
        // one. Reaching that cap throws.
        bufferLen = maxWrapperSize;
        backupLimiterInUse = true;
      }
      else if (maxXMLPayloadSize == 0)
      {
        // If no maxSize exists for IDP, then fall back to the default max document size
        bufferLen = maxDocumentSize;
        backupLimiterInUse = true;
      }
      else
      {
        bufferLen = maxXMLPayloadSize;
      }
      // A negative limit is clamped to 0. With the extra byte, one byte can then be read before
      // the limit trips.
      if (bufferLen < 0L)
      {
        bufferLen = 0L;
      }
      // The extra byte is skipped at Long.MAX_VALUE so the sum cannot overflow.
      if (bufferLen < Long.MAX_VALUE)
      {
        bufferLen += 1L;  // Read an extra byte to see documentSize > limit
      }
      // Example: a limit of 10000 becomes 10001. The reads then ask for at most 5120, then 4881,
      // then 0.
      maxBufferLen = bufferLen > BUFFER_SIZE ? BUFFER_SIZE : (int) bufferLen;
    }
    try
    {
      buffer = acquireBuffer();

      // Now, fill that puppy up.
      int bytesRead = 0;
      do
      {
        if (isLimited)
        {
          // Zero means limit+1 bytes have already been written. A stream of exactly the limit ends
          // with -1 before reaching this.
          if (maxBufferLen <= 0)
          {
            // Read limit reached
            if (backupLimiterInUse)
            {
              if (maxXMLPayloadSize == 0)
              {
                throw new IOException(ResourceBundleWrapper.LOGGING.getString(
                    "BYTEARR_NO_MAX_IDP_CONFIGURED"));
              }
              else
              {
                throw new IOException(ResourceBundleWrapper.LOGGING.getString(
                    "BYTEARR_FALLBACK_REACHED"));
              }
            }
            else
            {
              // Ends quietly with limit+1 bytes copied, so a return value above the limit tells
              // the caller the document was too large.
              break;
            }
          }
          // maxBufferLen is at most BUFFER_SIZE, so the read fits the pooled buffer.
          bytesRead = inStream.read(buffer, 0, maxBufferLen);
        }
        else
        {
          bytesRead = inStream.read(buffer);
        }
        // A zero-length read loops again; only -1 ends the loop.
        if (bytesRead > 0)
        {
          outStream.write(buffer, 0, bytesRead);
          inputTally += (long) bytesRead;
          if (mirror != null)
          {
            // The mirror gets the same bytes after the main output. It is neither buffered nor
            // flushed here.
            mirror.write(buffer, 0, bytesRead);
          }
          if (isLimited)
          {
            bufferLen -= (long) bytesRead;
            if (bufferLen > BUFFER_SIZE)
            {
              maxBufferLen = BUFFER_SIZE;
            }
            else
            {
              // The cast is exact because bufferLen is at most BUFFER_SIZE here.
              maxBufferLen = (int) bufferLen;
            }
          }

          if (performFlush)
          {
            outStream.flush();
          }
        }
      }
      while (bytesRead >= 0);
      // A failure of this flush propagates, so buffered bytes are not reported as copied.
      outStream.flush();
    }
    finally
    {
      // The buffer goes back to the pool on every exit. It is null only if acquireBuffer itself
      // threw.
      releaseBuffer(buffer);
      try
      {
        // When the copy throws, bytes held in bufOut reach outputStream only through this flush.
        // Its failures are dropped so they do not mask an exception from the copy.
        outStream.flush();
      }
      catch (Exception ex)
      {
        // ignore.
      }
    }
    return inputTally;
  }

  /**
   * Acquire a buffer based on settings
   *
   * @return an unused buffer.  This cannot return null.
   */
  private byte[] acquireBuffer()
  {
    // Reuses the most recently returned buffer first. It waits only when maxBuffers is positive
    // and that many buffers are already in use.
    byte [] answ = null;
    while( answ == null)
    {
      boolean buildNew = false;
      synchronized( poolLock )
      {
        int binSize = bufferPool.size();
        if( binSize > 0 )
        {
          // Remove the last element of the array rather than using first.
          answ = bufferPool.remove( binSize-1 );
          ++buffersInUse;
        }
        else if (maxBuffers == 0 || buffersInUse < maxBuffers )
        {
          // Allocation happens outside the lock. The slot is counted first, so concurrent callers
          // already see it taken.
          buildNew = true;
          ++buffersInUse;
        }
        else
        {
          // Out of resources - wait for a buffer to get back.
          try
          {
            // wait releases poolLock. An interrupt does not end the loop, which checks the pool
            // again.
            poolLock.wait();
          }
          catch (InterruptedException iex)
          {
            // Ignoring...
          }
        }
      }
      if (buildNew)
      {
        answ = new byte[BUFFER_SIZE];
      }
    }
    return answ;
  }

  /**
   * Release a buffer
   *
   * @param buffer to release
   */
  private void releaseBuffer( byte [] buffer )
  {
    if( buffer != null )
    {
      synchronized( poolLock )
      {
        // The pool never shrinks; it grows to the peak number of concurrent copies.
        bufferPool.add( buffer );
        --buffersInUse;
        // Wakes every waiter. Those that find the pool empty wait again.
        poolLock.notifyAll();
      }
    }
  }

  //=============================================================
  // Static methods
  //=============================================================
  /**
   * Write out to an output stream, and then flush.  Trap and ignore 
   * the flush errors.
   * 
   * @param buf - byte[] to write
   * @param out - OutputStream to use
   * @throws IOException - low level error on write (but NOT flush) of stream
   */
  public static void writeAndFlush( byte[] buf, OutputStream out ) throws IOException
  {
    try
    {
      // The flush is attempted even if the write throws. Flush failures are dropped, while a write
      // exception still propagates.
      out.write(buf, 0, buf.length);
    }
    finally
    {
      try
      { 
        out.flush();
      }
      catch( Exception ex )
      {
        // ignore
      }
    }
  }
  
  /**
   * Clone a byte array.
   * 
   * @param bytes  bytes
   * @return a copy of byte[], or null if bytes is null
   */
  public static byte[] cloneBytes(byte[] bytes)
  {
    // An empty array gives a new empty array.
    byte[] answ = (bytes != null) ? new byte[bytes.length] : null;
    if( bytes != null )
    {
      System.arraycopy(bytes, 0, answ, 0, 
               (bytes.length < answ.length ? bytes.length: answ.length));
    }
    return answ;
  }
}
