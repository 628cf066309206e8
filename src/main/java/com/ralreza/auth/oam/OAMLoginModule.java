/*
 * Logs users in against Oracle Access Manager through its Access SDK, for certificate, basic and
 * SSO cookie credentials. authenticate picks a per-type method that packs the credential into a
 * parameter table; authenticateWithOAM then builds the resource URL, requires OAM to protect it,
 * checks the auth scheme, opens a UserSession and requires it to be logged in and authorized
 * before building an OAMUser. On success the user carries the session token as an ObSSOCookie and
 * is bound to the credential and the policy. validateSsoCookie reuses the same request and session
 * checks to authorize an existing cookie for a resource.
 */
package com.ralreza.auth.oam;

import com.ralreza.auth.CertificateCredential;
import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.login.AbstractLoginModule;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.PathDecoder;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.security.am.asdk.AccessException;
import oracle.security.am.asdk.AuthenticationScheme;
import oracle.security.am.asdk.ResourceRequest;
import oracle.security.am.asdk.UserSession;

public class OAMLoginModule extends AbstractLoginModule<OAMPolicy>
{
    /**
     * Name of the SSO cookie read from incoming credentials and set on each authenticated user;
     * also the parameter key that marks a cookie login.
     */
    public static final String OBSSO_COOKIE_NAME = "ObSSOCookie";

    public static final String USERID_PARAM = "userid";
    public static final String PASSWORD_PARAM = "password";
    public static final String CERTIFICATE_PARAM = "certificate";

    public OAMLoginModule()
    {
        // Policies come from the OAM manager through the adapter; the name passed here is hidden
        // by the getName override below.
        super(new OAMPolicyManagerAdapter(), "OAM-");
    }


    /**
     * Returns true only when a per-type login produced a user; other credential types, and any
     * login that yields no user, return false. A LoginException from certificate encoding
     * propagates to the caller.
     */
    @Override
    public boolean authenticate(final Credential credential, final OAMPolicy oamPolicy, final ProcessState processState)
            throws LoginException
    {
        final OAMUser user;
        switch (credential.getType())
        {
            case CERT_AUTH:
                user = loginWithCertificate((CertificateCredential) credential, oamPolicy, processState);
                break;
            case BASIC_AUTH:
                user = loginWithBasic((LoginCredentials) credential, oamPolicy, processState);
                break;
            case COOKIES_AUTH:
                user = loginWithCookie((CookieCredential) credential, oamPolicy, processState);
                break;
            default:
                return false;
        }

        if (null != user)
        {
            // successful login
            credential.setUser(user);
            user.setPolicy(oamPolicy);
            return true;
        }
        return false;
    }


    /**
     * Sends the DER-encoded certificate as Base64 under the certificate parameter; a credential
     * with no certificate returns null without contacting OAM.
     */
    private OAMUser loginWithCertificate(final CertificateCredential credential, final OAMPolicy oamPolicy, final ProcessState processState)
            throws LoginException
    {
        final X509Certificate cert = credential.getCertificate();
        if (null == cert)
        {
            return null;
        }

        final Hashtable<String, String> params = new Hashtable<String, String>();
        try
        {
            final String base64EncodedCertificate = Base64Codec.encodeToString(cert.getEncoded());
            params.put(CERTIFICATE_PARAM, base64EncodedCertificate);
        }
        catch (final CertificateEncodingException e)
        {
            throw new LoginException(ResourceBundleWrapper.LOGGING.getString("OAM_CANNOT_GET_ENCODED_CERT"), e);
        }
        // Certificate logins are never treated as local, so the resource URL comes from the
        // request rather than the admin resource.
        final OAMUser oamUser = authenticateWithOAM(
                oamPolicy,
                credential.getResource(),
                false,
                processState,
                credential.getDnAlias(),
                params
        );
        if (null != oamUser)
        {
            // Keeps the certificate on the user, which createUser does not set.
            oamUser.setCertificate(cert);
        }
        return oamUser;
    }


    /**
     * Sends the DN alias as userid together with the password; an empty alias returns null before
     * any OAM call. The admin flag selects the local admin resource and the local logger.
     */
    private OAMUser loginWithBasic(final LoginCredentials credential, final OAMPolicy oamPolicy, final ProcessState processState)
            throws LoginException
    {
        final String credentialString = credential.getDnAlias();
        if (StringUtils.isEmpty(credentialString))
        {
            return null;
        }

        final Hashtable<String, String> params = new Hashtable<String, String>();
        params.put(USERID_PARAM, credentialString);
        final String password = credential.getPassword();
        params.put(PASSWORD_PARAM, password);
        final String requestedUrl = credential.getResource();
        final OAMUser oamUser = authenticateWithOAM(oamPolicy, requestedUrl, credential.isAdmin(), processState, credentialString, params);
        if (null != oamUser)
        {
            // Replaces the username that createUser took from the OAM identity with the name given
            // at login, and keeps the password on the user.
            oamUser.setUsername(credentialString);
            oamUser.setPassword(password);
        }
        return oamUser;
    }


