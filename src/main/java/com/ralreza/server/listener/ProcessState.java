/*
 * Carries the mutable state of one request or response as it passes through a listener: the
 * policies, nodes and protocol objects involved, headers, attributes, timing and status flags. The
 * processAs phase decides which header map is read and written, and it also decides whether
 * buildPath adds a "Response" suffix to the operation name. Request attributes are stored under
 * lowercased keys, support an "name[n]" index form, and fall back to display names of the held
 * policy and node objects for a small set of reserved keys. Keyed state is written once per key
 * and read back through typed accessors. The clone() method shares everything with the copy, while
 * copyState() also copies the main maps. Most collections are created lazily on first add.
 */
package com.ralreza.server.listener;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.idp.ExternalHandler;
import com.ralreza.server.idp.IdpEntry;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.ftp.FtpRequest;
import com.ralreza.server.listener.http.DigestCredentials;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.Identify;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.mailet.Mail;

/**
 * Holds and retrieve instances of various objects associated with request or response processing.
 */
public class ProcessState implements Cloneable {

	/**
	 * One shared instance built from the field defaults. It is mutable, so any setter call on it
	 * is seen by every holder of this reference.
	 */
	public static final ProcessState DEFAULT =   new ProcessState();
	public static final String THUMBPRINT_SHA1_KEY = "THUMBPRINT_SHA1";
	public static final String SFTP_COMMAND_KEY = "sftpCommand";
	public static final String SFTP_COMMAND_ARGS_KEY = "sftpCommandArgs";
	public static final String SFTP_FILE_NAME_KEY = "sftpFileName";
	public static final String SFTP_DIRECTORY_KEY = "sftpDirectory";
	public static final String RSA_SECURE_ID_SESSION_KEY = "rsaSecureIdSession";
	protected static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

	/**
	 * The starting value of httpStatus. getHttpStatus returns 200 until setHttpStatus is called.
	 */
	public static final int DEFAULT_HTTP_STATUS = 200;

	/**
	 * The phase being processed. REQUEST and NONE read and write the request headers, while
	 * RESPONSE and ERROR use the response headers. buildPath adds a "Response" suffix for every
	 * value except REQUEST.
	 */
	public enum ProcessAs {
		REQUEST,

		RESPONSE,

		ERROR,

		NONE;

		/**
		 * True only for REQUEST. NONE gives false here, although isRequestOrNone treats it like
		 * REQUEST.
		 */
		public boolean isRequest() {
			return this == REQUEST;
		}
	}

	/**
	 * Stored in place of a certificate when two different certificates were put under the same name.
	 */
	private static final Object NULL_CERTIFICATE_MARKER = new Object();

	/**
	 * Reserved attribute names. When no request attribute is stored under one of them,
	 * getAttributeValue answers with the display name of the matching policy or node. They are all
	 * lowercase, so they match the lowercased keys the attribute methods use.
	 */
	public static final String POLICY_KEY = "policy";
	public static final String LISTENER_KEY = "listener";
	public static final String REMOTE_KEY = "remote";
	public static final String VIRTUAL_DIRECTORY_KEY = "virtual_directory";
	public static final String OPERATION_KEY = "operation";
	public static final String MESSAGE_KEY = "message";

	/**
	 * Read-only membership set that gates the reserved-key fallback in getAttributeValue.
	 */
	private static final Set<String> RESERVED_KEYS;
	static {
		Set<String> set = new HashSet<>();
		set.add(POLICY_KEY);
		set.add(LISTENER_KEY);
		set.add(REMOTE_KEY);
		set.add(VIRTUAL_DIRECTORY_KEY);
		set.add(OPERATION_KEY);
		set.add(MESSAGE_KEY);
		RESERVED_KEYS = Collections.unmodifiableSet(set);
	}

	// attributes of resource
	private AbstractListenerPolicy listenerPolicy;
	private AbstractRemotePolicy remotePolicy;
	private ProcessListener protocolHandler;
	private HeaderRemover chainHandler;
	/**
	 * Source of getUsername and isCookieAuthenticated. Both treat a null user as "no user".
	 */
	private com.ralreza.server.security.access.AccessUser accessUser;
	private LoginException loginException;

