/*
 * Embeds an SNMP4J agent as one lazily created instance that answers SNMP v1, v2c and v3 requests
 * and sends traps. initialize builds the engine id, a message dispatcher, USM security, the MIB
 * objects on one DefaultMOServer, the VACM views and the trap target parameters, then binds a UDP
 * listener. The fields it fills (snmp, usm, vacm, targetMib, notificationOriginator,
 * transportMapping) are shared state that addUser, addTrapTargets, sendTrap, the system setters
 * and the listener methods read later, so those calls depend on initialize having run. The local
 * SNMP policy from SNMPManager supplies the port, the community string, the auth and privacy
 * protocols, and which SNMP versions get views.
 */
package com.ralreza.server.snmp;

import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.oid.Oid;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.AddressValidator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DefaultMOServer;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.NotificationOriginator;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.mo.snmp.NotificationOriginatorImpl;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.SNMPv2MIB;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpFrameworkMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.TransportDomains;
import org.snmp4j.agent.mo.snmp.UsmMIB;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The SnmpAgent provides an embedded SNMP agent to respond to SNMP manager
 * requests.
 * 
 */
public final class SnmpAgent {
  /**
   * Shared system logger; every message here is logged by a resource key, not by literal text.
   */
  private static final TypedLogger logger =
    LoggingManager.getInstance().getSystemLogger();

  // System Constants
  private static final int defaultPort = 161;
  /**
   * Port that addTrapTargets falls back to, through AddressValidator.getPort, when a trap target
   * string carries no port.
   */
  public static final int trapPort = 162;

  // Agent Branches
  private static final Oid internetOid = Oid.INTERNET;
  private static final Oid mib2Oid = Oid.SNMP_MIB_2;
  private static final Oid systemOid = Oid.SNMP_MIB_2_SYSTEM;
  private static final Oid forumSystemsOid = Oid.FORUM_SYSTEMS;
  private static final Oid hpHttpOid = Oid.HP_HTTP_MG_DEFAULT_URL_MIB;
  private static final Oid applianceOid = Oid.FORUM_SYSTEMS_APPLIANCE;
  private static final Oid softwarePortOid = Oid.FORUM_SYSTEMS_SOFTWARE_PORT;

  /**
   * Common prefix for the enterprise trap OIDs below; each one appends two sub-identifiers, so
   * rebootTrapOid is this arc followed by 1.20.
   */
  public static final int[] enterpriseArc = new int[] { 1, 3, 6, 1, 4, 1, 15418 };

  /**
   * Chosen once when the class loads and passed to SNMPv2MIB as the system object id, so a change
   * of appliance status needs a new JVM.
   */
  private static final Oid productOid = SystemUtil.isAppliance() ? applianceOid
      : softwarePortOid;

  // system information
  private static final String userAgent = ResourceBundleWrapper.LOGGING
      .getString("PXENG_USER_AGENT_VALUE") + " Agent";

  /**
   * Wrapped in an Integer32 and given as the third SNMPv2MIB constructor argument.
   */
  private static final int sysDescrLength = 72;

  // Names of V1/2c community, trap community, and group.
  private static final String v1CommunityName = "v1Public";
  /**
   * Used only as prefixes of VACM view names: "v2Public" + "Read" gives the view "v2PublicRead".
   * The community string that managers send comes from the policy instead.
   */
  private static final String v2CommunityName = "v2Public";

  private static final String secureName = "Secure";
  private static final String readName = "Read";
  private static final String writeName = "Write";
  private static final String trapName = "Trap";

  /**
   * VACM group names; configureViews maps the policy community string to the v1 and v2 groups, and
   * addUser maps each USM user to the v3 group.
   */
  private static final String v1GroupName = "SNMPv1Group";
  private static final String v2GroupName = "SNMPv2Group";
  private static final String v3GroupName = "SNMPv3Group";

  // trap targets information
  private static final String trapNotifierName = "TrapNotifier";
  /**
   * trapIdName is the tag on every trap target address and also the tag of the notify entry, which
   * is how notifications find their targets. v2cName names the target parameters set in
   * configureNotifications that each target refers to.
   */
  private static final String trapIdName = "TrapID";
  private static final String v2cName = "SNMPv2c";

