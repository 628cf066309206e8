/*
 * Built only through create, which copies the server settings from the policy and, when asked,
 * fills from, recipients, subject, cc and bcc. The message fields are never null. They start
 * empty, choose and attribute turn nulls into empty strings, and the setters do the same, so the
 * has checks only test for emptiness. The server fields are copied as the policy returns them.
 * Only from, recipients and subject have setters, so callers can override those after create,
 * while cc and bcc can only come from request attributes.
 */
package com.ralreza.server.mail;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.smtp.SmtpRemotePolicy;
import com.ralreza.server.listener.smtp.ValueSource;
import com.ralreza.util.StringUtils;

/**
 * What {@link EmailSender} needs to send one mail: the SMTP server (host, port, TLS, sign-in) and
 * the message fields (from, recipients, cc, bcc, subject). It is made from an SMTP remote policy;
 * each message field comes from the policy's static value or from the named attribute of the
 * request, as the policy says.
 */
public final class MailEnvelope
{
    private String host;
    private int port;
    private boolean sslEnabled;
    private String sslProtocol;
    private boolean auth;
    private String username;
    private String password;
    /**
     * The message fields start empty, so when withMessageFields is false they stay empty until a
     * setter is called.
     */
    private String from = "";
    private String recipients = "";
    private String cc = "";
    private String bcc = "";
    private String subject = "";

    private MailEnvelope()
    {
    }

    /**
     * @param policy
     *            the SMTP remote policy to send with.
     * @param state
     *            the request whose attributes the message fields may come from.
     * @param withMessageFields
     *            true to fill the message fields as well; false when a prepared message brings
     *            its own.
     * @return the envelope.
     */
    public static MailEnvelope create(SmtpRemotePolicy policy, ProcessState state, boolean withMessageFields)
    {
        MailEnvelope envelope = new MailEnvelope();
        // The policy's normalized server address becomes the host, and hasHost tests it for
        // emptiness.
        envelope.host = policy.getNormalizedRemoteServerIp();
        envelope.port = policy.getRemoteServerPort();
        envelope.sslEnabled = policy.isSslEnabled();
        envelope.sslProtocol = policy.getSslInitiationPolicy();
        envelope.auth = policy.isAuthenticate();
        envelope.username = policy.getUsername();
        envelope.password = policy.getPassword();
        if (withMessageFields)
        {
            envelope.from = choose(policy.getSenderSource(), policy.getFromAddress(), policy.getSenderAttribute(), state);
            envelope.recipients = choose(policy.getRecipientSource(), policy.getToAddress(), policy.getRecipientAttribute(), state);
            envelope.subject = choose(policy.getSubjectSource(), policy.getSubject(), policy.getSubjectAttribute(), state);
            // cc and bcc take no static value from the policy. They come from attributes only and
            // are empty when no attribute name is set.
            envelope.cc = attribute(policy.getCcAttribute(), state);
            envelope.bcc = attribute(policy.getBccAttribute(), state);
        }
        return envelope;
    }

    private static String choose(ValueSource source, String staticValue, String attributeName, ProcessState state)
    {
        // The attribute is used only when the policy names a source and that source is an
        // attribute; a null source falls back to the static value. Example: a null source with
        // static "ops" gives "ops", while an attribute source with no attribute name gives "".
        return source != null && source.isAttribute() ? attribute(attributeName, state) : StringUtils.nullToEmpty(staticValue);
    }

    private static String attribute(String name, ProcessState state)
    {
        // Empty when there is no attribute name, no request or no such value, so the result is
        // never null.
        return StringUtils.isEmpty(name) || state == null ? "" : StringUtils.nullToEmpty(state.getAttributeAsString(name));
    }

    public boolean hasHost()
    {
        return !StringUtils.isEmpty(host);
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public boolean isSslEnabled()
    {
        return sslEnabled;
    }

    /**
     * @return the SSL initiation policy of the connection.
     */
    public String getSslProtocol()
    {
        return sslProtocol;
    }

    /**
     * @return true if the server is signed in to.
     */
    public boolean hasAuth()
    {
        return auth;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public boolean hasFrom()
    {
        return !from.isEmpty();
    }

    public String getFrom()
    {
        return from;
    }

    public void setFrom(String from)
    {
        // Null becomes empty, so hasFrom needs no null check; the other setters follow the same
        // rule.
        this.from = StringUtils.nullToEmpty(from);
    }

    public boolean hasRecipients()
    {
        return !recipients.isEmpty();
    }

    /**
     * @return the To addresses, separated by commas.
     */
    public String getRecipients()
    {
        return recipients;
    }

    public void setRecipients(String recipients)
    {
        this.recipients = StringUtils.nullToEmpty(recipients);
    }

    public boolean hasCc()
    {
        return !cc.isEmpty();
    }

    public String getCc()
    {
        return cc;
    }

    public boolean hasBcc()
    {
        return !bcc.isEmpty();
    }

    public String getBcc()
    {
        return bcc;
    }

    public boolean hasSubject()
    {
        return !subject.isEmpty();
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = StringUtils.nullToEmpty(subject);
    }
}
