/*
 * Guards web admin requests in a fixed order before passing them down the filter chain. Static
 * files (matched by extension) and a few progress pages pass straight through. Every other request
 * takes the server's shared read lock, then faces the client IP ACL, the license, the existence of
 * a super user and the HTTP session; each helper returns true once it has answered the request
 * itself. A valid session is switched in on AccessManager before the request proceeds, and any
 * exception from this path is logged and turned into a redirect to the error page.
 */
package com.ralreza.server.listener.http;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.auth.Credential;
import com.ralreza.auth.CookieCredential;
import com.ralreza.license.LicenseException;
import com.ralreza.license.LicenseExpiredException;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.license.LicenseNotFoundException;
import com.ralreza.server.RunServer;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.actions.LoginAction;
import com.ralreza.web.menus.Menu;
import com.ralreza.web.menus.MenuManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Web Admin SessionFilter
 * 
 * This servlet filter checks IP access, the license, first user setup and
 * the session state of web admin requests.
 * 
 */
@ManagedOperation
public class SessionFilter implements Filter {
    /**
     * Value browsers send in X-Requested-With for script requests; used only to flag the dateTime
     * poll as ajax.
     */
    private static final String XML_HTTP_REQUEST = "XMLHttpRequest";
    /**
     * Evaluates to "public, max-age=3600", letting static files be cached for one hour.
     */
    public static final String CACHE_CONTROL_VALUE = "public, max-age=" + TimeUnit.HOURS.toSeconds(1);
    public static final String WEBADMIN_CHANGE_PASSWORD = "/webadmin/changepassword";

    /**
     * Null before init and after destroy; doFilterInternal treats null as a signal to do nothing.
     */
    private FilterConfig _filterConfig;
    /**
     * Compared against the full request URI, so only these exact paths reach the chain without a
     * valid session.
     */
    static final Set<String> LOGIN_SCREENS = new HashSet<String>();
    /**
     * Compared against the last path segment only, so any URI ending in one of these names
     * bypasses the lock and every access check.
     */
    static final Set<String> UNSYNCHRONIZED_ACCESS;
    /**
     * Extensions include the leading dot, to match the suffix that getFileType returns.
     */
    private static final Set<String> STATIC_CONTENT;

    static {
        LOGIN_SCREENS.add("/login.do");
        LOGIN_SCREENS.add("/login.jsp");
        LOGIN_SCREENS.add("/authenticateUser.do");
        LOGIN_SCREENS.add("/ccAuthenticateUser.do");
        LOGIN_SCREENS.add("/newPin.do");
        LOGIN_SCREENS.add("/nextToken.do");
        LOGIN_SCREENS.add("/webadmin/login/okta");
        LOGIN_SCREENS.add("/webadmin/login/oktacallback");
    }

    static {
        UNSYNCHRONIZED_ACCESS = new HashSet<>();
        STATIC_CONTENT = new HashSet<>();

        STATIC_CONTENT.add(".css");
        STATIC_CONTENT.add(".js");
        STATIC_CONTENT.add(".jpg");
        STATIC_CONTENT.add(".gif");
        STATIC_CONTENT.add(".ico");
        STATIC_CONTENT.add(".png");
        STATIC_CONTENT.add(".ttf");
        STATIC_CONTENT.add(".woff");

        // busyError.jsp must stay in this set: the filter redirects there when the lock cannot be
        // taken, and without this entry the redirected request would wait on the same lock.
        UNSYNCHRONIZED_ACCESS.add("/importResult.jsp");
        UNSYNCHRONIZED_ACCESS.add("/upgradeResult.jsp");
        UNSYNCHRONIZED_ACCESS.add("/upgradeLogs.do");
        UNSYNCHRONIZED_ACCESS.add("/importLogs.do");
        UNSYNCHRONIZED_ACCESS.add("/pgpKeyGenerationWait.jsp");
        UNSYNCHRONIZED_ACCESS.add("/ldapDataUpdateResults.jsp");
        UNSYNCHRONIZED_ACCESS.add("/busyError.jsp");
        UNSYNCHRONIZED_ACCESS.add("/fileUploadClam.do");
    }

    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    public void init(FilterConfig config) {
        _filterConfig = config;
    }

