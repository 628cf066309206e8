/*
 * Reads memory sizes from the JVM runtime and from the operating system management bean.
 */
package com.ralreza.server.prefs;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * Reports the memory of the running JVM and of the machine, in bytes.
 */
public class SystemMemoryInfo
{
    /**
     * Returns the most memory the JVM heap may use.
     */
    public long getJvmMemory()
    {
        // Runtime.maxMemory returns Long.MAX_VALUE when the JVM has no set limit.
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Returns the physical memory of the machine, or 0 when the platform does not tell.
     */
    public long getTotalMemory()
    {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // Only the com.sun.management extension of the bean reports physical memory; other
        // implementations fall through to 0.
        if (os instanceof com.sun.management.OperatingSystemMXBean)
        {
            return ((com.sun.management.OperatingSystemMXBean)os).getTotalMemorySize();
        }
        return 0L;
    }

    /**
     * Returns the physical memory of the machine in whole gigabytes (GiB), or 0 when the platform
     * does not tell.
     */
    public long getTotalMemoryGB()
    {
        // Integer division rounds down: 16.8 GiB gives 16, and less than 1 GiB gives 0, the same
        // as an unknown size.
        return getTotalMemory() / (1024L * 1024L * 1024L);
    }
}
