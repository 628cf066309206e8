/*
 * Holds the per-item bookkeeping, a state, a slot index and a use count, in package-private fields
 * that code in the same package reads and writes.
 */
package com.ralreza.util;

/**
 * An item that occupies a slot of the {@link SlotRegistry}. The registry keeps the slot, the
 * state and the use count in it; an item that is not reusable goes idle after each use, and one
 * that reached its maximum number of uses gives up its slot.
 */
public class CacheItem
{
  int state = SlotRegistry.STATE_NEW;
  /**
   * -1 lies outside any array index, so an item starts with no slot.
   */
  int slotIndex = -1;
  int useCount;
  final int maxUses;
  private final boolean reusable;

  /**
   * @param maxUses  The number of uses after which the item leaves its slot; 0 for no limit.
   * @param reusable Whether the item stays busy (in use again at once) after a use.
   */
  public CacheItem(final int maxUses, final boolean reusable)
  {
    this.maxUses = maxUses;
    this.reusable = reusable;
  }

  public boolean isReusable()
  {
    return reusable;
  }
}
