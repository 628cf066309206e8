// Stand-in for the Cryptix message classes (not served): an OpenPGP literal data message, read and written through BouncyCastle OpenPGP.
package cryptix.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;

/**
 * The data itself (a literal data packet), with a file name.
 */
public class LiteralMessage extends Message {

    private static final int BUFFER_SIZE = 1 << 16;

    private final PGPLiteralData data;
    private final OutputStream target;
    private final boolean compatible;
    private final String fileName;

    /**
     * A literal message read from a stream.
     */
    public LiteralMessage(final PGPLiteralData data) {
        this.data = data;
        this.target = null;
        this.compatible = false;
        this.fileName = data.getFileName();
    }

    /**
     * A literal message to be written.
     *
     * @param target  where the packet goes
     * @param compatible  whether the packet is written in the old format with its length (the data
     *        is then held until the stream is closed); otherwise in chunks as it comes
     * @param fileName  the file name stored with the data; null for none
     */
    public LiteralMessage(final OutputStream target, final boolean compatible, final String fileName) {
        this.data = null;
        this.target = target;
        this.compatible = compatible;
        this.fileName = fileName == null ? "" : fileName;
    }

    /**
     * @return the file name stored with the data
     */
    public String getFileName() {
        return fileName;
    }

    @Override
    public InputStream setupInputStream() throws MessageException {
        if (data == null) {
            return super.setupInputStream();
        }
        return data.getInputStream();
    }

    /**
     * @return the stream the data is written to; closing it ends the packet (the target stays open)
     */
    public OutputStream setupOutputStream() throws MessageException {
        if (target == null) {
            throw new MessageException("A literal message read from a stream cannot be written");
        }
        final Date now = new Date();
        if (compatible) {
            return new BufferedPacketOutputStream() {
                @Override
                protected void emit(final byte[] body) throws IOException {
                    final PGPLiteralDataGenerator generator = new PGPLiteralDataGenerator(true);
                    try (OutputStream out = generator.open(target, PGPLiteralData.BINARY, fileName, body.length, now)) {
                        out.write(body);
                    }
                }
            };
        }
        try {
            return new PGPLiteralDataGenerator().open(target, PGPLiteralData.BINARY, fileName, now, new byte[BUFFER_SIZE]);
        } catch (IOException e) {
            throw new MessageException("Cannot start the literal data packet: " + e.getMessage(), e);
        }
    }
}
