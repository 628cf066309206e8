/*
 * Defines the set of URIs that one DigestCredentials applies to on a given scheme, host and port,
 * so a caller can tell whether a request URI falls under it. The constructor builds the URI list
 * once from the credentials' domains, and covers() tests a request against that list. Access to
 * the credentials is synchronized so they can be swapped while lookups run.
 */
package com.ralreza.server.listener.http;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class ProtectionSpace {

    protected static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

    /**
     * Normalized, without duplicates and never empty once the constructor finishes.
     */
    private final List<URI> uris = new ArrayList<URI>();
    // the base URI refers to the server root;
    // request URIs are resolved against it before matching
    private URI baseUri;
    private DigestCredentials authPolicy = null;

    /**
     * Domains starting with "/" are resolved against the server root. Any other domain must be an
     * absolute URI, or it is skipped with a warning, and unparsable domains are skipped too. A bad
     * scheme, host or port fails the whole construction with a RuntimeException.
     */
    public ProtectionSpace(String scheme, String host, int port, DigestCredentials policy) {

        URI paranoidUri, serverRootUri;
        try {
            serverRootUri = new URI(scheme, null, host, port, null, null, null);
            paranoidUri = new URI(scheme, null, host, port, "/", null, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Bad scheme, host, or port in remote policy", e);
        }

        baseUri = paranoidUri;
		authPolicy = policy;

		for (String domainString : policy.getDomains()) {
            try {

                URI uri;

                if (domainString.startsWith("/")) {
                    uri = serverRootUri.resolve(new URI(domainString));

                } else {
                    uri = new URI(domainString);

                    if (!uri.isAbsolute()) {
                        log.warning("PROT_SPACE_NOT_ABSOLUTE", domainString);
                        continue;
                    }
                }

                uri = uri.normalize();

                if (uris.contains(uri)) {
                	// don't add duplicate URIs
                    continue;
                }

                uris.add(uri);



            } catch (URISyntaxException e) {
                // skip bad domains and keep the rest of the protection space
                log.warning("PROT_SPACE_BAD_DOMAIN", domainString);

            }
        }

		// fall back to the server root when no domain could be used
		if (uris.isEmpty()) {
			uris.add(serverRootUri);
		}
    }

    /**
     * The request is resolved against the root first, so a bare path such as "/a/b" is tested as a
     * full URI on this server. relativize gives back the absolute reference unchanged when the
     * protection URI is not a prefix of it. For example, with a protection URI ending in "/a/", a
     * request to "/a/b" relativizes to "b", which is relative, so it is covered.
     */
    public synchronized boolean covers(URI uri) {
        URI reference = baseUri.resolve(uri);
        for (URI u : uris) {
        	URI relative = u.relativize(reference);
        	if (!relative.isAbsolute()) {
        		return true;
        	}
        }
    	return false;
    }

    public synchronized DigestCredentials getAuthPolicy() {
        return authPolicy;
    }

    public synchronized void setAuthPolicy(DigestCredentials policy) {
        authPolicy = policy;
    }

    @Override
    public String toString() {
        return "ProtectionSpace " + uris;
    }

    public String listUris()
    {
    	return uris.toString();
    }

    /**
     * Parse errors are returned as the message in square brackets instead of being thrown.
     */
    public String resolveUri(String path) {

        URI requestUri;
        try {
            requestUri = new URI(path);

        } catch (URISyntaxException e) {
            return '[' + e.getMessage() + ']';
        }

        return baseUri.resolve(requestUri).toString();
    }
}
