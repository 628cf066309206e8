// Stand-in for the Apache James 2.x server (not served): one SMTP session (RFC 5321 server side) that hands each received mail to the MailServer.
package org.apache.james.smtpserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;

import org.apache.james.services.MailServer;
import org.apache.james.util.watchdog.Watchdog;
import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;

/**
 * Serves one SMTP connection: HELO/EHLO, AUTH (PLAIN, LOGIN), MAIL, RCPT, DATA, RSET, NOOP, VRFY,
 * HELP and QUIT. Each message received is handed to {@link MailServer#sendMail(Mail)}; when that
 * fails the client is told to try again later.
 */
public class SMTPHandler {

    private static final Session SESSION = Session.getInstance(new Properties());

    private SMTPHandlerConfigurationData config;
    private Watchdog watchdog;

    private BufferedInputStream in;
    private OutputStream out;
    private String remoteAddr;
    private String remoteHost;
    private String heloName;
    private String authUser;
    private MailAddress sender;
    private boolean senderGiven;
    private final List<MailAddress> recipients = new ArrayList<>();

    public SMTPHandler() {
    }

    public void setConfigurationData(final SMTPHandlerConfigurationData config) {
        this.config = config;
    }

    public void setWatchdog(final Watchdog watchdog) {
        this.watchdog = watchdog;
    }

    /**
     * Serves the connection until the client quits or goes away, then closes it.
     */
    public void handleConnection(final Socket connection) throws IOException {
        final InetSocketAddress remote = (InetSocketAddress) connection.getRemoteSocketAddress();
        remoteAddr = remote.getAddress().getHostAddress();
        remoteHost = remote.getHostString();
        watchdog.start();
        try {
            in = new BufferedInputStream(connection.getInputStream());
            out = new BufferedOutputStream(connection.getOutputStream());
            reply("220 " + config.getHelloName() + " SMTP Server ready");
            String line;
            while ((line = readLine()) != null) {
                watchdog.reset();
                if (!command(line)) {
                    break;
                }
            }
        } finally {
            watchdog.stop();
            connection.close();
        }
    }

    /**
     * @return false when the session ends
     */
    private boolean command(final String line) throws IOException {
        final int space = line.indexOf(' ');
        final String verb = (space < 0 ? line : line.substring(0, space)).toUpperCase(Locale.ROOT);
        final String arg = space < 0 ? "" : line.substring(space + 1).trim();
        switch (verb) {
            case "HELO":
            case "EHLO":
                hello(verb, arg);
                return true;
            case "AUTH":
                auth(arg);
                return true;
            case "MAIL":
                mail(arg);
                return true;
            case "RCPT":
                rcpt(arg);
                return true;
            case "DATA":
                data();
                return true;
            case "RSET":
                resetEnvelope();
                reply("250 OK");
                return true;
            case "NOOP":
                reply("250 OK");
                return true;
            case "VRFY":
                reply("252 Cannot VRFY user, but will accept message for delivery");
                return true;
            case "HELP":
                reply("214 Commands: HELO EHLO AUTH MAIL RCPT DATA RSET NOOP VRFY HELP QUIT");
                return true;
            case "QUIT":
                reply("221 " + config.getHelloName() + " Service closing transmission channel");
                return false;
            default:
                reply("500 Command " + verb + " unrecognized");
                return true;
        }
    }

    private void hello(final String verb, final String arg) throws IOException {
        if (arg.isEmpty()) {
            reply("501 Domain address required: " + verb);
            return;
        }
        resetEnvelope();
        heloName = arg;
        final String greeting = config.getHelloName() + " Hello " + arg + " (" + remoteHost + " [" + remoteAddr + "])";
        if ("HELO".equals(verb)) {
            reply("250 " + greeting);
            return;
        }
        final StringBuilder sb = new StringBuilder("250-").append(greeting).append("\r\n");
        if (config.getMaxMessageSize() > 0) {
            sb.append("250-SIZE ").append(config.getMaxMessageSize()).append("\r\n");
        }
        if (config.isAuthRequired(remoteAddr)) {
            sb.append("250-AUTH LOGIN PLAIN\r\n");
        }
        sb.append("250 8BITMIME");
        reply(sb.toString());
    }

