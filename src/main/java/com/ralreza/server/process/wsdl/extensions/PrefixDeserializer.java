/*
 * Turns the prefix port extension element into a PrefixExtension when the WSDL reader meets it.
 * The prefix attribute is copied when present, and the required attribute in the WSDL namespace
 * sets the required flag.
 */
package com.ralreza.server.process.wsdl.extensions;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Reads the prefix port extension of a WSDL into a {@link PrefixExtension}.
 */
public class PrefixDeserializer implements ExtensionDeserializer
{
    @Override
    public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element element, Definition definition,
                                           ExtensionRegistry registry) throws WSDLException
    {
        PrefixExtension extension = new PrefixExtension();
        extension.setElementType(elementType);
        extension.setPrefix(attribute(element, "prefix"));
        // A missing attribute reads as an empty string, so without it the flag stays null.
        String required = element.getAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required");
        if (!required.isEmpty())
        {
            extension.setRequired(Boolean.valueOf(required));
        }
        return extension;
    }

    private static String attribute(Element element, String name)
    {
        // Gives null for a missing attribute so an absent prefix differs from an empty one.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
