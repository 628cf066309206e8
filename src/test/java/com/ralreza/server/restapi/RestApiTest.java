/*
 * Boots a gateway test server, adds a super user and an HTTP listener, and enables the default
 * REST API policy on that listener. After that, every request goes to base, which is built from
 * the listener port and the v1.0 path. call builds a connection with optional Basic credentials
 * and an optional body. text reads the reply from the input or error stream depending on the
 * status code, and listenerExists checks the CommunicationManager after each call. The tests cover
 * creating, reading and deleting listener policies, refused credentials and bodies, the API docs
 * and Swagger UI, an fsx import that restarts the API's listener, and the API on a separate HTTPS
 * listener.
 */
package com.ralreza.server.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.http.HttpAdapter;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpProxyTest;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST API on a gateway HTTP listener, entered behind its licence check (Feature.REST_API, checked by
 * ApiPolicyManager.onLicenseImported): the enabled policy adds the API's context to the listener.
 */
public class RestApiTest {

    private static final String USER = "restadmin";
    private static final String PASSWORD = "rest-pass-123";

    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        GatewayTestServer.start();
        // the base directory the README's start is given holds the Swagger UI files
        FileUtils.copyDirectory(new File("target/base/resources"), new File(XmlServer.getBaseDirectory(), "resources"));

        UserPolicy user = new UserPolicy();
        user.setReferenceName(USER);
        user.setPassword(PASSWORD);
        // Every authenticated request below sends this user's name with PASSWORD.
        user.setSuperUser(true);
        user.setEnabled(true);
        AccessManager.getInstance().addUserPolicy(user);

        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setReferenceName("restListener");
        listener.setDisplayName("restListener");
        listener.setListenerIp("127.0.0.1");
        // The port comes from GatewayTestServer.freePort, so the listener does not clash with
        // other servers in the JVM.
        listener.setListenerPort(GatewayTestServer.freePort());
        listener.setEnabled(true);
        CommunicationManager.getInstance().addHttpListenerPolicy(listener);

