/*
 * Tests the WSDL side of the gateway. It covers WsdlProcessor building the WSDL a project serves
 * from parsed definitions and merging several WSDLs into one. It also covers WsdlImporter turning
 * a WSDL into project nodes, both on the licence-checked path and on a project created beforehand.
 * The RPC-style sample has two operations over one port type, binding and service, and a
 * document-style variant is derived from it by string replacement. The last test wires an imported
 * operation to a local task list and calls it over HTTP, checking that the gateway answers by
 * itself.
 */
package com.ralreza.server.process.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.process.LicensedProjects;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.ProtocolHeaderMapper;
import com.ralreza.server.process.task.ProtocolHeaderMapperEntry;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import java.net.HttpURLConnection;
import java.net.URL;
import com.ralreza.server.process.node.BaseNode;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WSDL a WSDL project serves, made by WsdlProcessor on the served wsdl4j (operations without a node are dropped),
 * and the import of a WSDL, which an unlicensed server refuses at the project it makes.
 */
public class WsdlProcessorTest {

    /**
     * getOrder and cancelOrder share the same messages, so their operation keys differ only by
     * operation name.
     */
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

    /** The same service in document style: its messages are the schema's elements. */
    static final String DOC_WSDL = WSDL.replace("<message name='OrderRequest'><part name='id' type='xsd:string'/></message>",
            "<types><xsd:schema targetNamespace='urn:orders' elementFormDefault='qualified'><xsd:element name='getOrder' type='xsd:string'/>"
            + "<xsd:element name='status' type='xsd:string'/></xsd:schema></types><message name='OrderRequest'><part name='id' element='tns:getOrder'/></message>")
            .replace("<part name='status' type='xsd:string'/>", "<part name='status' element='tns:status'/>").replace("style='rpc'", "style='document'")
            .replace(" namespace='urn:orders'", "");

    /**
     * The fixed SOAP answer of the local operation, compared byte for byte with what the listener
     * returns.
     */
    static final String SHIPPED = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>"
            + "<o:status xmlns:o='urn:orders'>shipped</o:status></s:Body></s:Envelope>";

    @BeforeClass
    public static void startServer() throws Exception {
        GatewayTestServer.start();
    }

    @Test
    public void operationWithoutNodeIsDroppedFromTheServedWsdl() throws Exception {
        NamespaceManager nsm = NamespaceManager.getInstance();
        // The project is created through LicensedProjects, and the returned id is turned back into
        // the project node.
        FSWsdlProjectNode project = (FSWsdlProjectNode) nsm.getProjectOf(LicensedProjects.createProject("ordersWsdl", NodeType.FS_WSDL_PROJECT_NODE));
        WsdlFile file = new WsdlFile(WSDL.getBytes(StandardCharsets.UTF_8), "orders.wsdl", null, "urn:orders");
        Definition read = SchemaElementHelper.readDefinition(file);
        PortType portType = read.getPortType(new QName("urn:orders", "Orders"));
        // An operation key is the port type QName, a slash, the operation name and its signature
        // in parentheses, for example {urn:orders}Orders/getOrder(OrderRequest), as the merge test
        // spells out.
        String key = portType.getQName() + "/getOrder(" + OperationKeys.signatureOf(portType.getOperation("getOrder", null, null)) + ")";
        Map<String, Integer> operations = new HashMap<>();
        // Only getOrder is mapped, to 1, so cancelOrder has no node.
        operations.put(key, 1);
        // The port is named as service and port separated by a space, as in the WSDL.
        WsdlProcessor processor = new WsdlProcessor(null, operations, Collections.singleton("OrdersService OrdersPort"), false, project);

        WsdlResult result = processor.processWsdls(new WsdlFile[] {file}, new ArrayList<>());
        PortType served = result.getDefinitions()[0].getPortType(new QName("urn:orders", "Orders"));
        assertNotNull(served.getOperation("getOrder", null, null));
        assertNull(served.getOperation("cancelOrder", null, null));
        // The served port type keeps exactly one operation.
        assertEquals(1, served.getOperations().size());
    }

