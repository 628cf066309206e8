/*
 * Holds one dotted OID string parsed into the forms used by Bouncy Castle, the JDK's
 * sun.security.util, JGSS and SNMP4J, together with display names derived from a raw name. The
 * constructor parses the string once into each form and keeps them for the getters. getShortName
 * and getFormattedName both break the name into words with splitWords, then either camel-case them
 * or title-case them while keeping the known acronyms in SHORT_NAMES, unless an override was
 * supplied. Equality and hashing depend only on the OID string.
 */
package com.ralreza.util.oid;

import com.ralreza.util.CaseInsensitiveMap;
import com.ralreza.util.DeepObjects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.ietf.jgss.GSSException;

import sun.security.util.ObjectIdentifier;

/**
 * An OID entry, holding the OID in the forms used by several libraries, along with its names.
 */
class OidEntry implements OidInfo
{
  private static final String ID_PREFIX = "id_";

  /**
   * Known acronyms and short names.
   */
  private static final CaseInsensitiveMap<String> SHORT_NAMES;
  /**
   * Each acronym maps to itself in a case-insensitive map, so looking up "sha256" or "Sha256"
   * returns the spelling "SHA256". Repeated entries such as "EDE" and "QC" just overwrite the same
   * key.
   */
  static
  {
    final String[] shortNames =
     {
      "AA", "AC", "AD", "AES", "AES128", "AES192", "AES256", "ANSI",
      "BC", "BSI",
      "CA", "CAPWAP", "CAST5", "CBC", "CCM" , "CFB", "CMSRC2wrap", "CP", "CPS", "CRC",
      "CRC32", "CRL", "CSCA", "CT", "CTI", "CZAG",
      "DC", "DE", "DES", "DH", "DMD", "DNB", "DSA", "DUNS", "DVCS",
      "EA", "EAC", "EAP", "EC", "ECB", "ECC", "ECDH", "ECDSA", "ECMQV", "EDE", "EDE",
      "EDE3", "ETS", "ETSI",
      "GCM", "GN", "GNU", "GOST",
      "HMAC", "HP", "HTTP",
      "ICAO", "IDEA", "IKE", "IP", "IPSEC", "ISAKMP", "ISISMTT", "IT",
      "KDF", "KEK", "KP", "KRB5",
      "LDS",
      "MD2", "MD4", "MD5", "MGF1", "MIB", "MIME", "MQV1", "MQV2", "MRTD",
      "NIST",
      "OAEP", "OCSP", "OFB",
      "PBE", "PBKDF2", "PE", "PG", "PK", "PKA", "PKCS",
      "PKCS1", "PKCS10", "PKCS12", "PKCS5", "PKCS8", "PKCS9", "PKIP", "PKIX", "PP", "PPP", "PSS", "PWRI",
      "QC", "QC", "QCS", "QT",
      "RC2", "RC4", "RSA", "RSAES", "RSASSA",
      "SBGP", "SCVP", "SEED", "SHA", "SHA1", "SHA1KDF", "SHA2",
      "SHA224", "SHA256", "SHA384", "SHA512",  "SIGI", "SMIME", "SNEGO", "SNMP", "SRSA", "SSCD", "SSL",
      "TA", "TLS", "TP",
      "UID", "URI", "URL", "UTF", "UTF8",
      "WTP",
      "XCH",
    };
    CaseInsensitiveMap<String> names = new CaseInsensitiveMap<String>();
    for (String name : shortNames)
    {
      names.put(name, name);
    }
    SHORT_NAMES = names;
  }

  /**
   * The name of the OID entry.
   */
  private final String name;
  /**
   * The OID string.
   */
  private final String oidString;

  /**
   * A null override means the name is derived from name by toCamelCase or toFormattedName.
   */
  private final String shortNameOverride;
  private final String formattedNameOverride;
  private final ASN1ObjectIdentifier bcOid;
  private final ObjectIdentifier sunOid;
  private final org.ietf.jgss.Oid jgssOid;
  private final org.snmp4j.smi.OID snmpOid;

  OidEntry(final String oidString, final String name, final String shortNameOverride, final String formattedNameOverride)
  {
    // Each library parses the string on its own. The checked exceptions from the JDK and JGSS
    // parsers are rethrown as IllegalArgumentException, so callers only see unchecked failures.
    this.bcOid = new ASN1ObjectIdentifier(oidString);
    try
    {
      this.sunOid = ObjectIdentifier.of(oidString);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException(e);
    }
    try
    {
      this.jgssOid = new org.ietf.jgss.Oid(oidString);
    }
    catch (GSSException e)
    {
      throw new IllegalArgumentException(e);
    }
    this.snmpOid = new org.snmp4j.smi.OID(oidString);

    this.oidString = oidString;
    this.name = name;
    this.shortNameOverride = shortNameOverride;
    this.formattedNameOverride = formattedNameOverride;
  }

