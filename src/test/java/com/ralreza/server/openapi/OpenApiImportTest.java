/*
 * Tests the OpenAPI import from start to finish. A YAML document is parsed into a spec, and the
 * parse also fills an OpenApiPolicy's title, version and base path. The policy is then registered,
 * a project of the OpenAPI type is created, and the importer applies the policy to that project.
 * The wizard test also adds a listener and a remote that points at an in-process HTTP backend,
 * sets up virtual directories and sends real requests through the gateway. All tests share one
 * gateway started once per class, so the reference names used in different tests must stay
 * distinct.
 */
package com.ralreza.server.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.process.LicensedProjects;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.openapi.OpenApiImporter;
import com.ralreza.server.process.openapi.OperationSpec;

import com.ralreza.util.resources.ResourceBundleWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.everit.json.schema.ValidationException;
import org.junit.BeforeClass;
import org.junit.Test;

/** An OpenAPI document read for an OpenAPI policy: its operations, base path and title. */
public class OpenApiImportTest {

    /**
     * The document has three operations over two paths: GET and POST on /orders and GET on
     * /orders/{id}. The server URL's path, /shop, becomes the policy's virtual directory. The
     * tests expect exactly three operations, so the x-internal entry under paths yields none. The
     * operation ids are present, but the names the tests expect are built from method and path
     * instead.
     */
    private static final String YAML = "openapi: 3.0.1\n"
            + "info:\n  title: Orders\n  version: '1.2'\n"
            + "servers:\n  - url: http://backend.example.com/shop\n"
            + "paths:\n"
            + "  /orders:\n"
            + "    get:\n      operationId: listOrders\n      responses:\n        '200':\n          description: the orders\n"
            + "    post:\n      operationId: addOrder\n"
            + "      requestBody:\n        content:\n          application/json:\n            schema:\n              type: object\n"
            + "      responses:\n        '201':\n          description: added\n"
            + "  /orders/{id}:\n"
            + "    get:\n      operationId: getOrder\n      responses:\n        '200':\n          description: one order\n"
            + "  x-internal: {}\n";

    /** The server in-process, its base directory holding the schemas the build lays out, before the validator reads them. */
    @BeforeClass
    public static void startServer() throws Exception {
        GatewayTestServer.start();
        // The base directory is read after start, so the schemas are copied into the directory the
        // started server is using.
        FileUtils.copyDirectory(new File("target/base/config/schemas"), new File(XmlServer.getBaseDirectory(), "config/schemas"));
    }

    /** The import, entered after the licence check of the project it fills, checks the document against the OpenAPI 3.0 schema. */
    @Test
    public void importChecksTheDocumentAgainstTheSchemaAndFillsTheProject() throws Exception {
        OpenApiPolicy policy = new OpenApiPolicy();
        policy.setReferenceName("orders-import");
        policy.setDisplayName("orders-import");
        // parseOpenApi returns the operations and also writes title, version and virtual directory
        // into the policy it is given; documentGivesItsOperations checks this. That is why it runs
        // before addOpenApiPolicy registers the policy.
        OpenApiImporter.ParsedSpec spec = OpenApiValidator.parseOpenApi(YAML, policy);
        OpenApiManager.getInstance().addOpenApiPolicy(policy);
        // The project takes the policy's reference name, and the result is later looked up by that
        // same name through findProjectNode.
        LicensedProjects.createProject("orders-import", NodeType.OPENAPI_PROJECT_NODE);
        OpenApiImporter importer = new OpenApiImporter();
        // The spec parsed above is handed in together with the policy and the project just
        // created. The next assertion expects the importer to have recorded no log entries.
        importer.applyOpenApiPolicy(policy, "orders.yaml", true, spec);

        assertEquals(0, importer.getLogRecords().length);
        // One operation reference name is expected for each method-and-path pair in the YAML.
        assertEquals(3, OpenApiManager.getInstance().getOpenApiPolicy("orders-import").getOperationReferenceNames().length);
        assertNotNull(NamespaceManager.getInstance().findProjectNode("orders-import", NodeType.OPENAPI_PROJECT_NODE).getOpenApi());
        // a document without its info's version is refused
        try {
            // The JSON has openapi, info.title and paths but no info.version, so schema validation
            // throws ValidationException. getAllMessages gathers the nested messages as well, so
            // "version" is found even when it is reported below the top-level message.
            OpenApiValidator.validateJson("{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"t\"},\"paths\":{}}".getBytes(StandardCharsets.UTF_8));
            fail("validated without info.version");
        } catch (ValidationException expected) {
            assertTrue(expected.getAllMessages().toString(), expected.getAllMessages().toString().contains("version"));
        }
    }

