/*
 * Holds protocol and cipher suite lists as constants, plus helpers that keep only the entries a
 * socket supports and that translate JSSE cipher suite names into OpenSSL form. Several constants
 * are the same array object as DEFAULT_PROTOCOLS or DEFAULT_CIPHER_SUITES, so an element changed
 * through one is changed through all of them; only TLS13_CIPHER_SUITES is unmodifiable.
 */
package com.ralreza.server.security.protocol;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;

/**
 * The SSL/TLS protocols and cipher suites the server offers, by default, in FIPS mode and on
 * the IBM VM, and the helpers that match them against what a socket supports.
 */
public final class ProtocolDefaults {

    /** Every protocol the server may enable. */
    public static final String[] PROTO_SUPPORTED = {"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3", "SSLv2Hello"};

    /** The protocols enabled by default. */
    public static final String[] DEFAULT_PROTOCOLS = {"TLSv1.3", "TLSv1.2"};

    /** The protocols enabled in a new SSL policy. */
    public static final String[] DEFAULT_ENABLED_PROTOCOLS = DEFAULT_PROTOCOLS;

    /** The protocols of the factory SSL initiation policy. */
    public static final String[] PROTO_FACTORY_CLIENT = DEFAULT_PROTOCOLS;

    /** The protocols of the factory SSL termination policy. */
    public static final String[] PROTO_FACTORY_SERVER = DEFAULT_PROTOCOLS;

    /** The protocols of the policies made for a socket factory. */
    public static final String[] PROTOCOLS = DEFAULT_PROTOCOLS;

    /** The protocols a server may offer in FIPS mode. */
    public static final String[] FIPS_PROTOCOLS = {"TLSv1.3", "TLSv1.2"};

    /** The protocols a client may offer in FIPS mode. */
    public static final String[] FIPS_CLIENT_PROTOCOLS = {"TLSv1.3", "TLSv1.2"};

    /** The protocols offered on the IBM VM, where sockets are not probed. */
    public static final String[] IBM_VM_PROTOCOLS = {"TLSv1.2", "TLSv1.1", "TLSv1"};

    /** The cipher suites of TLS 1.3. */
    public static final Set<String> TLS13_CIPHER_SUITES = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_CHACHA20_POLY1305_SHA256")));

    /** The cipher suites enabled by default. */
    public static final String[] DEFAULT_CIPHER_SUITES = {
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"};

    /** The cipher suites enabled in a new SSL policy. */
    public static final String[] DEFAULT_ENABLED_CIPHER_SUITES = DEFAULT_CIPHER_SUITES;

    /** The cipher suites of the factory SSL termination policy. */
    public static final String[] CIPHER_SUITES_FACTORY_SERVER = DEFAULT_CIPHER_SUITES;

    /** The cipher suites of the policies made for a socket factory. */
    public static final String[] CIPHER_SUITES = DEFAULT_CIPHER_SUITES;

    /** The cipher suites allowed in FIPS mode. */
    public static final String[] FIPS_CIPHER_SUITES = {
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"};

    private ProtocolDefaults() {
    }

    /**
     * Returns the cipher suites the default SSL context supports.
     */
    public static String[] getAvailableCipherSuites() {
        try {
            // getSupportedSSLParameters lists every suite the default context can use, not only
            // the ones it enables by default.
            return SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers need not declare NoSuchAlgorithmException.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Returns the preferred cipher suites that are supported, in the preferred order.
     */
    public static String[] intersectCipherSuites(String[] preferred, String[] supported) {
        return intersect(preferred, supported);
    }

    /**
     * Returns the preferred protocols that are supported, in the preferred order.
     */
    public static String[] intersectProtocols(String[] preferred, String[] supported) {
        return intersect(preferred, supported);
    }

    /**
     * Keeps the order of preferred, dropping duplicates and unsupported names; a null array on
     * either side gives an empty result. For preferred {TLSv1.3, TLSv1.2, TLSv1.2} and supported
     * {TLSv1.2, TLSv1}, the result is {TLSv1.2}.
     */
    private static String[] intersect(String[] preferred, String[] supported) {
        final List<String> supportedList = supported == null ? Collections.<String>emptyList() : Arrays.asList(supported);
        final List<String> result = new ArrayList<String>();
        if (preferred != null) {
            for (String name : preferred) {
                if (supportedList.contains(name) && !result.contains(name)) {
                    result.add(name);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns the OpenSSL name of a JSSE cipher suite name; TLS 1.3 suites keep their name. For
     * example TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 gives ECDHE-RSA-AES128-GCM-SHA256 and
     * TLS_RSA_WITH_AES_256_CBC_SHA gives AES256-SHA.
     */
    public static String toOpenSslName(String jsseName) {
        if (TLS13_CIPHER_SUITES.contains(jsseName)) {
            return jsseName;
        }
        final int with = jsseName.indexOf("_WITH_");
        // Names without _WITH_, such as TLS_EMPTY_RENEGOTIATION_INFO_SCSV, are returned unchanged.
        if (with < 0) {
            return jsseName;
        }
        // The key exchange part loses its TLS_ or SSL_ prefix, so TLS_ECDHE_ECDSA gives
        // ECDHE_ECDSA.
        String keyExchange = jsseName.substring(0, with).replaceFirst("^(TLS|SSL)_", "");
        String cipher = jsseName.substring(with + "_WITH_".length());
        // The order of these replacements matters. 3DES_EDE_CBC must become DES-CBC3 before _CBC_
        // is dropped, so TLS_RSA_WITH_3DES_EDE_CBC_SHA gives DES-CBC3-SHA rather than
        // 3DES-EDE-SHA. AES_128_CBC_SHA first becomes AES128_CBC_SHA and then AES128_SHA.
        cipher = cipher.replaceAll("AES_(\\d+)", "AES$1").replaceAll("3DES_EDE_CBC", "DES-CBC3").replaceAll("_CBC_", "_");
        // ChaCha20 suites drop their trailing hash, so TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256
        // gives ECDHE-RSA-CHACHA20-POLY1305.
        cipher = cipher.replaceAll("_POLY1305_SHA256$", "_POLY1305");
        final StringBuilder name = new StringBuilder();
        // A plain RSA key exchange is left out of the name entirely. Every other key exchange
        // becomes a dash-joined prefix, for example DHE-RSA- for TLS_DHE_RSA.
        if (!"RSA".equals(keyExchange)) {
            name.append(keyExchange.replace('_', '-')).append('-');
        }
        // The remaining underscores become dashes, so AES256_GCM_SHA384 reads AES256-GCM-SHA384.
        name.append(cipher.replace('_', '-'));
        return name.toString();
    }
}
