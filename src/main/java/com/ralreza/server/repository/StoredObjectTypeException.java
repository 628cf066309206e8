/*
 * Reports a type mismatch with both sides: the type asked for, and the stored type both as a class
 * and as a name. The name can be present while the class is null, when the stored name could not
 * be loaded. The name is therefore the field that describes what was stored even when no class is
 * available.
 */
package com.ralreza.server.repository;

/**
 * Thrown when the stored type of a value is missing, invalid or not the type asked for.
 */
public class StoredObjectTypeException extends PreferencesWrapperException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    private final Class<?> _requestedType;

    /**
     * Null when no type name was stored or the stored name could not be loaded as a class.
     */
    private final Class<?> _storedType;

    /**
     * Null only when no type name was stored at all.
     */
    private final String _storedTypeName;

    /**
     * @param message the localized reason
     * @param requestedType the type asked for
     * @param storedType the stored type when it could be loaded, else <b>null</b>
     * @param storedTypeName the stored type name, or <b>null</b> when none was stored
     */
    public StoredObjectTypeException(String message, Class<?> requestedType, Class<?> storedType, String storedTypeName)
    {
        super(message);
        _requestedType = requestedType;
        _storedType = storedType;
        _storedTypeName = storedTypeName;
    }

    public Class<?> getRequestedType()
    {
        return _requestedType;
    }

    public Class<?> getStoredType()
    {
        return _storedType;
    }

    public String getStoredTypeName()
    {
        return _storedTypeName;
    }
}
