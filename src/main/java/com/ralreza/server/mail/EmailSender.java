/*
 * Sends mail over SMTP for a processing state and provides the property and authenticator helpers
 * that EmailAlert also uses. send builds a new Session from the MailEnvelope's host, port,
 * timeouts, SSL and credentials. It then fills an SMTPMessage either from envelope fields or from
 * the headers of a given MimeMessage, adds scanner headers from the state, has the DataFunnel
 * write the content, and sends to an explicit recipient set. Send failures are logged and
 * rethrown, and SMTP debug output is captured only when finer logging is enabled.
 */
package com.ralreza.server.mail;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.protocol.FSSocketFactory;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.sun.mail.smtp.SMTPMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.IllegalWriteException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLSocketFactory;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;

public final class EmailSender {
    private static EmailSender instance;

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    public static final String HOST_KEY = "mail.smtp.host";
    public static final String PORT_KEY = "mail.smtp.port";
    public static final String FROM_KEY = "mail.smtp.from";
    public static final String CONNECT_TIMEOUT_KEY = "mail.smtp.connectiontimeout";
    public static final String TIMEOUT_KEY = "mail.smtp.timeout";
    public static final String AUTH_KEY = "mail.smtp.auth";
    public static final String SSL_ENABLE_KEY = "mail.smtp.ssl.enable";
    public static final String SSL_PROTOCOLS_KEY = "mail.smtp.ssl.protocols";
    public static final String SSL_CIPHERSUITES_KEY = "mail.smtp.ssl.ciphersuites";
    public static final String SSL_SOCKET_FACTORY_KEY = "mail.smtp.ssl.socketFactory";
    private static final String TRUE_VALUE = "true";
    private static final String DEFAULT_CONNECT_TIMEOUT = String.valueOf(TimeUnit.MINUTES.toMillis(1));
    private static final String DEFAULT_TIMEOUT = String.valueOf(TimeUnit.MINUTES.toMillis(2));
    /**
     * Header names carried from the processing state onto each outgoing message by
     * addCustomHeaders.
     */
    private static final String[] SCANNER_HEADERS = new String[] {
        "X-Virus-Flag",
        "X-Virus-Scanned"
    };

    private EmailSender() { }

    public static synchronized EmailSender getInstance() {
        if (instance == null) {
            instance = new EmailSender();
        }
        return instance;
    }

    public void send(MailEnvelope envelope, DataFunnel funnel, ProcessState state)
        throws MessagingException, DataFunnelExportException {
        send(envelope, funnel, null, state);
    }

    public void send(MailEnvelope envelope, DataFunnel funnel, MimeMessage message, ProcessState state)
        throws MessagingException, DataFunnelExportException {
        Mail mail = state.getMail();
        MailAddress address = mail == null ? null : mail.getSender();
        // A bounce has no sender at all: neither the Mail nor the envelope gives one, so
        // createSession sets an empty reverse path.
        boolean bounce = address == null && StringUtils.isEmpty(envelope.getFrom());
        Session session = createSession(envelope, bounce);
        ByteArrayOutputStream debug = createDebugStream(session);
        String charset = state.getContentType();
        // Duplicate addresses collapse in the set. These addresses, not the message's headers,
        // decide delivery in Transport.send.
        Set<Address> recipients = new HashSet<Address>();
        try {
            SMTPMessage smtpMsg = new SMTPMessage(session);
            // Without a template message, the headers come from envelope fields. With one, its
            // headers are copied and delivery goes to the Mail's recipients, while any To or Cc
            // header copied from it stays as written.
            if (message == null) {
                applyMessageFields(envelope, smtpMsg, recipients);
            } else {
                copyHeaders(message, smtpMsg);
                addRecipients(state, recipients);
                if (address != null) { // override with the envelope sender (not for a bounce, where it is null)
                    smtpMsg.setEnvelopeFrom(address.toInternetAddress().toString());
                }
            }
            // Scanner headers are added after the header copy, so their duplicate check sees the
            // copied values, and before the funnel writes the content.
            addCustomHeaders(smtpMsg, state);
            funnel.writeToMessage(smtpMsg, charset);
            Transport.send(smtpMsg, recipients.toArray(new Address[0]));
        } catch (IllegalWriteException | IllegalStateException e) {
            // Transform these exceptions into an AddressException.
            throw new AddressException("unexpected error");
        } catch (MessagingException e) {
            // Logs with the nested exception as the fault when JavaMail wrapped one, such as a
            // refused connection, then rethrows the original exception unchanged.
            Exception ne = e.getNextException();
            Exception fault = ne == null ? e : ne;
            LOG.error("EMAIL_SENDER_EMAIL_SEND", e.getMessage(), fault);
            throw e;
        } finally {
            // Runs after success and failure alike, so the SMTP transcript is logged for every
            // send while finer logging has created the buffer.
            if (debug != null) LOG.debug("EMAIL_SENDER_DEBUG", debug.toString());
        }
    }

    /**
     * Only the Mail's recipients are used; a missing Mail or a null recipient collection leaves
     * the set empty.
     */
    private void addRecipients(ProcessState state, Set<Address> recipients) {
        Mail mail = state.getMail();
        if (mail != null) {
            Collection<MailAddress> rcpts = mail.getRecipients();
            if (rcpts != null) {
                for (MailAddress rcpt : rcpts) {
                    recipients.add(rcpt.toInternetAddress());
                }
            }
        }
    }

    /**
     * Chains the original as the next exception, so getNextException on the result reaches it.
     */
    public static final AddressException wrapException(MessagingException e, String message) {
        AddressException addressException = new AddressException(message);
        addressException.setNextException(e);
        return addressException;
    }

