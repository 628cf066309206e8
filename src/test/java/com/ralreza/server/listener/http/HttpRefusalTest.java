/*
 * Exercises the ways the gateway's HTTP listener refuses or limits a proxied request: an IP ACL, a
 * failing task list with an error template, a per-policy thread cap, runtime ACL and XACML checks,
 * IDP rate and byte rules, and REST and custom authentication hosts. Most tests build their
 * policies through the manager singletons, bind a new HttpListenerPolicy to a proxied virtual
 * directory with GatewayTestServer.proxy, and post through that listener. They then check both the
 * client's answer and the shared seen log of what reached the backend. The gateway and backend
 * start once per class, so state in the managers and in seen carries across tests. Tests that
 * change shared preferences or register login modules undo this in finally blocks.
 */
package com.ralreza.server.listener.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.auth.custom.CustomAuthLoginModule;
import com.ralreza.auth.custom.CustomAuthManager;
import com.ralreza.auth.custom.CustomAuthPolicy;
import com.ralreza.auth.login.LoginModuleRegistry;
import com.ralreza.auth.rest.RestAuthLoginModule;
import com.ralreza.auth.rest.RestAuthManager;
import com.ralreza.auth.rest.RestAuthPolicy;
import com.ralreza.server.UserPreferences;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.idp.IdpAction;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpGroup;
import com.ralreza.server.idp.IdpGroupType;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.idp.IdpRule;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.listener.ListenerDefaults;
import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.listener.error.Template;
import com.ralreza.server.listener.http.filter.RequestFilter;
import com.ralreza.server.listener.http.filter.RequestFilterFactory;
import com.ralreza.server.listener.http.filter.RequestFilterPolicy;
import com.ralreza.server.listener.http.filter.RequestManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.Abort;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.server.process.task.ProtocolHeaderMapper;
import com.ralreza.server.process.task.ProtocolHeaderMapperEntry;
import com.ralreza.server.process.task.Route;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.Permissions;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.xacml.XacmlManager;
import com.ralreza.server.security.xacml.XacmlPolicy;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The refusals the proxy path rests on: IP ACL, thread limit per policy, a failing task's error template, the auth hosts' answers. */
public class HttpRefusalTest {

    /**
     * One backend serves every test. It is started in startServer and stopped in stopBackend, and
     * it appends each request it receives to seen.
     */
    private static HttpServer backend;
    /**
     * The log is shared by the whole class and keeps entries from earlier tests. Each test clears
     * it after its setup, so that size checks count only that test's requests.
     */
    private static final List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();

    @BeforeClass
    public static void startServer() throws Exception {
        GatewayTestServer.start();
        // The backend is built after the gateway is up and is handed the log. Tests read that log
        // to tell whether a request was forwarded.
        backend = GatewayTestServer.backend(seen);
    }

    @AfterClass
    public static void stopBackend() {
        // stop(0) closes the backend at once, without waiting for exchanges still open.
        backend.stop(0);
    }

    private static String url(HttpListenerPolicy listener, String path) {
        return "http://127.0.0.1:" + listener.getListenerPort() + path;
    }

    @Test
    public void ipAclDeniesClientWithoutForwarding() throws Exception {
        AclManager acls = AclManager.getInstance();
        IpAclPolicy deny = acls.createIpAclPolicy();
        deny.setIpRanges(new String[] {"127.0.0.1"});
        deny.setIpRangeMeansDeny(true);
        acls.addIpAclPolicy(deny);
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("ipDenied", listener, backend);
        // The ACL takes effect for this directory only once it is named here and the node is
        // persisted on the next line.
        vd.setIpAclPolicyName(deny.getReferenceName());
        NamespaceManager.getInstance().persistNode(vd);
        seen.clear();

        HttpURLConnection con = GatewayTestServer.post(url(listener, "/ipDenied"), "<order>5</order>");
        // the receiver's stealth answer: reset, marked, closed with no content
        assertEquals("0", con.getHeaderField("FSStealth"));
        // An empty body together with an unchanged backend log shows the request was dropped
        // before any forwarding.
        assertEquals(0, GatewayTestServer.readAll(con.getInputStream()).length);
        assertEquals(0, seen.size());
    }

