// Stand-in for the Cryptix OpenPGP library (not served): the packet of an OpenPGP secret key or subkey.
package cryptix.openpgp.packet;

/**
 * A secret key or secret subkey packet (described by its public part).
 */
public class PGPSecretKeyPacket extends PGPKeyPacket {

    public PGPSecretKeyPacket(final org.bouncycastle.openpgp.PGPPublicKey publicKey) {
        super(tagOf(publicKey, true), publicKey);
    }
}
