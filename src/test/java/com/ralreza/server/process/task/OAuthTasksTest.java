/*
 * Tests OAuthServer's endpoints and the OAuth mode of Identity without going through execute.
 * endpoint invokes the private process method by reflection with the static policy, so that policy
 * is never stored in a manager. start builds the policy: client7 may use client_credentials with
 * scope orders and gets JWT access tokens signed RS256 with oauthKey. The first test gets a token
 * and reads the published key set. It serves that key set from a local HttpServer behind the
 * remote policy jwksRemote, then lets resourceIdentity validate the token and a tampered copy. The
 * second test shows that a wrong secret is refused.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.security.oauth.ClientAuthenticationMode;
import com.ralreza.server.security.oauth.OAuthPolicy;
import com.ralreza.server.security.oauth.OAuthProvider;
import com.ralreza.util.resources.ResourceBundleWrapper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OAuth server behind its licence check (execute checks the OAUTH feature, runs the request task list, then hands the
 * request to process, which serves the policy's endpoints): the token endpoint issues a signed JWT access token to a
 * client with client credentials, and the OAuth identity task of a resource side validates it with the published keys.
 */
public class OAuthTasksTest {

  @BeforeClass
  public static void start() throws Exception {
    GatewayTestServer.start();
    XmlSecurityTasksTest.keyPair("oauth");
    OAuthPolicy policy = new OAuthPolicy();
    policy.setReferenceName("oauthPolicy");
    policy.setDisplayName("oauthPolicy");
    policy.setClientAuthenticationMode(ClientAuthenticationMode.SPECIFIED);
    OAuthPolicy.ClientInfo client = new OAuthPolicy.ClientInfo("client7", true, "secret-7");
    client.setGrants(new HashSet<>(Arrays.asList("client_credentials")));
    client.setScopes(Arrays.asList("orders"));
    policy.setClients(Arrays.asList(client));
    policy.setJwtAccessTokens(true);
    policy.setKeyPairAlias("oauthKey");
    policy.setJwsAlgorithm("RS256");
    policy.setIssuer("https://gw.example/oauth");
    // Assigned only once the policy is fully built; endpoint reads this field, so start must run
    // before any call.
    OAuthTasksTest.policy = policy;
  }

  /** The policy as the manager would hold it: storing one checks the licence (WebServiceManager.addOAuthPolicy). */
  static OAuthPolicy policy;

  /**
   * Only TOKEN_PATH is answered as POST; every other path goes through endpoint as GET.
   */
  static String token(String... params) throws Throwable {
    return endpoint(OAuthServer.TOKEN_PATH, params);
  }

