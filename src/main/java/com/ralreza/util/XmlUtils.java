package com.ralreza.util;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.task.XPath;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.util.XMLChar;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collection of common static utility methods for handling XML nodes and documents:
 * escaping, serializing, XPath queries, DOM navigation, markup building and namespace handling.
 */
public final class XmlUtils
{
	/**
	 * Prefix used for declaring ad hoc namespaces.
	 */
	public static final String NAMESPACE_PREFIX = "ns";

	/**
	 * System logger obtained from {@link LoggingManager}.
	 */
	public static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

	/**
	 * Initial capacity of each pool of compiled XPath instances.
	 */
	private static final int POOL_CAPACITY = 75;
	
	/**
	 * Number of characters to indent nested XML elements when pretty-printing.
	 */
	private static final int INDENT_WIDTH = 2;

	/**
	 * Pools of compiled XPath instances, keyed by XPath expression, so that a repeatedly used
	 * expression does not have to be parsed again.
	 */
	private static final Map<String, XPathPool> PATH_CACHE = new HashMap<>();

	/**
	 * The XML declaration with no standalone attribute.
	 */
	public static final String DECLARATION_WITHOUT_STANDALONE;

	/**
	 * The XML declaration with standalone="no".
	 */
	public static final String XML_DECLARATION;

	/**
	 * Both declarations are built with the tag and attribute helpers.
	 * DECLARATION_WITHOUT_STANDALONE becomes <?xml version="1.0" encoding="UTF-8"?> and
	 * XML_DECLARATION is the same with standalone="no" before "?>". The helpers called here read
	 * no static fields.
	 */
	static
	{
		final StringBuilder builder = new StringBuilder();
		// False leaves "<?xml" open so the attributes can follow.
		appendTagStart(builder, "?xml", false);
		appendAttribute(builder, "version", "1.0");
		appendAttribute(builder, "encoding", "UTF-8");
		// closed on a copy; the builder goes on with the standalone attribute
		DECLARATION_WITHOUT_STANDALONE = builder + "?>";
		appendAttribute(builder, "standalone", "no");
		builder.append("?>");
		XML_DECLARATION = builder.toString();
	}

	/**
	 * Don't allow instantiation.
	 */
	private XmlUtils()
	{
	}

	/**
	 * Convert a string to its representation in XML markup. Replaces '<', '>', '&', '"' and '\''
	 * with their entities. Characters that are not valid in XML are written as '#' followed by their
	 * hexadecimal code. If the argument is null, this returns null.
	 *
	 * @param source A string value to escape for use typically inside a tag.
	 * @return The escaped text.
	 * @see #escapeAttributeValue(java.lang.String) 
	 */
	public static final String escapeMarkup(String source)
	{
		return escape(source, false);
	}

	/**
	 * Convert a string to its representation in an XML attribute value. Escapes as
	 * {@link #escapeMarkup(java.lang.String)} does, and also writes tab, line feed and carriage return
	 * as character references. If the argument is null, this returns null.
	 *
	 * @param source A string value to escape for use typically inside an XML attribute.
	 * @return The escaped text.
	 * @see #escapeMarkup
	 */
	public static final String escapeAttributeValue(String source)
	{
		return escape(source, true);
	}

	/**
	 * Low-level utility behind {@link #escapeMarkup(java.lang.String)} and
	 * {@link #escapeAttributeValue(java.lang.String)}.
	 *
	 * @param s text to escape, may be null
	 * @param attribute whether the string will appear in an attribute position
	 * @return the escaped text, or null for null
	 */
	private static final String escape(final String s, final boolean attribute)
	{
		if (null == s)
		{
			return null;
		}
		final int length = s.length();
		// Each input character yields at least one output character, so the input length is a
		// lower bound for the capacity.
		final StringBuilder buffy = new StringBuilder(length);
		char k;
		for (int i = 0; i < length; i++)
		{
			k = s.charAt(i);
			if (Character.isHighSurrogate(k) && i + 1 < length && Character.isLowSurrogate(s.charAt(i + 1)))
			{
				// A surrogate pair encodes one supplementary character and is appended as is.
				buffy.append(k).append(s.charAt(++i));
				continue;
			}
			// Entities are checked first in both modes. For example, a<"b> escapes to
			// a&lt;&quot;b&gt;.
			switch (k)
			{
				case '<':
					buffy.append("&lt;");
					break;
				case '>':
					buffy.append("&gt;");
					break;
				case '&':
					buffy.append("&amp;");
					break;
				case '"':
					buffy.append("&quot;");
					break;
				case '\'':
					buffy.append("&apos;");
					break;
				default:
					// for the rest, check if we even need to escape it
					if(attribute)
					{
						// Tab, line feed and carriage return become character references because a
						// parser normalizes literal ones in an attribute value to spaces. For
						// example, "a\tb" is written as a&#x9;b.
						switch(k)
						{
							case(9):
								buffy.append("&#x9;");
								break;
							case(10):
								buffy.append("&#xA;");
								break;
							case(13):
								buffy.append("&#xD;");
								break;
							default:
								appendXmlChar(buffy, k);
								break;
						}
					}
					else
					{
						// In element content these three characters are valid XML and are appended
						// as they are.
						appendXmlChar(buffy, k);
					}
			}
		}
		return buffy.toString();
	}

	/**
	 * If the XML character is valid, append it as is.
	 * Otherwise, append '#' followed by the character's hexadecimal code.
	 */
	private static void appendXmlChar(final StringBuilder buffy, final char k)
	{
		// A character XMLChar rejects is written as plain text rather than a character reference.
		// For example, U+001F becomes #1f, with the hex in lower case.
		if(XMLChar.isValid(k))
		{
			buffy.append(k);
		}
		else
		{
			buffy.append("#").append(Integer.toHexString(k));
		}
	}

	/**
	 * Convert a string containing XML-style character entities to plain text. In
	 * particular, converts &lt; to '<' and so on.
	 *
	 * @param inputString text containing XML-style character entities
	 *
	 * @return string containing none of the XML-style character entities
	 */
	public static String unescape(String inputString)
	{
		String converted;
		// The argument must not be null. Each pattern goes to replaceAll as a regular expression,
		// and none contains a metacharacter. &lt; and &gt; are replaced before &amp;, so
		// "&amp;lt;" yields "&lt;" and not "<".
		converted = inputString.replaceAll("&lt;", "<");
		converted = converted.replaceAll("&gt;", ">");
		converted = converted.replaceAll("&amp;", "&");
		converted = converted.replaceAll("&quot;", "\"");
		converted = converted.replaceAll("&apos;", "'");
		converted = converted.replaceAll("&#xd;", "\n");
		return converted;
	}

	/**
	 * Serializes a document to a byte array, without indenting.
	 *
	 * @param document contents
	 *
	 * @return The serialized document, in the document's own encoding.
	 * @throws IOException If the document could not be written.
	 */
	public static byte[] serializeDocument(final Document document) throws IOException
	{
		final ByteArrayOutputStream buffy = new ByteArrayOutputStream();
		writeDocument(document, buffy);
		return buffy.toByteArray();
	}

