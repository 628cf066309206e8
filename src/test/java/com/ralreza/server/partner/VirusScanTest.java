/*
 * Scans content through two paths. ClamAVModule talks directly to a clamd on a local TCP port.
 * IcapPartner, used on its own or through the VirusScan task, talks to a c-icap server whose
 * clamd_mod asks that same clamd. Setup writes a one-entry hash signature database and both
 * daemons' configurations into a temporary directory, starts the daemons, waits for their ports
 * and registers the policies. Teardown kills both processes.
 */
package com.ralreza.server.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.partner.icap.IcapPartner;
import com.ralreza.server.partner.icap.IcapPolicy;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.VirusScan;

import java.io.ByteArrayInputStream;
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
 * Virus scans against a clamd (Debian clamav-daemon) the test starts with a signature database of the EICAR
 * test string it makes: the ClamAV module, made and loading its policy as PartnerManager.loadModule does after
 * its licence check, and the ICAP partner (no licence needed) through the VirusScan task to a c-icap (Debian
 * c-icap, libc-icap-mod-virus-scan) whose antivirus service asks that clamd.
 */
public class VirusScanTest {

    private static final File CLAMD = new File("/usr/sbin/clamd");
    private static final File CICAP = new File("/usr/bin/c-icap");
    private static Process clamd;
    private static Process icap;
    private static ClamAVModule module;

    /** The EICAR test string, put together here. */
    private static byte[] eicar() {
        // US-ASCII fixes the exact bytes, so the MD5 and length written into the signature in
        // setup match what the tests send.
        return ("X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*").getBytes(StandardCharsets.US_ASCII);
    }

