package com.ralreza.server.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.process.LicensedProjects;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.openapi.OpenApiImporter;
import com.ralreza.server.process.openapi.OperationSpec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.everit.json.schema.ValidationException;
import org.junit.BeforeClass;
import org.junit.Test;

/** An OpenAPI document read for an OpenAPI policy: its operations, base path and title. */
public class OpenApiImportTest {

    private static final String YAML = "openapi: 3.0.1\n"
            + "info:\n  title: Orders\n  version: '1.2'\n"
            + "servers:\n  - url: http://backend.example.com/shop\n"
            + "paths:\n"
            + "  /orders:\n"
            + "    get:\n      operationId: listOrders\n      responses:\n        '200':\n          description: the orders\n"
            + "    post:\n      operationId: addOrder\n      responses:\n        '201':\n          description: added\n"
            + "  /orders/{id}:\n"
            + "    get:\n      operationId: getOrder\n      responses:\n        '200':\n          description: one order\n"
            + "  x-internal: {}\n";

    /** The server in-process, its base directory holding the schemas the build lays out, before the validator reads them. */
    @BeforeClass
    public static void startServer() throws Exception {
        GatewayTestServer.start();
        FileUtils.copyDirectory(new File("target/base/config/schemas"), new File(XmlServer.getBaseDirectory(), "config/schemas"));
    }

    /** The import, entered after the licence check of the project it fills, checks the document against the OpenAPI 3.0 schema. */
    @Test
    public void importChecksTheDocumentAgainstTheSchemaAndFillsTheProject() throws Exception {
        OpenApiPolicy policy = new OpenApiPolicy();
        policy.setReferenceName("orders-import");
        policy.setDisplayName("orders-import");
        OpenApiImporter.ParsedSpec spec = OpenApiValidator.parseOpenApi(YAML, policy);
        OpenApiManager.getInstance().addOpenApiPolicy(policy);
        LicensedProjects.createProject("orders-import", NodeType.OPENAPI_PROJECT_NODE);
        OpenApiImporter importer = new OpenApiImporter();
        importer.applyOpenApiPolicy(policy, "orders.yaml", true, spec);

        assertEquals(0, importer.getLogRecords().length);
        assertEquals(3, OpenApiManager.getInstance().getOpenApiPolicy("orders-import").getOperationReferenceNames().length);
        assertNotNull(NamespaceManager.getInstance().findProjectNode("orders-import", NodeType.OPENAPI_PROJECT_NODE).getOpenApi());
        // a document without its info's version is refused
        try {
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
            operations.add(operation.getMethod() + " " + operation.getPath() + " " + operation.getName());
        }
        assertEquals("[get /orders GET /orders, get /orders/{id} GET /orders/{id}, post /orders POST /orders]", operations.toString());
        assertEquals("/shop", policy.getVirtualDirectory());
        assertEquals("Orders", policy.getTitle());
        assertEquals("3.0.1", policy.getOpenApiVersion());
    }
}
