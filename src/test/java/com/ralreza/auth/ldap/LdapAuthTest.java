/*
 * Starts an in-memory LDAP directory with one user and one group, a backend that records what
 * reaches it, an LDAP policy, and an ACL granting EXEC to the policy's group. Requests then take
 * two gateway paths: ldapBasic with HTTP basic auth, and ldapWss, where an Identity task in a task
 * list checks a WS-Security username token. All tests share the seen list, so each test clears it
 * before counting backend hits.
 */
package com.ralreza.auth.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.Identity;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.QueryLdap;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.access.Permissions;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Gateway requests authenticated against an LDAP directory (HTTP basic on the virtual directory, a WS-Security
 * username token through the Identity task), each passing an ACL of the policy's LDAP group; LDAP group lookups.
 */
public class LdapAuthTest {

    private static InMemoryDirectoryServer ldap;
    private static HttpServer backend;
    /**
     * Every request the backend answers is added here. A count that does not grow after a refused
     * request shows the request never left the gateway.
     */
    private static final List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();
    private static HttpListenerPolicy listener;

    @BeforeClass
    public static void startHosts() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // The bind identity the policy uses to search the directory.
        config.addAdditionalBindCredentials("cn=Directory Manager", "manager");
        // Port 0 lets the system choose; the policy reads the real port from getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        // Entries are added parent first, because the directory rejects an entry whose parent is
        // missing.
        ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice",
                "sn: Smith", "mail: alice@example.com", "userPassword: wonderland");
        ldap.add("dn: cn=staff,dc=example,dc=com", "objectClass: groupOfUniqueNames", "cn: staff",
                "uniqueMember: uid=alice,ou=people,dc=example,dc=com");
        // Starts accepting connections only once the data is in place.
        ldap.startListening();

        GatewayTestServer.start();
        backend = GatewayTestServer.backend(seen);
        LdapPolicy policy = new LdapPolicy();
        policy.setReferenceName("corpLdap");
        policy.setDisplayName("corpLdap");
        policy.setHost("127.0.0.1");
        policy.setPort(ldap.getListenPort());
        policy.setPrincipal("cn=Directory Manager");
        policy.setPassword("manager");
        // Searches start at the directory's base entry.
        policy.setContext("dc=example,dc=com");
        policy.setEnabled(true);
        LdapManager.getInstance().addLdapPolicy(policy);

        listener = new HttpListenerPolicy();
        listener.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("ldapBasic", listener, backend);
        // Listener-level auth is off and basic auth is required on this directory, so credentials
        // come from the request's Authorization header.
        vd.setUseListenerAuth(false);
        vd.setUseBasicAuth(true);
        vd.setRequireAuth(true);
        AclPolicy acl = new AclPolicy();
        acl.setPolicyName("ldapUsers");
        // The group name is LdapManager.GROUP_NAME_PREFIX followed by the policy's reference name;
        // the tests expect users that this policy authenticates to belong to it.
        acl.addGroup(LdapManager.GROUP_NAME_PREFIX + "corpLdap", new Permissions(Permissions.EXEC));
        AccessManager.getInstance().addAclPolicy(acl);
        vd.setAclPolicyName("ldapUsers");
        // Saved only after the ACL name and the auth flags are set.
        NamespaceManager.getInstance().persistNode(vd);
    }

    /**
     * Built inside the test that uses it: an Identity task that takes username tokens and checks
     * the ldapUsers ACL, a one-task list, and a new listener whose ldapWss directory runs that
     * list on requests.
     */
    private static HttpListenerPolicy wssListener() throws Exception {
        TaskListManager tlm = TaskListManager.getInstance();
        Identity identity = new Identity();
        // uniqueTaskName gives a name not yet taken, so adding the task does not clash with
        // existing tasks.
        identity.setReferenceName(tlm.uniqueTaskName("ldapWss"));
        identity.setDisplayName(identity.getReferenceName());
        identity.setEnabled(true);
        identity.setIdMechanism(Identity.WS_SECURITY);
        identity.setWssTokenType("username");
        identity.setAclPolicy("ldapUsers");
        tlm.addTask(identity);
        TaskList list = tlm.createTaskList("ldapWssList");
        list.addTaskReferenceName(identity.getReferenceName());
        tlm.addTaskList(list);
        HttpListenerPolicy wss = new HttpListenerPolicy();
        wss.setEnabled(true);
        FSVirtualDirectoryNode vd = GatewayTestServer.proxy("ldapWss", wss, backend);
        vd.setRequestProcessName(list.getReferenceName());
        vd.setRequestProcessType(ProcessType.TASK_LIST);
        NamespaceManager.getInstance().persistNode(vd);
        return wss;
    }

    /**
     * User and password go into the XML unescaped, so they must not contain markup characters such
     * as < or &.
     */
    private static String soap(String user, String password) {
        return "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Header>"
                + "<wsse:Security xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>"
                + "<wsse:UsernameToken><wsse:Username>" + user + "</wsse:Username>"
                + "<wsse:Password Type='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText'>"
                + password + "</wsse:Password></wsse:UsernameToken></wsse:Security></s:Header>"
                + "<s:Body><order>2</order></s:Body></s:Envelope>";
    }

    @Test
    public void wsSecurityUsernameTokenIsCheckedAgainstTheDirectory() throws Exception {
        HttpListenerPolicy wss = wssListener();
        String url = "http://127.0.0.1:" + wss.getListenerPort() + "/ldapWss";
        seen.clear();
        HttpURLConnection ok = GatewayTestServer.post(url, soap("alice", "wonderland"));
        // Success, with exactly one request forwarded.
        assertEquals(200, ok.getResponseCode());
        assertEquals(1, seen.size());

        HttpURLConnection refused = GatewayTestServer.post(url, soap("alice", "looking-glass"));
        assertEquals(500, refused.getResponseCode());
        // For an error status, HttpURLConnection gives the body through getErrorStream;
        // getInputStream would throw.
        String fault = new String(GatewayTestServer.readAll(refused.getErrorStream()), "UTF-8");
        assertTrue(fault, fault.contains("wsse:FailedAuthentication"));
        // Still one, because the refused message was not forwarded.
        assertEquals(1, seen.size());
    }

    @AfterClass
    public static void stopHosts() {
        backend.stop(0);
        // Passing true also closes open client connections.
        ldap.shutDown(true);
    }

    /**
     * The body is buffered, and the request goes out when the caller first reads the response.
     */
    private static HttpURLConnection post(String user, String password) throws Exception {
        String url = "http://127.0.0.1:" + listener.getListenerPort() + "/ldapBasic";
        HttpURLConnection con = (HttpURLConnection) new java.net.URL(url).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/xml");
        // The header value is the Base64 of user:password encoded in UTF-8.
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
        con.getOutputStream().write("<order>1</order>".getBytes("UTF-8"));
        return con;
    }

    @Test
    public void directoryUserPassesAndWrongPasswordIsRefused() throws Exception {
        seen.clear();
        HttpURLConnection ok = post("alice", "wonderland");
        assertEquals(200, ok.getResponseCode());
        // The backend answers with backend: followed by the body it received.
        assertEquals("backend:<order>1</order>", new String(GatewayTestServer.readAll(ok.getInputStream()), "UTF-8"));
        assertEquals(1, seen.size());

        HttpURLConnection refused = post("alice", "looking-glass");
        // A wrong basic password yields 401, and the request is not forwarded.
        assertEquals(401, refused.getResponseCode());
        assertEquals(1, seen.size());
    }

    @Test
    public void groupLookupFindsTheUsersGroups() throws Exception {
        QueryLdap query = new QueryLdap();
        query.setLdapPolicy("corpLdap");
        // {0} is replaced by the value of the state attribute named by setFilterAttribute, here
        // the user's DN.
        query.setFilter("(&(objectClass=groupOfUniqueNames)(uniqueMember={0}))");
        query.setFilterAttribute("userDn");
        // The cn values found are stored in the state under cn.
        query.setAttributes("cn");
        ProcessState state = new ProcessState();
        state.setAttribute("userDn", "uid=alice,ou=people,dc=example,dc=com");
        // The message body is a minimal document; the filter input comes from the state.
        query.execute(new DataFunnel("<a/>".getBytes("UTF-8"), null), state);
        assertEquals("staff", state.getAttributeAsString("cn"));

        ProcessState nobody = new ProcessState();
        nobody.setAttribute("userDn", "uid=bob,ou=people,dc=example,dc=com");
        query.execute(new DataFunnel("<a/>".getBytes("UTF-8"), null), nobody);
        // With no matching group, the state's cn reads as an empty string.
        assertEquals("", nobody.getAttributeAsString("cn"));
    }
}