    private void auth(final String arg) throws IOException {
        if (authUser != null) {
            reply("503 User has previously authenticated.");
            return;
        }
        final String[] parts = arg.split("\\s+", 2);
        final String mechanism = parts[0].toUpperCase(Locale.ROOT);
        String user;
        String password;
        if ("PLAIN".equals(mechanism)) {
            final String encoded = parts.length > 1 ? parts[1] : challenge("");
            final String[] fields = decode(encoded).split("\0", -1);
            if (fields.length != 3) {
                reply("501 Could not decode parameters for AUTH PLAIN");
                return;
            }
            user = fields[1];
            password = fields[2];
        } else if ("LOGIN".equals(mechanism)) {
            user = decode(parts.length > 1 ? parts[1] : challenge("VXNlcm5hbWU6"));
            password = decode(challenge("UGFzc3dvcmQ6"));
        } else {
            reply("504 Unrecognized Authentication Type");
            return;
        }
        if (user != null && password != null && config.getUsersRepository().test(user, password)) {
            authUser = user;
            reply("235 Authentication Successful");
        } else {
            reply("535 Authentication Failed");
        }
    }

    private String challenge(final String prompt) throws IOException {
        reply("334 " + prompt);
        final String answer = readLine();
        return answer == null ? "" : answer.trim();
    }

