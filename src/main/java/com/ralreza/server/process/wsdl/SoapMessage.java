package com.ralreza.server.process.wsdl;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.apache.xerces.dom.IdpStats;
import org.apache.xerces.dom.XMLIdpStats;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a SOAP message document. This class is not thread
 * safe and an instance should not be shared between threads.
 */
public class SoapMessage implements SoapMessageView {
	
	/**
	 * Our logger.
	 */
	protected static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
	
	
	/**
	 * The URI of the SOAP 1.1 namespace.
	 */
	public static final String soapNamespace = Namespace.SOAP.getUri();

	/**
	 * The URI of the SOAP 1.2 namespace.
	 */
	public static final String soap12Namespace = Namespace.SOAP12.getUri();
	
	/**
	 * The default namespace to use when producing network-level SOAP,
	 * which is SOAP 1.1.
	 */
	public static final String defaultNamespace = soapNamespace;

	/**
	 * The prefix to use when none is specified.
	 */
	protected static final String soapPrefix = Namespace.SOAP.getPrefix();

	/**
	 * The local element name of the SOAP Envelope element.
	 */
	public static final String ENVELOPE_ELEMENT = "Envelope";

	/**
	 * The local element name of the SOAP Header element.
	 */
	public static final String HEADER_ELEMENT = "Header";

	/**
	 * The local element name of the SOAP Body element.
	 */
	public static final String BODY_ELEMENT = "Body";

	/**
	 * The local element name of the SOAP Fault element.
	 */
	public static final String FAULT_ELEMENT = "Fault";
	
	/**
	 * The local element name of the <code>faultcode</code> element
	 * within a SOAP 1.1 Fault.
	 */
	protected static final String FAULT_CODE_ELEMENT = "faultcode";
	
	/**
	 * The local element name of the <code>Code</code> element
	 * within a SOAP 1.2 Fault.
	 */
	protected static final String CODE_ELEMENT = "Code";
	
	/**
	 * The local element name of the <code>faultstring</code> element
	 * within a SOAP 1.1 Fault.
	 */
	protected static final String FAULT_STRING_ELEMENT = "faultstring";
	
	/**
	 * The local element name of the <code>Reason</code> element within a
	 * SOAP 1.2 Fault.
	 */
	protected static final String REASON_ELEMENT = "Reason";
	
	/**
	 * The local element name of the <code>Text</code> element within a
	 * SOAP 1.2 Fault.
	 */
	protected static final String TEXT_ELEMENT = "Text";

	/**
	 * The local element name of the <code>detail</code> element of a
	 * SOAP 1.1 Fault. Note that this is lowercase.
	 */
	public static final String DETAIL_LOWER_ELEMENT = "detail";
	
	/**
	 * The local element name of the <code>Detail</code> element of a
	 * SOAP 1.2 Fault. Note that this is in title-case.
	 */
	public static final String DETAIL_ELEMENT = "Detail";

	/**
	 * The name of the SOAP 1.1 actor attribute.
	 */
	protected static final String ACTOR_ATTRIBUTE = "actor";

	/**
	 * The name of the SOAP 1.2 role attribute.
	 */
	protected static final String ROLE_ATTRIBUTE = "role";

	/**
	 * The name of the SOAP mustUnderstand attribute.
	 */
	protected static final String MUST_UNDERSTAND_ATTRIBUTE = "mustUnderstand";

	/**
	 * The SOAP 1.2 relay attribute.
	 */
	protected static final String RELAY_ATTRIBUTE = "relay";

	/**
	 * A short-cut to avoid having to hard-code this value.
	 */
	protected static final String TRUE_VALUE_ONE = "1";
	
	/**
	 * A short-cut to avoid having to hard-code this value.
	 */
	protected static final String TRUE_VALUE = "true";

	/**
	 * The 'next actor' URI as defined by SOAP 1.1.
	 */
	protected static final String SOAP11_NEXT_ACTOR_URI = 
		"http://schemas.xmlsoap.org/soap/actor/next";

	/**
	 * The 'next actor' URI as defined by SOAP 1.2.
	 */
	protected static final String SOAP12_NEXT_ROLE_URI = 
		Namespace.SOAP12.getUri() + "/role/next";


	/**
	 * The 'ultimate receiver' URI as defined by SOAP 1.2.
	 */
	protected static final String SOAP12_ULTIMATE_RECEIVER_URI = 
		Namespace.SOAP12.getUri() + "/role/ultimateReceiver";

	/**
	 * The XML document in which this SOAP message is represented.
	 */
	private Document document;
	
	/**
	 * The SOAP Envelope element.
	 */
	private Element envelope;

	/**
	 * The SOAP Header element. May be null if this message has no
	 * header entries.
	 */
	private Element header;
	