	/**
	 * Serialize a document to a byte array, indented by {@link #INDENT_WIDTH} if requested.
	 *
	 * @param document The content of interest, as a DOM instance.
	 * @param indent whether to indent the output
	 * @return The serialized document, in the document's own encoding.
	 * @throws IOException If the document could not be written.
	 */
	public static byte[] serializeDocumentWithIndent(final Document document, boolean indent) throws IOException
	{
		final ByteArrayOutputStream buffy = new ByteArrayOutputStream();
		writeDocumentFormatted(document, buffy, indent);
		return buffy.toByteArray();
	}

	/**
	 * Write a DOM document to an output stream without indenting.
	 *
	 * @param document Some XML content
	 * @param output Output sink.
	 * @throws IOException If there's any I/O issue writing the XML out.
	 * @see #writeDocumentFormatted(Document, OutputStream, boolean)
	 */
	public static void writeDocument(final Document document, final OutputStream output) throws IOException
	{
		writeDocumentFormatted(document, output, false);
	}

	/**
	 * Write a DOM document to an output stream, using the encoding and XML version recorded in the
	 * document if it is a known implementation. HTML documents are written by a transformer; all others
	 * by an XML serializer, including the XML declaration and document type.
	 *
	 * @param document Some XML content
	 * @param output Output sink.
	 * @param indent Whether to indent by {@link #INDENT_WIDTH}; otherwise whitespace is preserved
	 * @throws IOException If there's any I/O issue writing the XML out.
	 */
	public static void writeDocumentFormatted(final Document document, final OutputStream output, boolean indent) throws IOException
	{
		/*
		detect what kind of document we are looking at
		 */
		final String method = OutputFormat.whichMethod(document);
		/*
		encoding and version are only known for these implementations
		 */
		String encoding = null;
		String version = null;
		
		// Only these two implementations record an encoding and a version. For any other document
		// both stay null and are passed on as null.
		if(document instanceof DocumentImpl)
		{
			final DocumentImpl dflt = (DocumentImpl)document;
			encoding = dflt.getXmlEncoding();
			version = dflt.getXmlVersion();
		}
		else if(document instanceof com.ralreza.hermes.dom.DocumentImpl)
		{
			final com.ralreza.hermes.dom.DocumentImpl doc = (com.ralreza.hermes.dom.DocumentImpl)document;
			encoding = doc.getEncoding();
			version = doc.getVersion();
		}
		// Anything other than "html" is written with method "xml", whatever whichMethod returned.
		if(method.equals("html"))
		{
			try
			{
				final Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.METHOD, "html");
				// HTML output is never indented, regardless of the indent argument.
				transformer.setOutputProperty(OutputKeys.INDENT, "no");
				if(encoding != null)
				{
					transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
				}
				transformer.transform(new DOMSource(document), new StreamResult(output));
			}
			catch(final TransformerException xform)
			{
				// The method declares only IOException, so a transformer failure is rethrown as
				// one. Only the message is carried over.
				throw new IOException(xform.getMessage());
			}
		}
		else
		{
			final OutputFormat format = new OutputFormat("xml",encoding,indent);
			format.setVersion(version);
			// Document output always includes the XML declaration and the document type, unlike
			// the element and fragment serializers below.
			format.setOmitXMLDeclaration(false);
			format.setOmitDocumentType(false);

			// Without indenting, preserve-space makes the serializer write whitespace text as it
			// stands in the DOM.
			if(indent)
			{
				format.setIndent(INDENT_WIDTH);
			}
			else
			{
				format.setPreserveSpace(true);
			}
			new XMLSerializer(output, format).serialize(document);
		}
	}

	/**
	 * Serialize a document, indented, to a byte array.
	 * @param document The content of interest, as a DOM instance.
	 * @return The serialized document, in the document's own encoding.
	 * @throws IOException If there's any I/O issue writing the XML out.
	 */
	public static byte[] documentToBytes(final Document document) throws IOException
	{
		// Both the byte and string forms serialize with indenting, unlike serializeDocument.
		return serializeWith(document, ByteArrayOutputStream::toByteArray);
	}

	/**
	 * Serialize a document, indented, to a string.
	 * @param document The content of interest, as a DOM instance.
	 * @return The serialized document, decoded with the platform's default charset.
	 * @throws IOException If there's any I/O issue writing the XML out.
	 */
	public static String documentToString(final Document document) throws IOException
	{
		return serializeWith(document, ByteArrayOutputStream::toString);
	}

	/**
	 * Serializes a document, indented, into a buffer and converts the buffer to the result.
	 * @param document XML content
	 * @param ingacted Function turning the filled buffer into the result, whether a byte array or a string
	 * @param <T> Type for the result.
	 * @return The result T that is expected
	 * @throws IOException If there's any I/O issue writing the XML out.
	 */
	private static <T> T serializeWith(Document document, final Function<ByteArrayOutputStream, T> ingacted) throws IOException
	{
		// Closing a ByteArrayOutputStream has no effect. The buffer is converted inside the block,
		// before the close.
		try(final ByteArrayOutputStream stream = new ByteArrayOutputStream())
		{
			writeDocumentFormatted(document, stream, true);
			return ingacted.apply(stream);
		}
	}

	/**
	 * Serialize a portion of a document rooted at a particular element as a byte array,
	 * without the XML declaration.
	 * @param element The content of interest, as a DOM instance.
	 * @return The serialized element, in the owner document's encoding.
	 * @throws IOException If there's any I/O issue writing the XML out.
	 */
	public static byte[] elementToBytes(Element element) throws IOException
	{
		// The true is omitxml, not indenting, so the output has no XML declaration and no
		// indenting.
		return elementToBytesIndented(element,true);
	}

	/**
	 * Serialize a portion of a document rooted at a particular element as a byte array, without indenting.
	 * @param element The content of interest, as a DOM instance.
	 * @param omitxml whether to omit the XML declaration
	 * @return The serialized element, in the owner document's encoding.
	 * @throws IOException If there's any I/O issue writing the XML out.
	 */
	public static byte[] elementToBytesIndented(Element element, boolean omitxml) throws IOException
	{
		return serializeElement(element, false, omitxml);
	}

	/**
	 * Serialize a portion of a document rooted at a particular element.
	 * @param element The content of interest, as a DOM instance.
	 * @param indented whether to indent
	 * @param omitxml whether to omit the XML declaration, a.k.a. <code>&lt;?xml ?&gt;</code>
	 * @return The serialized element, in the owner document's encoding.
	 * @throws IOException If there's any I/O issue writing the XML out.
	 */
	public static byte[] serializeElement(Element element,boolean indented, boolean omitxml) throws IOException
	{
		// getDocumentEncoding is null for implementations other than Xerces and Hermes, and that
		// null is passed on to the output format.
		return serializeElementInEncoding(element,
			getDocumentEncoding(element.getOwnerDocument()), indented, omitxml);
	}

	/**
	 * Utility for serializing a portion of tree, without indenting and with the XML declaration.
	 * @param element The context of interest.
	 * @param encoding XML encoding.
	 * @return XML in such character encoding.
	 * @throws IOException If there's any I/O issue writing the XML out.
	 */
	public static byte[] elementToBytesInEncoding(Element element,String encoding) throws IOException
	{
		return serializeElementInEncoding(element, encoding, false, false);
	}

	/**
	 * Utility for serializing a portion of tree.
	 * @param element The context of interest.
	 * @param encoding XML encoding.
	 * @param indented whether to indent
	 * @param omitxml whether to omit the XML declaration, a.k.a. <code>&lt;?xml ?&gt;</code>
	 * @return XML in such character encoding.
	 * @throws IOException If there's any I/O issue writing the XML out.
	 */
	public static byte[] serializeElementInEncoding(Element element,String encoding,boolean indented, boolean omitxml) throws IOException
	{
		final ByteArrayOutputStream buffy = new ByteArrayOutputStream();
		final OutputFormat format = new OutputFormat("xml", encoding, indented);
		format.setOmitXMLDeclaration(omitxml);
		// Element output never carries the document type, whatever omitxml says.
		format.setOmitDocumentType(true);
		format.setPreserveSpace(true);          
		new XMLSerializer(buffy, format).serialize(element);
		return buffy.toByteArray();
	}

	/**
	 * Serialize a document fragment as a byte array, in the encoding of its owner document.
	 * @param frag Fragment of document.
	 * @return Fragment content in such encoding, with an XML declaration.
	 * @throws IOException If there's any I/O issue writing the XML out.
	 */
	public static byte[] fragmentToBytes(final DocumentFragment frag) throws IOException
	{
		// As with elements, the encoding is null for document implementations other than Xerces
		// and Hermes.
		return fragmentToBytesInEncoding(frag, getDocumentEncoding(frag.getOwnerDocument()));
	}

	/**
	 * Serialize a document fragment in the given character encoding.
	 * @param fragment Content to serialize.
	 * @param encoding XML encoding.
	 * @return XML content in the given encoding, with an XML declaration but no document type.
	 * @throws IOException If there's any I/O issue writing the XML out.
	 */
	public static byte[] fragmentToBytesInEncoding(final DocumentFragment fragment, String encoding) throws IOException
	{
		final ByteArrayOutputStream buffy = new ByteArrayOutputStream();
		final OutputFormat format = new OutputFormat("xml", encoding, false);
		format.setOmitXMLDeclaration(false);
		format.setOmitDocumentType(true);
		format.setPreserveSpace(true);
		final XMLSerializer serializer = new XMLSerializer(buffy, format);
		serializer.serialize(fragment);
		return buffy.toByteArray();
	}

	/**
	 * Runs an XPath query against a node and returns the selected nodes.
	 * <p/>
	 * If the expression cannot be compiled, an empty list is returned. If the result holds anything
	 * other than nodes, the returned list is emptied.
	 *
	 * @param root The containing node, such as a whole document or element within the document.
	 * @param xpath XPath expression.
	 * @param namespaces Namespace declarations; the keys are the prefixes used inside the XPath expression,
	 * the values the namespace URIs bound to them.
	 * @return A list of nodes.
	 * @throws JaxenException If the query fails.
	 */
	public static List<Node> selectNodes(final Node root, final String xpath, final Map<String, String> namespaces)
		throws JaxenException
	{
		// The same expression text always gets the same pool.
		final XPathPool pool = getPathPool(xpath);
		DOMXPath eval;
		try
		{
			// borrow compiles a new instance when the pool is empty, so a malformed expression
			// fails here and yields an empty list.
			eval = pool.borrow();
		}
		catch (Exception ex)
		{
			/*
			the expression could not be compiled
			 */
			return new ArrayList<>(0);
		}
		try
		{
			// Pooled instances are shared by all callers of the expression, so the namespace
			// context left by an earlier caller is replaced on every use.
			eval.setNamespaceContext(namespaces == null ? new SimpleNamespaceContext() : new SimpleNamespaceContext(namespaces));
			// A non-node result, such as one from count(...), still arrives as a list. A single
			// non-node item empties the whole list, so callers get only nodes or nothing.
			final List all = eval.selectNodes(root);
			for (Object maybe : all)
			{
				if (!(maybe instanceof Node))
				{
					all.clear();
					break;
				}
			}
			return all;
		}
		finally
		{
			// This runs in finally, so the instance goes back for reuse even when the query
			// throws.
			pool.release(eval);
		}
	}

	/**
	 * Finds or creates the pool for an XPath expression.
	 * @param xpath XPath expression
	 * @return the pool of compiled instances for that expression
	 */
	private static synchronized XPathPool getPathPool(String xpath)
	{
		// A miss creates an empty pool and compiles nothing until the first borrow. Entries are
		// never removed, so the cache holds one pool per distinct expression.
		XPathPool pool = PATH_CACHE.get(xpath);
		if (pool == null)
		{
			pool = new XPathPool(xpath);
			PATH_CACHE.put(xpath, pool);
		}
		return pool;
	}

	/**
	 * Evaluates an XPath expression as a boolean.
	 * @param node Node context.
	 * @param expression XPath of interest.
	 * @param namespaces namespace dictionary
	 * @return Whether the expression evaluated to true.
	 * @throws JaxenException If the expression is empty, cannot be compiled or fails.
	 */
	public static boolean matchesXPath(final Node node, final String expression, final Map<String, String> namespaces)
		throws JaxenException
	{
		// Expressions for which isEmpty holds are rejected before any pool is created for them.
		if (StringUtils.isEmpty(expression))
		{
			throw new JaxenException(ResourceBundleWrapper.LOGGING.getString("XU_NO_EXPRESSION"));
		}
		final XPathPool pool = getPathPool(expression);
		// Unlike in selectNodes, a compile failure here propagates as JaxenException.
		final DOMXPath xpath = pool.borrow();
		try
		{
			xpath.setNamespaceContext(new SimpleNamespaceContext(namespaces));
			// XPath boolean conversion applies: a non-empty node-set, a non-zero number or a
			// non-empty string counts as true.
			return xpath.booleanValueOf(node);
		}
		finally
		{
			pool.release(xpath);
		}
	}

	/**
	 * Returns the first child element node of an XML element.
	 * <p/>
	 * @param root The containing root.
	 * @return The first child node that's an element, or null.
	 */
	public static Element firstChildElement(final Element root)
	{
		// The first child itself is tested first. Text, comment and processing-instruction
		// children are skipped.
		return firstElementFrom(root.getFirstChild());
	}

	/**
	 * The next sibling element to this one, or null if not found.
	 * <p/>
	 * @param elem Starting element.
	 * @return Sibling element, or null if there is none.
	 */
	public static Element nextSiblingElement(final Element elem)
	{
		// The search starts at the sibling, not at elem, so elem itself is never returned.
		return firstElementFrom(elem.getNextSibling());
	}

	/**
	 * Starting with a node, walks the following siblings until an element appears.
	 * <p/>
	 * @param stump Node to start with.
	 * @return The first element node after or including the passed-in node, or null.
	 */
	private static Element firstElementFrom(Node stump)
	{
		return findFirst(stump, Node::getNextSibling, isElementNode());
	}

	/**
	 * Establish <code>true</code> for elements, <code>false</code> for other nodes.
	 * <p/>
	 * @return The criteria for finding the right node.
	 */
	private static Predicate<Node> isElementNode()
	{
		return node -> node.getNodeType() == Node.ELEMENT_NODE;
	}

	/**
	 * Searches the children of a node for the first child element with the given name.
	 * <p/>
	 * @param elem Root node, presumably with children; may be null.
	 * @param name An element name.
	 * @return The first element found with that name, or <b>null</b>
	 * if no such element could be found or the node is null.
	 */
	public static Element firstChildNamed(final Node elem, final String name)
	{
		if (elem == null)
		{
			return null;
		}
		// Matching is on the full node name, so a prefixed child must be asked for as
		// "prefix:local".
		return findNextNamed(elem.getFirstChild(), name);
	}

	/**
	 * Returns the first following sibling element with the given name.
	 * <p/>
	 * @param elem Starting element.
	 * @param name An element name to match.
	 * @return The first sibling element found after the current one with that name,
	 * or <b>null</b> if not existing.
	 */
	public static Element nextSiblingNamed(final Element elem, final String name)
	{
		// elem must not be null, unlike in firstChildNamed.
		return findNextNamed(elem.getNextSibling(), name);
	}

	/**
	 * Searches from the given node through its following siblings for an element with the given name.
	 * <p/>
	 * @param root The node to start with, included in the search.
	 * @param name Element name to match.
	 * @return The first element encountered during the search with the given name, or null.
	 */
	private static Element findNextNamed(Node root, final String name)
	{
		return findFirst(root, Node::getNextSibling, hasNodeName(name));
	}

	/**
	 * Searches from a node through its preceding siblings for the nearest element having the given name.
	 * <p/>
	 * @param root The node to start with, included in the search.
	 * @param name The name to match.
	 * @return The element found with such a name, or <b>null</b> if none could be found.
	 */
	public static Element previousSiblingNamed(Node root, final String name)
	{
		// root itself is tested first, so a matching root is returned as is.
		return findFirst(root, Node::getPreviousSibling, hasNodeName(name));
	}

	/**
	 * Condition matching elements with the given node name.
	 * <p/>
	 * @param name Name of the element being searched for.
	 * @return Condition for further filtering.
	 */
	private static Predicate<Node> hasNodeName(String name)
	{
		// name must not be null, and getNodeName includes any prefix.
		return node -> node.getNodeType() == Node.ELEMENT_NODE
			&& name.equals(node.getNodeName());
	}

	/**
	 * From the node, find the first child element of the given namespace with the given local name.
	 * <p/>
	 * @param node origin context
	 * @param namespace Element namespace by URI or null
	 * @param local Element name without the prefix.
	 * @return The first element node found from that location with such a name in that namespace,
	 * or null if not found.
	 */
	public static Element firstChildNamespaced(final Node node, final String namespace, final String local)
	{
		// node must not be null.
		return findFirst(node.getFirstChild(), Node::getNextSibling,
			matchesQualifiedName(namespace, local));
	}

	/**
	 * From the element, find the next sibling element of the given namespace with the given local name.
	 * <p/>
	 * @param node origin context
	 * @param namespace Element namespace by URI or null
	 * @param local Element name without the prefix.
	 * @return The first element node found from that location with such a name in that namespace,
	 * or null if not found.
	 */
	public static Element nextSiblingNamespaced(final Element node, final String namespace, final String local)
	{
		return findFirst(node.getNextSibling(), Node::getNextSibling,
			matchesQualifiedName(namespace, local));
	}

	/**
	 * Elements created without namespace support have a null local name and never match. A null
	 * namespace matches only elements in no namespace. local must not be null.
	 */
	private static Predicate<Node> matchesQualifiedName(final String namespace, final String local)
	{
		return n -> n.getNodeType() == Node.ELEMENT_NODE
			&& local.equals(n.getLocalName()) && Objects.equals(namespace, n.getNamespaceURI());
	}

	/**
	 * Starting with a node, moves in the given direction until a node matches the criterion.
	 * <p/>
	 * @param start The node to start with, included in the search.
	 * @param direction Step from one node to the next, for example {@link Node#getPreviousSibling()}.
	 * @param criterion The condition for finding the desired node.
	 * @return The element found, or <b>null</b>.
	 */
	private static Element findFirst(
		Node start,
		Function<Node, Node> direction,
		Predicate<Node> criterion)
	{
		// The cast at the return relies on every criterion passed in testing for ELEMENT_NODE
		// first.
		Node traverse = start;
		while (traverse != null)
		{
			if (criterion.test(traverse))
			{
				return (Element) traverse;
			}
			traverse = direction.apply(traverse);
		}
		return null;
	}

	/**
	 * Accumulate and return the text and CDATA content of the direct children of the supplied XML element.
	 *
	 *
	 * @param element An XML element.
	 *
	 * @return A string containing the element text.
	 */
	public static String getElementText(final Element element)
	{
		final StringBuilder textBuf = new StringBuilder();

		// Only direct children count: for <a>x<b>y</b>z</a> the result is "xz". An element without
		// text children gives "".
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			final short type = child.getNodeType();
			if ((type == Node.TEXT_NODE) || (type == Node.CDATA_SECTION_NODE))
			{
				textBuf.append(child.getNodeValue());
			}
		}

		return textBuf.toString();
	}

	/**
	 * Returns the text of the supplied node. The node may be any of several XML
	 * node types. This method is, then, analogous to getElementText(Element), of
	 * which it is a generalization.
	 *
	 *
	 * @param node A node of any type.
	 *
	 * @return A string containing the text of the node.
	 */
	public static String getNodeText(final Node node)
	{
		final String s;
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			s = getElementText((Element) node);
		}
		else
		{
			// getNodeValue is null for documents, fragments and document types, so the result can
			// be null for those.
			s = node.getNodeValue();
		}
		return s;
	}

	/**
	 * Sets the text of the node.
	 *
	 *
	 * @param node a Node.
	 *
	 * @param text The text to set within the Node.
	 */
	public static void setNodeText(final Node node, final String text)
	{
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			// This replaces all children, including child elements, with one text node. A null or
			// empty text leaves the element with no children.
			node.setTextContent(text);
		}
		else
		{
			// For nodes whose value is defined as null, such as a Document, setting it has no
			// effect.
			node.setNodeValue(text);
		}
	}

	/**
	 * Forms the string &lt;name&gt;.
	 *
	 *
	 * @param name XML name to form an element tag of.
	 *
	 * @return &lt;name&gt;
	 */
	public static String openTag(String name)
	{
		return openTagPart(name, true);
	}

	/**
	 * Generate the open portion of an XML tag.
	 *
	 * @param name The element tag name.
	 * @param close <code>true</code> if the closing ">" is requested, and false otherwise.
	 * @return "&lt;name" with or without the closing "&gt;".
	 * @see #openTag(java.lang.String) 
	 * @see #appendTagStart(java.lang.StringBuilder, java.lang.String, boolean) 
	 */
	public static String openTagPart(String name, boolean close)
	{
		if (close)
		{
			// name is used as given, neither checked nor escaped.
			return "<" + name + '>';
		}
		else
		{
			return "<" + name;
		}
	}

	/**
	 * Formats an escaped XML attribute and quoted value.
	 *
	 *
	 * @param name The name of the attribute.
	 * @param value The text value to escape and quote.
	 *
	 * @return  name="value" with a leading space
	 */
	public static String formatAttribute(String name, String value)
	{
		// The value is escaped with escapeMarkup, not escapeAttributeValue, so tab, line feed and
		// carriage return go in literally.
		return " " + name + "=\"" + escapeMarkup(value) + '\"';
	}

	/**
	 * Formats an XML attribute for an integer property.
	 *
	 *
	 * @param prop XML name of the property.
	 * @param num The int to set as an attribute.
	 *
	 * @return  prop="num" with a leading space
	 */
	public static String formatIntAttribute(String prop, int num)
	{
		// For example, formatIntAttribute("n", -5) gives  n="-5" with a leading space.
		return formatAttribute(prop, Integer.toString(num));
	}

	/**
	 * Formats an XML attribute for a <code>long</code> property.
	 *
	 *
	 * @param prop XML name of the property.
	 * @param num The long to assign as an attribute.
	 *
	 * @return  prop="num" with a leading space
	 */
	public static String formatLongAttribute(String prop, long num)
	{
		return formatAttribute(prop, Long.toString(num));
	}

	/**
	 * Formats an XML attribute for an boolean property.
	 *
	 *
	 * @param prop XML name of the property.
	 * @param value The boolean to set as an attribute.
	 *
	 * @return  prop="value" with a leading space
	 */
	public static String formatBooleanAttribute(String prop, boolean value)
	{
		return formatAttribute(prop, Boolean.toString(value));
	}

	/**
	 * From some namespace and local name inside the namespace, start an open tag with the
	 * namespace declaration, left open for further attributes:
	 *
	 * <code>&lt;prefix:name xmlns:prefix="uri"</code>
	 *
	 * @param buffy Out builder for such string.
	 * @param name The element local name.
	 * @param namespace The corresponding namespace where the local name may be found.
	 */
	public static void appendOpenTagWithNamespace(StringBuilder buffy, String name,
		Namespace namespace)
	{
		appendOpenTagNamespaced(buffy, name, namespace, true);
	}

	/**
	 * Generate an open tag with a qualified name. With a namespace declaration the tag is left open;
	 * without one it is closed with ">".
	 *
	 * @param buffy Build target.
	 * @param name The local name within the given {@link com.ralreza.server.process.schema.Namespace namespace}.
	 * @param namespace The namespace of interest for the element.
	 * @param declare <code>true</code> to add the namespace declaration, leaving the tag open.
	 * @see #appendTagStart(java.lang.StringBuilder, java.lang.String, boolean) 
	 */
	public static void appendOpenTagNamespaced(StringBuilder buffy, String name,
		Namespace namespace,boolean declare)
	{
		// declare=true leaves the tag open for the xmlns attribute. declare=false closes it with
		// ">" at once, so the prefix must already be declared on an ancestor.
		appendTagStart(buffy, qualifiedName(namespace, name), !declare);
		if (declare)
		{
			appendNamespaceDeclaration(buffy, namespace);
		}
	}

	/**
	 * Generate a namespace declaration for the current element.
	 *
	 * @param namespace The actual element namespace.
	 * @param buffy A target buffer.
	 */
	public static void appendNamespaceDeclaration(final StringBuilder buffy, final Namespace namespace)
	{
		final String xmlns = "xmlns";
		// For example, prefix "p" and URI "urn:x" give  xmlns:p="urn:x". The URI is escaped but
		// the prefix is not.
		appendAttribute(buffy, xmlns + ':' + namespace.getPrefix(), namespace.getUri());
	}

	/**
	 * Append an open tag like:
	 *
	 * <code>&lt;name&gt;</code>
	 *
	 * @param buffy Active string buffer.
	 * @param name Element name.
	 *
	 * @see #appendTagStart(java.lang.StringBuilder, java.lang.String, boolean)
	 */
	public static void appendOpenTag(StringBuilder buffy, final String name)
	{
		appendTagStart(buffy, name, true);
	}

	/**
	 * Start an XML tag, closing it with ">" if requested; otherwise it is left open
	 * for attributes to be added.
	 * @param buffy Accretive builder.
	 * @param name The name of the tag as an XML name.
	 * @param brackets Whether to close the tag with ">"
	 */
	public static void appendTagStart(final StringBuilder buffy, final String name, final boolean brackets)
	{
		// brackets=false leaves "<name" open, and the caller must append ">" or "/>" after any
		// attributes.
		buffy.append('<').append(name);
		if(brackets)
		{
			buffy.append('>');
		}
	}

	/**
	 * Append a close tag with a qualified name, like <code>&lt;/prefix:name&gt;</code>.
	 *
	 * @param buffy Active string buffer.
	 * @param name The element local name.
	 * @param namespace The namespace of the element.
	 */
	public static void appendEndTagNamespaced(final StringBuilder buffy, final String name, final Namespace namespace)
	{
		appendEndTag(buffy, qualifiedName(namespace, name));
	}

	/**
	 * Append a close tag like <code>&lt;/name&gt;</code>.
	 *
	 * @param buffy Active string buffer.
	 * @param name Element name.
	 */
	public static void appendEndTag(final StringBuilder buffy, final String name)
	{
		// name is not escaped.
		buffy.append("</").append(name).append(">");
	}

	/**
	 * Append a key-value attribute pair to the current string buffer, using markup
	 * (entity conversion) for the value portion. Quote the attribute value.
	 *
	 * @param buffy Output mutable sequence of characters.
	 * @param name The attribute name (not escaped).
	 * @param value The attribute value, and this does get converted into entities.
	 */
	public static void appendAttribute(StringBuilder buffy, String name, String value)
	{
		// The name is not escaped. The value goes through escapeMarkup, so tab, line feed and
		// carriage return are not turned into references.
		buffy.append(' ').append(name).append("=\"");
		buffy.append(escapeMarkup(value)).append('"');
	}

	/**
	 * Generate the markup of a tagged open/close element set. That is:
	 *
	 * &lt;tag&gt;content&lt;/tag&gt;
	 *
	 * @param tag Element name.
	 * @param content The text content, escaped.
	 * @param buffy Out string buffer.
	 */
	public static void appendTextElement(final String tag, final String content, final StringBuilder buffy)
	{
		final String name = tag;
		appendOpenTag(buffy, name);
		// For example, tag "t" with content "a&b" gives <t>a&amp;b</t>.
		buffy.append(escapeMarkup(content));
		appendEndTag(buffy, name);
	}

	/**
	 * Attempts to detect the character set used in an XML document.
	 *
	 *
	 * @param input Some input.
	 *
	 * @return The named XML encoding; the default system character set if none is declared
	 * or the input cannot be parsed.
	 */
	public static Charset detectCharset(byte[] input)
	{
		try
		{
			// The whole document is parsed just to read the encoding the parser recorded, which is
			// null when none was recorded.
			final String encoding = getDocumentEncoding(parseXml(input));
			if (encoding == null)
			{
				return Charset.defaultCharset();
			}
			else
			{
				// Charset.forName throws for unknown or malformed names, and the catch below turns
				// that into the default charset.
				return Charset.forName(encoding);
			}
		}
		catch (Exception ex)
		{
			/*
			not parseable or an unknown charset: fall back to the default
			 */
		}
		return Charset.defaultCharset();
	}

	/**
	 * Parse bytes into a DOM Document, using a pooled document builder.
	 *
	 *
	 * @param doc The XML document
	 *
	 * @return the parsed document
	 * @throws java.lang.Exception If an error occurs during parsing.
	 */
	public static Document parseXml(byte[] doc) throws Exception
	{
		final DocumentBuilderPool instance = DocumentBuilderPool.getInstance();
		DocumentBuilder builder = null;
		try
		{
			// If acquire throws, builder stays null and release is still called, with null.
			builder = instance.acquire();
			return builder.parse(new ByteArrayInputStream(doc));
		}
		finally
		{
			// This runs in finally, so the builder goes back to the pool even when parsing fails.
			instance.release(builder);
		}
	}

	/**
	 * Serializes an element node to string. Useful for trace messages and debugging.
	 * If serializing fails, returns an empty tag "&lt;" + {@link Node#getNodeName() node name} + "/&gt;".
	 * @param node element to serialize
	 * @return String representation. Never <code>null</code>.
	 */
	public static String nodeToString(Node node)
	{
		try
		{
			// node must be an element. Any other node type throws ClassCastException, which is not
			// caught here.
			return StringUtils.newStringUtf8(XmlUtils.elementToBytes((Element) node));
		}
		catch (IOException xmlo)
		{
			return '<' + node.getNodeName() + "/>";
		}
	}

	/**
	 * Whether the bytes look like XML, i.e. the first byte that is not a tab, line feed,
	 * carriage return or space is '&lt;'.
	 * @param junk Binary content, ideally in UTF-8 format; may be null.
	 * @return <code>true</code> if the content appears to be XML.
	 */
	public static boolean looksLikeXml(final byte[] junk)
	{
		if (junk == null)
		{
			return false;
		}
		for (byte b : junk)
		{
			// Bytes are compared singly, so content that starts with a byte-order mark or is
			// encoded in UTF-16 reports false.
			switch (b)
			{
				case 9:
				case 10:
				case 13:
				case ' ':
					// keep looking
					continue;
				case '<':
					return true;
				default:
					return false;
			}
		}
		// Reached for empty or all-whitespace input.
		return false;
	}

	/**
	 * Pool of compiled {@link DOMXPath} instances for one XPath expression, so that instances
	 * can be reused without being used by two threads at once.
	 */
	private static class XPathPool
	{
		/**
		 * Instances currently available.
		 */
		private final List<DOMXPath> pool = new ArrayList<>(POOL_CAPACITY);
		/**
		 * The XPath expression compiled by this pool.
		 */
		private final String expression;

		/**
		 * Control lock for internal state.
		 */
		private final Object lock;

		/**
		 * @param expression The XPath expression as a string.
		 */
		public XPathPool(final String expression)
		{
			this.expression = expression;
			this.lock = new Object();
		}

		/**
		 * Borrow an XPath instance.
		 *
		 * @return XPath instance for use, reused or created.
		 * @throws JaxenException XPath expression that's not well-formed.
		 */
		public DOMXPath borrow() throws JaxenException
		{
			DOMXPath t = null;
			while (t == null)
			{
				synchronized (lock)
				{
					// Instances are taken from the end of the list, so the most recently released
					// one is reused first. The pool is not bounded: it grows to the largest number
					// of instances out at once, and POOL_CAPACITY is only the starting capacity.
					final int n = pool.size();
					if (0 < n)
					{
						t = pool.remove(n - 1);
					}
					else
					{
						// Compiling happens while the lock is held, so concurrent first uses of
						// one expression compile one after another.
						t = new DOMXPath(expression);
					}
				}
			}
			return t;
		}

		/**
		 * Return a borrowed instance to the pool. Null is ignored.
		 *
		 * @param xpath the borrowed instance
		 */
		public void release(DOMXPath xpath)
		{
			synchronized (lock)
			{
				if (xpath != null)
				{
					pool.add(xpath);
					lock.notifyAll();
				}
			}
		}
	}

	/**
	 * Remove the text and CDATA children of an element.
	 * <p/>
	 * @param root The element to clean.
	 */
	public static void removeTextChildren(final Element root)
	{
		Node child = root.getFirstChild();
		while (child != null)
		{
			short type = child.getNodeType();
			// The next sibling is read before removal, because a removed node no longer has
			// siblings and reading it afterwards would end the loop.
			final Node next = child.getNextSibling();
			switch (type)
			{
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					// Elements, comments and other children stay, and text inside nested elements
					// is untouched.
					root.removeChild(child);
					break;
				default:
					break;
			}
			child = next;
		}
	}

	/**
	 * For every element with children, recursively, inserts a newline text node before the first child
	 * and after the last one.
	 * <p/>
	 * @param root The root DOM context.
	 */
	public static void indentChildren(final Node root)
	{
		// Childless elements get no newlines, so <a/> stays empty.
		if (!root.hasChildNodes())
		{
			return;
		}
		// Only elements are wrapped. Passing a Document or fragment changes nothing, not even its
		// children, so pass the root element instead.
		if (root.getNodeType() == Node.ELEMENT_NODE)
		{
			/*
			wrap
			 */
			Document doc = root.getOwnerDocument();
			// Calling this twice adds a second pair of newlines.
			root.insertBefore(doc.createTextNode("\n"), root.getFirstChild());
			root.appendChild(doc.createTextNode("\n"));
			/*
			and iterate through this again
			 */
			final NodeList all = root.getChildNodes();
			// The length is read after both inserts, so the loop also visits the new newline
			// nodes, which have no children and return at once.
			final int n = all.getLength();
			for (int k = 0; k < n; k++)
			{
				final Node curr = all.item(k);
				indentChildren(curr);
			}
		}
	}

	/**
	 * Scans an XML tree and collects all elements whose text is valid Base64
	 * and longer than <code>size</code> characters. The children of a collected
	 * element are not scanned.
	 * <p/>
	 *
	 * @param root The starting node to process.
	 * @param set A list to which found nodes are added.
	 * @param size How long a Base64 string must be before it's included.
	 */
	public static final void collectMatching(final Node root, final List<Node> set, final int size)
	{
		if (root.getNodeType() == Node.ELEMENT_NODE)
		{
			final Element elem = (Element) root;
			final String text = getElementText(elem);
			final int len = text.length();
			// The length test comes first, so short texts skip the Base64Codec check. Only direct text
			// counts, and the length must exceed size strictly: with size 4, a 4-character text is
			// never collected.
			if ((len > size) && Base64Codec.isBase64Padded(StringUtils.getUtf8Bytes(text)))
			{
				// Returning here skips the children of a match, so nothing nested under it is
				// added.
				set.add(root);
				return;
			}
		}
		/*
		Look at the contents if this element didn't match.
		 */
		final NodeList childList = root.getChildNodes();
		final int n = childList.getLength();
		for (int i = 0; i < n; ++i)
		{
			// Non-element nodes recurse too. Text and comments have no children, and a Document
			// passes through to its root.
			collectMatching(childList.item(i), set, size);
		}
	}

	/**
	 * Get the XPath of an individual node.
	 *
	 * @param root element of interest
	 * @return An XPath expression for the node.
	 */
	public static String xpathOf(final Node root)
	{
		final XPath xpath = new XPath(root);
		return xpath.getXPath();
	}

	/**
	 * Appends a child element in the parent's namespace, using the parent's prefix, and sets its text.
	 *
	 * @param parent an existing element
	 * @param localName The element name of a new child
	 * @param text The text content of the new child
	 * @return Element Just added to this parent.
	 */
	public static final Element appendTextChild(Element parent, String localName, String text)
	{
		// When parent has no prefix, even one in a default namespace, the child is created in no
		// namespace.
		final Element child = appendChildElement(parent, parent.getPrefix(), localName, parent.getNamespaceURI());
		child.setTextContent(text);
		return child;
	}

	/**
	 * Append a child element. Without a prefix the element is created with no namespace; otherwise
	 * with a prefix bound to the namespace, declared if needed.
	 *
	 * @param parent element to which the child is appended
	 * @param prefixChoice possibly empty prefix, to use in the namespace
	 * @param localName The element name of a new child
	 * @param namespace namespace to use to scope the element
	 * @return Element Just added to this parent
	 */
	public static final Element appendChildElement(final Element parent, final String prefixChoice, final String localName, final String namespace)
	{
		final Document document = parent.getOwnerDocument();
		final Element child;
		if (StringUtils.isEmpty(prefixChoice))
		{
			// The namespace argument is ignored in this branch.
			child = document.createElementNS(null, localName);
		}
		else
		{
			child = createPrefixedElement(parent, prefixChoice, localName, namespace, document, true);
		}
		parent.appendChild(child);
		return child;
	}

	/**
	 * Finds a prefix for a namespace in the scope of an element: the prefix already bound to the namespace,
	 * the suggested prefix if it is free, or otherwise one resolved by
	 * {@link #resolvePrefix(Node, String, Map, Map)}. A new binding is declared with an xmlns attribute.
	 * <p/>
	 * @param parent Element in whose scope the prefix is looked up
	 * @param suggestedPrefix Prefix to use if the namespace is not already bound.
	 * @param localName XML element to create as a local name in the namespace.
	 * @param namespace Namespace URI of interest.
	 * @param document Document creating the element.
	 * @param create whether to create a new element (declaring a new binding on it) or only to
	 * declare a new binding on the parent
	 * @return The created element, or the parent if none is created.
	 */
	public static Element createPrefixedElement(final Element parent, String suggestedPrefix, String localName, String namespace, Document document, boolean create)
	{
		Map<String, String> uriUsage = new HashMap<>();
		Map<String, String> prefixUsage = new HashMap<>();
		/*
		Collect all namespace declarations in scope of this element.
		 */
		collectNamespaceDeclarations(parent, uriUsage, prefixUsage);
		final String prefixInUse;
		final boolean reset;
		// For example, if "urn:x" is bound to "a" in scope, the element becomes "a:local" with no
		// new declaration, whatever prefix was suggested.
		if (uriUsage.containsKey(namespace))
		{
			prefixInUse = uriUsage.get(namespace);
			/* 
			already declared, nothing to add
			 */
			reset = false;
		}
		else if (prefixUsage.containsKey(suggestedPrefix))
		{
			// The suggested prefix is bound to another URI here. resolvePrefix tries parent's own
			// prefix, then the first free "nsN". Both maps are local and are discarded after this
			// call.
			reset = true;
			prefixInUse = resolvePrefix(parent, namespace, prefixUsage, uriUsage);
		}
		else
		{
			reset = true;
			prefixInUse = suggestedPrefix;
		}
		final Element child;
		if (create)
		{
			// The qualified name is prefixInUse:localName, for example "ns1:item".
			child = document.createElementNS(namespace, prefixInUse + ':' + localName);
			if (reset)
			{
				child.setAttribute("xmlns:" + prefixInUse, namespace);
			}
		}
		else
		{
			/*
			Declare on the current element. 
			 */
			if (reset)
			{
				// With create=false the declaration goes on parent itself, and parent is returned.
				parent.setAttribute("xmlns:" + prefixInUse, namespace);
			}
			child = parent;
		}
		return child;
	}

	/**
	 * Set an attribute on an element, with a namespace prefix if one is given,
	 * declaring the prefix's namespace on the element if needed.
	 * @param elem DOM context.
	 * @param prefix Prefix to use; without one the attribute is set unprefixed.
	 * @param key Attribute name.
	 * @param namespace Namespace URI for the attribute.
	 * @param value Value to assign.
	 */
	public static void setPrefixedAttribute(Element elem, String prefix, String key, String namespace, String value)
	{
		if (StringUtils.isEmpty(prefix))
		{
			// The namespace argument is ignored without a prefix.
			elem.setAttribute(key, value);
		}
		else
		{
			// The prefix is chosen as createPrefixedElement chooses it: the one bound to namespace
			// in scope, else a free one when prefix is bound to another namespace, else prefix.
			// createPrefixedElement then places any needed declaration on elem itself.
			final Map<String, String> uris = new HashMap<>();
			final Map<String, String> prefixes = new HashMap<>();
			collectNamespaceDeclarations(elem, uris, prefixes);
			final String prefixInUse = uris.containsKey(namespace) ? uris.get(namespace)
				: prefixes.containsKey(prefix) ? resolvePrefix(elem, namespace, prefixes, uris) : prefix;
			createPrefixedElement(elem, prefix, key, namespace, elem.getOwnerDocument(), false);
			elem.setAttribute(prefixInUse + ':' + key, value);
		}
	}

	/**
	 * Given a node, remove it from its element or parent, whether attribute or not.
	 *
	 * @param node to remove.
	 */
	public static final void removeNode(final Node node)
	{
		final short ntype = node.getNodeType();
		if (ntype == Node.ATTRIBUTE_NODE)
		{
			final Attr attr = (Attr) node;
			// An attribute has no parent node in DOM, so it is removed through its owner element.
			attr.getOwnerElement().removeAttributeNode(attr);
		}
		else
		{
			final Node parent = node.getParentNode();
			// node must have a parent. A detached node throws NullPointerException.
			parent.removeChild(node);
		}
	}

	/**
	 * Returns the XML encoding recorded in a document, for the Xerces and Hermes implementations.
	 * <p/>
	 * @param doc the document
	 * @return the document encoding, or <code>null</code> if unknown.
	 */
	public static final String getDocumentEncoding(final Document doc)
	{
		String knownEncoding = null;
		if (doc instanceof DocumentImpl)
		{
			final DocumentImpl dflt = (DocumentImpl) doc;
			knownEncoding = dflt.getXmlEncoding();
		}
		else if (doc instanceof com.ralreza.hermes.dom.DocumentImpl)
		{
			final com.ralreza.hermes.dom.DocumentImpl docImpl = (com.ralreza.hermes.dom.DocumentImpl) doc;
			knownEncoding = docImpl.getEncoding();
		}
		return knownEncoding;
	}

	/**
	 * Resolves the encoding of the document produced by a data funnel.
	 * <p/>
	 * @param filter The data funnel producing some possible result tree.
	 * @param state current process state
	 * @return The document encoding, or "UTF-8" if there is no document or no known encoding.
	 * @throws com.ralreza.server.process.DataFunnelExportException
	 */
	public static final String resolveEncoding(final DataFunnel filter, final ProcessState state) throws DataFunnelExportException
	{
		String knownEncoding = null;
		if (filter.hasDocument())
		{
			// The document is exported only when the funnel reports one, and export failures
			// propagate.
			final Document doc = filter.parseDocument(state);
			knownEncoding = XmlUtils.getDocumentEncoding(doc);
		}
		// Both null and empty fall back to UTF-8.
		if (StringUtils.isEmpty(knownEncoding))
		{
			knownEncoding = "UTF-8";
		}
		return knownEncoding;
	}

	/**
	 * Builds the qualified name "prefix:name" of an element in the given namespace.
	 * @param namespace Definition/constant of interest.
	 * @param name Usually, the element name.
	 * @return The qualified name of the element.
	 */
	public static String qualifiedName(final Namespace namespace, final String name)
	{
		final StringBuilder buffy = new StringBuilder();
		// For example, prefix "p" and name "item" give "p:item". Neither part is checked.
		buffy.append(namespace.getPrefix()).append(':').append(name);
		return buffy.toString();
	}

	/**
	 * Finds the first prefix "ns1", "ns2", ... that is not yet bound in the map.
	 * @param prefixMap mapping from prefixes to namespace URIs.
	 * @return A free prefix.
	 */
	public static String nextFreePrefix(final Map<String, String> prefixMap)
	{
		int k = 1;
		// A prefix mapped to null counts as free. For example, with ns1 and ns3 bound the result
		// is "ns2".
		while (prefixMap.get(NAMESPACE_PREFIX + k) != null)
		{
			k++;
		}
		return NAMESPACE_PREFIX + k;
	}

	/**
	 * Chooses a prefix for a namespace: the node's own prefix, or else the prefix already
	 * used for the namespace, or else a free one. If the chosen prefix is bound to another
	 * namespace, a free one is taken instead. A new binding is recorded in both maps.
	 *
	 * @param consumer A node of the current working DOM document tree.
	 * @param namespace The namespace URI of interest.
	 * @param prefixMap mapping from prefixes to namespace URIs.
	 * @param usages mapping from namespace URIs to prefixes.
	 * @return Allocated prefix.
	 */
	public static String resolvePrefix(final Node consumer, final String namespace,
		final Map<String, String> prefixMap, final Map<String, String> usages)
	{
		// The order of choice is the consumer's own prefix, then the prefix already recorded for
		// the namespace, then a free one.
		String desired = consumer.getPrefix();
		if (StringUtils.isEmpty(desired))
		{
			final String namespaceToUse;
			if (usages.get(namespace) == null)
			{
				namespaceToUse = nextFreePrefix(prefixMap);
			}
			else
			{
				namespaceToUse = usages.get(namespace);
			}
			desired = namespaceToUse;
		}
		// namespace must not be null. A prefix bound to the same namespace is kept, and one bound
		// to a different namespace is replaced by a free "nsN".
		if (prefixMap.containsKey(desired) && !namespace.equals(prefixMap.get(desired)))
		{
			desired = nextFreePrefix(prefixMap);
		}
		// Only a new prefix is recorded, and it is written to both maps so they agree on that
		// binding.
		if (!prefixMap.containsKey(desired))
		{
			prefixMap.put(desired, namespace);
			usages.put(namespace, desired);
		}
		return desired;
	}

	/**
	 * Collects the namespace declarations of a node and all its ancestors. A declaration closer
	 * to the node wins over one further up.
	 *
	 * @param element Starting node.
	 * @param uriToPrefix mapping from namespace URIs to prefixes, filled in
	 * @param prefixToUri mapping from prefixes to namespace URIs, filled in
	 *
	 */
	public static void collectNamespaceDeclarations(final Node element,
		Map<String, String> uriToPrefix, Map<String, String> prefixToUri)
	{
		Node consumer = element;
		while (consumer != null)
		{
			// Nodes are visited from the start upward, and known prefixes are skipped, so the
			// nearest declaration of a prefix wins. The walk ends at the Document, whose
			// attributes are null.
			collectNodeNamespaces(consumer, uriToPrefix, prefixToUri);
			/* 
			Right up the tree. 
			 */
			consumer = consumer.getParentNode();
		}
	}

	/**
	 * Records the xmlns declarations among a node's attributes, skipping prefixes already recorded.
	 *
	 * @param resource node whose attributes are read
	 * @param uriToPrefix mapping from namespace URIs to prefixes, filled in
	 * @param prefixToUri mapping from prefixes to namespace URIs, filled in
	 */
	public static void collectNodeNamespaces(final Node resource,
		final Map<String, String> uriToPrefix, Map<String, String> prefixToUri)
	{
		// This is null for nodes other than elements, such as text or a Document.
		final NamedNodeMap attrs = resource.getAttributes();
		if (attrs != null)
		{
			final int attrCount = attrs.getLength();
			for (int k = 0; k < attrCount; k++)
			{
				final Node attr = attrs.item(k);
				final String prefix = attr.getPrefix();
				if (!StringUtils.isEmpty(prefix))
				{
					// Only prefixed declarations count. A default declaration xmlns="..." has no
					// prefix and is not collected.
					if ("xmlns".equals(prefix))
					{
						final String name = attr.getLocalName();
						final String ns = attr.getNodeValue();
						// Skipping known prefixes keeps the declaration seen first, which is the
						// nearest one when called from collectNamespaceDeclarations.
						if (!prefixToUri.containsKey(name))
						{
							prefixToUri.put(name, ns);
							uriToPrefix.put(ns, name);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes a map of names to string arrays as XML: an element <code>name</code> holding, for each
	 * non-blank key, one element per value. Values are escaped; keys are not.
	 * 
	 * @param name name of the enclosing element
	 * @param values map of element names to <code>String[]</code> values
	 * @return the corresponding StringBuilder
	 */
	public static StringBuilder mapToXml(String name, Map<?,?> values)
	{
		StringBuilder buffy = new StringBuilder();
		// This cast is unchecked: keys must be strings and values String[], or the loop throws
		// ClassCastException.
		Set<String> keys = ((Map<String,String[]>)values).keySet();
		appendOpenTag(buffy, name);
		for(String key : keys)
		{
			// Blank keys are skipped together with their values.
			if(StringUtils.isBlank(key))
			{
				continue;
			}
			final String[] set = (String[]) values.get(key);
			// A null array throws NullPointerException, and an empty array writes nothing for its
			// key.
			for(String value : set)
			{
				// For example, name "p" with {"a": ["1", "<"]} gives <p><a>1</a><a>&lt;</a></p>.
				// Keys become tag names unchecked, in the map's iteration order.
				buffy.append('<').append(key).append('>');
				buffy.append(XmlUtils.escapeMarkup(value)).append("</").append(key).append('>');
			}
		}
		appendEndTag(buffy, name);
		return buffy;
	}

	/**
	 * Given a node, retrieve the name of the nearest element among the node and its ancestors.
	 * @param n Node of interest.
	 * @return The element name, or "" if the node is null or has no such element.
	 */
	public static String nearestElementName(Node n)
	{
		if(n == null)
		{
			return "";
		}
		Node elem = n;
		// The walk climbs until it reaches an element or a node without a parent. An attribute has
		// no parent node, so it yields "".
		while(elem.getNodeType() != Node.ELEMENT_NODE && (elem = elem.getParentNode()) != null)
		{}
		return elem == null ? "" : elem.getNodeName();
	}
}
