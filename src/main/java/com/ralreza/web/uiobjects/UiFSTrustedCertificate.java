/*
 * Builds the view of a trusted certificate entry, turning its certificate into a UiCertificate
 * once in the constructor through the inherited createUiCertificate. The resulting snapshot is
 * final, and it is null when the entry has no certificate.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.security.pki.FSTrustedCertificate;

import java.security.cert.Certificate;

/**
 * UI view of a trusted certificate: the display snapshot of the certificate, taken when the view
 * is built (null when the entry holds no certificate).
 */
public class UiFSTrustedCertificate extends UiFSTrusted {

    private static final long serialVersionUID = 1L;

    private final UiCertificate _uiCertificate;

    public UiFSTrustedCertificate(FSTrustedCertificate trustedCertificate) {
        super(trustedCertificate);
        Certificate certificate = trustedCertificate.getCertificate();
        _uiCertificate = certificate == null ? null : createUiCertificate(certificate);
    }

    public final UiCertificate getUiCertificate() {
        return _uiCertificate;
    }
}