    @BeforeClass
    public static void startClamd() throws Exception {
        // Looks for a /usr/lib subdirectory holding c_icap/virus_scan.so. listFiles returns null
        // when /usr/lib cannot be listed, which is why the assumption checks for null.
        File[] modules = new File("/usr/lib").listFiles(lib -> new File(lib, "c_icap/virus_scan.so").exists());
        // A failed assumption marks the whole class as skipped rather than failed; stopClamd still
        // runs and then finds both processes null.
        Assume.assumeTrue("clamav-daemon, c-icap or its virus scan module is not installed",
                CLAMD.canExecute() && CICAP.canExecute() && modules != null && modules.length > 0);
        String modulesDir = new File(modules[0], "c_icap").getPath();
        GatewayTestServer.start();
        Path dir = Files.createTempDirectory("clamd");
        Files.createDirectories(dir.resolve("db"));
        byte[] eicar = eicar();
        // The digest is read as an unsigned BigInteger and zero-padded to 32 hex digits, so a
        // digest that starts with zero bytes keeps its full width.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(eicar)));
        // Each .hdb line is hash:size:name. Data whose MD5 and byte length both match is reported
        // as Eicar-Test-Signature, the name the tests look for.
        Files.write(dir.resolve("db/test.hdb"), (md5 + ":" + eicar.length + ":Eicar-Test-Signature\n").getBytes(StandardCharsets.US_ASCII));
        int port = GatewayTestServer.freePort();
        Files.write(dir.resolve("clamd.conf"), ("TCPSocket " + port + "\nTCPAddr 127.0.0.1\nForeground yes\nDatabaseDirectory " + dir.resolve("db")
                + "\nTemporaryDirectory " + dir + "\nLogFile " + dir.resolve("clamd.log") + "\n").getBytes(StandardCharsets.US_ASCII));
        clamd = new ProcessBuilder(CLAMD.getPath(), "-c", dir.resolve("clamd.conf").toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.log").toFile()).start();
        // clamd gets its port open before c-icap, which is pointed at that port, is configured and
        // started.
        awaitPort(port);
        int icapPort = GatewayTestServer.freePort();
        Files.write(dir.resolve("c-icap.conf"), ("PidFile " + dir.resolve("c-icap.pid") + "\nCommandsSocket " + dir.resolve("c-icap.ctl")
                + "\nPort 127.0.0.1:" + icapPort + "\nStartServers 1\nMaxServers 2\nMinSpareThreads 2\nMaxSpareThreads 4\nThreadsPerChild 4"
                + "\nTmpDir " + dir + "\nModulesDir " + modulesDir + "\nServicesDir " + modulesDir
                + "\nTemplateDir /usr/share/c_icap/templates/\nLoadMagicFile /etc/c-icap/c-icap.magic\nServerLog " + dir.resolve("icap.log")
                + "\nAccessLog " + dir.resolve("icap-access.log") + "\nModule common clamd_mod.so\nclamd_mod.ClamdHost 127.0.0.1\nclamd_mod.ClamdPort " + port
                + "\nService avscan virus_scan.so\nvirus_scan.DefaultEngine clamd\nvirus_scan.ScanFileTypes TEXT DATA EXECUTABLE ARCHIVE\n")
                .getBytes(StandardCharsets.US_ASCII));
        // -N keeps c-icap in the foreground; its forked children are killed separately in
        // stopClamd.
        icap = new ProcessBuilder(CICAP.getPath(), "-N", "-f", dir.resolve("c-icap.conf").toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("icap-out.log").toFile()).start();
        awaitPort(icapPort);
        ClamPolicy policy = new ClamPolicy();
        policy.setReferenceName(ClamAVModule.getKeyName());
        policy.setDisplayName(ClamAVModule.getKeyName());
        policy.setSocket(port);
        policy.setEnabled(true);
        PartnerManager.getInstance().addPartnerPolicy(policy);
        module = new ClamAVModule();
        module.loadPolicy();

        // The ICAP policy already exists under its key name, so it is fetched and modified rather
        // than added.
        IcapPolicy icapPolicy = (IcapPolicy) PartnerManager.getInstance().getPartnerPolicy(IcapPartner.getKeyName());
        icapPolicy.setHost("127.0.0.1");
        icapPolicy.setPort(icapPort);
        icapPolicy.setServiceUrl("avscan");
        icapPolicy.setEnabled(true);
        PartnerManager.getInstance().modifyPartnerPolicy(icapPolicy);
    }

    private static void awaitPort(int port) throws InterruptedException {
        // Tries every 100 ms, up to 300 times. After the last try it returns without error, so a
        // daemon that never listens shows up as failing scans, not as a setup error.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopClamd() throws InterruptedException {
        if (icap != null) {
            // The children are collected and killed while the parent is still alive, because
            // destroying the parent alone does not end them. The parent is then killed and
            // awaited.
            icap.descendants().forEach(ProcessHandle::destroyForcibly);
            icap.destroyForcibly().waitFor();
        }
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

    /** A stream whose size is not known beforehand (estimate 0) is still sent to the ICAP server whole. */
    @Test
    public void icapScanOfStreamOfUnknownSizeFindsEicar() throws Exception {
        IcapPartner partner = new IcapPartner();
        try {
            // An estimate of 0 goes with a stream that holds the whole EICAR string; a
            // VirusFoundException naming the signature is the expected result.
            partner.scanStream(0, new ByteArrayInputStream(eicar()), new ProcessState());
            fail("EICAR passed");
        } catch (VirusFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Eicar-Test-Signature"));
        } finally {
            partner.stop();
        }
    }

    @Test
    public void icapScanTaskRefusesEicarPassesCleanDocument() throws Exception {
        VirusScan task = new VirusScan();
        DataFunnel clean = new DataFunnel("<order>clean</order>".getBytes(StandardCharsets.UTF_8), null);
        // The clean document passes with its bytes unchanged; EICAR makes the task throw a
        // ProcessException that carries the signature name.
        task.execute(clean, new ProcessState());
        assertEquals("<order>clean</order>", new String(clean.getBytes(), StandardCharsets.UTF_8));
        try {
            task.execute(new DataFunnel(eicar(), null), new ProcessState());
            fail("EICAR passed");
        } catch (ProcessException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Eicar-Test-Signature"));
        }
    }
}
