package com.ralreza.server.listener.mime;

import com.ralreza.server.listener.http.PooledStreamCopier;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.HeaderTokenizer;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;
import javax.mail.internet.SharedInputStream;

import org.apache.axis.attachments.DimeBodyPart;
import org.apache.axis.attachments.DimeTypeNameFormat;
import org.apache.axis.attachments.MultiPartDimeInputStream;

/**
 * Patch for DimeBodyPart to enable retrieving information about the part at the time of parsing.
 */
public class DimePart extends DimeBodyPart implements MimeBodyPartEditor {

  /** Carriage return / line feed for mime headers. */
  private static final byte[] CRLF = StringUtils.getUtf8Bytes("\r\n");
  private static final String CONTENT_ID_HEADER = "Content-ID";
  private static final String CONTENT_LOCATION_HEADER = "Content-Location";
  private static final String CONTENT_TYPE_HEADER = "Content-Type";
  private static final String DEFAULT_CONTENT_TYPE = "text/plain; charset=us-ascii";
  /**
   * Only the keys matter here. encodeHeader lowercases values whose current name is a key.
   * Attribute names are lowercased before the lookup, but a base value is looked up by the header
   * name exactly as given. Content-Type values are therefore lowercased, while Content-ID and
   * Content-Location values keep their case.
   */
  private static final Map<String, String> headerDefaults = new HashMap<>();
  static {
    headerDefaults.put("Content-Disposition", "");
    headerDefaults.put("Content-Type", "");
    headerDefaults.put("charset", "");
    headerDefaults.put("access-type", "");
    headerDefaults.put("permission", "");
    headerDefaults.put("mode", "");
  }

  private long endOffset;
  private long startOffset;
  private long length;
  /** The content as a stream, or null. */
  private InputStream dataStream;
  /** The content as bytes, or null. */
  private byte[] dataBytes;
  /** False while the stream still holds the DIME record framing. */
  private boolean decoded;
  /** The type of the part. */
  private String type;
  /** The id of the part. */
  private String id;

  // Reader for data loads
  private static PooledStreamCopier byteReader = new PooledStreamCopier();

  /**
   * Creates a dime body part with data to initialise.
   *
   * @param dataBytes the data for the part in bytes
   * @param dimeTypeNameFormat the name format for the attachment
   * @param referenceId the reference id of the part
   * @param uri the local uri of the part
   */
  public DimePart(byte[] dataBytes, DimeTypeNameFormat dimeTypeNameFormat, String referenceId, String uri) {
    // Parts built from bytes keep offsets and length at 0.
    this(dimeTypeNameFormat, referenceId, uri, true);
    this.dataBytes = dataBytes;
  }

  /**
   * Creates a dime body part with data to initialise.
   *
   * @param dataStream the stream with the data for the part
   * @param dimeTypeNameFormat the name format for the attachment
   * @param referenceId the reference id of the part
   * @param uri the local uri of the part
   */
  public DimePart(LazyInputStream<?> dataStream, DimeTypeNameFormat dimeTypeNameFormat, String referenceId, String uri) {
    this(dimeTypeNameFormat, referenceId, uri, false);
    this.dataStream = dataStream;
    startOffset = dataStream.getStartOffset();
    endOffset = dataStream.getEndOffset();
    // The length is the span between the stream offsets; for example, offsets 100 and 350 give
    // 250.
    length = endOffset - startOffset;
  }

  private DimePart(DimeTypeNameFormat dimeTypeNameFormat, String referenceId, String uri, boolean decoded) {
    super();
    this.dtnf = dimeTypeNameFormat;
    this.id = referenceId;
    this.type = uri;
    this.decoded = decoded;
  }

  @Override
  public byte[] loadBytes() throws IOException {
    byte[] result;
    // The bytes are cached after the first load. A shared stream is kept so that it can be
    // reopened from its start. Any other stream can be read only once, so it is dropped.
    if (dataBytes == null && dataStream != null) {
      InputStream localDataStream = dataStream;
      try {

        // A shared stream is read through a new stream from its start
        if (localDataStream instanceof SharedInputStream) {
          localDataStream = ((SharedInputStream) dataStream).newStream(0, -1);

          // Data not yet decoded is still DIME delimited
          if (!decoded) {
            localDataStream = new MultiPartDimeInputStream(localDataStream);
          }
        }

        // Read the bytes
        result = byteReader.readAllBytes(localDataStream);
        dataBytes = result;
      } finally {
        localDataStream.close();
        if (!(dataStream instanceof SharedInputStream)) {
          dataStream = null;
        }
      }
    } else {
      result = dataBytes;
    }
    return result;
  }

