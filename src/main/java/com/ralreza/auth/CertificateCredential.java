/*
 * Credential built from an X.509 client certificate. The user name is taken from the certificate's
 * subject DN in RFC 2253 form. The certificate itself is kept for later checks.
 */
package com.ralreza.auth;

import com.ralreza.server.security.CertificateUtils;

import java.security.cert.X509Certificate;

/**
 * A client certificate; the user is the certificate's subject.
 */
public class CertificateCredential
        extends AbstractCredential {

  private final X509Certificate certificate;

  /**
   * Constructor.
   *
   * @param tokenFile   The credential's token file location
   * @param certificate The client certificate
   * @param clientHost  The address of the client
   * @param resource    The requested resource
   */
  public CertificateCredential(String tokenFile, X509Certificate certificate, String clientHost,
                               String resource) {
    // The subject DN is computed before the superclass stores it, so the user name starts out
    // equal to getSubjectDn().
    super(tokenFile, CertificateUtils.getSubjectRfc2253(certificate), clientHost, resource);
    this.certificate = certificate;
  }

  /**
   * Returns the client certificate.
   *
   * @return the certificate
   */
  public X509Certificate getCertificate() {
    return certificate;
  }

  /**
   * Returns the subject DN of the certificate, in RFC 2253 form.
   *
   * @return the subject DN
   */
  public String getSubjectDn() {
    // Recomputed from the certificate on each call rather than read from getUsername, so it still
    // gives the subject after setUsername has changed the name.
    return CertificateUtils.getSubjectRfc2253(certificate);
  }

  @Override
  public Credential.Type getType() {
    return Credential.Type.CERT_AUTH;
  }
}
