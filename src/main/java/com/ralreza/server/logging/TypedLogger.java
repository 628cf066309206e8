package com.ralreza.server.logging;

import com.ralreza.server.XmlServer;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.LoggingAnnotations.SkipCallerLookup;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.LoggingResourceInfo;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.spi.LocationInfo;
import org.mortbay.http.EOFException;

/**
 * Logger that tags its records by log type (access, system, audit or AI)
 * and applies the per-thread policy log settings when present.
 */
@SkipCallerLookup
public final class TypedLogger {

    /**
     * Policy settings are per thread. A config set with setPolicyConfig applies to every
     * TypedLogger used on that thread until clearPolicyConfig runs on that thread, so a reused
     * thread keeps it otherwise.
     */
    private static final ThreadLocal<PolicyLogConfig> policyConfigHolder = new ThreadLocal<PolicyLogConfig>();

    /** Cached level value from Level. */
    private final static int offLevelValue = Level.OFF.intValue();

    private static final String DEBUG_PROPERTY =
            "com.ralreza.server.logging.debug";
    private final static String CLASS_LOADER_PROPERTY =
            "com.ralreza.server.logging.class-loader";

    /**
     * Both flags are read from system properties once, at class load. Later changes go only
     * through setDebugEnabled, enableDebugging and disableDebugging, which always set both flags
     * together.
     */
    private static boolean debugEnabled = Boolean.getBoolean(DEBUG_PROPERTY);
    private static boolean classLoaderEnabled = Boolean.getBoolean(CLASS_LOADER_PROPERTY);

    private static final String NOT_AVAILABLE = "N/A";

    /**
     * Placeholder kept on non-audit records when no document context is found; audit records use
     * A0000000 instead.
     */
    public static final String DEFAULT_SESSION_ID = "X0000000";
    /**
     * Marks messages with no code of their own; AnsiLogFormatter shows it in reverse video.
     */
    public static final String DEFAULT_MESSAGE_CODE = "FFFFF";

    private final Logger logger;

    /** Cached level property. */
    private Level level;

    /** Cached level value. */
    private int levelValue;

    /**
     * At most one of the four flags is true. A type other than ACCESS, SYSTEM, AUDIT or AI leaves
     * all of them false, and its records are tagged like system records.
     */
    private final LogType logType;
    private final boolean accessLog;
    private final boolean systemLog;
    private final boolean auditLog;
    private final boolean aiLog;

    private static final String OWN_CLASS_NAME = TypedLogger.class.getName();
    private static final String THROWABLE_CLASS_NAME = Throwable.class.getName();

    /**
     * Creates an instance of a TypedLogger.
     *
     * @param impl the underlying logger
     * @param logType the type of the logger
     */
    TypedLogger(final Logger impl, final LogType logType) {
        this.logType = logType;
        this.accessLog = LogType.ACCESS == logType;
        this.systemLog = LogType.SYSTEM == logType;
        this.auditLog = LogType.AUDIT == logType;
        this.aiLog = LogType.AI == logType;
        this.logger = impl;

        // Logger.getLevel() returns null when the level is inherited. Such loggers start at CONFIG
        // (700), so FINE (500) and below are dropped until setLevel is called.
        Level logLevel = this.logger.getLevel();
        if (logLevel == null) {
            logLevel = Level.CONFIG;
        }
        // The wrapped logger is opened to ALL so it does not filter on its own; the threshold
        // lives only in level and levelValue, and isLoggable alone decides.
        this.logger.setLevel(Level.ALL);
        setLevel(logLevel);
    }

    /**
     * Checks if a message of the given level would actually be
     * logged by this logger.
     *
     * @param loggedLevel the level
     * @return true if the given logged level will be logged by this Logger, false otherwise
     */
    public boolean isLoggable(Level loggedLevel) {
        // An enabled policy config on this thread replaces this logger's threshold entirely, and
        // with message-code logging on every level passes. Example: policy level WARNING (900)
        // lets SEVERE (1000) through and drops INFO (800).
        final PolicyLogConfig config = policyConfigHolder.get();
        if (config != null && config.isEnabled()) {
            return loggedLevel.intValue() >= config.getCachedLogLevel() || config.isLogMessageCodes();
        } else {
            // OFF is excluded explicitly because a record logged at Level.OFF would otherwise pass
            // an OFF threshold, both being Integer.MAX_VALUE.
            return loggedLevel.intValue() >= levelValue
                    && levelValue != offLevelValue;
        }
    }

