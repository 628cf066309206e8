/*
 * Parses an HTTP authentication header into digest fields and recomputes the MD5 digest response,
 * so a caller can compare it with the response the client sent. parse walks the header tokens and
 * flags Basic or Digest. It stores named parameters only after the Digest scheme word; qop and
 * domain are split further. computeDigest reads realm, nonce, method and the qop flag set by
 * parse, so parse (directly or through the two-argument constructor) must run before
 * computeResponse. isValidDigest combines the scheme, algorithm and qop checks into one answer.
 */
package com.ralreza.server.listener.http;

import com.ralreza.util.DeepObjects;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mortbay.util.QuotedStringTokenizer;
import org.mortbay.util.StringUtil;
import org.mortbay.util.TypeUtil;

/**
 * Credentials parsed from a Digest or Basic authentication header.
 */
public class DigestCredentials implements Cloneable {

    /**
     * Radix given to TypeUtil.toString so each hash is written as hex text, which is the form fed
     * into the next hashing stage.
     */
    private static final int HEX_RADIX = 16;
    /**
     * Shared immutable default, so getDomains never returns null even when no domain parameter was
     * parsed.
     */
    private static final List<String> EMPTY_DOMAINS = Collections.unmodifiableList(new ArrayList<String>());

    /**
     * Request method hashed into the second stage of computeDigest; it has no setter, so it must
     * come through a constructor before any digest is computed.
     */
    private String method;
    private String username;
    private String realm;
    private String nonce;
    private String uri;
    private String response;
    private String algorithm;
    private String cnonce;
    private String opaque;
    private String qop;
    /**
     * Set by parseQop when the comma-separated qop list holds the exact token auth; it decides
     * whether nc and cnonce enter the digest.
     */
    private boolean qopAuth;
    private boolean qopAuthInt;
    private String nc;
    private List<String> domains = EMPTY_DOMAINS;

    private boolean basicAuth;
    /**
     * Set the first time the Digest scheme word is seen; a later Digest word in this or another
     * parsed header no longer turns parameter capture on.
     */
    private boolean digest;
    private boolean stale;

    /**
     * Constructor. 
     */
    public DigestCredentials() {

    }

    /**
     * Constructor. 
     * @param method the request method used in the digest computation
     */
    public DigestCredentials(final String method) {
        this.method = method;
    }

    /**
     * Constructor. 
     * @param method the request method used in the digest computation
     * @param header the authentication header to parse
     */
    public DigestCredentials(final String method, final String header) {
        this.method = method;
        parse(header);
    }

