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
  private static final ObjectIdentifier KRB5_OID;
  private static final org.ietf.jgss.Oid KRB5_GSS_OID;
  private static final org.ietf.jgss.Oid KRB5_NAME_GSS_OID;
  private static final org.ietf.jgss.Oid SPNEGO_GSS_OID;
  private static final File CONFIG_DIR = new File(XmlServer.getBaseDirectory(), "config");
  private static final File KRB5_CONF_FILE = new File(CONFIG_DIR, "krb5.conf");
  private static KerberosManager instance;
  
  static
  {
    // Point the JDK Kerberos implementation at the generated configuration file
    System.setProperty("java.security.krb5.conf", KRB5_CONF_FILE.toString());
    KRB5_OID = Oid.KRB5.getSunObjectIdentifier();
    KRB5_GSS_OID = Oid.KRB5.getJgssOid();
    KRB5_NAME_GSS_OID = Oid.KRB5_NAME.getJgssOid();
    SPNEGO_GSS_OID = Oid.SNEGO.getJgssOid();
  }
  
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
    return (String[])TYPE_NAMES.clone();
  }
  
  @Override
  public final Set<ConfigurationParameter<?>> getDependencies()
  {
    Set<ConfigurationParameter<?>> set = new LinkedHashSet();
    set.add(new ConfigurationParameter(KerberosSettings.class, new KerberosSettingsProvider()));
    set.add(new ConfigurationParameter(KerberosPolicy.class, new KerberosPolicyProvider()));
    return set;
  }
  
  @Override
  public final synchronized void onReset()
  {
    synchronized (this.subjectCache)
    {
      this.subjectCache.clear();
    }
  }
  
  @Override
  public void configurationImported(ImportEvent paramImportEvent)
  {
    super.configurationImported(paramImportEvent);
    
    KerberosSettings localKerberosSettings = getKerberosSettings();
    if (localKerberosSettings == null) {
      localKerberosSettings = new KerberosSettings();
    }
    writeKrb5Conf(localKerberosSettings);
  }
  
  @Override
  public final void onDirectoryLoading(String paramString) {}
  
  private int pendingClockSkew = -1;
  
  @Override
  public final void onObjectsLoaded(String paramString, ManagedObject[] paramArrayOfManagedObject)
  {
    if ("kerberos-policies".equals(paramString))
    {
      for (ManagedObject localManagedObject : paramArrayOfManagedObject)
      {
        KerberosPolicy localKerberosPolicy = (KerberosPolicy)localManagedObject;
        if ("kerberos-policy".equals(localKerberosPolicy.getReferenceName()))
        {
          int i = localKerberosPolicy.getLegacyClockSkew();
          if (i >= 0)
          {
            this.pendingClockSkew = i;
            localKerberosPolicy.setLegacyClockSkew(-1);
            localKerberosPolicy.setMarkedToBeSaved(true);
          }
          if (getKerberosGroup("kerberos-policy") == null) {
            try
            {
              createPolicyGroup(localKerberosPolicy);
              
              KerberosGroup localKerberosGroup = getKerberosGroup("kerberos-policy");
              if (addListenerAclGroups(localKerberosGroup))
              {
                localKerberosPolicy.setLegacyMapUser(true);
                localKerberosPolicy.setMarkedToBeSaved(true);
              }
              addIdentityAclGroups(localKerberosGroup);
            }
            catch (Exception localException)
            {
              systemLog.error("KERB_GROUP_UPGRADE_ERROR", localException);
            }
          }
        }
      }
      updateLoginModuleRegistration();
    }
    else if (("kerberos-settings".equals(paramString)) && 
      (getKerberosSettings() == null))
    {
      KerberosSettings localKerberosSettings = new KerberosSettings();
      try
      {
        localKerberosSettings.setReferenceName("Default");
        localKerberosSettings.setDisplayName("Default");
        if (this.pendingClockSkew >= 0)
        {
          localKerberosSettings.setClockSkew(this.pendingClockSkew);
          this.pendingClockSkew = -1;
        }
        Map<String, Boolean> localMap = localKerberosSettings.getPermittedEncTypes();
        localMap.put("rc4-hmac", Boolean.valueOf(false));
        localMap.put("des-cbc-md5", Boolean.valueOf(false));
        localMap.put("des-cbc-crc", Boolean.valueOf(false));
        localKerberosSettings.setPermittedEncTypes(localMap);
        
        addSettings(localKerberosSettings);
      }
      catch (Exception localException)
      {
        systemLog.error("KERB_SETTINGS_UPGRADE_ERROR", localException);
      }
    }
  }
  
  private final boolean addListenerAclGroups(KerberosGroup paramKerberosGroup)
  {
    NamespaceManager localNamespaceManager = NamespaceManager.getInstance();
    
    boolean bool = false;
    for (FSProjectNode localFSProjectNode : localNamespaceManager.getAllProjectNodes()) {
      try
      {
        for (FSVirtualDirectoryNode localFSVirtualDirectoryNode : localNamespaceManager.getVirtualDirectories(localFSProjectNode.getId()))
        {
          String str1 = localFSVirtualDirectoryNode.getListenerPolicy();
          CommunicationManager localCommunicationManager = CommunicationManager.getInstance();
          HttpListenerPolicy localHttpListenerPolicy;
          try
          {
            localHttpListenerPolicy = localCommunicationManager.getHttpListenerPolicy(str1);
          }
          catch (PolicyNotFoundException localPolicyNotFoundException)
          {
            localHttpListenerPolicy = null;
          }
          boolean bool1;
          if (localFSVirtualDirectoryNode.isUseListenerAuth()) {
            bool1 = (localHttpListenerPolicy != null) && (localHttpListenerPolicy.isUseKerberosAuthentication());
          } else {
            bool1 = localFSVirtualDirectoryNode.isUseKerberosAuth();
          }
          if (bool1)
          {
            // Prefer the listener's ACL policy, fall back to the virtual directory's own
            String str2 = localHttpListenerPolicy == null ? null : localHttpListenerPolicy.getAclPolicyName();
            if (!StringUtils.isEmpty4((CharSequence)str2))
            {
              bool = true;
              addGroupToAcl(paramKerberosGroup, str2);
              continue;
            }
            String str3 = localFSVirtualDirectoryNode.getAclPolicyName();
            if (!StringUtils.isEmpty4((CharSequence)str3))
            {
              bool = true;
              addGroupToAcl(paramKerberosGroup, str3);
            }
          }
        }
      }
      catch (Exception localException)
      {
        systemLog.error("KERB_LISTENER_ACL_UPGRADE_ERROR", localException);
      }
    }
    return bool;
  }
  
  private final void addIdentityAclGroups(KerberosGroup paramKerberosGroup)
  {
    for (TaskList localTaskList : TaskListManager.getInstance().getTaskLists()) {
      for (AbstractTask localAbstractTask : localTaskList.getTasks()) {
        try
        {
          if ((localAbstractTask instanceof Identity))
          {
            Identity localIdentity = (Identity)localAbstractTask;
            if (("ws-security".equals(localIdentity.getIdMechanism())) && 
              ("kerberos".equals(localIdentity.getWssTokenType())) && 
              (localIdentity.isMapUser()))
            {
              String str = localIdentity.getAclPolicy();
              if (!StringUtils.isEmpty4((CharSequence)str)) {
                addGroupToAcl(paramKerberosGroup, str);
              }
            }
          }
        }
        catch (Exception localException)
        {
          systemLog.error("KERB_IDENTITY_ACL_UPGRADE_ERROR", localException);
        }
      }
    }
  }
  
  private final void addGroupToAcl(KerberosGroup paramKerberosGroup, String paramString)
  {
    AccessManager localAccessManager = AccessManager.getInstance();
    AclPolicy localAclPolicy = localAccessManager.getAclPolicy(paramString);
    
    if (new LinkedHashSet(localAclPolicy.getGroups()).contains(paramKerberosGroup.getReferenceName())) {
      return;
    }
    try
    {
      localAclPolicy.addGroup(paramKerberosGroup.getReferenceName(), new Permissions(4));
    }
    catch (ValidationException localValidationException)
    {
      throw new IllegalStateException(localValidationException);
    }
    try
    {
      localAccessManager.modifyAclPolicy(localAclPolicy);
    }
    catch (ManagerException localManagerException)
    {
      throw new IllegalStateException(localManagerException);
    }
  }
  
  @ManagedOperation
  public final synchronized KerberosSettings getKerberosSettings()
  {
    return getKerberosSettings("Default");
  }
  
  @ManagedOperation
  public final synchronized KerberosSettings getKerberosSettings(String paramString)
  {
    return (KerberosSettings)getObject("kerberos-settings", paramString);
  }
  
  final synchronized void addSettings(KerberosSettings paramKerberosSettings)
    throws ManagerException
  {
    addObject("kerberos-settings", paramKerberosSettings);
    writeKrb5Conf(paramKerberosSettings);
  }
  
  @ManagedOperation
  public final synchronized void modifyKerberosSettings(KerberosSettings paramKerberosSettings)
    throws ManagerException
  {
    modifyObjectQuietly("kerberos-settings", paramKerberosSettings);
    try
    {
      writeKrb5Conf(paramKerberosSettings);
    }
    finally
    {
      DependencyManager.getInstance().fireEvent(paramKerberosSettings, ManagedObjectEventType.MODIFY);
    }
  }
  
  @ManagedOperation
  public final synchronized KerberosPolicy getKerberosPolicy(String paramString)
  {
    return (KerberosPolicy)getObject("kerberos-policies", paramString);
  }
  
  @ManagedOperation
  public final synchronized void addKerberosPolicy(KerberosPolicy paramKerberosPolicy)
    throws ManagerException
  {
    addObject("kerberos-policies", paramKerberosPolicy);
    createPolicyGroup(paramKerberosPolicy);
    updateLoginModuleRegistration();
  }
  
  private void createPolicyGroup(KerberosPolicy paramKerberosPolicy)
    throws ManagerException
  {
    KerberosGroup localKerberosGroup = new KerberosGroup();
    try
    {
      String str1 = buildGroupName(paramKerberosPolicy);
      localKerberosGroup.setReferenceName(str1);
      localKerberosGroup.setDisplayName(str1);
      
      localKerberosGroup.setKerberosPolicyName(paramKerberosPolicy.getReferenceName());
      AccessManager.getInstance().addGroupPolicy(localKerberosGroup);
    }
    catch (ValidationException localValidationException)
    {
      throw new ManagerException(localValidationException.getMessage(), localValidationException);
    }
  }
  
  private final String buildGroupName(KerberosPolicy paramKerberosPolicy)
    throws ManagerException
  {
    String str = "KerberosAuth-" + paramKerberosPolicy.getReferenceName();
    return ManagedObjectSupport.generateNameFrom(KerberosGroup.class, str);
  }
  
  @ManagedOperation
  public final synchronized void modifyKerberosPolicy(KerberosPolicy paramKerberosPolicy)
    throws ManagerException
  {
    String str1 = paramKerberosPolicy.getReferenceName();
    this.subjectCache.remove(str1);
    
    modifyObject("kerberos-policies", paramKerberosPolicy);
    updateLoginModuleRegistration();
    
    String str2 = paramKerberosPolicy.getReferenceName();
    if (!str2.equals(str1)) {
      // The groups still carry the old name; they are linked to the new one first.
      AccessManager accessManager = AccessManager.getInstance();
      for (GroupPolicy group : accessManager.getGroupPolicies(new GroupNameFilter(str1))) {
        ((KerberosGroup) group).setKerberosPolicyName(str2);
        accessManager.modifyGroupPolicy(group);
      }
    }
    AccessSessionUtil.renameGroup(str1, str2, new GroupNameFilter(str2), "KerberosAuth-");
  }
  
  @ManagedOperation
  public final synchronized void removeKerberosPolicy(String paramString)
    throws ManagerException, DependencyException
  {
    KerberosPolicy localKerberosPolicy = getKerberosPolicy(paramString);
    if (localKerberosPolicy != null)
    {
      removePolicyGroups(localKerberosPolicy);
      this.subjectCache.remove(paramString);
    }
    removeObject("kerberos-policies", paramString);
    updateLoginModuleRegistration();
  }
  
  private final void removePolicyGroups(KerberosPolicy paramKerberosPolicy)
    throws ManagerException, DependencyException
  {
    AccessManager localAccessManager = AccessManager.getInstance();
    GroupPolicy[] arrayOfGroupPolicy = localAccessManager.getGroupPolicies(new GroupNameFilter(paramKerberosPolicy.getReferenceName()));
    for (GroupPolicy localGroupPolicy : arrayOfGroupPolicy) {
      localAccessManager.removeGroupPolicy(localGroupPolicy.getReferenceName());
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
    KerberosPolicy[] arrayOfKerberosPolicy1 = getKerberosPolicies();
    List localList = new ArrayList();
    for (KerberosPolicy localKerberosPolicy : arrayOfKerberosPolicy1) {
      if (localKerberosPolicy.isEnabled()) {
        localList.add(localKerberosPolicy);
      }
    }
    return (KerberosPolicy[])localList.toArray(new KerberosPolicy[0]);
  }
  
  @ManagedOperation
  public final KerberosGroup getKerberosGroup(String paramString)
  {
    GroupPolicy[] arrayOfGroupPolicy = AccessManager.getInstance().getGroupPolicies(new GroupNameFilter(paramString));
    if (arrayOfGroupPolicy.length == 0) {
      return null;
    }
    if (arrayOfGroupPolicy.length == 1) {
      return (KerberosGroup)arrayOfGroupPolicy[0];
    }
    throw new IllegalArgumentException("More than one group found");
  }
  
  private final void writeKrb5Conf(KerberosSettings paramKerberosSettings)
  {
    int i = paramKerberosSettings.getClockSkew();
    try
    {
      FileOutputStream localFileOutputStream = new FileOutputStream(KRB5_CONF_FILE);Throwable localThrowable1 = null;
      try
      {
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("[libdefaults]\n");
        localStringBuilder.append("allow_weak_crypto = true\n");
        localStringBuilder.append("permitted_enctypes = ");
        for (Map.Entry<String, Boolean> localEntry : paramKerberosSettings.getPermittedEncTypes().entrySet()) {
          if (((Boolean)localEntry.getValue()).booleanValue())
          {
            localStringBuilder.append((String)localEntry.getKey());
            localStringBuilder.append(" ");
          }
        }
        localStringBuilder.append("\n");
        
        localStringBuilder.append("clockskew = ");
        localStringBuilder.append(i);
        localStringBuilder.append("\n");
        
        localFileOutputStream.write(StringUtils.getUtf8Bytes(localStringBuilder.toString()));
      }
      catch (Throwable localThrowable2)
      {
        localThrowable1 = localThrowable2;throw localThrowable2;
      }
      finally
      {
        if (localFileOutputStream != null) {
          if (localThrowable1 != null) {
            try
            {
              localFileOutputStream.close();
            }
            catch (Throwable localThrowable3)
            {
              localThrowable1.addSuppressed(localThrowable3);
            }
          } else {
            localFileOutputStream.close();
          }
        }
      }
      refreshKrb5Config();
      setRcacheLifespan(i);
    }
    catch (Exception localException)
    {
      systemLog.error("KERB_CONFIGURE_SETTINGS_FAILED", localException);
    }
  }
  
  public static void refreshKrb5Config()
    throws Exception
  {
    Class.forName("sun.security.krb5.Config").getMethod("refresh", new Class[0]).invoke(null, new Object[0]);
  }
  
  public static void setRcacheLifespan(int paramInt)
    throws Exception
  {
    if (JavaSecurityConfig.isAtLeastJava8())
    {
      Field localField1 = Class.forName("sun.security.krb5.internal.rcache.MemoryCache").getDeclaredField("lifespan");
      
      // The static field is final, which reflection cannot clear, so it is overwritten through Unsafe
      Field localField2 = Unsafe.class.getDeclaredField("theUnsafe");
      localField2.setAccessible(true);
      Unsafe localUnsafe = (Unsafe)localField2.get(null);
      localUnsafe.putInt(localUnsafe.staticFieldBase(localField1), localUnsafe.staticFieldOffset(localField1), paramInt);
    }
  }
  
  public String authenticate(KerberosPolicy paramKerberosPolicy, KerberosCredential paramGssToken)
    throws SecurityException
  {
    try
    {
      boolean bool1 = paramGssToken.isGssWrapped();
      boolean bool2 = paramGssToken.isSpnego();
      byte[] arrayOfByte1 = paramGssToken.getTokenBytes();
      String str = null;
      if ((paramKerberosPolicy == null) || (!paramKerberosPolicy.isEnabled())) {
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("KERB_NO_POLICY"));
      }
      Subject localSubject = getSubject(paramKerberosPolicy, true);
      
      byte[] arrayOfByte3 = arrayOfByte1;
      if (!bool1)
      {
        // Wrap the raw Kerberos AP-REQ in a GSS-API initial context token header
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        new GSSHeader(KRB5_OID, arrayOfByte1.length + 2).encode(localByteArrayOutputStream);
        localByteArrayOutputStream.write(1);
        localByteArrayOutputStream.write(0);
        localByteArrayOutputStream.write(arrayOfByte1);
        arrayOfByte3 = localByteArrayOutputStream.toByteArray();
      }
      GSSContext localGSSContext = (GSSContext)Subject.doAs(localSubject, new GssContextAction(getServicePrincipal(paramKerberosPolicy), arrayOfByte3, bool2));
      if (localGSSContext.isEstablished())
      {
        str = localGSSContext.getSrcName().toString();
        
        // Strip the instance or realm part of the client principal
        int i = str.indexOf('/');
        int j = str.lastIndexOf('@');
        if (i >= 0) {
          str = str.substring(0, i);
        } else if (j >= 0) {
          str = str.substring(0, j);
        }
      }
      localGSSContext.dispose();
      return str;
    }
    catch (GSSException|IOException|KerberosException localGSSException)
    {
      throw new SecurityException(localGSSException);
    }
    catch (PrivilegedActionException localPrivilegedActionException)
    {
      Throwable localThrowable = localPrivilegedActionException.getCause();
      if ((localThrowable instanceof GSSException))
      {
        GSSException localGSSException1 = (GSSException)localThrowable;
        throw new SecurityException(localGSSException1.getMinorString(), localGSSException1);
      }
      throw new SecurityException(localThrowable);
    }
  }
  
  private String getServicePrincipal(KerberosPolicy paramKerberosPolicy)
  {
    return paramKerberosPolicy.getService() + "/" + paramKerberosPolicy.getHost() + "@" + paramKerberosPolicy.getRealm();
  }
  
  public synchronized Subject getSubject(KerberosPolicy paramKerberosPolicy, boolean paramBoolean)
    throws KerberosException, SecurityException
  {
    String str = paramKerberosPolicy.getReferenceName();
    
    Subject localSubject = null;
    if (paramBoolean) {
      localSubject = (Subject)this.subjectCache.get(str);
    }
    if (localSubject == null)
    {
      KeytabStore localKeytabStore = new KeytabStore(paramKerberosPolicy.getFile());
      Set localSet1 = new HashSet();
      HashSet localSet2 = new HashSet();
      KerberosPrincipal localKerberosPrincipal = new KerberosPrincipal(getServicePrincipal(paramKerberosPolicy));
      
      List localList = localKeytabStore.getEntry(localKerberosPrincipal);
      
      List localList1 = new ArrayList();
      if ((localList == null) || (localList.isEmpty())) {
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("KERB_NO_KEY"));
      }
      // Keep only the key types supported by the JDK Kerberos implementation
      for (KerberosKey localKerberosKey : (List<KerberosKey>)localList) {
        switch (localKerberosKey.getKeyType())
        {
        case 23: 
        case 17: 
        case 18: 
        case 16: 
        case 1: 
        case 3: 
          localList1.add(localKerberosKey);
        }
      }
      if (localList1.isEmpty())
      {
        KerberosKey localKerberosKey1 = (KerberosKey)localList.get(0);
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("KERB_UNSUPPORTED_KEY", Integer.valueOf(localKerberosKey1.getKeyType())));
      }
      localSet1.add(localKerberosPrincipal);
      HashSet localSet3 = new HashSet(localList1);
      
      localSubject = new Subject(false, localSet1, localSet2, localSet3);
      if (getKerberosPolicy(str) != null) {
        this.subjectCache.put(str, localSubject);
      }
    }
    return localSubject;
  }
  
  private final void updateLoginModuleRegistration()
  {
    boolean bool = false;
    if (LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.KERBEROS))
    {
      KerberosPolicy[] arrayOfKerberosPolicy = getKerberosPolicies();
      for (KerberosPolicy localKerberosPolicy : arrayOfKerberosPolicy) {
        if (localKerberosPolicy.isEnabled())
        {
          bool = true;
          break;
        }
      }
    }
    LoginModuleRegistry localLoginModuleRegistry = LoginModuleRegistry.getInstance();
    if (bool) {
      localLoginModuleRegistry.register("forum", LOGIN_CONFIGURATION);
    } else {
      localLoginModuleRegistry.unregister("forum", LOGIN_CONFIGURATION);
    }
  }
  
  private static class GssContextAction
    implements PrivilegedExceptionAction<GSSContext>
  {
    private final String serviceName;
    private final byte[] token;
    private final org.ietf.jgss.Oid nameOid;
    private org.ietf.jgss.Oid mechanismOid;
    
    public GssContextAction(String paramString, byte[] paramArrayOfByte, boolean paramBoolean)
    {
      this.serviceName = paramString;
      this.token = paramArrayOfByte;
      
      this.nameOid = KerberosManager.KRB5_NAME_GSS_OID;
      if (paramBoolean) {
        this.mechanismOid = KerberosManager.SPNEGO_GSS_OID;
      } else {
        this.mechanismOid = KerberosManager.KRB5_GSS_OID;
      }
    }
    
    @Override
    public GSSContext run()
      throws Exception
    {
      GSSManager localGSSManager = GSSManager.getInstance();
      
      GSSName localGSSName = localGSSManager.createName(this.serviceName, this.nameOid);
      GSSCredential localGSSCredential = localGSSManager.createCredential(localGSSName, 0, this.mechanismOid, 2);
      
      GSSContext localGSSContext = localGSSManager.createContext(localGSSCredential);
      if (!localGSSContext.isEstablished()) {
        localGSSContext.acceptSecContext(this.token, 0, this.token.length);
      }
      return localGSSContext;
    }
  }
  
  private static final class GroupNameFilter
    implements GroupFilter
  {
    private final String groupReferenceName;
    
    public GroupNameFilter(String paramString)
    {
      this.groupReferenceName = paramString;
    }
    
    @Override
    public boolean accept(GroupPolicy paramGroupPolicy)
    {
      return ((paramGroupPolicy instanceof KerberosGroup)) && (paramGroupPolicy.getExternalReferenceName().equals(this.groupReferenceName));
    }
  }
}