    private OAMUser loginWithCookie(final CookieCredential credential, final OAMPolicy oamPolicy, final ProcessState processState)
            throws LoginException
    {
        // Without an ObSSOCookie there is nothing for OAM to validate.
        final Cookie cookie = findCookie(credential, OBSSO_COOKIE_NAME);
        if (null == cookie)
        {
            return null;
        }
        if (null != processState)
        {
            // Any attempt that carries the SSO cookie marks the connection as requiring SSL,
            // before OAM is asked.
            processState.setSslRequired(true);
        }
        final String requestedUrl = credential.getResource();
        final Hashtable<String, String> params = new Hashtable<String, String>();
        params.put(OBSSO_COOKIE_NAME, cookie.getValue());

        // No username is known for a cookie login, so the subject in log lines is empty.
        final String credentialString = "";
        final OAMUser oamUser;
        final OAMUser user = authenticateWithOAM(oamPolicy, requestedUrl, credential.isAdmin(), processState, credentialString, params);
        if (null != user)
        {
            oamUser = user;
        }
        else
        {
            oamUser = null;
        }
        return oamUser;
    }



    /**
     * Authenticates with OAM and verifies that the user has the authorization to access the provided resource.
     */
    private OAMUser authenticateWithOAM(final OAMPolicy oamPolicy,
                                    final String resource, final boolean local,
                                    final ProcessState processState, final String username,
                                    final Hashtable<String, String> params)
            throws LoginException
    {
        // A disabled policy fails every login without contacting OAM.
        if (!oamPolicy.isEnabled())
        {
            return null;
        }

        try
        {
            final String resourceName = buildResourceUrl(local, resource, oamPolicy.getAdminResource(), processState);
            // processState is read directly here, so it must be non-null for every login path.
            final String opt = processState.getHttpMethod();
            // Null means the request could not be built or OAM does not protect the resource;
            // either ends the login.
            final ResourceRequest req = createResourceRequest(local, resourceName, opt, username);
            if (null == req)
            {
                return null;
            }

            final AuthenticationScheme authScheme = new AuthenticationScheme(req);
            final TypedLogger logger = LogUtils.sinkFor(local);
            // only form or basic schemes with a password, SSO cookies and certificates are supported
            if (!supportsScheme(authScheme, params))
            {
                logger.warning("OAM_NON_FORM_AUTHENTICATION_SCHEME", authScheme.getName());
                return null;
            }

            final UserSession session;
            // A cookie parameter resumes the existing OAM session from the decoded token;
            // otherwise a new session is opened from the request and the credential parameters.
            if (params.containsKey(OBSSO_COOKIE_NAME))
            {
                session = new UserSession(PathDecoder.decode(params.get(OBSSO_COOKIE_NAME)));
            }
            else
            {
                session = new UserSession(req, params);
            }

            if (!verifySession(username, req, logger, session))
            {
                return null;
            }
            return createUser(session);
        }
        catch (final AccessException ae)
        {
            // Any SDK failure in these steps is logged with the username and turned into a failed
            // login rather than an exception.
            LogUtils.sinkFor(local).warning("OAM_AUTH_FAILED", username, ae);
        }
        return null;
    }


    /**
     * Returns false with a warning naming the user when the session is not logged in or not
     * authorized for the request; the login check runs first.
     */
    private static boolean verifySession(final String username, final ResourceRequest request, final TypedLogger logger, final UserSession session)
            throws AccessException
    {
        // status 1 means the session is logged in
        if (1 != session.getStatus())
        {
            logger.warning("OAM_NOT_LOGGED_IN", username);
            return false;
        }
        if (!session.isAuthorized(request))
        {
            logger.warning("OAM_USER_NOT_AUTHORIZED", username);
            return false;
        }
        return true;
    }


    /**
     * Builds the user from the session identity, used as both username and DN alias, and from the
     * session token, URL-encoded as UTF-8 into an ObSSOCookie.
     */
    private OAMUser createUser(final UserSession session)
            throws AccessException
    {
        final OAMUser user = new OAMUser();
        final String identity = session.getUserIdentity();
        user.setUsername(identity);
        try
        {
            user.setDnAlias(identity);
        }
        catch (final ValidationException e)
        {
            e.printStackTrace();
        }
        final String tokenValue = UrlEncoder.encodeUtf8(session.getSessionToken());
        user.addCookie(new Cookie(OBSSO_COOKIE_NAME, tokenValue));
        return user;
    }


    /**
     * Form or basic schemes when a password is given; any scheme when an SSO cookie or a certificate is given.
     */
    private boolean supportsScheme(final AuthenticationScheme authScheme, final Hashtable<String, String> params)
            throws AccessException
    {
        // The checks run in order, so a password under a scheme that is neither form nor basic
        // still passes when a cookie or certificate parameter is also present; a basic login sends
        // only userid and password, so for it the scheme must be form or basic.
        final boolean supported;
        if (params.containsKey(PASSWORD_PARAM) && (authScheme.isForm() || authScheme.isBasic()))
        {
            supported = true;
        }
        else if (params.containsKey(OBSSO_COOKIE_NAME))
        {
            supported = true;
        }
        else if (params.containsKey(CERTIFICATE_PARAM))
        {
            supported = true;
        }
        else
        {
            supported = false;
        }
        return supported;
    }


