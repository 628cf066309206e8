/*
 * Decodes a certificate's CRL distribution points extension with Bouncy Castle and keeps two
 * lists. The first holds the string form of every general name of every full-name distribution
 * point, and the second the subset of those that are URIs. parse is the only way to build an
 * instance. getUris feeds the fetch in CdpCertStoreSpi, and toString joins the full list of names.
 */
package com.ralreza.server.security.crl;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The CRL distribution points of a certificate (extension 2.5.29.31): the names where its CRLs
 * can be fetched.
 */
public final class CrlDistributionPointsInfo {

    private final List<String> names;

    private final List<String> uris;

    private CrlDistributionPointsInfo(final List<String> names, final List<String> uris) {
        this.names = names;
        this.uris = uris;
    }

    /**
     * Reads the distribution points from the value of the extension.
     *
     * @param extensionValue the extension value: a DER OCTET STRING that holds the encoded
     *     CRLDistributionPoints sequence
     * @return the distribution points
     * @throws IOException if the value is not an encoded CRLDistributionPoints sequence
     */
    public static CrlDistributionPointsInfo parse(final byte[] extensionValue) throws IOException {
        final CRLDistPoint distPoint;
        try {
            // getExtensionValue wraps the extension in an OCTET STRING, so that is unwrapped
            // before the CRLDistributionPoints sequence is parsed.
            final byte[] octets = ASN1OctetString.getInstance(extensionValue).getOctets();
            distPoint = CRLDistPoint.getInstance(ASN1Primitive.fromByteArray(octets));
        } catch (IllegalArgumentException e) {
            // Bouncy Castle reports malformed structures with IllegalArgumentException; it is
            // turned into an IOException so callers handle one exception type.
            throw new IOException(e.getMessage(), e);
        }
        final List<String> names = new ArrayList<>();
        final List<String> uris = new ArrayList<>();
        for (final DistributionPoint point : distPoint.getDistributionPoints()) {
            final DistributionPointName pointName = point.getDistributionPoint();
            // Points with no name, or named relative to the CRL issuer, contribute no names and
            // are skipped.
            if (pointName == null || pointName.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            for (final GeneralName name : GeneralNames.getInstance(pointName.getName()).getNames()) {
                final String value = name.getName().toString();
                names.add(value);
                // Example: a point with a directory name and a URI adds both to names but only the
                // URI to uris.
                if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    uris.add(value);
                }
            }
        }
        return new CrlDistributionPointsInfo(names, uris);
    }

    /**
     * @return the URIs of the distribution points, in their order
     */
    public List<String> getUris() {
        // A read-only view of the internal list.
        return Collections.unmodifiableList(uris);
    }

    /**
     * @return the names of all distribution points, comma separated
     */
    @Override
    public String toString() {
        return String.join(", ", names);
    }
}
