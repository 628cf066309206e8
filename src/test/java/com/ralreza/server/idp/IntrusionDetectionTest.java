/*
 * Runs an in-process gateway with an HTTP backend, a second HTTP host used as the remote
 * quarantine, a loopback SNMP trap receiver, a GreenMail SMTP server and a PostgreSQL database
 * policy, all set up once in start. Each test then registers its own IDP action and rule, and
 * builds a new group from a copy of the default XML policy group's request rules plus its own
 * rule. It attaches that group to the project above a proxied virtual directory. The first test
 * sends traffic and waits for each action's effect: the response code, the blocked IP, the mail,
 * the trap, the table rows and the remote envelope. The second test asks IdpManager for the
 * effective XML size limit. Both tests share the singleton managers and the servers started here.
 */
package com.ralreza.server.idp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseType;
import com.ralreza.server.database.ShippedSchema;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.snmp.SNMPManager;
import com.ralreza.server.snmp.SNMPPolicy;
import com.ralreza.server.snmp.SnmpAgent;
import com.ralreza.server.quarantine.QuarantineManager;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A rule of ours trips on our traffic through an HTTP listener and its actions run: abort, IP block, alert mail (GreenMail), SNMP trap,
 * audit row and quarantine row (a fresh PostgreSQL database with the shipped schema, ShippedSchema).
 */
public class IntrusionDetectionTest {

    /**
     * The same port and database name serve the schema creation in start, the database policy and
     * the JDBC URL in connect.
     */
    static final String PORT = ShippedSchema.PG_PORT;
    static final String DB = "idp_test";

    /**
     * The backend logs each request it receives into seen, so the test can count how many
     * documents the gateway let through.
     */
    private static HttpServer backend;
    private static HttpServer quarantineHost;
    /**
     * The quarantine host logs into this list, so the test can read the SOAP envelope and its
     * headers.
     */
    private static final List<GatewayTestServer.Seen> quarantinedRemote = GatewayTestServer.newLog();
    private static GreenMail smtp;
    private static Snmp trapReceiver;
    /**
     * Filled from the SNMP transport's thread by the command responder and drained by the test
     * with timed polls.
     */
    private static final BlockingQueue<PDU> traps = new LinkedBlockingQueue<>();
    private static final List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();