  static String endpoint(String path, String... params) throws Throwable {
    OAuthServer server = new OAuthServer();
    server.setOAuthPolicyName("oauthPolicy");
    ProcessState state = new ProcessState();
    FSVirtualDirectoryNode vd = new FSVirtualDirectoryNode();
    vd.setRemotePath(path);
    state.setVirtualDirectoryNode(vd);
    state.setHttpMethod(path.equals(OAuthServer.TOKEN_PATH) ? "POST" : "GET");
    state.setContentType("application/x-www-form-urlencoded");
    // The arguments are name/value pairs and are passed as header values of the state while the
    // body stays empty; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < params.length; i += 2) {
      state.addHeaderValue(params[i], params[i + 1]);
    }
    // process writes its answer into this funnel, which is read back as UTF-8 at the end.
    DataFunnel funnel = new DataFunnel(new byte[0], null);
    Method process = OAuthServer.class.getDeclaredMethod("process", OAuthPolicy.class, DataFunnel.class, ProcessState.class);
    process.setAccessible(true);
    try {
      process.invoke(server, policy, funnel, state);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    return new String(funnel.getBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void clientCredentialsGetASignedJwtThatTheResourceSideAccepts() throws Throwable {
    JSONObject answer = new JSONObject(token("grant_type", "client_credentials", "client_id", "client7", "client_secret", "secret-7", "scope", "orders",
        "resource", "https://api.example/orders"));
    assertEquals("Bearer", answer.getString("token_type"));
    String jwt = answer.getString("access_token");
    // The second dot-separated segment of a JWT is its base64url claims. client_id is the
    // authenticated client, and aud is the resource the request asked for.
    JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
    assertEquals("client7", claims.getString("client_id"));
    assertEquals("https://api.example/orders", claims.getString("aud"));

    // the resource side checks the token against the key set the OAuth server publishes, fetched over HTTP
    String keys = endpoint(OAuthServer.KEYSTORE_PATH);
    // The published key set lists the signing key with the key-pair alias as its kid.
    assertEquals("oauthKey", new JSONObject(keys).getJSONArray("keys").getJSONObject(0).getString("kid"));
    HttpServer jwks = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    jwks.createContext("/keys", exchange -> {
      byte[] body = keys.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    jwks.start();
    try {
      HttpRemotePolicy remote = new HttpRemotePolicy();
      remote.setReferenceName("jwksRemote");
      remote.setDisplayName("jwksRemote");
      remote.setRemoteServerIp("127.0.0.1");
      remote.setRemoteServerPort(jwks.getAddress().getPort());
      remote.setEnabled(true);
      // resourceIdentity fetches the key set through this policy name at /keys, so the policy must
      // be registered before execute.
      CommunicationManager.getInstance().addHttpRemotePolicy(remote);
      ProcessState state = new ProcessState();
      // The token is handed to the identity task as the header value access_token.
      state.addHeaderValue("access_token", jwt);
      resourceIdentity().execute(new DataFunnel(new byte[0], null), state);
      // User info and user mapping are off, so the accepted user is the client the token names,
      // client7.
      assertEquals("client7", state.getAccessUser().getUsername());
      ProcessState tampered = new ProcessState();
      // The first four characters of the signature segment are replaced with AAAA and the header
      // and claims are kept, so only the signature check can reject it.
      tampered.addHeaderValue("access_token", jwt.substring(0, jwt.lastIndexOf('.') + 1) + "AAAA" + jwt.substring(jwt.lastIndexOf('.') + 5));
      try {
        resourceIdentity().execute(new DataFunnel(new byte[0], null), tampered);
        fail("a token with a bad signature was accepted");
      } catch (ProcessException e) {
        assertTrue(e.getMessage(), e.getMessage().endsWith(ResourceBundleWrapper.LOGGING.getString("JWS_INVALID_SIGNATURE")));
      }
    } finally {
      // The key server is stopped even when an assertion fails.
      jwks.stop(0);
    }
  }

  @Test
  public void wrongClientSecretIsRefused() throws Throwable {
    JSONObject refused = new JSONObject(token("grant_type", "client_credentials", "client_id", "client7", "client_secret", "wrong", "scope", "orders",
        "resource", "https://api.example/orders"));
    // A failed client authentication comes back as a JSON error body with invalid_client rather
    // than as an exception.
    assertEquals("invalid_client", refused.getString("error"));
  }

  /**
   * Builds an identity task that validates tokens against the key set fetched through jwksRemote.
   * It requires the issuer and the audience the token test asked for.
   */
  static Identity resourceIdentity() {
    Identity identity = new Identity();
    identity.setIdMechanism(Identity.OAUTH);
    identity.setOAuthProvider(OAuthProvider.OTHER);
    identity.setJwtAccessTokens(true);
    identity.setOpenIdKeyStoreRemotePolicyName("jwksRemote");
    identity.setOpenIdKeyStoreRemotePath("/keys");
    identity.setSamlCheckIssuerByName(true);
    identity.setSamlIssuers("https://gw.example/oauth");
    identity.setSamlCheckAudience(true);
    identity.setSamlAudience("https://api.example/orders");
    identity.setOAuthUserInfoEnabled(false);
    identity.setMapUser(false);
    return identity;
  }
}
