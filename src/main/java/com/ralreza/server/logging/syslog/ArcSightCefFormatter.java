package com.ralreza.server.logging.syslog;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.logging.LogType;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.StringUtils;
import com.ralreza.util.Version;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * Produces log messages that follow the Common Event Format (CEF) as defined by ArcSight.
 *
 */
public class ArcSightCefFormatter extends SyslogFormatter {
	
	/** A newline escape sequence */
	private static final String ESCAPED_NEWLINE = "\\n";

	// The mapping between Java logging levels and CEF severity levels.
	public static final Map<Level, Integer> SEVERITY_MAP;

	/**
	 * CEF Version.
	 */
	private static final int CEF_VERSION = 0;
	
	/**
	 * Field delimiter used with CEF
	 */
	private static final char FIELD_DELIMITER = '|';
	
	/**
	 * SimpleDateFormat pattern to use in log header
	 */
	public static final String DATE_PATTERN = "MMM dd HH:mm:ss.SSS";
	
	/** The format for the header timestamp */
	private SimpleDateFormat dateFormat;
	
	// static map initialization
	static {
		Map<Level, Integer> map;
		map = new HashMap<Level, Integer>();
		map.put(Level.SEVERE, CefSeverity.ERROR.getId());
		map.put(Level.WARNING, CefSeverity.WARNING.getId());
		map.put(Level.INFO, CefSeverity.INFO.getId());
		map.put(Level.CONFIG, CefSeverity.CONFIG.getId());
		map.put(Level.FINE, CefSeverity.FINE.getId());
		map.put(Level.FINER, CefSeverity.FINER.getId());
		map.put(Level.FINEST, CefSeverity.FINEST.getId());
		SEVERITY_MAP = Collections.unmodifiableMap(map);
	}
	
	/** The event severity */
	private enum CefSeverity {
		/**
		 * Ids rise with severity on the CEF scale; 5, 7 and 9 are not used.
		 */
		FINEST(1), FINER(2), FINE(3), CONFIG(4), INFO(6), WARNING(8), ERROR(10);

		private final int _id;

		CefSeverity(int id) {
			_id = id;
		}

		public int getId() {
			return _id;
		}
	}
	
	/**
	 * Maximum length of of a log message
	 */
	public static final int MAX_LENGTH = (int)BinaryDataUnit.KILOBYTES.toBytes(1L);

	/**
	 * Constructs an ArcSightCEF-compliant formatter. 
	 */
	public ArcSightCefFormatter() {
		super(MAX_LENGTH);
	}
		
	public ArcSightCefFormatter(HostNameSource hostNameSource) {
		super(hostNameSource, MAX_LENGTH);
	}
		
	@Override
	public void initFormats() {
		dateFormat = new SimpleDateFormat(DATE_PATTERN, ResourceBundleWrapper.LOGGING.getLocale());
		dateFormat.setTimeZone(TimeZone.getDefault());
	}
	
	public StringBuilder appendEscaped(StringBuilder builder, String message) {
		
		if (message == null) {
			return null;
		}
		int idx = 0;
		int length = message.length();
		while (idx < length) {
			char c = message.charAt(idx);
			switch (c) {
			case '|':
				builder.append("\\|");
				break;
			case '\\':
				builder.append("\\\\");
				break;
			case '\n':
				builder.append(ESCAPED_NEWLINE);
				break;
			default:
				builder.append(c);
			}
			idx++;
		}
		return builder;
	}
	
	public StringBuilder escapeExtension(String message) {

		if (message == null) {
			return null;
		}
		
		int length = message.length();
		
		StringBuilder result = new StringBuilder(length);
		int idx = 0;
		while (idx < length) {
			char c = message.charAt(idx);
			switch (c) {
			case '\\':
				result.append("\\\\");
				break;
			case '=':
				result.append("\\=");
				break;
			case '\n':
				result.append(ESCAPED_NEWLINE);
				break;
			default:
				result.append(c);
			}
			idx++;
		} 
		return result;
	}

	@Override
	public void reinitFormats() {
		// initFormats must have run first, or the lock target is null. SimpleDateFormat is not
		// thread-safe, so formatting locks too.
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
		// Falls back from host name to static then dynamic address; may still return null.
		HostNameSource hostNameProvider = getHostNameProvider();
		String host = hostNameProvider.resolvedHostName();
		if (host == null) {
			host = hostNameProvider.primaryIpAddress();
			if (host == null) {
				host = hostNameProvider.managementAddress();
			}
		}
		return host;
	}

	/**
	 * Formats the supplied log message as a CEF record.
	 * 
	 * @param level
	 *            the logging level for the message
	 * @param msgId The message ID (usually identifies the logger that produced the 
	 * 		syslog message) 
	 * @param sessionId
	 *            the user session ID
	 * @param logId
	 *            the log ID
	 * @param message
	 *            the message to format
	 * @return a CEF log message.
	 */
	@Override
	public String format(int priority, Level level, LogType logType,  
			String msgId, String sessionId, long logId,
			String message) {
		String productName = ResourceBundleWrapper.LOGGING.getString("ARCSIGHT_CEF_KEY");
		String productVersion = LicenseManagerFactory.getLicenseManagerInstance().getProductName();
		String severity = Integer.toString(SEVERITY_MAP.get(level));
		String sessionString = "cs1Label=SessionID cs1=" + escapeExtension(sessionId);
		
		Calendar cal = Calendar.getInstance();
		
		StringBuilder builder = new StringBuilder();
		builder.append(formatTimestamp(cal));
		builder.append(' ');
		builder.append(getHostName());
		builder.append(' ');
		builder.append("CEF:");
		builder.append(CEF_VERSION);
		builder.append(FIELD_DELIMITER);
		appendEscaped(builder, productName);
		builder.append(FIELD_DELIMITER);
		appendEscaped(builder, productVersion);
		builder.append(FIELD_DELIMITER);
		// Version capped at 31 characters.
		appendEscaped(builder, StringUtils.abbreviate(31, Version.SYSTEM_VERSION.getVersion(), ""));
		builder.append(FIELD_DELIMITER);
		appendEscaped(builder, msgId);
		builder.append(FIELD_DELIMITER);
		// Length of everything except the message: header so far, severity, session extension and
		// two delimiters. A 120-character header, severity "6" and a 30-character session string
		// give 153.
		int remainingSpace = builder.length() + severity.length() + sessionString.length() + 2;   // 1 for each of the remaining two separators 
		// Escaped before appendTerminator, so the limit counts escaped characters.
		builder.append(appendTerminator(appendEscaped(new StringBuilder(), message).toString(), remainingSpace, ESCAPED_NEWLINE));
		builder.append(FIELD_DELIMITER);
		builder.append(severity);
		builder.append(FIELD_DELIMITER);
		builder.append(sessionString);

		return builder.toString();
	}
}
