/*
 * Carries the host and path of the endpoint extension read from a WSDL port, with the element type
 * and required flag the WSDL extension interface asks for. The deserializer fills it and any field
 * may stay null.
 */
package com.ralreza.server.process.wsdl.extensions;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

/**
 * A port extension giving the host and path of the service endpoint when the WSDL has no address.
 */
public class EndpointExtension implements ExtensibilityElement
{
    /** The namespace of the gateway's WSDL port extensions. */
    public static final String NAMESPACE = "urn:ralreza:wsdl:extensions";
    /** The element name of the extension. */
    public static final QName NAME = new QName(NAMESPACE, "endpoint");

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to the extension's own name until the deserializer sets the element type it
     * actually read.
     */
    private QName _elementType = NAME;
    /**
     * Null means the WSDL gave no required attribute, which differs from false.
     */
    private Boolean _required;
    private String _host;
    private String _path;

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

    public String getHost()
    {
        return _host;
    }

    public void setHost(String host)
    {
        _host = host;
    }

    public String getPath()
    {
        return _path;
    }

    public void setPath(String path)
    {
        _path = path;
    }
}