    /**
     * Parses the given authentication header into this instance.
     * @param header the authentication header, ignored when null
     */
    public void parse(final String header) {
        if (header == null) {
            return;
        }

        // becomes 1 once the Digest scheme token has been seen; parameters are only taken then
        int state = 0;
        // Delimiters come back as tokens so the switch can tell separators from words, and quotes
        // are stripped from values, so realm="a b" yields the single value a b.
        QuotedStringTokenizer tokenizer = new QuotedStringTokenizer(header, "=, ", true, false);
        String name = null;
        String value = null;

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // Only single-character tokens can be delimiters; any longer token maps to 0 and falls
            // into the default branch as a value.
            char ch = (token.length() == 1) ? token.charAt(0) : 0;

            switch (ch) {
                case ' ':
                    // A space after a bare word with no preceding = marks that word as the scheme
                    // name; for Digest username="a" the tokens Digest, space, username, =, a set
                    // state to 1 and then username to a.
                    if ((name == null) && (value != null)) {
                        // Any other scheme word stops capture, so parameters after Basic or an
                        // unknown scheme are ignored.
                        state = 0;

                        if ("Digest".equalsIgnoreCase(value)) {
                            if (!digest) {
                                state = 1;
                                digest = true;
                            }
                        } else if ("Basic".equalsIgnoreCase(value)) {
                            basicAuth = true;
                        }
                    }

                    name = null;
                    value = null;
                    break;

                case '=':
                    // The word just read becomes the parameter name, and the next value token is
                    // assigned to it.
                    name = value;
                    value = null;
                    break;

                case ',':
                    // A comma ends the current parameter, so a value with no name before it is
                    // only remembered, never stored.
                    name = null;
                    value = null;
                    break;

                default:
                    value = token;

                    // Bare words, and name=value pairs seen before a Digest scheme word, are kept
                    // only as the pending value.
                    if ((name == null) || (state == 0)) {
                        break;
                    }

                    // Names match case-insensitively; unknown names are ignored, and a repeated
                    // name overwrites the earlier value.
                    if ("username".equalsIgnoreCase(name))         {
                        username = value;
                    } else if ("realm".equalsIgnoreCase(name))     {
                        realm = value;
                    } else if ("nonce".equalsIgnoreCase(name))     {
                        nonce = value;
                    } else if ("uri".equalsIgnoreCase(name))       {
                        uri = value;
                    } else if ("response".equalsIgnoreCase(name))  {
                        response = value;
                    } else if ("algorithm".equalsIgnoreCase(name)) {
                        algorithm = value;
                    } else if ("cnonce".equalsIgnoreCase(name))    {
                        cnonce = value;
                    } else if ("opaque".equalsIgnoreCase(name))    {
                        opaque = value;
                    } else if ("qop".equalsIgnoreCase(name))       {
                        parseQop(value);
                    } else if ("nc".equalsIgnoreCase(name))        {
                        nc = value;
                    } else if ("domain".equalsIgnoreCase(name))    {
                        parseDomains(value);
                    } else if ("stale".equalsIgnoreCase(name)) {
                        // Boolean.parseBoolean gives true only for the text true in any case; any
                        // other value clears the flag.
                        stale = Boolean.parseBoolean(value);
                    }
                    break;
            }
        }
    }

    /**
     * Keeps the raw qop text and sets flags from its comma-separated entries, matched exactly and
     * case-sensitively: auth, auth-int sets both flags, while AUTH sets neither.
     */
    private void parseQop(final String value) {
        qop = value;

        for (String q : value.split("\\s*,\\s*")) {
            if ("auth".equals(q)) {
                qopAuth = true;
            } else if ("auth-int".equals(q)) {
                qopAuthInt = true;
            }
        }
    }

    /**
     * Splits on whitespace and drops empty pieces, which a leading space produces; " /a  /b" gives
     * [/a, /b], published as an unmodifiable list.
     */
    private void parseDomains(final String value) {
        List<String> tmpDomains = new ArrayList<String>();

        for (String domain : value.split("\\s+")) {
            if (!"".equals(domain)) {
                tmpDomains.add(domain);
            }
        }

        domains = Collections.unmodifiableList(tmpDomains);

    }

    /**
     * Computes a digest response for the specified password.
     * @param password the password
     * @return String
     */
    public String computeResponse(final String password) {
        // Uses the username, uri, nc and cnonce captured by parse, so the result matches the
        // client's response only when the password is right.
        return computeDigest(username, password, uri, nc, cnonce);
    }

    /**
     * Computes a digest response for the specified user name, password, and digest related request arguments and
     * credentials.
     * @return String
     */
    public String computeDigest(final String username, final String password, final String uri, final String nc, final String cnonce) {
        // HA1 = MD5(username:realm:password) and HA2 = MD5(method:uri) are built in turn on one
        // MessageDigest, which digest() resets; realm, nonce and method come from this instance
        // and must be non-null.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(username.getBytes(StringUtil.__ISO_8859_1));
            md.update((byte) ':');
            md.update(realm.getBytes(StringUtil.__ISO_8859_1));
            md.update((byte) ':');
            md.update(password.getBytes(StringUtil.__ISO_8859_1));

            byte[] ha1 = md.digest();

            md.update(method.getBytes(StringUtil.__ISO_8859_1));
            md.update((byte) ':');
            md.update(uri.getBytes(StringUtil.__ISO_8859_1));

            byte[] ha2 = md.digest();

            // The final hash covers hex(HA1):nonce, then :nc:cnonce:auth when qop allowed auth,
            // then :hex(HA2); every string is encoded as ISO-8859-1.
            md.update(TypeUtil.toString(ha1, HEX_RADIX).getBytes(StringUtil.__ISO_8859_1));
            md.update((byte) ':');
            md.update(nonce.getBytes(StringUtil.__ISO_8859_1));

            // nc and cnonce must be non-null on this path; the qop value hashed is always the
            // literal auth.
            if (isQopAuth()) {
                md.update((byte) ':');
                md.update(nc.getBytes(StringUtil.__ISO_8859_1));
                md.update((byte) ':');
                md.update(cnonce.getBytes(StringUtil.__ISO_8859_1));
                md.update((byte) ':');
                md.update("auth".getBytes(StringUtil.__ISO_8859_1));
            }

            md.update((byte) ':');
            md.update(TypeUtil.toString(ha2, HEX_RADIX).getBytes(StringUtil.__ISO_8859_1));

            return TypeUtil.toString(md.digest(), HEX_RADIX);
        } catch (InternalError ie) {
            return "";
        } catch (NoSuchAlgorithmException e) {
            // Checked exceptions are rethrown unchecked, so callers see no checked exceptions from
            // this method.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the user name from the parsed header
     */
    public final String getUsername() {
        return username;
    }

    /**
     * @return the Realm from the parsed header
     */
    public final String getRealm() {
        return realm;
    }

    /**
     * @return the nonce from the parsed header
     */
    public final String getNonce() {
        return nonce;
    }

    /**
     * @return the Uri from the parsed header
     */
    public final String getUri() {
        return uri;
    }

    /**
     * @return the response from the parsed header
     */
    public final String getResponse() {
        return response;
    }

    /**
     * @return the opaque from the parsed header
     */
    public final String getOpaque() {
        return opaque;
    }

    /**
     * @return the qop from the parsed header
     */
    public final String getQop() {
        return qop;
    }

    /**
     * @return true if qop includes "auth"
     */
    public final boolean isQopAuth() {
        return qopAuth;
    }

    /**
     * @return true if qop includes "auth-int"
     */
    public final boolean isQopAuthInt() {
        return qopAuthInt;
    }

    /**
     * @return the domains from the parsed header
     */
    public final List<String> getDomains() {
        return domains;
    }

    /**
     * Sets the basicAuth flag.
     * @param basicAuth the new flag value
     */
    public final void setBasicAuth(final boolean basicAuth) {
        this.basicAuth = basicAuth;
    }

    /**
     * @return true or false depending on basicAuth flag
     */
    public final boolean isBasicAuth() {
        return basicAuth;
    }

    /**
     * @return true if this instance represents an MD5 digest scheme with acceptable quality of protection.
     */
    public final boolean isValidDigest() {
        // True only when the Digest scheme was seen, the algorithm is absent or MD5, and qop is
        // absent or includes auth.
        return digest && isMd5Algorithm() && isAuthAcceptable();
    }

    /**
     * @return true if algorithm is MD5
     */
    public boolean isMd5Algorithm() {
        // A missing algorithm counts as MD5; the match is case-sensitive after trimming, so md5
        // fails.
        return algorithm == null || algorithm.trim().equals("MD5");
    }

    /**
     * @return true if qop is not set or includes {@code auth}
     */
    public boolean isAuthAcceptable() {
        // A qop of auth-int alone fails this check.
        return qopAuth || qop == null;
    }

    /**
     * @return true if qop not set
     */
    public boolean hasNoQop() {
        return qop == null;
    }

    /**
     * @return true if nonce was stale
     */
    public final boolean isStale() {
        return stale;
    }

    @Override
    public String toString() {
        // Only the user name and response appear, joined by a comma.
        return username + "," + response;
    }

    @Override
    public DigestCredentials clone() {
        try {
            // The shallow copy shares the strings, while domains gets a new list so the clone
            // holds its own.
            DigestCredentials credentials = (DigestCredentials) super.clone();

            if (domains != null) {
                credentials.domains = new ArrayList<String>(domains);
            }

            return credentials;
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    @Override
    public boolean equals(final Object o) {
        boolean equal = false;

        if (o instanceof DigestCredentials) {
            DigestCredentials that = (DigestCredentials) o;
            // Compares every parsed field and flag except method and qopAuthInt.
            equal =
                    DeepObjects.deepEquals(username, that.username) &&
                            DeepObjects.deepEquals(realm, that.realm) &&
                            DeepObjects.deepEquals(nonce, that.nonce) &&
                            DeepObjects.deepEquals(uri, that.uri) &&
                            DeepObjects.deepEquals(response, that.response) &&
                            DeepObjects.deepEquals(algorithm, that.algorithm) &&
                            DeepObjects.deepEquals(cnonce, that.cnonce) &&
                            DeepObjects.deepEquals(opaque, that.opaque) &&
                            DeepObjects.deepEquals(qop, that.qop) &&
                            DeepObjects.areEqual(qopAuth, that.qopAuth) &&
                            DeepObjects.deepEquals(nc, that.nc) &&
                            DeepObjects.deepEquals(domains, that.domains) &&
                            DeepObjects.areEqual(basicAuth, that.basicAuth) &&
                            DeepObjects.areEqual(digest, that.digest) &&
                            DeepObjects.areEqual(stale, that.stale);
        }

        return equal;
    }

    @Override
    public int hashCode() {

        // Hashes the same fields that equals compares, so equal instances get equal hashes.
        return DeepObjects.hash(username, realm, nonce, uri, response, algorithm, cnonce, opaque,
                qop, qopAuth, nc, domains, basicAuth, digest, stale);
    }
}
