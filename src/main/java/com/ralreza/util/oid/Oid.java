/*
 * Keeps a fixed table of object identifiers, each built once in a static field and filed by dotted
 * form in an insertion-ordered registry. The static look-ups find an identifier by its dotted
 * text, ignoring surrounding spaces, and for display fall back to the text itself when the
 * identifier is unknown. Each instance hands every conversion and name format to its OidEntry,
 * which holds the dotted form, name and short name; equality and hashing use the dotted form only.
 */
package com.ralreza.util.oid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import sun.security.util.ObjectIdentifier;

/**
 * The object identifiers the server knows by name. Two identifiers are equal when their dotted
 * forms are; where one identifier is registered under two names, look-ups give the first.
 */
public final class Oid implements OidInfo
{
  private static final Pattern DOTTED = Pattern.compile("[0-2](\\.(0|[1-9][0-9]*))+");

  /**
   * Must stay declared above the constants: static fields are initialized in text order, so
   * register would otherwise meet a null map. It is filled only during class initialization,
   * through the private register, and is only read afterwards.
   */
  private static final Map<String, Oid> REGISTRY = new LinkedHashMap<>();

  /**
   * Each constant is registered with its dotted form, name and short name; the short name is null
   * where the identifier has none.
   */
  public static final Oid INTERNET = register("1.3.6.1", "internet", null);
  public static final Oid SNMP_MIB_2 = register("1.3.6.1.2.1", "mib_2", "mib-2");
  public static final Oid SNMP_MIB_2_SYSTEM = register("1.3.6.1.2.1.1", "system", null);
  public static final Oid FORUM_SYSTEMS = register("1.3.6.1.4.1.15418", "enterprise", null);
  public static final Oid FORUM_SYSTEMS_APPLIANCE = register("1.3.6.1.4.1.15418.3.1", "appliance", null);
  public static final Oid FORUM_SYSTEMS_SOFTWARE_PORT = register("1.3.6.1.4.1.15418.3.2", "software_port", null);
  public static final Oid HP_HTTP_MG_DEFAULT_URL_MIB = register("1.3.6.1.4.1.11.2.36.1.1.2.9", "http_mg_default_URL", "httpMgDefaultURL");
  public static final Oid SNEGO = register("1.3.6.1.5.5.2", "SNEGO", "spnego");
  public static final Oid KRB5 = register("1.2.840.113554.1.2.2", "KRB5", "krb5");
  public static final Oid KRB5_NAME = register("1.2.840.113554.1.2.2.1", "KRB5_principal_name", "krb5PrincipalName");
  public static final Oid AUTHORITY_INFO_ACCESS = register("1.3.6.1.5.5.7.1.1", "authority_info_access", "authorityInfoAccess");
  public static final Oid OCSP_NONCE = register("1.3.6.1.5.5.7.48.1.2", "OCSP_nonce", "ocspNonce");
  public static final Oid KEY_PURPOSE_SERVER_AUTH = register("1.3.6.1.5.5.7.3.1", "server_auth", "serverAuth");
  public static final Oid KEY_PURPOSE_CLIENT_AUTH = register("1.3.6.1.5.5.7.3.2", "client_auth", "clientAuth");
  public static final Oid KEY_PURPOSE_OCSP_SIGNING = register("1.3.6.1.5.5.7.3.9", "OCSP_signing", "OCSPSigning");
  public static final Oid HMAC_SHA1 = register("1.3.6.1.5.5.8.1.2", "HMAC_SHA1", "hmac-sha1");
  /**
   * The certificate extension identifiers under the X.509 arc 2.5.29 follow one another in numeric
   * order.
   */
  public static final Oid SUBJECT_KEY_IDENTIFIER = register("2.5.29.14", "subject_key_identifier", "subjectKeyIdentifier");
  public static final Oid KEY_USAGE = register("2.5.29.15", "key_usage", "keyUsage");
  public static final Oid SUBJECT_ALTERNATIVE_NAME = register("2.5.29.17", "subject_alternative_name", "subjectAltName");
  public static final Oid BASIC_CONSTRAINTS = register("2.5.29.19", "basic_constraints", "basicConstraints");
  public static final Oid REASON_CODE = register("2.5.29.21", "reason_code", "cRLReason");
  public static final Oid ISSUING_DISTRIBUTION_POINT = register("2.5.29.28", "issuing_distribution_point", "issuingDistributionPoint");
  public static final Oid CRL_DISTRIBUTION_POINTS = register("2.5.29.31", "CRL_distribution_points", "cRLDistributionPoints");
  public static final Oid AUTHORITY_KEY_IDENTIFIER = register("2.5.29.35", "authority_key_identifier", "authorityKeyIdentifier");
  public static final Oid EXTENDED_KEY_USAGE = register("2.5.29.37", "extended_key_usage", "extKeyUsage");
  /**
   * Registered as its own entry even though it lies beneath EXTENDED_KEY_USAGE, because look-ups
   * match whole dotted forms and never a parent arc.
   */
  public static final Oid KEY_PURPOSE_ANYUSAGE = register("2.5.29.37.0", "any_extended_key_usage", "anyExtendedKeyUsage");
  public static final Oid FRESHEST_CRL = register("2.5.29.46", "freshest_CRL", "freshestCRL");
  /**
   * The directory attribute types under 2.5.4 used in certificate subject names.
   */
  public static final Oid SURNAME = register("2.5.4.4", "surname", "SN");
  public static final Oid SERIAL_NUMBER = register("2.5.4.5", "serial_number", "serialNumber");
  public static final Oid GIVEN_NAME = register("2.5.4.42", "given_name", "GN");
  public static final Oid INITIALS = register("2.5.4.43", "initials", null);
  public static final Oid DN_QUALIFIER = register("2.5.4.46", "DN_qualifier", "dnQualifier");
  public static final Oid EMAIL_ADDRESS = register("1.2.840.113549.1.9.1", "email_address", "emailAddress");
  public static final Oid PKCS_9_EXTENSION_REQUEST = register("1.2.840.113549.1.9.14", "PKCS9_extension_request", "extensionRequest");
  public static final Oid PKCS_7 = register("1.2.840.113549.1.7", "PKCS7", "pkcs-7");
  public static final Oid NETSCAPE_CERT_TYPE = register("2.16.840.1.113730.1.1", "netscape_cert_type", "nsCertType");
  public static final Oid NETSCAPE_CERT_COMMENT = register("2.16.840.1.113730.1.13", "netscape_comment", "nsComment");
  public static final Oid RSA_ENCRYPTION = register("1.2.840.113549.1.1.1", "RSA_encryption", "rsaEncryption");
  public static final Oid MD2_WITH_RSA_ENCRYPTION = register("1.2.840.113549.1.1.2", "MD2_with_RSA_encryption", "md2WithRSAEncryption");
  public static final Oid MD4_WITH_RSA_ENCRYPTION = register("1.2.840.113549.1.1.3", "MD4_with_RSA_encryption", "md4WithRSAEncryption");
  public static final Oid MD5_WITH_RSA_ENCRYPTION = register("1.2.840.113549.1.1.4", "MD5_with_RSA_encryption", "md5WithRSAEncryption");
  public static final Oid SHA1_WITH_RSA_ENCRYPTION = register("1.2.840.113549.1.1.5", "SHA1_with_RSA_encryption", "sha1WithRSAEncryption");
  public static final Oid SHA1_WITH_RSASSA_PSS = register("1.2.840.113549.1.1.10", "RSASSA_PSS", "rsassa-pss");
  public static final Oid SHA256_WITH_RSA_ENCRYPTION = register("1.2.840.113549.1.1.11", "SHA256_with_RSA_encryption", "sha256WithRSAEncryption");
  public static final Oid SHA384_WITH_RSA_ENCRYPTION = register("1.2.840.113549.1.1.12", "SHA384_with_RSA_encryption", "sha384WithRSAEncryption");
  public static final Oid SHA512_WITH_RSA_ENCRYPTION = register("1.2.840.113549.1.1.13", "SHA512_with_RSA_encryption", "sha512WithRSAEncryption");
  public static final Oid MD5_WITH_RSA_SIGNATURE = register("1.3.14.3.2.3", "MD5_with_RSA_signature", "md5WithRSASignature");
  public static final Oid SHA1_WITH_RSA_SIGNATURE = register("1.3.14.3.2.29", "SHA1_with_RSA_signature", "sha1WithRSASignature");
  public static final Oid DH_KEY_AGREEMENT = register("1.2.840.113549.1.3.1", "DH_key_agreement", "dhKeyAgreement");
  public static final Oid DSA = register("1.2.840.10040.4.1", "DSA", "dsa");
  public static final Oid DSA_WITH_SHA1 = register("1.2.840.10040.4.3", "DSA_with_SHA1", "dsaWithSHA1");
  /**
   * Reuses the name "DSA" under a different dotted form, so both entries are in the registry;
   * names are not unique, and only the dotted form is a key.
   */
  public static final Oid DSA_2 = register("1.3.14.3.2.12", "DSA", "dsaOIW");
  public static final Oid DSA_WITH_SHA = register("1.3.14.3.2.13", "DSA_with_SHA", "dsaWithSHA");
  /**
   * Like DSA_2, this and the next entry repeat an earlier name under their own dotted forms, and
   * each is found only by its own form.
   */
  public static final Oid DSA_WITH_SHA1_2 = register("1.3.14.3.2.27", "DSA_with_SHA1", "dsaWithSHA1OIW");
  public static final Oid DSA_WITH_SHA1_3 = register("1.3.14.3.2.28", "DSA_with_common_SHA1", "dsaWithCommonSHA1");
  public static final Oid EC_PUBLIC_KEY = register("1.2.840.10045.2.1", "EC_public_key", "ecPublicKey");
  /**
   * Also a prefix of the ECDSA_WITH_ entries, but the registry does no prefix matching:
   * "1.2.840.10045.4.3.2" finds only ECDSA_WITH_SHA256, and an unregistered child such as
   * "1.2.840.10045.4.3.1" finds nothing.
   */
  public static final Oid ECDSA = register("1.2.840.10045.4", "ECDSA_signature", "ecdsa");
  public static final Oid ECDSA_WITH_SHA1 = register("1.2.840.10045.4.1", "ECDSA_with_SHA1", "ecdsa-with-SHA1");
  public static final Oid ECDSA_WITH_SHA256 = register("1.2.840.10045.4.3.2", "ECDSA_with_SHA256", "ecdsa-with-SHA256");
  public static final Oid ECDSA_WITH_SHA384 = register("1.2.840.10045.4.3.3", "ECDSA_with_SHA384", "ecdsa-with-SHA384");
  public static final Oid ECDSA_WITH_SHA512 = register("1.2.840.10045.4.3.4", "ECDSA_with_SHA512", "ecdsa-with-SHA512");
  public static final Oid PRIME_192_V1 = register("1.2.840.10045.3.1.1", "prime192v1", null);
  public static final Oid PRIME_256_V1 = register("1.2.840.10045.3.1.7", "prime256v1", null);
  public static final Oid ANSI_T_163_R2 = register("1.3.132.0.15", "sect163r2", null);
  public static final Oid ANSI_T_283_R1 = register("1.3.132.0.17", "sect283r1", null);
  public static final Oid ANSI_T_233_R1 = register("1.3.132.0.27", "sect233r1", null);
  public static final Oid ANSI_P_224_R1 = register("1.3.132.0.33", "secp224r1", null);
  public static final Oid ANSI_P_384_R1 = register("1.3.132.0.34", "secp384r1", null);
  public static final Oid ANSI_P_521_R1 = register("1.3.132.0.35", "secp521r1", null);
  public static final Oid ANSI_T_409_R1 = register("1.3.132.0.37", "sect409r1", null);
  public static final Oid ANSI_T_571_R1 = register("1.3.132.0.39", "sect571r1", null);
  public static final Oid MD2 = register("1.2.840.113549.2.2", "MD2", "md2");
  public static final Oid MD5 = register("1.2.840.113549.2.5", "MD5", "md5");
  public static final Oid HMAC_WITH_SHA1 = register("1.2.840.113549.2.7", "HMAC_with_SHA1", "hmacWithSHA1");
  public static final Oid SHA1 = register("1.3.14.3.2.26", "SHA1", "sha1");
  public static final Oid RC2_CBC = register("1.2.840.113549.3.2", "RC2_CBC", "rc2-cbc");
  public static final Oid DES_EDE3_CBC = register("1.2.840.113549.3.7", "DES_EDE3_CBC", "des-ede3-cbc");
  public static final Oid DES_CBC = register("1.3.14.3.2.7", "DES_CBC", "desCBC");
  public static final Oid AES128_CBC = register("2.16.840.1.101.3.4.1.2", "AES128_CBC", "aes128-CBC");
  public static final Oid AES192_CBC = register("2.16.840.1.101.3.4.1.22", "AES192_CBC", "aes192-CBC");
  public static final Oid AES256_CBC = register("2.16.840.1.101.3.4.1.42", "AES256_CBC", "aes256-CBC");
  public static final Oid SHA2 = register("2.16.840.1.101.3.4.1.2", "AES128_CBC", "aes128-CBC");
  public static final Oid PBE_WITH_MD2_AND_DES_CBC = register("1.2.840.113549.1.5.1", "PBE_with_MD2_and_DES_CBC", "pbeWithMD2AndDES-CBC");
  public static final Oid PBE_WITH_MD5_AND_DES_CBC = register("1.2.840.113549.1.5.3", "PBE_with_MD5_and_DES_CBC", "pbeWithMD5AndDES-CBC");
  public static final Oid PBE_WITH_MD2_AND_RC2_CBC = register("1.2.840.113549.1.5.4", "PBE_with_MD2_and_RC2_CBC", "pbeWithMD2AndRC2-CBC");
  public static final Oid PBE_WITH_MD5_AND_RC2_CBC = register("1.2.840.113549.1.5.6", "PBE_with_MD5_and_RC2_CBC", "pbeWithMD5AndRC2-CBC");
  public static final Oid PBE_WITH_SHA1_AND_DES_CBC = register("1.2.840.113549.1.5.10", "PBE_with_SHA1_and_DES_CBC", "pbeWithSHA1AndDES-CBC");
  public static final Oid PBE_WITH_SHA1_AND_RC2_CBC = register("1.2.840.113549.1.5.11", "PBE_with_SHA1_and_RC2_CBC", "pbeWithSHA1AndRC2-CBC");
  public static final Oid PKCS_5_PBE_S2 = register("1.2.840.113549.1.5.13", "PBES2", "pkcs5PBES2");
  public static final Oid PKCS_12_OFFLINE_TRANSPORT_MODE = register("1.2.840.113549.1.12.1.1", "PBE_with_SHA_and_128_bit_RC4", "pbeWithSHAAnd128BitRC4");
  public static final Oid PBE_WITH_SHA_AND_40_BIT_RC4 = register("1.2.840.113549.1.12.1.2", "PBE_with_SHA_and_40_bit_RC4", "pbeWithSHAAnd40BitRC4");
  public static final Oid PBE_WITH_SHA_AND_3_KEY_TRIPLE_DES_CBC = register("1.2.840.113549.1.12.1.3", "PBE_with_SHA_and_3_key_triple_DES_CBC", "pbeWithSHAAnd3-KeyTripleDES-CBC");
  public static final Oid PBE_WITH_SHA_AND_2_KEY_TRIPLE_DES_CBC = register("1.2.840.113549.1.12.1.4", "PBE_with_SHA_and_2_key_triple_DES_CBC", "pbeWithSHAAnd2-KeyTripleDES-CBC");
  public static final Oid PBE_WITH_SHA_AND_128_BIT_RC2_CBC = register("1.2.840.113549.1.12.1.5", "PBE_with_SHA_and_128_bit_RC2_CBC", "pbeWithSHAAnd128BitRC2-CBC");
  public static final Oid PBE_WITH_SHA_AND_40_BIT_RC2_CBC = register("1.2.840.113549.1.12.1.6", "PBE_with_SHA_and_40_bit_RC2_CBC", "pbeWithSHAAnd40BitRC2-CBC");

