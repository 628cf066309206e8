/*
 * Drives the reliable-messaging handling of one project directory directly, with no network
 * listener in between. startServer registers a destination-side policy with exactly-once delivery,
 * binds it to the directory and persists the node. Each test then builds SOAP envelopes with
 * envelope, pushes them through send, and inspects the returned ProcessState and the bytes left in
 * the funnel. A sequence identifier exists only once it is read from the CreateSequence response,
 * so every later message in a test depends on that first send succeeding. Both tests share the
 * static directory node but each creates its own sequence.
 */
package com.ralreza.server.process.wsrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.LicensedProjects;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.util.MultiMap;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WS-ReliableMessaging on a virtual directory of a WSDL project (made behind the WSDL licence check): a
 * sequence of ours is created, its messages go on once each and a repeated message is discarded.
 */
public class ReliableMessagingTest {

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String WSA = "http://www.w3.org/2005/08/addressing";
    private static final String RM = WsrmConstants.NAMESPACE_WITH_NONE;

    /**
     * Set once in startServer and read by send, so the class setup must have run before any
     * message is sent.
     */
    private static FSVirtualDirectoryNode vd;

    @BeforeClass
    public static void startServer() throws Exception {
        GatewayTestServer.start();
        ReliableMessagingPolicy policy = new ReliableMessagingPolicy();
        policy.setReferenceName("ordersRm");
        policy.setDisplayName("ordersRm");
        policy.setRole(ProcessorType.DESTINATION);
        // Exactly-once at the destination side is the setting under which the first test expects a
        // repeated message number to be discarded.
        policy.setDeliveryAssurance(DeliveryAssurance.EXACTLY_ONCE);
        // The policy is registered before the directory names it by reference below.
        ReliableMessagingManager.getInstance().addReliableMessagingPolicy(policy);
        vd = LicensedProjects.createProject("ordersProject", NodeType.FS_WSDL_PROJECT_NODE);
        vd.setWsrmEnabled(true);
        vd.setWsrmPolicyName("ordersRm");
        // send later asks NamespaceManager for the project of this node, so the node is persisted
        // only after its RM settings are in place.
        NamespaceManager.getInstance().persistNode(vd);
    }

