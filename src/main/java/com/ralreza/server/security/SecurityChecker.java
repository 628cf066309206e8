/*
 * Creates and checks XML digital signatures over DOM documents held by a DataFunnel, using the
 * Apache XML Security library. sign picks one of three layouts from the policy's signature type.
 * The first places a separate signature inside each selected element. The second builds an
 * enveloping signature whose ds:Object carries the document, or a wrapper built from non-XML
 * bytes. The third puts one signature in a WS-Security header covering many elements and a
 * timestamp. verify and verifySignatureElement check algorithms, certificates and signature
 * values, collect every element a reference touched, and require that all demanded elements were
 * covered, while the single shared instance keeps pass and fail statistics counters.
 */
package com.ralreza.server.security;

import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.listener.mime.ImportedAttachmentList;
import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.task.XPath;
import com.ralreza.server.process.wsdl.InvalidEnvelopeException;
import com.ralreza.server.process.wsdl.SoapMessage;
import com.ralreza.server.security.replay.WsSecurityHeader;
import com.ralreza.server.security.saml.SamlAssertionProcessor;
import com.ralreza.server.security.saml.SamlSettings;
import com.ralreza.server.security.xkms.XkmsEngine;
import com.ralreza.server.statistics.StatisticsCounter;
import com.ralreza.server.statistics.StatisticsCounterException;
import com.ralreza.server.statistics.StatisticsManager;
import com.ralreza.server.statistics.StatisticsRecorder;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.EntityExpansionException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509SKI;
import org.apache.xml.security.keys.storage.StorageResolver;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.InclusiveNamespaces;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xml.security.utils.resolver.implementations.ResolverDirectHTTP;
import org.apache.xml.security.utils.resolver.implementations.ResolverLocalFilesystem;
import org.jaxen.JaxenException;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SecurityChecker
{

	/**
	 * Local names of the children appended under the wrapper root; each is given the fs prefix
	 * when it is created.
	 */
	static final String FILE_NAME_TAG = "fileName";
	static final String CONTENT_TYPE_TAG = "contentType";
	static final String CONTENT_TAG = "content";
	static final String FS_NAMESPACE_URI = "http://www.vendor.example";
	static final String WRAPPER_TAG = "wrapper";
	private static final String FS_PREFIX = "fs";

	/**
	 * Lazy holder: INSTANCE is built when this nested class is first touched in getInstance, by
	 * which time the outer class's static fields, including LOGGER and the two resolvers, are
	 * already set for the constructor to use.
	 */
	private static class SingletonHolder
	{
		public static final SecurityChecker INSTANCE = new SecurityChecker();
	}
	private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

	/**
	 * Returns the one shared instance; the constructor, and with it the counter lookup, runs only
	 * on the first call.
	 */
	public static synchronized SecurityChecker getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Dispatches on the policy's signature type: 0 signs each selected element in place, 1 builds
	 * an enveloping signature, and every other value, including 4, goes to the WS-Security header
	 * layout. Any failure leaves as a SecurityException, so callers deal with one exception type.
	 */
	public void sign(XmlSignaturePolicy signPolicy) throws SecurityException
	{
		try
		{
			int _signatureType = signPolicy.getSignatureType();
			if (LOGGER.isFineEnabled())
				LOGGER.fine("SE_SIGN", Integer.valueOf(_signatureType));

			if (_signatureType == 0)
			{
				signXmlElements(signPolicy);
			}
			else if (_signatureType == 1)
			{
				signWrappedPayload(signPolicy);
			}
			else
			{
				signMixedContent(signPolicy);
			}
		}
		catch (Exception e)
		{
			// The fail counter is bumped only when the policy does not require a private key, and
			// only if the counter was found at construction.
			if ((signCreateFailCounter != null) && (!signPolicy
					.isPrivateKeyRequired()))
			{
				StatisticsRecorder.increment(signCreateFailCounter, signPolicy.getProcessState());
			}
			// An existing SecurityException is rethrown as is so its message and cause chain stay
			// unchanged; anything else becomes the cause of a new one.
			if ((e instanceof SecurityException))
				throw ((SecurityException)e);
			throw new SecurityException(e);
		}
	}

	/**
	 * Produces an enveloping signature: the document, or a wrapper around non-XML bytes, moves
	 * into a ds:Object under a new ds:Signature root, and each selected element gets an ID and a
	 * reference. The policy's document is replaced with the result, so later steps see the
	 * signature as root.
	 */
	private void signWrappedPayload(XmlSignaturePolicy signPolicy) throws SecurityException
	{
		Document _doc = null;

		// XML payloads are signed as parsed; other content is wrapped, and the process state's
		// file name is switched to match text/xml because the output is now XML.
		boolean _isXmlMime = isXmlContent(signPolicy);

		if (_isXmlMime)
		{
			_doc = signPolicy.getDocument();
		}
		else
		{
			_doc = buildWrapperDocument(signPolicy);
			XmlSignatureUtils.setFileNameFromContentType(signPolicy.getProcessState(),
					"text/xml");
		}
		Element root = _doc.getDocumentElement();
		DomIdManager _idManager = new DomIdManager(_doc);

		boolean _isEnveloped = signPolicy.isEnveloped();
		boolean _isCachingEnabled = signPolicy.isCacheEnabled();

		// For wrapped content the policy's XPaths are ignored and the single wrapper root is
		// selected with the built-in fs prefix map.
		String[] _xpaths = _isXmlMime ? signPolicy.getXPaths() : defaultXPaths();
		Map[] _namespaceMaps = _isXmlMime ? signPolicy.getNamespaceMaps()
				: defaultNamespaceMaps();

		List _elementIdList = new ArrayList();
		List _resultNodes = null;
		// The key is resolved before any DOM change, so a missing key fails before the document is
		// touched.
		Key _key = XmlSignatureUtils.resolveKey(signPolicy);

		for (int i = 0; i < _xpaths.length; i++)
		{
			_resultNodes = selectNodes(_doc, _namespaceMaps, i, _xpaths[i]);
			int _count = 0;
			int _size = _resultNodes.size();

			for (int j = 0; j < _size; j++)
			{
				Node _currentNode = (Node)_resultNodes.get(j);
				// Only element results count; text or attribute matches are skipped and do not
				// satisfy the at-least-one check below.
				if (_currentNode.getNodeType() != 1)
					continue;
				_count++;

				// With caching on, the root gets no ID of its own here; the ds:Object that will
				// hold it is referenced instead once it exists.
				if ((_isCachingEnabled) && (_currentNode == root))
				{
					continue;
				}
				// IDs are assigned while the elements still sit in the original tree; the
				// reference URIs built later rely on these IDs surviving the move into ds:Object.
				String _id = XmlSignatureUtils.ensureId((Element)_currentNode, _idManager,
						null, _isEnveloped);
				_elementIdList.add(_id);
			}

			if (LOGGER.isFinestEnabled())
				LOGGER.finest("Number of elements: " + _count);
			// Each XPath must yield at least one element, the skipped root included; an XPath
			// matching only non-elements aborts the whole signing.
			if (_count == 0)
				throw new SecurityException(
						ResourceBundleWrapper.LOGGING.getString("SE_NO_ELEMENTS_FOUND",
						new Object[] { _xpaths[i] }));
		}

		ObjectContainer _objContainer = new ObjectContainer(_doc);
		try
		{
			XMLSignature _xmlSignature = createXmlSignature(_doc,
					signPolicy.getSignatureAlgorithmUri(), signPolicy
					.getC14nUri());

			// the original root moves into a ds:Object and the signature becomes the new root
			Element _sigElement = _xmlSignature.getElement();
			// Order matters: the old root must be detached into the object container before the
			// signature element can be appended as the document's only root.
			_objContainer.appendChild(_doc.getDocumentElement());
			_doc.appendChild(_sigElement);
			addKeyInfo(_xmlSignature, signPolicy, _idManager);
			_xmlSignature.appendObject(_objContainer);
			// Under caching the ds:Object itself receives an ID, so one reference covers the whole
			// moved root.
			if (_isCachingEnabled)
			{
				_elementIdList.add(XmlSignatureUtils.ensureId(_objContainer.getElement(), _idManager,
						null, _isEnveloped));
			}
			// Each reference gets its own Transforms instance, built on the same document.
			for (int k = 0; k < _elementIdList.size(); k++)
			{
				Transforms _transforms = new Transforms(_doc);
				String _elementId = (String)_elementIdList.get(k);
				String referenceURI = buildReferenceUri(signPolicy, _elementId);

				// Equal-count filter: content inside this signature's ds:Object has one Signature
				// ancestor, as does here(), so it is kept. A ds:Signature nested inside that
				// content gives 2 against 1 and is dropped. addXPathTransform only adds the filter
				// when the policy leaves key info out.
				addXPathTransform(signPolicy, _doc, _transforms,"count(ancestor-or-self::ds:Signature) = count(here()/ancestor::ds:Signature)");
				addTransformWithNamespaces(_transforms, signPolicy.getCanonicalizationUri(), _doc, signPolicy.isStrictMode(),   signPolicy.getPrefix());
				_xmlSignature.addDocument(referenceURI, _transforms, signPolicy
						.getDigestAlgorithmUri());
			}

			// Attachment references are added before sign so their digests become part of
			// SignedInfo.
			if (signPolicy.isCertificateIncluded())
				addAttachmentReferences(_xmlSignature, signPolicy, false);
			_xmlSignature.sign(_key);

			ProcessState _processState = signPolicy.getProcessState();

			// Like the fail counter in sign, the pass counter only counts when no private key is
			// required.
			if ((signCreatePassCounter != null) && (!signPolicy
					.isPrivateKeyRequired()))
				StatisticsRecorder.increment(signCreatePassCounter, _processState);
		}
		catch (XMLSecurityException e) {
			XmlSignatureUtils.rethrowSecurityException(e, false);
		}

		// Stores the rebuilt document, whose root is now the ds:Signature, back into the policy.
		signPolicy.setDocument(_doc);
	}

	/**
	 * Runs one XPath with the namespace map at the same index; maps are optional and may be fewer
	 * than XPaths. Jaxen failures are wrapped so callers deal only with SecurityException, and a
	 * null XPath is refused up front.
	 */
	private List<Node> selectNodes(Document doc, Map<String, String>[] maps, int i, String xpath) throws SecurityException
	{
		if (xpath == null)
		{
			throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("SE_NULL_XPATH"));
		}
		Map _nsMap = null;

		// Example: with three XPaths and one map, index 0 uses maps[0] while indexes 1 and 2 run
		// with no namespace map.
		if ((maps == null) || (i >= maps.length))
			_nsMap = null;
		else {
			_nsMap = maps[i];
		}
		try
		{
			return XmlUtils.selectNodes(doc, xpath, _nsMap);
		}
		catch (JaxenException e)
		{
			throw new SecurityException(e);
		}
	}

	/**
	 * Binds the fs prefix used by defaultXPaths to the same namespace that buildWrapperDocument
	 * and appendWrapperElement give the wrapper, so /fs:wrapper resolves against the documents
	 * built here.
	 */
	private Map<String, String>[] defaultNamespaceMaps()
	{
		Map _nsMap = new HashMap();
		_nsMap.put("fs", "http://www.vendor.example");
		return new Map[] { _nsMap };
	}

	private String[] defaultXPaths() {
		return new String[] { "/fs:wrapper" };
	}

	/**
	 * Asks ContentTypeUtils whether the funnel's content matches the XML MIME matcher; an export
	 * failure while inspecting it becomes a SecurityException.
	 */
	private boolean isXmlContent(XmlSignaturePolicy signPolicy) throws SecurityException
	{
		ProcessState _state = signPolicy.getProcessState();
		DataFunnel _funnel = signPolicy.getFunnel();
		try
		{
			return ContentTypeUtils.matchesContentType(_state, _funnel, MimePart.XML_MATCHER);
		}
		catch (DataFunnelExportException e)
		{
			throw new SecurityException(e.getMessage(), e);
		}
	}

	/**
	 * Builds a new document whose fs:wrapper root holds the payload in a content child plus
	 * optional fileName and contentType children. An empty output target or content type simply
	 * omits that child, so the wrapper always has at least the content element.
	 */
	private Document buildWrapperDocument(XmlSignaturePolicy signPolicy)
			throws SecurityException
	{
		DataFunnel _funnel = signPolicy.getFunnel();
		try
		{
			DocumentBuilderPool _pool = DocumentBuilderPool.getInstance();
			DocumentBuilder _builder = null;

			DOMImplementation _domImplementation = null;

			// The pooled builder is only needed for its DOMImplementation and is handed back in
			// finally before any bytes are read or encoded.
			try
			{
				_builder = _pool.acquire();
				_domImplementation = _builder.getDOMImplementation();
			}
			catch (ParserConfigurationException e)
			{
				throw new SecurityException(e.getMessage(), e);
			}
			finally
			{
				_pool.release(_builder);
			}

			byte[] _bytes = _funnel.getBytes();
			Document document = _domImplementation
					.createDocument("http://www.vendor.example", "fs:wrapper", null);

			Element documentElement = document.getDocumentElement();
			// createDocument names the root in the fs namespace but adds no declaration attribute,
			// so the xmlns:fs attribute is set explicitly on the root.
			documentElement.setAttribute("xmlns:fs", "http://www.vendor.example");

			ProcessState processState = signPolicy.getProcessState();
			String content = null;

			// text payloads are embedded as is, anything else as Base64
			if (ContentTypeUtils.matchesContentType(processState, _funnel, MimePart.TEXT_MATCHER))
			{
				content = StringUtils.newStringUtf8(_bytes);
			}
			else
			{
				content = Base64Codec.encodeToString(_bytes);
			}

			appendWrapperElement(document, documentElement, CONTENT_TAG, content);

			// The file name recorded in the wrapper is the process state's output target.
			String fileName = processState.getOutputTarget();
			if (!StringUtils.isEmpty(fileName))
				appendWrapperElement(document, documentElement, FILE_NAME_TAG,
						fileName);
			String contentType = processState.getContentType();
			if (!StringUtils.isEmpty(contentType))
				appendWrapperElement(document, documentElement,
						CONTENT_TYPE_TAG, contentType);
			return document;
		}
		catch (DataFunnelExportException e)
		{
			throw new SecurityException(e.getMessage(), e);
		}
	}

	/**
	 * Creates a namespaced fs: child holding value as text and appends it as the last child of
	 * root, so children appear in call order.
	 */
	private void appendWrapperElement(Document document, Element root,
			String tagName, String value)
	{
		Element element = document.createElementNS("http://www.vendor.example", "fs:" + tagName);
		element.setTextContent(value);
		root.appendChild(element);
	}

	/**
	 * With comments the ID is wrapped in an XPointer, which under XML Signature keeps comment
	 * nodes in the referenced content; otherwise a bare fragment is used. Example: ID a1 gives
	 * #xpointer(id('a1')) or #a1.
	 */
	private String buildReferenceUri(XmlSignaturePolicy signPolicy, String id)
	{
		String referenceUri = null;
		if (signPolicy.isWithComments())
		{
			referenceUri = "#xpointer(id('" + id + "'))";
		}
		else
		{
			referenceUri = "#" + id;
		}
		return referenceUri;
	}

	/**
	 * Adds one reference per MIME part of the funnel, then registers an AttachmentResourceResolver
	 * so the library can fetch each part when digesting. Throws when there is no attachment list
	 * or it has no parts, and when a part has neither ID nor path.
	 */
	private void addAttachmentReferences(XMLSignature xmlSignature, XmlSignaturePolicy signPolicy, boolean isInSoapHeader)
			throws XMLSecurityException, SecurityException
	{
		try
		{
			Document doc = signPolicy.getDocument();
			AttachmentList attachmentList = signPolicy.getFunnel().getMimeContent();
			int count = 0;

			// COMPLETE_SIGNATURE_MODE, read once from a system property, chooses the complete
			// attachment transform over the content-only one.
			String transformUri = COMPLETE_SIGNATURE_MODE
					? "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Complete-Signature-Transform"
					: "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Signature-Transform";

			if (attachmentList != null)
			{
				String base = attachmentList.getBaseUri();
				Iterator it = attachmentList.getParts().iterator();
				while (it.hasNext())
				{
					MimePart part = (MimePart)it.next();

					String partId = part.getPartId();
					String partPath = part.getPartPath();
					String ref = null;

					if (partId != null)
					{
						// The three-argument URI constructor treats base as the scheme and partId
						// as the scheme-specific part; for example base cid and part ID p1 give
						// cid:p1.
						URI uri = new URI(base, partId, null);
						ref = uri.toString();
					}
					else
					{
						if (partPath != null)
						{
							ref = partPath;
						}
						else
						{
							throw new SecurityException(
									ResourceBundleWrapper.LOGGING.getString("SE_NO_ATTACHMENT_ID"));
						}
					}
					Transforms transforms = null;

					// References destined for a SOAP header carry no transforms at all; elsewhere
					// the attachment transform chosen above is applied.
					if (isInSoapHeader)
					{
						transforms = null;
					}
					else
					{
						transforms = new Transforms(doc);
						addTransformWithNamespaces(transforms, transformUri, doc, false, "");
					}

					xmlSignature.addDocument(ref, transforms, signPolicy.getDigestAlgorithmUri());

					count++;
				}

				// The resolver is registered after the references are added but before sign, which
				// is when the parts are read.
				xmlSignature.addResourceResolver(new AttachmentResourceResolver(attachmentList, true));
			}

			if (count == 0)
			{
				throw new SecurityException(
						ResourceBundleWrapper.LOGGING.getString("SE_NO_ATTACHMENTS_FOUND"));
			}
		}
		catch (URISyntaxException e)
		{
			throw new SecurityException(e);
		}
	}

	/**
	 * Signs every element selected by each XPath with its own signature, using the same key for
	 * all. A SOAP Envelope or Header of a message carrying an ebXML MessageHeader is signed as a
	 * whole document from a signature in the SOAP header. With no XPaths the loop never runs and
	 * signEnvelopeIfEmpty creates the only signature.
	 */
	private void signXmlElements(XmlSignaturePolicy signPolicy) throws SecurityException
	{
		Map[] _namespaceMaps = signPolicy.getNamespaceMaps();
		Document _doc = signPolicy.getDocument();
		DomIdManager _idManager = new DomIdManager(_doc);

		boolean _isEnveloped = signPolicy.isEnveloped();
		// Once an XKMS element is met this stays true for the rest of the loop, and _soapMessage
		// likewise keeps the last message parsed.
		boolean _isXkms = false;
		SoapMessage _soapMessage = null;

		Key _key = XmlSignatureUtils.resolveKey(signPolicy);

		String[] _xpaths = signPolicy.getXPaths();
		for (int i = 0; i < _xpaths.length; i++)
		{
			List _resultNodes = selectNodes(_doc, _namespaceMaps, i,
					_xpaths[i]);

			int _count = 0;

			Iterator iterator = _resultNodes.iterator();
			while (true)
			{
				if (!iterator.hasNext())
					break;
				Node _currentNode = (Node)iterator.next();

				// set when the whole document is referenced by an empty URI
				boolean _isApplication = false;

				// A document node, as from the XPath /, is treated as its root element and
				// referenced by the empty URI, which stands for the whole document.
				if (_currentNode.getNodeType() == 9)
				{
					Document _document = (Document)_currentNode;
					_currentNode = _document.getDocumentElement();
					_isApplication = true;
				}
				if (_currentNode.getNodeType() != 1)
					continue;
				_count++;
				Element _currentElement = (Element)_currentNode;

				boolean _inSoapHeader = false;

				String _localName = _currentElement.getLocalName();
				String _currentNs = _currentElement.getNamespaceURI();
				// Only a SOAP 1.1 or 1.2 Envelope or Header triggers the MessageHeader lookup;
				// when that header entry is absent the element is signed like any other, with its
				// own ID.
				if ((("Envelope".equals(_localName)) || ("Header".equals(_localName))) && ((SoapMessage.soapNamespace
						.equals(_currentNs)) || (SoapMessage.soap12Namespace.equals(_currentNs))))
				{
					try
					{
						_soapMessage = new SoapMessage(signPolicy
								.getFunnel(), signPolicy.getProcessState());

						Element _messageHeader = _soapMessage.findHeaderEntry(
								"http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd",
								"MessageHeader");

						if (_messageHeader != null)
						{
							_inSoapHeader = true;
							_isApplication = true;
						}
					}
					catch (SOAPException e)
					{
						throw new SecurityException(e);
					}

				}

				// SAML 2.0 assertions and protocol messages get their signature placed right after
				// their Issuer by createSignatureElement.
				boolean _isSaml = ("urn:oasis:names:tc:SAML:2.0:assertion"
						.equals(_currentNs)) || ("urn:oasis:names:tc:SAML:2.0:protocol"
						.equals(_currentNs));

				// Empty reference for the whole-document cases; otherwise the element gets an ID
				// if it lacks one and buildReferenceUri turns it into #id or an XPointer.
				String _elementId = _isApplication ? ""
						: buildReferenceUri(signPolicy, XmlSignatureUtils.ensureId(_currentElement, _idManager, null, _isEnveloped));

				if (XkmsEngine.namespaceUri.equals(_currentNs))
				{
					_isXkms = true;
				}

				try
				{
					XMLSignature _xmlSignature = createSignatureElement(
							signPolicy, _doc, _isXkms, _soapMessage,
							_currentElement, _inSoapHeader, _isSaml);

					// These transforms keep the signature out of its own digest, either by the
					// enveloped-signature transform or the less-than count filter.
					Transforms _transforms = buildEnvelopedTransforms(signPolicy, _doc);
					if (_inSoapHeader)
					{
						// In the SOAP header case, nodes addressed by an actor attribute to the
						// next node are also excluded from the digest.
						addNextActorTransform(_doc, _soapMessage, _transforms);
					}

					addDefaultTransform(_doc, _transforms);

					addTransformWithNamespaces(_transforms, signPolicy.getCanonicalizationUri(), _doc, signPolicy.isStrictMode(),	signPolicy.getPrefix());
					_xmlSignature.addDocument(_elementId, _transforms, signPolicy.getDigestAlgorithmUri());
					// _count restarts for each XPath, so attachment references go only into the
					// first signature made for each XPath.
					if ((signPolicy.isCertificateIncluded()) && (_count == 1))
						addAttachmentReferences(_xmlSignature, signPolicy, _inSoapHeader);
					addKeyInfo(_xmlSignature, signPolicy, _idManager);
					_xmlSignature.sign(_key);

					ProcessState _processState = signPolicy.getProcessState();
					if (signCreatePassCounter != null)
						StatisticsRecorder.increment(signCreatePassCounter, _processState);
				}
				catch (XMLSecurityException e)
				{
					XmlSignatureUtils.rethrowSecurityException(e, false);
				}
			}

			if (LOGGER.isFinestEnabled())
				LOGGER.finest("Number of elements: " + _count);
			if (_count == 0) {
				throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("SE_NO_ELEMENTS_FOUND",
								new Object[] { _xpaths[i] }));
			}
		}

		// Only acts when no XPaths were given, in which case no signature exists yet.
		signEnvelopeIfEmpty(signPolicy, _xpaths, _doc, _idManager, _key);

		signPolicy.setDocument(_doc);
	}

	private void addNextActorTransform(Document document, SoapMessage soapMessage, Transforms transforms) throws TransformationException
	{
		XPathContainer xpContainer = new XPathContainer(document);
		StringBuilder sb = new StringBuilder();

		String actor = soapMessage.getQualifiedActorAttribute();

		sb.append("not (ancestor-or-self::node()[@");
		sb.append(actor);
		sb.append("=\"urn:oasis:names:tc:ebxml-msg:actor:nextMSH\"] | ancestor-or-self::node()[@");
		sb.append(actor);
		sb.append("=\"http://schemas.xmlsoap.org/soap/actor/next\"])");
		xpContainer.setXPath(sb.toString());

		NodeList transformElement = xpContainer.getElementPlusReturns();
		transforms.addTransform("http://www.w3.org/TR/1999/REC-xpath-19991116", transformElement);
	}

	/**
	 * With key info included, the enveloped-signature transform is used; otherwise a less-than
	 * count filter. In that filter nodes of the new signature count 1 Signature ancestor, not less
	 * than the 1 of here(), and are dropped, while ordinary content has 0 < 1 and is kept.
	 */
	private static Transforms buildEnvelopedTransforms(XmlSignaturePolicy signPolicy, Document document) throws TransformationException
	{
		Transforms transforms = new Transforms(document);
		if (signPolicy.isKeyInfoIncluded())
		{
			transforms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
		}
		else
		{
			XPathContainer xpContainer = new XPathContainer(document);
			xpContainer.setXPath("count(ancestor-or-self::ds:Signature) < count(here()/ancestor::ds:Signature)");
			transforms.addTransform("http://www.w3.org/TR/1999/REC-xpath-19991116", xpContainer.getElementPlusReturns());
		}
		return transforms;
	}

	/**
	 * Creates the signature and inserts its element: as a SOAP header entry, as the first child of
	 * an XKMS element, after a SAML Issuer, or otherwise as the last child of the signed element.
	 * Placement must happen before sign so the enveloped transforms can find it.
	 */
	private static XMLSignature createSignatureElement(XmlSignaturePolicy signPolicy, Document document, boolean isXkms, SoapMessage soapMessage, Element currentElement, boolean inSoapHeader, boolean isSaml)
			throws XMLSecurityException
	{
		XMLSignature sig = createXmlSignature(document, signPolicy.getSignatureAlgorithmUri(), signPolicy.getC14nUri());

		Element signatureElement = sig.getElement();
		if (inSoapHeader)
		{
			soapMessage.appendHeaderEntry(signatureElement);
		}
		else if (isXkms)
		{
			currentElement.insertBefore(signatureElement, currentElement.getFirstChild());
		}
		else if (isSaml)
		{
			// SAML expects the signature right after the Issuer element
			Node issuer = currentElement.getFirstChild();
			// Scans direct children only; when no Issuer is found the signature is appended at the
			// end.
			while ((issuer != null) && (!"Issuer".equals(issuer.getLocalName())))
			{
				issuer = issuer.getNextSibling();
			}
			if (issuer == null)
			{
				currentElement.appendChild(signatureElement);
			}
			else
			{
				currentElement.insertBefore(signatureElement, issuer.getNextSibling());
			}
		}
		else
		{
			currentElement.appendChild(signatureElement);
		}
		return sig;
	}

	/**
	 * Builds an empty XMLSignature with an empty base URI. When the useInclusiveNamespaces system
	 * property is true and exclusive canonicalization is chosen, the CanonicalizationMethod is
	 * built by hand to hold an InclusiveNamespaces child with an empty prefix list. The property
	 * is read on every call, unlike INCLUSIVE_NAMESPACES_MODE.
	 */
	private static XMLSignature createXmlSignature(Document document, String signatureAlgorithmUri, String c14nUri)
			throws XMLSecurityException
	{
		XMLSignature sig;
		// with exclusive canonicalization an empty InclusiveNamespaces list may be added to the CanonicalizationMethod
		if ((Boolean.getBoolean("com.ralreza.signature.useInclusiveNamespaces"))
				&& (("http://www.w3.org/2001/10/xml-exc-c14n#".equals(c14nUri))
				|| ("http://www.w3.org/2001/10/xml-exc-c14n#WithComments".equals(c14nUri))))
		{
			SignatureAlgorithm signatureAlgorithm = new SignatureAlgorithm(document, signatureAlgorithmUri);
			Element c14nElement = XMLUtils.createElementInSignatureSpace(document, "CanonicalizationMethod");
			Element inclusiveElement = new InclusiveNamespaces(document, "").getElement();
			// The InclusiveNamespaces element may carry a prefix; the matching xmlns or
			// xmlns:prefix attribute is declared so its namespace is bound on the element itself.
			String prefix = inclusiveElement.getPrefix();
			String xmlnsAttribute = "xmlns";
			c14nElement.setAttributeNS(null, "Algorithm", c14nUri);
			if (prefix != null)
			{
				xmlnsAttribute = xmlnsAttribute + ":" + prefix;
			}
			inclusiveElement.setAttributeNS("http://www.w3.org/2000/xmlns/", xmlnsAttribute, "http://www.w3.org/2001/10/xml-exc-c14n#");
			c14nElement.appendChild(inclusiveElement);
			sig = new XMLSignature(document, "", signatureAlgorithm.getElement(), c14nElement);
		}
		else
		{
			sig = new XMLSignature(document, "", signatureAlgorithmUri, c14nUri);
		}
		return sig;
	}

	/**
	 * Adds transformUri to the chain. With useInclusiveNamespaces and an exclusive
	 * canonicalization URI it attaches an InclusiveNamespaces list built from prefixList;
	 * otherwise the transform has no parameters. Callers pass the policy's strict-mode flag and
	 * prefix list, or false and an empty list.
	 */
	private void addTransformWithNamespaces(Transforms transforms, String transformUri, Document document,
			boolean useInclusiveNamespaces, String prefixList) throws XMLSecurityException
	{
		if ((useInclusiveNamespaces) && (("http://www.w3.org/2001/10/xml-exc-c14n#".equals(transformUri))
				|| ("http://www.w3.org/2001/10/xml-exc-c14n#WithComments".equals(transformUri))))
		{
			InclusiveNamespaces inclusiveNamespaces = new InclusiveNamespaces(document, prefixList);
			Element inclusiveElement = inclusiveNamespaces.getElement();
			String prefix = inclusiveElement.getPrefix();
			String xmlnsAttribute = "xmlns";
			if (prefix != null)
			{
				xmlnsAttribute = xmlnsAttribute + ":" + prefix;
			}
			inclusiveElement.setAttributeNS("http://www.w3.org/2000/xmlns/", xmlnsAttribute, "http://www.w3.org/2001/10/xml-exc-c14n#");
			transforms.addTransform(transformUri, inclusiveNamespaces.getElement());
		}
		else
		{
			transforms.addTransform(transformUri);
		}
	}

	/**
	 * Key type 0 leaves the signature without KeyInfo. Any other type is refused when the policy
	 * reports isSupportedSignatureAlgorithm; otherwise the policy's certificates become a KeyInfo,
	 * and the policy's key-value flag decides whether that KeyInfo is also referenced and signed.
	 */
	private void addKeyInfo(XMLSignature xmlSignature, XmlSignaturePolicy signPolicy, DomIdManager idManager)
			throws SecurityException, XMLSecurityException
	{
		int _keyType = signPolicy.getKeyType();

		if (_keyType != 0)
		{
			if (signPolicy.isSupportedSignatureAlgorithm())
			{
				throw new SecurityException(
						ResourceBundleWrapper.LOGGING.getString("SE_HMAC_KEY_INFO_NOT_SUPPORTED"));
			}
			addKeyInfoReference(xmlSignature, signPolicy
					.getDocument(), signPolicy.isKeyValueIncluded(), idManager, signPolicy
					.getDigestAlgorithmUri(), signPolicy.getCanonicalizationUri(), XmlSignatureUtils
					.resolveCertificates(signPolicy), _keyType);
		}
	}

	/**
	 * Builds the KeyInfo and appends it to the signature element. When the flag received as
	 * isInSoapHeader, which addKeyInfo fills from the policy's key-value setting, is true, a
	 * reference to the KeyInfo is added first so it is digested with the rest.
	 */
	private void addKeyInfoReference(XMLSignature xmlSignature,
			Document document, boolean isInSoapHeader, DomIdManager idManager,
			String digestAlgorithmUri, String canonicalizationUri, Certificate[] certificates,
			int keyType)
			throws XMLSecurityException
	{
		Element _keyInfo = buildKeyInfo(certificates, document, keyType, false);

		if (isInSoapHeader)
		{
			addCertificateReference(xmlSignature, document, idManager,
					digestAlgorithmUri, canonicalizationUri, _keyInfo);
		}

		xmlSignature.getElement().appendChild(_keyInfo);
	}

	/**
	 * Gives the KeyInfo element an ID and references it as #id with plain canonicalization, so the
	 * key data is covered by the signature.
	 */
	private void addCertificateReference(XMLSignature xmlSignature,
			Document document, DomIdManager idManager, String digestAlgorithmUri,
			String canonicalizationUri, Element keyInfo) throws XMLSecurityException {
		Transforms _transforms = new Transforms(document);
		String _keyInfoId = XmlSignatureUtils.ensureId(keyInfo, idManager, null, false);
		String _curi = "#" + _keyInfoId;

		addTransformWithNamespaces(_transforms, canonicalizationUri, document, false, "");
		xmlSignature.addDocument(_curi, _transforms, digestAlgorithmUri);
	}

	/**
	 * References the security-token KeyInfo by its ID. For key types 1 and 2 the canonicalization
	 * is added through XmlSignatureUtils with the header, and the certificate is offered to the
	 * signature's KeyInfo through a StorageResolver; other types use the plain canonicalization
	 * transform.
	 */
	private void addSecurityTokenReference(XMLSignature xmlSignature,
			Document document, WsSecurityHeader wsseHeader, String keyInfoId,
			String digestAlgorithmUri, String canonicalizationUri, int keyType, Certificate certificate) throws XMLSecurityException
	{
		Transforms transforms = new Transforms(document);
		String curi = "#" + keyInfoId;

		addDefaultTransform(document, transforms);

		if ((keyType == 2) || (keyType == 1))
		{
			StorageResolver storage = new StorageResolver((X509Certificate)certificate);

			XmlSignatureUtils.addCanonicalizationTransform(transforms, canonicalizationUri, document, wsseHeader);
			if (xmlSignature.getKeyInfo() != null)
				xmlSignature.getKeyInfo().addStorageResolver(storage);
		}
		else
		{
			addTransformWithNamespaces(transforms, canonicalizationUri, document, false, "");
		}

		xmlSignature.addDocument(curi, transforms, digestAlgorithmUri);
	}

	/**
	 * Public entry that builds a KeyInfo with the ds prefix bound for XPath and appends it to the
	 * given element; library failures become SecurityException.
	 */
	public void appendKeyInfo(Element element, Certificate[] certificates,
			Document document, int keyType) throws SecurityException {
		try {
			element.appendChild(buildKeyInfo(certificates, document, keyType, true));
		} catch (XMLSecurityException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Only the first certificate is used, except for key type 3, which puts the whole array in
	 * order into X509Data. Type 1 writes the subject display name as KeyName, 4 the issuer name
	 * and serial, 2 the subject key identifier; other types add X509Data without content. With no
	 * certificates the KeyInfo stays empty.
	 */
	private Element buildKeyInfo(Certificate[] certificates, Document document, int keyType, boolean addDsNamespace) throws XMLSecurityException
	{
		KeyInfo _keyInfo = new KeyInfo(document);
		if (addDsNamespace)
		{
			_keyInfo.setXPathNamespaceContext("ds", org.apache.xml.security.utils.Constants.SignatureSpecNS);
		}
		if ((certificates != null) && (certificates.length != 0))
		{
			if (keyType == 1)
			{
				_keyInfo.addKeyName(CertificateUtils.getSubjectDisplayName((X509Certificate)certificates[0]));
			} else {
				X509Data _x509Data = new X509Data(document);

				X509Certificate _x509Certificate = (X509Certificate)certificates[0];
				_keyInfo.add(_x509Data);
				if (keyType == 3)
				{
					for (Certificate _certificate : certificates)
						_x509Data.addCertificate((X509Certificate)_certificate);
				}
				else if (keyType == 4)
				{
					_x509Data.addIssuerSerial(CertificateUtils.getIssuerDisplayName(_x509Certificate), _x509Certificate.getSerialNumber());
				}
				else if (keyType == 2)
				{
					_x509Data.addSKI(_x509Certificate);
				}
			}
		}
		return _keyInfo.getElement();
	}

	/**
	 * Appends a KeyInfo to the signature element and fills it with a WS-Security token reference
	 * chosen by key type, returning the ID that addSecurityTokenReference later references. The ID
	 * is the token's ID for type 3, the SAML assertion ID for type 6, and the KeyInfo element's
	 * own ID otherwise; with no certificates or an unlisted type it returns null.
	 */
	private String appendSecurityTokenReference(Element signatureElement, Certificate[] certificates, Document document, WsSecurityHeader wsseHeader, DomIdManager idManager, int keyType, XmlSignaturePolicy signPolicy)
			throws SecurityException, XMLSecurityException, SecurityProcessingException
	{
		KeyInfo _keyInfo = new KeyInfo(document);
		Element _keyInfoElement = _keyInfo.getElement();
		String _retValue = null;

		// Signature type 4 marks the symmetric SAML case, in which the token type or SAML profile
		// URI is also passed on to the reference.
		boolean _isSymmetricSaml = signPolicy.getSignatureType() == 4;
		String _saml2MethodUri = "";

		signatureElement.appendChild(_keyInfoElement);
		if ((certificates != null) && (certificates.length != 0))
		{
			if (keyType == 3)
			{
				String _tokenType;
				// More than one certificate is sent as a PKIPath token built from the chain; a
				// single one as an X509v3 token.
				if (certificates.length > 1)
				{
					try
					{
						_retValue = wsseHeader.addPkiPathToken(CertificateUtils.buildCertPath(certificates), idManager);
						_tokenType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1";

						if (_isSymmetricSaml)
							_saml2MethodUri = _tokenType;
					}
					catch (CertificateException e)
					{
						throw new SecurityException(e);
					}
				}
				else
				{
					_retValue = wsseHeader.addX509Token((X509Certificate)certificates[0], idManager);
					_tokenType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
				}
				wsseHeader.addReferenceTo(_keyInfoElement, _retValue, _tokenType, _saml2MethodUri);
			}
			else if (keyType == 4)
			{
				X509Certificate _x509Certificate = (X509Certificate)certificates[0];
				String _issuerName = CertificateUtils.getIssuerDisplayName(_x509Certificate);
				X509Data _x509Data = new X509Data(document);

				_x509Data.addIssuerSerial(_issuerName, _x509Certificate.getSerialNumber());

				wsseHeader.addTokenReferenceTo(_keyInfoElement, _x509Data.getElement());
				_retValue = XmlSignatureUtils.ensureId(_keyInfoElement, idManager, wsseHeader, false);
			}
			else if (keyType == 2)
			{
				// Types 2 and 5 reference the certificate by key identifier bytes, the subject key
				// identifier or the SHA-1 thumbprint, instead of embedding it.
				byte[] _bytes = XMLX509SKI.getSKIBytesFromCert((X509Certificate)certificates[0]);
				wsseHeader.addKeyIdentifierBytes(_keyInfoElement, _bytes, 
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509SubjectKeyIdentifier");
				_retValue = XmlSignatureUtils.ensureId(_keyInfoElement, idManager, wsseHeader, false);
			}
			else if (keyType == 5)
			{
				byte[] _bytes = CertificateUtils.getSha1Thumbprint((X509Certificate)certificates[0]);

				wsseHeader.addKeyIdentifierBytes(_keyInfoElement, _bytes, "http://docs.oasis-open.org/wss/oasis-wss-soap-message-security-1.1#ThumbprintSHA1");
				_retValue = XmlSignatureUtils.ensureId(_keyInfoElement, idManager, wsseHeader, false);
			}
			else if (keyType == 6)
			{
				// Type 6 obtains a SAML assertion through the processor; its ID comes back as the
				// settings' relay state and is used to look the assertion up in this document.
				SamlAssertionProcessor _samlProcessor = SamlAssertionProcessor.getInstance();

				SamlSettings _samlSettings = new SamlSettings(1, signPolicy
						.getFunnel(), signPolicy.getProcessState());

				_samlSettings.setForceAuthn(false);

				_samlSettings.setMode(1);
				_samlSettings.setMutual(signPolicy.isValidateOnLoad());
				_samlProcessor.processAssertion(_samlSettings);

				_retValue = _samlSettings.getRelayState();

				Element _assertion = document.getElementById(_retValue);
				String _valueType = SamlAssertionProcessor.getAssertionIdProfile(_samlSettings);

				if (_isSymmetricSaml)
					_saml2MethodUri = SamlAssertionProcessor.getProfileVersionUri(_samlSettings);
				wsseHeader.addKeyIdentifierReference(_keyInfoElement, _retValue, _valueType, _saml2MethodUri, false);
				// An assertion sitting beside the signature is inserted as a header entry through
				// wsseHeader.
				if ((_assertion != null) && (_assertion.getParentNode() == signatureElement.getParentNode()))
				{
					wsseHeader.insertHeaderEntry(_assertion);
				}
			}
			else if (keyType == 1)
			{
				_keyInfo.addKeyName(CertificateUtils.getSubjectDisplayName((X509Certificate)certificates[0]));
				_retValue = XmlSignatureUtils.ensureId(_keyInfoElement, idManager, wsseHeader, false);
			}
		}

		return _retValue;
	}

	/**
	 * Runs up to three checks in order: every signature in the WS-Security header when all must be
	 * verified, the XPath objects naming elements that must be signed, and the XPaths that select
	 * signature elements. Resolvers fill signedElements while references are dereferenced, and
	 * afterwards each required element must appear there. Errors pass through handleVerifyError,
	 * which always rethrows.
	 */
	public boolean verify(VerificationRequest verificationRequest) throws SecurityException
	{
		DataFunnel dataFunnel = verificationRequest.getFunnel();
		ProcessState processState = verificationRequest.getProcessState();
		AttachmentList attachments = dataFunnel.getMimeContent();
		String[] xpaths = verificationRequest.getXPaths();
		XPath[] xpathObjects = verificationRequest.getXPathObjects();
		Map[] namespaceMaps = verificationRequest.getNamespaceMaps();
		Document document = verificationRequest.getDocument();
		VerificationPolicy policy = verificationRequest.getPolicy();
		List signedElements = new ArrayList();
		List requiredElements = new ArrayList();
		boolean verified = true;

		if (attachments != null) {
			XmlSignatureUtils.resetMimeParts(attachments);
		}
		try
		{
			if (verificationRequest.isVerifyAllSignatures()) {
				List signatureElements = null;
				try
				{
					WsSecurityHeader _header = new WsSecurityHeader(dataFunnel, processState, false, null);
					// The header element itself becomes required, so some verified signature must
					// cover it.
					requiredElements.add(_header.getHeaderElement());

					signatureElements = _header.findElements("http://www.w3.org/2000/09/xmldsig#", "Signature");
				}
				catch (Exception e) {
					throw new SecurityException(e);
				}

				int _size = signatureElements.size();
				// The loop stops at the first signature that does not verify.
				for (int i = 0; (verified) && (i < _size); i++) {
					Element _sigElement = (Element)signatureElements.get(i);

					verified = verifySignatureElement(_sigElement, verificationRequest, signedElements);
				}
			}

			// XPath objects only name elements that must be signed; each must match at least one
			// node, and all matches, elements or not, are added to requiredElements.
			for (int i = 0; (verified) &&
					(i < xpathObjects.length); i++)
			{
				List _resultNodes;
				if (xpathObjects[i] == null)
				{
					throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("SE_NULL_XPATH"));
				}
				try
				{
					_resultNodes = XmlUtils.selectNodes(document, xpathObjects[i].getXPath(),
							xpathObjects[i].getNamespaces());

					requiredElements.addAll(_resultNodes); 
				}
				catch (JaxenException e)
				{
					throw new SecurityException(e);
				}

				if (_resultNodes.size() == 0)
				{
					throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("SE_NO_ELEMENTS_FOUND",
							new Object[] { xpathObjects[i] }));
				}
			}

			// Here each XPath selects ds:Signature elements to verify; a missing map falls back to
			// no namespaces, as in selectNodes.
			for (int i = 0; (verified) && (i < xpaths.length); i++) {
				if (xpaths[i] == null)
				{
					throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("SE_NULL_XPATH"));
				}
				Map namespaceMap = null;

				if ((namespaceMaps == null) || (i >= namespaceMaps.length))
					namespaceMap = null;
				else {
					namespaceMap = namespaceMaps[i];
				}
				LOGGER.fine("SE_VERIFY", xpaths[i]);

				List _resultNodes = null;
				try
				{
					_resultNodes = XmlUtils.selectNodes(document, xpaths[i], namespaceMap);
				}
				catch (JaxenException e)
				{
					throw new SecurityException(e);
				}

				int _count = 0;

				int _size = _resultNodes.size();
				for (int j = 0; (verified) && (j < _size); j++)
				{
					Node _currentNode = (Node)_resultNodes.get(j);

					if (_currentNode.getNodeType() != 1)
						continue;
					_count++;
					Element _sigElement = (Element)_currentNode;

					verified = verifySignatureElement(_sigElement, verificationRequest, signedElements);
				}

				if (_count == 0)
				{
					throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("SE_NO_ELEMENTS_FOUND",
							new Object[] { xpaths[i] }));
				}
			}

			// every required element must be covered by a verified signature
			int _size = requiredElements.size();
			// Runs after all signatures, because signedElements is only complete once every
			// reference has been resolved.
			for (int i = 0; i < _size; i++)
			{
				Node node = (Node)requiredElements.get(i);
				if (!signedElements.contains(node))
				{
					throw new SecurityException(
							ResourceBundleWrapper.LOGGING.getString(
							"SE_UNSIGNED_ELEMENT", node.getNodeName()));
				}
			}

			// Incomplete attachment parts fail verification only when attachment signatures are
			// required and the list was not imported.
			if ((verified) && (verificationRequest
					.isAttachmentSignatureRequired()) && (attachments != null) && 
					(XmlSignatureUtils.hasIncompletePart(attachments)) && (!(attachments instanceof ImportedAttachmentList)))
			{
				throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("SE_UNSIGNED_ATTACHMENT"));
			}
		}
		catch (SecurityException e) {
			// Internal-use policies never touch the statistics counters.
			if (!policy.isInternalUse()) {
				recordVerifyFailure(processState);
			}
			handleVerifyError(e, verificationRequest.getProcessState());
		}
		if ((!verified) && (!policy.isInternalUse()))
			recordVerifyFailure(processState);
		return verified;
	}

	private void recordVerifyFailure(ProcessState processState)
	{
		if (verifyFailCounter != null)
			StatisticsRecorder.increment(verifyFailCounter, processState);
	}

	/**
	 * Reports an IDP event when the cause of e, or the cause of an AbortException cause, is an
	 * ExternalEntityException, as thrown by DIRECT_HTTP_RESOLVER and LOCAL_FILE_RESOLVER, or an
	 * EntityExpansionException. In every case e is rethrown afterwards.
	 */
	public void handleVerifyError(SecurityException e, ProcessState processState) throws SecurityException
	{
		Throwable t = e.getCause();

		boolean isExternalReference = (t instanceof AbortException) && ((t.getCause() instanceof ExternalEntityException));
		if ((t instanceof ExternalEntityException) || (isExternalReference))
		{
			XmlSignatureUtils.reportIdpError(processState, 
					Integer.valueOf(IdpCriterion.EVT_EXTERNAL_REFERENCE.getId()), e, t, isExternalReference);
		}

		boolean isExpansionFault = (t instanceof AbortException) && ((t.getCause() instanceof EntityExpansionException));
		if ((t instanceof EntityExpansionException) || (isExpansionFault)) {
			XmlSignatureUtils.reportIdpError(processState, 
					Integer.valueOf(IdpCriterion.EVT_INT_REF_EXPANSION.getId()), e, t, isExpansionFault);
		}

		throw e;
	}

	/**
	 * Verifies one ds:Signature element: checks its algorithms against the policy, wires up
	 * resolvers, resolves certificates or a symmetric key, and tries each certificate until the
	 * signature value checks. Returns true or throws; on success it may strip the signature from
	 * the document.
	 */
	public boolean verifySignatureElement(Element sigElement, VerificationRequest verificationRequest, List<Node> signedElements) throws SecurityException {
		DataFunnel dataFunnel = verificationRequest.getFunnel();
		ProcessState processState = verificationRequest.getProcessState();
		VerificationPolicy policy = verificationRequest.getPolicy();
		// isStrictDigest holds the allow-any flag, so digest algorithms are checked only when it
		// is false.
		boolean isStrictDigest = policy.isAllowAnyDigestAlgorithm();
		boolean isTransformAlgorithmsSkipped = verificationRequest
				.isTransformCheckSkipped();
		boolean valid = false;
		XMLSignature signature = null;
		Node sigParent = sigElement.getParentNode();
		AttachmentList attList = dataFunnel.getMimeContent();
		AttachmentResourceResolver attResourceResolver = null;
		List attributeList = null;
		boolean isWsSec = false;
		WsSecurityHeader wsseHeader = null;

		String namespaceUri = sigParent.getNamespaceURI();
		// A signature whose parent is a WS-Security Security element is handled as WS-Security:
		// the header is loaded, its timestamp checked, and later errors become fault information
		// wrapped in AbortException.
		if ((sigParent.getNodeType() == 1) && ((WsSecurityHeader.WSSE_NS.equals(namespaceUri)) || (WsSecurityHeader.WSSE_2004_NS.equals(namespaceUri))) && ("Security".equals(sigParent.getLocalName())))
		{
			isWsSec = true;
			wsseHeader = createSignatureContext(dataFunnel, processState);
		}
		try {
			signature = new XMLSignature(sigElement, "");

			SignedInfo signedInfo = signature.getSignedInfo();

			// Algorithm checks run on SignedInfo before any digest is computed.
			if (!policy.isAllowAnyAlgorithm()) {
				checkSignatureMethod(policy, isWsSec, signedInfo);
			}

			if (!verificationRequest.isCanonicalizationSkipped()) {
				checkCanonicalizationMethod(verificationRequest, isWsSec, signedInfo);
			}

			if ((!isStrictDigest) || (!isTransformAlgorithmsSkipped)) {
				checkReferences(policy, isStrictDigest, isTransformAlgorithmsSkipped, isWsSec, signedInfo);
			}
		} catch (XMLSecurityException e) {
			// Only in WS-Security mode is an unknown algorithm turned into an
			// unsupported-algorithm fault.
			if ((isWsSec) && ((e.getOriginalException() instanceof NoSuchAlgorithmException)))
			{
				ErrorInfo errInfo = ErrorInfo.unsupportedAlgorithm(e);

				throw new SecurityException(new AbortException(errInfo, e));
			}
			XmlSignatureUtils.rethrowSecurityException(e, isWsSec);
		}

		// HTTP and file references are refused by these two resolvers. The fragment resolvers
		// receive signedElements and attributeList, which in this class are filled only through
		// them; finishVerification later removes the collected attributes.
		signature.addResourceResolver(DIRECT_HTTP_RESOLVER);
		signature.addResourceResolver(LOCAL_FILE_RESOLVER);
		if (attList != null) {
			attResourceResolver = new AttachmentResourceResolver(attList, true);
			signature.addResourceResolver(attResourceResolver);
		}

		attributeList = new ArrayList();

		signature.addResourceResolver(new FunnelFragmentResolver(attributeList, wsseHeader, signedElements, dataFunnel));
		signature.addResourceResolver(new SignatureResourceResolver(attributeList, wsseHeader, signedElements));

		// Certificates are resolved even for symmetric keys, where the result is a one-slot array
		// holding null.
		X509Certificate[] certificates = resolveCertificates(policy, verificationRequest, sigElement, wsseHeader, isWsSec);

		if (!policy.isSymmetricKey()) {
			checkCertificates(policy, isWsSec, certificates);
		}

		Key publicKey = null;
		// A symmetric key is Base64-decoded from the policy and used for every attempt; otherwise
		// the first certificate is offered to any KeyInfo through a StorageResolver.
		if (policy.isSymmetricKey()) {
			byte[] skeyBytes = Base64Codec.decode(policy.getSymmetricKey());
			publicKey = new SecretKeySpec(skeyBytes, policy.getSymmetricKeyAlgorithm());
		} else {
			StorageResolver storage = new StorageResolver(certificates[0]);
			if (signature.getKeyInfo() != null)
				signature.getKeyInfo().addStorageResolver(storage);
		}

		// Certificates are tried in order. Example: with A and B, if A's key fails but all digests
		// match, B is tried, while a digest mismatch throws at once. For a symmetric key the
		// single null slot gives exactly one attempt.
		int i = 0; for (int size = certificates.length; i < size; i++) {
			X509Certificate certificate = certificates[i];
			if (!policy.isSymmetricKey()) {
				XmlSignatureUtils.checkKeyUsage(certificate, policy, isWsSec);
				publicKey = certificate.getPublicKey();

				if (publicKey == null) {
					throw new SecurityException(
							ResourceBundleWrapper.LOGGING.getString("SE_NO_KEY",
							new Object[] { policy.getCertificateAlias() }));
				}
			}
			try
			{
				valid = signature.checkSignatureValue(publicKey);

				if (valid)
				{
					LOGGER.info("SE_SIGNATURE_IS_VALID");

					if ((verifyPassCounter != null) && (!policy.isInternalUse()))
						StatisticsRecorder.increment(verifyPassCounter, processState);
					// Only for requests with certificate keys is the signer certificate stored
					// under the policy's reference name, plus its Base64 SHA-1 thumbprint when
					// enabled.
					if ((processState != null) && 
							(processState.getProcessAs() == ProcessState.ProcessAs.REQUEST) && 
							(!policy.isSymmetricKey())) {
						processState.setAttribute(policy.getReferenceName(), certificate);
						if (verificationRequest.isThumbprintEnabled())
						{
							processState.setAttribute("THUMBPRINT_SHA1", (Object) Base64Codec.encodeToString(CertificateUtils.getSha1Thumbprint(certificate)));
						}

					}

					break;
				}
				// For a lenient attachment resolver over an imported list a failed check, or a
				// library exception, counts as valid.
				if ((attResourceResolver != null) && (attResourceResolver.isLenient()) && ((attList instanceof ImportedAttachmentList)))
					valid = true; else
					checkDigestResults(signature, isWsSec);
			} catch (XMLSecurityException e) {
				if ((attResourceResolver != null) && (attResourceResolver.isLenient()) && ((attList instanceof ImportedAttachmentList)))
					valid = true; else {
					XmlSignatureUtils.rethrowSecurityException(e, isWsSec);
				}
			}
		}
		if (!valid) {
			String messageStr = ResourceBundleWrapper.LOGGING.getString("SE_SIGNATURE_IS_INVALID");

			if (isWsSec)
			{
				throw new SecurityException(new AbortException(ErrorInfo.failedCheckFault(messageStr)));
			}

			throw new SecurityException(messageStr);
		}

		// Stripping happens only after success: added IDs are removed, the signature element
		// replaced or dropped, and the document reparsed.
		if (verificationRequest.isStripSignature())
		{
			finishVerification(dataFunnel, processState, sigElement, sigParent, wsseHeader, 
					attributeList);
			// In WS-Security mode the verified SignatureValue is handed to the process state as a
			// pending key.
			if (isWsSec)
			{
				storeVerifiedSignatureValue(sigElement, processState);
			}

		}

		return true;
	}

	/**
	 * Applies both per-reference checks in one pass over SignedInfo.
	 */
	private void checkReferences(VerificationPolicy policy, boolean isStrictDigest, boolean isTransformAlgorithmsSkipped, boolean isWsSec, SignedInfo signedInfo) throws XMLSecurityException, SecurityException {
		Set<String> digestAlgos = policy.getDigestAlgorithmIds();

		int _size = signedInfo.getLength();
		for (int idx = 0; idx < _size; idx++) {
			Reference _reference = signedInfo.item(idx);
			if (!isStrictDigest) {
				checkDigestAlgorithm(isWsSec, digestAlgos, _reference);
			}

			if (!isTransformAlgorithmsSkipped)
				checkTransforms(isWsSec, _reference);
		}
	}

	/**
	 * A canonicalization URI outside the request's allowed set is passed, with that set joined by
	 * commas, to XmlSignatureUtils for reporting.
	 */
	private void checkCanonicalizationMethod(VerificationRequest verificationRequest, boolean isWsSec, SignedInfo signedInfo) throws SecurityException {
		String algorithmUri = signedInfo.getCanonicalizationMethodURI();
		Set algorithms = verificationRequest.getAllowedCanonicalizations();

		if (!algorithms.contains(algorithmUri))
			XmlSignatureUtils.checkCanonicalizationAlgorithm(StringUtils.join(algorithms, ","), isWsSec);
	}

	/**
	 * Same pattern for the signature method, checked against the policy's algorithm IDs.
	 */
	private void checkSignatureMethod(VerificationPolicy policy, boolean isWsSec, SignedInfo signedInfo) throws SecurityException {
		String algorithmUri = signedInfo.getSignatureMethodURI();

		if (!policy.getAlgorithmIds().contains(algorithmUri))
			XmlSignatureUtils.checkSignatureAlgorithm(StringUtils.join(policy.getAlgorithmIds(), ","), isWsSec);
	}

	/**
	 * Called when the signature value fails: finds the first reference whose digest did not match
	 * and reports it one-based, so the third reference is named 3. If all digests matched it
	 * returns quietly and the caller tries the next certificate.
	 */
	private void checkDigestResults(XMLSignature signature, boolean isWsSec)
			throws XMLSecurityException, SecurityException {
		SignedInfo signedInfo = signature.getSignedInfo();
		int _refSize = signedInfo.getLength();

		for (int i = 0; i < _refSize; i++) {
			boolean matches = signedInfo.getVerificationResult(i);
			if (!matches) {
				String messageStr = ResourceBundleWrapper.LOGGING.getString("SE_DIGEST_DOES_NOT_MATCH", new Object[] { Integer.toString(i + 1) });

				if (isWsSec)
				{
					throw new SecurityException(new AbortException(ErrorInfo.failedCheckFault(messageStr)));
				}

				throw new SecurityException(messageStr);
			}
		}
	}

	/**
	 * Chain validation against the policy; in WS-Security mode a failure becomes an authentication
	 * fault.
	 */
	private void checkCertificates(VerificationPolicy policy, boolean isWsSec, X509Certificate[] certificates) throws SecurityException {
		try {
			CertificateUtils.verifyCertificateChain(certificates, policy);
		} catch (InvalidCertificateException e) {
			if (isWsSec)
			{
				ErrorInfo errInfo = ErrorInfo.failedAuthentication(e);

				throw new SecurityException(new AbortException(errInfo, e));
			}
			throw new SecurityException(e);
		}
	}

	/**
	 * Every transform of the reference is checked; a reference with no Transforms has nothing to
	 * check and passes.
	 */
	private void checkTransforms(boolean isWsSec, Reference reference)
			throws XMLSecurityException, SecurityException
	{
		Transforms transforms = reference.getTransforms();
		int _transformsSize = transforms == null ? 0 : transforms.getLength();

		for (int i = 0; i < _transformsSize; i++) {
			Transform _transform = transforms.item(i);

			String algorithm = _transform.getURI();
			checkXpathXsltAlgorithm(algorithm, isWsSec);
		}
	}

	/**
	 * A reference without a digest algorithm is looked up as null in the allowed set.
	 */
	private void checkDigestAlgorithm(boolean isWsSec, Set<String> digestAlgos,
			Reference reference) throws XMLSignatureException, SecurityException {
		MessageDigestAlgorithm digestAlgo = reference.getMessageDigestAlgorithm();

		if (!digestAlgos.contains(digestAlgo == null ? null : digestAlgo.getAlgorithmURI()))
			XmlSignatureUtils.checkSignatureAlgorithm(StringUtils.join(digestAlgos), isWsSec);
	}

	/**
	 * Loads the WS-Security header of the message; a missing header becomes an invalid-security
	 * fault, and the timestamp is checked before the header is used. Every failure, these
	 * included, is wrapped once more in SecurityException.
	 */
	private WsSecurityHeader createSignatureContext(DataFunnel dataFunnel, ProcessState processState)
			throws SecurityException
	{
		try {
			WsSecurityHeader wsHeader = new WsSecurityHeader(dataFunnel, processState, false, null);

			if (!wsHeader.hasSecurityHeader()) {
				throw new SecurityException(new AbortException(ErrorInfo.invalidSecurity()));
			}

			wsHeader.checkTimestamp();

			return wsHeader;
		} catch (Exception e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Resolves verification certificates from the policy's source; for EMBEDDED they come from the
	 * signature's KeyInfo, possibly through the WS-Security header. A null or empty result always
	 * fails, naming the alias for PRESTORED.
	 */
	private X509Certificate[] resolveCertificates(VerificationPolicy policy, VerificationRequest verificationRequest, Element signatureElement, WsSecurityHeader wsseHeader, boolean isWsSec)
			throws SecurityException
	{
		CertificateSource source = policy.getCertificateSource();

		X509Certificate[] certificates = null;
		switch (source)
		{
		case INTERNAL:
			LOGGER.info("SE_VERIFYING_WITH_POLICY_CERT");
			certificates = policy.getCertificates();
			break;
		case SYMMETRIC:
			LOGGER.info("SE_VERIFYING_WITH_SYMMETRIC_KEY");
			// A one-element array of null lets the length check below and the certificate loop
			// work for symmetric keys.
			certificates = new X509Certificate[1];
			break;
		case ATTRIBUTE:
			String attributeName = policy.getCertificateAttributeName();
			LOGGER.fine("SE_VERIFYING_WITH_ATTRIBUTE_CERT", attributeName);
			List list = CertificateUtils.extractCertificatesFromState(attributeName, verificationRequest.getProcessState());

			certificates = list.isEmpty() ? null : (X509Certificate[])list
					.toArray(new X509Certificate[0]);
			break;
		case EMBEDDED:
			LOGGER.info("SE_VERIFYING_WITH_EMBEDDED_CERT");

			Element keyInfoElement = XmlSignatureUtils.findKeyInfoElement(signatureElement);
			certificates = keyInfoElement == null ? null : CertificateUtils
					.extractCertificates(keyInfoElement, wsseHeader, true);
			break;
		case PRESTORED:
			LOGGER.info("SE_VERIFYING_WITH_STORED_CERT");

			certificates = CertificateUtils.getCertificatesFromAlias(policy);
			break;
		default:
			LOGGER.fine("SE_UNSUPPORTED_CERTIFICATE_SOURCE", source);
			certificates = null;
		}

		if ((certificates == null) || (certificates.length == 0)) {
			String errMessage = null;
			if (source == CertificateSource.PRESTORED) {
				errMessage = ResourceBundleWrapper.LOGGING.getString("SE_NO_CERT_FOUND",
						new Object[] { policy.getCertificateAlias() });
			}
			else {
				errMessage = ResourceBundleWrapper.LOGGING.getString("SE_NO_CERT");
			}

			if (isWsSec) {
				ErrorInfo errInfo = ErrorInfo.failedCheckFault(errMessage);
				throw new SecurityException(new AbortException(errInfo));
			}
			throw new SecurityException(errMessage);
		}

		return certificates;
	}

	/**
	 * Only for requests: the signature value text is registered as a pending key in the process
	 * state.
	 */
	private void storeVerifiedSignatureValue(Element documentElement, ProcessState processState)
	{
		if ((processState == null) || (processState.getProcessAs() != ProcessState.ProcessAs.REQUEST)) {
			return;
		}

		Element signatureValue = XmlUtils.firstChildNamespaced(
				documentElement,
				"http://www.w3.org/2000/09/xmldsig#", "SignatureValue");

		processState.addPendingKey(XmlUtils.getElementText(signatureValue));
	}

	/**
	 * Refuses XSLT, XPath and XPath Filter 2 transforms; WS-Security callers get an
	 * unsupported-algorithm fault, others a plain SecurityException.
	 */
	private void checkXpathXsltAlgorithm(String algorithm, boolean isWsSec) throws SecurityException
	{
		if (("http://www.w3.org/TR/1999/REC-xslt-19991116".equals(algorithm)) || ("http://www.w3.org/2002/06/xmldsig-filter2".equals(algorithm)) || ("http://www.w3.org/TR/1999/REC-xpath-19991116".equals(algorithm)))
		{
			String messageStr = ResourceBundleWrapper.LOGGING.getString("SE_XPATH_XSLT_ALGO", algorithm);

			if (isWsSec) {
				ErrorInfo errInfo = ErrorInfo.unsupportedAlgorithmFault(messageStr);
				throw new SecurityException(new AbortException(errInfo));
			}
			throw new SecurityException(messageStr);
		}
	}

	/**
	 * Undoes what verification added and removes the signature, then reparses the funnel's
	 * document and lets XmlSignatureUtils handle a wrapper document.
	 */
	private void finishVerification(DataFunnel dataFunnel, ProcessState processState, Element sigElement, Node sigParent, WsSecurityHeader wsseHeader, List<Attr> attributeList)
			throws SecurityException
	{
		if (attributeList != null) {
			DomIdManager idManager = new DomIdManager(sigElement.getOwnerDocument());

			// Each ID attribute added during resolution is removed and its ID unregistered, so the
			// stripped document keeps none of them.
			for (Attr _attribute : attributeList)
			{
				_attribute.getOwnerElement().removeAttributeNode(_attribute);
				idManager.unregisterId(_attribute.getValue());
			}
		}

		// an enveloping signature is replaced by the content of its ds:Object
		Element _objectElement = XmlUtils.firstChildNamespaced(sigElement,
				"http://www.w3.org/2000/09/xmldsig#", "Object");

		// Example: a ds:Signature root enveloping a in its ds:Object is replaced by a; a ds:Object
		// without a child element leaves _objectElement null, so the signature is simply removed.
		if (_objectElement != null) {
			_objectElement = XmlUtils.firstChildElement(_objectElement);
			if (_objectElement != null) {
				sigParent.replaceChild(_objectElement, sigElement);
			}
		}

		if (_objectElement == null) {
			sigParent.removeChild(sigElement);
		}
		try
		{
			// A WS-Security header left empty is removed together with its timestamp.
			if ((wsseHeader != null) && (wsseHeader.isHeaderEmpty(true))) {
				wsseHeader.removeHeader();
				wsseHeader.removeTimestamp();
			}
		} catch (Exception e) {
			throw new SecurityException(e);
		}
		try
		{
			dataFunnel.setDocument(dataFunnel
					.parseDocument(processState));

			XmlSignatureUtils.processWrapperDocument(processState, dataFunnel);
		}
		catch (DataFunnelExportException e)
		{
			throw new SecurityException(e);
		}
	}

	/**
	 * Places one signature in a WS-Security header covering every selected element, SAML
	 * assertions, the root when selected, the header timestamp, and optionally attachments and the
	 * key reference. Elements are collected first, the header and signature built next, and
	 * references added SAML first, then the others.
	 */
	private void signMixedContent(XmlSignaturePolicy signPolicy) throws SecurityException {
		String[] xpaths = signPolicy.getXPaths();
		Map[] namespaceMaps = signPolicy.getNamespaceMaps();
		Document document = signPolicy.getDocument();
		DomIdManager idManager = new DomIdManager(document);

		boolean enveloped = signPolicy.isEnveloped();
		List _resultNodes = null;
		List signElements = new ArrayList();
		List refIds = new ArrayList();
		List samlIds = new ArrayList();

		boolean isSelfSigning = false;
		Element documentElement = document.getDocumentElement();

		Key signingKey = XmlSignatureUtils.resolveKey(signPolicy);

		int signatureType = signPolicy.getKeyType();

		String canonicalizationUri = signPolicy.getCanonicalizationUri();
		String digestAlgorithmUri = signPolicy.getDigestAlgorithmUri();

		ProcessState processState = signPolicy.getProcessState();
		try
		{
			for (int i = 0; i < xpaths.length; i++)
			{
				_resultNodes = selectNodes(document, namespaceMaps, i, xpaths[i]);

				int _count = 0;

				Iterator iterator = _resultNodes.iterator();
				while (iterator.hasNext())
				{
					Node node = (Node)iterator.next();

					if (node.getNodeType() == 1)
					{
						// The root gets no ID here; the header's signDefaultElement supplies its
						// reference later.
						if (node == documentElement)
							isSelfSigning = true;
						else {
							signElements.add((Element)node);
						}
						_count++;
					}

				}

				if (LOGGER.isFinestEnabled())
					LOGGER.finest("Number of elements: " + _count);
				if (_count == 0) {
					throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("SE_NO_ELEMENTS_FOUND", xpaths[i]));
				}
			}

			WsSecurityHeader header = new WsSecurityHeader(signPolicy
					.getFunnel(), processState, signPolicy
					.getReferenceUri(), signPolicy.getTimestamp(), signPolicy
					.isSecureValidation(), signPolicy.getKeyAlias(), signPolicy
					.getSignatureMethodUri());

			XMLSignature xmlSignature = createXmlSignature(document, signPolicy
					.getSignatureAlgorithmUri(), signPolicy.getC14nUri());
			Element signatureElement = xmlSignature.getElement();

			// The signature sits in the header before IDs are assigned, so a SAML assertion beside
			// it can be moved into the header.
			header.insertHeaderEntry(signatureElement);

			Iterator iterator = signElements.iterator();
			while (iterator.hasNext())
			{
				Element element = (Element)iterator.next();

				// SAML assertions are referenced through resolveSamlReference and, if they are
				// siblings of the signature, moved into the header; other elements get an ID.
				if (XmlSignatureUtils.isSamlAssertion(element))
				{
					samlIds.add(XmlSignatureUtils.resolveSamlReference(element, signPolicy, header, idManager));

					if (element.getParentNode() == signatureElement.getParentNode())
					{
						header.insertHeaderEntry(element);
					}
				}
				else
				{
					refIds.add(XmlSignatureUtils.ensureId(element, idManager, header, enveloped));
				}
			}
			if (isSelfSigning)
			{
				String rootId = header.signDefaultElement(idManager);

				if (rootId != null)
				{
					refIds.add(rootId);
				}

			}

			// Timestamp IDs returned by addTimestamp are appended after the element IDs.
			Collections.addAll(refIds, header.addTimestamp(idManager, processState));

			Iterator samlIterator = samlIds.iterator();
			Iterator refIterator = refIds.iterator();

			// SAML references use only the header-aware canonicalization, without the count filter
			// given to the other references.
			while (samlIterator.hasNext())
			{
				String referenceUri = buildReferenceUri(signPolicy, (String)samlIterator
						.next());

				Transforms transforms = new Transforms(document);
				XmlSignatureUtils.addCanonicalizationTransform(transforms, canonicalizationUri, document, header);

				xmlSignature.addDocument(referenceUri, transforms, digestAlgorithmUri);
			}

			while (refIterator.hasNext())
			{
				String referenceUri = buildReferenceUri(signPolicy, (String)refIterator
						.next());

				Transforms transforms = new Transforms(document);
				addXPathTransform(signPolicy, document, transforms,	"count(ancestor-or-self::ds:Signature) < count(here()/ancestor::ds:Signature)");

				addTransformWithNamespaces(transforms, canonicalizationUri, document, signPolicy.isStrictMode(), signPolicy.getPrefix());

				xmlSignature.addDocument(referenceUri, transforms, signPolicy
						.getDigestAlgorithmUri());
			}

			if (signPolicy.isCertificateIncluded())
			{
				addAttachmentReferences(xmlSignature, signPolicy, false);
			}
			// A token reference is added for non-zero key types unless the policy reports
			// isSupportedSignatureAlgorithm; with key value included, the KeyInfo is also
			// referenced by the returned ID.
			if ((signatureType != 0) && (!signPolicy
					.isSupportedSignatureAlgorithm()))
			{
				Certificate[] certificates = XmlSignatureUtils.resolveCertificates(signPolicy);
				String keyInfoId = appendSecurityTokenReference(signatureElement, certificates, document, header, idManager, signatureType, signPolicy);

				if (signPolicy.isKeyValueIncluded())
					addSecurityTokenReference(xmlSignature, document, header, keyInfoId, digestAlgorithmUri, canonicalizationUri, signatureType, certificates[0]);
			}
			xmlSignature.sign(signingKey);
			// For requests the fresh SignatureValue is recorded as an ignored key in the process
			// state.
			storeSignatureValue(signatureElement, processState);
			if (signCreatePassCounter != null)
				StatisticsRecorder.increment(signCreatePassCounter, processState);
		}
		catch (SOAPException e)
		{
			throw new SecurityException(e);
		}
		catch (SecurityProcessingException e)
		{
			throw new SecurityException(e);
		}
		catch (XMLSecurityException e)
		{
			XmlSignatureUtils.rethrowSecurityException(e, false);
		}

		signPolicy.setDocument(document);
	}

	/**
	 * The given count filter is only added when key info is left out; addDefaultTransform then
	 * adds nothing more.
	 */
	private void addXPathTransform(XmlSignaturePolicy signPolicy, Document document, Transforms transforms, String xpathString) throws TransformationException
	{
		if (!signPolicy.isKeyInfoIncluded())
		{
			XPathContainer xpContainer = new XPathContainer(document);

			xpContainer.setXPath(xpathString);

			transforms.addTransform("http://www.w3.org/TR/1999/REC-xpath-19991116", xpContainer.getElementPlusReturns());
		}

		addDefaultTransform(document, transforms);
	}

	// adds no transform
	private void addDefaultTransform(Document document, Transforms transforms)
			throws TransformationException
	{
	}

	/**
	 * Signing counterpart of storeVerifiedSignatureValue: the value is added as ignored rather
	 * than pending.
	 */
	private void storeSignatureValue(Element documentElement, ProcessState processState)
	{
		if ((processState == null) || (processState.getProcessAs() != ProcessState.ProcessAs.REQUEST)) {
			return;
		}

		Element signatureValue = XmlUtils.firstChildNamespaced(documentElement,
				"http://www.w3.org/2000/09/xmldsig#", "SignatureValue");

		processState.addIgnoredKey(XmlUtils.getElementText(signatureValue));
	}

	/**
	 * Runs only when no XPaths were given and the policy's certificate-included flag is set; the
	 * signature then references only the MIME parts, and addAttachmentReferences throws if there
	 * are none.
	 */
	private void signEnvelopeIfEmpty(XmlSignaturePolicy signPolicy, String[] xPaths, Document document, DomIdManager idManager, Key key) throws SecurityException
	{
		if ((xPaths.length != 0) || (!signPolicy.isCertificateIncluded())) {
			return;
		}

		try
		{
			XMLSignature xmlSignature = createXmlSignature(document, signPolicy
					.getSignatureAlgorithmUri(), signPolicy.getC14nUri());

			Element signatureElement = xmlSignature.getElement();

			try
			{
				SoapMessage soapMessage = new SoapMessage(signPolicy.getFunnel(), signPolicy
						.getProcessState());

				soapMessage.appendHeaderEntry(signatureElement);
			}
			catch (InvalidEnvelopeException e)
			{
				// A message that is not a SOAP envelope gets the signature as the last child of
				// its root.
				document.getDocumentElement().appendChild(signatureElement);
			}
			catch (SOAPException e)
			{
				throw new SecurityException(e);
			}

			addAttachmentReferences(xmlSignature, signPolicy, false);
			addKeyInfo(xmlSignature, signPolicy, idManager);
			xmlSignature.sign(key);

			ProcessState _processState = signPolicy.getProcessState();
			if (signCreatePassCounter != null)
				StatisticsRecorder.increment(signCreatePassCounter, _processState);
		}
		catch (XMLSecurityException e)
		{
			XmlSignatureUtils.rethrowSecurityException(e, false);
		}
	}

	/**
	 * Looks up the four counters once; if the manager is missing or a lookup fails, the remaining
	 * counters stay null, and every increment site checks for null.
	 */
	private SecurityChecker()
	{
		StatisticsManager sm = StatisticsManager.getInstance();
		if (sm == null)
		{
			LOGGER.warning("SE_ERROR_GETTING_STATISTICS_MANAGER");
		}
		else
		{
			try
			{
				signCreatePassCounter = sm.getCounter("fsgsDocSigCreatePass");
				signCreateFailCounter = sm.getCounter("fsgsDocSigCreateFail");
				verifyPassCounter = sm.getCounter("fsgsDocSigVerifyPass");
				verifyFailCounter = sm.getCounter("fsgsDocSigVerifyFail");
			} catch (StatisticsCounterException e) {
			}
		}
	}

	/**
	 * Read once at class load; selects the complete rather than the content-only attachment
	 * transform.
	 */
	public static final boolean COMPLETE_SIGNATURE_MODE = Boolean.getBoolean("com.ralreza.signature.complete");

	/**
	 * Same system property that createXmlSignature reads on each call.
	 */
	public static final boolean INCLUSIVE_NAMESPACES_MODE = Boolean.getBoolean("com.ralreza.signature.useInclusiveNamespaces");

	private static final boolean ENVELOPE_CHECK_FLAG = false;

	private static final String ANY_ELEMENT_XPATH = "*";

	private static final boolean SKIP_HEADER_FLAG = false;

	private static final String EXCLUDE_SELF_XPATH = "not (ancestor-or-self::node()[@foo=\"foo\"])";

	private static final boolean STRICT_DIGEST_FLAG = false;

	private static final String TEST_ATTACHMENT_URL = "http://localhost:8020/foo/foo.txt";
	/**
	 * Null when unavailable; shared by every caller of the single instance.
	 */
	private StatisticsCounter signCreatePassCounter;
	private StatisticsCounter signCreateFailCounter;
	private StatisticsCounter verifyPassCounter;
	private StatisticsCounter verifyFailCounter;
	private static final String EBXML_HEADER_SCHEMA_URL = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";

	private static final String MESSAGE_HEADER_NAME = "MessageHeader";

	public static final String ID_ATTRIBUTE = "Id";
	static final String ANY_NAMESPACE = null;

	public static final String ID_ATTRIBUTE_NAME = "id";

	private static final String COUNT_LESS_XPATH = "count(ancestor-or-self::ds:Signature) < count(here()/ancestor::ds:Signature)";

	private static final String COUNT_EQUAL_XPATH = "count(ancestor-or-self::ds:Signature) = count(here()/ancestor::ds:Signature)";

	private static final String ACTOR_XPATH_PREFIX = "not (ancestor-or-self::node()[@";
	private static final String ACTOR_NEXT_MSH_SUFFIX = "=\"urn:oasis:names:tc:ebxml-msg:actor:nextMSH\"] | ancestor-or-self::node()[@";
	private static final String SOAP_ACTOR_NEXT_SUFFIX = "=\"http://schemas.xmlsoap.org/soap/actor/next\"])";

	// refuses references that would be fetched over HTTP
	public static final ResourceResolverSpi DIRECT_HTTP_RESOLVER = new ResolverDirectHTTP()
	{
		// Throwing ExternalEntityException instead of fetching lets handleVerifyError report the
		// refused reference as an external-reference event.
		public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
			throw new ExternalEntityException(context.attr, context.baseUri);
		}
	};

	// refuses references to the local file system
	public static final ResourceResolverSpi LOCAL_FILE_RESOLVER = new ResolverLocalFilesystem()
	{
		// File references are refused the same way, with the same exception.
		public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
			throw new ExternalEntityException(context.attr, context.baseUri);
		}
	};

	static {
		// Init.init must run before Transform.register and before any XMLSignature is built; it
		// runs when this class loads, before the singleton exists.
		Init.init();
		try {
			// Maps the two attachment transform URIs and the STR transform URI to this package's
			// implementations, so references using them can be created and verified.
			Transform.register("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Signature-Transform", ContentSignatureTransform.class.getName());

			Transform.register("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Complete-Signature-Transform", CompleteSignatureTransform.class.getName());

			Transform.register("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#STR-Transform", StrTransform.class.getName());
		}
		catch (Exception e)
		{
		}

		// The served XML security library builds its own parsers with secure processing on, so it
		// takes no security manager.
	}
}
