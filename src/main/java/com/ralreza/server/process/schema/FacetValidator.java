package com.ralreza.server.process.schema;

import com.ralreza.server.ValidationException;

import javax.xml.namespace.QName;

/**
 * Checks the value an administrator gives a facet of an element of the given data type.
 */
public interface FacetValidator
{
    /**
     * @param dataType the builtin data type the element's type derives from
     * @param value the facet value
     * @throws ValidationException if the value does not suit the facet and data type
     */
    void validate(QName dataType, String value) throws ValidationException;
}
