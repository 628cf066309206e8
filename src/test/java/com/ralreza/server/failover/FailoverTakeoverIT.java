/*
 * Boots the server in-process on a copied base with failover.masterIp on loopback, makes it a
 * standby with a threshold of 1 and waits for it to promote itself to master. startServer runs
 * XmlServer.main on a daemon thread and waits for initialization, so the singletons exist before
 * the test runs. waitFor polls every 200 ms until its deadline, treats an exception from the check
 * as not yet, and returns false on timeout.
 */
package com.ralreza.server.failover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.XmlServer;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Failover take-over in-process: the setting failover.masterIp points the master's address at this
 * machine, where no master runs. The standby's real connection thread counts its failed
 * reconnects and, past the policy's threshold, takes over.
 */
public class FailoverTakeoverIT {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("failover.masterIp", "127.0.0.1");
        File base = new File(folder.getRoot(), "base");
        // A copy, so the takeover's changes stay out of target/base.
        FileUtils.copyDirectory(new File("target", "base"), base);
        Thread server = new Thread(() -> XmlServer.main(new String[] {base.getAbsolutePath()}));
        server.setDaemon(true);
        server.start();
        // Up to three minutes for the boot before any test runs.
        assertTrue(waitFor(() -> XmlServer.getInstance().isInitialized(), 3));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        XmlServer.getInstance().shutdown();
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    private static boolean waitFor(Check check, int minutes) throws Exception {
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes);
        while (System.currentTimeMillis() < deadline) {
            try {
                if (check.holds()) {
                    return true;
                }
            } catch (Exception e) {
                // not started yet
            }
            Thread.sleep(200);
        }
        return false;
    }

    @Test
    public void aStandbyThatCannotReachItsMasterTakesOver() throws Exception {
        FailoverManager manager = FailoverManager.getInstance();
        // a stopped master: nothing answers on the master's address
        assertTrue(!manager.isMasterReachable());
        FailoverPolicy policy = manager.getFailoverPolicy();
        policy.setSyncInterval(1);
        policy.setSyncThreshold(1);
        // Only the local object changes here; nothing is applied until savePolicy below.
        policy.setMode(FailoverPolicy.MODE_STANDBY);

        // the standalone state is entered once the server has booted
        assertTrue(waitFor(() -> !manager.isTransitioning(), 1));
        // Saved only after the boot transition ends, so the save does not overlap it.
        manager.savePolicy(policy);

        assertTrue(waitFor(() -> FailoverManager.getInstance().getCurrentMode() == FailoverPolicy.MODE_MASTER
                && !FailoverManager.getInstance().isTransitioning(), 1));
        // The stored policy must say master too, not only the running mode.
        assertEquals(FailoverPolicy.MODE_MASTER, FailoverManager.getInstance().getFailoverPolicy().getMode());
        // Waited for separately, since the level can change after the mode.
        assertTrue(waitFor(() -> XmlServer.getInstance().getLevel() == 4, 1));
    }
}
