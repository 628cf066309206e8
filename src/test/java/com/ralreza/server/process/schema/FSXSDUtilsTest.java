package com.ralreza.server.process.schema;

import javax.xml.namespace.QName;

import org.junit.Test;

/** Facet values checked by the validator of the element's data type. */
public class FSXSDUtilsTest {

    /** A date value is a valid value for a facet of an xsd:date element. */
    @Test
    public void dateFacetValueOfADateElementIsValid() throws Exception {
        FSXSDBaseElement element = new FSXSDBaseElement();
        element.setClosestBuiltinAncestorName(new QName("http://www.w3.org/2001/XMLSchema", "date"));
        FSXSDUtils.validateFacet(element, "enumeration", "2024-01-31");
    }
}
