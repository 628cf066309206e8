/*
 * Each call gives a new, empty facet of one fixed kind.
 */
package com.ralreza.server.process.schema;

import org.eclipse.xsd.XSDFacet;

/**
 * Creates an empty facet of one kind for a schema simple type.
 */
public interface FacetFactory
{
    XSDFacet create();
}
