/*
 * Integration tests that create, list, edit and delete gateway policies through the admin web
 * pages, then check what the server stored and, for listeners, that the port really answers. One
 * WebAdminTestShell and one Tapestry PageTester are started once and shared by every test. Struts
 * actions are reached as get and post calls on the shell. Tapestry wizards and list pages are
 * rendered and submitted through the tester after signIn. Small helpers build field maps, step
 * wizards forward and hand back a chosen step so a test can inspect it before finishing. All tests
 * share one server and one policy registry, so each uses its own policy names and, where it binds
 * a port, a port from freePort.
 */
package com.ralreza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.cloud.CloudManager;
import com.ralreza.server.cloud.CloudPolicy;
import com.ralreza.server.database.RedisPolicyStore;
import com.ralreza.server.gateway.CachePolicy;
import com.ralreza.server.gateway.CachePolicyService;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ProxyPolicy;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.AbstractTcpRemotePolicy;
import com.ralreza.server.listener.amq.ActiveMqListenerPolicy;
import com.ralreza.server.listener.amq.ActiveMqRemotePolicy;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.mq.MqListenerPolicy;
import com.ralreza.server.listener.mq.MqRemotePolicy;
import com.ralreza.server.listener.s3.S3RemotePolicy;
import com.ralreza.server.listener.nfs.NfsListenerPolicy;
import com.ralreza.server.listener.solace.SolaceListenerPolicy;
import com.ralreza.server.listener.amqp.AmqpListenerPolicy;
import com.ralreza.server.listener.amqp.AmqpRemotePolicy;
import com.ralreza.server.listener.amqp.ExchangeType;
import com.ralreza.server.listener.amqp10.Amqp10ListenerPolicy;
import com.ralreza.server.listener.amqp10.Amqp10RemotePolicy;
import com.ralreza.server.listener.amqp10.CredentialSource;
import com.ralreza.server.listener.amqp10.SaslMechanism;
import com.ralreza.server.listener.jms.AbstractJmsListenerPolicy;
import com.ralreza.server.listener.smtp.SmtpListenerPolicy;
import com.ralreza.server.listener.smtp.SmtpRemotePolicy;
import com.ralreza.server.listener.tibems.TibemsListenerPolicy;
import com.ralreza.server.listener.weblogic.WebLogicAdapter;
import com.ralreza.server.listener.weblogic.WebLogicListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.tapestry5.dom.Document;
import org.apache.tapestry5.internal.InternalConstants;
import org.apache.tapestry5.internal.test.TestableRequest;
import org.apache.tapestry5.test.PageTester;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The network policy pages behind the licence check: the server runs in-process (unlicensed); the
 * Struts pages are served past the session filter's licence step and the Tapestry wizards are driven
 * by Tapestry's page tester with an admin session.
 */
public class NetworkPoliciesPagesIT {

    /**
     * Shared by every test for the Struts pages and stopped in stop. It is static because JUnit's
     * BeforeClass and AfterClass methods run once for the whole class.
     */
    private static WebAdminTestShell shell;
    /**
     * Renders Tapestry pages from the com.ralreza.web.tapestry package, with the webapp folder as
     * context. Its request object lives across tests, which is why signIn resets an attribute on
     * it.
     */
    private static PageTester tester;

    /**
     * Runs once before all tests, so the server, the tester and the pages user exist for the whole
     * class.
     */
    @BeforeClass
    public static void start() throws Exception {
        shell = new WebAdminTestShell("net");
        tester = new PageTester("com.ralreza.web.tapestry", "app", "src/main/base/webapp");
        // A second super user, separate from the admin the shell logs in with. It uses the shell's
        // PASSWORD so only one password value is shared by the tests.
        UserPolicy pages = new UserPolicy();
        pages.setReferenceName("pages");
        pages.setDisplayName("pages");
        pages.setPassword(WebAdminTestShell.PASSWORD);
        pages.setSuperUser(true);
        // signIn fetches this user by the reference name "pages", so it must be registered here,
        // before any test runs.
        AccessManager.getInstance().addUserPolicy(pages);
    }

    /**
     * An admin session of this thread for the Tapestry pages, apart from the shell's session. The
     * tester's request is kept between calls: a page that returned a page class leaves the bypass of
     * page activation set, which a new page flow drops.
     */
    private static void signIn() {
        // Setting the attribute to null is what each new page flow relies on; every helper that
        // starts a wizard or a list page calls signIn first for this reason.
        tester.getService(TestableRequest.class).setAttribute(InternalConstants.BYPASS_ACTIVATION, null);
        AccessManager access = AccessManager.getInstance();
        // The session id includes System.nanoTime, so each call asks for a fresh id rather than
        // reusing an earlier one.
        access.createSession(access.getUserPolicy("pages"), "session-" + System.nanoTime(), ConnectionInterface.WEB_ADMIN, "pages", 0);
    }

    /**
     * Runs once after all tests; the tester is shut down first, then the server shell is stopped.
     */
    @AfterClass
    public static void stop() throws Exception {
        tester.shutdown();
        shell.stop();
    }