        RestApiManager manager = RestApiManager.getInstance();
        // The default policy is cloned, pointed at restListener and enabled, then applied through
        // modifyRestApiPolicy. Only after this call does the API's context exist on the listener,
        // so base is reachable only from here on.
        RestApiPolicy policy = manager.getRestApiPolicy(RestApiManager.POLICY_NAME).clone();
        policy.setListenerPolicy("restListener");
        policy.setDomainPolicy("Default");
        policy.setEnabled(true);
        manager.modifyRestApiPolicy(policy);
        // base ends at the version path, and call appends each resource path to it.
        base = "http://127.0.0.1:" + listener.getListenerPort() + ManagementApiVersion.V_1_0.getPath();
    }

    private static HttpURLConnection call(String method, String path, String password, String type, byte[] body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        con.setRequestMethod(method);
        // A null password sends no Authorization header, which the 401 test relies on; any other
        // value is paired with USER.
        if (password != null) {
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + password).getBytes("UTF-8")));
        }
        // Content-Type is set only when there is a body. Writing to the output stream sends the
        // request together with the body.
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", type);
            con.getOutputStream().write(body);
        }
        // For requests without a body, nothing is sent until the caller asks for the response code
        // or a stream.
        return con;
    }

    private static String text(HttpURLConnection con) throws Exception {
        int code = con.getResponseCode();
        // Codes of 400 and above are read from the error stream, because getInputStream throws for
        // them; this lets failure bodies be used as assertion messages.
        return new String(GatewayTestServer.readAll(code < 400 ? con.getInputStream() : con.getErrorStream()), "UTF-8");
    }

    private static HttpURLConnection putJson(String path, String json) throws Exception {
        return call("PUT", path, PASSWORD, "application/json", json.getBytes("UTF-8"));
    }

    private static boolean listenerExists(String name) {
        // The manager reports an unknown name with PolicyNotFoundException, which is turned into
        // false here.
        try {
            CommunicationManager.getInstance().getHttpListenerPolicy(name);
            return true;
        } catch (PolicyNotFoundException e) {
            return false;
        }
    }

    @Test
    public void policyIsCreatedReadAndDeleted() throws Exception {
        int port = GatewayTestServer.freePort();
        // A PUT to the policy's own path creates it. The port from freePort lets the check below
        // tell this policy's value apart.
        HttpURLConnection put = putJson("/policies/httpListenerPolicies/made", "{\"name\":\"made\",\"port\":" + port + ",\"interface\":\"WAN\"}");
        assertEquals(text(put), 200, put.getResponseCode());
        assertEquals(port, CommunicationManager.getInstance().getHttpListenerPolicy("made").getListenerPort());

        HttpURLConnection get = call("GET", "/policies/httpListenerPolicies/made", PASSWORD, null, null);
        assertEquals(200, get.getResponseCode());
        // The single policy is read back through the API, and then the collection listing must
        // contain its name.
        assertTrue(text(get).contains("\"port\":" + port));
        assertTrue(text(call("GET", "/policies/httpListenerPolicies", PASSWORD, null, null)).contains("\"name\":\"made\""));

        // The delete answers 204 with no body. Removal is then confirmed both in the manager and
        // through the API's 404.
        assertEquals(204, call("DELETE", "/policies/httpListenerPolicies/made", PASSWORD, null, null).getResponseCode());
        assertFalse(listenerExists("made"));
        assertEquals(404, call("GET", "/policies/httpListenerPolicies/made", PASSWORD, null, null).getResponseCode());
    }

    /** Adding and removing a second REST API policy leaves the default policy's API running. */
    @Test
    public void removingAnotherPolicyKeepsTheApiAnswering() throws Exception {
        RestApiManager manager = RestApiManager.getInstance();
        // The clone carries the default policy's settings. It is marked disabled and not the
        // system default, so adding and removing it should not touch the running API.
        RestApiPolicy other = manager.getRestApiPolicy(RestApiManager.POLICY_NAME).clone();
        other.setReferenceName("otherRestApi");
        other.setDisplayName("otherRestApi");
        other.setSystemDefault(false);
        other.setEnabled(false);
        manager.addRestApiPolicy(other);
        manager.removeRestApiPolicy("otherRestApi");
        // A 200 after the removal shows the default policy's context still answers on the
        // listener.
        assertEquals(200, call("GET", "/policies/httpListenerPolicies", PASSWORD, null, null).getResponseCode());
    }

    @Test
    public void requestsWithoutValidCredentialsOrBodyAreRefused() throws Exception {
        // A request with no header and one with a wrong password must both get 401.
        assertEquals(401, call("GET", "/policies/httpListenerPolicies", null, null, null).getResponseCode());
        assertEquals(401, call("GET", "/policies/httpListenerPolicies", "wrong-pass", null, null).getResponseCode());

        // A port given as a string cannot be read as a number, and the error body must name the
        // field.
        HttpURLConnection notANumber = putJson("/policies/httpListenerPolicies/bad", "{\"name\":\"bad\",\"port\":\"x\"}");
        assertEquals(400, notANumber.getResponseCode());
        assertTrue(text(notANumber).contains("port"));
        // A negative port is refused as well, and neither refused PUT may leave a policy named bad
        // behind.
        HttpURLConnection outOfRange = putJson("/policies/httpListenerPolicies/bad", "{\"name\":\"bad\",\"port\":-5}");
        assertEquals(400, outOfRange.getResponseCode());
        assertFalse(listenerExists("bad"));
    }

    @Test
    public void malformedJsonBodyIsRefused() throws Exception {
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setReferenceName("untouched");
        listener.setDisplayName("untouched");
        listener.setListenerIp("127.0.0.1");
        listener.setListenerPort(GatewayTestServer.freePort());
        CommunicationManager.getInstance().addHttpListenerPolicy(listener);

        // The JSON is cut off after "port":. The check that follows shows the existing policy
        // keeps its port, so a parse failure changes nothing.
        HttpURLConnection put = putJson("/policies/httpListenerPolicies/untouched", "{\"name\":\"untouched\",\"port\":");
        assertEquals(text(put), 400, put.getResponseCode());
        assertEquals(listener.getListenerPort(), CommunicationManager.getInstance().getHttpListenerPolicy("untouched").getListenerPort());
    }

    @Test
    public void apiDocsAndSwaggerUiNameTheResources() throws Exception {
        // The top-level listing names each resource path, and the per-group document gives the
        // base path and the operation nicknames.
        String listing = text(call("GET", "/api-docs", PASSWORD, null, null));
        assertTrue(listing, listing.contains("\"path\":\"/policies/httpListenerPolicies\""));
        String group = text(call("GET", "/api-docs/policies/httpListenerPolicies", PASSWORD, null, null));
        assertTrue(group, group.contains("\"basePath\":\"/restApi/v1.0\"") && group.contains("\"nickname\":\"createOrUpdatePolicy\""));
        // The group document must not contain the [MISSING RESOURCE] marker.
        assertFalse(group, group.contains("[MISSING RESOURCE]"));

        HttpURLConnection page = call("GET", "/index.html", PASSWORD, null, null);
        assertEquals(200, page.getResponseCode());
        String html = text(page);
        // The page must have the api-docs URL filled in and must not still contain the
        // @REST_API_TITLE@ placeholder.
        assertTrue(html, html.contains("url: \"/restApi/v1.0/api-docs\"") && !html.contains("@REST_API_TITLE@"));
    }

    @Test
    public void exportedConfigurationIsImported() throws Exception {
        // kept is added, exported and then removed, so it returns only if the import applies the
        // exported configuration.
        HttpListenerPolicy kept = new HttpListenerPolicy();
        kept.setReferenceName("kept");
        kept.setDisplayName("kept");
        kept.setListenerIp("127.0.0.1");
        kept.setListenerPort(GatewayTestServer.freePort());
        CommunicationManager.getInstance().addHttpListenerPolicy(kept);
        ByteArrayOutputStream fsx = new ByteArrayOutputStream();
        ConfigurationManager.getInstance().exportConfiguration(fsx, "fsx-pass-1".toCharArray());
        CommunicationManager.getInstance().removeHttpListenerPolicy("kept");

        ByteArrayOutputStream form = new ByteArrayOutputStream();
        // The multipart body is built by hand: a password field, then the file field holding the
        // fsx bytes, closed by the boundary with a trailing "--". The boundary must match the one
        // given in the Content-Type header below.
        form.write(("--b0undary\r\nContent-Disposition: form-data; name=\"password\"\r\n\r\nfsx-pass-1\r\n--b0undary\r\n"
            + "Content-Disposition: form-data; name=\"file\"; filename=\"c.fsx\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        form.write(fsx.toByteArray());
        form.write("\r\n--b0undary--\r\n".getBytes("UTF-8"));
        HttpURLConnection post = call("POST", "/configuration/import?format=fsx", PASSWORD, "multipart/form-data; boundary=b0undary", form.toByteArray());
        // A 202 answer means the import was accepted and is still running.
        assertEquals(text(post), 202, post.getResponseCode());

        // the import runs on after the answer: it stops the API's listener and starts it again when done
        for (int i = 0; i < 300; i++) {
            try {
                if (listenerExists("kept") && call("GET", "/policies/httpListenerPolicies", PASSWORD, null, null).getResponseCode() == 200) {
                    assertEquals(kept.getListenerPort(), CommunicationManager.getInstance().getHttpListenerPolicy("kept").getListenerPort());
                    return;
                }
            } catch (java.io.IOException notListeningYet) {
                // the listener is between stop and start
            }
            Thread.sleep(100);
        }
        fail("the imported listener policy or the API did not come back");
    }

    /** The API on an HTTPS listener with a key pair of ours, entered after the listener's SSL feature check. */
    @Test
    public void apiAnswersOverHttps() throws Exception {
        // This listener is not enabled through the manager. It is started directly by
        // HttpProxyTest.startHttps with the context built below.
        HttpListenerPolicy tls = new HttpListenerPolicy();
        tls.setReferenceName("restTlsListener");
        tls.setDisplayName("restTlsListener");
        tls.setListenerIp("127.0.0.1");
        tls.setListenerPort(GatewayTestServer.freePort());
        HttpProxyTest.useOwnKeyPair(tls, "restTlsKey");
        CommunicationManager.getInstance().addHttpListenerPolicy(tls);
        // the API's context as ApiPolicyManager makes it for the listener it names
        RestApiPolicy policy = RestApiManager.getInstance().getRestApiPolicy(RestApiManager.POLICY_NAME);
        ContextDefinition context = new ContextDefinition(policy.getVirtualDirectory());
        // The engine name sends requests on this context to the REST API engine. The owner and
        // node id tie the context to the default policy.
        context.setProxyEngine(RestApiManager.ENGINE_NAME);
        context.setOwnerName(policy.getReferenceName());
        context.setNodeId(policy.getDummyNodeId());
        HttpAdapter adapter = HttpProxyTest.startHttps(tls, context);
        try {
            HttpsURLConnection con = (HttpsURLConnection) new URL("https://127.0.0.1:" + tls.getListenerPort()
                    + ManagementApiVersion.V_1_0.getPath() + "/policies/httpListenerPolicies").openConnection();
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes("UTF-8")));
            assertEquals(200, con.getResponseCode());
            // The listing must include the HTTPS listener's own policy, which was registered
            // above.
            assertTrue(text(con).contains("\"name\":\"restTlsListener\""));
        } finally {
            // Stopping and destroying the adapter in finally frees the port even when an assertion
            // fails.
            adapter.stopListening();
            adapter.destroy();
        }
    }
}
