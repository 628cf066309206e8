package com.ralreza.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * Fingerprints of certificates as grouped hex text, e.g. "AB CD EF ...".
 */
public final class DigestFormatter
{
  private DigestFormatter()
  {
  }

  /**
   * @param algorithm The digest algorithm, e.g. "SHA-256".
   * @param separator The text put between groups.
   * @param groupSize The number of hex digits in a group.
   * @return The upper-case hex digest of the certificate's encoded form, in groups.
   */
  public static String format(final Certificate certificate, final String algorithm, final String separator,
                              final int groupSize)
    throws NoSuchAlgorithmException, CertificateEncodingException
  {
    final String hex = HexCodec.encode(MessageDigest.getInstance(algorithm).digest(certificate.getEncoded()));
    final StringBuilder sb = new StringBuilder(hex.length() * 2);
    for (int i = 0; i < hex.length(); i += groupSize)
    {
      if (i > 0)
      {
        sb.append(separator);
      }
      sb.append(hex, i, Math.min(hex.length(), i + groupSize));
    }
    return sb.toString();
  }
}
