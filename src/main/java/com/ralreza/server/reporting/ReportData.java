package com.ralreza.server.reporting;

import com.ralreza.server.alert.AlertAttachment;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.reporting.chart.ReportCharts;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.ReportBuffer;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.jCharts.Chart;
import org.jCharts.chartData.ChartDataException;
import org.jCharts.properties.PropertyException;

/**
 * Report data to be shown to the user in a report. This class is used to convert data from a ResultSet
 * into values in XML, CSV, and a PNG image.
 */
public final class ReportData
{
	/**
	 * Average reports project every date onto this one year. Samples from different years then
	 * fall on the same axis point and can be compared with the aligned bounds.
	 */
	private static final int REFERENCE_YEAR = 2003;

	/**
	 * Each axis point starts at this value, so a step with no row reports 0.
	 */
	private static final Double ZERO_VALUE = 0.0;
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
	private static final int MAX_DAYS_IN_MONTH = 31;
	
	public static final String XML_FILE_NAME = "report.xml";
	public static final String TEXT_FILE_NAME = "report.txt";
	public static final String PNG_FILE_NAME = "report.png";
	

	/* 
	 * The numeric series values, sorted by label.
	 * Each series is filled out when its label is first seen, so that
	 * all series have a value for every step of the X axis.
	 */
	private final NavigableMap<String, List<Double>> series = new TreeMap<>();

	/*
	 * The steps in the X axis. Once again, because of the filling out below,
	 * there will be no missing steps here by the end. We need a sorted set, since the data
	 * is filled in, in the order returned by the result set, and that's not guaranteed to be ordered.
	 */
	private final NavigableSet<Date> xAxisDates = new TreeSet<>();
	
	/**
	 * The pattern depends on the frequency type and the sampling period, and is used by both the
	 * CSV and the XML writers.
	 */
	private final DateFormat dateFormat;
	
	private ReportData(FrequencyType frequencyType, SamplingPeriod samplingPeriod)
	{
		this.dateFormat = new SimpleDateFormat(getDatePattern(frequencyType, samplingPeriod));
	}

	/**
	 * Hourly average reports show only the time, because all their dates are folded onto the first
	 * day of the reference year. Total reports always show date and time, since their single point
	 * is the from time. Unsupported combinations throw IllegalArgumentException at construction.
	 */
	private String getDatePattern(FrequencyType frequencyType, SamplingPeriod samplingPeriod)
	{
		switch (frequencyType)
		{
			case AVERAGE:
			{
				switch (samplingPeriod)
				{
					case HOUR:
					{
						return "HH:mm";
					}
					case DAY:
					case WEEK:
					case MONTH:
					{
						return "MM/dd/yy";
					}
					default:
					{
						throw new IllegalArgumentException("Unsupported sampling period: " + samplingPeriod);
					}
				}
			}
			case CONTINUOUS:
			{
				switch (samplingPeriod)
				{
					case HOUR:
					{
						return "MM/dd/yy HH:mm";
					}
					case DAY:
					case WEEK:
					case MONTH:
					{
						return "MM/dd/yy";
					}
					default:
					{
						throw new IllegalArgumentException("Unsupported sampling period: " + samplingPeriod);
					}
				}
			}
			case TOTAL:
			{
				return "MM/dd/yy HH:mm";
			}
			default:
			{
				throw new IllegalArgumentException("Unsupported frequency type: " + frequencyType);
			}
		}
	}

	/**
	 * The XAxis values
	 * @return the XAxis values.
	 */
	public final Set<Date> getXAxis()
	{
		return Collections.unmodifiableSet(xAxisDates);
	}

	public final int getSeriesCount()
	{
		return series.size();
	}
	
	/**
	 * Returns at most number series, largest sum of values first, in an insertion-ordered map.
	 * Equal totals keep label order, because the sort is stable and the series are kept sorted by
	 * label. Example: totals a=5, b=9, c=5 with number 2 give b, then a. A number above the series
	 * count returns all of them, and a negative number makes the map constructor throw.
	 */
	public final Map<String, List<Double>> topSeries(int number)
	{
		List<SeriesTotal> list = new ArrayList<>(series.size());
		for (Map.Entry<String, List<Double>> entry : series.entrySet())
		{
			list.add(new SeriesTotal(entry.getKey(), entry.getValue()));
		}
		Collections.sort(list);
		
		Map<String, List<Double>> top = new LinkedHashMap<>(number);

		for (int i = 0, n = Math.min(list.size(), number); i < n; ++i)
		{
			SeriesTotal seriesTotal = list.get(i);
			String label = seriesTotal.getLabel();
			List<Double> keyJunk = series.get(label);
			top.put(seriesTotal.getLabel(), keyJunk);
		}

		return top;
	}
	
