/*
 * Declares a source of content that can be opened as an InputStream and asked whether it is
 * complete.
 */
package com.ralreza.server.partner;

import com.ralreza.server.process.DataFunnelExportException;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;

interface MailPartSource
{
	InputStream openStream() throws MessagingException, IOException, DataFunnelExportException;

	boolean isComplete() throws MessagingException;
}
