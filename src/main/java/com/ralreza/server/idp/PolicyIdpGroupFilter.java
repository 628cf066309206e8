package com.ralreza.server.idp;

import com.ralreza.util.Filter;

/**
 * Selects the IDP groups a kind of policy may use, by the group type of the policy kind.
 */
public enum PolicyIdpGroupFilter implements Filter<IdpGroup> {
    WSDL(IdpGroupType.WSDL_POLICY),
    JSON(IdpGroupType.JSON_POLICY),
    REST(IdpGroupType.REST_POLICY),
    WEB(IdpGroupType.HTML_POLICY),
    OPEN_API(IdpGroupType.OPENAPI_POLICY),
    GENERIC(IdpGroupType.XML_POLICY);

    private final IdpGroupType groupType;

    PolicyIdpGroupFilter(IdpGroupType groupType) {
        this.groupType = groupType;
    }

    @Override
    public boolean accept(IdpGroup group) {
        return group.getType() == groupType;
    }
}
