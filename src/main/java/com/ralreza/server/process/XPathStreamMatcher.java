package com.ralreza.server.process;

import com.ralreza.server.logging.StopParsingException;
import com.ralreza.server.process.task.XPath;
import com.ralreza.util.XmlParserPool;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Utility class to efficiently determine if an XPath match against a document stream.
 * This is designed to minimize objects by streaming tokens from the SAX parser
 * and does not throw SAXExceptions for known conditions such as an exact and valid match.
 * 
 */
public final class XPathStreamMatcher {

	/**
	 * Static utility class, so private constructor.
	 */
	private XPathStreamMatcher() {}

	/**
	 * Checks if an XPath matches a document.
	 * 
	 * @param document			The byte array representation of the document.
	 * @param pathExpression	The expression to match.
	 * @param namespaces		The namespace declarations for the match.
	 * @return true 			if a complete match is found, false otherwise.
	 * @throws SAXException
	 */
	public static boolean matchesBytes(byte[] document, String pathExpression, 
			Map<String, String> namespaces) throws SAXException {
		return matchesStream(new ByteArrayInputStream(document), pathExpression, namespaces);
	}

	/**
	 * Checks if an XPath matches a document.
	 * 
	 * @param document			An input stream representing the complete document.
	 * @param pathExpression	The expression to match.
	 * @param namespaces		The namespace declarations for the match.
	 * @return true 			if a complete match is found, false otherwise.
	 * @throws SAXException
	 */
	public static boolean matchesStream(InputStream document, String pathExpression, 
			Map<String, String> namespaces) throws SAXException {
		// Parses the expression into a new XPath on every call.
		return matchesPath(document, new XPath(pathExpression, namespaces));
	}
	
	/**
	 * Checks if an XPath matches a document.
	 * 
	 * @param document			An input stream representing the complete document.
	 * @param xpath				The XPath model to check for a match.
	 * @return true 			if a complete match is found, false otherwise.
	 * @throws SAXException
	 */
	public static boolean matchesPath(InputStream document, XPath xpath) throws SAXException {
		// Namespaces come from the XPath itself, so they must be declared when it is built. A new
		// handler per call keeps this class stateless.
		return scan(document, new XPathHandler(xpath), xpath.getNamespaces());
	}
	
	/**
	 * Parse the document against the handler in order to find the match.
	 * 
	 * @param document		The document to parse.
	 * @param handler		The XPath streaming matcher.
	 * @param namespaces	The list of namespaces.
	 * @return true if the handler found a match, false otherwise.
	 */
	private static boolean scan(final InputStream document, final XPathHandler handler, 
			final Map<String, String> namespaces) throws SAXException {
		
		boolean result;
		// The last parser flag is true only when no namespaces are declared. StopParsingException
		// ends parsing early and is not a failure: the handler's match state at that point is the
		// result.
		try {
			
			//parse up the document, but let the usual SAX Exception handlers detect malformed documents
			XmlParserPool.parseStream(document, handler, namespaces.size() == 0);
			
			//parsing completed, so ask the handler whether it matched
			result = handler.isMatched();
			
		} catch (StopParsingException exception) {
			
			//On stop parsing exceptions, the match is still likely a match so ask 
			//the matcher for the latest stats.
			result = handler.isMatched();
			
		} catch (UnsupportedEncodingException exception) {
			// Encoding failures get a localized message. Every I/O failure surfaces as
			// SAXException, the only checked exception callers see.
			throw new SAXException(ResourceBundleWrapper.LOGGING.getString("WS_UNSUPPORTED_ENCODING", exception.getMessage()), exception);
		} catch (IOException exception) {
			throw new SAXException(exception);
		}
		return result;
	}
}
