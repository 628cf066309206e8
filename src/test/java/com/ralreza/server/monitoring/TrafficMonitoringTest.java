/*
 * Checks the gateway's monitoring counters against real proxied traffic sent through an HTTP
 * listener to a local backend. The minute buckets of MonitoringManager, the gateway stats and
 * StatisticsManager's document counters must rise by exactly the traffic sent. Counters are read
 * before the traffic and compared as differences, because the server is shared across the JVM.
 * Bucket updates land asynchronously, so each test polls for up to five seconds until the expected
 * value shows, then asserts. The second test makes its own backend answer 500 and expects one more
 * error in the minute buckets.
 */
package com.ralreza.server.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.statistics.StatisticsManager;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TrafficMonitoringTest {

    private static HttpServer backend;
    /**
     * Filled by the backend with each request it receives, so its size counts what actually passed
     * through the proxy.
     */
    private static final List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();

    @BeforeClass
    public static void startServer() throws Exception {
        GatewayTestServer.start();
        backend = GatewayTestServer.backend(seen);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop(0);
    }

    @Test
    public void requestsThroughListenerAreCountedInMinuteAndSecondBuckets() throws Exception {
        MonitoringManager monitoring = MonitoringManager.getInstance();
        monitoring.getSecondBuckets(); // a reader of the seconds keeps real-time sampling on
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("m1", listener, backend);
        // Baselines taken before any traffic, so the checks below depend only on this test's three
        // requests.
        long minuteBefore = total(monitoring.getMinuteBuckets());
        long proxiesBefore = StatisticsManager.getCounterValue(StatisticsManager.DOC_PROXIES);
        long charsBefore = StatisticsManager.getCounterValue(StatisticsManager.DOC_BYTES);
        for (int i = 0; i < 3; i++) {
            HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + listener.getListenerPort() + "/m1", "<n>" + i + "</n>");
            assertEquals(200, con.getResponseCode());
            GatewayTestServer.readAll(con.getInputStream());
        }
        long deadline = System.currentTimeMillis() + 5000;
        // Leaves the loop as soon as the three requests show in the minute buckets or the deadline
        // passes; the assertion below then decides.
        while (total(monitoring.getMinuteBuckets()) < minuteBefore + 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(minuteBefore + 3, total(monitoring.getMinuteBuckets()));
        // Unlike the minute total, the seconds total is checked as an absolute 3, so no other
        // request may fall into the window the second buckets cover.
        assertEquals(3, total(monitoring.getSecondBuckets()));
        assertEquals(3, seen.size());
        // Takes the first gateway over the whole time range 0 to Long.MAX_VALUE, whose request
        // count must equal the minute total.
        Gateway gateway = monitoring.getGatewayStats(0, Long.MAX_VALUE).values().iterator().next();
        assertEquals(minuteBefore + 3, gateway.getRequests());
        // the document counters count the three proxied documents, 8 bytes in and 16 back each
        assertEquals(proxiesBefore + 3, StatisticsManager.getCounterValue(StatisticsManager.DOC_PROXIES));
        // 72 = 3 requests × (8 bytes in + 16 bytes back).
        assertEquals(charsBefore + 72, StatisticsManager.getCounterValue(StatisticsManager.DOC_BYTES));
        // the minute task took a JVM snapshot when the configuration loaded
        assertTrue(gateway.getCurMem() > 0);
    }

    @Test
    public void backendErrorCountsAsMonitoringError() throws Exception {
        MonitoringManager monitoring = MonitoringManager.getInstance();
        // Port 0 picks a free port, and every request gets status 500 with no body, since -1 means
        // no response body.
        HttpServer failing = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            HttpListenerPolicy listener = new HttpListenerPolicy();
            listener.setEnabled(true);
            GatewayTestServer.proxy("m2", listener, failing);
            long errorsBefore = errors(monitoring.getMinuteBuckets());
            HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + listener.getListenerPort() + "/m2", "<n/>");
            // The listener passes the backend's failure on as a 5xx status.
            assertTrue(con.getResponseCode() >= 500);
            long deadline = System.currentTimeMillis() + 5000;
            // Leaves the loop as soon as the error count moves away from the baseline or five
            // seconds pass.
            while (errors(monitoring.getMinuteBuckets()) == errorsBefore && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(errorsBefore + 1, errors(monitoring.getMinuteBuckets()));
        } finally {
            // Stopped even when an assertion fails, so the port and its thread are released.
            failing.stop(0);
        }
    }

    /**
     * Sums the error counts over all buckets, giving 0 for an empty list.
     */
    private static long errors(List<MonitoringSample> buckets) {
        long n = 0;
        for (MonitoringSample s : buckets) {
            n += s.getErrorCount();
        }
        return n;
    }

    /**
     * Sums the request counts over all buckets, giving 0 for an empty list.
     */
    private static long total(List<MonitoringSample> buckets) {
        long n = 0;
        for (MonitoringSample s : buckets) {
            n += s.getRequestCount();
        }
        return n;
    }
}
