/*
 * Static helpers for the logging subsystem. Lookup maps, filled once in the static initializer,
 * translate java.util.logging levels among localized labels, one-letter tags, numeric codes and
 * regex filters. Shared SimpleDateFormat instances format and parse times; each use locks on the
 * instance it touches. Other helpers escape and unescape space-separated log arguments, and pair
 * session start and end records from a log file to report long sessions. Further helpers choose
 * between the system and audit TypedLogger sinks and add or remove appenders on the log4j root
 * logger.
 */
package com.ralreza.server.logging;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.HexCodec;
import com.ralreza.util.HexUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public final class LogUtils {

    /**
     * describeContent applies this cap to the character count of the decoded text.
     */
    public static final int MAX_PREVIEW_BYTES = (int) BinaryDataUnit.KILOBYTES.toBytes(10);

    private LogUtils() {

    }

    /**
     * Both sinks are resolved when the class loads, so first use of LogUtils also initializes the
     * LoggingManager singleton; sinkFor picks between them.
     */
    protected static final TypedLogger defaultSink = LoggingManager.getInstance().getSystemLogger();
    protected static final TypedLogger accessSink = LoggingManager.getInstance().getAuditLogger();

    private static final int ONE = 1;
    private static final int TWO = 2;
    private static final int THREE = 3;

    public static final String ERROR_LETTER = "E";

    public static final String WARNING_LETTER = "W";

    public static final String INFO_LETTER = "I";

    /**
     * CONFIG shares the info letter, so levelByLetter can map "I" back only to INFO and CONFIG
     * does not round-trip through letters.
     */
    public static final String CONFIG_LETTER = INFO_LETTER;

    /**
     * Codes must stay distinct constants, because levelFromCode uses them as switch labels.
     * ERROR_CODE aliases SEVERE_CODE and so is not a case of its own.
     */
    public static final int FINEST_CODE = 77;

    public static final String FINEST_LETTER = "T";

    public static final String DEBUG_LETTER = "D";

    public static final String FINER_LETTER = "R";

    public static final int OFF_CODE = 10101;

    public static final String OFF_LETTER = "O";

    public static final int FINE_CODE = ONE;

    public static final int INFO_CODE = TWO;

    public static final int WARNING_CODE = THREE;

    public static final int SEVERE_CODE = 4;

    /**
     * Indexes of the levels, 0..3 from FINE to SEVERE.
     */
    public static final int FINE_INDEX = 0;

    public static final int INFO_INDEX = 1;

    public static final int WARNING_INDEX = 2;

    public static final int SEVERE_INDEX = 3;

    public static final int ERROR_CODE = SEVERE_CODE;

    /**
     * Filled in the static initializer below; the methods in this class only read them.
     */
    public static final Map<String, String> labelsByLevelName = new HashMap<>();
    public static final Map<String, String> levelNameByLabel = new HashMap<>();
    public static final Map<String, String> codesByLevelName = new HashMap<>();
    public static final Map<String, String> letterByLevelName = new HashMap<>();
    public static final Map<Integer, String> letterByLevelValue = new HashMap<>();
    public static final Map<String, Level> levelByLetter = new HashMap<>();


    /**
     * These must stay declared above the static block, since static initializers run in text order
     * and the block would otherwise store nulls.
     */
    public static final String errorLevelLabel = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_ERROR_LEVEL");
    public static final String warningLevelLabel = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_WARNING_LEVEL");
    public static final String infoLevelLabel = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_INFO_LEVEL");
    public static final String debugLevelLabel = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_DEBUG_LEVEL");
    public static final String finestLevelLabel = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_FINEST_LEVEL");
    public static final String offLabel = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_OFF");

    public static final String DATE_PATTERN = "MM_dd_yyyy";

    public static final String TIME_PATTERN = "HH:mm:ss.SSS";

    public static final String DATE_TIME_PATTERN = DATE_PATTERN + "-" + TIME_PATTERN;

    /**
     * SimpleDateFormat keeps mutable parse and format state, so every use of these three instances
     * in this class synchronizes on the instance itself.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_PATTERN);

    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME_PATTERN);


    static {
        // Several levels collapse onto one label: CONFIG and INFO share the info label, and FINE
        // and FINER share the debug label.
        labelsByLevelName.put(Level.SEVERE.getName(), errorLevelLabel);
        labelsByLevelName.put(Level.WARNING.getName(), warningLevelLabel);
        labelsByLevelName.put(Level.CONFIG.getName(), infoLevelLabel);
        labelsByLevelName.put(Level.INFO.getName(), infoLevelLabel);
        labelsByLevelName.put(Level.FINE.getName(), debugLevelLabel);
        labelsByLevelName.put(Level.FINER.getName(), debugLevelLabel);
        labelsByLevelName.put(Level.FINEST.getName(), finestLevelLabel);
        labelsByLevelName.put(Level.OFF.getName(), offLabel);

        // Only four labels map back. The info label returns CONFIG and the debug label returns
        // FINE, and the finest and off labels have no reverse entry.
        levelNameByLabel.put(errorLevelLabel, Level.SEVERE.getName());
        levelNameByLabel.put(warningLevelLabel, Level.WARNING.getName());
        levelNameByLabel.put(infoLevelLabel, Level.CONFIG.getName());
        levelNameByLabel.put(debugLevelLabel, Level.FINE.getName());

        letterByLevelName.put(Level.SEVERE.getName(), ERROR_LETTER);
        letterByLevelName.put(Level.WARNING.getName(), WARNING_LETTER);
        letterByLevelName.put(Level.CONFIG.getName(), CONFIG_LETTER);
        letterByLevelName.put(Level.INFO.getName(), INFO_LETTER);
        letterByLevelName.put(Level.FINE.getName(), DEBUG_LETTER);
        letterByLevelName.put(Level.FINER.getName(), FINER_LETTER);
        letterByLevelName.put(Level.FINEST.getName(), FINEST_LETTER);
        letterByLevelName.put(Level.OFF.getName(), OFF_LETTER);

        // Keyed by Level.intValue, e.g. SEVERE is 1000 and FINE is 500, so levelFilterPattern can
        // turn a level back into its letter.
        letterByLevelValue.put(Level.SEVERE.intValue(), ERROR_LETTER);
        letterByLevelValue.put(Level.WARNING.intValue(), WARNING_LETTER);
        letterByLevelValue.put(Level.CONFIG.intValue(), CONFIG_LETTER);
        letterByLevelValue.put(Level.INFO.intValue(), INFO_LETTER);
        letterByLevelValue.put(Level.FINE.intValue(), DEBUG_LETTER);
        letterByLevelValue.put(Level.FINER.intValue(), FINER_LETTER);
        letterByLevelValue.put(Level.FINEST.intValue(), FINEST_LETTER);
        letterByLevelValue.put(Level.OFF.intValue(), OFF_LETTER);

        // Seven entries and none for CONFIG, since its letter equals INFO's and a put would
        // overwrite INFO.
        levelByLetter.put(ERROR_LETTER, Level.SEVERE);
        levelByLetter.put(WARNING_LETTER, Level.WARNING);
        levelByLetter.put(INFO_LETTER, Level.INFO);
        levelByLetter.put(DEBUG_LETTER, Level.FINE);
        levelByLetter.put(FINER_LETTER, Level.FINER);
        levelByLetter.put(FINEST_LETTER, Level.FINEST);
        levelByLetter.put(OFF_LETTER, Level.OFF);

        // FINER shares FINE_CODE and CONFIG shares INFO_CODE, so levelFromCode returns FINE for 1
        // and INFO for 2.
        codesByLevelName.put(Level.SEVERE.getName(), Integer.toString(ERROR_CODE));
        codesByLevelName.put(Level.WARNING.getName(), Integer.toString(WARNING_CODE));
        codesByLevelName.put(Level.CONFIG.getName(), Integer.toString(INFO_CODE));
        codesByLevelName.put(Level.INFO.getName(), Integer.toString(INFO_CODE));
        codesByLevelName.put(Level.FINE.getName(), Integer.toString(FINE_CODE));
        codesByLevelName.put(Level.FINER.getName(), Integer.toString(FINE_CODE));
        codesByLevelName.put(Level.FINEST.getName(), Integer.toString(FINEST_CODE));
        codesByLevelName.put(Level.OFF.getName(), Integer.toString(OFF_CODE));
    }


    public static String levelFilterPattern(Level minLevel) {
        // Builds a case-insensitive, DOTALL regex matching text that contains ">X<" for each
        // letter X whose level is at or above minLevel. Example: WARNING (900) keeps SEVERE and
        // WARNING, giving "(?si)((.*>E<.*)|(.*>W<.*))". The alternatives may come in either order,
        // because HashMap order is not fixed. A minLevel above SEVERE keeps nothing and yields
        // "(?si)()".
        StringBuilder pattern = new StringBuilder();
        pattern.append("(?si)(");
        boolean first = true;
        for (Level level : levelByLetter.values()) {
            // OFF is excluded because its intValue, Integer.MAX_VALUE, would pass every threshold.
            if (Level.OFF != level && Level.ALL != level) {
                if (level.intValue() >= minLevel.intValue()) {
                    // The "|" separator goes only between alternatives, never before the first.
                    if (first) {
                        first = false;
                    } else {
                        pattern.append("|");
                    }

                    pattern.append("(.*>").append(levelLetterByValue(level.intValue())).append("<.*)");
                }
            }
        }

        pattern.append(")");

        return pattern.toString();
    }

    /**
     * The letter used in the log format according the level.
     */
    public static String levelLetter(LogRecord record) {
        // Returns null for any level name absent from letterByLevelName, such as ALL.
        String levelName = record.getLevel().getName();

        return letterByLevelName.get(levelName);
    }

    public static final String levelLetterByValue(int value) {
        // Returns null for values with no entry, e.g. a custom level's intValue.
        return letterByLevelValue.get(value);
    }

    public static Level levelFromLetter(String letter) {
        return levelByLetter.get(letter);
    }

    /**
     * The formatted sequence number of a record.
     */
    public static String sequenceOf(LogRecord record) {
        return HexUtils.toPaddedHex(record.getSequenceNumber());
    }

    public static String formatRecordTime(LogRecord record) {
        return formatTime(record.getMillis());
    }

    /**
     * Produces time of day only, with no date part.
     */
    public static String formatTime(long timeMillis) {
        String value;
        synchronized (timeFormat) {
            value = timeFormat.format(new Date(timeMillis));
        }

        return value;
    }

    public static Date parseBeanTime(LogRecordBean bean) throws ParseException {
        // The bean date holds only a time of day, so the parsed Date falls on the epoch day in the
        // formatter's time zone.
        String date = bean.getDate();
        Date result;
        synchronized (timeFormat) {
            result = timeFormat.parse(date);
        }

        return result;
    }

    public static String sourceClassLabel(LogRecord record, int length) {
        // Drops the package prefix, then pads or truncates to the width. Example: "a.b.XmlServer"
        // at width 6 gives "XmlSe~".
        String sourceClass = record.getSourceClassName();

        int pos = sourceClass.lastIndexOf(".");
        if (-1 != pos) {
            sourceClass = sourceClass.substring(pos + 1);
        }

        return fitToWidth(sourceClass, length);
    }


    private static String fitToWidth(String s, int width) {
        // Too long keeps width-1 characters plus "~", and too short is right-padded with spaces.
        // Example: "Logger" at width 4 gives "Log~", and at width 8 gives "Logger  ". Math.max
        // keeps substring from going negative, so width 0 returns "~", one character longer than
        // asked.
        int count = s.length();
        String result;
        if (count > width) {
            result = s.substring(0, Math.max(width - 1, 0)) + "~";
        } else if (count < width) {
            StringBuilder sb = new StringBuilder(s);
            for (int i = 0; i < width - count; i++) {
                sb.append(" ");
            }
            result = sb.toString();
        } else {
            result = s;
        }

        return result;
    }

    public static String fipsLabel(FSLogRecord record) {
        return record.isFipsMode() ? "FIPS" : "";
    }

    public static String levelLabel(Level level) {
        return levelText(level, true);
    }

    public static String levelCode(Level level) {
        return levelText(level, false);
    }

    private static String levelText(Level level, boolean isLabel) {
        // Both maps cover SEVERE through FINEST plus OFF; any other name, such as ALL, throws
        // IllegalArgumentException.
        final String name = level.getName();

        Map<String, String> map = isLabel ? labelsByLevelName : codesByLevelName;
        final String result = map.get(name);

        if (null == result) {
            throw new IllegalArgumentException("Illegal value: " + name);
        }

        return result;
    }

    public static String levelNameOfLabel(final String levelLabel) {
        // Only the error, warning, info and debug labels resolve; any other text, including the
        // finest and off labels, throws.
        final String result = levelNameByLabel.get(levelLabel);

        if (null == result) {
            throw new IllegalArgumentException("Illegal value: " + levelLabel);
        }

        return result;
    }

    public static Level levelFromCode(final int levelCode) {
        // Maps 4 to SEVERE, 3 to WARNING, 2 to INFO, 1 to FINE, 77 to FINEST and 10101 to OFF;
        // anything else throws. A CONFIG record coded 2 comes back as INFO.
        Level level;

        switch (levelCode) {
            case SEVERE_CODE:
                level = Level.SEVERE;
                break;

            case WARNING_CODE:
                level = Level.WARNING;
                break;

            case FINEST_CODE:
                level = Level.FINEST;
                break;

            case INFO_CODE:
                level = Level.INFO;
                break;

            case FINE_CODE:
                level = Level.FINE;
                break;

            case OFF_CODE:
                level = Level.OFF;
                break;

            default:
                throw new IllegalArgumentException("Illegal value: " + levelCode);
        }

        return level;
    }

    public static boolean sameRecord(LogRecord a, LogRecord b) {
        // Compares only the raw message format and the parameter arrays, element by element with
        // equals; level, time and logger are ignored. Null parameters on both sides count as
        // equal.
        String format = a.getMessage();
        String format1 = b.getMessage();

        Object[] parameters = a.getParameters();
        Object[] parameters1 = b.getParameters();

        boolean result = java.util.Objects.equals(format, format1);
        if (result) {
            result = (null == parameters) ? null == parameters1 : Arrays.equals(parameters, parameters1);
        }

        return result;
    }

    /**
     * Declared after the static block, which is fine because the block does not use them.
     */
    private static final String yesLabel = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_YES");
    private static final String noLabel = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_NO");
    public static final String enabledLabel = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_ENABLED");
    private static final String disabledLabel = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_DISABLED");
    private static final String allowLabel = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_ALLOW");
    private static final String denyLabel = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_DENY");
    private static final String onLabel = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_ON");
    /**
     * Reads the same bundle key as offLabel.
     */
    private static final String offStateLabel = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_OFF");

    public static String yesNo(boolean flag) {
        return (flag ? yesLabel : noLabel);
    }


    public static String enabledText(boolean flag) {
        return (flag ? enabledLabel : disabledLabel);
    }

    public static String allowDenyText(boolean flag) {
        return (flag ? allowLabel : denyLabel);
    }

    public static String onOffText(boolean flag) {
        return (flag ? onLabel : offStateLabel);
    }


    public static final String className(Class<?> clazz) {
        // Returns the fully qualified name when FINER is enabled on the system sink and the simple
        // name otherwise; a null class yields null.
        String result;

        if (null == clazz) {
            result = null;
        } else if (defaultSink.isFinerEnabled()) {
            result = clazz.getName();
        } else {
            result = clazz.getSimpleName();
        }

        return result;
    }

    public static final void resetTimeFormat() {
        // Reapplies TIME_PATTERN under the same lock that formatTime, parseBeanTime and
        // parseTimeOnDate take.
        synchronized (timeFormat) {
            timeFormat.applyPattern(TIME_PATTERN);
        }
    }

    public static final int logTypeCode(LogFileName file) {
        // The checks run in the order system, audit, access, ai, and the first true one wins. A
        // file of none of these kinds throws UnsupportedOperationException.
        int result;
        if (file.isSystem()) {
            result = 0;
        } else if (file.isAudit()) {
            result = 1;
        } else if (file.isAccess()) {
            result = 2;
        } else if (file.isAi()) {
            result = 3;
        } else {
            throw new UnsupportedOperationException("Log type not supported");
        }

        return result;
    }

    public static final LogType logTypeOf(final String fileName) {
        // Takes the first LogType, in declaration order, whose log name prefixes fileName, so
        // declaration order decides when one log name prefixes another. An empty name, or one that
        // matches no type, falls back to SYSTEM.
        LogType result = null;

        if (!StringUtils.isEmpty(fileName)) {
            for (LogType logType : LogType.values()) {
                if (fileName.startsWith(logType.getLogName())) {
                    result = logType;
                    break;
                }
            }
        }

        if (null == result) {
            result = LogType.SYSTEM;
        }

        return result;
    }

    public static final List<LogRecordBean> readSessionRecords(LogFileName file) throws IOException {
        // Reads the file with the platform default charset and splits each line on single spaces.
        // It keeps lines with at least five fields whose third field starts with "X". Fields 0 to
        // 3 become sequence, time, session and message code, e.g. "0001 10:15:00.000 X12 08401
        // text" gives session "X12" and code "08401". Runs of spaces yield empty fields that shift
        // these positions.
        List<LogRecordBean> result = new ArrayList<>();

        File fileOnDisk = file.getFile();
        try (FileInputStream fileInputStream = new FileInputStream(fileOnDisk);
             BufferedReader bufferedReader =
                     new BufferedReader(new InputStreamReader(fileInputStream))) {

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String[] values = line.split(" ");
                if (values.length > 4) {
                    if (values[2].startsWith("X")) {
                        LogRecordBean logRecordBean = new LogRecordBean();
                        logRecordBean.setSequence(values[0]);
                        logRecordBean.setDate(values[1]);
                        logRecordBean.setSession(values[2]);
                        logRecordBean.setMessageCode(values[3]);
                        result.add(logRecordBean);
                    }
                }
            }
        }

        return result;
    }

    public static final void reportLongSessions(LogFileName file) throws ParseException, IOException {
        // Pairs a 08401 (start) record with the next 08402 (end) record of the same session and
        // prints the session if the gap exceeds one minute. Example: start 10:00:00.000, end
        // 10:02:30.000 gives 150000 ms, printed as "2m". A repeated start overwrites the earlier
        // one, an end without a start is ignored, and starts never ended are not reported.
        List<LogRecordBean> sessionRecords = readSessionRecords(file);
        Map<String, Date> startTimes = new HashMap<>();
        for (LogRecordBean logRecordBean : sessionRecords) {
            String messageCode = logRecordBean.getMessageCode();
            String key = logRecordBean.getSession();

            if ("08401".equals(messageCode)) {
                startTimes.put(key, parseBeanTime(logRecordBean));

            } else if ("08402".equals(messageCode)) {
                if (startTimes.containsKey(key)) {
                    Date startDate = startTimes.remove(key);
                    Date endDate = parseBeanTime(logRecordBean);

                    long elapsed = endDate.getTime() - startDate.getTime();


                    // The test is strictly greater, so a gap of exactly 60000 ms is not printed.
                    if (elapsed > TimeUnit.MINUTES.toMillis(1)) {
                        System.out.println("Session: " + key + " time: " + formatDuration(elapsed));
                    }
                }

                startTimes.remove(key);
            }
        }
    }

    public static final String formatDuration(long elapsed) {
        // Truncates to whole units: 999 gives "999ms", 59999 gives "59s" and 150000 gives "2m".
        // Negative values fall into the first branch, e.g. -5 gives "-5ms".
        String result;
        if (elapsed < TimeUnit.SECONDS.toMillis(1)) {
            result = elapsed + "ms";
        } else if (elapsed < TimeUnit.MINUTES.toMillis(1)) {
            result = TimeUnit.MILLISECONDS.toSeconds(elapsed) + "s";
        } else {
            result = TimeUnit.MILLISECONDS.toMinutes(elapsed) + "m";
        }
        return result;
    }


    public static final TypedLogger currentSink() {
        // Before bootup completes this always picks the system sink. After that, it picks the
        // audit sink whenever AccessManager reports a current session.
        boolean accessLoggingNeeded = false;

        if (XmlServer.isBootupCompleted()) {
            accessLoggingNeeded = AccessManager.getInstance().getCurrentSession() != null;
        }

        return sinkFor(accessLoggingNeeded);
    }


    public static final TypedLogger sinkFor(boolean accessOperation) {
        return (accessOperation ? accessSink : defaultSink);
    }

    public static String containsPattern(String value) {
        // A value already starting with "(?si)", such as levelFilterPattern output, passes through
        // unchanged; otherwise "error" becomes "(?si)(.*error.*)". The value is inserted as regex,
        // not quoted, so its metacharacters keep their regex meaning.
        String result;

        if (value.startsWith("(?si)")) {
            result = value;
        } else {
            StringBuilder pattern = new StringBuilder();
            pattern.append("(?si)(.*").append(value).append(".*)");

            result = pattern.toString();
        }

        return result;
    }

    public static String[] escapeAllArgs(String[] args) {
        // Rewrites the array in place and returns the same array.
        IntStream.range(0, args.length).forEach(i -> args[i] = escapeLogArg(args[i]));
        return args;
    }

    public static String escapeLogArg(String s) {
        // Prefixes each backslash and space with a backslash, e.g. a b\c becomes a\ b\\c;
        // unescapeArg reverses this.
        StringBuilder sb = new StringBuilder();

        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '\\':
                case ' ':
                    sb.append('\\');
                    break;
                default:
                    break;
            }
            sb.append(ch);
        }

        return sb.toString();
    }

    public static String[] unescapeAllArgs(String[] args) {
        IntStream.range(0, args.length).forEach(i -> args[i] = unescapeArg(args[i]));
        return args;
    }

    public static String unescapeArg(String s) {
        // A backslash is dropped and the character after it is kept. A doubled backslash yields
        // one backslash, after which last resets to '\0', so a following backslash starts a new
        // escape. Examples: a\ b gives "a b", \\ gives "\", and a trailing lone backslash
        // disappears.
        StringBuilder sb = new StringBuilder();
        char[] chars = s.toCharArray();

        char last = '\0';
        for (char next : chars) {

            if (next == '\\') {
                if (last == '\\') {
                    last = '\0';
                    sb.append(next);
                } else {
                    last = next;
                }

            } else {
                last = next;
                sb.append(next);
            }
        }

        return sb.toString();
    }

    public static void appendFormatted(final StringBuilder sb, Formatter format, FSLogRecord record) {
        sb.append(formatRecord(format, record));
    }

    public static String formatRecord(Formatter format, FSLogRecord record) {
        // formatMessage yields only the localized message text, not a full log line; access-log
        // records then lose the escapes added by escapeLogArg.
        String text = format.formatMessage(record);
        if (record.isAccessLog()) {
            text = unescapeArg(text);
        }
        return text;
    }

    public static void removeAppender(Appender appender) {
        // The root level is set to OFF once its last appender is gone.
        Logger rootLogger = Logger.getRootLogger();
        rootLogger.removeAppender(appender);

        Enumeration allAppenders = rootLogger.getAllAppenders();
        boolean hasAppender = allAppenders.hasMoreElements();
        if (!hasAppender) {
            rootLogger.setLevel(org.apache.log4j.Level.OFF);
        }
    }

    public static void addAppender(Appender appender) {
        // Each call resets the root level to DEBUG, replacing any level set earlier, e.g. by
        // enableConsoleLogging.
        Logger rootLogger = Logger.getRootLogger();
        rootLogger.addAppender(appender);
        rootLogger.setLevel(org.apache.log4j.Level.DEBUG);
    }

    public static String currentLogFileName(LogType logType) {
        // Uses the current time, so the name follows whatever day LoggingManager.getLogFile
        // assigns to now.
        Date currentDate = Calendar.getInstance().getTime();
        LogFileName nextLogFile = LoggingManager.getLogFile(logType, currentDate);
        return nextLogFile.getName();
    }

    public static void enableConsoleLogging(org.apache.log4j.Level level) {
        // makes sure the logging manager is initialized
        LoggingManager.getInstance();
        final Logger rootLogger = Logger.getRootLogger();
        rootLogger.setLevel(level);
        // OFF only sets the level; any other level also attaches a new stdout ConsoleAppender on
        // every call.
        if (!level.equals(org.apache.log4j.Level.OFF)) {
            final ConsoleAppender dailyAppender = new ConsoleAppender();
            dailyAppender.setWriter(new PrintWriter(System.out));
            dailyAppender.setLayout(new PatternLayout("%r [%t] %p %c %x - %m%n"));
            dailyAppender.setName("stdout");
            rootLogger.addAppender(dailyAppender);
        }
    }

    public static long dateMillisOrMin(Date date) {
        // A null date becomes the smallest long, so it sorts before every real date.
        // dateMillisOrMax below does the reverse and sorts null after every real date.
        return (null == date) ? Long.MIN_VALUE : date.getTime();
    }

    public static long dateMillisOrMax(Date date) {
        return (null == date) ? Long.MAX_VALUE : date.getTime();
    }

    public static Date parseDateTime(String datePart, String timePart) throws ParseException {
        // Joins the parts with "-" to match DATE_TIME_PATTERN, so datePart must be MM_dd_yyyy and
        // timePart HH:mm:ss.SSS; only the time part is trimmed.
        Date result;

        synchronized (dateTimeFormat) {
            final String rawValue = timePart == null ? null : timePart.trim();
            final String value = datePart.concat("-").concat(rawValue);

            result = dateTimeFormat.parse(value);
        }

        return result;
    }

    public static Date parseTimeOnDate(Calendar dateCal, String value) throws ParseException {
        Date result;

        synchronized (timeFormat) {
            // getCalendar exposes the formatter's own Calendar, which is then modified. That is
            // why the whole sequence stays inside the lock. Example: value "14:30:00.250" yields
            // dateCal's year, month and day at 14:30:00.250.
            value = value == null ? null : value.trim();

            Date time = timeFormat.parse(value);

            Calendar parsedCal = timeFormat.getCalendar();
            parsedCal.setTime(time);

            parsedCal.set(Calendar.YEAR, dateCal.get(Calendar.YEAR));
            parsedCal.set(Calendar.MONTH, dateCal.get(Calendar.MONTH));
            parsedCal.set(Calendar.DAY_OF_MONTH, dateCal.get(Calendar.DAY_OF_MONTH));

            result = parsedCal.getTime();
        }

        return result;
    }

    public static String formatDate(Date date) {
        // Produces the MM_dd_yyyy text that parseDateTime expects as its date part.
        String dateText;
        synchronized (dateFormat) {
            dateText = dateFormat.format(date);
        }


        return dateText;
    }

    public static boolean isTimeFormat(String text) {
        // Needs a non-empty string, since charAt(0) is read first. A leading '2' allows hours 20
        // to 23, and any other start allows 00 to 19. Example: "23:59:59.999" matches, while
        // "24:00:00.000" does not.
        Pattern pattern;
        if (text.charAt(0) == '2') {
            pattern = Pattern.compile("[2][0-3]:[0-5][0-9]:[0-5][0-9].[0-9]{3}");

        } else {
            pattern = Pattern.compile("[0-1][0-9]:[0-5][0-9]:[0-5][0-9].[0-9]{3}");
        }
        return pattern.matcher(text).matches();
    }

    public static String normalizeTime(String string) {


        // Zero-pads only a one-digit hour and appends the missing fields. Trace "9:5": chunks "9"
        // and "5" give "09:5", then ":00" and ".000" give "09:5:00.000". "14" becomes
        // "14:00:00.000". The minute and second chunks are never padded.
        StringBuilder result = new StringBuilder();

        String[] chunks = string.split("[:.]");
        int count = 0;
        for (String chunk : chunks) {
            if (count == 0 && chunk.length() == 1) {
                result.append("0");
            }
            result.append(chunk);

            if (count + 1 < chunks.length) {
                result.append(count < 2 ? ":" : ".");
            }
            count++;
        }

        for (int i = chunks.length; i < 4; i++) {

            switch (i) {

                case 1:
                case 2: {
                    result.append(":00");
                    break;
                }

                case 3: {
                    result.append(".000");
                    break;
                }
            }
        }

        return result.toString();
    }

    public static boolean isLoggableLevel(String levelString) {
        // Level.parse accepts names or integers. The result is true for levels at or below FINE
        // (500), e.g. "FINER" (400), and false for "INFO" (800). Any parse failure also gives
        // false.
        boolean result;

        try {
            Level level = Level.parse(levelString);
            result = Level.FINE.intValue() >= level.intValue();
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public static void initDebugLogging() {
        // Console logging at DEBUG comes first, so the PackageLogger appender is added to an
        // already configured root; addAppender sets DEBUG again.
        enableConsoleLogging(org.apache.log4j.Level.DEBUG);
        PackageLogger packageLogger =
                new PackageLogger("SSHDLog",
                        "WA_COMMON_ERROR",
                        "com.maverick"
                );

        addAppender(packageLogger);
    }

    public static void enableSiteminderDebug() {
        System.setProperty("com.ca.siteminder.sdk.agentapi.enableDebug", Boolean.TRUE.toString());
    }

    public static String nodeKey(FSProjectNode node) {
        // Keys have the form "name:typeId", e.g. "Inbox:3"; policyKey uses the same joinKey shape.
        return joinKey(node.getDisplayName(), node.getType().getId());
    }

    public static String joinKey(String part1, int part2) {
        return part1 + ":" + part2;
    }

    public static String policyKey(LogRecordBean bean) {
        return joinKey(bean.getPolicyName(), bean.getPolicyType());
    }

    public static String describeContent(String contentType, byte[] content) {
        // Binary, archive and media types get a placeholder with the short type name and byte
        // length. Anything else is decoded as UTF-8 and cut to at most MAX_PREVIEW_BYTES
        // characters.
        String result;
        if (ContentTypeUtils.isBinaryType(contentType) || ContentTypeUtils.isArchiveType(contentType) ||
                ContentTypeUtils.isMediaType(contentType)) {
            result = "<" + ContentTypeUtils.getShortName(contentType) + ": length = " + content.length + ">";
        } else {
            String text = StringUtils.newStringUtf8(content);
            result = text.substring(0, Math.min(MAX_PREVIEW_BYTES, text.length()));
        }
        return result;
    }


    public static String describeBytes(byte[] input) {
        // Null input reports length 0 and an empty sum instead of hashing.
        long length;
        String sum;

        if (null == input) {
            length = 0L;
            sum = "";
        } else {
            length = input.length;
            sum = HexCodec.md5Hex(input);
        }

        return "<length = " + length + " : md5sum = " + sum + ">";
    }

    public static String orNone(String str) {
        String result;
        // Blank input is replaced by the localized "none" text.
        if (StringUtils.isBlank(str)) {
            result = ResourceBundleWrapper.LOGGING.getString("LOG_UTILS_NONE");
        } else {
            result = str;
        }
        return result;
    }

    public static final void cleanXmlServerDir() {

        // Deletes only regular files directly inside the base directory, and only when its last
        // path element is exactly "xmlserver". Subdirectories are untouched. A failed delete
        // prints its trace and the loop continues.
        Path path = Paths.get(XmlServer.getBaseDirectory());
        if (Files.isDirectory(path) && path.endsWith("xmlserver")) {
            try (Stream<Path> files = Files.list(path)) {
                files.filter(file -> Files.isRegularFile(file)).forEach(file -> {
                    try {
                        Files.delete(file);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                });
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static String describeNamed(String name, byte[] value) {
        // A null name gives an empty prefix, so the result then starts with a space.
        return (name == null ? "" : name) + " " + describeBytes(value);
    }

    public static String formatAny(LogRecord record, Formatter defaultFormatter) {
        // FSLogRecord instances get message-only text via formatRecord, with access unescaping;
        // other records get the formatter's full output.
        String description;
        if (record instanceof FSLogRecord) {
            description = formatRecord(defaultFormatter, (FSLogRecord) record);
        } else {
            description = defaultFormatter.format(record);
        }
        return description;
    }

    /**
     * Substring test on the decimal HTTP status: 404 is listed by "40" or "04". An empty list
     * always yields true.
     */
    public static boolean isStateUnlisted(ProcessState processState, List<String> offStates) {
        // Example: status 404 with offStates ["50", "30"] gives true; an empty-string entry is
        // contained in every status and gives false.
        String httpStatus = String.valueOf(processState.getHttpStatus());
        return offStates.stream().noneMatch(httpStatus::contains);
    }

    public static void failProcess(final String headerKey, final String contentKey)
            throws ProcessException {
        // Logs the two keys, then always throws a ProcessException carrying the bundle text for
        // them; it never returns normally.
        AbstractManagedObject.SYSTEM_LOG.error(headerKey, contentKey);
        final String content = ResourceBundleWrapper.LOGGING.getString(headerKey, contentKey);
        throw new ProcessException(content);
    }
}
