package com.ralreza.server.security.oauth;

import com.ralreza.util.EnumUtils;
import com.ralreza.util.IdentifiableEnum;

/**
 * The kinds of OAuth tokens, each with a numeric identifier.
 */
public enum OAuthTokenType implements IdentifiableEnum<OAuthTokenType> {
    /**
     * getById resolves constants by these IDs, so each ID must stay unique.
     */
    ACCESS(1),
    REFRESH(2);

    private final int _id;

    private OAuthTokenType(final int id) {
        _id = id;
    }

    @Override
    public final int getId() {
        return _id;
    }

    /*
     * Searches values for one with a matching identifying number.
     */
    public final static OAuthTokenType getById(final int id) {
        // Looks up the constant whose getId equals id, through EnumUtils.
        return EnumUtils.findById(OAuthTokenType.class, id);
    }
}
