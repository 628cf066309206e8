/*
 * Drives the web admin pages of an in-process server to create SFTP listeners, SFTP remotes, SFTP
 * policies and known hosts policies, then checks what CommunicationManager stored and that the
 * created objects work against an embedded MINA SSHD SFTP server. start brings up the admin shell,
 * a remote that accepts one user and password pair and is rooted in a temporary directory, an SFTP
 * remote policy naming that server, and a local user for the listener login. Forms are posted as
 * URL-encoded strings and pages are checked by substring or regular expression, so field names and
 * markup must match the pages exactly. All tests share one CommunicationManager, so each uses its
 * own reference names.
 */
package com.ralreza.server.listener.sftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.process.GatewayDirectories;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SFTP listener page behind the licence check (the server in-process, unlicensed), in front of
 * an SFTP server (MINA SSHD in this JVM) named by an SFTP remote policy. The listener the page made
 * is started from behind its SFTP check: the daemon SftpListener.startListener starts once the
 * feature is granted.
 */
public class SftpPagesIT {
    private static WebAdminTestShell shell;
    /**
     * Embedded SFTP server that the remote policies made here point at.
     */
    private static SshServer remote;
    /**
     * Temporary root of the remote's files; tests read it directly to confirm uploads.
     */
    private static Path remoteHome;

    @BeforeClass
    public static void start() throws Exception {
        shell = new WebAdminTestShell("sftp");
        remoteHome = Files.createTempDirectory("sftp-remote");
        remote = SshServer.setUpDefaultServer();
        remote.setHost("127.0.0.1");
        remote.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only this pair is accepted; the remote policies below carry the same values.
        remote.setPasswordAuthenticator((user, password, session) -> "bob".equals(user) && "secret".equals(password));
        remote.setFileSystemFactory(new VirtualFileSystemFactory(remoteHome));
        remote.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        remote.start();
        // Registered by code rather than on a page, under the name the listener form's
        // sftpRemotePolicy field refers to.
        SftpRemotePolicy bob = new SftpRemotePolicy();
        bob.setReferenceName("sftpRemote1");
        bob.setDisplayName("sftpRemote1");
        bob.setRemoteServerIp("127.0.0.1");
        bob.setRemoteServerPort(remote.getPort());
        bob.setUsername("bob");
        bob.setPassword("secret");
        CommunicationManager.getInstance().addNetworkPolicy(bob);
        // Local user whose password the page-made listener accepts, because that form sets
        // allowClientPasswordAuth=true.
        UserPolicy erin = new UserPolicy();
        erin.setReferenceName("erin");
        erin.setDisplayName("erin");
        erin.setPassword("erinpw12");
        AccessManager.getInstance().addUserPolicy(erin);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stopped in reverse order of start.
        remote.stop(true);
        shell.stop();
    }

