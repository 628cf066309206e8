/*
 * Starts an in-process server and a local S3-compatible store reached over TLS as "s3.local", then
 * calls the quick-setup action methods directly by reflection. Each call gets a form and a proxy
 * response, and its result is reduced to a "status body" string such as "200 " or "400 <message>".
 * The tests also check the policies the call left in the shared CommunicationManager. All tests
 * share one server and one policy registry, so each test uses its own policy names (cloud1,
 * cloud2, nfs2).
 */
package com.ralreza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.nfs.NfsListenerPolicy;
import com.ralreza.server.listener.s3.S3RemotePolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.actions.GettingStartedAction;
import com.ralreza.web.actions.GettingStartedAction2;
import com.ralreza.web.forms.GettingStartedForm;
import com.ralreza.web.forms.GettingStartedForm2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The getting-started quick setup runs only on the cloud product, which an unlicensed server is
 * not, so its operations are entered right after that check, in-process on a started server. The
 * cloud store is s3rver (npm) on loopback over TLS, named "s3.local".
 */
public class GettingStartedPagesIT {

    private static WebAdminTestShell shell;
    /**
     * The store runs as a child process for the whole class and is destroyed in stop().
     */
    private static Process s3rver;
    private static int s3Port;

    @BeforeClass
    public static void start() throws Exception {
        shell = new WebAdminTestShell("netgroup-gs");
        File dir = Files.createTempDirectory("gs-s3").toFile();
        // Makes a one-day self-signed key and certificate whose CN matches the server name the
        // forms use; waitFor() makes sure both files exist before the store is started with them.
        new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=s3.local", "-days", "1",
                "-keyout", dir + "/key.pem", "-out", dir + "/cert.pem").redirectErrorStream(true).start().waitFor();
        s3Port = WebAdminTestShell.freePort();
        // The "s3rver" system property can override the executable. The bucket "files" configured
        // here is the one the LIST_BUCKETS call is expected to return.
        s3rver = new ProcessBuilder(System.getProperty("s3rver", "s3rver"), "-d", dir.getPath(), "-a", "127.0.0.1",
                "-p", Integer.toString(s3Port), "--service-endpoint", "local", "--configure-bucket", "files",
                "--key", dir + "/key.pem", "--cert", dir + "/cert.pem").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(s3rver.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until a line containing "listening" appears; stderr is merged into this stream by
        // redirectErrorStream. If the process exits first, readLine() returns null and the loop
        // ends without failing.
        for (String line = out.readLine(); line != null && !line.contains("listening"); line = out.readLine()) {
            // wait until the store listens
        }
        // the store's certificate is its own: the quick setup's SSL initiation policy, made here
        // under its name, does not ask for a trusted one
        SslInitiationPolicy ssl = new SslInitiationPolicy();
        // The name comes from the same bundle key the quick setup reads, so the setup finds this
        // policy instead of making its own.
        String sslName = ResourceBundleWrapper.WEBADMIN.getString("nfsGs.defaultSslPolicyName");
        ssl.setReferenceName(sslName);
        ssl.setDisplayName(sslName);
        ssl.setAuthenticateBackend(false);
        // Registered before any test runs, so every createCloudPolicy call sees it.
        SecurityPolicyManager.getInstance().addSslInitiationPolicy(ssl);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null when start() failed before the store process was launched.
        if (s3rver != null) {
            s3rver.destroy();
        }
        shell.stop();
    }

