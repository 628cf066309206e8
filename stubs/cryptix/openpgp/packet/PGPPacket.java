// Stand-in for the Cryptix OpenPGP library (not served): an OpenPGP packet.
package cryptix.openpgp.packet;

/**
 * A packet of an OpenPGP stream, known by its tag.
 */
public class PGPPacket {

    private final int tag;

    public PGPPacket(final int tag) {
        this.tag = tag;
    }

    /**
     * @return the packet tag (e.g. 2 signature, 6 public key, 14 public subkey)
     */
    public int getTag() {
        return tag;
    }
}
