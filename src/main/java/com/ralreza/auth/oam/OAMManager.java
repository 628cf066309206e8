/*
 * Stores OAM policies in the "oam-policies" directory, keeps a single access client built from an
 * applied policy, and links each policy to a group policy held by the access manager. Applying a
 * policy always resets first: the old client is shut down and the config, wallet and password
 * files are deleted. The policy's bytes are then written into OAM_SDK_DIR, parsed back into a
 * hashtable and passed to AccessClient.createDefaultInstance. The singleton instance, the client
 * field, the proxy log handler and the files on disk are the shared state. Every add, modify,
 * remove or load ends by re-evaluating whether the login hook is registered.
 */
package com.ralreza.auth.oam;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.auth.login.LoginListener;
import com.ralreza.auth.login.LoginModuleRegistry;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.ForeignLogHandler;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.GroupFilter;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.HexCodec;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import oracle.security.am.asdk.AccessClient;
import oracle.security.am.asdk.AccessException;
import oracle.security.am.asdk.config.ParamsCtlg;
import oracle.security.am.asdk.config.ValNameList;
import oracle.security.am.asdk.impl.ConfigXMLHandler;
import oracle.security.am.asdk.impl.Configuration;
import oracle.security.am.common.nap.constants.ObNapConstants;
import oracle.security.am.common.nap.util.ObKeyValMap;
import oracle.security.jps.JpsContextFactory;

@ManagedOperation(enabled = false)
@ManagedBy(value = OAMPolicy.class)
public final class OAMManager extends ManagerBase {

  /**
   * Only the policy with this name decides whether the login hook is registered, and
   * getDefaultPolicy creates it on first request.
   */
  public static final String DEFAULT_POLICY_NAME = "OAMPolicy";

  /**
   * Sole directory returned by getDirectoryNames, and onObjectsLoaded reacts only to loads of this
   * directory.
   */
  private static final String POLICY_CATEGORY = "oam-policies";

  /**
   * The prefix for all OAM groups
   */
  public static final String GROUP_NAME_PREFIX = "OAM-";

  /**
   * One shared hook instance, so unregister in registerLoginModule receives the very object that
   * register was given.
   */
  private static final LoginListener<OAMPolicy> POLICY_LOGIN_HOOK = new OAMLoginModule();

  private static final File CONFIG_DIR = new File(XmlServer.getBaseDirectory(), "config");

  public static final String ACCESS_CLIENT_CONFIG_FILE = "ObAccessClient.xml";
  public static final String PASSWORD_FILE_NAME = "password.xml";
  public static final String WALLET_FILE_NAME = "cwallet.sso";
  /**
   * Holds the three files written by applyPolicy and deleted by resetClient, and the static block
   * points the SDK at this directory.
   */
  public static final File OAM_SDK_DIR = new File(CONFIG_DIR, "oamsdk");

  static {
    // Runs once at class load, before any client can be created, and sets JVM-wide system
    // properties so the SDK and JPS read their configuration from OAM_SDK_DIR.
    String oamDir = OAM_SDK_DIR.getAbsolutePath();

    String oamApiPath = oamDir;
    System.setProperty("OAM_ASDK_CONFIG_DIR", oamApiPath);

    String jpsConfigPath = oamDir + java.io.File.separator + "jps-config.xml";
    System.setProperty("oracle.security.jps.config", jpsConfigPath);

    System.setProperty("oracle.security.am.common.nap.sentry", "true");
  }

  /**
   * the singleton instance
   */
  private static OAMManager instance;

  /**
   * Null until an enabled policy is applied successfully; resetClient returns it to null after
   * shutdown, and it is read and written only in synchronized methods.
   */
  private AccessClient client;

  /**
   * Created once per manager and reused, so removeHandler in resetClient finds the same handler
   * that applyPolicy attached.
   */
  private Handler proxyLogHandler;

  private OAMManager() {
    super("PSC_OAM_MANAGER_NAME", 3);
    proxyLogHandler = new ForeignLogHandler("OAM_PROXY_LOG");
  }

  /**
   * Returns all of the OAM policies.
   */
  public Collection<OAMPolicy> listOAMPolicies() {
    // Copies the stored array into a new ArrayList, so callers can change the result without
    // touching the array.
    Collection<OAMPolicy> results = new ArrayList<OAMPolicy>();
    OAMPolicy[] policies = listObjects(POLICY_CATEGORY, false, new OAMPolicy[0]);
    Collections.addAll(results, policies);
    return results;
  }

