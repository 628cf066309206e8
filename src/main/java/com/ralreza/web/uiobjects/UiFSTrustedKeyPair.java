/*
 * Builds the view of a trusted key pair, converting its public key and each certificate of its
 * chain once in the constructor through the inherited create methods; the results are final.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.security.pki.FSTrustedKeyPair;

import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * UI view of a trusted key pair: the display snapshots of its public key and of its certificate
 * chain, in chain order (null where the pair holds none).
 */
public class UiFSTrustedKeyPair extends UiFSTrusted {

    private static final long serialVersionUID = 1L;

    private final UiPublicKey _uiPublicKey;
    private final UiCertificate[] _uiCertificateChain;

    public UiFSTrustedKeyPair(FSTrustedKeyPair keyPair) {
        super(keyPair);
        PublicKey publicKey = keyPair.getPublicKey();
        // A pair without a public key gets a null key view instead of a call to createUiPublicKey.
        _uiPublicKey = publicKey == null ? null : createUiPublicKey(publicKey);
        Certificate[] chain = keyPair.getCertificateChain();
        if (chain == null) {
            _uiCertificateChain = null;
        } else {
            // The view array has the chain's length and keeps its order, so element 0 is the view
            // of chain[0]; an empty chain gives an empty array and a null chain gives null.
            _uiCertificateChain = new UiCertificate[chain.length];
            for (int i = 0; i < chain.length; i++) {
                _uiCertificateChain[i] = createUiCertificate(chain[i]);
            }
        }
    }

    public final UiPublicKey getUiPublicKey() {
        return _uiPublicKey;
    }

    public final UiCertificate[] getUiCertificateChain() {
        return _uiCertificateChain;
    }
}
