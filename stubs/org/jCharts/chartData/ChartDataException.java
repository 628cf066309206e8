// Stand-in for the jCharts library (not served): chart data that cannot be drawn.
package org.jCharts.chartData;

/**
 * The data of a chart does not fit it (e.g. rows and labels of different lengths).
 */
public class ChartDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public ChartDataException(final String message) {
        super(message);
    }
}
