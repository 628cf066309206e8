/*
 * Keeps up to 20 CacheItem objects in a fixed slot table and tells observers of each registration,
 * release and refresh, passing the affected item. Registering puts an item in the first empty slot
 * and marks it new; release and refresh act only while the item still sits in the slot its
 * slotIndex names.
 */
package com.ralreza.util;

import java.net.URL;
import java.util.Observable;

public class SlotRegistry extends Observable
{
    public static final int STATE_NEW       = 0;
    public static final int STATE_IDLE      = 1;
    public static final int STATE_BUSY      = 2;
    public static final int STATE_RELEASED  = 3;
    public static SlotRegistry instance = new SlotRegistry();

    private final CacheItem[] slots;

    public SlotRegistry()
    {
        slots = new CacheItem[20];
    }

    public synchronized CacheItem[] getSlots()
    {
        // Callers get a copy of the array and cannot change the slots, though the items themselves
        // are shared.
        return slots.clone();
    }

    public void register(final CacheItem rb)
    {
        boolean registered = false;
        // The lock is taken per slot, not around the whole scan; when every slot is taken nothing
        // is stored and no observer is told.
        for (int i=0; i<slots.length; i++)
            synchronized (this)
            {
                if (slots[i] != null)
                    continue;

                slots[i] = rb;
                rb.state = STATE_NEW;
                rb.slotIndex = i;
                registered = true;

                break;
            }

        if (registered)
        {
            setChanged();
            notifyObservers(rb);
        }
    }

    public void handleUrl(URL u)
    {
    }

    public void release(final CacheItem rb)
    {
        synchronized (this)
        {
            final int index = rb.slotIndex;
            if (index < 0 || index > slots.length || slots[index] != rb)
                return;

            rb.state = STATE_RELEASED;
            slots[index] = null;
            setChanged();
        }
        notifyObservers(rb);
    }

    public void refresh(final CacheItem rb)
    {
        synchronized (this)
        {
            final int index = rb.slotIndex;
            if (index < 0 || index > slots.length || slots[index] != rb)
                return;

            rb.state = STATE_BUSY;
            // Items that are not reusable go idle rather than busy.
            if (!rb.isReusable())
                rb.state = STATE_IDLE;

            // Reaching maxUses frees the slot, except when useCount is 0.
            if (rb.useCount >= rb.maxUses && rb.useCount != 0)
            {
                slots[index] = null;
                rb.state = STATE_RELEASED;
            }

            setChanged();
        }
        notifyObservers(rb);
    }
}
