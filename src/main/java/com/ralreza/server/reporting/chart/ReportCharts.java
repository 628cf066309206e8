package com.ralreza.server.reporting.chart;

import com.ralreza.server.reporting.FrequencyType;
import com.ralreza.server.reporting.ReportData;
import com.ralreza.server.reporting.ReportingInfo;
import com.ralreza.server.reporting.SamplingPeriod;
import com.ralreza.util.CollectionUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jCharts.Chart;
import org.jCharts.chartData.ChartDataException;
import org.jCharts.encoders.PNGEncoder;
import org.jCharts.properties.PropertyException;
import org.jCharts.types.ChartType;

/**
 * Responsible for creating the chart images given the report data.
 */
public final class ReportCharts {
    /**
     * Caps how many series one chart shows; when the data has more, the title gets a note with
     * this cap and the real series count.
     */
    private static final int TOP_N = 12;

    private ReportCharts() {
        super();
    }

    /**
     * Writes the chart (in PNG format) on the given output stream.
     *
     * @param chart the chart object
     * @param out the destination stream
     * @throws ChartDataException on invalid chart data
     * @throws PropertyException on invalid chart property
     * @throws IOException if writing to the stream fails
     */
    public static final void writePng(Chart chart, OutputStream out)
            throws ChartDataException, PropertyException, IOException {
        PNGEncoder.encode(chart, out);
    }

    /**
     * Builds the report for the given data.
     *
     * @param r meta-info about the data, to give context to the graph
     * @param data the data set
     * @return the chart object, or null if the {@code data} is empty
     * @throws ChartDataException on invalid chart data
     * @throws PropertyException on invalid chart property
     */
    public static final Chart createChart(ReportingInfo r, ReportData data) throws ChartDataException, PropertyException {
        // Only the top TOP_N series are drawn; the full count is still read from getSeriesCount()
        // for the title note.
        Map<String, List<Double>> seriesData = data.topSeries(TOP_N);
        // Empty data gives no chart: callers get null and must check it before calling writePng.
        if (seriesData.entrySet().isEmpty())
            return null;
        // Rows follow the map's value order, the same order keySet() gives the legend labels, so
        // each label matches its row.
        double[][] valuesSeries = toValueArrays(seriesData);
        BarChartBuilder chart = new BarChartBuilder();
        chart.setType(ChartType.BAR_CLUSTERED);
        String reportTypeKey = r.getReportTypeEnum().getMessageKey();
        String reportType = ResourceBundleWrapper.LOGGING.getString(reportTypeKey);
        String timeSpan = ResourceBundleWrapper.LOGGING.getString(r.getTimePeriodEnum().getMessageKey());
        int seriesCount = data.getSeriesCount();
        // With 20 series the note gets the arguments 12 and 20; with 12 or fewer no note is added.
        chart.setTitle(ResourceBundleWrapper.LOGGING.getString("RM_REPORT_TITLE", new Object[] {reportType, timeSpan})
                + (seriesCount > TOP_N ? " " + ResourceBundleWrapper.LOGGING.getString("RM_REPORT_TOP_DATA_GROUPS_NOTE",
                        new Object[] {Integer.valueOf(TOP_N), Integer.valueOf(seriesCount)}) : ""));
        // Every report type message key needs a companion key ending in "_UNITS" in the LOGGING
        // bundle.
        chart.setYAxisLabel(reportType + " " + ResourceBundleWrapper.LOGGING.getString(reportTypeKey + "_UNITS"));
        if (!r.getGroupingSet().isEmpty())
            // the grouping parameters are the legend labels
            chart.setLegendLabels(StringUtils.toStringArray(seriesData.keySet()));

        final String[] xAxisLabels;
        // TOTAL data has a single bucket, so there is a single x-axis label.
        if (DeepObjects.deepEquals(FrequencyType.TOTAL, r.getFrequencyTypeEnum())) {
            xAxisLabels = new String[] {ResourceBundleWrapper.LOGGING.getString("RM_REPORT_TOTAL")};
        } else {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, ResourceBundleWrapper.WEBADMIN.getLocale());
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, ResourceBundleWrapper.WEBADMIN.getLocale());
            Set<Date> xAxis = data.getXAxis();
            // One label per x-axis date, in the set's iteration order.
            xAxisLabels = new String[xAxis.size()];
            int index = 0;
            for (Date date : xAxis) {
                // hourly charts are labelled with the time only,
                // daily, weekly and monthly charts with the date only
                String xAxisLabel;
                // A sampling period other than these four throws on the first date; an empty
                // x-axis never reaches the switch.
                SamplingPeriod samplingPeriod = r.getSamplingPeriodEnum();
                switch(samplingPeriod) {
                    case WEEK:
                    case MONTH:
                    case DAY:
                        xAxisLabel = dateFormat.format(date);
                        break;
                    case HOUR:
                        xAxisLabel = timeFormat.format(date);
                        break;
                    default:
                        throw new IllegalStateException("Unsupported samplingPeriod");
                }
                xAxisLabels[index] = xAxisLabel;
                ++index;
            }
        }
        return chart.build(xAxisLabels, valuesSeries);
    }

    /**
     * One primitive row per series, in map iteration order.
     */
    private static final double[][] toValueArrays(Map<String, List<Double>> valuesMap) {
        List<double[]> result = new ArrayList<>(valuesMap.size());
        for (List<Double> values : valuesMap.values())
            result.add(CollectionUtils.toPrimitiveArray(values));
        return result.toArray(new double[result.size()][]);
    }
}
