/*
 * A Xerces parser configuration whose entity resolver answers DTD and schema requests from an
 * in-memory map of schemas. The constructor installs the resolver and turns validation on for a
 * DTD or a named schema. It also points no-namespace schema validation at that name. When
 * validating, it installs a handler that turns each error into a failed parse. The named schema,
 * its imports and DTDs all go through the same lookup chain.
 */
package com.ralreza.server.process;

import com.ralreza.server.process.task.Schema;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.xerces.parsers.XIncludeAwareParserConfiguration;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;

/**
 * A parser configuration that reads entities (schemas, DTDs) only from a given set of schemas and
 * never from files or the network. Schemas are looked up by "publicId systemId" (the namespace
 * standing in for a missing public id), then by file name. With a DTD or a schema name the
 * document is validated, and a validation error fails the parse.
 */
public class SchemaParserConfiguration extends XIncludeAwareParserConfiguration
{
    private static final String VALIDATION = "http://xml.org/sax/features/validation";
    private static final String SCHEMA_VALIDATION = "http://apache.org/xml/features/validation/schema";
    private static final String NO_NAMESPACE_SCHEMA_LOCATION =
        "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";

    /**
     * @param schemas the schemas entities are read from, by id
     * @param dtd true if the document is validated against a DTD; a DTD request that matches no
     *            schema is then answered with the first schema
     * @param schemaName the name (system id) of the schema a document without namespace is
     *                   validated against, or null to validate against no schema
     * @param allowExternalEntities true to let entities missing from the schemas be read from
     *                              their location; false to fail the parse on them
     */
    public SchemaParserConfiguration(Map<String, Schema> schemas, boolean dtd, String schemaName,
                                     boolean allowExternalEntities)
    {
        setEntityResolver(new Resolver(schemas, dtd, allowExternalEntities));
        boolean validate = dtd || schemaName != null;
        // General validation is needed in both cases. Schema validation is added only with a
        // schema name, so with a DTD alone the document is checked against the DTD.
        setFeature(VALIDATION, validate);
        setFeature(SCHEMA_VALIDATION, schemaName != null);
        if (schemaName != null)
        {
            // The validator requests this name through the resolver, so it is looked up in the map
            // like any other entity.
            setProperty(NO_NAMESPACE_SCHEMA_LOCATION, schemaName);
        }
        if (validate)
        {
            // Only when validating are errors made to fail the parse; FailingErrorHandler throws
            // on each one.
            setErrorHandler(new FailingErrorHandler());
        }
    }

    private static final class Resolver implements XMLEntityResolver
    {
        private final Map<String, Schema> schemas;
        private final boolean dtd;
        private final boolean allowExternalEntities;

        private Resolver(Map<String, Schema> schemas, boolean dtd, boolean allowExternalEntities)
        {
            this.schemas = schemas;
            this.dtd = dtd;
            this.allowExternalEntities = allowExternalEntities;
        }

        @Override
        public XMLInputSource resolveEntity(XMLResourceIdentifier identifier) throws XNIException, IOException
        {
            // When there is no public id, the namespace stands in for it, as when a schema import
            // names only a namespace.
            String publicId = identifier.getPublicId() != null ? identifier.getPublicId() : identifier.getNamespace();
            String systemId = identifier.getLiteralSystemId();
            // Exact key first. String concatenation turns a null part into the text "null", so a
            // request with no public id or namespace and system id "order.xsd" looks up "null
            // order.xsd".
            Schema schema = schemas.get(publicId + ' ' + systemId);
            if (schema == null && systemId != null)
            {
                // The last path segment: "schemas/order.xsd" gives "order.xsd". With no '/',
                // lastIndexOf is -1 and the whole id is used; the same holds for the candidate
                // names.
                String fileName = systemId.substring(systemId.lastIndexOf('/') + 1);
                for (Schema candidate : schemas.values())
                {
                    String name = candidate.getName();
                    // The first schema in the map's iteration order whose name ends in the same
                    // file name wins.
                    if (name != null && name.substring(name.lastIndexOf('/') + 1).equals(fileName))
                    {
                        schema = candidate;
                        break;
                    }
                }
            }
            if (schema == null && publicId != null)
            {
                for (Schema candidate : schemas.values())
                {
                    if (publicId.equals(candidate.getNamespace()))
                    {
                        schema = candidate;
                        break;
                    }
                }
            }
            // Only for DTD validation: any request still unmatched gets the first schema in the
            // map's order, so a DOCTYPE naming an unknown DTD is still answered.
            if (schema == null && dtd && !schemas.isEmpty())
            {
                schema = schemas.values().iterator().next();
            }
            if (schema == null)
            {
                if (allowExternalEntities)
                {
                    // Null tells Xerces to resolve the entity itself from its location.
                    return null;
                }
                // The IOException aborts the parse.
                throw new IOException("Entity not allowed: " + publicId + ' ' + systemId);
            }
            // The source keeps the original public id, null if absent, not the namespace used for
            // the lookup. The null encoding leaves the parser to detect the charset from the
            // bytes.
            return new XMLInputSource(identifier.getPublicId(), systemId, identifier.getBaseSystemId(),
                new ByteArrayInputStream(schema.getBytes()), null);
        }
    }

    private static final class FailingErrorHandler implements XMLErrorHandler
    {
        @Override
        public void warning(String domain, String key, XMLParseException exception)
        {
            // warnings do not fail the parse
        }

        @Override
        public void error(String domain, String key, XMLParseException exception) throws XNIException
        {
            // XMLParseException is an XNIException, so throwing it ends the parse with that error.
            throw exception;
        }

        @Override
        public void fatalError(String domain, String key, XMLParseException exception) throws XNIException
        {
            // Fatal errors are rethrown the same way.
            throw exception;
        }
    }
}
