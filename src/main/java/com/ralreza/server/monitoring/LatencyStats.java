/*
 * Accumulates per-transaction counts, latency totals, sizes and a running mean of squared total
 * latency. From these it derives averages, minimum, maximum, error percentage and standard
 * deviation when asked. addRecord and reset are synchronized on the instance. merge adds another
 * instance's totals into this one. toTransactionStats renders the results as two-decimal strings
 * for PolicyMonitorForm.
 */
package com.ralreza.server.monitoring;

import com.ralreza.util.HttpUtil;
import com.ralreza.util.StatisticsUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.PolicyMonitorForm;

import java.text.DecimalFormat;

/**
 * Accumulated transaction statistics, including detailed latency values.
 */
public class LatencyStats {

    // private members for basic counters and time
    private int count;
    /**
     * Counts records where the response code or the sentry response code is an error status; a
     * record with both counts once.
     */
    private long errorCount;
    private long totalLatency;
    private long totalClientReqLatency;
    private long totalIdentityLatency;
    private long totalDbLatency;
    private long totalSentryReqLatency;
    private long totalServerReqLatency;
    private long totalClientResLatency;
    private long totalSentryResLatency;
    private long totalServerResLatency;
    private long totalReqSize;
    private long totalResSize;
    /**
     * Starts at Long.MAX_VALUE so the first record always replaces it; with no records the
     * reported minimum is Long.MAX_VALUE.
     */
    private long minLatency = Long.MAX_VALUE;
    private long maxLatency;
    /**
     * Set at construction and again by reset; nothing else changes it.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Holds a running average of squared total latencies, not a sum; it is combined with the
     * average latency and the count to get the standard deviation.
     */
    private double meanOfSquares;

    /**
     * Gets the count.
     * 
     * @return the count
     */
    public final long getCount() {
        return count;
    }

    /**
     * Gets the count of errors.
     */
    public final long getErrorCount() {
        return errorCount;
    }

    /**
     * Gets the average total latency.
     * 
     * @return the average total latency
     */
    public final double getAvgTotalLatency() {
        // Worked example: totalLatency 300 over count 4 gives 75.0; with count 0 the double
        // division 0.0/0.0 yields NaN rather than throwing.
        return (double) totalLatency / (double) count;
    }

    /**
     * Gets the minimum total latency.
     * 
     * @return the minimum total latency
     */
    public final long getMinTotalLatency() {
        return minLatency;
    }

    /**
     * Gets the maximum total latency.
     * 
     * @return the maximum total latency
     */
    public final long getMaxTotalLatency() {
        return maxLatency;
    }

    /**
     * The component averages all divide by the shared record count, so every component has a value
     * for each record, even if that value is zero.
     */
    public final double getAvgClientReqLatency() {
        return (double) totalClientReqLatency / (double) count;
    }

    public final double getAvgIdentityLatency() {
        return (double) totalIdentityLatency / (double) count;
    }

    public final double getAvgDbLatency() {
        return (double) totalDbLatency / (double) count;
    }

    public final double getAvgSentryReqLatency() {
        return (double) totalSentryReqLatency / (double) count;
    }

    public final double getAvgServerReqLatency() {
        return (double) totalServerReqLatency / (double) count;
    }

    public final double getAvgClientResLatency() {
        return (double) totalClientResLatency / (double) count;
    }

    public final double getAvgSentryResLatency() {
        return (double) totalSentryResLatency / (double) count;
    }

    public final double getAvgServerResLatency() {
        return (double) totalServerResLatency / (double) count;
    }

    public final double getAvgReqSize() {
        return (double) totalReqSize / (double) count;
    }

    public final double getAvgResSize() {
        return (double) totalResSize / (double) count;
    }

    /**
     * Gets the time these statistics were started.
     * 
     * @return the time these statistics were started
     */
    public final long getStartTime() {
        return startTime;
    }