	// attributes for the request being serviced
	private String clientHost = "";
	/**
	 * Separate from httpStatus: this one starts at -1 to mean "never set", while httpStatus starts
	 * at 200. hasError consults only httpStatus.
	 */
	private int statusCode = -1;
	private String servletName;
	private String pathInfo;
	private boolean authenticated;
	private boolean keepAlive;
	private boolean persistent;
	private boolean multipart;
	private boolean forwarded;
	private boolean committed;
	/**
	 * Stays null until addMimePart is first called, and getMimeParts returns it as is, so callers
	 * may get null rather than an empty list.
	 */
	private List<MimePart> mimeParts;
	private boolean ignoreBody;
	/** Whether the request may go on without matching an operation: the trailing filter did not match it. */
	private boolean unmatchedAllowed;
	/**
	 * A single certificate set directly, independent of the named certificates map used by
	 * putCertificate and findCertificate.
	 */
	private X509Certificate certificate;
	/**
	 * Insertion-ordered so that findCertificate with an empty name can pick the most recently
	 * added name. A value here may be NULL_CERTIFICATE_MARKER instead of a certificate.
	 */
	private Map<String, Object> certificates;
	private List<IdpEntry> identityProviders;
	private List<IdpEntry> secondaryProviders;
	private String contextPath;
	private String servletPath;
	private String routeKey;
	private Integer targetId;
	/**
	 * Also the id of the project node. setProjectNode writes it, and getProjectNode uses it to
	 * look the node up.
	 */
	private Integer requestId;
	/**
	 * Cached result of getProjectNode. setRequestId resets it to null so that the next lookup uses
	 * the new id.
	 */
	private FSProjectNode projectNode;
	private boolean deferred;
	private boolean closed;
	/**
	 * Starts as REQUEST, so a fresh state reads and writes request headers.
	 */
	private ProcessAs processAs = ProcessAs.REQUEST;
	private boolean rejected;
	private boolean cached;
	private boolean complete;
	private boolean locked;
	private boolean hidden;
	/**
	 * Used together with node by buildPath to add the operation name and message namespace. It is
	 * also the object behind the "operation" attribute.
	 */
	private FSOperationNode operationNode;
	private FSVirtualDirectoryNode virtualDirectoryNode;
	/**
	 * buildPath casts this to FSMessageNode whenever an operation node is also set.
	 */
	private Node node;
	private Node parentNode;
	/**
	 * Non-null marks the error phase for isErrorPhase, and hasError weighs it against the HTTP
	 * status.
	 */
	private ErrorInfo errorState;
	private String charset;
	private String contentLanguage;
	private String userRole;
	private String realm;
	private String sessionId;
	private byte[] bodyBytes;
	private byte[] responseBytes;
	private MultiMap requestHeaders;
	private MultiMap responseHeaders;
	private List<Cookie> cookies;
	/**
	 * Starts as "/", which buildPath returns when no context path is set.
	 */
	private String requestUri = "/";
	private String contentType;
	private String action;
	/**
	 * -1 until setTimestamp is called.
	 */
	private long timestamp = -1;
	private boolean ready;
	private String mappedPath;
	private String queryString;
	private int contentLength;
	private int httpStatus = DEFAULT_HTTP_STATUS;
	/**
	 * Defaults to POST until setHttpMethod is called.
	 */
	private String httpMethod = "POST";


	private String domain;
	private long lastAccess;
	private long createdTime;
	private long endTime;
	private long expiryTime;
	private long lastModified;
	private long startTime;
	private long elapsed;
	private long receivedTime;
	private long queueTime;
	private long identityTime;
	private boolean verificationSkipped;
	private boolean suspended;
	private boolean finished;
	private Throwable failure;

	private boolean responseSent;

	private boolean recoverable;
	private boolean sessionless;
	private String errorMessage;
	private String forwardPath;
	private String token;
	private String authorization;
	private String originalUri;
	/**
	 * Header values kept apart from the requestHeaders and responseHeaders maps. Each key maps to
	 * an array that addHeaderValue replaces with a longer copy on every addition.
	 */
	private Map<String, String[]> headerValues;
	private boolean flushed;
	private boolean aborted;
	private boolean async;
	private boolean buffered;

	/**
	 * Created on first write. putState refuses to overwrite a key, and addAsyncTask keeps its task
	 * list here under ASYNCHRONOUS_TASKS.
	 */
	private Map<ProcessStateKey, Object> keyedState;

	private static final int INITIAL_CAPACITY = 4;

	/**
	 * Handlers keyed by their id, in insertion order. The field is final and clone() is shallow,
	 * so a copy from clone() or copyState() refers to this same map: putHandler or clearHandlers
	 * on either one is seen by both.
	 */
	private final Map<Integer, ExternalHandler> handlers = new LinkedHashMap<>(INITIAL_CAPACITY);

	/**
	 * Keys are stored lowercased by setAttribute, so lookups must also use lowercased keys.
	 */
	private Map<String, Object> requestAttributes;
	private Set<String> ignoredKeys;
	private Set<String> pendingKeys;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private FtpRequest ftpSession;
	private Mail mail;
	private MimeMessage mimeMessage;
	private RequestHandler requestFilter;
	private RequestHandler responseFilter;
	private HttpURLConnection connection;
	private DigestCredentials httpState;
	private boolean sslRequired;
	private boolean proxied;
	private String outputTarget;
	private RequestContext filterContext;
	private boolean hasBody;
	/**
	 * Shared by all instances. When it is null, buildPath joins its parts with "###" instead.
	 */
	private static UriFormatter uriFormatter;
	private byte[] rawBody;
	private AbstractTask task;

	public void setListenerPolicy(AbstractListenerPolicy listenerPolicy) {
		this.listenerPolicy = listenerPolicy;
	}

	public AbstractListenerPolicy getListenerPolicy() {
		return listenerPolicy;
	}

	public void setRemotePolicy(AbstractRemotePolicy remotePolicy) {
		this.remotePolicy = remotePolicy;
	}

	public AbstractRemotePolicy getRemotePolicy() {
		return remotePolicy;
	}

	public void setProtocolHandler(ProcessListener protocolHandler) {
		this.protocolHandler = protocolHandler;
	}

	public ProcessListener getProtocolHandler() {
		return protocolHandler;
	}

	public void setAccessUser(com.ralreza.server.security.access.AccessUser accessUser) {
		this.accessUser = accessUser;
	}

	public com.ralreza.server.security.access.AccessUser getAccessUser() {
		return accessUser;
	}

