/*
 * Starts Apache FtpServer on the loopback address as the remote, with one user whose home is a
 * temporary directory. Two FtpAdapter listeners run in front of it: one for the local users alice
 * and carol, and one whose FTP user applies PGP policies. Each listener user logs in to the remote
 * with the same remote credentials. Tests log in through a listener with MiniFtp and check the
 * bytes that land in the remote home, or the bytes read back. Other tests start a standalone
 * FtpServer from FtpListenerConfig, or wrap a raw socket for TLS. All tests share the remote home,
 * so each one uses its own file names.
 */
package com.ralreza.server.listener.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpProxyTest;
import com.ralreza.server.process.GatewayDirectories;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.pgp.KeyGenRequest;
import com.ralreza.server.security.pgp.PgpManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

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
 * The FTP listener (an FTP policy with its FTP users, processing files through the project of its
 * virtual directory) in front of an FTP server (Apache FtpServer in this JVM). The listener is started from behind its licence check: the adapter that
 * FtpListener.startListener creates once the FTP_PGP feature is granted.
 */
public class FtpListenerTest {
    /**
     * The remote server is written with its full package name because the simple name FtpServer
     * refers to the listener package's own server class, used in the tests.
     */
    private static org.apache.ftpserver.FtpServer remote;
    private static File remoteHome;
    private static int remotePort;
    private static FtpAdapter gateway;
    private static int gatewayPort;
    /**
     * A second listener whose only FTP user has the PGP put and get policies.
     */
    private static FtpAdapter pgpGateway;
    private static int pgpGatewayPort;
    /**
     * A new key alias for each run, taken from the current time.
     */
    private static String pgpKey;

    @BeforeClass
    public static void startHosts() throws Exception {
        // The gateway is started before any policy is added or any listener is started.
        InProcessGateway.start();
        remoteHome = Files.createTempDirectory("ftp-remote").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets FtpServer pick the port; it is read back from the factory's listener after
        // start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser bob = new BaseUser();
        bob.setName("bob");
        bob.setPassword("secret");
        bob.setHomeDirectory(remoteHome.getPath());
        // Write permission lets the remote accept STOR and APPE; without it the store and append
        // tests get no 226.
        bob.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(bob);
        factory.setUserManager(users);
        remote = factory.createServer();
        remote.start();
        remotePort = factory.getListener("default").getPort();

        UserPolicy alice = new UserPolicy();
        alice.setReferenceName("alice");
        alice.setDisplayName("alice");
        alice.setPassword("alicepw1");
        AccessManager.getInstance().addUserPolicy(alice);
        UserPolicy carol = new UserPolicy();
        carol.setReferenceName("carol");
        carol.setDisplayName("carol");
        carol.setPassword("carolpw1");
        AccessManager.getInstance().addUserPolicy(carol);

        // Both local users are FTP users of this policy, each logging in to the remote as bob.
        FtpPolicy policy = policy("ftpListenerTest", remotePort);
        policy.setProcessAsXml(true);
        user(policy, "alice", null, null);
        user(policy, "carol", null, null);
        CommunicationManager.getInstance().addFtpPolicy(policy);
        // Binds a virtual directory for the policy; its id is handed to the adapter after
        // startService.
        FSVirtualDirectoryNode directory = GatewayDirectories.bind("ftpListenerTest", "ftpListenerTest", null);
        gateway = new FtpAdapter(policy);
        gateway.startService();
        // what FtpListener.setHandler does with the directory's context
        gateway.setPort(directory.getId());
        // The listener port is the free port policy() set.
        gatewayPort = policy.getListenerPort();

        // PGP on FTP: files put are encrypted to the gateway's key, files got are decrypted
        // key aliases are kept in the preferences store, which may outlive the run
        pgpKey = "ftpPgp" + Long.toString(System.currentTimeMillis(), 36);
        // A 2048-bit RSA key with an empty passphrase, used by both PGP policies below.
        KeyGenRequest key = new KeyGenRequest(pgpKey, 2048, "RSA");
        key.setUserName("gateway");
        key.setEmail("gateway@example.org");
        key.setPassphrase("");
        PgpManager.getInstance().generateKey(key);
        SecurityPolicyManager.getInstance().addPgpPolicy(pgpPolicy("ftpPgpEncrypt", 0));
        SecurityPolicyManager.getInstance().addPgpPolicy(pgpPolicy("ftpPgpDecrypt", 5));
        FtpPolicy pgp = policy("ftpPgpListenerTest", remotePort);
        // Files put through this listener use ftpPgpEncrypt and files got use ftpPgpDecrypt.
        user(pgp, "alice", "ftpPgpEncrypt", "ftpPgpDecrypt");
        CommunicationManager.getInstance().addFtpPolicy(pgp);
        pgpGateway = new FtpAdapter(pgp);
        pgpGateway.startService();
        pgpGatewayPort = pgp.getListenerPort();
    }

