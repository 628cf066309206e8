/*
 * Holds the request, error and latency figures shared by Gateway, Operation and other views, plus
 * the rounding helpers used to fill them. toMonitoringInfo copies a LatencyStats into an instance
 * and rounds the averages to one decimal through getDecimalFormat and round.
 * GatewayCurrentStatsQuery uses the same pair for current CPU and memory. The formats use
 * Locale.ROOT, so their text has a dot as the decimal separator and Double.parseDouble can read it
 * back.
 */
package com.ralreza.server.monitoring;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The request and latency figures of a gateway, policy or operation over a time range.
 */
public class MonitoringInfo {
    private String name;
    /**
     * Number of requests in the range; it is also the divisor of errorPct.
     */
    private long requests;
    /**
     * Percentage of failed requests, from 0 to 100 with one decimal place, such as 7.5.
     */
    private double errorPct;
    private double totalAvgLatency;
    /**
     * Minimum and maximum latencies are whole numbers, copied without rounding.
     */
    private long totalMinLatency;
    private long totalMaxLatency;
    /**
     * Average latency of each leg, rounded to one decimal place by toMonitoringInfo.
     */
    private double clientAvgReqLatency;
    private double identityAvgLatency;
    private double dbAvgLatency;
    private double sentryAvgReqLatency;
    private double serviceAvgReqLatency;
    private double clientAvgResLatency;
    private double sentryAvgResLatency;
    private double serviceAvgResLatency;
    /**
     * Average request and response sizes, rounded the same way.
     */
    private double avgReqSize;
    private double avgResSize;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getRequests() {
        return requests;
    }

    public void setRequests(long requests) {
        this.requests = requests;
    }

    public double getErrorPct() {
        return errorPct;
    }

    public void setErrorPct(double errorPct) {
        this.errorPct = errorPct;
    }

    public double getTotalAvgLatency() {
        return totalAvgLatency;
    }

    public void setTotalAvgLatency(double totalAvgLatency) {
        this.totalAvgLatency = totalAvgLatency;
    }

    public long getTotalMinLatency() {
        return totalMinLatency;
    }

    public void setTotalMinLatency(long totalMinLatency) {
        this.totalMinLatency = totalMinLatency;
    }

    public long getTotalMaxLatency() {
        return totalMaxLatency;
    }

    public void setTotalMaxLatency(long totalMaxLatency) {
        this.totalMaxLatency = totalMaxLatency;
    }

    public double getClientAvgReqLatency() {
        return clientAvgReqLatency;
    }

    public void setClientAvgReqLatency(double clientAvgReqLatency) {
        this.clientAvgReqLatency = clientAvgReqLatency;
    }

    public double getIdentityAvgLatency() {
        return identityAvgLatency;
    }

    public void setIdentityAvgLatency(double identityAvgLatency) {
        this.identityAvgLatency = identityAvgLatency;
    }

    public double getDbAvgLatency() {
        return dbAvgLatency;
    }

    public void setDbAvgLatency(double dbAvgLatency) {
        this.dbAvgLatency = dbAvgLatency;
    }

    public double getSentryAvgReqLatency() {
        return sentryAvgReqLatency;
    }

    public void setSentryAvgReqLatency(double sentryAvgReqLatency) {
        this.sentryAvgReqLatency = sentryAvgReqLatency;
    }

    public double getServiceAvgReqLatency() {
        return serviceAvgReqLatency;
    }

    public void setServiceAvgReqLatency(double serviceAvgReqLatency) {
        this.serviceAvgReqLatency = serviceAvgReqLatency;
    }

    public double getClientAvgResLatency() {
        return clientAvgResLatency;
    }

    public void setClientAvgResLatency(double clientAvgResLatency) {
        this.clientAvgResLatency = clientAvgResLatency;
    }

    public double getSentryAvgResLatency() {
        return sentryAvgResLatency;
    }

    public void setSentryAvgResLatency(double sentryAvgResLatency) {
        this.sentryAvgResLatency = sentryAvgResLatency;
    }

    public double getServiceAvgResLatency() {
        return serviceAvgResLatency;
    }

    public void setServiceAvgResLatency(double serviceAvgResLatency) {
        this.serviceAvgResLatency = serviceAvgResLatency;
    }

    public double getAvgReqSize() {
        return avgReqSize;
    }

    public void setAvgReqSize(double avgReqSize) {
        this.avgReqSize = avgReqSize;
    }

    public double getAvgResSize() {
        return avgResSize;
    }

    public void setAvgResSize(double avgResSize) {
        this.avgResSize = avgResSize;
    }

    /**
     * @return a format with at most one fraction digit
     */
    public static DecimalFormat getDecimalFormat() {
        // Each call returns a new instance, since DecimalFormat is not thread-safe. The pattern
        // "#.#" has no grouping, so 12345.67 becomes "12345.7", and it drops a trailing zero, so
        // 2.04 becomes "2".
        DecimalFormat format = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // HALF_UP rounds 2.25 to 2.3, where the default HALF_EVEN would give 2.2.
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    /**
     * @return a format without fraction digits
     */
    public static DecimalFormat getDecimalFormatNoDigits() {
        // Same settings with no fraction digits, so 2.5 becomes "3".
        DecimalFormat format = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    /**
     * @return the value rounded as the format shows it; a value that is not a number gives 0
     */
    public static double round(DecimalFormat format, double value) {
        // Such a value would format as a symbol rather than a number, so it is returned as 0
        // instead.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0.0;
        }
        // The value is formatted and then parsed: 3.14159 becomes "3.1" and then 3.1.
        return Double.parseDouble(format.format(value));
    }

    /**
     * Copies the figures of the collected latencies into the info.
     */
    public static void toMonitoringInfo(MonitoringInfo info, LatencyStats stats) {
        DecimalFormat df = getDecimalFormat();
        // count drives both the requests figure and the error percentage.
        long count = stats.getCount();
        info.setRequests(count);
        // Zero requests give 0, which avoids dividing by zero; otherwise 3 errors out of 40
        // requests give 7.5.
        info.setErrorPct(count > 0 ? round(df, (stats.getErrorCount() / (double) count) * 100) : 0.0);
        info.setTotalAvgLatency(round(df, stats.getAvgTotalLatency()));
        // Min and max are longs and are copied as they are.
        info.setTotalMinLatency(stats.getMinTotalLatency());
        info.setTotalMaxLatency(stats.getMaxTotalLatency());
        info.setClientAvgReqLatency(round(df, stats.getAvgClientReqLatency()));
        info.setIdentityAvgLatency(round(df, stats.getAvgIdentityLatency()));
        info.setDbAvgLatency(round(df, stats.getAvgDbLatency()));
        info.setSentryAvgReqLatency(round(df, stats.getAvgSentryReqLatency()));
        info.setServiceAvgReqLatency(round(df, stats.getAvgServerReqLatency()));
        info.setClientAvgResLatency(round(df, stats.getAvgClientResLatency()));
        info.setSentryAvgResLatency(round(df, stats.getAvgSentryResLatency()));
        info.setServiceAvgResLatency(round(df, stats.getAvgServerResLatency()));
        info.setAvgReqSize(round(df, stats.getAvgReqSize()));
        info.setAvgResSize(round(df, stats.getAvgResSize()));
    }
}
