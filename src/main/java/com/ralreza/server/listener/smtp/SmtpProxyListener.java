/*
 * Runs an SMTP listener that accepts mail through an embedded James SMTP handler and pushes each
 * message into the request processor as a ProcessState. SmtpThreadedServer is built with
 * SmtpHandlerConfig, which hands the handler mailServer and usersRepository.
 * LocalMailServer.sendMail(Mail) processes each mail with this listener as the entry point, which
 * drives the overridden hooks below. initProcessState fills the state and adds the envelope sender
 * and recipients as MAIL FROM and RCPT TO pseudo headers; removeHeaders strips them again.
 * Rejected requests, and requests not routed to an SMTP remote, get a reply mail to the original
 * sender through the response policy.
 */
package com.ralreza.server.listener.smtp;

import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractListener;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerConfigurable;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.mail.EmailSender;
import com.ralreza.server.mail.MailEnvelope;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.james.services.MailRepository;
import org.apache.james.services.MailServer;
import org.apache.james.services.User;
import org.apache.james.services.UsersRepository;
import org.apache.james.smtpserver.SMTPHandlerConfigurationData;
import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.mortbay.util.ThreadedServer;

/** Smtp server */
public class SmtpProxyListener extends AbstractListener implements ListenerConfigurable {
	private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

	/**
	 * Every header after the first in the log text starts with these 30 spaces. Continuation lines
	 * of a folded value get one more space, so they sit under the value.
	 */
	private static final String INDENT = StringUtils.repeatSpace(30);
	private static final String CONTINUATION_INDENT = INDENT + " ";

	/**
	 * Prefix for reply subjects, with a trailing space before the original subject.
	 */
	private static final String SUBJECT_PREFIX = ResourceBundleWrapper.LOGGING.getString("SMTP_PRXR_RE") + " ";
	/**
	 * These are only starting capacities for the StringBuilders, not limits.
	 */
	private static final int RECIPIENTS_CAPACITY = 100;
	private static final int HEADERS_CAPACITY = 200;
	private static final int MESSAGE_CAPACITY = 200;
	/**
	 * Twenty kilobytes in bytes, handed to the SMTP handler through getResetLength.
	 */
	private static final int RESET_LENGTH = (int) BinaryDataUnit.KILOBYTES.toBytes(20L);

	private final SmtpListenerPolicy policy;

	private final ThreadedServer server;
	/**
	 * Each listener creates these once, and SmtpHandlerConfig returns the same instances on every
	 * call.
	 */
	private final UsersRepository usersRepository = new NullUsersRepository();
	private final MailServer mailServer = new LocalMailServer();

	/**
	 * The policy may be null here; SSL is then off and the termination policy is empty.
	 * startListener reapplies host, port and SSL from the policy before every start.
	 */
	public SmtpProxyListener(final SmtpListenerPolicy policy) {
		super(true, policy);
		this.policy = policy;
		final boolean hasPolicy = this.policy != null;
		final boolean sslEnabled = hasPolicy && this.policy.isSslEnabled();
		final String sslTerminationPolicy = hasPolicy ? this.policy.getSslTerminationPolicy() : "";
		this.server = new SmtpThreadedServer(new SmtpHandlerConfig(), sslEnabled, sslTerminationPolicy);
	}

	@Override
	public void initProcessState(final ProcessState ps) throws AbortException {
		// The superclass initializes first, and the state must already carry its Mail, as
		// LocalMailServer.sendMail sets it before processing.
		super.initProcessState(ps);
		final Mail mail = ps.getMail();

		final MimeMessage message;
		final String contentType;
		final String[] soapAction;
		try {
			message = mail.getMessage();
			contentType = message.getContentType();
			soapAction = message.getHeader("SOAPAction");
		} catch (MessagingException e) {
			final String detail = ResourceBundleWrapper.LOGGING.getString("SMTP_PRXR_CONTENT_EXC");
			throw new AbortException(ErrorInfo.decodeFailed(detail), e);
		}
		// Unfolds a folded Content-Type, so "text/xml;\r\n\tcharset=utf-8" becomes
		// "text/xml;\tcharset=utf-8".
		final String normalizedContentType = contentType.replaceAll("\\r\\n(\\s+)", "$1");

		ps.setMimeMessage(message);
		ps.setClientHost(mail.getRemoteAddr());
		ps.setContentType(normalizedContentType);
		// Content-Type and SOAPAction go in first. copyHeaders only adds names not yet present, so
		// the message's raw copies of these two are skipped and the normalized values stay.
		final MultiMap requestHeaders = new MultiMap();
		requestHeaders.add("Content-Type", normalizedContentType);
		if (soapAction != null) {
			for (String action : soapAction) {
				requestHeaders.add("SOAPAction", action);
			}
		}
		ps.setRequestHeaders(requestHeaders);
		prepareHeaders(ps);
	}

