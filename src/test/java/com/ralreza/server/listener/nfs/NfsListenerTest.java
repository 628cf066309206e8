package com.ralreza.server.listener.nfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ftp.InProcessGateway;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.process.GatewayDirectories;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The NFS gateway: the listener's server, made and started as NfsListener.startListener does
 * past its NFS licence check, binds the stand-in RPC stack's port; files written through its file
 * system go through the listener's virtual directory to an HTTP remote (a server in this JVM).
 */
public class NfsListenerTest {
    private static final Map<String, byte[]> STORED = new ConcurrentHashMap<>();
    private static HttpServer remote;
    private static NfsListener listener;
    private static NfsServer server;
    private static int port;

    @BeforeClass
    public static void startHosts() throws Exception {
        InProcessGateway.start();
        remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        remote.createContext("/", exchange -> {
            STORED.put(exchange.getRequestMethod() + " " + exchange.getRequestURI(),
                    exchange.getRequestBody().readAllBytes());
            // the store refuses every write under /refused
            boolean refused = exchange.getRequestMethod().equals("PUT") && exchange.getRequestURI().getPath().startsWith("/refused/");
            exchange.sendResponseHeaders(refused ? 403 : 200, -1);
            exchange.close();
        });
        remote.start();
        HttpRemotePolicy web = new HttpRemotePolicy();
        web.setReferenceName("nfsRemote");
        web.setDisplayName("nfsRemote");
        web.setRemoteServerIp("127.0.0.1");
        web.setRemoteServerPort(remote.getAddress().getPort());
        web.setEnabled(true);
        CommunicationManager.getInstance().addNetworkPolicy(web);

        NfsListenerPolicy policy = new NfsListenerPolicy();
        policy.setReferenceName("nfsListenerTest");
        policy.setDisplayName("nfsListenerTest");
        policy.setListenerIp("127.0.0.1");
        port = InProcessGateway.freePort();
        policy.setListenerPort(port);
        CommunicationManager.getInstance().addNetworkPolicy(policy);
        FSVirtualDirectoryNode directory = GatewayDirectories.bind("nfsListenerTest", "nfsListenerTest", "nfsRemote");
        directory.setProxyMode(true);
        NamespaceManager.getInstance().saveNode(directory, false);

        listener = (NfsListener) policy.getPeer();
        Method createServer = NfsListener.class.getDeclaredMethod("createServer");
        createServer.setAccessible(true);
        server = (NfsServer) createServer.invoke(listener);
        server.start(InetAddress.getByName(policy.getNormalizedListenerIp()), port);
        listener.setHandler(new ContextDefinition(directory));
    }

    @AfterClass
    public static void stopHosts() {
        server.stop();
        remote.stop(0);
    }

    @Test
    public void serverBindsItsPortAndAFileWrittenThroughItsFileSystemLandsOnTheRemote() throws Exception {
        try (Socket client = new Socket("127.0.0.1", port)) {
            // the stand-in RPC stack accepts and closes each connection
            assertEquals(-1, client.getInputStream().read());
        }
        NfsFileSystem files = new NfsFileSystem();
        files.initialize(URI.create("nfs://127.0.0.1:" + port + "/"), new NfsConfiguration(listener, false));
        byte[] data = "written over the NFS gateway\n".getBytes(StandardCharsets.US_ASCII);
        try (OutputStream out = files.create(new Path("/reports/today.txt"), true)) {
            out.write(data);
        }
        assertArrayEquals(data, STORED.get("PUT /reports/today.txt"));
    }

    @Test
    public void aWriteTheRemoteRefusesFailsOnClose() throws Exception {
        NfsFileSystem files = new NfsFileSystem();
        files.initialize(URI.create("nfs://127.0.0.1:" + port + "/"), new NfsConfiguration(listener, false));
        OutputStream out = files.create(new Path("/refused/today.txt"), true);
        out.write("not taken".getBytes(StandardCharsets.US_ASCII));
        try {
            out.close();
            fail("the remote's 403 closed ok");
        } catch (IOException expected) {
            assertTrue(STORED.containsKey("PUT /refused/today.txt"));
        }
    }

    /** A request that comes while the directory is bound again goes on once setHandler has bound it, not after the 20 s wait. */
    @Test
    public void aRequestBeforeTheBindingGoesOnOnceBound() throws Exception {
        FSVirtualDirectoryNode directory = listener.getVirtualDirectory();
        listener.configure(null, false, null);
        ProcessState state = new ProcessState();
        Thread request = new Thread(() -> {
            try {
                listener.initProcessState(state);
            } catch (AbortException e) {
            }
        });
        long start = System.currentTimeMillis();
        request.start();
        Thread.sleep(300);
        listener.setHandler(new ContextDefinition(directory));
        request.join(25000);
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(directory.getId(), state.getTargetId());
    }
}
