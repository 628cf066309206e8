/*
 * Boots the whole server in a daemon thread from a copy of target/base and waits up to three
 * minutes for it to finish starting. It then adds an admin user, an enable password, a login
 * banner, an authorized key and an SSH port, and starts SshAdminServer. One MINA SSHD client
 * shared by all tests records the banner through its UserInteraction. The tests log in by password
 * and by key, drive an interactive shell with type and waitFor, check refused logins and the
 * failover manager's loaded policy, and use the local CLI socket, which exchanges IchiMessage
 * frames through command.
 */
package com.ralreza.server.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.XmlServer;
import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.failover.FailoverPolicy;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.protocol.ichi.IchiHeader;
import com.ralreza.server.protocol.ichi.IchiMessage;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.EnablePassword;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.ssh.AuthorizedSshKeys;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SSH command line on a server booted in-process: the admin server's listener (started past its
 * appliance check), an admin user made through the access manager, and a MINA SSHD client logging in
 * and typing commands.
 */
public class SshAdminCliIT {

    /**
     * This password is used to create the admin user, for the password logins, and for the
     * local-socket login.
     */
    private static final String PASSWORD = "Adm1n-Passw0rd!";
    private static int port;
    private static SshClient client;
    /**
     * The welcome callback appends to this, and it is static, so banners from every session build
     * up and are checked with contains.
     */
    private static final StringBuilder banner = new StringBuilder();
    /**
     * The pair is generated in start and its public key is imported for the admin.
     * authorizedKeyLogsIn logs in with it.
     */
    private static KeyPair clientKey;

