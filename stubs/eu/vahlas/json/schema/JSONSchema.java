// Stand-in for the eu.vahlas JSON schema library (not served): a loaded JSON schema.
package eu.vahlas.json.schema;

import java.io.InputStream;
import java.util.List;

/**
 * Checks JSON documents against a schema.
 */
public interface JSONSchema {

    /**
     * @return the violations found, one message each; empty if the document is valid
     * @throws JSONSchemaException if the document is not readable JSON
     */
    List<String> validate(InputStream document);
}
