package com.ralreza.server.listener.s3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ftp.InProcessGateway;
import com.ralreza.server.listener.http.AbstractHttpRemotePolicy;
import com.ralreza.server.listener.nfs.NfsConfiguration;
import com.ralreza.server.listener.nfs.NfsFileSystem;
import com.ralreza.server.listener.nfs.NfsListener;
import com.ralreza.server.listener.nfs.NfsListenerPolicy;
import com.ralreza.server.process.GatewayDirectories;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The S3 remote: a file written through the NFS gateway lands as an object in a bucket of an S3
 * server on loopback (s3rver from npm, installed by .ci/run). The policy names the store by host
 * name, as S3 buckets are addressed by host ("files.s3.local", which the machine maps to
 * 127.0.0.1).
 */
public class S3RemoteTest {
    private static final String S3RVER = System.getProperty("s3rver", "s3rver");
    private static Process s3rver;
    private static File data;
    private static int nfsPort;
    private static NfsListener listener;

    @BeforeClass
    public static void startHosts() throws Exception {
        assumeTrue("files.s3.local does not name this machine", resolvesToLoopback("files.s3.local"));
        InProcessGateway.start();
        data = Files.createTempDirectory("s3").toFile();
        int s3Port = InProcessGateway.freePort();
        s3rver = new ProcessBuilder(S3RVER, "-d", data.getPath(), "-a", "127.0.0.1", "-p", Integer.toString(s3Port),
                "--service-endpoint", "local", "--configure-bucket", "files").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(s3rver.getInputStream(), StandardCharsets.UTF_8));
        for (String line = out.readLine(); line != null && !line.contains("listening"); line = out.readLine()) {
            // wait until the store listens
        }

        S3RemotePolicy s3 = new S3RemotePolicy();
        s3.setReferenceName("s3RemoteTest");
        s3.setDisplayName("s3RemoteTest");
        s3.setRemoteServerIp("s3.local");
        s3.setRemoteServerPort(s3Port);
        s3.setLocalAddress("s3.local");
        s3.setAwsAccessKeyId("S3RVER");
        s3.setAwsSecretKey("S3RVER");
        // the request's signature goes out as its Authorization
        s3.setAuthMode(AbstractHttpRemotePolicy.AuthMode.PROPAGATE);
        s3.setEnabled(true);
        CommunicationManager.getInstance().addNetworkPolicy(s3);

        NfsListenerPolicy nfs = new NfsListenerPolicy();
        nfs.setReferenceName("s3RemoteTestNfs");
        nfs.setDisplayName("s3RemoteTestNfs");
        nfs.setListenerIp("127.0.0.1");
        nfsPort = InProcessGateway.freePort();
        nfs.setListenerPort(nfsPort);
        CommunicationManager.getInstance().addNetworkPolicy(nfs);
        FSVirtualDirectoryNode directory = GatewayDirectories.bind("s3RemoteTest", "s3RemoteTestNfs", "s3RemoteTest");
        directory.setProxyMode(true);
        NamespaceManager.getInstance().saveNode(directory, false);
        listener = (NfsListener) nfs.getPeer();
        listener.setHandler(new ContextDefinition(directory));
    }

    private static boolean resolvesToLoopback(String host) {
        try {
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    @AfterClass
    public static void stopHosts() {
        if (s3rver != null) {
            s3rver.destroy();
        }
    }

    @Test
    public void fileWrittenThroughTheGatewayLandsAsAnObjectInTheBucket() throws Exception {
        NfsFileSystem files = new NfsFileSystem();
        files.initialize(URI.create("nfs://127.0.0.1:" + nfsPort + "/"), new NfsConfiguration(listener, false));
        byte[] content = "an object through the gateway\n".getBytes(StandardCharsets.US_ASCII);
        try (OutputStream out = files.create(new Path("/files/report.txt"), true)) {
            out.write(content);
        }
        File object = new File(data, "files/report.txt._S3rver_object");
        assertArrayEquals(content, Files.readAllBytes(object.toPath()));

        // the store's 404 and 200 answers: the file reads back, a missing one does not exist, a delete removes the object
        try (InputStream in = files.open(new Path("/files/report.txt"))) {
            assertArrayEquals(content, in.readAllBytes());
        }
        assertFalse(files.exists(new Path("/files/missing.txt")));
        assertTrue(files.delete(new Path("/files/report.txt"), false));
        assertFalse(object.exists());
    }

    @Test
    public void requestForANamedBucketIsABucketOperation() {
        S3ResourceLocation bucket = new S3ResourceLocation("files", "", true, "/files", "");
        ProcessState state = new ProcessState();
        state.setHttpMethod("GET");
        assertEquals(S3OperationType.GET_BUCKET, S3Operation.forRequest(bucket, Collections.emptyMap(), state).getOperationType());
        state.setHttpMethod("PUT");
        assertEquals(S3OperationType.PUT_BUCKET, S3Operation.forRequest(bucket, Collections.emptyMap(), state).getOperationType());
    }
}
