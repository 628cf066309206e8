/*
 * Sets up one gateway test server, a fresh PostgreSQL database built from the shipped schema with
 * the policy opsDb, and a redis-server child process on a free port. The tests check that
 * archiving, quarantine, reporting, monitoring lookups, connection tests and Redis clients reach
 * those stores. Rows written through the gateway are read back over plain JDBC, outside the
 * gateway. Quarantine and report rows may appear only after the call that asks for them returns,
 * so those checks poll with a deadline.
 */
package com.ralreza.server.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.archive.ArchiveDocument;
import com.ralreza.server.archive.ArchiveEntry;
import com.ralreza.server.archive.ArchivedDocumentQuery;
import com.ralreza.server.archive.DocumentArchiver;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.monitoring.IdInsertStatement;
import com.ralreza.server.monitoring.IdLookupQuery;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.quarantine.QuarantineManager;
import com.ralreza.server.reporting.ReportingConfig;
import com.ralreza.server.reporting.ReportingManager;
import com.ralreza.util.DatabaseUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.UnifiedJedis;

/**
 * Database policies against a fresh PostgreSQL database with the shipped schema (ShippedSchema) and a Redis policy against
 * a redis-server this class starts (Debian package redis-server).
 */
public class DatabasePoliciesTest {

    static final String PORT = ShippedSchema.PG_PORT;
    static final String DB = "policies_test";

    private static Process redis;
    private static int redisPort;

