/*
 * Matches a policy's regular expressions against request content and, when the policy has
 * replacements, rewrites the matched content in place. The public entry points first check the
 * size with checkMatchSize, then pick one of two routes. Policies with replacements load the
 * content into memory, as a String or DOM, and run it through applyRegexMatch, writing the result
 * back only when something was replaced. Policies without replacements are matched by streaming
 * through matchStream or matchXmlStream, and stop at the first hit. Each step reports through a
 * RegexFilterResult, which carries the matched text, the regex that hit, the matched substring and
 * the replaced flag.
 */
package com.ralreza.server.filter;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.mime.AbstractMimeMessage;
import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.MatchProcessingException;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.logging.StopParsingException;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.ZipReader;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.EncodingDetector;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlParserPool;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.mail.MessagingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * A class containing static methods which match content against the regular expressions of a policy and, where the
 * policy has replacements, rewrite the matched content.  Each entry point is specialized for a kind of content:
 * 
 * matchDocument()  Matches an XML document, either as a DOM tree or as a stream.
 * 
 * matchFunnel()	Matches the MIME parts provided by a DataFunnel, including ZIP archives, and the text of the
 * 			document's elements.
 * 
 * matchBytes()		Matches the raw bytes of a DataFunnel.
 * 
 * matchHttpRequestParameters()	Matches the query string of a request.
 */

public final class RegexFilterPolicyMatcher
{
	/**
	 * Controls how the data of a DOM text node becomes bytes or a string for matching, and how a
	 * rewritten string is stored back: IDENTITY leaves strings as they are, BASE64 decodes and
	 * encodes them with the given charset.
	 */
	public static enum Encoding
	{
		IDENTITY,
		/**
		 * BASE64 overrides all three methods, so matchNode sniffs the decoded bytes and matches
		 * the decoded text.
		 */
		BASE64 {
			@Override
			public String encode (String s, String encoding) throws UnsupportedEncodingException
			{
				return Base64Codec.encodeToString(s.getBytes(encoding));
			}
			
			@Override
			public String decode (String s, String encoding) throws UnsupportedEncodingException
			{
				return new String(Base64Codec.decode(s),encoding);
			}
			
			@Override
			public byte[] decode (String s)
			{
				return Base64Codec.decode(s);
			}
			
		};
		
		/**
		 * The default gives the UTF-8 bytes of the string; these are used only for content-type
		 * sniffing, never for matching.
		 */
		public byte[] decode (String s)
		{
			return StringUtils.getUtf8Bytes(s);
		}
		
		public String decode (String s, String encoding) throws UnsupportedEncodingException 
		{
			return s;
		}
		
		public String encode (String s, String encoding) throws UnsupportedEncodingException 
		{
			return s;
		}
		
		
	}
	private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
	/**
	 * Upper bound on the header codes that isValidCharCodes inspects.
	 */
	public static final int MAX_ENTRIES = 16;
	/**
	 * Codes from 0 to 126 count as ASCII text; 127 and above make content non-text.
	 */
	public static final int ASCII_LIMIT = 127;
	protected static final long UNLIMITED_SIZE = Long.MAX_VALUE;
	/**
	 * Largest size rewritten in memory; matchDocument streams larger documents, and checkMatchSize
	 * rejects replacement policies above it.
	 */
	private static final long REPLACE_SIZE_LIMIT = AbstractMimeMessage.maxBufferSize;
	
	private RegexFilterPolicyMatcher () { }
	
