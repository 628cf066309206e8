/*
 * Describes one entry listed from a JKS file during import: its alias, type label, certificate or
 * chain, the passphrase supplied and the alias chosen for import. getFingerprint picks the
 * certificate to show, the standalone certificate first, else the chain's first element, and
 * hashes its encoding with SHA-1 through PKIKeyStoreUtils.
 */
package com.ralreza.server.security.pki;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * One entry of a JKS file being imported: a key entry with its certificate chain, or a
 * certificate; with the alias and passphrase the user chose for it.
 */
public class JksEntry {

    private String alias;

    private String keyType;

    private Certificate certificate;

    private X509Certificate[] certificateChain;

    private String passphrase;

    private String policyAlias;

    /**
     * @param encoded the encoded certificate
     * @return the SHA-1 fingerprint of the certificate
     */
    public static String calculateFingerprint(final byte[] encoded) {
        // Being static, it can fingerprint encoded bytes without an entry object.
        return PKIKeyStoreUtils.sha1Fingerprint(encoded);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    /**
     * @return "Key Entry" or "Certificate"
     */
    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(final String keyType) {
        this.keyType = keyType;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(final Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public void setCertificateChain(final X509Certificate[] certificateChain) {
        this.certificateChain = certificateChain;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(final String passphrase) {
        this.passphrase = passphrase;
    }

    /**
     * @return the alias the entry is imported under
     */
    public String getPolicyAlias() {
        return policyAlias;
    }

    public void setPolicyAlias(final String policyAlias) {
        this.policyAlias = policyAlias;
    }

    /**
     * @return the fingerprint of the entry's certificate, the first of the chain for a key entry;
     *     empty when it has none
     */
    public String getFingerprint() {
        // A set certificate wins even for a key entry; with no certificate, a null or empty chain
        // falls through to null.
        final Certificate cert = certificate != null ? certificate
                : certificateChain != null && certificateChain.length > 0 ? certificateChain[0] : null;
        if (cert == null) {
            // An entry with neither certificate nor chain gets an empty string, never null.
            return "";
        }
        try {
            return calculateFingerprint(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            // An encoding failure also gives the empty string, so a caller cannot tell it from an
            // entry that has no certificate.
            return "";
        }
    }
}
