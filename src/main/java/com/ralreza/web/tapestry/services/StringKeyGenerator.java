/*
 * Makes random URL-safe keys for a sign-in flow: generateKey draws 32 bytes from one SecureRandom
 * and encodes them in unpadded base64url. The code verifier is simply such a key.
 * generateCodeChallenge hashes a verifier with SHA-256 and encodes the digest the same way, so the
 * caller must keep the verifier it sent the challenge for.
 */
package com.ralreza.web.tapestry.services;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Makes the random keys of a sign-in flow: the state key, and the PKCE code verifier with its
 * S256 code challenge (RFC 7636), all in unpadded base64url.
 */
public class StringKeyGenerator {

    /**
     * Thirty-two random bytes encode to 43 unpadded base64url characters: 256 bits in 6-bit
     * characters need 42.67 characters, rounded up.
     */
    private static final int KEY_BYTES = 32;

    /**
     * One SecureRandom per generator instance is reused for every key it makes.
     */
    private final SecureRandom _random = new SecureRandom();

    /**
     * The URL-safe alphabet without '=' padding lets keys go into URLs and query parameters
     * without escaping.
     */
    private final Base64.Encoder _encoder = Base64.getUrlEncoder().withoutPadding();

    /**
     * @return A new random key.
     */
    public String generateKey() {
        byte[] bytes = new byte[KEY_BYTES];
        _random.nextBytes(bytes);
        return _encoder.encodeToString(bytes);
    }

    /**
     * @return A new code verifier: 43 characters of the unreserved set.
     */
    public String generateCodeVerifier() {
        return generateKey();
    }

    /**
     * @return The S256 challenge of the verifier: base64url(SHA-256(ASCII(verifier))).
     */
    public String generateCodeChallenge(String codeVerifier) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Base64url output is ASCII only, so encoding the verifier as US-ASCII keeps every
            // character. The 32-byte digest also encodes to 43 characters.
            return _encoder.encodeToString(digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
