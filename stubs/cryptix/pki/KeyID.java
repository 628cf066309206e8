// Stand-in for the Cryptix PKI classes (not served): the identifier of a key (its fingerprint and key id).
package cryptix.pki;

import java.util.Arrays;

/**
 * The fingerprint of a key and its 64-bit key id.
 */
public class KeyID {

    private final byte[] fingerprint;
    private final long keyId;

    public KeyID(final byte[] fingerprint, final long keyId) {
        this.fingerprint = fingerprint == null ? null : fingerprint.clone();
        this.keyId = keyId;
    }

    /**
     * @return the fingerprint
     */
    public byte[] getBytes() {
        return fingerprint == null ? null : fingerprint.clone();
    }

    /**
     * @param length  how many bytes, 1 to 8
     * @return the low-order bytes of the key id, most significant first (4 gives the short key id)
     */
    public byte[] getBytes(final int length) {
        final byte[] id = new byte[length];
        for (int i = 0; i < length; i++) {
            id[i] = (byte) (keyId >>> (8 * (length - 1 - i)));
        }
        return id;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof KeyID && ((KeyID) o).keyId == keyId && Arrays.equals(((KeyID) o).fingerprint, fingerprint);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(keyId);
    }
}
