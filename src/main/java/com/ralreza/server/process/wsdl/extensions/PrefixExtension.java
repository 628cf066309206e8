/*
 * Carries the path prefix read from a WSDL port's prefix extension with the element type and
 * required flag of the WSDL extension interface, all filled by the deserializer.
 */
package com.ralreza.server.process.wsdl.extensions;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

/**
 * A port extension giving the path prefix under which the gateway publishes the service.
 */
public class PrefixExtension implements ExtensibilityElement
{
    /** The namespace of the gateway's WSDL port extensions. */
    public static final String NAMESPACE = "urn:ralreza:wsdl:extensions";
    /** The element name of the extension. */
    public static final QName NAME = new QName(NAMESPACE, "prefix");

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to the extension's own name until the deserializer sets the element type it read.
     */
    private QName _elementType = NAME;
    private Boolean _required;
    /**
     * Null when the element had no prefix attribute.
     */
    private String _prefix;

    @Override
    public void setElementType(QName elementType)
    {
        _elementType = elementType;
    }

    @Override
    public QName getElementType()
    {
        return _elementType;
    }

    @Override
    public void setRequired(Boolean required)
    {
        _required = required;
    }

    @Override
    public Boolean getRequired()
    {
        return _required;
    }

    public String getPrefix()
    {
        return _prefix;
    }

    public void setPrefix(String prefix)
    {
        _prefix = prefix;
    }
}
