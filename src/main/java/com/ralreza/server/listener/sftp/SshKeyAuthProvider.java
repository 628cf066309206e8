/*
 * Decides SSH public-key logins by looking up the offered key's fingerprint in a map. That map is
 * built once, in the constructor, from a named set of authorized keys. Each decision is cached per
 * session id together with the fingerprint it was made for, so a repeated check of the same key in
 * a session skips the lookup and the logging. A successful match records the user and key
 * attributes on the session's process state. The key listing, adding and removing methods of the
 * provider interface throw RuntimeException.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.auth.ExternalUser;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.ssh.AuthorizedSshKeys;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.sshd.Connection;
import com.maverick.sshd.PublicKeyAuthenticationProvider;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshPublicKeyFile;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Public key authentication provider.
 */
public class SshKeyAuthProvider implements PublicKeyAuthenticationProvider {

    /**
     * The cache is emptied just before an insert once it holds more than 100 entries. At 100
     * entries the next insert makes 101; the one after that clears the map and leaves 1.
     */
    private static final int MAX_CACHE_SIZE = 100;

    /**
     * Stays null when the authorized key set reference resolves to nothing, which makes every key
     * unauthorized.
     */
    private Map<String, SshKey> keysByFingerprint;
    /**
     * Shared across all connections, so each read and write is synchronized on the map itself.
     */
    private final Map<String, CachedKeyAuth> sessionCache = new HashMap<>();
    private final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    public SshKeyAuthProvider(final String authorizedSshKeysRef) {
         final SshKeyManager sshKeyManager = SshKeyManager.getInstance();
         final AuthorizedSshKeys authSshKeys = sshKeyManager.getAuthorizedSshKeys(authorizedSshKeysRef);

         if (authSshKeys != null) {
             final List<String> authorizedKeys = authSshKeys.getAuthorizedKeys();
             this.keysByFingerprint = new HashMap<>(authorizedKeys.size());

             // A key whose public key or fingerprint cannot be read is logged and left out, so it
             // can never authorize. If two keys share a fingerprint, the later one in the list
             // replaces the earlier.
             for (final String name : authorizedKeys) {
                 final SshKey key = sshKeyManager.getSshKey(name);

                 try {
                     final String fp = key.getPublicKey().getFingerprint();
                     this.keysByFingerprint.put(fp, key);
                 } catch (final InvalidPassphraseException e) {
                     logger.warning("SSH_AUTH_INVALID_PASSWORD", name);
                 } catch (final IOException e) {
                     logger.warning("SSH_AUTH_FAILED_TO_OBTAIN_PUBLIC_KEY", name);
                 } catch (final SshException e) {
                     logger.warning("SSH_AUTH_CANT_OBTAIN_FINGERPRINT", name);
                 }
             }
         }
    }

    @Override
    public boolean isAuthorizedKey(final SshPublicKey key, final Connection con) {
        final String sessionKey = con.getSessionId();

        CachedKeyAuth result = null;
        // Only the lookup is locked; the fingerprint comparison and any fresh check run outside
        // the lock.
        synchronized (sessionCache) {
            if (sessionCache.containsKey(sessionKey)) {
                result = sessionCache.get(sessionKey);
            }
        }

        if (result != null) {
            try {
                String fingerprint = key.getFingerprint();

                // A cached result is reused only for the same fingerprint. A different key in the
                // same session, or one whose fingerprint cannot be read, falls through to a fresh
                // check.
                if (result.getFingerprint().equals(fingerprint)) {
                    // cached fingerprint is valid, just return result:
                    return result.isAuthorized();
                }
            } catch (SshException e) {
                // unable to get the fingerprint for key, just treat as a new auth attempt
            }
        }

        boolean isAuthorized = false;
        result = new CachedKeyAuth();
        final SocketAddress remoteAddress = con.getRemoteSocketAddress();

        try {
            ProcessStateCache.updateDocumentId(sessionKey);
            final String username = con.getUsername();

            if (logger.isFineEnabled()) {
                logger.fine("SSH_AUTH_PUBLIC_KEY_LOGIN_FOR", new Object[] {remoteAddress, username});
            }

            final String fingerprint = key.getFingerprint();
            result.setFingerprint(fingerprint);
            // For example, a fingerprint that is absent from the map gives k as null, so the
            // attempt is refused and logged with the fingerprint rather than a key name.
            final SshKey k = keysByFingerprint != null ? keysByFingerprint.get(fingerprint) : null;
            isAuthorized = k != null;

            if (isAuthorized) {
                // record the key attributes on the process state of this session
                recordKeyState(key, sessionKey, remoteAddress, username);
            }

            if (logger.isFineEnabled()) {
                if (isAuthorized) {
                    logger.fine("SSH_AUTH_PUBLIC_KEY_SUCCEEDED",
                            new Object[] {username, k.getReferenceName(), remoteAddress});
                } else {
                    logger.fine("SSH_AUTH_PUBLIC_KEY_NOT_FOUND",
                            new Object[] {username, fingerprint, remoteAddress});
                }
            }
        } catch (final SshException e) {
            // If the fingerprint cannot be read, isAuthorized stays false, so the attempt is
            // denied and that denial is still cached below.
            logger.warning("SSH_AUTH_FAILED_TO_GET_FINGERPRINT", remoteAddress, e);
        }

        // Successful and failed attempts are both cached under the session id, replacing any
        // earlier entry for it.
        result.setAuthorized(isAuthorized);
        synchronized (sessionCache) {
            if (sessionCache.size() > MAX_CACHE_SIZE) {
                sessionCache.clear();
            }

            sessionCache.put(sessionKey, result);
        }

        return isAuthorized;
    }

    /**
     * Stores the user as an ExternalUser, plus the fingerprint, algorithm and bit length as
     * attributes. If reading these throws, any attributes set before the failure remain.
     */
    private void recordKeyState(final SshPublicKey key,
                                final String sessionKey,
                                final SocketAddress remoteAddress,
                                final String username) {

        // save key attributes in the process state of the session
        final ProcessState ps = SftpPasswordAuthenticator.createProcessState(remoteAddress, sessionKey);
        ps.setAccessUser(new ExternalUser(username));

        try {
            ps.setAttribute("publicKeyFingerprint", (Object) key.getFingerprint());
            ps.setAttribute("publicKeyAlgorithm", (Object) key.getAlgorithm());
            ps.setAttribute("publicKeyBitLength", Integer.valueOf(key.getBitLength()));
        } catch (SshException e) {
            // unable to add attribute cached with state
        }
    }

    /**
     * Key listing, removal and addition are not supported here; each of these three methods throws
     * RuntimeException.
     */
    @Override
    public Iterator<SshPublicKeyFile> getKeys(Connection con) {
        throw new RuntimeException();
    }

    @Override
    public void remove(SshPublicKey key, Connection con) {
        throw new RuntimeException();
    }

    @Override
    public void add(SshPublicKey key, String comment, Connection con) {
        throw new RuntimeException();
    }

    /**
     * Result of a public key authentication attempt cached per session.
     */
    public static class CachedKeyAuth {
        private boolean authorized;
        private String fingerprint;

        public boolean isAuthorized() {
            return authorized;
        }

        public void setAuthorized(boolean authorized) {
            this.authorized = authorized;
        }

        public String getFingerprint() {
            return fingerprint;
        }

        public void setFingerprint(String fingerprint) {
            this.fingerprint = fingerprint;
        }
    }

}
