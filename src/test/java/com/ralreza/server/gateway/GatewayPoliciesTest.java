/*
 * Tests two gateway manager policies against a local HTTP backend from GatewayTestServer, which
 * records every request it gets in seen. The cache test uses get to repeat the receiver's steps:
 * look up, serve on a hit, otherwise fetch from the backend, store and release. Counting seen then
 * shows whether the backend was reached. The schedule test registers a remote policy, a document
 * and a scheduled policy, then polls seen for the request. Both tests clear seen first, since the
 * log is static and shared.
 */
package com.ralreza.server.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.process.task.TaskListManager;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gateway manager's policies. The response cache of a cache policy: The HTTP receiver reaches the cache only
 * past its CACHE feature check (useCache before the remote, cacheResponse after it); this enters right after that
 * check and does what the receiver does there, for two identical GETs.
 */
public class GatewayPoliciesTest {

    private static HttpServer backend;
    private static final List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();

    @BeforeClass
    public static void startServer() throws Exception {
        // The gateway test server is started before the backend is created.
        GatewayTestServer.start();
        backend = GatewayTestServer.backend(seen);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop(0);
    }

    /** One GET as the receiver handles it: served from the cache when it holds the entry, else fetched and stored. */
    private static byte[] get(CachePolicy policy, String uri) throws Exception {
        ResponseCache cache = ResponseCache.getInstance();
        ProcessState state = new ProcessState();
        state.setHttpMethod("GET");
        state.setRequestUri(uri);
        DataFunnel funnel = new DataFunnel(DataFunnel.EMPTY_BYTES, null);
        // A hit needs both the entry and the lookup rules; if either fails, the request is treated
        // as a miss and goes to the backend.
        if (cache.isCached(state, policy) && cache.passesLookupRules(state, policy)) {
            cache.serveFromCache(state, funnel, policy);
            // On a hit the funnel holds the cached body, and the backend is never called.
            return funnel.getBytes();
        }
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.getAddress().getPort() + uri).openConnection();
        // Status and content type are set on the state before the store decision, so the policy's
        // content-type filter sees them.
        state.setStatusCode(con.getResponseCode());
        state.setContentType(con.getContentType());
        funnel.setBytes(GatewayTestServer.readAll(con.getInputStream()));
        // The response is stored only when this check is true; for the first GET, with no entry
        // yet, it must be, or the second GET could not be a hit.
        if (ResponseCache.isCachedResponseStale(state, policy, null)) {
            cache.storeResponse(state, funnel, policy);
        }
        // Runs on every miss, whether or not the response was stored.
        cache.releasePendingFill(state);
        return funnel.getBytes();
    }

    @Test
    public void secondIdenticalGetIsServedFromTheCache() throws Exception {
        CachePolicy policy = new CachePolicy();
        policy.setReferenceName("itemCache");
        policy.setDisplayName("itemCache");
        policy.setEnabled(true);
        // Ten minutes: far longer than the test, so the entry cannot expire between the two GETs.
        policy.setCacheTimeout(10);
        policy.setTimeUnit(TimeUnit.MINUTES);
        // The wildcard accepts any content type the backend returns.
        policy.setContentTypes(Collections.singleton("*/*"));
        GatewayManager.getInstance().addCachePolicy(policy);
        // The instance held by the manager is used, not the local object.
        CachePolicy stored = GatewayManager.getInstance().getCachePolicy("itemCache");
        seen.clear();

        byte[] first = get(stored, "/cached/item");
        byte[] second = get(stored, "/cached/item");
        assertEquals("backend:", new String(first, "UTF-8"));
        assertArrayEquals(first, second);
        // One backend request for two GETs, so the second came from the cache.
        assertEquals(1, seen.size());
        // A different URI is a different entry, so it misses and reaches the backend: the count
        // goes from 1 to 2.
        assertTrue(get(stored, "/cached/other").length > 0);
        assertEquals(2, seen.size());
    }

    /** A scheduled policy sends its document through its remote policy on its period. */
    @Test
    public void scheduledPolicySendsItsDocumentToTheRemote() throws Exception {
        HttpRemotePolicy remote = new HttpRemotePolicy();
        remote.setReferenceName("scheduleRemote");
        remote.setDisplayName("scheduleRemote");
        remote.setRemoteServerIp("127.0.0.1");
        remote.setRemoteServerPort(backend.getAddress().getPort());
        remote.setEnabled(true);
        CommunicationManager.getInstance().addHttpRemotePolicy(remote);
        Document document = new Document();
        document.setReferenceName("ping.xml");
        document.setDisplayName("ping.xml");
        document.setDocument("<ping>scheduled</ping>".getBytes(StandardCharsets.UTF_8));
        TaskListManager.getInstance().addDocument(document);
        ScheduledPolicy policy = new ScheduledPolicy();
        policy.setReferenceName("pingSchedule");
        policy.setDisplayName("pingSchedule");
        policy.setDocument("ping.xml");
        policy.setRemotePolicy("scheduleRemote");
        policy.setRemotePath("/scheduled");
        policy.setUsePeriod(true);
        // Together with seconds, a period of 1 second, so a request should come well within the 10
        // s wait below.
        policy.setPeriod(1);
        policy.setTimeUnit(TimeUnit.SECONDS);
        policy.setEnabled(true);
        seen.clear();
        GatewayManager.getInstance().addScheduledPolicy(policy);
        try {
            // Polls every 100 ms for up to 10 s; the finally block removes the policy even on
            // failure, so it stops sending after the test.
            long end = System.currentTimeMillis() + 10000;
            while (seen.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
        } finally {
            GatewayManager.getInstance().removeScheduledPolicy("pingSchedule");
        }
        // If nothing arrived, get(0) throws and the test fails.
        assertEquals("/scheduled", seen.get(0).uri);
        assertEquals("<ping>scheduled</ping>", seen.get(0).body);
    }
}