    @Test
    public void failingTaskAnswersWithItsErrorTemplate() throws Exception {
        // The template answers with 503 and wraps %errormsg% in <refused> tags. The test can then
        // tell this template's answer apart from other refusals by both status and body shape.
        Template template = new Template.TemplateBuilder().withName("refusalTemplate")
                .withDefaultFormat("<refused>%errormsg%</refused>").withSoapFaultDetailFormat("").withSoapHeaderFaultDetailFormat("")
                .withErrorCode(503).withContentType("text/xml").withProcessName("").withProcessType(ProcessType.TASK_LIST_GROUP)
                .build();
        ErrorManager.getInstance().addTemplate(template);
        TaskListManager tlm = TaskListManager.getInstance();
        Abort abort = new Abort();
        // The reference name comes from the task manager. Later steps reuse getReferenceName
        // rather than the literal "refusalAbort".
        abort.setReferenceName(tlm.uniqueTaskName("refusalAbort"));
        abort.setDisplayName(abort.getReferenceName());
        abort.setEnabled(true);
        abort.setMessage("stopped by policy");
        // This links the abort to the template by name, which is why the template is added to the
        // ErrorManager first.
        abort.setErrorTemplateName("refusalTemplate");
        // The order matters: the task is added before the list that references it, and the list is
        // added before the directory names it.
        tlm.addTask(abort);
        TaskList list = tlm.createTaskList("failingTasks");
        list.addTaskReferenceName(abort.getReferenceName());
        tlm.addTaskList(list);
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("templated", listener, backend);
        // The directory runs this list on each request. Because the list aborts, nothing is
        // forwarded, which the final check on seen confirms.
        vd.setRequestProcessName(list.getReferenceName());
        vd.setRequestProcessType(ProcessType.TASK_LIST);
        NamespaceManager.getInstance().persistNode(vd);
        seen.clear();

        HttpURLConnection con = GatewayTestServer.post(url(listener, "/templated"), "<order>6</order>");
        assertEquals(503, con.getResponseCode());
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so the error
        // body is read from getErrorStream.
        String body = new String(GatewayTestServer.readAll(con.getErrorStream()), "UTF-8");
        // the default IDP rule for process errors turns the failure into its abort, whose message the template carries
        assertTrue(body, body.startsWith("<refused>") && body.endsWith("</refused>"));
        assertEquals(0, seen.size());
    }