	@Override
	public void log(final ProcessState ps) {
		// The recipient and header strings are built only when FINE logging is enabled.
		if (LOGGER.isFineEnabled()) {
			final Mail mail = ps.getMail();
			final MimeMessage message = ps.getMimeMessage();
			final String sender = senderOf(mail);

			final Object[] params = { mail.getRemoteAddr(), sender, policy.getReferenceName(), getListenAddress(), recipientsOf(mail), headersOf(message) };
			final String detail = ResourceBundleWrapper.LOGGING.getString("SMTP_REQUEST", params);
			LOGGER.fine("SMTP_PRXR_RECEIVED_REQUEST", detail);
		}
	}

	public static String senderOf(final Mail mail) {
		final MailAddress sender = mail.getSender();
		// A null envelope sender becomes an empty string. This value is also used as the reply
		// recipient in sendToClient.
		return sender == null ? "" : sender.toString();
	}

	@Override
	public boolean isIpAllowed(final ProcessState ps) {
		// Checks the connecting client's address against the policy's IP ACL.
		return AclManager.isIpAllowed(ps.getMail()
			.getRemoteAddr(), policy.getIpAclPolicy(), getVirtualDirectory());
	}

	@Override
	public boolean isHostAllowed(final ProcessState ps) {
		return AclManager.isHostAllowed(ps.getOriginalUri(), null, ps.getVirtualDirectoryNode());
	}

	@Override
	public void sendToClient(final ProcessState ps, final DataFunnel funnel) throws AbortException {
		// Only rejected requests, or those whose remote policy is not an SmtpRemotePolicy, produce
		// a reply mail. For all others this method does nothing.
		if (ps.isRejected() || !(ps.getRemotePolicy() instanceof SmtpRemotePolicy)) {
			final Mail mail = ps.getMail();
			final MimeMessage message = ps.getMimeMessage();
			// With no MIME message the subject is the bare prefix. A failure reading the subject
			// aborts before anything is sent.
			String subject = SUBJECT_PREFIX;
			try {
				if (message != null) {
					subject = SUBJECT_PREFIX + message.getSubject();
				}
			} catch (MessagingException e) {
				failWithAbort(e);
			}

			super.sendToClient(ps, funnel);

			// failWithAbort always throws, so after each catch responsePolicy is non-null, and the
			// mail is sent only after a successful lookup.
			SmtpRemotePolicy responsePolicy = null;
			try {
				responsePolicy = CommunicationManager.getInstance()
					.getPolicyOfType(policy.getResponsePolicyName(), SmtpRemotePolicy.class);
			} catch (PolicyNotFoundException e) {
				failWithAbort(e);
			}
			final MailEnvelope envelope = MailEnvelope.create(responsePolicy, ps, true);
			// A static recipient source sends the reply to the original envelope sender, and a
			// static subject source uses the prefixed subject. Otherwise the envelope keeps
			// whatever MailEnvelope.create set.
			if (responsePolicy.getRecipientSource()
				.isStatic()) {
				envelope.setRecipients(senderOf(mail));
			}
			if (responsePolicy.getSubjectSource()
				.isStatic()) {
				envelope.setSubject(subject);
			}
			try {
				EmailSender.getInstance()
					.send(envelope, funnel, ps);
			} catch (DataFunnelExportException | MessagingException e) {
				failWithAbort(e);
			}
		}
	}

	/**
	 * Always throws. It wraps the cause as a server fault, so a call to it ends the calling
	 * method.
	 */
	private void failWithAbort(final Throwable e) throws AbortException {
		final String detail = ResourceBundleWrapper.LOGGING.getString("SMTP_PRXR_SEND_TO_CLIENT_FAILED", e);
		throw new AbortException(ErrorInfo.serverFault(detail), e);
	}

