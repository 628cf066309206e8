package com.ralreza.web.tapestry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.XmlServer;
import com.ralreza.server.openapi.OpenApiManager;
import com.ralreza.server.openapi.OpenApiPolicy;
import com.ralreza.server.openapi.OpenApiValidator;
import com.ralreza.server.process.LicensedProjects;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.openapi.OpenApiImporter;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.UserPolicy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.tapestry5.dom.Document;
import org.apache.tapestry5.test.PageTester;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The OpenAPI policy pages behind the licence check: the server runs in-process (unlicensed), the
 * project of an imported document is made after NamespaceManager's check, and Tapestry's page
 * tester drives the list and the policy page.
 */
public class OpenApiPagesIT {

    private static final String YAML = "openapi: 3.0.1\n"
            + "info:\n  title: Orders\n  version: '1.2'\n"
            + "servers:\n  - url: http://backend.example.com/shop\n"
            + "paths:\n"
            + "  /orders:\n"
            + "    get:\n      operationId: listOrders\n      summary: the orders\n      responses:\n        '200':\n          description: the orders\n"
            + "    post:\n      operationId: addOrder\n      responses:\n        '201':\n          description: added\n";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static PageTester tester;

    @BeforeClass
    public static void startServer() throws Exception {
        File base = new File(folder.getRoot(), "base");
        LicensePageIT.layOut(base);
        System.setProperty("com.ralreza.ssl", "true");
        Thread server = new Thread(() -> XmlServer.main(new String[] {base.getAbsolutePath()}));
        server.setDaemon(true);
        server.start();
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        while (!initialized() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(initialized());

        UserPolicy admin = new UserPolicy();
        admin.setReferenceName("apiadmin");
        admin.setDisplayName("apiadmin");
        admin.setPassword("Api-Adm1n-Passw0rd");
        admin.setSuperUser(true);
        AccessManager.getInstance().addUserPolicy(admin);
        AccessManager.getInstance().createSession(admin, "session-api", ConnectionInterface.WEB_ADMIN, "apiadmin", 0);

        tester = new PageTester("com.ralreza.web.tapestry", "app", "src/main/base/webapp");
    }

    private static boolean initialized() {
        try {
            return XmlServer.getInstance().isInitialized();
        } catch (Exception e) {
            return false;
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (tester != null) {
            tester.shutdown();
        }
        if (initialized()) {
            XmlServer.getInstance().shutdown();
        }
    }

    @Test
    public void importedDocumentGivesItsOperationsOnThePolicyPage() throws Exception {
        // the wizard's finish step, entered after the licence check of the project the import makes
        OpenApiManager manager = OpenApiManager.getInstance();
        OpenApiPolicy policy = new OpenApiPolicy();
        policy.setReferenceName("orders-api");
        policy.setDisplayName("orders-api");
        OpenApiImporter.ParsedSpec spec = OpenApiValidator.parseOpenApi(YAML, policy);
        policy.setContents(YAML.getBytes(StandardCharsets.UTF_8));
        manager.addOpenApiPolicy(policy);
        LicensedProjects.createProject("orders-api", NodeType.OPENAPI_PROJECT_NODE);
        OpenApiImporter importer = new OpenApiImporter();
        importer.applyOpenApiPolicy(policy, "orders.yaml", true, spec);
        manager.modifyOpenApiPolicy(policy);

        assertTrue(tester.renderPage("openapi/OpenApiPolicies").toString().contains("orders-api"));
        String page = tester.renderPage("openapi/OpenApiPolicy/orders-api").toString();
        assertTrue(page, page.contains("<td>GET /orders</td><td>get</td><td>/orders</td><td>the orders</td>"));
        assertTrue(page, page.contains("<td>POST /orders</td><td>post</td><td>/orders</td>"));

        // labels saved on the overview reach the manager; an empty name is refused on the page
        Document saved = tester.submitForm(tester.renderPage("openapi/OpenApiPolicy/orders-api").getElementById("overViewForm"),
                values("displayName", "orders-api", "labels", "shop", "save", "Save"));
        assertEquals(Collections.singletonList("shop"), manager.getOpenApiPolicy("orders-api").getLabels());
        page = tester.submitForm(tester.renderPage("openapi/OpenApiPolicy/orders-api").getElementById("overViewForm"),
                values("displayName", "", "labels", "shop")).toString();
        assertTrue(page, page.contains("You must provide a value for Display Name."));
    }

    @Test
    public void theWizardStoresThePastedDocumentWithItsNewListenerAndRemote() throws Exception {
        int port = com.ralreza.server.WebAdminTestShell.freePort();
        AccessManager.getInstance().createSession(AccessManager.getInstance().getUserPolicy("apiadmin"),
                "session-wizard", ConnectionInterface.WEB_ADMIN, "apiadmin", 0);
        // a page that returned a page class leaves the bypass of page activation set
        tester.getService(org.apache.tapestry5.internal.test.TestableRequest.class)
                .setAttribute(org.apache.tapestry5.internal.InternalConstants.BYPASS_ACTIVATION, null);
        Document page = tester.renderPage("openapi/OpenApiPolicyWizard");
        page = next(page, values("displayName", "pets-api"));
        page = next(page, values("importType", "PASTE", "content", YAML));
        assertTrue(page.toString(), page.toString().contains("listOrders"));
        page = next(page, values("editorContent", YAML));
        page = next(page, values("policyType", "new", "listenerHostTextField", "127.0.0.1", "listenerPortTextField", Integer.toString(port)));
        page = next(page, values("virtualDirectory", "/pets"));
        page = next(page, values("remotePolicyType", "NEW", "remoteHost", "127.0.0.1", "remotePort", "8081"));
        // unlicensed, the import's project is refused after the policy is stored
        assertTrue(page.toString(), page.toString().contains(
                com.ralreza.util.resources.ResourceBundleWrapper.LOGGING.getString("WI_CREATE_PROJECT_FAILED", "pets-api")));

        OpenApiPolicy stored = OpenApiManager.getInstance().getOpenApiPolicy("pets-api");
        assertEquals("/pets", stored.getVirtualDirectory());
        assertTrue(new String(stored.getContents(), StandardCharsets.UTF_8).contains("\"operationId\":\"listOrders\""));
        com.ralreza.server.listener.http.HttpListenerPolicy listener = (com.ralreza.server.listener.http.HttpListenerPolicy)
                com.ralreza.server.listener.CommunicationManager.getInstance().getNetworkPolicy(stored.getListenerPolicy());
        assertEquals(port, listener.getListenerPort());
        assertTrue(listener.isEnabled());
        assertTrue(com.ralreza.server.listener.CommunicationManager.getInstance().getNetworkPolicy(stored.getRemotePolicy()) != null);
    }

    @Test
    public void eachPolicyRowCarriesItsDescriptorForTheExportWhenChecked() throws Exception {
        OpenApiPolicy policy = new OpenApiPolicy();
        policy.setReferenceName("export-api");
        policy.setDisplayName("export-api");
        policy.setContents(YAML.getBytes(StandardCharsets.UTF_8));
        OpenApiManager.getInstance().addOpenApiPolicy(policy);
        String page = tester.renderPage("openapi/OpenApiPolicies").toString();
        // the export button posts the form to the GDM action, which reads "selected"; a row's value is
        // sent once its check box is checked
        java.util.regex.Matcher row = java.util.regex.Pattern.compile("<input [^>]*onchange=\"this.nextElementSibling.disabled = !this.checked\""
                + "[^>]*type=\"checkbox\"></input><input disabled=\"disabled\" value=\"([^\"]*)\" name=\"selected\"").matcher(page);
        java.util.Set<String> rows = new java.util.HashSet<>();
        while (row.find()) {
            rows.add(row.group(1).replace("&amp;", "&"));
        }
        assertTrue(page, rows.contains(policy.getSerializedDescriptor()));
    }

    private static Document next(Document page, Map<String, String> values) {
        assertTrue(page.toString(), page.getElementById("form") != null);
        return tester.submitForm(page.getElementById("form"), values);
    }

    private static Map<String, String> values(String... pairs) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }
}