    private Session createSession(MailEnvelope envelope, boolean bounce) {
        Properties props = new Properties();
        // "<>" is the empty reverse path, so the server receives MAIL FROM:<> as for a delivery
        // notice.
        if (bounce) props.put(FROM_KEY, "<" + "" + ">");
        // The host is set only when the envelope has one, leaving JavaMail's own default in place
        // otherwise, while the port is always set.
        if (envelope.hasHost()) props.put(HOST_KEY, envelope.getHost());
        props.put(PORT_KEY, Integer.toString(envelope.getPort()));
        props.put(CONNECT_TIMEOUT_KEY, DEFAULT_CONNECT_TIMEOUT);
        props.put(TIMEOUT_KEY, DEFAULT_TIMEOUT);
        configureSsl(props, envelope.isSslEnabled(), envelope.getSslProtocol());
        return Session.getInstance(props, createAuthenticator(
            props, envelope.getUsername(), envelope.getPassword(), envelope.hasAuth()));
    }

    /**
     * When auth is false, nothing is put and null is returned, so a value the caller already
     * placed under AUTH_KEY stays, as EmailAlert's "false" does.
     */
    public static SmtpAuthenticator createAuthenticator(
        Properties props, String user, String password, boolean auth) {
        SmtpAuthenticator authenticator = null;
        if (auth) {
            props.put(AUTH_KEY, TRUE_VALUE);
            authenticator = new SmtpAuthenticator(user, password);
        }
        return authenticator;
    }

    /**
     * When disabled, nothing is added and the connection stays plain. When enabled, SSL starts on
     * connect and the client socket factory for the given protocol is stored as an object value.
     * For an FSSocketFactory, its enabled protocols and cipher suites are also listed, separated
     * by spaces.
     */
    public static void configureSsl(Properties props, boolean enabled, String protocol) {
        if (enabled) {
            props.put(SSL_ENABLE_KEY, TRUE_VALUE);
            SSLSocketFactory ssf = SslUtils.getClientSocketFactory(protocol);
            props.put(SSL_SOCKET_FACTORY_KEY, ssf);
            if (ssf instanceof FSSocketFactory) {
                FSSocketFactory fsf = (FSSocketFactory) ssf;
                props.put(SSL_PROTOCOLS_KEY, StringUtils.join(fsf.getEnabledProtocols(), " "));
                props.put(SSL_CIPHERSUITES_KEY, StringUtils.join(fsf.getEnabledCipherSuites(), " "));
            }
        }
    }

    /**
     * Returns null unless finer logging is on; otherwise session debug output goes into an
     * autoflushing in-memory buffer instead of System.out.
     */
    private ByteArrayOutputStream createDebugStream(Session session) {
        ByteArrayOutputStream debug = null;
        if (LOG.isFinerEnabled()) {
            debug = new ByteArrayOutputStream();
            session.setDebugOut(new PrintStream(debug, true));
            session.setDebug(true);
        }
        return debug;
    }

    private void applyMessageFields(MailEnvelope envelope, MimeMessage message, Set<Address> recipients)
        throws MessagingException {
        if (envelope.hasFrom()) {
            message.setFrom(new InternetAddress(envelope.getFrom(), false));
        }
        if (envelope.hasRecipients()) {
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(envelope.getRecipients(), false));
        }
        if (envelope.hasCc()) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(envelope.getCc(), false));
        }
        if (envelope.hasBcc()) {
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(envelope.getBcc(), false));
        }
        if (envelope.hasSubject()) {
            message.setSubject(envelope.getSubject());
        }
        // getAllRecipients returns null when no recipient header is set, which leaves the set
        // empty.
        Address[] addresses = message.getAllRecipients();
        if (addresses != null) {
            Collections.addAll(recipients, addresses);
        }
    }

    private void copyHeaders(MimeMessage master, MimeMessage copy) throws MessagingException {
        for (Enumeration<?> e = master.getAllHeaders(); e.hasMoreElements(); ) {
            Header header = (Header) e.nextElement();
            String name = header.getName();
            String value = header.getValue();
            // From is replaced rather than added, so the copy ends with a single From header, the
            // last one seen. Every other header, such as repeated Received lines, is appended in
            // order.
            if ("From".equalsIgnoreCase(name)) {
                copy.setHeader(name, value);
            } else {
                copy.addHeader(name, value);
            }
        }
    }

    private void addCustomHeaders(MimeMessage message, ProcessState state) throws MessagingException {
        MultiMap headers = state.getHeadersForRead();
        if (headers != null) {
            // Only the fixed scanner header names are carried over; a state without headers adds
            // nothing.
            for (String hdr : SCANNER_HEADERS) {
                if (headers.contains(hdr)) {
                    addHeaderValues(hdr, headers.getValues(hdr), message);
                }
            }
        }
    }

    private void addHeaderValues(String name, List<String> values, MimeMessage message) throws MessagingException {
        // When the message already has the header, only the values it lacks are added: with "a"
        // present and state values "a" and "b", only "b" is added. The existing values are read
        // once, so a value repeated in the state list is added each time.
        if (hasHeader(name, message)) {
            String[] ss = message.getHeader(name);
            // add only the values that the message does not carry yet
            for (String value : values) {
                if (!StringUtils.containsString(ss, value)) {
                    message.addHeader(name, value);
                }
            }
        } else {
            for (String value : values) {
                message.addHeader(name, value);
            }
        }
    }

    private boolean hasHeader(String name, MimeMessage message) throws MessagingException {
        String[] headerValues = message.getHeader(name);
        return headerValues != null && headerValues.length > 0;
    }
}