    /**
     * @return <code>true</code> if severe messages will be logged by this Logger.
     */
    public boolean isSevereEnabled() {
        return isLoggable(Level.SEVERE);
    }

    /**
     * @return <code>true</code> if warning messages will be logged by this Logger.
     */
    public boolean isWarningEnabled() {
        return isLoggable(Level.WARNING);
    }

    /**
     * Checks if a message of level INFO will be logged by this Logger.
     *
     * @return <code>true</code> if info messages will be logged by this Logger.
     */
    public boolean isInfoEnabled() {
        return isLoggable(Level.INFO);
    }

    /**
     * Checks if a message of level CONFIG will be logged by this Logger.
     *
     * @return <code>true</code> if config messages will be logged by this Logger.
     */
    public boolean isConfigEnabled() {
        return isLoggable(Level.CONFIG);
    }

    /**
     * Checks if a message of level FINE will be logged by this Logger.
     *
     * @return <code>true</code> if fine messages will be logged by this Logger.
     */
    public boolean isFineEnabled() {
        return isLoggable(Level.FINE);
    }

    /**
     * Checks if a message of level FINER will be logged by this Logger.
     *
     * @return <code>true</code> if finer messages will be logged by this Logger.
     */
    public boolean isFinerEnabled() {
        return isLoggable(Level.FINER);
    }

    /**
     * Checks if a message of level FINEST will be logged by this Logger.
     *
     * @return <code>true</code> if finest messages will be logged by this Logger.
     */
    public boolean isFinestEnabled() {
        return isLoggable(Level.FINEST);
    }

    /**
     * Logs a message at a given level.
     *
     * @param loggedLevel the level
     * @param msg the message
     */
    public void log(final Level loggedLevel, final String msg) {
        if (isLoggable(loggedLevel)) {
            // With the Throwable cast the LocationInfo overloads cannot match, and the null
            // resolves to the more specific Object[] overload, so the record carries no
            // parameters.
            log(loggedLevel, msg, null, (Throwable)null);
        }
    }

    /**
     * Logs a message using passed parameters at a given level.
     *
     * @param loggedLevel the level
     * @param msg the message
     * @param param1 parameter
     */
    public void log(Level loggedLevel, String msg, Object param1) {
        // The cast selects the LocationInfo overload; with a null location the caller is looked up
        // from the stack in debug mode.
        log(loggedLevel, msg, param1, (LocationInfo) null);
    }

    public void log(Level loggedLevel, String msg, Object param1, LocationInfo locationInfo) {
        if (isLoggable(loggedLevel)) {
            // A single parameter is wrapped in a one-element array, so a message such as "Loaded
            // {0}" is formatted with it.
            final Object[] params = { param1 };
            log(loggedLevel, msg, params, null, locationInfo);
        }
    }

    /**
     * Logs a message using passed parameters at a given level.
     *
     * @param loggedLevel the level
     * @param msg the message
     * @param params the parameters
     */
    public void log(final Level loggedLevel, final String msg,
                    final Object[] params) {
        if (isLoggable(loggedLevel)) {
            log(loggedLevel, msg, params, (Throwable)null);
        }
    }

    /**
     * Logs a message and a throwable at a given level.
     *
     * @param loggedLevel the level
     * @param msg the message
     * @param e the throwable
     */
    public void log(final Level loggedLevel, final String msg,
                    final Throwable e) {
        if (isLoggable(loggedLevel)) {
            // As above, the null selects the Object[] overload, so only the throwable is attached.
            log(loggedLevel, msg, null, e);
        }
    }

    /**
     * Logs a message, and a throwable and a list of parameters
     * at a given level.
     *
     * @param loggedLevel the level
     * @param msg the message
     * @param param1 parameter
     * @param e the throwable
     */
    public void log(Level loggedLevel, String msg, Object param1,
                    Throwable e) {
        log(loggedLevel, msg, param1, e, null);
    }

    public void log(Level loggedLevel, String msg, Object param1,
                    Throwable e, LocationInfo locationInfo) {
        if (isLoggable(loggedLevel)) {
            Object[] params = { param1 };
            log(loggedLevel, msg, params, e, locationInfo);
        }
    }