	private static final class SeriesTotal
	implements Comparable<SeriesTotal>
	{
		private final String label;
		private final double total;
		
		public SeriesTotal(String label, List<Double> points)
		{
			this.label = label;
			double total = 0;
			for (Double point : points)
			{
				total += point;
			}
			this.total = total;
		}
		
		public final String getLabel()
		{
			return label;
		}
		
		@Override
		public int compareTo(@Nonnull SeriesTotal o)
		{
			// Negated so that sorting puts the largest total first.
			return -Double.compare(total, o.total);
		}

	}

	/** 
	 * The numeric series values, labled by series name.
	 * @return the series and their numeric values. 
	 */
	public final Map<String, List<Double>> getSeries() 
	{
		return Collections.unmodifiableMap(series);
	}
	
	public final boolean isEmpty()
	{
		return series.isEmpty();
	}

	/**
	 * Take the columns, get the values from the result set and join them together.
	 * Used to generate the label.
	 * @param labelColumns the columns to use to create the label
	 * @param resultSet the result set from the message log queries.
	 * @return the generated label.
	 * @throws SQLException
	 */
	private static final String buildGroupKey(List<String> labelColumns, ResultSet resultSet)
	throws SQLException
	{
		List<String> labels = new ArrayList<>();
		
		for (String labelColumn : labelColumns)
		{
			String string = resultSet.getString(labelColumn);
			labels.add(string);
		}
	
		// Values are joined with "/" in column order, e.g. values "h1" and "200" give "h1/200".
		// With no group-by columns, every row goes into a single series labeled XAXISTIME.
		return labels.isEmpty() ? "XAXISTIME" : StringUtils.join(labels, "/");
	}

	/**
	 * Adds the date to the X axis and appends the value to the series of the label.
	 *  
	 * @param label the y axis label
	 * @param date the date of the point.
	 * @param value the y axis value.
	 */
	private final void addValue(String label, Date date, Double value)
	{
		// The axis set ignores a repeated date, but the value is always appended. List index i
		// therefore matches the i-th axis date only while every series receives the same dates in
		// ascending order, which initSeriesPoints provides.
		this.xAxisDates.add(date);
		Supplier<LinkedList<Double>> mappingFunction = () -> new LinkedList<Double>();
		this.series.computeIfAbsent(label, (k) -> mappingFunction.get()).add(value);
	}
	
	/**
	 * Sets the value in the series of the label at the position of the date on the X axis.
	 * Dates that are not on the X axis are ignored.
	 * @param label the y axis label
	 * @param date the date of the point.
	 * @param value the y axis value.
	 */
	private final void setValue(String label, Date date, Double value)
	{
		// Points outside the pre-filled axis, such as rows after the to time, are dropped.
		if (!xAxisDates.contains(date))
		{
			return;
		}

		// The index is the number of axis dates strictly before this one, e.g. the third date
		// gives 2. The label's series must already cover the whole axis. The value replaces the
		// one stored there, so rows landing on the same point do not add up: the last row read
		// wins.
		int position = xAxisDates.headSet(date).size();
		List<Double> list = series.get(label);
		list.set(position, value);
	}
	
