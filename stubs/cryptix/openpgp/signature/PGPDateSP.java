// Stand-in for the Cryptix OpenPGP library (not served): a time subpacket of an OpenPGP signature.
package cryptix.openpgp.signature;

import java.util.Date;

/**
 * A subpacket holding a time: the signature creation time (type 2) as a date, or a signature or
 * key expiration time (types 3 and 9) as the number of seconds after creation, given as a Date of
 * that many seconds after 1970.
 */
public class PGPDateSP extends PGPSignatureSubPacket {

    private final Date value;

    public PGPDateSP(final int packetId, final byte[] data) {
        super(packetId, data);
        long seconds = 0;
        for (byte b : data) {
            seconds = (seconds << 8) | (b & 0xFF);
        }
        this.value = new Date(seconds * 1000L);
    }

    public Date getValue() {
        return new Date(value.getTime());
    }
}
