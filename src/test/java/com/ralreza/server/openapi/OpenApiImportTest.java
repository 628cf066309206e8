package com.ralreza.server.openapi;

import static org.junit.Assert.assertEquals;

import com.ralreza.server.process.openapi.OpenApiImporter;
import com.ralreza.server.process.openapi.OperationSpec;

import java.util.Set;
import java.util.TreeSet;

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
