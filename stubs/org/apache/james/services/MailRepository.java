// Stand-in for the Apache James 2.x server (not served): a store of mails (a user's inbox).
package org.apache.james.services;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;

/**
 * Keeps mails.
 */
public interface MailRepository {

    void store(Mail mail) throws MessagingException;
}
