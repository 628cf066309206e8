package com.ralreza.server.process;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.PooledStreamCopier;
import com.ralreza.server.listener.http.filter.LimitedInputStream;
import com.ralreza.server.listener.http.filter.LimitedOutputStream;
import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.listener.mime.ByteArrayContent;
import com.ralreza.server.listener.mime.CachingMimeBodyPart;
import com.ralreza.server.listener.mime.LazyInputStream;
import com.ralreza.server.listener.mime.ImportedAttachmentList;
import com.ralreza.server.listener.mime.MimeBodyPartEditor;
import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.EntityExpansionException;
import com.ralreza.util.ExternalEntityException;
import com.ralreza.util.JsonUtil;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.NullOutputStream;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.XmlParserPool;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.xerces.dom.IdpStats;
import org.apache.xerces.dom.XMLIdpStats;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Holds the payload of a request in one form (raw bytes, stream, DOM or JSON) and converts
 * between these forms on demand, so that the data is parsed at most once.
 */
public class DataFunnel {

	/**
	 * Key under which DOM memory is reserved and released.
	 */
	static private final String DOM_KEY = "dom";

	/**
	 * Heap estimate for a DOM, as a multiple of the input size.
	 */
	private static final long DOM_SIZE_MULTIPLIER = 6;

	/** Whether the content may be HTML, such as a generated page that posts a form. */
	private boolean htmlAllowed;

	/** The raw bytes. */
	private byte[] rawBytes;

	/** The stream. */
	private InputStream stream;

	/** The document. */
	private Document document;

	/** The json. */
	private JSONObject json;

	private IdpStats stats;

	/** The name. */
	private String name = "";
	
	/** The task list. */
	private TaskList taskList;
	
	/** The source. */
	private DocumentWrapper documentWrapper;
	
	private OutputStream output;

	/** MIME content for messages that contain attachments **/
	private AttachmentList mimeContent;

	/** MIME unit content **/
	private AttachmentList mimeUnit;
	
	/** The process pending. */
	private boolean processPending = true;
	
	
	/** The retained flag. */
	private boolean retained;
	
	/** The bypass. */
	private boolean bypass;

	/**
	 * When true, as a hint to {@link #needsSpill(long)}, clients 
	 * should spill this buffer to disk.
	 */
	private boolean oversized;

	/**
	 * Bytes reserved with the memory manager for building {@link #document}.
	 */
	private long domBytesReserved;


	/** Number of bytes last written by {@link #writeOut()}, or set by {@link #setByteCount(long)}. */
	private long byteCount;

	/**
	 * A listener that ignores the stats.
	 */
	public static final StatsListener NO_OP_LISTENER = stats -> { };

	/**
	 * Notified with the JSON stats gathered by {@link #process(ProcessState)}.
	 */
	private StatsListener statsListener;

	/** The Constant EMPTY_BYTES. */
	public static final byte[] EMPTY_BYTES = new byte[0];

	/**
	 * when true, this {@link DataFunnel} reserves memory
	 * for the {@link #document} built in
	 * {@link #parseDocument(ProcessState)}.
	 */
	private final boolean accountDomMemory;

	/**
	 * DOM memory is not accounted unless it is asked for.
	 */
	public DataFunnel(byte[] rawBytes, TaskList taskList) {
		this(rawBytes, taskList, false);
	}
	
	public DataFunnel(byte[] rawBytes, TaskList taskList, boolean accountDomMemory) {
		this.rawBytes = rawBytes;
		this.taskList = taskList;
		this.accountDomMemory = accountDomMemory;
	}
	
	public void clearContent() {
		taskList = null;
		// Mime handlers are reset before the parts are dropped; after that they can no longer be
		// reached.
		releaseMimeParts();
		processPending = true;
		output = null;
		// Trimming releases any DOM memory reservation along with the content.
		resetContent( true );
		if ( documentWrapper != null ) {
			documentWrapper.reset();
		}
		documentWrapper = null;
	}


	/**
	 * Resets the handlers of all attached mime parts and drops the mime content.
	 */
	private void releaseMimeParts() {
		final AttachmentList parts = getMimeContent();
		if ( parts != null ) {
			for ( MimePart mp : parts.getParts() ) {
				final DocumentWrapper handler = mp.getHandler();
				if ( handler != null ) {
					handler.reset();
				}
			}
		}
		setMimeContent( (AttachmentList)null );
		setMimeUnit( (AttachmentList)null );
	}


	/**
	 * Drops any
	 * local copies of raw <code>byte[]</code>, streams or compiled
	 * <code>Document</code>s.
	 *
	 * @param trim when true, release any {@link #document} memory reservation
	 */
	private void resetContent(boolean trim) {
		this.document = null;
		this.json = null;

		if ( trim && domBytesReserved > 0 ) {
			releaseDomMemory();
		}
		// Raw bytes, stream, count and stats are dropped even when the reservation is kept.
		this.rawBytes = null;

		if ( stream != null ) {
			try {
				stream.close();
			} catch (IOException ignored) {}
		}

		this.stream = null;
		this.byteCount = 0;
		this.oversized = false;
		this.stats = null;
	}

	private void releaseDomMemory() {
		SystemUtil.getSystemMemoryInfo().release( DOM_KEY, domBytesReserved, BinaryDataUnit.BYTES);
		domBytesReserved = 0;
	}

	public void clear() {
		setBytes(EMPTY_BYTES);
		setMimeUnit( (AttachmentList)null );
		setMimeContent( (AttachmentList)null );
	}
	
	/**
	 * Returns the data stored in this DataFunnel as raw bytes, converting it from the
	 * stream, document or JSON form if needed.
	 */
	public byte[] getBytes() throws DataFunnelExportException {
		return getBytesLimited( -1L );
	}

