package com.ralreza.server.logging.syslog;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.logging.LogType;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 *  Log formatter that formats log messages as per RFC 5424
 * 
 * 
 */
public class Rfc5424Formatter extends SyslogFormatter {

	private static final String NEWLINE = "\n";

	/** The format for the header timestamp */
	private SimpleDateFormat dateFormat;
	
	/**
	 * SimpleDateFormat pattern to use in log header
	 */
	public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	
	/**
	 * Default value used when no value is present for a field in the syslog header 
	 */
	public static final String NIL_VALUE = "-";
	
	public static final int MAX_LENGTH = (int)BinaryDataUnit.KILOBYTES.toBytes(2L);
	
	/** Constructs a new {@link Rfc5424Formatter} */
	public Rfc5424Formatter() {
		super(MAX_LENGTH);
	}
	
	protected Rfc5424Formatter(HostNameSource hostNameSource) {
		super(hostNameSource, MAX_LENGTH);
	}
	
	@Override
	public String format(int priority, Level level, LogType logType, String msgId, String sessionId, long logId, String message) throws IllegalArgumentException {
		// The log name is a structured-data value, so it must be non-empty and contain no space.
		if (StringUtils.isEmpty(logType.getLogName()) ||
			logType.getLogName().contains(" ")) {
			throw new IllegalArgumentException();
		}
		StringBuilder builder = new StringBuilder();
		builder.append(buildHeader(priority, logType.getLogName(), msgId, sessionId, logId));
		// Ends with a raw newline, unlike the escaped one in the CEF formatter.
		builder.append(appendTerminator(message, builder.length(), NEWLINE));
		return builder.toString();
	}
	
	/**
	 * Generates the syslog header as a string.
	 * 
	 * @param priority the syslog priority
	 * @param logName the name of the log
	 * @param msgId The message ID (usually identifies the logger that produced the 
	 * 		syslog message) 
	 * @param sessionId
	 *            the user session ID
	 * @param logId
	 *            the log ID
	 * @return the header as a string.
	 */
	protected String buildHeader(int priority, String logName, String msgId, String sessionId, long logId) {
		String licenseName = LicenseManagerFactory.getLicenseManagerInstance().getProductName();
		// APP-NAME is a space-delimited header field, so whitespace is removed.
		String appName = StringUtils.removeWhitespace(ResourceBundleWrapper.LOGGING.getString("SYSCLI_KEY", licenseName));

		StringBuilder builder = new StringBuilder();
		StringBuilder structuredData = new StringBuilder();
		// [<SD-ID> LogName="..." SessionID="..." LogId="..."]
		structuredData.append("[");
		structuredData.append(SyslogClient.CLIENT_KEY);
		structuredData.append(" LogName=\"");
		structuredData.append(logName);
		structuredData.append("\"");
		structuredData.append(" SessionID=\"");
		// Inserted as is; a null sessionId appears as "null".
		structuredData.append(sessionId);
		structuredData.append("\"");
		structuredData.append(" LogId=\"");
		structuredData.append(logId);
		structuredData.append("\"]");
		// <<PRIORITY>>
		builder.append("<");
		builder.append(priority);
		builder.append(">");
		// VERSION
		builder.append(1);
		builder.append(' ');
		// TIMESTAMP
		builder.append(formatTimestamp(Calendar.getInstance()));
		builder.append(' ');
		// HOSTNAME
		builder.append(getHostName());
		builder.append(' ');
		// APP-NAME
		builder.append(appName);
		builder.append(' ');
		// PROCID
		builder.append(NIL_VALUE);
		builder.append(' ');
		// MSGID
		builder.append(msgId);			
		builder.append(' ');
		// STRUCTURED-DATA
		builder.append(structuredData.toString());
		// Separates structured data from the message that format appends.
		builder.append(' ');
	
		return builder.toString();
	}
	
	@Override
	public void initFormats() {
		// 'XXX' gives an offset such as -05:00, or Z for UTC.
		dateFormat = new SimpleDateFormat(TIMESTAMP_PATTERN, ResourceBundleWrapper.LOGGING.getLocale());
		dateFormat.setTimeZone(TimeZone.getDefault());
	}
	
	@Override
	public void reinitFormats() {
		synchronized (dateFormat) {
			initFormats();
		}
	}
	
	/**
	 * Formats the given calendar to a String representing the timestamp required
	 * by the Syslog protocol.
	 * 
	 * @param cal
	 *            The timestamp to format.
	 * 
	 * @return a String representation of the given calendar object.
	 */
	@Override
	public String formatTimestamp(Calendar cal) {
		String timestamp = null;
		synchronized (dateFormat) {
			timestamp = dateFormat.format(cal.getTime());
		}
		return timestamp;
	}
	
	@Override
	public String get() {
		HostNameSource hostNameProvider = getHostNameProvider();
		// Preference order: fully qualified name, static address, host name, dynamic address; "-"
		// if none, so the header never holds null.
		String host = hostNameProvider.canonicalHostName();
		if (host != null) {
			return host;
		}
		host = hostNameProvider.primaryIpAddress();
		if (host != null) {
			return host;
		}
		host = hostNameProvider.resolvedHostName();
		if (host != null) {
			return host;
		}
		host = hostNameProvider.managementAddress();
		if (host != null) {
			return host;
		}
		return NIL_VALUE;
	}

}
