/*
 * Turns one transaction log line into named string fields on a log-record bean. parseMessage picks
 * the delimiter with getDelimiter, splits the line with split, and copies the 21 positional values
 * into the fields, using setMethod from the parent for index 8. Lines split on the pipe have their
 * URL path-decoded and their headers unescaped. Lines split on the comma keep those values as they
 * are. join is the writing counterpart of the pipe format.
 */
package com.ralreza.server.logging;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.util.PathDecoder;
import com.ralreza.util.StringUtils;
import com.opencsv.CSVParserBuilder;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * The bean holds the parsed values of one record, and each getter/setter pair only stores or
 * returns one field.
 */
@ManagedOperation()
public class TransactionRecordBean extends LogRecordBean{

    public static final String DELIMITER = "|";
    public static final String BACKWARD_COMPATIBLE_DELIMITER = ",";
    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
    /**
     * Zero-based index where a pipe must appear for a line to count as pipe-delimited, so the
     * eighth character decides the format.
     */
    public static final int FIRST_DELIMITER_LOCATION = 7;
    public static final char BACKSLASH_ESCAPE_CHARACTER = '\\';
    public static final char[] ESCAPE_PIPE = new char[]{DELIMITER.charAt(0)};
    // Splits on the delimiter unless it is preceded by a backslash
    public static final String REGEX_ESCAPE = "(?<!\\" + BACKSLASH_ESCAPE_CHARACTER + ")" + Pattern.quote(DELIMITER);

    /**
     * Every value is kept as the raw string from the log, including sizes and latencies, and
     * nothing is converted to a number.
     */
    private String _sessionId;
    private String _timestamp;
    private String _sourceIp;
    private String _clientIp;
    private String _destinationIp;
    private String _fullUrl;
    private String _requestHeaders;
    private String _responseHeaders;
    private String _apiName;
    private String _virtualDirectory;
    private String _requestSize;
    private String _responseSize;
    private String _user;
    private String _clientRequestLatency;
    private String _sentryRequestLatency;
    private String _serverRequestLatency;
    private String _serverResponseLatency;
    private String _sentryResponseLatency;
    private String _clientResponseLatency;
    private String _authenticationTime;

    public void setSessionId(String sessionId){
        _sessionId = sessionId;
    }

    public String getSessionId(){
        return _sessionId;
    }

    public void setTimestamp(String timestamp){
        _timestamp = timestamp;
    }

    public String getTimestamp(){
        return _timestamp;
    }

    public void setSourceIp(String sourceIp){
        _sourceIp = sourceIp;
    }

    public String getSourceIp(){
        return _sourceIp;
    }

    public void setClientIp(String clientIp){
        _clientIp = clientIp;
    }

    public String getClientIp(){
        return _clientIp;
    }

    public void setDestinationIp(String destinationIp){
        _destinationIp = destinationIp;
    }

    public String getDestinationIp(){
        return _destinationIp;
    }

    public void setFullUrl(String fullUrl){
        _fullUrl = fullUrl;
    }

    public String getFullUrl(){
        return _fullUrl;
    }

    public void setRequestHeaders(String requestHeaders){
        _requestHeaders = requestHeaders;
    }

    public String getRequestHeaders(){
        return _requestHeaders;
    }

    public void setResponseHeaders(String responseHeaders){
        _responseHeaders = responseHeaders;
    }

    public String getResponseHeaders(){
        return _responseHeaders;
    }

    public void setApiName(String apiName){
        _apiName = apiName;
    }

    public String getApiName(){
        return _apiName;
    }

    public void setVirtualDirectory(String virtualDirectory){
        _virtualDirectory = virtualDirectory;
    }

    public String getVirtualDirectory(){
        return _virtualDirectory;
    }

    public void setRequestSize(String requestSize){
        _requestSize = requestSize;
    }

    public String getRequestSize(){
        return _requestSize;
    }

    public void setResponseSize(String responseSize){
        _responseSize = responseSize;
    }

    public String getResponseSize(){
        return _responseSize;
    }

    public void setUser(String user){
        _user = user;
    }

    public String getUser(){
        return _user;
    }

    public void setClientRequestLatency(String clientRequestLatency){
        _clientRequestLatency = clientRequestLatency;
    }

    public String getClientRequestLatency(){
        return _clientRequestLatency;
    }

    public void setSentryRequestLatency(String sentryRequestLatency){
        _sentryRequestLatency = sentryRequestLatency;
    }

    public String getSentryRequestLatency(){
        return _sentryRequestLatency;
    }