  /**
   * Holds all of this identifier's data; every instance method reads through it.
   */
  private final OidEntry entry;

  /**
   * Private, so instances come only from register, and the set of Oid objects is fixed once the
   * class is initialized.
   */
  private Oid(final OidEntry entry)
  {
    this.entry = entry;
  }

  private static Oid register(final String oid, final String name, final String shortName)
  {
    // Builds a new instance on every call; putIfAbsent keeps the first instance filed for a dotted
    // form, so a later constant with the same form still exists and equals it but is never
    // returned by getOidInfo.
    final Oid registered = new Oid(new OidEntry(oid, name, shortName, null));
    REGISTRY.putIfAbsent(oid, registered);
    return registered;
  }

  /**
   * @return <code>true</code> if the text is an object identifier in dotted form, e.g. "2.5.29.15".
   */
  public static boolean isOid(final String text)
  {
    return text != null && DOTTED.matcher(text).matches();
  }

  /**
   * @return The known identifier with this dotted form, or <code>null</code>.
   */
  public static OidInfo getOidInfo(final String oid)
  {
    return oid == null ? null : REGISTRY.get(oid.trim());
  }

  /**
   * @return The display name of the identifier, or the text itself when the identifier is unknown.
   */
  public static String getFormattedName(final String oid)
  {
    final OidInfo info = getOidInfo(oid);
    // Unknown text is returned as given, and null stays null.
    return info == null ? oid : info.getFormattedName();
  }