	/**
	 * The SOAP Body element.
	 */
	private Element body;

	/**
	 * If the incoming document is a SOAP Fault, then this
	 * is a reference to that element. Otherwise, it is
	 * <code>null</code>.
	 */
	private Element fault;
	
	/**
	 * The namespace URI in which this message is destined to
	 * be processed. By default, this will be <code>null</code>
	 * which indicates the default namespace.
	 */
	private String namespaceUri;

	/**
	 * The namespace prefix. This is normally initialized to the
	 * default soapPrefix.
	 */
	private String prefix = soapPrefix;

	/**
	 * The name of the actor or role attribute used by this SOAP
	 * version or runtime. In SOAP 1.1, this will be "actor", but
	 * in SOAP 1.2 it is "role".
	 */
	private String actorAttributeName;

	/**
	 * The value to use for 'mustUnderstand' header attributes.
	 * In SOAP 1.1, this will be "1", but in SOAP 1.2 it is "true".
	 */
	private String mustUnderstandValue;

	/**
	 * The value to apply to the actor or role attribute of any entries
	 * this SOAP message creates.
	 */
	private String actor;

	/**
	 * The set of actor URIs (or roles) to which this runtime is to
	 * respond.
	 */
	private Set<String> actorUris = new HashSet<String>();
	
	/**
	 * Flag indicating whether the envelope has element content
	 * following the Body element.
	 */
	private boolean hasBodyContent;

	/**
	 * Flag indicating whether the inspected Body or detail element
	 * contains more than a single sub-element.
	 */
	private boolean hasMultipleDetailEntries;

	/**
	 * Create a message object from a process state. No envelope is
	 * created if the document does not contain one.
	 *
	 * @param funnel The data funnel object to process.
	 * @param state The current process state.
	 * @throws SOAPException If the envelope is not in a supported
	 * 	version of SOAP, or we fail to parse the document.
	 */
	public SoapMessage (DataFunnel funnel, ProcessState state)
		throws SOAPException {
		// default namespace
		this(funnel, state, false, null, null);
	}

	/**
	 * Create a message object. All parameters are passed directly to
	 * the last constructor.
	 */
	public SoapMessage (DataFunnel funnel, ProcessState state, boolean createIfMissing)
		throws SOAPException {
		// default namespace
		this(funnel, state, createIfMissing, null, null);
	}
	
	
	/**
	 * Create a message from a process state. If the document does not
	 * contain a SOAP Envelope and <code>createIfMissing</code> is
	 * <code>false</code>, an <code>InvalidEnvelopeException</code> is raised;
	 * otherwise an envelope is created around the document contents.
	 *
	 * @param funnel The data funnel for this message.
	 * @param state The current process state.
	 * @param createIfMissing If <code>true</code>, create an empty
	 * 	SOAP Envelope if one is not found. Otherwise, fault if
	 * 	there is no envelope.
	 * @param namespace The SOAP namespace an existing envelope is expected
	 * 	to be in, and in which a created envelope is created.
	 * @param soapAction the value that the &quot;SOAPAction&quot;
	 * 	HTTP header should be set to when a SOAP 1.1 envelope is created
	 * @throws SOAPException If the document is not valid, or the namespace
	 * 	it is in does not match the expected one.
	 */
	public SoapMessage (DataFunnel funnel, ProcessState state, boolean createIfMissing, 
				String namespace, String soapAction) throws SOAPException {

		// Instantiate the message as appropriate
		document = parseDocument(funnel, state);
		// The root element is taken as the envelope only provisionally; the checks below fall back
		// to wrapping it when its local name is not Envelope.
		if (document != null) {
			envelope = document.getDocumentElement();
		}
		
		// Fail if there is no envelope and none may be created
		if ( (envelope == null || !envelope.getLocalName().equals(ENVELOPE_ELEMENT)) && !createIfMissing) {
			throw new InvalidEnvelopeException();
		}
		
		// Create an envelope only where the document has none
		createIfMissing = (envelope == null || !envelope.getLocalName().equals(ENVELOPE_ELEMENT));

		if (!createIfMissing) {

			// Get and remember the expected namespace; default
			// to SOAP if requested not specified
			String requestedNamespace = getRequestedNamespace(state);

			// Get the namespace URI; this will be set to null
			// if the default namespace is in effect
			namespaceUri = envelope.getNamespaceURI();
			prefix = envelope.getPrefix();
			
			// The namespace in effect, SOAP 1.1 if the envelope has none
			String effectiveNamespace = getEffectiveNamespace();

			// Ensure the namespace agrees with the requested
			// or default; we do not currently support namespace
			// on-the-fly, so it must agree.
			checkEnvelopeNamespace(state, namespace, requestedNamespace, effectiveNamespace);
			
			// An envelope was found, so none is created.
			createIfMissing = false;
			
			// Record the namespace found as the content language.
			if (state != null) {
				state.setContentLanguage(effectiveNamespace);
			}

			// Reject any document containing a document type declaration
			rejectDoctype();
			
			rejectProcessingInstructions(funnel);

			// Find the SOAP Header and Body elements
			locateHeaderAndBody();
			
			// Determine whether anything follows the Body element
			hasBodyContent = XmlUtils.nextSiblingElement(body) != null;
			
			// Only use the fault if it resides in the appropriate namespace, or
			// this is SOAP 1.1 (in which case the namespace is really ignored).
			// Additionally, body must contain only the fault
			Element firstBodyChild = XmlUtils.firstChildElement(body);
			if (isElementNamed(firstBodyChild, SoapMessage.FAULT_ELEMENT)) {
				// Under SOAP 1.1 a leading Fault is accepted even when other Body entries follow
				// it. Under SOAP 1.2 it counts only if it is the sole Body entry; otherwise
				// hasFault() stays false.
				if (soapNamespace.equals(effectiveNamespace) || XmlUtils.nextSiblingElement(firstBodyChild) == null) {
					fault = firstBodyChild;
				}
			}

			
		}
		
		if (createIfMissing) {
			createEnvelope (state, namespace, soapAction);
		}
		
		// Only a non-null namespace other than SOAP 1.1 selects the SOAP 1.2 forms (role, "true").
		// A null namespace or SOAP 1.1 selects actor and "1". A created envelope always has a
		// non-null namespaceUri, because createEnvelope falls back to defaultNamespace.
		if ((namespaceUri != null) && !namespaceUri.equals(soapNamespace)) {
			actorAttributeName = ROLE_ATTRIBUTE;
			mustUnderstandValue = TRUE_VALUE;
		} else {
			actorAttributeName = ACTOR_ATTRIBUTE;
			mustUnderstandValue = TRUE_VALUE_ONE;
		}

	}

