/*
 * Maps each namespace the server reads and writes to its URI and the prefix it is declared under.
 * Several constants share a prefix: WSA and WSA_2004 both use wsa, WSSE and WSSE_2004 use wsse,
 * and WST12 and WST13 use wst. The prefix alone therefore does not identify a constant, and
 * WsdlValidator.registerNamespace keys prefixes by URI.
 */
package com.ralreza.server.process.schema;

/**
 * XML namespaces the server reads and writes, each with the prefix it declares it under.
 */
public enum Namespace {
    SOAP("soapenv", "http://schemas.xmlsoap.org/soap/envelope/"),
    SOAP12("soap12", "http://www.w3.org/2003/05/soap-envelope"),
    SCHEMA("xsd", "http://www.w3.org/2001/XMLSchema"),
    WSDL("wsdl", "http://schemas.xmlsoap.org/wsdl/"),
    HTTP("http", "http://schemas.xmlsoap.org/wsdl/http/"),
    MIME("mime", "http://schemas.xmlsoap.org/wsdl/mime/"),
    DIME("dime", "http://schemas.xmlsoap.org/ws/2002/04/dime/wsdl/"),
    WSA("wsa", "http://www.w3.org/2005/08/addressing"),
    /**
     * Same prefix as WSA; a map keyed by URI keeps both, while one keyed by prefix would keep only
     * the last put.
     */
    WSA_2004("wsa", "http://schemas.xmlsoap.org/ws/2004/08/addressing"),
    WSP("wsp", "http://schemas.xmlsoap.org/ws/2004/09/policy"),
    WSRM("wsrm", "http://schemas.xmlsoap.org/ws/2005/02/rm"),
    WSC("wsc", "http://docs.oasis-open.org/ws-sx/ws-secureconversation/200512"),
    /** WS-Security before OASIS 1.0. */
    WSSE("wsse", "http://schemas.xmlsoap.org/ws/2002/07/secext"),
    /** WS-Security utility before OASIS 1.0. */
    WSU("wsu", "http://schemas.xmlsoap.org/ws/2002/07/utility"),
    /**
     * Differs from WSSE only by URI, so both can be registered side by side.
     */
    WSSE_2004("wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"),
    WSU_2004("wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"),
    WSSE11("wsse11", "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd"),
    WST12("wst", "http://schemas.xmlsoap.org/ws/2005/02/trust"),
    WST13("wst", "http://docs.oasis-open.org/ws-sx/ws-trust/200512"),
    XKMS("xkms", "http://www.w3.org/2002/03/xkms#");

    /**
     * Both fields are set once in the constructor and never change.
     */
    private final String _prefix;
    private final String _uri;

    Namespace(String prefix, String uri) {
        _prefix = prefix;
        _uri = uri;
    }

    public String getPrefix() {
        return _prefix;
    }

    public String getUri() {
        return _uri;
    }
}
