// Stand-in for the Cryptix OpenPGP library (not served): passes data on while feeding it to a signature check.
package cryptix.openpgp.io;

import cryptix.openpgp.algorithm.PGPSigner;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Writes data to the stream below unchanged and feeds it to a digest and a signer. In text mode the
 * signed form is the canonical text of OpenPGP: lines end with CR LF and trailing blanks are not
 * signed.
 */
public class PGPSignerOutputStream extends FilterOutputStream {

    /** The data is signed as it is. */
    public static final int BINARY = 0;

    /** The data is signed as canonical text. */
    public static final int TEXT = 1;

    private static final byte[] CRLF = {'\r', '\n'};

    private final MessageDigest digest;
    private final PGPSigner signer;
    private final int mode;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    /**
     * @param mode  {@link #BINARY} or {@link #TEXT}
     */
    public PGPSignerOutputStream(final OutputStream out, final MessageDigest digest, final PGPSigner signer,
            final int mode) {
        super(out);
        this.digest = digest;
        this.signer = signer;
        this.mode = mode;
    }

    @Override
    public void write(final int b) throws IOException {
        out.write(b);
        if (mode == TEXT) {
            if (b == '\n') {
                signLine(true);
            } else {
                line.write(b);
            }
        } else {
            sign(new byte[] {(byte) b}, 1);
        }
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            write(b[i]);
        }
    }

    private void signLine(final boolean lineEnd) {
        final byte[] bytes = line.toByteArray();
        int end = bytes.length;
        while (end > 0 && (bytes[end - 1] == ' ' || bytes[end - 1] == '\t' || bytes[end - 1] == '\r')) {
            end--;
        }
        sign(bytes, end);
        if (lineEnd) {
            sign(CRLF, CRLF.length);
        }
        line.reset();
    }

    private void sign(final byte[] bytes, final int len) {
        digest.update(bytes, 0, len);
        signer.update(bytes, 0, len);
    }

    /**
     * Signs the last (unterminated) line and flushes; the stream below is left open.
     */
    @Override
    public void close() throws IOException {
        if (mode == TEXT && line.size() > 0) {
            signLine(false);
        }
        out.flush();
    }
}
