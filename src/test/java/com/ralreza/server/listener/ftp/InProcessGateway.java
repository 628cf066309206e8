/*
 * Boots the server's providers once per JVM in a fresh temporary base directory, so tests can use
 * the managers without a full server start. It reads the provider class names from the
 * PSC_PROVIDERS element of pom.xml and skips those ending in AdminServer. It creates each
 * remaining provider through SystemUtil and advances it once, ignoring any that throw. The
 * synchronized start and the started flag make repeated calls from several test classes return at
 * once.
 */
package com.ralreza.server.listener.ftp;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.XmlServer;
import com.ralreza.util.Stage;
import com.ralreza.util.SystemUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the server's providers in this JVM, in the load order of the jar manifest (PSC_PROVIDERS
 * in pom.xml), as the level change does; the admin servers (web, GDM, SSH) stay down. Once per JVM.
 */
public final class InProcessGateway {
    /**
     * Set only at the end of start, so an exception before that leaves it false and the next call
     * starts over in a new base directory.
     */
    private static boolean started;

    private InProcessGateway() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        File base = Files.createTempDirectory("gw").toFile();
        // the directories the server's constructor makes
        for (String directory : ("config,lib," + XmlServer.DEFAULT_DIRECTORIES).split(",")) {
            // Existing directories are fine; the result of mkdirs is not checked.
            new File(base, directory).mkdirs();
        }
        XmlServer.setBaseDirectory(base.getPath());
        // The server's constructor reaches the licence manager before any provider starts.
        LicenseManagerFactory.getLicenseManagerInstance();
        // pom.xml is read relative to the working directory, so tests have to run from the module
        // root, and it must contain a PSC_PROVIDERS element for group(1) below to succeed.
        String pom = new String(Files.readAllBytes(Paths.get("pom.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<PSC_PROVIDERS>([^<]*)</PSC_PROVIDERS>").matcher(pom);
        m.find();
        // Trimmed, then split on any run of whitespace, so names one per line and names separated
        // by spaces both work.
        for (String name : m.group(1).trim().split("\\s+")) {
            if (name.endsWith("AdminServer")) {
                continue;
            }
            try {
                // Each provider is advanced exactly once, in the order listed, so a later provider
                // can rely on earlier ones having started.
                Stage provider = SystemUtil.instantiateManager(name);
                provider.advance();
            } catch (Exception e) {
                // as in the server: a provider that fails to start is left out
            }
        }
        started = true;
    }

    /**
     * @return a port free on this machine now
     */
    public static int freePort() throws Exception {
        // The socket is closed on return, which releases the port for the caller to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