    public void destroy() {
        _filterConfig = null;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
        try {
            doFilterInternal(request, response, chain);
        }
        catch (Throwable t) {
            // A ServletException without a standard cause gets its root cause attached, so the
            // message below comes from the underlying failure instead of the wrapper.
            if (t.getCause() == null && t instanceof ServletException) {
                t.initCause(((ServletException)t).getRootCause());
            }
            logger.severe("EH_UNHANDLE_EXCEPTION", t);
            Throwable cause = t.getCause();

            String message;
            if (cause == null) {
                message = t.getMessage();
            }
            else {
                message = cause.getMessage();
            }

            if (message != null) {
                request.setAttribute("message", message);
            }
            ((HttpServletResponse)response).sendRedirect("/error.do");
        }
    }

    private void doFilterInternal(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        // Without a config, the request is neither forwarded nor answered, which leaves an empty
        // response.
        if (_filterConfig == null) {
            return;
        }

        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        String requestURI = httpRequest.getRequestURI();

        // ajax request for the dateTime action, detected by the X-Requested-With header
        boolean isAjax = XML_HTTP_REQUEST.equals(httpRequest.getHeader("X-Requested-With")) && requestURI.endsWith("/webadmin/dateTime");

        AccessManager accessManager = AccessManager.getInstance();
        SessionContext currentSession = accessManager.getCurrentSession();

        MenuManager mgr = MenuManager.getInstance();
        Menu menuByAction = mgr.getMenuByAction(requestURI, httpRequest.getParameterMap());

        // The menu is stored on whatever session AccessManager holds when the request arrives,
        // before that session has been validated.
        if (currentSession != null) {
            currentSession.setMenu(menuByAction);
        }

        if (requestURI.endsWith(".do") || requestURI.startsWith("/webadmin/")) {
            request.setAttribute("helpPath", mgr.getHelpPath(requestURI, menuByAction, httpRequest.getParameterMap()));
        }

        httpResponse.addHeader("X-Frame-Options", "SAMEORIGIN");
        // Example: /css/site.css;jsessionid=1 is cut to /css/site.css, its last segment is
        // /site.css and its type is .css. The response then gets the one-hour cache header and
        // skips every later check. A last segment with no dot yields an empty type and falls
        // through.
        String fileType = getFileType(getPageAction(stripPathParameters(requestURI)));
        if (STATIC_CONTENT.contains(fileType)) {
            httpResponse.setHeader("Cache-Control", CACHE_CONTROL_VALUE);
            chain.doFilter(request, response);
            return;
        }

        String pageAction = getPageAction(stripPathParameters(requestURI));
        // Example: /x/importResult.jsp gives the segment /importResult.jsp, which passes without
        // waiting on the lock.
        if (UNSYNCHRONIZED_ACCESS.contains(pageAction)) {
            chain.doFilter(request, response);
            return;
        }

        // Waiting for the read lock is capped at 10 seconds; a timeout and an interrupt both send
        // the user to the busy page.
        Lock lock = RunServer.rwLock.readLock();
        try {
            if (lock.tryLock(10, TimeUnit.SECONDS)) {
                try {
                    // An address that fails the ACL is stopped before any other check. License and
                    // first-user handling come before the session test, so their pages work
                    // without a login.
                    if (isIpInvalid(request, response, httpRequest, isAjax, accessManager)) {
                        return;
                    }

                    // Passing false keeps this lookup from creating a session for an
                    // unauthenticated request.
                    HttpSession session = httpRequest.getSession(false);

                    if (isLicenseInvalid(chain, httpRequest, httpResponse, requestURI)) {
                        return;
                    }

                    if (isMissingAdminUser(request, response, chain, httpResponse, requestURI, accessManager, session)) {
                        return;
                    }

                    String sessionId = null;
                    if (session != null) {
                        sessionId = session.getId();
                    }

                    // A missing or invalid session clears the current session id. An id that the
                    // session registry still holds but no longer accepts is also flagged with
                    // sessionExpired.
                    if (sessionId == null || !accessManager.isSessionValid(sessionId)) {
                        if (sessionId != null) {
                            if (accessManager.getSessions().hasSession(sessionId)) {
                                httpRequest.setAttribute("sessionExpired", Boolean.TRUE);
                            }
                        }

                        accessManager.setCurrentSessionId(null);

                        if (LOGIN_SCREENS.contains(requestURI)) {
                            chain.doFilter(request, response);
                            return;
                        }

                        // A successful cookie login has already run the chain, so the filter stops
                        // here; otherwise it falls through to the redirect.
                        if (isCookieValid(request, response, chain, httpRequest)) {
                            return;
                        }

                        String redirectTo;
                        if ("/showActiveDomain.do".equals(requestURI) || "/showTop.do".equals(requestURI)) {
                            redirectTo = requestURI;
                        }
                        else {
                            redirectTo = "/login.do";
                        }

                        httpResponse.sendRedirect(redirectTo);
                        return;
                    }

                    // A flagged user is confined to the change-password pages. The session is
                    // switched first so the check sees this request's user; session is non-null
                    // because a valid id was found.
                    accessManager.switchSession(session.getId(), isAjax);
                    SessionContext switchedSession = accessManager.getCurrentSession();
                    if (switchedSession != null && switchedSession.getUser().needsPasswordChange()
                            && !requestURI.startsWith(WEBADMIN_CHANGE_PASSWORD)) {
                        httpResponse.sendRedirect(WEBADMIN_CHANGE_PASSWORD);
                    }
                    else {
                        chain.doFilter(request, response);
                    }

                }
                finally {
                    // Unlock runs only in the branch where tryLock succeeded, so a timed-out
                    // request never releases a lock it does not hold.
                    lock.unlock();
                }
            }
            else {
                httpResponse.sendRedirect("/busyError.jsp");
            }
        }
        catch (InterruptedException ignore) {
            httpResponse.sendRedirect("/busyError.jsp");
        }
    }