  /**
   * @return E.g. "Key Usage (2.5.29.15)", or the text itself when the identifier is unknown.
   */
  public static String getFormattedNameWithOid(final String oid)
  {
    final OidInfo info = getOidInfo(oid);
    // Follows the same pattern; a known identifier yields its entry's text, never the caller's
    // untrimmed input.
    return info == null ? oid : info.getFormattedNameWithOid();
  }

  /**
   * @return E.g. "2.5.29.15 (Key Usage)", or the text itself when the identifier is unknown.
   */
  public static String getOidWithFormattedName(final String oid)
  {
    final OidInfo info = getOidInfo(oid);
    // The fallback keeps the caller's text exactly, spaces included, when no entry matches.
    return info == null ? oid : info.getOidWithFormattedName();
  }

  /**
   * @return The identifiers as {@link #getOidWithFormattedName(String)} gives them, separated by ", ".
   */
  public static String getOidWithFormattedNames(final List<String> oids)
  {
    // Sized from the list up front, so a null list throws NullPointerException here.
    final List<String> parts = new ArrayList<>(oids.size());
    for (final String oid : oids)
    {
      parts.add(getOidWithFormattedName(oid));
    }
    return String.join(", ", parts);
  }

  /**
   * This and the conversion and formatting methods below all delegate to the OidEntry, which
   * builds the library-specific objects and the name strings.
   */
  @Override
  public ASN1ObjectIdentifier getBcASN1ObjectIdentifier()
  {
    return entry.getBcASN1ObjectIdentifier();
  }

