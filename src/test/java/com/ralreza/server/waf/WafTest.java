/*
 * Exercises a WAF policy attached to a project. Setup registers a deny value type matching text
 * that contains <script, a header rule on X-Comment that uses it, and a policy holding that rule.
 * It then proxies the path /waf through a listener to a recording backend and stores the policy
 * name on the project that owns the proxy's virtual directory. Requests go out through the post
 * helper, and the size of the backend log shows which of them got through.
 */
package com.ralreza.server.waf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A WAF policy on a project: a request whose header matches a deny value type is refused, another passes. */
public class WafTest {

    private static HttpServer backend;
    /**
     * Filled by the backend handler; a request the WAF refuses never reaches the backend, so the
     * size of this list counts only the requests that passed.
     */
    private static final List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();
    private static HttpListenerPolicy listener;

    @BeforeClass
    public static void startServer() throws Exception {
        GatewayTestServer.start();
        backend = GatewayTestServer.backend(seen);
        WafManager waf = WafManager.getInstance();
        // The rule below refers to this type by its reference name scriptTag, so the type is
        // registered under that name before the policy is built.
        WafValueType script = waf.createWafValueType();
        script.setReferenceName("scriptTag");
        script.setDisplayName("scriptTag");
        // The surrounding .* let the pattern cover a value with text before and after the tag,
        // such as "hi <script>alert(1)</script>"; "plain words" has no <script and does not match.
        script.setExpression(".*<script.*");
        script.setDeny(true);
        waf.addWafValueType(script);
        WafRule rule = new WafRule();
        rule.setRuleType(WafRule.RuleType.HEADER);
        rule.setParameter("X-Comment");
        rule.setValueTypeName("scriptTag");
        List<WafRule> rules = new ArrayList<>();
        rules.add(rule);
        WafPolicy policy = waf.createWafPolicy();
        policy.setRules(rules);
        waf.addWafPolicy(policy);

        listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("waf", listener, backend);
        NamespaceManager nsm = NamespaceManager.getInstance();
        FSProjectNode project = nsm.getProjectOf(vd);
        // The policy is linked to the project found from the virtual directory, not to the
        // directory itself; both nodes are persisted afterwards so the proxy runs with the updated
        // project.
        project.setWafPolicyName(policy.getReferenceName());
        nsm.persistNode(project);
        nsm.persistNode(vd);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop(0);
    }

    private static HttpURLConnection post(String comment) throws Exception {
        // The port is read from the listener policy, so the request goes to whatever port that
        // listener was set up on.
        HttpURLConnection con = (HttpURLConnection) new java.net.URL("http://127.0.0.1:" + listener.getListenerPort() + "/waf").openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/xml");
        con.setRequestProperty("X-Comment", comment);
        con.getOutputStream().write("<note/>".getBytes("UTF-8"));
        // The connection is returned before any response is read; the caller's getResponseCode
        // call is what completes the exchange and waits for the answer.
        return con;
    }

    @Test
    public void matchingHeaderIsRefusedOtherPasses() throws Exception {
        // The log is static and shared by the class, so it is emptied first so that the counts
        // below refer only to this test.
        seen.clear();
        HttpURLConnection ok = post("plain words");
        assertEquals(200, ok.getResponseCode());
        assertEquals(1, seen.size());

        HttpURLConnection refused = post("hi <script>alert(1)</script>");
        // the default IDP rule for WAF events aborts the request
        assertEquals(500, refused.getResponseCode());
        // Still one entry: the refused request was stopped at the gateway and never reached the
        // backend.
        assertEquals(1, seen.size());
    }

    @Test
    public void valueTypeWithoutCategoryCanBeHashed() throws Exception {
        // A value type with no category set must still give an equals and hashCode that a HashSet
        // can use; contains succeeding shows the same instance is found again.
        WafValueType digits = WafManager.getInstance().createWafValueType();
        digits.setReferenceName("digits");
        digits.setExpression("[0-9]+");
        Set<WafValueType> types = new HashSet<>();
        types.add(digits);
        assertTrue(types.contains(digits));
    }
}
