/*
 * Resolves the schema imports met while loading a schema of a WSDL import. Each import is looked
 * up in the known schemas, then in the pending schemas, which are removed when taken so each is
 * loaded once, and then in the archive. Otherwise the location is resolved and found through
 * WsdlDocumentSource as an imported WSDL document would be, which may ask the user. Warnings and
 * progress go to the import's logger.
 */
package com.ralreza.server.process.wsdl;

import com.ralreza.server.process.AbstractSchemaLoader;
import com.ralreza.server.process.task.Schema;

import java.util.Iterator;
import java.util.Map;

/**
 * Loads a schema of a WSDL import with the schemas it imports. An import is taken from the schemas
 * already known to the import (by id, or by namespace and file name), from the schemas still to be
 * loaded, or found like any imported document of the WSDL (archive, remote location, or asked of
 * the user).
 */
public class WsdlSchemaLoader extends AbstractSchemaLoader
{
    private final WsdlImporter _importer;
    private final DeduplicatingLogger _logger;
    /**
     * Known schemas are only read, never removed.
     */
    private final Map<String, Schema> _schemaMap;
    /**
     * Pending schemas are removed as they are taken, so a pending schema is handed out once.
     */
    private final Map<String, Schema> _preSchemaMap;

    /**
     * @param importer the importer running the import
     * @param logger the logger of the import
     * @param schemaName the name (location) of the schema
     * @param schemaBytes the schema
     * @param baseSchema the schema itself when it is one of the known schemas, or null
     * @param schemaMap the schemas already known, by id; may be null
     * @param preSchemaMap the schemas still to be loaded, by id; may be null
     */
    public WsdlSchemaLoader(WsdlImporter importer, DeduplicatingLogger logger, String schemaName, byte[] schemaBytes,
                            Schema baseSchema, Map<String, Schema> schemaMap, Map<String, Schema> preSchemaMap)
    {
        super(schemaName, schemaBytes, baseSchema);
        _importer = importer;
        _logger = logger;
        _schemaMap = schemaMap;
        _preSchemaMap = preSchemaMap;
    }

    @Override
    protected Schema chooseImport(String publicId, String systemId, String baseId) throws Exception
    {
        // The id joins public and system id with one space; for example "urn:t" and "types/t.xsd"
        // give "urn:t types/t.xsd", and a null part becomes "null".
        String id = publicId + ' ' + systemId;
        Schema schema = find(_schemaMap, id, publicId, systemId, false);
        if (schema == null)
        {
            schema = find(_preSchemaMap, id, publicId, systemId, true);
        }
        // Without a system id there is nothing to locate, so null is returned when neither map
        // holds the import.
        if (schema == null && systemId != null)
        {
            Schema zipSchema = getZipSchema(publicId, systemId);
            if (zipSchema != null)
            {
                schema = zipSchema;
            }
            else
            {
                String location = WsdlDocumentSource.resolve(baseId, systemId);
                byte[] bytes = WsdlDocumentSource.find(_importer, location);
                // A schema found this way is created with the resolved location as its name and
                // the joined id.
                schema = new Schema(publicId, bytes, location, id, true);
            }
        }
        return schema;
    }

    private static Schema find(Map<String, Schema> schemas, String id, String namespace, String systemId, boolean remove)
    {
        if (schemas == null)
        {
            return null;
        }
        Schema schema = remove ? schemas.remove(id) : schemas.get(id);
        if (schema == null && systemId != null)
        {
            // Only the part after the last slash is compared; for "a/b/c.xsd" that is "c.xsd", and
            // a name without a slash is used whole.
            String fileName = systemId.substring(systemId.lastIndexOf('/') + 1);
            for (Iterator<Schema> it = schemas.values().iterator(); it.hasNext(); )
            {
                Schema candidate = it.next();
                String name = candidate.getName();
                // A null namespace matches a candidate of any namespace; otherwise the namespaces
                // must be equal.
                if (name != null && name.substring(name.lastIndexOf('/') + 1).equals(fileName)
                    && (namespace == null || namespace.equals(candidate.getNamespace())))
                {
                    schema = candidate;
                    if (remove)
                    {
                        // Removing through the iterator keeps the loop over the map's values
                        // valid.
                        it.remove();
                    }
                    break;
                }
            }
        }
        return schema;
    }

    @Override
    protected void notifyImport()
    {
        _logger.logInfo("SL_LOADING_IMPORTS", getNamespace());
    }

    @Override
    protected void warning(String key, Throwable throwable)
    {
        _logger.logWarning(key, throwable);
    }

    @Override
    protected void warning(String key, Object[] args)
    {
        _logger.logWarning(key, args);
    }

    @Override
    protected void warning(String key, String message, Throwable throwable)
    {
        _logger.logWarning(key, message, throwable);
    }

    @Override
    protected void warning(String key, String message)
    {
        _logger.logWarning(key, (Object) message);
    }

    @Override
    protected void fine(String key, Object[] args)
    {
        // The fine message is only passed on when fine logging is enabled.
        if (logger.isFineEnabled())
        {
            logger.fine(key, args);
        }
    }

    @Override
    protected boolean isWsdlImport()
    {
        return true;
    }
}
