/*
 * Copies JVM size and RAM in whole gigabytes, plus a long OS value, out of a HardwareInfo at
 * construction into an immutable value. equals and hashCode use all three fields, so two specs
 * built from matching info are equal and hash alike.
 */
package com.ralreza.server;

import com.ralreza.util.FileUtils2;

import java.util.Objects;
import java.util.StringJoiner;

public class HardwareSpec
{
    public static final int SPEC_FIELD_COUNT = 4;


    public HardwareSpec(HardwareInfo info)
    {
        this.jvmGb = info.getJvmGb();
        this.ramGb = info.getRamGb();
        this.osValue = info.getOsValue();
    }


    public boolean hasRam()
    {
        // RAM counts as present only when above zero; a value of 0 means none was reported.
        return ramGb >  0;
    }


    public int getJvmGb()
    {
        return jvmGb;
    }


    public int getRamGb()
    {
        return ramGb;
    }


    public long getOsValue(){return osValue;}


    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Uses the exact runtime class, so an instance of a subclass never equals a plain
        // HardwareSpec.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        final HardwareSpec hw = (HardwareSpec)o;
        return jvmGb == hw.jvmGb &&
            ramGb == hw.ramGb &&
            osValue == hw.osValue;
    }


    @Override
    public int hashCode()
    {
        return Objects.hash(jvmGb, ramGb, osValue);
    }


    @Override
    public String toString()
    {
        // Yields for example HardwareSpec[JVM 4 GB, RAM 16 GB, OS …], where the OS value is passed
        // through FileUtils2.formatSize.
        return new StringJoiner(", ", HardwareSpec.class.getSimpleName() + "[", "]")
            .add("JVM " + jvmGb + " GB")
            .add("RAM " + ramGb + " GB")
            .add("OS " + FileUtils2.formatSize(osValue))
            .toString();
    }


    private final int jvmGb;

    private final int ramGb;

    private final long osValue;
}