	/**
	 * Create a SOAP envelope in the current document. If this document
	 * already has a body, then that body (the message element) is
	 * embedded within the newly created body element.
	 *
	 * @param state The current process state, if any.
	 * @param namespace The namespace requested, if any. If <code>null</code>,
	 *                  then <code>defaultNamespace</code> is used instead.
	 * @param soapAction The value of the SOAPAction header to set, if any.
	 */
	public void createEnvelope (ProcessState state, String namespace, String soapAction) {

		if (namespace == null) {
			namespaceUri = defaultNamespace;
		} else {
			namespaceUri = namespace;
		}
		
		Element oldEnvelope = envelope;		
		
		// Only the Envelope carries the xmlns declaration; Body and Header rely on it being in
		// scope. The prefix here is still the field's initial soapPrefix, because it is only
		// replaced when an existing envelope is parsed.
		envelope = createElement(ENVELOPE_ELEMENT, true);
		body = createElement(BODY_ELEMENT, false);
		if (oldEnvelope != null) {
			// A root that is not an Envelope is moved into the new Body. DOM appendChild first
			// detaches it from the document. The move must come before the document.appendChild
			// below, because a Document may hold only one element child.
			body.appendChild (oldEnvelope);
		}

		document.appendChild(envelope);
		envelope.appendChild(body);
		
		String actualSoapAction = soapAction;
		if (state != null) {
			// SOAPAction is added only for a SOAP 1.1 envelope and only when a state exists. The
			// value is quoted unless it already starts with a quote: urn:op becomes "urn:op".
			if (actualSoapAction != null && namespaceUri.equals(soapNamespace)) {
				if (!actualSoapAction.startsWith("\"")) {
					actualSoapAction = "\"" + actualSoapAction + "\"";
				}
				state.addRequestHeader("SOAPAction", actualSoapAction);
			}
		}
	}

	
	/**
	 * Locate the header and body elements within the envelope, and
	 * set header, body as appropriate.
	 * @throws SOAPException If the envelope has no Body element.
	 */
	public void locateHeaderAndBody () throws SOAPException {

		Element firstChild = XmlUtils.firstChildElement(envelope);
		
		// Header is optional but, if present, must be the first element child. Both Header and
		// Body must be in the message's namespace, as isElementNamed checks it.
		if (isElementNamed(firstChild, HEADER_ELEMENT)) {
			header = firstChild;
			firstChild = XmlUtils.nextSiblingElement(header);
		}
		
		// Body must be the first element child, or the one immediately after Header. A Body placed
		// later, or in another namespace, is rejected as a client fault.
		if (!isElementNamed(firstChild, BODY_ELEMENT)) {
			throw this.toSoapException(ErrorInfo.clientFaultWithMessage(
						ResourceBundleWrapper.LOGGING.getString("WS_INVALID_SOAP_BODY")));
		}
		
		body = firstChild;
		
	}
	

