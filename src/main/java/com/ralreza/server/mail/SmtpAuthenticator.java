/*
 * Supplies JavaMail with one user name and password pair, built once in the constructor and
 * returned unchanged for every authentication request the mail session makes.
 */
package com.ralreza.server.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Signs in to an SMTP server with a fixed user name and password.
 */
public class SmtpAuthenticator extends Authenticator
{
    private final PasswordAuthentication authentication;

    public SmtpAuthenticator(String user, String password)
    {
        authentication = new PasswordAuthentication(user, password);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
        return authentication;
    }
}
