// Stand-in for the eu.vahlas JSON schema library (not served): a schema or a document that cannot be read.
package eu.vahlas.json.schema;

/**
 * A schema cannot be loaded, or a document cannot be read for validation.
 */
public class JSONSchemaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONSchemaException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