  /**
   * Adds a new OAM policy.
   */
  @ManagedOperation
  public void addOAMPolicy(OAMPolicy newPolicy) throws ManagerException {
    // The policy is stored before its group is built, so if group naming fails the stored policy
    // remains, no group is added and ManagerException is thrown.
    addObject(POLICY_CATEGORY, newPolicy);

    // associate a group with this policy
    OAMGroup newGroup = new OAMGroup();

    AccessManager accessManager = AccessManager.getInstance();
    String groupName = GROUP_NAME_PREFIX + newPolicy.getReferenceName();
    try {
      // For a policy named "Corp" the candidate is "OAM-Corp", which generateNameFrom then turns
      // into the group's name; its ValidationException is rethrown as ManagerException.
      groupName = ManagedObjectSupport.generateNameFrom(OAMGroup.class, groupName);
      newGroup.setReferenceName(groupName);
      newGroup.setDisplayName(groupName);
      newGroup.setOAMPolicyName(newPolicy.getReferenceName());
    } catch (ValidationException e) {
      throw new ManagerException(e.getMessage(), e);
    }

    // The group points back to its policy through OAMPolicyName, which is the field
    // GroupPolicyFilter matches on.
    accessManager.addGroupPolicy(newGroup);

    // apply the policy
    applyPolicy(newPolicy);
    // Reached only if applyPolicy does not throw.
    registerLoginModule();
  }

