/*
 * Unchecked, because it is an IllegalArgumentException, so callers of the parsers need not declare
 * it. It keeps the type and the text that failed for the caller to inspect.
 */
package com.ralreza.server.repository;

/**
 * Thrown by the parsers of {@link PrimitiveParsers} when a stored text is not a valid value of the
 * primitive type asked for.
 */
public class PrimitiveValueFormatException extends IllegalArgumentException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    private final Class<?> _type;

    /**
     * The text that failed to parse, possibly null.
     */
    private final String _value;

    public PrimitiveValueFormatException(Class<?> type, String value, Throwable cause)
    {
        // The message names both the type and the text, so type int and text "12a" give "Invalid
        // int value: 12a". A null type throws NullPointerException here.
        super("Invalid " + type.getName() + " value: " + value, cause);
        _type = type;
        _value = value;
    }

    /**
     * Makes the exception for a text that is not a valid value of the type.
     *
     * @param type the primitive type asked for
     * @param value the text that was read, may be <b>null</b>
     * @param cause the parser's own failure, or <b>null</b>
     */
    public static PrimitiveValueFormatException create(Class<?> type, String value, Throwable cause)
    {
        // Gives the same result as the constructor; each call makes a new exception.
        return new PrimitiveValueFormatException(type, value, cause);
    }

    public Class<?> getType()
    {
        return _type;
    }

    public String getValue()
    {
        return _value;
    }
}