  private static final String v2TrapIdName = "SNMPv2TrapID";

  /**
   * Passed with each target address as its timeout before a retry and its retry count.
   */
  private static final int trapTimeout = 2000;
  private static final int trapRetries = 3;

  /**
   * The reboot trap sits under sub-arc 1, while all other enterprise traps share sub-arc 2.
   */
  public static final OID rebootTrapOid = new OID(enterpriseArc, new int[] {
      1, 20 });
  public static final OID linkDownTrapOid = new OID(enterpriseArc, new int[] {
      2, 19 });
  public static final OID linkUpTrapOid = new OID(enterpriseArc, new int[] {
      2, 20 });
  public static final OID authFailureTrapOid = new OID(enterpriseArc,
      new int[] { 2, 21 });
  public static final OID egpNeighborLossTrapOid = new OID(enterpriseArc,
      new int[] { 2, 22 });
  public static final OID enterpriseSpecificTrapOid = new OID(enterpriseArc,
      new int[] { 2, 23 });

  /**
   * These continue the sub-arc 2 sequence after the enterprise-specific trap at 2.23.
   */
  public static final OID trapOid24 = new OID(enterpriseArc, new int[] { 2, 24 });
  public static final OID trapOid25 = new OID(enterpriseArc, new int[] { 2, 25 });
  public static final OID trapOid26 = new OID(enterpriseArc, new int[] { 2, 26 });

  /**
   * Built once per initialize and shared by MPv3, USM, the CommandProcessor, the community row and
   * every user that addUser localizes.
   */
  private OctetString engineId;
  private SNMPv2MIB snmpMib;
  private Snmp snmp;
  private USM usm;
  private VacmMIB vacm;
  private NotificationOriginator notificationOriginator;
  private SnmpTargetMIB targetMib;
  private DefaultUdpTransportMapping transportMapping;
  /**
   * Guards initialize against running twice. It turns true only after the listener is bound, and
   * stopListener clears it.
   */
  private boolean started;

  /**
   * Holds the one agent that getInstance creates.
   */
  private static SnmpAgent instance;

  /**
   * Synchronized, so concurrent first calls still create only one agent.
   */
  public static synchronized SnmpAgent getInstance() {
    if (instance == null) {
      instance = new SnmpAgent();
    }

    return instance;
  }

