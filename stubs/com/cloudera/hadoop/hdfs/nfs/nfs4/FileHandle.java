// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.nfs4;

import java.util.Arrays;

/**
 * An NFSv4 file handle: opaque bytes, equal when the bytes are equal.
 */
public class FileHandle {

    private final byte[] bytes;

    public FileHandle(final byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof FileHandle && Arrays.equals(bytes, ((FileHandle) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder("FileHandle[");
        for (final byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.append(']').toString();
    }
}