  public void setContent(byte[] text) {
    loadFromBytes(text, getEncoding());
  }

  @Override
  public void loadFromBytes(byte[] newContent, @SuppressWarnings("unused") String newEncoding) {
    // The old stream is released first. Otherwise openStream and loadBytes would keep serving it
    // instead of the new bytes. The encoding argument is not used.
    releaseStream();
    dataBytes = newContent;
    // Marks the content as decoded so that it is not unwrapped as DIME delimited again.
    decoded = true;
  }

  public String getMimeType() {
    return type;
  }

  public void setMimeType(String mimeType) {
    type = mimeType;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public InputStream openStream() throws IOException {
    InputStream result;
    if (dataStream != null) {
      // A shared stream yields a fresh stream from its start on every call. Any other stream is
      // read fully into bytes first. With no content at all, this throws IOException.
      if (dataStream instanceof SharedInputStream) {
        result = ((SharedInputStream) dataStream).newStream(0, -1);
        if (!decoded) {
          result = new MultiPartDimeInputStream(result);
        }
        return result;
      }
      loadBytes();
    }
    if (dataBytes != null) {
      result = new ByteArrayInputStream(dataBytes);
    } else {
      throw new IOException("No content");
    }
    return result;
  }

  @Override
  public void loadFromFunnel(DataFunnel funnel, String encoding)
      throws MessagingException, IOException, DataFunnelExportException {
    loadFromStream(funnel.getStream(), encoding);
  }

  @Override
  public void loadFromStream(InputStream inputstream, @SuppressWarnings("unused") String encoding) {
    releaseStream();
    // A stream that is not shared is read into memory on the first openStream or loadBytes call.
    dataStream = inputstream;
    decoded = true;
  }

  @Override
  public void releaseStream() {
    // Close failures are ignored. Cached bytes are dropped too, so the part is left with no
    // content.
    if (dataStream != null) {
      try {
        dataStream.close();
      } catch (IOException e) { // NOPMD

      }
      dataStream = null;
    }
    dataBytes = null;
  }

  @Override
  public String getLocation() {
    // DIME parts have no location, so createPart receives none for them.
    return null;
  }

  @Override
  public String getEncoding() {
    return null;
  }

  @Override
  public void setContentType(String mimeType) {
    setMimeType(mimeType);
  }

  @Override
  public String getContentType() {
    return getMimeType();
  }

  @Override
  public void setTransferEncoding(@SuppressWarnings("unused") String encoding) {
    // DIME parts have no transfer encoding
  }

  @Override
  public InputStream getRawInputStream() throws IOException {
    // Without a transfer encoding the raw content is the content
    return openStream();
  }

  @Override
  public byte[] decodeContent(byte[] bytes, @SuppressWarnings("unused") String partId,
      @SuppressWarnings("unused") String path) {
    // Without a transfer encoding the bytes are already decoded
    return bytes;
  }

  @Override
  public long getCachedSize() {
    return (dataBytes != null) ? dataBytes.length : length;
  }

  @Override
  public void setLocation(@SuppressWarnings("unused") String location) {
    // no location for DIME parts
  }

  /**
   * Writes the supplied id and location rather than the part's own. The content type defaults to
   * plain US-ASCII text. A blank line separates the headers from the content.
   */
  @Override
  public byte[] buildPartBytes(byte[] content, String editId, String editLocation)
      throws IOException, MessagingException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    String lContentType = getContentType();
    String lContentId = editId;
    String lContentLocation = editLocation;
    if (lContentId != null) {
      baos.write(StringUtils.getUtf8Bytes(encodeHeader("<" + lContentId + ">", CONTENT_ID_HEADER)));
      baos.write(CRLF);
    }
    if (lContentLocation != null) {
      baos.write(StringUtils.getUtf8Bytes(encodeHeader(lContentLocation, CONTENT_LOCATION_HEADER)));
      baos.write(CRLF);
    }
    if(lContentType == null) {
      lContentType = DEFAULT_CONTENT_TYPE;
    }
    baos.write(StringUtils.getUtf8Bytes(encodeHeader(lContentType, CONTENT_TYPE_HEADER)));
    baos.write(CRLF);
    baos.write(CRLF);

    // Write the contents
    if (content != null) {
      baos.write(content);
    }
    return baos.toByteArray();
  }

