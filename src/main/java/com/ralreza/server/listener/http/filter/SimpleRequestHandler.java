package com.ralreza.server.listener.http.filter;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DocumentWrapper;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import org.mortbay.http.HttpRequest;
import org.mortbay.util.UrlEncoded;

/**
 * <h3>Abstract</h3>
 * <p>
 * This class represents the default Handler type implementation.
 * </p>
 * @see com.ralreza.server.listener.http.filter.RequestHandlerType#SIMPLE
 * 
 */
public class SimpleRequestHandler extends BaseRequestFilter implements BodyHandler {
    //
    // FIELDS
    //

    /** The maximum content length that the form parameters will be captured. */
    private static final int MAX_FORM_CONTENT_SIZE = HttpRequest.__maxFormContentSize;

    /** The encoding of the outgoing message. */
    private String contentEncoding;

    /** True if streaming, false otherwise. */
    private boolean streaming;

    //
    // MUTATORS
    //

    /**
     * This is an indicator for streaming application.
     * 
     * @param streaming True if streaming is enabled, otherwise false.
     */
    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    /**
     * Returns true if this is a streaming application.
     * 
     * @return {@code boolean} True if this filter is handling a streaming request.
     */
    public boolean isStreaming() {
        return streaming;
    }

    //
    // ACCESSORS
    //

    /**
     * Returns the {@code Simple} request handler type.
     * 
     * @return {@code RequestHandlerType} The {@code Simple} type object.
     */
    @Override
    public RequestHandlerType getType() {
        return RequestHandlerType.SIMPLE;
    }

    /**
     * Does nothing for the Simple handler.
     * 
     * @param paramName The parameter name, ignored.
     */
    @Override
    public void setParameterName(String paramName) {
        // Do nothing, since this is not required for Simple handlers.
    }