    /** Two WSDLs whose portType, binding and service have the same names merge into one holding both of each. */
    @Test
    public void mergedWsdlsKeepBothOfEachSameNamedPart() throws Exception {
        WsdlFile orders = new WsdlFile(WSDL.getBytes(StandardCharsets.UTF_8), "orders.wsdl", null, "urn:orders");
        // The second WSDL is the first with its namespace changed, so every part has the same
        // local name in a different namespace.
        WsdlFile returns = new WsdlFile(WSDL.replace("urn:orders", "urn:returns").getBytes(StandardCharsets.UTF_8), "returns.wsdl", null, "urn:returns");
        Map<String, Integer> operations = new HashMap<>();
        operations.put("{urn:orders}Orders/getOrder(OrderRequest)", 1);
        operations.put("{urn:returns}Orders/getOrder(OrderRequest)", 2);
        // The true argument merges into one definition named Merged in urn:merged; the remaining
        // arguments stay false or null.
        WsdlProcessor processor = new WsdlProcessor(null, operations, Collections.singleton("OrdersService OrdersPort"), true, "Merged", "urn:merged", false, null, false, null, null, null, null);

        Definition merged = processor.processWsdls(new WsdlFile[] {orders, returns}, new ArrayList<>()).getDefinitions()[0];
        // Colliding names get a 2 appended in the merged definition, so one of the two services is
        // OrdersService2 and its binding is OrdersSoap2.
        Port port = merged.getService(new QName("urn:merged", "OrdersService2")).getPort("OrdersPort");
        Binding binding = merged.getBinding(port.getBinding().getQName());
        assertEquals("OrdersSoap2", binding.getQName().getLocalPart());
        // The renamed binding still points at a port type present in the merged definition.
        assertNotNull(merged.getPortType(binding.getPortType().getQName()));
        // Both port types survive instead of one replacing the other.
        assertEquals(2, merged.getPortTypes().size());
    }

    @Test
    public void importStopsAtTheProjectsLicenceCheck() throws Exception {
        WsdlImporter importer = new WsdlImporter();
        importer.importWsdl("ordersImport", "", new ArrayList<>(), WSDL.getBytes(StandardCharsets.UTF_8), "http://backend.example.com/orders?wsdl", false, false);
        // unlicensed, the WSDL is read and the project the import makes is refused by NamespaceManager's check
        LogRecord[] records = importer.getLogRecords();
        // Exactly one log record, whose thrown exception carries the licence message.
        assertEquals(1, records.length);
        assertEquals("WSDL projects are not licensed", records[0].getThrown().getMessage());
        // No project id is left behind after the refusal.
        assertNull(importer.getProjectId());
    }

    @Test
    public void importWhoseProjectIsRefusedDoesNotEndAsDone() throws Exception {
        WsdlImporter importer = new WsdlImporter();
        importer.importWsdl("ordersRefused", "", new ArrayList<>(), WSDL.getBytes(StandardCharsets.UTF_8), "http://backend.example.com/orders?wsdl", false, false);
        // The importer must not still report itself as working once its project has been refused.
        assertFalse(importer.isWorking());
    }

    /**
     * Imports our WSDL into a WSDL project made behind the project licence check: the importer's path for a project that
     * already exists (the one after the check) builds its service, port and operation nodes. Returns the operation nodes.
     */
    private static List<Node> importOrders(String name, String wsdl) throws Exception {
        NamespaceManager nsm = NamespaceManager.getInstance();
        FSWsdlProjectNode project = (FSWsdlProjectNode) nsm.getProjectOf(LicensedProjects.createProject(name, NodeType.FS_WSDL_PROJECT_NODE));
        // The folders named by the localized WI_SERVICE_FOLDER_NAME and WI_DOCUMENT_FOLDER_NAME
        // strings are created under the project before the import.
        for (String folder : new String[] {"WI_SERVICE_FOLDER_NAME", "WI_DOCUMENT_FOLDER_NAME"}) {
            nsm.persistNode(nsm.createNode(ResourceBundleWrapper.LOGGING.getString(folder), NodeType.FS_FOLDER_NODE, project.getId()));
        }
        WsdlImporter importer = new WsdlImporter();
        // runImport returns whether the import succeeded, which is asserted here.
        assertTrue(importer.runImport(name, "", new ArrayList<>(), wsdl.getBytes(StandardCharsets.UTF_8),
                "http://127.0.0.1/orders?wsdl", new LinkedHashMap<>(), true, BaseNode.DEFAULT_ID, "", null, false));
        assertNotNull(importer.getProjectId());
        List<Node> operations = new ArrayList<>();
        // Collects operation nodes from the whole project subtree in the order they are found; the
        // test below expects WSDL order.
        nsm.collectNodesOfType(NodeType.FS_OPERATION_NODE, nsm.getChildNodes(project), operations);
        return operations;
    }

