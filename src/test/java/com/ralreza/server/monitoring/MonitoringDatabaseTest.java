/*
 * The test plays both sides. It configures this gateway to send statistics to an HTTP remote that
 * is really a second local capture server. After proxying one request, it picks the forwarded
 * transaction XML out of what that server captured. It then runs the console's parsing, id lookup
 * and insert steps against the database policy statsDb. Setup order matters: the test server, the
 * two capture servers, the database with its shipped schema, then the policy pointing at it. The
 * final SQL join checks that the transaction row links to the policy and source-IP rows created by
 * the lookups.
 */
package com.ralreza.server.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseType;
import com.ralreza.server.database.ShippedSchema;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.util.XmlParserPool;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A gateway forwards its traffic records to a central console, which stores them in a fresh PostgreSQL database with the
 * shipped schema (ShippedSchema). The console side stores only in command-center mode (MonitoringManager.isLicensed):
 * the test enters after that check, at writeToDatabase, with the record the console's handler reads from the forwarded XML.
 */
public class MonitoringDatabaseTest {

    /**
     * The port comes from ShippedSchema, so the policy and the JDBC URL reach the server where the
     * schema was created.
     */
    static final String PORT = ShippedSchema.PG_PORT;
    static final String DB = "monitoring_test";
    static final String URL = "jdbc:postgresql://127.0.0.1:" + PORT + "/" + DB;

    private static HttpServer backend;
    private static HttpServer console;
    /**
     * `seen` collects what the proxy forwards to the backend, and `forwarded` collects what the
     * gateway sends to the console.
     */
    private static final List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();
    private static final List<GatewayTestServer.Seen> forwarded = GatewayTestServer.newLog();

    /**
     * A direct JDBC connection outside the manager's pool, used only to read the stored rows back.
     */
    static Connection connect() throws Exception {
        return DriverManager.getConnection(URL, "postgres", "postgres");
    }

    /** A policy for the test database, added through the manager (its pool and worker start). */
    static DatabasePolicy addPolicy(String name, String port) throws Exception {
        DatabaseManager dbm = DatabaseManager.getInstance();
        DatabasePolicy db = dbm.createDatabasePolicy();
        db.setReferenceName(name);
        db.setDisplayName(name);
        db.setDatabaseType(DatabaseType.POSTGRE_SQL);
        db.setHost("127.0.0.1");
        db.setPort(port);
        db.setUser("postgres");
        db.setPassword("postgres");
        db.setDatabaseName(DB);
        db.setMaxConn(2);
        db.setLoginTimeout(3);
        db.setEnabled(true);
        dbm.addDatabasePolicy(db);
        return db;
    }

    @BeforeClass
    public static void start() throws Exception {
        GatewayTestServer.start();
        backend = GatewayTestServer.backend(seen);
        console = GatewayTestServer.backend(forwarded);
        // The database and its schema are created before the policy is added, because the policy's
        // pool connects to them.
        ShippedSchema.postgreSql(DB);
        addPolicy("statsDb", PORT);
    }

    @AfterClass
    public static void stop() {
        // Stops both capture servers at once, without waiting for exchanges in progress.
        backend.stop(0);
        console.stop(0);
    }

    @Test
    public void forwardedTrafficRecordIsStoredInTransactions() throws Exception {
        MonitoringManager monitoring = MonitoringManager.getInstance();
        HttpRemotePolicy central = new HttpRemotePolicy();
        central.setReferenceName("centralConsole");
        central.setDisplayName("centralConsole");
        central.setRemoteServerIp("127.0.0.1");
        central.setRemoteServerPort(console.getAddress().getPort());
        central.setEnabled(true);
        // The remote is added before the monitoring configuration names it as "centralConsole".
        CommunicationManager.getInstance().addHttpRemotePolicy(central);
        MonitoringConfig config = monitoring.getConfig();
        config.setRemote("centralConsole");
        config.setSendStatsToCentralConsole(true);
        // Names the policy added in start() as the store for statistics.
        config.setDataSource("statsDb");
        monitoring.modifyMonitoringConfig(config);

        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        GatewayTestServer.proxy("md", listener, backend);
        // The body "<n>1</n>" is 8 bytes, which is the req_size checked at the end.
        HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + listener.getListenerPort() + "/md", "<n>1</n>");
        assertEquals(200, con.getResponseCode());
        GatewayTestServer.readAll(con.getInputStream());
        // the console also gets the gateway's log records (the log handler forwards them): take the transaction
        String tx = null;
        // Polls every 50 ms for up to 10 s for the first forwarded body starting with "<tx>". If
        // none arrives, tx stays null and the parse step below fails the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (tx == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            tx = forwarded.stream().map(f -> f.body).filter(b -> b.startsWith("<tx>")).findFirst().orElse(null);
        }
        // The first request the console received of any kind went to PERF_PATH.
        assertEquals(MonitoringManager.PERF_PATH, forwarded.get(0).uri);

        RecordXmlHandler handler = new RecordXmlHandler();
        XmlParserPool.parseStream(new ByteArrayInputStream(tx.getBytes("UTF-8")), handler);
        TransactionRecord record = (TransactionRecord) handler.getRecord();
        // The policy and source-IP ids are resolved first, because the Transactions row refers to
        // both by id.
        TransactionInsert.TransactionBuilder insert = new TransactionInsert.TransactionBuilder().withRecord(record)
                .withPolicyId(id(MonitoringManager.POLICY_SELECT_SQL, MonitoringManager.POLICY_INSERT_SQL, record.getPolicy()))
                .withSrcIpId(id(MonitoringManager.SRC_IP_SELECT_SQL, MonitoringManager.SRC_IP_INSERT_SQL, record.getSrcIp()));
        MonitoringManager.writeToDatabase(insert.build(), "statsDb");

        try (Connection c = connect(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT t.session, p.name, i.IP, t.req_size FROM Transactions t, Policies p, SrcIPs i"
                     + " WHERE t.id_policy = p.id AND t.id_srcip = i.id")) {
            // The join returns a row only when both ids written with the transaction match
            // existing Policies and SrcIPs rows.
            assertTrue(rs.next());
            assertEquals(record.getSession(), rs.getString(1));
            assertEquals("mdProject", rs.getString(2));
            assertEquals("127.0.0.1", rs.getString(3));
            // 8 is the byte length of the posted "<n>1</n>".
            assertEquals(8, rs.getLong(4));
        }
    }

    /** MonitoringManager.lookupId's steps: select, insert when absent, select again. */
    private static int id(String select, String insert, String name) throws Exception {
        IdLookupQuery query = new IdLookupQuery(select, name);
        MonitoringManager.writeToDatabase(query, "statsDb");
        // An id of 0 means the select found no row. For example, the first lookup of a new policy
        // name selects 0, inserts the name, and the repeated select on the same query object
        // returns the new id. A later lookup of that name finds it on the first select.
        if (query.getId() == 0) {
            MonitoringManager.writeToDatabase(new IdInsertStatement(insert, name), "statsDb");
            MonitoringManager.writeToDatabase(query, "statsDb");
        }
        return query.getId();
    }
}
