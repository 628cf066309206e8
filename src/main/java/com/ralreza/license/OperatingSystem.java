/*
 * Lists the supported operating systems, each with a non-blank display name that toString returns
 * and getByName looks up.
 */
package com.ralreza.license;

import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;

public enum OperatingSystem
{
    LINUX("Linux"),
    WINDOWS("Windows"),
    AIX("AIX"),
    SUN("Sun"),
    HPUX("HPUX"),
    FORUMOS("ForumOS");

    /**
     * Scans every constant and returns the one whose name DeepObjects.deepEquals matches, or null
     * when none matches. For example, getByName("Linux") gives LINUX.
     */
    public static final OperatingSystem getByName(String name)
    {
        OperatingSystem out = null;
        for (OperatingSystem os : OperatingSystem.values())
        {
            if (DeepObjects.deepEquals(os.getName(), name))
            {
                out = os;
            }
        }
        return out;
    }


    private OperatingSystem(String name)
    {
        // Guards the constants above; a blank name would make initialization of the enum class
        // fail.
        if (StringUtils.isBlank(name))
        {
            throw new IllegalArgumentException("Name cannot be blank");
        }
        _name = name;
    }


    public final String getName()
    {
        return _name;
    }


    @Override
    public final String toString()
    {
        return getName();
    }


    private final String _name;
}
