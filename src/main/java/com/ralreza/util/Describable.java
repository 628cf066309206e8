package com.ralreza.util;

/**
 * Implemented by types that can give a text description of themselves.
 */
public interface Describable
{
    /**
     * @return A description of this object.
     */
    String describe();
}
