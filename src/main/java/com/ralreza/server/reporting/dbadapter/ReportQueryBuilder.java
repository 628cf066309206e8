package com.ralreza.server.reporting.dbadapter;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseType;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.reporting.FilterCondition;
import com.ralreza.server.reporting.FrequencyType;
import com.ralreza.server.reporting.Grouping;
import com.ralreza.server.reporting.ReportColumn;
import com.ralreza.server.reporting.ReportData;
import com.ralreza.server.reporting.ReportType;
import com.ralreza.server.reporting.ReportingInfo;
import com.ralreza.server.reporting.SamplingPeriod;
import com.ralreza.server.reporting.SelectExpression;
import com.ralreza.util.CollectionUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.DatabaseUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.sql.SqlBuilder;
import com.ralreza.util.sql.SqlParam;

import java.awt.Font;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Defines methods to build the statistics-part of the report query.
 */
public final class ReportQueryBuilder {
    private static final boolean DEBUG = false;
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    /**
     * Inhibit.
     */
    private ReportQueryBuilder() {
        super();
    }

    private static final List<FilterCondition> buildFilters(Date today, ReportingInfo r) {
        List<FilterCondition> filters = new ArrayList<>();
        long fromDate = r.getFromDate(today);
        // Each time bound is applied only when positive, giving the half-open range [from, to).
        if (fromDate > 0)
            filters.add(new FilterCondition("REQUESTTIME", ">=", Long.valueOf(fromDate)));
        long toDate = r.getToDate(today);
        if (toDate > 0)
            filters.add(new FilterCondition("REQUESTTIME", "<", Long.valueOf(toDate)));
        addFilter(filters, "SYSTEMNAME", r.getSystemName());
        addFilter(filters, "SERVERPOLICY", r.getServerPolicyName());
        addFilter(filters, "SOURCEIP", r.getSourceIP());
        addFilter(filters, "SOURCEUSER", r.getSourceUser());
        addFilter(filters, "WSDLPROJECT", r.getProject());
        addFilter(filters, "WSDLSERVICE", r.getWsdlService());
        addFilter(filters, "WSDLPORT", r.getWsdlPort());
        addFilter(filters, "WSDLOPERATION", r.getWsdlOperation());

        // FAULT reports always exclude status "200" and ignore any configured response status;
        // other report types exclude the configured status, if one is set.
        String respStatus =
                DeepObjects.deepEquals(r.getReportTypeEnum(), ReportType.FAULT) ? "200" : r.getResponseStatus();
        if (respStatus != null && !StringUtils.isEmpty(respStatus))
            filters.add(new FilterCondition("RESPONSESTATUS", "<>", respStatus));
        return filters;
    }

    private static final void addFilter(List<FilterCondition> filters, String column, String value) {
        if (value != null && !StringUtils.isEmpty(value))
            filters.add(new FilterCondition(column, value));
    }

    // ... SELECT [select list]
    private static final List<ReportColumn> toGroupingColumns(Set<Grouping> groupingSet) {
        List<ReportColumn> result = new ArrayList<>();
        for (Grouping g : groupingSet) {
            String groupingColumnName = g.getColumnName();
            if (StringUtils.isEmpty(groupingColumnName))
                continue;
            result.add(new ReportColumn(groupingColumnName));
        }
        return result;
    }

    private static final List<SelectExpression> toSelectExpressions(List<ReportColumn> groupingColumns) {
        List<SelectExpression> result = new ArrayList<>();
        for (ReportColumn groupingColumn : groupingColumns)
            result.add(new SelectExpression(groupingColumn));
        return result;
    }

    /**
     * ORACLE_RAC shares the Oracle dialect; any other unlisted type throws before a query is
     * built.
     */
    static final SqlDialect dialectFor(DatabaseType type) {
        switch (type) {
            case ORACLE:
            case ORACLE_RAC:
                return new OracleDialect();
            case MYSQL:
                return new MySqlDialect();
            case DB2:
                return new Db2Dialect();
            case SQLSERVER:
                return new SqlServerDialect();
            case POSTGRE_SQL:
                return new PostgresDialect();
            default:
                throw new IllegalArgumentException("Unsupported database: " + type.name());
        }
    }


    private static final ReportData executeReport(Date today, DatabasePolicy policy, ReportingInfo r,
            SqlBuilder queryBuilder) throws SQLException {
        return DatabaseManager.getInstance().execute(policy, conn -> runQuery(today, r, queryBuilder, conn),
                true, ProcessState.DEFAULT);
    }

