package com.ralreza.server.listener.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.EnrichMessage;
import com.ralreza.server.process.task.Identify;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.Redirect;
import com.ralreza.server.process.task.Route;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.XPath;
import com.ralreza.server.process.task.ProtocolHeaderMapper;
import com.ralreza.server.process.task.ProtocolHeaderMapperEntry;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;

import com.sun.net.httpserver.HttpServer;

import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.ListenerDefaults;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProxyPolicy;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.http.filter.LimitedInputStream;
import com.ralreza.server.listener.http.filter.RequestFilter;
import com.ralreza.server.listener.http.filter.RequestFilterFactory;
import com.ralreza.server.listener.http.filter.RequestFilterPolicy;
import com.ralreza.server.listener.http.filter.RequestHandlerType;
import com.ralreza.server.listener.http.filter.RequestManager;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.listener.SSLSocketListener;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.PKIManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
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

    private static ProtocolHeaderMapperEntry constantTo(ValueType target, String name, String value) {
        ProtocolHeaderMapperEntry entry = new ProtocolHeaderMapperEntry();
        entry.setEnabled(true);
        entry.setSourceType(ValueType.CONSTANT);
        entry.setSourceName(value);
        entry.setTargetType(target);
        entry.setTargetName(name);
        return entry;
    }

    /** A task list of one header mapper task setting the given header, and the document when one is given. */
    private static String headerTaskList(String name, ValueType target, String header, String value, String document) throws Exception {
        TaskListManager tlm = TaskListManager.getInstance();
        ProtocolHeaderMapper mapper = new ProtocolHeaderMapper();
        mapper.setReferenceName(tlm.uniqueTaskName(name + "Task"));
        mapper.setEnabled(true);
        mapper.setDisplayName(mapper.getReferenceName());
        List<ProtocolHeaderMapperEntry> entries = new ArrayList<>();
        entries.add(constantTo(target, header, value));
        if (document != null) {
            entries.add(constantTo(ValueType.DOCUMENT, "", document));
        }
        mapper.setEntries(entries);
        tlm.addTask(mapper);
        TaskList list = tlm.createTaskList(name);
        list.addTaskReferenceName(mapper.getReferenceName());
        tlm.addTaskList(list);
        return list.getReferenceName();
    }

    @Test
    public void requestGoesThroughTaskListToRemoteAndBack() throws Exception {
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("roundTrip", listener, backend);
        vd.setRequestProcessName(headerTaskList("roundTripRequest", ValueType.REQUEST_HEADER, "X-Gateway", "seen", null));
        vd.setRequestProcessType(ProcessType.TASK_LIST);
        vd.setResponseProcessName(headerTaskList("roundTripResponse", ValueType.RESPONSE_HEADER, "X-Answer", "checked", "<answer>checked</answer>"));
        vd.setResponseProcessType(ProcessType.TASK_LIST);
        NamespaceManager.getInstance().persistNode(vd);
        seen.clear();

        HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + listener.getListenerPort() + "/roundTrip", "<order>1</order>");
        assertEquals(200, con.getResponseCode());
        String body = new String(GatewayTestServer.readAll(con.getInputStream()), "UTF-8");
        assertEquals("<answer>checked</answer>", body);
        assertEquals("<order>1</order>", seen.get(0).body);
        assertEquals("checked", con.getHeaderField("X-Answer"));
        assertEquals(1, seen.size());
        assertEquals("/echo", seen.get(0).uri);
        assertEquals("seen", seen.get(0).headers.getFirst("X-Gateway"));
    }

    /** The body logging reads ahead 10 KB of a streamed body and rewinds: a 20 KB body behind its length limit stays whole. */
    @Test
    public void bodyLoggingLeavesStreamedBodyWhole() throws Exception {
        byte[] body = new byte[20 * 1024];
        Arrays.fill(body, (byte) 'x');
        DataFunnel funnel = new DataFunnel(DataFunnel.EMPTY_BYTES, null, true);
        funnel.setStream(new LimitedInputStream(new ByteArrayInputStream(body), body.length));
        funnel.setBypass(true);
        ProcessState state = new ProcessState();
        state.setContentType("text/plain");
        assertEquals(10 * 1024, RequestProcessor.getBodyText(funnel, state).length());
        assertEquals(body.length, GatewayTestServer.readAll(funnel.getStream()).length);
    }

    /** With fine logging the proxied JSON body goes to the system log, its access token masked (a space after the colon). */
    @Test
    public void loggedJsonBodyMasksAccessToken() throws Exception {
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("tokenLog", listener, backend);
        vd.setRequestFilterPolicy(restFilterPolicy());
        NamespaceManager.getInstance().persistNode(vd);
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.add(Arrays.toString(record.getParameters())); }
            public void flush() { }
            public void close() { }
        };
        TypedLogger system = LoggingManager.getInstance().getSystemLogger();
        Level level = system.getLevel();
        system.setLevel(Level.FINE);
        system.addHandler(handler);
        try {
            HttpURLConnection con = send("POST", "http://127.0.0.1:" + listener.getListenerPort() + "/tokenLog",
                    "{\"scope\": \"orders\", \"access_token\": \"tok-4f9a7c21\"}");
            assertEquals(200, con.getResponseCode());
        } finally {
            system.removeHandler(handler);
            system.setLevel(level);
        }
        assertTrue(logged.toString(), logged.stream().anyMatch(line -> line.contains("orders")));
        assertFalse(logged.toString(), logged.stream().anyMatch(line -> line.contains("tok-4f9a7c21")));
    }

    /** A method the listener does not allow on a path it does not serve: the error page names 405, not 404; a missing path asked for with a Bearer token, 404. */
    @Test
    public void errorPageShowsItsOwnStatus() throws Exception {
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        GatewayTestServer.proxy("errorStatus", listener, backend);
        java.net.http.HttpResponse<String> answer = java.net.http.HttpClient.newBuilder().version(java.net.http.HttpClient.Version.HTTP_1_1).build()
                .send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + listener.getListenerPort() + "/nowhere"))
                        .method("PATCH", java.net.http.HttpRequest.BodyPublishers.noBody()).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        assertEquals(405, answer.statusCode());
        assertTrue(answer.body(), answer.body().contains("<code>405</code>"));
        HttpURLConnection bearer = (HttpURLConnection) new java.net.URL("http://127.0.0.1:" + listener.getListenerPort() + "/nowhere").openConnection();
        bearer.setRequestProperty("Authorization", "Bearer eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJtYXJ0YSJ9.c2lnbmF0dXJl");
        assertEquals(404, bearer.getResponseCode());
        assertTrue(new String(GatewayTestServer.readAll(bearer.getErrorStream()), "UTF-8").contains("<code>404</code>"));
    }

    /** A missing path asked for with a Basic header that names no user (no colon, or no Base64): the error page still names 404. */
    @Test
    public void errorPageAnswersMalformedBasicCredentials() throws Exception {
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        GatewayTestServer.proxy("errorBasic", listener, backend);
        for (String header : new String[] { "Basic " + java.util.Base64.getEncoder().encodeToString("marta".getBytes("UTF-8")), "Basic marta" }) {
            HttpURLConnection con = (HttpURLConnection) new java.net.URL("http://127.0.0.1:" + listener.getListenerPort() + "/nowhere").openConnection();
            con.setRequestProperty("Authorization", header);
            assertEquals(header, 404, con.getResponseCode());
            assertTrue(header, new String(GatewayTestServer.readAll(con.getErrorStream()), "UTF-8").contains("<code>404</code>"));
        }
    }

    /** A key pair of ours and an SSL termination policy for it, set on the listener. Returns the key pair's certificate. */
    public static X509Certificate useOwnKeyPair(HttpListenerPolicy listener, String keyName) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keys = kpg.generateKeyPair();
        X500Name subject = new X500Name("CN=gateway-test");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.ONE, new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L),
                subject, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry("k", keys.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
        ByteArrayOutputStream p12Bytes = new ByteArrayOutputStream();
        p12.store(p12Bytes, "pw".toCharArray());
        PKIManager pki = PKIManager.getInstance();
        for (FSTrusted trusted : pki.getCrlManager().importPkcs12(keyName, p12Bytes.toByteArray(), "pw".toCharArray(), "pw".toCharArray())) {
            pki.addFSTrusted(trusted);
        }
        SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
        SslTerminationPolicy ssl = spm.createSslTerminationPolicy();
        // an explicit suite list: the filter for a key pair goes through the factory policy, whose default key pair a fresh base lacks
        ssl.setEnabledCipherSuites(Arrays.stream(SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites())
                .filter(suite -> suite.startsWith("TLS_AES") || suite.startsWith("TLS_ECDHE_RSA_")).toArray(String[]::new));
        ssl.setKeyPair(keyName);
        spm.addSslTerminationPolicy(ssl);
        listener.setListenerSSLEnabled(true);
        listener.setListenerSSLPolicyName(ssl.getReferenceName());
        // our certificate is self-signed
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) { }
            public void checkServerTrusted(X509Certificate[] chain, String type) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        return cert;
    }

    /**
     * The listener start checks the SSL feature in SSLSocketListener's constructor; this enters right after it and starts
     * the listener the way HttpListener.configure does, serving the given context the way HttpListener.setHandler does.
     */
    public static HttpAdapter startHttps(HttpListenerPolicy listener, ContextDefinition context) throws Exception {
        SslTerminationPolicy ssl = SecurityPolicyManager.getInstance().getSslTerminationPolicy(listener.getListenerSSLPolicyName());
        HttpAdapter adapter = new HttpAdapter.Builder().setHost("127.0.0.1").setPort(listener.getListenerPort())
                .setSslTerminationPolicy(ssl).setTrustedKeyPair(SslUtils.resolveKeyPair(ssl)).setName("AbstractListenerPolicy")
                .setMinThreads(2).setMaxThreads(ListenerDefaults.getMaxThreads()).setMaxIdleTimeMs(ListenerDefaults.getIdleTimeout())
                .setLowResources(16).setListener(new SSLSocketListener(ssl, false)).setSessionsEnabled(true).build();
        adapter.installErrorHandler(listener);
        adapter.startListening();
        adapter.addServlet(listener.getReferenceName() + context.getContextName(), context.getContextKey(), context.isCaseSensitive(),
                context.isAllowWildCards(), context.getContextName(), HttpProxyReceiver.class.getName(), null,
                HttpAuthHelper.buildPolicyParameters(context, listener));
        return adapter;
    }

    /** HTTPS termination with a key pair of ours. */
    @Test
    public void httpsListenerTerminatesWithOwnKeyPair() throws Exception {
        HttpListenerPolicy listener = new HttpListenerPolicy();
        X509Certificate cert = useOwnKeyPair(listener, "httpsKey");
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("httpsTermination", listener, backend);
        HttpAdapter adapter = startHttps(listener, new ContextDefinition(vd));
        try {
            seen.clear();
            HttpsURLConnection con = (HttpsURLConnection) GatewayTestServer.post("https://127.0.0.1:" + listener.getListenerPort() + "/httpsTermination", "<order>2</order>");
            assertEquals(200, con.getResponseCode());
            assertEquals(cert, con.getServerCertificates()[0]);
            assertEquals("backend:<order>2</order>", new String(GatewayTestServer.readAll(con.getInputStream()), "UTF-8"));
            assertEquals("/echo", seen.get(0).uri);
        } finally {
            adapter.stopListening();
            adapter.destroy();
        }
    }

    static String taskList(String name, AbstractTask... tasks) throws Exception {
        TaskListManager tlm = TaskListManager.getInstance();
        TaskList list = tlm.createTaskList(name);
        for (AbstractTask task : tasks) {
            task.setReferenceName(tlm.uniqueTaskName(name + task.getClass().getSimpleName()));
            task.setDisplayName(task.getReferenceName());
            task.setEnabled(true);
            tlm.addTask(task);
            list.addTaskReferenceName(task.getReferenceName());
        }
        tlm.addTaskList(list);
        return list.getReferenceName();
    }

    private static Identify identify(String xpath) {
        Identify identify = new Identify();
        identify.addXPath(new XPath(xpath, Collections.<String, String>emptyMap()));
        return identify;
    }

    /** The task list group identifies the document, the matching list routes it, the access log records the request. */
    @Test
    public void documentIdentifiedRoutedAndLogged() throws Exception {
        List<GatewayTestServer.Seen> seenB = GatewayTestServer.newLog();
        HttpServer backendB = GatewayTestServer.backend(seenB);
        List<String> accessLines = new CopyOnWriteArrayList<>();
        Handler access = new Handler() {
            public void publish(LogRecord record) { accessLines.add(new SimpleFormatter().formatMessage(record)); }
            public void flush() { }
            public void close() { }
        };
        LoggingManager.getInstance().getAccessLogger().addHandler(access);
        try {
            CommunicationManager cm = CommunicationManager.getInstance();
            HttpRemotePolicy remoteB = new HttpRemotePolicy();
            remoteB.setReferenceName("routingRemoteB");
            remoteB.setDisplayName("routingRemoteB");
            remoteB.setRemoteServerIp("127.0.0.1");
            remoteB.setRemoteServerPort(backendB.getAddress().getPort());
            remoteB.setEnabled(true);
            cm.addHttpRemotePolicy(remoteB);
            Route route = new Route();
            route.setAction(Route.Action.OVERRIDE);
            route.setRemotePolicyName("routingRemoteB");
            route.setRemotePolicyEnabled(true);
            String orders = taskList("routingOrders", identify("/order"), route);
            String invoices = taskList("routingInvoices", identify("/invoice"));
            TaskListManager tlm = TaskListManager.getInstance();
            TaskListGroup group = tlm.createTaskListGroup("routingGroup", new String[] {invoices, orders}, false);
            tlm.addTaskListGroup(group);

            HttpListenerPolicy listener = new HttpListenerPolicy();
            listener.setEnabled(true);
            FSVirtualDirectoryNode vd = GatewayTestServer.proxy("routing", listener, backend);
            vd.setRequestProcessName(group.getReferenceName());
            vd.setRequestProcessType(ProcessType.TASK_LIST_GROUP);
            NamespaceManager.getInstance().persistNode(vd);
            seen.clear();

            String url = "http://127.0.0.1:" + listener.getListenerPort() + "/routing";
            HttpURLConnection order = GatewayTestServer.post(url, "<order>3</order>");
            assertEquals(200, order.getResponseCode());
            assertEquals("backend:<order>3</order>", new String(GatewayTestServer.readAll(order.getInputStream()), "UTF-8"));
            HttpURLConnection invoice = GatewayTestServer.post(url, "<invoice>4</invoice>");
            assertEquals(200, invoice.getResponseCode());
            assertEquals(1, seenB.size());
            assertEquals("<order>3</order>", seenB.get(0).body);
            assertEquals(1, seen.size());
            assertEquals("<invoice>4</invoice>", seen.get(0).body);
            assertTrue(accessLines.toString(), accessLines.stream().anyMatch(line -> line.contains("POST /routing HTTP/1.1 200")));
        } finally {
            LoggingManager.getInstance().getAccessLogger().removeHandler(access);
            backendB.stop(0);
        }
    }

    /** A remote policy with an HTTP proxy policy sends its requests through that forward proxy. */
    @Test
    public void remoteGoesThroughForwardProxyPolicy() throws Exception {
        List<GatewayTestServer.Seen> proxied = GatewayTestServer.newLog();
        HttpServer forwardProxy = GatewayTestServer.backend(proxied);
        try {
            ProxyPolicy proxyPolicy = new ProxyPolicy();
            proxyPolicy.setReferenceName("forwardProxy");
            proxyPolicy.setDisplayName("forwardProxy");
            proxyPolicy.setHostname("127.0.0.1");
            proxyPolicy.setPort(forwardProxy.getAddress().getPort());
            CommunicationManager.getInstance().addProxyPolicy(proxyPolicy);
            HttpListenerPolicy listener = new HttpListenerPolicy();
            listener.setEnabled(true);
            GatewayTestServer.proxy("viaProxy", listener, backend);
            HttpRemotePolicy remote = CommunicationManager.getInstance().getHttpRemotePolicy("viaProxyRemote");
            remote.setUseProxy(true);
            remote.setProxyPolicy("forwardProxy");
            CommunicationManager.getInstance().modifyHttpRemotePolicy(remote);
            seen.clear();

            HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + listener.getListenerPort() + "/viaProxy", "<order>9</order>");
            assertEquals(200, con.getResponseCode());
            assertEquals(0, seen.size());
            assertEquals(1, proxied.size());
            assertEquals("http://127.0.0.1:" + backend.getAddress().getPort() + "/echo", proxied.get(0).uri);
        } finally {
            forwardProxy.stop(0);
        }
    }

    /** A request filter policy of ours allowing the methods a REST client sends, and JSON. */
    private static String restFilterPolicy() throws Exception {
        RequestManager rm = RequestManager.getInstance();
        RequestFilterPolicy policy = rm.createPolicy("restMethods");
        RequestFilter methods = new RequestFilter();
        methods.setName("Methods");
        methods.setExpression("(method == \"GET\") || (method == \"HEAD\") || (method == \"POST\") || (method == \"PUT\") || (method == \"DELETE\")");
        methods.setRequestHandlerType(RequestHandlerType.SIMPLE);
        methods.setEnabled(true);
        policy.setRequestFilters(new RequestFilter[] {methods, RequestFilterFactory.createFilter(RequestFilterFactory.RequestFilterType.JSON)});
        rm.addRequestFilterPolicy(policy);
        return policy.getReferenceName();
    }

    private static HttpURLConnection send(String method, String url, String json) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new java.net.URL(url).openConnection();
        con.setRequestMethod(method);
        con.setInstanceFollowRedirects(false);
        if (json != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.getOutputStream().write(json.getBytes("UTF-8"));
        }
        return con;
    }

    /** A REST filter naming a parameter passes that parameter's value on as the document. */
    @Test
    public void restFilterPassesTheNamedParameterOnAsTheDocument() throws Exception {
        RequestManager rm = RequestManager.getInstance();
        RequestFilterPolicy policy = rm.createPolicy("restParameter");
        RequestFilter rest = RequestFilterFactory.createFilter(RequestFilterFactory.RequestFilterType.REST_DISABLED);
        rest.setEnabled(true);
        rest.setHandlerArgs("doc");
        // CRUD takes the backend's answer
        policy.setRequestFilters(new RequestFilter[] {rest, RequestFilterFactory.createFilter(RequestFilterFactory.RequestFilterType.CRUD)});
        rm.addRequestFilterPolicy(policy);
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("restDocument", listener, backend);
        vd.setRequestFilterPolicy(policy.getReferenceName());
        NamespaceManager.getInstance().persistNode(vd);
        seen.clear();

        HttpURLConnection con = send("GET", "http://127.0.0.1:" + listener.getListenerPort() + "/restDocument?doc=%3Corder%3E5%3C%2Forder%3E", null);
        assertEquals(200, con.getResponseCode());
        assertEquals(1, seen.size());
        assertEquals("<order>5</order>", seen.get(0).body);
    }

    /** GET with a query, HEAD, and requests below the directory reach the backend below its remote path; its status and headers come back. */
    @Test
    public void restRequestsBelowTheDirectoryKeepTheBackendStatus() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        HttpServer api = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            got.add(exchange.getRequestMethod() + " " + uri + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(GatewayTestServer.readAll(exchange.getRequestBody()), "UTF-8"));
            byte[] body = "{\"ok\":true}".getBytes("UTF-8");
            int status = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                status = 201;
                exchange.getResponseHeaders().add("Location", "/api/v2/pallets/P-89");
            } else if ("DELETE".equals(exchange.getRequestMethod())) {
                status = 204;
                body = new byte[0];
            } else if (uri.endsWith("/missing")) {
                status = 404;
                body = "{\"error\":\"no such pallet\"}".getBytes("UTF-8");
            } else if (uri.endsWith("/old")) {
                status = 302;
                exchange.getResponseHeaders().add("Location", "/api/v2/new");
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        try {
            HttpListenerPolicy listener = new HttpListenerPolicy();
            listener.setEnabled(true);
            FSVirtualDirectoryNode vd = GatewayTestServer.proxy("palletApi", listener, api);
            vd.setPath("/depot");
            vd.setRemotePath("/api/v2");
            vd.setRequestFilterPolicy(restFilterPolicy());
            NamespaceManager.getInstance().persistNode(vd);
            String url = "http://127.0.0.1:" + listener.getListenerPort() + "/depot";

            HttpURLConnection get = send("GET", url + "?sku=LX-204", null);
            assertEquals(200, get.getResponseCode());
            assertEquals("{\"ok\":true}", new String(GatewayTestServer.readAll(get.getInputStream()), "UTF-8"));
            assertEquals(200, send("HEAD", url, null).getResponseCode());
            assertEquals(200, send("GET", url + "/pallets/P-88", null).getResponseCode());
            HttpURLConnection post = send("POST", url + "/pallets", "{\"id\":\"P-89\"}");
            assertEquals(201, post.getResponseCode());
            assertEquals("/api/v2/pallets/P-89", post.getHeaderField("Location"));
            assertEquals(200, send("PUT", url + "/items/77", "{\"qty\":3}").getResponseCode());
            assertEquals(204, send("DELETE", url + "/items/77", null).getResponseCode());
            HttpURLConnection missing = send("GET", url + "/pallets/missing", null);
            assertEquals(404, missing.getResponseCode());
            assertEquals("{\"error\":\"no such pallet\"}", new String(GatewayTestServer.readAll(missing.getErrorStream()), "UTF-8"));
            HttpURLConnection moved = send("GET", url + "/old", null);
            assertEquals(302, moved.getResponseCode());
            assertEquals("/api/v2/new", moved.getHeaderField("Location"));

            assertEquals(Arrays.asList("GET /api/v2?sku=LX-204 null ", "HEAD /api/v2 null ", "GET /api/v2/pallets/P-88 null ",
                    "POST /api/v2/pallets application/json {\"id\":\"P-89\"}", "PUT /api/v2/items/77 application/json {\"qty\":3}",
                    "DELETE /api/v2/items/77 null ", "GET /api/v2/pallets/missing null ", "GET /api/v2/old null "), got);
            // a directory disabled (on an edited copy, as its page saves it) no longer answers, below it neither
            FSVirtualDirectoryNode disabled = vd.clone();
            disabled.setEnabled(false);
            NamespaceManager.getInstance().persistNode(disabled);
            assertEquals(404, send("GET", url + "/pallets/P-88", null).getResponseCode());
            assertEquals(8, got.size());
        } finally {
            api.stop(0);
        }
    }

    /** A redirect task answers the client with 302 and its Location; the backend sees nothing. */
    @Test
    public void redirectTaskAnswersWithoutForwarding() throws Exception {
        Redirect redirect = new Redirect();
        redirect.setLocation("http://127.0.0.1:9/newdesk/orders");
        HttpListenerPolicy listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("redirect", listener, backend);
        vd.setRequestProcessName(taskList("redirectRequest", redirect));
        vd.setRequestProcessType(ProcessType.TASK_LIST);
        NamespaceManager.getInstance().persistNode(vd);
        seen.clear();

        HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + listener.getListenerPort() + "/redirect", "<order>11</order>");
        con.setInstanceFollowRedirects(false);
        assertEquals(302, con.getResponseCode());
        assertEquals("http://127.0.0.1:9/newdesk/orders", con.getHeaderField("Location"));
        assertEquals(0, seen.size());
    }

    /** An enrich task whose enrich path answers 404 refuses the request unless told to ignore HTTP errors. */
    @Test
    public void enrichPathAnswering404RefusesTheRequest() throws Exception {
        HttpServer lookup = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        lookup.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        lookup.start();
        try {
            EnrichMessage enrich = new EnrichMessage();
            enrich.setRemotePolicyName(GatewayTestServer.remote("enrichLookup", lookup));
            enrich.setRemotePath("/customers/404");
            HttpListenerPolicy listener = new HttpListenerPolicy();
            listener.setEnabled(true);
            FSVirtualDirectoryNode vd = GatewayTestServer.proxy("enrich", listener, backend);
            String list = taskList("enrichRequest", enrich);
            vd.setRequestProcessName(list);
            vd.setRequestProcessType(ProcessType.TASK_LIST);
            NamespaceManager.getInstance().persistNode(vd);
            seen.clear();
            String url = "http://127.0.0.1:" + listener.getListenerPort() + "/enrich";

            assertEquals(500, GatewayTestServer.post(url, "<order>12</order>").getResponseCode());
            assertEquals(0, seen.size());
            enrich.setIgnoreHttpErrors(true);
            enrich.setTaskListReferenceName(list);
            TaskListManager.getInstance().modifyTask(enrich);
            assertEquals(200, GatewayTestServer.post(url, "<order>13</order>").getResponseCode());
            assertEquals(1, seen.size());
        } finally {
            lookup.stop(0);
        }
    }
}
