/*
 * Runs SFTP gateway listeners in front of an Apache MINA SSHD server in this JVM and checks
 * transfers through them with an SSHD client. startHosts brings up the gateway, then the remote
 * server rooted at a temporary directory, then two listeners, then the client. One listener
 * accepts password logins and passes the client's credentials on to the remote. The other accepts
 * public-key logins and logs in to the remote with fixed credentials. Tests connect to either
 * listener port and compare what arrives on the remote's disk. One test instead fetches a remote
 * file through an HTTP listener bound to an SFTP remote policy.
 */
package com.ralreza.server.listener.sftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.ftp.InProcessGateway;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.process.LicensedProjects;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.GatewayDirectories;
import com.ralreza.server.security.ssh.AuthorizedSshKeys;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.server.security.ssh.SshKeyType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Collections;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SFTP listeners (the server over the MINA SSHD hand-on of the SSH stand-ins) in front of an SFTP
 * server (MINA SSHD in this JVM). Each listener is started from behind its SFTP licence check: the
 * daemon that SftpListener.startListener starts once the feature is granted.
 */
public class SftpListenerTest {
    private static SshServer remote;
    private static Path remoteHome;
    private static SshClient client;
    private static SftpDaemon passwordGateway;
    private static SftpDaemon keyGateway;
    private static int passwordPort;
    private static int keyPort;
    private static KeyPair clientKey;

    @BeforeClass
    public static void startHosts() throws Exception {
        InProcessGateway.start();
        remoteHome = Files.createTempDirectory("sftp-remote");
        remote = SshServer.setUpDefaultServer();
        remote.setHost("127.0.0.1");
        remote.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // The remote accepts only this one user and password. Through the password listener, which
        // hands on the client's own credentials, only that pair can log in.
        remote.setPasswordAuthenticator((user, password, session) -> "bob".equals(user) && "secret".equals(password));
        // Each session is rooted at remoteHome, so SFTP names are relative to the temporary
        // directory that the tests read directly.
        remote.setFileSystemFactory(new VirtualFileSystemFactory(remoteHome));
        remote.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        remote.start();

        // password login, handed on to the remote with the client's own credentials
        SftpPolicy byPassword = policy("sftpPassword", InProcessGateway.freePort());
        byPassword.setAllowClientPasswordAuth(true);
        // Local authentication is skipped, so the check happens entirely at the remote with the
        // credentials passed on.
        byPassword.setSkipLocalAuth(true);
        byPassword.setRemoteAuth(RemoteAuth.PROPAGATE);
        passwordPort = byPassword.getListenerPort();
        passwordGateway = start(byPassword);

        // key login, the gateway logging in to the remote as the policy's user
        SshKeyManager keys = SshKeyManager.getInstance();
        keys.generateKey(SshKeyType.SSH2_RSA, 2048, "sftpClientKey", null, "", false);
        // The key generated above is parsed from its encoded form, and the first key pair found is
        // used as the client identity.
        clientKey = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("sftpClientKey"),
                new ByteArrayInputStream(keys.getSshKey("sftpClientKey").getEncodedKey()), null).iterator().next();
        AuthorizedSshKeys authorized = new AuthorizedSshKeys();
        authorized.setReferenceName("sftpClients");
        authorized.setDisplayName("sftpClients");
        // The authorized set names the generated key, and the key listener refers to this set
        // below.
        authorized.setAuthorizedKeys(Collections.singletonList("sftpClientKey"));
        keys.addAuthorizedSshKeys(authorized);
        SftpPolicy byKey = policy("sftpKey", InProcessGateway.freePort());
        byKey.setAllowClientPasswordAuth(false);
        byKey.setAllowClientPublicKey(true);
        byKey.setAuthorizedSshKeys("sftpClients");
        // The remote logs in with fixed credentials whatever user the client connected as. This is
        // why the key test can connect as an unknown user.
        byKey.setRemoteAuth(RemoteAuth.NON_SYSTEM_USER);
        byKey.setRemoteUsername("bob");
        byKey.setRemotePassword("secret");
        keyPort = byKey.getListenerPort();
        keyGateway = start(byKey);

