/*
 * Feeds each entry of a zip stream to a handler, one at a time in stream order. When done or on
 * failure it closes the zip stream, and with it the given stream.
 */
package com.ralreza.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Walks the entries of a zip stream.
 */
public final class ZipEntryProcessor
{
  /**
   * Handles one entry; the stream gives the entry's content and must not be closed.
   */
  @FunctionalInterface
  public interface EntryHandler
  {
    void handle(ZipEntry entry, InputStream content) throws IOException;
  }

  private ZipEntryProcessor()
  {
  }

  /**
   * Calls the handler for each entry of the zip, in stream order.
   */
  public static void forEachEntry(final InputStream zip, final EntryHandler handler) throws IOException
  {
    try (ZipInputStream in = new ZipInputStream(zip))
    {
      // One wrapper serves every entry, because reads on the zip stream return the current entry's
      // data; ignoring close lets handlers use try-with-resources.
      final InputStream entryContent = new FilterInputStream(in)
      {
        @Override
        public void close()
        {
          // the zip stream stays open for the next entry
        }
      };
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
      {
        handler.handle(entry, entryContent);
        // Skips whatever the handler left unread, so the next getNextEntry starts at the right
        // place.
        in.closeEntry();
      }
    }
  }
}