	/**
	 * Ensure that no processing instructions are present
	 * within the document, as we do not support them.
	 * The document must be parsed already.
	 */
	public void rejectProcessingInstructions (DataFunnel funnel)
		throws SOAPException {

		IdpStats idpStats = funnel.getStats();
		// Only XMLIdpStats carry a processing-instruction count. Any other stats type lets the
		// document through unchecked.
		if (idpStats instanceof XMLIdpStats) {
			int piCount = ((XMLIdpStats)idpStats).getPiCount();
			if (piCount > 0) {
				throw this.toSoapException(ErrorInfo.clientFaultWithMessage(
						ResourceBundleWrapper.LOGGING.getString("WS_SOAP_CONTAINS_PI")));
			}
		}
		
	}

	
	/**
	 * Ensure that no doctype is declared within this document.
	 * The document must be parsed already.
	 */
	public void rejectDoctype () throws SOAPException {

		DocumentType docType = document.getDoctype();
		if (docType == null) {
			return;
		}
		throw this.toSoapException(ErrorInfo.clientFaultWithMessage(
						ResourceBundleWrapper.LOGGING.getString("WS_SOAP_CONTAINS_DTD")));
		
	}
	
	/**
	 * Ensure that the actual namespace matches the specified one, or is a
	 * known SOAP namespace if no namespace is specified. A version mismatch
	 * SOAP fault is raised if the two SOAP versions do not agree.
	 *
	 * @param state The runtime state. This value is used to update the
	 * 	error content language.
	 * @param expected The expected namespace. If <code>null</code>, then
	 * 	it is only required that <code>actual</code> be in a known version
	 * 	of the SOAP namespace (which is effectively SOAP 1.1 or SOAP 1.2).
	 * @param requested The namespace specified by the request content-type.
	 * @param actual The namespace actually present in this message.
	 * @throws SOAPException if actual doesn't match the
	 * 	expected namespace.
	 */
	public void checkEnvelopeNamespace (ProcessState state, 
				String expected, String requested, String actual)
		throws SOAPException {

		// All done if we expected this one
		if (expected != null) {

			if (expected.equals(actual)) {
				return;
			}
			
			// Indicate error and note the nature of our processing
			if (state != null) {

				// For a request where either side is SOAP 1.1, the error is reported in SOAP 1.1.
				// Otherwise it is reported in the namespace the request's content type asked for.
				if (state.getProcessAs() == ProcessState.ProcessAs.REQUEST && 
					(expected.equals (soapNamespace) || actual.equals(soapNamespace))) {
					state.setContentLanguage(soapNamespace);
				} else {
					state.setContentLanguage(requested);
				}
				
			}
			throw this.toSoapException(com.ralreza.server.listener.error.ErrorInfo.versionMismatch());

		}

		// Make sure we recognize the version
		if (actual.equals(soapNamespace) || actual.equals(soap12Namespace)) {
			return;
		}
		
		if (state != null) {
			state.setContentLanguage(requested);
		}
		
		throw this.toSoapException(com.ralreza.server.listener.error.ErrorInfo.versionMismatch());
	}

	
	/**
	 * Determine the effective namespace, which is a function of the
	 * current <code>namespaceUri</code> member.
	 * @return <code>namespaceUri</code>, or the SOAP 1.1 namespace if it
	 * 	is <code>null</code>.
	 */
	public String getEffectiveNamespace () {
		return (namespaceUri == null) ? soapNamespace : namespaceUri;
	}

	
	/**
	 * Get the namespace requested by the process state's content-type.
	 * @param state The current process state
	 * @return the content type requested, or <code>defaultNamespace</code>
	 *	if it is missing or <code>state</code> is <code>null</code>.
	 */
	public String getRequestedNamespace (ProcessState state) {
		String requestedNamespace = null;
		
		if (state != null) {
			requestedNamespace = state.getContentLanguage();
		}
		if (requestedNamespace == null) {
			requestedNamespace = defaultNamespace;
		}
		return requestedNamespace;
	}
	
	
	/**
	 * Obtain the parsed input document from the data funnel.
	 * @param funnel The data funnel object to process.
	 * @param state The current process state.
	 * @return The parsed document.
	 * @throws SOAPException if the document is not well-formed, etc.
	 */
	public Document parseDocument (DataFunnel funnel, ProcessState state)
		throws SOAPException {

		try {
			return funnel.parseDocument(state);
		}
		catch (DataFunnelExportException dfee) {
			com.ralreza.server.listener.error.ErrorInfo errorInfo;
			Throwable cause = dfee.getCause();
			// Constraint and abort causes are unwrapped so their own error info reaches the
			// client. Any other failure is reported, and chained, as the export exception itself.
			if (cause instanceof ConstraintException) {
				errorInfo = com.ralreza.server.listener.error.ErrorInfo.fromConstraintException((ConstraintException)cause);
			} else if (cause instanceof AbortException) {
				errorInfo = ((AbortException)cause).getErrorInfo();
			} else {
				cause = dfee;
				errorInfo = com.ralreza.server.listener.error.ErrorInfo.fromException(dfee, state);
			}
			throw toSoapExceptionWithCause(errorInfo, cause);
		}

	}

