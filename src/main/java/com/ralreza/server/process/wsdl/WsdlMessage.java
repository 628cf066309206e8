/*
 * Describes one SOAP message of a WSDL operation for building a sample document: envelope
 * namespace, body element name, header element names and whether it is a fault. All fields start
 * unset except the headers, which start empty.
 */
package com.ralreza.server.process.wsdl;

import javax.xml.namespace.QName;

/**
 * A SOAP message of a WSDL operation as far as a sample document needs it: the SOAP version
 * (namespace URI) of its envelope, its body element, its header elements and whether it is a fault.
 */
public class WsdlMessage
{
    private String _soapVersion;
    private QName _qName;
    /**
     * Starts as an empty array and the setter maps null to an empty array, so callers can loop
     * over it without a null check.
     */
    private QName[] _headers = new QName[0];
    private boolean _fault;

    /**
     * @return the namespace URI of the SOAP envelope
     */
    public String getSoapVersion()
    {
        return _soapVersion;
    }

    public void setSoapVersion(String soapVersion)
    {
        _soapVersion = soapVersion;
    }

    /**
     * @return the name of the body element
     */
    public QName getQName()
    {
        return _qName;
    }

    public void setQName(QName qName)
    {
        _qName = qName;
    }

    /**
     * @return the names of the header elements
     */
    public QName[] getHeaders()
    {
        return _headers;
    }

    public void setHeaders(QName[] headers)
    {
        _headers = headers == null ? new QName[0] : headers;
    }

    /**
     * @return true if the message is a fault, whose body holds the element inside a Fault detail
     */
    public boolean isFault()
    {
        return _fault;
    }

    public void setFault(boolean fault)
    {
        _fault = fault;
    }
}