	/**
	 * Puts src's regexes ahead of master's by passing src's array first to concat, and stores the
	 * joined array in master. Either policy having replacements raises IllegalArgumentException,
	 * so only detect-only policies are merged.
	 */
	static void mergeRegexes (RegexFilterPolicy master, RegexFilterPolicy src)
	{
		if (src.hasReplacements() || master.hasReplacements()) {
			throw new IllegalArgumentException();
		}
		String[] masterList = master.getOrderedRegexArray();
		String[] srcList = src.getOrderedRegexArray();
		master.setOrderedRegexArray(ArrayUtils.concat(srcList,masterList));
	}
	/**
	 * With compress, any size above Integer.MAX_VALUE fails; for example, 3,000,000,000 bytes
	 * exceeds 2,147,483,647 and throws. Without compress, no long can exceed Long.MAX_VALUE, so
	 * only the replacement check can fail.
	 */
	private static final void checkMatchSize (RegexFilterPolicy policy, long dataSize, boolean compress) throws ProcessException
	{
		long maxSize = compress?Math.min(Integer.MAX_VALUE, Long.MAX_VALUE):Long.MAX_VALUE;
		if (dataSize > maxSize) {
			LOGGER.warning("REGEXFILTER_MATCHER_MATCH_TOO_BIG",maxSize);
			throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("REGEXFILTER_MATCHER_MATCH_TOO_BIG",maxSize));
		}
		else if ( policy.hasReplacements() && dataSize > (compress?Math.min(Integer.MAX_VALUE, REPLACE_SIZE_LIMIT):REPLACE_SIZE_LIMIT)) {
			String naturalName = policy.getDisplayName();
			LOGGER.warning("REGEXFILTER_MATCHER_REPLACE_TOO_BIG",naturalName);
			throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("REGEXFILTER_MATCHER_REPLACE_TOO_BIG",naturalName));
		}
	}
	/**
	 * Works in two phases: first each MIME part of the funnel, then, if the state is committed,
	 * the text of every element of the funnel's document. Without replacements it returns on the
	 * first match; with them it visits everything and writes the document back when something
	 * changed.
	 */
	public static RegexFilterResult matchFunnel(boolean compress, ProcessState state, DataFunnel body, RegexFilterPolicy policy) throws MessagingException, ProcessException, IOException, DataFunnelExportException, MatchProcessingException
	{
		RegexFilterResult result = new RegexFilterResult();
		// With no MIME content, the element phase is skipped as well.
		if (body.getMimeContent() == null) {
			return result; //------------------------------------------------------------------------------------------------------------------->
		}
		String charEncoding = XmlUtils.resolveEncoding(body,state);
		List<MimePart> parts = body.getMimeContent().getParts();
		List<MimePart> modified = new ArrayList<MimePart>();
		for (MimePart part: parts) {
			// The resolved name labels log lines and wrapped exceptions for this part.
			String headerValue = resolveAttachmentType(part);
			try {
			   // Parts that are neither XML nor (uncompressed) text are skipped, except ZIP
			   // parts, which are read as archives.
			   if (!part.isXml() && (!part.isText() || compress)) { 
				   if (part.isZip()) {
					   logAttachmentContentType(part,headerValue);
					   try (InputStream inpStream = part.getRawStream()) {
						   // A ZIP part is read as an archive; matchZipStream refuses policies
						   // with replacements, so this route only detects.
						   RegexFilterResult subResult = matchZipStream(compress,policy,inpStream,0,headerValue,state,new StringBuilder(headerValue));  //header/attachment-name
						   if (subResult.isMatchFound()) {
							   result = subResult;
						   }
						   // Only detect-only policies stop early; replacement policies keep going
						   // to rewrite the remaining parts.
						   if (result.isMatchFound() && !policy.hasReplacements()) { 
							   return result;
						   }
					   }
				   }
				   continue; //next item in for ---------------------------------------->
			   }
			   
			   //XML parts, and text parts when not compressed, are matched directly
			   logAttachmentContentType(part,headerValue);
			   
			   //take the charset from the Content-Type, if present
			   String partEncoding = charEncoding;
			   // Takes the charset from the second space-separated token, e.g. "text/xml;
			   // charset=UTF-8" gives "charset=UTF-8", which splits into "charset" and "UTF-8".
			   // Any other shape keeps the funnel's encoding.
			   String contentType[]= part.getContentType().split(" ");  //delimiter is: 1 space
			   if (contentType.length > 1) {
				   String attrs[] = contentType[1].split("=");
				   if (attrs.length == 2 && attrs[0].equals("charset")) {
					   partEncoding = attrs[1];
				   }
			   }
			  // XML parts go to matchPart and text parts to matchPartText; the latter may fill in
			  // the shared result object directly.
			  RegexFilterResult subResult =  part.isXml()?matchPart(compress,part,partEncoding,policy,state):matchPartText(part,policy,result,partEncoding);
			  if (subResult.isMatchFound()) {
				  result = subResult;
			  }
			  // result holds the last sub-result that matched. The policy reference name is set
			  // only on the early-return path.
			  if (result.isMatchFound()) {
				  if (!policy.hasReplacements()) {
					  result.setName(policy.getReferenceName()); 
					  return result; //-------------------------------------------> return result
				  }
				  // modified records the parts that matched under a replacement policy; the
				  // element phase uses it to copy their new bytes into the document.
				  modified.add(part); //only gather if replacements and there is a match
			  }
			}
			catch (MatchProcessingException exx) {
				// Rethrown unchanged so the innermost part or entry name survives; any other
				// failure is wrapped with this part's name.
				throw exx;
			}
			catch (Exception ex) { //wrap any other failure with the name of the part
				throw new MatchProcessingException(headerValue,ex);
			}
		}
		
		//Match the text of the document's elements; elements holding the content of a replaced part receive
		//the part's new content, BASE64 encoded.
		if (!state.isCommitted()) {
			// The element phase runs only once the state is committed.
			return result; //------------------------>
		}
		boolean touched = false;
		List<Node> dommed = new ArrayList<Node>();
		Document dom = body.getDocument();
		XmlUtils.collectMatching(dom, dommed, Node.ELEMENT_NODE);
		charEncoding = XmlUtils.resolveEncoding(body, state);
		List<MimePart> mpl = state.getMimeParts();
		for (Node n : dommed) {
			// An element whose first text child is a part's DOM node, or whose base64-decoded data
			// equals a part's raw bytes, is not matched again. Instead, it receives the new
			// content of any modified part whose node text equals its own.
			if (isAlreadyReplaced(mpl, n)) {
			   if (!modified.isEmpty()) {
				  for (MimePart part: modified) {
					  Node e = part.getDomNode();
					  if (e.getTextContent().equals(n.getTextContent())) {
						  String bt = Base64Codec.encodeChunked(part.getRawBytes(),0);
						  e.setNodeValue(bt);
						  n.setNodeValue(bt);
						  touched = true;
					  }
				  }
				  
			   }
			}
			else {
			   // Every other element is matched recursively with BASE64, so its text is decoded
			   // before matching or archive sniffing.
			   RegexFilterResult subResult = matchNode(state,n,policy,Encoding.BASE64,charEncoding);
			   if (subResult.isMatchFound()) {
				   result = subResult;
			   }
			   if (result.isMatchFound() && !policy.hasReplacements()) {
				   return result;
			   }

			}
		}
      // The document goes back into the funnel only if a replacement policy matched or a part's
      // content was copied in.
      if ((result.isMatchFound() && policy.hasReplacements())||touched) {
    	  body.setDocument(dom);
      }
		return result;
	}

	/**
	 * Builds the log data only when fine logging is on, and skips parts with no detected content.
	 */
	private static void logAttachmentContentType(MimePart part,String attachmentName) {
		if (LOGGER.isFineEnabled()) {
			String mt = part.getCurrentContent();
			if (!StringUtils.isEmpty(mt)) {
				LOGGER.fine("MATCH_CONTENT_TYPE_DETECTED_IN_ATTACHMENT", new Object[]{attachmentName,mt,part.getCurrentSource()});
			}
		}
	}
	
	/**
	 * Returns the first non-empty value among part id, disposition name and part path, or "N/A"
	 * when all three are empty.
	 */
	private static String resolveAttachmentType(MimePart part) {
		String ct = part.getPartId();
		if (!StringUtils.isEmpty(ct)) {
			return ct; //------------------------------------>
		}
		ct = part.getDispositionName();
		if (!StringUtils.isEmpty(ct)) {
			return ct; //------------------------------------>
		}
		ct = part.getPartPath();
		if (!StringUtils.isEmpty(ct)) {
			return ct; //------------------------------------>
		}
		return "N/A";
	}
	
	/**
	 * Scans codes until a -1 sentinel or MAX_ENTRIES items, whichever comes first, so the array
	 * needs a -1 or at least MAX_ENTRIES items. For example, {60, 63, 120, -1} is valid, but any
	 * code of 127 or more, or below 0, makes it false.
	 */
	public static boolean isValidCharCodes (int[] list)
	{
		for (int k = 0; k < MAX_ENTRIES && list[k] != -1; ++k) {
			if (list[k] < 0 || list[k] >= ASCII_LIMIT) {
				return false; //------------------------------------------------------------------------>
			}
		}
		return true;
	}
	
	/**
	 * False when there is no part list, when the node has no children, or when its first child is
	 * not text.
	 */
	private static boolean isAlreadyReplaced (List<MimePart> mpl, Node n) throws DOMException, MessagingException, IOException
	{
		if (mpl == null) {
			return false;
		}
		if (!n.hasChildNodes()) {
			return false;
		}
		Node data = n.getFirstChild();
		if (!(data instanceof Text)) {
			return false; //-------------------------------------------------------------------------->
		}
		Text t = (Text)data;
		for (MimePart mp : mpl) {
			// A match on either the same DOM node or identical decoded bytes counts as already
			// handled.
			if (mp.getDomNode().equals(data) || Arrays.equals(mp.getRawBytes(),Base64Codec.decode(t.getData()))) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Always checked with the compressed limits. When compress is off, the XML part is matched as
	 * plain text.
	 */
	private static RegexFilterResult matchPart(boolean compress, MimePart part, String charEncoding, RegexFilterPolicy policy, ProcessState state) throws ProcessException, MessagingException, SAXException, IOException, DataFunnelExportException
	{
		RegexFilterResult result = new RegexFilterResult();
		checkMatchSize(policy,part.getSize(),true);
		if (!compress) {
			return matchPartText(part, policy,result,charEncoding);
		}
		
		if (policy.hasReplacements()) {
			// Replacement route: parse the part into a DOM, match its text nodes as-is, and
			// reserialize into the part whenever a match is found, even if nothing was replaced.
			try (InputStream inp = part.getRawStream())
			{
				charEncoding = EncodingDetector.detect(inp, charEncoding);
				DocumentBuilderPool dbPool = DocumentBuilderPool.getInstance();
				DocumentBuilder db = null;
				try {
					db = dbPool.acquire();
					Document doc = db.parse(inp);
					result = matchNode(state, doc, policy, Encoding.IDENTITY, charEncoding);
					if (result.isMatchFound()) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						XmlUtils.writeDocument(doc, new BufferedOutputStream(bos));
						part.setBytes(bos.toByteArray());
					}
				}
				catch  (ParserConfigurationException ce) {
					throw new DataFunnelExportException(ce); 
				}
				finally {
					if (db != null) {
						// The builder goes back to the pool in finally, so a parse failure does
						// not hold it.
						dbPool.release(db);
					}
				}
			}
		}
		else {
			// Detect-only route: a streaming SAX parse with no DOM in memory.
			result =  matchXmlStream(part.getRawStream(),policy);
		}
		return result;
	}
	
	/**
	 * Replacement route: decodes the whole part with the detected charset, applies the regexes and
	 * re-encodes only on replacement. Otherwise the stream is searched. The caller's result is
	 * filled in and returned on the replacement route.
	 */
	private static RegexFilterResult matchPartText (MimePart part, RegexFilterPolicy policy, RegexFilterResult result, String charEncoding) throws MessagingException, IOException, ProcessException
	{
		try (InputStream inp = part.getRawStream())
		{
			charEncoding = EncodingDetector.detect(inp,charEncoding);
			if (policy.hasReplacements()) {
				result.setMatched(new String(part.getRawBytes(),charEncoding));
				result.setHeaderValue(resolveAttachmentType(part));
				applyRegexMatch(policy, result);
				if (result.isReplaced()) {
					part.setBytes(result.getMatched().getBytes(charEncoding));
				}
			}
			else {
			  result = matchStream(inp,charEncoding,policy);
			}
		}
		return result;
	}
	
	/**
	 * Applies a list of regular expressions to the entries of a compressed archive.  Nested archives are processed
	 * recursively with an incremented depth; XML entries are matched only if compress is set.
	 */
	private static RegexFilterResult matchZipStream (boolean compress, RegexFilterPolicy policy, InputStream inpStream, int depth, String attachName, ProcessState state, StringBuilder path) throws LowMemoryException, ProcessException, IOException, ConstraintException, MatchProcessingException
	{
		RegexFilterResult result = new RegexFilterResult();
		// Archive entries are only read, never rewritten, so replacement policies fail here.
		if (policy.hasReplacements()) {
			LOGGER.warning("REGEXFILTER_MATCHER_ZIP_REPLACE",policy.getDisplayName());
			throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("REGEXFILTER_MATCHER_ZIP_REPLACE",policy.getDisplayName()));
		}
		IdpCriterion c = IdpCriterion.MAX_ARCHIVE_RECURSION;
		// Reports the current nesting depth, under the attachment name, for the archive-recursion
		// criterion before reading.
		IdpManager.getInstance().recordCriterionValue(c.getId(),depth,attachName,state);
			
		ZipReader zr = new ZipReader(inpStream);
		try {
			ZipEntry entry = zr.getNextEntry();
			// Stops at the first matching entry; a replacement policy never gets this far.
			while (!result.isMatchFound() && entry != null) {
				try {
					if (entry.isDirectory()) {
						entry = zr.getNextEntry();
						continue; //---------->
					}
					String eName = entry.getName();
					String matchKey = eName.toLowerCase();
					// Entries are chosen by lower-cased name, so "Data.ZIP" is recursed into,
					// ".xml" entries are matched only when compress is set, and every other entry
					// is skipped.
					if (matchKey.endsWith(".zip")) {
						 // Nested archives read from the current reader, and each gets its own
						 // copy of path, so sibling entries don't pile up in it.
						 RegexFilterResult subResult =  matchZipStream(compress,policy, zr, depth+1,attachName+"/"+eName,state,new StringBuilder(path).append("/").append(eName));
						 if (subResult.isMatchFound()) {
							 result = subResult;
						 }
					}
					else if (compress && matchKey.endsWith(".xml")) { 
						RegexFilterResult subResult = matchXmlStream(zr,policy);
						if (subResult.isMatchFound()) {
							result = subResult;
						}
					}
					entry = zr.getNextEntry();
				}
				catch (MatchProcessingException exx) {
					throw exx;
				}
				catch (Exception ex) { //wrap any other failure with the path of the entry
					 // Appends the failing entry to path, e.g. "att.zip" plus "inner/a.xml" gives
					 // "att.zip/inner/a.xml".
					 String entryName = entry.getName();
						path.append("/").append(entryName);
					throw new MatchProcessingException(path.toString(),ex);
				}
			}
		} finally 
		{
			// Nested levels wrap the outer reader, so only the outermost call closes the archive.
			if (depth == 0) {
				zr.closeArchive();
			}
		}
		return result;
	}
	
	/**
	 * Applies a regular expression policy to an XML document.  The DOM tree is matched if the funnel already holds one,
	 * or if the policy has replacements and the document is small enough; otherwise the document stream is matched.
	 */
	public static RegexFilterResult matchDocument (ProcessState state, DataFunnel body, RegexFilterPolicy policy) throws ProcessException, SAXException, IOException, DataFunnelExportException
	{
		if (body.hasDocument()) {
			return matchDomDocument(state,body, policy);
		}
		// Without compress only the replacement limit applies, so a replacement policy above
		// REPLACE_SIZE_LIMIT has already thrown here.
		checkMatchSize(policy,body.getSize(),false);
		long docSize = body.getSize();
		// Reached with a size above the limit only for detect-only policies; an empty document
		// gives an empty result without parsing.
		if (docSize > REPLACE_SIZE_LIMIT || !policy.hasReplacements()) {
			RegexFilterResult result = new RegexFilterResult();
			if (docSize > 0) {
				result = matchXmlStream(body.getStream(),policy);
			}
			return result;//------------------------------------------------------>>
		}
		return matchDomDocument(state,body,policy);
	}
	

	/**
	 * The <code>matchXmlStream</code> method does a non-validating parse on the given input stream.
	 * It uses the <code>XmlPolicyHandler</code> class to perform the content verification.
	 * 
	 * @param inpStream the input stream
	 * @param policy the policy whose regular expressions are matched
	 * 
	 * @throws SAXException if a bad xml file
	 * @throws IOException if there is any I/O problem
	 */
	protected static RegexFilterResult matchXmlStream (InputStream inpStream,  RegexFilterPolicy policy)
	  throws SAXException, IOException
	{
	 // The handler builds the result; a StopParsingException only ends the parse early, and a null
	 // stream returns the handler's initial result.
	 XmlPolicyHandler handler = new XmlPolicyHandler(policy);
	 if (inpStream != null)
	 {
	 	try
	 	{
		 	XmlParserPool.parseStream(inpStream, handler, false);
	 	}
	 	catch (StopParsingException ex)
		{
	   	//ignore
		}
	 }
	 return handler.getResult();
	}
	
	/**
	 * Parses the funnel into a DOM, matches from the root element without decoding, and stores the
	 * document back only when a replacement policy matched.
	 */
	private static RegexFilterResult matchDomDocument (ProcessState state, DataFunnel body, RegexFilterPolicy policy) throws DataFunnelExportException, UnsupportedEncodingException, DOMException, ProcessException
	{
		Document doc = body.parseDocument(state);
		String charEncoding = XmlUtils.resolveEncoding(body,state);
		RegexFilterResult result = matchNode(state,doc.getDocumentElement(),policy,Encoding.IDENTITY,charEncoding);
		if (result.isMatchFound() && policy.hasReplacements()) {
			body.setDocument(doc);
		}
		return result;
	}
	/**
	 * Depth-first: the children are matched before the node's own text, and result keeps the last
	 * child that matched. Detect-only policies return on the first match. A text node is decoded
	 * by the encoder, sniffed, and then either matched as text or, when BASE64 content is
	 * non-text, matched as a ZIP or skipped.
	 */
	private static RegexFilterResult matchNode (ProcessState state, Node n, RegexFilterPolicy policy, Encoding encoder, String charEncoding) throws UnsupportedEncodingException, DOMException, ProcessException
	{
		RegexFilterResult result = new RegexFilterResult();
		if (n.hasChildNodes()) {
			NodeList kids = n.getChildNodes();
			for (int q = 0; q < kids.getLength(); ++q) {
			  RegexFilterResult subResult = matchNode(state,kids.item(q),policy,encoder,charEncoding);
			  if (subResult.isMatchFound()) {
				  result = subResult;
			  }
			  if (result.isMatchFound() && !policy.hasReplacements()) {
				  return result;//-----------------------------------------------:
			  } 
			}
		}
	   if (n instanceof Text) {
	  	  Text t = (Text)n;
	  	  byte[] rawBytes = encoder.decode(t.getData());
	  	  String contentType = detectContentType(rawBytes);
	  	  String naturalName = XmlUtils.nearestElementName(n);
	  	  
	  	  // non-text content is only matched if it is a ZIP archive
		  if (isNonTextContent(rawBytes,encoder,contentType)) {
			  if (ContentTypeUtils.isZipType(contentType)) {
				  try {
					  // Archive errors inside a text node surface as ProcessException.
					  result = matchZipStream(true,policy,new ByteArrayInputStream(rawBytes),0,naturalName,state,new StringBuilder(naturalName));
				  } 
				  catch (MatchProcessingException | ConstraintException | IOException | LowMemoryException  ex) {
					  throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("REGEXFILTER_MATCH_ZIP_FAILED",ex));
				  }
			  }
		  }
		  else {
			  // IDENTITY matches the node data as-is; BASE64 matches the decoded bytes read in
			  // charEncoding.
			  result.setMatched(encoder == Encoding.IDENTITY ? t.getData() : new String(rawBytes,charEncoding));
			  result.setHeaderValue(naturalName);
			      applyRegexMatch(policy, result); 
		  }
	  	  // Only a replacement touches the node; for example, IDENTITY "abc" with b→x stores
	  	  // "axc", and BASE64 re-encodes the new text.
	  	  if (result.isReplaced()) {
	  		  t.setData(encoder.encode(result.getMatched(),charEncoding));
	  	  }
	  	}
	  return result;
	}
	/**
	 * Any failure while sniffing yields an empty string.
	 */
	private static String detectContentType (byte[] rawBytes)
	{
	  try {
		  ByteArrayInputStream inputStream = new ByteArrayInputStream(rawBytes);
		  try {
			  return ContentTypeUtils.detectContentType(inputStream);
		  } finally {
			  inputStream.close();
		  }
	  }
	  catch (Exception ex) {
		  return "";
	  }
	}
	
	/**
	 * Treats the bytes as decoded BASE64 content, so sniffing decides.
	 */
	static boolean isBinaryContent (byte[] rawBytes)
	{
		return isNonTextContent(rawBytes,Encoding.BASE64,detectContentType(rawBytes));
	}
	
	/**
	 * IDENTITY content always counts as text. A null content type falls back to testing the header
	 * bytes for ASCII, and an IOException counts as non-text. A detected type is text only when it
	 * is XML, JSON or text.
	 */
	private static boolean isNonTextContent (byte[] rawBytes, Encoding encoder, String contentType)
	{
		if (Encoding.BASE64 != encoder) {
			return false;
		}
		boolean undetected = contentType == null;
		if (undetected) {  //fall back to checking whether the leading bytes are ASCII
			try {
			  ByteArrayInputStream inputStream = new ByteArrayInputStream(rawBytes);
			  try {
				  return !isValidCharCodes(ContentTypeUtils.readHeaderBytes(inputStream));
			  } finally {
				  inputStream.close();
			  }
			}
			catch (IOException ex) {
				return true;
			}
		}
		return !ContentTypeUtils.isXmlType(contentType) && !ContentTypeUtils.isJsonType(contentType) && !ContentTypeUtils.isTextType(contentType);
	}
	
	/**
	 * Uses the compressed size limits. With replacements, the whole body becomes one string in the
	 * resolved charset; otherwise the stream is searched.
	 */
	public static RegexFilterResult matchBytes (ProcessState state, DataFunnel body, RegexFilterPolicy policy) throws ProcessException, IOException, DataFunnelExportException
	{
		RegexFilterResult result = new RegexFilterResult();
		checkMatchSize(policy,body.getSize(),true);
		
		String charEncoding = XmlUtils.resolveEncoding(body,state);
		if (policy.hasReplacements()) {
			result.setMatched(new String(body.getBytes(),charEncoding));
			applyRegexMatch(policy, result);
			if (result.isReplaced()) {
				body.setBytes(result.getMatched().getBytes(charEncoding));
			}
			return result;
		}
		return matchStream(body.getStream(),charEncoding,policy);
	}
	
	/**
	 * Tries the policy's optimized regexes in order, skipping any whose pattern is null. The first
	 * hit sets target and pattern; a detect-only policy returns right there.
	 */
	public static void applyRegexMatch (RegexFilterPolicy policy, RegexFilterResult result) throws ProcessException
	{
		String[] regexArray = policy.getOptimizedRegexp();
	  boolean hasReplacements = policy.hasReplacements();
	  boolean occurred = false;
	  for (String regexPath : regexArray) {
		  Pattern p = policy.getPattern(regexPath);
		  if (p == null) { 
			  continue; //cannot compile...
		  }
		  
		  // Content is re-read each time, so later patterns see earlier replacements. For example,
		  // "a1b2" with \d→# then b→B becomes "a#b#", then "a#B#", with target ending as "b".
		  String content = result.getMatched();
		  Matcher m = p.matcher(content);
		  String replacement = policy.getRegexReplacement(regexPath);
		  // after the first match, only expressions with a replacement are applied
		  if ((!occurred || replacement != null) && m.find()) {
			  occurred = true;
			  result.setMatchFound(true);
			  result.setTarget(regexPath); //shows the actual regex
			  try {
			    result.setPattern(m.group());
			  } catch (IllegalStateException ex) {
				  result.setPattern(content);
			  }
			  if (!hasReplacements) {
				 return;//-----------------------------------------------------------------------------------:
			  }
			  if (replacement != null) {
				  m.reset();
				  try {
						result.setMatched(m.replaceAll(replacement));
						result.setReplaced(true);
				  }
				  catch (Exception ex)  //IndexOutOfRange, etc.
				  {
					 // A bad replacement, such as "$3" with fewer groups, is reported with the
					 // pattern, replacement and original content.
					 throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("REGEXFILTER_MATCHER_REPLACE_FAILED",new Object[] {result.getPattern(),replacement,content}));
				  }
			  }
		  }
	  }
	}
	
	/**
	 * Matches regular expressions against the query string of a request (the contents following the "?" separator).
	 * If replacements were made, the request path is rewritten with the new query string.
	 */
	public static RegexFilterResult matchHttpRequestParameters (ProcessState state, RegexFilterPolicy policy) throws ProcessException
	{
		RegexFilterResult result = new RegexFilterResult();
		if (state.isRequestOrNone()) {
			String servletPath = state.getServletPath();
			// Splits at the first '?', e.g. "/svc/a?x=1" gives "/svc/a" and "x=1". Without '?',
			// the empty query string is matched.
			int qIdx = servletPath.indexOf('?');
			String contextString = servletPath;
			String queryString = "";
			if (qIdx >= 0) {
				contextString = servletPath.substring(0,qIdx);
				queryString = servletPath.substring(qIdx+1);
			}
			result.setMatched(queryString);
			applyRegexMatch(policy, result);
			
			if (result.isReplaced()) {
				String matched = result.getMatched();
				// '?' is added back only for a non-empty query, so clearing the whole query leaves
				// "/svc/a".
				if (!StringUtils.isEmpty(matched)) {
					matched = "?"+matched;
				}
				state.setServletPath(contextString+matched);
			}
		}
		return result;
	}
	
	/**
	 * Detect-only: finds the first regex that matches anywhere in the stream and records only its
	 * target, not the matched text.
	 */
	static RegexFilterResult matchStream (InputStream inp, String charEncoding, RegexFilterPolicy policy) throws IOException
	{
		RegexFilterResult result = new RegexFilterResult();
		try { 
		  StreamCharSequence xsc = new StreamCharSequence(inp,charEncoding);
		  String[] targetArray = policy.getOptimizedRegexp();
		  for (String regexPath: targetArray) {
			  Pattern pPattern = policy.getPattern(regexPath);
			  if (pPattern == null) { 
				  continue; //pattern could not be compiled
			  }
			  // Rewinds so each pattern scans from the start of the stream.
			  xsc.rewind();
			  Matcher m = pPattern.matcher(xsc);
			  if (m.find())
			  {
				 result.setTarget(regexPath);
				 result.setMatchFound(true);
				 return result;
			  }
			  //next regex entry...
		  }
		} 
		finally 
		{
			// The stream is always closed, even when the caller also closes it; close errors are
			// ignored.
			try {
			  inp.close();
			}
			catch (IOException ex) {
				// ignore
			}
		}
		return result;
	}
}
