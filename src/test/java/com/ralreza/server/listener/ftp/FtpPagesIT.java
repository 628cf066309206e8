/*
 * Drives the admin web pages through WebAdminTestShell to create an FTP listener and one FTP user,
 * then edit the listener. It then checks the stored policy and moves a file through an adapter
 * built from that policy to an Apache FtpServer remote on loopback. Form bodies are built by hand,
 * with the compression selects read from each page first, so every post carries what a browser
 * would send. The remote, its home directory and the local user are set up once for the class; the
 * remote and the shell are stopped after all tests.
 */
package com.ralreza.server.listener.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The FTP listener and FTP user pages behind the licence check (the server in-process, unlicensed),
 * in front of an FTP server (Apache FtpServer in this JVM). The listener the pages made is started
 * from behind its FTP_PGP check: the adapter that FtpListener.startListener creates once it is granted.
 */
public class FtpPagesIT {
    private static WebAdminTestShell shell;
    private static org.apache.ftpserver.FtpServer remote;
    private static File remoteHome;
    private static int remotePort;

    @BeforeClass
    public static void start() throws Exception {
        // Starts the in-process server that serves the admin pages; the name is passed as given.
        shell = new WebAdminTestShell("ftp");
        remoteHome = Files.createTempDirectory("ftp-remote").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser bob = new BaseUser();
        bob.setName("bob");
        bob.setPassword("secret");
        bob.setHomeDirectory(remoteHome.getPath());
        bob.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(bob);
        factory.setUserManager(users);
        remote = factory.createServer();
        remote.start();
        remotePort = factory.getListener("default").getPort();

        // The local user that the FTP user created on the pages refers to; its password is the one
        // sent at login later.
        UserPolicy dave = new UserPolicy();
        dave.setReferenceName("dave");
        dave.setDisplayName("dave");
        dave.setPassword("davepw12");
        AccessManager.getInstance().addUserPolicy(dave);
    }

    @AfterClass
    public static void stop() throws Exception {
        remote.stop();
        shell.stop();
    }

    /**
     * Builds the listener form: the same name goes into name and oldName, and the remote is always
     * this class's remote on loopback, so only name, port, comment and the page's compression
     * choices vary between create and save.
     */
    private static String server(String page, String name, int port, String comment) throws Exception {
        return "name=" + name + "&oldName=" + name + "&listenerIP=127.0.0.1&listenerPort=" + port
                + "&remoteHost=127.0.0.1&remotePort=" + remotePort + "&usePasvIp=true&listenerReadTimeout=5"
                + "&ipAclPolicy=Unrestricted&userPolicyRule=1" + compression(page) + "&comment=" + comment;
    }

    /** The compression selects as a browser posts them from the page: the selected option, else the first. */
    private static String compression(String page) throws Exception {
        // Collects one field pair per select, each starting with an ampersand so it can be
        // appended straight to a form body.
        String form = "";
        for (String select : new String[] {"compressionPut", "compressionGet"}) {
            // Non-greedy, so it stops at the first closing select; without DOTALL the dot stops at
            // line breaks, so a select is only found when its options sit on one line of the page.
            Matcher options = Pattern.compile("<select name=\"" + select + "\">(.*?)</select>").matcher(page);
            // The page is the failure message, so a missing select shows what was served.
            assertTrue(page, options.find());
            Matcher option = Pattern.compile("<option value=\"([^\"]*)\"( selected)?").matcher(options.group(1));
            String value = null;
            while (option.find()) {
                // The first option is kept as a fallback and any selected option overwrites it:
                // with options a, b selected, c the result is b, with none selected it is a, and
                // with several selected the last one wins.
                if (value == null || option.group(2) != null) {
                    value = option.group(1);
                }
            }
            // Encoded because option values go into a form body where characters such as & or =
            // would break the pairs.
            form += "&" + select + "=" + URLEncoder.encode(value, "UTF-8");
        }
        return form;
    }

    @Test
    public void ftpListenerMadeOnThePagesMovesAFileWithAnEpsvSession() throws Exception {
        // The new-listener page is fetched both to check where it posts and to read its
        // compression defaults.
        String page = shell.get("/newFtpServer.do");
        assertTrue(page.contains("action=\"createFtpServer.do\""));
        int port = WebAdminTestShell.freePort();
        // newPolicy=true is added only when creating; the later save posts the same body without
        // it.
        String made = shell.post("/createFtpServer.do", "newPolicy=true&" + server(page, "ftp1", port, "first"));
        // stored, and left disabled by the listener's licence check
        assertTrue(made, made.contains("Ftpp feature not licensed"));
        // The listener exists once its page offers the save action.
        assertTrue(shell.get("/showFtpServer.do?oldName=ftp1").contains("action=\"saveFtpServer.do\""));
        // The user form takes its compression choices from that listener's new-user page, leaves
        // both PGP fields empty, and repeats the remote password for confirmation.
        String user = shell.post("/createFtpUser.do", "ftpServerName=ftp1&newUser=true&name=dave&localSystemUser=dave"
                + "&remoteUsername=bob&remotePassword=secret&confirmRemotePassword=secret&remoteIP=127.0.0.1&remotePort=" + remotePort
                + compression(shell.get("/newFtpUser.do?ftpServerName=ftp1")) + "&pgpPut=&pgpGet=&comment=");
        // back on the listener's page, which lists its new user
        assertTrue(user, user.contains("showFtpUser.do?ftpServerName=ftp1&amp;oldUserName=dave"));
        assertTrue(shell.get("/showFtpUser.do?ftpServerName=ftp1&oldUserName=dave").contains("action=\"saveFtpUser.do\""));
        // The save reads the listener's current page, so its compression selects carry the stored
        // values and only the comment changes.
        shell.post("/saveFtpServer.do", server(shell.get("/showFtpServer.do?oldName=ftp1"), "ftp1", port, "edited"));

        // Read back from CommunicationManager to show that the page values were stored.
        FtpPolicy policy = CommunicationManager.getInstance().requirePolicyOfType("ftp1", FtpPolicy.class);
        assertEquals("edited", policy.getComment());
        assertEquals(port, policy.getListenerPort());
        // With the first option posted as the default, the stored put compression is NONE.
        assertEquals(CompressionUtils.CompressionMode.NONE, policy.getPutCompressionModeEnum());

        // Started here by hand from the stored policy; the finally block stops it again so its
        // port is released even when an assertion fails.
        FtpAdapter gateway = new FtpAdapter(policy);
        gateway.startService();
        try {
            byte[] data = "made on the pages\n".getBytes(StandardCharsets.US_ASCII);
            try (MiniFtp client = new MiniFtp(port)) {
                client.epsv = true;
                // The login uses the local user's password, not the remote password entered on the
                // page.
                assertTrue(client.login("dave", "davepw12").startsWith("230"));
                assertTrue(client.store("pages.txt", data).startsWith("226"));
            }
            assertArrayEquals(data, Files.readAllBytes(new File(remoteHome, "pages.txt").toPath()));
            try (MiniFtp client = new MiniFtp(port)) {
                client.epsv = true;
                assertTrue(client.login("dave", "davepw12").startsWith("230"));
                assertArrayEquals(data, client.retrieve("RETR pages.txt"));
            }
            try (MiniFtp client = new MiniFtp(port)) {
                // A wrong local password is still refused through the listener the pages made.
                assertTrue(client.login("dave", "wrong").startsWith("530"));
            }
        } finally {
            gateway.stopService();
        }
    }
}
