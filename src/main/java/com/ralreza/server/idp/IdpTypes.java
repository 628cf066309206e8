package com.ralreza.server.idp;

import com.ralreza.util.Filter;

/**
 * Selects the IDP groups of WSDL operations.
 */
public enum IdpTypes implements Filter<IdpGroup> {
    IDP_GROUP;

    @Override
    public boolean accept(IdpGroup group) {
        return group.getType() == IdpGroupType.WSDL_OPERATION;
    }
}