	/**
	 * Moves the from bound (setToFirst) or the to bound of an average report onto the reference
	 * year. Hourly averages span January 1 and keep the hour. Weekly and monthly averages span
	 * January 1 to December 31 at midnight. Daily sampling is rejected.
	 */
	private static final void alignToPeriodBounds(Calendar cal, SamplingPeriod samplingPeriod, TimePeriod timePeriod, boolean setToFirst)
	{
		switch (samplingPeriod)
		{
			case HOUR:
			{
				cal.set(Calendar.MONTH, Calendar.JANUARY);
				cal.set(Calendar.DATE, 1);
				break;
			}
			case WEEK:
			case MONTH:
			{
				if (setToFirst)
				{
					cal.set(Calendar.MONTH, Calendar.JANUARY);
					cal.set(Calendar.DATE, 1);
				}
				else
				{
					cal.set(Calendar.MONTH, Calendar.DECEMBER);
					cal.set(Calendar.DATE, MAX_DAYS_IN_MONTH);
				}
				cal.set(Calendar.HOUR_OF_DAY, 0);
				break;
			}
			default:
			{
				throw new IllegalArgumentException(ResourceBundleWrapper.LOGGING.getString("RM_PROGRAMMING_ERROR"));
			}
		}
		
		// Example, hourly: an end of 14:37 becomes January 2, 15:00 of the reference year once the
		// minutes are cleared. Hours that fromResultSet moves into the next day then stay on the
		// axis.
		if (DeepObjects.deepEquals(TimePeriod.LAST_24_HOURS, timePeriod) && !setToFirst)
		{
			// For the last 24 hours, move the end bound on by one day and one hour
			cal.add(Calendar.DATE, 1);
			cal.add(Calendar.HOUR_OF_DAY, 1);
		}

		cal.set(Calendar.YEAR, REFERENCE_YEAR); // project onto a common reference year
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Projects a row's time onto the reference year for averaging. Hourly samples also fold onto
	 * January 1, so all samples at the same hour of day meet. Other periods keep their month and
	 * day. HOUR falls through on purpose into the empty case.
	 */
	private static final void resetToPeriodStart(Calendar cal, SamplingPeriod samplingPeriod)
	{
		switch (samplingPeriod)
		{
			case HOUR:
			{
				cal.set(Calendar.MONTH, Calendar.JANUARY);
				cal.set(Calendar.DATE, 1);
			}
			//$FALL_THROUGH$
			case DAY:
			case WEEK:
			case MONTH:
			{
				break;
			}
			default:
			{
				throw new IllegalArgumentException(ResourceBundleWrapper.LOGGING.getString("RM_PROGRAMMING_ERROR"));
			}
		}
		
		cal.set(Calendar.YEAR, REFERENCE_YEAR); // project onto a common reference year
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	private static final void truncateToSamplingPeriod(Calendar calendar, SamplingPeriod samplingPeriod)
	{
		/*
		 * The fields not set are set to 0.
		 * A day is set to hour 0, for example.
		 * A Week is set to hour 0 and day 1 (Sunday).
		 * A month is set to hour 0 and day of month 1.
		 * And an hour is not changed at all.
		 */
		switch (samplingPeriod)
		{
			case HOUR:
			{
				break;
			}
			case DAY:
			{
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				break;
			}
			case WEEK:
			{
				// Calendar picks the Sunday inside the date's week as defined by its first day of
				// week. Where weeks start on Monday, the date therefore moves forward, not back.
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				break;
			}
			case MONTH:
			{
				calendar.set(Calendar.DATE, 1);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Unsupported sampling period: " + samplingPeriod);
			}
		}
		
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
	}
	
	/**
	 * Initialize our series so that all of them have the same number of data points
	 * @param date the date the report range is computed from
	 * @param key the label of the series
	 * @param reportingInfo the report settings
	 */
	private final void initSeriesPoints(Date date, String key, ReportingInfo reportingInfo)
	{
		// Lays out every axis point of the report range as zero for a new series. The first point
		// is the from time itself. Later points are the from time truncated to the period plus
		// one, two, ... periods, kept while not after the to time. Example: continuous hourly from
		// 13:37 to 16:10 gives 13:37, 14:00, 15:00, 16:00. A total report gets only the from
		// point.
		Calendar startTime = new GregorianCalendar();
		startTime.setTimeInMillis(reportingInfo.getFromDate(date));

		Calendar endTime = new GregorianCalendar();
		endTime.setTimeInMillis(reportingInfo.getToDate(date));

		FrequencyType frequencyType = reportingInfo.getFrequencyTypeEnum();
		SamplingPeriod samplingPeriod = reportingInfo.getSamplingPeriodEnum();
		TimePeriod timePeriod = reportingInfo.getTimePeriodEnum();
		// Average bounds are projected like the row times so the two can be compared.
		if (frequencyType == FrequencyType.AVERAGE)
		{
			alignToPeriodBounds(startTime, samplingPeriod, timePeriod, true);
			alignToPeriodBounds(endTime, samplingPeriod, timePeriod, false);
		}
		
		addValue(key, startTime.getTime(), ZERO_VALUE);

		// Read after alignment, so the check below uses the aligned from time.
		long startTimeInMillis = startTime.getTimeInMillis();
		if (frequencyType != FrequencyType.TOTAL)
		{		
			// Cloned so that the first point, already added, keeps the untruncated from time.
			Calendar curTime = (Calendar) startTime.clone();
			truncateToSamplingPeriod(curTime, samplingPeriod);
			int field = samplingPeriod.getCalendarField();
			curTime.add(field, 1);
			while (curTime.compareTo(endTime) <= 0)
			{
				// Skips steps that truncation left before the from time.
				if (curTime.getTimeInMillis() >= startTimeInMillis)
				{
					addValue(key, curTime.getTime(), ZERO_VALUE);
				}
				curTime.add(field, 1);
			}
		}
	}
	
	public static final ReportData createDefault()
	{
		return new ReportData(FrequencyType.CONTINUOUS, SamplingPeriod.HOUR);
	}
	
	/**
	 * Rows carry XAXISTIME as epoch milliseconds, TARGETDATA as the value and the group-by columns
	 * as the label. A new label first gets a full zero series. An empty result set gives data with
	 * no axis.
	 */
	public static final ReportData fromResultSet(Date date, ReportingInfo reportingInfo, ResultSet resultSet)
	throws SQLException
	{
		FrequencyType frequencyType = reportingInfo.getFrequencyTypeEnum();
		SamplingPeriod samplingPeriod = reportingInfo.getSamplingPeriodEnum();
		ReportData reportData = new ReportData(frequencyType, samplingPeriod);
		long startTimeInMillis = reportingInfo.getFromDate(date);
		List<String> groupByColumns = reportingInfo.getGroupByColumnNameList();
		
		// Filled only while finest logging is on; i numbers the rows in that log.
		final StringBuilder finest = new StringBuilder();
		int i = 0;
		while (resultSet.next())
		{
			final String key = buildGroupKey(groupByColumns, resultSet);
	
			if (!reportData.series.containsKey(key))
			{
				reportData.initSeriesPoints(date, key, reportingInfo);
			}

			// JDBC returns 0 for an SQL NULL, so a missing value reads as 0.
			final Double value = resultSet.getDouble("TARGETDATA");
			Calendar curTime = new GregorianCalendar();
			long timeInMillis = resultSet.getLong("XAXISTIME");
			curTime.setTimeInMillis(timeInMillis);
			if (logger.isFinestEnabled())
			{
				finest.append(i).append(". ");
				finest.append(new Date(timeInMillis)).append(" -> ").append(value).append("\n");
			}
	
			/* First, truncate the results to the structure of the sampling period being selected.
			 * For example, if the sampling period is hourly, truncate to minutes = seconds = milliseconds = 0.
			 * Then, if the user chose frequency type 'continuous', move dates earlier than the selected 
			 * 'from' date to the 'from' date.
			 * For frequency type 'average', project the date onto the reference year.
			 * For frequency type 'total', all values go to the 'from' date.
			 */			 			
			truncateToSamplingPeriod(curTime, samplingPeriod);
			switch (frequencyType)
			{
				case CONTINUOUS:
				{
					// Example, hourly from 13:37: a row at 13:20 truncates to 13:00 and is moved
					// to 13:37, the first axis point.
					if (curTime.getTimeInMillis() < startTimeInMillis)
					{
						curTime.setTimeInMillis(startTimeInMillis);
					}
					break;
				}
				case AVERAGE:
				{
                    resetToPeriodStart(curTime, samplingPeriod);
                    TimePeriod timePeriod = reportingInfo.getTimePeriodEnum();
                    if (TimePeriod.LAST_24_HOURS == timePeriod)
                    {
                        Calendar alignedStart = new GregorianCalendar();
                        alignedStart.setTimeInMillis(startTimeInMillis);
                        alignToPeriodBounds(alignedStart, samplingPeriod, timePeriod, true);
                        if (curTime.getTimeInMillis() < alignedStart.getTimeInMillis())
                        {
                            curTime.add(Calendar.DATE, 1);
                        }
                    }
					break;
				}
				case TOTAL:
				{
					// The only point is the from time. Because setValue replaces, each series
					// keeps its last row's value.
					curTime.setTimeInMillis(startTimeInMillis);
					break;
				}
				// Other frequency types keep the truncated time.
				default:
				{
				}
			}

			/*
			 * Set the value for the "current" axis point, after all the adjustments.
			 * The series were filled out beforehand, so all of them have the same number of points.
			 */
			reportData.setValue(key, curTime.getTime(), value);
			++i;
		}

		if (logger.isFinestEnabled())
		{
			logger.finest(finest.toString());
			reportData.logSeries();
		}
		
		return reportData;
	}

	/**
	 * Pairs dates with values only when the lengths match; otherwise both lists are logged whole
	 * so the mismatch is visible.
	 */
	private final void logSeries()
	{
		List<Date> xValues = new ArrayList<>(this.xAxisDates);
		for (Map.Entry<String, List<Double>> entry : series.entrySet())
		{
			StringBuilder finest = new StringBuilder();
			String label = entry.getKey();
			finest.append("Label: ").append(label).append("\n");
			List<Double> values = entry.getValue();
			if (xValues.size() == values.size())
			{	
			    for (int i = 0; i < xValues.size(); ++i)
			    {
			    	finest.append(i).append(". ");
			    	finest.append(xValues.get(i));
			    	finest.append(" -> ");
			    	finest.append(values.get(i));
			    	finest.append("\n");
			    }
			}
			else
			{
				finest.append("Values: ").append(values);
				finest.append("\n");
				finest.append("XAxis: ").append(xValues);
				finest.append("\n");				
			}
			logger.finest(finest.toString());
		}
	}
	
	/**
	 * When no chart is created, the attachment carries empty PNG bytes. Chart failures are logged
	 * and rethrown.
	 */
	public final AlertAttachment toChart(ReportingInfo reportingInfo)
	throws PropertyException, ChartDataException, IOException
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try
		{
			Chart chart = ReportCharts.createChart(reportingInfo, this);
			if (chart != null)
			{
				ReportCharts.writePng(chart, o);
			}
		}
		catch (ChartDataException | IOException | PropertyException e)
		{
			logger.warning("RM_CHART_EXCEPTION", e);
			throw e;
		}
		return new AlertAttachment(PNG_FILE_NAME, "image/png",  o.toByteArray());
	}

	/**
	 * Convert this data to CSV format.
	 * @return the CSV version of this data.
	 * @throws IOException
	 */
	public final AlertAttachment toCsv()
	throws IOException
	{
		// The buffer may come back zipped, and the file name and MIME type follow that.
		ReportBuffer b = new ReportBuffer(TEXT_FILE_NAME, (int)BinaryDataUnit.MEGABYTES.toBytes(1));
		try (OutputStreamWriter w = new OutputStreamWriter(b, StandardCharsets.UTF_8))
		{
			writeCsv(w);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);	// should never get this
		}
		finally
		{
			b.close();
		}
		
		return new AlertAttachment(TEXT_FILE_NAME + (b.isZipped() ? ".zip" : ""), 
				b.isZipped() ? "application/zip" : "text/plain", 
				b.getBytes());
	}