    private static ReportData runQuery(Date today, ReportingInfo r, SqlBuilder queryBuilder, Connection conn)
            throws SQLException {
        final String sql = queryBuilder.getSql();
        //noinspection SqlDialectInspection
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Placeholders are bound in the order their fragments were appended to the builder.
            DatabaseUtils.bindParameters(queryBuilder, stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                // ReportData is filled while the result set is open; both resources are closed
                // once it returns.
                return ReportData.fromResultSet(today, r, rs);
            }
        }
    }

    /**
     * Creates the 'time sample' column expression.
     */
    private static final ReportColumn buildTimeColumn(SqlDialect dialect, ReportingInfo r, SamplingWindow window) {
        SelectExpression timeExpression = buildTimeExpression(dialect, r.getFrequencyTypeEnum(),
                r.getSamplingPeriodEnum(), window);
        return new ReportColumn(timeExpression);
    }

    /**
     * build the 'select list': things like "xaxistime,targetdata,mygroup1,mygroup2"
     */
    private static final List<SelectExpression> buildSelectList(ReportingInfo r, List<ReportColumn> groupingColumns,
            SamplingWindow window) {
        List<SelectExpression> selectList = new ArrayList<>();
        // XAxisTime always show the first timestamp of the particular sampling window
        selectList.add(new SelectExpression("MIN(REQUESTTIME) XAXISTIME"));
        FrequencyType frequencyType = r.getFrequencyTypeEnum();
        SelectExpression targetDataColumn = buildMetricExpression(r.getReportTypeEnum(), frequencyType, window);
        // each statistical value is reported in a dedicated column
        targetDataColumn.append(" TARGETDATA");
        selectList.add(targetDataColumn);
        // Column order is XAXISTIME, TARGETDATA, then the grouping columns.
        selectList.addAll(toSelectExpressions(groupingColumns));
        return selectList;
    }

/**
 * Builds the Expression to group samples by the buckets prepared by the
 * {@link #buildTimeColumn(SqlDialect, ReportingInfo, SamplingWindow)} method.
 * @param frequencyType the frequency type
 * @param granularity hourly/daily/weekly/monthly
 * @return An expressions that denotes the sample buckets
 */
private static final SelectExpression buildTimeExpression(final SqlDialect dialect, FrequencyType frequencyType,
        SamplingPeriod granularity, SamplingWindow window) {
    // HOUR and DAY both use hour buckets counted from the report start; WEEK and MONTH bucket by
    // calendar date part.
    boolean hasContinuousFrequencyType;
    DatePart bucketDatePart;
    switch (granularity) {
        case HOUR:
            // same as DAY: DatePart.HOUR and bucket as if FrequencyType.CONTINUOUS
        case DAY:
            hasContinuousFrequencyType = true;
            bucketDatePart = DatePart.HOUR;
            break;
        case WEEK:
            bucketDatePart = DatePart.WEEK;
            hasContinuousFrequencyType = false;
            break;
        case MONTH:
            bucketDatePart = DatePart.MONTH;
            hasContinuousFrequencyType = false;
            break;
        default:
            throw new IllegalArgumentException("Unsupported sampling period: " + granularity);
    }
    return buildBucketExpression(dialect, frequencyType, bucketDatePart,
            hasContinuousFrequencyType,
            window);
}

/**
 * Produces the following SQL expression:
 *
 * <pre>
 *   GROUP BY &lt;this&gt; [, &lt;other columns&gt;...]
 *
 * 1) AVERAGE: buckets by date part
 * 2) CONTINUOUS: divide the total time span into number of sampling periods
 * 3) TOTAL: single bucket
 * </pre>
 * Note that in case of total all samples belong to only one bucket.
 *
 * @param dialect used to create fragments based on a specific dialect
 * @param frequencyType average, continuous or total
 * @param datePart the datePart (hour, week or month) used to create a series of buckets.
 * This value is meaningless in case of total
 * @param continuous if true, the data set is partitioned starting at the report start
 * time and by sampling period; if false, the data set is partitioned by year and date part
 * @param window descriptor of the sampling parameters
 * @return the SQL expression
 */
