/*
 * Adapts four input sources to one ParseListener: a servlet request, an outbound connection's
 * response, a MIME message and a bare stream. Each process method pulls out the content type,
 * Content-Location and an encoding, then hands the body stream to the listener's parse method. The
 * encoding chosen there is kept in a field, so decodeContent can later apply it to the funnel's
 * output before the listener's decodeBody runs. I/O failures are wrapped in
 * RequestManagerException with a localized message, while ConstraintException from the listener
 * passes through unchanged.
 */
package com.ralreza.server.listener.http.filter;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

public abstract class AbstractContentHandler extends BaseRequestFilter
{

    public static final String CONTENT_LOCATION_HEADER = "Content-Location";
    private final ParseListener config;
    /**
     * Written by every process method and read by decodeContent, so the value from the most recent
     * parse is the one reused when the output is encoded; reset sets it back to null.
     */
    private String contentEncoding;

    public AbstractContentHandler(ParseListener doc)
    {
        config = doc;
    }

    public ParseListener getConfig()
    {
        return config;
    }

    @Override
    protected void processRequest(final HttpServletRequest req, final ProcessState processState,
                                  final DataFunnel df) throws RequestManagerException, ConstraintException
    {
        try {
            String contentType = req.getContentType();
            String contentLocation = req.getHeader(CONTENT_LOCATION_HEADER);
            // Kept in the field rather than a local so decodeContent can encode the output with
            // the same Content-Encoding the request arrived with.
            this.contentEncoding = req.getHeader("Content-Encoding");
            ServletInputStream is = req.getInputStream();
            config.parse(is, contentEncoding, contentType, contentLocation, df, processState);
        } catch (IOException e) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("MULTIPART_REQ_IO_ERR", e.getMessage()), e);
        }
    }

    @Override
    protected void processConnection(HttpURLConnection httpURLConnection, ProcessState ps, DataFunnel df)
            throws RequestManagerException, ConstraintException
    {
        try {
            String contentType = httpURLConnection.getContentType();
            String contentLocation = httpURLConnection.getHeaderField(CONTENT_LOCATION_HEADER);
            contentEncoding = httpURLConnection.getContentEncoding();
            // When HttpUtil reports an error status the body is read from getErrorStream, because
            // HttpURLConnection's getInputStream throws IOException for such responses.
            InputStream is = HttpUtil.isErrorStatus(httpURLConnection.getResponseCode())
                    ? httpURLConnection.getErrorStream()
                    : httpURLConnection.getInputStream();
            config.parse(is, contentEncoding, contentType, contentLocation, df, ps);
        } catch (IOException e) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("MULTIPART_RSP_IO_ERR", e.getMessage()), e);
        }
    }

    @Override
    protected void processMessage(MimeMessage message, ProcessState processState,
                                  DataFunnel df) throws RequestManagerException, ConstraintException
    {
        String contentType = processState.getContentType();
        // The encoding is not read from the message headers; it comes from the process state's
        // session id, the same source processStream and decodeContent use.
        this.contentEncoding = processState.getSessionId();

        String contentLocation = null;
        try {
            // A failure reading the header is ignored and leaves contentLocation null; when the
            // header repeats, only its first value is used.
            String[] contentLocationArray = message.getHeader("Content-Location");

            if(contentLocationArray != null && contentLocationArray.length > 0)
            {
                contentLocation = contentLocationArray[0];
            }
        } catch (MessagingException e){}

        try {
            // getRawInputStream gives the body without undoing its Content-Transfer-Encoding.
            config.parse(message.getRawInputStream(), contentEncoding, contentType, contentLocation, df, processState);
        } catch (MessagingException | IOException e) {
            final String msg = ResourceBundleWrapper.LOGGING.getString("SMTP_PRXR_CONTENT_EXC");

            throw new RequestManagerException(msg, e);
        }
    }

    @Override
    protected void processStream(InputStream is, ProcessState ps, DataFunnel df)
            throws RequestManagerException, ConstraintException
    {
        try {
            String contentType = ps.getContentType();
            contentEncoding = ps.getSessionId();
            // A bare stream has no headers, so the listener always gets a null content location
            // here.
            config.parse(is, contentEncoding, contentType, null, df, ps);
        } catch (IOException e) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("MULTIPART_REQ_IO_ERR", e.getMessage()), e);
        }
    }

    @Override
    public void decodeContent(ProcessState ps, DataFunnel df) throws RequestManagerException
    {
        try {
            // A non-null session id overrides the encoding remembered from the last process call;
            // otherwise that value is kept, e.g. a request parsed with Content-Encoding gzip and
            // no session id passes gzip to ContentEncoder.encode.
            if (ps.getSessionId() != null) {
                contentEncoding = ps.getSessionId();
            }

            df.setOutput(ContentEncoder.encode(df.getOutput(), contentEncoding));
        } catch (IOException e) {
            throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("SIM_REQ_IO_ERR", e.getMessage()), e);
        }

        // Runs only after the encoded output is stored in the funnel, so decodeBody sees those
        // bytes.
        config.decodeBody(ps, df);
    }

    @Override
    public void setParameterName(String name)
    {
        config.configure(name);
    }

    @Override
    public void reset()
    {
        config.reset();
        contentEncoding = null;
    }

}