    /**
     * Opens a fresh connection outside the gateway for each check; callers close it with
     * try-with-resources.
     */
    static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + PORT + "/" + DB, "postgres", "postgres");
    }

    /**
     * Builds a PostgreSQL policy for the test database without registering it; callers add it, or
     * change it first, as the MariaDB and dead-port tests do.
     */
    static DatabasePolicy policy(String name, String port) throws Exception {
        DatabasePolicy db = DatabaseManager.getInstance().createDatabasePolicy();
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
        return db;
    }

    @BeforeClass
    public static void start() throws Exception {
        GatewayTestServer.start();
        ShippedSchema.postgreSql(DB);
        DatabaseManager.getInstance().addDatabasePolicy(policy("opsDb", PORT));
        redisPort = GatewayTestServer.freePort();
        // Snapshots and the append-only file are off, so this redis-server writes no data files;
        // its output goes to a log file in the temp directory.
        redis = new ProcessBuilder("redis-server", "--port", String.valueOf(redisPort), "--bind", "127.0.0.1", "--save", "",
                "--appendonly", "no").redirectOutput(new File(System.getProperty("java.io.tmpdir"), "redis-test.log")).start();
    }

    @AfterClass
    public static void stop() {
        redis.destroy();
    }

    @Test
    public void archivedDocumentIsStoredAndReadBack() throws Exception {
        DatabasePolicy db = DatabaseManager.getInstance().getDatabasePolicy("opsDb");
        ArchiveDocument doc = new ArchiveDocument();
        doc.setName("order.xml");
        doc.setXml("<order id=\"7\"/>".getBytes("UTF-8"));
        doc.setMetaData(new ArchiveEntry[] {ArchiveEntry.create("/order/@id", "7", "xpath", "order id")});
        DocumentArchiver.archive(doc, db, ProcessState.DEFAULT);

        ArchivedDocumentQuery query = new ArchivedDocumentQuery(db);
        StatementRunner.execute(query);
        // Exactly one result holds only while no other test archives into opsDb; the MariaDB test
        // archives through its own policy.
        assertEquals(1, query.getResults().size());
        assertEquals("order.xml", query.getResults().get(0).getName());
        long id = query.getResults().get(0).getId();
        try (Connection c = connect(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT m.Value, x.Xml FROM ArchivedDocumentMetaData m, ArchivedDocumentXml x"
                     + " WHERE m.ArchivedDocumentId = " + id + " AND x.ArchivedDocumentId = " + id)) {
            assertTrue(rs.next());
            assertEquals("7", rs.getString(1));
            assertArrayEquals("<order id=\"7\"/>".getBytes("UTF-8"), rs.getBytes(2));
        }
    }

    @Test
    public void quarantinedMessageIsStored() throws Exception {
        ProcessState state = new ProcessState();
        state.setBodyBytes("<bad/>".getBytes("UTF-8"));
        state.setClientHost("127.0.0.9");
        QuarantineManager.getInstance().quarantineToDatabase(state, "opsDb");
        String host = null;
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 seconds until a quarantine row appears, and checks the
        // stored body of the first row found.
        while (host == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            try (Connection c = connect(); Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT clientHost, request FROM Quarantine")) {
                if (rs.next()) {
                    host = rs.getString(1);
                    assertEquals("<bad/>", new String(rs.getBytes(2), "UTF-8"));
                }
            }
        }
        // If host is still null after the deadline, no row came and this assertion fails.
        assertEquals("127.0.0.9", host);
    }

    /**
     * The same jobs on MariaDB (database type MySQL through the MariaDB driver; .ci/run starts it, user and password
     * gateway) with the shipped mariadb.sql: an archived document read back, a quarantined message, a report row and a
     * monitoring name with its generated id.
     */
    @Test
    public void mariaDbPolicyStoresTheJobsRows() throws Exception {
        // Lays down the MariaDB schema first, so the policy below finds its tables.
        ShippedSchema.mariaDb(DB);
        DatabasePolicy db = policy("mariaDb", ShippedSchema.MARIADB_PORT);
        // The MySQL type on the MariaDB port with its own login, replacing the PostgreSQL type and
        // the postgres login that policy() set.
        db.setDatabaseType(DatabaseType.MYSQL);
        db.setUser("gateway");
        db.setPassword("gateway");
        DatabaseManager.getInstance().addDatabasePolicy(db);
        ArchiveDocument doc = new ArchiveDocument();
        doc.setName("invoice.xml");
        doc.setXml("<invoice/>".getBytes("UTF-8"));
        DocumentArchiver.archive(doc, db, ProcessState.DEFAULT);
        ArchivedDocumentQuery query = new ArchivedDocumentQuery(db);
        StatementRunner.execute(query);
        assertEquals("invoice.xml", query.getResults().get(0).getName());

        ProcessState state = new ProcessState();
        state.setBodyBytes("<bad/>".getBytes("UTF-8"));
        state.setClientHost("127.0.0.8");
        // The test expects this status code to come back as RESPONSESTATUS in the polling query
        // below.
        state.setStatusCode(200);
        QuarantineManager.getInstance().quarantineToDatabase(state, "mariaDb");
        ReportingConfig config = ReportingManager.getInstance().getReportingConfig();
        config.setReportingEnabled(true);
        config.setDatabasePolicy("mariaDb");
        // Reporting is turned on and pointed at mariaDb before submitRecord, so the record goes to
        // this database.
        ReportingManager.getInstance().modifyReportingConfig(config);
        ReportingManager.getInstance().submitRecord(20, state, "<a/>".getBytes(), "<b/>".getBytes());
        DatabaseManager.getInstance().enqueueAndWait("mariaDb", new IdInsertStatement(MonitoringManager.POLICY_INSERT_SQL, "ordersPolicy"));
        IdLookupQuery policyId = new IdLookupQuery(MonitoringManager.POLICY_SELECT_SQL, "ordersPolicy");
        DatabaseManager.getInstance().enqueueAndWait("mariaDb", policyId);
        // The id is 1 because the monitoring table is new in the schema just laid down and this is
        // its first row.
        assertEquals(1, policyId.getId());

        String rows = "";
        long deadline = System.currentTimeMillis() + 10000;
        while (!rows.equals("127.0.0.8 200") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + ShippedSchema.MARIADB_PORT + "/" + DB, "gateway",
                    "gateway"); Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT q.clientHost, r.RESPONSESTATUS FROM Quarantine q, REPORTSTATS r")) {
                // An empty result leaves rows empty, so the loop keeps polling until the deadline.
                rows = rs.next() ? rs.getString(1) + " " + rs.getInt(2) : "";
            }
        }
        assertEquals("127.0.0.8 200", rows);
    }

    @Test
    public void dataSourceTestConnects() throws Exception {
        DatabaseUtils.testConnection(DatabaseManager.getInstance().getDatabasePolicy("opsDb"));
    }

    /** An unreachable database: the test of the data source fails, the worker logs it and the waiting caller gets an error. */
    @Test
    public void unreachableDatabaseIsLoggedAndReported() throws Exception {
        // A port just released by freePort, where nothing is expected to listen.
        String closed = String.valueOf(GatewayTestServer.freePort());
        try {
            DatabaseUtils.testConnection(policy("deadDb", closed));
            fail();
        } catch (SQLException expected) {
        }
        // Registered even though the connection test failed, so the worker's failure can be seen
        // on a real queued job.
        DatabaseManager.getInstance().addDatabasePolicy(policy("deadDb", closed));
        List<String> logged = new CopyOnWriteArrayList<>();
        // Captures the system logger's messages while the job runs; it is removed in finally so
        // later logging does not keep adding to it.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
            public void flush() { }
            public void close() { }
        };
        LoggingManager.getInstance().getSystemLogger().addHandler(handler);
        try {
            DatabaseManager.getInstance().enqueueAndWait("deadDb", new IdLookupQuery(MonitoringManager.GATEWAY_SELECT_SQL, "gw"));
            fail();
        } catch (ProcessException expected) {
            // The worker's SQLException reaches the caller wrapped as the cause of a
            // ProcessException.
            assertTrue(expected.getCause() instanceof SQLException);
        } finally {
            LoggingManager.getInstance().getSystemLogger().removeHandler(handler);
        }
        // The logged message must name the host and the closed port, so the log points at the
        // failing database.
        assertTrue(logged.toString(), logged.stream().anyMatch(m -> m.contains("127.0.0.1:" + closed)));
    }

    @Test
    public void redisPolicyGivesWorkingClient() throws Exception {
        RedisPolicy policy = new RedisPolicy();
        policy.setReferenceName("cacheRedis");
        policy.setDisplayName("cacheRedis");
        policy.setHost("127.0.0.1");
        policy.setPort(redisPort);
        DatabaseManager.getInstance().addRedisPolicy(policy);
        UnifiedJedis client = DatabaseManager.getInstance().getRedisClient("cacheRedis");
        long deadline = System.currentTimeMillis() + 5000;
        // redis-server may still be starting when this test runs, so the first set is retried
        // every 100 ms for up to 5 seconds; after that the last error is rethrown.
        while (true) {
            try {
                client.set("gw:key", "cached");
                break;
            } catch (RuntimeException notYetUp) {
                if (System.currentTimeMillis() > deadline) {
                    throw notYetUp;
                }
                Thread.sleep(100);
            }
        }
        assertEquals("cached", client.get("gw:key"));
    }
}
