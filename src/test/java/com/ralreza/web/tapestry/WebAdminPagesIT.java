/*
 * Drives the web admin's ChangePassword and login/Okta Tapestry pages against a real XmlServer
 * that the class starts once and shares across all tests. startServer lays out a base directory,
 * runs the server on a background thread, waits until it reports itself initialized, registers one
 * user who must change their password, and then builds the PageTester. Each password test opens a
 * fresh web admin session for that user, renders ChangePassword and submits its form. The
 * assertions read the stored policy back from AccessManager. The Okta test points the web admin
 * Okta policy at a local HTTP stub and checks the request the page sends it.
 */
package com.ralreza.web.tapestry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralreza.auth.okta.OktaPolicy;
import com.ralreza.auth.okta.OktaPolicyManager;
import com.ralreza.server.XmlServer;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.tapestry5.dom.Document;
import org.apache.tapestry5.internal.test.TestableResponse;
import org.apache.tapestry5.dom.Element;
import org.apache.tapestry5.test.PageTester;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tapestry pages of the web admin behind its licence check: the server runs in-process
 * (unlicensed), a user signs in through the access manager, and the pages are driven by Tapestry's
 * page tester, which enters the application after the session filter.
 */
public class WebAdminPagesIT {

    /**
     * The single account that every password test signs in as; its stored password changes as the
     * tests run.
     */
    private static final String USER = "pwuser";
    private static final String PASSWORD = "FirstPassword1";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static PageTester tester;

