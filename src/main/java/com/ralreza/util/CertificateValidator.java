/*
 * Checks that an X509 certificate or CRL is in force at the current time, throwing a
 * CertificateException subtype when it is not.
 */
package com.ralreza.util;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Checks that certificates and CRLs are in force now.
 */
public final class CertificateValidator
{
  private CertificateValidator()
  {
  }

  /**
   * @throws CertificateException If the certificate is not yet valid or has expired.
   */
  public static void validate(final X509Certificate cert) throws CertificateException
  {
    // Compares against the current time and throws CertificateExpiredException or
    // CertificateNotYetValidException.
    cert.checkValidity();
  }

  /**
   * @throws CertificateException If the CRL was issued in the future or its next update is past.
   */
  public static void validate(final X509CRL crl) throws CertificateException
  {
    final Date now = new Date();
    if (crl.getThisUpdate() != null && crl.getThisUpdate().after(now))
    {
      throw new CertificateNotYetValidException("CRL not yet valid: " + crl.getThisUpdate());
    }
    // A CRL without a next update has no end date and passes; a time equal to now passes both
    // checks.
    if (crl.getNextUpdate() != null && crl.getNextUpdate().before(now))
    {
      throw new CertificateExpiredException("CRL expired: " + crl.getNextUpdate());
    }
  }
}
