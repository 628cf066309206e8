package com.ralreza.web.tapestry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.HostAclPolicy;
import com.ralreza.server.listener.HostAclPolicyStore;
import com.ralreza.server.listener.IpAcl;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.UserPolicy;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.tapestry5.dom.Document;
import org.apache.tapestry5.test.PageTester;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The host ACL policy pages behind the licence check: the server runs in-process (unlicensed), an
 * admin session is opened through the access manager, and Tapestry's page tester enters the
 * application after the session filter.
 */
public class HostAclPagesIT {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static PageTester tester;

    @BeforeClass
    public static void startServer() throws Exception {
        File base = new File(folder.getRoot(), "base");
        LicensePageIT.layOut(base);
        System.setProperty("com.ralreza.ssl", "true");
        Thread server = new Thread(() -> XmlServer.main(new String[] {base.getAbsolutePath()}));
        server.setDaemon(true);
        server.start();
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        while (!initialized() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(initialized());

        UserPolicy admin = new UserPolicy();
        admin.setReferenceName("hostadmin");
        admin.setDisplayName("hostadmin");
        admin.setPassword("Host-Adm1n-Passw0rd");
        admin.setSuperUser(true);
        AccessManager.getInstance().addUserPolicy(admin);

        tester = new PageTester("com.ralreza.web.tapestry", "app", "src/main/base/webapp");
    }

    private static boolean initialized() {
        try {
            return XmlServer.getInstance().isInitialized();
        } catch (Exception e) {
            return false;
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (tester != null) {
            tester.shutdown();
        }
        if (initialized()) {
            XmlServer.getInstance().shutdown();
        }
    }

    private static void signIn() {
        AccessManager accessManager = AccessManager.getInstance();
        accessManager.createSession(accessManager.getUserPolicy("hostadmin"), "session-" + System.nanoTime(),
                ConnectionInterface.WEB_ADMIN, "hostadmin", 0);
    }

    private static Document create(String name, String hosts) {
        signIn();
        Document list = tester.renderPage("acl/host/HostPolicies");
        Document page = tester.clickSubmit(list.getElementById("new"), new HashMap<String, String>());
        Map<String, String> values = new HashMap<>();
        values.put("name", name);
        values.put("mode", "DENY");
        values.put("hosts", hosts);
        return tester.clickSubmit(page.getElementById("create"), values);
    }

    @Test
    public void aHostPolicyIsCreatedListedAndDeleted() throws Exception {
        Document listed = create("partners", "a.example.org, 192.0.2.7");

        HostAclPolicy stored = new HostAclPolicyStore().get("partners");
        assertEquals(new LinkedHashSet<>(Arrays.asList("a.example.org", "192.0.2.7")), stored.getHosts());
        assertEquals(IpAcl.Permission.DENY, stored.getMode());
        assertTrue(listed.toString(), listed.toString().contains("partners"));

        Map<String, String> values = new HashMap<>();
        values.put("checked", "on");
        tester.clickSubmit(listed.getElementById("delete"), values);
        assertNull(new HostAclPolicyStore().get("partners"));
    }

    @Test
    public void anInvalidHostIsRefusedWithTheMessage() throws Exception {
        String page = create("bad", "good.example.org, bad host!").toString();

        assertTrue(page, page.contains("Invalid hosts: bad host!"));
        assertNull(new HostAclPolicyStore().get("bad"));
    }
}