	/**
	 * Header is Time followed by the labels in label order. Then one row per axis date, holding
	 * each series' value at that index, which relies on every list being as long as the axis.
	 * Labels are written unquoted.
	 */
	public final void writeCsv(OutputStreamWriter w)
	throws IOException
	{
		// With neither axis nor series, nothing at all is written.
		if (!xAxisDates.isEmpty() || !series.isEmpty())
		{
			w.append("Time,");
		}

		for (Iterator<String> i = series.keySet().iterator(); i.hasNext();)
		{
			w.append(i.next());
			if (i.hasNext())
			{
				w.append(",");
			}
			else
			{
				w.append("\n");
			}
		}

		NumberFormat numberFormat = createNumberFormat();
		
		// Go through the X axis and take one value from each Y axis item
		List<Date> xValues = new ArrayList<>(this.xAxisDates);
		for (int valueNumber = 0; valueNumber < xValues.size(); ++valueNumber)
		{
			Date date = xValues.get(valueNumber);
			w.append(this.dateFormat.format(date)).append(",");
			Iterator<List<Double>> i = this.series.values().iterator();
			while (i.hasNext())
			{
				w.append(numberFormat.format(i.next().get(valueNumber).doubleValue()));
				if (i.hasNext())
				{
					w.append(",");
				}
				else
				{
					w.append("\n");
				}
			}
		}
	}
	
