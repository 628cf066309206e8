/*
 * Identifies the caller of a REST request from query parameters, either by username alone or by
 * username and password. The identify method reads the parameter names from the identity task and
 * builds a credential. When the task maps users, it logs the credential in through the login
 * manager; otherwise it wraps the credential in an external user. If no user results,
 * authentication fails. Otherwise the user is stored on the process state, then the user rules
 * fire, then the ACL check runs, in that order.
 */
package com.ralreza.server.security.rest;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.auth.ExternalUser;
import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.UsernameCredential;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.Identify;
import com.ralreza.server.process.task.IdentifyHeaderCondition;
import com.ralreza.server.process.task.Identity;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;

/**
 * REST-style user identification: the username and password travel as request parameters of a
 * REST call, named by the identity task's attribute name and password name.
 */
public final class RestIdentityProcessor {

    private RestIdentityProcessor() {
    }

    /**
     * Identifies the user of a REST request, logs the user in when the task maps users, and
     * checks the task's ACL. A blank password name identifies by username alone.
     *
     * @param identity the identity task
     * @param df the request data
     * @param ps the process state that receives the user
     * @throws ProcessException when no user is identified or the user is not allowed
     */
    public static void identify(final Identity identity, final DataFunnel df, final ProcessState ps)
            throws ProcessException {
        final boolean mapUser = identity.isMapUser();
        final String passwordName = identity.getPasswordName();
        final String username = Identify.getValue(IdentifyHeaderCondition.ValueType.QUERY_PARAMETER,
                identity.getSamlAttributeName(), df, ps);
        // Null here selects the username-only credential below; any non-null value means a
        // password parameter was configured and read.
        String password = null;
        if (!StringUtils.isBlank(passwordName)) {
            password = Identify.getValue(IdentifyHeaderCondition.ValueType.QUERY_PARAMETER, passwordName, df, ps);
        }
        AccessUser accessUser = null;
        // Keeps the login failure so it can be passed as the cause to the failure handling below.
        Exception lastEx = null;
        // A configured password parameter that is blank leaves the user unidentified.
        if (!StringUtils.isBlank(username) && (password == null || !StringUtils.isBlank(password))) {
            final Credential lc = password == null ? new UsernameCredential("forum", username)
                    : new LoginCredentials("forum", username, password, ps.getClientHost(), ps.getRequestPath());
            // Set before any login attempt, so SSL is marked as required whenever a usable
            // username was presented, whether or not login succeeds.
            ps.setSslRequired(true);
            if (mapUser) {
                lc.setAclPolicy(identity.getAclPolicy());
                try {
                    accessUser = LoginManager.getInstance().login(lc, ps);
                    // A username-only login can yield a user without marking the state
                    // authenticated; only a login that checked a password does that.
                    if (accessUser != null && password != null) {
                        ps.setAuthenticated(true);
                    }
                } catch (LoginException | ConstraintException | LowMemoryException ex) {
                    lastEx = ex;
                }
            } else {
                // Without mapping there is no login: the external user is built straight from the
                // request values and keeps the credential.
                accessUser = new ExternalUser(username, password);
                accessUser.setAuthCredential(lc);
            }
        }
        if (accessUser == null) {
            // The identity-provider authentication hook is called only when a password login
            // through mapping produced no user.
            if (mapUser && password != null) {
                Identity.fireAuthenticationIdp(ps, lastEx);
            }
            // A blank username and rejected credentials lead to different log messages; only the
            // rejected case names the username.
            if (StringUtils.isBlank(username)) {
                Identity.failedAuthentication(LOGGING.getString("FSP_NO_USERNAME"), lastEx);
            } else {
                Identity.failedAuthentication(LOGGING.getString("FSP_AUTHENTICATION_FAILED", username), lastEx);
            }
        }
        // The user is stored on the state before the user rules and the ACL check, so both steps
        // that follow see it.
        ps.setAccessUser(accessUser);
        Identity.fireUserIdpRules(ps);
        Identity.checkAcl(accessUser, identity, ps);
    }
}