    public void setServerRequestLatency(String serverRequestLatency){
        _serverRequestLatency = serverRequestLatency;
    }

    public String getServerRequestLatency(){
        return _serverRequestLatency;
    }

    public void setServerResponseLatency(String serverResponseLatency){
        _serverResponseLatency = serverResponseLatency;
    }

    public String getServerResponseLatency(){
        return _serverResponseLatency;
    }

    public void setSentryResponseLatency(String sentryResponseLatency){
        _sentryResponseLatency = sentryResponseLatency;
    }

    public String getSentryResponseLatency(){
        return _sentryResponseLatency;
    }

    public void setClientResponseLatency(String clientResponseLatency){
        _clientResponseLatency = clientResponseLatency;
    }

    public String getClientResponseLatency(){
        return _clientResponseLatency;
    }

    public void setAuthenticationTime(String authenticationTime){
        _authenticationTime = authenticationTime;
    }

    public String getAuthenticationTime(){
        return _authenticationTime;
    }

    @Override
    public void parseMessage(){
        try{
            String message = getMessage();
            // The format is detected per message, so comma and pipe lines can be mixed in one
            // stream.
            String delimiter = getDelimiter(message);
            // With pipe splitting, String.split drops trailing empty strings. A line whose last
            // fields are empty then gives fewer than 21 entries, and a later index throws into the
            // catch below.
            String[] logs = split(message, delimiter);
            boolean backwardCompatibility = BACKWARD_COMPATIBLE_DELIMITER.equals(delimiter);

            setSessionId(logs[0]);
            setTimestamp(logs[1]);
            setSourceIp(logs[2]);
            setClientIp(logs[3]);
            setDestinationIp(logs[4]);
            // The pipe format path-decodes the URL, while comma lines are taken verbatim.
            setFullUrl(backwardCompatibility ? logs[5] : PathDecoder.decode(logs[5]));
            setRequestHeaders(getHeaders(backwardCompatibility, logs[6]));
            setResponseHeaders(getHeaders(backwardCompatibility, logs[7]));
            // Index 8 goes to the inherited method field, not to one declared here.
            setMethod(logs[8]);
            setApiName(logs[9]);
            setVirtualDirectory(logs[10]);
            setRequestSize(logs[11]);
            setResponseSize(logs[12]);
            setUser(logs[13]);
            setClientRequestLatency(logs[14]);
            setSentryRequestLatency(logs[15]);
            setServerRequestLatency(logs[16]);
            setServerResponseLatency(logs[17]);
            setSentryResponseLatency(logs[18]);
            setClientResponseLatency(logs[19]);
            setAuthenticationTime(logs[20]);
        } catch (Exception e) {
            // Any failure, such as a short array or a decode error, is logged and not rethrown.
            // Fields set before the failing index keep their new values.
            LOGGER.error("AI_LOG_PARSE",e);
        }
    }
    
    private String getHeaders(boolean backwardCompatibility, String headers) {
    	// For pipe lines, StringUtils.unescape is applied with the backslash escape character, so
    	// a header value that held an escaped pipe gets it back. Comma lines rely on CSV quoting
    	// instead.
    	return backwardCompatibility ?  headers : StringUtils.unescape(headers, BACKSLASH_ESCAPE_CHARACTER, StringUtils.EMPTY_CHAR_ARRAY, true);
	}

    public static String getDelimiter(String message){
        // A null or empty message, or one of 7 characters or fewer, falls back to the comma. For
        // example, "abcdefg|..." has '|' at index 7 and is read as pipe-delimited.
        return !StringUtils.isEmpty(message) && message.length() > FIRST_DELIMITER_LOCATION && DELIMITER.charAt(0) == message.charAt(FIRST_DELIMITER_LOCATION) ? DELIMITER : BACKWARD_COMPATIBLE_DELIMITER;
    }

    public static String join(String[] results){
        // Values are joined as given, so a pipe inside a value must already be backslash-escaped
        // for split to keep that value whole.
        return StringUtils.join(results, DELIMITER);
    }

    public static String[] split(String message, String delimiter) throws IOException {
        // Only a comma delimiter uses the opencsv parser, which handles quoted fields. Any other
        // delimiter is split with REGEX_ESCAPE, which matches the pipe, not the delimiter
        // argument.
        return BACKWARD_COMPATIBLE_DELIMITER.equals(delimiter) ? new CSVParserBuilder().withSeparator(delimiter.charAt(0)).build().parseLine(message) : message.split(REGEX_ESCAPE);
    }
}