  public final String getName()
  {
    return this.name;
  }

  @Override
  public final ASN1ObjectIdentifier getBcASN1ObjectIdentifier()
  {
    return this.bcOid;
  }

  @Override
  public final ObjectIdentifier getSunObjectIdentifier()
  {
    return this.sunOid;
  }

  @Override
  public final org.ietf.jgss.Oid getJgssOid()
  {
    return this.jgssOid;
  }

  @Override
  public final org.snmp4j.smi.OID getSnmp4jOID()
  {
    return this.snmpOid;
  }

  @Override
  public final String getOidString()
  {
    return this.oidString;
  }

  @Override
  public final String getShortName()
  {
    // For example, name "id_ad_caIssuers" splits into ad, ca, Issuers and yields "adCaIssuers".
    return (shortNameOverride == null ? toCamelCase(getName()) : shortNameOverride);
  }

  @Override
  public final String getFormattedName()
  {
    return (formattedNameOverride == null ? toFormattedName(getName()) : formattedNameOverride);
  }


  @Override
  public final String getOidWithShortName()
  {
    return getOidString() + " (" + getShortName() + ")";
  }

  @Override
  public final String getShortNameWithOid()
  {
    return getShortName() + " (" + getOidString() + ")";
  }

  @Override
  public final String getOidWithFormattedName()
  {
    return getOidString() + " (" + getFormattedName() + ")";
  }

  @Override
  public final String getFormattedNameWithOid()
  {
    return getFormattedName() + " (" + getOidString() + ")";
  }

  /**
   * The first word is all lowercase. Each later word gets an uppercase first letter and a
   * lowercase rest. Words are never empty because splitWords drops them, so charAt(0) is safe. A
   * name with no letters or digits yields "".
   */
  private static final String toCamelCase(final String in)
  {
    StringBuilder out = new StringBuilder(in.length());
    boolean first = true;
    for (String word : splitWords(in))
    {
      if (first)
      {
        out.append(word.toLowerCase());
      }
      else
      {
        final StringBuilder wordOut = new StringBuilder(word.length());
        wordOut.append(Character.toUpperCase(word.charAt(0)));
        wordOut.append(word.substring(1).toLowerCase());
        out.append(wordOut);
      }
      first = false;
    }
    return out.toString();
  }

  /**
   * Words found in SHORT_NAMES keep the acronym's spelling, and the rest are title-cased. The
   * words are joined by single spaces and the trailing space is trimmed, so "id_ad_caIssuers"
   * becomes "AD CA Issuers".
   */
  private static final String toFormattedName(final String in)
  {
    StringBuilder out = new StringBuilder(in.length());
    for (String word : splitWords(in))
    {
      final StringBuilder wordOut = new StringBuilder(word.length());
      String shortName = SHORT_NAMES.get(word);
      if (shortName == null)
      {
        wordOut.append(Character.toUpperCase(word.charAt(0)));
        wordOut.append(word.substring(1).toLowerCase());
      }
      else
      {
        wordOut.append(shortName);
      }
      out.append(wordOut);
      out.append(" ");
    }
    return out.toString().trim();
  }

  public static final void main(String[] args)
  {
    for (String in : new String[] {"foobar", "fooBar", "foo1bar", "foo1Bar", "foo_bar", "foo_1_bar"})
    {
      System.out.println(in + ": " + splitWords(in));
    }
  }

  private static final List<String> splitWords(final String in)
  {
    String name = in;
    if (name.startsWith(ID_PREFIX))
    {
      name = name.substring(ID_PREFIX.length());
    }
    // The split happens at runs of non-alphanumerics, and at a zero-width point before an
    // uppercase letter that does not follow another uppercase letter. A run of capitals therefore
    // stays attached to the word after it: "sha256WithRSAEncryption" gives sha256, With,
    // RSAEncryption.
    List<String> out = new ArrayList<String>(Arrays.asList(name.split("([^a-zA-Z0-9]+|(?<![A-Z])(?=[A-Z]))")));
    // A leading separator such as in "_foo" produces an empty first piece, which is removed here.
    out.removeAll(Arrays.asList(""));
    return out;
  }

  @Override
  public final String toString()
  {
    return getOidWithShortName();
  }

  @Override
  public final int hashCode()
  {
    // This is consistent with equals, which also compares only the OID string.
    return getOidString().hashCode();
  }

  @Override
  public final boolean equals(final Object o)
  {
    if (o == null)
    {
      return false;
    }
    if (o instanceof OidEntry)
    {
      OidEntry other = (OidEntry)o;
      // Name and overrides are ignored here, so two entries with the same OID but different names
      // are equal.
      return DeepObjects.deepEquals(getOidString(), other.getOidString());
    }
    return false;
  }
}