    @Test
    public void importedWsdlGivesItsOperations() throws Exception {
        List<Node> operations = importOrders("ordersLib", WSDL);
        List<String> paths = new ArrayList<>();
        for (Node operation : operations) {
            paths.add(NamespaceManager.getDisplayPath(operation));
        }
        // getOrder comes before cancelOrder, each with its input message in parentheses.
        assertEquals("[getOrder(OrderRequest), cancelOrder(OrderRequest)]", paths.toString());
        // Operations sit directly under the port node, which is named after the WSDL port.
        assertEquals("OrdersPort", NamespaceManager.getInstance().getParent(operations.get(0)).getDisplayName());
    }

    /** An operation implemented on the gateway answers from its task list; nothing goes to the WSDL's address. */
    @Test
    public void locallyImplementedOperationAnswersWithoutRemote() throws Exception {
        NamespaceManager nsm = NamespaceManager.getInstance();
        // Document style, so the request body is the getOrder element; the first collected
        // operation is getOrder.
        FSOperationNode getOrder = (FSOperationNode) importOrders("ordersLocal", DOC_WSDL).get(0);
        FSVirtualDirectoryNode port = (FSVirtualDirectoryNode) nsm.getParent(getOrder);
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setReferenceName("ordersLocalListener");
        listener.setDisplayName("ordersLocalListener");
        listener.setListenerIp("127.0.0.1");
        // freePort supplies an unused port for this listener.
        listener.setListenerPort(GatewayTestServer.freePort());
        listener.setEnabled(true);
        CommunicationManager.getInstance().addHttpListenerPolicy(listener);
        // The port node is bound to the new listener, enabled and persisted, so requests to its
        // path reach it.
        port.setListenerPolicyName(listener.getReferenceName());
        port.setEnabled(true);
        nsm.persistNode(port);

        TaskListManager tlm = TaskListManager.getInstance();
        ProtocolHeaderMapperEntry answer = new ProtocolHeaderMapperEntry();
        answer.setEnabled(true);
        // A constant source copied to the document with an empty target name makes SHIPPED the
        // whole body of the reply, as the final assertion checks.
        answer.setSourceType(ValueType.CONSTANT);
        answer.setSourceName(SHIPPED);
        answer.setTargetType(ValueType.DOCUMENT);
        answer.setTargetName("");
        ProtocolHeaderMapper mapper = new ProtocolHeaderMapper();
        mapper.setReferenceName(tlm.uniqueTaskName("ordersLocalAnswer"));
        mapper.setDisplayName(mapper.getReferenceName());
        mapper.setEnabled(true);
        mapper.setEntries(Collections.singletonList(answer));
        tlm.addTask(mapper);
        TaskList list = tlm.createTaskList("ordersLocalList");
        list.addTaskReferenceName(mapper.getReferenceName());
        tlm.addTaskList(list);
        // Marked as locally implemented and given the task list, so the gateway answers with the
        // list instead of forwarding to the WSDL's service address.
        getOrder.setWebServiceLocallyImplemented(true);
        getOrder.setProcessName(list.getReferenceName());
        getOrder.setProcessType(ProcessType.TASK_LIST);
        nsm.persistNode(getOrder);

        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + listener.getListenerPort() + port.getPath()).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // Matches the binding's soapAction for getOrder, in quotes.
        con.setRequestProperty("SOAPAction", "\"getOrder\"");
        con.getOutputStream().write(("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><o:getOrder xmlns:o='urn:orders'>7</o:getOrder>"
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, con.getResponseCode());
        // The reply equals SHIPPED exactly, so the list's answer was returned.
        assertEquals(SHIPPED, new String(GatewayTestServer.readAll(con.getInputStream()), "UTF-8"));
    }
}