	public final AlertAttachment toXml(String reportInstanceName)
	throws IOException
	{
		ReportBuffer b = new ReportBuffer(XML_FILE_NAME, (int) BinaryDataUnit.MEGABYTES.toBytes(1));
		try (OutputStreamWriter w = new OutputStreamWriter(b, StandardCharsets.UTF_8))
		{
			writeXml(reportInstanceName, w);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);	// should never get this
		}
		finally
		{
			b.close();
		}
		
		return new AlertAttachment(XML_FILE_NAME + (b.isZipped() ? ".zip" : ""), 
				b.isZipped() ? "application/zip" : "text/xml", 
				b.getBytes());
	}
	
	/**
	 * Write out the data as XML. Nothing is written when there are no X axis values.
	 * 
	 * @param reportInstanceName the name of the report
	 * @param w the writer to write to
	 * @throws IOException 
	 */
	public final void writeXml(String reportInstanceName, OutputStreamWriter w)
	throws IOException
	{
		if (!xAxisDates.isEmpty())
		{
			w.append("<ReportData>\n");
			// A null name stays null through escapeXml, and Writer.append writes it as the text
			// "null".
			w.append("<ReportName>").append(escapeXml(reportInstanceName)).append("</ReportName>\n");
			writeXAxis(w);
			writeSeries(w);
			w.append("</ReportData>\n");
		}	
	}

	private final void writeXAxis(OutputStreamWriter w)
	throws IOException
	{
		w.append("<ReportXAxis>\n");
		
		for (Date date : this.xAxisDates)
		{
			w.append("<xvalue>");
			synchronized (this.dateFormat)
			{
				w.append(this.dateFormat.format(date));
			}
			w.append("</xvalue>\n");
		}

		w.append("</ReportXAxis>\n");
	}

	/**
	 * One ReportYAxis element per label in label order, with the values in axis order.
	 */
	private final void writeSeries(OutputStreamWriter w)
	throws IOException
	{	
		NumberFormat numberFormat = createNumberFormat();
		for (Map.Entry<String, List<Double>> e : this.series.entrySet())
		{
			String label = e.getKey();
			List<Double> value = e.getValue();
			w.append("<ReportYAxis>\n");
			w.append("<Key>").append(escapeXml(label)).append("</Key>\n");
			for (Double item : value)
			{
				w.append("<yvalue>");
				w.append(numberFormat.format(item.doubleValue()));
				w.append("</yvalue>\n");
			}
			w.append("</ReportYAxis>\n");
		}
	}

	/*
	 * Escapes the characters that would break XML element text.
	 */
	private static String escapeXml(String text)
	{
		if (text == null)
		{
			return null;
		}
		// Ampersands are replaced first so the entities added after them are not escaped twice.
		// Example: "a<b&c" gives "a&lt;b&amp;c". Quotes are left as they are.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * At most two fraction digits and no trailing zeros, with separators from the logging bundle's
	 * locale. Examples: 3.0 gives "3", 0.125 gives "0.12" under half-down rounding, and 1234 gives
	 * "1,234" in an English locale.
	 */
	private static final NumberFormat createNumberFormat()
	{
		NumberFormat instance = NumberFormat.getNumberInstance(ResourceBundleWrapper.LOGGING.getLocale());
		instance.setMinimumIntegerDigits(1);
		instance.setMaximumIntegerDigits(Integer.MAX_VALUE);
		instance.setMinimumFractionDigits(0);
		instance.setMaximumFractionDigits(2);
		try
		{
			instance.setRoundingMode(RoundingMode.HALF_DOWN);
		}
		catch (UnsupportedOperationException e)
		{
			logger.warning("RM_COULD_NOT_SET_ROUNDING_MODE_FOR_LOCALE", ResourceBundleWrapper.LOGGING.getLocale(), e);
		}
		return instance;
	}
}