    /**
     * Resets all counters and timer.
     */
    public final synchronized void reset() {
        count = 0;
        errorCount = 0;
        totalLatency = 0;
        minLatency = Long.MAX_VALUE;
        maxLatency = 0;
        totalClientReqLatency = 0;
        totalIdentityLatency = 0;
        totalSentryReqLatency = 0;
        totalServerReqLatency = 0;
        totalClientResLatency = 0;
        totalSentryResLatency = 0;
        totalServerResLatency = 0;
        totalDbLatency = 0;
        totalReqSize = 0;
        totalResSize = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * Adds a transaction to these statistics.
     * 
     * @param tr
     *            the latency values for the current transaction.
     */
    public final synchronized void addRecord(TransactionRecord tr) {
        // Incremented first, so the running-mean update below divides by the new count.
        count++;
        if (HttpUtil.isErrorStatus(tr.getResponseCode())
                || HttpUtil.isErrorStatus(tr.getSentryResponseCode())) {
            errorCount += 1;
        }

        // calculate latency stats
        long latency = tr.getTotalLatency();
        // The running mean of squares below takes latency 10 then 20 as follows: after the first
        // record it is 0 + (100 - 0) / 1 = 100; after the second it is 100 + (400 - 100) / 2 =
        // 250, the mean of 100 and 400.
        totalLatency += latency;
        
        // running mean of squared latencies, used for the std deviation
        //Knuth: mean += (v - mean) / i 
        meanOfSquares += ((latency*latency) - (meanOfSquares)) / count;
        
        // Minimum and maximum track only total latency, not the component latencies.
        minLatency = Math.min(minLatency, latency);
        maxLatency = Math.max(maxLatency, latency);

        // record detailed latency values
        totalClientReqLatency += tr.getClientRequestLatency();
        totalIdentityLatency += tr.getIdentityLatency();
        totalSentryReqLatency += tr.getSentryRequestLatency();
        totalServerReqLatency += tr.getServerRequestLatency();
        totalClientResLatency += tr.getClientResponseLatency();
        totalServerResLatency += tr.getServerResponseLatency();
        totalSentryResLatency += tr.getSentryResponseLatency();
        totalDbLatency += tr.getDbLatency();
        totalReqSize += tr.getRequestSize();
        totalResSize += tr.getResponseSize();
    }

    public PolicyMonitorForm.TransactionStats toTransactionStats() {
        // new transaction stats object
        PolicyMonitorForm.TransactionStats ts = new PolicyMonitorForm.TransactionStats();

        // formatter to control rounding
        DecimalFormat df = new DecimalFormat("#.#");
        // The fraction-digit settings override the "#.#" pattern, so every value shows exactly two
        // decimals, such as 1.5 as "1.50".
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        // number of requests
        ts.setRequests(count);

        // error percent
        if (count > 0) {
            // Worked example: 1 error over 4 requests gives 25.00; the zero-count branch below
            // writes the literal "0.00" instead of dividing.
            ts.setErrorPct(df.format((double) errorCount / count * 100));
        } else {
            ts.setErrorPct("0.00");
        }

        // individual latency values
        ts.setTotalAvgLatency(df.format(getAvgTotalLatency()));
        // With no records, the minimum shown is Long.MAX_VALUE formatted with two decimals.
        ts.setTotalMinLatency(df.format(getMinTotalLatency()));

        ts.setTotalMaxLatency(df.format(getMaxTotalLatency()));
        ts.setClientAvgReqLatency(df.format(getAvgClientReqLatency()));
        ts.setIdentityAvgLatency(df.format(getAvgIdentityLatency()));

        ts.setSentryAvgReqLatency(df.format(getAvgSentryReqLatency()));
        ts.setServiceAvgReqLatency(df.format(getAvgServerReqLatency()));
        ts.setClientAvgResLatency(df.format(getAvgClientResLatency()));

        ts.setSentryAvgResLatency(df.format(getAvgSentryResLatency()));
        ts.setServiceAvgResLatency(df.format(getAvgServerResLatency()));
        ts.setAvgReqSize(df.format(getAvgReqSize()));
        ts.setAvgResSize(df.format(getAvgResSize()));
        
        // std deviation
        double stdDev = getStdDevLatency();
        // A negative result from StatisticsUtils is shown as the localized "not available" message
        // instead of a number.
        ts.setTotalStdDevLatency(stdDev >= 0 ? df.format(stdDev) : WebUtils.lookupMessage("common.notAvailable"));

        return ts;
    }
    
    public double getStdDevLatency() {
        // Passes the average latency, the running mean of squares and the count to
        // StatisticsUtils, which computes the deviation from them.
        return StatisticsUtils.standardDeviation(getAvgTotalLatency(), meanOfSquares, count);
    }
    
    
    
    public void merge(LatencyStats other){
        // Captured before count grows, because the weighted mean below needs this instance's old
        // record count.
        int previousCount = this.count;
        this.count+=other.count;
        this.errorCount+=other.errorCount;
        this.totalLatency+=other.totalLatency;
        // An empty other still has Long.MAX_VALUE as its minimum and 0 as its maximum, so it never
        // lowers the minimum or raises the maximum.
        this.minLatency=Math.min(this.minLatency, other.minLatency);
        this.maxLatency=Math.max(this.maxLatency, other.maxLatency);
        this.totalClientReqLatency+=other.totalClientReqLatency;
        this.totalIdentityLatency+=other.totalIdentityLatency;
        this.totalSentryReqLatency+=other.totalSentryReqLatency;
        this.totalServerReqLatency+=other.totalServerReqLatency;
        this.totalClientResLatency+=other.totalClientResLatency;
        this.totalSentryResLatency+=other.totalSentryResLatency;
        this.totalServerResLatency+=other.totalServerResLatency;
        this.totalDbLatency+=other.totalDbLatency;
        this.totalReqSize+=other.totalReqSize;
        this.totalResSize+=other.totalResSize;
        // combine the running means weighted by their counts
        if (this.count > 0) {
            // Worked example: 2 records with mean 250 plus 1 record with mean 900 give (500 + 900)
            // / 3 ≈ 466.67. The guard avoids dividing by zero when both sides are empty.
            this.meanOfSquares = (this.meanOfSquares * previousCount + other.meanOfSquares * other.count) / this.count;
        }
    }
}
