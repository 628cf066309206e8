/*
 * Holds one record as strings and turns it into the forms that the viewers and downloads need. A
 * reader fills the fields through the setters. parseMessage must run after setMessage to fill
 * method, URI, start and end; of these, only method has a setter. toText is the base of both
 * toString and toHtml, so its layout decides what a search pattern is matched against and where
 * the HTML exception cell is cut from.
 */
package com.ralreza.server.logging;

import com.ralreza.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One log record read back from a log file or the monitoring database. The level is kept as its
 * letter (see LogUtils.levelLetter). An access log message is a list of space separated,
 * escaped fields (client, method, URI, protocol, buffer size, body size, host, start, end,
 * duration, policy); parseMessage fills the fields the viewers show from it.
 */
public class LogRecordBean {

    /**
     * Zero-based indexes into the fields of an access message. Field 0 is the client, so method is
     * 1, URI is 2, and start and end are 7 and 8.
     */
    private static final int METHOD_FIELD = 1;
    private static final int URI_FIELD = 2;
    private static final int START_FIELD = 7;
    private static final int END_FIELD = 8;

    private String sequence;
    private String date;
    private String session;
    private String messageCode;
    private String level;
    private String message;
    private String policyName;
    private int policyType;
    private String gateway;
    private String fips;
    private List<ExceptionBean> exceptions;
    private String method;
    private String uri;
    private String start;
    private String end;

    /**
     * Splits a message on the spaces that are not escaped by a backslash. The fields keep their
     * escapes; LogUtils.unescapeArg removes them.
     *
     * @param message the message
     * @return the fields, at least one
     */
    public static String[] getParsedArray(String message) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        // True right after an unpaired backslash; the next character is then kept, whatever it is.
        boolean escaped = false;
        for (char ch : message.toCharArray()) {
            // An escaped character, a space included, is appended and does not end the field.
            if (escaped) {
                escaped = false;
            } else if (ch == '\\') {
                // The backslash itself is appended as well, so the escape stays in the field for
                // LogUtils.unescapeArg to remove.
                escaped = true;
            } else if (ch == ' ') {
                fields.add(field.toString());
                field.setLength(0);
                // A plain space ends the field and is not kept, so two spaces in a row give an
                // empty field. Example: "GET a\ b" gives "GET" and "a\ b".
                continue;
            }
            field.append(ch);
        }
        // The last field is always added, so an empty message yields one empty field and a
        // trailing space yields an empty last field.
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    /**
     * Fills method, URI, start and end from an access log message.
     */
    public void parseMessage() {
        // Without a message, the four fields keep whatever values they had before.
        if (message == null) {
            return;
        }
        // Splitting comes before unescaping, so an escaped space stays inside its field.
        String[] fields = LogUtils.unescapeAllArgs(getParsedArray(message));
        method = field(fields, METHOD_FIELD);
        uri = field(fields, URI_FIELD);
        start = field(fields, START_FIELD);
        end = field(fields, END_FIELD);
    }

    private static String field(String[] fields, int index) {
        // A message with too few fields leaves the missing ones null instead of throwing.
        return index < fields.length ? fields[index] : null;
    }

    /**
     * @return the record as one line of text, followed by its exceptions
     */
    public String toText() {
        StringBuilder sb = new StringBuilder();
        // A field that was never set is written as "null", because StringBuilder.append writes a
        // null that way.
        sb.append(date).append(' ').append(sequence).append(' ').append(session).append(' ')
                .append(level).append(' ').append(messageCode).append(' ').append(message).append('\n');
        if (exceptions != null) {
            for (ExceptionBean exception : exceptions) {
                sb.append(exception.getMessage()).append('\n');
                // Each frame is printed in the usual stack trace shape, "    at
                // class.method(file:line)".
                if (exception.getFrames() != null) {
                    for (StackFrame frame : exception.getFrames()) {
                        sb.append("    at ").append(frame.getClassName()).append('.')
                                .append(frame.getMethodName()).append('(').append(frame.getFileName())
                                .append(':').append(frame.getLineNumber()).append(")\n");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * @return the record as text, the form the readers match a search pattern against
     */
    @Override
    public String toString() {
        return toText();
    }

    /**
     * @return the record as one row of the HTML table of a download
     */
    public String toHtml() {
        StringBuilder sb = new StringBuilder("<tr>");
        // Each value is escaped for markup, and the cells follow the order of the text line.
        for (String value : new String[] { date, sequence, session, level, messageCode, message }) {
            sb.append("<td>").append(XmlUtils.escapeMarkup(value)).append("</td>");
        }
        String text = toText();
        // Everything after the first line of toText is taken as the exception part. With no
        // exceptions and no newline in the fields this part is empty, and no extra cell is
        // written.
        String exceptionText = text.substring(text.indexOf('\n') + 1);
        if (!exceptionText.isEmpty()) {
            sb.append("<td><pre>").append(XmlUtils.escapeMarkup(exceptionText)).append("</pre></td>");
        }
        sb.append("</tr>\n");
        return sb.toString();
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public int getPolicyType() {
        return policyType;
    }

    public void setPolicyType(int policyType) {
        this.policyType = policyType;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getFips() {
        return fips;
    }

    public void setFips(String fips) {
        this.fips = fips;
    }

    public List<ExceptionBean> getExceptions() {
        return exceptions;
    }

    public void setExceptions(List<ExceptionBean> exceptions) {
        this.exceptions = exceptions;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUri() {
        return uri;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
