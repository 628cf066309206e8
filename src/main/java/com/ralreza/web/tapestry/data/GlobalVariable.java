/*
 * Immutable, serializable row model for one global variable, with a case-insensitive substring
 * match over its name and shown value.
 */
package com.ralreza.web.tapestry.data;

import com.ralreza.server.GlobalVariablesPolicy.Type;

import java.io.Serializable;

/**
 * One row of the global variables page: the variable's name, its kind and the text shown for its
 * value (a password is never shown).
 */
public class GlobalVariable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _name;
    private final Type _type;
    private final String _value;

    public GlobalVariable(String name, Type type, String value) {
        _name = name;
        _type = type;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public Type getType() {
        return _type;
    }

    public String getValue() {
        return _value;
    }

    /**
     * @param lowerCaseText The searched text, in lower case.
     * @return Whether the name or the shown value holds the text, ignoring case.
     */
    public boolean contains(String lowerCaseText) {
        // Only the stored text is lower-cased, so the caller passes the search text already in
        // lower case: "host" matches a name "DB_HOST", but "Host" never does. A null name or value
        // does not match, and an empty text matches any non-null field.
        return (_name != null && _name.toLowerCase().contains(lowerCaseText))
            || (_value != null && _value.toLowerCase().contains(lowerCaseText));
    }
}