    /**
     * Returns true only when WebUtils.performCookieAuth accepts the cookies, the login succeeds
     * and the chain has run. A LoginException yields false, so the caller redirects to login;
     * exceptions from the chain itself propagate.
     */
    private boolean isCookieValid(ServletRequest request, ServletResponse response, FilterChain chain,
            HttpServletRequest httpRequest) throws IOException, ServletException {
        Cookie[] cookies = httpRequest.getCookies();
        if (WebUtils.performCookieAuth(cookies)) {
            SystemPolicy systemPolicy = SystemManager.getInstance().getSystemPolicy();
            Credential credential = new CookieCredential("forum", cookies, HttpUtil.getClientIp(httpRequest));
            credential.setPassword(systemPolicy.getWebAdminDomain());
            try {
                ProcessState state = new ProcessState();
                state.setRequest(httpRequest);
                LoginAction.login(httpRequest, credential, state);
                chain.doFilter(request, response);
                return true;
            }
            catch (LoginException loginException) {
                return false;
            }
        }
        return false;
    }

    /**
     * With no super user policy configured, only the first-user pages run. Any other request has
     * its session invalidated and is sent to /firstUser.do. True is returned in both cases because
     * the request has been answered.
     */
    private boolean isMissingAdminUser(ServletRequest request, ServletResponse response, FilterChain chain,
            HttpServletResponse httpResponse, String requestURI, AccessManager accessManager, HttpSession session)
            throws IOException, ServletException {
        if (accessManager.getSuperUserPolicies().length == 0) {
            if (requestURI.endsWith("createFirstUser.do") || requestURI.endsWith("firstUser.do")) {
                chain.doFilter(request, response);
            }
            else {
                if (session != null) {
                    session.invalidate();
                }
                httpResponse.sendRedirect("/firstUser.do");
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The IP check runs with the current session id cleared, and the finally block restores that
     * id even if the check throws. A rejected address is logged and forwarded, not redirected, to
     * the error message page, and the true result tells the caller to stop.
     */
    private boolean isIpInvalid(ServletRequest request, ServletResponse response,
            HttpServletRequest httpRequest, boolean isAjax, AccessManager accessManager) throws ServletException,
            IOException {
        boolean isValidIp;

        // save the session Id, then restore it.
        String sessionId = accessManager.getCurrentSessionId(); // maintain current user

        try {
            accessManager.setCurrentSessionId(null); // outside of session role
            isValidIp = isIpValid(request);
        }
        finally {
            // switch back to original user's role
            accessManager.switchSession(sessionId, isAjax);
        }

        if (!isValidIp) {
            logger.warning("SESSFILT_AUTHORIZATION_DESC", new Object[] { HttpUtil.getClientIp(httpRequest) });
            request.setAttribute("message", ResourceBundleWrapper.LOGGING.getString("SESSFILT_AUTHORIZATION_ERROR"));
            request.getRequestDispatcher("/errorMessage.do").forward(request, response);
            return true;
        }

        return false;
    }

    private boolean isLicenseInvalid(FilterChain chain, HttpServletRequest request, HttpServletResponse response,
            String requestURI) throws IOException, ServletException {
        // The not-found and expired exceptions are caught before the general LicenseException, so
        // each gets its own message key; any other license failure maps to license.invalid.
        LicenseManager licenseMgr = LicenseManagerFactory.getLicenseManagerInstance();
        try {
            licenseMgr.validate();
            return false;
        }
        catch (LicenseNotFoundException e) {
            handleLicenseException(request, response, requestURI, chain, "license.notFound");
            return true;
        }
        catch (LicenseExpiredException e1) {
            handleLicenseException(request, response, requestURI, chain, "license.expired");
            return true;
        }
        catch (LicenseException e) {
            handleLicenseException(request, response, requestURI, chain, "license.invalid");
            return true;
        }
    }

    private String getPageAction(String requestURI) {
        return getSubstring('/', requestURI);
    }

    private String getFileType(String requestURI) {
        return getSubstring('.', requestURI);
    }

    /**
     * Drops path parameters such as ;jsessionid=... so they cannot hide the real file extension or
     * page name.
     */
    private String stripPathParameters(String requestURI) {
        int semicolon = requestURI.indexOf(';');
        return semicolon >= 0 ? requestURI.substring(0, semicolon) : requestURI;
    }

    /**
     * Returns the text from the last occurrence of the character, that character included, or an
     * empty string when it is absent. For /webadmin/dateTime the page action is /dateTime and the
     * file type is empty.
     */
    private String getSubstring(char charToFind, String str) {
        String resultingFileType = "";
        int lastIndexOf = str.lastIndexOf(charToFind);
        if (lastIndexOf >= 0) {
            resultingFileType = str.substring(lastIndexOf);
        }
        return resultingFileType;
    }

    private boolean isIpValid(ServletRequest request) {
        String aclName = SystemManager.getInstance().getSystemPolicy().getWebAdminIpAclPolicy();
        String hostName = HttpUtil.getClientIp((HttpServletRequest)request);
        // Loopback clients are accepted whatever the configured web admin ACL says.
        return AddressValidator.isLoopback(hostName)
                || AclManager.getInstance()
                        .matchesIpAcl(aclName, hostName);
    }

    /**
     * Pages under /webadmin/license still run so the license can be fixed. Any other URI is
     * redirected there with the key; for example, an expired license goes to
     * /webadmin/license/license.expired.
     */
    private void handleLicenseException(HttpServletRequest request, 
                                        HttpServletResponse response, 
                                        String requestURI, 
                                        FilterChain chain, 
                                        String messageKey) throws IOException, ServletException {
        request.setAttribute("messageKey", messageKey);
        if (requestURI.contains("/webadmin/license")) {
            chain.doFilter(request, response);
        } else {
            response.sendRedirect("/webadmin/license/" + messageKey);
        }
    }

    /**
     * Returns the live set, so a caller that modifies it changes which URIs pass without a
     * session.
     */
    public static Set<String> getLoginScreens() {
        return LOGIN_SCREENS;
    }
}
