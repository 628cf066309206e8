package com.ralreza.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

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
    final long[] total = {0L};
    Files.walkFileTree(path, new SimpleFileVisitor<Path>()
    {
      @Override
      public FileVisitResult visitFile(final Path file, final BasicFileAttributes attributes)
      {
        if (attributes.isRegularFile())
        {
          total[0] += attributes.size();
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(final Path file, final IOException e)
      {
        // a file or directory removed during the walk takes no space
        return FileVisitResult.CONTINUE;
      }
    });
    return total[0];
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