    private static FtpPolicy policy(String name, int remotePort) throws Exception {
        FtpPolicy policy = new FtpPolicy();
        policy.setReferenceName(name);
        policy.setDisplayName(name);
        policy.setListenerIp("127.0.0.1");
        // Each policy gets its own free listener port on the loopback address.
        policy.setListenerPort(InProcessGateway.freePort());
        policy.setRemoteServerIp("127.0.0.1");
        policy.setRemoteServerPort(remotePort);
        policy.setFtpUserModeEnum(FtpPolicy.FtpUserMode.REQUIRED);
        return policy;
    }

    /** An FTP user of the policy: the local user logs in to the remote as bob. */
    private static void user(FtpPolicy policy, String localUser, String putPgp, String getPgp) throws Exception {
        FtpUserPolicy user = new FtpUserPolicy(policy);
        user.setLocalUserName(localUser);
        user.setRemoteUserName("bob");
        user.setRemotePassword("secret");
        user.setRemoteAuthMode(1);
        // The get policy is set only together with a put policy; a null putPgp leaves both unset.
        if (putPgp != null) {
            user.setPutPgpPolicy(putPgp);
            user.setGetPgpPolicy(getPgp);
        }
        // The user is registered with CommunicationManager and also added to the policy object
        // itself.
        CommunicationManager.getInstance().addFtpUserPolicy(user);
        policy.addFtpUserPolicy(user);
    }

    private static PgpPolicy pgpPolicy(String name, int type) throws Exception {
        PgpPolicy policy = new PgpPolicy();
        policy.setReferenceName(name);
        policy.setDisplayName(name);
        policy.setPolicyType(type);
        policy.setKeyAlias(pgpKey);
        policy.setUseAsciiArmor(true);
        return policy;
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        // Both listeners are stopped before the remote they relay to.
        gateway.stopService();
        pgpGateway.stopService();
        remote.stop();
    }

    /**
     * A logged-in session for one transfer (the listener relays the remote's closing reply before it
     * takes the next command, so a command sent at once may be refused as out of sequence).
     */
    private static MiniFtp session(int port) throws Exception {
        MiniFtp client = new MiniFtp(port);
        // 230 is the logged-in reply; any other reply fails the test here.
        assertTrue(client.login("alice", "alicepw1").startsWith("230"));
        return client;
    }

    @Test
    public void fileOfAnFtpUserGoesThroughTheListenerToTheRemote() throws Exception {
        byte[] data = "hello through the gateway\n".getBytes(StandardCharsets.US_ASCII);
        // Each transfer gets its own session, as the session comment requires.
        try (MiniFtp client = session(gatewayPort)) {
            assertTrue(client.store("hello.txt", data).startsWith("226"));
        }
        // The remote's copy is compared byte for byte, and then the same file is read back through
        // the listener with RETR and LIST.
        assertArrayEquals(data, Files.readAllBytes(new File(remoteHome, "hello.txt").toPath()));
        try (MiniFtp client = session(gatewayPort)) {
            assertArrayEquals(data, client.retrieve("RETR hello.txt"));
        }
        try (MiniFtp client = session(gatewayPort)) {
            assertTrue(new String(client.retrieve("LIST"), StandardCharsets.US_ASCII).contains("hello.txt"));
        }
    }

    @Test
    public void filePutIsEncryptedOnTheRemoteAndDecryptedWhenGot() throws Exception {
        byte[] data = "secret figures\n".getBytes(StandardCharsets.US_ASCII);
        try (MiniFtp client = session(pgpGatewayPort)) {
            assertTrue(client.store("figures.txt", data).startsWith("226"));
        }
        String stored = new String(Files.readAllBytes(new File(remoteHome, "figures.txt").toPath()),
                StandardCharsets.US_ASCII);
        // ASCII armour is set on the PGP policies, so the remote copy starts with the armour
        // header and holds no plain text.
        assertTrue(stored, stored.startsWith("-----BEGIN PGP MESSAGE-----") && !stored.contains("secret figures"));
        try (MiniFtp client = session(pgpGatewayPort)) {
            assertArrayEquals(data, client.retrieve("RETR figures.txt"));
        }
    }

    @Test
    public void appendedDataIsAddedToTheFileOnTheRemote() throws Exception {
        try (MiniFtp client = session(gatewayPort)) {
            assertTrue(client.store("log.txt", "one\n".getBytes(StandardCharsets.US_ASCII)).startsWith("226"));
        }
        try (MiniFtp client = session(gatewayPort)) {
            // APPE goes through the raw upload command, and the remote file ends up as "one\n"
            // followed by "two\n".
            assertTrue(client.upload("APPE log.txt", "two\n".getBytes(StandardCharsets.US_ASCII)).startsWith("226"));
        }
        assertEquals("one\ntwo\n", new String(Files.readAllBytes(new File(remoteHome, "log.txt").toPath()),
                StandardCharsets.US_ASCII));
    }

