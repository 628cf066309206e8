/*
 * Maps each request filter policy to a display name, a node type, a hidden flag and a default list
 * of request filter types. Two static lookups scan the constants in declaration order and resolve
 * a policy by node type or by display name, returning DEFAULT when nothing matches. Because lookup
 * stops at the first match, the order of declaration decides which policy wins when two constants
 * share a node type.
 */
package com.ralreza.server.listener.http.filter;

import com.ralreza.server.process.node.NodeType;
import com.ralreza.util.DeepObjects;

import java.util.Arrays;
import java.util.List;

public enum RequestFilterPolicyType {
    // never change the order of this enum !!!


    DEFAULT("Default", NodeType.FS_PROJECT_NODE, false, new RequestFilterFactory.RequestFilterType[]
            {RequestFilterFactory.RequestFilterType.XML_DEFAULT, RequestFilterFactory.RequestFilterType.HTTP_GET,
                    RequestFilterFactory.RequestFilterType.MULTIPART_DISABLED, RequestFilterFactory.RequestFilterType.DIME_DISABLED,
                    RequestFilterFactory.RequestFilterType.STREAMING_DISABLED, RequestFilterFactory.RequestFilterType.MTOM_DISABLED,
                    RequestFilterFactory.RequestFilterType.SMTP_TEXT_DISABLED, RequestFilterFactory.RequestFilterType.SMTP_MIME_DISABLED}),

    HTML("Default_HTML", NodeType.HTML_PROJECT_NODE, false, new RequestFilterFactory.RequestFilterType[]
            {RequestFilterFactory.RequestFilterType.HTTP_GET, RequestFilterFactory.RequestFilterType.HTTP_POST,
                            RequestFilterFactory.RequestFilterType.WEB_FORM, RequestFilterFactory.RequestFilterType.WEB_FORM_DATA}),

    JSON("Default_JSON", NodeType.JSON_PROJECT_NODE, false, new RequestFilterFactory.RequestFilterType[]{RequestFilterFactory.RequestFilterType.JSON}),


    REST("Default_REST", NodeType.REST_PROJECT_NODE, false, new RequestFilterFactory.RequestFilterType[]
            {RequestFilterFactory.RequestFilterType.REST_DISABLED, RequestFilterFactory.RequestFilterType.CRUD}),

    STS("Default_STS", NodeType.FS_STS_PROJECT_NODE, false, new RequestFilterFactory.RequestFilterType[]
            {RequestFilterFactory.RequestFilterType.XML_DEFAULT, RequestFilterFactory.RequestFilterType.HTTP_GET,
                    RequestFilterFactory.RequestFilterType.HTTP_POST}),
    OAUTH("Default_OAuth", NodeType.OAUTH_PROJECT_NODE, false, new RequestFilterFactory.RequestFilterType[]
            {
                            RequestFilterFactory.RequestFilterType.HTTP_GET,
                    RequestFilterFactory.RequestFilterType.HTTP_POST}),

    /**
     * REST_API and PORTAL_API are the only constants with hidden set to true, and both default to
     * the single REST_RAW filter type.
     */
    REST_API("REST_API", NodeType.REST_API_DUMMY_NODE, true, new RequestFilterFactory.RequestFilterType[]{RequestFilterFactory.RequestFilterType.REST_RAW}), // dummy node

    PORTAL_API("PORTAL_API", NodeType.PORTAL_API_DUMMY_NODE, true, new RequestFilterFactory.RequestFilterType[]{RequestFilterFactory.RequestFilterType.REST_RAW}), // dummy node

    WSDL_SOAP11("Default_WSDL_SOAP_1_1", NodeType.FS_WSDL_PROJECT_NODE, false, new RequestFilterFactory.RequestFilterType[]
            {RequestFilterFactory.RequestFilterType.MTOM, RequestFilterFactory.RequestFilterType.SOAP_1_1}),
    /**
     * This shares FS_WSDL_PROJECT_NODE with WSDL_SOAP11, which is declared first, so getByNodeType
     * never returns WSDL_SOAP11's successor; it is reachable only through
     * getByName("Default_WSDL_SOAP_1_2") or a direct reference.
     */
    WSDL_SOAP12("Default_WSDL_SOAP_1_2", NodeType.FS_WSDL_PROJECT_NODE, false, new RequestFilterFactory.RequestFilterType[]
            {RequestFilterFactory.RequestFilterType.MTOM, RequestFilterFactory.RequestFilterType.SOAP_1_2}),
    OPENAPI("Default_OpenAPI", NodeType.OPENAPI_PROJECT_NODE, false,
            new RequestFilterFactory.RequestFilterType[] {RequestFilterFactory.RequestFilterType.CRUD})
    ;


    private final String _name;
    private final NodeType _nodeType;
    private final boolean _hidden;
    private final List<RequestFilterFactory.RequestFilterType> _defaultRequestFilterTypeList;

    RequestFilterPolicyType(String name, NodeType nodeType, boolean hidden, RequestFilterFactory.RequestFilterType[] defaultRequestFilterTypes) {
        _name = name;
        _nodeType = nodeType;
        _hidden = hidden;
        // Cloning the array means later writes to the array passed in do not show up here; the
        // Arrays.asList wrapper is fixed-size, so add or remove on it throws
        // UnsupportedOperationException.
        _defaultRequestFilterTypeList = Arrays.asList(defaultRequestFilterTypes.clone());
    }

    public final String getName() {
        return _name;
    }

    public final NodeType getNodeType() {
        return _nodeType;
    }

    public boolean isHidden() {
        return _hidden;
    }

    /**
     * Returns the stored list itself, so every caller shares the same instance for a given
     * constant.
     */
    public final List<RequestFilterFactory.RequestFilterType> getDefaultRequestFilterTypes() {
        return _defaultRequestFilterTypeList;
    }

    /**
     * Does a linear scan in declaration order and returns the first constant whose node type
     * matches. A miss also returns DEFAULT, so a caller cannot tell an unmatched node type from a
     * real FS_PROJECT_NODE match.
     */
    public final static RequestFilterPolicyType getByNodeType(NodeType nodeType) {
        for (RequestFilterPolicyType t : RequestFilterPolicyType.values()) {
            if (DeepObjects.deepEquals(nodeType, t.getNodeType())) return t;
        }

        // if nodeType is not found, the fallback is default
        return DEFAULT;
    }

    /**
     * Matches against the display name, not the constant name. For example, getByName("JSON")
     * finds no match and falls back to DEFAULT, while getByName("Default_JSON") returns JSON.
     */
    public final static RequestFilterPolicyType getByName(String name) {
        for (RequestFilterPolicyType t : RequestFilterPolicyType.values()) {
            if (DeepObjects.deepEquals(name, t.getName())) return t;
        }
        return DEFAULT;
    }

}
