/*
 * Gives one object identifier in each form the libraries in use take (Bouncy Castle, the JDK's
 * sun.security class, JGSS and SNMP4J), together with its dotted string and names, so callers need
 * not convert between them.
 */
package com.ralreza.util.oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import sun.security.util.ObjectIdentifier;

/**
 * An object identifier with its names, and its form in each library the server hands OIDs to.
 */
public interface OidInfo
{
  ASN1ObjectIdentifier getBcASN1ObjectIdentifier();

  ObjectIdentifier getSunObjectIdentifier();

  org.ietf.jgss.Oid getJgssOid();

  org.snmp4j.smi.OID getSnmp4jOID();

  /**
   * @return The dotted form, e.g. "2.5.29.15".
   */
  String getOidString();

  /**
   * @return The short (ASN.1 style) name, e.g. "keyUsage".
   */
  String getShortName();

  /**
   * @return The name for display, e.g. "Key Usage".
   */
  String getFormattedName();

  String getOidWithShortName();

  String getShortNameWithOid();

  String getOidWithFormattedName();

  String getFormattedNameWithOid();
}
