/*
 * Authenticates logins against the locally stored user policies held by AccessManager.
 * authenticate dispatches on the credential type to one private check per kind of credential
 * (password, stored SHA1 digest, email, certificate or DN, session cookie, HTTP digest, SSH public
 * key). Each check looks the user up, requires isValidForLogin, and on success attaches the user
 * to the credential with setUser so the caller can read who logged in. Digest strings are compared
 * through digestEquals, and the cookie check also records proxy and SSL state on the shared
 * ProcessState.
 */
package com.ralreza.server.security.access;

import com.ralreza.auth.CertificateCredential;
import com.ralreza.auth.Credential;
import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.DigestAuthCredential;
import com.ralreza.auth.DnCredential;
import com.ralreza.auth.EmailCredential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.Sha1Credential;
import com.ralreza.auth.SshKeyCredential;
import com.ralreza.auth.UsernameCredential;
import com.ralreza.auth.login.AbstractLoginModule;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.maverick.ssh.SshException;
import com.sshtools.publickey.InvalidPassphraseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.Cookie;

public class LocalLoginModule extends AbstractLoginModule<LocalLoginPolicy> {
    /**
     * Default cookie name for session cookies, used unless the project node enables session
     * cookies with its own name.
     */
    public static final String SESSION_COOKIE_NAME = "FSSESSION";

    public LocalLoginModule() {
        // Registers with the group prefix "LocalGroup", the same value GroupPolicy.getGroupPrefix
        // returns for local groups.
        super(new LocalLoginHelper(), "LocalGroup");
    }

