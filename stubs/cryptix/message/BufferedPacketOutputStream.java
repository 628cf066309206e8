// Stand-in for the Cryptix message classes (not served): collects a packet's body so that it can be written with its length.
package cryptix.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects everything written and hands it to {@link #emit(byte[])} on close, for packets whose
 * length must be known before they are written (the compatible packet format).
 */
abstract class BufferedPacketOutputStream extends ByteArrayOutputStream {

    private boolean closed;

    /**
     * Writes the packet with the collected body.
     */
    protected abstract void emit(byte[] body) throws IOException;

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            emit(toByteArray());
        }
    }
}
