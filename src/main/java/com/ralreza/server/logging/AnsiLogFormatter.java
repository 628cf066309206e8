/*
 * Builds one text entry per log record, optionally wrapped in ANSI colour codes. The ANSI switch
 * is read once from a system property when the class loads, so changing the property later has no
 * effect. Each entry has a header line with the FIPS label, time, session, level letter, message
 * code when shown, and class:method:line. The formatted message and any stack trace follow.
 */
package com.ralreza.server.logging;

import com.ralreza.util.ClassScanner;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Colorizing Log Formatter.
 *
 */
public class AnsiLogFormatter extends Formatter {
    private static final String ANSI_PROPERTY = "com.ralreza.server.logging.ansi";

    /**
     * Shared by every instance and fixed after class loading.
     */
    private static boolean ansiEnabled;

    static {
        final String property =
                System.getProperty(ANSI_PROPERTY, "true");

        // Only a value equal to "true", ignoring case, enables colour. The default is "true", so
        // colour stays on unless the property is set to some other text.
        ansiEnabled = new Boolean(property);
    }

    /**
     * Format a Log Record.
     * @param record LogRecord
     * @return String
     */
    @Override
    public String format(final LogRecord record) {
        // Any record that is not an FSLogRecord makes this cast throw ClassCastException.
        final FSLogRecord fsRecord = (FSLogRecord) record;
        final String prefix = " ";
        StringBuilder sb = new StringBuilder();

        final Level level = fsRecord.getLevel();
        final boolean isError = level.equals(Level.SEVERE);
        final boolean isWarn = level.equals(Level.WARNING);

        // SEVERE gets bold red and WARNING gets plain red. The reset at the end is added under the
        // same condition, so colour never leaks into the next entry.
        if (ansiEnabled) {
            if (isError) {
                sb.append("\033[1;31m");
            } else if (isWarn) {
                sb.append("\033[31m");
            }
        }

        sb.append(LogUtils.fipsLabel(fsRecord));
        // Adds a space after the label only when the label is exactly "FIPS".
        if ("FIPS".equals(LogUtils.fipsLabel(fsRecord))) {
            sb.append(" ");
        }

        sb.append(LogUtils.formatRecordTime(fsRecord)).append(
                prefix);
        sb.append(fsRecord.getSession()).append(prefix);
        sb.append(LogUtils.levelLetter((LogRecord) fsRecord)).append(
                prefix);

        final String messageCode = fsRecord.getMessageCode();

        // Prints the code for FINE and every level above it. FINER and FINEST entries have no code
        // column.
        if (fsRecord.getLevel().intValue() >= Level.FINE.intValue()) {
            // highlight the default message code
            if (TypedLogger.DEFAULT_MESSAGE_CODE.equals(messageCode)) {
                sb.append("\033[7m").append(messageCode);
                sb.append("\033[0m").append(prefix);
            } else {
                sb.append(messageCode).append(prefix);
            }
        }

        sb.append(ClassScanner.simpleName(fsRecord.
                getSourceClassName()));
        sb.append(":").append(fsRecord.getSourceMethodName());
        sb.append(":").append(fsRecord.getSourceLineNumber());
        sb.append("\n");
        LogUtils.appendFormatted(sb, this, fsRecord);
        sb.append("\n");

        // Without a throwable, the entry is just the header, the message and a trailing blank
        // line. Any failure while rendering the trace is swallowed, so the trace is left out and
        // the entry is still returned.
        if (fsRecord.getThrown() != null) {
            try {
                final StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                fsRecord.getThrown().printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            } catch (Exception ex) {
                // ignore
            }
        }

        if (ansiEnabled && (isError || isWarn)) {
            sb.append("\033[0m");
        }
        sb.append("\n");
        return sb.toString();
    }
}
