/*
 * Checks that four authentication paths refuse, each with its own message, when they have nothing
 * to reach: a LoginManager login with an enabled RsaPolicy, SiteMinderAgent.create,
 * OAMLoginModule.authenticate and CoreSvService.testConnection. Each test builds its own policy,
 * and the gateway server starts once for the class.
 */
package com.ralreza.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.auth.login.LoginManager;
import com.ralreza.auth.oam.OAMLoginModule;
import com.ralreza.auth.oam.OAMPolicy;
import com.ralreza.auth.rsa.RsaAuthManager;
import com.ralreza.auth.rsa.RsaPolicy;
import com.ralreza.auth.siteminder.SiteMinderAgent;
import com.ralreza.auth.siteminder.SiteMinderException;
import com.ralreza.auth.siteminder.SiteMinderPolicy;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.partner.CoreSvPolicy;
import com.ralreza.server.partner.CoreSvService;
import com.ralreza.server.security.access.LoginException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.junit.BeforeClass;
import org.junit.Test;

/** The back ends that have no server here (stand-ins in stubs/) refuse a login with the code's message. */
public class StandInBackendsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        GatewayTestServer.start();
    }

    /**
     * Only user and password vary; the other fields are the same for every test here.
     */
    private static LoginCredentials basic(String user, String password) {
        return new LoginCredentials("forum", user, password, "127.0.0.1", "/orders");
    }

    @Test
    public void rsaSecurIdRefusesThroughTheLoginManager() throws Exception {
        RsaPolicy policy = new RsaPolicy();
        policy.setReferenceName("securid");
        policy.setDisplayName("securid");
        policy.setEnabled(true);
        RsaAuthManager.getInstance().addRsaPolicy(policy);
        try {
            Object user = LoginManager.getInstance().login(basic("bob", "123456"), new ProcessState());
            // Reaching this line means login returned a user instead of throwing, which fails the
            // test.
            fail("logged in: " + user);
        } catch (LoginException e) {
            // Only the start of the message is fixed, and the message also serves as the failure
            // text.
            assertTrue(e.getMessage(), e.getMessage().startsWith("No Authentication Manager can be reached"));
        }
    }

    @Test
    public void siteMinderAgentFindsNoPolicyServer() throws Exception {
        SiteMinderPolicy policy = new SiteMinderPolicy();
        policy.setPolicyName("sm");
        try {
            // With no policy server reachable, create is expected to throw before returning an
            // agent.
            SiteMinderAgent.create(policy, null);
            fail();
        } catch (SiteMinderException e) {
            assertEquals(LOGGING.getString("SITEMINDER_NO_SERVER_CONNECTION", ""), e.getMessage());
        }
    }

    @Test
    public void oracleAccessManagerRefuses() throws Exception {
        OAMPolicy policy = new OAMPolicy();
        policy.setReferenceName("oam");
        policy.setDisplayName("oam");
        policy.setEnabled(true);
        // Thread-safe, because a handler's publish runs on whichever thread logs the record.
        List<String> warnings = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // formatMessage fills in the record's parameters without a level or time prefix,
                // so the startsWith check below sees the text as logged.
                warnings.add(new SimpleFormatter().formatMessage(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Added just around the call and removed in finally, so the handler collects nothing from
        // other tests, even when the assertion fails.
        LoggingManager.getInstance().getSystemLogger().addHandler(handler);
        try {
            // The module must report failure by returning false, not by throwing.
            assertFalse(new OAMLoginModule().authenticate(basic("carol", "pw"), policy, new ProcessState()));
        } finally {
            LoggingManager.getInstance().getSystemLogger().removeHandler(handler);
        }
        assertTrue(warnings.toString(), warnings.stream().anyMatch(w -> w.startsWith("Oam create resource failed")));
    }

    @Test
    public void coreSvMonitorIsNotReached() throws Exception {
        CoreSvPolicy policy = new CoreSvPolicy();
        // The test relies on nothing listening on the port that freePort returns.
        policy.setCoresvUrl("http://127.0.0.1:" + GatewayTestServer.freePort() + "/coresv");
        String answer = CoreSvService.testConnection(policy);
        // The bundle text is trimmed, so trailing whitespace in it need not appear in the answer.
        assertTrue(answer, answer.startsWith(LOGGING.getString("CORESV_BAD_CONN", "").trim()));
    }
}
