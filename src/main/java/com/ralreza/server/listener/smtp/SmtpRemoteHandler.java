/*
 * Forwards a processed request as mail to the remote SMTP server named by an SmtpRemotePolicy.
 * unmarshall leaves the funnel empty, and sendRequest builds a MailEnvelope from the policy and
 * state and hands it to EmailSender with the funnel and the original MIME message. resolve renders
 * the same envelope settings as labelled text, with fillEnvelope copying sender, subject and
 * recipients from the incoming Mail for each source marked static. The handler owns no socket:
 * stopping does nothing, starting only checks FIPS mode, and availability is a reachability check
 * of the remote host and port.
 */
package com.ralreza.server.listener.smtp;

import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractProcessListener;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.mail.EmailSender;
import com.ralreza.server.mail.MailEnvelope;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;

public class SmtpRemoteHandler extends AbstractProcessListener {
	protected static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

	private final SmtpRemotePolicy policy;

	public SmtpRemoteHandler(final SmtpRemotePolicy policy) {
		this.policy = policy;
	}

	@Override
	public void unmarshall(final ProcessState ps, final DataFunnel funnel, final RequestHandler filter, final RequestContext requestContext) throws AbortException, ConstraintException {
		// No response body comes back from a mail send, so the funnel is set to zero bytes.
		funnel.setBytes(new byte[0]);
	}

	@Override
	public void sendRequest(final ProcessState ps, final DataFunnel funnel) throws AbortException {
		final MimeMessage mimeMessage = ps.getMimeMessage();
		// The third argument is true exactly when the state has no MIME message. The message,
		// possibly null, is passed to EmailSender along with the funnel.
		final MailEnvelope envelope = MailEnvelope.create(policy, ps, mimeMessage == null);
		try {
			EmailSender.getInstance().send(envelope, funnel, mimeMessage, ps);
		} catch (DataFunnelExportException | MessagingException e) {
			failSend(e);
		}
	}

	private void failSend(final Throwable e) throws AbortException {
		// Always throws, wrapping the cause as a server fault.
		final String detail = ResourceBundleWrapper.LOGGING.getString("SMTP_PRXS_SEND_TO_REMOTE_FAILED", e);
		throw new AbortException(ErrorInfo.serverFault(detail), e);
	}

	@Override
	public String resolve(final ProcessState ps, final String value) {
		// Builds the envelope the same way sendRequest does, then overrides the static fields from
		// the incoming mail.
		final MailEnvelope envelope = MailEnvelope.create(policy, ps, true);
		fillEnvelope(ps, envelope);
		// The body is shown only when a value is given and the state is not ready; otherwise the
		// content entry is empty.
		final String body = (value != null && !ps.isReady()) ? value : "";
		// LinkedHashMap keeps the labels in insertion order in the output.
		final Map<String, String> normalized = new LinkedHashMap<String, String>();
		normalized.put(ResourceBundleWrapper.LOGGING.getString("SMTP_PROXY_SENDER_SMTP_SERVER"), policy.getNormalizedRemoteServerIp());
		normalized.put(ResourceBundleWrapper.LOGGING.getString("SMTP_PROXY_SENDER_SMTP_PORT"), policy.getRemoteServerPortStr());
		normalized.put(ResourceBundleWrapper.LOGGING.getString("SMTP_PROXY_SENDER_FROM_ADDRESS"), envelope.getFrom());
		normalized.put(ResourceBundleWrapper.LOGGING.getString("SMTP_PROXY_SENDER_RECIPIENTS"), envelope.getRecipients());
		normalized.put(ResourceBundleWrapper.LOGGING.getString("SMTP_PROXY_SENDER_CC"), envelope.getCc());
		normalized.put(ResourceBundleWrapper.LOGGING.getString("SMTP_PROXY_SENDER_BCC"), envelope.getBcc());
		normalized.put(ResourceBundleWrapper.LOGGING.getString("SMTP_PROXY_SENDER_SUBJECT"), envelope.getSubject());
		normalized.put(ResourceBundleWrapper.LOGGING.getString("SMTP_PROXY_SENDER_AUTHENTICATION"), LogUtils.enabledText(policy.isAuthenticate()));
		if (policy.isAuthenticate()) {
			normalized.put(ResourceBundleWrapper.LOGGING.getString("SMTP_PROXY_SENDER_USERNAME"), policy.getUsername());
			// Only the SHA-256 digest of the password appears in the text.
			normalized.put(ResourceBundleWrapper.LOGGING.getString("SMTP_PROXY_SENDER_PASSWORD"), StringUtils.sha256(policy.getPassword()));
		}
		normalized.put(ResourceBundleWrapper.LOGGING.getString("SMTP_PROXY_SENDER_EMAIL_CONTENT"), "\n" + body);
		return "\n" + StringUtils.formatDifferences(normalized, normalized);
	}

	private void fillEnvelope(final ProcessState ps, final MailEnvelope envelope) {
		final MimeMessage mimeMessage = ps.getMimeMessage();
		final Mail mail = ps.getMail();
		// Without both a message and a Mail, the envelope keeps the values MailEnvelope.create
		// gave it.
		if (mimeMessage == null || mail == null) {
			return;
		}
		if (policy.getSenderSource().isStatic()) {
			final MailAddress sender = mail.getSender();
			// A null sender gives an empty From; otherwise the sender is used in internet address
			// form.
			envelope.setFrom(sender == null ? "" : sender.toInternetAddress().toString());
		}
		if (policy.getSubjectSource()
			.isStatic()) {
			String subject;
			try {
				subject = mimeMessage.getSubject();
			} catch (MessagingException e) {
				// An unreadable subject becomes empty instead of failing resolve.
				subject = "";
			}
			envelope.setSubject(subject);
		}
		if (policy.getRecipientSource()
			.isStatic()) {
			// All envelope recipients are joined into one string.
			envelope.setRecipients(StringUtils.join(mail.getRecipients()));
		}
	}

	@Override
	public void stopListener() {}

	@Override
	public AbstractNetworkPolicy getNetworkPolicy() {
		return policy;
	}

	@Override
	public boolean isAvailable() {
		// Reports whether the remote server's normalized IP and port are reachable, as tracked by
		// SocketUtil.
		return SocketUtil.isOpenTracked(policy.getNormalizedRemoteServerIp(), policy.getRemoteServerPort());
	}

	@Override
	public boolean canProcess(final ProcessState state) {
		return false;
	}

	@Override
	public long getLength(final ProcessState state) {
		return 0;
	}

	@Override
	public void startListener() throws ListenerException {
		// Refused in FIPS mode; otherwise there is nothing to start.
		if (FipsManager.getInstance()
			.isFipsMode()) {
			throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("SMTP_PRXS_FIPS_RESTRICTED"));
		}
	}
}
