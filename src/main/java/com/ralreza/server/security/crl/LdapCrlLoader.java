/*
 * Splits an LDAP URL into server, entry DN and attribute. It then opens a JNDI directory context
 * on that server, reads that one attribute of the entry and returns its first value as bytes. A
 * new context is opened for each call and closed before the call returns.
 */
package com.ralreza.server.security.crl;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Reads a CRL from an LDAP URL, such as
 * {@code ldap://host:389/cn=CA,o=Example?certificateRevocationList;binary}.
 */
public final class LdapCrlLoader {

    /** The attribute read when the URL names none. */
    private static final String DEFAULT_ATTRIBUTE = "certificateRevocationList;binary";

    private LdapCrlLoader() {
    }

    /**
     * @param url the LDAP URL of the entry, optionally followed by "?" and the attribute
     * @return the DER bytes of the CRL
     * @throws NamingException if the directory cannot be read or the entry has no CRL
     * @throws URISyntaxException if the URL is not valid
     */
    public static byte[] loadCrlBytes(final String url) throws NamingException, URISyntaxException {
        final URI uri = new URI(url);
        // A path shorter than two characters, such as "/" or none at all, gives the empty DN.
        // Otherwise the leading slash is dropped and the rest percent-decoded, so
        // "/cn=CA,o=Example" gives "cn=CA,o=Example".
        final String dn = uri.getRawPath() == null || uri.getRawPath().length() < 2
                ? "" : URLDecoder.decode(uri.getRawPath().substring(1), StandardCharsets.UTF_8);
        String attributeName = DEFAULT_ATTRIBUTE;
        final String query = uri.getRawQuery();
        if (query != null && !query.isEmpty()) {
            // The LDAP URL query holds "?"-separated fields, and only the first, the attribute
            // list, is used. The -1 limit keeps empty fields, and an empty first field keeps the
            // default attribute.
            final String first = query.split("\\?", -1)[0];
            if (!first.isEmpty()) {
                attributeName = URLDecoder.decode(first, StandardCharsets.UTF_8);
            }
        }
        // Without an explicit port, ldaps uses 636 and every other scheme 389.
        final int port = uri.getPort() == -1 ? ("ldaps".equalsIgnoreCase(uri.getScheme()) ? 636 : 389) : uri.getPort();
        final Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, uri.getScheme() + "://" + uri.getHost() + ":" + port);
        // Asks JNDI to return this attribute as a byte array instead of a string, which the cast
        // on return relies on.
        env.put("java.naming.ldap.attributes.binary", attributeName);
        final DirContext context = new InitialDirContext(env);
        try {
            final Attributes attributes = context.getAttributes(dn, new String[] {attributeName});
            Attribute attribute = attributes.get(attributeName);
            // The server may report the attribute without its ";binary" option, so the plain name
            // is tried as well.
            if (attribute == null && attributeName.endsWith(";binary")) {
                attribute = attributes.get(attributeName.substring(0, attributeName.length() - ";binary".length()));
            }
            if (attribute == null || attribute.size() == 0) {
                throw new NamingException("No " + attributeName + " at " + url);
            }
            // Only the first value is returned.
            return (byte[]) attribute.get();
        } finally {
            context.close();
        }
    }
}
