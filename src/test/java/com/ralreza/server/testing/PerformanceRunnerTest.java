/*
 * Checks a performance run end to end. The class setup starts the gateway test server and a local
 * HTTP backend that appends each request it receives to the shared seen log. It then registers a
 * remote policy named perfRemote that points at that backend, and a stored document perfDoc. The
 * test runs a policy naming both and ties the counts together: two virtual clients times three
 * iterations must give six requests in the results and six entries in the backend log, with the
 * path and body the policy set.
 */
package com.ralreza.server.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.process.task.TaskListManager;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The performance tester past its licence check (the web page's run): virtual clients send a
 * stored document through an HTTP remote policy to a backend.
 */
public class PerformanceRunnerTest {

    /**
     * Filled by the backend handler made in start, so every request the backend receives lands
     * here; the test reads it only after runPolicy has returned.
     */
    private static final List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();
    private static HttpServer backend;

    @BeforeClass
    public static void start() throws Exception {
        GatewayTestServer.start();
        backend = GatewayTestServer.backend(seen);
        HttpRemotePolicy remote = new HttpRemotePolicy();
        remote.setReferenceName("perfRemote");
        remote.setDisplayName("perfRemote");
        remote.setRemoteServerIp("127.0.0.1");
        // The backend listens on a port chosen when it starts, so the remote policy takes that
        // port at run time rather than a fixed number.
        remote.setRemoteServerPort(backend.getAddress().getPort());
        remote.setEnabled(true);
        CommunicationManager.getInstance().addHttpRemotePolicy(remote);
        Document doc = new Document();
        doc.setReferenceName("perfDoc");
        doc.setDisplayName("perfDoc");
        doc.setDocument("<order id=\"7\"/>".getBytes(StandardCharsets.UTF_8));
        TaskListManager.getInstance().addDocument(doc);
    }

    @AfterClass
    public static void stop() {
        backend.stop(0);
    }

    @Test
    public void virtualClientsSendTheDocumentToTheRemote() throws Exception {
        PerformancePolicy policy = new PerformancePolicy();
        policy.setReferenceName("perf");
        policy.setDisplayName("perf");
        policy.setDocument("perfDoc");
        policy.setRemotePolicy("perfRemote");
        policy.setRemotePath("/load");
        // With ITERATIONS mode, 2 clients and 3 iterations, the expected total is 2 × 3 = 6, which
        // both the results and the backend log below must match.
        policy.setVirtualClients(2);
        policy.setRunMode(PerformancePolicy.RunMode.ITERATIONS);
        policy.setIterations(3);
        Results results = new Results();

        PerformanceRunner.runPolicy(policy, false, results);

        assertEquals(6, results.getRequests());
        assertEquals(0, results.getErrors());
        assertTrue(results.getMinTime() <= results.getMaxTime() && results.getThroughput() > 0);
        assertEquals(6, seen.size());
        assertEquals("/load", seen.get(0).uri);
        assertTrue(seen.get(0).body, seen.get(0).body.contains("<order id=\"7\"/>"));
    }
}
