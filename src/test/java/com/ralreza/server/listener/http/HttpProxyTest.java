package com.ralreza.server.listener.http;

import static org.junit.Assert.assertEquals;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.LicensedProjects;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.ProtocolHeaderMapper;
import com.ralreza.server.process.task.ProtocolHeaderMapperEntry;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpProxyTest {

    private static HttpServer backend;
    private static final List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();

    @BeforeClass
    public static void startServer() throws Exception {
        GatewayTestServer.start();
        backend = GatewayTestServer.backend(seen);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop(0);
    }

    private static String headerTaskList(String name, ValueType target, String header, String value) throws Exception {
        TaskListManager tlm = TaskListManager.getInstance();
        ProtocolHeaderMapper mapper = new ProtocolHeaderMapper();
        mapper.setReferenceName(tlm.uniqueTaskName(name + "Task"));
        mapper.setEnabled(true);
        mapper.setDisplayName(mapper.getReferenceName());
        ProtocolHeaderMapperEntry entry = new ProtocolHeaderMapperEntry();
        entry.setEnabled(true);
        entry.setSourceType(ValueType.CONSTANT);
        entry.setSourceName(value);
        entry.setTargetType(target);
        entry.setTargetName(header);
        mapper.setEntries(Collections.singletonList(entry));
        tlm.addTask(mapper);
        TaskList list = tlm.createTaskList(name);
        list.addTaskReferenceName(mapper.getReferenceName());
        tlm.addTaskList(list);
        return list.getReferenceName();
    }

    @Test
    public void requestGoesThroughTaskListToRemoteAndBack() throws Exception {
        CommunicationManager cm = CommunicationManager.getInstance();
        HttpRemotePolicy remote = new HttpRemotePolicy();
        remote.setReferenceName("g1Remote");
        remote.setDisplayName("g1Remote");
        remote.setRemoteServerIp("127.0.0.1");
        remote.setRemoteServerPort(backend.getAddress().getPort());
        remote.setProcessResponse(true);
        remote.setEnabled(true);
        cm.addHttpRemotePolicy(remote);

        int port = GatewayTestServer.freePort();
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setReferenceName("g1Listener");
        listener.setDisplayName("g1Listener");
        listener.setListenerIp("127.0.0.1");
        listener.setListenerPort(port);
        listener.setEnabled(true);
        cm.addHttpListenerPolicy(listener);

        NamespaceManager nsm = NamespaceManager.getInstance();
        FSVirtualDirectoryNode vd = LicensedProjects.createProject("g1Project", NodeType.FS_PROJECT_NODE);
        vd.setListenerPolicyName("g1Listener");
        vd.setRemotePolicyName("g1Remote");
        vd.setPath("/g1");
        vd.setRemotePath("/echo");
        vd.setRequestProcessName(headerTaskList("g1Request", ValueType.REQUEST_HEADER, "X-Gateway", "seen"));
        vd.setRequestProcessType(ProcessType.TASK_LIST);
        vd.setResponseProcessName(headerTaskList("g1Response", ValueType.RESPONSE_HEADER, "X-Answer", "checked"));
        vd.setResponseProcessType(ProcessType.TASK_LIST);
        vd.setEnabled(true);
        nsm.persistNode(vd);

        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/g1").openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/xml");
        try (OutputStream out = con.getOutputStream()) {
            out.write("<order>1</order>".getBytes("UTF-8"));
        }
        assertEquals(200, con.getResponseCode());
        String body = new String(GatewayTestServer.readAll(con.getInputStream()), "UTF-8");
        assertEquals("backend:<order>1</order>", body);
        assertEquals("checked", con.getHeaderField("X-Answer"));
        assertEquals(1, seen.size());
        assertEquals("/echo", seen.get(0).uri);
        assertEquals("seen", seen.get(0).headers.getFirst("X-Gateway"));
    }
}