	/**
	 * Wrapper to transform an <code>ErrorInfo</code> into a 
	 * <code>SOAPException</code> so we don't have to
	 * use it all over the place.
	 */
	private SOAPException toSoapException(ErrorInfo errorInfo) {
		return toSoapExceptionWithCause(errorInfo, null);
	}

	private SOAPException toSoapExceptionWithCause(ErrorInfo errorInfo, Throwable cause) {
		// The reason text becomes the SOAPException message. The full ErrorInfo travels in the
		// AbortException cause, so callers must look there for fault details.
		return new SOAPException(errorInfo.getReason(), new AbortException(errorInfo, cause));
	}


	/**
	 * Return the SOAP Envelope in the document.
	 * @return The SOAP Envelope element.
	 */
	public Element getEnvelope () {
		return envelope;
	}

	/**
	 * Return the SOAP Body in the document.
	 * @return The SOAP Body element.
	 */
	public Element getBody () {
		return body;
	}

	/**
	 * Return the SOAP Header in the document.
	 * @return The SOAP Header element.
	 */
	public Element getHeader () {
		return header;
	}

	@Override
	public Element getBody (DataFunnel funnel) {
		return getBody();
	}
	
	@Override
	public Element getHeader (DataFunnel funnel) {
		return getHeader();
	}
	
	@Override
	public List<QName> getHeaderEntryNames () {
		
		List<QName> result;
		
		// The empty case returns an immutable list, so callers must not add to the result when
		// there is no Header.
		if (header == null) {
			result = Collections.emptyList();
		} else {
			Element child = XmlUtils.firstChildElement(header);
			result = new ArrayList<QName>();
			while (child != null) {
				result.add(new QName(child.getNamespaceURI(), child.getLocalName()));
				child = XmlUtils.nextSiblingElement(child);
			}
		}
		
		return result;
	}

	@Override
	public boolean hasFault () {
		return fault != null;
	}

	/**
	 * Return the actor or role attribute name, qualified with the
	 * message prefix if there is one.
	 */
	public String getQualifiedActorAttribute () {
		String qualifiedAttr = actorAttributeName;
		// The prefix is null when the envelope uses a default namespace declaration. For example,
		// with prefix soap this returns soap:actor, and without one it returns plain actor.
		if (prefix != null) {
			qualifiedAttr = prefix + ':' + qualifiedAttr;
		}
		return qualifiedAttr;
	}

	/**
	 * Locate the first child of the fault element with the given name, if it exists.
	 * Returns null if the fault element does not exist, the given name is null, or the
	 * fault element does not have a child with the given name.
	 *
	 * The first name (without a namespace) is used if the message's namespace is
	 * SOAP 1.1 or not set; otherwise the second name in the message's namespace.
	 */
	private Element findFaultElement (String soap11Name, String soap12Name) {
		Element element = null;
		if (fault != null) {
			String localName;
			String uri;
			// SOAP 1.1 fault children (faultcode, faultstring, detail) are unqualified, so they
			// are looked up with no namespace. SOAP 1.2 children are looked up in the message
			// namespace.
			if ((namespaceUri == null) || soapNamespace.equals(namespaceUri)) {
				if (soap11Name == null) {
					return null;
				}
				uri = null;
				localName = soap11Name;
			} else {
				if (soap12Name == null) {
					return null;
				}
				uri = namespaceUri;
				localName = soap12Name;
			}

			element = XmlUtils.firstChildNamespaced(fault, uri, localName);
		}
		return element;
	}

	/**
	 * Return the detail element of the first SOAP Fault, if any. If there
	 * is no fault, <code>null</code> is returned.
	 */
	public Element getFaultDetail () {
		return findFaultElement(DETAIL_LOWER_ELEMENT, DETAIL_ELEMENT);
	}

	@Override
	public Element getFaultDetail (DataFunnel funnel) {
		return getFaultDetail();
	}

	/**
	 * Return the code element for the first SOAP Fault, if any. If there
	 * is no fault, <code>null</code> is returned.
	 */
	public Element getFaultCodeElement () {
		return findFaultElement(FAULT_CODE_ELEMENT, CODE_ELEMENT);
	}
	