  /**
   * This method initializes the SNMP agent and starts its listener.
   * 
   */
  public synchronized void initialize() throws IOException {
    // A second call after a successful start does nothing, so no models, MIBs or listeners are
    // registered twice.
    if (started)
      return; // already started

    // Class id = 0x80001370 , Type = 02 ( IP Address )
    engineId = new OctetString(buildEngineId());

    // Registering the v1, v2c and v3 models lets one dispatcher accept all three message versions;
    // MPv3 needs the engine id built above.
    MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
    // add message processing models
    dispatcher.addMessageProcessingModel(new MPv1());
    dispatcher.addMessageProcessingModel(new MPv2c());
    MPv3 mpv3 = new MPv3(engineId.getValue());
    dispatcher.addMessageProcessingModel(mpv3);

    snmp = new Snmp(dispatcher);
    DefaultMOServer server = new DefaultMOServer();
    // Registers the default, empty context, which is the context every MIB below registers under
    // (null context in registerMOs).
    server.addContext(new OctetString());

    // The system description is the resource value followed by " Agent", encoded as UTF-8 by
    // toOctetString.
    snmpMib = new SNMPv2MIB(toOctetString(userAgent), productOid.getSnmp4jOID(),
        new Integer32(sysDescrLength));

    // add counter listeners
    dispatcher.addCounterListener(snmpMib);

    // This local shadows the static field named instance; here it is the SecurityProtocols
    // singleton.
    SecurityProtocols instance = SecurityProtocols.getInstance();

    // load the security protocols into the SNMP agent
    instance.addDefaultProtocols();
    // create the user based security model
    usm = new USM(instance, engineId, getBootCounter());

    // add user based security model to the SNMP
    SecurityModels.getInstance().addSecurityModel(usm);

    // The UsmMIB listens to the USM, so users that addUser adds later also show up in the MIB.
    UsmMIB mib = new UsmMIB(usm, instance);
    usm.addUsmUserListener(mib);

    // VACM checks access against the objects of the single server created above.
    vacm = new VacmMIB(new MOServer[] { server });

    targetMib = new SnmpTargetMIB(dispatcher);
    SnmpNotificationMIB notificationMib = new SnmpNotificationMIB();
    // The originator stamps notifications with the sysUpTime of snmpMib and picks targets through
    // targetMib and notificationMib.
    notificationOriginator = new NotificationOriginatorImpl(snmp, vacm,
        snmpMib.getSysUpTime(), targetMib, notificationMib);

    // The framework MIB reports the USM taken back out of mpv3, so it shares that model's engine
    // id.
    SnmpFrameworkMIB frameworkMib = new SnmpFrameworkMIB((USM) mpv3
        .getSecurityModel(SecurityModel.SECURITY_MODEL_USM),
        dispatcher.getTransportMappings());
    SnmpCommunityMIB communityMib = new SnmpCommunityMIB(targetMib);
    // The community row must exist before communityMib is registered and set as the coexistence
    // provider.
    addCommunityRow(communityMib);

    // Registrations run in order inside one try, so a DuplicateRegistrationException skips every
    // later registration in the block while initialize goes on.
    try {
      targetMib.registerMOs(server, null);
      notificationMib.registerMOs(server, null);
      vacm.registerMOs(server, null);
      mib.registerMOs(server, null);

      snmpMib.registerMOs(server, null);
      frameworkMib.registerMOs(server, null);

      // MIB table support
      new FirstCommonMib().registerMOs(server, null);
      new SecondCommonMib().registerMOs(server, null);
      new ThirdCommonMib().registerMOs(server, null);
      communityMib.registerMOs(server, null);

      // Appliance specific MIBs and tables
      if (SystemUtil.isAppliance()) {
        new FirstApplianceMib().registerMOs(server, null);
        new SecondApplianceMib().registerMOs(server, null);
        new ThirdApplianceMib().registerMOs(server, null);
        new FourthApplianceMib().registerMOs(server, null);
        new PortStatsGroup().registerMOs(server, null);
      }
    } catch (DuplicateRegistrationException e) {
      // The error is logged and not rethrown; the agent still starts with whatever was registered
      // before the failure.
      logger.severe("SNMP_REGISTRATION_ERROR", e);
    }

    CommandProcessor processor = new CommandProcessor(engineId);
    processor.addMOServer(server);

    // The community MIB maps an incoming v1 or v2c community to a security name and context
    // through the row that addCommunityRow added.
    processor.setCoexistenceProvider(communityMib);

    // Views and notification parameters are set before the processor gets the VACM and is added as
    // a responder, so the first request already sees them. Both need vacm and targetMib from
    // above.
    configureViews();
    configureNotifications(notificationMib);

    processor.setVacm(vacm);
    dispatcher.addCommandResponder(processor);

    // Listen on the management interface when one is configured
    NetworkInterfacePolicy networkInterfacePolicy = NetworkInterfacePolicy
        .getNetworkInterfacePolicy();
    SNMPPolicy snmpPolicy = null;
    // Without an interface policy the agent binds loopback on the standard port 161, so only local
    // managers can reach it.
    if (networkInterfacePolicy == null) {
      startListener("127.0.0.1", defaultPort); // Default to localhost and
                                               // default port.
    } else {
      // Otherwise the management listener IP and the port of the local SNMP policy are used.
      snmpPolicy = SNMPManager.getInstance().getSNMPPolicy(
          "localSNMPPolicy");
      // uses the management listener IP
      startListener(networkInterfacePolicy.getIpForMgmtListeners(),
          snmpPolicy.getListenerPort());
    }

    // If startListener throws, this line is never reached and started stays false, so a later call
    // runs the whole setup again.
    started = true; // agent started
  }

