// Stand-in for the Cryptix OpenPGP library (not served): an OpenPGP signature packet (read through BouncyCastle OpenPGP).
package cryptix.openpgp.packet;

import cryptix.openpgp.PGPDataFormatException;
import cryptix.openpgp.PGPFatalDataFormatException;
import cryptix.openpgp.signature.PGPDateSP;
import cryptix.openpgp.signature.PGPSignatureSubPacket;

import java.util.Vector;

import org.bouncycastle.bcpg.PacketTags;
import org.bouncycastle.bcpg.SignaturePacket;
import org.bouncycastle.bcpg.SignatureSubpacket;

/**
 * A signature packet with its subpackets.
 */
public class PGPSignaturePacket extends PGPPacket {

    private static final int CREATION_TIME = 2;
    private static final int SIGNATURE_EXPIRATION = 3;
    private static final int KEY_EXPIRATION = 9;

    private final SignaturePacket packet;
    private final Vector<PGPSignatureSubPacket> subPackets = new Vector<>();

    public PGPSignaturePacket(final SignaturePacket packet) {
        super(PacketTags.SIGNATURE);
        this.packet = packet;
    }

    public int getVersion() {
        return packet.getVersion();
    }

    /**
     * @return the signature type (e.g. 0x13 positive certification, 0x18 subkey binding)
     */
    public int getType() {
        return packet.getSignatureType();
    }

    /**
     * Reads the hashed and unhashed subpackets; afterwards {@link #getAllSubPackets()} holds them.
     *
     * @throws PGPDataFormatException if a time subpacket does not hold four bytes
     * @throws PGPFatalDataFormatException if the packet holds no subpackets to read (version 3)
     */
    public void parseSignatureSubPackets() throws PGPDataFormatException, PGPFatalDataFormatException {
        if (packet.getVersion() < 4) {
            throw new PGPFatalDataFormatException("A version " + packet.getVersion() + " signature has no subpackets");
        }
        subPackets.clear();
        add(packet.getHashedSubPackets());
        add(packet.getUnhashedSubPackets());
    }

    private void add(final SignatureSubpacket[] packets) throws PGPDataFormatException {
        if (packets == null) {
            return;
        }
        for (SignatureSubpacket sp : packets) {
            final int type = sp.getType();
            if (type == CREATION_TIME || type == SIGNATURE_EXPIRATION || type == KEY_EXPIRATION) {
                if (sp.getData().length != 4) {
                    throw new PGPDataFormatException("Time subpacket " + type + " of " + sp.getData().length + " bytes");
                }
                subPackets.add(new PGPDateSP(type, sp.getData()));
            } else {
                subPackets.add(new PGPSignatureSubPacket(type, sp.getData()));
            }
        }
    }

    /**
     * @return the subpackets read by {@link #parseSignatureSubPackets()}, hashed ones first
     */
    public Vector<PGPSignatureSubPacket> getAllSubPackets() {
        return subPackets;
    }
}