	/**
	 * @return whether the user of the request was authenticated by a session cookie
	 */
	public boolean isCookieAuthenticated() {
		// Returns false when no user is set. Otherwise the answer depends only on the runtime type
		// of the user's credential.
		return accessUser != null && accessUser.getCredential() instanceof com.ralreza.auth.CookieCredential;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setMultipart(boolean multipart) {
		this.multipart = multipart;
	}

	public boolean isMultipart() {
		return multipart;
	}

	public void setForwarded(boolean forwarded) {
		this.forwarded = forwarded;
	}

	public boolean isForwarded() {
		return forwarded;
	}

	/**
	 * Returns null when no access user is set.
	 */
	public String getUsername() {
		return accessUser == null ? null : accessUser.getUsername();
	}

	/**
	 * Sets the clientHost property. A null value is stored as an empty string.
	 */
	public void setClientHost(String clientHost) {
		this.clientHost = clientHost == null ? "" : clientHost;
	}

	/**
	 * Returns the clientHost property, or an empty string if it is not set.
	 */
	public String getClientHost() {
		return clientHost;
	}

	/**
	 * @return the port of the client of an HTTP request, or -1
	 */
	public int getClientPort() {
		// Only the servlet request is consulted, so mail and FTP processing always see -1 here.
		return (request == null) ? -1 : request.getRemotePort();
	}

	public void setStatusCode(int httpStatusCode) {
		this.statusCode = httpStatusCode;
	}

	/**
	 * Gets the status code.  -1 is returned when the status code was never set.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	public void setServletName(String serlvet) {
		this.servletName = serlvet;
	}

	public String getServletName() {
		return servletName;
	}

	public void setPathInfo(String pathInfo) {
		this.pathInfo = pathInfo;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Creates the map on first use. A name that receives a different certificate object (compared
	 * by identity) is switched to the marker, so findCertificate then answers null for it.
	 * Example: put("a", c1) and then put("a", c1) keeps c1, but a following put("a", c2) stores
	 * the marker. Any later put then finds the marker as the old value and stores the marker
	 * again.
	 */
	public void putCertificate(String name, X509Certificate value) {
		if (certificates == null) {
			certificates = new LinkedHashMap<>();
		}

		Object old = certificates.put(name, value);
		if (old != null && old != value) {
			certificates.put(name, NULL_CERTIFICATE_MARKER);
		}
	}

	/**
	 * Finds a certificate by name; an empty name selects the last certificate put.
	 */
	public X509Certificate findCertificate(String name) {
		Object obj = null;
		X509Certificate cert = null;
		if (certificates != null) {
			// With an empty name the loop walks to the last value. Re-putting an existing name
			// does not move it in a LinkedHashMap, so "last" means the most recently added new
			// name.
			if (StringUtils.isEmpty(name)) {
				for (Iterator<Object> it = certificates.values().iterator(); it.hasNext(); ) {
					obj = it.next();
				}
			}	else {
				obj = certificates.get(name);
			}

			// A marker, or no entry at all, makes the method return null. The map being null also
			// gives null.
			if (obj != NULL_CERTIFICATE_MARKER) {
				cert = (X509Certificate) obj;
			}
		}

		return cert;
	}

	public Integer getRequestId() {
		return requestId;
	}

	public void setRequestId(Integer requestId) {
		// Clearing the cached node forces getProjectNode to resolve the new id on its next call.
		this.requestId = requestId;
		projectNode = null;
	}

	public void setProjectNode(FSProjectNode policyNode) {
		this.projectNode = policyNode;
		// Keeps requestId in step with the node. The node must not be null because its id is read
		// here.
		this.requestId = policyNode.getId();
	}

	public Integer getTargetId() {
		return targetId;
	}

	public void setTargetId(Integer targetId) {
		this.targetId = targetId;
	}

	public boolean isDeferred() {
		return deferred;
	}

	public void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public ProcessAs getProcessAs() {
		return processAs;
	}

	public void setProcessAs(ProcessAs processAs) {
		this.processAs = processAs;
	}

	public void setRejected(boolean rejected) {
		this.rejected = rejected;
	}

	public boolean isRejected() {
		return rejected;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public boolean isCached() {
		return cached;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	public FSOperationNode getOperationNode() {
		return operationNode;
	}

	public void setOperationNode(FSOperationNode operationNode) {
		this.operationNode = operationNode;
	}

	public FSVirtualDirectoryNode getVirtualDirectoryNode() {
		return virtualDirectoryNode;
	}

	public void setVirtualDirectoryNode(FSVirtualDirectoryNode virtualDirectoryNode) {
		this.virtualDirectoryNode = virtualDirectoryNode;
	}

	public void addIdentityProvider(IdpEntry idpEntry) {
		if (identityProviders == null) {
			identityProviders = new ArrayList<>();
		}
		// The list is created on the first add. Before that, getIdentityProviders returns an
		// immutable empty list, so callers must add through this method rather than through the
		// returned list.
		identityProviders.add(idpEntry);
	}

	public List<IdpEntry> getIdentityProviders() {
		// Returns the live list once one exists, so changes to the result change this state.
		if (identityProviders == null) {
			return Collections.emptyList();
		}
		return identityProviders;
	}

	public void addSecondaryProvider(IdpEntry idpEntry) {
		if (secondaryProviders == null) {
			secondaryProviders = new ArrayList<>();
		}
		secondaryProviders.add(idpEntry);
	}

	public List<IdpEntry> getSecondaryProviders() {
		if (secondaryProviders == null) {
			return Collections.emptyList();
		}
		return secondaryProviders;
	}

	public void putHandler(ExternalHandler externalHandler) {
		// A handler whose id is already present replaces the earlier one and keeps its original
		// position in iteration order.
		handlers.put(externalHandler.getId(), externalHandler);
	}

	public ExternalHandler getHandler(Integer handlerId) {
		return handlers.get(handlerId);
	}

	public void clearHandlers() {
		handlers.clear();
	}

	public Collection<ExternalHandler> getHandlers() {
		// A live view of the map's values, so a later putHandler or clearHandlers shows through
		// it.
		return handlers.values();
	}

	public void setRouteKey(String routeKey) {
		this.routeKey = routeKey;
	}

	public String getRouteKey() {
		return routeKey;
	}

	public String getRequestPath() {
		return buildPath(true);
	}

	/**
	 * Builds the request path; when an operation and message are known, the operation name and the message namespace
	 * are appended to it.
	 */
	public String buildPath(boolean checkOperation) {
		// Chooses a base path, then may add the operation. A sessionless state keeps "/". An empty
		// context path, or a recoverable state, uses the request URI. Otherwise the context and
		// servlet paths are joined, with "/" used if both are empty.
		String cp = "/";
		if (!isSessionless()) {
			if (StringUtils.isEmpty(getContextPath()) || isRecoverable()) {
				cp = getRequestUri();
			} else {
				cp = getContextAndServletPath();
				if (StringUtils.isEmpty(cp)) {
					cp = "/";
				}
			}
		}

		// The operation part is added only when both nodes are set, the caller asked for it, and
		// the state is not closed.
		if (operationNode != null && node != null && checkOperation && !isClosed()) {
			// This cast throws ClassCastException if node holds any other kind of Node.
			FSMessageNode messageNode = (FSMessageNode) node;
			String opName = operationNode.getDisplayName();
			String ns = messageNode.getQName().getNamespaceURI();
			if (ns == null) {
				ns = "";
			}
			// Example: context path "/svc", servlet path "/a", operation "Get", namespace "urn:x",
			// processAs RESPONSE and no formatter gives "/svc/a###GetResponse###urn:x".
			if (processAs != ProcessAs.REQUEST) {
				opName = opName + "Response";
			}

			if (uriFormatter != null) {
				cp = uriFormatter.format(cp, opName, ns);
			} else {
				cp = cp + "###" + opName + "###" + ns;
			}
		}

		return cp;
	}

	public void setContextPath(String contextPath) {
		// The stored value is the result of GlobalVariables.resolveVariables, not the raw
		// argument.
		this.contextPath = GlobalVariables.resolveVariables(contextPath);
	}

	public String getContextPath() {
		return contextPath == null ? "" : contextPath;
	}

	public void setServletPath(String servletPath) {
		this.servletPath = servletPath;
	}

	public String getServletPath() {
		return servletPath == null ? "" : servletPath;
	}

	/**
	 * Both parts default to "", so "/svc" with no servlet path gives "/svc", and two unset parts
	 * give "".
	 */
	public String getContextAndServletPath() {
		return getContextPath() + getServletPath();
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public Node getParentNode() {
		return parentNode;
	}

	public void setParentNode(Node parentNode) {
		this.parentNode = parentNode;
	}

	public ErrorInfo getErrorState() {
		return errorState;
	}

	public void setErrorState(ErrorInfo errorState) {
		this.errorState = errorState;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getContentLanguage() {
		return contentLanguage;
	}

	public void setContentLanguage(String contentLanguage) {
		this.contentLanguage = contentLanguage;
	}

	public String getUserRole() {
		return userRole;
	}

	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public byte[] getBodyBytes() {
		return bodyBytes;
	}

	public void setBodyBytes(byte[] bytes) {
		this.bodyBytes = bytes;
	}

	public byte[] getResponseBytes() {
		return responseBytes;
	}

	public void setResponseBytes(byte[] responseBytes) {
		this.responseBytes = responseBytes;
	}

	public void setRequestHeaders(MultiMap requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	public MultiMap getRequestHeaders() {
		return requestHeaders;
	}

	public void addRequestHeader(String name, String value) {
		if (requestHeaders == null) {
			requestHeaders = new MultiMap();
		}
		// Creates the map on the first add. setRequestHeaders replaces the whole map instead.
		requestHeaders.add(name, value);
	}

	public void setResponseHeaders(MultiMap responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	public MultiMap getResponseHeaders() {
		return responseHeaders;
	}

	public void addResponseHeader(String name, String value) {
		if (responseHeaders == null) {
			responseHeaders = new MultiMap();
		}
		responseHeaders.add(name, value);
	}

	public void setCookies(List<Cookie> cookies) {
		this.cookies = cookies;
	}

	public List<Cookie> getCookies() {
		return cookies;
	}

	public void addCookie(Cookie cookie) {
		if (cookies == null) {
			cookies = new ArrayList<>(1);
		}

		cookies.add(cookie);
	}

	public void setRequestUri(String uriHref) {
		requestUri = uriHref;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public void setAction(String requestedDoc) {
		action = requestedDoc;
	}

	public String getAction() {
		return action;
	}

	/**
	 * Sets the httpMethod to be used with this request.
	 */
	public void setHttpMethod(String method) {
		this.httpMethod = method;
	}

	/**
	 * Gets the httpMethod to be used with this request.
	 */
	public String getHttpMethod() {
		return httpMethod;
	}

	public void setReady(boolean state) {
		ready = state;
	}

	public boolean isReady() {
		return ready;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Getter for contentType attribute.
	 *
	 * @return content-type
	 * @see #setContentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Keeps the contentType field and the Content-Type header together, in the map that processAs
	 * selects. A null value removes the header only if that map already exists, without creating
	 * one. A non-null value creates the map if needed.
	 */
	public void setContentTypeHeader(String contentType) {
		setContentType(contentType);
		if (contentType == null) {
			MultiMap mm = getHeadersForRead();
			if (mm != null) {
				mm.remove("Content-Type");
			}
		} else {
			getHeadersForWrite().replace("Content-Type", contentType);
		}
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setRequestFilter(RequestHandler requestFilter) {
		this.requestFilter = requestFilter;
	}

	public RequestHandler getRequestFilter() {
		return requestFilter;
	}

	public void setResponseFilter(RequestHandler responseFilter) {
		this.responseFilter = responseFilter;
	}

	public RequestHandler getResponseFilter() {
		return responseFilter;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	/**
	 * Gets the mappedPath attribute of the ProcessState object
	 *
	 * @return The mappedPath value
	 */
	public String getMappedPath() {
		return mappedPath;
	}

	/**
	 * Sets the mappedPath attribute of the ProcessState object
	 *
	 * @param path The new mappedPath value
	 */
	public void setMappedPath(String path) {
		this.mappedPath = path;
	}

	public String getQueryString() {
		return queryString;
	}

	/**
	 * Sets the value of the query string portion of the message.
	 */
	public void setQueryString(String query) {
		this.queryString = query;
	}

	/**
	 * Stores a value under the given key. A key that is already in use is rejected.
	 *
	 * @param key The key of the value
	 * @param value The value to store
	 */
	public <T extends Object> void putState(ProcessStateKey key, T value) {
		// A key counts as used even when its stored value is null, since containsKey is checked.
		// To change a value, call removeState first. A duplicate throws IllegalArgumentException
		// with the PS_KEY_REUSE message.
		Map<ProcessStateKey, Object> map = ensureKeyedState();
		if (map.containsKey(key)) {
			throw new IllegalArgumentException(ResourceBundleWrapper.LOGGING.getString("PS_KEY_REUSE",
					new Object[] { key }));
		}

		map.put(key, value);
	}

	private Map<ProcessStateKey, Object> ensureKeyedState() {
		if (keyedState == null) {
			keyedState = new HashMap<>();
		}

		return keyedState;
	}

	/**
	 * Returns previously stored user specifiable state associated with the processing of this object.
	 */
	public <T> T getStateValue(ProcessStateKey key) {
		if (keyedState == null) {
			return null;
		}

		// The cast is unchecked, so a wrong target type fails only at the caller's assignment, as
		// a ClassCastException.
		return (T) keyedState.get(key);
	}

	/**
	 * Gets a reference to the internal attributes map.
	 * <p/>
	 * Note: The internal map is returned.
	 */
	public final Map<ProcessStateKey, Object> getAttributes() {
		// Null until something has been stored or setAttributes has supplied a map.
		return keyedState;
	}

	/**
	 * Sets the state map. See <a href=#getAttributes()>getAttributes()</a> above.
	 */
	public void setAttributes(Map<ProcessStateKey, Object> newState) {
		// Replaces the whole map. Null is allowed, and a later putState creates a new map.
		keyedState = newState;
	}

	public <T> T removeState(ProcessStateKey key) {
		return keyedState == null ? null : (T) keyedState.remove(key);
	}

	public boolean hasState(ProcessStateKey key) {
		return keyedState != null && keyedState.containsKey(key);
	}

	/**
	 * Gets a String object from the state value map.
	 */
	public String getStringState(ProcessStateKey key) {
		// Never returns null. A String value is returned as is. For a Pair, the first element wins
		// if it is a String, otherwise the second is tried. Anything else, or a missing key, gives
		// "". Example: a Pair of 5 and "x" gives "x".
		Object obj = getStateValue(key);
		if (obj instanceof String) {
			return (String) obj;
		} else if (obj instanceof Pair) {
			Pair<?, ?> pair = (Pair<?, ?>) obj;
			Object value = pair.getFirst();
			if (value instanceof String) {
				return (String) value;
			}

			value = pair.getSecond();
			if (value instanceof String) {
				return (String) value;
			}
		}

		return "";
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Gets the Mail object associated with the request.
	 *
	 * @return The mail value
	 */
	public Mail getMail() {
		return mail;
	}

	/**
	 * Sets the Mail object associated with the request.
	 *
	 * @param link The new mail value
	 */
	public void setMail(Mail link) {
		this.mail = link;
	}

	public MimeMessage getMimeMessage() {
		return mimeMessage;
	}

	public void setMimeMessage(MimeMessage message) {
		this.mimeMessage = message;
	}

	/**
	 * Gets the FtpRequest object.
	 *
	 * @return The ftpRequest value
	 */
	public FtpRequest getFtpSession() {
		return ftpSession;
	}

	/**
	 * Sets the FtpRequest object.
	 *
	 * @param object The new ftpRequest value
	 */
	public void setFtpSession(FtpRequest object) {
		ftpSession = object;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	public void setConnection(HttpURLConnection connection) {
		this.connection = connection;
	}

	public long getReceivedTime() {
		return receivedTime;
	}

	public void setReceivedTime(long receivedTime) {
		this.receivedTime = receivedTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getQueueTime() {
		return queueTime;
	}

	public void setQueueTime(long queueTime) {
		this.queueTime = queueTime;
	}

	public long getElapsed() {
		return elapsed;
	}

	public void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}

	public Throwable getFailure() {
		return failure;
	}

	public void setFailure(Throwable failure) {
		this.failure = failure;
	}

	public void markSuspended() {
		this.suspended = true;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void markFinished() {
		this.finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setHttpState(DigestCredentials context) {
		this.httpState = context;
	}

	public DigestCredentials getHttpState() {
		return httpState;
	}

	public void setResponseSent(boolean responseSent) {
		this.responseSent = responseSent;
	}

	public boolean isResponseSent() {
		return responseSent;
	}

	public boolean isRequestOrNone() {
		return processAs == ProcessAs.REQUEST || processAs == ProcessAs.NONE;
	}

	public void setRequestAttributes(Map<String, Object> requestAttributes) {
		this.requestAttributes = requestAttributes;
	}

	public Map<String, Object> getRequestAttributes() {
		return requestAttributes;
	}

	public Object getAttributeValue(String key) {
		Object result = null;

		// Lowercasing makes lookups match the keys that setAttribute stored, so "Name" and "name"
		// find the same value.
		key = StringUtils.toLowerCase(key);
		if (requestAttributes != null) {
			result = requestAttributes.get(key);

			// The index form is tried only when the exact key is absent. For "names[2]" with
			// "names" holding {"a","b"}, the result is "b".
			if (result == null && key != null) {
				int bpos = key.indexOf("[");
				// bpos > 0 requires at least one character before the bracket, so "[1]" is not
				// treated as an index.
				if (bpos > 0 && key.endsWith("]")) {
					String exp = key.substring(0, bpos);
					String ipos = key.substring(bpos + 1, key.length() - 1);
					// A non-numeric index such as "names[x]" makes parseInt throw
					// NumberFormatException.
					int pos = Integer.parseInt(ipos);

					Object obj = requestAttributes.get(exp);
					// Only String[] values can be indexed. Any other type under the base name
					// gives null.
					if (obj instanceof String[]) {
						String[] tmp = (String[]) obj;
						result = valueAt(pos, tmp);
					}
				}
			}
		}

		// The fallback runs even when no attributes map exists. A stored attribute named like a
		// reserved key hides the matching display name.
		if (result == null && RESERVED_KEYS.contains(key)) {
			result = resolveKeyedValue(key);
		}

		return result;
	}

	private String resolveKeyedValue(String key) {
		switch (key) {
		case POLICY_KEY:
			// getProjectNode may do a lookup here, resolving the node from requestId.
			return displayNameOf(getProjectNode());
		case LISTENER_KEY:
			return displayNameOf(listenerPolicy);
		case REMOTE_KEY:
			return displayNameOf(remotePolicy);
		case VIRTUAL_DIRECTORY_KEY:
			return displayNameOf(virtualDirectoryNode);
		case OPERATION_KEY:
			return displayNameOf(operationNode);
		case MESSAGE_KEY:
			return displayNameOf(node);
		default:
			return null;
		}
	}

	/**
	 * Returns null when the object is absent, which getAttributeValue passes on as "no value".
	 */
	private String displayNameOf(ManagedObject managedObject) {
		return managedObject == null ? null : managedObject.getDisplayName();
	}

	/**
	 * Returns the element at the 1-based position, or null if it is out of range.
	 */
	private String valueAt(int pos, String[] tmp) {
		String result = null;
		// Example: pos 1 returns tmp[0]. Zero, a negative value, or a position past the array
		// length returns null.
		if (pos <= 0) {
			// invalid
		} else if (pos <= tmp.length) {
			result = tmp[pos - 1];
		}

		return result;
	}

	public String getAttributeAsString(String key) {
		Object result = getAttributeValue(key);
		// The key is passed along with the value so that the conversion can depend on which
		// attribute it is.
		return Identify.convertAttributeToString(key, result);
	}

	public void setAttribute(String key, Object val) {
		// Creates the map if needed before the key is lowercased and stored.
		ensureRequestAttributes();

		key = StringUtils.toLowerCase(key);
		if (val instanceof String[]) {
			// A String[] is cloned, so later changes to the caller's array do not change the
			// stored value.
			requestAttributes.put(key, ((String[]) val).clone());
		} else {
			requestAttributes.put(key, val);
		}
	}

	/**
	 * Creates the request attribute map if it does not exist yet. Called from setAttribute(), but may also be called
	 * externally.
	 */
	public void ensureRequestAttributes() {
		if (requestAttributes == null) {
			requestAttributes = new HashMap<>();
		}
	}

	public boolean hasAttribute(String key) {
		if (requestAttributes == null) {
			return false;
		}

		// Unlike getAttributeValue, this does not use the reserved-key fallback or the "name[n]"
		// form. A null key is looked up as "".
		return requestAttributes.containsKey(key == null ? "" : key.toLowerCase());
	}

	public Set<String> getAttributeNames() {
		// The live key set. Removing a name through it removes that attribute from this state.
		return requestAttributes == null ? Collections.<String>emptySet() : requestAttributes.keySet();
	}

	/**
	 * Returns all request attribute names from getAttributeNames() as well as the reserved keys whose objects are set.
	 */
	public Set<String> getAllAttributeNames() {
		// Works on a copy, so changes to the result do not touch this state. Reserved names are
		// added only when their backing object is non-null, and getProjectNode may do a lookup.
		Set<String> result = new HashSet<>(getAttributeNames());

		addIfPresent(result, getProjectNode(), POLICY_KEY);
		addIfPresent(result, listenerPolicy, LISTENER_KEY);
		addIfPresent(result, remotePolicy, REMOTE_KEY);
		addIfPresent(result, virtualDirectoryNode, VIRTUAL_DIRECTORY_KEY);
		addIfPresent(result, operationNode, OPERATION_KEY);
		addIfPresent(result, node, MESSAGE_KEY);

		return result;
	}

	private void addIfPresent(Set<String> result, Object object, String key) {
		if (object != null) {
			result.add(key);
		}
	}

	public void addIgnoredKey(String key) {
		if (ignoredKeys == null) {
			ignoredKeys = new HashSet<>();
		}

		// The set is created on the first add. Before that, getIgnoredKeys returns an immutable
		// empty set.
		ignoredKeys.add(key);
	}

	public Set<String> getIgnoredKeys() {
		if (ignoredKeys == null) {
			return Collections.emptySet();
		}
		return ignoredKeys;
	}

	public void addPendingKey(String key) {
		if (pendingKeys == null) {
			pendingKeys = new HashSet<>();
		}

		// Same lazy creation as addIgnoredKey. getPendingKeys returns an immutable empty set until
		// the first add.
		pendingKeys.add(key);
	}

	public Set<String> getPendingKeys() {
		if (pendingKeys == null) {
			return Collections.emptySet();
		}
		return pendingKeys;
	}

	public void setRecoverable(boolean state) {
		recoverable = state;
	}

	public boolean isRecoverable() {
		return recoverable;
	}

	public void setSessionless(boolean sessionless) {
		this.sessionless = sessionless;
	}

	public boolean isSessionless() {
		return sessionless;
	}

	public void setFlushed(boolean state) {
		flushed = state;
	}

	public boolean isFlushed() {
		return flushed;
	}

	public boolean hasError() {
		ErrorInfo errorState = getErrorState();
		boolean hasErrorState = errorState != null;
		// A status that HttpUtil.isRedirectStatus accepts, or an error state reporting
		// isErrorStatus, cancels the error state's effect on the result.
		boolean statusIsRedirect = HttpUtil.isRedirectStatus(getHttpStatus()) || (hasErrorState && errorState.isErrorStatus());

		// ERROR processing always counts as an error. Otherwise an error state counts only if it
		// was not cancelled. Example: an error state with status 302 gives false, and with status
		// 200 and no error status it gives true.
		return (hasErrorState && !statusIsRedirect) || getProcessAs() == ProcessAs.ERROR;
	}

	/**
	 * Return true if currently processing the error phase of the request.
	 */
	public boolean isErrorPhase() {
		ErrorInfo errorState = getErrorState();
		boolean hasErrorState = errorState != null;
		// Broader than hasError: any error state counts, whatever the HTTP status.
		return hasErrorState || getProcessAs() == ProcessAs.ERROR;
	}

	public void setAborted(boolean sb) {
		aborted = sb;
	}

	public boolean isAborted() {
		return aborted;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setForwardPath(String path) {
		forwardPath = path;
	}

	public String getForwardPath() {
		return forwardPath;
	}

	/**
	 * Gets the parent path in relation to this servlet.
	 *
	 * @return the servlet path of the parent
	 */
	public String getParentPath() {
		// Returns null without a servlet request. Example: "/a/b" gives "/a". Both "/a" (slash at
		// index 0) and "" (no slash) give "/".
		String result = null;
		HttpServletRequest request = getRequest();

		if (request != null) {
			String path = request.getServletPath();
			int pos = path.lastIndexOf('/');

			if (pos > 0) {
				result = path.substring(0, pos);
			} else {
				result = "/";
			}
		}

		return result;
	}

	public FSProjectNode getProjectNode() {
		// The node is cached only when the lookup returns an FSProjectNode. Any other result
		// leaves the cache null, so the lookup is repeated on the next call.
		if (projectNode == null) {
			Integer policyId = getRequestId();

			Node node = NamespaceManager.getInstance().getNodeById(policyId);
			if (node instanceof FSProjectNode) {
				projectNode = (FSProjectNode) node;
			}
		}

		return projectNode;
	}

	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public boolean isBuffered() {
		return buffered;
	}

	public void setBuffered(boolean buffered) {
		this.buffered = buffered;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getAuthorization() {
		return authorization;
	}

	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}

	public void setLoginException(LoginException loginException) {
		this.loginException = loginException;
	}

	public LoginException getLoginException() {
		return loginException;
	}

	public void setCommitted(boolean commit) {
		this.committed = commit;
	}

	public boolean isCommitted() {
		return committed;
	}

	public void addMimePart(MimePart part) {
		if (mimeParts == null) {
			mimeParts = new ArrayList<>();
		}
		// The list is created on the first add, so getMimeParts stays null until then.
		mimeParts.add(part);
	}

	public List<MimePart> getMimeParts() {
		return mimeParts;
	}

	public void setIgnoreBody(boolean ignoreBody) {
		this.ignoreBody = ignoreBody;
	}

	public boolean isIgnoreBody() {
		return ignoreBody;
	}

	public void setUnmatchedAllowed(boolean unmatchedAllowed) {
		this.unmatchedAllowed = unmatchedAllowed;
	}

	public boolean isUnmatchedAllowed() {
		return unmatchedAllowed;
	}

	public String getOriginalUri() {
		return originalUri;
	}

	public void setOriginalUri(String originalUri) {
		this.originalUri = originalUri;
	}

	public Map<String, String[]> getHeaderValues() {
		return headerValues;
	}

	public void addHeaderValue(String key, String value) {
		if (headerValues == null) {
			headerValues = new LinkedHashMap<>();
		}

		// Each addition builds a new array one element longer. Example: adding "x" then "y" under
		// "A" gives ["x"] and then ["x","y"]. An array returned earlier by getHeaderValues keeps
		// its old contents.
		String[] values = headerValues.get(key);
		if (values == null) {
			values = new String[] {
				value
			};
		} else {
			String[] newValues = new String[values.length + 1];
			System.arraycopy(values, 0, newValues, 0, values.length);
			newValues[values.length] = value;
			values = newValues;
		}

		headerValues.put(key, values);
	}

	/**
	 * Replaces every earlier value under the key with a single-element array.
	 */
	public void setHeaderValue(String key, String value) {
		if (headerValues == null) {
			headerValues = new LinkedHashMap<>();
		}
		headerValues.put(key, new String[] {
			value
		});
	}

	@Override
	public ProcessState clone() {
		try {
			// A field-by-field copy: every map, list and mutable object is shared between the
			// original and the copy.
			return (ProcessState) super.clone();
		} catch (CloneNotSupportedException cnse) {
			// Not expected, as this class implements Cloneable.
			throw new UnsupportedOperationException(cnse.getMessage());
		}
	}

	public ProcessState copyState() {
		// Starts from the shallow clone, then gives the copy its own maps, so entries added to one
		// state's maps are not seen by the other.
		ProcessState result = clone();

		if (keyedState != null) {
			// The stored values are still shared. The ASYNCHRONOUS_TASKS list, for example, is the
			// same list object, so addAsyncTask on either state appends to it.
			result.keyedState = new HashMap<>(keyedState);
		}

		if (requestAttributes != null) {
			result.requestAttributes = new HashMap<>(requestAttributes);
		}

		if (requestHeaders != null) {
			// Cookies, MIME parts, certificates, providers, handlers and key sets are not copied
			// here and stay shared with the original.
			result.requestHeaders = requestHeaders.clone();
		}

		if (responseHeaders != null) {
			result.responseHeaders = responseHeaders.clone();
		}

		if (headerValues != null) {
			result.headerValues = new HashMap<>(headerValues);
		}

		return result;
	}

	/**
	 * Depends only on the contentType field, not on the Content-Type header in either map.
	 */
	public boolean isTextContentType() {
		return ContentTypeUtils.isTextType(getContentType());
	}

	public void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}

	public long getLastAccess() {
		return lastAccess;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	/**
	 * Adds the given milliseconds, spent identifying the client, to the identity time of this
	 * request.
	 */
	public void addIdentityTime(long millis) {
		// Calls add up. For example, 5 and then 7 gives 12, and nothing here resets the total.
		this.identityTime += millis;
	}

	/**
	 * Returns the milliseconds this request spent identifying the client.
	 */
	public long getIdentityTime() {
		return identityTime;
	}

	public void setVerificationSkipped(boolean verificationSkipped) {
		this.verificationSkipped = verificationSkipped;
	}

	/**
	 * Tells whether the checks of a received security header are to be left out for this request.
	 */
	public boolean isVerificationSkipped() {
		return verificationSkipped;
	}

	public void setExpiryTime(long expires) {
		this.expiryTime = expires;
	}

	public boolean isSslRequired() {
		return sslRequired;
	}

	public void setSslRequired(boolean ssl) {
		this.sslRequired = ssl;
	}

	public boolean isProxied() {
		return proxied;
	}

	public void setProxied(boolean proxied) {
		this.proxied = proxied;
	}

	public MultiMap getHeadersForRead() {
		// May return null because it never creates a map. REQUEST and NONE read the request
		// headers, and every other phase reads the response headers.
		if (isRequestOrNone()) {
			return requestHeaders;
		}

		return responseHeaders;
	}

	public MultiMap getHeadersForWrite() {
		if (isRequestOrNone()) {
			// Unlike getHeadersForRead, this creates the selected map when it is missing, so the
			// result is never null.
			return getRequestHeadersOrCreate();
		}

		return getResponseHeadersOrCreate();
	}

	public MultiMap getResponseHeadersOrCreate() {
		// note: this only creates a new MultiMap if needed. It DOES NOT CLEAR any headers. It is intended as a safe way
		// to initialize the headers, not as a way to use a clean MultiMap.
		if (responseHeaders == null) {
			responseHeaders = new MultiMap();
		}

		return responseHeaders;
	}

	public MultiMap getRequestHeadersOrCreate() {
		// note: this only creates a new MultiMap if needed. It DOES NOT CLEAR any headers. It is intended as a safe way
		// to initialize the headers, not as a way to use a clean MultiMap.
		if (requestHeaders == null) {
			requestHeaders = new MultiMap();
		}

		return requestHeaders;
	}

	public void setOutputTarget(String outputTarget) {
		this.outputTarget = outputTarget;
	}

	public String getOutputTarget() {
		return outputTarget;
	}

	public void setChainHandler(HeaderRemover chainHandler) {
		this.chainHandler = chainHandler;
	}

	public HeaderRemover getChainHandler() {
		return chainHandler;
	}
	public void setFilterContext(RequestContext filterContext) {
		this.filterContext = filterContext;
	}

	public RequestContext getFilterContext() {
		return filterContext;
	}

	/**
	 * Paired with setHasBody. Both use the hasBody field.
	 */
	public boolean isBodyPresent() {
		return hasBody;
	}

	public void setHasBody(boolean hasBody) {
		this.hasBody = hasBody;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getDomain() {
		return domain;
	}

	public void setRawBody(byte[] rawBody) {
		this.rawBody = rawBody;
	}

	public byte[] getRawBody() {
		return rawBody;
	}

	public void addAsyncTask(Pair<String, Future<?>> pair) {
		// The list is created on the first call and stored under ASYNCHRONOUS_TASKS. That key then
		// counts as used, so a later putState with it throws. A value of another type already
		// stored under the key makes this cast fail.
		@SuppressWarnings("unchecked")
		LinkedList<Pair<String, Future<?>>> futures = (LinkedList<Pair<String, Future<?>>>) ensureKeyedState().computeIfAbsent(ProcessStateKey.ASYNCHRONOUS_TASKS,
				(key)-> new LinkedList<Pair<String, Future<?>>>());
		// Appends hold the list's own monitor, so other code that reads the list should
		// synchronize on the same list.
		synchronized (futures) {
			futures.add(pair);
		}
	}
	public void setTask(AbstractTask task) {
		this.task = task;
	}

	public AbstractTask getTask() {
		return task;
	}
}