private static final SelectExpression buildBucketExpression(SqlDialect dialect, FrequencyType frequencyType,
        DatePart datePart, boolean continuous, SamplingWindow window) {
    String requestTime = dialect.columnRef("REQUESTTIME");
    SelectExpression expr;
    switch(frequencyType) {
        case TOTAL:
            // only 1 value will be returned; this SQL expression is constant
            expr = new SelectExpression("(REQUESTTIME-REQUESTTIME+1)");
            break;
        case CONTINUOUS:
            if (continuous) {
                // note: Requirement: requestTime >= startTime!
                expr = new SelectExpression("ROUND(((REQUESTTIME - ?)/?)-0.5, 0)",
                        CollectionUtils.listOf(new SqlParam[] {new SqlParam(window.getStartTime(), "starttime"),
                                // this is millis-per-sampling-period. For instance, when reporting
                                // for 5h with hourly granularity, the millis-per-period is 1000*60*60 (1h)
                                new SqlParam(window.getMillisPerPeriod(), "millis per sampling period")}));
            } else {
                // Each bucket is keyed on both the year and the date part.
                String yearExpr = datePartExpression(dialect, DatePart.YEAR, requestTime);
                String monthOrHourExpr = datePartExpression(dialect, datePart, requestTime);
                expr = new SelectExpression(dialect.dateDiff(yearExpr, monthOrHourExpr));
            }
            break;
        case AVERAGE:
            // With no year part, the same hour, week or month from different days or years falls
            // into one bucket.
            expr = new SelectExpression(datePartExpression(dialect, datePart, requestTime));
            break;
        default:
            throw new IllegalStateException("Unsupported frequency type: " + frequencyType);
    }
    return expr;
}

private static final String datePartExpression(SqlDialect dialect, DatePart datePart, String requestTime) {
    String datePartExpr = dialect.datePart(datePart, requestTime);
    return dialect.toTimeBucket(datePartExpr);
}

/**
 * Builds a statistics expression, which is logically a set of column
 * names, parts and metrics depending on the given {@code reportType}
 */
private static final SelectExpression buildMetricExpression(ReportType reportType, FrequencyType frequencyType,
        SamplingWindow window) {
    // Hit-count types aggregate COUNT(*); size and processing-time types aggregate a single
    // column; THROUGHPUT sums bytes per second of the period.
    String weComputeField;
    List<SqlParam> queryParams;
    boolean isMaxField = false;
    switch (reportType) {
        case NUMBER_OF_HITS:
        case NUMBER_OF_HITS_BY_STATUS:
        case FAULT:
            // count(*) has to be added to the list
            isMaxField = false;
            weComputeField = null;
            queryParams = Collections.emptyList();
            break;
        case REQUEST_SIZE:
            isMaxField = true;
            weComputeField = "REQUESTLENGTH";
            queryParams = Collections.emptyList();
            break;
        case RESPONSE_SIZE:
            isMaxField = true;
            weComputeField = "RESPONSELENGTH";
            queryParams = Collections.emptyList();
            break;
        case RESPONSE_PROCTIME:
            isMaxField = true;
            weComputeField = "RESPONSEPROCTIME";
            queryParams = Collections.emptyList();
            break;
        case THROUGHPUT:
            isMaxField = false;
            weComputeField = "(REQUESTLENGTH+RESPONSELENGTH)/?";
            queryParams = CollectionUtils.listOf(new SqlParam[] {
                    new SqlParam(Double.valueOf(TimeUnit.MILLISECONDS.toSeconds(window.getMillisPerPeriod())),
                            "througputwindow")});
            break;
        default:
            throw new IllegalArgumentException("Unsupported report type: " + reportType);
    }
    return buildAggregate(frequencyType, window, weComputeField, queryParams, isMaxField);
}

private static SelectExpression buildAggregate(FrequencyType frequencyType, SamplingWindow window,
        String weComputeField, List<SqlParam> queryParams, boolean isMaxField) {
    // the aggregate's wrapped expression
    final SelectExpression expr;
    // A null field selects the COUNT(*) path; the flag chooses between the two aggregate tables
    // below.
    if (weComputeField == null)
        expr = buildCountExpression(frequencyType, window);
    else {
        SqlBuilder queryBuilder = new SqlBuilder();
        queryBuilder.appendWithParams(weComputeField, queryParams);
        if (isMaxField)
            expr = aggregateColumn(frequencyType, queryBuilder);
        else
            expr = aggregateWithParams(frequencyType, queryBuilder);
    }
    return expr;
}

