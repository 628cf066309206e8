// Stand-in for the Cryptix message classes (not served): an OpenPGP compressed data message, read and written through BouncyCastle OpenPGP.
package cryptix.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPException;

/**
 * Compressed packets (which hold further messages).
 */
public class CompressedMessage extends Message {

    private static final int BUFFER_SIZE = 1 << 16;

    private final PGPCompressedData data;
    private final OutputStream target;
    private final int algorithm;
    private final boolean compatible;

    /**
     * A compressed message read from a stream.
     */
    public CompressedMessage(final PGPCompressedData data) {
        this.data = data;
        this.target = null;
        this.algorithm = data.getAlgorithm();
        this.compatible = false;
    }

    /**
     * A compressed message to be written.
     *
     * @param algorithm  the OpenPGP compression algorithm: 0 none, 1 ZIP, 2 ZLIB, 3 BZIP2
     * @param compatible  whether the packet is written in the old format with an indeterminate
     *        length; otherwise in new-format chunks
     */
    public CompressedMessage(final OutputStream target, final int algorithm, final boolean compatible) {
        this.data = null;
        this.target = target;
        this.algorithm = algorithm;
        this.compatible = compatible;
    }

    /**
     * @return the uncompressed packets
     */
    @Override
    public InputStream setupInputStream() throws MessageException {
        if (data == null) {
            return super.setupInputStream();
        }
        try {
            return data.getDataStream();
        } catch (PGPException e) {
            throw new MessageException("Cannot decompress: " + e.getMessage(), e);
        }
    }

    /**
     * @return the stream the packets to compress are written to; closing it ends the packet (the
     *         target stays open)
     */
    public OutputStream setupOutputStream() throws MessageException {
        if (target == null) {
            throw new MessageException("A compressed message read from a stream cannot be written");
        }
        final PGPCompressedDataGenerator generator = new PGPCompressedDataGenerator(algorithm);
        try {
            return compatible ? generator.open(target) : generator.open(target, new byte[BUFFER_SIZE]);
        } catch (IOException | PGPException e) {
            throw new MessageException("Cannot start the compressed data packet: " + e.getMessage(), e);
        }
    }
}
