/*
 * Takes a URL-encoded form request, uses the single value of one configured field as the payload,
 * and keeps every other field so the form can be rebuilt later. processRequest splits the other
 * fields into those enumerated before the chosen field (params) and those after it
 * (controlParams), and puts the field's UTF-8 bytes in the funnel. decodeContent then joins
 * params, the field name with the re-encoded payload, and controlParams into one form body, and
 * caches the result. The builders are cleared only by reset, so reset must run between requests.
 * Responses, MIME messages and bare streams are rejected with RequestManagerException.
 */
package com.ralreza.server.listener.http.filter;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

/**
 * Processes form request and extracts any field value given the name.  If multiple fields with
 * the same name are present, this implementation fails.
 */
public class FormRequestHandler extends BaseRequestFilter
{
    /**
     * Encoded name=value pairs enumerated before the chosen field, each ending in '&' so
     * decodeContent can append the field name directly.
     */
    private final StringBuilder params = new StringBuilder(500);
    /**
     * Encoded pairs enumerated after the chosen field; processRequest strips their final '&'.
     */
    private final StringBuilder controlParams = new StringBuilder(500);
    private String fieldName;
    /**
     * The rebuilt form body from decodeContent; null means it must be rebuilt on the next call.
     */
    private byte[] cachedBytes;

    public FormRequestHandler(final String param)
    {
        setParameterName(param);
    }

    @Override
    protected void processConnection(HttpURLConnection httpURLConnection, ProcessState ps, DataFunnel rawData) throws RequestManagerException
    {
        LOG.warning("FORMREQ_RESP_DECODE_NOT_IMPL");
        throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("FORMREQ_RESP_DECODE_NOT_IMPL"));
    }

    /**
     * Decide the character encoding to use
     */
    private static String resolveCharacterEncoding(ProcessState s)
    {
        String encoding = null;

        // getRequest may be null when the state did not come from a servlet request, and then the
        // SimpleRequestHandler rule alone decides.
        HttpServletRequest request = s.getRequest();
        if (request != null) {
            encoding = request.getCharacterEncoding();
        }

        if (StringUtils.isEmpty(encoding)) {
            encoding = SimpleRequestHandler.resolveCharacterEncoding(s);
        }

        return encoding;
    }


    @Override
    protected void processMessage(MimeMessage mimeMessage, ProcessState processState, DataFunnel rawData) throws RequestManagerException
    {
        LOG.warning("FORMREQ_MIME_DECODE_NOT_IMPL");
        throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("FORMREQ_MIME_DECODE_NOT_IMPL"));
    }

    @Override
    protected void processRequest(HttpServletRequest req, ProcessState ps, DataFunnel funnel) throws RequestManagerException
    {
        // Drop the encoded form cached for a previous message
        cachedBytes = null;

        String charsetName = req.getCharacterEncoding();
        if (StringUtils.isEmpty(charsetName)) {
            charsetName = SimpleRequestHandler.resolveCharacterEncoding(ps);

            try {
                // Set before any parameter is read, because the servlet container decodes
                // parameters with whatever encoding is set when they are first read.
                req.setCharacterEncoding(charsetName);
            } catch (UnsupportedEncodingException ex) {
                throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("SIM_REQ_IO_ERR", ex.getMessage()), ex);
            }
        }

        String[] paramValues = req.getParameterValues(fieldName);
        // Exactly one value is required: a missing field, or a repeated one such as f=1&f=2, fails
        // before anything is collected.
        if (paramValues == null || paramValues.length < 1) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("FORMREQ_NO_PARAMS_MATCH", fieldName));
        } else if (paramValues.length > 1) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("FORMREQ_MULTIPLE_PARAMS_MATCH", fieldName));
        }
        Enumeration<String> e = req.getParameterNames();
        StringBuilder sb = params;
        while (e.hasMoreElements()) {
            String name = e.nextElement();

            if (LOG.isFinerEnabled()) {
                LOG.finer("Control name: " + name);
            }

            // The chosen field goes into neither builder, and every name enumerated after it goes
            // to controlParams.
            if (name.equals(fieldName)) {
                sb = controlParams;
                continue;
            }

            for (String value : req.getParameterValues(name)) {
                sb.append(UrlEncoder.encode(name, charsetName));
                sb.append("=");
                sb.append(UrlEncoder.encode(value, charsetName));
                sb.append("&");
            }
        }

        // discard trailing '&'
        if (sb.length() > 0) {
            // Only the builder last in use loses its '&'; for a=1&f=X&b=2 with field f, params
            // keeps "a=1&" while controlParams becomes "b=2".
            sb.deleteCharAt(sb.length() - 1);
        }

        // The funnel gets the raw field value, not its URL-encoded form.
        funnel.setBytes(paramValues[0].getBytes(StandardCharsets.UTF_8));
        if (LOG.isFineEnabled()) {
            LOG.fine("FORMREQ_DECODE_SUCCEEDED");
        }
    }

    @Override
    public void decodeContent(ProcessState ps, DataFunnel funnel) throws RequestManagerException
    {
        // Once you have caching, use it
        if (cachedBytes != null) {
            funnel.setBytes(cachedBytes);
            return;
        }

        byte[] raw;
        try {
            raw = funnel.getBytes();
        } catch (DataFunnelExportException ex) {
            throw new RequestManagerException(ex);
        }
        if (LOG.isFineEnabled()) {
            LOG.fine("FORMREQ_ENCODING_DOC", raw.length);
        }

        String charsetName = resolveCharacterEncoding(ps);
        // The payload is read as UTF-8, matching how processRequest stored it, then URL-encoded in
        // the resolved charset so it fits among the pairs already encoded.
        String encodedValue = UrlEncoder.encode(new String(raw, StandardCharsets.UTF_8), charsetName);
        StringBuilder soapDoc = new StringBuilder(2000);
        // With the earlier example and payload Y this yields "a=1&f=Y&b=2"; the joining '&' is
        // added only when controlParams has content, so a field enumerated last gives "a=1&f=Y".
        soapDoc.append(params).append(fieldName).append("=").append(encodedValue);
        if (controlParams.length() > 0) {
            soapDoc.append("&").append(controlParams);
        }
        // Cached as UTF-8 bytes, so repeated calls reuse the same array until processRequest,
        // setParameterName or reset clears it.
        cachedBytes = StringUtils.getUtf8Bytes(soapDoc.toString());
        funnel.setBytes(cachedBytes);
    }

    @Override
    public void setParameterName(final String param)
    {
        // A blank name becomes null, and the cache is dropped because it was built for the
        // previous name.
        fieldName = StringUtils.trimToNull(param);
        cachedBytes = null;
    }

    @Override
    public RequestHandlerType getType()
    {
        return RequestHandlerType.FORM;
    }

    @Override
    public void reset()
    {
        fieldName = null;
        params.setLength(0);
        controlParams.setLength(0);
        cachedBytes = null;
    }

    @Override
    protected void processStream(InputStream is, ProcessState ps, DataFunnel rawData) throws RequestManagerException
    {
        LOG.warning("FORMREQ_DECODE_NOT_IMPL");
        throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("FORMREQ_DECODE_NOT_IMPL"));
    }
}
