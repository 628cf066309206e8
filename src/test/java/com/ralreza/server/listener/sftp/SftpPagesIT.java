package com.ralreza.server.listener.sftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.ssh.SshKeyManager;


import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SFTP listener page behind the licence check (the server in-process, unlicensed). The listener
 * the page made is started from behind its SFTP check: the daemon SftpListener.startListener starts
 * once the feature is granted.
 */
public class SftpPagesIT {
    private static WebAdminTestShell shell;

    @BeforeClass
    public static void start() throws Exception {
        shell = new WebAdminTestShell("sftp");
        UserPolicy erin = new UserPolicy();
        erin.setReferenceName("erin");
        erin.setDisplayName("erin");
        erin.setPassword("erinpw12");
        AccessManager.getInstance().addUserPolicy(erin);
    }

    @AfterClass
    public static void stop() throws Exception {
        shell.stop();
    }

    @Test
    public void sftpListenerMadeOnItsPageTakesAPasswordLogin() throws Exception {
        assertTrue(shell.get("/newSftpListener.do").contains("action=\"createSftpListener.do\""));
        int port = WebAdminTestShell.freePort();
        String made = shell.post("/createSftpListener.do", "new=true&displayName=sftp1&labels=&listenerIp=127.0.0.1"
                + "&listenerPort=" + port + "&listenerSshKey=" + SshKeyManager.RSA_KEY_NAME
                + "&ipAclPolicy=Unrestricted&errorTemplate=&sftpRemotePolicy=&banner=&allowClientPasswordAuth=true&localAcl=");
        // stored, and left disabled by the listener's licence check
        assertTrue(made, shell.get("/showSftpListener.do?referenceName=sftp1").contains("action=\"saveSftpListener.do\""));
        SftpListenerPolicy policy = CommunicationManager.getInstance().requirePolicyOfType("sftp1", SftpListenerPolicy.class);
        assertEquals(port, policy.getListenerPort());

        SftpListener listener = (SftpListener) policy.getPeer();
        SftpDaemon daemon = new SftpDaemon(policy, listener);
        daemon.startup(true);
        SshClient client = SshClient.setUpDefaultClient();
        client.start();
        try (ClientSession session = client.connect("erin", "127.0.0.1", port).verify(10000).getSession()) {
            session.addPasswordIdentity("erinpw12");
            session.auth().verify(10000);
            assertTrue(session.isAuthenticated());
        } finally {
            client.stop();
            daemon.shutdownNow(true, 1000);
        }
    }
}
