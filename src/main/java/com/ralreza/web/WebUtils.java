/*
 * Static helpers for a Struts-based admin web UI. They gather validation failures into Struts
 * ActionErrors and ActionMessages, choose which forward an action returns, stream downloads, fetch
 * remote URLs, build dropdown lists, sort and search beans through reflective getters, and read
 * session, cookie and locale state. findForward is the usual exit point. It first checks a
 * per-thread restart flag set through setWebAdminListenerRestarted and, when that flag is set,
 * redirects to the admin listener; otherwise it returns the input forward whenever errors or
 * messages are present. Loading the class also installs optional package loggers and starts a
 * background thread that unpacks and prunes help files. The shared SimpleDateFormat fields are
 * always used while synchronized on the formatter itself.
 */
package com.ralreza.web;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.license.Product;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ErrorContext;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.ProxyPolicy;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.PackageLogger;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSWebServiceProjectNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.webservice.WebServiceType;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.IndefiniteFieldValidationException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.DomainPolicy;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.ImportErrorContext;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.util.function.ThrowingSupplier;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.Pair;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.MessageKeyedEnum;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.Tuple.Tuple2;
import com.ralreza.util.Version;
import com.ralreza.util.PathDecoder;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.actions.HelpAction;
import com.ralreza.web.forms.ExpandableForm;
import com.ralreza.web.menus.Menu;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Static utility methods used by multiple Web classes
 */


public final class WebUtils {
    /**
     * Marker that transformHelpPath looks for; only paths containing this text are shortened.
     */
    public static final String WEBADMIN = "webadmin";
    /**
     * Pattern for weekday, day, month, year, 12-hour time with an AM/PM marker and the time zone.
     */
    public static final String DATE_TIME_FORMAT =
        "EEE, d MMM yyyy hh:mm:ss a z";

    /**
     * Location of jquery.js file
     */

    public static final String JQUERY_ASSET_LOCATION = "/webadmin/assets/meta/zfb4b40ec/jquery/jquery-3.7.1.min.js";

    /**
     * Used both as a string (contains, startsWith, lastIndexOf) and, through charAt(0), as the
     * single slash character for the counting helpers.
     */
    private static final String SLASH = "/";

    /**
     * Suffix that stops normalizeUrlPath from appending ".do".
     */
    private static final String DOT_JSP = ".jsp";
    /**
     * Suffix that normalizeUrlPath appends and that getWsdlActionPath moves to the end after
     * inserting the web service suffix.
     */
    private static final String DOT_DO = ".do";

    /**
     * Header name written by setContentDisposition for every download in this class.
     */
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    /**
     * Default forward name; findForward skips its finest-level log line for this name only.
     */
    public static final String SUCCESS = "success";

    /**
     * isEdgeOrIE11 uses matches(), so the expression must cover the whole User-Agent header; the
     * trailing .* accepts any text after the version marker.
     */
    public static final String EDGE_IE11_USER_AGENT = "Mozilla/[54]\\.0 \\((Windows NT|WM).*(Edge|rv:11.0).*";
    /**
     * Compiled once at class load; a Pattern is immutable, so concurrent requests can share it,
     * each creating its own Matcher.
     */
    public static final Pattern EDGE_IE11_PATTERN = Pattern.compile(EDGE_IE11_USER_AGENT);
    /**
     * Dummy value to be used when sending password values to the client (browser).
     */
    public static final String DUMMY_PASSWORD = "HIDDEN_PASSWORD";

    /**
     * Suffix inserted into WSDL action paths before the web service type.
     */
    public static final String WEB_SERVICE_SUFFIX_BASENAME =
        "_WebService_";

    /**
     * Delay handed to the redirect page through the "delay" request attribute when the browser is
     * sent to the admin listener.
     */
    private static final int REDIRECT_DELAY = 8000;

    /**
     * Names of the cookies this UI sets itself. performCookieAuth ignores these and reports true
     * for any other cookie name. The list is filled only by the static block below.
     */
    private static final List<String> WEBADMIN_COOKIES = new ArrayList<String>();

    static {
        // The servlet session cookie, followed by the cookies that remember expanded or collapsed
        // views and the refresh interval.
        WEBADMIN_COOKIES.add("JSESSIONID");
        WEBADMIN_COOKIES.add("idpGroupListExpandedView");
        WEBADMIN_COOKIES.add("taskListsExpandedView");
        WEBADMIN_COOKIES.add("ldapPolicyAdvancedView");
        WEBADMIN_COOKIES.add("wsdlPolicyListExpandedView");
        WEBADMIN_COOKIES.add("wsdlTaskListsExpandedView");
        WEBADMIN_COOKIES.add("xmlTaskListsExpandedView");
        WEBADMIN_COOKIES.add("refreshInterval");
    }

    /**
     * set cookie lifetime to 365 days.
    */
    public static final int COOKIE_LIFE_SECONDS = (int)TimeUnit.DAYS.toSeconds(365);
    /**
     * formatTime pads minutes below this value with a leading zero, so 5 becomes "05" while 10
     * stays "10".
     */
    private static final int DOUBLE_DIGIT_MINUTES_MIN = 10;

    static {
      // Each row pairs a toggle name with a logger package. Setting the system property
      // "com.ralreza.web." plus the toggle to true, for example com.ralreza.web.strutsLog=true,
      // adds a PackageLogger for org.apache.struts. Unset toggles add nothing.
      for (String[] config : new String [][] {{"jettyLog", "org.mortbay"},
                                       {"apacheLog", "org.apache"},
                                       {"strutsLog", "org.apache.struts"},
                                       {"tapestryLog","org.apache.tapestry5"}}) {
        String toggle = config[0];
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case, so an absent or misspelled value leaves the logger off.
        if (Boolean.getBoolean("com.ralreza.web." + toggle)) {
          LogUtils.addAppender(new PackageLogger(toggle, "WA_COMMON_ERROR",
                                                 config[1]));
        }
      }
    }


  /**
   * Collects every context into one MultiFieldValidationException so the caller sees all failing
   * fields at once instead of only the first; an empty list returns normally without throwing.
   */
  public static void addContextErrors(ArrayList<ErrorContext> errors)
      throws MultiFieldValidationException {
    if (!errors.isEmpty()) {
      MultiFieldValidationException mfe = new MultiFieldValidationException();
      for (ErrorContext ec : errors) {
        mfe.addError(ec);
      }
      throw mfe;
    }
  }

    /**
     * Helpers that ensurs that alternative host names are valid
     *
     * @param errors
     * @param virtualHosts
     * @param isRegexp
     */
    public static void validateVirtualHost(ActionErrors errors, String virtualHosts, boolean isRegexp) {
        // A null or empty string skips validation. The split on commas does not trim, so "a, b"
        // checks " b" with its leading space. Each bad entry adds its own message under the
        // "virtualHost" property.
        if (!StringUtils.isEmpty(virtualHosts)) {
            String[] hosts = virtualHosts.split(",");
            for (String host : hosts) {
                // In pattern mode, entries are only checked with StringUtils.isValidPattern; the
                // host or address check applies only when isRegexp is false.
                if (isRegexp) {
                    if (!StringUtils.isValidPattern(host)) {
                        String errMsg = WebUtils.lookupMessage("wa.bad.regexp", host);
                        errors.add("virtualHost", new ActionMessage("common.msg", errMsg));
                    }
                } else if (!AddressValidator.isHostOrAddress(host)) {
                    String errMsg =
                            WebUtils.lookupMessage("wa.bad.alt.host", host);
                    errors.add("virtualHost", new ActionMessage("common.msg", errMsg));
                }
            }
        }
    }

    /**
     * An empty name yields the generic required message. Otherwise the default-name rules run, and
     * the ValidationException text becomes the "name" field error. At most one error is added per
     * call.
     */
    public static final void validateDisplayName(ActionErrors errors, String displayName) {
        if (StringUtils.isEmpty(displayName)) {
            errors.add("name", new ActionMessage("common.error.required"));
    } else {
            try {
                ManagedObjectUtil.validateDefaultName(displayName);
            } catch (ValidationException ve) {
                errors.add("name", new ActionMessage("common.msg", ve.getMessage()));
            }
        }
    }

    /**
     * Throws an IndefiniteFieldValidationException carrying all errors of the list,
     * if the list is non - empty.
     *
     * @param errorContextList
     * @throws IndefiniteFieldValidationException if any errors exist in the list.
     */
    public static void throwErrorContextException(List<ImportErrorContext> errorContextList) throws IndefiniteFieldValidationException {
        // Same all-at-once pattern as addContextErrors, but for import contexts, which carry their
        // own field names; handleIndefiniteFieldValidationException later turns them back into
        // per-field errors.
        if (!errorContextList.isEmpty()) {
            IndefiniteFieldValidationException indefExc = new IndefiniteFieldValidationException();
            for (ImportErrorContext ec : errorContextList) {
                indefExc.addError(ec);
            }
            throw indefExc;
        }
    }

    /**
     * Traces: "/webadmin/page.jsp" has a dot at index 15 and becomes "/webadmin/page".
     * "/webadmin/v1.2/x" is cut at its last dot, giving "/webadmin/v1". A path without "webadmin"
     * comes back unchanged even if it has an extension.
     */
    public static String transformHelpPath(String helpPath) {
        // Paths without 'webadmin' are returned unchanged. Otherwise the extension
        // is stripped, or, if there is none, everything from the third slash on.
        if (!helpPath.contains(WEBADMIN)) {
          return helpPath;
        }

        // The last dot is searched in the whole string, not only in the final path segment, and a
        // dot at index 0 is not treated as an extension.
        int idx = helpPath.lastIndexOf('.');
        if (idx > 0) {
          return helpPath.substring(0, idx);
        } else {
          // The cut applies only with more than three slashes; a dotless path with three or fewer
          // slashes is returned as is.
          if (StringUtils.countChar(helpPath, SLASH.charAt(0)) > 3) {
            return helpPath.substring(0, StringUtils.indexOfNth(helpPath,
                SLASH.charAt(0), 3));
          } else {
            return helpPath;
          }
        }
    }

    /**
     * Single audit logger shared by every method and by GenericComparator, mostly at finest level
     * for failures that are otherwise swallowed.
     */
    static final TypedLogger logger =
        LoggingManager.getInstance().getAuditLogger();

