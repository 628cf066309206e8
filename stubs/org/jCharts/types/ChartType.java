// Stand-in for the jCharts library (not served): the kinds of chart drawn.
package org.jCharts.types;

/**
 * Chart kinds.
 */
public enum ChartType {
    /** Bars of the series side by side for each category. */
    BAR_CLUSTERED
}
