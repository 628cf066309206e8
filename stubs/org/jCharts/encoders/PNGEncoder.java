// Stand-in for the jCharts library (not served): writes a chart as a PNG image (JFreeChart's renderer).
package org.jCharts.encoders;

import org.jCharts.Chart;
import org.jCharts.chartData.ChartDataException;
import org.jCharts.properties.PropertyException;

import java.io.IOException;
import java.io.OutputStream;

import org.jfree.chart.ChartUtils;

/**
 * PNG output.
 */
public final class PNGEncoder {

    private PNGEncoder() {
    }

    /**
     * Draws the chart at its size and writes it as a PNG image; the stream is not closed.
     */
    public static void encode(final Chart chart, final OutputStream out)
            throws ChartDataException, PropertyException, IOException {
        if (chart == null) {
            throw new ChartDataException("No chart to encode");
        }
        ChartUtils.writeChartAsPNG(out, chart.getChart(), chart.getWidth(), chart.getHeight());
    }
}
