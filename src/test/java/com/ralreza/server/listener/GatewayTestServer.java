/*
 * Boots the gateway's providers in-process once per JVM and offers helpers that the listener tests
 * build on: a recording echo backend, registration of HTTP remotes, a one-call proxy setup that
 * ties a listener, a remote and a project together, and a POST client. start must run first,
 * because the helpers go through CommunicationManager, LicensedProjects and NamespaceManager,
 * which the providers bring up. The shared state is the started flag and the base directory that
 * start sets on XmlServer. Each backend is independent and reports its requests through the list
 * it is given.
 */
package com.ralreza.server.listener;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.XmlServer;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.Stage;

import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.process.LicensedProjects;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.NodeType;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the server's providers in the manifest's load order (all but the command line and the admin consoles) on a fresh base
 * directory, the way a boot to level 4 does, and a backend HTTP server that records what reaches it.
 */
public final class GatewayTestServer {

    /**
     * Providers are started strictly in this order, one after another, so each one sees every
     * earlier one already advanced; moving an entry changes what is running when that provider
     * starts.
     */
    private static final String[] PROVIDERS = {
        "com.ralreza.server.fips.FipsManager", "com.ralreza.server.DependencyManager",
        "com.ralreza.server.TimerEventManager", "com.ralreza.server.security.access.AccessManager",
        "com.ralreza.server.failover.FailoverManager", "com.ralreza.server.SystemManager",
        "com.ralreza.system.ApplianceManager", "com.ralreza.server.license.LicenseConfigManager",
        "com.ralreza.server.security.crypto.CryptoManager", "com.ralreza.server.security.pki.PKIManager",
        "com.ralreza.server.security.SecurityPolicyManager", "com.ralreza.server.security.pgp.PgpManager",
        "com.ralreza.server.security.ssh.SshKeyManager", "com.ralreza.server.security.crl.CRLManager",
        "com.ralreza.server.database.DatabaseManager", "com.ralreza.server.logging.DestinationManager",
        "com.ralreza.server.snmp.SNMPManager", "com.ralreza.server.jmxremote.JmxRemoteManager",
        "com.ralreza.server.monitoring.MonitoringManager", "com.ralreza.auth.custom.CustomAuthManager",
        "com.ralreza.auth.kerberos.KerberosManager", "com.ralreza.auth.ldap.LdapManager",
        "com.ralreza.auth.oam.OAMManager", "com.ralreza.auth.okta.OktaPolicyManager",
        "com.ralreza.auth.rest.RestAuthManager", "com.ralreza.auth.rsa.RsaAuthManager",
        "com.ralreza.auth.siteminder.SiteMinderManager", "com.ralreza.auth.soap.SoapAuthManager",
        "com.ralreza.auth.sun.SunAuthManager", "com.ralreza.auth.tivoli.TivoliManager",
        "com.ralreza.server.security.xacml.XacmlManager", "com.ralreza.server.process.NamespaceManager",
        "com.ralreza.server.process.task.TaskListManager",
        "com.ralreza.server.process.DocIdentificationManager",
        "com.ralreza.server.process.webservice.WebServiceManager",
        "com.ralreza.server.process.wsrm.ReliableMessagingManager",
        "com.ralreza.server.openapi.OpenApiManager", "com.ralreza.server.filter.FilterManager",
        "com.ralreza.server.listener.AclManager", "com.ralreza.server.listener.http.filter.RequestManager",
        "com.ralreza.server.waf.WafManager", "com.ralreza.server.listener.error.ErrorManager",
        "com.ralreza.server.gateway.GatewayManager", "com.ralreza.server.partner.PartnerManager",
        "com.ralreza.server.idp.IdpManager", "com.ralreza.server.quarantine.QuarantineManager",
        "com.ralreza.server.reporting.ReportingManager", "com.ralreza.server.rbac.RoleBasedManager",
        "com.ralreza.server.UserPreferencesManager", "com.ralreza.server.cloud.CloudManager",
        "com.ralreza.server.gdm.GdmManager", "com.ralreza.server.testing.PerformanceManager",
        "com.ralreza.server.restapi.RestApiManager", "com.ralreza.server.portalapi.PortalApiManager",
        "com.ralreza.server.network.FirewallManager", "com.ralreza.server.repository.BackupManager",
        "com.ralreza.server.listener.CommunicationManager"};

    /**
     * Set only after every provider has started; guarded by the class lock that start holds.
     */
    private static boolean started;

    /** One request as the backend saw it. */
    public static final class Seen {
        public final String method;
        public final String uri;
        /**
         * The exchange's own header map, kept as given.
         */
        public final com.sun.net.httpserver.Headers headers;
        /**
         * The request body, decoded as UTF-8.
         */
        public final String body;

