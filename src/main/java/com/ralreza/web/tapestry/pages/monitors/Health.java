/*
 * Backs the health monitor page in two ways. On render it fills the cache-hit-ratio text and one
 * ServerPolicy row per TCP listener from the server statistics. When a graph component fires an
 * action, it returns an XML chart dataset. That dataset is read from a ring buffer of
 * MonitoringSample buckets: per-second buckets for the 1m, 5m and 10m ranges, and per-minute
 * buckets for the rest. PARAMS maps each range key to how many points to emit and how often to add
 * a time label, and the walk runs backward from the buffer's current index.
 */
package com.ralreza.web.tapestry.pages.monitors;

import com.ralreza.server.Statistics;
import com.ralreza.server.listener.TcpListenerStatistics;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.monitoring.MonitoringSample;
import com.ralreza.util.ServerLoad;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.web.forms.GeneralForm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.util.TextStreamResponse;

@SuppressWarnings({ "UnusedDeclaration", "MagicNumber" })
public class Health {
    // Keyed by the range strings below; a range passed to getXmlStreamResponse must be one of
    // these keys to get its Params.
    private static final Map<String, Params> PARAMS = new HashMap<>();
    private static final int SIX_H_DIV = 4;

    private static final String ONE_D = "1d";
    private static final String TWELVE_H = "12h";
    private static final String SIX_H = "6h";
    private static final String ONE_H = "1h";
    private static final String TEN_M = "10m";
    private static final String FIVE_M = "5m";
    private static final String ONE_M = "1m";

    private static final String CPU = "cpu";
    private static final String MEMORY = "memory";
    private static final String LATENCY = "latency";
    private static final String THROUGHPUT = "throughput";

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm");
    private static final DateFormat SECONDS_FORMAT = new SimpleDateFormat("HH:mm:ss");

    static {
        // 1m and 1h share the same shape of 12 points with a label on each one; they differ only
        // in which bucket list they read.
        PARAMS.put(ONE_M, new Params(1, 12));
        PARAMS.put(FIVE_M, new Params(6, MonitoringManager.SECONDS_PER_WINDOW / 2));
        PARAMS.put(TEN_M, new Params(12, MonitoringManager.SECONDS_PER_WINDOW - 1));

        PARAMS.put(ONE_H, new Params(1, 12));
        // Divides the day of minute buckets by 4, matching the six-hour span.
        PARAMS.put(SIX_H, new Params(3, MonitoringManager.MINUTES_PER_DAY / SIX_H_DIV));
        PARAMS.put(TWELVE_H, new Params(6, MonitoringManager.MINUTES_PER_DAY / 2));

        PARAMS.put(ONE_D, new Params(12, MonitoringManager.MINUTES_PER_DAY - 1));
    }

    @Property
    private String zoom;

    @SuppressWarnings({ "ClassTooDeepInInheritanceTree", "AccessingNonPublicFieldOfAnotherObject",
            "StaticVariableMayNotBeInitialized" })
    private static class Params {
        // A time label is added to a point only when its countdown unit is a multiple of mod.
        private int mod;
        // The most points emitted, counting back from the newest bucket.
        private int totalPoints;

        public Params(int mod, int totalPoints) {
            this.mod = mod;
            this.totalPoints = totalPoints;
        }
    }

    // Each of the four handlers maps its chart component to the graph id written into the dataset
    // and whose sample value is plotted; range comes from the event context.
    @OnEvent(component = "cpuGraph")
    Object onActionFromCpuGraph(String range) {
        return getXmlStreamResponse(CPU, range);
    }

    @OnEvent(component = "memoryGraph")
    Object onActionFromMemoryGraph(String range) {
        return getXmlStreamResponse(MEMORY, range);
    }

    @OnEvent(component = "latencyGraph")
    Object onActionFromLatencyGraph(String range) {
        return getXmlStreamResponse(LATENCY, range);
    }

    @OnEvent(component = "throughputGraph")
    Object onActionFromThroughputGraph(String range) {
        return getXmlStreamResponse(THROUGHPUT, range);
    }

    @Property
    private String dbQueueUsage;
    @Property
    private List<GeneralForm.ServerPolicy> serverPolicies;
    @Property
    private GeneralForm.ServerPolicy policy;

    // Copies each listener's current and maximum request and connection counters into a new form
    // row, so the list is rebuilt on every render.
    @SetupRender
    void setupRender() {
        dbQueueUsage = ServerLoad.formatCacheHitRatio();
        final TcpListenerStatistics[] listnerPolicies = Statistics.getInstance().getTcpStatistics();
        serverPolicies = new ArrayList<>(listnerPolicies.length);
        for (TcpListenerStatistics listenerPolicy : listnerPolicies) {
            GeneralForm.ServerPolicy sp = new GeneralForm.ServerPolicy();
            sp.setPolicyName(listenerPolicy.getPolicyName());
            sp.setNumRequests(listenerPolicy.getNumRequests());
            sp.setMaxNumRequests(listenerPolicy.getMaxNumRequests());
            sp.setNumConnections(listenerPolicy.getNumConnections());
            sp.setMaxNumConnections(listenerPolicy.getMaxNumConnections());
            sp.setNumRequestsPerConnection(listenerPolicy.getNumRequestsPerConnection());
            serverPolicies.add(sp);
        }
    }