    /** A response that keeps its status and body. */
    private static HttpServletResponse response(int[] status, ByteArrayOutputStream body) {
        ServletOutputStream stream = new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }
        };
        // Only setStatus and getOutputStream do anything: the status is written into status[0] and
        // writes go to the stream. Every other method returns null, so an action that calls a
        // response method with a primitive result would get a NullPointerException from the proxy.
        return (HttpServletResponse) Proxy.newProxyInstance(GettingStartedPagesIT.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    if (method.getName().equals("setStatus")) {
                        status[0] = (Integer) args[0];
                    }
                    return method.getName().equals("getOutputStream") ? stream : null;
                });
    }

    /** Runs the named operation of the action as it runs past the cloud product check. */
    private static String run(Class<?> action, String operation, Object form) throws Exception {
        // Looks up a static method taking exactly the form's runtime class and a response;
        // setAccessible allows non-public operations.
        Method method = action.getDeclaredMethod(operation, form.getClass(), HttpServletResponse.class);
        method.setAccessible(true);
        // Stays 200 when the action never calls setStatus.
        int[] status = { 200 };
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        method.invoke(null, form, response(status, body));
        // For example, status 400 with body "x" gives "400 x", and a success with no body gives
        // "200 ".
        return status[0] + " " + body.toString("UTF-8");
    }

    private static GettingStartedForm cloud(String name, String secretKey) {
        GettingStartedForm form = new GettingStartedForm();
        form.setNewCloudPolicyName(name);
        form.setNewCloudServer("s3.local");
        form.setNewCloudPort(Integer.toString(s3Port));
        form.setNewAccessKey("S3RVER");
        form.setNewSecretKey(secretKey);
        return form;
    }

    @Test
    public void theQuickSetupCreatesTheCloudStoragePoliciesAndListsTheBuckets() throws Exception {
        // An empty body after "200" means the setup wrote nothing back on success.
        assertEquals("200 ", run(GettingStartedAction.class, "createCloudPolicy", cloud("cloud1", "S3RVER")));

        CommunicationManager cm = CommunicationManager.getInstance();
        S3RemotePolicy s3 = (S3RemotePolicy) cm.getNetworkPolicy("cloud1");
        assertTrue(s3.isRemoteServerSSLEnabled());
        assertEquals(s3Port, s3.getRemoteServerPort());
        assertEquals(ResourceBundleWrapper.WEBADMIN.getString("nfsGs.defaultDataEncryptionPolicyName"), s3.getDataEncryptionPolicy());
        // The quick setup also makes a group remote under the bundle's default name, holding only
        // the new S3 policy.
        GroupRemotePolicy group = (GroupRemotePolicy) cm.getNetworkPolicy(ResourceBundleWrapper.WEBADMIN.getString("nfsGs.defaultGroupPolicyName"));
        assertEquals(Protocol.S3, group.getProtocolType());
        assertEquals(Collections.singletonList("cloud1"), group.getRemotePolicyNames());

        // the NFS listener the quick setup's volume would use (making the volume's REST project
        // is refused unlicensed by the namespace's own check)
        String prefix = new NfsListenerPolicy().getDefaultNamePrefix();
        // Only the prefix is checked, because the listener's full name is generated.
        assertTrue(Arrays.stream(cm.listPoliciesOfType(NfsListenerPolicy.class))
                .anyMatch(nfs -> nfs.getReferenceName().startsWith(prefix)));

        // the page's list of cloud storage policies
        GettingStartedForm page = new GettingStartedForm();
        // Fills the page form the way the page would, reading the stored cloud policies.
        Method populate = GettingStartedAction.class.getDeclaredMethod("populateNfs", GettingStartedForm.class);
        populate.setAccessible(true);
        populate.invoke(null, page);
        assertEquals("cloud1", page.getCloudPolicies().get(0).getName());
        assertTrue(page.getCloudPolicies().get(0).getServer(), page.getCloudPolicies().get(0).getServer().contains("s3.local"));

        GettingStartedForm2 list = new GettingStartedForm2();
        list.setPolicyName("cloud1");
        list.setAction(Integer.toString(GettingStartedAction2.LIST_BUCKETS));
        // The body is a JSON array of the store's bucket names.
        assertEquals("200 [\"files\"]", run(GettingStartedAction2.class, "updateCloudPolicy", list));
        // the quick setup's encryption and decryption policies match, so content encryption goes on
        list.setAction(Integer.toString(GettingStartedAction2.ENABLE_CONTENT_ENCRYPTION));
        assertEquals("200 ", run(GettingStartedAction2.class, "updateCloudPolicy", list));
        // The policy is fetched again so the check sees the stored state, not the earlier
        // reference.
        assertTrue(((S3RemotePolicy) cm.getNetworkPolicy("cloud1")).isUseDataEncryption());
    }

    @Test
    public void aQuickSetupWithoutTheSecretKeyIsRefusedWithTheMessage() throws Exception {
        // An empty secret key must be refused with the bundle's message, and no policy named
        // cloud2 may be stored.
        String answer = run(GettingStartedAction.class, "createCloudPolicy", cloud("cloud2", ""));

        assertEquals("400 " + ResourceBundleWrapper.WEBADMIN.getString("nfsGs.error.secretKeyRequired"), answer);
        for (S3RemotePolicy s3 : CommunicationManager.getInstance().listPoliciesOfType(S3RemotePolicy.class)) {
            assertTrue(!"cloud2".equals(s3.getReferenceName()));
        }
    }

    /**
     * For a create, policyName is null and name is the new listener; for a modify, policyName
     * names the existing listener.
     */
    private static GettingStartedForm2 nfs(String policyName, String name, String port) {
        GettingStartedForm2 form = new GettingStartedForm2();
        form.setPolicyName(policyName);
        form.setNewNfsPolicyName(name);
        form.setNewNfsIpAddress("127.0.0.1");
        form.setNewNfsPort(port);
        return form;
    }

    @Test
    public void theQuickSetupsNfsListenerIsStoredAndItsPortChanged() throws Exception {
        // stored, while its start is refused unlicensed
        assertEquals("400 " + ResourceBundleWrapper.LOGGING.getString("NFS_FEATURE_NOT_LICENSED"),
                run(GettingStartedAction2.class, "createNfsPolicy", nfs(null, "nfs2", "2050")));
        // The listener is stored even though the response is the not-licensed error.
        NfsListenerPolicy stored = (NfsListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy("nfs2");
        assertEquals("127.0.0.1", stored.getListenerIp());
        assertEquals(2050, stored.getListenerPort());

        GettingStartedForm2 modify = nfs("nfs2", null, "2051");
        modify.setAction(Integer.toString(GettingStartedAction2.MODIFY));
        assertEquals("200 ", run(GettingStartedAction2.class, "updateNfsPolicy", modify));
        assertEquals(2051, ((NfsListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy("nfs2")).getListenerPort());

        // A non-numeric port is refused, and the stored port must stay at 2051.
        modify.setNewNfsPort("port");
        assertTrue(run(GettingStartedAction2.class, "updateNfsPolicy", modify).startsWith("400 "));
        assertEquals(2051, ((NfsListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy("nfs2")).getListenerPort());
    }
}
