/*
 * Starts a KDC in this JVM with a client principal and two service principals, puts one service
 * key into a registered KerberosPolicy, and logs the client in from its keytab through the JDK's
 * Krb5LoginModule. One test saves Kerberos settings and checks that the JDK's configuration and
 * replay-cache lifespan show the saved clock skew. The other test has the client request service
 * tickets and passes them to KerberosManager.authenticate.
 */
package com.ralreza.auth.kerberos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralreza.auth.KerberosCredential;
import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.security.SecurityException;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sun.misc.Unsafe;

/**
 * Kerberos service tickets checked by KerberosManager (which a licensed server calls from its login module) against
 * the keytab of a Kerberos policy, with a KDC (Apache Kerby) in the test JVM and the JDK's Kerberos as the client.
 */
public class KerberosAuthTest {

    /**
     * Used for every principal, the KDC, the policy and the client configuration.
     */
    private static final String REALM = "EXAMPLE.COM";
    private static SimpleKdcServer kdc;
    private static Subject alice;
    private static KerberosPolicy policy;

    @BeforeClass
    public static void startKdc() throws Exception {
        GatewayTestServer.start();
        File dir = Files.createTempDirectory("kdc").toFile();
        int port = GatewayTestServer.freePort();
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("127.0.0.1");
        // The KDC listens on TCP only, on a free port. The client configuration written below sets
        // udp_preference_limit to 1, so the JDK also sends over TCP.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        kdc.init();
        kdc.start();
        kdc.createPrincipal("alice@" + REALM, "wonderland");
        // Never exported, so the policy's keytab holds no key for it; the refusal test asks for a
        // ticket to this principal.
        kdc.createPrincipal("HTTP/other.example.com@" + REALM, "other-secret");
        File keytab = new File(dir, "gateway.keytab");
        kdc.createPrincipal("HTTP/gateway.example.com@" + REALM, "service-secret");
        // The exported service key is what the policy below holds. A principal must be created
        // before it can be exported.
        kdc.exportPrincipal("HTTP/gateway.example.com@" + REALM, keytab);
        File aliceKeytab = new File(dir, "alice.keytab");
        kdc.exportPrincipal("alice@" + REALM, aliceKeytab);

        policy = new KerberosPolicy();
        policy.setReferenceName("gatewayKerberos");
        policy.setDisplayName("gatewayKerberos");
        policy.setService("HTTP");
        policy.setHost("gateway.example.com");
        policy.setRealm(REALM);
        policy.setFile(Files.readAllBytes(keytab.toPath()));
        policy.setEnabled(true);
        KerberosManager.getInstance().addKerberosPolicy(policy);

        // the JDK client (in this JVM, so through the krb5.conf KerberosManager points the JDK at): the KDC over TCP;
        // alice logged in from her keytab
        Files.write(new File(System.getProperty("java.security.krb5.conf")).toPath(), ("[libdefaults]\ndefault_realm = " + REALM
                + "\nudp_preference_limit = 1\n[realms]\n" + REALM + " = {\n kdc = 127.0.0.1:" + port + "\n}\n").getBytes("UTF-8"));
        // The test relies on this call to make the JDK read the file just written, instead of any
        // configuration it loaded earlier.
        KerberosManager.refreshKrb5Config();
        // Krb5LoginModule options: keys come from the client's keytab, there is no prompting, and
        // no long-term key is stored in the Subject.
        Map<String, String> options = new HashMap<>();
        options.put("useKeyTab", "true");
        options.put("keyTab", aliceKeytab.getPath());
        options.put("principal", "alice@" + REALM);
        options.put("doNotPrompt", "true");
        options.put("storeKey", "false");
        // Returns the same entry for any application name, so the name given to LoginContext needs
        // no JAAS file.
        Configuration config = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        LoginContext login = new LoginContext("client", new Subject(), null, config);
        login.login();
        alice = login.getSubject();
    }

    @AfterClass
    public static void stopKdc() throws Exception {
        kdc.stop();
    }

    /** Alice's first token of a Kerberos context to the given service. */
    private static byte[] ticketFor(String service) throws Exception {
        // Runs as the client's Subject, so GSS takes the ticket-granting ticket from it.
        return Subject.doAs(alice, (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager manager = GSSManager.getInstance();
            Oid krb5 = new Oid("1.2.840.113554.1.2.2");
            GSSName name = manager.createName(service + "@" + REALM, new Oid("1.2.840.113554.1.2.2.1"));
            GSSContext context = manager.createContext(name, krb5, null, GSSContext.DEFAULT_LIFETIME);
            // Empty input produces the first context token, which carries the service ticket; the
            // context is disposed without ever being established.
            byte[] token = context.initSecContext(new byte[0], 0, 0);
            context.dispose();
            return token;
        });
    }

    @Test
    public void savedSettingsReachTheJdksKerberosConfigurationAndReplayCache() throws Exception {
        KerberosManager manager = KerberosManager.getInstance();
        KerberosSettings settings = manager.getKerberosSettings();
        // The value that both assertions below look for. The previous krb5.conf property value,
        // returned by setProperty, is kept so it can be restored in finally.
        settings.setClockSkew(421);
        // the JDK reads the file KerberosManager writes (the KDC above pointed it at its own)
        String clientFile = System.setProperty("java.security.krb5.conf",
                new File(XmlServer.getBaseDirectory(), "config/krb5.conf").getPath());
        try {
            manager.modifyKerberosSettings(settings);
            // Uses reflection because the JDK's Kerberos Config class is internal; getInstance is
            // expected to reflect the file that modifyKerberosSettings wrote.
            Object config = Class.forName("sun.security.krb5.Config").getMethod("getInstance").invoke(null);
            // The array is cast to Object so that invoke passes it as the single varargs argument
            // instead of spreading its elements.
            assertEquals("421", config.getClass().getMethod("get", String[].class).invoke(config, (Object) new String[] {"libdefaults", "clockskew"}));
            // The replay-cache lifespan is a static field of a JDK-internal class, so it is read
            // by base and offset through Unsafe instead of Field.get.
            Field lifespan = Class.forName("sun.security.krb5.internal.rcache.MemoryCache").getDeclaredField("lifespan");
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            assertEquals(421, unsafe.getInt(unsafe.staticFieldBase(lifespan), unsafe.staticFieldOffset(lifespan)));
        } finally {
            // the JDK client's configuration (with the KDC) back for the other test
            System.setProperty("java.security.krb5.conf", clientFile);
            // Runs even when an assertion fails, so the other test finds the KDC whatever the run
            // order.
            KerberosManager.refreshKrb5Config();
        }
    }

    @Test
    public void ticketForTheGatewayIsAcceptedOtherIsRefused() throws Exception {
        KerberosManager manager = KerberosManager.getInstance();
        // The accepted ticket yields the client name without its realm.
        assertEquals("alice", manager.authenticate(policy, new KerberosCredential("forum", true, false, ticketFor("HTTP/gateway.example.com"))));
        try {
            manager.authenticate(policy, new KerberosCredential("forum", true, false, ticketFor("HTTP/other.example.com")));
            fail("a ticket for another service was accepted");
        } catch (SecurityException e) {
            // the JDK cannot decrypt a ticket made for a key the policy's keytab does not hold
            assertEquals("Checksum failed", e.getMessage());
        }
    }
}