	public byte[] getBytesLimited( long limit ) throws DataFunnelExportException {

		byte[] bytes = rawBytes;
		if (bytes == null) {
			// A bypassed funnel always reads as zero bytes, and nothing is cached.
			if (isBypass()) {
				bytes = new byte[0];
			} else {
				try {
					if ( this.stream != null) {
						// The stream is read to its end and its bytes are kept, so later calls are
						// served from rawBytes.
						bytes = STREAM_COPIER.readAllBytes(getStream());
						this.rawBytes = bytes;
					} else if ( document != null ) {
						bytes = serializeDocument( limit );
						// With a limit, the serialized bytes may be cut short. They are kept in
						// rawBytes only when shorter than the limit, so a truncated copy is never
						// cached.
						if ( isWithinLimit( limit, bytes ) ) {
							this.rawBytes = bytes;
						}
					} else if ( json != null ) {
						bytes = toJsonBytes();
						if (isWithinLimit(limit, bytes)) {
							this.rawBytes = bytes;
						}
					}
				} catch (IOException e) {
					throw new DataFunnelExportException(e);
				}
			}
		}
		return bytes;
	}

	private boolean isWithinLimit( long limit, byte[] bytes ) {
		// A limit of zero or less means no limit. A length equal to the limit counts as over it:
		// with limit 100, 99 bytes pass and 100 do not.
		return bytes != null && (limit <= 0 || bytes.length < limit);
	}

	private byte[] toJsonBytes() {
		return StringUtils.getUtf8Bytes(this.json.toString());
	}

	private byte[] serializeDocument(long limit) throws DataFunnelExportException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	   OutputStream output = null;