    @Test
    public void threadLimitPerPolicyRefusesPastTheLimit() throws Exception {
        // held is counted down once the slow backend holds the first request, and release lets
        // that request finish.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow server run an exchange while another one blocks on release.
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            GatewayTestServer.readAll(exchange.getRequestBody());
            held.countDown();
            try {
                // The bounded wait keeps the handler thread from hanging if the test fails before
                // calling countDown.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            // The length 4 matches the four bytes of "<a/>".
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<a/>".getBytes("UTF-8"));
            }
        });
        UserPreferencesManager upm = UserPreferencesManager.getInstance();
        // the preferences made at the first start cap each policy at half the default maximum
        assertEquals(Math.round(0.5 * ListenerDefaults.getMaxThreads()), upm.getMaxThreadsPerPolicy());
        slow.start();
        // The ratio is saved before it is changed, because the preferences are shared with other
        // tests and the finally block must restore it.
        UserPreferences prefs = upm.getUserPreferences("UserPreferences");
        double ratio = prefs.getMaxThreadsPerPolicyRatio();
        try {
            HttpListenerPolicy listener = new HttpListenerPolicy();
            listener.setEnabled(true);
            GatewayTestServer.proxy("threadLimit", listener, slow);
            // The cap works out to the maximum times the ratio, rounded. With a maximum of 200,
            // for example, a ratio of 1/200 gives a cap of 1, which the assertion below checks.
            prefs.setMaxThreadsPerPolicyRatio(1.0 / ListenerDefaults.getMaxThreads()); // one request at a time per project
            // The changed ratio applies only after it is handed back to the manager.
            upm.modifyUserPreferences(prefs);
            assertEquals(1, upm.getMaxThreadsPerPolicy());

            // The first request blocks until release is counted down, so it runs asynchronously
            // while the test goes on.
            CompletableFuture<Integer> first = CompletableFuture.supplyAsync(() -> {
                try {
                    return GatewayTestServer.post(url(listener, "/threadLimit"), "<order>7</order>").getResponseCode();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Waiting on held makes sure the first request already occupies the project's only
            // slot before the second one is sent. Without this wait, the second request could take
            // the slot first.
            assertTrue(held.await(20, TimeUnit.SECONDS));
            HttpURLConnection second = GatewayTestServer.post(url(listener, "/threadLimit"), "<order>8</order>");
            assertEquals(503, second.getResponseCode());
            // Releasing the first request lets it finish with 200. This shows that refusing the
            // second request did not disturb the one in flight.
            release.countDown();
            assertEquals(Integer.valueOf(200), first.get(20, TimeUnit.SECONDS));
        } finally {
            // The latch is counted down again so the backend thread is freed even if an assertion
            // failed. A countDown on a latch already at zero has no effect.
            release.countDown();
            prefs.setMaxThreadsPerPolicyRatio(ratio);
            upm.modifyUserPreferences(prefs);
            slow.stop(0);
        }
    }

    /**
     * Registers a user whose password is name + "-pass-1", which basicPost(url, user) relies on.
     * It also registers a group holding only that user.
     */
    private static void runtimeUser(String name, String group) throws Exception {
        UserPolicy user = new UserPolicy();
        user.setReferenceName(name);
        user.setPassword(name + "-pass-1");
        user.setEnabled(true);
        AccessManager.getInstance().addUserPolicy(user);
        GroupPolicy groupPolicy = new GroupPolicy();
        groupPolicy.setReferenceName(group);
        groupPolicy.setDisplayName(group);
        groupPolicy.addUser(name);
        AccessManager.getInstance().addGroupPolicy(groupPolicy);
    }

    /** A runtime ACL lets the group it names through; an authenticated user outside it gets the error template's answer. */
    @Test
    public void runtimeAclRefusesAuthenticatedUserOutsideItsGroups() throws Exception {
        runtimeUser("clerk", "clerks");
        // The two users sit in separate groups, and only "clerks" is named in the ACL below.
        runtimeUser("guest", "guests");
        AclPolicy acl = new AclPolicy();
        acl.setPolicyName("clerksAcl");
        acl.addGroup("clerks", new Permissions(Permissions.EXEC));
        AccessManager.getInstance().addAclPolicy(acl);
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("runtimeAcl", listener, backend);
        // Listener authentication is switched off so that the directory's own BASIC check applies.
        // requireAuth makes credentials mandatory.
        vd.setUseListenerAuth(false);
        vd.setUseBasicAuth(true);
        vd.setRequireAuth(true);
        vd.setAclPolicyName("clerksAcl");
        NamespaceManager.getInstance().persistNode(vd);
        seen.clear();

        HttpURLConnection clerk = basicPost(url(listener, "/runtimeAcl"), "clerk");
        assertEquals(200, clerk.getResponseCode());
        // The permitted user is forwarded, giving exactly one backend hit.
        assertEquals(1, seen.size());
        HttpURLConnection guest = basicPost(url(listener, "/runtimeAcl"), "guest");
        // This user authenticates but is outside the ACL's group. The user gets 401 with an error
        // body, and the unchanged count shows nothing was forwarded.
        assertEquals(401, guest.getResponseCode());
        String body = new String(GatewayTestServer.readAll(guest.getErrorStream()), "UTF-8");
        assertTrue(body, body.contains("<code>401</code>"));
        assertEquals(1, seen.size());
    }

    /** The XACML check asks the decision point about the request's URL; an answer that is no Permit refuses the request. */
    @Test
    public void xacmlAsksAboutTheRequestUrlAndRefusesWithoutPermit() throws Exception {
        runtimeUser("auditor", "auditors");
        XacmlManager xacmls = XacmlManager.getInstance();
        XacmlPolicy xacml = xacmls.createXacmlPolicy();
        // The XACML remote points at the shared backend, so the decision request lands in seen
        // under the /pdp path.
        xacml.setRemotePolicyName(GatewayTestServer.remote("pdpRemote", backend));
        xacml.setRemotePath("/pdp");
        xacmls.addXacmlPolicy(xacml);
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("xacmlCheck", listener, backend);
        vd.setUseListenerAuth(false);
        vd.setUseBasicAuth(true);
        vd.setRequireAuth(true);
        vd.setXacmlPolicyName(xacml.getReferenceName());
        NamespaceManager.getInstance().persistNode(vd);
        seen.clear();

        HttpURLConnection auditor = basicPost(url(listener, "/xacmlCheck"), "auditor");
        assertEquals(401, auditor.getResponseCode());
        // the backend stands in for the decision point and answers no Permit: only the XACML request reached it
        assertEquals(1, seen.size());
        assertEquals("/pdp", seen.get(0).uri);
        // The resource in the XACML request is the URL the gateway would forward to at the
        // backend. It is not the listener URL that the client used.
        String resource = "http://127.0.0.1:" + backend.getAddress().getPort() + "/echo";
        assertTrue(seen.get(0).body, seen.get(0).body.contains(">" + resource + "<"));
    }

    /** A directory's virtual URI, which the WSDL pages show, is its listener's URL with the directory's path. */
    @Test
    public void virtualUriIsTheListenersUrlWithThePath() throws Exception {
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("virtualUri", listener, backend);
        // The listener comes from proxy, so the expected URI is built by the same url helper that
        // the tests post to.
        assertEquals(url(listener, "/virtualUri"), vd.getVirtualUri());
    }

    private static HttpURLConnection basicPost(String url, String user) throws Exception {
        // The default password follows the convention set in runtimeUser.
        return basicPost(url, user, user + "-pass-1");
    }

    private static HttpURLConnection basicPost(String url, String user, String password) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new java.net.URL(url).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/xml");
        // The header value is the Base64 encoding of the UTF-8 bytes of user:password, e.g.
        // "clerk:clerk-pass-1".
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
        // The response is not read here. The caller's getResponseCode completes the exchange and
        // returns the status.
        con.getOutputStream().write("<order>10</order>".getBytes("UTF-8"));
        return con;
    }

    /** A rate rule of ours (two documents a minute) throttles our address: the third request is refused and goes no further. */
    @Test
    public void rateRuleThrottlesPastTheLimit() throws Exception {
        IdpManager idp = IdpManager.getInstance();
        IdpAction throttle = new IdpAction();
        throttle.setReferenceName("throttle");
        throttle.setDisplayName("throttle");
        // The action aborts the request and places a throttle restriction on the source for 60.
        throttle.setAbort(true);
        throttle.setAccessRestrictionEnum(IdpAction.Restriction.THROTTLE);
        throttle.setAccessRestrictionPeriod(60);
        idp.addIdpAction(throttle);
        IdpRule rule = new IdpRule();
        rule.setReferenceName("twoPerMinute");
        rule.setDisplayName("twoPerMinute");
        // The rule allows 2 documents per 60 with a multiplier of 1, and counts per client IP
        // because of setEnforceByIp.
        rule.setCriterion(IdpCriterion.MAX_DOCUMENT_COUNT.getId());
        rule.setValue(2);
        rule.setMultiplier(1);
        rule.setPeriod(60);
        rule.setEnforceByIp(true);
        rule.setIdpAction("throttle");
        idp.addIdpRule(rule);
        // The group takes the default XML-policy group's settings. It is then made non-default and
        // renamed before being added, so the project can name it while keeping the default request
        // rules.
        IdpGroup group = idp.getIdpGroup(IdpGroupType.XML_POLICY.getDefaultGroupName());
        group.setSystemDefault(false);
        group.setReferenceName("rateGroup");
        group.setDisplayName("rateGroup");
        // getRequestIdpRules returns an array, which is copied into a list so the new rule can be
        // appended.
        List<String> rules = new ArrayList<>(Arrays.asList(group.getRequestIdpRules()));
        rules.add("twoPerMinute");
        group.setRequestIdpRules(rules.toArray(new String[0]));
        idp.addIdpGroup(group);
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("rateLimited", listener, backend);
        NamespaceManager names = NamespaceManager.getInstance();
        // The project node is the directory's grandparent. IDP groups are set on the project,
        // which must be persisted to take effect.
        FSProjectNode project = (FSProjectNode) names.getParent(names.getParent(vd));
        project.setIdpGroup("rateGroup");
        names.persistNode(project);
        seen.clear();

        int[] codes = new int[3];
        for (int i = 0; i < 3; i++) {
            codes[i] = GatewayTestServer.post(url(listener, "/rateLimited"), "<n>" + i + "</n>").getResponseCode();
        }
        // Requests one and two stay within the limit of 2 and are forwarded. The third goes past
        // it and gets 500, so the backend sees only two.
        assertArrayEquals(new int[] {200, 200, 500}, codes);
        assertEquals(2, seen.size());
        // the address is listed as throttled by our rule
        assertTrue(Arrays.stream(idp.listSensors()).anyMatch(r -> "twoPerMinute".equals(r.getIdpRuleName())
                && r.getAccessRestriction() == IdpAction.Restriction.THROTTLE && "127.0.0.1".equals(r.getSource())));
    }

    /** A streamed request is charged its Content-Length against the project's byte count: 15 + 15 bytes pass a 20-byte rule. */
    @Test
    public void streamedRequestsCountAgainstTheByteRule() throws Exception {
        IdpManager idp = IdpManager.getInstance();
        IdpAction refuse = new IdpAction();
        refuse.setReferenceName("refuseBytes");
        refuse.setDisplayName("refuseBytes");
        refuse.setAbort(true);
        // This action only aborts, with no access restriction, so each request over the limit is
        // refused on its own.
        idp.addIdpAction(refuse);
        IdpRule rule = new IdpRule();
        rule.setReferenceName("twentyBytes");
        rule.setDisplayName("twentyBytes");
        rule.setCriterion(IdpCriterion.MAX_BYTE_COUNT.getId());
        // The limit is 20 bytes per 60 for the whole project; there is no per-IP enforcement here.
        rule.setValue(20);
        rule.setMultiplier(1);
        rule.setPeriod(60);
        rule.setIdpAction("refuseBytes");
        idp.addIdpRule(rule);
        IdpGroup group = idp.getIdpGroup(IdpGroupType.XML_POLICY.getDefaultGroupName());
        group.setSystemDefault(false);
        group.setReferenceName("byteGroup");
        group.setDisplayName("byteGroup");
        List<String> rules = new ArrayList<>(Arrays.asList(group.getRequestIdpRules()));
        rules.add("twentyBytes");
        group.setRequestIdpRules(rules.toArray(new String[0]));
        idp.addIdpGroup(group);
        RequestManager rm = RequestManager.getInstance();
        RequestFilterPolicy policy = rm.createPolicy("streamed");
        RequestFilter streaming = RequestFilterFactory.createFilter(RequestFilterFactory.RequestFilterType.STREAMING_DISABLED);
        streaming.setEnabled(true);
        // The filter applies to requests matching the expression, which here is every POST. The
        // directory uses it through the policy named below.
        streaming.setExpression("method == \"POST\"");
        policy.setRequestFilters(new RequestFilter[] {streaming});
        rm.addRequestFilterPolicy(policy);
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("streamed", listener, backend);
        vd.setRequestFilterPolicy(policy.getReferenceName());
        NamespaceManager names = NamespaceManager.getInstance();
        names.persistNode(vd);
        FSProjectNode project = (FSProjectNode) names.getParent(names.getParent(vd));
        project.setIdpGroup("byteGroup");
        names.persistNode(project);

        int[] codes = new int[2];
        for (int i = 0; i < 2; i++) {
            // Each body, such as "<n>fifteen0</n>", is 15 bytes. The first brings the count to 15,
            // which is within 20, and passes. The second brings it to 30, over 20, and gets 500.
            codes[i] = GatewayTestServer.post(url(listener, "/streamed"), "<n>fifteen" + i + "</n>").getResponseCode();
        }
        assertArrayEquals(new int[] {200, 500}, codes);
    }

    /** A host of ours that lets marta in with her password and answers the given refusal to anything else. */
    private static HttpServer authHost(int refusal, String... credentials) throws Exception {
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            String seenCredentials = exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-User")
                    + " " + exchange.getRequestHeaders().getFirst("X-Password");
            boolean good = Arrays.stream(credentials).allMatch(seenCredentials::contains);
            exchange.sendResponseHeaders(good ? 200 : refusal, -1);
            exchange.close();
        });
        host.start();
        return host;
    }

    /** A directory asking for BASIC authentication whose ACL names the group; marta gets in, a wrong password and an unknown user get 401. */
    private static void onlyMartaGetsIn(String name, String group) throws Exception {
        // The ACL names the auth manager's group, so a user is let in only through the login
        // module registered by the caller.
        AclPolicy acl = new AclPolicy();
        acl.setPolicyName(name + "Acl");
        acl.addGroup(group, new Permissions(Permissions.EXEC));
        AccessManager.getInstance().addAclPolicy(acl);
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy(name, listener, backend);
        vd.setUseListenerAuth(false);
        vd.setUseBasicAuth(true);
        vd.setRequireAuth(true);
        vd.setAclPolicyName(name + "Acl");
        NamespaceManager.getInstance().persistNode(vd);
        seen.clear();

        // Only the right user with the right password is forwarded, giving one backend hit.
        assertEquals(200, basicPost(url(listener, "/" + name), "marta", "tulip-7").getResponseCode());
        assertEquals(1, seen.size());
        // A wrong password and an unknown user are both refused with 401, and the backend count
        // stays at one.
        assertEquals(401, basicPost(url(listener, "/" + name), "marta", "wrong").getResponseCode());
        assertEquals(401, basicPost(url(listener, "/" + name), "kees", "tulip-7").getResponseCode());
        assertEquals(1, seen.size());
    }

    /** REST auth: the host's 401 refuses the login. The login module is registered as its manager does past its licence test. */
    @Test
    public void restAuthLetsInOnlyWhomItsHostAccepts() throws Exception {
        // The fragments are matched against the URI, so they can only be met by query parameters
        // named by the user-name and password parameters set below.
        HttpServer host = authHost(401, "user=marta", "password=tulip-7");
        RestAuthLoginModule module = new RestAuthLoginModule();
        try {
            RestAuthPolicy policy = new RestAuthPolicy();
            policy.setReferenceName("restAuth");
            policy.setDisplayName("restAuth");
            policy.setEnabled(true);
            policy.setRemotePolicyName(GatewayTestServer.remote("restAuthHost", host));
            policy.setRemotePath("/login");
            policy.setUserNameParameter("user");
            policy.setPasswordParameter("password");
            RestAuthManager.getInstance().addRestAuthPolicy(policy);
            // The module is registered under "forum" and unregistered in finally, so later tests
            // do not log in through it.
            LoginModuleRegistry.getInstance().register("forum", module);
            onlyMartaGetsIn("restAuth", RestAuthManager.getInstance().getRestAuthGroup("restAuth").getReferenceName());
        } finally {
            LoginModuleRegistry.getInstance().unregister("forum", module);
            host.stop(0);
        }
    }

    /**
     * Copies a login attribute into an outgoing request header, so the auth host sees the
     * credentials as X-User and X-Password.
     */
    private static ProtocolHeaderMapperEntry attributeToHeader(String attribute, String header) {
        ProtocolHeaderMapperEntry entry = new ProtocolHeaderMapperEntry();
        entry.setEnabled(true);
        entry.setSourceType(ValueType.ATTRIBUTE);
        entry.setSourceName(attribute);
        entry.setTargetType(ValueType.REQUEST_HEADER);
        entry.setTargetName(header);
        return entry;
    }

    /** Custom auth: its task list asks the host through a Route task, whose 403 refuses the login. */
    @Test
    public void customAuthLetsInOnlyWhomItsHostAccepts() throws Exception {
        // The spaces matter. " marta " matches the X-User field between the two separators, and "
        // tulip-7" matches the X-Password field at the end of the joined string.
        HttpServer host = authHost(403, " marta ", " tulip-7");
        CustomAuthLoginModule module = new CustomAuthLoginModule();
        try {
            ProtocolHeaderMapper mapper = new ProtocolHeaderMapper();
            mapper.setEntries(Arrays.asList(attributeToHeader("user", "X-User"), attributeToHeader("password", "X-Password")));
            Route route = new Route();
            route.setAction(Route.Action.REPLACE);
            route.setRemotePolicyName(GatewayTestServer.remote("customAuthHost", host));
            route.setRemotePath("/check");
            CustomAuthPolicy policy = new CustomAuthPolicy();
            policy.setReferenceName("customAuth");
            policy.setDisplayName("customAuth");
            policy.setEnabled(true);
            policy.setUserNameParameter("user");
            policy.setPasswordParameter("password");
            // The mapper is listed before the route, so the headers are already set when the route
            // calls the host.
            policy.setRequestProcessName(HttpProxyTest.taskList("customAuthCheck", mapper, route));
            policy.setRequestProcessType(ProcessType.TASK_LIST);
            CustomAuthManager.getInstance().addCustomAuthPolicy(policy);
            LoginModuleRegistry.getInstance().register("forum", module);
            onlyMartaGetsIn("customAuth", CustomAuthManager.getInstance().getCustomAuthGroup("customAuth").getReferenceName());
        } finally {
            LoginModuleRegistry.getInstance().unregister("forum", module);
            host.stop(0);
        }
    }
}