    private static final String CONTENT_TYPE = "text/xml";

    private TextStreamResponse getXmlStreamResponse(String doGraph, String doRange) {
        StringBuilder sbData = new StringBuilder();

        int zeroIndex;
        List<MonitoringSample> safeBuckets;
        int totalBuckets;
        final MonitoringManager monitoringManager = MonitoringManager.getInstance();
        int endIndex;
        Params graphParam;
        DateFormat dF;

        String range = doRange;
        // A missing or empty range falls back to the one-minute view.
        if (StringUtils.isEmpty((CharSequence) range)) {
            range = ONE_M;
        }

        if (ONE_M.equals(range) || FIVE_M.equals(range) || TEN_M.equals(range)) {
            totalBuckets = MonitoringManager.SECONDS_PER_WINDOW;
            final List<MonitoringSample> secondBuckets = monitoringManager.getSecondBuckets();
            // The index and the copy are taken under the list's own lock, so the copied buckets
            // match the index read with them.
            synchronized (secondBuckets) {
                endIndex = monitoringManager.getSecondIndex();
                safeBuckets = new ArrayList<>(secondBuckets);
            }
            dF = SECONDS_FORMAT;
        } else {
            totalBuckets = MonitoringManager.MINUTES_PER_DAY;
            endIndex = monitoringManager.getMinuteIndex();
            safeBuckets = new ArrayList<>(monitoringManager.getMinuteBuckets());
            dF = DATE_FORMAT;
        }

        graphParam = PARAMS.get(range);

        final int mod = graphParam.mod;
        final int totalPoints = graphParam.totalPoints;

        // the buckets may not be filled yet, so find out how many points of data are actually available
        int windowCount;

        // A filled last slot means the ring has wrapped, so totalPoints samples exist. Otherwise
        // only endIndex slots have been written, and the count is capped there: with endIndex 5
        // and 12 points, windowCount is 5.
        MonitoringSample lastSample = safeBuckets.get(totalBuckets - 1);
        if (lastSample.hasData()) {
            windowCount = totalPoints;
        } else {
            if (endIndex < totalPoints) {
                windowCount = endIndex;
            } else {
                windowCount = totalPoints;
            }
        }

        // Parsed below as a multiplier of 1, so each unit attribute equals the countdown value
        // itself.
        final String unit = "1";
        sbData.append(XmlUtils.DECLARATION_WITHOUT_STANDALONE);
        sbData.append("\n<JSChart>");

        sbData.append("<dataset type=\"line\" id=\"").append(doGraph).append("\">");

        // Walks from the newest bucket backward; index endIndex - 1 is the most recent.
        for (int currentPoint = 0; currentPoint < totalPoints; currentPoint++) {
            zeroIndex = endIndex - currentPoint - 1;
            // Wraps past the start of the ring. With endIndex 2, points 0, 1 and 2 read slots 1, 0
            // and totalBuckets - 1.
            if (zeroIndex < 0) {
                zeroIndex = totalBuckets + zeroIndex;
            }
            final MonitoringSample bucket = safeBuckets.get(zeroIndex);
            if (bucket.hasData()) {
                double value = getValue(bucket, doGraph);
                // Decremented before use, so with windowCount 12 the newest point gets unit 11 and
                // the oldest gets unit 0.
                windowCount--;
                sbData.append("<data unit=\"").append(windowCount * Integer.parseInt(unit));
                sbData.append("\" value=\"").append(value).append("\"");
                // With mod 6 and 12 points, labels fall on units 6 and 0.
                if ((windowCount % mod) == 0) {
                    long timeStamp = bucket.getTimestamp();
                    final Date d = new Date(timeStamp);
                    String timeStr;
                    // The formatters are shared static SimpleDateFormat instances, which are not
                    // thread-safe, so formatting holds their lock.
                    synchronized (dF) {
                        timeStr = dF.format(d);
                    }
                    sbData.append(" label=\"").append(timeStr).append("\"");
                }
                sbData.append(" tooltip=\"").append(value);
                // Only the percentage metrics get a percent sign in the tooltip.
                if (doGraph.equals(CPU) || doGraph.equals(MEMORY)) {
                    sbData.append("%");
                }
                sbData.append("\"");
                sbData.append("/>");
            } else {
                // The first bucket without data ends the series, so older samples past a gap are
                // not emitted.
                break;
            }
        }
        sbData.append("</dataset>");
        sbData.append("</JSChart>");
        return new TextStreamResponse(CONTENT_TYPE, sbData.toString());
    }

    // Picks the sample field named by the graph id; any other id yields 0.
    private double getValue(MonitoringSample bucket, String doGraph) {
        double value = 0;
        switch (doGraph) {
        case CPU:
            value = bucket.getCpuUsage();
            break;
        case MEMORY:
            value = bucket.getMemoryUsage();
            break;
        case LATENCY:
            value = bucket.getLatency();
            break;
        case THROUGHPUT:
            value = bucket.getThroughput();
            break;
        }
        return value;
    }
}
