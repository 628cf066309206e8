/*
 * Immutable message key with copied arguments. toString returns only the key, so printing the
 * object shows the key, not localized text.
 */
package com.ralreza.web.tapestry.data;

import java.io.Serializable;

/**
 * A message of a page, kept as its message key and the arguments of the message; the page's
 * template turns it into text in the user's locale.
 */
public class ResourceMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _key;
    private final Object[] _arguments;

    public ResourceMessage(String key, Object... arguments) {
        _key = key;
        // A null argument array becomes empty, so getArguments never returns null.
        _arguments = arguments == null ? new Object[0] : arguments.clone();
    }

    public String getKey() {
        return _key;
    }

    public Object[] getArguments() {
        return _arguments.clone();
    }

    @Override
    public String toString() {
        return _key;
    }
}
