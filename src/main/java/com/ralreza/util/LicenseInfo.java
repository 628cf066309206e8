/*
 * Holds one trimmed line of mount text and returns it unchanged from toString.
 */
package com.ralreza.util;

/**
 * The mount that currently holds the RAM disk directory, as one row of <i>findmnt -n</i> output
 * (target, source, file system type and options, separated by blanks).
 */
public final class LicenseInfo
{
  private final String mountRow;

  /**
   * @param mountRow The findmnt row of the mount.
   */
  public LicenseInfo(final String mountRow)
  {
    // A null row throws NullPointerException here.
    this.mountRow = mountRow.trim();
  }

  @Override
  public String toString()
  {
    return this.mountRow;
  }
}
