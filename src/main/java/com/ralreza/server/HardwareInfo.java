/*
 * Computes a memory split with a fluent builder. Callers set the mode, the physical bytes and, for
 * MANUAL, a custom size, and then call build. build stores jvmGb, ramGb and osValue on this
 * builder and passes the builder to HardwareSpec, which reads them through the package-private
 * getters. The getters mean nothing until build has run, and a second build overwrites the earlier
 * results.
 */
package com.ralreza.server;

import com.ralreza.util.BinaryDataUnit;

/**
 * Builds a {@link HardwareSpec}: how the physical memory of the machine is split between the JVM
 * heap, the RAM disk and the operating system, for a given {@link AllocationMode}.
 * <ul>
 * <li>AUTO: half of the memory (at least 1 GB) goes to the heap and a quarter to the RAM disk.</li>
 * <li>MANUAL: the heap gets the custom size and there is no RAM disk.</li>
 * <li>LEGACY: the heap gets half of the memory (at least 1 GB) and there is no RAM disk.</li>
 * </ul>
 * The operating system keeps the rest, never less than nothing.
 */
public class HardwareInfo
{
    private AllocationMode mode = AllocationMode.AUTO;

    private long physicalBytes;

    private int customSize;

    private int jvmGb;

    private int ramGb;

    private long osValue;

    public HardwareInfo withMode(AllocationMode mode)
    {
        // A null mode falls back to AUTO, so build never dereferences null.
        this.mode = mode == null ? AllocationMode.AUTO : mode;
        return this;
    }

    /**
     * @param physicalBytes the physical memory of the machine, in bytes
     */
    public HardwareInfo withPhysicalBytes(long physicalBytes)
    {
        this.physicalBytes = Math.max(0L, physicalBytes);
        return this;
    }

    /**
     * @param customSize the heap size in gigabytes used in MANUAL mode
     */
    public HardwareInfo withCustomSize(int customSize)
    {
        this.customSize = customSize;
        return this;
    }

    /**
     * Computes the split and returns it.
     */
    public HardwareSpec build()
    {
        // The cast to int gives a whole-gigabyte count, so the halves and quarters below use
        // integer division.
        int physicalGb = (int)BinaryDataUnit.BYTES.toGigabytes(physicalBytes);
        if (mode.isManual())
        {
            // customSize is taken as given, with no minimum and no check against physical memory;
            // a larger heap only pushes osValue down to 0.
            jvmGb = customSize;
            ramGb = 0;
        }
        else if (mode.isLegacy())
        {
            jvmGb = Math.max(1, physicalGb / 2);
            ramGb = 0;
        }
        else
        {
            // With 16 GB this gives an 8 GB heap and a 4 GB RAM disk. With 3 GB it gives a 1 GB
            // heap and a RAM disk of 3 / 4 = 0. Below 2 GB the heap stays at its 1 GB minimum.
            jvmGb = Math.max(1, physicalGb / 2);
            ramGb = physicalGb / 4;
        }
        // In AUTO, 16 GB leaves 16 - (8 + 4) = 4 GB for the operating system. With under 1 GB
        // physical, the 1 GB heap minimum exceeds memory and the max clamps the result to 0.
        osValue = Math.max(0L, physicalBytes - BinaryDataUnit.GIGABYTES.toBytes(jvmGb + ramGb));
        return new HardwareSpec(this);
    }

    int getJvmGb()
    {
        return jvmGb;
    }

    int getRamGb()
    {
        return ramGb;
    }

    long getOsValue()
    {
        return osValue;
    }
}
