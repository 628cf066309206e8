package com.ralreza.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.stream.Stream;

/**
 * The disk use of a file or directory and the space of the file system that holds it (what
 * <code>du -sk</code> and <code>df -k</code> tell), read when the object is made.
 */
public final class FileSizeInfo
{
  private static final long KILOBYTE = 1024L;

  private final long kilobytes;
  private final String mountPoint;
  private final long totalKilobytes;
  private final long usedKilobytes;
  private final long availableKilobytes;

  /**
   * @param file The file or directory.
   * @throws IOException If it does not exist or its file system cannot be read.
   */
  public FileSizeInfo(final File file) throws IOException
  {
    if (!file.exists())
    {
      throw new FileNotFoundException(file.getPath());
    }
    final Path path = file.toPath().toRealPath();
    kilobytes = toKilobytes(sizeOf(path));
    final FileStore store = Files.getFileStore(path);
    mountPoint = findMountPoint(path, store).toString();
    totalKilobytes = store.getTotalSpace() / KILOBYTE;
    usedKilobytes = (store.getTotalSpace() - store.getUnallocatedSpace()) / KILOBYTE;
    availableKilobytes = store.getUsableSpace() / KILOBYTE;
  }

  private static long sizeOf(final Path path) throws IOException
  {
    if (!Files.isDirectory(path))
    {
      return Files.size(path);
    }
    try (Stream<Path> walk = Files.walk(path))
    {
      return walk.mapToLong(p -> {
        try
        {
          final BasicFileAttributes attributes = Files.readAttributes(p, BasicFileAttributes.class);
          return attributes.isRegularFile() ? attributes.size() : 0L;
        }
        catch (IOException e)
        {
          // a file removed during the walk takes no space
          return 0L;
        }
      }).sum();
    }
  }

  private static long toKilobytes(final long bytes)
  {
    return (bytes + KILOBYTE - 1) / KILOBYTE;
  }

  /**
   * @return The top-most directory above <code>path</code> that is still on <code>store</code>.
   */
  private static Path findMountPoint(final Path path, final FileStore store) throws IOException
  {
    Path mount = Files.isDirectory(path) ? path : path.getParent();
    Path parent = mount.getParent();
    while (parent != null && store.equals(Files.getFileStore(parent)))
    {
      mount = parent;
      parent = parent.getParent();
    }
    return mount;
  }

  /**
   * @return The space the file, or all files below the directory, take, in kilobytes (rounded up).
   */
  public long getKilobytes()
  {
    return kilobytes;
  }

  /**
   * @return The directory the file system is mounted on.
   */
  public String getMountPoint()
  {
    return mountPoint;
  }

  public long getTotalKilobytes()
  {
    return totalKilobytes;
  }

  public long getUsedKilobytes()
  {
    return usedKilobytes;
  }

  /**
   * @return The space left to unprivileged users, in kilobytes.
   */
  public long getAvailableKilobytes()
  {
    return availableKilobytes;
  }

  /**
   * @return The used share of the space open to users, as <code>df</code> shows it (e.g. "42%").
   */
  public String getUsePercentage()
  {
    final long usable = usedKilobytes + availableKilobytes;
    final long percent = usable == 0 ? 0 : (usedKilobytes * 100 + usable - 1) / usable;
    return percent + "%";
  }
}
