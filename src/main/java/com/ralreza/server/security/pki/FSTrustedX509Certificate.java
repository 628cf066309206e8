/*
 * Narrows a certificate entry to X.509 and stores the certificate in the parent's field, so
 * getCertificate and getX509Certificate return the same object. It adds two override switches,
 * each with its own URI, for the CRL distribution point and the OCSP responder. Flag and URI are
 * separate fields, so a URI can be stored while its override is off.
 */
package com.ralreza.server.security.pki;

import java.security.cert.X509Certificate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A trusted X.509 certificate. Its revocation can be checked against a CRL distribution point
 * and an OCSP responder of its own instead of those the certificate names.
 */
@XmlRootElement(name = "x509Certificate")
@XmlType(name = "")
@XmlAccessorType(XmlAccessType.NONE)
public class FSTrustedX509Certificate extends FSTrustedCertificate {

    private boolean _cdpOverride;
    private String _cdpUri;
    private boolean _ocspOverride;
    private String _ocspUri;

    public X509Certificate getX509Certificate() {
        // The cast throws ClassCastException if the parent was given a non-X.509 certificate
        // through setCertificate.
        return (X509Certificate) getCertificate();
    }

    public void setX509Certificate(X509Certificate certificate) {
        setCertificate(certificate);
    }

    /**
     * Tells whether the CRL distribution point of this entry is used instead of the one the
     * certificate names.
     */
    public boolean isCdpOverride() {
        return _cdpOverride;
    }

    public void setCdpOverride(boolean cdpOverride) {
        _cdpOverride = cdpOverride;
    }

    public String getCdpUri() {
        return _cdpUri;
    }

    public void setCdpUri(String cdpUri) {
        _cdpUri = cdpUri;
    }

    /**
     * Tells whether the OCSP responder of this entry is used instead of the one the certificate
     * names.
     */
    public boolean isOcspOverride() {
        return _ocspOverride;
    }

    public void setOcspOverride(boolean ocspOverride) {
        _ocspOverride = ocspOverride;
    }

    public String getOcspUri() {
        return _ocspUri;
    }

    public void setOcspUri(String ocspUri) {
        _ocspUri = ocspUri;
    }
}
