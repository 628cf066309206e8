/*
 * Gathers in one place the prefixed element and attribute names written when generating WS-Policy
 * and WS-SecurityPolicy. The prefixes wsp, sp and wsu used in the names only resolve because the
 * three xmlns attributes are declared on the top policy element, so a change to one prefix must be
 * made in both.
 */
package com.ralreza.server.process.wsp;

/**
 * The qualified names of the WS-Policy and WS-SecurityPolicy elements and attributes that
 * {@link WSPGenerator} writes, with the prefixes it declares on the top policy element.
 */
final class WspNames {
    /** The WS-SecurityPolicy 1.2 namespace. */
    static final String WSS_NAMESPACE = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702";

    /**
     * Namespace declaration attributes for the prefixes the other names use.
     */
    static final String XMLNS_POLICY = "xmlns:wsp";
    static final String XMLNS_WSS = "xmlns:sp";
    static final String XMLNS_WSU = "xmlns:wsu";

    static final String POLICY = "wsp:Policy";
    static final String EXACTLY_ONE = "wsp:ExactlyOne";
    static final String ALL = "wsp:All";

    /** The element that carries the tokens identifying the requester. */
    static final String IDENTITY_WRAPPER = "sp:SupportingTokens";
    static final String INCLUDE_TOKEN_ATTR = "sp:IncludeToken";
    /**
     * Built by appending the AlwaysToRecipient include-token path to the security policy
     * namespace.
     */
    static final String INCLUDE_TOKEN_VALUE = WSS_NAMESPACE + "/IncludeToken/AlwaysToRecipient";
    static final String USERNAME_TOKEN = "sp:UsernameToken";
    static final String PASSWORD_NONE = "sp:NoPassword";
    static final String PASSWORD_DIGEST = "sp:HashPassword";
    static final String WSS_10 = "sp:WssUsernameToken10";
    static final String WSS_11 = "sp:WssUsernameToken11";
    static final String X509_TOKEN = "sp:X509Token";
    static final String X509_TOKEN_10 = "sp:WssX509V3Token10";
    static final String X509_TOKEN_11 = "sp:WssX509V3Token11";
    static final String KERBEROS_TOKEN = "sp:KerberosToken";
    static final String SAML_TOKEN = "sp:SamlToken";
    static final String SAML_11_TOKEN = "sp:WssSamlV11Token11";
    static final String SAML_20_TOKEN = "sp:WssSamlV20Token11";
    static final String ISSUER = "sp:Issuer";

    /**
     * Not to be instantiated; the class only holds constants.
     */
    private WspNames() {
    }
}
