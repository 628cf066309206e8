/*
 * Lists two LDAP context kinds, USER with id 0 and GROUP with id 1; getById turns a stored id back
 * into its constant through EnumUtils.
 */
package com.ralreza.auth.ldap;

import com.ralreza.util.EnumUtils;
import com.ralreza.util.IdentifiableEnum;

public enum ContextType implements IdentifiableEnum<ContextType> {

    USER(0), GROUP(1);

    private final int _id;

    ContextType(int id) {
        _id = id;
    }

    /**
     * override of {@link com.ralreza.util.IdentifiableEnum#getId()}
     */
    @Override
    public final int getId() {
        return _id;
    }

    public static final ContextType getById(int id) {
        return EnumUtils.findById(ContextType.class, id);
    }
}
