/*
 * Decodes the certificate type bit string from a raw extension value into an int. It answers which
 * types are marked, either as display names or as a test against given NetscapeCertType bits.
 * Instances come only from parse.
 */
package com.ralreza.server.security.pki;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.misc.NetscapeCertType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Netscape certificate type extension (2.16.840.1.113730.1.1): the bit string of the uses the
 * certificate is meant for.
 */
final class NetscapeCertTypeInfo {

    /**
     * TYPES and NAMES are read in step by index, so they must keep the same length and order; each
     * name sits at the index of its bit.
     */
    private static final int[] TYPES = {
        NetscapeCertType.sslClient, NetscapeCertType.sslServer, NetscapeCertType.smime,
        NetscapeCertType.objectSigning, NetscapeCertType.reserved, NetscapeCertType.sslCA,
        NetscapeCertType.smimeCA, NetscapeCertType.objectSigningCA
    };

    private static final String[] NAMES = {
        "SSL Client", "SSL Server", "S/MIME", "Object Signing", "Reserved", "SSL CA", "S/MIME CA",
        "Object Signing CA"
    };

    private final int bits;

    private NetscapeCertTypeInfo(final int bits) {
        this.bits = bits;
    }

    /**
     * @param extensionValue the extension value: a DER OCTET STRING that holds the bit string
     * @return the certificate types
     * @throws IOException if the value is not an encoded bit string
     */
    static NetscapeCertTypeInfo parse(final byte[] extensionValue) throws IOException {
        try {
            // The extension value wraps the bit string in an OCTET STRING, so two decodes are
            // needed: the outer one yields the octets, and the inner one yields the DER bit
            // string, whose intValue is what the NetscapeCertType constants are tested against.
            final byte[] octets = ASN1OctetString.getInstance(extensionValue).getOctets();
            return new NetscapeCertTypeInfo(DERBitString.getInstance(ASN1Primitive.fromByteArray(octets)).intValue());
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * @return the names of the types set
     */
    String[] getNames() {
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < TYPES.length; i++) {
            // Here a type counts when its bit is set at all, so a value with sslServer and sslCA
            // set yields {SSL Server, SSL CA}.
            if ((bits & TYPES[i]) != 0) {
                names.add(NAMES[i]);
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * @param usage one or more {@link NetscapeCertType} bits
     * @return whether all of those types are set
     */
    boolean includes(final int usage) {
        // Every requested bit must be set. With bits sslClient|sslServer, includes(sslClient) is
        // true, includes(sslClient | smime) is false, and includes(0) is always true.
        return (bits & usage) == usage;
    }
}