    /**
     * This method is invoked to convert the request into bytes format.
     * 
     * @param request The request to read
     * @param state The process state
     * @param funnel The funnel for which all the data is stored.
     * @throws RequestManagerException if an error occurs reading the request.
     */
    @Override
    protected void processRequest(HttpServletRequest request, ProcessState state, DataFunnel funnel) 
    throws RequestManagerException {
        // The content length is read from the state's timestamp field.
        long contentLength = state.getTimestamp();
        try {
            String encoding = request.getHeader("Transfer-Encoding");
            // No length and no Transfer-Encoding means no body. The ready flag records whether the
            // method is one that carries no body; the remote then sends none.
            if (contentLength <= 0 && encoding == null) {
                funnel.setBytes(new byte[0]);

                state.setReady(HttpUtil.isNoBodyMethod(request.getMethod()));
                return;
            }

            String contentType = request.getContentType();
            // Streaming requests never go through form parameter parsing.
            boolean urlEncoded = !streaming && FilterExpressions.match(contentType);
            String charEncoding = request.getCharacterEncoding();

            // Cleanly access the parameter map.
            // These operations are not necessary if the content length exceeds the maximum allowed form size.
            if (urlEncoded && contentLength < MAX_FORM_CONTENT_SIZE) {
                // Need to set the character encoding before attempting to use the parameter map
                if (StringUtils.isEmpty(charEncoding)) {
                    // The encoding must be set before the first parameter access, because the
                    // container decodes parameters with it only once.
                    charEncoding = resolveCharacterEncoding(state);
                    request.setCharacterEncoding(charEncoding);
                }

                // Called only for its side effect: the container parses the form, which can
                // consume the body before readBody runs. Forms at or above MAX_FORM_CONTENT_SIZE
                // skip this and are read as raw bytes.
                request.getParameterMap();
            }

            // Kept in the field so decodeContent can use it later if the state supplies none.
            contentEncoding = request.getHeader("Content-Encoding");
            readBody(request.getInputStream(), contentLength, contentEncoding, contentType, funnel);

            // If this was a form submission, the funnel will contain no
            // data. In order to handle clients that serialize the body of a POST
            // without using application/x-www-form-urlencoded encoding, re-serialize
            // the encoded FORM parameters
            if (urlEncoded && funnel.getSize() == 0) {
                // Append the request parameters to the message body
                StringBuilder encodedForm = new StringBuilder();
                Enumeration<?> paramNames = request.getParameterNames();
                String queryString = request.getQueryString();

                // The Jetty API is used to decode the query string
                // with a given character encoding.
                UrlEncoded queryParameters = new UrlEncoded();

                if (queryString != null) {
                    // Query values are decoded as UTF-8, whatever the body encoding is.
                    queryParameters.decode(queryString, "UTF-8");
                }

                while (paramNames.hasMoreElements()) {
                    String paramName = (String) paramNames.nextElement();
                    String[] paramValues = request.getParameterValues(paramName);

                    List<String> queryValues = queryParameters.getValues(paramName);
                    for (String paramValue : paramValues) {
                        // Each value taken from the query string is removed once, so only body
                        // values are written. For example query "a=1" and body "a=1&a=2&b=3" give
                        // a=[1,1,2], and the output is "a=1&a=2&b=3".
                        if (queryValues == null || !queryValues.remove(paramValue)) {
                            encodedForm.append(UrlEncoder.encode(paramName, charEncoding))
                                       .append("=")
                                       .append(UrlEncoder.encode(paramValue, charEncoding))
                                       .append("&");
                        }
                    }
                }

                if (encodedForm.length() > 0) {
                    // Drops the trailing "&" left by the loop. An empty builder stays empty.
                    encodedForm.deleteCharAt(encodedForm.length() - 1);
                }

                funnel.setBytes(StringUtils.getUtf8Bytes(encodedForm.toString()));
            }
        }
        catch (DataFunnelExportException e) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("SIM_REQ_IO_ERR",
                                                                                      e.getMessage()), e);
        }
        catch (IOException e) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("SIM_REQ_IO_ERR",
                                                                                      e.getMessage()), e);
        }
    }

    /**
     * Resolves the character encoding: the project node's default character encoding, or ISO-8859-1 if there is
     * no project node.
     * 
     * @param state The current {@code ProcessState}.
     * @return {@code String} the appropriate character for the current request.
     */
    static String resolveCharacterEncoding(ProcessState state) {
        String charEncoding;
        FSProjectNode projNode = state.getProjectNode();
        if (projNode == null) {
            charEncoding = "ISO-8859-1";
        }
        else {
            charEncoding = projNode.getDefaultCharacterEncoding();
        }
        return charEncoding;
    }

    /**
     * This method is invoked to convert the connection into bytes format.
     * 
     * @param conn The connection to parse
     * @param state The process state
     * @param funnel The funnel for which all the data is stored.
     * @throws RequestManagerException If an exception while converting the connection to bytes.
     */
    @Override
    protected void processConnection(HttpURLConnection conn, ProcessState state, DataFunnel funnel) 
    throws RequestManagerException {
        
        long contentLength = state.getTimestamp();
        
        try {
            InputStream stream;
            // HttpURLConnection gives the body of an error response only through getErrorStream.
            if (HttpUtil.isErrorStatus(conn.getResponseCode())) {
                stream =  conn.getErrorStream();

                // Missing error body implies no body
                if (stream == null) {
                    // The length is reset to zero so later steps agree with the empty body.
                    state.setTimestamp(0);
                    funnel.setBytes(new byte[0]);
                    return;
                }
            }
            else if ("HEAD".equals(state.getHttpMethod()) || HttpUtil.isNotModified(state)) {
                // HEAD responses and not-modified responses carry no body, whatever their headers
                // say.
                state.setTimestamp(0);
                funnel.setBytes(new byte[0]);
                return;
            }
            else {
                stream = conn.getInputStream();
            }

            // Kept in the field so decodeContent can use it later if the state supplies none.
            contentEncoding = conn.getContentEncoding();
            readBody(stream, contentLength, contentEncoding, conn.getContentType(), funnel);
        }
        catch (DataFunnelExportException e) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("SIM_REQ_IO_ERR",
                                                                                      e.getMessage()), e);
        }
        catch (IOException e) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("SIM_REQ_IO_ERR",
                                                                                      e.getMessage()), e);
        }
    }

    /**
     * This method is invoked to convert MimeMessage into bytes.
     * 
     * @param message The MimeMessage to convert
     * @param state The process state
     * @param funnel The funnel for which all the data is stored.
     * @throws RequestManagerException If an exception while converting the {@code MimeMessage} to bytes.
     */
    @Override
    protected void processMessage(MimeMessage message, ProcessState state, DataFunnel funnel)
    throws RequestManagerException {

        Object content;
        try {
            content = message.getContent();
        }
        catch (IOException ex) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("SMTP_PRXR_CONTENT_EXC"), ex);
        }
        catch (MessagingException ex) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("SMTP_PRXR_CONTENT_EXC"), ex);
        }

        // Only text content is accepted. It is always stored as UTF-8 bytes, whatever charset the
        // message declared. Any other content type fails.
        if (content instanceof String) {
            String contentString = (String) content;
            byte[] messageBody = StringUtils.getUtf8Bytes(contentString);
            funnel.setBytes(messageBody);
        }
        else {
            throw new RequestManagerException("Unexpected: text/xml not a String");
        }
    }

    /**
     * This method is invoked to read the request from an input stream.
     * 
     * @param in The InputStream to process.
     * @param state The process state
     * @param funnel The funnel for which all the data is stored.
     * @throws RequestManagerException If an exception while converting the {@code InputStream} to bytes.
     */
    @Override
    protected void processStream(InputStream in, ProcessState state, DataFunnel funnel) 
    throws RequestManagerException {
        long contentLength = state.getTimestamp();
        String contentType = state.getContentType();
        // The content encoding is read from the state's session id field.
        contentEncoding = state.getSessionId();
        try {
            readBody(in, contentLength, contentEncoding, contentType, funnel);
        }
        catch (DataFunnelExportException e) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("SIM_REQ_IO_ERR",
                                                                                      e.getMessage()), e);
        }
        catch (IOException e) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("SIM_REQ_IO_ERR",
                                                                                      e.getMessage()), e);
        }

    }

    /**
     * Convenience method used to read the body of an HTTP request or HTTP response into the data funnel.
     * 
     * @param in {@code InputStream} body of an HTTP request or HTTP response
     * @param contentLength {@code long} length of the body
     * @param contentEncoding {@code String} content encoding
     * @param contentType {@code String} content type
     * @param funnel {@code DataFunnel} used to transport the body between
     * 
     * @throws IOException if an error occurs reading the body
     * @throws RequestManagerException if an error occurs processing the body
     * @throws DataFunnelExportException if an error occurs exporting the input stream (e.g. a
     *             document)
     */
    private void readBody(InputStream in, long contentLength, String contentEncoding, String contentType,
                          DataFunnel funnel) 
    throws IOException, RequestManagerException, DataFunnelExportException {
        BaseRequestFilter.readContent(in, contentLength, contentEncoding, contentType, funnel, streaming, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void decodeContent(ProcessState state, DataFunnel funnel) 
    throws RequestManagerException {
        try {
            String sessionEncoding = state.getSessionId();

            // Use the encoding defined in the state if there is one,
            // otherwise use the last content encoding encountered.
            if (sessionEncoding != null) {
                // This overwrites the stored field, so the value stays in effect for later calls
                // until reset.
                contentEncoding = sessionEncoding;
            }

            // Encode the output according to the content encoding.
            funnel.setOutput(ContentEncoder.encode(funnel.getOutput(), contentEncoding));
        } 
        catch (IOException e) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("SIM_REQ_IO_ERR",
                                                                                      e.getMessage()), e);
        }
    }

    /**
     * Clears the stored content encoding.
     */
    @Override
    public void reset() {
        contentEncoding = null;
    }

    /**
     * Store a binary document in the output stream.
     * 
     * @param funnel The {@code DataFunnel} that will be used to store the output
     * @param document The {@code DocumentWrapper} to store
     * @throws IOException In case of an error.
     */
    @Override
    public void storeBody(DataFunnel funnel, DocumentWrapper document)
    throws IOException {
        // Marks the wrapper before handing it to the funnel as source.
        document.setUseDocument(true);
        funnel.setSource(document);
        funnel.setStream(document.openBodyStream());
    }

    /**
     * Store an XML document in the output stream.
     * 
     * @param funnel The {@code DataFunnel} that will be used to store the output
     * @param bytes The raw bytes to store
     */
    @Override
    public void storeBytes(DataFunnel funnel, byte[] bytes) {
        funnel.setBytes(bytes);
    }

    /**
     * Wraps the provided stream in a limited input stream.
     * 
     * @param in {@code InputStream} to wrap
     * @return {@code LimitedInputStream} limiting input stream
     */
    @Override
    public LimitedInputStream createLimited(InputStream in) {
        // The same MAX_IN_MEMORY_LENGTH is passed as both limits.
        return new LimitedInputStream(in, MAX_IN_MEMORY_LENGTH,
                                      MAX_IN_MEMORY_LENGTH);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMemoryThreshold() {
        return MAX_IN_MEMORY_LENGTH;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LimitedInputStream getFallbackStream() {
        // This handler has no replay stream to return.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LimitedInputStream tryWrap(InputStream in) {
        // This handler does not unwrap streams and always returns null.
        return null;
    }
}