        Seen(String method, String uri, com.sun.net.httpserver.Headers headers, String body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    private GatewayTestServer() {
    }

    /**
     * Returns at once after a successful boot. If any provider fails, started stays false, and the
     * next call starts again from a new temporary directory.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // A new directory for each boot, so files from earlier runs never carry over; the
        // subdirectories below are created before any provider starts.
        File base = Files.createTempDirectory("gw-http").toFile();
        XmlServer.setBaseDirectory(base.getPath());
        for (String dir : new String[] {"lib", "config", "security", "security/ssh", "archive", "logs"}) {
            new File(base, dir).mkdirs();
        }
        // the server makes the licence manager before any provider starts (XmlServer.logStartupInfo)
        LicenseManagerFactory.getLicenseManagerInstance();
        // Failures are collected rather than thrown at once, so one run reports every provider
        // whose advance failed.
        List<String> failed = new ArrayList<>();
        for (String name : PROVIDERS) {
            Stage stage;
            try {
                // A class that cannot be created is skipped without a record, unlike a provider
                // that loads but then fails to advance.
                stage = SystemUtil.instantiateManager(name);
            } catch (Exception e) {
                continue; // left out, as the server leaves out a provider that fails to load (not an appliance)
            }
            // A null stage is skipped; a null result from advance counts as a failed start.
            if (stage != null && stage.advance() == null) {
                failed.add(name);
            }
        }
        if (!failed.isEmpty()) {
            throw new IllegalStateException("providers not started: " + failed);
        }
        started = true;
    }

    /**
     * The OS picks the port, and it stays free only until something else binds it.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A backend answering every request with "backend:" and the body it got, in the request's content type. */
    public static HttpServer backend(List<Seen> seen) throws Exception {
        // Port 0 gives an ephemeral port, which callers read back through getAddress; a backlog of
        // 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at / catches every path, so any remote path, such as /echo, reaches
        // this handler.
        server.createContext("/", exchange -> {
            String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            // The request is recorded before the answer is sent, so by the time the client has its
            // response, the request is already in the list.
            seen.add(new Seen(exchange.getRequestMethod(), exchange.getRequestURI().toString(), exchange.getRequestHeaders(), body));
            // For a body of <j/>, the answer is backend:<j/>, which is 12 bytes, and that exact
            // length is sent as the content length.
            byte[] answer = ("backend:" + body).getBytes("UTF-8");
            // The reply mirrors the request's Content-Type, falling back to text/plain when the
            // request sent none.
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            exchange.getResponseHeaders().add("Content-Type", type == null ? "text/plain" : type);
            exchange.getResponseHeaders().add("X-Backend", "yes");
            exchange.sendResponseHeaders(200, answer.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static List<Seen> newLog() {
        // Copy-on-write lets the test thread iterate over the list while the server thread appends
        // to it, without a ConcurrentModificationException.
        return new CopyOnWriteArrayList<>();
    }

    public static byte[] readAll(InputStream in) throws java.io.IOException {
        // A null stream gives an empty array instead of an exception.
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads to the end of the stream and leaves the stream open for the caller.
        in.transferTo(out);
        return out.toByteArray();
    }

    /** An HTTP remote policy to the host. */
    public static String remote(String name, HttpServer host) throws Exception {
        // The name serves as both reference name and display name, and it is returned so that
        // callers can bind the remote by that name.
        HttpRemotePolicy remote = new HttpRemotePolicy();
        remote.setReferenceName(name);
        remote.setDisplayName(name);
        remote.setRemoteServerIp("127.0.0.1");
        remote.setRemoteServerPort(host.getAddress().getPort());
        remote.setEnabled(true);
        CommunicationManager.getInstance().addHttpRemotePolicy(remote);
        return name;
    }

    /** An HTTP remote to the backend, a listener policy, and an XML project whose virtual directory joins them. */
    public static FSVirtualDirectoryNode proxy(String name, HttpListenerPolicy listener, HttpServer backend) throws Exception {
        CommunicationManager cm = CommunicationManager.getInstance();
        // For the name jx, this registers jxRemote pointing at the backend's port, jxListener on a
        // fresh port, and the project jxProject mapping /jx to the backend's /echo.
        HttpRemotePolicy remote = new HttpRemotePolicy();
        remote.setReferenceName(name + "Remote");
        remote.setDisplayName(name + "Remote");
        remote.setRemoteServerIp("127.0.0.1");
        remote.setRemoteServerPort(backend.getAddress().getPort());
        remote.setProcessResponse(true);
        remote.setEnabled(true);
        cm.addHttpRemotePolicy(remote);

        // The caller's policy object is filled in so that the caller can read the chosen port
        // afterwards.
        listener.setReferenceName(name + "Listener");
        listener.setDisplayName(name + "Listener");
        listener.setListenerIp("127.0.0.1");
        listener.setListenerPort(GatewayTestServer.freePort());
        cm.addHttpListenerPolicy(listener);

        // The node is persisted only after the listener and the remote it names have been added.
        FSVirtualDirectoryNode vd = LicensedProjects.createProject(name + "Project", NodeType.FS_PROJECT_NODE);
        vd.setListenerPolicyName(listener.getReferenceName());
        vd.setRemotePolicyName(remote.getReferenceName());
        vd.setPath("/" + name);
        vd.setRemotePath("/echo");
        vd.setEnabled(true);
        NamespaceManager.getInstance().persistNode(vd);
        return vd;
    }

    public static HttpURLConnection post(String url, String xml) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // doOutput must be set before the output stream is opened.
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/xml");
        // The body is written and the stream closed; the request goes out when the caller asks for
        // the response code or stream, which post leaves to the caller.
        try (OutputStream out = con.getOutputStream()) {
            out.write(xml.getBytes("UTF-8"));
        }
        return con;
    }
}
