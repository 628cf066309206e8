package com.ralreza.server.listener;

import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.util.DateHelper;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.mailet.Mail;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class constructs log files in JSON format intended for offline troubleshooting.
 */
public final class EventLogs {

    public static final String EVENT_LOG_PREFIX = "eventLog";
    public static final String EVENT_LOG_EXTENSION = ".json";
    public static final String NO_SPACE_MESSAGE = "No space left on device";

    /**
     * Root directory for generated event logs.
     */
    public static final File logDir;

    /**
     * Sets the location to store event logs
     */
    static {
        // On an appliance the logs go under the server base directory; elsewhere they go under the
        // JVM temp directory.
        String path;
        if (SystemUtil.isAppliance()) {
            path = XmlServer.getBaseDirectory();
        } else {
            path = System.getProperty("java.io.tmpdir");
        }

        logDir = new File(path, "eventLogs");
        // The result of mkdirs is not checked. If the directory cannot be created, every later
        // createTempFile call fails with an IOException, and writeEventLog logs that as a warning.
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
    }

    private EventLogs() {             // should not be instantiated
        throw new UnsupportedOperationException("private constructor");
    }

    /**
     * Timer that runs the daily event log cleanup.
     */
    private static final Timer cleanerTimer;

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    /**
     * Schedules the daily cleanup task, starting tomorrow.
     */
    static {
        // The second argument makes this a daemon timer, so the cleanup thread never keeps the JVM
        // alive at shutdown.
        cleanerTimer = new Timer("Log Event Cleaner", true);
        CleanupTask task = new CleanupTask();
        // The first run is at DateHelper.tomorrow(), then every 86,400,000 ms (one day).
        // schedule() uses a fixed delay, so a late run pushes back the runs after it.
        cleanerTimer.schedule(task, DateHelper.tomorrow(), TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Timer task that limits the number of event log files.
     */
    private static class CleanupTask extends TimerTask {

        /**
         * This counts every entry in logDir, not only files carrying the event log prefix.
         */
        private static final long MAX_EVENT_FILES = 100000L;

        /**
         * An exception that escapes run() ends the Timer thread, and no cleanup runs after that.
         * IOException is swallowed below, but RuntimeException is not.
         */
        @Override
        public void run() {
            //  If there are more than MAX_EVENT_FILES log files, files are deleted
            //  so that (MAX_EVENT_FILES / 2) remain.
            try (Stream<Path> stream = Files.list(logDir.toPath())) {
                // Example: with 120,000 entries, 120,000 - 50,000 = 70,000 are deleted and 50,000
                // remain. deleteNewest lists the directory again, so files written in between can
                // shift which ones go.
                long remaining = stream.count();
                if (remaining > MAX_EVENT_FILES) {
                    deleteNewest(remaining - (MAX_EVENT_FILES / 2));
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Creates a JSON object from a ProcessState. The JSON object will be written
     * to storage.
     *
     * @param stackTrace Exception to record, may be null
     * @param funnel Data container that may have a file based on the exception
     * @param state The ProcessState from which to capture data
     * @return JSON object based on request and exception data
     */
    public static JSONObject buildEventJson(final Throwable stackTrace, final DataFunnel funnel, final ProcessState state) {
        // Each step adds keys as it goes. If one throws a caught exception, the partly filled
        // object is still returned, so callers never receive null.
        JSONObject json = new JSONObject();
        try {
            // General
            json.putOpt("sessionId", DocIdentificationManager.getContext());

            // Data from ProcessState
            addProcessState(json, state);

            // Content
            addDataFunnel(json, funnel, state);

            // Exception data
            json.putOpt("exception", stackTraceToString(stackTrace));

        } catch (JSONException | DataFunnelExportException | IOException ex) {
            // This prints to standard error, not to the system logger. A RuntimeException from a
            // helper is not caught here and reaches the caller.
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Convert the stack trace to a string. No preference on format during
     * storage.
     * @param stackTrace Stack trace to convert
     * @return The string with the stack trace
     */
    private static String stackTraceToString(final Throwable stackTrace) {
        // A null throwable gives null, and putOpt then leaves the "exception" key out.
        if (stackTrace == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        stackTrace.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Extracts all data from the ProcessState. Values with select keys are
     * converted to JSON format. All data in the returned JSON is intended for
     * storage.
     *
     * @param json JSON that will hold the values in the return JSON
     * @param state State from which data is extracted
     * @throws JSONException Thrown if there are issues with conversion to JSON
     * @throws IOException If there are issues reading or writing streams
     */
    private static void addProcessState(final JSONObject json, final ProcessState state)
            throws JSONException, IOException {

        // Request
        json.putOpt("httpRequest", requestToJson(state.getRequest()));
        // The converters return null for a missing source, and putOpt skips null values. An absent
        // request, mail or header table therefore just leaves its key out.
        json.putOpt("smtpRequest", mailToJson(state.getMail()));
        json.putOpt("requestHeaders", headerTableToJson(state.getRequestHeaders()));

        // Content settings
        String contentType = state.getContentType();
        // The request and response bodies are both decoded with the one content type taken from
        // the state.
        json.putOpt("request", decodeContent(contentType, state.getBodyBytes()));
        json.putOpt("response", decodeContent(contentType, state.getResponseBytes()));

        // Authenticated user
        AccessUser user = state.getAccessUser();
        if (user != null) {
            json.putOpt("authenticatedUser", userToJson(user));
        }

        // Http
        json.putOpt("contentEncoding", state.getSessionId());
        json.putOpt("contentLength", state.getTimestamp());
        json.putOpt("contentType", contentType);
        json.putOpt("errorInfo", errorInfoToJson(state.getErrorState()));
        // In org.json, put with a null value removes the key instead of storing it, so a null here
        // also leaves the key absent.
        json.put("errorTemplate", state.getCharset());
        json.put("protectedResource", state.getRequestPath());

        // Node and Project node
        Node node = state.getNode();
        if (node != null) {
            json.put("message", node.getDisplayName());
        }

        // Policy
        FSProjectNode policy = state.getProjectNode();
        if (policy != null) {
            json.putOpt("contentPolicy", policy.getDisplayName());
            // The policy is non-null here, so the 0 fallback of getPolicyTypeId is never reached
            // from this caller.
            json.putOpt("contentPolicyType", getPolicyTypeId(policy));
        }
        json.putOpt("queryString", state.getAction());
        json.putOpt("redirect", state.getForwardPath());

        // Remote policy
        json.putOpt("remotePath", state.getContextAndServletPath());
        json.putOpt("remotePathBase", state.getContextPath());
        json.putOpt("remotePathTail", state.getServletPath());
        AbstractRemotePolicy remotePolicy = state.getRemotePolicy();
        if (remotePolicy != null) {
            json.putOpt("remotePolicy", remotePolicy.getDisplayName());
        }

        // Request filter
        RequestHandler requestFilter = state.getRequestFilter();
        if (requestFilter != null) {
            json.putOpt("requestHandler", requestFilter.getType().name());
        }
        json.putOpt("requestMethod", state.getHttpMethod());
        json.putOpt("requestUri", state.getRequestUri());

        // Rest of the JSON
        json.putOpt("responseHeaders", headerTableToJson(state.getResponseHeaders()));
        json.putOpt("responseCode", state.getContentLength());
        json.putOpt("soapVersion", state.getContentLanguage());
        json.putOpt("sourceIp", state.getClientHost());
        json.putOpt("sourcePort", state.getStatusCode());
        json.putOpt("statusCode", state.getHttpStatus());
        json.putOpt("statusMessage", state.getMappedPath());
        json.putOpt("taskListName", state.getServletName());
        json.putOpt("taskName", state.getPathInfo());
        json.putOpt("userAttributes", mapToJson(state.getRequestAttributes()));
        json.putOpt("username", state.getUsername());
        FSVirtualDirectoryNode virtualDirectory = state.getVirtualDirectoryNode();
        if (virtualDirectory != null) {
            json.putOpt("virtualDirectory", virtualDirectory.getDisplayName());
        }
        json.putOpt("wsrmIdentifier", state.getAuthorization());
        json.putOpt("wsrmMessageNumber", state.getToken());
        json.putOpt("wssVersion", state.getUserRole());
        json.putOpt("wsuVersion", state.getRealm());
        json.putOpt("zipEntryName", state.getOutputTarget());
        FSOperationNode operationNode = state.getOperationNode();
        if (operationNode != null) {
            json.putOpt("operation", operationNode.getDisplayName());
        }
        // Unpack the rest of the attributes
        Map<ProcessStateKey, Object> attributes = state.getAttributes();
        if (attributes != null) {
            // This runs after the fixed keys. An attribute whose prettyName matches a key written
            // above replaces that value. Empty or null string states are skipped.
            attributes.forEach((key, value) -> {
                String stringState = state.getStringState(key);
                if (!StringUtils.isEmpty(stringState)) {
                    try {
                        json.putOpt(key.prettyName(), stringState);
                    } catch (JSONException ex) {
                        // The lambda cannot throw a checked exception, so JSONException is
                        // wrapped. buildEventJson does not catch the wrapper, so it propagates to
                        // the caller.
                        throw new RuntimeException(ex);
                    }
                }
            });
        }
        // Connection
        json.putOpt("remoteConnection", connectionToJson(state.getConnection()));

        // Everything else
        json.putOpt("error", decodeContent(contentType, state.getRawBody()));
    }

    /**
     * Returns the numeric ID of the policy's type.
     * @param policy The policy that is being examined
     * @return The numeric ID of the policy type, 0 if the policy is null.
     */
    private static int getPolicyTypeId(final FSProjectNode policy) {
        if (policy == null) {
            return 0;
        }
        return policy.getType().getId();
    }

    /**
     * Help unpack an SMTP request and pack it into a JSON object
     * @param mail The SMTP request
     * @return The request as a JSON object
     * @throws JSONException Thrown when the JSON can't be constructed
     */
    private static JSONObject mailToJson(final Mail mail) throws JSONException {
        if (mail == null) {
            return null;
        }
        JSONObject json = new JSONObject();

        json.putOpt("errorMessage", mail.getErrorMessage());
        json.putOpt("recipients", StringUtils.join(mail.getRecipients()));
        json.putOpt("remoteAddress", mail.getRemoteAddr());
        json.putOpt("remoteHost", mail.getRemoteHost());
        json.putOpt("state", mail.getState());
        json.putOpt("sender", mail.getSender());
        json.putOpt("attributes", attributesToJson(mail));

        return json;
    }

    /**
     * Collects the SMTP attributes into a JSON object, which is not returned.
     * @param mail The SMTP request to check for attributes
     * @return Currently returns only null.
     */
    private static JSONObject attributesToJson(final Mail mail) {
        JSONObject json = new JSONObject();

        mail.getAttributeNames().forEachRemaining((name) -> {
            try {
                json.putOpt((String) name, mail.getAttribute((String) name));
            } catch (JSONException ex) {

            }
        });

        return null;
    }

    /**
     * Helper method for formatting HTTP connection information into
     * a JSON object
     * @param connection The HTTP connection
     * @return The connection as a JSON object
     * @throws JSONException In case there are issues constructing
     * the resulting JSON
     * @throws IOException If there are issues writing the connection
     * to the JSON
     */
    private static JSONObject connectionToJson(final HttpURLConnection connection)
            throws JSONException, IOException {

        if (connection == null) {
            return null;
        }

        JSONObject json = new JSONObject();

        // Header field 0 of an HttpURLConnection is the status line, e.g. "HTTP/1.1 200 OK".
        json.putOpt("statusLine", connection.getHeaderField(0));
        json.putOpt("responseCode", connection.getResponseCode());
        json.putOpt("responseMessage", connection.getResponseMessage());
        // Only the masked form of the connection URL is ever written to the log.
        json.putOpt("url", StringUtils.maskUrl(connection.getURL()));
        // Header values are lists, so mapToJson joins each into one string. The status line
        // appears under a null key, which putOpt skips.
        json.putOpt("headers", mapToJson(connection.getHeaderFields()));

        return json;
    }

    /**
     * Help unpack an HTTP request and pack it into a JSON object
     * @param request The HTTP request
     * @return The request as a JSON object
     * @throws JSONException Thrown when the JSON can't be constructed
     */
    private static JSONObject requestToJson(final HttpServletRequest request) throws JSONException {
        if (request == null) {
            return null;
        }

        JSONObject json = new JSONObject();

        json.putOpt("protocol", request.getProtocol());
        json.putOpt("method", request.getMethod());
        json.putOpt("scheme", request.getScheme());
        json.putOpt("remoteAddress", request.getRemoteAddr());
        // REST call - remove password from request line
        json.putOpt("requestURI", StringUtils.maskPassword(request.getRequestURI()));
        // The full URL repeats the request URI, so it is masked too.
        json.putOpt("requestURL", StringUtils.maskPassword(request.getRequestURL().toString()));

        json.putOpt("authType", request.getAuthType());

        json.putOpt("cookies", cookiesToJson(request.getCookies()));

        return json;
    }

    /**
     * Collects all cookies stored in the request into a JSON object, which is
     * not returned.
     * @param cookies The cookies that we are looking at
     * @return Currently returns only null.
     * @throws JSONException Thrown if there are issues building the JSON object
     */
    private static JSONObject cookiesToJson(final Cookie[] cookies) throws JSONException {
        if (cookies == null) {
            return null;
        }

        JSONObject json = new JSONObject();

        for (Cookie cookie : cookies) {
            json.putOpt(cookie.getName(), HttpUtil.formatCookie(cookie));
        }

        return null;
    }

    /**
     * Converts error information stored in the system to JSON. May have
     * values that are null.
     * @param errorInfo Error information from standard system processing
     * @return A JSON object built from the error information
     * @throws JSONException Thrown there are issues building the JSON object
     */
    private static JSONObject errorInfoToJson(final ErrorInfo errorInfo) throws JSONException {

        if (errorInfo == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.putOpt("detailMessage", errorInfo.getEffectiveReason());
        json.putOpt("faultDetail", errorInfo.getBodyXml());
        json.putOpt("header", errorInfo.getHeaderXml());
        json.putOpt("location", errorInfo.getRole());
        json.putOpt("message", errorInfo.getReason());

        return json;
    }

    /**
     * Converts the authenticated user to a JSON object
     * @param user The authenticated user
     * @return JSON representation of user input
     * @throws JSONException Thrown when we can't create a JSON object
     */
    private static JSONObject userToJson(final AccessUser user) throws JSONException {
        JSONObject json = new JSONObject();

        json.putOpt("username", user.getUsername());
        json.putOpt("userType", user.getUserTypeDisplay());
        Set<String> attributes = user.getAttributeNames();
        // The nested object is attached before it is filled. The parent holds the same instance,
        // so values added afterwards still appear. Null attribute values are skipped by putOpt.
        if (attributes != null) {
            JSONObject attributeJson = new JSONObject();
            json.put("attributes", attributeJson);
            attributes.forEach((name) -> {
                try {
                    attributeJson.putOpt(name, user.getAttribute(name));
                } catch (JSONException ex) {
                    // Ignore
                }
            });
        }

        return json;
    }

    /**
     * Help unpack request attributes and pack them into a single JSON
     * object
     * @param map A Java map of attributes
     * @return The attributes as a JSON object
     */
    private static JSONObject mapToJson(final Map<String, ?> map) {
        if (map == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        // A JSONException on one entry, such as a NaN or infinite number, drops only that entry.
        map.forEach((key, value) -> {
            try {
                // Only List values are flattened to a joined string. Other collections, arrays and
                // scalars go to putOpt unchanged.
                if (value instanceof List) {
                    json.putOpt(key, StringUtils.join((Collection<?>) value));
                } else {
                    json.putOpt(key, value);
                }
            } catch (JSONException ex) {

            }
        });

        return json;
    }

    /**
     * Help unpack request headers (a map of values) and pack them into a single
     * JSON object
     * @param headers The HTTP headers from which we are trying to grab data
     * @return The headers as a JSON object
     */
    private static JSONObject headerTableToJson(final MultiMap headers) {
        if (headers == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        // Each pair is a two-element array: the name at index 0, the value at index 1. If a name
        // appears twice, the later value replaces the earlier one.
        headers.joinedIterator().forEachRemaining((headerPair) -> {
            try {
                String headerName = headerPair[0];
                String headerValue = headerPair[1];
                json.putOpt(headerName, maskHeaderValue(headerName, headerValue));
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        });
        return json;
    }

    /**
     * Mask the header value if it is an Authorization type of header
     * @param headerName The name of the header
     * @param headerValue The value contained in the header
     * @return The potentially masked header value
     */
    private static String maskHeaderValue(final String headerName,
            final String headerValue) {
        // Header names are matched case-insensitively, as HTTP treats them. The value is replaced
        // by a fixed mask, so not even the credential's length reaches the log.
        if ("Authorization".equalsIgnoreCase(headerName)
                || "Proxy-Authorization".equalsIgnoreCase(headerName)) {
            return "********";
        } else {
            return headerValue;
        }
    }

    /**
     * Adds the content of the original request/response and the content of the
     * MIME units to the JSON object.
     *
     * @param json JSON object to add data to
     * @param funnel Content/MIME data to add to the JSON
     * @param state Contains a setting that determines if we print the request
     * content or the response content
     * @throws JSONException Thrown if there are issues building the JSON
     * @throws DataFunnelExportException Thrown if content extraction goes wrong
     */
    private static void addDataFunnel(final JSONObject json, final DataFunnel funnel,
            final ProcessState state) throws JSONException, DataFunnelExportException {
        // funnel is used without a null check, so callers of buildEventJson must pass one. A null
        // funnel raises a NullPointerException, which the catch there does not handle.
        json.putOpt("document", RequestProcessor.getBodyText(funnel, state));
        json.putOpt("processingAttachments", attachmentsToJson(funnel.getMimeContent()));
        json.putOpt("protocolAttachments", attachmentsToJson(funnel.getMimeUnit()));
    }

    /**
     * Formats a collection of attachments as a single JSON object.
     *
     * @param attachments MIME data to be formatted
     * @return The MIME data in a formatted JSON object
     * @throws JSONException Thrown if there are issues
     */
    private static JSONObject attachmentsToJson(final AttachmentList attachments)
            throws JSONException {
        if (attachments == null) {
            return null;
        }
        List<MimePart> list = attachments.getParts();

        JSONObject root = new JSONObject();
        for (int i = 0; i < list.size(); i++) {
            MimePart attachment = list.get(i);
            JSONObject node = new JSONObject();
            // Keys count from 1 (attachment1, attachment2, ...). The node is attached before it is
            // filled, so a part that fails to read keeps the fields set before the failure.
            root.put("attachment" + (i + 1), node);

            try {
                node.putOpt("id", attachment.getPartId());
                node.putOpt("encoding", attachment.getEncoding());

                String contentType = attachment.getContentType();
                node.putOpt("contentType", contentType);

                node.putOpt("length", attachment.getSize());
                node.putOpt("location", attachment.getPartPath());
                node.putOpt("headers", headersToJson(attachment.getAllHeaders()));

                // Each part is decoded with its own content type, not with the request's.
                node.putOpt("content", decodeContent(contentType,
                        attachment.getRawBytes()));

            } catch (MessagingException | IOException ex) {
            }
        }
        return root;
    }

    /**
     * Converts the raw bytes into a string, using the content type to
     * decide how they are decoded.
     *
     * @param contentType Determines how content is decoded
     * @param rawBody Content in raw form, without encoding or normalization
     * @return The raw body as a string, or null if there is none
     */
    private static String decodeContent(final String contentType, final byte[] rawBody) {
        // Only null is short-circuited; an empty array is still passed to describeContent.
        if (rawBody == null) {
            return null;
        }
        return LogUtils.describeContent(contentType, rawBody);
    }

    /**
     * Display all of the headers of a MIME part in a JSON format. Mask the
     * Authorization header if needed.
     *
     * @param headerEnumeration A dataset of header names and their values
     * @return A JSON object containing all header data
     * @throws JSONException In case there is an error building the JSON
     * structure
     */
    private static JSONObject headersToJson(final Enumeration<Header> headerEnumeration)
            throws JSONException {
        JSONObject json = new JSONObject();
        while (headerEnumeration.hasMoreElements()) {
            Header header = headerEnumeration.nextElement();
            String name = header.getName();
            // Repeated header names keep only the last value.
            json.put(name, maskHeaderValue(name, header.getValue()));
        }
        return json;
    }

    /**
     * Writes a JSON object to the appropriate log directory. The name of the
     * file is prepended with a pre-defined prefix and its extension will be .json.
     * If the disk is full, half of the existing logs are removed.
     *
     * @param json The complete log to be written to storage
     */
    public static void writeEventLog(final JSONObject json) {
        try {
            // createTempFile picks a unique name (eventLog<random>.json), so concurrent writers
            // never overwrite each other. The prefix must have at least three characters, or
            // createTempFile throws IllegalArgumentException.
            File file = File.createTempFile(EVENT_LOG_PREFIX, EVENT_LOG_EXTENSION, logDir);
            // Closing the BufferedWriter flushes it, so a write failure caused by a full disk can
            // surface at close as an IOException. FileWriter uses the platform default charset.
            try (Writer fileWriter = new FileWriter(file);
                    BufferedWriter bw = new BufferedWriter(fileWriter)) {
                json.write(bw);
            }
        } catch (IOException | JSONException ex) {
            logger.warning("EVENT_LOG_FAILED", ex);
            // Space is reclaimed only when the message matches the no-space text. Any other
            // failure is just logged.
            if (isDiskFull(ex)) {
                trimEventLogs();
            }
        }
    }

    /**
     * Remove half of the logs.
     */
    private static void trimEventLogs() {
        if (logger.isInfoEnabled()) {
            logger.info("EVENT_LOG_CLEANING_DIRECTORY", logDir.toString());
        }
        try (Stream<Path> logs = Files.list(logDir.toPath())) {
            // Example: 41 entries gives 41 / 2 = 20 deletions, because integer division rounds
            // down.
            long count = logs.count();
            deleteNewest(count / 2);
        } catch (IOException ex) {
            // This wrapper is thrown from inside writeEventLog's catch block, so it reaches
            // writeEventLog's caller.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Deletes the newest entries in the log directory.
     *
     * @param toRemove The number of log files that should be removed
     * @throws IOException Thrown if the log directory cannot be listed
     * @see EventLogs#compareByCreationTime(java.nio.file.Path,
     * java.nio.file.Path, boolean)
     */
    private static void deleteNewest(final long toRemove) throws IOException {
        try (Stream<Path> stream = Files.list(logDir.toPath())) {
            // With oldestFirst false the most recently created files sort first, and limit keeps
            // the first toRemove of them. Callers always pass zero or more; a negative count would
            // make limit throw.
            stream.sorted((path1, path2) -> compareByCreationTime(path1, path2, false))
                    .limit(toRemove)
                    .forEach(EventLogs::deleteFile);
        }
    }

    /**
     * Convenience method for deleting a single file
     * @param file File that we want to delete
     */
    private static void deleteFile(final Path file) {
        try {
            // A failure to delete one file, for example one already removed, is ignored so the
            // remaining deletions still run.
            Files.delete(file);
        } catch (IOException ex) {
            // It doesn't matter anymore
        }
    }

    /**
     * Compares two paths by their file creation time.
     *
     * @param path1 First path object
     * @param path2 Second path object
     * @param oldestFirst True to sort from oldest to newest, false to sort
     * from newest to oldest
     * @return The comparison of the two file times in the chosen order
     */
    public static int compareByCreationTime(final Path path1, final Path path2,
            boolean oldestFirst) {
        try {
            // An unreadable creation time aborts the whole sort with a RuntimeException. Neither
            // CleanupTask.run nor writeEventLog catches it.
            FileTime time1 = FileUtils2.getCreationTime(path1);
            FileTime time2 = FileUtils2.getCreationTime(path2);
            if (oldestFirst) {
                return time1.compareTo(time2);
            }
            return time2.compareTo(time1);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Checks if the system disk is full
     *
     * @param ex Exception we are examining
     * @return True if the message found in the IOException implies that the
     * device has no more space to write to. Will always return false if the
     * exception is not an IOException.
     */
    public static boolean isDiskFull(final Exception ex) {
        if (ex instanceof IOException) {
            // This is a case-insensitive substring match, so "write failed: No space left on
            // device" counts as a full disk.
            return StringUtils.containsIgnoreCase(ex.getMessage(), NO_SPACE_MESSAGE);
        }
        return false;
    }

    /**
     * Returns the contents of a JSON file as a JSON object
     *
     * @param path Path to the JSON file to read
     * @return The file contents as a JSON object
     */
    public static JSONObject readEventLog(final Path path) {
        // Starting from an empty object means a missing or malformed file still returns an object
        // holding only the file info.
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(FileUtils2.readText(path.toFile()));
        } catch (IOException | JSONException ex) {
            // an unreadable file yields an object with only the file info
        } finally {
            // This runs on both the parsed and the fallback object. It overwrites any "timestamp"
            // or "name" keys the file itself contained.
            addFileInfo(path, json);
        }
        return json;
    }

    /**
     * Adds metadata about an event log file to the JSON object given
     *
     * @param path Path to the file we read
     * @param json Contains the contents of the file we read
     */
    private static void addFileInfo(final Path path, final JSONObject json) {
        try {
            json.putOpt("timestamp", FileUtils2.getCreationTime(path).toString());
            json.putOpt("name", path.getFileName());
        } catch (JSONException | IOException ex) {
            // If the creation time cannot be read, neither key is added.
            return;
        }
    }
}