    @Test
    public void documentGivesItsOperations() throws Exception {
        OpenApiPolicy policy = new OpenApiPolicy();
        OpenApiImporter.ParsedSpec spec = OpenApiValidator.parseOpenApi(YAML, policy);
        Set<String> operations = new TreeSet<>();
        for (OperationSpec operation : spec.getOperations()) {
            // The TreeSet sorts the strings, so the expected text does not depend on the order
            // getOperations returns. For example, "get /orders G..." sorts before "get
            // /orders/{id}..." because the space that follows "/orders" sorts before '/'.
            operations.add(operation.getMethod() + " " + operation.getPath() + " " + operation.getName());
        }
        // getMethod gives the lowercase method as written in the document, while getName gives the
        // uppercase method followed by the path.
        assertEquals("[get /orders GET /orders, get /orders/{id} GET /orders/{id}, post /orders POST /orders]", operations.toString());
        // Only the path of the server URL is kept; its host is dropped, which leaves /shop.
        assertEquals("/shop", policy.getVirtualDirectory());
        assertEquals("Orders", policy.getTitle());
        assertEquals("3.0.1", policy.getOpenApiVersion());
    }

    /**
     * The request is made with the given method. A non-null json is written as an application/json
     * body. The exchange completes when the caller reads the response code.
     */
    private static HttpURLConnection send(String method, String url, String json) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        if (json != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        return con;
    }

    /** A policy made as its wizard makes it passes the document's operations below its base path to the backend and refuses others. */
    @Test
    public void wizardPolicyPassesItsOperationsAndRefusesOthers() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. The handler appends "method URI body" to got
        // from the server's thread while the test thread reads it, which is why the list is a
        // CopyOnWriteArrayList.
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            got.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(GatewayTestServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            byte[] body = "{\"id\":7}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // POST is answered with 201 and every other method with 200, so the two forwarded
            // calls can be told apart by their code.
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 201 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();
        try {
            CommunicationManager cm = CommunicationManager.getInstance();
            HttpListenerPolicy listener = new HttpListenerPolicy();
            listener.setReferenceName("orders-wizard-listener");
            listener.setDisplayName("orders-wizard-listener");
            listener.setListenerIp("127.0.0.1");
            listener.setListenerPort(GatewayTestServer.freePort());
            listener.setEnabled(true);
            cm.addHttpListenerPolicy(listener);
            // The returned value is used below as the remote policy's reference name, both on the
            // OpenAPI policy and in updateVirtualDirectories.
            String remote = GatewayTestServer.remote("orders-wizard-remote", backend);
            // the wizard's steps: the document, then its policy, project, listener and remote
            OpenApiPolicy policy = new OpenApiPolicy();
            policy.setReferenceName("orders-wizard");
            policy.setDisplayName("orders-wizard");
            OpenApiImporter.ParsedSpec spec = OpenApiValidator.parseOpenApi(YAML, policy);
            policy.setListenerPolicy(listener.getReferenceName());
            policy.setRemotePolicy(remote);
            OpenApiManager.getInstance().addOpenApiPolicy(policy);
            LicensedProjects.createProject("orders-wizard", NodeType.OPENAPI_PROJECT_NODE);
            OpenApiImporter importer = new OpenApiImporter();
            importer.applyOpenApiPolicy(policy, "openapi.json", true, spec);
            importer.updateVirtualDirectories(policy, listener.getReferenceName(), remote);
            // The policy is stored again after import and the directory update have both worked on
            // it.
            OpenApiManager.getInstance().modifyOpenApiPolicy(policy);
            assertEquals(0, importer.getLogRecords().length);

            // Requests go to the gateway listener, not to the backend; the /shop prefix is the
            // base path taken from the server URL.
            String url = "http://127.0.0.1:" + listener.getListenerPort() + "/shop";
            assertEquals(200, send("GET", url + "/orders/7", null).getResponseCode());
            assertEquals(201, send("POST", url + "/orders", "{\"item\":\"pen\"}").getResponseCode());
            HttpURLConnection unknown = send("GET", url + "/invoices/7", null);
            // A path missing from the document is answered with 500. Its body therefore comes from
            // the error stream and must hold the localized IDPM_RULE_NO_OPENAPI_MATCH_DISPLAY_NAME
            // text.
            assertEquals(500, unknown.getResponseCode());
            String refusal = new String(GatewayTestServer.readAll(unknown.getErrorStream()), StandardCharsets.UTF_8);
            assertTrue(refusal, refusal.contains(ResourceBundleWrapper.LOGGING.getString("IDPM_RULE_NO_OPENAPI_MATCH_DISPLAY_NAME")));
            // Only the two matching calls reach the backend, each with /shop kept in its URI. The
            // GET has an empty body, which leaves a space before the comma. The /invoices call
            // never appears.
            assertEquals("[GET /shop/orders/7 , POST /shop/orders {\"item\":\"pen\"}]", got.toString());
        } finally {
            // stop(0) shuts the backend at once, and it runs even when an assertion has failed.
            backend.stop(0);
        }
    }
}
