/*
 * Boots the managers listed in PROVIDERS one by one on a temporary base directory, unless one is
 * already set, after writing a self-signed key pair where PKIManager loads its SSL key store and
 * setting the GDM port just before GdmAdminServer is advanced. The client's SSLContext trusts only
 * the certificate the listener then serves. Setup also adds a super user, gdmadmin, and a user
 * without admin rights, operator. Tests talk HTTPS with BASIC authentication through send, which
 * returns the status code, a space and the body as one string; status parses the code back out.
 * The static port changes when the restart test runs, and open always uses the current value.
 */
package com.ralreza.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the managers the GDM admin server needs on a fresh base directory, as the server's boot does, then the GDM
 * admin server itself on a free port, and asks it with BASIC authentication.
 */
public class GdmAdminServerTest {

    /**
     * Each name is instantiated and advanced in array order; GdmAdminServer comes last, so its
     * port is set in the system policy just before it starts.
     */
    private static final String[] PROVIDERS = {
        "com.ralreza.server.DependencyManager", "com.ralreza.server.TimerEventManager",
        "com.ralreza.server.security.access.AccessManager", "com.ralreza.server.SystemManager",
        "com.ralreza.server.security.crypto.CryptoManager", "com.ralreza.server.security.pki.PKIManager",
        "com.ralreza.server.security.SecurityPolicyManager",
        "com.ralreza.server.listener.AclManager", "com.ralreza.server.UserPreferencesManager",
        "com.ralreza.server.gdm.GdmManager", "com.ralreza.server.GdmAdminServer"};

    /**
     * The GDM port currently in use; setGdmPort updates it and open builds every URL from it.
     */
    private static int port;
    private static SSLContext tls;