    @BeforeClass
    public static void start() throws Exception {
        // the local CLI socket goes to a home of its own
        System.setProperty("user.home", Files.createTempDirectory("cli-home").toString());
        File base = new File(Files.createTempDirectory("ssh").toFile(), "base");
        // The server runs on its own copy, so anything it writes stays out of target/base.
        FileUtils.copyDirectory(new File("target/base"), base);
        // Both ports the server opens come from freePort.
        String[] args = {base.getAbsolutePath(), "-port=" + GatewayTestServer.freePort(),
            "-gdmPort=" + GatewayTestServer.freePort()};
        Thread server = new Thread(() -> XmlServer.main(args), "server");
        // As a daemon, the server thread does not keep the JVM alive after the tests end.
        server.setDaemon(true);
        server.start();
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        // The loop polls every 500 ms until the boot is done or the deadline passes. The assertion
        // below then fails if the boot never finished.
        while (!XmlServer.isBootupCompleted() && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertTrue("booted", XmlServer.isBootupCompleted());

        AccessManager am = AccessManager.getInstance();
        UserPolicy admin = new UserPolicy();
        admin.setReferenceName("admin");
        admin.setDisplayName("admin");
        admin.setPassword(PASSWORD);
        admin.setSuperUser(true);
        am.addUserPolicy(admin);
        // What is stored is the sha1Digest of the text. The shell test types the same text after a
        // wrong attempt.
        am.modifyEnablePassword(new EnablePassword(AccessSessionUtil.sha1Digest("En4ble-Pw")));

        SystemPolicy policy = SystemManager.getInstance().getSystemPolicy();
        port = GatewayTestServer.freePort();
        policy.setSshPort(port);
        // The "Unrestricted" ACL lets loopback logins in. addressOutsideTheIpAclIsRefused changes
        // it and puts it back.
        policy.setSshIpAclPolicy("Unrestricted");
        policy.setLoginBanner("Authorised use only");
        // the client's public key, imported and listed in the authorized keys the SSH server uses
        clientKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // PublicKeyEntry.toString gives the key as an OpenSSH public key line, which is imported
        // as adminKey.
        SshKeyManager.getInstance().addSshKey(SshKey.createPublicKey("adminKey",
            PublicKeyEntry.toString(clientKey.getPublic()).getBytes(StandardCharsets.UTF_8)));
        AuthorizedSshKeys authorized = new AuthorizedSshKeys();
        authorized.setReferenceName("adminKeys");
        authorized.setDisplayName("adminKeys");
        authorized.setAuthorizedKeys(List.of("adminKey"));
        SshKeyManager.getInstance().addAuthorizedSshKeys(authorized);
        policy.setSshAuthorizedKeys("adminKeys");
        // The port, ACL, banner and authorized keys are applied together in one
        // modifySystemPolicy, before listen starts the SSH listener.
        SystemManager.getInstance().modifySystemPolicy(policy);
        SshAdminServer.getInstance().listen();
        assertTrue(SshAdminServer.getInstance().isRunning());

        client = SshClient.setUpDefaultClient();
        // Any host key is accepted, because the server's key is made during this run.
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.setUserInteraction(new UserInteraction() {
            @Override
            public void welcome(ClientSession session, String text, String lang) {
                banner.append(text);
            }

            @Override
            public String[] interactive(ClientSession s, String n, String i, String l, String[] p, boolean[] e) {
                // No answers are given to keyboard-interactive prompts or password changes, so
                // logins use only the password and key identities the tests add.
                return null;
            }

            @Override
            public String getUpdatedPassword(ClientSession s, String prompt, String lang) {
                return null;
            }
        });
        client.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (client != null) {
            client.stop();
        }
        // Only the SSH listener is stopped; the daemon server thread ends with the JVM.
        SshAdminServer.getInstance().stopSshListener();
    }

    @Test
    public void adminLogsInAndRunsCommands() throws Exception {
        try (ClientSession session = client.connect("admin", "127.0.0.1", port).verify(10, TimeUnit.SECONDS).getSession()) {
            session.addPasswordIdentity(PASSWORD);
            session.auth().verify(10, TimeUnit.SECONDS);
            // The banner arrives during authentication, so it can be checked right after auth.
            assertTrue(banner.toString(), banner.toString().contains("Authorised use only"));

            ChannelShell shell = session.createShellChannel();
            shell.setPtyColumns(120);
            ByteArrayOutputStream screen = new ByteArrayOutputStream();
            // Bytes written to keys reach the shell's input through the piped pair, whose reading
            // end belongs to the channel.
            PipedOutputStream keys = new PipedOutputStream();
            shell.setIn(new PipedInputStream(keys));
            shell.setOut(screen);
            // Standard error goes into the same buffer, so waitFor sees all output.
            shell.setErr(screen);
            shell.open().verify(10, TimeUnit.SECONDS);
            // The test waits for this text from the login screen before it types anything.
            waitFor(screen, "Up time: ");

            type(keys, "help\r");
            waitFor(screen, "Enter the enable mode");
            type(keys, "show users\r");
            waitFor(screen, " admin ");
            type(keys, "show listeners\r");
            waitFor(screen, "Web admin port: ");
            // enable asks for the password. The wrong one is tried first to check the refusal,
            // then the password set in start, and the "gateway# " prompt shows enable mode.
            type(keys, "enable\r");
            waitFor(screen, "Enable password: ");
            type(keys, "wrong\r");
            waitFor(screen, "Wrong enable password.");
            type(keys, "En4ble-Pw\r");
            waitFor(screen, "gateway# ");
            type(keys, "log config log-level\r");
            waitFor(screen, "Log to set");
            // The answers 1 and 3 are menu choices; the assertion that follows checks which system
            // log level they set.
            type(keys, "1\r");
            waitFor(screen, "System log level");
            type(keys, "3\r");
            waitFor(screen, "Log level set to");
            assertEquals("WARNING", LoggingManager.getInstance().getLoggingConfiguration().getSystemLogLevel());
        }
    }

    @Test
    public void authorizedKeyLogsIn() throws Exception {
        try (ClientSession session = client.connect("admin", "127.0.0.1", port).verify(10, TimeUnit.SECONDS).getSession()) {
            session.addPublicKeyIdentity(clientKey);
            session.auth().verify(10, TimeUnit.SECONDS);
            assertTrue(session.isAuthenticated());
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try (ClientSession session = client.connect("admin", "127.0.0.1", port).verify(10, TimeUnit.SECONDS).getSession()) {
            // A wrong password makes verify throw SshException, so fail is reached only if the
            // login succeeds.
            session.addPasswordIdentity("wrong");
            session.auth().verify(10, TimeUnit.SECONDS);
            fail("logged in with a wrong password");
        } catch (SshException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("authentication"));
        }
    }

    @Test
    public void addressOutsideTheIpAclIsRefused() throws Exception {
        SystemPolicy policy = SystemManager.getInstance().getSystemPolicy();
        // The ACL is changed for this test only and set back to Unrestricted in finally, so the
        // other tests, which share the listener, can still log in.
        policy.setSshIpAclPolicy("");
        SystemManager.getInstance().modifySystemPolicy(policy);
        try (ClientSession session = client.connect("admin", "127.0.0.1", port).verify(10, TimeUnit.SECONDS).getSession()) {
            session.addPasswordIdentity(PASSWORD);
            session.auth().verify(10, TimeUnit.SECONDS);
            fail("logged in from an address no IP ACL allows");
        } catch (SshException e) {
            // The refusal shows up as an authentication failure rather than a refused connection.
            assertTrue(e.getMessage(), e.getMessage().contains("authentication"));
        } finally {
            policy.setSshIpAclPolicy("Unrestricted");
            SystemManager.getInstance().modifySystemPolicy(policy);
        }
    }

    @Test
    public void bootedFailoverManagerKeepsItsPolicy() {
        // the manager the boot started is the one getInstance gives, with the stored policy loaded
        FailoverPolicy policy = FailoverManager.getInstance().getFailoverPolicy();
        // The boot must have loaded a standalone policy, and the manager must still report that
        // the appliance can load.
        assertEquals(FailoverPolicy.MODE_STANDALONE, policy.getMode());
        assertTrue(FailoverManager.getInstance().canApplianceLoad());
    }

    @Test
    public void localSocketLogsInAndRunsACommand() throws Exception {
        // The socket file sits in the user.home directory set at the start of start.
        Path path = Path.of(System.getProperty("user.home"), ".ichi_cli_s0");
        try (SocketChannel socket = SocketChannel.open(UnixDomainSocketAddress.of(path))) {
            // The login command and the password are sent as separate messages. Only the reply to
            // show users is checked for the admin's name.
            String prompt = command(socket, "login admin 127.0.0.1 ssh");
            assertTrue(prompt, prompt.contains("Password: "));
            command(socket, PASSWORD);
            String out = command(socket, "show users");
            assertTrue(out, out.contains(" admin "));
        }
    }

    @Test
    public void localSocketRefusesACommandBeforeLogin() throws Exception {
        Path path = Path.of(System.getProperty("user.home"), ".ichi_cli_s0");
        try (SocketChannel socket = SocketChannel.open(UnixDomainSocketAddress.of(path))) {
            // Without a login, the reply must refuse the command and list no users.
            String out = command(socket, "show users");
            assertTrue(out, out.contains("Not logged in."));
            assertTrue(out, !out.contains(" admin "));
        }
    }

    /** Sends a command line over the local CLI socket and gives back the reply's payload. */
    private static String command(SocketChannel socket, String line) throws Exception {
        byte[] text = line.getBytes(StandardCharsets.UTF_8);
        // The line is sent as one COMMAND frame with a UTF-8 payload.
        socket.write(ByteBuffer.wrap(new IchiMessage(IchiHeader.COMMAND, text).toBytes()));
        ByteBuffer header = ByteBuffer.allocate(IchiHeader.SIZE);
        // The loop reads until the header buffer is full or read returns -1 at the end of the
        // stream.
        while (header.hasRemaining() && socket.read(header) >= 0) {
        }
        // The payload length from the header sizes the second buffer, so exactly one reply is
        // read.
        ByteBuffer payload = ByteBuffer.allocate(IchiHeader.parse(header.array()).getPayloadLength());
        while (payload.hasRemaining() && socket.read(payload) >= 0) {
        }
        return new String(payload.array(), StandardCharsets.UTF_8);
    }

    private static void type(OutputStream keys, String text) throws Exception {
        // flush pushes the bytes to the pipe's reading end right away.
        keys.write(text.getBytes(StandardCharsets.UTF_8));
        keys.flush();
    }

    private static String waitFor(ByteArrayOutputStream screen, String text) throws Exception {
        // The wait polls for up to 10 seconds, every 100 ms. It searches the whole screen, so text
        // printed by an earlier command also counts as a match.
        long deadline = System.currentTimeMillis() + 10000;
        String out = screen.toString(StandardCharsets.UTF_8);
        while (!out.contains(text) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            out = screen.toString(StandardCharsets.UTF_8);
        }
        // The full screen is the failure message, so a timeout shows what the shell printed.
        assertTrue(out, out.contains(text));
        return out;
    }
}
