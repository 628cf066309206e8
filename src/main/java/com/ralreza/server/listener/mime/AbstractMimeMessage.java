package com.ralreza.server.listener.mime;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.http.filter.BaseRequestFilter;
import com.ralreza.server.listener.http.filter.BodyHandler;
import com.ralreza.server.listener.http.filter.LimitedInputStream;
import com.ralreza.server.listener.http.filter.ParseListener;
import com.ralreza.server.listener.http.filter.RequestManagerException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DocumentWrapper;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.ParseException;

/**
 * Collects the parts of a multipart request body. The root part is held apart in body and
 * selectedPart and is never added to parts or to the id and location lookups. Every other part
 * must have a unique id and a unique location.
 */
public abstract class AbstractMimeMessage implements AttachmentList, ParseListener, BodyHandler {
  protected final static TypedLogger log = LoggingManager.getInstance().getSystemLogger();

  /**
   * Pads each extra header line in the fine-level part log so it lines up under the logged fields.
   */
  private static final String indent = "                           ";

  /** Default buffer limit */
  public static final int maxBufferSize = IdpManager.DEFAULT_MAX_XML_SIZE;
  
  /** All non-root parts **/
  private final List<MimePart> parts = new ArrayList<MimePart>();
  /** Contains the externally used id of the part. */
  private final Map<String, MimePart> partsById = new HashMap<String, MimePart>();
  /** Contains the parts by their content location */
  private final Map<String, MimePart> partsByLocation = new HashMap<String, MimePart>();
  /** The buffer over the request body. */
  private LimitedInputStream buffer;
  /** The multipart wrapper of the request */
  private MultipartWrapper multipart;
  /** Reference to the root body part */
  private MimeBodyPartEditor body;
  /** Reference to the root part */
  private MimePart selectedPart;
  /** Temporary file which stores the request, if any */
  private DocumentWrapper tempFile;
  /** The name */
  private final String name;

  /**
   * Set by storeBytes or storeBody while the body is read. processBody reads the parts from it and
   * closes it once processing ends.
   */
  private InputStream input;
  /** the max limit of Body part**/
  private  int maxPartSize;

  protected AbstractMimeMessage(String name) {
    this.name = name;
  }

  /**
   * Creates the multipart wrapper for the data source.
   *
   * @param source the data source
   * @return the multipart wrapper
   * @throws MessagingException on parse failure
   */
  protected abstract MultipartWrapper createMultipart(DataSource source) throws MessagingException;

  /**
   * Creates the part handler for a body part.
   *
   * @param part the body part
   * @param id the id of the body part
   * @param location the location of the body part
   * @param startId the start id, or null if none
   * @return the part handler
   */
  protected abstract MimePart createPart(MimeBodyPartEditor part, String id, String location, String startId);

  @Override
  public String getBaseUri() {
    return name;
  }


  @Override
  public List<MimePart> getParts() {
    return parts;
  }

  @Override
  public File getTempFile() {
    File result = null;
    if (tempFile != null) {
      result = tempFile.getDocumentFile();
    }
    return result;
  }

  @Override
  public MimePart getPart(String id) {
    return partsById.get(id);
  }

  @Override
  public MimePart getPartByLocation(String id) {
    return partsByLocation.get(id);
  }

  /**
   * A temp file's length takes priority over the root part length. Returns 0 when neither exists.
   */
  @Override
  public long getSize() {
    long result = 0L;
    if (tempFile != null) {
      result = tempFile.getActiveFile().length();
    } else if (body != null) {
      result = body.getLength();
    }
    return result;
  }

  /**
   * Counts the bytes consumed through the outer buffer. Returns 0 before createLimited or
   * tryWrap has run.
   */
  @Override
  public long getBufferSize() {
    long result;
    if (buffer == null) {
      result = 0L;
    } else {
      result = buffer.getConsumed();
    }
    return result;
  }

  @Override
  public void parse(InputStream input, String name, String contentType, String charset, DataFunnel funnel, ProcessState state)
      throws IOException, RequestManagerException, ConstraintException {
    try {
      BaseRequestFilter.readContent(input, state.getTimestamp(), name, contentType, funnel, true, this);
      processBody(contentType, charset, funnel, state);
    } catch (DataFunnelExportException e) {
      throw new IOException(e);
    }

  }