    /**
     * Logs a message, and a throwable and a list of parameters
     * at a given level.
     *
     * @param loggedLevel the level
     * @param msg the message
     * @param params the parameters
     * @param e the throwable
     */
    public void log(final Level loggedLevel, final String msg,
                    final Object[] params, final Throwable e) {
        log(loggedLevel, msg, params, e, null);
    }

    public void log(final Level loggedLevel, final String msg,
                    final Object[] params, final Throwable e, final LocationInfo locationInfo) {
        if (isLoggable(loggedLevel)) {
            // Every public log path ends here with ErrorManagerType NONE; only the four-argument
            // warning overload passes another value.
            logRecord(loggedLevel, msg, params, e, locationInfo,
                    FSLogRecord.ErrorManagerType.NONE);
        }
    }

    private void logRecord(final Level loggedLevel, final String msg,
                           final Object[] params, final Throwable e,
                           final LocationInfo locationInfo,
                           final FSLogRecord.ErrorManagerType errorMgr) {
        // Checked again because warning(String, Object[], Throwable, ErrorManagerType) calls this
        // method directly, not through log().
        if (isLoggable(loggedLevel)) {
            FSLogRecord record =
                    createRecord(loggedLevel, msg, locationInfo);
            // Parameters must be set before the throwable is appended, since appendThrowable
            // compares against them and escapes only when they exist.
            if (params != null) {
                record.setParameters(params);
            }
            if (e != null) {
                appendThrowable(record, e);
            }
            record.setErrorManagerType(errorMgr);
            // Since the wrapped logger is at ALL, it hands the record to its handlers and, unless
            // configured otherwise, to its parents.
            logger.log(record);
        }
    }

    /*
     * Add a throwable to a log record.
     * <p/>
     * The throwable itself is attached only in debug mode; otherwise its
     * description is appended to the message, unless it is already the
     * single parameter of the record.
     *
     * @param record {@code LogRecord} instance to add throwable to
     * @param e      {@code Throwable} instance to add to log record
     */
    private void appendThrowable(LogRecord record, Throwable e) {
        // The Throwable itself is attached only in debug mode, where a formatter such as
        // AnsiLogFormatter prints its stack trace; the text description below is appended in both
        // modes.
        if (debugEnabled) {
            record.setThrown(e);
        }

        final String currentMessage = record.getMessage();
        final Object[] parameters = record.getParameters();
        final StringBuilder sb = new StringBuilder(currentMessage);
        final String errorMessage = describeError(e);
        // The description is skipped when empty or when it equals the record's single parameter,
        // so severe("Failed: {0}", describeError(e), e) does not print the text twice. Example:
        // message "Failed" with error text "disk full" and no parameters becomes "Failed : disk
        // full".
        if (!StringUtils.isEmpty((CharSequence) errorMessage)
                && (parameters == null
                || parameters.length != 1
                || !errorMessage.equals(parameters[0]))) {
            sb.append(" : ").append(escapeParameters(record, errorMessage));
        }
        record.setMessage(sb.toString());
    }

    /**
     * Converts an exception into a string represent that exception.
     * This an abstraction for log messages that include an exception.
     * @param error for which to return a description.
     * @return a message describing exception.
     */
    public static String describeError(final Throwable error) {
        // A null error yields an empty string rather than an exception.
        String errorMessage = error == null ? "" : error.getMessage();
        // For handshake failures the cause's message is preferred even when the outer message is
        // set.
        if (error instanceof SSLHandshakeException) {
            Throwable cause = ((SSLHandshakeException) error).getCause();
            if (cause != null) {
                errorMessage = cause.getMessage();
            }
        }
        // Fallback order while the text is still null or empty: the cause's message (the target
        // exception for org.mortbay EOFException), then the class name in debug mode, otherwise
        // the full stack trace encoded with Base64Codec and prefixed with "error code = ".
        if (StringUtils.isEmpty((CharSequence) errorMessage) && error != null) {
            Throwable cause;
            if (error instanceof EOFException) {
                cause = ((EOFException) error).getTargetException();
            } else {
                cause = error.getCause();
            }
            if (cause != null) {
                errorMessage = cause.getMessage();
            }
            if (StringUtils.isEmpty((CharSequence) errorMessage)) {
                if (debugEnabled) {
                    errorMessage = error.getClass().getName();
                } else {
                    // Outside debug mode the throwable is not attached to the record, so its trace
                    // travels here in encoded form; the length grows with stack depth.
                    final ByteArrayOutputStream os = new ByteArrayOutputStream();
                    error.printStackTrace(new PrintStream(os, true));
                    errorMessage = "error code = " +
                            Base64Codec.encodeChunked(os.toByteArray(), 0);
                }
            }
        }
        return errorMessage;
    }

