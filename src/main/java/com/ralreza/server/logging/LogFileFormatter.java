/*
 * Turns each record into one line of short XML elements, the form that LogHandler, LogScanner and
 * LogFileReader read back; the tag names are shared with LogFileReader, so the two must change
 * together. Records of the server's own type carry their session, message code and policy, while
 * any other record gets TypedLogger's default session and code so every line has the same fields.
 * An attached exception follows the message as a nested element with one element per stack frame.
 */
package com.ralreza.server.logging;

import com.ralreza.util.XmlUtils;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a record as one XML element of a log file, in the short form LogHandler and LogScanner
 * read: &lt;r&gt;&lt;d&gt;time&lt;/d&gt;&lt;s&gt;sequence&lt;/s&gt;&lt;se&gt;session&lt;/se&gt;&lt;l&gt;level letter&lt;/l&gt;
 * &lt;mc&gt;code&lt;/mc&gt;&lt;p&gt;policy&lt;/p&gt;&lt;pt&gt;policy type&lt;/pt&gt;&lt;m&gt;message&lt;/m&gt;&lt;/r&gt;.
 * The file itself has no root element; LogFileReader adds header and footer when reading.
 */
public class LogFileFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(LogFileReader.RECORD_SHORT_TAG).append('>');
        XmlUtils.appendTextElement(LogFileReader.DATE_SHORT_TAG, LogUtils.formatRecordTime(record), sb);
        XmlUtils.appendTextElement(LogFileReader.SEQUENCE_SHORT_TAG, LogUtils.sequenceOf(record), sb);
        // A session, level and code are written in both branches, keeping the same element order
        // for every record.
        if (record instanceof FSLogRecord) {
            FSLogRecord fsRecord = (FSLogRecord) record;
            XmlUtils.appendTextElement(LogFileReader.SESSION_SHORT_TAG, fsRecord.getSession(), sb);
            XmlUtils.appendTextElement(LogFileReader.LEVEL_SHORT_TAG, LogUtils.levelLetter(record), sb);
            XmlUtils.appendTextElement(LogFileReader.MESSAGE_CODE_SHORT_TAG, fsRecord.getMessageCode(), sb);
            // Policy name and type are written only together, and only for a non-empty policy
            // name; otherwise both are left out.
            if (fsRecord.getPolicyName() != null && !fsRecord.getPolicyName().isEmpty()) {
                XmlUtils.appendTextElement(LogFileReader.POLICY_NAME_TAG, fsRecord.getPolicyName(), sb);
                XmlUtils.appendTextElement(LogFileReader.POLICY_TYPE_TAG,
                        Integer.toString(fsRecord.getPolicyType()), sb);
            }
        } else {
            XmlUtils.appendTextElement(LogFileReader.SESSION_SHORT_TAG, TypedLogger.DEFAULT_SESSION_ID, sb);
            XmlUtils.appendTextElement(LogFileReader.LEVEL_SHORT_TAG, LogUtils.levelLetter(record), sb);
            XmlUtils.appendTextElement(LogFileReader.MESSAGE_CODE_SHORT_TAG, TypedLogger.DEFAULT_MESSAGE_CODE, sb);
        }
        // formatMessage fills in the record's parameters, so the file holds the final text rather
        // than a key with arguments.
        XmlUtils.appendTextElement(LogFileReader.MESSAGE_SHORT_TAG, formatMessage(record), sb);
        if (record.getThrown() != null) {
            appendThrown(record.getThrown(), sb);
        }
        // The newline ends each record, giving one record per line in the rootless file.
        sb.append("</").append(LogFileReader.RECORD_SHORT_TAG).append(">\n");
        return sb.toString();
    }

    private void appendThrown(Throwable thrown, StringBuilder sb) {
        sb.append('<').append(LogFileReader.EXCEPTION_SHORT_TAG).append('>');
        // String.valueOf gives the throwable's class name followed by its message, if any.
        XmlUtils.appendTextElement(LogFileReader.MESSAGE_SHORT_TAG, String.valueOf(thrown), sb);
        for (StackTraceElement element : thrown.getStackTrace()) {
            sb.append('<').append(LogFileReader.FRAME_SHORT_TAG).append('>');
            XmlUtils.appendTextElement(LogFileReader.CLASS_SHORT_TAG, element.getClassName(), sb);
            XmlUtils.appendTextElement(LogFileReader.METHOD_SHORT_TAG, element.getMethodName(), sb);
            // Frames are written from the top of the stack down; the line is negative when it is
            // unknown.
            XmlUtils.appendTextElement(LogFileReader.LINE_SHORT_TAG, Integer.toString(element.getLineNumber()), sb);
            sb.append("</").append(LogFileReader.FRAME_SHORT_TAG).append('>');
        }
        sb.append("</").append(LogFileReader.EXCEPTION_SHORT_TAG).append('>');
    }
}
