/*
 * Holds the settings of a jCharts chart, which can be set in any order, and passes them with the
 * data to a single Chart constructor call in build. The type defaults to clustered bars, while
 * title and y axis label stay null until set. build reads the current settings on each call and
 * keeps no data, so one builder can make several charts.
 */
package com.ralreza.server.reporting.chart;

import org.jCharts.Chart;
import org.jCharts.chartData.ChartDataException;
import org.jCharts.properties.PropertyException;
import org.jCharts.types.ChartType;

/**
 * Collects the settings of a report's bar chart and builds the chart from its data.
 */
public final class BarChartBuilder {
    /**
     * The size of report charts, in pixels.
     */
    public static final int WIDTH = 800;
    /**
     * Height of report charts in pixels. Together with WIDTH, it fixes the size of every chart
     * build makes.
     */
    public static final int HEIGHT = 600;

    private ChartType type = ChartType.BAR_CLUSTERED;
    private String title;
    private String yAxisLabel;
    private String[] legendLabels;

    public void setType(ChartType type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setYAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
    }

    /**
     * @param legendLabels one label for each data series, or null for no legend
     */
    public void setLegendLabels(String[] legendLabels) {
        // The array is copied, so later changes to the caller's array don't alter the legend.
        this.legendLabels = legendLabels == null ? null : legendLabels.clone();
    }

    /**
     * @param xAxisLabels one label for each value of a series
     * @param values      the data series
     * @return the chart
     */
    public Chart build(String[] xAxisLabels, double[][] values) throws ChartDataException, PropertyException {
        // Errors raised by jCharts while building are passed on unchanged.
        return new Chart(type, title, yAxisLabel, legendLabels, xAxisLabels, values, WIDTH, HEIGHT);
    }
}
