// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.rpc;

import java.nio.ByteBuffer;

/**
 * Reads XDR data (RFC 4506) of an RPC message: big-endian 32-bit words and opaque byte strings
 * with a length word, padded to a multiple of four bytes.
 */
public class RPCBuffer {

    private final ByteBuffer buffer;

    public RPCBuffer(final byte[] data) {
        buffer = ByteBuffer.wrap(data);
    }

    /**
     * @return the next word; values above Integer.MAX_VALUE come out negative
     */
    public int readUint32() {
        return buffer.getInt();
    }

    /**
     * @return the next opaque byte string
     */
    public byte[] readBytes() {
        final int length = buffer.getInt();
        if (length < 0 || length > buffer.remaining()) {
            throw new IllegalStateException("Opaque length " + length + " exceeds the " + buffer.remaining() + " bytes left");
        }
        final byte[] bytes = new byte[length];
        buffer.get(bytes);
        buffer.position(buffer.position() + Math.min((4 - length % 4) % 4, buffer.remaining()));
        return bytes;
    }
}