    /**
     * The steps run in a fixed order: the server must be initialized before the user policy can be
     * added, and the PageTester is built last.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        File base = new File(folder.getRoot(), "base");
        LicensePageIT.layOut(base);
        // Set before the server thread starts so that the property is already in place when main
        // runs.
        System.setProperty("com.ralreza.ssl", "true");
        // A daemon thread does not keep the JVM alive, so if main blocks the test run can still
        // exit.
        Thread server = new Thread(() -> XmlServer.main(new String[] {base.getAbsolutePath()}));
        server.setDaemon(true);
        server.start();
        // The loop polls every 200 ms for up to 3 minutes; the assertTrue after it fails the whole
        // class if startup never completes.
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        while (!initialized() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(initialized());

        UserPolicy user = new UserPolicy();
        user.setReferenceName(USER);
        user.setDisplayName(USER);
        user.setPassword(PASSWORD);
        // The user starts flagged for a password change, which is what
        // aNewPasswordIsStoredAndTheChangeFlagCleared expects to see cleared.
        user.setResetPassword(true);
        AccessManager.getInstance().addUserPolicy(user);

        // The arguments are the application package, the application name and the web context
        // folder that Tapestry loads the pages from.
        tester = new PageTester("com.ralreza.web.tapestry", "app", "src/main/base/webapp");
    }

    /**
     * Any exception from getInstance or isInitialized counts as not yet initialized, so polling
     * can begin before the server instance exists.
     */
    private static boolean initialized() {
        try {
            return XmlServer.getInstance().isInitialized();
        } catch (Exception e) {
            return false;
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Either step may be skipped if startServer failed partway, so each one is guarded.
        if (tester != null) {
            tester.shutdown();
        }
        if (initialized()) {
            XmlServer.getInstance().shutdown();
        }
    }

    /** Signs the user in (a web admin session of this thread) and submits the page's form. */
    private static TestableResponse submit(String password, String confirmPassword) throws Exception {
        AccessManager accessManager = AccessManager.getInstance();
        // System.nanoTime gives each call its own session id, so repeated submits never reuse an
        // earlier session.
        accessManager.createSession(accessManager.getUserPolicy(USER), "session-" + System.nanoTime(),
                ConnectionInterface.WEB_ADMIN, USER, 0);
        Document page = tester.renderPage("ChangePassword");
        // The id must match the form's id in the ChangePassword template; otherwise form is null
        // and the submit fails.
        Element form = page.getElementById("changePasswordForm");
        Map<String, String> values = new HashMap<>();
        values.put("password", password);
        values.put("confirmPassword", confirmPassword);
        // On success the response carries a redirect; on a refusal it carries the re-rendered page
        // with the error text, which the tests search.
        return tester.submitFormAndReturnResponse(form, values);
    }

    @Test
    public void aNewPasswordIsStoredAndTheChangeFlagCleared() throws Exception {
        // A successful change redirects to the root path.
        assertEquals("/", submit("SecondPassword2", "SecondPassword2").getRedirectURL());

        UserPolicy stored = AccessManager.getInstance().getUserPolicy(USER);
        assertEquals("SecondPassword2", stored.getPassword());
        assertFalse(stored.needsPasswordChange());
    }

    @Test
    public void passwordsThatDoNotMatchAreRefused() throws Exception {
        String text = submit("ThirdPassword3", "OtherPassword3").getRenderedDocument().toString();

        assertTrue(text, text.contains("The two passwords do not match."));
        // The test only checks that the refused password was not stored, so it passes whatever
        // password earlier tests left behind.
        assertFalse("ThirdPassword3".equals(AccessManager.getInstance().getUserPolicy(USER).getPassword()));
    }

    @Test
    public void anEmptyPasswordIsRequired() throws Exception {
        String text = submit("", "FourthPassword4").getRenderedDocument().toString();

        assertTrue(text, text.contains("This field is required."));
    }

    @Test
    public void theCurrentPasswordIsRefused() throws Exception {
        // The test reads the current password instead of using a constant, because another test
        // may already have replaced PASSWORD.
        String current = AccessManager.getInstance().getUserPolicy(USER).getPassword();

        String text = submit(current, current).getRenderedDocument().toString();

        assertTrue(text, text.contains("The new password must differ from the current one."));
    }

    @Test
    public void aPasswordBreakingThePasswordRulesIsRefusedWithTheRulesMessage() throws Exception {
        String text = submit("a", "a").getRenderedDocument().toString();

        // The expected text comes from the same bundle key and UserPolicy.MIN_PASS_LENGTH, so it
        // follows changes to either. The one-character password "a" breaks the rule only while the
        // minimum is above 1.
        String rule = ResourceBundleWrapper.LOGGING.getString("USER_POLICY_MIN_PASSWORD",
                Integer.toString(UserPolicy.MIN_PASS_LENGTH));
        assertTrue(text, text.contains(rule));
        assertFalse("a".equals(AccessManager.getInstance().getUserPolicy(USER).getPassword()));
    }

    @Test
    public void oktaLoginStartsAnInteractionAtTheWebAdminPolicysIssuer() throws Exception {
        StringBuilder received = new StringBuilder();
        HttpServer issuer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        issuer.createContext("/", exchange -> {
            // Records "METHOD URI body" for the request this handler serves, so the assertions
            // below can inspect it.
            received.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append(' ')
                    .append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"error_description\":\"no tenant\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The stub answers every request with 400 and a JSON error, and the test expects the
            // page to render its login container anyway.
            exchange.sendResponseHeaders(400, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        issuer.start();
        try {
            OktaPolicy policy = new OktaPolicy();
            policy.setReferenceName(OktaPolicyManager.WEB_ADMIN_OKTA_POLICY_NAME);
            policy.setIssuer("http://127.0.0.1:" + issuer.getAddress().getPort() + "/oauth2/default");
            policy.setClientId("webadmin");
            policy.setClientSecret("secret");
            policy.setEnabled(true);
            OktaPolicyManager.getInstance().addOktaPolicy(policy);

            String page = tester.renderPage("login/Okta").toString();

            assertTrue(page, page.contains("okta-login-container"));
            String request = received.toString();
            assertTrue(request, request.startsWith("POST /oauth2/default/v1/interact "));
            // The body is form-URL-encoded: spaces in the scope become '+' and the redirect URI's
            // ':' and '/' become %3A and %2F.
            assertTrue(request, request.contains("client_id=webadmin&client_secret=secret&scope=openid+profile+email"));
            assertTrue(request, request.contains("&code_challenge_method=S256&redirect_uri=http%3A%2F%2Flocalhost%2Flogin%2Foktacallback&"));
        } finally {
            // Stopping in finally frees the port and the handler thread even when an assertion
            // fails.
            issuer.stop(0);
        }
    }
}
