/*
 * Presents a received MimeMessage to request filters as an SMTP request. The key "method" always
 * resolves to POST, and any other key resolves to the first value of the mail header with that
 * name. isActive always reports false.
 */
package com.ralreza.server.listener.smtp;

import com.ralreza.server.listener.http.AbstractHttpMessage;
import com.ralreza.server.listener.http.filter.MatchableType;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class SmtpMessageMatchable extends AbstractHttpMessage {
	private final MimeMessage message;

	public SmtpMessageMatchable(final MimeMessage message) {
		this.message = message;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public Object getPayload() {
		return message;
	}

	@Override
	public MatchableType getMatchableType() {
		return MatchableType.SMTP_REQUEST;
	}

	@Override
	public String resolveValue(final String key) {
		if ("method".equalsIgnoreCase(key)) {
			return "POST";
		}

		String[] header = null;
		try {
			header = message.getHeader(key);
		} catch (MessagingException e) {
			// do nothing
		}
		// A missing header, or one the message failed to read, gives null.
		if (header == null || header.length <= 0) {
			return null;
		}
		// Unfolds a folded header value, so "a;\r\n\tb" becomes "a;\tb".
		return header[0].replaceAll("\\r\\n(\\s+)", "$1");
	}
}
