/*
 * Checks the two grouping policies against two HTTP backends in this JVM, each logging what it
 * receives. One test puts a round-robin remote group in front of backends A and B and counts the
 * requests each one got. The other test puts a listener group over two HTTP listeners and posts
 * through both of them to one directory. Both tests count on backend A's log, so each clears the
 * logs it counts after setup and before sending.
 */
package com.ralreza.server.listener.group;

import static org.junit.Assert.assertEquals;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.groupremote.Strategy;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Several listeners as one (group listener) and several remotes as one (group remote). */
public class GroupPolicyTest {

    private static HttpServer backendA;
    private static HttpServer backendB;
    /**
     * Filled by the backends as requests arrive and read by the tests; static, so both tests share
     * them.
     */
    private static final List<GatewayTestServer.Seen> seenA = GatewayTestServer.newLog();
    private static final List<GatewayTestServer.Seen> seenB = GatewayTestServer.newLog();

    @BeforeClass
    public static void startServer() throws Exception {
        // Must come before the backends and policies, which need the server's managers running.
        GatewayTestServer.start();
        backendA = GatewayTestServer.backend(seenA);
        backendB = GatewayTestServer.backend(seenB);
    }

    @AfterClass
    public static void stopBackends() {
        backendA.stop(0);
        backendB.stop(0);
    }

    /**
     * Posts XML, requires a 200 status, and returns the body decoded as UTF-8.
     */
    private static String post(int port, String path, String xml) throws Exception {
        HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + port + path, xml);
        assertEquals(200, con.getResponseCode());
        return new String(GatewayTestServer.readAll(con.getInputStream()), "UTF-8");
    }

    @Test
    public void groupRemoteSpreadsRequestsRoundRobin() throws Exception {
        CommunicationManager cm = CommunicationManager.getInstance();
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        // Sets up the directory, its listener and a remote for backend A; the group below refers
        // to that remote by the name roundRobinRemote.
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("roundRobin", listener, backendA);
        HttpRemotePolicy memberB = new HttpRemotePolicy();
        memberB.setReferenceName("roundRobinRemoteB");
        memberB.setDisplayName("roundRobinRemoteB");
        memberB.setRemoteServerIp("127.0.0.1");
        memberB.setRemoteServerPort(backendB.getAddress().getPort());
        memberB.setProcessResponse(true);
        memberB.setEnabled(true);
        // The second member is registered before the group that names it.
        cm.addHttpRemotePolicy(memberB);
        GroupRemotePolicy group = new GroupRemotePolicy();
        group.setReferenceName("roundRobinGroup");
        group.setDisplayName("roundRobinGroup");
        group.setProtocolType(Protocol.HTTP);
        group.setStrategy(Strategy.ROUND_ROBIN);
        group.setRemotePolicyNames(Arrays.asList("roundRobinRemote", "roundRobinRemoteB"));
        group.setEnabled(true);
        cm.addGroupRemotePolicy(group);
        // The directory is pointed at the group and persisted through NamespaceManager.
        vd.setRemotePolicyName("roundRobinGroup");
        NamespaceManager.getInstance().persistNode(vd);
        // Cleared after setup, so only the four posts below are counted.
        seenA.clear();
        seenB.clear();

        for (int i = 0; i < 4; i++) {
            // Each reply is the body with a "backend:" prefix, so every post made the round trip;
            // four posts are expected to split two and two between the members.
            assertEquals("backend:<n>" + i + "</n>", post(listener.getListenerPort(), "/roundRobin", "<n>" + i + "</n>"));
        }
        assertEquals(2, seenA.size());
        assertEquals(2, seenB.size());
    }

    @Test
    public void groupListenerServesTheDirectoryOnEachMember() throws Exception {
        CommunicationManager cm = CommunicationManager.getInstance();
        // A second listener on its own free port, with no directory of its own.
        HttpListenerPolicy second = new HttpListenerPolicy();
        second.setReferenceName("secondListener");
        second.setDisplayName("secondListener");
        second.setListenerIp("127.0.0.1");
        second.setListenerPort(GatewayTestServer.freePort());
        second.setEnabled(true);
        cm.addHttpListenerPolicy(second);
        HttpListenerPolicy first = new HttpListenerPolicy();
        first.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("eachMember", first, backendA);
        GroupListenerPolicy group = new GroupListenerPolicy();
        group.setReferenceName("listenerGroup");
        group.setDisplayName("listenerGroup");
        // The first member is named from the listener proxy set up; the second by the name
        // registered above.
        group.setListenerPolicies(Arrays.asList(first.getReferenceName(), "secondListener"));
        group.setEnabled(true);
        cm.addGroupListenerPolicy(group);
        // The directory is served on every member listener of the group rather than on the first
        // listener alone.
        vd.setListenerPolicyName("listenerGroup");
        NamespaceManager.getInstance().persistNode(vd);
        seenA.clear();

        // The same directory answers on both listeners, and both requests reach backend A, since
        // the directory's remote is unchanged.
        assertEquals("backend:<a/>", post(first.getListenerPort(), "/eachMember", "<a/>"));
        assertEquals("backend:<b/>", post(second.getListenerPort(), "/eachMember", "<b/>"));
        assertEquals(2, seenA.size());
    }
}
