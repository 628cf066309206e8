/*
 * Receives failure callbacks from a java.util.logging handler and reports each one as a warning on
 * the system logger, tagged as a syslog error-manager event. The warning carries the host given at
 * construction, a localized description of the ErrorManager code and the exception as its cause.
 * The logger is fetched when the class is initialised, so LoggingManager must be available by
 * then.
 */
package com.ralreza.server.logging.syslog;

import com.ralreza.server.logging.FSLogRecord;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.logging.ErrorManager;

/**
 * Implementation of {@link ErrorManager} that handles syslog errors and logs
 * them.
 * 
 */
public class SyslogErrorHandler extends ErrorManager {

	/** Logger instance */
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	/**
	 * Fixed at construction and placed first in every warning's parameters.
	 */
	private final String host;
	
	/**
	 * Constructs a new {@link SyslogErrorHandler} using the given host.
	 * 
	 * @param host
	 *            the host name
	 */
	public SyslogErrorHandler(String host) {
		this.host = host;
	}

	@Override
	public void error(String msg, Exception ex, int code) {
		Object[] params = new Object[]{host, getErrorText(code)};
		logger.warning("SYSL_HANDLER_ERROR", params, ex, FSLogRecord.ErrorManagerType.SYSLOG);
	}

	private String getErrorText(int code) {
		switch (code) {
		case CLOSE_FAILURE:
			return ResourceBundleWrapper.LOGGING.getString("SYSL_HANDLER_CODE_CLOSE");
		case FLUSH_FAILURE:
			return ResourceBundleWrapper.LOGGING.getString("SYSL_HANDLER_CODE_FLUSH");
		case FORMAT_FAILURE:
			return ResourceBundleWrapper.LOGGING.getString("SYSL_HANDLER_CODE_FORMAT");
		case GENERIC_FAILURE:
			return ResourceBundleWrapper.LOGGING.getString("SYSL_HANDLER_CODE_GENERIC");
		case OPEN_FAILURE:
			return ResourceBundleWrapper.LOGGING.getString("SYSL_HANDLER_CODE_OPEN");
		case WRITE_FAILURE:
			return ResourceBundleWrapper.LOGGING.getString("SYSL_HANDLER_CODE_WRITE");
		// An unrecognised code gets the same generic text as GENERIC_FAILURE.
		default:
			return ResourceBundleWrapper.LOGGING.getString("SYSL_HANDLER_CODE_GENERIC");
		}
	}

}