	/**
	 * Return the first SOAP Fault code as text, if any. If there
	 * is no Fault code, <code>null</code> is returned.
	 */
	public String getFaultCode () {
		Element codeElement = getFaultCodeElement();
		if (codeElement == null) {
			return null;
		} else {
			return XmlUtils.getElementText(codeElement);
		}
	}


	@Override
	public String getFaultReason (DataFunnel funnel) {
		/* DataFunnel not used here */
		return getFaultReasonText();
	}

	/**
	 * Return the first SOAP Fault reason as text, if any. If there
	 * is no fault, <code>null</code> is returned.
	 */
	public String getFaultReasonText () {
		if (fault == null) {
			return null;
		}
		if (namespaceUri == null || soapNamespace.equals(namespaceUri)) {
			Element element = XmlUtils.firstChildNamespaced(fault, null, FAULT_STRING_ELEMENT);
			if (element == null) {
				return null;
			} else {
				return XmlUtils.getElementText(element);
			}
		} else {
			Element element = XmlUtils.firstChildNamespaced(fault, namespaceUri, REASON_ELEMENT);
			if (element == null) {
				return null;
			}
			element = XmlUtils.firstChildNamespaced(element, namespaceUri, TEXT_ELEMENT);
			if (element == null) {
				return null;
			} else {
				return XmlUtils.getElementText(element);
			}
		}
	}

	/**
	 * Set the reason of the SOAP Fault (if a Fault exists). Nothing is
	 * changed if the reason element is not present.
	 *
	 * @param value The new value of the reason.
	 * @param language The language associated with the new reason.
	 */
	public void setFaultReason(String value, String language) {
		if (fault == null) {
			return;
		}
		if ((namespaceUri == null) || soapNamespace.equals(namespaceUri)) {
			Element element = XmlUtils.firstChildNamespaced(fault, null, FAULT_STRING_ELEMENT);
			if (element != null) {
				element.setTextContent(value);
				// xml:lang must be set in the XML namespace URI. A plain setAttribute would create
				// an unrelated attribute that merely has a colon in its name.
				element.setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", language);
			}
		} else {
			Element reason = XmlUtils.firstChildNamespaced(fault, namespaceUri, REASON_ELEMENT);
			if (reason != null) {
				Element text = XmlUtils.firstChildNamespaced(reason, namespaceUri, TEXT_ELEMENT);
				if (text != null) {
					text.setTextContent(value);
					text.setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", language);
				}
			}
		}
	}

	/**
	 * Prepend a new entry to the header; programs use this to create
	 * entries in a response or error messaging.
	 *
	 * @param headerEntry The header entry to prepend, which should
	 *   be fully formed and ready to attach.
	 */
	public void prependHeaderEntry (Element headerEntry) {
		ensureHeader();
		// When the Header is empty, getFirstChild() is null, and DOM insertBefore with a null
		// reference node appends instead.
		Node.class.cast(header).insertBefore(headerEntry, header.getFirstChild());
	}

	/**
	 * Append a new entry to the header; programs use this to create
	 * entries in a response or error message.
	 *
	 * @param headerEntry The header entry to append; this should
	 * 	be fully formed and ready to attach.
	 */
	public void appendHeaderEntry (Element headerEntry) {
		ensureHeader();
		Node.class.cast(header).appendChild(headerEntry);
	}

	/**
	 * Ensure that a Header element exists within the document; a new
	 * element is added if necessary.
	 */
	protected void ensureHeader () {
		if (header == null) {
			header = createElement(HEADER_ELEMENT, false);
			// The Header goes before any existing child, including whitespace text, so it precedes
			// Body. locateHeaderAndBody requires exactly that order.
			Node.class.cast(envelope).insertBefore(
						header, envelope.getFirstChild());
		}
	}

	/**
	 * Determine whether the specified element is present in the
	 * target document and of the specified name. For instance,
	 * if the element contains a namespace-qualified element
	 * with the specified name but within a differrent namespace,
	 * then <code>false</code> is returned.
	 *
	 * @param element The element to check; may be <code>null</code>
	 *	to avoid the need to do a null check.
	 * @param localName The local element name to check.
	 */
	public boolean isElementNamed (Element element, String localName) {

		if (element == null || !element.getLocalName().equals(localName)) {
			return false;
		}

		// An unqualified element matches only when the message itself has no namespace. A
		// qualified one must match namespaceUri exactly, so a SOAP 1.2 Body in a SOAP 1.1 message
		// is not recognised.
		String uri = element.getNamespaceURI();
		if (uri == null) {
			return (namespaceUri == null);
		} else {
			return uri.equals(namespaceUri);
		}
	}

