// Stand-in for the Apache James 2.x server (not served): the mail server the SMTP sessions hand their mails to.
package org.apache.james.services;

import java.io.InputStream;
import java.util.Collection;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;

/**
 * Takes the mails received and knows which domains are local.
 */
public interface MailServer {

    void sendMail(MailAddress sender, Collection recipients, MimeMessage msg) throws MessagingException;

    void sendMail(MailAddress sender, Collection recipients, InputStream msg) throws MessagingException;

    /**
     * Takes a mail received by an SMTP session.
     *
     * @throws MessagingException if the mail is refused (the session answers with a temporary failure)
     */
    void sendMail(Mail mail) throws MessagingException;

    void sendMail(MimeMessage msg) throws MessagingException;

    MailRepository getUserInbox(String userName);

    /**
     * @return a new unique mail name
     */
    String getId();

    boolean addUser(String userName, String password);

    /**
     * @return whether mail for the domain is delivered here (mail for other domains needs relaying)
     */
    boolean isLocalServer(String serverName);
}
