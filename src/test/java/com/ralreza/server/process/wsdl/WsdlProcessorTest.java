package com.ralreza.server.process.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.process.LicensedProjects;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.NodeType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;

import javax.wsdl.Definition;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WSDL a WSDL project serves, made by WsdlProcessor on the served wsdl4j (operations without a node are dropped),
 * and the import of a WSDL, which an unlicensed server refuses at the project it makes.
 */
public class WsdlProcessorTest {

    static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
            + " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:orders' targetNamespace='urn:orders' name='Orders'>"
            + "<message name='OrderRequest'><part name='id' type='xsd:string'/></message>"
            + "<message name='OrderResponse'><part name='status' type='xsd:string'/></message>"
            + "<portType name='Orders'>"
            + "<operation name='getOrder'><input message='tns:OrderRequest'/><output message='tns:OrderResponse'/></operation>"
            + "<operation name='cancelOrder'><input message='tns:OrderRequest'/><output message='tns:OrderResponse'/></operation>"
            + "</portType>"
            + "<binding name='OrdersSoap' type='tns:Orders'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
            + "<operation name='getOrder'><soap:operation soapAction='getOrder'/><input><soap:body use='literal' namespace='urn:orders'/></input>"
            + "<output><soap:body use='literal' namespace='urn:orders'/></output></operation>"
            + "<operation name='cancelOrder'><soap:operation soapAction='cancelOrder'/><input><soap:body use='literal' namespace='urn:orders'/></input>"
            + "<output><soap:body use='literal' namespace='urn:orders'/></output></operation>"
            + "</binding>"
            + "<service name='OrdersService'><port name='OrdersPort' binding='tns:OrdersSoap'><soap:address location='http://backend.example.com/orders'/></port></service>"
            + "</definitions>";

    @BeforeClass
    public static void startServer() throws Exception {
        GatewayTestServer.start();
    }

    @Test
    public void operationWithoutNodeIsDroppedFromTheServedWsdl() throws Exception {
        NamespaceManager nsm = NamespaceManager.getInstance();
        FSWsdlProjectNode project = (FSWsdlProjectNode) nsm.getProjectOf(LicensedProjects.createProject("ordersWsdl", NodeType.FS_WSDL_PROJECT_NODE));
        WsdlFile file = new WsdlFile(WSDL.getBytes(StandardCharsets.UTF_8), "orders.wsdl", null, "urn:orders");
        Definition read = SchemaElementHelper.readDefinition(file);
        PortType portType = read.getPortType(new QName("urn:orders", "Orders"));
        String key = portType.getQName() + "/getOrder(" + OperationKeys.signatureOf(portType.getOperation("getOrder", null, null)) + ")";
        Map<String, Integer> operations = new HashMap<>();
        operations.put(key, 1);
        WsdlProcessor processor = new WsdlProcessor(null, operations, Collections.singleton("OrdersService OrdersPort"), false, project);

        WsdlResult result = processor.processWsdls(new WsdlFile[] {file}, new ArrayList<>());
        PortType served = result.getDefinitions()[0].getPortType(new QName("urn:orders", "Orders"));
        assertNotNull(served.getOperation("getOrder", null, null));
        assertNull(served.getOperation("cancelOrder", null, null));
        assertEquals(1, served.getOperations().size());
    }

    @Test
    public void importStopsAtTheProjectsLicenceCheck() throws Exception {
        WsdlImporter importer = new WsdlImporter();
        importer.importWsdl("ordersImport", "", new ArrayList<>(), WSDL.getBytes(StandardCharsets.UTF_8), "http://backend.example.com/orders?wsdl", false, false);
        // unlicensed, the WSDL is read and the project the import makes is refused by NamespaceManager's check
        LogRecord[] records = importer.getLogRecords();
        assertEquals(1, records.length);
        assertEquals("WSDL projects are not licensed", records[0].getThrown().getMessage());
        assertNull(importer.getProjectId());
    }
}
