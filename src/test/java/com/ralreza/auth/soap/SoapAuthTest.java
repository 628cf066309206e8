/*
 * Runs a small HTTP server as a WS-Trust STS and a recording backend, registers a SoapAuthPolicy
 * that reaches the STS through an HttpRemotePolicy, and puts a basic-auth directory behind an ACL
 * for the policy's group. The STS answers with a SAML 1.1 assertion only for one user and password
 * and with a SOAP fault otherwise, so one login is forwarded to the backend and the other gets
 * 401.
 */
package com.ralreza.auth.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.auth.login.LoginModuleRegistry;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.webservice.sts.StsPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.access.Permissions;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/** Gateway requests authenticated by a SOAP (WS-Trust) auth policy against an STS of ours. */
public class SoapAuthTest {

    @BeforeClass
    public static void startServer() throws Exception {
        GatewayTestServer.start();
    }

    /**
     * SOAP (WS-Trust) auth: a BASIC login on a directory whose ACL names the policy's group is sent to our STS as a username
     * token; its SAML answer lets marta in, its fault refuses kees.
     */
    @Test
    public void soapAuthAsksTheStsWithTheUsernameToken() throws Exception {
        // Holds each STS request body in order; it is thread-safe because the handler runs on the
        // HTTP server's threads.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port, and backlog 0 uses the system default.
        HttpServer sts = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path, including the policy's /sts.
        sts.createContext("/", exchange -> {
            String request = new String(GatewayTestServer.readAll(exchange.getRequestBody()), "UTF-8");
            asked.add(request);
            // Set a minute in the past so the assertion's NotBefore and instants are already
            // reached when the gateway checks them; the assertion stays valid until ten minutes
            // from now.
            String now = Instant.now().minusSeconds(60).toString();
            // Matches element text, so only a request whose username and password are each the
            // whole content of an element gets the assertion.
            String body = request.contains(">marta<") && request.contains(">marta-pass-1<")
                ? "<wst:RequestSecurityTokenResponseCollection xmlns:wst='http://docs.oasis-open.org/ws-sx/ws-trust/200512'>"
                    + "<wst:RequestSecurityTokenResponse><wst:RequestedSecurityToken>"
                    + "<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:1.0:assertion' MajorVersion='1' MinorVersion='1'"
                    + " AssertionID='_martaAssertion' Issuer='harbourSts' IssueInstant='" + now + "'>"
                    + "<saml:Conditions NotBefore='" + now + "' NotOnOrAfter='" + Instant.now().plusSeconds(600) + "'/>"
                    + "<saml:AuthenticationStatement AuthenticationMethod='urn:oasis:names:tc:SAML:1.0:am:password' AuthenticationInstant='" + now + "'>"
                    + "<saml:Subject><saml:NameIdentifier>marta</saml:NameIdentifier></saml:Subject></saml:AuthenticationStatement>"
                    + "</saml:Assertion></wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse></wst:RequestSecurityTokenResponseCollection>"
                : "<s:Fault><faultcode>s:Client</faultcode><faultstring>wrong password</faultstring></s:Fault>";
            byte[] answer = ("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>" + body + "</s:Body></s:Envelope>").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            // A fault goes out with status 500 and the assertion with 200; the length is the byte
            // count of the encoded answer.
            exchange.sendResponseHeaders(body.startsWith("<s:Fault") ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            // Closing completes the exchange.
            exchange.close();
        });
        sts.start();
        // This backend belongs to this test alone and is stopped in finally.
        List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();
        HttpServer backend = GatewayTestServer.backend(seen);
        try {
            HttpRemotePolicy toSts = new HttpRemotePolicy();
            toSts.setReferenceName("harbourStsRemote");
            toSts.setDisplayName("harbourStsRemote");
            toSts.setRemoteServerIp("127.0.0.1");
            // The policy reaches the STS only through this remote policy, which it names by
            // reference name.
            toSts.setRemoteServerPort(sts.getAddress().getPort());
            toSts.setEnabled(true);
            CommunicationManager.getInstance().addHttpRemotePolicy(toSts);
            SoapAuthPolicy policy = new SoapAuthPolicy();
            policy.setReferenceName("harbourSts");
            policy.setDisplayName("harbourSts");
            policy.setRemotePolicyName("harbourStsRemote");
            policy.setRemotePath("/sts");
            // Set on the policy; the STS here ignores both and answers by user and password alone.
            policy.setAppliesTo("http://127.0.0.1/orders");
            policy.setTokenType(StsPolicy.TokenType.SAML11.getUri());
            SoapAuthManager.getInstance().addSoapAuthPolicy(policy);
            // what the manager does past its SOAP_AUTH licence check
            LoginModuleRegistry.getInstance().register("forum", new SoapAuthenticator());
            AclPolicy acl = new AclPolicy();
            acl.setPolicyName("harbourAcl");
            // Users the policy authenticates are expected to carry the group WS_TRUST_PREFIX plus
            // the policy name, which this ACL grants EXEC.
            acl.addGroup(SoapAuthManager.WS_TRUST_PREFIX + "harbourSts", new Permissions(Permissions.EXEC));
            AccessManager.getInstance().addAclPolicy(acl);
            HttpListenerPolicy listener = new HttpListenerPolicy();
            listener.setEnabled(true);
            FSVirtualDirectoryNode vd = GatewayTestServer.proxy("harbour", listener, backend);
            // Basic auth on the directory supplies the user and password that are sent to the STS.
            vd.setUseListenerAuth(false);
            vd.setUseBasicAuth(true);
            vd.setRequireAuth(true);
            vd.setAclPolicyName("harbourAcl");
            NamespaceManager.getInstance().persistNode(vd);

            String url = "http://127.0.0.1:" + listener.getListenerPort() + "/harbour";
            // The good login is forwarded once, after the STS accepted it.
            assertEquals(200, basicPost(url, "marta", "marta-pass-1").getResponseCode());
            assertEquals(1, seen.size());
            // The STS received the basic-auth user as a WS-Security Username.
            assertTrue(asked.get(0), asked.get(0).contains("<wsse:Username>marta</wsse:Username>"));
            assertEquals(401, basicPost(url, "kees", "wrong").getResponseCode());
            // Two STS requests show that the bad login was also sent there and refused by the
            // fault answer, while the backend count stays at one.
            assertEquals(2, asked.size());
            assertEquals(1, seen.size());
        } finally {
            // Both servers stop even when an assertion fails.
            backend.stop(0);
            sts.stop(0);
        }
    }

    /**
     * No request method is set, because HttpURLConnection switches from GET to POST when the
     * output stream is used.
     */
    private static HttpURLConnection basicPost(String url, String user, String password) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/xml");
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
        con.getOutputStream().write("<order>58</order>".getBytes("UTF-8"));
        return con;
    }
}