private static final SelectExpression buildCountExpression(FrequencyType frequencyType,
        SamplingWindow window) {
    SelectExpression expr;
    switch(frequencyType) {
        case AVERAGE:
            // The divisor is bound as a Double, so 30 hits over 4 periods gives 7.5 per period.
            expr = new SelectExpression("COUNT(*)/?", CollectionUtils.listOf(
                    new SqlParam[] {new SqlParam(Double.valueOf(window.getPeriodCount()), "timesteps")}));
            break;
        case CONTINUOUS:
            // same as TOTAL
        case TOTAL:
            expr = new SelectExpression("COUNT(*)");
            break;
        default:
            throw new IllegalArgumentException("Unsupported frequency type: " + frequencyType);
    }
    return expr;
}

private static final SelectExpression aggregateWithParams(FrequencyType frequencyType, SqlBuilder queryBuilder) {
    SelectExpression expr;
    switch (frequencyType) {
        case AVERAGE:
            expr = new SelectExpression("AVG(" + queryBuilder.getSql() + ")", queryBuilder.getParams());
            break;
        case CONTINUOUS:
            // same as TOTAL
        case TOTAL:
            expr = new SelectExpression("SUM(" + queryBuilder.getSql() + ")", queryBuilder.getParams());
            break;
        default:
            throw new IllegalArgumentException("Unsupported frequency type: " + frequencyType);
    }
    return expr;
}

/**
 * Unlike aggregateWithParams, CONTINUOUS averages the column here instead of summing it.
 */