        client = SshClient.setUpDefaultClient();
        client.start();
    }

    private static SftpPolicy policy(String name, int port) throws Exception {
        SftpPolicy policy = new SftpPolicy();
        policy.setReferenceName(name);
        policy.setDisplayName(name);
        policy.setListenerIp("127.0.0.1");
        policy.setListenerPort(port);
        // Every policy points at the remote's port, so the remote must be started before the
        // policies are built.
        policy.setListenerSshKey(SshKeyManager.RSA_KEY_NAME);
        policy.setRemoteServerIp("127.0.0.1");
        policy.setRemoteServerPort(remote.getPort());
        CommunicationManager.getInstance().addNetworkPolicy(policy);
        return policy;
    }

    private static SftpDaemon start(SftpPolicy policy) throws Exception {
        SftpListener listener = (SftpListener) policy.getPeer();
        SftpDaemon daemon = new SftpDaemon(policy, listener);
        // The daemon starts first, and the listener is then given the context bound under the
        // policy's reference name.
        daemon.startup(true);
        listener.setHandler(new ContextDefinition(
                GatewayDirectories.bind(policy.getReferenceName(), policy.getReferenceName(), null)));
        return daemon;
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        client.stop();
        // Each daemon gets 1000 to shut down, and the remote is stopped last because the daemons
        // connect to it.
        passwordGateway.shutdownNow(true, 1000);
        keyGateway.shutdownNow(true, 1000);
        remote.stop(true);
    }

    private static void putGetList(ClientSession session, String name) throws Exception {
        byte[] data = ("sftp through the gateway: " + name + "\n").getBytes(StandardCharsets.US_ASCII);
        try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
            try (OutputStream out = sftp.write(name)) {
                out.write(data);
            }
            // Closing the write stream ends the upload. The remote's disk is therefore checked
            // only after that try block.
            assertArrayEquals(data, Files.readAllBytes(remoteHome.resolve(name)));
            try (InputStream in = sftp.read(name)) {
                assertArrayEquals(data, in.readAllBytes());
            }
            boolean listed = false;
            for (SftpClient.DirEntry entry : sftp.readDir(".")) {
                // |= keeps listed true once the name has been seen, whatever entries follow.
                listed |= name.equals(entry.getFilename());
            }
            assertTrue(listed);
        }
    }

    @Test
    public void fileUploadedWithPasswordLoginLandsOnTheRemote() throws Exception {
        // verify(10000) bounds the connect, and the same bound applies to authentication below.
        try (ClientSession session = client.connect("bob", "127.0.0.1", passwordPort).verify(10000).getSession()) {
            session.addPasswordIdentity("secret");
            session.auth().verify(10000);
            putGetList(session, "password.txt");
        }
    }

    @Test
    public void fileUploadedWithKeyLoginLandsOnTheRemote() throws Exception {
        try (ClientSession session = client.connect("carol", "127.0.0.1", keyPort).verify(10000).getSession()) {
            session.addPublicKeyIdentity(clientKey);
            session.auth().verify(10000);
            putGetList(session, "key.txt");
        }
    }

    @Test
    public void fileOpenedForReadingAndClosedUnreadIsKept() throws Exception {
        byte[] data = "kept\n".getBytes(StandardCharsets.US_ASCII);
        Files.write(remoteHome.resolve("kept.txt"), data);
        try (ClientSession session = client.connect("bob", "127.0.0.1", passwordPort).verify(10000).getSession()) {
            session.addPasswordIdentity("secret");
            session.auth().verify(10000);
            try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
                // The file is opened for reading and closed without reading. The check after the
                // session confirms the content on the remote is unchanged.
                sftp.close(sftp.open("kept.txt", SftpClient.OpenMode.Read));
            }
        }
        assertArrayEquals(data, Files.readAllBytes(remoteHome.resolve("kept.txt")));
    }

    /**
     * The timeout keeps the test from hanging if the download behind the HTTP answer never ends.
     */
    @Test(timeout = 30000)
    public void getThroughAnHttpListenerFromTheSftpRemoteReturns() throws Exception {
        byte[] data = "fetched over http\n".getBytes(StandardCharsets.US_ASCII);
        Files.write(remoteHome.resolve("fetch.txt"), data);
        CommunicationManager cm = CommunicationManager.getInstance();
        SftpRemotePolicy sftpRemote = new SftpRemotePolicy();
        sftpRemote.setReferenceName("sftpFetchRemote");
        sftpRemote.setDisplayName("sftpFetchRemote");
        sftpRemote.setRemoteServerIp("127.0.0.1");
        sftpRemote.setRemoteServerPort(remote.getPort());
        sftpRemote.setUsername("bob");
        sftpRemote.setPassword("secret");
        sftpRemote.setEnabled(true);
        cm.addNetworkPolicy(sftpRemote);
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setReferenceName("sftpFetchListener");
        listener.setDisplayName("sftpFetchListener");
        listener.setListenerIp("127.0.0.1");
        listener.setListenerPort(InProcessGateway.freePort());
        listener.setEnabled(true);
        cm.addHttpListenerPolicy(listener);
        FSVirtualDirectoryNode vd = LicensedProjects.createProject("sftpFetch", NodeType.FS_PROJECT_NODE);
        vd.setListenerPolicyName(listener.getReferenceName());
        vd.setRemotePolicyName(sftpRemote.getReferenceName());
        // The path /fetch maps to the remote's root, so /fetch/fetch.txt asks for fetch.txt in
        // remoteHome.
        vd.setPath("/fetch");
        vd.setRemotePath("/");
        vd.setEnabled(true);
        NamespaceManager.getInstance().persistNode(vd);

        // the remote's peer downloads the file for the listener and answers once the download ends
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + listener.getListenerPort() + "/fetch/fetch.txt").openConnection();
        // Only the status is checked; the body is not compared with the file.
        assertEquals(200, con.getResponseCode());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try (ClientSession session = client.connect("bob", "127.0.0.1", passwordPort).verify(10000).getSession()) {
            session.addPasswordIdentity("wrong");
            session.auth().verify(10000);
            // auth().verify throws on refusal, so fail runs only if the wrong password was
            // accepted.
            fail("logged in with a wrong password");
        } catch (org.apache.sshd.common.SshException expected) {
            // The catch accepts only an SshException whose message mentions authentication, so
            // failures of another kind still fail the test.
            assertTrue(expected.getMessage(), expected.getMessage().contains("authentication"));
        }
    }
}
