/*
 * Turns WSDL documents and the schema elements inside them into standalone data. normalize copies
 * an element into a fresh document together with the namespace declarations its ancestors make,
 * and serializeElement writes that copy as bytes. readDefinition parses one WSDL file from memory
 * without following imports; getDetails uses it on every file of a policy to find a port and
 * summarise its service, binding, port type and operation ids. resolveQName turns a prefixed
 * attribute value into a QName using the declarations in scope at an element.
 */
package com.ralreza.server.process.wsdl;

import com.ralreza.util.XmlUtils;
import com.ibm.wsdl.util.xml.DOMUtils;
import com.ibm.wsdl.util.xml.XPathUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads WSDL documents and copies schema elements out of them: a schema inside a WSDL relies on
 * the namespace declarations of the WSDL, so a copy carries them itself.
 */
public final class SchemaElementHelper
{
    private SchemaElementHelper()
    {
    }

    /**
     * Copies an element into a new document of its own, declaring on it every namespace prefix it
     * inherits from its ancestors.
     *
     * @param element the element, e.g. an xsd:schema inside wsdl:types
     * @return the root element of the new document
     */
    public static Element normalize(Element element)
    {
        Document document;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed so that imported elements and the xmlns attributes set
            // below keep their namespace URIs.
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
        // The deep copy carries the element's own attributes, including its own namespace
        // declarations, but not those of its ancestors, which the loop below adds.
        Element copy = (Element) document.importNode(element, true);
        document.appendChild(copy);
        // Ancestors are walked nearest first and the walk stops at the Document node, so the
        // nearest declaration of a prefix wins over outer ones.
        for (Node parent = element.getParentNode(); parent instanceof Element; parent = parent.getParentNode())
        {
            NamedNodeMap attributes = parent.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
            {
                Attr attribute = (Attr) attributes.item(i);
                // Only namespace declarations are copied, and a prefix the copy already declares
                // is left alone, e.g. a schema redeclaring "tns" keeps its own binding rather than
                // the one on wsdl:definitions.
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())
                    && !copy.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attribute.getLocalName()))
                {
                    // The qualified name is used as written, so "xmlns:tns" declares the prefix
                    // and a plain "xmlns" declares the default namespace.
                    copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attribute.getName(), attribute.getValue());
                }
            }
        }
        return copy;
    }

    /**
     * Serializes an element, with the namespace declarations it inherits, as a document of its own.
     *
     * @param element the element
     * @return the bytes of the document
     * @throws IOException if the element cannot be serialized
     */
    public static byte[] serializeElement(Element element) throws IOException
    {
        return XmlUtils.serializeElement(normalize(element), false, false);
    }

    /**
     * Reads a WSDL file into a definition. Imports are not followed; their locations stay as
     * written, relative to the file name.
     *
     * @param wsdlFile the file
     * @return the definition
     * @throws WSDLException if the file is not a WSDL
     */
    public static Definition readDefinition(WsdlFile wsdlFile) throws WSDLException
    {
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        // Verbose output is turned off and imports are not read, so only this one file's bytes are
        // parsed and imported documents are neither fetched nor checked.
        reader.setFeature("javax.wsdl.verbose", false);
        reader.setFeature("javax.wsdl.importDocuments", false);
        // The file name is passed as the document base, so relative import locations stay relative
        // to that name.
        return reader.readWSDL(wsdlFile.getFileName(), new InputSource(new ByteArrayInputStream(wsdlFile.getBytes())));
    }

    /**
     * Finds a port in the WSDL files of a policy and describes where it is defined.
     *
     * @param info the WSDL files of the policy
     * @param portName the port to find; when no port has that name, the first port found is used
     * @return the details, or null when the files define no port
     * @throws WSDLException if a file is not a WSDL
     */
    public static WsdlDetails getDetails(WsdlInfo info, String portName) throws WSDLException
    {
        WsdlDetails first = null;
        // Files are searched in the iteration order of the policy's file map, and within each file
        // services and ports in the order the WSDL library returns them.
        for (WsdlFile wsdlFile : info.getFiles().values())
        {
            Definition definition = readDefinition(wsdlFile);
            for (Object serviceObject : definition.getServices().values())
            {
                Service service = (Service) serviceObject;
                for (Object portObject : service.getPorts().values())
                {
                    Port port = (Port) portObject;
                    boolean matches = port.getName().equals(portName);
                    // Only the matching port and the very first port are described; other ports
                    // are passed over without building details.
                    if (matches || first == null)
                    {
                        WsdlDetails details = describe(wsdlFile, definition, service, port);
                        if (matches)
                        {
                            // The first exact match ends the search, so later files are not read
                            // at all.
                            return details;
                        }
                        first = details;
                    }
                }
            }
        }
        return first;
    }

    private static WsdlDetails describe(WsdlFile wsdlFile, Definition definition, Service service, Port port)
    {
        Binding binding = port.getBinding();
        PortType portType = binding == null ? null : binding.getPortType();
        List<String> operationIds = new ArrayList<>();
        // A port without a binding, or a binding without a named port type, gives an empty list of
        // operation ids.
        if (portType != null && portType.getQName() != null)
        {
            for (Object operationObject : portType.getOperations())
            {
                Operation operation = (Operation) operationObject;
                // Each id joins the port type QName, the operation name and its signature, e.g.
                // port type {ns}OrderPort with getOrder taking GetOrder gives
                // "{ns}OrderPort/getOrder(GetOrder)".
                operationIds.add(portType.getQName() + "/" + operation.getName() + "("
                    + OperationKeys.signatureOf(operation) + ")");
            }
        }
        // Binding and port type names are null when those parts are missing, while the service
        // name is always read from the service QName.
        return new WsdlDetails(wsdlFile.getFileName(), definition.getTargetNamespace(),
            service.getQName().getLocalPart(), port.getName(),
            binding == null || binding.getQName() == null ? null : binding.getQName().getLocalPart(),
            portType == null || portType.getQName() == null ? null : portType.getQName().getLocalPart(),
            operationIds);
    }

    /**
     * Resolves a prefixed value (such as "tns:Order") against the namespace declarations in scope
     * at an element. A value without a prefix takes the default namespace in scope.
     *
     * @param prefixedValue
     *            the value.
     * @param contextEl
     *            the element whose declarations are used.
     * @return the qualified name.
     * @throws WSDLException
     *             if the prefix is bound to no namespace.
     */
    public static QName resolveQName(String prefixedValue, Element contextEl) throws WSDLException
    {
        int index = prefixedValue.indexOf(':');
        // Only the first colon splits the value, e.g. "tns:Order" gives prefix "tns" and local
        // part "Order".
        String prefix = (index != -1) ? prefixedValue.substring(0, index) : null;
        // With no colon the index is -1, so substring(0) keeps the whole value as the local part.
        String localPart = prefixedValue.substring(index + 1);
        String namespaceURI = DOMUtils.getNamespaceURIFromPrefix(contextEl, prefix);

        if (namespaceURI == null)
        {
            WSDLException e = new WSDLException(WSDLException.INVALID_WSDL,
                    "Unable to determine namespace of '" + prefixedValue + "'.");
            // The error carries an XPath to the context element, so the bad reference can be
            // located in the WSDL.
            e.setLocation(XPathUtils.getXPathExprFromNode(contextEl));
            throw e;
        }

        return new QName(namespaceURI, localPart);
    }
}