	@Override
	public void startListener() throws ListenerException {
		// Refused in FIPS mode, before anything is registered or bound.
		if (FipsManager.getInstance()
			.isFipsMode()) {
			throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("SMTP_PRXR_FIPS_RESTRICTED"));
		}
		// The policy is registered with CommunicationManager before the server is configured, and
		// stopListener removes it again.
		try {
			CommunicationManager.getInstance()
				.addToServer(policy);
		} catch (IOException e) {
			throw new ListenerException(e);
		}
		if (LOGGER.isFineEnabled()) {
			LOGGER.fine("SMTP_PRXR_ENABLING", getLogParams());
		}
		try {
			// An unresolvable listener address surfaces as UnknownHostException and becomes a
			// ListenerException before the server starts.
			server.setHost(policy.getNormalizedListenerIp());
			server.setPort(policy.getListenerPort());
			// The cast always holds because the constructor only ever creates a
			// SmtpThreadedServer.
			final SmtpThreadedServer s = (SmtpThreadedServer) server;
			s.setSslTerminationPolicy(policy.getSslTerminationPolicy());
			s.setSslEnabled(policy.isSslEnabled());
		} catch (UnknownHostException e) {
			throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("SMTP_PRXR_LISTENER_ADDR_UNKNOWN", getLogParams()), e);
		}
		try {
			server.start();
		} catch (Exception e) {
			throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("SMTP_PRXR_SUPER_START_FAILED", getLogParams()), e);
		}
	}

	@Override
	public void stopListener() throws ListenerException {
		if (LOGGER.isFineEnabled()) {
			LOGGER.fine("SMTP_PRXR_DISABLING", getLogParams());
		}
		try {
			this.server.stop();
		} catch (Exception e) {
			// catch all but declare one
			throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("SMTP_PRXR_HANDLER_POOL_STOP_FAILED", getLogParams()), e);
		} finally {
			// Removal runs even when stopping fails. If both fail, the removal's ListenerException
			// replaces the stop failure.
			try {
				CommunicationManager.getInstance()
					.removeFromServer(policy);
			} catch (IOException e) {
				throw new ListenerException(e);
			}
		}
	}

	@Override
	public AbstractNetworkPolicy getNetworkPolicy() {
		return policy;
	}

	@Override
	public RequestContext getMatchable(final ProcessState ps) {
		// Filters match against the state's MIME message headers, with method fixed to POST.
		final MimeMessage message = ps.getMimeMessage();
		return new SmtpMessageMatchable(message);
	}

	/**
	 * Cached [reference name, listen address] for log messages. It is filled on first use when a
	 * policy exists; with a null policy an empty array is returned and nothing is cached.
	 */
	private Object[] logParams;

	private Object[] getLogParams() {
		if (logParams == null) {
			if (policy == null) {
				return new Object[0];
			}
			logParams = new Object[] { policy.getReferenceName(), getListenAddress() };
		}
		return logParams;
	}

	private String getListenAddress() {
		// Formats the raw configured listener IP, not the normalized one, as ip:port.
		return policy.getListenerIp() + ':' + policy.getListenerPort();
	}

	private static String recipientsOf(final Mail mail) {
		// Joins recipients with ", " and no trailing separator; with no recipients the result is
		// empty.
		final Iterator<?> recipients = mail.getRecipients()
			.iterator();
		final StringBuilder recipientsStrBuilder = new StringBuilder(RECIPIENTS_CAPACITY);
		while (recipients.hasNext()) {
			final MailAddress rec = (MailAddress) recipients.next();
			recipientsStrBuilder.append(rec);
			if (recipients.hasNext()) {
				recipientsStrBuilder.append(", ");
			}
		}
		return recipientsStrBuilder.toString();
	}

	private static String headersOf(final MimeMessage message) {
		final Enumeration<?> headers;
		try {
			// A header read failure is logged and gives an empty string, so logging never aborts
			// the request.
			headers = message.getAllHeaders();
		} catch (MessagingException e) {
			LOGGER.warning("SMTP_PRXR_CONTENT_EXC", e);
			return "";
		}
		final StringBuilder headersStrBuilder = new StringBuilder(HEADERS_CAPACITY);
		boolean first = true;
		// The first header is not indented, and each later header starts on a new line after
		// INDENT. Within a value, "(?m)^(?!\A)\s*" matches at every line start except the first
		// and replaces the leading whitespace with CONTINUATION_INDENT.
		while (headers.hasMoreElements()) {
			if (first) {
				first = false;
			} else {
				headersStrBuilder.append(INDENT);
			}
			final Header header = (Header) headers.nextElement();
			headersStrBuilder.append(header.getName())
				.append(": ");
			headersStrBuilder.append(header.getValue()
				.replaceAll("(?m)^(?!\\A)\\s*", CONTINUATION_INDENT));
			if (headers.hasMoreElements()) {
				headersStrBuilder.append("\n");
			}
		}
		return headersStrBuilder.toString();
	}

	/**
	 * Settings the James SMTP handler reads: the hello name is the normalized listener IP, and
	 * accepted mail goes to mailServer.
	 */
	private final class SmtpHandlerConfig implements SMTPHandlerConfigurationData {
		@Override
		public String getHelloName() {
			return policy.getNormalizedListenerIp();
		}

		@Override
		public int getResetLength() {
			return RESET_LENGTH;
		}

		@Override
		public long getMaxMessageSize() {
			// A zero limit from IdpManager falls back to the currently available system memory in
			// bytes. The limit is read again on every call.
			long bytes = IdpManager.getInstance()
				.getMaxPayloadSize();
			if (bytes == 0L) {
				bytes = SystemUtil.getSystemMemoryInfo()
					.getAvailable(BinaryDataUnit.BYTES);
			}
			return bytes;
		}

		@Override
		public boolean isRelayingAllowed(final String remoteIP) {
			return true;
		}

		@Override
		public boolean isAuthRequired(final String remoteIP) {
			return false;
		}

		@Override
		public boolean isAuthRequired() {
			return false;
		}

		@Override
		public boolean isVerifyIdentity() {
			return false;
		}

		@Override
		public MailServer getMailServer() {
			return mailServer;
		}

		@Override
		public UsersRepository getUsersRepository() {
			return usersRepository;
		}
	}

	private final class LocalMailServer implements MailServer {
		@Override
		public void sendMail(final MailAddress sender, final Collection recipients, final MimeMessage msg) {
			throw new RuntimeException("NYI");
		}

		@Override
		public void sendMail(final MailAddress sender, final Collection recipients, final InputStream msg) {
			throw new RuntimeException("NYI");
		}

		@Override
		public void sendMail(final Mail mail) throws MessagingException {
			// Each incoming mail gets a fresh ProcessState and is processed synchronously on the
			// handler's thread.
			final ProcessState notifyState = new ProcessState();
			notifyState.setMail(mail);
			RequestProcessor.getInstance()
				.process(SmtpProxyListener.this, notifyState);
			// A state left locked after processing counts as a failure, and the MessagingException
			// is how the SMTP handler learns of it.
			if (notifyState.isLocked()) {
				// signal notify failure to client
				final String sender = senderOf(mail);
				final String detail = ResourceBundleWrapper.LOGGING.getString("SMTP_PRXR_NOTIFY_ERROR", sender);
				throw new MessagingException(detail);
			}
		}

		@Override
		public void sendMail(final MimeMessage msg) {
			throw new RuntimeException("NYI");
		}

		@Override
		public MailRepository getUserInbox(final String userName) {
			throw new RuntimeException("NYI");
		}

		@Override
		public String getId() {
			long id;
			// The counter is static, so the lock is taken on the class to keep ids unique across
			// listener instances. The timestamp alone can repeat within a millisecond.
			synchronized (SmtpProxyListener.class) {
				id = SmtpProxyListener.messageCounter++;
			}
			final StringBuilder idBuilder = new StringBuilder(MESSAGE_CAPACITY);
			// The id is "Mail", then the current milliseconds, "-" and the counter; the counter is
			// 0 on the first call and grows by one per call.
			idBuilder.append("Mail")
				.append(System.currentTimeMillis())
				.append('-')
				.append(id);
			return idBuilder.toString();
		}

		@Override
		public boolean addUser(final String userName, final String password) {
			throw new RuntimeException("NYI");
		}

		@Override
		public boolean isLocalServer(final String name) {
			// let pass all recipients
			return false;
		}
	}

	private static final class NullUsersRepository implements UsersRepository {
		@Override
		public boolean addUser(final User user) {
			throw new RuntimeException("NYI");
		}

		@Override
		public void addUser(final String name, final Object attributes) {
			throw new RuntimeException("NYI");
		}

		@Override
		@Deprecated
		public Object getAttributes(final String name) {
			throw new RuntimeException("NYI");
		}

		@Override
		public User getUserByName(final String name) {
			throw new RuntimeException("NYI");
		}

		@Override
		public User getUserByNameCaseInsensitive(final String name) {
			throw new RuntimeException("NYI");
		}

		@Override
		public String getRealName(final String name) {
			throw new RuntimeException("NYI");
		}

		@Override
		public boolean updateUser(final User user) {
			throw new RuntimeException("NYI");
		}

		@Override
		public void removeUser(final String name) {
			throw new RuntimeException("NYI");
		}

		@Override
		public boolean contains(final String name) {
			throw new RuntimeException("NYI");
		}

		@Override
		public boolean containsCaseInsensitive(final String name) {
			throw new RuntimeException("NYI");
		}

		@Override
		@Deprecated
		public boolean test(final String name, final Object attributes) {
			throw new RuntimeException("NYI");
		}

		@Override
		public boolean test(final String name, final String password) {
			return true;
		}

		@Override
		public int countUsers() {
			throw new RuntimeException("NYI");
		}

		@Override
		public Iterator list() {
			throw new RuntimeException("NYI");
		}
	}

	/**
	 * The SMTP envelope commands exposed as pseudo request headers. prepareHeaders adds them and
	 * removeHeaders strips them, and both walk COMMANDS.
	 */
	public static final String MAIL_FROM = "MAIL FROM";
	public static final String RCPT_TO = "RCPT TO";
	static final List<String> COMMANDS = new ArrayList<String>();
	static {
		COMMANDS.add(MAIL_FROM);
		COMMANDS.add(RCPT_TO);
	}

	/**
	 * With remove false, a header is added only if its name is absent. For repeated names such as
	 * two Received lines only the first value is copied, and names already set keep their values.
	 * With remove true, every value under each message header name is dropped.
	 */
	private void copyHeaders(final Mail mail, final MultiMap headers, final boolean remove) throws AbortException {
		final Enumeration<?> headerEnum;
		try {
			headerEnum = mail.getMessage()
				.getAllHeaders();
		} catch (MessagingException e) {
			final String summary = ResourceBundleWrapper.LOGGING.getString("SMTP_PRXS_ERROR_LOAD_MESSAGE");
			throw new AbortException(ErrorInfo.decodeFailed(summary), e);
		}
		while (headerEnum.hasMoreElements()) {
			final Header header = (Header) headerEnum.nextElement();
			final String name = header.getName();
			final String value = header.getValue();
			if (remove) {
				headers.remove(name);
			} else if (!headers.contains(name)) {
				headers.add(name, value);
			}
		}
	}

	public void prepareHeaders(final ProcessState ps) throws AbortException {
		final MultiMap headers = ps.getRequestHeadersOrCreate();
		final Mail mail = ps.getMail();
		copyHeaders(mail, headers, false);

		// MAIL FROM gets one value, which is empty for a null sender. RCPT TO gets one value per
		// envelope recipient, so two recipients give two RCPT TO entries.
		for (String hdr : COMMANDS) {
			switch (hdr) {
				case MAIL_FROM:
					addAddressHeader(headers, hdr, mail.getSender());
					break;
				case RCPT_TO:
					for (Object rec : mail.getRecipients()) {
						headers.add(hdr, rec.toString());
					}
					break;
				default:
					headers.add(hdr, "");
					break;
			}
		}
		ps.setRequestHeaders(headers);
	}

	public void addAddressHeader(final MultiMap headers, final String prop, final MailAddress addr) {
		headers.add(prop, addr == null ? "" : addr.toString());
	}

	@Override
	public void removeHeaders(final ProcessState ps) throws AbortException {
		final Mail mail = ps.getMail();
		// A state without mail has no message headers to strip.
		if (mail == null) {
			return;
		}
		final MultiMap headers = ps.getRequestHeaders();
		// Removal is by name, so values initProcessState put under names the message also carries,
		// such as Content-Type, are removed too.
		copyHeaders(mail, headers, true);

		// remove generated
		for (String hdr : COMMANDS) {
			headers.remove(hdr);
		}

		ps.setRequestHeaders(headers);
	}

	/**
	 * Shared by all listener instances, and only read and incremented under the class lock in
	 * getId.
	 */
	private static long messageCounter;
}
