// Stand-in for the eu.vahlas JSON schema library (not served): loads JSON schemas.
package eu.vahlas.json.schema;

import java.io.InputStream;

/**
 * Loads schemas.
 */
public interface JSONSchemaProvider {

    /**
     * @throws JSONSchemaException if the schema cannot be read or is not a valid schema
     */
    JSONSchema getSchema(InputStream schema);
}
