/*
 * Holds one WSDL document of a policy with the name it was read from, its id and its target
 * namespace. Only the target namespace may change after construction. The service name is found
 * lazily by parsing the bytes on first request and is cached.
 */
package com.ralreza.server.process.wsdl;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One WSDL document of a WSDL policy: its bytes, the name (file name or location) it was read
 * from, its id within the policy and its target namespace.
 */
public class WsdlFile
{
    /**
     * The WSDL 1.1 namespace, used to find its service elements.
     */
    private static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";

    private final byte[] _bytes;
    private final String _fileName;
    private final String _id;
    private String _targetNamespace;
    /**
     * Cache for getServiceName; stays null until a service is found.
     */
    private String _serviceName;

    public WsdlFile(byte[] bytes, String fileName, String id, String targetNamespace)
    {
        _bytes = bytes;
        _fileName = fileName;
        _id = id;
        _targetNamespace = targetNamespace;
    }

    public byte[] getBytes()
    {
        return _bytes;
    }

    /**
     * @return the file name or location the WSDL was read from
     */
    public String getFileName()
    {
        return _fileName;
    }

    public String getId()
    {
        return _id;
    }

    public String getTargetNamespace()
    {
        return _targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace)
    {
        _targetNamespace = targetNamespace;
    }

    /**
     * @return the name of the first service the WSDL defines, or null when it defines none or
     * cannot be parsed
     */
    public synchronized String getServiceName()
    {
        // Synchronized so that concurrent callers do not parse at once; when no service is found
        // the document is parsed again on the next call.
        if (_serviceName == null && _bytes != null)
        {
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                // Refuses documents with a DOCTYPE, so such a WSDL parses to an exception and
                // yields no service name.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                NodeList services = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(_bytes))
                    .getElementsByTagNameNS(WSDL_NAMESPACE, "service");
                if (services.getLength() > 0)
                {
                    // getAttribute gives an empty string when the first service has no name
                    // attribute, and that empty string is cached.
                    _serviceName = ((Element) services.item(0)).getAttribute("name");
                }
            }
            catch (Exception e)
            {
                // an unreadable document has no service name
            }
        }
        return _serviceName;
    }
}