  /**
   * This method builds the ID required by SNMP FrameworkMIB that distinguishes
   * this particular SNMP engine from other SNMP management entities.
   * 
   * @return a complete EngineId: the enterprise prefix ( 80 00 13 70 ), a
   *         format flag and the local IP address or a text value.
   */
  private static byte[] buildEngineId() {
    // Five-byte prefix: four enterprise bytes and one format byte, with the address or text
    // appended after it.
    byte[] bytes = new byte[5];

    bytes[0] = (byte) 0x80; // [enterprise id part 1 of 4]
    bytes[1] = (byte) 0x00; // [enterprise id part 2 of 4]
    bytes[2] = (byte) 0x13; // [enterprise id part 3 of 4]
    bytes[3] = (byte) 0x70; // [enterprise id part 4 of 4]
    // Default format flag, kept for an address that is not IPv4, such as a 16-byte IPv6 address.
    bytes[4] = (byte) 2; // [byte 5] format flag used for non IPv4 addresses

    OctetString os = new OctetString();

    // InetAddress code
    try {
      InetAddress addr = NetworkUtils.resolveLocalHost();
      if (addr != null) {
        byte[] ipAddress = addr.getAddress();
        if (ipAddress.length == 4) {
          bytes[4] = (byte) 1; // [byte 5] format flag indicates engine id as IPv4 address
        }
        os.setValue(ipAddress);
      } else {
        // Fall back to a text engine id
        fillEngineId(bytes, os);
      }
    } catch (InterruptedException ie) {
      // Interruption or a failed lookup falls back to the text form, the same as a null address.
      fillEngineId(bytes, os);
    } catch (ExecutionException ee) {
      fillEngineId(bytes, os);
    }
    // Prefix and suffix are joined into one OctetString, whose bytes become the engine id.
    OctetString octet = new OctetString(bytes);
    octet.append(os);

    return octet.getValue();
  }

  /**
   * This method sets the bytes and octet string to default values.
   * 
   * @param bytes
   *          the engine Id prefix whose format flag is set to text.
   * @param os
   *          to build an engine Id if a local IP address cannot be obtained
   */
  private static void fillEngineId(byte[] bytes, OctetString os) {
    // Without an address a text value is used.
    bytes[4] = 4; // format flag indicates engine id format is based on text values
    // Text form example: 80 00 13 70 04 followed by the six ASCII bytes of "SNMP4J", eleven bytes
    // in all.
    os.setValue("SNMP4J".getBytes());
  }

  public synchronized boolean isStarted() {
    return started;
  }

  /**
   * Rebinds the listener. It does nothing until initialize has created snmp, and otherwise closes
   * and removes any old mapping before it binds a new one.
   */
  public void startListener(String ip, int port) throws IOException {
    if (snmp == null) {
      return;
    }

    // Close and remove existing socket
    try {
      if (transportMapping != null) {
        stopListener();
        snmp.removeTransportMapping(transportMapping);
      }
      // Closing snmp first stops any transport mappings still held, so the new bind below does not
      // run next to an old socket.
      snmp.close();

      logger.info("SNMP_LISTENER_START", new Object[] { ip, Integer.toString(port) });
      transportMapping = new DefaultUdpTransportMapping(new UdpAddress(
          ip + "/" + port));
      // A timeout of 0 lets the receive thread wait without limit for datagrams.
      transportMapping.setSocketTimeout(0);
      snmp.addTransportMapping(transportMapping);
      // This method listens to SNMP PDUs
      snmp.listen();

    } catch (IOException ex) {
      logger.severe("SNMP_LISTENER_ERROR", ex);
      // Rethrown after logging so that initialize stops before it marks the agent started.
      throw ex;
    }
  }

  /**
   * Closes the socket but keeps the mapping reference, so the next startListener still removes it
   * from snmp.
   */
  public synchronized void stopListener() {
    if (transportMapping == null) {
      return;
    }

    try {
      // A failure while closing is ignored, and started is still cleared.
      transportMapping.close();
    } catch (IOException e) {
    }

    started = false;
  }