    /**
     * Submits the element with id "form" using the given values and returns the page rendered in
     * response. Every wizard step driven this way must give its form that id.
     */
    private static Document next(Document page, Map<String, String> values) {
        return tester.submitForm(page.getElementById("form"), values);
    }

    /**
     * Turns alternating name and value arguments into a map; for example, values("a", "1", "b",
     * "2") gives {a=1, b=2}. A repeated name keeps the later value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name. An empty call gives an empty map, used to
     * submit a form with no changes.
     */
    private static Map<String, String> values(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Steps by two, so pairs[i] is always a name and pairs[i + 1] is its value.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Walks a wizard with the same field values on every step and finishes it; gives its last step. */
    private static Document walk(String wizard, Map<String, String> fields) {
        // Each walk opens its own session and clears the activation bypass before rendering the
        // first step.
        signIn();
        Document page = tester.renderPage(wizard);
        // Steps forward until a page has an element with id "finish", submitting the same fields
        // on each step. The cap of 25 keeps a wizard that never reaches finish, such as one that
        // keeps refusing a value, from looping forever. After 25 tries the loop just ends, and the
        // final submit runs on whatever page is showing.
        for (int i = 0; i < 25 && page.getElementById("finish") == null; i++) {
            // Fails with the whole page markup as the message, so a refused step or an error page
            // shows up in the test report.
            assertTrue(page.toString(), page.getElementById("form") != null);
            page = next(page, fields);
        }
        // Submits the last step to finish the wizard. The response is dropped; the tests check the
        // stored policy instead.
        tester.submitFormAndReturnResponse(page.getElementById("form"), fields);
        // Returns the last step as it was rendered before finishing, so callers can still read its
        // summary element.
        return page;
    }

    /** The fields every JMS wizard asks for, with those that address its broker. */
    private static Map<String, String> jmsFields(String name, String... address) {
        // The address pairs go in first so that the common fields put afterwards win on a name
        // clash.
        Map<String, String> fields = values(address);
        // Every JMS wizard gets destination "orders", an empty user name and message type "2"; the
        // tests then expect "orders" on the stored policy. The error template is reused from
        // HttpListenerPolicy.
        fields.putAll(values("displayName", name, "destination", "orders", "userName", "", "messageType", "2",
                "errorTemplateName", HttpListenerPolicy.DEFAULT_ERROR_TEMPLATE));
        return fields;
    }

    /** Walks the HTTP listener wizard up to its last step. */
    private static Document httpListenerLastStep(String name, int port) {
        signIn();
        // The steps come in a fixed order: name, address, idle timeout, password realm, an empty
        // step and then the error template. The page after the error template is returned, and
        // callers treat it as the summary step.
        Document page = tester.renderPage("http/HttpListenerWizard");
        page = next(page, values("displayName", name));
        // The port is sent as a decimal string because form values are strings.
        page = next(page, values("listenerHostTextField", "127.0.0.1", "listenerPortTextField", Integer.toString(port)));
        page = next(page, values("idleTimeoutMillis", "0"));
        page = next(page, values("passwordAuthRealm", name));
        // This step is submitted with no field values, so it keeps what it shows.
        page = next(page, values());
        return next(page, values("errorTemplateName", HttpListenerPolicy.DEFAULT_ERROR_TEMPLATE));
    }

    /**
     * Makes an HTTP listener in the wizard, finishes it, and checks the redirect, the stored
     * policy and that the port answers HTTP.
     */
    @Test
    public void anHttpListenerMadeInTheWizardIsStoredAndAnswersOnItsPort() throws Exception {
        // A free port lets the listener bind without clashing with listeners from other tests.
        int port = WebAdminTestShell.freePort();
        Document last = httpListenerLastStep("web1", port);
        assertTrue(last.toString(), last.getElementById("summary").toString().contains("127.0.0.1:" + port));

        // Submitting the summary step finishes the wizard; the redirect shows where a successful
        // wizard leads.
        String redirect = tester.submitFormAndReturnResponse(last.getElementById("form"), values()).getRedirectURL();

        assertEquals("/showServerList.do", redirect);
        // The policy is looked up under the name typed into the wizard's first step.
        HttpListenerPolicy stored = (HttpListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy("web1");
        assertTrue(stored.isEnabled());
        assertEquals(port, stored.getListenerPort());
        // getResponseCode throws if nothing listens on the port, and it gives -1 for a reply that
        // is not valid HTTP. Only a real status line passes the check.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        assertTrue(c.getResponseCode() > 0);
    }

    /**
     * Any status above zero counts as an answer. Any exception, such as a refused connection,
     * gives false instead of failing the test, so callers can also assert that nothing answers.
     */
    private static boolean answers(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            return c.getResponseCode() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Makes web2 in the wizard and group2 directly, then drives the Struts list actions by name.
     * After each action it checks the registry and the port.
     */
    @Test
    public void theListDisablesEnablesCopiesAndDeletesPolicies() throws Exception {
        int port = WebAdminTestShell.freePort();
        tester.submitFormAndReturnResponse(httpListenerLastStep("web2", port).getElementById("form"), values());
        CommunicationManager cm = CommunicationManager.getInstance();
        // group2 is added straight to the manager so the list has an entry the assertion below
        // expects to see, next to web2, which it expects hidden.
        GroupRemotePolicy group = new GroupRemotePolicy();
        group.setReferenceName("group2");
        group.setDisplayName("group2");
        group.setProtocolType(Protocol.HTTP);
        cm.addGroupRemotePolicy(group);
        // unlicensed, a policy whose protocol needs a feature is left out of the list
        String shown = shell.get("/showServerList.do");
        assertTrue(shown, shown.contains("group2") && !shown.contains("web2"));

        // Each list action takes the policy's name in the selected parameter.
        shell.post("/disableServer.do", "selected=web2");
        assertFalse(cm.getNetworkPolicy("web2").isEnabled());
        // Disabling also stops the listener, so the port no longer answers.
        assertFalse(answers(port));

        shell.post("/enableServer.do", "selected=web2");
        assertTrue(cm.getNetworkPolicy("web2").isEnabled());
        // Enabling binds the same port again.
        assertTrue(answers(port));

        // The count is taken just before the copy, so the checks don't depend on policies other
        // tests already added to the shared registry.
        int before = cm.getAllPolicies().length;
        shell.post("/copyServer.do", "selected=web2");
        assertEquals(before + 1, cm.getAllPolicies().length);

        // Deleting web2 leaves its copy in place, so the count returns to what it was before the
        // copy, not to what it was before web2 was made.
        shell.post("/deleteServer.do", "selected=web2");
        assertEquals(before, cm.getAllPolicies().length);
        // After the delete, no HTTP listener may answer on web2's port.
        assertFalse(answers(port));
    }

    @Test
    public void anOperationWithNothingSelectedShowsTheMessage() throws Exception {
        // Posts only an empty search parameter and no selected value; the delete action must
        // answer with its message instead of deleting anything.
        String page = shell.post("/deleteServer.do", "search=");

        assertTrue(page, page.contains("Nothing is selected."));
    }

    @Test
    public void aNameInUseIsRefusedByTheWizard() throws Exception {
        // Creates web3 first, then starts a second run of the same wizard and types the same name
        // on the first step.
        int port = WebAdminTestShell.freePort();
        tester.submitFormAndReturnResponse(httpListenerLastStep("web3", port).getElementById("form"), values());
        // There is no signIn before this render; it relies on the session opened by
        // httpListenerLastStep just above.
        Document page = tester.renderPage("http/HttpListenerWizard");

        // The refusal shows right after the name step, not at the end of the wizard.
        String again = next(page, values("displayName", "web3")).toString();

        assertTrue(again, again.contains("A policy with this name already exists."));
    }

    @Test
    public void theNewPolicyPagesLeadToTheWizards() throws Exception {
        // Only checks the links and option values on the Struts type-choice pages; it does not
        // follow them.
        assertTrue(shell.get("/newServer.do").contains("serverNewType.jsp?lnext=webadmin/http/httpListenerWizard"));
        // The lnext and rnext parameters come back in the page as option values, here the path of
        // the remote wizard.
        String type = shell.get("/serverNewType.jsp?lnext=webadmin/http/httpListenerWizard&rnext=webadmin/http/httpRemoteWizard");
        assertTrue(type, type.contains("value=\"webadmin/http/httpRemoteWizard\""));
        // The SFTP type page does the same with its pnext parameter.
        String sftp = shell.get("/sftpNewType.jsp?lnext=newSftpListener.do&pnext=newSftpPolicy.do&rnext=newSftpRemote.do");
        assertTrue(sftp, sftp.contains("value=\"newSftpPolicy.do\""));
    }

    /**
     * Opens the proxy list, clicks New and then Create with the given values. It returns the page
     * after Create: the list on success, or a page with the refusal message. The port is a string
     * so a non-number can be sent.
     */
    private static Document proxyPolicy(String name, String port) {
        signIn();
        Document list = tester.renderPage("gateway/ProxyPolicies");
        Document page = tester.clickSubmit(list.getElementById("new"), values());
        return tester.clickSubmit(page.getElementById("create"),
                values("name", name, "hostname", "127.0.0.1", "port", port, "authenticate", "on", "user", "u1", "password", "p1"));
    }

    @Test
    public void aProxyPolicyIsCreatedListedAndDeleted() throws Exception {
        Document list = proxyPolicy("proxy1", "3128");

        ProxyPolicy stored = CommunicationManager.getInstance().getProxyPolicy("proxy1");
        assertEquals("127.0.0.1", stored.getHostname());
        assertEquals(3128, stored.getPort());
        assertEquals("u1", stored.getUser());
        assertTrue(list.toString(), list.toString().contains("127.0.0.1:3128"));

        // Ticks the selected box on the list page returned by Create and clicks Delete.
        tester.clickSubmit(list.getElementById("delete"), values("selected", "on"));
        assertEquals(null, CommunicationManager.getInstance().getProxyPolicy("proxy1"));
    }

    @Test
    public void aProxyPolicyWithABadPortIsRefusedWithTheMessage() throws Exception {
        // "eighty" is not a number, so the port check refuses it.
        String page = proxyPolicy("proxy2", "eighty").toString();

        assertTrue(page, page.contains("Enter a whole number greater than zero."));
        // A refused form stores nothing under the name.
        assertEquals(null, CommunicationManager.getInstance().getProxyPolicy("proxy2"));
    }

    /**
     * Fields sent by every cloud save. displayName and maxServers are added per test, so
     * minServers=1 can be compared with different maximums. The secret1 password is the one the
     * edit below expects to keep.
     */
    private static final String CLOUD = "type=0&userName=key1&password=secret1&imageId=ami-1&minServers=1&region=us-east-1";

    @Test
    public void aCloudPolicyIsCreatedListedAndEdited() throws Exception {
        // The new-policy page must carry a hidden newForm field set to true, which the first save
        // posts to create a policy rather than update one.
        assertTrue(shell.get("/newCloudPolicy.do").contains("name=\"newForm\" value=\"true\""));
        // Creates cloud1 with maxServers 2, which is at least the minServers of 1.
        shell.post("/saveCloudPolicy.do", "newForm=true&displayName=cloud1&maxServers=2&" + CLOUD);

        CloudPolicy stored = CloudManager.getInstance().getCloudPolicy("cloud1");
        assertEquals("ami-1", stored.getImageId());
        assertEquals(2, stored.getMaxServers());
        assertEquals("us-east-1", stored.getRegion());
        assertTrue(shell.get("/showCloudList.do").contains("cloud1"));

        // The edit page shows the stored image id as a field value.
        assertTrue(shell.get("/showCloudPolicy.do?referenceName=cloud1").contains("value=\"ami-1\""));
        // The update is keyed by referenceName instead of newForm, and it posts HIDDEN_PASSWORD
        // where secret1 was. The checks below expect maxServers to change from 2 to 3 while the
        // stored password stays secret1.
        shell.post("/saveCloudPolicy.do", "referenceName=cloud1&displayName=cloud1&maxServers=3&"
                + CLOUD.replace("secret1", "HIDDEN_PASSWORD"));
        stored = CloudManager.getInstance().getCloudPolicy("cloud1");
        assertEquals(3, stored.getMaxServers());
        assertEquals("secret1", stored.getPassword());
    }

    @Test
    public void aCloudPolicyWithTooFewServersIsRefusedWithTheMessage() throws Exception {
        // Loads the new-policy page first, as the creating test does, before the save post.
        shell.get("/newCloudPolicy.do");
        // maxServers 0 is below the minServers of 1 in CLOUD, so the save is refused.
        String page = shell.post("/saveCloudPolicy.do", "newForm=true&displayName=cloud2&maxServers=0&" + CLOUD);

        assertTrue(page, page.contains("The maximum number of servers must be at least the minimum"));
        assertEquals(null, CloudManager.getInstance().getCloudPolicy("cloud2"));
    }

    /** Creates a policy through its list page's New button and its edit page's Create button. */
    private static Document createPolicy(String listPage, Map<String, String> values) {
        // The "new" button on the list page opens the edit page, and "create" submits the given
        // values there. The page returned is the one after Create.
        signIn();
        Document page = tester.clickSubmit(tester.renderPage(listPage).getElementById("new"), values());
        return tester.clickSubmit(page.getElementById("create"), values);
    }

    @Test
    public void aRedisPolicyAndACachePolicyKeepingItsEntriesThereAreCreated() throws Exception {
        // redis1 is created first because the cache policy below names it in redisPolicy.
        Document redisList = createPolicy("cache/RedisPolicies", values("name", "redis1", "host", "127.0.0.1", "port", "6380"));
        assertTrue(redisList.toString(), redisList.toString().contains("127.0.0.1:6380"));
        // A new RedisPolicyStore is made just to read redis1 back, so the check goes through the
        // store and not through the page.
        assertEquals(6380, new RedisPolicyStore().get("redis1").getPort());

        // Setting useRedis to on and redisPolicy to redis1 ties the cache policy to the Redis
        // policy made above.
        createPolicy("cache/CachePolicies", values("name", "cache1", "cacheTimeout", "5", "timeUnit", "SECONDS",
                "contentTypes", "text/xml", "useRedis", "on", "redisPolicy", "redis1", "compressionThreshold", "0"));
        CachePolicy stored = new CachePolicyService().get("cache1");
        assertEquals(5, stored.getCacheTimeout());
        assertEquals("redis1", stored.getRedisPolicy());
        assertTrue(stored.isUseRedis());
    }

    @Test
    public void badRedisAndCacheSettingsAreRefusedWithTheMessages() throws Exception {
        // The port value "port" is not a number, so the Redis page refuses it with its range
        // message.
        String redis = createPolicy("cache/RedisPolicies", values("name", "redis2", "host", "127.0.0.1", "port", "port")).toString();
        assertTrue(redis, redis.contains("Enter a port number from 1 to 65535."));
        assertEquals(null, new RedisPolicyStore().get("redis2"));

        // A negative cache timeout is refused, and the message repeats the value, here -1.
        String cache = createPolicy("cache/CachePolicies", values("name", "cache2", "cacheTimeout", "-1", "timeUnit", "SECONDS",
                "compressionThreshold", "0")).toString();
        assertTrue(cache, cache.contains("Cache timeout must not be negative: -1"));
        assertEquals(null, new CachePolicyService().get("cache2"));
    }

    @Test
    public void gettingStartedShowsThePlainSetupPageWithoutTheCloudProduct() throws Exception {
        // Uses its own admin login rather than the shell's standing session, and reads the page
        // returned for it.
        String page = WebAdminTestShell.read(shell.get("/showGettingStarted.do", shell.logIn("admin", WebAdminTestShell.PASSWORD)));

        assertTrue(page, page.contains("<h1>Getting started</h1>") && page.contains("showServerList.do"));
        // Without the cloud product, the page must not link the cloud setup action.
        assertFalse(page, page.contains("newGettingStartedCloud.do"));
    }

    /**
     * Fills the name step and then the host and port step of the HTTP remote wizard, and returns
     * the page after that. It is the summary step on success, or the address step with a refusal.
     * The port is a string so out-of-range values can be sent.
     */
    private static Document httpRemoteAddress(String name, String port) {
        signIn();
        Document page = next(tester.renderPage("http/HttpRemoteWizard"), values("displayName", name));
        return next(page, values("remoteHost", "127.0.0.1", "remotePort", port));
    }

    @Test
    public void anHttpRemoteMadeInTheWizardIsStored() throws Exception {
        Document last = httpRemoteAddress("remote1", "8181");
        assertTrue(last.toString(), last.getElementById("summary").toString().contains("127.0.0.1:8181"));

        // The final submit also sets dnsTimeout and connectionLimit to 0 before the policy is
        // stored.
        tester.submitFormAndReturnResponse(last.getElementById("form"), values("dnsTimeout", "0", "connectionLimit", "0"));

        HttpRemotePolicy stored = (HttpRemotePolicy) CommunicationManager.getInstance().getNetworkPolicy("remote1");
        assertEquals("127.0.0.1", stored.getRemoteServerIp());
        assertEquals(8181, stored.getRemoteServerPort());
        // A remote made by the wizard is enabled at once.
        assertTrue(stored.isEnabled());
    }

    @Test
    public void anHttpRemoteWithAPortOutOfRangeIsRefusedWithTheMessage() throws Exception {
        // 70000 is above 65535, the largest TCP port, so the address step is refused with the
        // message held in ERR_PORT_RANGE.
        String page = httpRemoteAddress("remote2", "70000").toString();

        assertTrue(page, page.contains(AbstractTcpRemotePolicy.ERR_PORT_RANGE));
    }

    /**
     * Fills the name and broker URL steps of the ActiveMQ listener wizard and returns the page
     * shown after the URL.
     */
    private static Document amqServerUrl(String name, String url) {
        signIn();
        Document page = next(tester.renderPage("amq/AmqListenerWizard"), values("displayName", name));
        return next(page, values("serverUrl", url));
    }

    @Test
    public void anActiveMqListenerMadeInTheWizardIsStored() throws Exception {
        // walk returns the last step before finishing, and its summary must mention the
        // destination "orders".
        Document page = walk("amq/AmqListenerWizard", jmsFields("amq1", "serverUrl", "tcp://127.0.0.1:61616"));
        assertTrue(page.toString(), page.getElementById("summary").toString().contains("orders"));

        ActiveMqListenerPolicy stored = (ActiveMqListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy("amq1");
        assertEquals("tcp://127.0.0.1:61616", stored.getServerUrl());
        assertEquals("orders", stored.getDestination());
        // No topic field is sent, so the destination is stored as not a topic.
        assertFalse(stored.isTopic());
    }

    @Test
    public void anActiveMqListenerWithABadBrokerUrlIsRefusedWithTheMessage() throws Exception {
        // The space in the host makes the broker URL invalid.
        String page = amqServerUrl("amq2", "tcp://bad host").toString();

        // The expected text is built from the same resource key with the bad URL as its argument,
        // so the test follows the bundle's wording.
        assertTrue(page, page.contains(ResourceBundleWrapper.LOGGING.getString("AMQ_INVALID_SERVER_URL", "tcp://bad host")));
        // The wizard stays on the URL step: the destination field of the next step must not
        // appear.
        assertFalse(page, page.contains("id=\"destination\""));
    }

    /**
     * Fills the name step, the address step and an empty step, and returns the step where the
     * response policy is chosen.
     */
    private static Document smtpResponseHandling(String name, int port) {
        signIn();
        Document page = next(tester.renderPage("smtp/SmtpListenerWizard"), values("displayName", name));
        page = next(page, values("listenerHostTextField", "127.0.0.1", "listenerPortTextField", Integer.toString(port)));
        return next(page, values());
    }

    @Test
    public void anSmtpListenerMadeInTheWizardIsStoredAndGreetsOnItsPort() throws Exception {
        // An SMTP remote is stored directly so the listener wizard can pick it by name as its
        // response policy. Its port is just a free one; nothing connects to it.
        SmtpRemotePolicy response = new SmtpRemotePolicy();
        response.setReferenceName("smtpReply");
        response.setRemoteServerIp("127.0.0.1");
        response.setRemoteServerPort(WebAdminTestShell.freePort());
        response.setEnabled(true);
        CommunicationManager.getInstance().addNetworkPolicy(response);
        // The listener's own port comes from a separate freePort call.
        int port = WebAdminTestShell.freePort();

        // Chooses smtpReply on the response step; the next submit sets the error template, and the
        // one after finishes the wizard.
        Document page = next(smtpResponseHandling("smtp1", port), values("responsePolicy", "smtpReply"));
        page = next(page, values("errorTemplateName", HttpListenerPolicy.DEFAULT_ERROR_TEMPLATE));
        tester.submitFormAndReturnResponse(page.getElementById("form"), values());

        SmtpListenerPolicy stored = (SmtpListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy("smtp1");
        assertEquals("smtpReply", stored.getResponsePolicyName());
        assertEquals(port, stored.getListenerPort());
        // An SMTP server opens with a line starting with 220, so reading it shows the listener is
        // bound and speaking SMTP. Try-with-resources closes the socket.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            String greeting = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            assertTrue(greeting, greeting.startsWith("220"));
        }
    }

    /**
     * Steps through name, sub type SMTP_ONLY_REMOTE, host, port and sender address, and returns
     * the step that asks for the recipient.
     */
    private static Document smtpRemoteToAddress(String name, int port) {
        signIn();
        Document page = next(tester.renderPage("smtp/SmtpRemoteWizard"), values("displayName", name));
        page = next(page, values("subTypeField", "SMTP_ONLY_REMOTE"));
        page = next(page, values("hostName", "127.0.0.1"));
        page = next(page, values("portField", Integer.toString(port)));
        return next(page, values("fromAddressField", "gateway@example.org"));
    }

    @Test
    public void anSmtpRemoteMadeInTheWizardIsStored() throws Exception {
        // Port 2525 is only stored; nothing connects to it.
        Document page = next(smtpRemoteToAddress("smtpOut", 2525), values("toAddressField", "ops@example.org"));
        // The subject is set on the final submit that finishes the wizard.
        tester.submitFormAndReturnResponse(page.getElementById("form"), values("subjectField", "From the gateway"));

        SmtpRemotePolicy stored = (SmtpRemotePolicy) CommunicationManager.getInstance().getNetworkPolicy("smtpOut");
        assertEquals("127.0.0.1", stored.getRemoteServerIp());
        assertEquals(2525, stored.getRemoteServerPort());
        assertEquals("ops@example.org", stored.getToAddress());
        assertEquals("From the gateway", stored.getSubject());
    }

    @Test
    public void anSmtpRemoteWithABadRecipientIsRefused() throws Exception {
        Document page = smtpRemoteToAddress("smtpBad", 2525);

        // The recipient step refuses this text, and the expected message is built from the
        // resource key with the same text.
        String again = next(page, values("toAddressField", "not an address")).toString();

        assertTrue(again, again.contains(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_INVALID_TO_ADDRESS", "not an address")));
    }

    @Test
    public void aTibcoEmsListenerMadeInTheWizardIsStored() throws Exception {
        // Sending topic=on makes the stored destination a topic.
        walk("tibems/TibemsListenerWizard", jmsFields("ems1", "serverUrl", "tcp://127.0.0.1:7222", "topic", "on"));

        TibemsListenerPolicy stored = (TibemsListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy("ems1");
        assertEquals("tcp://127.0.0.1:7222", stored.getServerUrl());
        assertEquals("orders", stored.getDestination());
        assertTrue(stored.isTopic());
    }

    @Test
    public void anAmqp10ListenerAndRemoteMadeInTheirWizardsAreStoredAndTheListenerAnswers() throws Exception {
        // One free port serves both wizards: the listener binds it, and the remote made afterwards
        // points at it.
        int port = WebAdminTestShell.freePort();
        // The listener is made with SASL mechanism NONE, which is checked on the stored policy
        // below.
        Map<String, String> fields = values("displayName", "amqp10", "listenerHostTextField", "127.0.0.1",
                "listenerPortTextField", Integer.toString(port), "saslMechanism", "NONE", "idleTimeoutMillis", "0",
                "errorTemplateName", HttpListenerPolicy.DEFAULT_ERROR_TEMPLATE);
        walk("amqp10/Amqp10ListenerWizard", fields);

        Amqp10ListenerPolicy stored = (Amqp10ListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy("amqp10");
        assertEquals(port, stored.getListenerPort());
        assertEquals(SaslMechanism.NONE, stored.getSaslMechanism());
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Sends the AMQP 1.0 protocol header. A server speaking that protocol replies with a
            // header that also starts with the ASCII bytes AMQP. readFully waits for all four
            // bytes and throws EOFException if the socket closes first.
            socket.getOutputStream().write(new byte[] { 'A', 'M', 'Q', 'P', 0, 1, 0, 0 });
            byte[] header = new byte[4];
            new java.io.DataInputStream(socket.getInputStream()).readFully(header);
            assertEquals("AMQP", new String(header, "US-ASCII"));
        }

        // fields is replaced for the remote wizard. The credential source PROPAGATE must appear in
        // the summary as "The credentials of the client".
        fields = values("displayName", "amqp10out", "remoteHost", "127.0.0.1", "remotePort", Integer.toString(port),
                "saslMechanism", "ANONYMOUS", "credentialSource", "PROPAGATE", "idleTimeoutMillis", "0", "transferTimeoutMillis", "0");
        String summary = walk("amqp10/Amqp10RemoteWizard", fields).getElementById("summary").toString();
        assertFalse(summary, summary.contains("MISSING RESOURCE"));
        assertTrue(summary, summary.contains("ANONYMOUS") && summary.contains("The credentials of the client"));
        Amqp10RemotePolicy remote = (Amqp10RemotePolicy) CommunicationManager.getInstance().getNetworkPolicy("amqp10out");
        assertEquals(port, remote.getRemoteServerPort());
        assertEquals(SaslMechanism.ANONYMOUS, remote.getSaslMechanism());
        assertEquals(CredentialSource.PROPAGATE, remote.getCredentialSource());
    }

    @Test
    public void anNfsListenerMadeInTheWizardIsStored() throws Exception {
        int port = WebAdminTestShell.freePort();
        // Sending closeOnCommit=on is expected back from isCloseOnCommit on the stored policy.
        Map<String, String> fields = values("displayName", "nfs1", "listenerHostTextField", "127.0.0.1",
                "listenerPortTextField", Integer.toString(port), "closeOnCommit", "on",
                "errorTemplateName", HttpListenerPolicy.DEFAULT_ERROR_TEMPLATE);
        walk("nfs/NfsListenerWizard", fields);

        NfsListenerPolicy stored = (NfsListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy("nfs1");
        assertEquals(port, stored.getListenerPort());
        assertTrue(stored.isCloseOnCommit());
    }

    @Test
    public void anS3RemoteMadeInTheWizardIsStored() throws Exception {
        // maxRetries and retryDelay go through the wizard, but only maxRetries and the address
        // fields are checked afterwards.
        Map<String, String> fields = values("displayName", "s3one", "remoteHost", "127.0.0.1", "remotePort", "9090",
                "awsAccessKeyId", "AKID1", "awsSecretKey", "s3cret", "maxRetries", "2", "retryDelay", "100");
        walk("s3/S3RemoteWizard", fields);

        S3RemotePolicy stored = (S3RemotePolicy) CommunicationManager.getInstance().getNetworkPolicy("s3one");
        assertEquals("127.0.0.1", stored.getRemoteServerIp());
        assertEquals(9090, stored.getRemoteServerPort());
        assertEquals("AKID1", stored.getAwsAccessKeyId());
        assertEquals(2, stored.getMaxRetries());
    }

    @Test
    public void anAmqpListenerAndRemoteMadeInTheirWizardsAreStored() throws Exception {
        // One map serves both the listener and the remote wizard, each taking the fields it asks
        // for.
        Map<String, String> fields = values("displayName", "amqp1", "addresses", "127.0.0.1:5672", "virtualHost", "/",
                "userName", "guest", "password", "guest", "exchangeType", "DIRECT", "exchangeName", "orders.x",
                "routingKey", "orders", "queueName", "orders", "errorTemplateName", HttpListenerPolicy.DEFAULT_ERROR_TEMPLATE);
        walk("amqp/AmqpListenerWizard", fields);

        AmqpListenerPolicy stored = (AmqpListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy("amqp1");
        assertEquals("127.0.0.1:5672", stored.getAddresses());
        assertEquals(ExchangeType.DIRECT, stored.getExchangeType());
        assertEquals("orders.x", stored.getExchangeName());
        assertEquals("orders", stored.getRoutingKey());
        assertEquals("orders", stored.getQueueName());

        // Only the display name changes, so the remote gets the same addresses and exchange as the
        // listener, and amqp1 stays registered as it was.
        fields.put("displayName", "amqpout");
        walk("amqp/AmqpRemoteWizard", fields);
        AmqpRemotePolicy remote = (AmqpRemotePolicy) CommunicationManager.getInstance().getNetworkPolicy("amqpout");
        assertEquals("127.0.0.1:5672", remote.getAddresses());
        assertEquals("orders.x", remote.getExchangeName());
    }

    @Test
    public void aSolaceListenerMadeInTheWizardIsStored() throws Exception {
        // Solace is addressed by addresses, messageVPN and connectionFactory instead of a server
        // URL.
        String summary = walk("solace/SolaceListenerWizard", jmsFields("solace1", "addresses", "127.0.0.1:55555", "messageVPN", "vpn1",
                "connectionFactory", "/jms/cf/default")).getElementById("summary").toString();
        assertFalse(summary, summary.contains("MISSING RESOURCE"));

        SolaceListenerPolicy stored = (SolaceListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy("solace1");
        assertEquals("127.0.0.1:55555", stored.getAddresses());
        assertEquals("vpn1", stored.getMessageVPN());
        assertEquals("/jms/cf/default", stored.getConnectionFactory());
        assertEquals("orders", stored.getDestination());
    }

    @Test
    public void anMqListenerMadeInTheWizardIsStored() throws Exception {
        // This wizard does not use jmsFields, so no messageType is sent; the queueManager field is
        // read back through getQM.
        Map<String, String> fields = values("displayName", "mq1", "hostName", "127.0.0.1", "portField", "1414",
                "channel", "SYSTEM.DEF.SVRCONN", "queueManager", "QM1", "destination", "orders", "userName", "",
                "errorTemplateName", HttpListenerPolicy.DEFAULT_ERROR_TEMPLATE);
        walk("mq/MqListenerWizard", fields);

        MqListenerPolicy stored = (MqListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy("mq1");
        assertEquals("127.0.0.1", stored.getHost());
        assertEquals(1414, stored.getPort());
        assertEquals("SYSTEM.DEF.SVRCONN", stored.getChannel());
        assertEquals("QM1", stored.getQM());
        assertEquals("orders", stored.getDestination());
    }

    @Test
    public void jmsListenersAddressedByHostAndPortAreMadeInTheirWizards() throws Exception {
        // Both wizards take the same hostName and portField fields, so one loop covers them.
        for (String wizard : new String[] { "jboss/JbossListenerWizard", "sunmq/SunMqListenerWizard" }) {
            // The name is the wizard's folder plus "1"; for example, "jboss/JbossListenerWizard"
            // gives "jboss1".
            String name = wizard.substring(0, wizard.indexOf('/')) + "1";
            walk(wizard, jmsFields(name, "hostName", "127.0.0.1", "portField", "61617"));

            AbstractJmsListenerPolicy stored = (AbstractJmsListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy(name);
            // The wizard path is the assertion message, so a failure names the wizard it came
            // from.
            assertEquals(wizard, "127.0.0.1", stored.getHost());
            assertEquals(wizard, 61617, stored.getPort());
            assertEquals(wizard, "orders", stored.getDestination());
        }
    }

    @Test
    public void aWebLogicListenerMadeInTheWizardIsStored() throws Exception {
        // The protocol field value T3 is stored as WebLogicAdapter.Protocol.T3.
        walk("weblogic/WebLogicListenerWizard", jmsFields("wls1", "protocolField", "T3", "addresses", "127.0.0.1:7001"));

        WebLogicListenerPolicy stored = (WebLogicListenerPolicy) CommunicationManager.getInstance().getNetworkPolicy("wls1");
        assertEquals("127.0.0.1:7001", stored.getAddresses());
        assertEquals(WebLogicAdapter.Protocol.T3, stored.getProtocol());
        assertEquals("orders", stored.getDestination());
    }

    @Test
    public void anActiveMqRemoteMadeInTheWizardIsStored() throws Exception {
        // For a remote wizard, the destination and topic flag are stored as the request
        // destination and request topic.
        walk("amq/AmqRemoteWizard", jmsFields("amqout", "serverUrl", "tcp://127.0.0.1:61616", "topic", "on"));

        ActiveMqRemotePolicy stored = (ActiveMqRemotePolicy) CommunicationManager.getInstance().getNetworkPolicy("amqout");
        assertEquals("tcp://127.0.0.1:61616", stored.getServerUrl());
        assertEquals("orders", stored.getReqDestination());
        assertTrue(stored.isReqTopic());
    }

    @Test
    public void anMqRemoteMadeInTheWizardIsStored() throws Exception {
        // The channel and queue manager fields become the request channel and request queue
        // manager of the stored remote.
        walk("mq/MqRemoteWizard", jmsFields("mqout", "hostName", "127.0.0.1", "portField", "1414",
                "channel", "SYSTEM.DEF.SVRCONN", "queueManager", "QM1"));

        MqRemotePolicy stored = (MqRemotePolicy) CommunicationManager.getInstance().getNetworkPolicy("mqout");
        assertEquals("127.0.0.1", stored.getHost());
        assertEquals(1414, stored.getPort());
        assertEquals("SYSTEM.DEF.SVRCONN", stored.getReqChannel());
        assertEquals("QM1", stored.getReqQM());
        assertEquals("orders", stored.getReqDestination());
    }

    @Test
    public void aSynchronousRemoteAsksForItsReplyTimeoutAndRefusesABadOne() throws Exception {
        // Asks for a synchronous remote with syncTimeout 0, which is below the allowed range.
        Map<String, String> fields = jmsFields("amqsync", "serverUrl", "tcp://127.0.0.1:61616", "synchronous", "on", "syncTimeout", "0");
        signIn();
        Document page = tester.renderPage("amq/AmqRemoteWizard");
        // Submits exactly eight times instead of using walk, and stops on the step that must show
        // the refusal.
        for (int i = 0; i < 8; i++) {
            page = next(page, fields);
        }
        String shown = page.toString();
        // The expected text is built from the resource key with the bounds 1 and 3600000, and 0
        // falls below them.
        assertTrue(shown, shown.contains(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_TIMEOUT", "1", "3600000")));

        // 3000 is inside the range; submitting the same step with it finishes the wizard.
        fields.put("syncTimeout", "3000");
        tester.submitFormAndReturnResponse(page.getElementById("form"), fields);
        // getSyncTimeout returns a string, so it is compared with "3000".
        assertEquals("3000", ((ActiveMqRemotePolicy) CommunicationManager.getInstance().getNetworkPolicy("amqsync")).getSyncTimeout());
    }
}