    private static String decode(final String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private void mail(final String arg) throws IOException {
        if (heloName == null) {
            reply("503 Need HELO or EHLO before MAIL");
            return;
        }
        if (senderGiven) {
            reply("503 Sender already specified");
            return;
        }
        if (authUser == null && config.isAuthRequired(remoteAddr)) {
            reply("530 Authentication Required");
            return;
        }
        if (!arg.toUpperCase(Locale.ROOT).startsWith("FROM:")) {
            reply("501 Usage: MAIL FROM:<sender>");
            return;
        }
        final String rest = arg.substring(5).trim();
        final String address = pathOf(rest);
        final Map<String, String> params = paramsOf(rest);
        if (params.containsKey("SIZE") && config.getMaxMessageSize() > 0) {
            try {
                if (Long.parseLong(params.get("SIZE")) > config.getMaxMessageSize()) {
                    reply("552 Message size exceeds fixed maximum message size");
                    return;
                }
            } catch (NumberFormatException e) {
                reply("501 Syntactically incorrect value for SIZE parameter");
                return;
            }
        }
        MailAddress from = null;
        if (!address.isEmpty()) {
            try {
                from = new MailAddress(address);
            } catch (AddressException e) {
                reply("501 Syntax error in sender address " + address);
                return;
            }
            if (authUser != null && config.isVerifyIdentity() && !authUser.equalsIgnoreCase(from.getUser())) {
                reply("503 Incorrect Authentication for Specified Email Address");
                return;
            }
        }
        sender = from;
        senderGiven = true;
        reply("250 Sender <" + address + "> OK");
    }

    private void rcpt(final String arg) throws IOException {
        if (!senderGiven) {
            reply("503 Need MAIL before RCPT");
            return;
        }
        if (!arg.toUpperCase(Locale.ROOT).startsWith("TO:")) {
            reply("501 Usage: RCPT TO:<recipient>");
            return;
        }
        final String address = pathOf(arg.substring(3).trim());
        final MailAddress to;
        try {
            to = new MailAddress(address);
        } catch (AddressException e) {
            reply("501 Syntax error in recipient address " + address);
            return;
        }
        if (authUser == null && !config.isRelayingAllowed(remoteAddr)
                && !config.getMailServer().isLocalServer(to.getHost())) {
            reply("550 Requested action not taken: relaying denied");
            return;
        }
        recipients.add(to);
        reply("250 Recipient <" + address + "> OK");
    }

    private void data() throws IOException {
        if (recipients.isEmpty()) {
            reply("503 No recipients specified");
            return;
        }
        reply("354 Ok Send data ending with <CRLF>.<CRLF>");
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final long max = config.getMaxMessageSize();
        final int resetLength = Math.max(1, config.getResetLength());
        long sinceReset = 0;
        boolean tooLarge = false;
        String line;
        while ((line = readLine()) != null && !".".equals(line)) {
            final String unstuffed = line.startsWith(".") ? line.substring(1) : line;
            final byte[] bytes = (unstuffed + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
            sinceReset += bytes.length;
            if (sinceReset >= resetLength) {
                watchdog.reset();
                sinceReset = 0;
            }
            if (max > 0 && message.size() + bytes.length > max) {
                tooLarge = true;
            } else {
                message.write(bytes);
            }
        }
        if (line == null) {
            return;
        }
        if (tooLarge) {
            resetEnvelope();
            reply("552 Error processing message: Message size exceeds fixed maximum message size");
            return;
        }
        try {
            final MimeMessage mime = new MimeMessage(SESSION, new ByteArrayInputStream(message.toByteArray()));
            mime.addHeader("Received", "from " + heloName + " (" + remoteHost + " [" + remoteAddr + "]) by "
                    + config.getHelloName() + " with SMTP; "
                    + new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date()));
            final MailServer server = config.getMailServer();
            // Unlike James, which stores the authenticated user as an attribute of each mail it
            // hands on, this stub never sets an attribute, so the mail reaches sendMail with no
            // attributes even after a successful AUTH.
            server.sendMail(new SmtpMail(server.getId(), sender, new ArrayList<>(recipients), mime, remoteHost, remoteAddr));
            reply("250 Message received");
        } catch (MessagingException | RuntimeException e) {
            reply("451 Error processing message: " + e.getMessage());
        } finally {
            resetEnvelope();
        }
    }

    private void resetEnvelope() {
        sender = null;
        senderGiven = false;
        recipients.clear();
    }

    /**
     * @return the address between the angle brackets ("" for the null path "&lt;&gt;")
     */
    private static String pathOf(final String text) {
        final int open = text.indexOf('<');
        final int close = text.indexOf('>', open + 1);
        if (open >= 0 && close > open) {
            return text.substring(open + 1, close).trim();
        }
        final int space = text.indexOf(' ');
        return space < 0 ? text : text.substring(0, space);
    }

    private static Map<String, String> paramsOf(final String text) {
        final Map<String, String> params = new HashMap<>();
        final int close = text.indexOf('>');
        for (String p : text.substring(close + 1).trim().split("\\s+")) {
            final int eq = p.indexOf('=');
            if (eq > 0) {
                params.put(p.substring(0, eq).toUpperCase(Locale.ROOT), p.substring(eq + 1));
            }
        }
        return params;
    }

    /**
     * @return the next line without its line end; null at the end of the input
     */
    private String readLine() throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                final byte[] bytes = line.toByteArray();
                final int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
            }
            line.write(b);
        }
        return line.size() > 0 ? line.toString(StandardCharsets.ISO_8859_1) : null;
    }

    private void reply(final String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * A mail received by the session.
     */
    private static final class SmtpMail implements Mail {

        private static final long serialVersionUID = 1L;

        private String name;
        private final MailAddress sender;
        private Collection recipients;
        private transient MimeMessage message;
        private final String remoteHost;
        private final String remoteAddr;
        private String state = DEFAULT;
        private String errorMessage;
        private Date lastUpdated = new Date();
        private final Map<String, Serializable> attributes = new HashMap<>();

        SmtpMail(final String name, final MailAddress sender, final Collection recipients, final MimeMessage message,
                final String remoteHost, final String remoteAddr) {
            this.name = name;
            this.sender = sender;
            this.recipients = recipients;
            this.message = message;
            this.remoteHost = remoteHost;
            this.remoteAddr = remoteAddr;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setName(final String name) {
            this.name = name;
        }

        @Override
        public MimeMessage getMessage() {
            return message;
        }

        @Override
        public Collection getRecipients() {
            return recipients;
        }

        @Override
        public void setRecipients(final Collection recipients) {
            this.recipients = recipients;
        }

        @Override
        public MailAddress getSender() {
            return sender;
        }

        @Override
        public String getState() {
            return state;
        }

        @Override
        public String getRemoteHost() {
            return remoteHost;
        }

        @Override
        public String getRemoteAddr() {
            return remoteAddr;
        }

        @Override
        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public void setErrorMessage(final String msg) {
            this.errorMessage = msg;
        }

        @Override
        public void setMessage(final MimeMessage message) {
            this.message = message;
        }

        @Override
        public void setState(final String state) {
            this.state = state;
        }

        @Override
        public Serializable getAttribute(final String key) {
            return attributes.get(key);
        }

        @Override
        public Iterator getAttributeNames() {
            return new ArrayList<>(attributes.keySet()).iterator();
        }

        @Override
        public boolean hasAttributes() {
            return !attributes.isEmpty();
        }

        @Override
        public Serializable removeAttribute(final String key) {
            return attributes.remove(key);
        }

        @Override
        public void removeAllAttributes() {
            attributes.clear();
        }

        @Override
        public Serializable setAttribute(final String key, final Serializable value) {
            return attributes.put(key, value);
        }

        @Override
        public long getMessageSize() throws MessagingException {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                message.writeTo(bytes);
            } catch (IOException e) {
                throw new MessagingException(e.getMessage(), e);
            }
            return bytes.size();
        }

        @Override
        public Date getLastUpdated() {
            return lastUpdated;
        }

        @Override
        public void setLastUpdated(final Date lastUpdated) {
            this.lastUpdated = lastUpdated;
        }
    }
}
