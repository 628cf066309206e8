/*
 * Sends one alert email over SMTP as a pool task, with retries. execute calls sendEmail and, on a
 * MessagingException, logs a cleaned message, sleeps and tries again until the attempt counter
 * runs out. sendEmail reads host, port, SSL, credentials and sender from the current system policy
 * on every call. It builds the message with the EmailSender property helpers and adds attachments
 * as MIME parts after a plain text body. getMemorySize reports an estimated footprint from the
 * subject, body and attachment sizes.
 */
package com.ralreza.server.alert;

import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.mail.EmailSender;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.WorkerTask;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailAlert implements WorkerTask {
    private static final int MAX_ATTEMPTS = 3;
    private static final int RETRY_DELAY_MS = 300_000;
    private static final int ALERT_BUFFER_SIZE = 4;
    private static final String DEBUG_PROPERTY = "com.ralreza.server.alerts.smtp.debug";
    /**
     * Read once when the class loads, so setting the system property later has no effect; when
     * true, sendEmail turns on JavaMail session debug output.
     */
    private static final boolean DEBUG_ENABLED = Boolean.getBoolean(DEBUG_PROPERTY);
    public static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    private final PolicyLogConfig policyLogConfig;
    private String recipients;
    private String subject;
    private String body;
    private List<AlertAttachment> attachments;
    private final String identifier;

    public EmailAlert(String recipients, String subject, String body, List<AlertAttachment> attachments) {
        this.recipients = recipients;
        this.subject = subject;
        this.body = body;
        // Copied so that later changes to the caller's list do not alter the queued alert; a null
        // list throws here.
        this.attachments = new ArrayList<AlertAttachment>(attachments);
        // Captured when the alert is built, not when it runs, and returned unchanged by getContext
        // and getPolicyConfig.
        this.identifier = DocIdentificationManager.getContext();
        this.policyLogConfig = TypedLogger.getPolicyConfig();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getMemorySize() {
        // Adds string characters and attachment bytes together, multiplies by ALERT_BUFFER_SIZE
        // and converts to kilobytes. For example, a 100-character subject, a 900-character body
        // and one 1024-byte attachment give 2024; times 4 that is 8096 bytes before conversion.
        long size = 0;
        if (subject != null) size += subject.length();
        if (body != null) size += body.length();
        if (attachments != null) {
            for (AlertAttachment attachment : attachments) {
                size += attachment.getData().length;
            }
        }
        return BinaryDataUnit.BYTES.toKilobytes(size * ALERT_BUFFER_SIZE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContext() {
        return identifier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PolicyLogConfig getPolicyConfig() {
        return policyLogConfig;
    }

    public final String getRecipients() {
        return recipients;
    }

    public final void setRecipients(final String recipients) {
        this.recipients = recipients;
    }

    public final String getSubject() {
        return subject;
    }

    public final void setSubject(final String subject) {
        this.subject = subject;
    }

    public final String getBody() {
        return body;
    }

    public final void setBody(final String body) {
        this.body = body;
    }

    public final List<AlertAttachment> getAttachments() {
        return Collections.unmodifiableList(attachments);
    }

    public final void setAttachments(List<AlertAttachment> attachments) {
        this.attachments = new ArrayList<AlertAttachment>(attachments);
    }

    @Override
    public void execute() {
        // The counter starts at 1, rises after each failure, and the loop ends once it reaches
        // MAX_ATTEMPTS. With 3 that makes two sends in all, and each failure, the last one
        // included, is followed by the five-minute RETRY_DELAY_MS sleep. A successful send breaks
        // out at once.
        for (int i = 1; ; ) {
            try {
                sendEmail();
                break;
            } catch (MessagingException ex) {
                String message = ex.getMessage();
                if (message != null) {
                    // Strips Java exception class prefixes and the nesting phrase so the log keeps
                    // only the text of the causes. For example, "...port: 25; nested exception is:
                    // java.net.ConnectException: Connection refused" loses both the class name and
                    // the phrase.
                    message = message.replaceAll("java\\..*Exception:", "").replaceAll("class javax\\..*Exception:", "")
                            .replaceAll("java.*Exception:", "").replaceAll("nested exception is:", "");
                }
                LOG.warning("ALERT_SEND_FAILED", new Object[] {getRecipients(), getSubject(), String.valueOf(i),
                        message});
                i++;
                try {
                    // The calling thread is held for the whole delay; an interrupt ends the wait
                    // early, and the attempt count is still checked afterwards.
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                }
                if (i >= MAX_ATTEMPTS)
                    break;
            }
        }
    }

    public void sendEmail() throws MessagingException {
        SystemPolicy systemPolicy = SystemManager.getInstance().getSystemPolicy();

        final String host = systemPolicy.getSmtpServer();
        // A missing host returns normally instead of throwing, so execute counts it as a success
        // and does not retry.
        if (host == null || host.length() == 0) {
            LOG.error("ALERT_SMTP_NOT_SET");
            return;
        }

        int port = systemPolicy.getSmtpPort();
        // SMTP auth starts as "false". createAuthenticator switches it to "true" and returns an
        // authenticator only when a user name is set; otherwise it returns null and the session
        // connects without credentials.
        final Properties props = new Properties();
        props.put(EmailSender.AUTH_KEY, "false");
        props.put(EmailSender.HOST_KEY, host);
        props.put(EmailSender.PORT_KEY, Integer.toString(port));
        // The connect timeout is one minute (60000 ms) and the read timeout two minutes (120000
        // ms), so a stalled server fails an attempt instead of blocking the task.
        props.put(EmailSender.CONNECT_TIMEOUT_KEY, String.valueOf(TimeUnit.MINUTES.toMillis(1)));
        props.put(EmailSender.TIMEOUT_KEY, "120000");
        EmailSender.configureSsl(props, systemPolicy.isSmtpEnableSsl(), systemPolicy.getSmtpSslInitiationPolicy());
        String user = systemPolicy.getSmtpUser();
        boolean authenticated = !StringUtils.isEmpty(user);
        Authenticator auth = EmailSender.createAuthenticator(props, user, systemPolicy.getSmtpPassword(), authenticated);
        Session session = Session.getInstance(props, auth);
        session.setDebug(DEBUG_ENABLED);

        MimeMessage message = new MimeMessage(session);
        String from = systemPolicy.getEmailFrom();
        String tag = "";
        // Without a configured sender, the address is built from a message resource filled with
        // this device's management IP, and the system name is kept as a tag for the subject.
        if (StringUtils.isEmpty(from)) {
            NetworkInterfacePolicy policy = NetworkInterfacePolicy.getNetworkInterfacePolicy();
            String ip = policy.getIpForMgmtListeners();
            // When management listeners are bound to every interface, the wildcard is not a usable
            // address, so the WAN IP is used instead.
            if ("0.0.0.0".equals(ip)) {
                ip = policy.getDeviceIpWan();
            }
            tag = SystemUtil.getSystemName();
            from = ResourceBundleWrapper.LOGGING.getString("ALERT_FROM_ADDRESS", ip);
        }
        message.setFrom(new InternetAddress(from, false));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(getRecipients(), false));
        String subj = getSubject();
        // The tag is set only in the fallback sender case, giving for example "gateway1 - Disk
        // full"; with a configured sender the subject is left as it is.
        if (!StringUtils.isEmpty(tag)) {
            subj = tag + " - " + subj;
        }
        message.setSubject(subj);

        List<AlertAttachment> attachments = getAttachments();
        if (attachments.size() > 0) {
            MimeMultipart multipart = new MimeMultipart();

            if (getBody() != null) {
                MimeBodyPart mimeBodyPart = new MimeBodyPart();
                mimeBodyPart.setText(getBody(), "us-ascii");
                multipart.addBodyPart(mimeBodyPart);
            }

            // One try wraps the whole loop, so the first attachment that fails ends it. Later
            // attachments are skipped too, the failure is logged only at debug level, and the
            // message is still sent with the parts added so far.
            try {
                for (AlertAttachment attachment : attachments) {
                    addAttachment(multipart, attachment);
                }
            } catch (Exception ex) {
                LOG.debug("ALERT_FAILED_TO_ADD_ATTACHMENT", ex);
            }

            message.setContent(multipart);
        } else if (getBody() != null) {
            message.setText(getBody());
        }
        message.setSentDate(new Date());
        Transport.send(message);
        if (LOG.isDebugEnabled()) {
            LOG.debug("ALERT_EMAIL_SENT");
        }
    }

    private void addAttachment(MimeMultipart multipart, AlertAttachment attachment) throws MessagingException {
        byte[] data = attachment.getData();
        String contentType = attachment.getContentType();
        String name = attachment.getName();

        DataSource source = new AttachmentDataSource(data, name, contentType);

        BodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setDataHandler(new DataHandler(source));
        messageBodyPart.setFileName(source.getName());
        multipart.addBodyPart(messageBodyPart);
    }

    private static final class AttachmentDataSource implements DataSource {
        private final byte[] data;
        private final String name;
        private final String contentType;

        private AttachmentDataSource(byte[] data, String name, String contentType) {
            this.data = data;
            this.name = name;
            this.contentType = contentType;
        }

        @Override
        public InputStream getInputStream() {
            // A fresh stream on each call lets the attachment data be read more than once.
            return new ByteArrayInputStream(data);
        }

        @Override
        public OutputStream getOutputStream() {
            return new ByteArrayOutputStream();
        }

        @Override
        public String getContentType() {
            return contentType;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
