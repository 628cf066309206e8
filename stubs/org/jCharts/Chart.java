// Stand-in for the jCharts library (not served): a chart of data series, drawn through JFreeChart.
package org.jCharts;

import org.jCharts.chartData.ChartDataException;
import org.jCharts.properties.PropertyException;
import org.jCharts.types.ChartType;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * A chart of one or more series of values over the same categories, with its size in pixels.
 */
public class Chart {

    private final JFreeChart chart;
    private final int width;
    private final int height;

    /**
     * @param type  the kind of chart
     * @param title  the title; null for none
     * @param yAxisLabel  the label of the value axis
     * @param legendLabels  one label per series; null for a chart without legend
     * @param xAxisLabels  one label per category
     * @param data  one row per series, one value per category
     * @param width  the width of the image in pixels
     * @param height  the height of the image in pixels
     * @throws ChartDataException if the rows, categories and legend labels do not match
     * @throws PropertyException if a size is not positive
     */
    public Chart(final ChartType type, final String title, final String yAxisLabel, final String[] legendLabels,
            final String[] xAxisLabels, final double[][] data, final int width, final int height)
            throws ChartDataException, PropertyException {
        if (width <= 0 || height <= 0) {
            throw new PropertyException("Invalid chart size " + width + "x" + height);
        }
        if (data == null || data.length == 0 || xAxisLabels == null) {
            throw new ChartDataException("No data to chart");
        }
        if (legendLabels != null && legendLabels.length != data.length) {
            throw new ChartDataException(legendLabels.length + " legend labels for " + data.length + " data series");
        }
        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (int series = 0; series < data.length; series++) {
            if (data[series].length != xAxisLabels.length) {
                throw new ChartDataException("Series " + series + " has " + data[series].length + " values for "
                        + xAxisLabels.length + " labels");
            }
            final String seriesKey = legendLabels == null ? Integer.toString(series + 1) : legendLabels[series];
            for (int category = 0; category < xAxisLabels.length; category++) {
                dataset.addValue(data[series][category], seriesKey, xAxisLabels[category]);
            }
        }
        if (type != ChartType.BAR_CLUSTERED) {
            throw new PropertyException("Unsupported chart type " + type);
        }
        this.chart = ChartFactory.createBarChart(title, null, yAxisLabel, dataset, PlotOrientation.VERTICAL,
                legendLabels != null, false, false);
        this.chart.setBackgroundPaint(Color.WHITE);
        this.width = width;
        this.height = height;
    }

    /**
     * @return the JFreeChart that draws the chart
     */
    public JFreeChart getChart() {
        return chart;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