    /**
     * Escape single quotes and curly braces so as to prevent accidental
     * parameter substitutions in logged messages.
     *
     * @param record the LogRecord that contains the message with parameters
     * @param errorMessage the error message that may contain parameters
     * @return the string that has escaped parameter substitutions
     */
    private String escapeParameters(LogRecord record, String errorMessage) {
        String escaped = errorMessage;
        // Only quotes and opening braces are significant to MessageFormat, and java.util.logging's
        // Formatter.formatMessage applies MessageFormat only when the record has parameters, so
        // the text is left untouched otherwise.
        if (escaped.contains("'") || escaped.contains("{")) {
            Object[] parameters = record.getParameters();
            if (parameters != null && parameters.length > 0) {
                // Quotes are doubled before braces are quoted; the reverse order would double the
                // quotes just added. Example: it's {x} becomes it''s '{'x}, which formats back to
                // it's {x}.
                escaped = escaped.replace("'", "''").replace("{", "'{'");
            }
        }
        return escaped;
    }

    // first stack frame whose class is not marked with SkipCallerLookup
    private StackTraceElement findCallerElement() {
        // The trace begins with Throwable and TypedLogger frames; these are skipped by name
        // without loading any class.
        StackTraceElement[] elements = new Throwable().getStackTrace();
        StackTraceElement candidateElement = null;

        for (StackTraceElement ste : elements) {
            String className = ste.getClassName();

            if (className.equals(THROWABLE_CLASS_NAME) || className.equals(OWN_CLASS_NAME)) {
                continue;
            }
            final Class<?> candidateClass;
            try {
                // Classes are resolved without initialization through TypedLogger's own class
                // loader; a frame class that loader cannot see makes the lookup fail with
                // IllegalStateException.
                candidateClass =
                        Class.forName(className, false, TypedLogger.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Classes annotated with SkipCallerLookup, this one included, are passed over so the
            // record names the code that asked for the log. If every frame is annotated the result
            // is null.
            if (candidateClass.getAnnotation(SkipCallerLookup.class) == null) {
                candidateElement = ste;
                break;
            }
        }

        return candidateElement;
    }

    /**
     * Logs a message at a severe level.
     *
     * @param msg the message
     */
    public void severe(final String msg) {
        log(Level.SEVERE, msg);
    }

    /**
     * Logs a message according to passed arguments at a severe level.
     *
     * @param msg the message
     * @param param1 parameter
     */
    public void severe(final String msg, final Object param1) {
        log(Level.SEVERE, msg, param1);
    }

    /**
     * Logs a message according to passed arguments at a severe level.
     *
     * @param msg the message
     * @param params the parameters
     */
    public void severe(final String msg, final Object[] params) {
        log(Level.SEVERE, msg, params);
    }

    /**
     * Logs a message according to passed arguments at a severe level.
     *
     * @param msg the message
     * @param e the throwable
     */
    public void severe(final String msg, final Throwable e) {
        log(Level.SEVERE, msg, e);
    }

    /**
     *
     * Logs a message according to passed arguments at a severe level.
     * @param msg the message
     * @param param1 the parameter object to substitute
     * @param e the throwable
     */
    public void severe(final String msg, final Object param1, final Throwable e) {
        log(Level.SEVERE, msg, param1, e);
    }

    /**
     * Logs a message according to passed arguments at a severe level.
     *
     * @param msg the message
     * @param params the parameters to substitute
     * @param e the throwable
     */
    public void severe(final String msg, final Object[] params, final Throwable e) {
        log(Level.SEVERE, msg, params, e);
    }

    /**
     * Logs a message at a warning level.
     *
     * @param msg the message
     */
    public void warning(final String msg) {
        log(Level.WARNING, msg);
    }

    /**
     * Logs a message according to passed arguments at a warning level.
     *
     * @param msg the message
     * @param obj object parameter
     */
    public void warning(final String msg, Object obj) {
        log(Level.WARNING, msg, obj);
    }

    /**
     * Logs a message according to passed arguments at a warning level.
     *
     * @param msg the message
     * @param arr array of objects to be substituted
     */
    public void warning(final String msg, Object[] arr) {
        log(Level.WARNING, msg, arr);
    }

    /**
     * Logs a message according to passed arguments at a warning level.
     * @param msg the message
     * @param e   the throwable
     */
    public void warning(final String msg, final Throwable e) {
        log(Level.WARNING, msg, e);
    }

    /**
     * Logs a message according to passed arguments at a warning level.
     *
     * @param msg the message
     * @param obj     the object parameters to substitute
     * @param e       the throwable
     */
    public void warning(final String msg, final Object obj, final Throwable e) {
        log(Level.WARNING, msg, obj, e);
    }

    /**
     * Logs a message according to passed arguments at a warning level.
     *
     * @param msg     the message
     * @param arr     array of objects to substitute
     * @param e       the throwable
     */
    public void warning(final String msg, final Object[] arr, final Throwable e) {
        log(Level.WARNING, msg, arr, e);
    }

    public void warning(final String msg, final Object[] arr, final Throwable e,
                        final FSLogRecord.ErrorManagerType errorMgr) {
        logRecord(Level.WARNING, msg, arr, e, null, errorMgr);
    }

    /**
     * Logs a message at an info level.
     *
     * @param msg the message
     */
    public void info(final String msg) {
        log(Level.INFO, msg);
    }

    /**
     * Logs a message according to passed arguments at an info level.
     *
     * @param msg     the message
     * @param obj     object parameter
     */
    public void info(final String msg, Object obj) {
        log(Level.INFO, msg, obj);
    }

    /**
     * Logs a message according to passed arguments at an info level.
     *
     * @param msg     the message
     * @param arr     array of objects to substitute
     */
    public void info(final String msg, Object[] arr) {
        log(Level.INFO, msg, arr);
    }

    /**
     * Logs a message according to passed arguments at an info level.
     *
     * @param msg     the message
     * @param e       the throwable
     */
    public void info(final String msg, final Throwable e) {
        log(Level.INFO, msg, e);
    }

    /**
     * Logs a message according to passed arguments at an info level.
     * @param msg the message
     * @param obj     object parameter
     * @param e       the throwable
     */
    public void info(final String msg, final Object obj, final Throwable e) {
        log(Level.INFO, msg, obj, e);
    }

    /**
     * Logs a message according to passed arguments at an info level.
     *
     * @param msg     the message
     * @param arr     array of objects to substitute
     * @param e       the throwable
     */
    public void info(final String msg, final Object[] arr, final Throwable e) {
        log(Level.INFO, msg, arr, e);
    }

    /**
     * Logs a message at a config level.
     * @param msg the message
     */
    public void config(final String msg) {
        log(Level.CONFIG, msg);
    }

    /**
     * Logs a message according to passed arguments at a config level.
     *
     * @param msg     the message
     * @param obj     object parameter
     */
    public void config(final String msg, Object obj) {
        log(Level.CONFIG, msg, obj);
    }

    /**
     * Logs a message according to passed arguments at a config level.
     *
     * @param msg      the message
     * @param arr      array of objects to substitute
     */
    public void config(final String msg, Object[] arr) {
        log(Level.CONFIG, msg, arr);
    }

    /**
     * Logs a message according to passed arguments at a config level.
     *
     * @param msg     the message
     * @param e       the throwable
     */
    public void config(final String msg, final Throwable e) {
        // Boolean.FALSE gives the record exactly one parameter, so the error description is always
        // appended and its quotes and braces are escaped.
        log(Level.CONFIG, msg, Boolean.FALSE, e);
    }

    /**
     * Logs a message according to passed arguments at a config level.
     *
     * @param msg     the message
     * @param obj     the substitution parameter
     * @param e       the throwable
     */
    public void config(final String msg, final Object obj, final Throwable e) {
        log(Level.CONFIG, msg, obj, e);
    }

    /**
     * Logs a message according to passed arguments at a config level.
     * @param msg     the message
     * @param arr     array of objects to substitute
     * @param e       the throwable
     */
    public void config(final String msg, final Object[] arr, final Throwable e) {
        log(Level.CONFIG, msg, arr, e);
    }

    /**
     * Logs a message at a fine level.
     *
     * @param msg the message
     */
    public void fine(final String msg) {
        log(Level.FINE, msg);
    }

    /**
     * Logs a message according to passed arguments at a fine level.
     *
     * @param msg  the message
     * @param obj  the substitution parameter
     */
    public void fine(final String msg, Object obj) {
        log(Level.FINE, msg, obj);
    }

    /**
     * Logs a message according to passed arguments at a fine level.
     *
     * @param msg     the message
     * @param arr     array of objects to substitute
     */
    public void fine(final String msg, Object[] arr) {
        log(Level.FINE, msg, arr);
    }

    /**
     * Logs a message according to passed arguments at a fine level.
     *
     * @param msg     the message
     * @param e       the throwable
     */
    public void fine(final String msg, final Throwable e) {
        log(Level.FINE, msg, e);
    }

    /**
     * Logs a message according to passed arguments at a fine level.
     *
     * @param msg     the message
     * @param obj     object parameter
     * @param e       the throwable
     */
    public void fine(final String msg, final Object obj, final Throwable e) {
        log(Level.FINE, msg, obj, e);
    }

    /**
     * Logs a message according to passed arguments at a fine level.
     *
     * @param msg     the message
     * @param arr      object arrays
     * @param e       the throwable
     */
    public void fine(final String msg, final Object[] arr, final Throwable e) {
        log(Level.FINE, msg, arr, e);
    }

    /**
     * Logs a message at a finer level.
     *
     * @param msg the message
     */
    public void finer(final String msg) {
        log(Level.FINER, msg);
    }

    /**
     * Logs a message according to passed arguments at a finer level.
     *
     * @param msg     the message
     * @param obj     the substitution parameter
     */
    public void finer(final String msg, Object obj) {
        log(Level.FINER, msg, obj);
    }

    /**
     * Logs a message according to passed arguments at a finer level.
     *
     * @param msg     the message
     * @param arr     array of objects to substitute
     */
    public void finer(final String msg, Object[] arr) {
        log(Level.FINER, msg, arr);
    }

    /**
     * Logs a message according to passed arguments at a finer level.
     *
     * @param msg     the message
     * @param e       the throwable
     */
    public void finer(final String msg, final Throwable e) {
        log(Level.FINER, msg, e);
    }

    /**
     * Logs a message according to passed arguments at a finer level.
     *
     * @param msg     the message
     * @param obj     the substitution parameter
     * @param e       the throwable
     */
    public void finer(final String msg, final Object obj, final Throwable e) {
        log(Level.FINER, msg, obj, e);
    }

    /**
     * Logs a message according to passed arguments at a finer level.
     *
     * @param msg     the message
     * @param arr     the array of objects to substitute
     * @param e       the throwable
     */
    public void finer(final String msg, final Object[] arr, final Throwable e) {
        log(Level.FINER, msg, arr, e);
    }

    /**
     * Logs a message at a finest level.
     *
     * @param msg the message
     */
    public void finest(final String msg) {
        log(Level.FINEST, msg);
    }

    /**
     * Logs a message according to passed arguments at a finest level.
     *
     * @param msg  the message
     * @param obj  the substitution parameter
     */
    public void finest(final String msg, Object obj) {
        log(Level.FINEST, msg, obj);
    }

    /**
     * Logs a message according to passed arguments at a finest level.
     *
     * @param msg     the message
     * @param arr      object arrays
     */
    public void finest(final String msg, Object[] arr) {
        log(Level.FINEST, msg, arr);
    }

    /**
     * Logs a message according to passed arguments at a finest level.
     *
     * @param msg     the message
     * @param e       the throwable
     */
    public void finest(final String msg, final Throwable e) {
        // As in config(String, Throwable), a single Boolean.FALSE parameter is attached so the
        // description is always appended and escaped.
        log(Level.FINEST, msg, Boolean.FALSE, e);
    }

    /**
     * Logs a message according to passed arguments at a finest level.
     *
     * @param obj     object parameter
     * @param msg     the message
     * @param e       the throwable
     */
    public void finest(final String msg, final Object obj, final Throwable e) {
        log(Level.FINEST, msg, obj, e);
    }

    /**
     * Logs a message according to passed arguments at a finest level.
     *
     * @param msg     the message
     * @param arr      object arrays
     * @param e       the throwable
     */
    public void finest(final String msg, final Object[] arr, final Throwable e) {
        log(Level.FINEST, msg, arr, e);
    }


    /**
     * Logs a message at the error level, which is the severe level.
     *
     * @param msg the message
     */
    public void error(final String msg) {
        severe(msg);
    }

    public void error(final String msg, final Object param1) {
        severe(msg, param1);
    }

    public void error(final String msg, final Object[] params) {
        severe(msg, params);
    }

    public void error(final String msg, final Throwable e) {
        severe(msg, e);
    }

    public void error(final String msg, final Object param1, final Throwable e) {
        severe(msg, param1, e);
    }

    public void error(final String msg, final Object[] params, final Throwable e) {
        severe(msg, params, e);
    }

    /**
     * Logs a message at the debug level, which is the fine level.
     *
     * @param msg the message
     */
    public void debug(final String msg) {
        fine(msg);
    }

    public void debug(final String msg, final Object obj) {
        fine(msg, obj);
    }

    public void debug(final String msg, final Object[] arr) {
        fine(msg, arr);
    }

    public void debug(final String msg, final Throwable e) {
        fine(msg, e);
    }

    public void debug(final String msg, final Object obj, final Throwable e) {
        fine(msg, obj, e);
    }

    public void debug(final String msg, final Object[] arr, final Throwable e) {
        fine(msg, arr, e);
    }

    /**
     * Obtains the threshold level for this logger. Log records with levels
     * below the threshold level will be filtered out.
     *
     * @return the <code>Level</code> for this logger.
     */
    public Level getLevel() {
        // Reports the thread's enabled policy level ahead of this logger's own, matching the
        // decision made in isLoggable.
        final PolicyLogConfig config = policyConfigHolder.get();
        if (config != null && config.isEnabled()) {
            return config.getLevel();
        }
        return level;
    }

    /**
     * Sets the threshold for this logger.
     *
     * @param level the threshold
     */
    public void setLevel(final Level level) {
        // The level must not be null. Only this wrapper's threshold changes; the wrapped logger
        // stays at ALL.
        this.level = level;
        this.levelValue = level.intValue();
    }

    /**
     * Adds a handler.
     *
     * @param handler the handler implementation
     * @throws java.lang.NullPointerException if the handler is null.
     */
    public void addHandler(final Handler handler) {
        // Handlers go on the wrapped logger and so only receive records that already passed
        // isLoggable.
        logger.addHandler(handler);
    }

    /**
     * Removes a handler.
     *
     * @param handler the handler implementation
     */
    public void removeHandler(final Handler handler) {
        logger.removeHandler(handler);
    }

    public Handler[] getHandlers() {
        return logger.getHandlers();
    }

    private FSLogRecord createRecord(final Level level, final String message, final LocationInfo info) {
        final String msg;
        // A null message is logged as "Null message" so the resource lookup and appendThrowable
        // always get text.
        if (message == null) {
            msg = "Null message";
        } else {
            msg = message;
        }

        FSLogRecord record = new FSLogRecord(level, msg);

        // System records get no type tag. Audit records also take the current access domain as
        // policy name, which the policy config below overwrites when one is set on this thread.
        if (!isSystemLog()) {
            if (isAccessLog()) {
                record.setAccessLog(true);
            } else if (isAuditLog()) {
                record.setPolicyName(AccessSessionUtil.getCurrentDomainName());
                record.setAudit(true);
            } else if (isAiLog()) {
                record.setAiLog(true);
            }
        }

        // handle localization and message code
        LoggingResourceInfo resourceInfo = ResourceBundleWrapper.getLoggingResourceValueInfo(msg, level.intValue() > Level.FINER.intValue());

        // The lookup flag above is true for FINE (500) and higher and false for FINER and FINEST.
        // Messages without a code get DEFAULT_MESSAGE_CODE.
        String localizedMessage = resourceInfo.getMessage();
        String messageCode = resourceInfo.getMessageCode();
        if (messageCode == null) {
            messageCode = DEFAULT_MESSAGE_CODE;
        }
        record.setMessageCode(messageCode);

        record.setMessage(localizedMessage);
        record.setSession(resolveSession());
        record.setUser(resolveUser());
        record.setSourceIp(resolveSourceIp());
        FipsManager fipsManager = FipsManager.getInstance();
        record.setFipsMode(fipsManager.isFipsMode());

        // Unlike isLoggable, policy identity is copied whenever a config is present on this
        // thread, whether enabled or not.
        PolicyLogConfig config = getPolicyConfig();
        if (config != null) {
            record.setPolicyName(config.getPolicyDisplayName());
            record.setPolicyId(config.getPolicyId());
            record.setPolicyType(config.getPolicyType());
        }

        final String css;
        final String cms;
        final int csln;
        // The stack walk runs only in debug mode; otherwise records carry N/A for class and method
        // and 0 for the line number.
        if (debugEnabled) {
            if (info == null) {
                StackTraceElement stackTraceElement = findCallerElement();
                css = stackTraceElement.getClassName();
                cms = stackTraceElement.getMethodName();
                csln = stackTraceElement.getLineNumber();
            } else {
                // if LocationInfo was provided, use it
                css = info.getClassName();
                cms = info.getMethodName();
                // The LocationInfo line number must be a decimal integer string, or parseInt
                // throws NumberFormatException.
                csln = Integer.parseInt(info.getLineNumber());
            }
        } else {
            css = NOT_AVAILABLE;
            cms = NOT_AVAILABLE;
            csln = 0;
        }
        record.setSourceClassName(css);
        record.setSourceMethodName(cms);
        record.setSourceLineNumber(csln);

        return record;
    }

    /**
     * Sets the debug and class-loader flags together, like enableDebugging and disableDebugging.
     */
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
        classLoaderEnabled = enabled;
    }

    private String resolveSession() {
        String session = DEFAULT_SESSION_ID;

        // Audit records default to A0000000, all others to X0000000.
        if (auditLog) {
            session = "A0000000";
        }

        // Before boot completes the placeholder is kept for every record. After it, audit records
        // take the current access session's full sequence key and other types the document
        // context, each only when non-null.
        if (XmlServer.isBootupCompleted()) {
            // Attempt to derive the user session only if the server has completed the boot up process.
            if (isAuditLog()) {
                SessionContext context = AccessManager.getInstance().getCurrentSession();
                if (context != null) {
                    session = context.getFullSequenceKey();
                }
            } else {
                String contextSession = DocIdentificationManager.getContext();
                if (contextSession != null) {
                    session = contextSession;
                }
            }
        }

        return session;
    }

    private String resolveUser() {
        // User and source IP are looked up only for audit records, and only while an access
        // session is current; everything else logs "-".
        String user = "-";
        if (auditLog) {
            SessionContext context = AccessManager.getInstance().getCurrentSession();
            if (context != null) {
                user = context.getUser().getUsername();
            }
        }
        return user;
    }

    private String resolveSourceIp() {
        String sourceIp = "-";
        if (auditLog) {
            SessionContext context = AccessManager.getInstance().getCurrentSession();
            if (context != null) {
                sourceIp = context.getUserName();
            }
        }
        return sourceIp;
    }

    public static void enableDebugging() {
        debugEnabled = true;
        classLoaderEnabled = true;
    }

    public static void disableDebugging() {
        debugEnabled = false;
        classLoaderEnabled = false;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isClassLoaderEnabled() {
        return classLoaderEnabled;
    }

    /**
     * Affects only the calling thread; configs set on other threads stay in place.
     */
    public static void clearPolicyConfig() {
        policyConfigHolder.set(null);
    }

    public static void setPolicyConfig(final PolicyLogConfig policyConfig) {
        policyConfigHolder.set(policyConfig);
    }

    public static PolicyLogConfig getPolicyConfig() {
        return policyConfigHolder.get();
    }

    public boolean isAccessLog() {
        return accessLog;
    }

    public boolean isSystemLog() {
        return systemLog;
    }

    public boolean isAuditLog() {
        return auditLog;
    }

    public boolean isAiLog() {
        return aiLog;
    }

    public LogType getLogType() {
        return logType;
    }
}
