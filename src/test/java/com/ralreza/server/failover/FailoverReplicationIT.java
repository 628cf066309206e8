/*
 * Drives a two-server failover scenario from start to end. startServer boots the in-process server
 * on a daemon thread over a copy of target/base. The test then switches that server between master
 * and standby through FailoverManager, exports its configuration to fsx files, and launches the
 * peer as a child process with startPeer. The peer's combined output goes to peerLog, which log()
 * reads back for the assertions. waitFor polls a Check until a deadline, and peer is shared static
 * state: startPeer replaces it, so the previous process must be stopped first, and stopServer
 * kills only the last one.
 */
package com.ralreza.server.failover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.XmlServer;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.commands.ShowFailoverConfigCommand;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.failover.states.FailoverState;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two failover peers on loopback (failover.masterIp=127.0.0.1): this server, in-process, and a
 * second server started from the jar in its own directory with a configuration (-loadFsx) that
 * sets its mode. A standby, at level 2, holds no admin port, so the other peer binds them. First
 * this server is the standby of a master that holds a policy this server lacks; once that master
 * stops and this server has taken over, a new standby joins it and gets a change made here, and
 * stays the standby when it is restarted on its own base.
 */
public class FailoverReplicationIT {

    /**
     * The rule creates the root folder before the class runs and deletes it afterwards; it holds
     * the three server bases, both fsx files and the peer log.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Process peer;
    private static File peerLog;

    @BeforeClass
    public static void startServer() throws Exception {
        // Set before XmlServer.main runs; the peer gets the same value through -D in startPeer.
        System.setProperty("failover.masterIp", "127.0.0.1");
        File base = new File(folder.getRoot(), "base");
        // Each server gets its own copy of target/base, so neither server shares files with the
        // other or with target.
        FileUtils.copyDirectory(new File("target", "base"), base);
        // A daemon thread, so a main that never returns cannot keep the JVM alive after the tests.
        Thread server = new Thread(() -> XmlServer.main(new String[] {base.getAbsolutePath()}));
        server.setDaemon(true);
        server.start();
        // Up to three minutes for initialization, then up to one minute for a boot transition to
        // finish before the test changes the mode.
        assertTrue(waitFor(() -> XmlServer.getInstance().isInitialized(), 3));
        assertTrue(waitFor(() -> !FailoverManager.getInstance().isTransitioning(), 1));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (peer != null) {
            // Forcible, then up to a minute of waiting, so the child is gone before the in-process
            // server shuts down.
            peer.destroyForcibly().waitFor(1, TimeUnit.MINUTES);
        }
        XmlServer.getInstance().shutdown();
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 200 ms until the check holds or the deadline passes, and returns false on
     * timeout so the caller's assertion fails. An exception from the check counts as not yet, so a
     * check may call into singletons that are not ready. For example, minutes 3 gives a deadline
     * 180000 ms ahead, about 900 tries.
     */
    private static boolean waitFor(Check check, int minutes) throws Exception {
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes);
        while (System.currentTimeMillis() < deadline) {
            try {
                if (check.holds()) {
                    return true;
                }
            } catch (Exception e) {
                // not there yet
            }
            Thread.sleep(200);
        }
        return false;
    }

    private static String showFailoverConfig() {
        CommandOutput out = new CommandOutput();
        // Runs the CLI command into a buffer and returns its text, so the assertions read what an
        // operator would see.
        new ShowFailoverConfigCommand().runCommand(out, null);
        return out.getText();
    }

    @Test
    public void theStandbyHearsTheMasterTakesItsConfigurationAndItsChangeAndTakesOverWhenItStops() throws Exception {
        FailoverManager manager = FailoverManager.getInstance();
        FailoverPolicy policy = manager.getFailoverPolicy();

        // the master's configuration: this one in master mode with one more policy
        AclManager acls = AclManager.getInstance();
        // This policy goes into the export taken in master mode and is removed right after. Only
        // the master's file holds it, so finding it here after the takeover shows it came from the
        // master.
        IpAclPolicy acl = acls.createIpAclPolicy();
        acl.setReferenceName("replicated");
        acl.setDisplayName("replicated");
        acl.setIpRanges(new String[] {"10.8.0.0/16"});
        acls.addIpAclPolicy(acl);
        policy.setMode(FailoverPolicy.MODE_MASTER);
        manager.updatePolicy(policy);
        File fsx = new File(folder.getRoot(), "master.fsx");
        try (OutputStream out = new FileOutputStream(fsx)) {
            // The same password is handed to the peer with -fsxPassword.
            ConfigurationManager.getInstance().exportConfiguration(out, "Exp0rt-Pass".toCharArray());
        }
        acls.removeIpAclPolicy("replicated");
        assertNull(acls.getIpAclPolicy("replicated"));

        // this server becomes the standby and waits for its master
        policy = manager.getFailoverPolicy();
        policy.setMode(FailoverPolicy.MODE_STANDBY);
        policy.setSyncInterval(1);
        // A large threshold keeps this standby from taking over while the master is still
        // starting; it is lowered to 1 before the master is stopped.
        policy.setSyncThreshold(120);
        manager.savePolicy(policy);
        // Asserted without waiting, so the level must already have changed when savePolicy
        // returns.
        assertEquals(2, XmlServer.getInstance().getLevel());

        File masterBase = new File(folder.getRoot(), "master");
        FileUtils.copyDirectory(new File("target", "base"), masterBase);
        peerLog = new File(folder.getRoot(), "peer.log");
        AtomicBoolean heard = new AtomicBoolean();
        // Registered before the master starts, so the first synchronization event is not missed.
        manager.getSynchronizer().addListener(event -> heard.set(true));
        startPeer(masterBase, "-loadFsx=" + fsx, "-fsxPassword=Exp0rt-Pass");

        // the master's heartbeat answers and its whole configuration arrive
        assertTrue(log(), waitFor(() -> heard.get() && manager.isPeerConnected() && manager.getSynchronizer().getLastSyncTime() != null, 3));
        String config = showFailoverConfig();
        assertTrue(config, config.contains("Mode: " + FailoverState.STANDBY_MODE_NAME));
        assertTrue(config, config.contains("Last sync status: succeeded"));

        // the master stops: after one lost heartbeat the standby becomes master with its configuration
        policy = manager.getFailoverPolicy();
        // With a threshold of 1, a single lost heartbeat is enough for the takeover.
        policy.setSyncThreshold(1);
        manager.updatePolicy(policy);
        // Normal termination, not forcible, and then up to a minute for the process to exit.
        peer.destroy();
        assertTrue(peer.waitFor(1, TimeUnit.MINUTES));
        // The running mode must be master, no transition may be in progress and the level must be
        // 4.
        assertTrue(waitFor(() -> FailoverManager.getInstance().getCurrentMode() == FailoverPolicy.MODE_MASTER
                && !FailoverManager.getInstance().isTransitioning() && XmlServer.getInstance().getLevel() == 4, 1));
        assertEquals("10.8.0.0/16", AclManager.getInstance().getIpAclPolicy("replicated").getIpRanges()[0]);

        // a standby joins this server, now the master, and takes its configuration; a change made
        // here reaches it with the synchronization the master schedules
        FailoverManager current = FailoverManager.getInstance();
        // Switched to standby only long enough to export a file whose stored mode is standby, then
        // back to master. The new peer loads that file and starts as this master's standby.
        policy = current.getFailoverPolicy();
        policy.setMode(FailoverPolicy.MODE_STANDBY);
        current.updatePolicy(policy);
        File standbyFsx = new File(folder.getRoot(), "standby.fsx");
        try (OutputStream out = new FileOutputStream(standbyFsx)) {
            ConfigurationManager.getInstance().exportConfiguration(out, "Exp0rt-Pass".toCharArray());
        }
        policy.setMode(FailoverPolicy.MODE_MASTER);
        current.updatePolicy(policy);
        File standbyBase = new File(folder.getRoot(), "standby");
        FileUtils.copyDirectory(new File("target", "base"), standbyBase);
        startPeer(standbyBase, "-loadFsx=" + standbyFsx, "-fsxPassword=Exp0rt-Pass");
        // The text comes from the logging bundle, so the check follows its wording; the peer logs
        // to its console, which is peerLog.
        String updated = ResourceBundleWrapper.LOGGING.getString("FV_STANDBY_SERVER_UPDATED");
        assertTrue(log(), waitFor(() -> log().contains(updated), 3));
        IpAclPolicy change = AclManager.getInstance().createIpAclPolicy();
        change.setReferenceName("changed");
        change.setDisplayName("changed");
        change.setIpRanges(new String[] {"10.9.0.0/16"});
        AclManager.getInstance().addIpAclPolicy(change);
        current.synchronize();
        // Splitting with limit -1 gives one more piece than there are matches, so 3 means the
        // message appeared twice: the first full sync and the one after synchronize(). For
        // example, "a U b U c" splits into 3.
        assertTrue(log(), waitFor(() -> log().split(updated, -1).length == 3, 1));
        // stored in the standby's own configuration
        assertTrue(stored(standbyBase, "10.9.0.0/16"));

        // the standby stopped and started again on its own base (its mode stored, no -loadFsx) stays the standby:
        // it does not take the master's part and takes this master's synchronization again
        peer.destroy();
        assertTrue(peer.waitFor(1, TimeUnit.MINUTES));
        // No options: the peer starts from the configuration stored in standbyBase.
        startPeer(standbyBase);
        IpAclPolicy again = AclManager.getInstance().createIpAclPolicy();
        again.setReferenceName("again");
        again.setDisplayName("again");
        again.setIpRanges(new String[] {"10.10.0.0/16"});
        AclManager.getInstance().addIpAclPolicy(again);
        // it hears this master again and stores the synchronization of a change made here in its own configuration
        assertTrue(waitFor(() -> {
            // Each try triggers a synchronization and allows 5 s before reading the files, which
            // gives the restarting peer time to connect; three minutes allow about 35 tries.
            current.synchronize();
            Thread.sleep(5000);
            return stored(standbyBase, "10.10.0.0/16");
        }, 3));
    }

    private static boolean stored(File base, String text) {
        // A null extension list and true search every file under prefs, recursively; a file that
        // cannot be read counts as no match.
        return FileUtils.listFiles(new File(base, "prefs"), null, true).stream().anyMatch(file -> {
            try {
                return FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static void startPeer(File base, String... options) throws Exception {
        // Uses the java binary of the running JVM; the jar comes from the server.jar property,
        // else from the default path under target.
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dfailover.masterIp=127.0.0.1", "-jar",
                new File(System.getProperty("server.jar", "target/xmlserver-1.0-SNAPSHOT.jar")).getAbsolutePath(),
                base.getAbsolutePath(), "-logToConsole=true"));
        command.addAll(List.of(options));
        // Stderr is merged into stdout, and Redirect to a file truncates it, so each start begins
        // an empty peerLog. The count at the later split check therefore covers only the current
        // peer.
        peer = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(peerLog).start();
    }

    private static String log() throws Exception {
        // Reads the whole file on every call; the polls call it again and again.
        return FileUtils.readFileToString(peerLog, StandardCharsets.UTF_8);
    }
}
