/*
 * Wraps a body stream in the matching java.util.zip stream for its Content-Encoding value: encode
 * wraps an output stream to compress, decode wraps an input stream to decompress. Both pass the
 * header through normalize first, so case and surrounding spaces do not matter.
 */
package com.ralreza.server.listener.http.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Applies and removes the HTTP content encodings of a body: gzip (also x-gzip) and deflate.
 * Any other encoding, or none, leaves the stream as it is.
 */
public final class ContentEncoder
{
    private static final String GZIP = "gzip";
    private static final String X_GZIP = "x-gzip";
    private static final String DEFLATE = "deflate";

    private ContentEncoder()
    {
    }

    /**
     * @param output where the encoded body goes
     * @param contentEncoding the content encoding, or null
     * @return the stream the body is written to; a compressing stream is finished, not closed,
     * by the funnel that writes to it
     * @throws IOException if the stream cannot be started
     */
    public static OutputStream encode(OutputStream output, String contentEncoding) throws IOException
    {
        String encoding = normalize(contentEncoding);
        if (GZIP.equals(encoding) || X_GZIP.equals(encoding))
        {
            // GZIPOutputStream writes the gzip header as soon as it is built, which is why this
            // can throw before any body byte is written.
            return new GZIPOutputStream(output);
        }
        if (DEFLATE.equals(encoding))
        {
            // With its default Deflater this writes the zlib-wrapped format, the same format
            // InflaterInputStream reads in decode.
            return new DeflaterOutputStream(output);
        }
        return output;
    }

    /**
     * @param input the encoded body
     * @param contentEncoding the content encoding, or null
     * @return the stream of the decoded body
     * @throws IOException if the encoded stream is malformed
     */
    public static InputStream decode(InputStream input, String contentEncoding) throws IOException
    {
        String encoding = normalize(contentEncoding);
        if (GZIP.equals(encoding) || X_GZIP.equals(encoding))
        {
            // GZIPInputStream reads and checks the gzip header in its constructor, so a body
            // without one fails here rather than on the first read.
            return new GZIPInputStream(input);
        }
        if (DEFLATE.equals(encoding))
        {
            return new InflaterInputStream(input);
        }
        return input;
    }

    private static String normalize(String contentEncoding)
    {
        // Locale.ROOT keeps the lower-casing independent of the default locale; for example " GZIP
        // " becomes "gzip". null is turned into a value that matches none of the three names, so
        // the stream is returned unwrapped.
        return (contentEncoding == null) ? "" : contentEncoding.trim().toLowerCase(Locale.ROOT);
    }
}