  /**
   * Encodes a header. Attribute names and the values of known attributes are lower cased, and
   * attributes are written after the base value as quoted strings in sorted order.
   *
   * @param header The header to encode
   * @param headerName The name of the header to use
   * @return The encoded header
   */
  private String encodeHeader(String header, String headerName) {
    try {
      String headerSeparator = ";=";
      StringBuilder result = new StringBuilder(header.length());
      result.append(headerName).append(":");

      HeaderTokenizer tokenizer = new HeaderTokenizer(header, headerSeparator, true);
      Map<String, String> arguments = new TreeMap<String, String>();
      String rootName = headerName;
      boolean isAttributeName = false;
      boolean isAttributeValue = true;
      boolean searchingBase = true;

      HeaderTokenizer.Token token = tokenizer.next();
      int type = token.getType();
      while (type != HeaderTokenizer.Token.EOF) {
        String tokenValue = token.getValue();
        switch (type) {
          case HeaderTokenizer.Token.ATOM :
          case HeaderTokenizer.Token.QUOTEDSTRING :

            if (isAttributeName) {
              rootName = tokenValue.toLowerCase();
            } else if (isAttributeValue) {
              if (headerDefaults.get(rootName) != null) {
                tokenValue = tokenValue.toLowerCase();
              }

              if (searchingBase) {
                if (type == HeaderTokenizer.Token.ATOM) {

                  // Atoms are written as they are
                  result.append(tokenValue);
                } else {

                  // Quoted string, accordingly check for needing
                  // escaped characters
                  String newValue = MimeUtility.quote(tokenValue, "\"\\");
                  if (newValue.startsWith("\"")) {
                    result.append(newValue);
                  } else {
                    result.append("\"").append(newValue).append("\"");
                  }
                }
              } else {

                // Place in map for later encoding
                arguments.put(rootName, tokenValue);
              }
            }

            break;
          default :
            // Special tokens carry their own character as their type, so these compare against the
            // ';' and '=' separators. The base value ends at the first separator.
            isAttributeName = (type == 0x3B);
            isAttributeValue = (type == 0x3D);
            searchingBase = false;
            break;
        }

        // Read the next token
        token = tokenizer.next();
        type = token.getType();
      }

      // Write arguments as fully quoted strings
      for (Map.Entry<String, String> attribute : arguments.entrySet()) {
        result.append(";");
        result.append(attribute.getKey().toString());
        result.append("=");
        String newValue = MimeUtility.quote(attribute.getValue().toString(), "\"\\");
        if (newValue.startsWith("\"")) {
          result.append(newValue);
        } else {
          result.append("\"").append(newValue).append("\"");
        }
      }

    return result.toString();
    } catch (ParseException e) {

      // Leave header as is
      return headerName + ":" + header;
    } // try
  } // encodeHeader

  @Override
  public void setHeader(@SuppressWarnings("unused") String name, @SuppressWarnings("unused") String value)
      throws MessagingException {
    // No header handling required
  }

  @Override
  public void removeHeader(@SuppressWarnings("unused") String name) throws MessagingException {
    // No header handling required
  }

  @Override
  public String[] getHeader(@SuppressWarnings("unused") String name) throws MessagingException {
    // No header handling required
    return new String[0];
  }

  @Override
  public Enumeration<Header> getAllHeaders() throws MessagingException {
    Vector<Header> headers = new Vector<Header>(0);
    return headers.elements();
  }

  @Override
  public long getStartOffset() {
    return startOffset;
  }

  @Override
  public long getEndOffset() {
    return endOffset;
  }

  @Override
  public long getLength() {
    return length;
  }

}
