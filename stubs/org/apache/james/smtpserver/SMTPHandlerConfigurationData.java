// Stand-in for the Apache James 2.x server (not served): the settings of the SMTP sessions.
package org.apache.james.smtpserver;

import org.apache.james.services.MailServer;
import org.apache.james.services.UsersRepository;

/**
 * What an SMTP session needs of its server.
 */
public interface SMTPHandlerConfigurationData {

    /**
     * @return the name the server greets with
     */
    String getHelloName();

    /**
     * @return after how many bytes of message data the watchdog is reset
     */
    int getResetLength();

    /**
     * @return the largest message accepted, in bytes; 0 for no limit
     */
    long getMaxMessageSize();

    boolean isRelayingAllowed(String remoteIP);

    boolean isAuthRequired(String remoteIP);

    boolean isAuthRequired();

    /**
     * @return whether an authenticated user may only send as himself
     */
    boolean isVerifyIdentity();

    MailServer getMailServer();

    UsersRepository getUsersRepository();
}