    //unzip the help files when the class is loaded
    static{
        // Runs once per class load on its own thread, so class initialisation does not wait for
        // file I/O. It unpacks one product's help archive and deletes the help directories named
        // after the other products. Any exception is only printed, so a failure leaves help files
        // missing without breaking the class. Requests may arrive before unpacking has finished.
        new Thread("Unzipping Help Files"){

            @Override
            public void run() {
                try{
                    unzipHelpFiles(Product.SENTRY.getName());
                    deleteOldHelpFiles(Product.FIA.getName());
                    deleteOldHelpFiles("sts");
                    deleteOldHelpFiles(Product.XWALL.getName());
                    deleteOldHelpFiles(Product.PRESIDIO.getName());
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

        }.start();
    }


    /**
     * Prevents instantiation; every member is static.
     */
    private WebUtils() { }
    /**
     * Request attribute names read by the message page; redirect writes the same literal names
     * directly.
     */
    public static final String MESSAGE_KEY = "messageKey";
    public static final String MESSAGE_ARGS = "messageArgs";
    /**
     * SimpleDateFormat keeps mutable parse and format state, so each formatter is used only inside
     * a block synchronized on that formatter.
     */
    private static final SimpleDateFormat SUGGESTED_NAME_DATE_FORMAT =
            new SimpleDateFormat("yyMMdd");
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy/MM/dd HH:mm");
    private static final SimpleDateFormat LOG_DATE_FILTER_FORMAT =
            new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Empty, unmodifiable ActionErrors instance
     */
    public static final ActionErrors EMPTY_ACTION_ERRORS = new ActionErrors(){
        private static final long serialVersionUID = 1L;

        @Override
        public void add(String property, ActionMessage error) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(ActionMessages errors) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * Per-thread flag telling findForward to redirect the browser to the Web Admin listener.
     */
    private static final ThreadLocal<Boolean> WEB_ADMIN_LISTENER_RESTARTED = new ThreadLocal<Boolean>();

    /**
     * Sets the per-thread Web Admin listener restart flag.
     *
     * @param restarted
     */
    public final static synchronized void setWebAdminListenerRestarted(boolean restarted) {
        if (logger.isFinerEnabled()) {
            logger.finer("restarted=" + restarted);
        }
        WEB_ADMIN_LISTENER_RESTARTED.set(restarted ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Gets the per-thread Web Admin listener restart flag.
     *
     * @return
     */
    public final static synchronized boolean isWebAdminListenerRestarted() {
        // Null means the flag was never set on this thread and is treated as false.
        final Boolean wasRestarted = WEB_ADMIN_LISTENER_RESTARTED.get();
        return wasRestarted == null ? false : wasRestarted.booleanValue();
    }

    /**
     * Stores everything the "redirect" forward's page reads. "window" is "top" when the whole
     * browser window, not just the current frame, should navigate. The restart flag is cleared so
     * that a later findForward on this pooled thread does not redirect again.
     */
    public static ActionForward redirect(final String url, final int delay, final boolean topWindow, final String key, final Object []subsitutionArgs, final HttpServletRequest request, ActionMapping mapping) {
        if (logger.isFinestEnabled()) {
            logger.finest("Redirecting to new URL: " + url);
        }
        request.setAttribute("url", url);
        request.setAttribute("delay", delay);
        request.setAttribute("messageKey", key);
        request.setAttribute("messageArgs", subsitutionArgs);
        request.setAttribute("window", (topWindow ? "top" : "window"));

        WebUtils.setWebAdminListenerRestarted(false);

        return mapping.findForward("redirect");
    }

    private static final ActionForward redirectWebAdmin(final HttpServletRequest request, final ActionMapping mapping) throws UnknownHostException {
        // redirect to the Web Admin listener's port
        final NetworkInterfacePolicy nip = NetworkInterfacePolicy.getNetworkInterfacePolicy();
        final String mgmtHttp = nip.getIpForMgmtListeners();
        String ip = "0.0.0.0".equals(mgmtHttp) ? NetworkUtils.getHostAddress() : mgmtHttp;
        final SystemManager systemManager = SystemManager.getInstance();
        final SystemPolicy systemPolicy = systemManager.getSystemPolicy();
        final int adminPort = systemPolicy.getWebAdminPort();
        final StringBuilder adminUrlBuilder = new StringBuilder();
        adminUrlBuilder.append("https").append("://");
        adminUrlBuilder.append(ip).append(":").append(adminPort);
        adminUrlBuilder.append(request.getContextPath());
        final String adminUrl = adminUrlBuilder.toString();

        // The URL is also the single message argument, so the "system.redirect" text can show
        // where the browser is going.
        return WebUtils.redirect(adminUrl, REDIRECT_DELAY, true, "system.redirect", new String[]{adminUrl}, request, mapping);
    }


    /**
     * Sets the request attributes used by the message page:
     * <p/>
     * <ul>
     * <li> "titleKey" : resource key used for page title.
     * <li> "titleHref" : navigation URL for the title.
     * <li> "headerKey" : resource key used for the header label (defaulted to "message.header").
     * <li> "messageKey" : detail message in resource bundle containing placeholders for argument substitution
     * <li> "messageArgs" : argument list to substitute into messageKey.
     * </ul>
     *
     * @param request          : http request object
     * @param titleKey         such as 'system.status'
     * @param titleHref        such as './statusAction.do'
     * @param labelKey         resource key for the header label, or empty for the default
     * @param messageKey       the actual message to put on the page
     * @param messageArguments possibly null or empty array of Strings
     */
    public static void setMessage(final HttpServletRequest request,
                                  final String titleKey,
                                  final String titleHref,
                                  final String labelKey,
                                  final String messageKey,
                                  final Object[] messageArguments) {
        // An empty or null labelKey falls back to "message.header"; the other values are stored as
        // given, including a null argument array.
        request.setAttribute("titleKey", titleKey);
        request.setAttribute("titleHref", titleHref);
        request.setAttribute("headerKey", StringUtils.isEmpty(labelKey) ? "message.header" : labelKey);
        request.setAttribute(MESSAGE_KEY, messageKey);
        request.setAttribute(MESSAGE_ARGS, messageArguments);
    }

    /**
     * Sets the message page attributes (see setMessage) and returns the "message" forward.
     *
     * @param request          : http request object
     * @param titleKey         such as 'system.status'
     * @param titleHref        such as './statusAction.do'
     * @param labelKey         resource key for the header label, or empty for the default
     * @param messageKey       the actual message to put on the page
     * @param messageArguments possibly null or empty array of Strings
     * @param mapping          such as mapping
     */
    public static ActionForward message(final HttpServletRequest request,
                                        final String titleKey,
                                        final String titleHref,
                                        final String labelKey,
                                        final String messageKey,
                                        final Object[] messageArguments,
                                        final ActionMapping mapping) {
        setMessage(request, titleKey, titleHref, labelKey, messageKey,
                messageArguments);
        return mapping.findForward("message");
    }

    /**
     * Errors live under the Struts ERROR_KEY attribute, so every helper in one request adds to the
     * same instance that the error tags later render.
     */
    public static ActionErrors getOrCreateErrors(final HttpServletRequest request) {
        ActionErrors errors = (ActionErrors) request.getAttribute(Globals.ERROR_KEY);
        if (errors == null) {
            errors = new ActionErrors();
            request.setAttribute(Globals.ERROR_KEY, errors);
        }
        return errors;
    }

    /**
     * Adds a global message with no substitution arguments.
     */
    public static void addMessage(ActionMessages messages, String messageKey) {
        messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(messageKey));
    }

    /**
     * Simulate struts <html:errors property="fieldName"/> by adding errors to the Struts scoped ActionErrors
     *
     * @param errors
     * @param fieldName
     * @param e
     */
    public static void addError(ActionErrors errors, String fieldName, Throwable e) {
        // The addError overloads all end in the five-argument version; this one uses the
        // "common.msg" key and logs the exception.
        addError(errors, fieldName, "common.msg", e);
    }

    /**
     * Simulate struts <html:errors property="fieldName"/> by adding errors to the Struts scoped ActionErrors
     *
     * @param errors
     * @param fieldName
     * @param e
     * @param logError whether the exception is also logged
     */
    public static void addError(ActionErrors errors, String fieldName, Throwable e, boolean logError) {
        addError(errors, fieldName, "common.msg", e, logError);
    }

    /**
     * Simulate struts <html:errors property="fieldName"/> by adding errors to the Struts scoped ActionErrors
     *
     * @param errors
     * @param fieldName
     * @param resourceKey
     * @param e
     */
    public static void addError(ActionErrors errors, String fieldName, String resourceKey, Throwable e) {
        addError(errors, fieldName, resourceKey, e, true);
    }

    /**
     * Simulate struts <html:errors property="fieldName"/> by adding errors to the Struts scoped ActionErrors
     *
     * @param errors
     * @param fieldName
     * @param resourceKey
     * @param e
     * @param logError whether the exception is also logged
     */
    public static void addError(final ActionErrors errors, final String fieldName, final String resourceKey, final Throwable e, final boolean logError) {
        // Worked example: message "Save failed" with a cause message "disk full" gives "Save
        // failed : disk full". A null message with no cause gives an empty string, and a null
        // message with a cause gives " : " followed by the cause's text.
        final String msg = e.getMessage();

        // append the cause's message unless it is already contained
        final StringBuilder fullMsgBld = new StringBuilder();
        if (msg != null) {
            fullMsgBld.append(msg);
        }
        final Throwable inner = e.getCause();
        if (inner != null) {
            final String m = inner.getMessage();
            // The cause text is skipped when it is already part of the message. This happens, for
            // instance, when an exception is built from its cause alone, because its message is
            // then the cause's toString.
            if (!StringUtils.isEmpty(m) && (msg == null || !msg.contains(m))) {
                fullMsgBld.append(" : ").append(m);
            }
        }

        errors.add(fieldName, new ActionMessage(resourceKey, fullMsgBld.toString()));
        // log reports the exception's message together with the cause's stack.
        if (logError) {
            log(e);
        }
    }

    /**
     * Simulate struts <html:errors property="global"/> by adding errors to the Struts scoped ActionErrors
     *
     * @param errors
     * @param e
     */
    public static void addError(ActionErrors errors, Throwable e) {
        // GLOBAL_MESSAGE errors are shown by an errors tag that has no property.
        addError(errors, ActionMessages.GLOBAL_MESSAGE, e);
    }

    /**
     * Simulate struts <html:errors property="global"/> by adding errors to the Struts scoped ActionErrors
     *
     * @param errors
     * @param e
     * @param logError whether the exception is also logged
     */
    public static void addError(ActionErrors errors, ProcessException e, boolean logError) {
        // Accepts only a ProcessException, unlike the other global overload, and lets the caller
        // turn logging off.
        addError(errors, ActionMessages.GLOBAL_MESSAGE, e, logError);
    }

    /**
     * Message counterpart of getOrCreateErrors, stored under the Struts MESSAGE_KEY.
     */
    public static ActionMessages getOrCreateMessages(final HttpServletRequest request) {
        ActionMessages messages = (ActionMessages) request.getAttribute(Globals.MESSAGE_KEY);
        if (messages == null) {
            messages = new ActionMessages();
            request.setAttribute(Globals.MESSAGE_KEY, messages);
        }
        return messages;
    }

    /**
     * Passes null messages, so only errors can trigger the input forward.
     */
    public static ActionForward findForward(final HttpServletRequest request, final ActionMapping mapping, final String forwardName, final ActionErrors errors) {
        return findForward(request, mapping, forwardName, null, errors);
    }

    /**
     * Looks up the ActionForward for the forwardName in the action mapping.
     *
     * @param request     For the web admin listener redirect case the collected info is expected to be in this object.
     * @param mapping     The mapping.
     * @param forwardName The forward name, usually 'success'. Any other value (such as 'cancel') must be
     *                    defined in the struts-config.
     * @param messages    If messages are not empty, then the input forward will be used
     * @param errors      If errors are not empty, then the input forward will be used (org.apache.struts.action.Action.input)
     * @return The ActionForward.
     */
    public static ActionForward findForward(final HttpServletRequest request, final ActionMapping mapping, final String forwardName, final ActionMessages messages, final ActionErrors errors) {
        // The restart flag wins over everything: when it is set, errors and messages are ignored.
        // If the host address cannot be resolved, the failure is logged and control falls through
        // to the named forward, not to the input forward, because the input check is in the else
        // branch.
        if (isWebAdminListenerRestarted()) {
            try {
                final ActionForward redirectForward = redirectWebAdmin(request, mapping);
                if (redirectForward != null && redirectForward.getPath() != null) {
                    if (logger.isFinestEnabled()) {
                        logger.finest("returning redirectForward: " + redirectForward.getPath());
                    }
                    return redirectForward;
                }
            } catch (UnknownHostException uhe) {
                logger.finest(uhe.getMessage(), uhe);
            }
        }
        else if ((errors != null && !errors.isEmpty()) || (messages != null && !messages.isEmpty())) {
            // The input forward is used only when the mapping declares an input path; otherwise
            // even a request with errors continues to the named forward.
            final ActionForward inputForward = mapping.getInputForward();
            if (inputForward != null && inputForward.getPath() != null) {
                if (logger.isFinestEnabled()) {
                    logger.finest("returning inputForward: " + inputForward.getPath());
                }
                return inputForward;
            }
        }

        // Only non-default forwards are logged, to keep the finest log focused on unusual
        // navigation.
        if (logger.isFinestEnabled() && !WebUtils.SUCCESS.equals(forwardName)) {
            logger.finest("forwarding to " + forwardName);
        }
        return mapping.findForward(forwardName);
    }

    /**
     * Shorthand for the "success" forward, switched to the input forward on errors.
     */
    public static ActionForward findForward(final HttpServletRequest request, final ActionMapping mapping, final ActionErrors errors) {
        return findForward(request, mapping, WebUtils.SUCCESS, errors);
    }

    /**
     * Returns the name of the logged user.
     *
     * @return Returns the user name, or an empty string if there is no logged user.
     */
    public static String getLoggedUsername() {
        // Returns an empty string rather than null, so callers can display or concatenate the name
        // without a check.
        final AccessUser user = getLoggedUser();
        return (user == null) ? "" : user.getUsername();
    }

    /**
     * Returns the logged user
     *
     * @return Returns the user. May be null if there is no current session.
     */
    public static AccessUser getLoggedUser() {
        // Null both when there is no current access session and when the session has no user.
        final SessionContext context = AccessManager.getInstance().getCurrentSession();
        return (context == null) ? null : context.getUser();
    }

    /**
     * When the class has no matching getter, getComparator returns null and the array is left in
     * its original order.
     */
    public static <T> void sortByProperty(T[] arr, Class<?> clazz, String propertyName, boolean ascending) {
        Comparator<T> c = getComparator(clazz, propertyName, ascending, null);
        if (c != null) {
            Arrays.sort(arr, c);
        }
    }

    public static <T> void sortByProperty(List<T> list, Class<?> clazz, String propertyName, boolean ascending) {
        sortByProperty(list, clazz, propertyName, ascending, null);
    }

    /**
     * Sorts a list by a property, optionally using a comparator for the property values.
     *
     * @param list
     * @param clazz        The class containing the property.
     * @param propertyName The property name for the getter.
     * @param ascending    The order flag.
     * @param comp         A comparator which compares the property values, or null for their natural order.
     * @param <T>          The list's type.
     */
    public static <T> void sortByProperty(List<T> list, Class<?> clazz, String propertyName, boolean ascending, Comparator<?> comp) {
        // Unchecked cast: comp actually compares property values, not list elements, despite being
        // typed on T. GenericComparator passes it the getter results.
        Comparator<T> c = getComparator(clazz, propertyName, ascending, (Comparator<T>) comp);
        if (c != null) {
            list.sort(c);
        }
    }

    /**
     * Does a case insensitive contains search.
     *
     * @param list  List of input objects.
     * @param clazz Class of input objects, used for finding getter methods for search field.
     * @param field The property name for the getter.
     * @param term  Search term.
     * @param <T>   list and class type.
     * @return the matching objects, or the given list if the term is empty.
     */

    public static <T> List<T> search(final List<T> list, final Class<? extends T> clazz,
                                     final String field, final String term) {
        // Delegates with an empty exception list, so only substring matches are kept.
        return search(list, clazz, field, term, new String[0]);
    }

    /**
     * Returns the same list instance when the term is empty, otherwise a new list. Values whose
     * string equals one of the exceptions are always kept. Matching is case-insensitive on the
     * lowercased text; for example, term "Ab" matches "xABy". An empty field compares each
     * element's toString.
     */
    public static <T> List<T> search(final List<T> list, final Class<? extends T> clazz,
                                     final String field, final String term,
                                     final String[] exceptions) {
        if (StringUtils.isEmpty(term)) {
            return list;
        }
        final List<String> exceptionList = Arrays.asList(exceptions);
        final List<T> result = new ArrayList<T>(list.size());
        final String searchTerm = term.toLowerCase();
        if (StringUtils.isEmpty(field)) {
            for (final T value : list) {

                final String str = value.toString();
                if (exceptionList.contains(str) || str.toLowerCase().contains(searchTerm)) {
                    result.add(value);
                }
            }
        } else {
            // One try block wraps the whole loop. A missing getter, a null property value or a
            // failing getter ends the search, and the matches found so far are returned.
            try {
                final Method m = getMethod(clazz, field);
                for (final T value : list) {

                    final String str = m.invoke(value, (Object[]) null).toString();
                    if (exceptionList.contains(str) || str.toLowerCase().contains(searchTerm)) {
                        result.add(value);
                    }
                }
            } catch (final Exception e) {
                logger.finest("Cannot perform search", e);
            }
        }
        return result;
    }

    /**
     * Looks up a public no-argument getter, including inherited ones, as Class.getMethod does.
     */
    private static <T> Method getMethod(Class<? extends T> clazz, String propertyName) throws NoSuchMethodException {
        return clazz.getMethod(getGetMethod(propertyName).toString(), (Class[]) null);
    }

    /**
     * Builds "get" plus the property name with only its first character uppercased; for example,
     * "second" becomes "getSecond".
     */
    private static StringBuilder getGetMethod(String propertyName) {
        String prefix = "get";
        StringBuilder sb = new StringBuilder(prefix + propertyName);
        int index = prefix.length();
        sb.setCharAt(index, Character.toUpperCase(sb.charAt(index)));
        return sb;
    }

    /**
     * Helper that validates the supplied group and user policies and returns false if the association is invalid.
     * @param group
     * @param user
     * @return true if it is okay to save association.
     */
    public static boolean validAssociation(GroupPolicy group, UserPolicy user) {
        // Turns the ValidationException from GroupPolicy.validAssociation into false; the reason
        // is only logged at finest level.
        boolean isValid = true;
        try {
            group.validAssociation(user);
        } catch (ValidationException ve) {
            logger.finest(ve.getMessage(), ve);
            isValid = false;
        }
        return isValid;
    }

    /**
     * Returns the best available locale from the HTTPRequest then from the HttpSession.
     *
     * @param request the HTTP request from which the Locale will be best extracted.
     * @return the best available locale from the HTTPRequest then from the HttpSession, else Locale.ROOT.
     */
    public static final Locale getLocale(final HttpServletRequest request) {
      // Order is the request locale, then the Struts locale stored in the session, then
      // Locale.ROOT. Per the servlet API, request.getLocale falls back to the server default, so
      // the session is consulted only if that call yields null. request.getSession() creates a
      // session when none exists.
      Locale locale = null;
      if (request != null) {
        locale = request.getLocale();
      }
      if (locale == null && request != null) {
        HttpSession httpSession = request.getSession();
        if (httpSession != null) {
          locale = (Locale) httpSession.getAttribute(Globals.LOCALE_KEY);
        }
      }
      if (locale == null) {
        locale = Locale.ROOT;
      }
      return locale;
    }

    /**
     * Sets the Locale as an attribute in the HttpSession.
     * Also passes through to JSTL.
     *
     * @param locale
     * @param session
     */
    public static final void setLocale(Locale locale, HttpSession session) {
        // Updates the access session, the Struts session key and the JSTL formatting locale
        // together, so Struts and JSTL tags render in the same language. A current access session
        // must exist, because its result is used without a null check.
        AccessManager.getInstance().getCurrentSession().setLocale(locale);
        session.setAttribute(Globals.LOCALE_KEY, locale);
        Config.set(session, Config.FMT_LOCALE, locale);
    }

    /**
     * Passes a null argument, which the next overload turns into one empty argument.
     */
    public static String lookupMessage(final String key) {
        return lookupMessage(key, null);
    }

    /**
     * A null argument becomes "" so a placeholder in the message renders as empty text rather than
     * "null".
     */
    public static String lookupMessage(final String key, final Object arg) {
        return lookupMessage(key, new Object []{arg == null ? "" : arg});
    }

    /**
     * Looks in the admin bundle first; when the result contains the "[MISSING RESOURCE]" marker,
     * the logging bundle is tried with the same key and arguments, and its result is returned
     * whatever it is.
     */
    public static String lookupMessage(final String key, final Object []args) {
        String value = ResourceBundleWrapper.WEBADMIN.getString(key, args);

        if (value.contains("[MISSING RESOURCE]")) {
            value = ResourceBundleWrapper.LOGGING.getString(key, args);
        }

        return value;
    }

    /**
     * mapper translates error codes into form property names. For example, with {5 -> "port"}, a
     * context with code 5 becomes an error on "port". Codes without an entry are not lost but
     * become global errors.
     */
    public static void handleMultiFieldValidationException(MultiFieldValidationException exception, ActionErrors errors, Map<Integer, String> mapper) {
        List<ErrorContext> errorList = exception.getErrors();
        for (ErrorContext context : errorList) {
            int errorID = context.getErrorCode();
            String property = mapper.get(errorID);
            if (property != null) {
                logger.finest("adding error for field " + property);
                errors.add(property, new ActionMessage("common.msg", context.getMessage()));
            } else {
                // no field mapping: report as a global error
                logger.finer("Can't find field mapping for error context: " + errorID);
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", context.getMessage()));
            }
        }
    }

    /**
     * Each import context names its own field, so no code-to-field mapper is needed here.
     */
    public static void handleIndefiniteFieldValidationException(IndefiniteFieldValidationException exception, ActionErrors errors) {
        for (ImportErrorContext context : exception.getErrors()) {
            errors.add(context.getFieldName(),
                    new ActionMessage("common.msg", context.getMessage()));
        }
    }

    /**
     * Writes the content to the browser as a file download.
     * The writer is always closed, whether it completely succeeds or not.
     *
     * @param content
     * @param fileName
     * @param response
     * @param errors
     */
    public static void saveToFile(String content, String fileName, HttpServletResponse response, ActionErrors errors) {
        // Headers must be set before the body is written. Closing the PrintWriter in
        // try-with-resources also closes the response stream. Write failures become a global error
        // rather than an exception.
        setContentDisposition(response, fileName, "application/octet-stream");
        try (PrintWriter out = new PrintWriter(response.getOutputStream())) {
                out.print(content);
                out.flush();
        } catch (IOException ioe) {
            logger.finest("Error occurred writing to output stream", ioe);
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", ioe.getMessage()));
        }
    }

    /**
     * Sets the download headers before returning the stream, so the caller writes the body and is
     * responsible for closing it.
     */
    public static OutputStream getResponseOutputStream(String fileName, HttpServletResponse response) throws IOException {
        setContentDisposition(response, fileName, "application/octet-stream");
        return response.getOutputStream();
    }

    /**
     * Streams data to the browser.
     *
     * @param bytes
     * @param fileName
     * @param contentType
     * @param response
     * @param errors
     */
    public static void saveToFile(byte[] bytes, String fileName, String contentType, HttpServletResponse response, ActionErrors errors) {
        // The same content type is sent in the Content-Disposition call and again by
        // streamToBrowser.
        setContentDisposition(response, fileName, contentType);
        streamToBrowser(bytes, response, errors, contentType);
    }

    /**
     * Streams data to the browser.
     * Stream should always be closed, whether it completely succeeds or not.
     *
     * @param bytes
     * @param fileName
     * @param response
     * @param errors
     */
    public static void saveToFile(byte[] bytes, String fileName, HttpServletResponse response, ActionErrors errors) {
        saveToFile(bytes, fileName, "application/octet-stream", response, errors);
    }

    /**
     * The content type is set only when non-empty, leaving any earlier value otherwise. The stream
     * is closed in finally even after a write failure, and close errors are ignored because the
     * write result has already been recorded.
     */
    public static void streamToBrowser(byte[] bytes, HttpServletResponse response, ActionErrors errors, String contentType) {
        OutputStream out = null;
        try {
            if (!StringUtils.isEmpty(contentType)) {
                response.setContentType(contentType);
            }
            out = response.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException ioe) {
            logger.finest("Error occurred writing to output stream", ioe);
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", ioe.getMessage()));
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
                // ignored
            }
        }
    }

    /**
     * The cookie lives for COOKIE_LIFE_SECONDS (365 days) and is marked secure, so browsers send
     * it back only over HTTPS.
     */
    public static final void addCookie (String name, String value, HttpServletResponse response)
    {
      Cookie cookie = new Cookie(name, value);
      cookie.setMaxAge(COOKIE_LIFE_SECONDS);
      cookie.setSecure(true);
      response.addCookie(cookie);
    }
    
    /**
     * Returns the first cookie with that exact, case-sensitive name, or null when the request has
     * no cookies or none matches.
     */
    public static final Cookie getCookie (String name, HttpServletRequest request)
    {
      final Cookie[] cookies = request.getCookies();
      Cookie result = null;
      if (cookies != null) {
        for (Cookie curCookie : cookies) {
          if (name.equals(curCookie.getName())) {
            result = curCookie;
            break;
          }
        }
      }
      return result;
    }

  /**
   * Fetch with no credentials and no SSL initiation policy; failures land in errors.
   */
  public static final byte[] getBytesFromURL(String fileURL, ActionErrors errors) {
    return getBytesFromURL(fileURL, errors, null, null, null);
  }

  /**
   * Returns null whenever errors is non-empty after the call, including errors the caller added
   * before, so a form that already has errors never gets the bytes.
   */
  public static final byte[] getBytesFromURL(String fileURL,
                                             ActionErrors errors,
                                             String user, String password, String sslInitiationPolicy) {
    HttpResult httpResult = getHttpResultFromURL(fileURL, errors, user, password, sslInitiationPolicy);
    if (errors.isEmpty() && httpResult != null) {
      return httpResult.getBytes();
    } else {
      return null;
    }
  }

  /**
   * Converts each failure into a global error and returns null instead of throwing. The specific
   * catches must precede IOException because both exceptions are subclasses of it.
   */
  public static final HttpResult getHttpResultFromURL(String fileURL, ActionErrors errors,
                                                      String user, String password, String sslInitiationPolicy) {
    try {
      return getHttpResultFromURL(new HttpRequest(fileURL, user, password, getSslInitiationPolicy(sslInitiationPolicy)), new HttpResult());
    } catch (MalformedURLException e) {
      logger.finest(e.getMessage(), e);
      errors.add(ActionMessages.GLOBAL_MESSAGE,
                 new ActionMessage("common.error.malformedUrl",
                                   e.getMessage()));
    } catch (SSLHandshakeException e) {
      logger.finest(e.getMessage(), e);
      // For a handshake failure, the cause's message replaces the outer one when there is a cause.
      String cmnName = e.getMessage();
      Throwable cause = e.getCause();
      if (cause != null) {
        cmnName = cause.getMessage();
      }
      // The text is HTML-escaped because it is substituted into a page and can contain
      // remote-supplied text.
      String errMsg = StringEscapeUtils.escapeHtml(cmnName);
      errors.add(ActionMessages.GLOBAL_MESSAGE,
                 new ActionMessage("common.error.urlIOException",
                                   errMsg));
    } catch (IOException e) {
      // Unlike the malformed-URL and handshake cases, general I/O failures are logged at error
      // level through log.
      WebUtils.log(e);
      // the message may carry the remote server's response text
      errors.add(ActionMessages.GLOBAL_MESSAGE,
                 new ActionMessage("common.error.urlIOException",
                                   StringEscapeUtils.escapeHtml(e.getMessage())));
    }
    return null;
  }

  /**
   * Returns the raw bytes from the url
   *
   * @param fileURL The url as a string
   * @param user the user
   * @param password the password
   * @param sslInitiationPolicy the name of the SSL initiation policy for an https URL; null or
   *        empty for none
   * @return The bytes
   * @throws IOException
   */
  public static byte[] getBytesFromURL(String fileURL, String user, String password, String sslInitiationPolicy) throws IOException {
    // Same fetch without error collection: every failure propagates to the caller as an
    // IOException.
    return getHttpResultFromURL(new HttpRequest(fileURL, user, password, getSslInitiationPolicy(sslInitiationPolicy)), new HttpResult()).getBytes();
  }

  /**
   * @return the SSL initiation policy of the given name; null for a null or empty name
   */
  private static SslInitiationPolicy getSslInitiationPolicy(String name) {
    // A null or empty name yields no policy, so https connections get SslUtils.applySslSettings
    // with a null policy.
    return StringUtils.isEmpty(name) ? null : SecurityPolicyManager.getInstance().getSslInitiationPolicy(name);
  }

  /**
   * Returns the raw bytes from the url
   *
   * @param fileURL The url as a string
   * @param user
   * @param password
   * @param postBody if non-null, content should be present in POST body.
   * @param contentType
   * @param proxyPolicy
   * @param httpMethod
   * @return The bytes
   * @throws IOException
   */
  public static byte[] getBytesFromURL(String fileURL, String user, String password, byte[] postBody, String contentType, ProxyPolicy proxyPolicy, String httpMethod) throws IOException {
    // Returns only the body; the status headers and URLs gathered in HttpResult are dropped.
    return getHttpResultFromURL(fileURL, user, password, postBody, contentType, proxyPolicy, httpMethod).getBytes();
  }

  public static HttpResult getHttpResultFromURL(String fileURL,
                                                String user,
                                                String password,
                                                byte[] postBody,
                                                String contentType,
                                                ProxyPolicy proxyPolicy,
                                                String httpMethod) throws IOException {
    // Wraps the arguments in an HttpRequest and fills a fresh HttpResult.
    return getHttpResultFromURL(new HttpRequest(fileURL, user, password, postBody, contentType, proxyPolicy, httpMethod), new HttpResult());
  }


  /**
   * Steps, in order: open the connection (through the proxy policy if one is given), set
   * User-Agent, check the protocol, add proxy and basic authentication headers, apply SSL
   * settings, set content type, method and extra headers, send any body, then read. The checks can
   * run after openConnection because a URLConnection connects only when streams or headers are
   * first requested.
   */
  public static HttpResult getHttpResultFromURL(HttpRequest request, HttpResult result) throws IOException {
    InputStream in = null;
    OutputStream out = null;
    URLConnection urlc = null;
    try {
      final String fileURL = request.getUrl();
      if (logger.isFineEnabled()) {
        logger.fine("WA_RETRIEVING_URL", fileURL);
      }
      URL url = new URL(fileURL);

      ProxyPolicy proxyPolicy = request.getProxyPolicy();
      urlc = (proxyPolicy == null) ? url.openConnection() : proxyPolicy.openUrlConnection(url);
      // The URL is recorded before connecting; setFinalUrl below records where redirects ended.
      result.setOriginalUrl(urlc.getURL());
      urlc.addRequestProperty("User-Agent", WebUtils.lookupMessage("wa.user.agent.value"));

      String protocol = url.getProtocol();
      // Prefix check: "http", "https" and "ftp" pass, while "file" or "jar" throw
      // MalformedURLException with a localized message.
      if (!(protocol.startsWith("http") || protocol.startsWith("ftp"))) {
        throw new MalformedURLException(WebUtils.lookupMessage("wu.unknown.protocol",
                                                               protocol));
      }

      HttpUtil.addProxyAuthHeader(urlc);
      String user = request.getBasicAuthUser();
      // A null or blank user means no Authorization header; the password may be null.
      if (user != null && !user.trim().isEmpty()) {
        String password = request.getBasicAuthPass();
        HttpUtil.addBasicAuthHeader(urlc, user, password);
      }

      // SSL settings apply only to https connections; plain http and ftp skip this step.
      if (urlc instanceof HttpsURLConnection) {
        SslInitiationPolicy sip = request.getSslInitiationPolicy();
        HttpsURLConnection sslConn = (HttpsURLConnection) urlc;
        SslUtils.applySslSettings(sslConn, sip);
      }

      final String contentType = request.getContentType();
      if (!StringUtils.isEmpty(contentType)) {
        urlc.setRequestProperty("Content-Type", contentType);
      }
      
      final String httpMethod = request.getHttpMethod();
      // Sets the method only when one is given; otherwise the connection's default is used.
      if (!StringUtils.isEmpty(httpMethod)) {
        ((HttpURLConnection)urlc).setRequestMethod(httpMethod);
      }

      // Set any given Headers
      final Map<String, String> headers = request.getHeaders();
      if (headers != null) {
        final Set<Map.Entry<String, String>> headerAsSet = headers.entrySet();
        for (Map.Entry<String, String> header : headerAsSet) {
          // Compared ignoring case, so a Content-Type entry in the header map never overrides the
          // request's own contentType.
          if (header.getKey().equalsIgnoreCase("Content-Type")) {
            continue;
          }
          urlc.setRequestProperty(header.getKey(), header.getValue());
        }
      }

      final byte[] postBody = request.getContent();

      // Timeouts are set only when a body is sent; requests without a body keep the connection's
      // defaults. With HttpURLConnection, enabling output turns a default GET into a POST.
      if (postBody != null && postBody.length > 0) {
        urlc.setDoOutput(true);
        urlc.setReadTimeout((int)Duration.ofMinutes(2).toMillis()); // 2 minutes
        urlc.setConnectTimeout((int)Duration.ofSeconds(10).toMillis()); // 10 seconds

        out = new BufferedOutputStream(urlc.getOutputStream());
        out.write(postBody);
        out.flush();
      }

      in = urlc.getInputStream();
      // The whole response body is buffered in memory before the method returns.
      result.setBytes(IOUtils.toByteArray(IOUtils.toBufferedInputStream(in)));
      // getURL is read after the response arrives, so it reflects followed redirects.
      result.setFinalUrl(urlc.getURL()); // for http redirects, getURL returns updated URL
      result.setHeaderFields(urlc.getHeaderFields());
    } catch (IOException e) {
      // HTTP error statuses make getInputStream throw. The error body and headers are stored
      // first, so a caller that supplied its own HttpResult can still read them. The rethrown
      // message is "<status message> : <original message>", for example "Not Found : " plus the
      // original text.
      if (urlc instanceof HttpURLConnection) {
        HttpURLConnection huc = (HttpURLConnection) urlc;
        setBytes(result, huc.getErrorStream());
        result.setHeaderFields(urlc.getHeaderFields());
        String message = huc.getResponseMessage();
        if (!StringUtils.isEmpty(message)) {
          message += " : " + e.getMessage();
          throw new IOException(message);
        }
      }
      // re-throw
      throw e;
    } catch (IllegalArgumentException iae) {
      // e.g. an illegal port value in the url
      MalformedURLException mue = new MalformedURLException(iae.getMessage());
      // Invalid URL parts such as an illegal port surface as IllegalArgumentException; rethrowing
      // them as MalformedURLException makes callers report them as malformed URLs.
      throw mue;
    } finally {
      // Closes the input stream if reading started; the output stream is closed here only when no
      // input stream was obtained.
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          //ignore
        }
      } else if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          //ignore
        }
      }
    }
    return result;
  }

  /**
   * Stores the error stream's bytes in the result, if there is an error stream.
   *
   * @param result    The structure containing the retrieved result.
   * @param errStream The error stream, which may be null.
   * @throws IOException If there is a problem buffering the input stream.
   */
  private static void setBytes(HttpResult result, InputStream errStream) throws IOException {
    // A null error stream, for example when the connection failed before any response, leaves the
    // result's bytes unchanged.
    if (errStream != null) {
      result.setBytes(IOUtils.toByteArray(IOUtils.toBufferedInputStream(errStream)));
    }
  }

  /**
   * Flag attribute telling the rendered page to refresh its domain list.
   */
  public static void updateDomainList(HttpServletRequest request) {
    request.setAttribute("updateDomainList", Boolean.TRUE);
  }

  /**
   * Pairs 0 and 1 with the AM and PM labels of the admin bundle's locale, for a time-period select
   * box.
   */
  public static List<Pair<Integer, String>> getTimePeriodDropdown() {
    String[] ampm = getAmPmStrings();
    List<Pair<Integer, String>> list = new ArrayList<Pair<Integer, String>>(2);
    list.add(new Pair<Integer, String>(0, ampm[0]));
    list.add(new Pair<Integer, String>(1, ampm[1]));
    return list;
  }

  public static String[] getAmPmStrings() {
    // The labels follow the resource bundle's locale, not the request's locale.
    DateFormatSymbols dfs = new DateFormatSymbols(ResourceBundleWrapper.WEBADMIN.getLocale());
    return dfs.getAmPmStrings();
  }

  /**
   * Worked values: (0, 5) gives "12:05" and (9, 30) gives "9:30". Hours are neither padded nor
   * reduced, so 13 stays "13".
   */
  public static String formatTime(int hour, int min) {
    String hourStr = (hour == 0) ? "12" : String.valueOf(hour);
    String minutes = (min < DOUBLE_DIGIT_MINUTES_MIN) ? "0" + min : String.valueOf(min);
    return hourStr + ":" + minutes;
  }

  public static void addOptionIfInvalid(List<String> list, String value) {
    WebUtils.addOptionIfInvalid(list, value, "");
  }

  /**
   * When the current value is non-empty, is not in the list and is not the skip value, a localized
   * "invalid option" text built from the value is inserted at index 0. For example, with list [a,
   * b] and value c, the message for c is inserted first. The list gets that message text, not c
   * itself.
   */
  public static void addOptionIfInvalid(List<String> list, String value, String skip) {
    if (!StringUtils.isEmpty(value) && !list.contains(value) && !skip.equals(value)) {
      list.add(0, WebUtils.lookupMessage("common.option.invalid", value));
    }
  }

  /**
   * Formats as "yyyy/MM/dd HH:mm" while holding the formatter's lock.
   */
  public static final String format(final Date date) {
    synchronized (DATE_FORMAT) {
      return DATE_FORMAT.format(date);
    }
  }

  /**
   * Returns true as soon as any cookie has a name outside WEBADMIN_COOKIES, false for null or when
   * only listed cookies are present. Only names are inspected, never values.
   */
  public static final boolean performCookieAuth(Cookie[] cookies) {
    boolean authorized = false;
    if(cookies!=null)
    {
      for(Cookie cookie:cookies)
      {
        final String name = cookie.getName();
        if(!WEBADMIN_COOKIES.contains(name))
        {
          authorized=true;
          break;
        }
      }
    }
    return authorized;
  }

  /**
   * @param request the request, whose "showExpanded" parameter takes precedence
   * @param cookie  the expanded view cookie, may be null
   * @return boolean do we show the expanded or non expanded form
   */
  public static boolean isExpanded(HttpServletRequest request, Cookie cookie) {
    // A "showExpanded" parameter of "true" or "false", in any case, wins. Otherwise a cookie value
    // of "true" expands. Everything else, including a missing cookie, collapses.
    boolean showExpanded;
    String expandedParam = request.getParameter("showExpanded");
    if ("true".equalsIgnoreCase(expandedParam)) {
      showExpanded = true;
    } else if ("false".equalsIgnoreCase(expandedParam)) {
      showExpanded = false;
    } else if (cookie != null && "true".equalsIgnoreCase(cookie.getValue())) {
      showExpanded = true;
    } else {
      showExpanded = false;
    }
    return showExpanded;
  }

  /**
   * The cookie is rewritten on every call, so a choice made once through the request parameter
   * persists for later requests that omit it.
   */
  public static void setExpandedView(ExpandableForm form, HttpServletRequest request, HttpServletResponse response,
                                     String cookieName) {
    Cookie cookie = WebUtils.getCookie(cookieName, request);
    boolean showExpanded = WebUtils.isExpanded(request, cookie);
    WebUtils.addCookie(cookieName, Boolean.toString(showExpanded), response);
    form.setShowExpanded(showExpanded);
  }

  /**
   * LinkedHashSet keeps the previous order and drops duplicates. A parameter named "<id>_expand"
   * adds the decoded id, and "<id>_collapse" removes it. index > 0 requires a non-empty id before
   * the suffix. A name containing both suffixes counts as an expand, because that check runs
   * first.
   */
  public static void populateExpandedRowIds(ExpandableForm form, HttpServletRequest request) {
    Set<String> prevExpandedIds = new LinkedHashSet<String>();
    // Get the ids of rows that were expanded previously
    String[] prevExpanded = form.getExpandedRowIds();
    if (prevExpanded != null) {
      prevExpandedIds.addAll(Arrays.asList(prevExpanded));
    }

    // Loop through request parameters to get the _expand and _collapse ids
    Enumeration paramEnum = request.getParameterNames();
    while (paramEnum.hasMoreElements()) {
      String paramName = (String) paramEnum.nextElement();
      int index = paramName.indexOf("_expand");
      if (index > 0) {
        // We found an _expand, add the exact component before the id to the expanded list
        prevExpandedIds.add(PathDecoder.decode(paramName.substring(0, index)));
      } else {
        index = paramName.indexOf("_collapse");
        if (index > 0) {
          // We found a _collapse, remove the exact component before id from the expanded list
          prevExpandedIds.remove(PathDecoder.decode(paramName.substring(0, index)));
        }
      }
    }

    form.setExpandedRowIds(prevExpandedIds.toArray(new String[0]));
  }



    /**
    * Builds the wsdl action path from the specified URI by looking up the webservice type from the given
    * pid and appending the services suffix ('_WebService_<WEB_SERVICE_TYPE>). Returns the URI unchanged
    * if the pid does not belong to a web service project.
    *
    * @param uriPath
    * @param pid
    * @return
    */
   public static final String getWsdlActionPath(final String uriPath, final Integer pid) {

       // Any failure, such as an unknown pid or a node without a project, is logged at finest
       // level, and the URI is returned unchanged, as it is for non-web-service projects.
       try {
           final NamespaceManager nsm = NamespaceManager.getInstance();
           final FSProjectNode project = nsm.getProjectOf(nsm.getNodeById(pid));
           if (project.getType() != NodeType.FS_WEB_SERVICE_PROJECT_NODE) {
               return uriPath;
           }

           return getWsdlActionPath(uriPath, ((FSWebServiceProjectNode) project).getWebServiceType());
       } catch (Exception exc) {
           logger.finest(exc.getMessage(), exc);
       }
       return uriPath;
   }

    /**
     * Example: "/wsdl/edit.do" with type X becomes "/wsdl/edit_WebService_X.do", and "/wsdl/edit"
     * becomes "/wsdl/edit_WebService_X". The ".do" is moved to the end so the path still maps to
     * an action.
     */
    public static final String getWsdlActionPath(final String uriPath, final WebServiceType webServiceType) {
        String lookup;
        boolean hasDo = false;
        if (uriPath.endsWith(DOT_DO)) {
            hasDo = true;
            lookup = uriPath.substring(0, uriPath.lastIndexOf(DOT_DO));
        } else {
            lookup = uriPath;
        }

        return lookup + WEB_SERVICE_SUFFIX_BASENAME + webServiceType.name() + (hasDo ? DOT_DO : "");
    }

    /**
     * Performs domain validation based on the url path.
     * @param requested
     * @param authenticated
     * @return false if the requested url us outside of the authenticated url domain.
     */
    public static final boolean isInSameAuthDomain(final URL requested, final URL authenticated ) {
        // Protocol and authority (user info, host and port) must match exactly. The requested path
        // must then start with the authenticated path up to and including its last slash. For
        // example, with an authenticated path of "/app/login", "/app/page" passes and "/apps/x"
        // fails. A path without a slash allows everything under "/". Either URL being null gives
        // false.
        boolean isInSameDomain = false;
        if (requested != null && authenticated != null) {
            final String protocol = authenticated.getProtocol();
            final String authority = authenticated.getAuthority();
            isInSameDomain = requested.getProtocol().equals(protocol) && requested.getAuthority().equals(authority);
            if (isInSameDomain) {
                String path = authenticated.getPath();
                if (path.contains(SLASH)) {
                    int lastslash = path.lastIndexOf(SLASH);
                    path = path.substring(0, lastslash + 1);
                } else {
                    path = SLASH;
                }
                final String requestedPath = requested.getPath();
                isInSameDomain = requestedPath.startsWith(path);
            }
        }
        return isInSameDomain;
    }

    /**
     * Returns true if the given SSL Listener policy is currently used by WebAdmin.
     * @param policy
     * @return true if the given SSL Listener policy is currently used by WebAdmin.
     */
    public static final boolean isUsedByWebAdminListener(final SslTerminationPolicy policy) {
        // Compares the policy's reference name with the name stored in the system policy; a null
        // reference name would throw here.
        final SystemManager manager = SystemManager.getInstance();
        final SystemPolicy systemPolicy = manager.getSystemPolicy();
        return policy.getReferenceName().equals(systemPolicy.getSslTerminationPolicy());
    }

    /**
     * Returns true if the given Key Pair is currently used by the WebAdmin SSL listener policy.
     * @param fsKeyPair
     * @return true if the given Key Pair is currently used by WebAdmin.
     */
    public static final boolean isUsedByWebAdminListener(final FSTrustedKeyPair fsKeyPair) {
        // The SSL policy's key pair reference may be indirect, so GlobalVariables resolves it
        // before it is compared with the key pair's reference name.
        final SystemManager manager = SystemManager.getInstance();
        final SystemPolicy systemPolicy = manager.getSystemPolicy();
        final String sslListenerPolicyName = systemPolicy.getSslTerminationPolicy();
        final SecurityPolicyManager secManager = SecurityPolicyManager.getInstance();
        final SslTerminationPolicy sslPolicy = secManager.getSslTerminationPolicy(sslListenerPolicyName);
        final String sslListenerKey = sslPolicy.getKeyPair();
        final String resolvedRef = GlobalVariables.resolveKeyPairReference(sslListenerKey);
        return resolvedRef.equals(fsKeyPair.getReferenceName());
    }

    /**
     * Returns the name of the CSS file used for the licensed product.
     * @return The name of the CSS file used for the licensed product.
     */
    public static String getProductStyleSheet() {
        // With no licensed product reported, the default product's stylesheet is used.
        Product product =
                LicenseManagerFactory.getLicenseManagerInstance().getProduct();
        if (product == null) {
            product = Product.SENTRY;
        }
        return getStylesheet(product);
    }

    private static String getStylesheet(final Product product) {
        String result;
        // Products without their own case share the default sheet with the explicit default case.
        switch (product){
            case PRESIDIO:
                result = "presidio_styles.css";
                break;
            case XWALL:
                result = "xwall_styles.css";
                break;
            case FIA:
                result = "fia_styles.css";
                break;
            case SENTRYSTS:
                result = "sts_styles.css";
                break;
            case SENTRY:
            default:
                result = "sentry_styles.css";
                break;
        }
        return result;
    }


    /**
     * Checks whether the current session may skip the page.
     *
     * If the user or the user's domain restricts menus, returns whether the role lacks access to the
     * session's menu. For a login action, the page is skipped if the menu access check fails, or if the
     * session belongs to a non-default domain whose user is no super user and neither domain nor user
     * restricts menus. For a write check, the page is skipped if a session exists without write permission
     * and the user is no super user.
     *
     * @param isLoginAction indicates if this is for an login action lookup.
     * @param canWrite checks for write access.
     * @return true if the page can be skipped.
     */
    public static boolean canSkipPage(final boolean isLoginAction, final boolean canWrite) {
        // When the user or the user's domain restricts menus, the result comes from the role
        // policy alone and the remaining checks are skipped. The user's role is used when the user
        // restricts menus; otherwise the domain's role is used. For a login action, a
        // ManagerException from checkMenuAccess forces a skip, and no session means no skip.
        boolean skip = false;
        final AccessManager manager = AccessManager.getInstance();
        final SessionContext context = manager.getCurrentSession();
        final Menu menu = (context == null) ? null : context.getMenu();

        if (context != null && menu != null) {
            final DomainPolicy dp = manager.getDomainPolicy(context.getDomainName());
            final AccessUser user = context.getUser();
            if (user.isRestrictMenus() || (dp != null && dp.isRestrictMenus())) {
                return !manager.getRolePolicy(user.isRestrictMenus() ? user.getRolePolicyReferenceName() :
                        dp.getRolePolicyReferenceName()).hasAccess(menu);
            }
        }

        if (isLoginAction) {
            try {
                if (menu != null) {
                    manager.checkMenuAccess(menu);
                }
                // Without a session there is nothing to skip. Otherwise the expression below skips
                // only for a non-"Default" domain whose user is not a super user and where neither
                // domain nor user restricts menus.
                skip = context != null;
                if (skip) {
                    String domainName = context.getDomainName();
                    final AccessUser user = context.getUser();
                    final DomainPolicy dp = manager.getDomainPolicy(domainName);
                    skip = !"Default".equals(domainName) && !user.isSuperUser() && !dp.isRestrictMenus() && !user.isRestrictMenus();
                }
            } catch (ManagerException managerException) {
                skip = true;
            }
        } else if (canWrite) {
            // 2 is the write permission
            skip = context != null && !(context.hasPermissionForCurrentDomain(2) || manager.isCurrentUserSuperUser());
        }
        return skip;
    }

    /**
     * @param paramMap a Map of field values (request parameters or Form fields)
     * @return the node type from the "nodeType" field
     */
    public static NodeType getNodeType(final Map<?, ?> paramMap) {
        // Expects the value to be a String[], as in a request parameter map, and uses only its
        // first element. A non-numeric id, a wrong value type or an unknown id all end in null.
        try {
            if (paramMap != null && paramMap.get("nodeType") != null) {
                String[] nodeTypeList = (String[]) paramMap.get("nodeType");
                if (nodeTypeList.length > 0) {
                    return NodeType.getById(Integer.parseInt(nodeTypeList[0]));
                }
            }
        } catch (Exception ex) {
            // ignore exception and return null below
        }
        return null;
    }

    /**
     * Returns null when the getter does not exist, which makes the sortByProperty overloads leave
     * the input unsorted. The getter is resolved once here and invoked on every comparison.
     */
    private static <T> Comparator<T> getComparator(Class<?> clazz, String propertyName, boolean ascending, final Comparator<T> comp) {
        GenericComparator<T> c = null;
        try {
            Method method = clazz.getMethod(getGetMethod(propertyName).toString(), (Class[]) null);
            c = new GenericComparator<T>(method, comp, ascending, clazz);
        } catch (NoSuchMethodException e) {
            // Method does not exist
            logger.finest(e.getMessage(), e);
        }
        return c;
    }

    public static List<Pair<String, String>> getDropdown(ManagedObject[] objects) {
        return  getDropdown(objects, false);
    }

    /**
     * Pairs are (reference name, label) and are sorted by label, so the visible text is ordered.
     * With includeLabels, non-empty label lists are appended to the display name in parentheses.
     */
    public static List<Pair<String, String>> getDropdown(ManagedObject[] objects, final boolean includeLabels) {
        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        for (ManagedObject obj : objects) {
            String key = obj.getReferenceName();
            String label = obj.getDisplayName();
            if (includeLabels) {
                List<String> labels = obj.getLabels();
                if (labels != null && !labels.isEmpty()) {
                    label += " (" + StringUtils.join(labels) + ")";
                }
            }
            list.add(new Pair<String, String>(key, label));
        }
        sortByProperty(list, Pair.class, "second", true);
        return list;
    }

    /**
     * The archive <name>.zip and <name>.version sit in the help search path, and a copy of the
     * version file is kept inside the extracted directory. A directory without that copy predates
     * version tracking and is deleted. Extraction happens only when the directory is missing or
     * the two version files differ, and then the version file is copied in so the next start skips
     * the work. A missing archive means nothing is done.
     */
    private static void unzipHelpFiles(String productName) throws IOException{
        productName = productName.toLowerCase();
        File zipFile = new File(HelpAction.HELP_DIR_SEARCH_PATH,productName+".zip");
        if(!zipFile.exists()){
            return;
        }

        File helpFilesDir = new File(HelpAction.HELP_DIR_SEARCH_PATH,productName);
        File currentVersionFile = new File(HelpAction.HELP_DIR_SEARCH_PATH,productName+".version");
        File oldVersionFile = new File(helpFilesDir,productName+".version");

        if(helpFilesDir.exists() && !oldVersionFile.exists()){  //old existing help files before version control
            FileUtils2.deleteRecursively(helpFilesDir);
        }

        //if help files already exists and version is same as the new one do not unzip again
        if(!helpFilesDir.exists() || !FileUtils2.haveSameContent(currentVersionFile, oldVersionFile)){
           // Extracts into the shared help directory, the parent of helpFilesDir, rather than into
           // helpFilesDir itself.
           FileUtils2.unzip(helpFilesDir.getParentFile(), new FileInputStream(zipFile), false);
           //copy the current version file into the help directory
           FileUtils2.copyWithParents(currentVersionFile, oldVersionFile);
        }
    }

    /**
     * Deletes the lower-cased product's extracted help directory when present; its archive is left
     * alone.
     */
    private static void deleteOldHelpFiles(String productName){
        productName = productName.toLowerCase();
        File helpFilesDir = new File(HelpAction.HELP_DIR_SEARCH_PATH,productName);
        if(helpFilesDir.exists()){
            FileUtils2.deleteRecursively(helpFilesDir);
        }
    }

    /**
     * Pairs here are (display name, reference name), the reverse of getDropdown(ManagedObject[]),
     * and are sorted by display name. A class without a registered store yields an empty list.
     */
    public static <T extends ManagedObject> List<Pair<String, String>> getDropdown(Class<T> clazz) {
        ManagedObjectStore<T> store = ManagedObjectRegistry.getInstance().getStore(clazz);
        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        if (store != null) {
            for (ManagedObject obj : store.getAll()) {
                addPair(list, obj);
            }
        }
        sortByProperty(list, Pair.class, "first", true);
        return list;
    }

    /**
     * Appends a (display name, reference name) pair, the order the "first"-sorted dropdowns rely
     * on.
     */
    public static void addPair(List<Pair<String, String>> list, ManagedObject obj) {
        final String label = obj.getDisplayName();
        final String reference = obj.getReferenceName();
        list.add(new Pair<String, String>(label, reference));
    }

    /**
     * Same (display name, reference name) layout as the store-based dropdown, filled from the
     * communication manager's policies of the given type.
     */
    public static List<Pair<String, String>> getNetworkPolicyDropdown(Class<? extends AbstractNetworkPolicy> clazz) {
        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        CommunicationManager manager = CommunicationManager.getInstance();
        AbstractNetworkPolicy[] policies = manager.listPoliciesOfType(clazz);
        for (AbstractNetworkPolicy policy : policies) {
            addPair(list, policy);
        }
        sortByProperty(list, Pair.class, "first", true);
        return list;
    }

    /**
     * Returns a List of URI Pairs. The list may b empty but not null.
     *
     * @return List of URI pairs.
     */
    public static List<Pair<String, String>> getUris() {
        // Pairs are (reference name, listener URL) in the manager's order; no sorting is applied.
        List<Pair<String, String>> uriList;
        CommunicationManager manager = CommunicationManager.getInstance();
        AbstractNetworkPolicy[] httpPolicies = manager.listPoliciesOfType(HttpListenerPolicy.class);
        uriList = new ArrayList<Pair<String, String>>(httpPolicies.length);
        for (AbstractNetworkPolicy aPolicy : httpPolicies) {
            HttpListenerPolicy httpPolicy = (HttpListenerPolicy) aPolicy;
            String uriPath = httpPolicy.getURL();
            uriList.add(new Pair<String, String>(httpPolicy.getReferenceName(), uriPath));
        }
        return uriList;
    }

    /**
     * Renders the appropriate uri for this policy.
     *
     * @param remotePolicy the remote policy
     * @param path         path passed on to the policy's server info
     * @return the String of the uri
     */
    public static String getRemoteUri(AbstractRemotePolicy remotePolicy, String path) {
        // Delegates URL construction to the policy's server info; path may be null.
        return remotePolicy.getServerPolicyInfo().toRemoteUrl(path);
    }

    /**
     * Generates and returns a list Pairs of remote policy and it's appropriate URI.
     *
     * @param path   path to the remote application host, or null for default
     * @return a list of pairs of policy and uri
     */
    public static List<Pair<String, String>> getRemoteUris(String path) {
        // One (reference name, URI) pair per remote policy, in the manager's order.
        CommunicationManager cm = CommunicationManager.getInstance();
        AbstractRemotePolicy[] policies = cm.listPoliciesOfType(AbstractRemotePolicy.class);
        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        for (AbstractRemotePolicy policy : policies) {
            String name = policy.getReferenceName();
            String uri = getRemoteUri(policy, path);
            list.add(new Pair<String, String>(name, uri));
        }
        return list;
    }

    /**
     * Defaults the content type to "application/x-www-form-urlencoded".
     */
    public static final void setContentDisposition(final HttpServletResponse response, final String fileName) {
        setContentDisposition(response, fileName, "application/x-www-form-urlencoded");
    }

    public static final void setContentDisposition(final HttpServletResponse response, final String fileName, final String contentType) {
        // The content type is set after the header; both must happen before the body is written.
        response.setHeader(CONTENT_DISPOSITION, getContentDispositionValueForFilename(fileName));
        response.setContentType(contentType);
    }

    /**
     * For "a.txt" this gives: attachment; filename="a.txt"; with the name inserted as given
     * between the quotes.
     */
    public static final String getContentDispositionValueForFilename(final String fileName) {
        return "attachment; filename=\"" + fileName + "\";";
    }

    /**
     * Logs the exception's message, with its cause (or the exception itself if it has none).
     *
     * @param e
     */
    public static final void log(final Throwable e) {
        // The message comes from the outer exception, while the stack trace comes from its cause
        // when there is one, so wrapped failures show the original stack.
        final String msg = e.getMessage();
        Throwable cause = e.getCause();
        if (cause == null) {
            cause = e;
        }
        logger.error("WA_COMMON_ERROR", msg, cause);
    }

    /**
     * Builds a file name of the form name-version-yyMMdd[-qualifier].extension, where name is the
     * system's name or, if that is empty, the given default name. The qualifier is only added when
     * the system's name is used.
     *
     * @param defaultName
     * @param extension
     * @param qualifier
     * @return the suggested file name
     */
    public static String getSuggestedFileName(final String defaultName, final String extension, final String qualifier) {
        // Example: with an empty system name, default "backup", qualifier "q" and extension "xml",
        // the result is "backup-" plus the version, "-", the yyMMdd date and ".xml"; the qualifier
        // is dropped. With system name "gw", it becomes "gw-<version>-<date>-q.xml". A system name
        // equal to the default also drops the qualifier.
        String baseName = SystemUtil.getSystemName();
        if (StringUtils.isEmpty(baseName)) {
            baseName = defaultName;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(baseName);
        sb.append("-").append(Version.SYSTEM_VERSION.getVersion());
        final String date;
        // The shared formatter is used only under its own lock.
        synchronized (SUGGESTED_NAME_DATE_FORMAT) {
            date = SUGGESTED_NAME_DATE_FORMAT.format(new Date());
        }
        sb.append("-").append(date);
        if (!StringUtils.isEmpty(qualifier) && !baseName.equals(defaultName)) {
            sb.append("-").append(qualifier);
        }
        sb.append(".").append(extension);
        return sb.toString();
    }

    /**
     * Prefixes the path with a slash if needed and, if requested, appends ".do" unless it ends
     * with ".do" or ".jsp".
     *
     * @param path
     * @param addDo
     * @return the normalized path
     */
    public static String normalizeUrlPath(final String path, final boolean addDo) {
        // Examples: ("status", true) gives "/status.do", ("/page.jsp", true) stays "/page.jsp",
        // and ("x", false) gives "/x".
        String prefix = "";
        if (!path.startsWith(SLASH)) {
            prefix = prefix + SLASH;
        }
        String result = prefix + path;
        if (addDo && !result.endsWith(DOT_DO) && !result.endsWith(DOT_JSP)) {
            result = result + DOT_DO;
        }
        return result;
    }

    /**
     * A super user has write access even without a current session context, because
     * isCurrentUserSuperUser is checked independently.
     */
    public static boolean hasWriteAccess() {
        final AccessManager manager = AccessManager.getInstance();
        final SessionContext context = manager.getCurrentSession();
        // 2 is the write permission
        return (context != null && context.hasPermissionForCurrentDomain(2)) || manager.isCurrentUserSuperUser();
    }

    /**
     * Pairs are (message key, constant name), so the page shows localized text and submits the
     * name.
     */
    public static List<Pair<String, String>> getDropdown(MessageKeyedEnum<?>[] values) {
        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        for (MessageKeyedEnum<?> value : values) {
            String name = ((Enum<?>) value).name();
            String messageKey = value.getMessageKey();
            list.add(new Pair<String, String>(messageKey, name));
        }
        return list;
    }

    /**
     * The label is the prefix plus the constant's toString, which may differ from name() if
     * toString is overridden. For example, prefix "opt." and constant A give ("opt.A", "A").
     */
    public static List<Pair<String, String>> getDropdown(Enum<?>[] values, String prefix) {
        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        for (Enum<?> value : values) {
            String name = value.name();
            String label = prefix + value;
            list.add(new Pair<String, String>(label, name));
        }
        return list;
    }

    /**
     * Pairs are (message key, numeric id), for dropdowns that submit the id instead of the name.
     */
    public static List<Pair<String, Integer>> getDropdownWithInteger(MessageKeyedEnum<?>[] values) {
        List<Pair<String, Integer>> list = new ArrayList<Pair<String, Integer>>();
        for (MessageKeyedEnum<?> value : values) {
            list.add(new Pair<String, Integer>(value.getMessageKey(), Integer.valueOf(value.getId())));
        }
        return list;
    }

    /**
     * Null for null or empty input; otherwise split on commas without trimming, into a fixed-size
     * list backed by the array.
     */
    public static List<String> getLabelList(String labels) {
        if (StringUtils.isEmpty(labels)) {
            return null;
        }
        return Arrays.asList(labels.split(","));
    }

    /**
     * Names follow the set's iteration order, which for a HashSet is unspecified.
     */
    public static <T extends Enum<T>> String[] getEnumList(Set<T> set) {
        String[] names = new String[set.size()];
        int i = 0;
        for (T value : set) {
            names[i++] = value.name();
        }
        return names;
    }

    /**
     * Converts the names to enum constants, ignoring names that are not constants of the enum.
     *
     * @param names may be null
     * @param clazz
     * @return the set of constants, never null
     */
    public static <T extends Enum<T>> Set<T> getEnumSet(String[] names, Class<T> clazz) {
        // A null array yields an empty set. Names that are not constants of the enum are dropped
        // silently, so the set may be smaller than the array.
        Set<T> set;
        if (names == null) {
            set = new HashSet<T>(0);
        } else {
            set = new HashSet<T>(names.length);
            for (String name : names) {
                try {
                    set.add(Enum.valueOf(clazz, name));
                } catch (IllegalArgumentException ignored) {
                    // not a constant of the enum
                }
            }
        }
        return set;
    }

    /**
     * Plain substring test: any path containing "/webadmin" anywhere counts.
     */
    public static boolean isTapestry(String path) {
        return path.contains("/webadmin");
    }

    /**
     * Formats time of day with milliseconds, "HH:mm:ss.SSS", under the formatter's lock.
     */
    public static String formatDate(Date date) {
        synchronized (LOG_DATE_FILTER_FORMAT) {
            return LOG_DATE_FILTER_FORMAT.format(date);
        }
    }

    /**
     * Compares two beans by the value their getter returns: a custom comparator if supplied,
     * natural string order for two strings, otherwise Comparable. Any reflection or cast failure
     * makes the pair compare as equal, so a sort completes instead of throwing.
     */
    private static class GenericComparator<T> implements Comparator<T> {
        private final Method _readMethod;
        private final Comparator<T> _comparator;
        private final boolean _ascending;
        private final Class<?> _itemClass;

        /**
         * itemClass is kept only to name the class in the log message when values are not
         * Comparable.
         */
        public GenericComparator(Method method, Comparator<T> comp, boolean ascending, Class<?> itemClass) {
            _readMethod = method;
            _comparator = comp;
            _ascending = ascending;
            _itemClass = itemClass;
        }

        /**
         * Precedence: a custom comparator, then two strings, then null handling, then compareTo. A
         * null first value equals a null second value and otherwise sorts first. A non-null first
         * value with a null second value goes to compareTo.
         */
        @Override
        public int compare(T o1, T o2) {
            try {
                int compare;
                Object first = _readMethod.invoke(o1, (Object[]) null);
                Object second = _readMethod.invoke(o2, (Object[]) null);
                if (_comparator != null) {
                  compare = _comparator.compare((T) first, (T) second);
                } else if (first instanceof String && second instanceof String) {
                    compare = NaturalOrderComparator.NATURAL.compare((String) first, (String) second);
                } else if (first == null) {
                    compare = second == null ? 0 : -1;
                } else {
                    compare = ((Comparable) first).compareTo(second);
                }
                // Descending order negates the result, so equal values stay equal in both
                // directions.
                return _ascending ? compare : -compare;
            } catch (ClassCastException cce) {
                // the property values are not Comparable
                logger.finest("Cannot perform sort: class " + _itemClass + " does not extend Comparable", cce);
                // Returning 0 treats the pair as equal, so the elements keep their relative order
                // under the stable sorts used by Arrays.sort and List.sort.
                return 0;
            } catch (IllegalAccessException iae) {
                // method is not accessible
                logger.finest("Cannot perform sort: error invoking property read method", iae);
                return 0;
            } catch (InvocationTargetException ite) {
                // the read method threw an exception
                logger.finest("Cannot perform sort: error invoking property read method", ite);
                return 0;
            } catch (IllegalArgumentException iarge) {
                // the read method does not apply to the compared objects
                logger.finest("Cannot perform sort: error invoking property read method", iarge);
                return 0;
            }
        }
    }

    /**
     * Reads the raw User-Agent header and matches it against EDGE_IE11_PATTERN.
     */
    public static boolean isEdgeOrIE11(final HttpServletRequest request) {
        final String userAgent = request.getHeader("User-Agent");
        return isEdgeOrIE11(userAgent);
    }

    /**
     * matches() requires the whole string to fit the pattern, not just a part of it.
     */
    public static boolean isEdgeOrIE11(final String userAgent) {
        final Matcher matcher = EDGE_IE11_PATTERN.matcher(userAgent);
        return matcher.matches();
    }

    /**
     * Returns a task of the task list: either a new one from the supplier, added to the list, or an existing one
     * looked up by index or reference name.
     * Here, the taskNames is a way to overwrite the default indexPair value.
     *
     * @param parentList The parentList of tasks.
     * @param cacheGet The supplier to get the task object if needed.
     * @param indexPair The existing index, and whether a new task is created.
     * @param prefix A prefix for the reference name.
     * @param taskNames A list of value to overwrite the above indexPair.
     * @param addRefName the reference name of an existing task, or blank to use the index.
     * @param taskDelegate Receives the task's index in the list.
     * @return The task.
     */
    public static AbstractTask getTask(final TaskList parentList, final ThrowingSupplier<AbstractTask, Exception> cacheGet,
                                       final Tuple2<Integer, Boolean> indexPair, final String prefix,
                                       final String[] taskNames, final String addRefName, final Consumer<Integer> taskDelegate)
            throws Exception {
        // When indexPair's second value is true, a new task is created from the supplier, given
        // defaults and a unique reference name, and inserted into the list. Otherwise an existing
        // task is looked up, by index when addRefName is blank, or by that reference name.
        // taskDelegate receives the final position whenever one is known. A null parentList
        // returns null and changes nothing.
        AbstractTask currentTask = null;
        int index = indexPair.getFirst();
        if (parentList != null) {
            final TaskListManager tm = TaskListManager.getInstance();
            final String[] taskRefNames = parentList.getTaskReferenceNames();
            if (indexPair.getSecond()) {
                // A missing display name is filled from the task name, and the reference name is
                // made unique after prefixing, so adding the same kind of task twice does not
                // collide.
                currentTask = cacheGet.get();
                if (StringUtils.isEmpty(currentTask.getDisplayName())) {
                    currentTask.setDisplayName(currentTask.getTaskName());
                }
                final String tmpName = TaskListManager.qualifyReferenceName(prefix, currentTask.getDisplayName());
                currentTask.setReferenceName(tm.uniqueTaskName(tmpName));
                currentTask.setTaskListReferenceName(parentList.getReferenceName());
                currentTask.setEnabled(true);
                currentTask.setOnError(0);
                currentTask.setAdminDomain(AccessSessionUtil.getCurrentDomainName());
                // set the index.
                index = getIndex(taskNames, taskRefNames, index);
                // Inserts the new reference name at the computed position; getIndex returns the
                // list length when the task belongs at the end.
                parentList.addTaskReferenceName(currentTask.getReferenceName(), index);
                // report the index
                taskDelegate.accept(index);
            } else {
                // hasRef is true when addRefName is blank, so the first branch uses the numeric
                // index. An out-of-range index in that case leaves the result null.
                boolean hasRef = StringUtils.isBlank(addRefName);
                if (hasRef && index >= 0 && index < taskRefNames.length) {
                    // the index was set so we use it.
                    currentTask = tm.getTask(taskRefNames[index]);
                } else if (!hasRef) {
                    // the index was not set so we use the refName.
                    currentTask = tm.getTask(addRefName);
                    // The position is reported only when the name is present in the list; a
                    // missing name leaves index at -1 and reports nothing, while the task looked
                    // up by name is still returned.
                    index = ArrayUtils.indexOf(taskRefNames, addRefName);
                    // report the index
                    if (index >= 0 && index < taskRefNames.length) {
                        taskDelegate.accept(index);
                    }
                }
            }
        }

        return currentTask;
    }

    /**
     * Examples with reference names [a, b, c]: null taskNames keep the given index; ["2"] gives 2;
     * ["b"] gives 1; ["z"] gives 3, the end of the list; and ["x", "y"] also gives 3.
     */
    private static int getIndex(final String [] taskNames, final String[] taskRefNames, final int index) {
        if (taskNames == null) {
            return index;
        } else if (taskNames.length == 1) {
            // when you get here you may have a reference name.
            if (NumberUtils.isNumber(taskNames[0])) {
                return Integer.parseInt(taskNames[0]);
            } else {
                // got a non-integer so use the reference name
                int pos = ArrayUtils.indexOf(taskRefNames, taskNames[0]);
                return (pos >= 0 && pos < taskRefNames.length) ? pos : taskRefNames.length;
            }
        } else {
            // no or several task names given: append at the end of the list
            return taskRefNames.length;
        }
    }
}
