// Stand-in for the jCharts library (not served): a chart setting that cannot be used.
package org.jCharts.properties;

/**
 * A chart setting is invalid (e.g. a size of zero).
 */
public class PropertyException extends Exception {

    private static final long serialVersionUID = 1L;

    public PropertyException(final String message) {
        super(message);
    }
}
