/*
 * Manages Kerberos authentication as a singleton that stores one settings object and any number of
 * policies in two managed directories. It keeps krb5.conf and the JDK Kerberos runtime in step
 * with the settings, and pairs each policy with an access group found through GroupNameFilter.
 * Authentication builds a Subject from the policy's keytab (cached per policy name), wraps bare
 * AP-REQ tokens in a GSS header and accepts them under that Subject to get a user name. Every add,
 * change or removal of a policy re-decides whether the login module is registered. Loading also
 * upgrades older data, carrying a policy's legacy clock skew into new default settings and
 * creating the default policy's group and ACL entries.
 */
package com.ralreza.auth.kerberos;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.auth.KerberosCredential;
import com.ralreza.auth.login.LoginModuleRegistry;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.Identity;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.security.SecurityException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.access.GroupFilter;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.Permissions;
import com.ralreza.util.JavaSecurityConfig;
import com.ralreza.util.StringUtils;
import com.ralreza.util.oid.Oid;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.apache.kerberos.exceptions.KerberosException;
import org.apache.kerberos.keytab.KeytabStore;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;

import sun.misc.Unsafe;
import sun.security.jgss.GSSHeader;
import sun.security.util.ObjectIdentifier;

/**
 * Reached only through getInstance; most public operations synchronize on the single instance, so
 * configuration changes and Subject building never run at the same time.
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = { KerberosSettings.class, KerberosPolicy.class })
public final class KerberosManager
  extends ManagerBase
{
  private static final String DEFAULT_POLICY_NAME = "kerberos-policy";
  public static final String GROUP_NAME_PREFIX = "KerberosAuth-";
  private static final KerberosLoginConfig LOGIN_CONFIGURATION = new KerberosLoginConfig();
  private static final String SETTINGS_TYPE = "kerberos-settings";
  private static final String POLICIES_TYPE = "kerberos-policies";
  private static final KerberosPolicy[] NO_POLICIES = new KerberosPolicy[0];
  private static final String[] TYPE_NAMES = { "kerberos-policies", "kerberos-settings" };
  private static final int AES128_KEY_TYPE = 17;
  private static final int AES256_KEY_TYPE = 18;
  private static final int RC4_KEY_TYPE = 23;
  private static final int DES_CBC_CRC_KEY_TYPE = 1;
  private static final int DES_CBC_MD5_KEY_TYPE = 3;
  private static final int DES3_KEY_TYPE = 16;
  // Resolved once in the static block, so authenticate and GssContextAction reuse the same
  // identifiers instead of converting them on every call.
  private static final ObjectIdentifier KRB5_OID;
  private static final org.ietf.jgss.Oid KRB5_GSS_OID;
  private static final org.ietf.jgss.Oid KRB5_NAME_GSS_OID;
  private static final org.ietf.jgss.Oid SPNEGO_GSS_OID;
  private static final File CONFIG_DIR = new File(XmlServer.getBaseDirectory(), "config");
  private static final File KRB5_CONF_FILE = new File(CONFIG_DIR, "krb5.conf");
  // Created lazily by the synchronized getInstance, so every caller shares one subject cache and
  // one set of directory listeners.
  private static KerberosManager instance;
  
  // The property is set when the class loads, before any JDK Kerberos configuration lookup in this
  // class; later edits to the file take effect through refreshKrb5Config.
  static
  {
    // Point the JDK Kerberos implementation at the generated configuration file
    System.setProperty("java.security.krb5.conf", KRB5_CONF_FILE.toString());
    KRB5_OID = Oid.KRB5.getSunObjectIdentifier();
    KRB5_GSS_OID = Oid.KRB5.getJgssOid();
    KRB5_NAME_GSS_OID = Oid.KRB5_NAME.getJgssOid();
    SPNEGO_GSS_OID = Oid.SNEGO.getJgssOid();
  }
  
  // Keyed by policy reference name; entries are dropped when a policy is modified, removed or the
  // manager is reset, so the next authentication reloads the keytab.
  private final Map<String, Subject> subjectCache = new HashMap();
  
  @ManagedOperation
  public static synchronized KerberosManager getInstance()
  {
    if (instance == null) {
      instance = new KerberosManager();
    }
    return instance;
  }
  
  private KerberosManager()
  {
    super("PSC_KERBEROS_MANAGER_NAME", 3);
  }
  
  @Override
  public final String[] getDirectoryNames()
  {
    // A copy is returned so callers cannot reorder or change the shared directory list.
    return TYPE_NAMES.clone();
  }
  
  @Override
  public final Set<ConfigurationParameter<?>> getDependencies()
  {
    // A LinkedHashSet keeps settings registered ahead of policies in the order they were added.
    Set<ConfigurationParameter<?>> set = new LinkedHashSet();
    set.add(new ConfigurationParameter(KerberosSettings.class, new KerberosSettingsProvider()));
    set.add(new ConfigurationParameter(KerberosPolicy.class, new KerberosPolicyProvider()));
    return set;
  }
  
  @Override
  public final synchronized void onReset()
  {
    // The map is also locked on its own, so clearing it is ordered with any other access made
    // under that lock.
    synchronized (this.subjectCache)
    {
      this.subjectCache.clear();
    }
  }
  
  @Override
  public void configurationImported(ImportEvent event)
  {
    super.configurationImported(event);
    
    // An import may replace or drop the settings, so krb5.conf is rewritten from whatever is now
    // stored, or from a fresh KerberosSettings when none exists.
    KerberosSettings settings = getKerberosSettings();
    if (settings == null) {
      settings = new KerberosSettings();
    }
    writeKrb5Conf(settings);
  }
  
  @Override
  public final void onDirectoryLoading(String directory) {}
  
  // Holds a clock skew taken from the default policy until the settings directory loads; -1 means
  // nothing is waiting. The value only carries over when the policy directory loads first and no
  // settings exist yet.
  private int pendingClockSkew = -1;
  
  @Override
  public final void onObjectsLoaded(String directory, ManagedObject[] objects)
  {
    if ("kerberos-policies".equals(directory))
    {
      for (ManagedObject object : objects)
      {
        KerberosPolicy policy = (KerberosPolicy)object;
        if ("kerberos-policy".equals(policy.getReferenceName()))
        {
          // A non-negative legacy value is moved out of the policy, which is then marked for
          // saving with -1 so the move happens only once.
          int legacyClockSkew = policy.getLegacyClockSkew();
          if (legacyClockSkew >= 0)
          {
            this.pendingClockSkew = legacyClockSkew;
            policy.setLegacyClockSkew(-1);
            policy.setMarkedToBeSaved(true);
          }
          // The default policy's group is created only when missing, so reloading never adds a
          // second group, which getKerberosGroup would reject.
          if (getKerberosGroup("kerberos-policy") == null) {
            try
            {
              createPolicyGroup(policy);
              
              KerberosGroup group = getKerberosGroup("kerberos-policy");
              // When the group was put on any listener or directory ACL, the policy is flagged as
              // legacy map-user and saved again.
              if (addListenerAclGroups(group))
              {
                policy.setLegacyMapUser(true);
                policy.setMarkedToBeSaved(true);
              }
              addIdentityAclGroups(group);
            }
            catch (Exception e)
            {
              // Upgrade failures are logged rather than thrown so the remaining policies still
              // load.
              systemLog.error("KERB_GROUP_UPGRADE_ERROR", e);
            }
          }
        }
      }
      // Runs after the whole batch so the registration reflects every loaded policy.
      updateLoginModuleRegistration();
    }
    else if (("kerberos-settings".equals(directory)) && 
      (getKerberosSettings() == null))
    {
      KerberosSettings settings = new KerberosSettings();
      try
      {
        settings.setReferenceName("Default");
        settings.setDisplayName("Default");
        if (this.pendingClockSkew >= 0)
        {
          settings.setClockSkew(this.pendingClockSkew);
          this.pendingClockSkew = -1;
        }
        // Default settings switch off rc4-hmac and both single-DES types; every other entry keeps
        // the value KerberosSettings starts with.
        Map<String, Boolean> encTypes = settings.getPermittedEncTypes();
        encTypes.put("rc4-hmac", Boolean.valueOf(false));
        encTypes.put("des-cbc-md5", Boolean.valueOf(false));
        encTypes.put("des-cbc-crc", Boolean.valueOf(false));
        settings.setPermittedEncTypes(encTypes);
        
        // Goes through addSettings so krb5.conf is written right away with these values.
        addSettings(settings);
      }
      catch (Exception e)
      {
        systemLog.error("KERB_SETTINGS_UPGRADE_ERROR", e);
      }
    }
  }
  
  // Walks every virtual directory of every project and adds the group to the ACL that governs
  // Kerberos access there. Returns true if at least one ACL was chosen for the group, even if it
  // was already listed there.
  private final boolean addListenerAclGroups(KerberosGroup group)
  {
    NamespaceManager namespaceManager = NamespaceManager.getInstance();
    
    boolean groupAdded = false;
    for (FSProjectNode project : namespaceManager.getAllProjectNodes()) {
      // A failure is caught per project, so it skips that project's remaining directories but the
      // next project is still processed.
      try
      {
        for (FSVirtualDirectoryNode directory : namespaceManager.getVirtualDirectories(project.getId()))
        {
          String listenerPolicyName = directory.getListenerPolicy();
          CommunicationManager communicationManager = CommunicationManager.getInstance();
          HttpListenerPolicy listenerPolicy;
          try
          {
            // A missing listener policy is treated as null, which counts as no Kerberos when the
            // directory defers to listener auth.
            listenerPolicy = communicationManager.getHttpListenerPolicy(listenerPolicyName);
          }
          catch (PolicyNotFoundException e)
          {
            listenerPolicy = null;
          }
          boolean useKerberos;
          // When the directory uses listener authentication, the listener's Kerberos flag decides;
          // otherwise the directory's own flag does.
          if (directory.isUseListenerAuth()) {
            useKerberos = (listenerPolicy != null) && (listenerPolicy.isUseKerberosAuthentication());
          } else {
            useKerberos = directory.isUseKerberosAuth();
          }
          if (useKerberos)
          {
            // Prefer the listener's ACL policy, fall back to the virtual directory's own
            String listenerAclPolicyName = listenerPolicy == null ? null : listenerPolicy.getAclPolicyName();
            if (!StringUtils.isEmpty(listenerAclPolicyName))
            {
              groupAdded = true;
              addGroupToAcl(group, listenerAclPolicyName);
              // continue stops the directory's own ACL from also getting the group when the
              // listener ACL was used.
              continue;
            }
            String aclPolicyName = directory.getAclPolicyName();
            if (!StringUtils.isEmpty(aclPolicyName))
            {
              groupAdded = true;
              addGroupToAcl(group, aclPolicyName);
            }
          }
        }
      }
      catch (Exception e)
      {
        systemLog.error("KERB_LISTENER_ACL_UPGRADE_ERROR", e);
      }
    }
    return groupAdded;
  }
  
  // Adds the group to the ACL of each Identity task that maps users from WS-Security Kerberos
  // tokens; each task is tried on its own, so one failure only logs and moves on.
  private final void addIdentityAclGroups(KerberosGroup group)
  {
    for (TaskList taskList : TaskListManager.getInstance().getTaskLists()) {
      for (AbstractTask task : taskList.getTasks()) {
        try
        {
          if ((task instanceof Identity))
          {
            Identity identity = (Identity)task;
            if (("ws-security".equals(identity.getIdMechanism())) && 
              ("kerberos".equals(identity.getWssTokenType())) && 
              (identity.isMapUser()))
            {
              String aclPolicyName = identity.getAclPolicy();
              if (!StringUtils.isEmpty(aclPolicyName)) {
                addGroupToAcl(group, aclPolicyName);
              }
            }
          }
        }
        catch (Exception e)
        {
          systemLog.error("KERB_IDENTITY_ACL_UPGRADE_ERROR", e);
        }
      }
    }
  }
  
  // Adds the group with a fixed permission set and saves the policy. A group already listed leaves
  // the ACL untouched, so repeated upgrades do not duplicate it.
  private final void addGroupToAcl(KerberosGroup group, String aclPolicyName)
  {
    AccessManager accessManager = AccessManager.getInstance();
    AclPolicy aclPolicy = accessManager.getAclPolicy(aclPolicyName);
    
    if (new LinkedHashSet(aclPolicy.getGroups()).contains(group.getReferenceName())) {
      return;
    }
    try
    {
      aclPolicy.addGroup(group.getReferenceName(), new Permissions(4));
    }
    catch (ValidationException e)
    {
      // Validation and save failures are rethrown unchecked; the upgrade callers catch them and
      // log.
      throw new IllegalStateException(e);
    }
    try
    {
      accessManager.modifyAclPolicy(aclPolicy);
    }
    catch (ManagerException e)
    {
      throw new IllegalStateException(e);
    }
  }
  
  @ManagedOperation
  public final synchronized KerberosSettings getKerberosSettings()
  {
    // Default is the reference name given to settings created during loading.
    return getKerberosSettings("Default");
  }
  
  @ManagedOperation
  public final synchronized KerberosSettings getKerberosSettings(String name)
  {
    return getObject("kerberos-settings", name);
  }
  
  // Package-private and without an event; used for the settings created during upgrade.
  final synchronized void addSettings(KerberosSettings settings)
    throws ManagerException
  {
    addObject("kerberos-settings", settings);
    // Written only after addObject succeeds, so a rejected object never reaches krb5.conf.
    writeKrb5Conf(settings);
  }
  
  @ManagedOperation
  public final synchronized void modifyKerberosSettings(KerberosSettings settings)
    throws ManagerException
  {
    // The object is stored without the usual notification; the MODIFY event is sent after
    // krb5.conf is rewritten, and the finally block sends it even if the rewrite throws.
    modifyObjectQuietly("kerberos-settings", settings);
    try
    {
      writeKrb5Conf(settings);
    }
    finally
    {
      DependencyManager.getInstance().fireEvent(settings, ManagedObjectEventType.MODIFY);
    }
  }
  
  @ManagedOperation
  public final synchronized KerberosPolicy getKerberosPolicy(String name)
  {
    return getObject("kerberos-policies", name);
  }
  
  @ManagedOperation
  public final synchronized void addKerberosPolicy(KerberosPolicy policy)
    throws ManagerException
  {
    addObject("kerberos-policies", policy);
    // Each new policy gets its own access group right after it is stored; if group creation fails
    // the policy stays stored.
    createPolicyGroup(policy);
    updateLoginModuleRegistration();
  }
  
  private void createPolicyGroup(KerberosPolicy policy)
    throws ManagerException
  {
    KerberosGroup group = new KerberosGroup();
    try
    {
      // generateNameFrom builds a name from the prefix plus the policy name; for policy web it is
      // based on KerberosAuth-web.
      String groupName = buildGroupName(policy);
      group.setReferenceName(groupName);
      group.setDisplayName(groupName);
      
      group.setKerberosPolicyName(policy.getReferenceName());
      AccessManager.getInstance().addGroupPolicy(group);
    }
    catch (ValidationException e)
    {
      throw new ManagerException(e.getMessage(), e);
    }
  }
  
  private final String buildGroupName(KerberosPolicy policy)
    throws ManagerException
  {
    return ManagedObjectSupport.generateNameFrom(KerberosGroup.class, "KerberosAuth-" + policy.getReferenceName());
  }
  
  @ManagedOperation
  public final synchronized void modifyKerberosPolicy(KerberosPolicy policy)
    throws ManagerException
  {
    // The name is read before modifyObject and again after it; the cached Subject under the old
    // name is dropped so a changed keytab, host or realm is picked up.
    String oldName = policy.getReferenceName();
    this.subjectCache.remove(oldName);
    
    modifyObject("kerberos-policies", policy);
    updateLoginModuleRegistration();
    
    String newName = policy.getReferenceName();
    // When the names differ, groups found by the old name are relinked to the new policy name.
    // renameGroup is then called in every case with the prefix used for group names.
    if (!newName.equals(oldName)) {
      // The groups still carry the old name; they are linked to the new one first.
      AccessManager accessManager = AccessManager.getInstance();
      for (GroupPolicy group : accessManager.getGroupPolicies(new GroupNameFilter(oldName))) {
        ((KerberosGroup) group).setKerberosPolicyName(newName);
        accessManager.modifyGroupPolicy(group);
      }
    }
    AccessSessionUtil.renameGroup(oldName, newName, new GroupNameFilter(newName), "KerberosAuth-");
  }
  
  @ManagedOperation
  public final synchronized void removeKerberosPolicy(String name)
    throws ManagerException, DependencyException
  {
    KerberosPolicy policy = getKerberosPolicy(name);
    // Group and cache cleanup happen only for an existing policy, while removeObject and the
    // registration update run regardless.
    if (policy != null)
    {
      removePolicyGroups(policy);
      this.subjectCache.remove(name);
    }
    removeObject("kerberos-policies", name);
    updateLoginModuleRegistration();
  }
  
  private final void removePolicyGroups(KerberosPolicy policy)
    throws ManagerException, DependencyException
  {
    AccessManager accessManager = AccessManager.getInstance();
    // Every KerberosGroup whose external reference name matches the policy name is removed, not
    // just the first.
    for (GroupPolicy group : accessManager.getGroupPolicies(new GroupNameFilter(policy.getReferenceName()))) {
      accessManager.removeGroupPolicy(group.getReferenceName());
    }
  }
  
  @ManagedOperation
  public final synchronized KerberosPolicy[] getKerberosPolicies()
  {
    return listObjects("kerberos-policies", false, NO_POLICIES);
  }
  
  public final synchronized String[] getKerberosPolicyNames()
  {
    return listNames("kerberos-policies", false);
  }
  
  public final synchronized KerberosPolicy[] getEnabledPolicies()
  {
    // Returns only enabled policies, in the order getKerberosPolicies lists them; an empty array
    // when none are enabled.
    List enabledPolicies = new ArrayList();
    for (KerberosPolicy policy : getKerberosPolicies()) {
      if (policy.isEnabled()) {
        enabledPolicies.add(policy);
      }
    }
    return (KerberosPolicy[])enabledPolicies.toArray(new KerberosPolicy[0]);
  }
  
  @ManagedOperation
  public final KerberosGroup getKerberosGroup(String name)
  {
    // Looks up by external reference name through GroupNameFilter; zero matches gives null and
    // more than one throws, so callers can expect at most one group per name.
    GroupPolicy[] groups = AccessManager.getInstance().getGroupPolicies(new GroupNameFilter(name));
    if (groups.length == 0) {
      return null;
    }
    if (groups.length == 1) {
      return (KerberosGroup)groups[0];
    }
    throw new IllegalArgumentException("More than one group found");
  }
  
  // Writes a [libdefaults] section with the permitted encryption types and clock skew, then makes
  // the JDK reload it. For {aes256-cts: true, rc4-hmac: false} and skew 300 the file holds
  // permitted_enctypes = aes256-cts followed by a space, then clockskew = 300. All errors are
  // logged, never thrown to the caller.
  private final void writeKrb5Conf(KerberosSettings settings)
  {
    int clockSkew = settings.getClockSkew();
    try
    {
      FileOutputStream out = new FileOutputStream(KRB5_CONF_FILE);Throwable primaryFailure = null;
      try
      {
        StringBuilder conf = new StringBuilder();
        conf.append("[libdefaults]\n");
        conf.append("allow_weak_crypto = true\n");
        conf.append("permitted_enctypes = ");
        // Only entries mapped to true are written, each followed by a space; the order is whatever
        // the map iterates in.
        for (Map.Entry<String, Boolean> encType : settings.getPermittedEncTypes().entrySet()) {
          if (encType.getValue().booleanValue())
          {
            conf.append(encType.getKey());
            conf.append(" ");
          }
        }
        conf.append("\n");
        
        conf.append("clockskew = ");
        conf.append(clockSkew);
        conf.append("\n");
        
        out.write(StringUtils.getUtf8Bytes(conf.toString()));
      }
      catch (Throwable failure)
      {
        primaryFailure = failure;throw failure;
      }
      finally
      {
        // The stream is always closed; when writing already failed, a close failure is attached to
        // it as suppressed instead of replacing it.
        if (out != null) {
          if (primaryFailure != null) {
            try
            {
              out.close();
            }
            catch (Throwable closeFailure)
            {
              primaryFailure.addSuppressed(closeFailure);
            }
          } else {
            out.close();
          }
        }
      }
      // Runs only after the file is closed, so the reload sees the complete contents; the replay
      // cache lifespan is then set to the same clock skew value.
      refreshKrb5Config();
      setRcacheLifespan(clockSkew);
    }
    catch (Exception e)
    {
      systemLog.error("KERB_CONFIGURE_SETTINGS_FAILED", e);
    }
  }
  
  // Calls the JDK's internal Config.refresh by reflection so the next Kerberos operation rereads
  // krb5.conf.
  public static void refreshKrb5Config()
    throws Exception
  {
    Class.forName("sun.security.krb5.Config").getMethod("refresh", new Class[0]).invoke(null, new Object[0]);
  }
  
  public static void setRcacheLifespan(int lifespan)
    throws Exception
  {
    // On older Java versions this does nothing.
    if (JavaSecurityConfig.isAtLeastJava8())
    {
      Field lifespanField = Class.forName("sun.security.krb5.internal.rcache.MemoryCache").getDeclaredField("lifespan");
      
      // The static field is final, which reflection cannot clear, so it is overwritten through Unsafe
      Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
      unsafeField.setAccessible(true);
      Unsafe unsafe = (Unsafe)unsafeField.get(null);
      unsafe.putInt(unsafe.staticFieldBase(lifespanField), unsafe.staticFieldOffset(lifespanField), lifespan);
    }
  }
  
  // Returns the client's short user name, or null when the context is not established after one
  // accept step. A missing or disabled policy is rejected before any token is touched.
  public String authenticate(KerberosPolicy policy, KerberosCredential credential)
    throws SecurityException
  {
    try
    {
      boolean gssWrapped = credential.isGssWrapped();
      boolean spnego = credential.isSpnego();
      byte[] tokenBytes = credential.getTokenBytes();
      String userName = null;
      if ((policy == null) || (!policy.isEnabled())) {
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("KERB_NO_POLICY"));
      }
      Subject subject = getSubject(policy, true);
      
      byte[] token = tokenBytes;
      if (!gssWrapped)
      {
        // Wrap the raw Kerberos AP-REQ in a GSS-API initial context token header
        ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
        // The two bytes written after the header are the token identifier, which is why the inner
        // length passed to the header adds 2 to the raw token size.
        new GSSHeader(KRB5_OID, tokenBytes.length + 2).encode(wrapped);
        wrapped.write(1);
        wrapped.write(0);
        wrapped.write(tokenBytes);
        token = wrapped.toByteArray();
      }
      // Runs under the policy Subject so JGSS can find the keytab keys among its private
      // credentials.
      GSSContext context = Subject.doAs(subject, new GssContextAction(getServicePrincipal(policy), token, spnego));
      if (context.isEstablished())
      {
        userName = context.getSrcName().toString();
        
        // Strip the instance or realm part of the client principal
        int slash = userName.indexOf('/');
        int at = userName.lastIndexOf('@');
        if (slash >= 0) {
          userName = userName.substring(0, slash);
        } else if (at >= 0) {
          userName = userName.substring(0, at);
        }
      }
      // The context is disposed whether or not it was established.
      context.dispose();
      return userName;
    }
    catch (GSSException|IOException|KerberosException e)
    {
      throw new SecurityException(e);
    }
    catch (PrivilegedActionException e)
    {
      // For GSS failures the minor status text becomes the message, keeping the detailed reason.
      Throwable cause = e.getCause();
      if ((cause instanceof GSSException))
      {
        GSSException gssException = (GSSException)cause;
        throw new SecurityException(gssException.getMinorString(), gssException);
      }
      throw new SecurityException(cause);
    }
  }
  
  private String getServicePrincipal(KerberosPolicy policy)
  {
    return policy.getService() + "/" + policy.getHost() + "@" + policy.getRealm();
  }
  
  // Builds a Subject holding the service principal and its usable keytab keys. With useCache false
  // a cached entry is ignored, but the new Subject still replaces it when the policy is
  // registered.
  public synchronized Subject getSubject(KerberosPolicy policy, boolean useCache)
    throws KerberosException, SecurityException
  {
    String policyName = policy.getReferenceName();
    
    Subject subject = null;
    if (useCache) {
      subject = this.subjectCache.get(policyName);
    }
    if (subject == null)
    {
      KeytabStore keytab = new KeytabStore(policy.getFile());
      Set principals = new HashSet();
      HashSet publicCredentials = new HashSet();
      KerberosPrincipal principal = new KerberosPrincipal(getServicePrincipal(policy));
      
      List keys = keytab.getEntry(principal);
      
      List supportedKeys = new ArrayList();
      if ((keys == null) || (keys.isEmpty())) {
        // A keytab with no entry for the principal is rejected before filtering.
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("KERB_NO_KEY"));
      }
      // Keep only the key types supported by the JDK Kerberos implementation
      for (KerberosKey key : (List<KerberosKey>)keys) {
        switch (key.getKeyType())
        {
        case RC4_KEY_TYPE: 
        case AES128_KEY_TYPE: 
        case AES256_KEY_TYPE: 
        case DES3_KEY_TYPE: 
        case DES_CBC_CRC_KEY_TYPE: 
        case DES_CBC_MD5_KEY_TYPE: 
          supportedKeys.add(key);
        }
      }
      // When every key was dropped, the error reports the first key's type.
      if (supportedKeys.isEmpty())
      {
        KerberosKey firstKey = (KerberosKey)keys.get(0);
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("KERB_UNSUPPORTED_KEY", Integer.valueOf(firstKey.getKeyType())));
      }
      principals.add(principal);
      HashSet privateCredentials = new HashSet(supportedKeys);
      
      // The Subject is created writable, with no public credentials.
      subject = new Subject(false, principals, publicCredentials, privateCredentials);
      // Only registered policies are cached, so a policy object not stored under its name never
      // fills the cache.
      if (getKerberosPolicy(policyName) != null) {
        this.subjectCache.put(policyName, subject);
      }
    }
    return subject;
  }
  
  private final void updateLoginModuleRegistration()
  {
    // The module is registered only when the license covers Kerberos and at least one policy is
    // enabled; otherwise it is unregistered, which also runs when it was never registered.
    boolean enabled = false;
    if (LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.KERBEROS))
    {
      KerberosPolicy[] policies = getKerberosPolicies();
      for (KerberosPolicy policy : policies) {
        if (policy.isEnabled())
        {
          enabled = true;
          break;
        }
      }
    }
    LoginModuleRegistry registry = LoginModuleRegistry.getInstance();
    if (enabled) {
      registry.register("forum", LOGIN_CONFIGURATION);
    } else {
      registry.unregister("forum", LOGIN_CONFIGURATION);
    }
  }
  
  // Creates an acceptor context and feeds it the client token once; run by Subject.doAs, so
  // checked failures arrive in authenticate wrapped in PrivilegedActionException.
  private static class GssContextAction
    implements PrivilegedExceptionAction<GSSContext>
  {
    private final String serviceName;
    private final byte[] token;
    private final org.ietf.jgss.Oid nameOid;
    private org.ietf.jgss.Oid mechanismOid;
    
    public GssContextAction(String serviceName, byte[] token, boolean spnego)
    {
      this.serviceName = serviceName;
      this.token = token;
      
      this.nameOid = KerberosManager.KRB5_NAME_GSS_OID;
      // The SPNEGO flag only picks the mechanism; the service name is always parsed as a Kerberos
      // principal name.
      if (spnego) {
        this.mechanismOid = KerberosManager.SPNEGO_GSS_OID;
      } else {
        this.mechanismOid = KerberosManager.KRB5_GSS_OID;
      }
    }
    
    @Override
    public GSSContext run()
      throws Exception
    {
      GSSManager manager = GSSManager.getInstance();
      
      GSSName name = manager.createName(this.serviceName, this.nameOid);
      GSSCredential credential = manager.createCredential(name, 0, this.mechanismOid, 2);
      
      GSSContext context = manager.createContext(credential);
      // Any response token from acceptSecContext is discarded, so a context that needs a second
      // round stays unestablished.
      if (!context.isEstablished()) {
        context.acceptSecContext(this.token, 0, this.token.length);
      }
      return context;
    }
  }
  
  // Matches only KerberosGroup instances whose external reference name equals the given name
  // exactly.
  private static final class GroupNameFilter
    implements GroupFilter
  {
    private final String groupReferenceName;
    
    public GroupNameFilter(String groupReferenceName)
    {
      this.groupReferenceName = groupReferenceName;
    }
    
    @Override
    public boolean accept(GroupPolicy group)
    {
      return ((group instanceof KerberosGroup)) && (group.getExternalReferenceName().equals(this.groupReferenceName));
    }
  }
}