    /**
     * Declares the s, wsa and rm prefixes on the root element so the header and body fragments
     * passed in can use them without declaring them again; both fragments are inserted verbatim,
     * with no escaping.
     */
    private static String envelope(String headers, String body) {
        return "<s:Envelope xmlns:s=\"" + SOAP + "\" xmlns:wsa=\"" + WSA + "\" xmlns:rm=\"" + RM + "\"><s:Header>"
                + headers + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    /** One request through the RM handling of the directory; returns the state the rest of the request would see. */
    private static ProcessState send(String action, String soap, DataFunnel funnel) throws Exception {
        ProcessState state = new ProcessState();
        MultiMap headers = new MultiMap();
        // The action is wrapped in double quotes, so urn:order is sent as "urn:order" including
        // the quotes.
        headers.add("SOAPAction", '"' + action + '"');
        state.setRequestHeaders(headers);
        state.setProcessAs(ProcessState.ProcessAs.REQUEST);
        state.setRequestId(NamespaceManager.getInstance().getProjectOf(vd).getId());
        state.setVirtualDirectoryNode(vd);
        // The funnel carries the request as UTF-8 bytes in and any reply out, which is how the
        // tests read the CreateSequenceResponse from the same funnel they passed.
        funnel.setBytes(soap.getBytes(StandardCharsets.UTF_8));
        // The state is returned whether the message was answered here or passed on: isAsync is
        // true after CreateSequence and after a repeated message, and false for a new application
        // message.
        ReliableMessagingManager.handleMessage(funnel, state);
        return state;
    }

    /**
     * Builds an application message in the given sequence with the given number; the body echoes
     * the number, so number 2 gives <order>2</order>. Each call uses a fresh funnel because its
     * output is never inspected.
     */
    private static ProcessState message(String sequenceId, int number) throws Exception {
        return send("urn:order", envelope("<wsa:Action>urn:order</wsa:Action><wsa:To>http://127.0.0.1/orders</wsa:To>"
                + "<rm:Sequence><rm:Identifier>" + sequenceId + "</rm:Identifier><rm:MessageNumber>" + number
                + "</rm:MessageNumber></rm:Sequence>", "<order>" + number + "</order>"), new DataFunnel(null, null));
    }

    @Test
    public void sequenceMessagesGoOnOnceEach() throws Exception {
        DataFunnel created = new DataFunnel(null, null);
        ProcessState create = send(RM + "/CreateSequence", envelope("<wsa:Action>" + RM + "/CreateSequence</wsa:Action>"
                + "<wsa:To>http://127.0.0.1/orders</wsa:To><wsa:MessageID>urn:uuid:orders-1</wsa:MessageID>",
                "<rm:CreateSequence><rm:AcksTo><wsa:Address>" + WSA + "/anonymous</wsa:Address></rm:AcksTo></rm:CreateSequence>"),
                created);
        // CreateSequence is answered by the handler itself rather than sent on, which shows as an
        // asynchronous state.
        assertTrue(create.isAsync());
        String response = new String(created.getBytes(), StandardCharsets.UTF_8);
        // Captures the text between the first "Identifier>" and the next '<', which in a
        // CreateSequenceResponse is the new sequence identifier.
        Matcher id = Pattern.compile("Identifier>([^<]+)<").matcher(response);
        assertTrue(response, response.contains("CreateSequenceResponse") && id.find());
        String sequenceId = id.group(1);

        ProcessState first = message(sequenceId, 1);
        assertFalse(first.isAsync());
        // A message that goes on carries the protocol handler the rest of the request will use.
        assertNotNull(first.getProtocolHandler());
        assertFalse(message(sequenceId, 2).isAsync());
        assertTrue(message(sequenceId, 1).isAsync()); // repeated: discarded, not sent on
    }

    @Test
    public void terminateSequenceIsAnsweredWithATerminateSequenceResponse() throws Exception {
        DataFunnel created = new DataFunnel(null, null);
        send(RM + "/CreateSequence", envelope("<wsa:Action>" + RM + "/CreateSequence</wsa:Action>"
                + "<wsa:To>http://127.0.0.1/orders</wsa:To><wsa:MessageID>urn:uuid:orders-2</wsa:MessageID>",
                "<rm:CreateSequence><rm:AcksTo><wsa:Address>" + WSA + "/anonymous</wsa:Address></rm:AcksTo></rm:CreateSequence>"),
                created);
        Matcher id = Pattern.compile("Identifier>([^<]+)<").matcher(new String(created.getBytes(), StandardCharsets.UTF_8));
        assertTrue(id.find());

        DataFunnel terminated = new DataFunnel(null, null);
        send(RM + "/TerminateSequence", envelope("<wsa:Action>" + RM + "/TerminateSequence</wsa:Action>"
                + "<wsa:To>http://127.0.0.1/orders</wsa:To><wsa:MessageID>urn:uuid:orders-3</wsa:MessageID>",
                "<rm:TerminateSequence><rm:Identifier>" + id.group(1) + "</rm:Identifier></rm:TerminateSequence>"),
                terminated);
        String response = new String(terminated.getBytes(), StandardCharsets.UTF_8);
        // Group 2 is the local name of the first element inside the Body, with any prefix taken by
        // group 1; for "Body><rm:TerminateSequenceResponse>" it yields TerminateSequenceResponse.
        Matcher body = Pattern.compile("Body><(\\w+:)?(\\w+)[ >]").matcher(response);
        assertTrue(response, body.find());
        assertEquals(response, "TerminateSequenceResponse", body.group(2));
        // The response must name the same sequence that was terminated.
        assertTrue(response, response.contains("Identifier>" + id.group(1) + "<"));
    }
}
