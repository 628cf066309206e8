/*
 * Exercises the portal API over HTTP. Class setup adds the super user portaldev in the group
 * devteam and an HTTP listener on a free loopback port. It then enables the portal API policy on
 * that listener and builds the base URL from the listener port and the API version path. HTTP
 * tests go through call, which adds Basic credentials for portaldev when a password is given and
 * writes an optional JSON body, and text, which reads the body or the error stream depending on
 * the status. The application test also points the policy at a new PostgreSQL database, two tests
 * call the JSON helper directly, and one captures the system log to check masking.
 */
package com.ralreza.server.portalapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.portalapi.jaxrs.resource.ResourceUtils;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.UserPolicy;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseType;
import com.ralreza.server.database.ShippedSchema;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The portal API on a gateway HTTP listener, entered behind its licence check (Feature.PORTAL_API, checked by
 * ApiPolicyManager.onLicenseImported): the enabled policy adds the API's context to the listener.
 */
public class PortalApiTest {

    /**
     * Root URL of the API, set in start; call appends each path to it.
     */
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        GatewayTestServer.start();
        UserPolicy user = new UserPolicy();
        user.setReferenceName("portaldev");
        // This is the password that both the register body and the Basic header use in the tests.
        user.setPassword("portal-pass-1");
        user.setSuperUser(true);
        user.setEnabled(true);
        AccessManager.getInstance().addUserPolicy(user);
        // the portal's organizations are the user's groups
        GroupPolicy team = new GroupPolicy();
        team.setReferenceName("devteam");
        team.setDisplayName("devteam");
        team.addUser("portaldev");
        AccessManager.getInstance().addGroupPolicy(team);

        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setReferenceName("portalListener");
        listener.setDisplayName("portalListener");
        listener.setListenerIp("127.0.0.1");
        listener.setListenerPort(GatewayTestServer.freePort());
        listener.setEnabled(true);
        // Added before the portal policy refers to it by the reference name portalListener.
        CommunicationManager.getInstance().addHttpListenerPolicy(listener);

