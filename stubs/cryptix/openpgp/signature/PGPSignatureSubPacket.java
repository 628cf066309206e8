// Stand-in for the Cryptix OpenPGP library (not served): a subpacket of an OpenPGP signature.
package cryptix.openpgp.signature;

/**
 * A signature subpacket: its type and its data.
 */
public class PGPSignatureSubPacket {

    private final int packetId;
    private final byte[] data;

    public PGPSignatureSubPacket(final int packetId, final byte[] data) {
        this.packetId = packetId;
        this.data = data.clone();
    }

    /**
     * @return the subpacket type (2 creation time, 3 signature expiration, 9 key expiration, ...)
     */
    public int getPacketID() {
        return packetId;
    }

    public byte[] getData() {
        return data.clone();
    }
}
