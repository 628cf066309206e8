/*
 * Three fixed RAM disk sizes, each paired with a memory threshold, both read through plain
 * getters.
 */
package com.ralreza.util;

/**
 * The RAM disk sizes that can be mounted, each with the memory a file must exceed for that size
 * to be chosen (see SystemUtil.findMountFor).
 */
public enum Mount
{
  /**
   * Both the disk size and the threshold grow from SMALL to LARGE, so the constants are in
   * ascending order by either value.
   */
  SMALL(BinaryDataUnit.GIGABYTES.toBytes(1), BinaryDataUnit.MEGABYTES.toBytes(64)),
  MEDIUM(BinaryDataUnit.GIGABYTES.toBytes(2), BinaryDataUnit.MEGABYTES.toBytes(512)),
  LARGE(BinaryDataUnit.GIGABYTES.toBytes(4), BinaryDataUnit.GIGABYTES.toBytes(1));

  /** The size of the RAM disk, in bytes. */
  private final long size;

  /** The size, in bytes, that a file must exceed for this mount to be chosen. */
  private final long requiredMemory;

  Mount(final long size, final long requiredMemory)
  {
    this.size = size;
    this.requiredMemory = requiredMemory;
  }

  public long getSize()
  {
    return this.size;
  }

  public long getRequiredMemory()
  {
    return this.requiredMemory;
  }
}
