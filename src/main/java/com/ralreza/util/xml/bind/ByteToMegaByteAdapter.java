/*
 * Uses 1,048,576 bytes per megabyte. Example: marshal turns 3,670,016 bytes into 3, dropping the
 * half megabyte, and unmarshal turns 3 into 3,145,728. multiplyExact throws ArithmeticException
 * rather than wrapping on huge input.
 */
package com.ralreza.util.xml.bind;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Shows a size held in bytes in megabytes (whole MB, rounded down) and reads megabytes back as bytes.
 */
public class ByteToMegaByteAdapter extends XmlAdapter<Long, Long> {

    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;

    @Override
    public Long unmarshal(Long v) {
        return v == null ? null : Math.multiplyExact(v, BYTES_PER_MEGABYTE);
    }

    @Override
    public Long marshal(Long v) {
        return v == null ? null : v / BYTES_PER_MEGABYTE;
    }
}
