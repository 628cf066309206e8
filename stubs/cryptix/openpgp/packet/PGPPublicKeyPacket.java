// Stand-in for the Cryptix OpenPGP library (not served): the packet of an OpenPGP public key or subkey.
package cryptix.openpgp.packet;

/**
 * A public key or public subkey packet.
 */
public class PGPPublicKeyPacket extends PGPKeyPacket {

    public PGPPublicKeyPacket(final org.bouncycastle.openpgp.PGPPublicKey key) {
        super(tagOf(key, false), key);
    }
}
