/*
 * Routes SNMP4J library logging into the server's system logger. Each logging call first checks
 * that the SNMP policy has logging enabled. Most calls also check that the system logger accepts
 * the matching level. Message text passes through splitMessage or redact, which mask the values
 * that follow security-related keywords before anything is written. Level queries map the logger's
 * java.util.logging Level to an SNMP4J LogLevel through LEVEL_MAP.
 */
package com.ralreza.server.snmp;

import com.ralreza.server.logging.LoggingAnnotations;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.Tuple;
import com.ralreza.util.Tuple.Tuple2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogLevel;

/**
 * SNMP logging adapter - uses the builtin logging
 *
 */
@LoggingAnnotations.SkipCallerLookup
public final class SnmpLogAdapter implements LogAdapter {

	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    private static final int PATTERN_FLAGS = Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
    /** A set of keywords that may be "key" before their "value" */
    private static final String SECRET_KEYWORDS_REGEX = "(?:"
        + "secName|securityName|Security engine ID|engine ID|oldKey|newKey|random|keyChange|digest|key|"
        + "initVect is|privacy_params|decrypted Data|engineID|Wrong digest -> authentication failure"
        + ")";

    /** Pattern matching a secret keyword, a separator, and a secret value; begins or ends at a space, quote, comma, or separator */
    private static final Pattern SECRET_PATTERN = Pattern.compile("(" + SECRET_KEYWORDS_REGEX + "\\s*[:=]?\\s*'?\\s*)(" + "[^',\\s]+" + ")", PATTERN_FLAGS);

    /**
     * The first group keeps the keyword, an optional ':' or '=', an optional quote and any spaces.
     * Only the following run of characters, up to a quote, comma or whitespace, becomes asterisks.
     * For "newKey = abc123, done" the result is "newKey = ********, done". Matching is
     * case-insensitive.
     */
    protected static final String redact(String input) {
        Matcher m = SECRET_PATTERN.matcher(input);
        return m.replaceAll("$1" + Matcher.quoteReplacement("********"));
    }
    

    /**
     * For a Level with no entry in this map, such as a custom Level, getLogLevel returns null.
     */
    private static final Map<Level, LogLevel> LEVEL_MAP = new HashMap<Level, LogLevel>();
    static {
        // Java log levels with SNMP equivalents
        LEVEL_MAP.put(Level.ALL, LogLevel.ALL);
        LEVEL_MAP.put(Level.CONFIG, LogLevel.INFO);
        LEVEL_MAP.put(Level.INFO, LogLevel.INFO);
        LEVEL_MAP.put(Level.SEVERE, LogLevel.ERROR);
        LEVEL_MAP.put(Level.WARNING, LogLevel.WARN);
        LEVEL_MAP.put(Level.FINE, LogLevel.DEBUG);
        LEVEL_MAP.put(Level.FINER, LogLevel.TRACE);
        LEVEL_MAP.put(Level.FINEST, LogLevel.TRACE);
        LEVEL_MAP.put(Level.OFF, LogLevel.OFF);
    }

    private final boolean isSnmpLoggingEnabled() {
		return SNMPManager.getInstance().getSNMPPolicy().isLoggingEnabled();
	}

	@Override
	public final boolean isDebugEnabled() {
		// Debug corresponds to the FINE level, in line with LEVEL_MAP's FINE-to-DEBUG entry.
		return isSnmpLoggingEnabled() && logger.isFineEnabled();
	}

	@Override
	public final boolean isInfoEnabled() {
		return isSnmpLoggingEnabled() && logger.isInfoEnabled();
	}

	public final boolean isWarnEnabled() {
		return isSnmpLoggingEnabled() && logger.isWarningEnabled();
	}

	@Override
	public final void debug(Object msg) {
		if (isDebugEnabled()) {
			Tuple2<String, Throwable> pair = splitMessage(msg);
			String message = pair.getFirst();
			Throwable throwable = pair.getSecond();
			logger.fine("SNMP_INTERNAL_LOG", message, throwable);
		}
	}

	@Override
	public final void info(Object msg) {
		if (isInfoEnabled()) {
			Tuple2<String, Throwable> pair = splitMessage(msg);
			String message = pair.getFirst();
			Throwable throwable = pair.getSecond();
			logger.info("SNMP_INTERNAL_LOG", message, throwable);
		}
	}

	@Override
	public final void warn(Object msg) {
		if (isWarnEnabled()) {
			Tuple2<String, Throwable> pair = splitMessage(msg);
			String message = pair.getFirst();
			Throwable throwable = pair.getSecond();
			logger.warning("SNMP_INTERNAL_LOG", message, throwable);
		}
	}

	@Override
	public final void error(Object msg) {
		// This severe-level path is gated by the warning-level check. The error overload with a
		// throwable, below, is gated only by the policy flag.
		if (isWarnEnabled()) {
			Tuple2<String, Throwable> pair = splitMessage(msg);
			String message = pair.getFirst();
			Throwable throwable = pair.getSecond();
			logger.severe("SNMP_INTERNAL_LOG", message, throwable);
		}
	}

	@Override
	public final void error(Object msg, Throwable throwable) {
		 // A null message is logged as an empty string, and the throwable is passed through as
		 // given.
		 if (isSnmpLoggingEnabled()) {
		    String message = msg == null ? "" : redact(msg.toString());
		    logger.severe("SNMP_INTERNAL_LOG", message, throwable);
		 }
	}

	/**
	 * Fatal is automatically logged as soon as it's called.
	 */
	public final void fatal(Object msg) {
		 // Logged whenever the policy enables SNMP logging, with no check of the logger's level.
		 if (isSnmpLoggingEnabled()) {
			 Tuple2<String, Throwable> pair = splitMessage(msg);
			 String message = pair.getFirst();
			 Throwable throwable = pair.getSecond();
			 logger.severe("SNMP_INTERNAL_LOG_FATAL", message, throwable);
		 }
	}

	public final void fatal(Object msg, Throwable throwable) {
		 if (isSnmpLoggingEnabled()) {
			 String message = "";
			 if (msg != null) {
				 message = redact(msg.toString());
			 }
		     logger.severe("SNMP_INTERNAL_LOG_FATAL", message, throwable);
		 }
	}

    /** Not supported */
    public final void setLogLevel(final LogLevel logLevel) {
    }

    public final LogLevel getLogLevel() {
        // The logger's current Level is looked up directly, so a level with no entry gives null
        // rather than the nearest SNMP level.
        return LEVEL_MAP.get(logger.getLevel());
    }

    public final LogLevel getEffectiveLogLevel() {
        return getLogLevel();
    }

    public final String getName() {
        return logger.getLogType().name();
    }

    /** Not supported */
    public final Iterator<?> getLogHandler() {
        return Collections.emptyList().iterator();
    }

    /* Private helper methods */
    /**
     * Splits a log message object into its redacted text and its throwable, if any.
     */
    private static final Tuple2<String, Throwable> splitMessage(final Object msg) {
        String messageString = null;
        Throwable throwable = null;

        // A Throwable passed as the message supplies both the text, from getMessage, and the
        // throwable. A null getMessage becomes an empty string before redaction.
        if (msg instanceof Throwable) {
            throwable = (Throwable) msg;
            messageString = throwable.getMessage();
        } else {
            messageString = msg == null ? "" : msg.toString();
        }

        /* Redact any "secret"s */
        messageString = redact(messageString == null ? "" : messageString);

        return Tuple.of(messageString, throwable);
    }
}