    @Test
    public void wrongPasswordOfAnFtpUserIsRefused() throws Exception {
        try (MiniFtp client = new MiniFtp(gatewayPort)) {
            assertTrue(client.login("alice", "wrong").startsWith("530"));
        }
    }

    @Test
    public void ftpUserIsLockedOutAfterTheThresholdOfWrongPasswords() throws Exception {
        // The fetched system policy is changed and reapplied; the finally block turns lockout off
        // again, so later logins are not locked out.
        SystemPolicy system = SystemManager.getInstance().getSystemPolicy();
        system.setLockoutEnabled(true);
        system.setLockoutThreshold(3);
        SystemManager.getInstance().modifySystemPolicy(system);
        try {
            // With a threshold of 3, three wrong passwords each get 530. The fourth login then
            // gets 530 even with carol's right password.
            for (int i = 0; i < 3; i++) {
                try (MiniFtp client = new MiniFtp(gatewayPort)) {
                    assertTrue(client.login("carol", "wrong").startsWith("530"));
                }
            }
            try (MiniFtp client = new MiniFtp(gatewayPort)) {
                assertTrue(client.login("carol", "carolpw1").startsWith("530"));
            }
        } finally {
            system.setLockoutEnabled(false);
            SystemManager.getInstance().modifySystemPolicy(system);
        }
    }

    /** A client's default passive mode (curl's): EPSV, through the listener and through FtpServer.main's server. */
    @Test
    public void epsvSessionsStoreListAndRetrieveThroughTheListenerAndTheStandaloneServer() throws Exception {
        byte[] data = "extended passive\n".getBytes(StandardCharsets.US_ASCII);
        try (MiniFtp client = session(gatewayPort)) {
            // Each client is switched to EPSV before it sends a transfer command.
            client.epsv = true;
            assertTrue(client.store("epsv.txt", data).startsWith("226"));
        }
        assertArrayEquals(data, Files.readAllBytes(new File(remoteHome, "epsv.txt").toPath()));
        // A null bind address with a free port, the configuration the next test describes.
        FtpListenerConfig config = new FtpListenerConfig(null, InProcessGateway.freePort(), true);
        FtpServer server = new FtpServer(config);
        server.start();
        try (MiniFtp client = new MiniFtp(config.getPort())) {
            client.epsv = true;
            // The standalone server takes the remote user, host and port joined by '*' in the user
            // name, so this session logs straight in to the remote as bob. LIST and RETR then see
            // the file stored through the listener above.
            assertTrue(client.login("bob*127.0.0.1*" + remotePort, "secret").startsWith("230"));
            assertTrue(new String(client.retrieve("LIST"), StandardCharsets.US_ASCII).contains("epsv.txt"));
            assertArrayEquals(data, client.retrieve("RETR epsv.txt"));
        } finally {
            server.stop();
        }
    }

    /** A client that goes on in plain text where the TLS handshake should start gets no secure socket, and its connection is closed. */
    @Test
    public void plainTextInsteadOfTheTlsHandshakeGivesNoSecureSocket() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket listener = new ServerSocket(0, 1, loopback);
                Socket client = new Socket(loopback, listener.getLocalPort());
                Socket accepted = listener.accept()) {
            // The timeout keeps the handshake read from blocking the test for ever on the
            // plain-text bytes.
            accepted.setSoTimeout(10000);
            // The client sends an FTP command where the server expects a TLS ClientHello.
            client.getOutputStream().write("PWD\r\n".getBytes(StandardCharsets.US_ASCII));
            HttpListenerPolicy ftps = new HttpListenerPolicy();
            // The termination policy comes from an HTTP listener policy given its own key pair
            // named ftpsKey.
            HttpProxyTest.useOwnKeyPair(ftps, "ftpsKey");
            assertNull(SslUtils.wrapServerSocket(accepted, SecurityPolicyManager.getInstance().getSslTerminationPolicy(ftps.getListenerSSLPolicyName())));
            assertTrue(accepted.isClosed());
        }
    }

    @Test
    public void serverWithTheDefaultUnboundAddressStartsAndServes() throws Exception {
        // FtpServer.main's configuration: no bind address (all addresses, named after the local host).
        FtpListenerConfig config = new FtpListenerConfig(null, InProcessGateway.freePort(), true);
        FtpServer server = new FtpServer(config);
        server.start();
        try (MiniFtp client = new MiniFtp(config.getPort())) {
            // Before login, the server answers PWD with 530 Access denied, which shows it is
            // listening and serving replies.
            assertEquals("530 Access denied", client.cmd("PWD"));
        } finally {
            server.stop();
        }
    }
}
