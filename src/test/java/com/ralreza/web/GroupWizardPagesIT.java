/*
 * Starts an in-process server and Tapestry's PageTester over the webapp, then registers a
 * superuser and two HTTP listeners and two HTTP remotes for the wizards to group. Each test walks
 * a wizard by submitting one field map at every step, so each step picks up the fields it needs.
 * The test stops at the summary step or at an error page, then submits once more to save. The
 * saved result is checked in CommunicationManager, which all tests share, so each group uses its
 * own name.
 */
package com.ralreza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.group.GroupListenerPeer;
import com.ralreza.server.listener.group.GroupListenerPolicy;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.groupremote.Strategy;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.tapestry5.dom.Document;
import org.apache.tapestry5.internal.InternalConstants;
import org.apache.tapestry5.internal.test.TestableRequest;
import org.apache.tapestry5.test.PageTester;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The group listener and group remote wizards, driven by Tapestry's page tester with an admin
 * session of the in-process server (unlicensed). The protocol step offers only licensed protocols,
 * so the test posts the protocol as a licensed user's choice would.
 */
public class GroupWizardPagesIT {

    private static WebAdminTestShell shell;
    private static PageTester tester;

    @BeforeClass
    public static void start() throws Exception {
        shell = new WebAdminTestShell("netgroup");
        // Arguments are the application package, the application name and the webapp directory the
        // page templates are read from.
        tester = new PageTester("com.ralreza.web.tapestry", "app", "src/main/base/webapp");
        UserPolicy pages = new UserPolicy();
        pages.setReferenceName("groupPages");
        pages.setDisplayName("groupPages");
        pages.setPassword(WebAdminTestShell.PASSWORD);
        // A superuser, so the wizard pages allow the session that walk() opens for this user.
        pages.setSuperUser(true);
        AccessManager.getInstance().addUserPolicy(pages);
        CommunicationManager cm = CommunicationManager.getInstance();
        // Creates listeners web1 and web2 and remotes web1out and web2out, each on a free loopback
        // port; their names are the values posted as "policyNames".
        for (String name : new String[] { "web1", "web2" }) {
            HttpListenerPolicy listener = new HttpListenerPolicy();
            listener.setReferenceName(name);
            listener.setDisplayName(name);
            listener.setListenerIp("127.0.0.1");
            listener.setListenerPort(WebAdminTestShell.freePort());
            cm.addNetworkPolicy(listener);
            HttpRemotePolicy remote = new HttpRemotePolicy();
            remote.setReferenceName(name + "out");
            remote.setDisplayName(name + "out");
            remote.setRemoteServerIp("127.0.0.1");
            remote.setRemoteServerPort(WebAdminTestShell.freePort());
            cm.addNetworkPolicy(remote);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // The page tester is shut down before the server it renders against.
        tester.shutdown();
        shell.stop();
    }

    /**
     * Reads the arguments as alternating key and value: values("a", "1", "b", "2") gives {a=1,
     * b=2}. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> values(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Goes through the wizard's steps with the fields until its last step or a refused step. */
    private static Document walk(String wizard, Map<String, String> fields) {
        // Clears the BYPASS_ACTIVATION request attribute before the wizard's page is rendered.
        tester.getService(TestableRequest.class).setAttribute(InternalConstants.BYPASS_ACTIVATION, null);
        AccessManager access = AccessManager.getInstance();
        // A fresh admin session for each walk; the nanoTime suffix keeps session ids distinct.
        access.createSession(access.getUserPolicy("groupPages"), "session-" + System.nanoTime(), ConnectionInterface.WEB_ADMIN, "groupPages", 0);
        Document page = tester.renderPage(wizard);
        // At most 15 submissions. The loop ends at the summary step, marked by a "finish" element,
        // or at a page showing an "alert-danger" error; every step in between must contain the
        // "form" element.
        for (int i = 0; i < 15 && page.getElementById("finish") == null && !page.toString().contains("alert-danger"); i++) {
            assertTrue(page.toString(), page.getElementById("form") != null);
            page = tester.submitForm(page.getElementById("form"), fields);
        }
        return page;
    }

    @Test
    public void aGroupListenerMadeInTheWizardIsStoredAndStarted() throws Exception {
        Map<String, String> fields = values("displayName", "webGroup", "radioGroup", "HTTP", "policyNames", "web2");
        Document last = walk("group/GroupListenerWizard", fields);
        assertTrue(last.toString(), last.getElementById("summary").toString().contains("<td>Protocol</td><td>HTTP</td>"));

        // Submitting the summary step saves the group and redirects to the server list.
        String redirect = tester.submitFormAndReturnResponse(last.getElementById("form"), fields).getRedirectURL();

        assertEquals("/showServerList.do", redirect);
        GroupListenerPolicy stored = (GroupListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy("webGroup");
        assertEquals(Collections.singletonList("web2"), stored.getListenerPolicies());
        assertEquals(Protocol.HTTP, stored.getNetworkProtocol());
        assertTrue(stored.isEnabled());
        // An active GroupListenerPeer handler shows the saved group was also started.
        assertTrue(CommunicationManager.getInstance().getActiveHandler("webGroup") instanceof GroupListenerPeer);
    }

    @Test
    public void aGroupRemoteMadeInTheWizardIsStoredAndEdited() throws Exception {
        Map<String, String> fields = values("displayName", "outGroup", "strategyGroup", "ROUND_ROBIN", "radioGroup", "HTTP",
                "healthCheckMechanism", "HTTP", "healthCheckUrl", "/up", "retryDelay", "5", "connectionLimit", "0",
                "serverAffinity", "HEADER", "serverAffinityHeader", "X-Session", "policyNames", "web1out");
        Document last = walk("group/GroupRemoteWizard", fields);
        assertTrue(last.toString(), last.getElementById("summary").toString().contains("X-Session"));

        tester.submitFormAndReturnResponse(last.getElementById("form"), fields);

        GroupRemotePolicy stored = (GroupRemotePolicy) CommunicationManager.getInstance().getNetworkPolicy("outGroup");
        assertEquals(Strategy.ROUND_ROBIN, stored.getStrategy());
        assertEquals(Protocol.HTTP, stored.getProtocolType());
        assertEquals(GroupRemotePolicy.HealthCheckMechanism.HTTP, stored.getHealthCheckMechanism());
        assertEquals("/up", stored.getHealthCheckUrl());
        assertEquals(5, stored.getRetryDelay());
        assertEquals("X-Session", stored.getServerAffinityHeader());
        assertEquals(Collections.singletonList("web1out"), stored.getRemotePolicyNames());

        // The same map is reused for editing, with a new delay and a different member.
        fields.put("retryDelay", "7");
        fields.put("policyNames", "web2out");
        // The group's name in the page path opens the wizard on the stored group, so this submit
        // edits it instead of adding another.
        tester.submitFormAndReturnResponse(walk("group/GroupRemoteWizard/outGroup", fields).getElementById("form"), fields);
        stored = (GroupRemotePolicy) CommunicationManager.getInstance().getNetworkPolicy("outGroup");
        assertEquals(7, stored.getRetryDelay());
        assertEquals(Collections.singletonList("web2out"), stored.getRemotePolicyNames());
    }

    @Test
    public void aRetryDelayBelowOneIsRefusedWithTheMessage() throws Exception {
        // A retry delay of 0 makes walk() stop at the error page; the page must show the bundle's
        // range message.
        String page = walk("group/GroupRemoteWizard", values("displayName", "badGroup", "strategyGroup", "FAILOVER",
                "radioGroup", "HTTP", "healthCheckMechanism", "TCP", "retryDelay", "0")).toString();

        assertTrue(page, page.contains(ResourceBundleWrapper.LOGGING.getString("GRPOL_RETRY_OUT_OF_RANGE")));
        // Matched by display name, because the refused group must not have been stored under any
        // name.
        for (GroupRemotePolicy group : CommunicationManager.getInstance().listPoliciesOfType(GroupRemotePolicy.class)) {
            assertNotEquals("badGroup", group.getDisplayName());
        }
    }
}