        PortalApiManager manager = PortalApiManager.getInstance();
        // Changes are made on the clone and reach the manager through modifyPortalApiPolicy; the
        // database test repeats this to add its database.
        PortalApiPolicy policy = manager.getPortalApiPolicy(PortalApiManager.POLICY_TYPE_NAME).clone();
        policy.setListenerPolicy("portalListener");
        policy.setDomainPolicy("Default");
        policy.setEnabled(true);
        manager.modifyPortalApiPolicy(policy);
        // The version path is the prefix the register test expects as /portalApi/v1.0 in the
        // returned URL.
        base = "http://127.0.0.1:" + listener.getListenerPort() + PortalApiVersion.V_1_0.getPath();
    }

    /**
     * Getting the output stream sends the request headers, so the method and headers are set
     * before the body is written. A null password sends no Authorization header, and the user name
     * is always portaldev.
     */
    private static HttpURLConnection call(String method, String path, String password, String json) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        con.setRequestMethod(method);
        if (password != null) {
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(("portaldev:" + password).getBytes("UTF-8")));
        }
        if (json != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.getOutputStream().write(json.getBytes("UTF-8"));
        }
        return con;
    }

    /**
     * getResponseCode sends the request if it has not been sent yet; for statuses of 400 and up
     * the body is read from getErrorStream, since getInputStream throws for them.
     */
    private static String text(HttpURLConnection con) throws Exception {
        int code = con.getResponseCode();
        return new String(GatewayTestServer.readAll(code < 400 ? con.getInputStream() : con.getErrorStream()), "UTF-8");
    }

    @Test
    public void registeredUserReadsMeAndOrganizations() throws Exception {
        // Registration carries no Authorization header; the credentials travel in the JSON body
        // instead.
        HttpURLConnection register = call("POST", "/users/register", null, "{\"username\":\"portaldev\",\"password\":\"portal-pass-1\"}");
        assertEquals(202, register.getResponseCode());
        assertTrue(text(register).contains("\"url\":\"/portalApi/v1.0/users/portaldev\""));

        // /me answers with an XML element, while register answered JSON.
        HttpURLConnection me = call("GET", "/me", "portal-pass-1", null);
        assertEquals(200, me.getResponseCode());
        assertTrue(text(me).contains("<id>portaldev</id>"));
        HttpURLConnection orgs = call("GET", "/orgs", "portal-pass-1", null);
        assertEquals(200, orgs.getResponseCode());
        assertTrue(text(orgs).contains("devteam"));
    }

    @Test
    public void wrongPasswordAndMissingCredentialsAreRefused() throws Exception {
        // All three refusals are 401: a wrong password in the register body, no header at all, and
        // a wrong password in the header.
        assertEquals(401, call("POST", "/users/register", null, "{\"username\":\"portaldev\",\"password\":\"nope\"}").getResponseCode());
        assertEquals(401, call("GET", "/me", null, null).getResponseCode());
        assertEquals(401, call("GET", "/me", "nope", null).getResponseCode());
    }

    /**
     * Applications of an organization on the portal policy's database (a fresh PostgreSQL database with the shipped
     * schema): created with credentials, listed, deleted.
     */
    @Test
    public void organizationApplicationsAreCreatedListedAndDeleted() throws Exception {
        // Creates the portal_test database with the shipped schema, so the test needs a PostgreSQL
        // server listening on ShippedSchema.PG_PORT on the loopback address.
        ShippedSchema.postgreSql("portal_test");
        DatabaseManager dbm = DatabaseManager.getInstance();
        DatabasePolicy db = dbm.createDatabasePolicy();
        db.setReferenceName("portalDb");
        db.setDisplayName("portalDb");
        db.setDatabaseType(DatabaseType.POSTGRE_SQL);
        db.setHost("127.0.0.1");
        db.setPort(ShippedSchema.PG_PORT);
        db.setUser("postgres");
        db.setPassword("postgres");
        db.setDatabaseName("portal_test");
        // At most two connections to this database.
        db.setMaxConn(2);
        db.setEnabled(true);
        dbm.addDatabasePolicy(db);
        PortalApiManager manager = PortalApiManager.getInstance();
        PortalApiPolicy policy = manager.getPortalApiPolicy(PortalApiManager.POLICY_TYPE_NAME).clone();
        // Only the database changes here; the clone is taken from the stored policy, which already
        // holds the listener set in start.
        policy.setDatabasePolicyName("portalDb");
        manager.modifyPortalApiPolicy(policy);

        HttpURLConnection created = call("POST", "/orgs/devteam/apps", "portal-pass-1", "{\"name\":\"shop\",\"description\":\"our shop\"}");
        assertEquals(201, created.getResponseCode());
        String app = text(created);
        // The first application in the fresh database gets id 1, which the delete and get below
        // use, and its answer includes a client secret.
        assertTrue(app, app.contains("/orgs/devteam/apps/1") && app.contains("clientSecret"));
        String list = text(call("GET", "/orgs/devteam/apps", "portal-pass-1", null));
        assertTrue(list, list.contains("shop") && list.contains("our shop"));
        assertEquals(204, call("DELETE", "/orgs/devteam/apps/1", "portal-pass-1", null).getResponseCode());
        assertEquals(404, call("GET", "/orgs/devteam/apps/1", "portal-pass-1", null).getResponseCode());
    }

    /** An array of one-digit numbers keeps a comma between each item. */
    @Test
    public void jsonArrayOfOneDigitNumbersKeepsItsCommas() {
        StringBuilder sb = new StringBuilder("{");
        // The builder starts with { and the expected text shows that appendJsonValue adds the key
        // and array without closing the object, keeping a comma between single digits.
        ResourceUtils.appendJsonValue(sb, "ids", new Object[]{1, 2, 3});
        assertEquals("{\"ids\":[1,2,3]", sb.toString());
    }

    /** An int array is appended as a JSON array like an Object array. */
    @Test
    public void jsonIntArrayIsAppended() {
        StringBuilder sb = new StringBuilder("{");
        // A primitive int array gives the same output form as the Object array above.
        ResourceUtils.appendJsonValue(sb, "ids", new int[]{1, 2});
        assertEquals("{\"ids\":[1,2]", sb.toString());
    }

    /** With fine logging the request body goes to the system log, its client secret masked (JSON with a space after the colon). */
    @Test
    public void loggedRequestBodyMasksClientSecret() throws Exception {
        // A CopyOnWriteArrayList is used because the handler can be called on the request-handling
        // thread while the test thread reads the list.
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            // Only the record's parameters are kept, joined into one array string, which is where
            // the logged body is expected.
            public void publish(LogRecord record) { logged.add(Arrays.toString(record.getParameters())); }
            public void flush() { }
            public void close() { }
        };
        TypedLogger system = LoggingManager.getInstance().getSystemLogger();
        // The level is saved here and restored in finally, so FINE logging and the handler do not
        // outlast this test.
        Level level = system.getLevel();
        system.setLevel(Level.FINE);
        system.addHandler(handler);
        try {
            // The organization noteam does not exist, so the call ends in 404; the checks after
            // finally still expect the body to have been logged.
            HttpURLConnection created = call("POST", "/orgs/noteam/apps", "portal-pass-1",
                    "{\"name\": \"shop\", \"credentials\": {\"clientId\": \"shop-id\", \"clientSecret\": \"shop-secret-9\"}}");
            assertEquals(404, created.getResponseCode());
        } finally {
            system.removeHandler(handler);
            system.setLevel(level);
        }
        // The client id must appear and the secret must not, which shows the body was logged with
        // only the secret masked.
        assertTrue(logged.toString(), logged.stream().anyMatch(line -> line.contains("shop-id")));
        assertFalse(logged.toString(), logged.stream().anyMatch(line -> line.contains("shop-secret-9")));
    }
}
