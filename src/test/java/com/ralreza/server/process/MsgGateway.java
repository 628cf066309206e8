/*
 * Boots the server once per JVM and offers helpers for the messaging tests. start reads the
 * provider list from pom.xml and advances each manager in order up to the communication manager.
 * add registers an enabled network policy. bind creates a numbered project with a proxy virtual
 * directory at the root path, and freePort finds an unused port.
 */
package com.ralreza.server.process;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeFactory;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.util.SystemUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server for the messaging tests, in the test JVM: the providers of the jar's manifest (from
 * pom.xml) up to the communication manager, started in load order on a fresh base directory, and
 * projects made the way NamespaceManager.createNode makes them after its licence check.
 */
public final class MsgGateway {
  /**
   * Set at the end of start so that later calls return at once; start is synchronized, so
   * concurrent first calls cannot both boot.
   */
  private static boolean started;
  /**
   * A counter that numbers the projects bind creates, so that project1, project2 and so on never
   * share a name.
   */
  private static int projects;

  private MsgGateway() {
  }

  public static synchronized void start() throws Exception {
    if (started) {
      return;
    }
    // The base directory is set first, before the license manager or any provider is created.
    XmlServer.setBaseDirectory(Files.createTempDirectory("msg-gw").toString());
    LicenseManagerFactory.getLicenseManagerInstance();
    String pom = new String(Files.readAllBytes(Paths.get("pom.xml")), StandardCharsets.UTF_8);
    // pom.xml must contain a PSC_PROVIDERS element; its text is split on whitespace into class
    // names.
    Matcher m = Pattern.compile("<PSC_PROVIDERS>([^<]*)</PSC_PROVIDERS>").matcher(pom);
    m.find();
    for (String name : m.group(1).trim().split("\\s+")) {
      // Names ending in ApplianceManager or AdminServer are not started. The loop stops after
      // CommunicationManager, so names listed after it are never advanced.
      if (!name.endsWith("ApplianceManager") && !name.endsWith("AdminServer")) {
        SystemUtil.instantiateManager(name).advance();
      }
      if (name.endsWith("CommunicationManager")) {
        break;
      }
    }
    started = true;
  }

  /** Stores and starts a policy as the web admin's save does. */
  public static void add(AbstractNetworkPolicy policy, String name) throws Exception {
    policy.setReferenceName(name);
    policy.setEnabled(true);
    CommunicationManager.getInstance().addNetworkPolicy(policy);
  }

  /** A new XML project whose virtual directory binds the listener to the remote. */
  public static FSVirtualDirectoryNode bind(String listener, String remote) throws Exception {
    NamespaceManager nm = NamespaceManager.getInstance();
    Node project = NodeFactory.create(NodeType.FS_PROJECT_NODE);
    project.setDisplayName("project" + (++projects));
    nm.addNode(project, null);
    NamespaceStore.saveNode(project, false);
    FSVirtualDirectoryNode vd = (FSVirtualDirectoryNode) NodeFactory.create(NodeType.FS_VIRTUAL_DIRECTORY_NODE);
    vd.setDisplayName(project.getDisplayName() + "-dir");
    vd.setListenerPolicyName(listener);
    vd.setUseRemotePolicy(true);
    vd.setRemotePolicyName(remote);
    vd.setProxyMode(true);
    vd.setPath("/");
    vd.setEnabled(true);
    nm.addNode(vd, project);
    nm.saveNode(vd, false);
    return vd;
  }

  public static int freePort() throws IOException {
    // Binding port 0 lets the system pick a free port; the socket is closed before its number is
    // returned.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }
}