  /**
   * Resets before anything else, so a disabled policy ends with no client and no files; an enabled
   * one writes its files, sets up logging, parses the written config and creates the client, with
   * each checked exception logged and then wrapped in ManagerException.
   */
  private synchronized void applyPolicy(OAMPolicy policy) throws ManagerException {
    resetClient();
    if (policy.isEnabled()) {
      try {
        // writeConfigFile writes nothing for empty content, so the file removed by resetClient
        // stays absent in that case.
        writeConfigFile(ACCESS_CLIENT_CONFIG_FILE, policy.getConfigFile());
        AccessClient.CompatibilityMode agentMode = policy.getAgentMode();

        // Only OAM_11G writes the wallet file; every other mode writes none.
        switch (agentMode) {
          case OAM_11G:
            writeConfigFile(WALLET_FILE_NAME, policy.getSecretKey());
            break;
        }

        // OAM logging
        Logger oamLogger = getAccessLogger();
        // Diagnostics raise the access logger to ALL and attach the proxy handler; resetClient
        // undoes both on the same logger.
        if (policy.isEnableDiagnostics()) {
          // turn OAM logging on
          oamLogger.setLevel(Level.ALL);
          oamLogger.addHandler(proxyLogHandler);
        }

        // SSL initialization
        OAMPolicy.SecurityMode securityMode = policy.getSecurityMode();
        // The same check guards readPassword below, which reads the file written here.
        if (securityMode.needsSslInitiationPolicy()) {
          writeConfigFile(PASSWORD_FILE_NAME, policy.getPasswordFile());
        }

        // construct the config hash table from the client configuration file
        File configFile = new File(OAM_SDK_DIR, ACCESS_CLIENT_CONFIG_FILE);
        // Parses the file written at the start of this block, using NAP version 4, and is given
        // the access logger configured above.
        ConfigXMLHandler parser = new ConfigXMLHandler(configFile.getAbsolutePath(), oamLogger,
            ObNapConstants.NAPVersion.VERSION_4);
        Configuration configuration = parser.readConfigurationFromFile();
        // Entries are added to this hashtable below before it is handed to the client.
        Hashtable<String, Object> config = configuration.getAllItems();

        if (policy.isEnableDiagnostics()) {
          // turn OAM debugging on
          config.put("debug", "true");
        }

        List<Map<String, String>> primaryServerList = configuration.getPrimaryServerList();
        if (primaryServerList != null) {
          // Server lists are replaced by copies whose maps are Hashtables; see copyMapList.
          config.put("primary_server_list", copyServerList(primaryServerList));
        }

        List<Map<String, String>> secondaryServerList = configuration.getSecondaryServerList();
        if (secondaryServerList != null) {
          config.put("secondary_server_list", copyServerList(secondaryServerList));
        }

        Map<String, String> userDefinedVals = configuration.getUserDefinedVals();
        // A null userDefinedVals map, or null keys or values in it, makes the Hashtable
        // constructor throw NullPointerException.
        config.put("UserDefinedvals", new Hashtable<String, String>(userDefinedVals));

        // read the passphrase and store it in the configuration
        if (securityMode.needsSslInitiationPolicy()) {
          // Empty string when password.xml holds no ValNameList.
          String password = readPassword();
          config.put("passphrase", password);

          String baseUrl = policy.getSslInitiationPolicy();
          // Keystore and truststore are both set to the policy's SSL initiation value.
          String keystore = baseUrl;
          String truststore = baseUrl;

          config.put("keystore", keystore);
          config.put("truststore", truststore);
        }

        // initialize the client
        client = AccessClient.createDefaultInstance(config, agentMode, null);

        // log diagnostic info
        Map<String, String> diagnosticInfo = getDiagnosticInfo(client);
        String message = StringUtils.formatDifferences(diagnosticInfo, diagnosticInfo);
        systemLog.info("OAM_INIT_SUCCEEDED", message);
      } catch (AccessException e) {
        systemLog.error("OAM_INIT_FAILED", e);
        throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("OAM_INIT_FAILED"), e);
      } catch (IOException e) {
        systemLog.error("OAM_INIT_FAILED", e);
        throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("OAM_INIT_FAILED"), e);
      } catch (JAXBException e) {
        // Only readPassword throws JAXBException here, so it is logged under the password message
        // key.
        systemLog.error("OAM_UNABLE_TO_GET_GLOBAL_PASSWORD", e);
        throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("OAM_UNABLE_TO_GET_GLOBAL_PASSWORD"), e);
      }
    }
  }

  /**
   * Unmarshals password.xml with a JAXB context for ParamsCtlg's package. The root is either a
   * ParamsCtlg, whose content is scanned so the last ValNameList wins, or a ValNameList itself.
   * For content [ValNameList A, other, ValNameList B], B is used. The result is B's "passwd"
   * value, or "" when no list is found.
   */
  private static final String readPassword() throws JAXBException {
    File file = new File(OAM_SDK_DIR, PASSWORD_FILE_NAME);
    JAXBContext jc = JAXBContext.newInstance(ParamsCtlg.class.getPackage().getName());
    Unmarshaller u = jc.createUnmarshaller();
    Object obj = u.unmarshal(file);
    ValNameList list = null;
    if (obj instanceof ParamsCtlg) {
      ParamsCtlg ctlg = (ParamsCtlg) obj;
      ArrayList<?> arrayList = (ArrayList<?>) ctlg.getContent();
      Iterator<?> iter = arrayList.iterator();
      while (iter.hasNext()) {
        Object entry = iter.next();
        if (entry instanceof ValNameList) {
          list = (ValNameList) entry;
        }
      }
    } else if (obj instanceof ValNameList) {
      list = (ValNameList) obj;
    }
    return (list == null) ? "" : list.getValue("passwd");
  }

  private Logger getAccessLogger() {
    // Logger.getLogger returns the same logger for the same name, so applyPolicy and resetClient
    // change one shared logger.
    return Logger.getLogger("AccessLogger", "oracle.security.am.asdk.resource.LoggingResourceBundle");
  }

  /**
   * Returns the diagnostic information for the specified access client.
   */
  public Map<String, String> getDiagnosticInfo(AccessClient accessClient) throws AccessException {
    // Only the first key yielded by the table's iterator is used and any other entries are
    // ignored; an empty table gives an immutable empty map.
    Hashtable<String, ?> table = accessClient.getClientDiagnosticInfo();
    Iterator<?> iter = table.keySet().iterator();
    if (iter.hasNext()) {
      String key = (String) iter.next();
      ObKeyValMap info = (ObKeyValMap) table.get(key);
      // Parse must run before containsKey and GetVal read the map's entries.
      info.Parse();

      /*
       * This whole information should be displayed as Date not just long value.
       */
      if (info.containsKey("createtime")) {
        String str = info.GetVal("createtime");
        // A createtime of "1000" becomes Date(1000L).toString() in the local time zone; a
        // non-numeric value makes parseLong throw NumberFormatException.
        info.put("createtime", String.valueOf(new Date(Long.parseLong(str))));
      }
      return info;
    } else {
      return Collections.emptyMap();
    }
  }

  /**
   * Empty content, as judged by HexCodec.isEmpty, leaves the directory untouched; otherwise any
   * existing file is deleted before the new bytes are written.
   */
  private void writeConfigFile(String fileName, byte[] content) throws IOException {
    if (!HexCodec.isEmpty(content)) {
      File file = new File(OAM_SDK_DIR, fileName);
      deleteFile(file);
      FileUtils2.writeBytes(file, content, false);
    }
  }

  private void deleteFile(File file) {
    if (file.exists()) {
      // A failed delete is only logged, and the caller carries on.
      if (!file.delete()) {
        systemLog.warning("OAM_WRITE_FILE_FAILED", file.getName());
      }
    }
  }

  /**
   * Replaces the data of the OAM policy with the same reference name.
   */
  @ManagedOperation
  public void modifyOAMPolicy(OAMPolicy policy) throws ManagerException {
    // rename the associated group if the reference name changed
    String oldPolicyName = policy.getReferenceName();
    // The policy is stored before it is applied; the finally block fires MODIFY even when applying
    // or registration throws.
    modifyObjectQuietly(POLICY_CATEGORY, policy);
    try {
      applyPolicy(policy);
      registerLoginModule();
    } finally {
      DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
    }

    // rename the associated group, if needed
    String newPolicyName = policy.getReferenceName();
    // Each group matched by the old name has its OAMPolicyName changed to the new name and is
    // saved through the access manager.
    if (!newPolicyName.equals(oldPolicyName)) {
      // The groups still carry the old name; they are linked to the new one first.
      AccessManager accessManager = AccessManager.getInstance();
      for (GroupPolicy group : accessManager.getGroupPolicies(new GroupPolicyFilter(oldPolicyName))) {
        ((OAMGroup) group).setOAMPolicyName(newPolicyName);
        accessManager.modifyGroupPolicy(group);
      }
    }
    // Runs after every modification, whether or not the name changed.
    AccessSessionUtil.renameGroup(oldPolicyName, newPolicyName, new GroupPolicyFilter(newPolicyName),
        GROUP_NAME_PREFIX);
  }

  @ManagedOperation
  public OAMPolicy getOAMPolicy(String referenceName) {
    return (OAMPolicy) getObject(POLICY_CATEGORY, referenceName);
  }

  @ManagedOperation
  public OAMPolicy[] getOAMPolicies() {
    return listObjects(POLICY_CATEGORY, false, new OAMPolicy[0]);
  }

  public String[] getOAMPolicyNames() {
    return listNames(POLICY_CATEGORY, false);
  }

  /**
   * Removes the specified OAM policy.
   */
  @ManagedOperation
  public void removeOAMPolicy(String referenceName) throws ManagerException, DependencyException {
    // For an unknown name nothing is removed and the client is kept, but login hook registration
    // is still re-evaluated.
    OAMPolicy policy = (OAMPolicy) getObject(POLICY_CATEGORY, referenceName);
    if (policy != null) {
      // remove groups with this policy assigned
      AccessManager accessManager = AccessManager.getInstance();
      GroupPolicyFilter filter = new GroupPolicyFilter(referenceName);
      GroupPolicy[] groups = accessManager.getGroupPolicies(filter);
      // Groups tied to the policy are removed before the policy object itself.
      for (GroupPolicy group : groups) {
        accessManager.removeGroupPolicy(group.getReferenceName());
      }

      removeObject(POLICY_CATEGORY, policy.getReferenceName());

      // shut down the client
      resetClient();
    }
    registerLoginModule();
  }

  @ManagedOperation
  public OAMGroup getOAMGroup(String policyName) {
    // find the single group assigned to this policy
    AccessManager accessManager = AccessManager.getInstance();
    GroupPolicyFilter filter = new GroupPolicyFilter(policyName);
    GroupPolicy[] groups = accessManager.getGroupPolicies(filter);
    // Zero matches gives null, one gives that group, more than one throws
    // IllegalArgumentException.
    if (groups.length == 0) {
      return null;
    } else if (groups.length == 1) {
      return (OAMGroup) groups[0];
    } else {
      throw new IllegalArgumentException("More than one group found");
    }
  }

  @Override
  public void execute() throws Exception {
    // Drops the client and its files before the base class's execute runs.
    resetClient();
    super.execute();
  }

  private synchronized void resetClient() {
    if (client != null && client.isInitialized()) {
      // reset the proxy log handler
      Logger logger = getAccessLogger();
      logger.setLevel(Level.OFF);
      logger.removeHandler(proxyLogHandler);

      client.shutdown();
      client = null;
    }
    JpsContextFactory.shutdown();

    // remove the access client config, wallet and password files
    deleteFile(new File(OAM_SDK_DIR, ACCESS_CLIENT_CONFIG_FILE));
    deleteFile(new File(OAM_SDK_DIR, WALLET_FILE_NAME));
    deleteFile(new File(OAM_SDK_DIR, PASSWORD_FILE_NAME));
  }

  @Override
  public Stage advance() {
    try {
      // Any exception from the base advance is swallowed, and this manager is returned regardless
      // of the base result.
      super.advance();
    } catch (Exception e) {
      // suppress
    }
    return this;
  }

  @ManagedOperation
  public static synchronized OAMManager getInstance() {
    // Lazily creates the instance under the class lock, so concurrent first calls build only one
    // manager.
    if (instance == null) {
      instance = new OAMManager();
    }
    return instance;
  }

  @Override
  protected String[] getDirectoryNames() {
    return new String[] { POLICY_CATEGORY };
  }

  @Override
  public final Set<ConfigurationParameter<?>> getDependencies() {
    Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet<ConfigurationParameter<?>>();
    // Declares a single dependency: OAMPolicy, handled by OAMPolicyManagerAdapter.
    dependencies.add(new ConfigurationParameter<OAMPolicy>(OAMPolicy.class, new OAMPolicyManagerAdapter()));
    return dependencies;
  }

  @Override
  protected void onDirectoryLoading(String directoryName) {
  }

  @Override
  protected void onObjectsLoaded(String directoryName, ManagedObject[] objects) {
    // Objects.equals tolerates a null directory name. Only the first loaded policy is applied, and
    // a failure is ignored here because applyPolicy has logged it; registration still runs.
    if (Objects.equals(directoryName, POLICY_CATEGORY)) {
      if (objects.length > 0) {
        try {
          applyPolicy((OAMPolicy) objects[0]);
        } catch (ManagerException e) {
          // error already logged
        }
      }
      registerLoginModule();
    }
  }

  @Override
  protected synchronized void onReset() {
    // resetClient is also synchronized on this manager, and Java's reentrant locking lets this
    // nested call proceed.
    resetClient();
  }

  /**
   * Creates, stores and applies the default policy on first request, then reads it back so the
   * stored instance is returned. If adding throws, the exception is swallowed and the locally
   * built object is returned instead.
   */
  public synchronized OAMPolicy getDefaultPolicy() {
    OAMPolicy remoteOAMPolicy = getOAMPolicy(DEFAULT_POLICY_NAME);
    if (remoteOAMPolicy == null) {
      try {
        remoteOAMPolicy = new OAMPolicy();
        remoteOAMPolicy.setReferenceName(DEFAULT_POLICY_NAME);
        remoteOAMPolicy.setDisplayName(DEFAULT_POLICY_NAME);
        addOAMPolicy(remoteOAMPolicy);

        remoteOAMPolicy = getOAMPolicy(DEFAULT_POLICY_NAME);

      } catch (ManagerException e) {
        // ignored
      } catch (ValidationException e) {
        // ignored
      }
    }
    return remoteOAMPolicy;
  }

  private static final class GroupPolicyFilter implements GroupFilter {

    private final String policyName;

    public GroupPolicyFilter(String policyName) {
      this.policyName = policyName;
    }

    @Override
    public boolean accept(GroupPolicy group) {
      // Matches only OAMGroup instances whose policy name equals the given name exactly.
      return group instanceof OAMGroup && ((OAMGroup) group).getOAMPolicyName().equals(policyName);
    }
  }

  /**
   * Registers the hook only when FIPS mode is off, the license supports ORACLE_AM, and the default
   * policy exists and is enabled. With FIPS on, for example, the hook is unregistered even if the
   * policy is enabled. Other policies never affect this.
   */
  private void registerLoginModule() {
    LoginModuleRegistry registry = LoginModuleRegistry.getInstance();

    OAMPolicy policy = getOAMPolicy(DEFAULT_POLICY_NAME);
    LicenseManager licenseManager = LicenseManagerFactory.getLicenseManagerInstance();
    boolean fipsEnabled = FipsManager.getInstance().isFipsMode();
    boolean licenseEnabled = licenseManager.supportsFeature(Feature.ORACLE_AM);
    boolean policyEnabled = policy != null && policy.isEnabled();

    boolean enabled = !fipsEnabled && licenseEnabled && policyEnabled;

    if (enabled) {
      // Register and unregister use the same key and hook instance.
      registry.register("forum", POLICY_LOGIN_HOOK);
    } else {
      registry.unregister("forum", POLICY_LOGIN_HOOK);
    }
  }

  /**
   * Null when no enabled policy has been applied or after a reset.
   */
  public synchronized AccessClient getClient() {
    return client;
  }

  // copies the server list into a list of hashtables
  private static List<Map<String, String>> copyServerList(List<Map<String, String>> primaryServerList) {
    return copyMapList(primaryServerList);
  }

  static List<Map<String, String>> copyMapList(List<Map<String, String>> mapList) {
    // Each map is copied into a new Hashtable, so later changes to the source maps do not show in
    // the copy; null keys or values throw NullPointerException.
    List<Map<String, String>> newList = new ArrayList<Map<String, String>>(mapList.size());
    for (Map<String, String> oldMap : mapList) {
      newList.add(new Hashtable<String, String>(oldMap));
    }
    return newList;
  }
}