private static final SelectExpression aggregateColumn(FrequencyType frequencyType, SqlBuilder queryBuilder) {
    String wrappedExpr = queryBuilder.getSql();
    List<SqlParam> params = queryBuilder.getParams();
    SelectExpression expr;
    switch (frequencyType) {
        case AVERAGE:
            expr = new SelectExpression("AVG(" + wrappedExpr + ")", params);
            break;
        case CONTINUOUS:
            expr = new SelectExpression("AVG(" + wrappedExpr + ")", params);
            break;
        case TOTAL:
            expr = new SelectExpression("SUM(" + wrappedExpr + ")", params);
            break;
        default:
            throw new IllegalArgumentException("Unsupported frequency type: " + frequencyType);
    }
    return expr;
}

    /**
     * The main entry point to produce the report query in SQL and run it.
     *
     * @param today the report should base at this date
     * @param policy the database policy to run the query against
     * @param r the reporting parameters
     * @return the {@link ReportData} object filled with the query results
     * @throws SQLException if the query failed
     */
    public static final ReportData buildReportQuery(Date today, DatabasePolicy policy, ReportingInfo r)
                    throws SQLException {
        SqlDialect dialect = dialectFor(policy.getDatabaseType());
        // The window uses the same from and to dates as the WHERE filters.
        SamplingWindow window = createWindow(r.getFrequencyTypeEnum(), r.getSamplingPeriodEnum(),
                r.getFromDate(today), r.getToDate(today));
        ReportColumn timeColumn = buildTimeColumn(dialect, r, window);
        Set<Grouping> groupingSet = r.getGroupingSet();
        List<ReportColumn> groupingColumns = toGroupingColumns(groupingSet);
        List<SelectExpression> selectList = buildSelectList(r, groupingColumns, window);
        List<FilterCondition> filters = buildFilters(today, r);
        SqlBuilder queryBuilder = new SqlBuilder();
        // Parameters travel with their fragments, so the order select list, WHERE, GROUP BY is
        // also the bind order.
        queryBuilder.append("SELECT ");
        appendJoined(queryBuilder, selectList, ",");
        queryBuilder.append(" FROM " + StatementRunner.qualifyName(policy, "REPORTSTATS") + " rs");
        // A Stream is single-use; anyMatch consumes it, so it cannot be tested again.
        Stream<Grouping> resourceGroup = Stream.of(Grouping.SERVICE, Grouping.PORT, Grouping.OPERATION,
                Grouping.PROJECT);
        // REPORTMETA is joined only when grouping by service, port, operation or project.
        if (resourceGroup.anyMatch(groupingSet::contains)) {
            queryBuilder.append(" INNER JOIN " + StatementRunner.qualifyName(policy, "REPORTMETA") + " rm ON");
            queryBuilder.append(" rs.ID=rm.ID");
        }
        if (!filters.isEmpty()) {
            queryBuilder.append(" WHERE ");
            appendJoined(queryBuilder, filters, " AND ");
        }
        queryBuilder.append(" GROUP BY ");
        // The full time expression is repeated rather than its alias, and any CONTINUOUS
        // parameters are bound a second time here.
        queryBuilder.appendAll(timeColumn);
        // The comma is added only when grouping columns follow the time column.
        if (!groupingColumns.isEmpty())
            queryBuilder.append(",");
        appendJoined(queryBuilder, groupingColumns, ",");
        return executeReport(today, policy, r, queryBuilder);
    }

    /**
     * The separator goes only between parts; an empty list appends nothing.
     */
    private static final <T extends SqlBuilder> void appendJoined(SqlBuilder queryBuilder, List<T> parts,
            String separator) {
        Iterator<T> it = parts.iterator();
        while (it.hasNext()) {
            T part = it.next();
            queryBuilder.appendAll(part);
            if (it.hasNext())
                queryBuilder.append(separator);
        }
    }

    private static final SamplingWindow createWindow(FrequencyType frequencyType, SamplingPeriod samplingPeriod,
            long startTime, long endTime) {
        int periodCodeCount = countSteps(startTime, endTime, periodUnitCode(samplingPeriod));
        long millisPerPeriod = windowMillis(frequencyType, samplingPeriod, startTime, endTime);
        return new SamplingWindow(startTime, periodCodeCount, millisPerPeriod);
    }

    private static final long windowMillis(FrequencyType frequencyType, SamplingPeriod samplingPeriod,
            long startTime, long endTime) {
        // TOTAL treats the whole report span as one period; other types use the length of the
        // sampling period.
        if (frequencyType == FrequencyType.TOTAL)
            return endTime - startTime;
        return samplingPeriod.in(TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the Calendar field used to step through the report period for the
     * {@code samplingPeriod}.
     *
     * @param samplingPeriod hourly/daily/weekly/monthly
     * @return the Calendar field
     * @see Calendar
     */
    private static int periodUnitCode(SamplingPeriod samplingPeriod) {
        switch (samplingPeriod) {
            case WEEK:
            case MONTH:
                return Calendar.YEAR;
            case HOUR:
            case DAY:
                return Calendar.DAY_OF_YEAR;
            default:
                throw new IllegalArgumentException("Unsupported sampling period: " + samplingPeriod);
        }
    }

    /**
     * Immutable holder for the report start, the step count and the period length.
     */
    private final static class SamplingWindow {
        private final long startTime;
        private final int periodCount;
        private final long millisPerPeriod;

        public SamplingWindow(long startTime, int periodCount, long millisPerPeriod) {
            super();
            this.startTime = startTime;
            this.periodCount = periodCount;
            this.millisPerPeriod = millisPerPeriod;
        }

        /**
         * Returns the millis value of the first sampling period.
         * @return the start time in millis
         */
        public final long getStartTime() {
            return startTime;
        }

        /**
         * Returns the number of sampling periods spanned by the current window.
         *
         * @return the number of sampling periods
         */
        public final int getPeriodCount() {
            return periodCount;
        }

        public final long getMillisPerPeriod() {
            return millisPerPeriod;
        }
    }

    /**
     * Counts the number of samples for the specified duration.
     *
     * @param startTime the start of the duration in millis
     * @param endTime the end of the duration in millis
     * @param periodUnitCode the Calendar field to step by
     * @return the number of samples for the specified duration
     */
    private static final int countSteps(long startTime, long endTime, int periodUnitCode) {
        GregorianCalendar today = new GregorianCalendar();
        today.setTimeInMillis(startTime);
        Calendar end = new GregorianCalendar();
        end.setTimeInMillis(endTime);
        int stepCount = 0;
        // Both ends are counted: exactly 3 days apart gives 4 steps, equal times give 1, and a
        // start after the end gives 0.
        while (today.before(end) || today.equals(end)) {
            today.add(periodUnitCode, 1);
            ++stepCount;
        }
        return stepCount;
    }

    /**
     * Method to get the availability of the Times font to render charts.
     *
     * @return true if the Times font is available.
     */
    public static boolean isTimesFontAvailable() {
        try {
            Font timesFont = new Font("Times", Font.PLAIN, 12);
            if ("Times".equals(timesFont.getFamily()))
                return true;
        } catch (Error e) {
            return false;
        }
        return false;
    }

}