  public void parseWithLimit(InputStream input, String contentType, String encoding, DataFunnel funnel, ProcessState state, int maxLength)
      throws IOException, RequestManagerException, ConstraintException {
    try {
      // Set before reading so that getMemoryThreshold returns this limit while the body is read. A value of
      // 0 keeps the default limit.
      this.maxPartSize = maxLength;
      BaseRequestFilter.readFully(input, funnel, this);
      processBody(contentType, encoding, funnel, state);
    } catch (DataFunnelExportException e) {
      throw new IOException(e);
    }
  }


  /**
   * Processes the loaded body data (binary, text, SOAP, etc.)
   *
   * @param contentType the content type of the stream
   * @param charset the charset, or null if none
   * @param funnel the data funnel for the message
   * @param state the processing state for the object
   * @throws RequestManagerException thrown on MIME or send failure
   * @throws IOException thrown on failure to read the stream
   * @throws ConstraintException thrown on failure to update the quota
   */
  private void processBody(String contentType, String charset, DataFunnel funnel, ProcessState state)
      throws RequestManagerException, IOException, ConstraintException {

    try {

      // Update the request quota
      if (state.getTimestamp() == -1L) {
        RequestProcessor.updateQuota(getBufferSize(), state);
      }

      // Process the parts with the wrapper
      processMultipart(
          new ContentHeaders(contentType, charset, input),
          contentType, state, funnel);

      // Check for SOAP when required
      if (isSoapRequired() && body == null) {
        rejectNoSoap();
      } else {
        exportBody(input, funnel, state);
      }
    } catch (RequestManagerException e) {
      throw e;
    } catch (ConstraintException e) {
      throw e;
    } catch (ParseException e) {
      throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("ABS_ATT_CANNOT_PARSE_MIME"), e);
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      // The input stream is closed whether processing succeeds or fails.
      if (input != null) {
        input.close();
      }
    }
  }

  /**
   * Tells whether the message must hold a root part. By default it must when a field is named to
   * hold the document.
   *
   * @return true if a message without a root part is refused
   */
  protected boolean isSoapRequired() {
    return hasFieldName();
  }

  /**
   * Tells whether a field of the message is named to hold the document.
   *
   * @return false: the root part is found by its place or its id
   */
  public boolean hasFieldName() {
    return false;
  }

  /**
   * Measures the message by writing it out.
   */
  @Override
  public long getTotalSize() {
    final long[] count = new long[1];
    try {
      writeTo(new OutputStream() {
        @Override
        public void write(int b) {
          count[0]++;
        }

        @Override
        public void write(byte[] b, int off, int len) {
          count[0] += len;
        }
      });
    } catch (IOException e) {
      return -1L;
    }
    return count[0];
  }

  /**
   * Throws a quality of service exception for no SOAP request.
   *
   * @throws RequestManagerException always
   */
  protected void rejectNoSoap() throws RequestManagerException {
    throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("ABS_ATT_NO_SOAP"));
  }

  /**
   * Builds the part lookups from the multipart wrapper. Only the root part can be missing; a
   * second root, a duplicate id or a duplicate location throws. The funnel gets this message only
   * after all checks pass.
   */
  protected void processMultipart(DataSource source, String contentType, ProcessState state, DataFunnel funnel)
      throws MessagingException, IOException, RequestManagerException {
    // create multipart
    multipart = createMultipart(source);
    // Get the number of parts
    int parts = multipart.getCount();

    // Check boundary, fetch start id if any exists
    String expectedBoundary = multipart.parseBoundary(contentType);
    int rootCount = 0;
    String startId = ContentTypeParser.extractStart(expectedBoundary);
    if (log.isFineEnabled()) {
      log.fine("ABS_NUM_ATT", Integer.toString(parts));
    }
    for (int index = 0; index < parts; ++index) {
      MimeBodyPartEditor part = multipart.getPart(index);

      // Create the part
      MimePart mimePart = createPart(part, part.getId(), part.getLocation(), startId);

      // Without a start id the first part may be the root
      if (startId == null && index == 0) {
        if (isFirstPartRoot()) {
          mimePart.setRoot(true);
        }
      }

      // Update counters
      if (mimePart.isRoot()) {
        this.body = part;
        selectedPart = mimePart;
        // The first root sees 0 and passes; any later root sees 1 or more and throws.
        if (rootCount++ > 0) {
          throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("ABS_ATT_DUP_ID"));
        }
      } else {
        addPart(mimePart);
      }
      if (log.isFineEnabled()) {
        long size = part.getLength();
        long startOffset = part.getStartOffset();
        long endOffset = part.getEndOffset();

        String popHeader = "";
        if (part instanceof MimeBodyPart) {
          Enumeration allHeaders = ((MimeBodyPart)part).getAllHeaders();
          StringBuilder allHeader = new StringBuilder();
          while (allHeaders.hasMoreElements()) {
            Header element = (Header) allHeaders.nextElement();
            String key = element.getName();
            String value = element.getValue();
            // Values already logged as separate fields (id, content type, encoding, location) are
            // left out of the extra-header text.
            if (!value.equals(part.getId()) &&
                !value.equals(part.getContentType()) &&
                !value.equals(part.getEncoding()) &&
                !value.equals(part.getLocation())) {
              allHeader.append("\n");
              allHeader.append(indent);
              allHeader.append(key);
              allHeader.append(": ");
              allHeader.append(value);
            }
          }
          popHeader = allHeader.toString();
        }
        log.fine("ABS_PARSE_ATTACHMENT",
                 new Object[] {
                 part.getId(),
                 part.getContentType(),
                 part.getEncoding(),
                 part.getLocation(),
                 startOffset,
                 endOffset,
                 size,
                 LogUtils.yesNo(mimePart.isRoot()),
                 popHeader});
      }
    }

    // The root location must not be used by another part
    if (body != null) {
      String bodyLocation = body.getLocation();
      if (bodyLocation != null && partsByLocation.get(bodyLocation) != null) {
        throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("ABS_ATT_DUP_LOC"));
      }
    }

    funnel.setMimeContent(this);
  }

  /**
   * Three cases. With no root, the funnel gets an empty array. With in-memory input, the root
   * bytes are loaded. Otherwise, the root content is copied into the temp file and the funnel
   * reads from it.
   */
  protected void exportBody(InputStream input, DataFunnel funnel, ProcessState state)
      throws IOException, MessagingException, RequestManagerException, ConstraintException {
    if (body == null) {
      funnel.setBytes(new byte[0]);
    } else if (input instanceof ByteArrayContent) {
      funnel.setBytes(body.loadBytes());
    } else {
      InputStream bodyStream = body.openStream();
      long length = body.getLength();
      tempFile.writeBody(length, bodyStream);
      funnel.setSource(tempFile);
      funnel.setStream(tempFile.openBodyStream());
    }
  }

  /**
   * Writes the funnel content back into the root part and keeps the part's encoding. File-backed
   * requests are copied as a stream; in-memory requests are copied as bytes.
   */
  @Override
  public void decodeBody(ProcessState state, DataFunnel funnel)
      throws RequestManagerException {
    try {
      // Always override the body with the current funnel
      if (body != null) {
        if (tempFile != null) {
          body.loadFromFunnel(funnel, body.getEncoding());
        } else {
          body.loadFromBytes(funnel.getBytes(), body.getEncoding());
        }
      }
    } catch (Exception e) {
      throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("ABS_ATT_ENC_ERR", e.getMessage()), e);
    } // try
  } // decodeBody

  @Override
  public void reset() {
    partsById.clear();
    partsByLocation.clear();
    parts.clear();

    // Release all streams
    if (multipart != null) {
      try {
        int mpCount = multipart.getCount();
        for (int i = 0; i < mpCount; ++i) {
          MimeBodyPartEditor part = multipart.getPart(i);
          part.releaseStream();
        }
      } catch (MessagingException e) { // NOPMD
      } catch (IOException e) { // NOPMD
      }
    }

    // Clear attachment support
    multipart = null;
    body = null;
    if (buffer != null) {
      try {
        buffer.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      buffer = null;
    }

    // Delete temporary file
    if (tempFile != null) {
      tempFile.reset();
      tempFile = null;
    }
  }

  @Override
  public void writeTo(OutputStream output) throws IOException {
    if(multipart != null) {
      multipart.writeTo(output);
    }
  }

  @Override
  public MimeBodyPartEditor getBody() {
    return body;
  }

  public final void setRootPart(MimeBodyPartEditor body) {
    this.body = body;
  }

  /**
   * Adds a part to the list and the lookups.
   *
   * @param part the part
   * @throws RequestManagerException on duplicate id or location
   */
  @Override
  public final void addPart(MimePart part) throws RequestManagerException {
    // Add to list
    parts.add(part);

    // Add to external lookup
    if (part.getPartId() != null) {
      if (partsById.put(part.getPartId(), part) != null) {
        throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("ABS_ATT_DUP_ID"));
      }
    }
    if (part.getPartPath() != null) {
      if (partsByLocation.put(part.getPartPath(), part) != null) {
        throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("ABS_ATT_DUP_LOC"));
      }
    }
  }


  @Override
  public final void addBody(MimeBodyPartEditor part) throws RequestManagerException {
    String id = part.getId();
    String location = part.getLocation();

    // Create the response part
    try {
      // Determine boundary
      String expectedBoundary = multipart.parseBoundary(part.getContentType());
      // The value parsed from the part's own content type is what createPart receives as its start
      // id.
      multipart.addBody(part);
      addPart(createPart(part, id, location, expectedBoundary));
    } catch (MessagingException e) {
      throw new RequestManagerException(e);
    }
  }

  @Override
  public final void removePart(MimePart part) {
    parts.remove(part);
    String partId = part.getPartId();
    if (partId != null) {
      partsById.remove(partId);
    }
    String location = part.getPartPath();
    if (location != null) {
      partsByLocation.remove(location);
    }

    // Remove from multipart if setup
    if (multipart != null) {
      try {
        int mpCount = multipart.getCount();
        String partPartId = part.getMimePart().getId();
        for (int i = 0; i < mpCount; ++i) {
          MimeBodyPartEditor remove = multipart.getPart(i);
          if (StringUtils.equalsNullSafe(partPartId, remove.getId())) {
            multipart.removeBodyAt(i);
            if (mpCount != multipart.getCount()) {
              break;
            }
          }
        }
      } catch (MessagingException e) { // NOPMD
      } catch (IOException e) { // NOPMD
      }
    }

  }

  @Override
  public final int size() {
    return parts.size();
  }

  /**
   * Gets the MultiPart wrapper.
   *
   * @return the wrapper
   */
  protected final MultipartWrapper getMultipart() {
    return multipart;
  }

  public final void setMultipart(MultipartWrapper multipart) {
    this.multipart = multipart;
  }

  /**
   * Indicates the first part is the root part (the default).
   *
   * @return true if the first part is the root part
   */
  protected boolean isFirstPartRoot() {
    return true;
  }

  /**
   * Indicates a request is a multipart/alternative format.
   *
   * @param contentType the content type header, if any
   * @return true if the request is multipart/alternative
   */
  public static boolean isMultipartAlternative(String contentType) {
    return endsWithMultipartAlternative(contentType);
  }

  /**
   * Detect if a content type is a multipart.
   *
   * @param contentType the content type
   * @return true if the content type is multipart
   */
  public static boolean containsMultipart(String contentType) {
    boolean result = false;
    if (contentType != null) {
      result = contentType.contains("multipart/");
    }
    return result;
  }

  /**
   * Determines if the content type ends with multipart/alternative
   *
   * @param contentType The content type
   * @return true, if the content type ends with multipart/alternative
   */
  private static boolean endsWithMultipartAlternative(String contentType) {
    boolean result = false;
    // Only the media type before the first ';' is checked, case-insensitive. For example,
    // "Multipart/Alternative; boundary=x" gives true.
    if (contentType != null) {
      String contentTypeStripped = contentType.split(";")[0];
      if (contentTypeStripped != null) {
        result = contentTypeStripped.toLowerCase().endsWith("multipart/alternative");
      }
    }

    return result;
  }

  @Override
  public void storeBytes(DataFunnel funnel, byte [] bytes) throws IOException {
    // The bytes become the input that processBody parses later.
    input = new ByteArrayContent(bytes);
    funnel.setBytes(bytes);
  }

  @Override
  public void storeBody(DataFunnel funnel, DocumentWrapper  file) throws IOException {
    funnel.setSource(file);
    tempFile = file;
    // The request went to a file, so parsing reads it back from that file.
    input = new FileBackedStream(tempFile.getDocumentFile());
  }

  @Override
  public LimitedInputStream createLimited(InputStream input) {
    // The inner buffer is kept for getBufferSize. The returned stream is capped at the smaller of
    // what remains and maxBufferSize; for example, with 500 bytes left and a larger cap, the limit
    // is 500.
    buffer = new LimitedInputStream (input);
    long limit = Math.min(buffer.getRemaining(), maxBufferSize);
    return new LimitedInputStream (buffer, maxBufferSize, limit);
  }


  @Override
  public int getMemoryThreshold() {
    return maxPartSize == 0 ? maxBufferSize : maxPartSize;
  }


  @Override
  public LimitedInputStream getFallbackStream() {
    return buffer;
  }

  @Override
  public LimitedInputStream tryWrap(InputStream input) {
    // Unlike createLimited, this adds no maxBufferSize cap.
    buffer  = new LimitedInputStream (input);
    return buffer;
  }

}