	   byte[] out;
		try {
		   if ( limit > 0 ) {
		   	output = new LimitedOutputStream( buffer, limit );
		   } else {
		   	output = buffer;
		   }
		   output = new BufferedOutputStream( output );
			try {
				XmlUtils.writeDocument(document, output);
				out = buffer.toByteArray();
			} catch (IOException e) {
				// An unlimited write that fails is always an error.
				if ( limit <= 0 ) {
					throw new DataFunnelExportException(e);
				} else {
					// With a limit, a buffer that already holds at least limit bytes means the
					// limit was reached; the partial bytes are returned instead of an error. A
					// shorter buffer means a real write failure.
					out = buffer.toByteArray();
					if ( out.length < limit ) {
						throw new DataFunnelExportException(e);
					}
				}
			}
		} finally {
			try {
				if ( output != null ) {
					output.close();
				}
			} catch (IOException ignored) {}
		}
		return out;
	}


	public boolean isHtmlAllowed() { return htmlAllowed; }
	public void setHtmlAllowed(boolean htmlAllowed) { this.htmlAllowed = htmlAllowed; }

	/**
	 * Returns a parsed, DOM-like representation of the data stored in this DataFunnel.
	 */
	public Document getDocument() throws DataFunnelExportException {
		return parseDocument(null);
	}

	public JSONObject getJson() throws DataFunnelExportException {
		if (json == null) {
			byte[] bytes = getBytes();
			if (bytes != null) {
				try {
					this.json = new JSONObject(StringUtils.newStringUtf8(bytes));
				} catch (JSONException e) {
					throw new DataFunnelExportException(e);
				}
			}
		}
		return json;
	}

	public Document parseDocument( ProcessState processState ) throws DataFunnelExportException {
		if ( document == null ) {
			DocumentBuilderPool pool = DocumentBuilderPool.getInstance();
			DocumentBuilder domParser = null;
			try {
				try ( InputStream domStream = this.getStream() ) {
					if ( domStream != null ) {
						// Measured before the parse, as a spill hint for needsSpill. setDocument
						// keeps the value.
						oversized = getLength() > IdpManager.DEFAULT_MAX_XML_SIZE;
						if ( accountDomMemory ) {
							// The reservation is sized at six times the serialized length, since a
							// DOM takes far more heap than its text; for example, a 2,000,000 byte
							// payload reserves 12,000,000 bytes under DOM_KEY.
							final long byteHint = getSize() * DOM_SIZE_MULTIPLIER;
							// A reservation must never be made twice. Anything still reserved here
							// would be counted twice, so a funnel must be reset before it builds
							// another document.
							if ( domBytesReserved != 0 ) {
								throw new IllegalStateException("DataFunnel not initialized for DOM construction");
							}
							SystemUtil.getSystemMemoryInfo().reserve( DOM_KEY, byteHint, BinaryDataUnit.BYTES );
							domBytesReserved = byteHint;
						}
						domParser = pool.acquire();
						document = domParser.parse(domStream);
						stats = extractStats( domParser );
					}
				}
			} catch (ParserConfigurationException e) {
				throw new DataFunnelExportException(e);
			} catch ( EntityExpansionException eex ) {
				// raiseCriterion always throws, so these paths never return a null document.
				raiseCriterion( processState, IdpCriterion.EVT_INT_REF_EXPANSION, eex );
			} catch ( ExternalEntityException eee ) {
				raiseCriterion( processState, IdpCriterion.EVT_EXTERNAL_REFERENCE, eee );
			} catch (SAXException | IOException e) {
				ErrorInfo info = ErrorInfo.fromException(e, processState);
				AbortException rex = new AbortException(info, e);
				throw new DataFunnelExportException(rex);
			} catch ( LowMemoryException e ) {
				AbortException ex = RequestProcessor.tooBusyAbort( processState );
				ex.initCause( e );
				throw new DataFunnelExportException( ex );
			} finally {
				// If the parse throws or yields no document, the reservation is handed back here.
				// A reservation backing a built document stays until resetContent(true) runs.
				if ( document == null && domBytesReserved > 0 ) {
					releaseDomMemory();
				}
				if ( domParser != null )
					pool.release(domParser);
			}
		}

		return document;
	}

	public void setBytes(byte[] rawBytes) {
		this.resetContent( true );
		this.rawBytes = rawBytes;
	}

	public void setDocument(Document document) {
		boolean wasOverSized = this.oversized;
		// The reservation is released only when a different document replaces the held one;
		// setting the same document again keeps it. resetContent clears oversized, so the earlier
		// value is saved and restored around it.
		this.resetContent( document != this.document );
		this.document = document;
		this.oversized = wasOverSized;
	}
	
	public void setJson(JSONObject json) {
		// Any DOM reservation is released only when the JSON object actually changes.
		this.resetContent( json != this.json );
		this.json = json;
	}

	public TaskList getTaskList() { return taskList; }

	public void setTaskList(TaskList taskList) {
		this.taskList = taskList;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	/** True when this DataFunnel holds no data. */
	public boolean isEmpty() {
		boolean answer;
		if (this.rawBytes == null) {
			answer = (document == null && stream == null && json == null);
		} else {
			answer = (this.rawBytes.length == 0);
		}
		return answer;
	}

	public IdpStats getStats() {
		return this.stats;
	}

	public void setStatsListener( StatsListener statsListener ) {
		this.statsListener = statsListener;
	}


	/** Returns true if this DataFunnel holds raw data. */
	public boolean hasBytes() { return rawBytes != null; }

	/** Returns true if this DataFunnel holds a parsed form of its data. */
	public boolean hasDocument() { return document != null; }

	public boolean hasJson() { return json != null; }

	/**
	 * Returns the data stored in this DataFunnel as an inputstream (in the
	 * case of EMPTY data, an empty inputstream, never null).
	 */
	public InputStream getStream() throws DataFunnelExportException {
		return getStreamLimited( -1 );
	}

	public InputStream getStreamLimited( long limit ) throws DataFunnelExportException {
		InputStream stream = this.stream;
		try {
			if ( stream == null ) {
				byte[] bytes = getBytesLimited( limit );
				if ( bytes == null ) {
					// Empty or missing data gives an empty stream, never null.
					stream = new ByteArrayContent( new byte[0] );
				} else {
					stream = new ByteArrayContent( bytes );
					// Only non-empty bytes within the limit are kept as the reusable stream. The
					// caller gets a freshly opened stream over them, so the held one is never
					// consumed.
					if ( bytes.length > 0 && (limit <= 0 || bytes.length < limit) ) {
						this.stream = stream;
						stream = ((LazyInputStream)this.stream).open();
					}
				}
			} else if ( stream instanceof LazyInputStream ) {
				stream = ((LazyInputStream)stream).open();
			}
		} catch ( IOException e ) {
			throw new DataFunnelExportException(e);
		}
		return stream;
	}

	public void setStream(InputStream stream) {
		this.resetContent( true );
		this.stream = stream;
	}


	/**
	 * Returns the {@link DocumentWrapper} associated with this data
	 */
	public DocumentWrapper getSource() {
		return documentWrapper;
	}


	/**
	 * Sets the {@link DocumentWrapper}.
	 */
	public void setSource(DocumentWrapper source) {
		this.documentWrapper = source;
	}

	/**
	 * When this input holds payload data, represent it as a <code>MIME Message</code> that may have attached
	 * files, or may be simply a standard text payload.
	 */
	public AttachmentList getMimeContent() {
		return mimeContent;
	}

	public void setMimeContent( AttachmentList mimeContent ) {
		this.mimeContent = mimeContent;
	}

	public AttachmentList getMimeUnit() {
		return mimeUnit;
	}

	public void setMimeUnit( AttachmentList mimeUnit ) {
		this.mimeUnit = mimeUnit;
	}

	/**
	 * Sets the stream that {@link #writeOut()} writes to.
	 */
	public void setOutput(OutputStream output) {
		this.output = output;
	}


	public OutputStream getOutput() {
		return output;
	}

	private XMLIdpStats extractStats(DocumentBuilder domParser ) {
		if ( domParser instanceof org.apache.xerces.jaxp.DocumentBuilderImpl ) {
			// The Xerces parser gathers no document statistics, so there are none to hand on.
			return null;

		} else if ( domParser instanceof com.ralreza.hermes.jaxp.DocumentBuilderImpl) {
			com.ralreza.hermes.jaxp.DocumentBuilderImpl builder =
				(com.ralreza.hermes.jaxp.DocumentBuilderImpl) domParser;
			return (( XmlStatsHandler)builder.getContentHandler()).getStats();

		} else {
			return null;
		}
	}

	private static final PooledStreamCopier STREAM_COPIER = new PooledStreamCopier();

	public void process(ProcessState state)
		throws ConstraintException, LowMemoryException, SAXException, DataFunnelExportException, JSONException, ZipException {

		TypedLogger log = LoggingManager.getInstance().getSystemLogger();
		// Checks run at most once per content, until clearContent sets processPending again. The
		// flag is cleared before any check, so a check that throws is not run a second time.
		if (state == null || !this.processPending || this.bypass) {
			return;
		} else {
			this.processPending = false;
		}

		/*
		 * First gate on the MIME content type, if available:
		 */
			AttachmentList parts = this.getMimeContent();
			String mimeRootContentType = state.getContentType();

		if (parts != null) {
			MimeBodyPartEditor payload = parts.getBody();
			try {
				if (payload != null) {
					// When MIME content is present, the root part's content type decides the type
					// instead of the request's.
					mimeRootContentType = payload.getContentType();
				}
			} catch (MessagingException e) {
				throw new DataFunnelExportException(e);
			}
		}
		Type type = typeOfContentType(mimeRootContentType);
		IdpManager pol = IdpManager.getInstance();
		long limit;
		try (InputStream dis = this.getStream()) {
			switch (type) {
				case XML:
					// stats is null when no XML criterion is blocked by policy, because nothing is
					// parsed then.
					this.stats = parseWithRules(state, dis, "", type, getSize(), CheckIdpRulesState.IN_DOCUMENT);
					break;
				case JSON:
					this.stats = parseWithRules(state, dis, "", type, getSize(), CheckIdpRulesState.IN_DOCUMENT);
					if ( this.statsListener != null ) {
						// For JSON the listener may receive null, since parseWithRules returns
						// null when no JSON criterion is blocked.
						this.statsListener.accept( (JsonLimits)this.stats );
					}
					break;
				case ZIP:
					// An archive is walked only when a zip criterion is blocked by policy.
					if (anyCriterionExceeded(state, ZIP_CRITERIA, pol)) {
						limit = pol.getEffectiveLimit(state, IdpCriterion.MAX_ZIP_PAYLOAD, IdpManager.DEFAULT_MAX_PAYLOAD_SIZE);
			         // The budget is one byte over the limit, so a payload just past the limit can
			         // still be read and recorded as over it; a limit of 1,000,000 gives a budget
			         // of 1,000,001.
			         processZip(state, dis, 1, "", new ZipBudget( limit+1L));
					}
					break;
				default:
					break;
			}
		} catch ( IOException ioe ) {
			throw new DataFunnelExportException(ioe);
		}

		if (parts != null) {
			// The limit is read once, and each zip part gets its own fresh budget.
			limit = pol.getEffectiveLimit(state, IdpCriterion.MAX_ZIP_PAYLOAD, IdpManager.DEFAULT_MAX_PAYLOAD_SIZE);
			for (MimePart mp : parts.getParts()) {
				try ( InputStream is = mp.getRawStream(); ) {
					String mpName = mp.getPartId() == null ? "" : mp.getPartId();
					type = typeOfPart(mp);
					switch (type) {
					case XML:
					case JSON:
						parseWithRules(state, is, mpName, type, mp.getSize(), CheckIdpRulesState.IN_ATTACHMENT);
						break;
					case ZIP:
						if (anyCriterionExceeded(state, ZIP_CRITERIA, pol)) {
							final ZipBudget payloadBudget = new ZipBudget(limit+1L);
		                  processZip(state, is, 1, mpName + "", payloadBudget);
		               }
						break;
					default:
						break;
					}
              } catch (ZipException ze){
					throw ze;
				} catch (IOException | MessagingException e) {
					throw new DataFunnelExportException(e);
				}
			}
		}

		/*
		 * Walk mime type nodes, if MTOM is in progress
		 */
		if (state.isCommitted()) {
			List<Node> mimes = new ArrayList<>();
			XmlUtils.collectMatching(getDocument(), mimes, 1);
			for (Node attr : mimes) {
				try {
					String rawXmlBase64 = XmlUtils.getNodeText(attr);
					byte[] raw = Base64Codec.decode(rawXmlBase64);
					try (InputStream is = new ByteArrayInputStream(raw)) {
						String detectedCType = ContentTypeUtils.detectContentType(is);
						parseWithRules(state, is, "", typeOfContentType(detectedCType), getSize(), CheckIdpRulesState.IN_ATTACHMENT);
						if (!StringUtils.isEmpty((CharSequence) detectedCType)) {
							if (log.isFineEnabled())
								log.fine("MATCH_CONTENT_TYPE_DETECTED_MTOM",
									new Object[] { detectedCType,
											XmlUtils.xpathOf(attr) }
								);
						}
		            } catch (IOException ignored) {}
				} catch (DOMException e) {
					throw new DataFunnelExportException(e);
				}
			}
		}
	}


	/**
	 * Maps a content type to its {@link Type}.
	 */
	public static Type typeOfContentType( String contentType ) {
		if ( ContentTypeUtils.isXmlType( contentType ) ) {
			return Type.XML;
		} else if ( ContentTypeUtils.isJsonType( contentType ) ) {
			return Type.JSON;
		} else if ( ContentTypeUtils.isZipType( contentType ) ) {
			return Type.ZIP;
		} else {
			return Type.OTHER;
		}
	}

	/**
	 * Determine the {@link Type} of this
	 * mime part.
	 * 
	 * @param mp the candidate part
	 * @return the {@link Type} of this mime part.
	 */
	private Type typeOfPart(MimePart mp) throws MessagingException {
		final Type type;
		if (mp.isXml()) {
			type = Type.XML;
		} else if (mp.isJson()) {
			type = Type.JSON;
		} else if (mp.isZip()) {
			type = Type.ZIP;
		} else {
			type = Type.OTHER;
		}
		return type;
	}

	/**
	 * Checks the entries of a zip archive, recursing into nested archives.
	 * The archive depth is recorded on entry; the total payload is recorded
	 * when the outermost archive is done.
	 */
	protected void processZip(ProcessState state, InputStream input, int depth, String path, ZipBudget budget)
		throws IOException, ConstraintException, LowMemoryException, SAXException, DataFunnelExportException, JSONException {
		IdpManager pol = IdpManager.getInstance();
		// Each archive records its own depth, starting at 1 for the outermost.
		pol.recordCriterionValue(Integer.valueOf(IdpCriterion.MAX_ARCHIVE_RECURSION.getId()), depth, path, state);
		BudgetedZipInputStream zip = new BudgetedZipInputStream(input, depth, budget);
		String entryPath = "";
		try {
			// The walk stops once the shared budget is used up, even if entries remain.
			while (budget.getRemaining() > 0L) {
				ZipEntry nextEntry = zip.getNextEntry();
				if (nextEntry == null) {
					return;
				}
				if (!nextEntry.isDirectory()) {
					String entryName = nextEntry.getName();
					entryPath = path + "/" + entryName;
					processZipEntry(state, depth, budget, zip, entryPath);
				}
			}
		} finally {
			// Only the outermost call records the total payload and releases the stream. Nested
			// archives share the same budget, so the total covers every level. The recorded path
			// is that of the last entry seen.
			if (depth == 1) {
				long consumed = budget.getConsumed();
				pol.recordCriterionValue(Integer.valueOf(IdpCriterion.MAX_ZIP_PAYLOAD.getId()), consumed, entryPath, state);
				zip.release();
			}
		}
	}

	private void processZipEntry(ProcessState state, int depth, ZipBudget budget, BudgetedZipInputStream zip, String entryPath)
		throws ConstraintException, LowMemoryException, DataFunnelExportException, JSONException, SAXException, IOException {
		// The path is lowercased so extension matching ignores case: "Data.XML" is taken as XML.
		Type type = typeOfFileName(entryPath.toLowerCase());
		switch (type) {
			case XML:
			case JSON:
				// Zip entries carry no declared size. IN_ZIP mode never reads it and passes -1 on
				// instead.
				parseWithRules(state, zip, entryPath, type, null, CheckIdpRulesState.IN_ZIP);
				break;
			case ZIP:
				try {
					// enterArchive and leaveArchive are paired through finally, so the nesting
					// count stays balanced when a nested archive throws.
					budget.enterArchive();
					processZip(state, zip, depth + 1, entryPath, budget);
				} finally {
					budget.leaveArchive();
				}
				break;
			default:
				// entries of other types are read and discarded
				StreamUtils.drain(zip, new NullOutputStream());
				break;
		}
	}

	/**
	 * Maps a file name, by its extension, to its {@link Type}.
	 */
	public static Type typeOfFileName( String fileName ) {
		if ( fileName.endsWith(".xml") ) {
			return Type.XML;
		} else if ( fileName.endsWith(".json") ) {
			return Type.JSON;
		} else if ( fileName.endsWith(".zip") ) {
			return Type.ZIP;
		} else {
			return Type.OTHER;
		}
	}

	/**
	 * Representative file types that can be supported in this system.
	 */
	public enum Type {
		XML("text/xml"),
		JSON("application/json"),
		ZIP("application/zip"),
		OTHER("application/octet-stream");

		private final String _contentType;

		Type( String contentType ) {
			_contentType = contentType;
		}

		public String getContentType() {
			return _contentType;
		}
	}

	/**
	 * Criteria checked for zip content:
	 *
	 * 1. total zip payload
	 * 2. archive recursion depth
	 */
	private static final Set<IdpCriterion> ZIP_CRITERIA = new HashSet<>();

	static {
		ZIP_CRITERIA.add(IdpCriterion.MAX_ZIP_PAYLOAD);
		ZIP_CRITERIA.add(IdpCriterion.MAX_ARCHIVE_RECURSION );
	}

	/**
	 * Criteria checked for JSON payloads:
	 *
	 * 1. element depth
	 * 2. element count
	 * 3. element children
	 */
	private static final Set<IdpCriterion> JSON_CRITERIA = new HashSet<>();

	static {
		JSON_CRITERIA.add(IdpCriterion.MAX_ELEMENT_DEPTH);
		JSON_CRITERIA.add(IdpCriterion.MAX_ELEMENT_COUNT);
		JSON_CRITERIA.add(IdpCriterion.MAX_ELEMENT_CHILDREN);
	}

	/**
	 * Criteria checked for XML payloads: the JSON criteria plus
	 * external reference and internal entity expansion detection.
	 */
	private static final Set<IdpCriterion> XML_CRITERIA;

	static {
		// XML is checked against every JSON criterion plus the two entity events.
		XML_CRITERIA = new HashSet<>( JSON_CRITERIA );
		XML_CRITERIA.add(IdpCriterion.EVT_EXTERNAL_REFERENCE);
		XML_CRITERIA.add(IdpCriterion.EVT_INT_REF_EXPANSION);
	}


	/**
	 * Use IN_ATTACHMENT for any content belonging to an MTOM block, or other complex content.
	 * Use IN_ZIP for archive entry content on a zip file.
	 */
	public enum CheckIdpRulesState {IN_DOCUMENT, IN_ATTACHMENT, IN_ZIP;}

	/**
	 * Parses and checks the specified {@link InputStream} when any criterion for its {@link Type} is
	 * blocked by policy; otherwise only the size is recorded (or, in a zip, the entry is skipped).
	 *
	 * @return an {@link IdpStats} instance when a parse was necessary. This may be null.
	 * @param ctx
	 * @param dis
	 * @param entityName
	 * @param type
	 * @param size  provide the size reported with the entity by either the contentLength header,
	 *              or the data size.
	 */
	private IdpStats parseWithRules(ProcessState ctx,
		InputStream dis, String entityName, Type type, Long size, CheckIdpRulesState mode)
		throws ConstraintException, LowMemoryException, DataFunnelExportException, JSONException, SAXException {

		IdpStats recorded = null;
		IdpManager pol = IdpManager.getInstance();

		final boolean hasCriteria = hasCriteria(ctx, type);
		switch ( mode ) {
			case IN_ATTACHMENT:
			case IN_DOCUMENT:
				if (hasCriteria) {
					recorded = parseWithHandling( ctx, dis, entityName, type, size, mode );
				} else {
					// With no blocked criterion, the content is not parsed; only the declared size
					// is recorded against the XML size criterion.
					pol.recordCriterionValue(Integer.valueOf(IdpCriterion.MAX_XML_SIZE.getId()), size, entityName, ctx);
				}
				break;
			case IN_ZIP:
				if (hasCriteria) {
					// A size of -1 makes the failure path fall back to the bytes actually
					// consumed.
					recorded = parseWithHandling( ctx, dis, entityName, type, -1, mode );
				} else {
					try {
						// An entry that is not checked must still be read through, so the archive
						// can advance.
						StreamUtils.drain(dis, new NullOutputStream());
					} catch (IOException e) {
						String msg = xmlFailureMessage( CheckIdpRulesState.IN_ZIP, entityName, e );
						throw new DataFunnelExportException( msg, e );
					}
				}
            break;
			default:
		}
		return recorded;
	}

	/**
	 * @return the stats of the parse.
	 * @throws ConstraintException
	 * @throws LowMemoryException
	 * @throws DataFunnelExportException
	 * @throws JSONException
	 * @throws SAXException
	 */
	private IdpStats parseWithHandling( ProcessState ctx, InputStream dis,
		String entityName, Type type, long size, CheckIdpRulesState mode )
		throws ConstraintException, LowMemoryException, DataFunnelExportException, JSONException, SAXException {
		IdpStats recorded;
		try {
			recorded = parseAndCheck(ctx, dis, entityName, type, size);

		} catch (SAXException e) {
			String msg = xmlFailureMessage( mode, entityName, e );
			throw new SAXException( msg, e );

		} catch ( JSONException e ) {
			String msg = jsonFailureMessage( mode, entityName, e );
			throw new JSONException( msg );
		}
		return recorded;
	}


	/**
	 * @return the stats gathered by parsing the stream.
	 * @throws ConstraintException
	 * @throws LowMemoryException
	 * @throws SAXException
	 * @throws DataFunnelExportException
	 * @throws JSONException
	 */
	private IdpStats parseAndCheck(ProcessState ctx,
		InputStream dis, String entityName, Type type, long size) throws
		ConstraintException, LowMemoryException, SAXException, DataFunnelExportException,
		JSONException {

		IdpStats recorded;
		IdpManager pol = IdpManager.getInstance();
		long limit;
		limit = pol.getEffectiveLimit(ctx, IdpCriterion.MAX_XML_SIZE, IdpManager.DEFAULT_MAX_XML_SIZE);
		// The reader allows one byte past the limit, so the consumed count can exceed the limit
		// and be recorded as over it.
		LimitedInputStream limiter = new LimitedInputStream(dis, limit + 1);
		try {
			switch (type) {
			case XML:
				XmlStatsHandler handler = new XmlStatsHandler();
				XmlParserPool.parseStream(limiter, handler);
				recorded = handler.getStats();
				break;
			case JSON:
				JSONObject jo = new JSONObject(new JSONTokener(new InputStreamReader(limiter)));
				JsonLimits stats = new JsonLimits();
				JsonUtil.checkLimits((Object) jo, stats);
				recorded = stats;
				break;
			default:
	         // ZIP content can arrive here when its type is found in a decoded MTOM node. It is
	         // not parsed and gets empty stats.
	         LoggingManager.getInstance().getSystemLogger().warning("DIM_UNKNOWN_TYPE_PARSED_FAILED");
				recorded = new XMLIdpStats();
				break;
			}
		} catch (EntityExpansionException e) {
			pol.recordNamedValue(Integer.valueOf(IdpCriterion.EVT_INT_REF_EXPANSION.getId()), "", "", ctx);
			throw e;
		} catch (ExternalEntityException e) {
			pol.recordNamedValue(Integer.valueOf(IdpCriterion.EVT_EXTERNAL_REFERENCE.getId()), entityName, "", ctx);
			throw e;
		} catch ( SAXException | JSONException e ) {
			// A failed parse may stop early, so the recorded size is the larger of bytes read and
			// declared size: 1,200 read of a declared 5,000 records 5,000.
			long consumed = Math.max(limiter.getConsumed(), size);
			pol.recordCriterionValue( Integer.valueOf(IdpCriterion.MAX_XML_SIZE.getId()), consumed, entityName, ctx );
			throw e;
		} catch (IOException e) {
			String msg = xmlFailureMessage( CheckIdpRulesState.IN_DOCUMENT, entityName, e );
			throw new DataFunnelExportException( msg, e );
		}
		// These values are recorded only after a successful parse. The failure paths record the
		// size alone, or the entity event.
		long consumed = limiter.getConsumed();
		pol.recordCriterionValue(Integer.valueOf(IdpCriterion.MAX_XML_SIZE.getId()), consumed, entityName, ctx);
		pol.recordCriterionValue(Integer.valueOf(IdpCriterion.MAX_ELEMENT_DEPTH.getId()), recorded.getMaxElementDepth(), entityName, ctx);
		pol.recordCriterionValue(Integer.valueOf(IdpCriterion.MAX_ELEMENT_COUNT.getId()), recorded.getMaxElementCount(), entityName, ctx);
		pol.recordCriterionValue(Integer.valueOf(IdpCriterion.MAX_ELEMENT_CHILDREN.getId()), recorded.getMaxElementChildren(), entityName, ctx);
		return recorded;
	}

	private boolean hasCriteria(ProcessState processState, Type type) {
		Set<IdpCriterion> xmlCriteria;
		IdpManager pol = IdpManager.getInstance();

		switch (type) {
			case XML:
				xmlCriteria = XML_CRITERIA;
				break;
			case JSON:
				xmlCriteria = JSON_CRITERIA;
				break;
			case ZIP:
				xmlCriteria = ZIP_CRITERIA;
				break;
			default:
				xmlCriteria = null;
		}
		// OTHER has no criteria, so it is never parsed.
		return xmlCriteria != null && anyCriterionExceeded(processState, xmlCriteria, pol);
	}

	/**
	 * Test the specified {@link IdpCriterion} values to see if
	 * any of these is blocked by policy.
	 *
	 * @param ctx
	 * @param criteria
	 * @param pol
	 * @return true when any
	 */
	private boolean anyCriterionExceeded(ProcessState ctx, Set<IdpCriterion> criteria, IdpManager pol) {
		for (IdpCriterion criterion : criteria) {
			if (pol.isBlocked(ctx, Integer.valueOf(criterion.getId()))) {
				return true;
			}
		}
		return false;
	}

	/** Logs and returns a short error message describing why the data could not be parsed as XML. */
	public String xmlFailureMessage(CheckIdpRulesState mode, String partContext, Exception cause) {
		String msg = "";
		TypedLogger log = LoggingManager.getInstance().getSystemLogger();
		switch (mode) {
			case IN_ATTACHMENT:
			case IN_ZIP:
		      // Failures in parts or zip entries log a warning with the part name, and a failure
		      // in the main document logs an error.
		      msg = ResourceBundleWrapper.LOGGING.getString("DIM_XML_ATTACHMENT_PARSED_FAILED2", new Object[] { partContext, cause.getMessage() });
		      log.warning("DIM_XML_ATTACHMENT_PARSED_FAILED", partContext, cause);
				break;
			case IN_DOCUMENT:
		      msg = ResourceBundleWrapper.LOGGING.getString("DIM_XML_PARSED_FAILED2", cause.getMessage());
		      log.error("DIM_XML_PARSED_FAILED", cause);
				break;
			default:
		}
		return msg;
   }

	/** Logs and returns a short error message describing why the data could not be parsed as JSON. */
	public String jsonFailureMessage(CheckIdpRulesState mode, String partContext, Exception cause) {
		String msg = "";
		TypedLogger log = LoggingManager.getInstance().getSystemLogger();
		switch (mode) {
			case IN_ATTACHMENT:
			case IN_ZIP:
		      msg = ResourceBundleWrapper.LOGGING.getString("DIM_JSON_ATTACHMENT_PARSED_FAILED2", new Object[] { partContext, cause.getMessage() });
		      log.warning("DIM_JSON_ATTACHMENT_PARSED_FAILED", partContext, cause);
				break;
			case IN_DOCUMENT:
		      msg = ResourceBundleWrapper.LOGGING.getString("DIM_JSON_PARSED_FAILED2", cause.getMessage());
		      log.error("DIM_JSON_PARSED_FAILED", cause);
				break;
			default:
		}
		return msg;
   }

	/** Returns the length of this DataFunnel in bytes. */
	public long getSize() throws DataFunnelExportException {
		long answer;
		if (this.rawBytes != null) {
			answer = this.rawBytes.length;
		} else if ( byteCount > 0L ) {
			answer = byteCount;
		} else if ( document != null ) {
			// Working out the size serializes the document once and keeps the bytes, so a later
			// getBytes does not serialize again. The document itself is still held.
			rawBytes = serializeDocument( -1L );
			answer = rawBytes.length;
		} else if (json != null) {
			rawBytes = toJsonBytes();
			answer = rawBytes.length;
		} else if (mimeContent != null && !(mimeContent instanceof ImportedAttachmentList)) {
			answer = mimeContent.getTotalSize();
			// A length of -1 is unknown, so the data is turned into bytes and counted.
			if ( answer == -1L ) {
				answer = computeByteLength();
			}
		} else if (documentWrapper != null){
			answer = documentWrapper.getActiveFile().length();
		} else {
			answer = computeByteLength();
		}
		return answer;
	}

	private long computeByteLength() throws DataFunnelExportException {
		long answer;
		byte[] data = this.getBytes();
		// Missing data counts as zero bytes.
		answer = ( data == null ) ? 0 : data.length;
		return answer;
	}

	/**
	 * Sets the data as the content of the message: as a multipart when mime content
	 * is present, otherwise as text.
	 */
	public void writeToMessage(MimeMessage msg, String contentType) throws DataFunnelExportException {
		AttachmentList m = getMimeUnit();
		AttachmentList c = getMimeContent();

		try {
			if (m != null) {
				msg.setContent(buildMultipart(m, contentType));
			} else if (c != null && !(c instanceof ImportedAttachmentList)) {
				msg.setContent(buildMultipart(c, contentType));
			} else {
				msg.setText(StringUtils.newStringUtf8(getBytes()));
			}
		} catch (IOException | MessagingException e) {
			throw new DataFunnelExportException(e);
		}
	}

	private Multipart buildMultipart(AttachmentList content, String contentType) throws MessagingException, IOException {
		List<MimePart> parts = content.getParts();
		// Take the multipart subtype from the content type
		String boundary = extractBoundary(contentType);
		// Create new multipart container
		Multipart multipart = new MimeMultipart( boundary );

		// process root
		MimeBodyPartEditor root = content.getBody();
		// The root is added first, so it is always the first body part; the other parts follow in
		// list order.
		InputStream rootCt = root.openStream();
		Enumeration<Header> rootHeaders = root.getAllHeaders();

		CachingMimeBodyPart rmbp = new CachingMimeBodyPart();
		rmbp.loadFromStream( rootCt, root.getEncoding() );

		copyHeaders(rmbp, rootHeaders);
		multipart.addBodyPart(rmbp);

		// process children
		for (MimePart part : parts) {
			CachingMimeBodyPart mbp = new CachingMimeBodyPart();
			mbp.loadFromStream( part.getRawStream(), part.getEncoding() );

			copyHeaders(mbp, part.getAllHeaders());
			multipart.addBodyPart(mbp);
		}
		return multipart;
	}

	/** Helper method to extract the multipart subtype from a content type; "mixed" when none is found */
	private String extractBoundary(String contentType) {
		// With no content type, or no multipart segment, the subtype is "mixed".
		String boundary = "mixed";
		String[] nodes;
		if(!StringUtils.isEmpty((CharSequence) contentType)) {
			nodes = contentType.split(";");
			for (String c : nodes) {
				if (c.contains("multipart/")) {
					// The subtype is the text after the first "/" in the first ";" segment naming
					// a multipart type. "multipart/related" gives "related", and
					// type="multipart/alternative" gives "alternative" once the closing quote is
					// removed.
					boundary = c.substring(c.indexOf("/") + 1);
					if(boundary.endsWith("\"")){
						boundary = boundary.substring(0, boundary.length() - 1);
					}
					return boundary;
				}
			}
		}
		return boundary;
	}

	private void copyHeaders(MimeBodyPart t, Enumeration<Header> headers) throws MessagingException {
		while (headers.hasMoreElements()) {
			Header header = headers.nextElement();
			t.addHeader(header.getName(), header.getValue());
		}
	}

	public void writeOut() throws IOException, DataFunnelExportException {
		if ( this.getMimeUnit() != null ) {
			// Sources are tried in order: mime unit, mime content, raw bytes, stream, document,
			// JSON. Only the first one present is written.
			this.getMimeUnit().writeTo( this.output );
			
		// verify that message contains mime parts, if so, write parts directly to output stream		
		} else if ( mimeContent != null && !( mimeContent instanceof ImportedAttachmentList ) ) {
			mimeContent.writeTo( output );	

		} else if (rawBytes != null) {
			output.write(rawBytes);

		} else if (stream != null) {
			InputStream stream = getStream();
			if ( stream != null ) {
				CountingOutputStream cos = new CountingOutputStream( output );
				STREAM_COPIER.copy( stream, cos );
				// The written count is kept only for stream and document writes, where no byte
				// length is held.
				byteCount = cos.getByteCount();
			}
		} else if ( document != null) {
			CountingOutputStream cos = new CountingOutputStream( output );
			XmlUtils.writeDocument( document, new BufferedOutputStream( cos ) );
			byteCount = cos.getByteCount();
		} else if (json != null) {
			output.write(toJsonBytes());
		}
		// The deflater is finished so the compressed trailer gets written, without closing the
		// underlying output.
		if(output instanceof DeflaterOutputStream) {
			((DeflaterOutputStream) output).finish();
		}
	}


	/**
	 * Returns true if and only if this DataFunnel holds only data that are already
	 * in memory (i.e. not a stream).
	 */
	public boolean isInMemoryOnly() {
		// Any mime content or unit means the data is not held only in memory.
		if ((this.getMimeUnit() != null) || (this.getMimeContent() != null)) {
			return false;
		} else if (this.rawBytes != null) {
			return true;
		} else
			return ((this.stream == null) && (this.document != null || json != null));
	}


	/**
	 * When true, the data reads as zero bytes and {@link #process(ProcessState)} skips its checks.
	 *
	 * @return the bypass flag
	 */
	public final boolean isBypass() {
		return bypass;
	}

	/**
	 * Sets the bypass.
	 *
	 * @param bypass the new bypass
	 */
	public final void setBypass(boolean bypass) {
		this.bypass = bypass;
	}


	/**
	 * Returns the inverse of the retained flag.
	 *
	 * @return
	 */
	public final boolean isClearable() {
		return !retained;
	}

	/**
	 * Sets the retained flag.
	 *
	 * @param retained the new retained flag
	 */
	public final void setRetained(boolean retained) {
		this.retained = retained;
	}

	/**
	 * Report this security criterion to the {@link IdpManager}, then throw
	 * {@param ex} wrapped in a {@link DataFunnelExportException}.
	 *
	 * @param idpCriterion
	 * @param ex
	 * @throws DataFunnelExportException
	 */
	public void raiseCriterion(ProcessState processState, IdpCriterion idpCriterion, Exception ex) throws DataFunnelExportException {
		try {
			if (processState != null) {
				IdpManager.getInstance().recordNamedValue(Integer.valueOf(idpCriterion.getId()), "", "", processState);
			}
		} catch (LowMemoryException | ConstraintException e) {
			throw new DataFunnelExportException(e);
		}
		// This always throws. If recording the criterion fails, that failure is thrown in place of
		// ex.
		throw new DataFunnelExportException(ex);
	}

	public long getLength() throws DataFunnelExportException {
		long len = 0L;
		AttachmentList m = getMimeUnit();
		AttachmentList c = getMimeContent();
		// A mime unit or mime content is measured by its total size, and plain data by getSize.
		if ( m != null ) {
			len = m.getTotalSize();
		} else if ( c != null && !( c instanceof ImportedAttachmentList ) ) {
			len = c.getTotalSize();
		} else {
			len = getSize();
		}
		return len;
	}


	/**
	 * Sets the known byte count of the data.
	 *
	 * @param byteCount
	 */
	public void setByteCount(long byteCount) {
		this.byteCount = byteCount;
	}


	/**
	 * Should this instance be spilled rather than held in memory?
	 *
	 * @param sizeEstimate compared with the default maximum XML size.
	 * @return true when bypassed, when only an oversized compiled document is held,
	 * or when the estimate exceeds the default maximum XML size.
	 */
	public boolean needsSpill( long sizeEstimate ) {
		// Spilling is advised when bypassed, when an estimate is over the default XML size, or
		// when an oversized parsed document is the only form held and no byte count is known.
		return isBypass() ||
			(mimeUnit == null && mimeContent == null
			&& rawBytes == null &&
			byteCount == 0L &&
			document != null && oversized) ||
			sizeEstimate > IdpManager.DEFAULT_MAX_XML_SIZE;
	}

	/**
	 * @return true when a document is held, or when no JSON is held and the
	 * bytes look like XML
	 * @see XmlUtils#looksLikeXml(byte[])
	 */
	public boolean isXmlContent() {
		try {
			return hasDocument() || !hasJson() && XmlUtils.looksLikeXml(getBytes());
		} catch (DataFunnelExportException e) {
			return false;
		}
	}

	/**
	 * @return true when the content cannot be read as an XML document
	 */
	public boolean isBinaryContent() {
		return !isXmlContent();
	}

	/**
	 * Return true when JSON is held, or when no document is held and the bytes look like JSON.
	 */
	public boolean isJsonContent(){
		try {
			return hasJson() || !hasDocument() && JsonUtil.looksLikeJsonBytes( getBytes() );
		} catch (DataFunnelExportException e) {
			return false;
		}
	}

	/**
	 * Return the body text for this data, decoded as UTF-8.
	 *
	 * @return the text of the bytes returned by {@link #getBytes()}
	 */
	public String getText() throws DataFunnelExportException {
		return StringUtils.newStringUtf8(this.getBytes());
	}

}
