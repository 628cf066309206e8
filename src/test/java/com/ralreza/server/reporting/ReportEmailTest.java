/*
 * Sets up one mail sink and one database for both tests: start runs GreenMail on a free SMTP port
 * and points the system mail settings at it, creates the database through ShippedSchema, registers
 * a database policy for it and enables reporting on that policy. Tests produce statistics either
 * with submitRecord directly or through a proxied HTTP request, poll REPORTSTATS over JDBC until
 * the background store has caught up, then check the mailed report or the stored row. Both tests
 * share the REPORTSTATS table; the HTTP test deletes the rows it added so the other test's row
 * count of three holds in either order. connect, count and scalar open a new connection for every
 * query.
 */
package com.ralreza.server.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseType;
import com.ralreza.server.database.ShippedSchema;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.HttpListenerPolicy;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.EnumSet;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reports read the statistics from a fresh PostgreSQL database with the shipped schema (ShippedSchema) and are mailed
 * to GreenMail.
 */
public class ReportEmailTest {

    /**
     * Taken from ShippedSchema so the JDBC URL built in connect reaches the same database that
     * start creates there.
     */
    static final String PORT = ShippedSchema.PG_PORT;
    static final String DB = "report_test";

    private static GreenMail smtp;

    @BeforeClass
    public static void start() throws Exception {
        GatewayTestServer.start();
        // Port 0 lets GreenMail pick a free port; the actual one is read back when the system
        // policy is set.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        SystemManager system = SystemManager.getInstance();
        SystemPolicy sp = system.getSystemPolicy();
        sp.setSmtpServer("127.0.0.1");
        sp.setSmtpPort(smtp.getSmtp().getPort());
        sp.setEmailFrom("gateway@example.test");
        system.modifySystemPolicy(sp);

        ShippedSchema.postgreSql(DB);
        DatabaseManager dbm = DatabaseManager.getInstance();
        DatabasePolicy db = dbm.createDatabasePolicy();
        db.setDatabaseType(DatabaseType.POSTGRE_SQL);
        db.setHost("127.0.0.1");
        db.setPort(PORT);
        db.setUser("postgres");
        db.setPassword("postgres");
        db.setDatabaseName(DB);
        db.setMaxConn(2);
        db.setEnabled(true);
        dbm.addDatabasePolicy(db);

        ReportingManager reporting = ReportingManager.getInstance();
        ReportingConfig config = reporting.getReportingConfig();
        config.setReportingEnabled(true);
        // Reporting refers to the database by the policy's reference name, so the policy has to be
        // added before this line.
        config.setDatabasePolicy(db.getReferenceName());
        reporting.modifyReportingConfig(config);
    }

    @AfterClass
    public static void stop() {
        smtp.stop();
    }

    @Test
    public void scheduledReportMailsChartOfStoredRecords() throws Exception {
        ReportingManager reporting = ReportingManager.getInstance();
        // Three records with status 200 and a received time 20 ms in the past, which the report
        // further down should count as 3.
        for (int i = 0; i < 3; i++) {
            ProcessState state = new ProcessState();
            state.setReceivedTime(System.currentTimeMillis() - 20);
            state.setStatusCode(200);
            reporting.submitRecord(20, state, "<a/>".getBytes(), "<b/>".getBytes());
        }
        // the records are stored by the database thread pool
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 s; if the deadline passes the loop simply ends and the
        // later assertions fail instead of hanging.
        while (count() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        ReportingPolicy policy = new ReportingPolicy("DailyHits");
        ReportingInfo info = policy.getReportingInfo();
        info.setReportTypeEnum(ReportType.NUMBER_OF_HITS);
        info.setFrequencyTypeEnum(FrequencyType.CONTINUOUS);
        info.setSamplingPeriodEnum(SamplingPeriod.HOUR);
        info.setTimePeriodEnum(TimePeriod.TODAY);
        // With CHART and CSV the mail is expected to hold a text part first, the CSV as report.txt
        // second and the PNG chart third.
        policy.setDeliveryFormatSet(EnumSet.of(DeliveryFormat.CHART, DeliveryFormat.CSV));
        policy.setEmailList(Collections.singletonList("ops@example.test"));
        policy.enableSchedule(ScheduleType.DAILY, 1, 0, 0);
        reporting.addReportingPolicy(policy);

        // The task is run on this thread instead of waiting for the daily schedule;
        // waitForIncomingEmail still allows up to 10 s for the mail to arrive.
        new ReportEmailTask(policy.getReferenceName()).run();

        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("ops@example.test", mail.getAllRecipients()[0].toString());
        Multipart parts = (Multipart) mail.getContent();
        assertTrue(parts.getBodyPart(0).getContent().toString().contains("DailyHits"));
        BodyPart csv = parts.getBodyPart(1);
        assertEquals("report.txt", csv.getFileName());
        String[] lines = csv.getContent().toString().trim().split("\n");
        // The last CSV row holds the newest hourly sample, which should end in ,3 for the three
        // records submitted above.
        assertTrue(lines[lines.length - 1].trim().endsWith(",3"));
        BodyPart chart = parts.getBodyPart(2);
        assertTrue(chart.getContentType().startsWith("image/png"));
        byte[] png = GatewayTestServer.readAll(chart.getInputStream());
        assertEquals("\u0089PNG", new String(png, 0, 4, "ISO-8859-1"));
    }

    @Test
    public void requestThroughHttpListenerIsStoredAsReportRecord() throws Exception {
        HttpServer backend = GatewayTestServer.backend(GatewayTestServer.newLog());
        int before = count();
        // COALESCE turns an empty table into 0, so the cleanup below still removes every row this
        // test adds.
        long lastId = scalar("SELECT COALESCE(MAX(AUTOID), 0) FROM REPORTSTATS");
        try {
            HttpListenerPolicy listener = new HttpListenerPolicy();
            listener.setEnabled(true);
            // Routes path /rep on the new listener to the backend.
            GatewayTestServer.proxy("rep", listener, backend);
            HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + listener.getListenerPort() + "/rep", "<r/>");
            assertEquals(200, con.getResponseCode());
            GatewayTestServer.readAll(con.getInputStream());
            long deadline = System.currentTimeMillis() + 10000;
            // Waits until the background store has written at least one new row.
            while (count() == before && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            try (Connection c = connect(); Statement s = c.createStatement();
                    ResultSet rs = s.executeQuery("SELECT RESPONSESTATUS, REQUESTLENGTH FROM REPORTSTATS ORDER BY AUTOID DESC")) {
                assertTrue(rs.next());
                assertEquals(200, rs.getInt(1));
                // The request body "<r/>" is 4 bytes long.
                assertEquals(4, rs.getLong(2));
            }
            assertEquals(before + 1, count());
        } finally {
            backend.stop(0);
            // the scheduled report test counts its own three records
            try (Connection c = connect(); Statement s = c.createStatement()) {
                // Removes every row above the highest AUTOID seen before the request.
                s.execute("DELETE FROM REPORTSTATS WHERE AUTOID > " + lastId);
            }
        }
    }

    static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + PORT + "/" + DB, "postgres", "postgres");
    }

    private static int count() throws Exception {
        return (int) scalar("SELECT COUNT(*) FROM REPORTSTATS");
    }

    /**
     * Reads the first column of the first row, so it is meant for aggregate queries, which always
     * return exactly one row.
     */
    private static long scalar(String sql) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