    /**
     * Opens a new connection on each call, so each pass of the polling loop sees rows committed
     * since the last pass.
     */
    static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + PORT + "/" + DB, "postgres", "postgres");
    }

    @BeforeClass
    public static void start() throws Exception {
        GatewayTestServer.start();
        backend = GatewayTestServer.backend(seen);
        quarantineHost = GatewayTestServer.backend(quarantinedRemote);
        HttpRemotePolicy remote = new HttpRemotePolicy();
        remote.setReferenceName("quarantineRemote");
        remote.setDisplayName("quarantineRemote");
        remote.setRemoteServerIp("127.0.0.1");
        // The port comes from the quarantine host already started, so the remote policy named by
        // the action points at it.
        remote.setRemoteServerPort(quarantineHost.getAddress().getPort());
        remote.setEnabled(true);
        CommunicationManager.getInstance().addHttpRemotePolicy(remote);
        // SNMP traps go to a receiver of ours (the agent listens on the management address: the loopback address)
        int trapPort;
        // Binding port 0 lets the OS pick a free loopback port; the socket is closed so the trap
        // receiver can bind that number next.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            trapPort = probe.getLocalPort();
        }
        trapReceiver = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + trapPort)));
        // Every PDU that arrives is queued, not only the enterprise-specific trap, so the test
        // filters them by their trap OID.
        trapReceiver.addCommandResponder(e -> traps.add(e.getPDU()));
        trapReceiver.listen();
        NetworkInterfacePolicy.getNetworkInterfacePolicy().setDeviceIpWan("127.0.0.1");
        SNMPManager snmp = SNMPManager.getInstance();
        // A copy of the current policy is edited and handed to modifySNMPPolicy, which applies it.
        SNMPPolicy snmpPolicy = snmp.getSNMPPolicy().clone();
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The agent's own listener also gets a free loopback port, so it does not clash with a
            // fixed SNMP port on the host.
            snmpPolicy.setListenerPort(probe.getLocalPort());
        }
        snmpPolicy.setTrapDestinations("127.0.0.1:" + trapPort);
        snmpPolicy.setEnabled(true);
        snmp.modifySNMPPolicy(snmpPolicy);
        // Port 0 makes GreenMail take a free port, read back on the next lines for the system
        // policy.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        SystemManager system = SystemManager.getInstance();
        SystemPolicy sp = system.getSystemPolicy();
        sp.setSmtpServer("127.0.0.1");
        sp.setSmtpPort(smtp.getSmtp().getPort());
        sp.setEmailFrom("gateway@example.test");
        system.modifySystemPolicy(sp);
        // The database with the shipped schema must exist before the policy below points at it,
        // because the audit and quarantine actions write into its idp_audit and Quarantine tables.
        ShippedSchema.postgreSql(DB);
        DatabaseManager dbm = DatabaseManager.getInstance();
        DatabasePolicy db = dbm.createDatabasePolicy();
        db.setReferenceName("idpDb");
        db.setDisplayName("idpDb");
        db.setDatabaseType(DatabaseType.POSTGRE_SQL);
        db.setHost("127.0.0.1");
        db.setPort(PORT);
        db.setUser("postgres");
        db.setPassword("postgres");
        db.setDatabaseName(DB);
        db.setMaxConn(2);
        db.setEnabled(true);
        dbm.addDatabasePolicy(db);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Only the servers created here are stopped; the gateway singletons and the database
        // remain.
        backend.stop(0);
        quarantineHost.stop(0);
        smtp.stop();
        trapReceiver.close();
    }

    @Test
    public void maxRateRuleTripsAndItsActionsRun() throws Exception {
        // The alert mail goes to this user's email; the action names the user by reference name.
        UserPolicy admin = new UserPolicy();
        admin.setReferenceName("secops");
        admin.setPassword("secops-pass-123");
        admin.setEmail("secops@example.test");
        admin.setEnabled(true);
        AccessManager.getInstance().addUserPolicy(admin);

        // The action aborts the request, blocks the client for the set period, mails the user,
        // sends a trap, and writes the audit row and the quarantine row, and it also posts the
        // message to the remote quarantine.
        IdpManager idp = IdpManager.getInstance();
        IdpAction action = new IdpAction();
        action.setReferenceName("blockAction");
        action.setDisplayName("blockAction");
        action.setAbort(true);
        action.setAccessRestrictionEnum(IdpAction.Restriction.BLOCK);
        action.setAccessRestrictionPeriod(60);
        action.setUseAlert(true);
        action.setUserPolicy("secops");
        action.setAlertWait(0);
        action.setSnmpTrapAlert(true);
        action.setSnmpTrapWait(0);
        action.setUseAuditDatabase(true);
        action.setAuditDatabasePolicy("idpDb");
        action.setUseQuarantineToDatabase(true);
        action.setQuarantineDatabasePolicy("idpDb");
        action.setUseQuarantineToRemotePolicy(true);
        action.setQuarantineRemotePolicy("quarantineRemote");
        action.setQuarantineRemotePolicyPath("/quarantine");
        idp.addIdpAction(action);
        IdpRule rule = new IdpRule();
        rule.setReferenceName("twoPerMinute");
        rule.setDisplayName("twoPerMinute");
        rule.setCriterion(IdpCriterion.MAX_DOCUMENT_COUNT.getId());
        rule.setValue(2);
        rule.setMultiplier(1);
        rule.setPeriod(60);
        rule.setEnforceByIp(true);
        rule.setIdpAction("blockAction");
        idp.addIdpRule(rule);
        // the default XML policy group's rules (authentication and authorization error rules are required) and ours
        IdpGroup group = idp.getIdpGroup(IdpGroupType.XML_POLICY.getDefaultGroupName());
        // The fetched default group is renamed and flagged as not the system default before it is
        // added, so the test works on a new group named rateGroup.
        group.setSystemDefault(false);
        group.setReferenceName("rateGroup");
        group.setDisplayName("rateGroup");
        // Arrays.asList is fixed-size, so the rules are copied into an ArrayList before the new
        // rule is appended.
        List<String> rules = new ArrayList<>(Arrays.asList(group.getRequestIdpRules()));
        rules.add("twoPerMinute");
        group.setRequestIdpRules(rules.toArray(new String[0]));
        idp.addIdpGroup(group);

        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("idp1", listener, backend);
        NamespaceManager names = NamespaceManager.getInstance();
        // The project is the grandparent of the virtual directory node. The group is set on it by
        // reference name and persisted.
        FSProjectNode project = (FSProjectNode) names.getParent(names.getParent(vd));
        project.setIdpGroup("rateGroup");
        names.persistNode(project);

        int[] codes = new int[3];
        String refused = null;
        // Three documents, <n>0</n> to <n>2</n>, go out in turn. The body of any reply of 400 or
        // above is read from the error stream.
        for (int i = 0; i < 3; i++) {
            HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + listener.getListenerPort() + "/idp1", "<n>" + i + "</n>");
            codes[i] = con.getResponseCode();
            if (codes[i] >= 400) {
                refused = new String(GatewayTestServer.readAll(con.getErrorStream()), "UTF-8");
            }
        }
        // Documents 0 and 1 pass and document 2 is refused. The backend saw only two, so the abort
        // stopped the third before it was forwarded.
        assertArrayEquals(new int[] {200, 200, 500}, codes);
        assertTrue(refused, refused.contains("twoPerMinute"));
        assertEquals(2, seen.size());

        // IP block: the project's document-count sensor holds our address
        Sensor sensor = idp.getOrCreateNodeSensors(project.getId()).getSensors(true, IdpCriterion.MAX_DOCUMENT_COUNT.getId()).get(0);
        assertArrayEquals(new String[] {"127.0.0.1"}, ((AbstractSensor) sensor).getBlockedIps());

        // Waits up to 10 seconds for one message.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("secops@example.test", mail.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(mail).contains("twoPerMinute"));

        PDU trap;
        // Traps that are not enterprise-specific are skipped. Each poll waits up to 10 seconds,
        // and a null poll fails the test. trapOid returns null for a PDU with no trap OID binding,
        // so the loop keeps polling.
        do {
            trap = traps.poll(10, TimeUnit.SECONDS);
            assertNotNull("no enterprise-specific trap", trap);
        } while (!SnmpAgent.enterpriseSpecificTrapOid.equals(trapOid(trap)));

        // The audit and quarantine rows may come after the HTTP reply, so both tables are read
        // every 100 ms until both rows are present or 10 seconds pass.
        long deadline = System.currentTimeMillis() + 10000;
        String audit = null;
        String quarantined = null;
        while ((audit == null || quarantined == null) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            try (Connection c = connect(); Statement s = c.createStatement()) {
                try (ResultSet rs = s.executeQuery("SELECT client_ip, message FROM idp_audit")) {
                    // Only the first row is read, as "client_ip message".
                    audit = rs.next() ? rs.getString(1) + " " + rs.getString(2) : null;
                }
                try (ResultSet rs = s.executeQuery("SELECT identityProviders, request FROM Quarantine")) {
                    // The request column holds bytes, decoded as UTF-8. The expected row is the
                    // third, refused document.
                    quarantined = rs.next() ? rs.getString(1) + " " + new String(rs.getBytes(2), "UTF-8") : null;
                }
            }
        }
        assertEquals("127.0.0.1 twoPerMinute", audit);
        assertEquals("twoPerMinute <n>2</n>", quarantined);
        // the remote quarantine gets the message in a SOAP envelope naming the rule
        assertEquals(1, quarantinedRemote.size());
        assertEquals(QuarantineManager.SOAP_ACTION_URI, quarantinedRemote.get(0).headers.getFirst("SOAPAction"));
        String envelope = quarantinedRemote.get(0).body;
        // The quarantined document sits escaped inside the envelope, so <n>2</n> appears as
        // &lt;n&gt;2&lt;/n&gt;.
        assertTrue(envelope, envelope.contains("<Name>twoPerMinute</Name>") && envelope.contains("&lt;n&gt;2&lt;/n&gt;"));
        // ClientPort holds the port the refused client sent from
        int clientPort = Integer.parseInt(envelope.replaceAll("(?s).*<ClientPort>(-?\\d+)</ClientPort>.*", "$1"));
        assertTrue(envelope, clientPort > 0);
    }

    @Test
    public void xmlSizeLimitEndsWhenItsActionStopsAborting() throws Exception {
        IdpManager idp = IdpManager.getInstance();
        IdpAction action = new IdpAction();
        action.setReferenceName("sizeAction");
        action.setDisplayName("sizeAction");
        action.setAbort(true);
        idp.addIdpAction(action);
        IdpRule rule = new IdpRule();
        rule.setReferenceName("tenBytes");
        rule.setDisplayName("tenBytes");
        rule.setCriterion(IdpCriterion.MAX_XML_SIZE.getId());
        rule.setValue(10);
        rule.setMultiplier(1);
        rule.setIdpAction("sizeAction");
        idp.addIdpRule(rule);
        IdpGroup group = idp.getIdpGroup(IdpGroupType.XML_POLICY.getDefaultGroupName());
        group.setSystemDefault(false);
        group.setReferenceName("sizeGroup");
        group.setDisplayName("sizeGroup");
        List<String> rules = new ArrayList<>(Arrays.asList(group.getRequestIdpRules()));
        rules.add("tenBytes");
        group.setRequestIdpRules(rules.toArray(new String[0]));
        idp.addIdpGroup(group);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("idp2", new HttpListenerPolicy(), backend);
        NamespaceManager names = NamespaceManager.getInstance();
        FSProjectNode project = (FSProjectNode) names.getParent(names.getParent(vd));
        project.setIdpGroup("sizeGroup");
        names.persistNode(project);
        // A process state holding only the project is enough here for getEffectiveLimit to find
        // the project's group.
        ProcessState state = new ProcessState();
        state.setProjectNode(project);
        assertEquals(10, idp.getEffectiveLimit(state, IdpCriterion.MAX_XML_SIZE, IdpManager.DEFAULT_MAX_XML_SIZE));

        // A copy of the stored action is changed and submitted through modifyIdpAction, as with
        // the SNMP policy in start.
        IdpAction logOnly = idp.getIdpAction("sizeAction").clone();
        logOnly.setAbort(false);
        idp.modifyIdpAction(logOnly);
        assertTrue(idp.getEffectiveLimit(state, IdpCriterion.MAX_XML_SIZE, IdpManager.DEFAULT_MAX_XML_SIZE) > 10);
    }

    /**
     * Returns the value of the snmpTrapOID binding, or null if the PDU has no such binding.
     */
    private static Object trapOid(PDU trap) {
        for (Object o : trap.getVariableBindings()) {
            VariableBinding vb = (VariableBinding) o;
            if (SnmpConstants.snmpTrapOID.equals(vb.getOid())) {
                return vb.getVariable();
            }
        }
        return null;
    }
}