    private static String formatResourceKey(final String resourceName, final String protocol, final String httpMethod)
    {
        return String.format("%s %s:%s", httpMethod, protocol, resourceName);
    }


    /**
     * Builds "//" followed by host and path: local requests use the local host name plus the admin
     * resource, others use the Host header plus resource, so Host "host:8443" and resource "/app"
     * give "//host:8443/app".
     */
    private static String buildResourceUrl(final boolean local, final String resource, final String adminResource, final ProcessState processState)
    {
        final StringBuilder resourceName = new StringBuilder("//");
        if (local)
        {
            resourceName.append(SystemUtil.getLocalHostName())
                    .append(adminResource);
        }
        else
        {
            final HttpServletRequest request = processState.getRequest();
            if (null == request)
            {
                // Without a servlet request the original URI takes the place of the host, and
                // resource is still appended after it.
                resourceName.append(processState.getOriginalUri());
            }
            else
            {
                final String hostHeader = request.getHeader("Host");
                // An empty or missing Host header falls back to the request URL.
                if (StringUtils.isEmpty(hostHeader))
                {
                    final StringBuffer sb = request.getRequestURL();
                    final int index = sb.indexOf("//");
                    if (-1 == index)
                    {
                        resourceName.append(sb);
                    }
                    else
                    {
                        resourceName.append(sb.substring(index - 2));
                    }
                }
                else
                {
                    resourceName.append(hostHeader);
                }
            }
            resourceName.append(resource);
        }
        return resourceName.toString();
    }


    @Override
    public String getName()
    {
        // The display name comes from the logging resource bundle, not from the name given to the
        // constructor.
        return ResourceBundleWrapper.LOGGING.getString("LOGIN_MODULE_OAM");
    }


    /**
     * Authorizes the user with the given SSO cookie.
     *
     * @param referrer String containing relevant resource URL constituent part.
     * @param method String containing the HTTP method used in the connection.
     * @param state ProcessState object for the connection.
     * @param subject OAM subject (i.e. username).
     * @param cookie Cookie object with (ideally) valid SSO cookie information.
     * @return True if Access Manager authorized the user to access the requested resource, false otherwise.
     */
    public static boolean validateSsoCookie(final String referrer, final String method,
                                            final ProcessState state, final String subject, final Cookie cookie)
    {
        // A missing cookie is a plain denial, with no OAM call.
        if (null == cookie)
        {
            return false;
        }

        // Always built as non-local, so the null admin resource is never read.
        String resourceUrl = buildResourceUrl(false, referrer, null, state);
        try
        {
            final ResourceRequest resourceRequest = createResourceRequest(false, resourceUrl, method, subject);
            if (null == resourceRequest)
            {
                return false;
            }

            final String rawSessionToken = cookie.getValue();
            final UserSession resourceSession = new UserSession(PathDecoder.decode(rawSessionToken));
            // Applies the same logged-in and authorized checks as a full login, logging through
            // LogUtils.sinkFor(false).
            return verifySession(subject, resourceRequest, LogUtils.sinkFor(false), resourceSession);
        }
        catch (final AccessException ae)
        {
            // Access Manager encountered some problem (and "access denied" is not an exception).
            LOGGER.warning("OAM_AUTHORIZATION_FAILED", new String[]{subject, resourceUrl}, ae);
        }
        return false;
    }


    /**
     * Returns a request only when OAM reports the resource as protected; an unprotected resource
     * gives null. If building the request fails it warns and returns null; if the protection check
     * itself throws, the request is still returned after the warning.
     */
    private static ResourceRequest createResourceRequest(boolean local, final String resourceUrl, final String httpMethod, final String subject)
    {
        final String protocol = Protocol.HTTP.name();
        final TypedLogger logger = LogUtils.sinkFor(local);
        ResourceRequest request = null;
        // Computed up front so every log line in both try blocks names the same resource.
        final String resourceKey = formatResourceKey(resourceUrl, protocol, httpMethod);
        try
        {
            request = new ResourceRequest(protocol, resourceUrl, httpMethod);
        }
        catch (final AccessException ae)
        {
            // Unable to create the ResourceRequest.
            logger.warning("OAM_CREATE_RESOURCE_FAILED", resourceKey, ae);
        }

        try
        {
            if (null != request)
            {
                if (request.isProtected())
                {
                    // The resource is explicitly protected by Access Manager policy.
                    if (logger.isFineEnabled())
                    {
                        logger.fine("OAM_RESOURCE_PROTECTED", new String[]{resourceKey});
                    }
                }
                else
                {
                    // Requested resource is not explicitly protected by Access Manager.
                    if (logger.isFineEnabled())
                    {
                        logger.fine("OAM_IS_PROTECTED_FAILED", new String[]{subject, resourceKey});
                    }
                    return null;
                }
            }
        }
        catch (final AccessException ae)
        {
            // Access Manager encountered a problem trying to check if the resource was protected.
            logger.warning("OAM_IS_PROTECTED_ERROR", resourceKey, ae);
        }
        return request;
    }
}
