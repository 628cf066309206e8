// Stand-in for the Cryptix OpenPGP library (not served): reads OpenPGP packets one by one (BouncyCastle's packet reader).
package cryptix.openpgp.packet;

import cryptix.openpgp.PGPDataFormatException;
import cryptix.openpgp.PGPFatalDataFormatException;
import cryptix.openpgp.algorithm.PGPAlgorithmFactory;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.Packet;
import org.bouncycastle.bcpg.SignaturePacket;
import org.bouncycastle.bcpg.UnsupportedPacketVersionException;

/**
 * Reads packets.
 */
public class PGPPacketFactory {

    private static final PGPPacketFactory DEFAULT = new PGPPacketFactory();

    public static PGPPacketFactory getDefaultInstance() {
        return DEFAULT;
    }

    /**
     * Reads the next packet (and no more) from the stream.
     *
     * @param algorithms  the algorithms the packet may name
     * @return a {@link PGPSignaturePacket} for a signature, else a packet known by its tag
     * @throws PGPFatalDataFormatException if no packet header starts here
     * @throws PGPDataFormatException if the packet is of an unsupported version
     * @throws IOException if the stream ends inside the packet
     */
    public PGPPacket readPacket(final InputStream in, final PGPAlgorithmFactory algorithms)
            throws IOException, PGPDataFormatException, PGPFatalDataFormatException {
        final BCPGInputStream packets = in instanceof BCPGInputStream ? (BCPGInputStream) in : new BCPGInputStream(in);
        final int tag = packets.nextPacketTag();
        if (tag < 0) {
            throw new PGPFatalDataFormatException("No packet header at this point of the stream");
        }
        final Packet packet;
        try {
            packet = packets.readPacket();
        } catch (UnsupportedPacketVersionException e) {
            throw new PGPDataFormatException(e.getMessage(), e);
        }
        if (packet instanceof SignaturePacket) {
            return new PGPSignaturePacket((SignaturePacket) packet);
        }
        return new PGPPacket(tag);
    }
}