    @Override
    public boolean authenticate(Credential credential, LocalLoginPolicy loginPolicy, ProcessState state)
            throws LoginException {
        boolean result;

        // Each case casts to the credential class matching its type, so a credential whose type
        // and class disagree fails with a ClassCastException; any type not listed simply fails the
        // login.
        switch (credential.getType()) {
            case BASIC_AUTH:
                result = loginBasic((LoginCredentials) credential);
                break;

            case USERNAME_AUTH:
                result = loginWithUsername((UsernameCredential) credential);
                break;

            case SHA1_AUTH:
                result = loginWithSha1((Sha1Credential) credential);
                break;

            case EMAIL_AUTH:
                result = loginWithEmail((EmailCredential) credential);
                break;

            case CERT_AUTH:
                result = loginWithCertificate((CertificateCredential) credential);
                break;

            case DN_AUTH:
                result = loginWithDn((DnCredential) credential);
                break;

            case COOKIES_AUTH:
                result = loginWithCookies((CookieCredential) credential, state);
                break;

            case DIGEST_AUTH:
                result = loginWithDigest((DigestAuthCredential) credential);
                break;

            case SSH_PUBLIC_KEY_AUTH:
                result = loginWithSshKey((SshKeyCredential) credential);
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Search for a user in the user list who matches the specified username and password.
     *
     * @param credentials the login parameters
     * @return <code>true</code> if the login succeeds
     */
    private boolean loginBasic(LoginCredentials credentials) {
        AccessManager mgr = AccessManager.getInstance();
        String username = credentials.getUsername();
        UserPolicy user = mgr.getUserPolicy(username);
        // The admin flag picks which log sink receives the fine-level messages for this login.
        TypedLogger logger = LogUtils.sinkFor(credentials.isAdmin());

        if (logger.isFineEnabled() && (user == null)) {
            logger.fine("LOCAL_LOGIN_USER_NOT_FOUND", username);
        }

        boolean authenticated = false;

        if ((user != null) && user.isValidForLogin()) {
            String entry = credentials.getPassword();

            // First try comparing with the SHA1 passwords
            authenticated = digestEquals(AccessSessionUtil.sha1Digest(entry), user.getSha1Password());

            // Fall back to the MD5 password, which is not accepted in FIPS mode
            if (!authenticated) {
                // Only reached when the SHA1 digest did not match, so a user with both digests
                // stored is checked against SHA1 first.
                authenticated = digestEquals(AccessSessionUtil.plainDigest(entry), user.getMd5Password());

                // A match on the MD5 digest is discarded in FIPS mode, so only the SHA1 digest can
                // authenticate there.
                if (authenticated && FipsManager.getInstance().isFipsMode()) {
                    authenticated = false;
                }
            }

            if (authenticated) {
                try {
                    // After a successful check the entered password is set again on the user
                    // policy with original-password storage turned on.
                    user.setStoreOriginalPassword(true);
                    user.setPassword(entry);
                } catch (ValidationException err) {
                }
            }

            if (authenticated) {
                credentials.setUser(user);

                if (logger.isFineEnabled()) {
                    logger.fine("LOCAL_LOGIN_SUCCEEDED", username);
                }
            } else {
                if (logger.isFineEnabled()) {
                    logger.fine("LOCAL_LOGIN_FAILED", username);
                }
            }
        } else {
            // A user that exists but fails isValidForLogin gets its own message, separate from the
            // not-found message logged above.
            if (logger.isFineEnabled() && (user != null)) {
                logger.fine("LOCAL_LOGIN_USER_NOT_VALID", username);
            }
        }

        return authenticated;
    }

    private boolean loginWithCertificate(CertificateCredential credentials) {
        // The certificate login is reduced to a DN login on the subject in RFC 2253 form, so
        // matching depends on the DN alias stored for the user being written in that form.
        String subjectDN = CertificateUtils.getSubjectRfc2253(credentials.getCertificate());
        DnCredential dn = new DnCredential(credentials.getTokenFile(), subjectDN);

        boolean authenticated = loginWithDn(dn);

        if (authenticated) {
            // loginWithDn set the user on the temporary DnCredential, so it is copied onto the
            // certificate credential the caller holds.
            credentials.setUser(dn.getUser());
        }

        return authenticated;
    }

    public static boolean loginWithCookies(CookieCredential credential, ProcessState state) {
        boolean authenticated = false;
        String name = SESSION_COOKIE_NAME;
        FSProjectNode node = state.getProjectNode();

        // A state already marked as proxied is refused at once; because the flag is set below
        // before the cookie is examined, a second cookie attempt on the same state always returns
        // false.
        if (state.isProxied()) {
            return false;
        }

        if ((node != null) && node.isSessionCookies()) {
            // A project node with session cookies enabled overrides the default cookie name, e.g.
            // a node naming its cookie differently makes FSSESSION be ignored.
            name = node.getSessionCookieName();
        }

        Cookie c = findCookie(credential, name);

        state.setProxied(true);

        if (c != null) {
            // SSL is required whenever a session cookie was found, whether or not validation then
            // succeeds.
            state.setSslRequired(true);

            authenticated = AccessSessionUtil.validateCookie(credential, c, state);

            if (LOGGER.isFineEnabled()) {
                Cookie[] cookies = new Cookie[]{};
                String cookieList = HttpUtil.formatCookies(cookies, null);

                if (authenticated) {
                    LOGGER.fine("LOCAL_LOGIN_COOKIE_AUTH_SUCCEEDED", cookieList);
                } else {
                    LOGGER.fine("LOCAL_LOGIN_COOKIE_AUTH_FAILED", cookieList);
                }
            }
        }

        return authenticated;
    }

    private boolean loginWithDn(DnCredential credential) {
        AccessManager mgr = AccessManager.getInstance();
        String dn = credential.getDn();
        AccessUser user = mgr.findUserByDnAlias(dn);
        // Nothing beyond the DN lookup is checked, so any credential whose DN maps to a valid user
        // succeeds.
        boolean authenticated = (user != null) && user.isValidForLogin();

        if (authenticated) {
            credential.setUser(user);

            if (LOGGER.isFineEnabled()) {
                LOGGER.fine("LOCAL_LOGIN_CERT_AUTH_SUCCEEDED", new Object[]{dn == null ? "" : dn, user.getUsername()});
            }
        } else {
            if (LOGGER.isFineEnabled()) {
                LOGGER.fine("LOCAL_LOGIN_CERT_AUTH_FAILED", new Object[]{dn == null ? "" : dn});
            }
        }

        return authenticated;
    }

    private boolean loginWithSha1(Sha1Credential credential) {
        AccessManager mgr = AccessManager.getInstance();
        AccessUser user = mgr.getUserPolicy(credential.getUsername());
        String sha1 = credential.getSha1Digest();
        // Short-circuits so a missing user or a null digest never reaches the comparison; the
        // credential's digest is compared directly with the stored SHA1 password.
        boolean authenticated = (user != null) && user.isValidForLogin() && (sha1 != null) && digestEquals(sha1, user.getSha1Password());

        if (authenticated) {
            credential.setUser(user);
        }

        return authenticated;
    }

    private boolean loginWithEmail(EmailCredential credential) {
        AccessManager mgr = AccessManager.getInstance();
        AccessUser user = mgr.findUserByEmail(credential.getEmail());
        // Only the email lookup and the user's validity decide the result; no secret is checked
        // here.
        boolean authenticated = (user != null) && user.isValidForLogin();

        if (authenticated) {
            credential.setUser(user);
        }

        return authenticated;
    }

    private boolean loginWithUsername(UsernameCredential credential) {
        AccessManager mgr = AccessManager.getInstance();
        AccessUser user = mgr.getUserPolicy(credential.getUsername());
        // As with email, only the existence and validity of the user are checked.
        boolean authenticated = (user != null) && user.isValidForLogin();

        if (authenticated) {
            credential.setUser(user);
        }

        return authenticated;
    }

    private boolean loginWithDigest(DigestAuthCredential credential) {
        AccessManager mgr = AccessManager.getInstance();
        AccessUser user = mgr.getUserPolicy(credential.getUsername());
        boolean authenticated = false;

        if ((user != null) && user.isValidForLogin()) {
            // With no stored password the digest cannot be verified, so the login fails and only a
            // fine message is logged.
            String password = user.getNormalizedPassword();

            if (StringUtils.isEmpty((CharSequence) password)) {
                if (LOGGER.isFineEnabled()) {
                    LOGGER.fine("LOCAL_LOGIN_DIGEST_AUTH_NO_PASSWORD", credential.getUsername());
                }
            } else {
                // The stored password is first passed through GlobalVariables.resolvePassword and
                // the result is what the credential verifies its digest against.
                authenticated = credential.verifyPassword(GlobalVariables.resolvePassword(password));
            }

            if (authenticated) {
                credential.setUser(user);
            }
        }

        return authenticated;
    }

    private boolean loginWithSshKey(SshKeyCredential credential)
            throws LoginException {
        boolean authenticated = false;
        AccessManager mgr = AccessManager.getInstance();
        String username = credential.getUsername();

        try {
            // Reading the presented key's fingerprint can throw SshException, which is turned into
            // a LoginException below rather than a plain failure.
            String fingerprint = credential.getPublicKey().getFingerprint();
            SshKeyManager keyMgr = SshKeyManager.getInstance();
            UserPolicy user = mgr.getUserPolicy(username);

            if ((user != null) && user.isValidForLogin()) {
                // The user policy holds an alias into SshKeyManager, not the key itself; the
                // presented key is accepted only when its fingerprint equals that of the stored
                // key.
                String alias = user.getSshPublicKey();

                if (!StringUtils.isEmpty((CharSequence) alias)) {
                    SshKey key = keyMgr.getSshKey(alias);

                    try {
                        authenticated = fingerprint.equals(key.getPublicKey().getFingerprint());
                    } catch (IOException | InvalidPassphraseException e) {
                        LOGGER.warning("LOCAL_LOGIN_NO_PUBLIC_KEY", username, e);
                    }
                }

                if (authenticated) {
                    credential.setUser(user);
                } else {
                    if (LOGGER.isFineEnabled()) {
                        LOGGER.fine("LOCAL_LOGIN_PUBLIC_KEY_MATCH", new String[]{fingerprint, username});
                    }
                }
            } else {
                LOGGER.warning("LOCAL_LOGIN_NO_USER_OR_INVALID", username);
            }
        } catch (SshException e) {
            throw new LoginException(ResourceBundleWrapper.LOGGING.getString("LOCAL_LOGIN_NO_FINGERPRINT", username), e);
        }

        return authenticated;
    }

    private static boolean digestEquals(String expected, String actual) {
        // A missing digest on either side never matches, so a user without a stored SHA1 or MD5
        // password cannot log in by that digest.
        if ((expected == null) || (actual == null)) {
            return false;
        }
        // MessageDigest.isEqual compares all bytes instead of stopping at the first difference, so
        // timing does not reveal how much of a digest matched.
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the name of this module.
     *
     * @return the name of this module
     */
    @Override
    public String getName() {
        // The name is read from the logging resource bundle, so it follows that bundle's
        // localization.
        return ResourceBundleWrapper.LOGGING.getString("LOGIN_MODULE_LOCAL");
    }
}
