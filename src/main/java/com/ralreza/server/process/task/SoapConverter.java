/*
 * Converts a SOAP envelope between versions 1.1 and 1.2 in place, in the direction chosen by the
 * toSoap12 flag. execute parses the message into a DOM, checks that the root is an Envelope in the
 * source namespace, and then walks the tree recursively, moving elements and attributes into the
 * target namespace. Header attributes are renamed and their values adjusted, and a Fault is
 * rebuilt part by part. The converted document goes back into the funnel, and the content type of
 * the target version is set last.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Processing task that converts a SOAP 1.1 envelope to SOAP 1.2, or a SOAP 1.2 envelope to SOAP 1.1:
 * the envelope namespace, the actor/role header attribute, the fault and the content type.
 */
@TaskLink(url = SoapConverter.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/soapConverter.png")
public final class SoapConverter extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskSoapConverter.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	/**
	 * Content types written after conversion: text/xml for SOAP 1.1 and application/soap+xml for
	 * SOAP 1.2.
	 */
	private static final String SOAP11_CONTENT_TYPE = "text/xml; charset=\"utf-8\""; //$NON-NLS-1$
	private static final String SOAP12_CONTENT_TYPE = "application/soap+xml; charset=\"utf-8\""; //$NON-NLS-1$
	/**
	 * Actor and role values meaning the next node; each one is swapped for its counterpart during
	 * conversion.
	 */
	private static final String SOAP11_NEXT = "http://schemas.xmlsoap.org/soap/actor/next"; //$NON-NLS-1$
	private static final String SOAP12_NEXT = "http://www.w3.org/2003/05/soap-envelope/role/next"; //$NON-NLS-1$
	/** Fault codes that differ between the versions; each maps to its counterpart. */
	private static final Map<String, String> FAULT_CODES = Map.of(
			"Client", "Sender", "Sender", "Client", "Server", "Receiver", "Receiver", "Server"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	/**
	 * Defaults to converting SOAP 1.1 into SOAP 1.2.
	 */
	private boolean _toSoap12 = true;

	/**
	 * @return true to convert SOAP 1.1 to SOAP 1.2, false to convert SOAP 1.2 to SOAP 1.1
	 */
	public boolean isToSoap12() {
		return _toSoap12;
	}

	public void setToSoap12(final boolean toSoap12) {
		_toSoap12 = toSoap12;
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		final Map<String, String> map = super.getDisplayParameterMap();
		// Passes 1 as the message argument when converting to 1.2 and 0 otherwise, so the message
		// can pick the mode's label.
		map.put(LOGGING.getString("TASK_SOAP_CONVERTER_MODE"), LOGGING.getString("TASK_SOAP_CONVERTER_MODE_CHOICE", isToSoap12() ? 1 : 0)); //$NON-NLS-1$ //$NON-NLS-2$
		return map;
	}

	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		final Document document;
		try {
			document = funnel.parseDocument(state);
		} catch (final Exception e) {
			throw new ProcessException(e);
		}
		final String from = isToSoap12() ? Namespace.SOAP.getUri() : Namespace.SOAP12.getUri();
		final String to = isToSoap12() ? Namespace.SOAP12.getUri() : Namespace.SOAP.getUri();
		final Element envelope = document.getDocumentElement();
		// Only the root element is checked, so a document in the wrong version fails here before
		// anything has been changed.
		if (envelope == null || !from.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())) { //$NON-NLS-1$
			// The message names the namespace that was expected.
			throw new ProcessException(LOGGING.getString("TASK_SOAP_CONVERTER_NOT_SOAP", from)); //$NON-NLS-1$
		}
		convert(envelope, from, to);
		// The DOM is changed in place, so it has to be written back into the funnel before the
		// content type is set.
		funnel.setDocument(document);
		try {
			Json.setContentType(funnel, state, isToSoap12() ? SOAP12_CONTENT_TYPE : SOAP11_CONTENT_TYPE);
		} catch (final MessagingException e) {
			throw new ProcessException(e);
		}
	}

	/**
	 * Moves the element, its attributes and namespace declarations and its descendants from the
	 * envelope namespace of one version to that of the other.
	 */
	private void convert(final Element element, final String from, final String to) {
		final Document document = element.getOwnerDocument();
		final NamedNodeMap attributes = element.getAttributes();
		final List<Attr> renamed = new ArrayList<>();
		for (int i = 0; i < attributes.getLength(); i++) {
			final Attr attr = (Attr) attributes.item(i);
			// A namespace declaration that binds the source URI keeps its prefix and is simply
			// pointed at the target URI.
			if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI()) && from.equals(attr.getValue())) {
				attr.setValue(to);
			} else if (from.equals(attr.getNamespaceURI())) {
				// Renaming is delayed until the loop ends, so the live attribute map is not
				// changed while it is being indexed.
				renamed.add(attr);
			}
		}
		for (final Attr attr : renamed) {
			// For example, soap:actor becomes soap:role on the way to 1.2, and role becomes actor
			// on the way back; every other name stays the same.
			final String local = isToSoap12() ? ("actor".equals(attr.getLocalName()) ? "role" : attr.getLocalName()) //$NON-NLS-1$ //$NON-NLS-2$
					: ("role".equals(attr.getLocalName()) ? "actor" : attr.getLocalName()); //$NON-NLS-1$ //$NON-NLS-2$
			if (attr.getValue().equals(isToSoap12() ? SOAP11_NEXT : SOAP12_NEXT)) {
				attr.setValue(isToSoap12() ? SOAP12_NEXT : SOAP11_NEXT);
			}
			// On the way to 1.1, mustUnderstand="true" becomes "1" and "false" becomes "0"; any
			// other value is kept as it is.
			if (!isToSoap12() && "mustUnderstand".equals(local) //$NON-NLS-1$
					&& ("true".equals(attr.getValue().trim()) || "false".equals(attr.getValue().trim()))) { //$NON-NLS-1$ //$NON-NLS-2$
				attr.setValue("true".equals(attr.getValue().trim()) ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			// The attribute keeps its prefix, so the target URI must already be declared under
			// that prefix, which the rewritten declarations provide.
			document.renameNode(attr, to, attr.getPrefix() == null ? local : attr.getPrefix() + ":" + local); //$NON-NLS-1$
		}
		if (from.equals(element.getNamespaceURI())) {
			// The tag name, prefix included, is kept; only the namespace changes.
			document.renameNode(element, to, element.getTagName());
			if ("Fault".equals(element.getLocalName())) { //$NON-NLS-1$
				convertFault(element, to);
				// The Fault's children are rebuilt by convertFault and are not visited by this
				// recursion.
				return;
			}
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				convert((Element) child, from, to);
			}
		}
	}

	/**
	 * Replaces the fault parts of one version by those of the other, in the same order:
	 * faultcode, faultstring, faultactor, detail against Code, Reason, Role, Detail (Node has no
	 * SOAP 1.1 counterpart and is dropped).
	 */
	private void convertFault(final Element fault, final String to) {
		final Document document = fault.getOwnerDocument();
		final String prefix = fault.getPrefix() == null ? "" : fault.getPrefix() + ":"; //$NON-NLS-1$ //$NON-NLS-2$
		Node child = fault.getFirstChild();
		while (child != null) {
			// The next sibling is read in advance, because replaceChild and removeChild detach the
			// current child and would break the walk.
			final Node next = child.getNextSibling();
			if (child instanceof Element) {
				final Element part = (Element) child;
				final String name = part.getLocalName();
				final Element first = XmlUtils.firstChildElement(part);
				Element replacement = null;
				// Both versions' names are accepted here, so the branch is chosen by the element
				// found, not by the direction.
				if ("faultcode".equals(name) || "Code".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
					// For 1.2 the text comes from the first child element, Value; for 1.1 it comes
					// from faultcode itself. Any other child of Code is not carried over.
					final String code = (first == null ? part : first).getTextContent().trim();
					// The prefix is removed: "soap:Client" gives "Client", and a code without a
					// colon is kept whole, since indexOf returns -1.
					final String local = code.substring(code.indexOf(':') + 1);
					// Example: "soap:Client" under a fault with prefix "env" becomes "env:Sender";
					// codes missing from FAULT_CODES pass through unchanged.
					final String value = prefix + FAULT_CODES.getOrDefault(local, local);
					// The 1.1 parts are created with no namespace, which makes them unqualified
					// children of Fault.
					replacement = isToSoap12() ? create(document, to, prefix + "Code", null) : create(document, null, "faultcode", value); //$NON-NLS-1$ //$NON-NLS-2$
					if (isToSoap12()) {
						replacement.appendChild(create(document, to, prefix + "Value", value)); //$NON-NLS-1$
					}
				} else if ("faultstring".equals(name) || "Reason".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
					// Only the first Text child is read, so any other languages of a 1.2 Reason
					// are dropped.
					final String text = (first == null ? part : first).getTextContent();
					replacement = isToSoap12() ? create(document, to, prefix + "Reason", null) : create(document, null, "faultstring", text); //$NON-NLS-1$ //$NON-NLS-2$
					if (isToSoap12()) {
						final Element reason = create(document, to, prefix + "Text", text); //$NON-NLS-1$
						// A 1.2 Text must carry a language, so "en" is always set.
						reason.setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", "en"); //$NON-NLS-1$ //$NON-NLS-2$
						replacement.appendChild(reason);
					}
				} else if ("faultactor".equals(name) || "Role".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
					replacement = isToSoap12() ? create(document, to, prefix + "Role", part.getTextContent()) //$NON-NLS-1$
							: create(document, null, "faultactor", part.getTextContent()); //$NON-NLS-1$
				} else if ("detail".equals(name) || "Detail".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
					// Detail is renamed in place rather than rebuilt, so its content is kept
					// exactly as it was.
					document.renameNode(part, isToSoap12() ? to : null, isToSoap12() ? prefix + "Detail" : "detail"); //$NON-NLS-1$ //$NON-NLS-2$
				} else if ("Node".equals(name)) { //$NON-NLS-1$
					// The part is removed without a replacement.
					fault.removeChild(part);
				}
				if (replacement != null) {
					fault.replaceChild(replacement, part);
				}
			}
			child = next;
		}
	}

	/**
	 * A null namespace creates an element with no namespace, and null text adds no text node.
	 */
	private static Element create(final Document document, final String namespace, final String name, final String text) {
		final Element element = document.createElementNS(namespace, name);
		if (text != null) {
			element.setTextContent(text);
		}
		return element;
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_SOAP_CONVERTER"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		// The whole envelope is needed as a DOM, so streaming is not supported.
		return false;
	}

	@Override
	public SoapConverter clone() {
		return (SoapConverter) super.clone();
	}
}
