/*
 * Reads host memory from the Linux /proc/meminfo file and falls back to the platform
 * OperatingSystemMXBean when that file cannot be read or lacks the line. deleteFile overwrites a
 * file in place with random bytes before deleting it.
 */
package com.ralreza.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;

import com.sun.management.OperatingSystemMXBean;

/**
 * Host memory figures and the secure deletion of files.
 */
public final class CUtils
{
  private static final Path MEMINFO = Paths.get("/proc/meminfo");

  private CUtils()
  {
  }

  /**
   * @return The physical memory of the host, in kilobytes.
   */
  public static long getTotalRam()
  {
    final long fromProc = readMeminfo("MemTotal:");
    // /proc/meminfo already counts in kilobytes; the MXBean gives bytes, hence the division by
    // 1024.
    return fromProc >= 0 ? fromProc : osBean().getTotalMemorySize() / 1024L;
  }

  /**
   * @return The physical memory that is free for new use (available memory where the host tells
   * it), in kilobytes.
   */
  public static long getFreeRam()
  {
    // MemAvailable is tried first, then MemFree, then the MXBean figure.
    long fromProc = readMeminfo("MemAvailable:");
    if (fromProc < 0)
    {
      fromProc = readMeminfo("MemFree:");
    }
    return fromProc >= 0 ? fromProc : osBean().getFreeMemorySize() / 1024L;
  }

  /**
   * Overwrites the content of a file with random bytes, forces it to the disk and then deletes
   * the file, so that the old content cannot be read back from the disk.
   *
   * @return <code>true</code> if the file was deleted.
   * @throws IOException If the file cannot be overwritten.
   */
  public static boolean deleteFile(final File file) throws IOException
  {
    final SecureRandom random = new SecureRandom();
    // Mode "rws" makes every write reach the storage device before write returns.
    try (RandomAccessFile raf = new RandomAccessFile(file, "rws"))
    {
      final byte[] chunk = new byte[8192];
      long remaining = raf.length();
      raf.seek(0L);
      while (remaining > 0)
      {
        random.nextBytes(chunk);
        // The last chunk is cut to the bytes left, so the file keeps its length, e.g. 10000 bytes
        // take one full chunk of 8192 and then 1808.
        final int n = (int) Math.min(chunk.length, remaining);
        raf.write(chunk, 0, n);
        remaining -= n;
      }
      // Forces any remaining data and metadata to the disk before the file is closed and deleted.
      raf.getFD().sync();
    }
    return file.delete();
  }

  private static OperatingSystemMXBean osBean()
  {
    return (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
  }

  /**
   * @return The value in kilobytes of the named /proc/meminfo line, or -1 if it cannot be read.
   */
  private static long readMeminfo(final String name)
  {
    try
    {
      for (final String line : Files.readAllLines(MEMINFO, StandardCharsets.US_ASCII))
      {
        if (line.startsWith(name))
        {
          // For "MemTotal:   16318412 kB" the text after the name is trimmed and split on
          // whitespace, and the first token, 16318412, is parsed. Each call reads the whole file
          // again.
          return Long.parseLong(line.substring(name.length()).trim().split("\\s+")[0]);
        }
      }
    }
    catch (IOException | RuntimeException e)
    {
      // not a Linux host
    }
    return -1L;
  }
}