	/**
	 * Set a namespaced attribute within the object's namespace,
	 * if any.
	 *
	 * @param object The object to set.
	 * @param localName The local attribute name.
	 */
	public void setNamespacedAttribute (Element object, String localName, String value) {

		String qualifiedName = localName;
		if (prefix != null) {
			qualifiedName = prefix + ':' + qualifiedName;
		}
		// With a null prefix the attribute name is unprefixed, and it is set in namespaceUri as
		// is.
		object.setAttributeNS(namespaceUri, qualifiedName, value);
	}

	/**
	 * Retrieve the requested namespaced attribute, if it exists.
	 *
	 * @param object The object to check.
	 * @param localName The local name of the attribute.
	 */
	protected String getNamespacedAttribute (Element object, String localName) {
		return object.getAttributeNS(namespaceUri, localName);
	}

	/**
	 * Determine whether the object has the requested namespaced
	 * attribute or not.
	 */
	protected boolean hasNamespacedAttribute (Element object, String localName) {
		return object.hasAttributeNS(namespaceUri, localName);
	}

	/**
	 * Set the 'acting' URI of this runtime.
	 */
	protected void setActor (String actorUri) {
		// The SOAP 1.2 ultimate receiver role is stored as null. As a result, applyActor writes no
		// role attribute, and an absent role already denotes the ultimate receiver.
		if (SOAP12_ULTIMATE_RECEIVER_URI.equals(actorUri)) {
			actor = null;
		} else {
			actor = actorUri;
		}
	}

	/**
	 * Set the set of URIs to which this runtime is to respond.
	 */
	protected void setActorUris (Set<String> actorUris) {
		if (actorUris != null) {
			// The caller's set is kept by reference; later changes to it alter targeting. A null
			// argument leaves the current set in place.
			this.actorUris = actorUris;
		}
	}

	/**
	 * Determine whether a header element is being provided for
	 * this runtime or not.
	 */
	protected boolean isTargetedAtThisNode (Element element) {

		// DOM getAttributeNS returns "" rather than null when the attribute is absent. That is why
		// the lookups below can treat "" as "no actor".
		String actor = this.getNamespacedAttribute(element, this.actorAttributeName);

		// The "next" sentinal is always allowed.
		boolean targeted = ROLE_ATTRIBUTE.equals(this.actorAttributeName) ?
				SOAP12_NEXT_ROLE_URI.equals(actor) :
				SOAP11_NEXT_ACTOR_URI.equals(actor);

		// If we're not already targeted, check against our list of
		// actor URIs.
		if (!targeted) {

			// An empty set accepts only entries with no actor, the "next" URI or, in SOAP 1.2,
			// ultimateReceiver. For example, with {} an entry with actor="urn:b" is not targeted.
			// With {"urn:b"} it is, while an entry with no actor is then targeted only if "" is
			// also in the set.
			boolean matchesAnyActor = actorUris.isEmpty();

			// A missing actor refers to the ultimate receiver,
			// as does the special value.
			if (matchesAnyActor || actorUris.contains("")) {
				if (!hasNamespacedAttribute(element, actorAttributeName)) {
					targeted = true;
				} else if (ROLE_ATTRIBUTE.equals(this.actorAttributeName)) {
					// In SOAP 1.2, the special ultimate receiver
					// sentinal also indicates us.
					targeted = SOAP12_ULTIMATE_RECEIVER_URI.equals(actor);
				}
			}

			// If it must be matched and we haven't found it yet,
			// then do so.
			if (!targeted && !matchesAnyActor) {
				targeted = actorUris.contains(actor);
			}
		}

		return targeted;
	}

	/**
	 * Find the first namespace-qualified header entry that is targeted
	 * at this runtime (as specified by the <code>actor</code> of
	 * <code>role</code> attribute).
	 * <p>
	 * If there is no header, or it doesn't have an entry with the given
	 * namespace and name, then <code>null</code> is returned.
	 *
	 * @param uri The URI of the namespace being requested.
	 * @param localName The name of the header entry being requested.
	 */
	public Element findHeaderEntry (String uri, String localName) {
		if (header == null) {
			return null;
		}

		Element headerEntry = XmlUtils.firstChildNamespaced(header, uri, localName);

		// Entries with the requested name that are aimed at another actor are skipped. Only the
		// first targeted one is returned.
		while (headerEntry != null) {
			if (isTargetedAtThisNode(headerEntry)) {
				return headerEntry;
			}
			headerEntry = XmlUtils.nextSiblingNamespaced(headerEntry, uri, localName);
		}
		return null;
	}
	
