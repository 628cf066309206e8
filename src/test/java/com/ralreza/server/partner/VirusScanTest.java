package com.ralreza.server.partner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

import java.io.File;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ClamAV module against a clamd (Debian clamav-daemon) the test starts with a signature database of the
 * EICAR test string it makes. The module is made and loads its policy as PartnerManager.loadModule does after
 * its licence check.
 */
public class VirusScanTest {

    private static final File CLAMD = new File("/usr/sbin/clamd");
    private static Process clamd;
    private static ClamAVModule module;

    /** The EICAR test string, put together here. */
    private static byte[] eicar() {
        return ("X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*").getBytes(StandardCharsets.US_ASCII);
    }

    @BeforeClass
    public static void startClamd() throws Exception {
        Assume.assumeTrue("clamav-daemon is not installed", CLAMD.canExecute());
        GatewayTestServer.start();
        Path dir = Files.createTempDirectory("clamd");
        Files.createDirectories(dir.resolve("db"));
        byte[] eicar = eicar();
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(eicar)));
        Files.write(dir.resolve("db/test.hdb"), (md5 + ":" + eicar.length + ":Eicar-Test-Signature\n").getBytes(StandardCharsets.US_ASCII));
        int port = GatewayTestServer.freePort();
        Files.write(dir.resolve("clamd.conf"), ("TCPSocket " + port + "\nTCPAddr 127.0.0.1\nForeground yes\nDatabaseDirectory " + dir.resolve("db")
                + "\nTemporaryDirectory " + dir + "\nLogFile " + dir.resolve("clamd.log") + "\n").getBytes(StandardCharsets.US_ASCII));
        clamd = new ProcessBuilder(CLAMD.getPath(), "-c", dir.resolve("clamd.conf").toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.log").toFile()).start();
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        ClamPolicy policy = new ClamPolicy();
        policy.setReferenceName(ClamAVModule.getKeyName());
        policy.setDisplayName(ClamAVModule.getKeyName());
        policy.setSocket(port);
        policy.setEnabled(true);
        PartnerManager.getInstance().addPartnerPolicy(policy);
        module = new ClamAVModule();
        module.loadPolicy();
    }

    @AfterClass
    public static void stopClamd() {
        if (clamd != null) {
            clamd.destroy();
        }
    }

    @Test
    public void eicarIsRefusedCleanFilePasses() throws Exception {
        assertNull(module.scanFile(new DataFunnel("<order>clean</order>".getBytes(StandardCharsets.UTF_8), null), new ProcessState(), null));
        String found = module.scanFile(new DataFunnel(eicar(), null), new ProcessState(), null);
        assertTrue(found, found.contains("Eicar-Test-Signature"));
    }
}
