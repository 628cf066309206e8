package com.ralreza.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A file name filter for directory walks (see {@link FileUtils2#listFilesRecursive}).
 */
public abstract class NameFilter implements FilenameFilter
{
  /**
   * @param directory The directory of the file.
   * @param name      The name of the file.
   * @return <code>true</code> if the file is accepted.
   */
  @Override
  public abstract boolean accept(File directory, String name);
}
