/*
 * Checks traffic monitoring against real requests through the gateway. A gateway test server
 * starts once, and a backend HTTP server records each proxied request in the shared seen list.
 * Each proxy test sets up a listener and a virtual directory that forwards to a backend, then
 * posts to it. Counts are compared as differences from values read beforehand because the
 * singleton managers may already hold counts, and asynchronous updates are awaited by polling
 * every 50 ms up to a five-second deadline. One test checks the latency split of a
 * TransactionRecord built from fixed timestamps, with no server involved.
 */
package com.ralreza.server.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.Redirect;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.statistics.StatisticsManager;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TrafficMonitoringTest {

    /**
     * Proxy target for the first and fourth tests; the error test starts its own failing server.
     */
    private static HttpServer backend;
    /**
     * Requests the backend received over the whole class; the first test checks its size as an
     * absolute 3, not as a difference.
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
        // Returns the directory node that proxies /m1 to the backend; the listener's port is read
        // after this call, so proxy leaves the listener with a port set.
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("m1", listener, backend);
        // Baselines taken before any request, because the minute buckets and document counters may
        // already hold counts from earlier tests.
        long minuteBefore = total(monitoring.getMinuteBuckets());
        long proxiesBefore = StatisticsManager.getCounterValue(StatisticsManager.DOC_PROXIES);
        long charsBefore = StatisticsManager.getCounterValue(StatisticsManager.DOC_BYTES);
        for (int i = 0; i < 3; i++) {
            // Each body such as <n>0</n> is 8 characters, the inbound size used in the byte count
            // below.
            HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + listener.getListenerPort() + "/m1", "<n>" + i + "</n>");
            assertEquals(200, con.getResponseCode());
            GatewayTestServer.readAll(con.getInputStream());
        }
        // Minute buckets fill asynchronously, so this polls until the three requests show or five
        // seconds pass, and the assertEquals reports any shortfall.
        long deadline = System.currentTimeMillis() + 5000;
        while (total(monitoring.getMinuteBuckets()) < minuteBefore + 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(minuteBefore + 3, total(monitoring.getMinuteBuckets()));
        // The second buckets are compared as an absolute 3, so the test counts on them holding
        // only this test's requests.
        assertEquals(3, total(monitoring.getSecondBuckets()));
        assertEquals(3, seen.size());
        // The first gateway entry over the whole time range; its request count must equal the
        // minute buckets' total.
        Gateway gateway = monitoring.getGatewayStats(0, Long.MAX_VALUE).values().iterator().next();
        assertEquals(minuteBefore + 3, gateway.getRequests());
        // the document counters count the three proxied documents, 8 bytes in and 16 back each
        assertEquals(proxiesBefore + 3, StatisticsManager.getCounterValue(StatisticsManager.DOC_PROXIES));
        // 72 = 3 × (8 bytes in + 16 bytes back).
        assertEquals(charsBefore + 72, StatisticsManager.getCounterValue(StatisticsManager.DOC_BYTES));
        // the minute task took a JVM snapshot when the configuration loaded
        assertTrue(gateway.getCurMem() > 0);
        // the directory's statistics count the three exchanges with the size of the message last
        // processed, the 16-byte answer
        AbstractNodeStats stats = monitoring.getMonitor(vd.getId());
        // Called before the getters so that the totals cover the three exchanges; 48 = 3 × 16, the
        // answer size counted once per exchange.
        stats.recalculate();
        assertEquals(3, stats.getRequests());
        assertEquals(48, stats.getTotalSize());
    }

    @Test
    public void backendErrorCountsAsMonitoringError() throws Exception {
        MonitoringManager monitoring = MonitoringManager.getInstance();
        // A backend on an ephemeral loopback port that answers every request with status 500 and,
        // through length -1, no body.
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
            // Baseline of the error counts, because only the change is checked.
            long errorsBefore = errors(monitoring.getMinuteBuckets());
            HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + listener.getListenerPort() + "/m2", "<n/>");
            // Any status of 500 or more passes, not just the backend's exact 500.
            assertTrue(con.getResponseCode() >= 500);
            long deadline = System.currentTimeMillis() + 5000;
            // Polls until the error count changes at all, then requires the rise to be exactly
            // one.
            while (errors(monitoring.getMinuteBuckets()) == errorsBefore && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(errorsBefore + 1, errors(monitoring.getMinuteBuckets()));
        } finally {
            // In finally so the failing server's port is released even when an assertion fails.
            failing.stop(0);
        }
    }

    /**
     * The record of a request splits the time from its receipt to the end of its answer: receipt 1000, request read 1020,
     * sent on 1030, remote answer 1130, answer read 1140, answer handed to the client 1150, done 1200.
     */
    @Test
    public void transactionRecordSpansFromReceiptToAnswer() {
        // The setters take the description's timestamps in order, and each latency is the gap
        // between neighbouring timestamps: for example server request 1130 − 1030 = 100, client
        // response 1200 − 1150 = 50, and total 1200 − 1000 = 200.
        ProcessState state = new ProcessState();
        state.setReceivedTime(1000);
        state.setStartTime(1020);
        state.setElapsed(1030);
        state.setQueueTime(1130);
        state.setEndTime(1140);
        state.setLastAccess(1150);
        state.setCreatedTime(1200);
        TransactionRecord record = new TransactionRecord(state);
        assertEquals(200, record.getTotalLatency());
        assertEquals(20, record.getClientRequestLatency());
        assertEquals(10, record.getSentryRequestLatency());
        assertEquals(100, record.getServerRequestLatency());
        assertEquals(10, record.getServerResponseLatency());
        assertEquals(10, record.getSentryResponseLatency());
        assertEquals(50, record.getClientResponseLatency());
    }

    /** A request the gateway answers itself (a redirect task) has a total latency from its receipt to its answer. */
    @Test
    public void answerFromTheGatewayHasATotalLatency() throws Exception {
        Redirect redirect = new Redirect();
        // Port 9 only fills the Location header of the answer; the test checks for the 302 and
        // never contacts that target.
        redirect.setLocation("http://127.0.0.1:9/moved");
        TaskListManager tlm = TaskListManager.getInstance();
        TaskList list = tlm.createTaskList("monitoredRedirect");
        redirect.setReferenceName(tlm.uniqueTaskName("monitoredRedirectTask"));
        redirect.setDisplayName(redirect.getReferenceName());
        redirect.setEnabled(true);
        tlm.addTask(redirect);
        // The list refers to the task by its reference name only, so the task is registered with
        // the manager under that same name.
        list.addTaskReferenceName(redirect.getReferenceName());
        tlm.addTaskList(list);
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("m4", listener, backend);
        vd.setRequestProcessName(list.getReferenceName());
        vd.setRequestProcessType(ProcessType.TASK_LIST);
        // The 302 expected below depends on the node being persisted with its request processing
        // switched to the redirect task list.
        NamespaceManager.getInstance().persistNode(vd);
        HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + listener.getListenerPort() + "/m4", "<n/>");
        con.setInstanceFollowRedirects(false);
        assertEquals(302, con.getResponseCode());
        // Waits for statistics named m4Project; any latency of zero or more shows a total latency
        // was recorded for a request the gateway answered itself.
        Policy policy = policyStats("m4Project");
        assertTrue("total latency " + policy.getTotalMinLatency(), policy.getTotalMinLatency() >= 0);
    }

    /**
     * Polls the policy statistics over the whole time range every 50 ms for up to five seconds,
     * sleeping before the first look, and fails with the policy name when nothing appears.
     */
    private static Policy policyStats(String name) throws Exception {
        MonitoringManager monitoring = MonitoringManager.getInstance();
        long deadline = System.currentTimeMillis() + 5000;
        Policy policy = null;
        while (policy == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            policy = monitoring.getPolicyStats(0, Long.MAX_VALUE, 0).get(name);
        }
        assertTrue("no statistics of " + name, policy != null);
        return policy;
    }

    /**
     * Sums error counts over all buckets; an empty list gives 0.
     */
    private static long errors(List<MonitoringSample> buckets) {
        long n = 0;
        for (MonitoringSample s : buckets) {
            n += s.getErrorCount();
        }
        return n;
    }

    /**
     * Sums request counts over all buckets; an empty list gives 0.
     */
    private static long total(List<MonitoringSample> buckets) {
        long n = 0;
        for (MonitoringSample s : buckets) {
            n += s.getRequestCount();
        }
        return n;
    }
}