	/**
	 * Find all namespace-qualified header entries with the given namespace
	 * and name that are targeted at this runtime.
	 *
	 * @param uri The URI of the namespace being requested.
	 * @param localName The name of the header entries being requested.
	 */
	public List<Element> findHeaderEntries (String uri, String localName) {
		List<Element> result = new ArrayList<Element>();
		if (header == null) {
			return result;
		}
		
		Element headerEntry = XmlUtils.firstChildNamespaced(header, uri, localName);
		
		while (headerEntry != null) {
			if (isTargetedAtThisNode(headerEntry)) {
				result.add(headerEntry);
			}
			headerEntry = XmlUtils.nextSiblingNamespaced(headerEntry, uri, localName);
		}

		return result;
	}

	/**
	 * Return a new element, in this runtime's namespace, using
	 * the default prefix to indicate the specified name.
	 * @param localName The local name of the new element
	 * @param createNamespace If <code>true</code>, indicate a namespace
	 * 	using the classic <code>xmlns</code> attribute. Otherwise, don't.
	 */
	protected Element createElement (String localName, boolean createNamespace) {
		String qualifiedName = localName;
		if (prefix != null) {
			qualifiedName = prefix + ':' + qualifiedName;
		}
		Element result = document.createElementNS(namespaceUri, qualifiedName);
		// A null namespace gets no xmlns declaration, so a created element in no namespace stays
		// unqualified.
		if (createNamespace && namespaceUri != null) {
			String nsAttr = "xmlns";
			if (prefix != null) {
				nsAttr = nsAttr + ':' + prefix;
			}
			result.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, nsAttr, namespaceUri);
		}
		return result;
	}
	
	
	/**
	 * Determine the operation a server is requesting by the name of the
	 * element within either the Body or fault detail of the current message.
	 *
	 * @return The operation found; its name is <code>null</code> if there
	 * 	is no Body or fault detail to inspect.
	 */
	@Override
	public RuntimeOperation extractOperation(ProcessState state) {
		QName operation = null;
		List<String> elements = new ArrayList<String>();
		Element elementToInspect;
		// A request always inspects the Body, even when it holds a Fault. For responses and
		// errors, the presence of a fault also flips the process mode between RESPONSE and ERROR.
		// The state must not be null.
		if (hasFault() && state.getProcessAs() != ProcessState.ProcessAs.REQUEST) {
			elementToInspect = getFaultDetail();
			if (state.getProcessAs() == ProcessState.ProcessAs.RESPONSE) {
				state.setProcessAs(ProcessState.ProcessAs.ERROR);
			}
		} else {
			elementToInspect = getBody();
			if (state.getProcessAs() == ProcessState.ProcessAs.ERROR) {
				state.setProcessAs(ProcessState.ProcessAs.RESPONSE);
			}
		}
		
		// A fault without a detail element leaves the operation name null. An empty Body or detail
		// yields EMPTY_OPERATION instead.
		if (elementToInspect != null) {
			Element operationElement = XmlUtils.firstChildElement(elementToInspect);
			if (operationElement == null) {
				operation = SoapMessageView.EMPTY_OPERATION;
			} else {
				operation = new QName(
							operationElement.getNamespaceURI(),
							operationElement.getLocalName());
				// This flag is updated only when an operation element exists; otherwise it keeps
				// the value from an earlier call.
				hasMultipleDetailEntries = XmlUtils.nextSiblingElement(operationElement) != null;
				Element element = XmlUtils.firstChildElement(operationElement);
				while (element != null) {
					// Only the direct children's local names are collected, in document order and
					// with duplicates kept; their namespaces are dropped.
					elements.add(element.getLocalName());
					element = XmlUtils.nextSiblingElement(element);
				}
			}
		}
		
		return new RuntimeOperation(operation, elements);
	}


	@Override
	public boolean hasBodyContent () {
		return hasBodyContent;
	}

	@Override
	public boolean hasMultipleDetailEntries () {
		return hasMultipleDetailEntries;
	}

	/**
	 * @return the document
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * @return The name of the actor attribute.
	 */
	public String getActorAttributeName() {
		return actorAttributeName;
	}

	/**
	 * Add an 'actor' or 'role' value to the header entry
	 * if an actor was set.
	 */
	public void applyActor (Element headerEntry) {
		// No actor attribute is written when no actor was set, or when the actor was set to the
		// SOAP 1.2 ultimate receiver.
		if (actor != null) {
			setNamespacedAttribute(headerEntry, actorAttributeName, actor);
		}
	}

	/**
	 * Apply a 'mustUnderstand' attribute to the supplied element.
	 * @param flag Whether to apply the attribute or not
	 * @param headerEntry The entry to which to apply the attribute.
	 */
	protected void applyMustUnderstand (boolean flag, Element headerEntry) {
		if (flag) {
			setNamespacedAttribute(headerEntry, MUST_UNDERSTAND_ATTRIBUTE, 
						mustUnderstandValue);
		}
	}
}