  /**
   * The one password serves as both the authentication and the privacy passphrase. The user is
   * localized to this engine id and mapped to the v3 group, which configureViews gives AUTH_PRIV
   * access only when the policy marks v3 as secure.
   */
  public void addUser(String userName, String password) {
    UsmUser user = new UsmUser(toOctetString(userName), getAuthProtocol(),
        toOctetString(password), getPrivProtocol(), toOctetString(password));
    usm.addUser(user.getSecurityName(), engineId, user);

    // map the user to the version 3 group
    vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, toOctetString(userName),
        toOctetString(v3GroupName), StorageType.other);
  }

  // Policy contains the authentication type.
  public OID getAuthProtocol() {
    // The policy must exist and have a non-null auth type, because a switch on a null String
    // throws NullPointerException. Any value other than "MD5" or "SHA" logs a warning and yields
    // null.
    SNMPPolicy snmpPolicy = SNMPManager.getInstance().getSNMPPolicy(
        "localSNMPPolicy");

    String authType = snmpPolicy.getAuthType();
    switch (authType) {
    case "MD5":
      return AuthMD5.ID;
    case "SHA":
      return AuthSHA.ID;
    default:
      logger.warning("SNMP_UNKNOWN_AUTH_TYPE");
      return null;
    }
  }

  // Policy contains the encryption type.
  public OID getPrivProtocol() {
    SNMPPolicy snmpPolicy = SNMPManager.getInstance().getSNMPPolicy("localSNMPPolicy");

    // Same contract as getAuthProtocol: "DES" maps to DES, "AES" to 128-bit AES, and anything else
    // logs a warning and yields null.
    String encType = snmpPolicy.getEncType();
    switch (encType) {
    case "DES":
      return PrivDES.ID;
    case "AES":
      return PrivAES128.ID;
    default:
      logger.warning("SNMP_UNKNOWN_ENC_TYPE");
      return null;
    }
  }

  /**
   * The three system setters ignore calls made before initialize has created snmpMib.
   */
  public void setContact(String contact) {
    if (snmpMib != null) {
      snmpMib.setContact(toOctetString(contact));
    }
  }

  public void setLocation(String location) {
    if (snmpMib != null) {
      snmpMib.setLocation(toOctetString(location));
    }
  }

  public void setName(String name) {
    if (snmpMib != null) {
      snmpMib.setName(toOctetString(name));
    }
  }

  /**
   * Cold and warm start use the standard SNMPv2 trap OIDs from SnmpConstants; the other senders
   * use the enterprise OIDs defined above.
   */
  public void sendColdStartTrap() {
    sendTrap(SnmpConstants.coldStart);
  }

  public void sendWarmStartTrap() {
    sendTrap(SnmpConstants.warmStart);
  }

  public void sendLinkDownTrap() {
    sendTrap(linkDownTrapOid);
  }

  public void sendLinkUpTrap() {
    sendTrap(linkUpTrapOid);
  }

  public void sendAuthFailureTrap() {
    sendTrap(authFailureTrapOid);
  }

  public void sendEgpNeighborLossTrap() {
    sendTrap(egpNeighborLossTrapOid);
  }

  public void sendRebootTrap() {
    sendTrap(rebootTrapOid);
  }

  public void sendEnterpriseSpecificTrap() {
    sendTrap(enterpriseSpecificTrapOid);
  }

  public void sendTrap24() {
    sendTrap(trapOid24);
  }

  public void sendTrap25() {
    sendTrap(trapOid25);
  }

  public void sendTrap26() {
    sendTrap(trapOid26);
  }

  /**
   * A trap goes out only when the policy exists, has traps configured and is enabled, and
   * initialize has created the originator; otherwise the call returns without a trace.
   */
  private final void sendTrap(OID trapOid) {
    SNMPPolicy snmpPolicy = SNMPManager.getInstance().getSNMPPolicy(
        "localSNMPPolicy");

    // Nothing to send without a trap configuration.
    if (snmpPolicy == null || !snmpPolicy.isTrapConfigured()) {
      return;
    }

    if (!snmpPolicy.isEnabled() || notificationOriginator == null) {
      return;
    }

    // Sent in the default context with no variable bindings; the originator delivers it to every
    // target whose tag matches the notify entry added in configureNotifications.
    notificationOriginator.notify(new OctetString(), trapOid, new VariableBinding[0]);
  }

  /**
   * Increments before reading, so each initialize hands USM a boot count one higher than the last
   * stored value.
   */
  private final int getBootCounter() {
    SNMPManager snmpManager = SNMPManager.getInstance();
    snmpManager.incrementBootCounter();
    return snmpManager.getBootCounter();
  }

  // Getting multiple trap sinks separated by commas
  public final void addTrapTargets(String trapStr) {
    // Splits the string on commas and trims each entry; AddressValidator takes the host and the
    // port, and the port defaults to 162. Targets are named TrapNotifier0, TrapNotifier1 and so on
    // in order, each one tagged TrapID and bound to the SNMPv2c parameters. An unknown host ends
    // the loop, while the targets added before it stay in place.
    try {
      String[] targets = trapStr.split(",");
      InetAddress targetAddr;
      int port;
      String target;
      UdpAddress udpAddress;
      OctetString address;
      int targetIndex = 0;
      for (String targetHost : targets) {

        target = targetHost.trim();
        targetAddr = InetAddress.getByName(AddressValidator.getHost(target));
        port = AddressValidator.getPort(target, trapPort);

        // The resolved address and port are stored as the raw UdpAddress value under the UDP over
        // IPv4 transport domain.
        udpAddress = new UdpAddress(targetAddr, port);
        address = new OctetString(udpAddress.getValue());

        // The timeout of the notification messages before a retry and
        // the maximum number of retries if an acknowledgment is missing.
        targetMib.addTargetAddress(toOctetString(trapNotifierName + targetIndex++),
            TransportDomains.transportDomainUdpIpv4, address, trapTimeout,
            trapRetries, toOctetString(trapIdName),
            toOctetString(v2cName), StorageType.other);
      }
    } catch (UnknownHostException e) {
      logger.severe("SNMP_TRAP_ERROR", e);
    }
  }

  /**
   * Adds the default transport domains, then v2c target parameters that use the policy community
   * string as their security name with no authentication or privacy. The notify entry's tag TrapID
   * ties these parameters to the targets that addTrapTargets creates.
   */
  private final void configureNotifications(SnmpNotificationMIB snmpNotificationMIB) {
    targetMib.addDefaultTDomains();
    targetMib.addTargetParams(toOctetString(v2cName),
        SnmpConstants.version2c, SecurityModel.SECURITY_MODEL_SNMPv2c,
        toOctetString(getPolicyCommunityString()), SecurityLevel.NOAUTH_NOPRIV,
        StorageType.other);

    // The served SNMP4J agent has no constant for the notify type; trap is 1 in SNMP-NOTIFICATION-MIB.
    snmpNotificationMIB.addNotifyEntry(toOctetString(v2TrapIdName),
        toOctetString(trapIdName), 1,
        StorageType.other);
  }

  /**
   * Each view family is first removed and then added back only for the SNMP versions the policy
   * enables, so a disabled version's views keep no subtrees. Groups and access entries follow,
   * keyed on the policy community string.
   */
  private final void configureViews() {
    // SNMP View configuration.

    // *******************************************
    // SNMP v1 community and access group
    // *******************************************
    OctetString v1ReadViewName = toOctetString(v1CommunityName + readName);
    OID mib2SystemName = systemOid.getSnmp4jOID();
    vacm.removeViewTreeFamily(v1ReadViewName, mib2SystemName);

    // *******************************************
    // SNMP v2c community and access group
    // *******************************************
    OID mib2Name = mib2Oid.getSnmp4jOID();
    OctetString v2cReadViewName = toOctetString(v2CommunityName + readName);
    vacm.removeViewTreeFamily(v2cReadViewName, mib2Name);

    // Remove group access to traps
    OID internetName = internetOid.getSnmp4jOID();
    OctetString v2cTrapViewName = toOctetString(v2CommunityName + trapName);
    vacm.removeViewTreeFamily(v2cTrapViewName, internetName);

    OID fsNameOid = forumSystemsOid.getSnmp4jOID();
    vacm.removeViewTreeFamily(v2cReadViewName, fsNameOid);

    OID hpHttpName = hpHttpOid.getSnmp4jOID();
    vacm.removeViewTreeFamily(v2cReadViewName, hpHttpName);

    // *******************************************
    // SNMPV3 group and access name
    // *******************************************
    OctetString secureReadViewName = toOctetString(secureName + readName);

    vacm.removeViewTreeFamily(secureReadViewName, hpHttpName);
    vacm.removeViewTreeFamily(secureReadViewName, mib2Name);

    OctetString secureWriteViewName = toOctetString(secureName + writeName);
    vacm.removeViewTreeFamily(secureWriteViewName, mib2Name);

    OctetString secureTrapViewName = toOctetString(secureName + trapName);
    vacm.removeViewTreeFamily(secureTrapViewName, internetName);

    vacm.removeViewTreeFamily(secureReadViewName, fsNameOid);
    vacm.removeViewTreeFamily(secureWriteViewName, fsNameOid);
    vacm.removeViewTreeFamily(secureTrapViewName, fsNameOid);

    // The v1 and v2c groups are mapped to the community string.
    String communityString = getPolicyCommunityString();

    // The v1 and v2c groups use the community string as the security name, the one the community
    // row maps incoming requests to.
    vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1,
        toOctetString(communityString), toOctetString(v1GroupName),
        StorageType.other);

    OctetString v2GroupToUse = toOctetString(v2GroupName);
    vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c,
        toOctetString(communityString), v2GroupToUse, StorageType.other);

    // Empty context prefix with exact match: access entries apply only to the default context.
    OctetString mgrName = new OctetString();
    // The v1 write and trap views, like the v2c write view below, are named here but get no
    // subtree in this method.
    vacm.addAccess(toOctetString(v1GroupName), mgrName,
        SecurityModel.SECURITY_MODEL_SNMPv1, SecurityLevel.NOAUTH_NOPRIV,
        VacmMIB.vacmExactMatch, v1ReadViewName,
        toOctetString(v1CommunityName + writeName),
        toOctetString(v1CommunityName + trapName), StorageType.other);

    vacm.addAccess(v2GroupToUse, mgrName, SecurityModel.SECURITY_MODEL_SNMPv2c,
        SecurityLevel.NOAUTH_NOPRIV, VacmMIB.vacmExactMatch, v2cReadViewName,
        toOctetString(v2CommunityName + writeName), v2cTrapViewName,
        StorageType.other);

    SNMPPolicy snmpPolicy = SNMPManager.getInstance().getSNMPPolicy(
        "localSNMPPolicy");
    // Only add views for the enabled SNMP versions
    if (snmpPolicy.isV1Enabled()) {
      // v1 readers see the MIB-2 system group and the subtree of hpHttpName; v2c readers below see
      // all of MIB-2 and that same subtree.
      vacm.addViewTreeFamily(v1ReadViewName, mib2SystemName,
          new OctetString(), VacmMIB.vacmViewIncluded,
          StorageType.other);
      vacm.addViewTreeFamily(v1ReadViewName, hpHttpName, new OctetString(),
          VacmMIB.vacmViewIncluded, StorageType.other);
    }

    if (snmpPolicy.isV2cEnabled()) {
      vacm.addViewTreeFamily(v2cReadViewName, mib2Name, new OctetString(),
          VacmMIB.vacmViewIncluded, StorageType.other);
      // The v2c trap view covers the whole internet subtree, so every trap OID passes the VACM
      // notify check.
      vacm.addViewTreeFamily(v2cTrapViewName, internetName, new OctetString(),
          VacmMIB.vacmViewIncluded, StorageType.other);
      vacm.addViewTreeFamily(v2cReadViewName, hpHttpName, new OctetString(),
          VacmMIB.vacmViewIncluded, StorageType.other);
    }

    if (snmpPolicy.isV3Enabled()) {
      // Without V3 security the subtree is added to the public v2c read
      // view, otherwise the secure views are used
      if (!snmpPolicy.isSnmpV3Secure()) {
        // When v3 is enabled but not secure, the enterprise subtree is only added to the public
        // v2c read view. The early return skips the v3 access entry, so v3 users get no access
        // from here.
        vacm.addViewTreeFamily(v2cReadViewName, fsNameOid,
            new OctetString(), VacmMIB.vacmViewIncluded,
            StorageType.other);

        return;
      }

      // SNMPv3 group access requires authentication and privacy
      vacm.addAccess(toOctetString(v3GroupName), mgrName,
          SecurityModel.SECURITY_MODEL_USM, SecurityLevel.AUTH_PRIV,
          VacmMIB.vacmExactMatch, secureReadViewName, secureWriteViewName,
          secureTrapViewName, StorageType.other);

      // In secure mode the v3 group, which requires authentication and privacy, reads MIB-2 and
      // both extra subtrees, may write MIB-2 and the enterprise subtree, and may be sent traps
      // from the whole internet subtree.
      vacm.addViewTreeFamily(secureReadViewName, hpHttpName,
          new OctetString(), VacmMIB.vacmViewIncluded,
          StorageType.other);
      vacm.addViewTreeFamily(secureReadViewName, mib2Name, new OctetString(),
          VacmMIB.vacmViewIncluded, StorageType.other);
      vacm.addViewTreeFamily(secureWriteViewName, mib2Name,
          new OctetString(), VacmMIB.vacmViewIncluded,
          StorageType.other);
      vacm.addViewTreeFamily(secureTrapViewName, internetName,
          new OctetString(), VacmMIB.vacmViewIncluded,
          StorageType.other);

      vacm.addViewTreeFamily(secureReadViewName, fsNameOid,
          new OctetString(), VacmMIB.vacmViewIncluded,
          StorageType.other);
      vacm.addViewTreeFamily(secureWriteViewName, fsNameOid,
          new OctetString(), VacmMIB.vacmViewIncluded,
          StorageType.other);
      vacm.addViewTreeFamily(secureTrapViewName, fsNameOid,
          new OctetString(), VacmMIB.vacmViewIncluded,
          StorageType.other);
    }
  }

  /**
   * Columns in order: community name and security name (both the policy community string), context
   * engine id, empty context name, empty transport tag, non-volatile storage and active status.
   */
  private void addCommunityRow(SnmpCommunityMIB communityMIB) {
    // Set the new community string and other properties
    Variable[] vs = new Variable[] {
        toOctetString(getPolicyCommunityString()),
        toOctetString(getPolicyCommunityString()), engineId,
        new OctetString(), new OctetString(),
        new Integer32(StorageType.nonVolatile),
        new Integer32(RowStatus.active) };

    MOTableRow row;

    // Add the community row under the public2public index
    OctetString deleteCommString = toOctetString("public2public");
    // toSubIndex(true) uses an implied length, so the row index is the bytes of "public2public"
    // with no length prefix.
    OID index = deleteCommString.toSubIndex(true);
    row = communityMIB.getSnmpCommunityEntry()
        .createRow(index, vs);
    communityMIB.getSnmpCommunityEntry().addRow(row);
  }

  /**
   * Uses the getSNMPPolicy overload without a name, unlike the other lookups, which name
   * "localSNMPPolicy".
   */
  private static final String getPolicyCommunityString() {
    return SNMPManager.getInstance().getSNMPPolicy().getCommunityString();
  }

  /**
   * UTF-8 encoding, so "café" becomes a five-byte OctetString.
   */
  public static final OctetString toOctetString(String value) {
    byte[] stringBytes = StringUtils.getUtf8Bytes(value);
    return new OctetString(stringBytes);
  }
}