    @Test
    public void sftpListenerMadeOnItsPageTakesAPutAndAGet() throws Exception {
        String page = shell.get("/newSftpListener.do");
        assertTrue(page.contains("action=\"createSftpListener.do\""));
        // the page's first host key: the DSA key, which signs with ssh-dss
        Matcher firstKey = Pattern.compile("name=\"listenerSshKey\"><option value=\"\"></option><option value=\"([^\"]+)\"").matcher(page);
        assertTrue(firstKey.find());
        assertEquals(SshKeyManager.DSA_KEY_NAME, firstKey.group(1));
        int port = WebAdminTestShell.freePort();
        // Empty values leave optional fields unset; the new listener uses the captured DSA host
        // key and forwards through sftpRemote1.
        String made = shell.post("/createSftpListener.do", "new=true&displayName=sftp1&labels=&listenerIp=127.0.0.1"
                + "&listenerPort=" + port + "&listenerSshKey=" + firstKey.group(1)
                + "&ipAclPolicy=Unrestricted&errorTemplate=&sendResponseToClient=true&sftpRemotePolicy=sftpRemote1&banner=&allowClientPasswordAuth=true&localAcl=");
        // stored, and left disabled by the listener's licence check; the rows of the network policy list
        // (built past its SFTP licence check) open the listener and its remote
        CommunicationManager cm = CommunicationManager.getInstance();
        // Link URLs come from the same UI objects the policy list builds its rows from, and
        // fetching them must show each policy's edit form.
        String listenerLink = UiManagedObjectFactory.createUiManagedObject(cm.getNetworkPolicy("sftp1")).getLinkUrl();
        String remoteLink = UiManagedObjectFactory.createUiManagedObject(cm.getNetworkPolicy("sftpRemote1")).getLinkUrl();
        assertTrue(made, shell.get(listenerLink).contains("action=\"saveSftpListener.do\""));
        assertTrue(remoteLink, shell.get(remoteLink).contains("action=\"saveSftpRemote.do\""));
        SftpListenerPolicy policy = CommunicationManager.getInstance().requirePolicyOfType("sftp1", SftpListenerPolicy.class);
        assertEquals(port, policy.getListenerPort());

        // The listener is started by hand as a daemon, in the same way SftpListenerTest starts its
        // gateways.
        SftpListener listener = (SftpListener) policy.getPeer();
        SftpDaemon daemon = new SftpDaemon(policy, listener);
        daemon.startup(true);
        listener.setHandler(new ContextDefinition(GatewayDirectories.bind("sftp1", "sftp1", null)));
        SshClient client = SshClient.setUpDefaultClient();
        // The client offers only ssh-dss signatures, matching the DSA host key chosen on the form.
        client.setSignatureFactories(Collections.singletonList(BuiltinSignatures.dsa));
        client.start();
        try (ClientSession session = client.connect("erin", "127.0.0.1", port).verify(10000).getSession()) {
            session.addPasswordIdentity("erinpw12");
            session.auth().verify(10000);
            assertTrue(session.isAuthenticated());
            // an XML document: the project's default request filters take XML
            byte[] data = "<page>made on the page</page>\n".getBytes(StandardCharsets.US_ASCII);
            try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
                try (OutputStream out = sftp.write("page.xml")) {
                    out.write(data);
                }
                // The upload is checked on the remote's disk before it is read back through the
                // listener.
                assertArrayEquals(data, Files.readAllBytes(remoteHome.resolve("page.xml")));
                try (InputStream in = sftp.read("page.xml")) {
                    assertArrayEquals(data, in.readAllBytes());
                }
            }
        } finally {
            // Runs even when an assertion fails, so the client and the daemon on this port are
            // always stopped.
            client.stop();
            daemon.shutdownNow(true, 1000);
        }
    }

    @Test
    public void sftpRemoteAndSftpPolicyMadeOnTheirPagesAreStored() throws Exception {
        CommunicationManager cm = CommunicationManager.getInstance();
        assertTrue(shell.get("/newSftpRemote.do").contains("action=\"createSftpRemote.do\""));
        // Creates a remote with directory "in" that logs in with a fixed user and password.
        String made = shell.post("/createSftpRemote.do", "new=true&displayName=sftpRemote2&labels=&remoteServerIp=127.0.0.1"
                + "&remoteServerPort=" + remote.getPort() + "&directory=in&transferMode=BINARY&remoteAuth=NON_SYSTEM_USER"
                + "&username=bob&password=secret&sshKeyUsername=&remoteSshKey=&knownHosts=");
        // A successful create answers with the remote's edit form, so the save action must appear.
        assertTrue(made, made.contains("action=\"saveSftpRemote.do\""));
        SftpRemotePolicy stored = cm.requirePolicyOfType("sftpRemote2", SftpRemotePolicy.class);
        assertEquals(remote.getPort(), stored.getRemoteServerPort());
        assertEquals("secret", stored.getPassword());
        assertEquals("in", stored.getDirectory());

        // an SFTP policy holds its remote itself: it takes the remote's server, port and log-in
        assertTrue(shell.get("/newSftpPolicy.do").contains("action=\"createSftpPolicy.do\""));
        int port = WebAdminTestShell.freePort();
        // Built from the stored remote's port and login, with remoteServerIp as the last field, so
        // each post below appends its own host value.
        String form = "new=true&displayName=sftpPolicy1&labels=&listenerIp=127.0.0.1&listenerPort=" + port
                + "&listenerSshKey=" + SshKeyManager.RSA_KEY_NAME + "&ipAclPolicy=Unrestricted&banner=&allowClientPasswordAuth=true"
                + "&skipLocalAuth=true&acl=&authorizedSshKeys=&remoteServerPort=" + stored.getRemoteServerPort() + "&knownHosts="
                + "&remoteAuth=NON_SYSTEM_USER&remoteUser=&remoteUsername=" + stored.getUsername() + "&remotePassword=" + stored.getPassword()
                + "&remoteSshKeyUsername=&remoteSshKey=&remoteServerIp=";
        // Form-encoded, "no+such+host!" arrives as "no such host!", and the create is refused with
        // the CM_SP_IP_INVALID message.
        String refused = shell.post("/createSftpPolicy.do", form + "no+such+host!");
        assertTrue(refused, refused.contains(ResourceBundleWrapper.LOGGING.getString("CM_SP_IP_INVALID")));
        // The refused post must have stored no SFTP policy at all.
        assertEquals(0, cm.listPoliciesOfType(SftpPolicy.class).length);

        // The same form, now ending in the stored remote's real IP, is accepted.
        shell.post("/createSftpPolicy.do", form + stored.getRemoteServerIp());
        SftpPolicy policy = cm.requirePolicyOfType("sftpPolicy1", SftpPolicy.class);
        assertEquals(port, policy.getListenerPort());
        assertEquals(stored.getRemoteServerPort(), policy.getRemoteServerPort());
        assertEquals("secret", policy.getRemotePassword());
        // The policy's own link shows its edit form with the listener port in a value attribute.
        String shown = shell.get(String.format(SftpPolicy.LINK_URL, "sftpPolicy1"));
        assertTrue(shown, shown.contains("action=\"saveSftpPolicy.do\"") && shown.contains("value=\"" + port + "\""));
    }

    /** Makes a known hosts policy on its page: the key's row, with the host filled in. */
    private static void knownHosts(String name, String sshKey, String host) throws Exception {
        String page = shell.get("/newKnownHosts.do");
        // Cutting the page at the key's cell makes the indexOf calls below find that row's field
        // rather than an earlier row's; if the key is not listed, indexOf returns -1 and substring
        // throws.
        String row = page.substring(page.indexOf("<td>" + sshKey + "</td>"));
        // Takes the field name from "list[" to the end of "].host" (+6 is the length of "].host");
        // for a row holding "list[2].host" it posts list[2].host=host together with
        // selected=sshKey.
        shell.post("/createKnownHosts.do", "new=true&name=" + name + "&selected=" + sshKey + "&"
                + row.substring(row.indexOf("list["), row.indexOf("].host") + 6) + "=" + host);
    }

    @Test
    public void sftpRemoteWithKnownHostsLogsInOnlyToAServerWhoseKeyItHolds() throws Exception {
        // the remote server's host key, imported on the key page, in one known hosts policy; the
        // gateway's own key in another
        String hostKey = PublicKeyEntry.toString(remote.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        shell.post("/importKeyType.do", "type=SSH_PUBLIC_KEY");
        // The key text is URL-encoded because it contains spaces and other characters that are not
        // form-safe.
        shell.post("/importKey.do", "type=SSH_PUBLIC_KEY&method=text&name=kioskKey&sshPublicKeyText=" + URLEncoder.encode(hostKey, "UTF-8"));
        knownHosts("kioskHosts", "kioskKey", "127.0.0.1");
        // Holds the gateway's own RSA public key for the same host, a key the remote never
        // presents.
        knownHosts("otherHosts", SshKeyManager.RSA_KEY_NAME + "_pub", "127.0.0.1");
        // verifyServerKey=true, and knownHosts comes last so each post appends the known hosts
        // policy for that remote.
        String form = "new=true&labels=&remoteServerIp=127.0.0.1&remoteServerPort=" + remote.getPort() + "&directory=&transferMode=BINARY"
                + "&remoteAuth=NON_SYSTEM_USER&username=bob&password=secret&sshKeyUsername=&remoteSshKey=&verifyServerKey=true&knownHosts=";
        shell.post("/createSftpRemote.do", "displayName=kiosk&" + form + "kioskHosts");
        shell.post("/createSftpRemote.do", "displayName=stranger&" + form + "otherHosts");

        CommunicationManager cm = CommunicationManager.getInstance();
        SftpRemotePolicy kiosk = cm.requirePolicyOfType("kiosk", SftpRemotePolicy.class);
        assertEquals("kioskHosts", kiosk.getKnownHosts());
        // The edit page must show kioskHosts as the selected option.
        assertTrue(shell.get(String.format(SftpRemotePolicy.LINK_URL, "kiosk")).contains("<option value=\"kioskHosts\" selected=\"selected\">"));
        // Must connect and log in, because kioskHosts holds the server's key; quit closes the
        // client.
        SftpHandler.createClient(kiosk, null).quit();
        try {
            // Must throw, with a message naming the policy, because otherHosts does not hold the
            // server's key.
            SftpHandler.createClient(cm.requirePolicyOfType("stranger", SftpRemotePolicy.class), null).quit();
            fail("logged in to a server whose key the known hosts do not hold");
        } catch (com.maverick.ssh.SshException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("stranger"));
        }
    }
}
