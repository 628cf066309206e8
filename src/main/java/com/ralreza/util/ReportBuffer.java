/*
 * Writes go to an in-memory buffer until close(), which turns the content into a final byte array,
 * zipped or plain, that getBytes then hands out. The buffer field doubles as the open flag: null
 * means closed.
 */
package com.ralreza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects a report in memory. When it is closed, a report larger than the size limit is zipped
 * (one entry with the report's file name), so that it can be sent as a smaller attachment.
 */
public final class ReportBuffer extends OutputStream
{
  private final String fileName;
  private final int zipThreshold;
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private byte[] bytes;
  private boolean zipped;

  /**
   * @param fileName     The name of the report file (the zip entry name).
   * @param zipThreshold The size in bytes above which the report is zipped.
   */
  public ReportBuffer(final String fileName, final int zipThreshold)
  {
    this.fileName = fileName;
    this.zipThreshold = zipThreshold;
  }

  @Override
  public void write(final int b) throws IOException
  {
    open().write(b);
  }

  @Override
  public void write(final byte[] b, final int off, final int len) throws IOException
  {
    open().write(b, off, len);
  }

  /**
   * Every write goes through here, so writing after close throws IOException.
   */
  private ByteArrayOutputStream open() throws IOException
  {
    if (buffer == null)
    {
      throw new IOException("report buffer closed");
    }
    return buffer;
  }

  /**
   * Ends the report and zips it if it is too large; closing again does nothing.
   */
  @Override
  public void close() throws IOException
  {
    if (buffer == null)
    {
      return;
    }
    final byte[] content = buffer.toByteArray();
    // Clearing the buffer before zipping marks the stream closed even if zipping then throws.
    buffer = null;
    // Only content strictly above the threshold is zipped: with a threshold of 1000, a 1000-byte
    // report stays plain and a 1001-byte report is zipped.
    if (content.length > zipThreshold)
    {
      final ByteArrayOutputStream zip = new ByteArrayOutputStream(content.length / 4 + 64);
      // The try block closes the ZipOutputStream before toByteArray, which writes the central
      // directory; without that step the archive would be incomplete.
      try (ZipOutputStream out = new ZipOutputStream(zip))
      {
        out.putNextEntry(new ZipEntry(fileName));
        out.write(content);
        out.closeEntry();
      }
      bytes = zip.toByteArray();
      zipped = true;
    }
    else
    {
      // An empty report still yields an empty array, not null, so getBytes works after it is
      // closed.
      bytes = content;
    }
  }

  /**
   * @return Whether the closed report was zipped.
   */
  public boolean isZipped()
  {
    return zipped;
  }

  /**
   * @return The report (zipped if {@link #isZipped()}); only after {@link #close()}.
   * @throws IllegalStateException If the buffer is still open.
   */
  public byte[] getBytes()
  {
    if (bytes == null)
    {
      throw new IllegalStateException("report buffer not closed");
    }
    // The stored array itself is returned, not a copy.
    return bytes;
  }
}