  @Override
  public ObjectIdentifier getSunObjectIdentifier()
  {
    return entry.getSunObjectIdentifier();
  }

  @Override
  public org.ietf.jgss.Oid getJgssOid()
  {
    return entry.getJgssOid();
  }

  @Override
  public org.snmp4j.smi.OID getSnmp4jOID()
  {
    return entry.getSnmp4jOID();
  }

  @Override
  public String getOidString()
  {
    return entry.getOidString();
  }

  @Override
  public String getShortName()
  {
    return entry.getShortName();
  }

  @Override
  public String getFormattedName()
  {
    return entry.getFormattedName();
  }

  @Override
  public String getOidWithShortName()
  {
    return entry.getOidWithShortName();
  }

  @Override
  public String getShortNameWithOid()
  {
    return entry.getShortNameWithOid();
  }

  @Override
  public String getOidWithFormattedName()
  {
    return entry.getOidWithFormattedName();
  }

  @Override
  public String getFormattedNameWithOid()
  {
    return entry.getFormattedNameWithOid();
  }

  @Override
  public boolean equals(final Object o)
  {
    // Accepts any OidInfo and compares dotted forms, so two constants that share a dotted form are
    // equal even though they are distinct instances.
    return o instanceof OidInfo && getOidString().equals(((OidInfo) o).getOidString());
  }

  @Override
  public int hashCode()
  {
    // Hashing the same dotted string keeps hashCode consistent with equals, so equal identifiers
    // share a hash bucket.
    return getOidString().hashCode();
  }

  @Override
  public String toString()
  {
    // The text form comes entirely from the OidEntry.
    return entry.toString();
  }
}
