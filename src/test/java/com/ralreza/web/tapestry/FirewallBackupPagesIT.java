package com.ralreza.web.tapestry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.XmlServer;
import com.ralreza.server.network.FirewallManager;
import com.ralreza.server.repository.BackupPolicy;
import com.ralreza.server.repository.BackupPolicyRepository;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.tapestry5.dom.Document;
import org.apache.tapestry5.dom.Element;
import org.apache.tapestry5.test.PageTester;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Firewall and backup policy pages behind the licence check (off an appliance, so no iptables
 * runs): the server runs in-process, unlicensed, and Tapestry's page tester drives the pages.
 */
public class FirewallBackupPagesIT {

    private static final String USER = "fwuser";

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
        UserPolicy user = new UserPolicy();
        user.setReferenceName(USER);
        user.setDisplayName(USER);
        user.setPassword("FirstPassword1");
        user.setSuperUser(true);
        AccessManager.getInstance().addUserPolicy(user);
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

    /** Signs the user in, renders the page and submits its form with the given button and fields. */
    private static String submit(String page, String form, String button, Map<String, String> values)
            throws Exception {
        AccessManager accessManager = AccessManager.getInstance();
        accessManager.createSession(accessManager.getUserPolicy(USER), "session-" + System.nanoTime(),
                ConnectionInterface.WEB_ADMIN, USER, 0);
        Document document = tester.renderPage(page);
        Element submit = document.getElementById(button);
        assertNotNull(document.toString(), submit);
        Document result = tester.clickSubmit(submit, values);
        return result.toString();
    }

    @Test
    public void theFirewallSettingIsStored() throws Exception {
        assertFalse(FirewallManager.getInstance().getFirewallPolicy("System").isIpForwardingEnabled());
        Map<String, String> values = new HashMap<>();
        values.put("ipForwardingEnabled", "on");

        String text = submit("fw/Settings", "settingsForm", "apply", values);

        assertTrue(text, text.contains("The policy was saved."));
        assertTrue(FirewallManager.getInstance().getFirewallPolicy("System").isIpForwardingEnabled());
    }

    @Test
    public void aFilteringRuleNeedsASourceOrDestinationAndTheFirewallLicence() throws Exception {
        int rules = FirewallManager.getInstance().getFilteringRules().length;
        String empty = submit("fw/FilterRule", "filterRuleForm", "create", new HashMap<>());
        assertTrue(empty, empty.contains("Give a source or a destination."));

        Map<String, String> values = new HashMap<>();
        values.put("sourceIp", "10.1.2.3");
        String refused = submit("fw/FilterRule", "filterRuleForm", "create", values);
        assertTrue(refused, refused.contains(ResourceBundleWrapper.LOGGING.getString("FW_NOT_LICENSED")));
        assertEquals(rules, FirewallManager.getInstance().getFilteringRules().length);
    }

    @Test
    public void aBackupPolicyIsStoredAndAMissingServerIsRefused() throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("displayName", "nightly");
        values.put("target", "FTP_SERVER");
        values.put("username", "backup");
        String refused = submit("backup/BackupPolicy", "backupPolicyForm", "create", values);
        assertTrue(refused, refused.contains("This field is required."));
        assertNull(new BackupPolicyRepository().get("nightly"));

        values.put("server", "127.0.0.1");
        values.put("directory", "/backups");
        String created = submit("backup/BackupPolicy", "backupPolicyForm", "create", values);
        assertNotNull(created, new BackupPolicyRepository().get("nightly"));

        BackupPolicy stored = new BackupPolicyRepository().get("nightly");
        assertEquals("127.0.0.1", stored.getServer());
        assertEquals("/backups", stored.getDirectory());
        String list = tester.renderPage("backup/BackupPolicies").toString();
        assertTrue(list, list.contains("nightly") && list.contains("FTP server"));
    }

    @Test
    public void theDateTimePageShowsTheServersTimeZone() throws Exception {
        Document page = tester.renderPage("DateTime");

        assertEquals(java.util.TimeZone.getDefault().getID(), page.getElementById("timeZone").getChildMarkup());
    }

    @Test
    public void theConfigurationBackupIsScheduledAndAShortPasswordIsRefused() throws Exception {
        BackupPolicy policy = new BackupPolicy();
        policy.setReferenceName("configs");
        policy.setDisplayName("configs");
        com.ralreza.server.repository.BackupManager.getInstance().addBackupPolicy(policy);
        Map<String, String> values = new HashMap<>();
        values.put("enabled", "on");
        values.put("backupPolicyName", "configs");
        values.put("interval", "WEEKLY");
        values.put("days", "1,3");
        values.put("timeOfDay", "02:30");
        values.put("configFilePassword", "short");
        values.put("configFilePasswordConfirm", "short");
        String refused = submit("system/configuration/BackupConfig", "backupConfigForm", "apply", values);
        assertTrue(refused, refused.contains("The value is shorter than 6 characters."));

        values.put("configFilePassword", "Backup-Pass1");
        values.put("configFilePasswordConfirm", "Backup-Pass1");
        String saved = submit("system/configuration/BackupConfig", "backupConfigForm", "apply", values);
        assertTrue(saved, saved.contains("The policy was saved."));
        com.ralreza.server.repository.BackupConfiguration stored =
                com.ralreza.server.repository.BackupManager.getInstance().getBackupConfiguration();
        assertTrue(stored.isEnabled());
        assertEquals("configs", stored.getBackupPolicyName());
        assertEquals("02:30", stored.getTime());
        assertEquals(com.ralreza.server.repository.Interval.WEEKLY, stored.getInterval());
        assertEquals("[1, 3]", stored.getDays().toString());
    }

    @Test
    public void theConfigurationOverviewRendersItsTreeAndExportButtons() throws Exception {
        AccessManager accessManager = AccessManager.getInstance();
        accessManager.createSession(accessManager.getUserPolicy(USER), "session-" + System.nanoTime(),
                ConnectionInterface.WEB_ADMIN, USER, 0);
        Document page = tester.renderPage("system/configuration/Overview");
        assertNotNull(page.toString(), page.getElementById("overviewTree"));
        assertEquals("/gdmExportPolicies.do", page.getElementById("overviewExport").getAttribute("data-url"));
        assertNotNull(page.getElementById("loadPolicies"));
    }
}