    @BeforeClass
    public static void startServer() throws Exception {
        // An already set base directory, for example from an earlier test in the same JVM, is
        // kept.
        if (XmlServer.getBaseDirectory().isEmpty()) {
            XmlServer.setBaseDirectory(Files.createTempDirectory("gw-gdm").toFile().getPath());
        }
        // Only the call is needed here; its result is not kept.
        LicenseManagerFactory.getLicenseManagerInstance();
        // where PKIManager looks (fixed when the class loads), unless a key store is there already
        File keyStore = new File(PKIManager.SECURITY_DIR, "sslkeystore");
        // An existing key store is reused rather than overwritten.
        if (!keyStore.exists()) {
            writeDefaultKeyPair(keyStore);
        }
        for (String name : PROVIDERS) {
            if (name.endsWith("GdmAdminServer")) {
                setGdmPort(freePort());
            }
            SystemUtil.instantiateManager(name).advance();
        }
        // the client trusts the one certificate the listener serves: the default key pair's
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        // The first certificate of the chain the running listener serves, which is the key pair
        // written above unless one already existed.
        trusted.setCertificateEntry("gdm", GdmAdminServer.getInstance().getHttpListener().getTrustedKeyPair().getCertificateChain()[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        tls = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate of its own.
        tls.init(null, tmf.getTrustManagers(), null);
        // the first user, as the web admin's first-user page makes it, and a user who is no admin
        addUser("gdmadmin", true);
        addUser("operator", false);
    }

    /** Sets the GDM port of the system policy as the server's -gdmPort= option does. */
    private static void setGdmPort(int gdmPort) throws Exception {
        SystemManager systemManager = SystemManager.getInstance();
        SystemPolicy policy = systemManager.getSystemPolicy();
        // The port is passed as a string under GDM_PORT_KEY, as it would arrive from a
        // command-line option; modifySystemPolicy then stores the changed policy.
        SystemManager.loadPortFromSettings(policy, 2, Collections.singletonMap(XmlServer.GDM_PORT_KEY, Integer.toString(gdmPort)));
        systemManager.modifySystemPolicy(policy);
        port = gdmPort;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The default SSL key pair that PKIManager loads: a self-signed RSA pair under the web admin alias. */
    private static void writeDefaultKeyPair(File file) throws Exception {
        // Creates the security directory if the fresh base directory lacks it.
        file.getParentFile().mkdirs();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        FSTrustedKeyPair pair = new FSTrustedKeyPair();
        pair.setReferenceName(PKIManager.WEB_ADMIN_ALIAS);
        pair.setPrivateKey(keyPair.getPrivate());
        pair.setPublicKey(keyPair.getPublic());
        Date begin = new Date();
        X500Principal subject = new X500Principal("CN=127.0.0.1");
        // Self-signed, with the same subject as issuer, serial 1, valid 86400000 ms (24 hours)
        // from now, and signed with SHA256withRSA by its own private key.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
            BigInteger.ONE, begin, new Date(begin.getTime() + 86400000L), subject, keyPair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        pair.setCertificateChain(new Certificate[] {certificate});
        // Stored as a JKS key store using PKIManager's two passwords, so PKIManager can open it.
        PKIKeyStoreUtils.storeTrustedEntries(null, file.getPath(), "JKS", PKIManager.SECURITY_PASSWORD,
            PKIManager.KEYSTORE_PASSWORD, Collections.<FSTrusted>singletonList(pair));
    }

    private static void addUser(String name, boolean superUser) throws Exception {
        // A user already present in a reused base directory is left untouched; both users get the
        // same password.
        if (AccessManager.getInstance().getUserPolicy(name) != null) {
            return;
        }
        UserPolicy user = new UserPolicy();
        user.setReferenceName(name);
        user.setDisplayName(name);
        user.setPassword("Secret-123");
        user.setSuperUser(superUser);
        AccessManager.getInstance().addUserPolicy(user);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        GdmAdminServer.getInstance().execute();
    }

    @Test
    public void answersAnAdminUserAndRefusesAWrongPasswordOrAnUnknownUser() throws Exception {
        // trim drops whitespace around the "ack" body.
        assertEquals("200 ack", send("/", "gdmadmin", "Secret-123", null).trim());
        // A wrong password, an unknown user and a missing Authorization header all give 401.
        assertEquals(401, status(send("/", "gdmadmin", "Secret-124", null)));
        assertEquals(401, status(send("/", "nobody", "Secret-123", null)));
        assertEquals(401, status(send("/", null, null, null)));
    }

    @Test
    public void partialGetAnswersAnEmptyPackageThatPartialPostReadsAndRefusesAsEmpty() throws Exception {
        // The package a GET of /partial returns is kept byte for byte and then posted back to the
        // same path.
        HttpsURLConnection c = open("/partial", "gdmadmin", "Secret-123");
        byte[] pkg;
        try {
            assertEquals(200, c.getResponseCode());
            pkg = c.getInputStream().readAllBytes();
        } finally {
            c.disconnect();
        }
        // On a fresh base with nothing to import, the post is answered with 500 and the localized
        // message under PACKAGE_NO_POLICIES_TO_IMPORT.
        assertEquals("500 " + ResourceBundleWrapper.LOGGING.getString("PACKAGE_NO_POLICIES_TO_IMPORT"),
            send("/partial", "gdmadmin", "Secret-123", pkg));
    }

    @Test
    public void refusesAKnownUserWhoIsNoAdministrator() throws Exception {
        // Correct credentials but no super-user flag give 403 on both paths.
        assertEquals(403, status(send("/", "operator", "Secret-123", null)));
        assertEquals(403, status(send("/partial", "operator", "Secret-123", null)));
    }

    @Test
    public void allowsAnotherHostOnlyWhenTheGdmIpAclListsIt() throws Exception {
        // the system policy takes the client's address from a header, as behind a proxy
        SystemManager systemManager = SystemManager.getInstance();
        SystemPolicy policy = systemManager.getSystemPolicy();
        // With the header in use, the address sent in X-Forwarded-For counts as the client's, so a
        // test can pose as another host.
        policy.setUseClientIpHeader(true);
        policy.setClientIpHeader("X-Forwarded-For");
        policy.setGdmIpAclPolicy(null);
        systemManager.modifySystemPolicy(policy);
        try {
            // With no GDM IP ACL set, a forwarded non-local address is refused.
            assertEquals(403, status(send("/", "gdmadmin", "Secret-123", null, "10.9.8.7")));

            if (AclManager.getInstance().getIpAclPolicy("gdmHosts") == null) {
                IpAclPolicy acl = new IpAclPolicy();
                acl.setReferenceName("gdmHosts");
                acl.setIpRanges(new String[] {"10.9.8.0/24"});
                AclManager.getInstance().addIpAclPolicy(acl);
            }
            // The policy is fetched again before changing it rather than reusing the earlier
            // object.
            policy = systemManager.getSystemPolicy();
            policy.setGdmIpAclPolicy("gdmHosts");
            systemManager.modifySystemPolicy(policy);
            assertEquals("200 ack", send("/", "gdmadmin", "Secret-123", null, "10.9.8.7").trim());
            assertEquals(403, status(send("/", "gdmadmin", "Secret-123", null, "10.9.9.7")));
        } finally {
            // Restores the header and ACL settings so that other tests, which send no header, are
            // judged by the connecting address; the gdmHosts ACL itself stays.
            policy = systemManager.getSystemPolicy();
            policy.setUseClientIpHeader(false);
            policy.setGdmIpAclPolicy(null);
            systemManager.modifySystemPolicy(policy);
        }
    }

    @Test
    public void restartsOnTheNewPortWhenTheSystemPolicyChangesIt() throws Exception {
        int old = port;
        // Records a new free port in the system policy; the running listener keeps the old port
        // until restart.
        setGdmPort(freePort());
        GdmAdminServer.getInstance().restart();
        assertEquals(port, GdmAdminServer.getInstance().getHttpListener().getListenPort());
        assertEquals("200 ack", send("/", "gdmadmin", "Secret-123", null).trim());
        // Connecting to the old port must be refused; if the connection succeeds, the test fails.
        try (Socket s = new Socket("127.0.0.1", old)) {
            fail("the old port still answers");
        } catch (ConnectException expected) {
            // closed
        }
    }

    /** GETs the path, or POSTs the body when there is one, and returns the status and the answer's text. */
    private static String send(String path, String user, String password, byte[] body) throws Exception {
        return send(path, user, password, body, null);
    }

    private static String send(String path, String user, String password, byte[] body, String forwardedFor) throws Exception {
        HttpsURLConnection c = open(path, user, password);
        try {
            if (forwardedFor != null) {
                c.setRequestProperty("X-Forwarded-For", forwardedFor);
            }
            if (body != null) {
                c.setDoOutput(true);
                // Writing a body with doOutput set turns the request into a POST.
                c.getOutputStream().write(body);
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            // An empty error stream yields an empty body, so the answer is then just the code and
            // a space.
            return code + " " + (in == null ? "" : read(in));
        } finally {
            c.disconnect();
        }
    }

    private static int status(String answer) {
        // Valid because send always starts its answer with the three-digit HTTP status.
        return Integer.parseInt(answer.substring(0, 3));
    }

    private static HttpsURLConnection open(String path, String user, String password) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + path).openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        // Accepts any host name; trust rests only on the SSLContext, which accepts the listener's
        // one certificate.
        c.setHostnameVerifier((host, session) -> true);
        if (user != null) {
            // BASIC credentials are "user:password" encoded as UTF-8 bytes, then Base64.
            String token = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            c.setRequestProperty("Authorization", "Basic " + token);
        }
        return c;
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            // ISO-8859-1 maps each byte to exactly one character, so no byte of the answer is lost
            // in decoding.
            return new String(i.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
