/*
 * Fixed catalogue of admin menus. Each constant builds one BaseMenu from its message key, URL
 * path, access flag set and any managed object classes, and every Menu method except the id ones
 * delegates to it. Identity comes from MenuId by constant name, so the numeric id does not depend
 * on the order of declarations here. canShow combines the menu's own condition with
 * MenuAccessFlag.canAccess over its flags. INTERNAL_LOGS is the only constant with a body, and it
 * overrides getUrlPath to add a log file name at call time.
 */
package com.ralreza.web.menus;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.logging.LogType;
import com.ralreza.server.logging.LoggingManager;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The web admin menus. Each constant carries the message key of its name, the page it opens, the
 * access flags that must pass before it is shown and the managed object types it administers.
 * The constant names match those of MenuId.
 */
public enum MenuEnum implements Menu {
  /**
   * Constants built with EnumSet.noneOf and no trailing classes carry an empty flag set and an
   * empty class set; values() returns the constants in this declaration order.
   */
  GETTING_STARTED("menu.getting.started", "/showGettingStarted.do", EnumSet.noneOf(MenuAccessFlag.class)),
  HELP("menu.help", "/help.do", EnumSet.noneOf(MenuAccessFlag.class)),
  GENERAL_INFO("menu.general.info", "/showGeneralInfo.do", EnumSet.noneOf(MenuAccessFlag.class)),
  PERFORMANCE_MONITOR("menu.performance.monitor", "/showPerfMonitor.do", EnumSet.noneOf(MenuAccessFlag.class)),
  /**
   * Paths come in two forms, Struts ".do" actions and "/webadmin/..." paths with no suffix;
   * getUrlPath returns both unchanged, except for INTERNAL_LOGS.
   */
  DATA_SOURCES_MONITORING("menu.data.sources.monitoring", "/webadmin/monitors/dataSources", EnumSet.noneOf(MenuAccessFlag.class)),
  /**
   * Any class arguments after the flag set become the menu's managed object class set, in the
   * order written here.
   */
  GOOGLE_ANALYTICS_POLICIES("menu.google.analytics.policies", "/showGAPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.monitoring.ga.GAPolicy.class),
  STATISTICS("menu.statistics", "/showPolicyMonitor.do", EnumSet.noneOf(MenuAccessFlag.class)),
  /**
   * A non-empty flag set; canShow passes it, together with this constant, to
   * MenuAccessFlag.canAccess.
   */
  WSDL_MONITORING("menu.wsdl.monitoring", "/showOperationMonitoring.do", EnumSet.of(MenuAccessFlag.CONFIGURED_WEBSERVICE_PROJECT_REQUIRED)),
  WSDL_REPORTS("menu.wsdl.reports", "/showWsdlReportCriteria.do", EnumSet.of(MenuAccessFlag.CONFIGURED_WEBSERVICE_PROJECT_REQUIRED)),
  SNMP("menu.snmp", "/showSnmp.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.snmp.SNMPPolicy.class),
  JMX_REMOTE("menu.jmx.remote", "/showJmxRemote.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.jmxremote.JmxRemotePolicy.class),
  CACHE_METER("menu.cache.meter", "/webadmin/monitors/cacheMeter", EnumSet.noneOf(MenuAccessFlag.class)),
  CLOUD_METER("menu.cloud.meter", "/showCloudMeter.do", EnumSet.noneOf(MenuAccessFlag.class)),
  DATA_SOURCES("menu.data.sources", "/showDataSourcesList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  /**
   * The body makes INTERNAL_LOGS an anonymous subclass of MenuEnum, so INTERNAL_LOGS.getClass() is
   * not MenuEnum.class; code comparing enum classes should use getDeclaringClass().
   */
  INTERNAL_LOGS("menu.internal.logs", "/showLog.do", EnumSet.noneOf(MenuAccessFlag.class)) {
    // today's system log, read from its file
    @Override
    public String getUrlPath() {
      // super.getUrlPath() reaches MenuEnum's delegate to BaseMenu, while calling getUrlPath()
      // here would recurse without end. The file name is fetched on every call, so the link
      // follows the current log file: the result is "/showLog.do?local=true&fileName=" followed by
      // that name.
      return super.getUrlPath() + "?local=true&fileName=" + LoggingManager.getCurrentLogFileName(LogType.SYSTEM);
    }
  },
  EVENT_LOGS("menu.event.logs", "/webadmin/log/events", EnumSet.noneOf(MenuAccessFlag.class)),
  /**
   * PACKET_CAPTURE and DIAGNOSTIC_FILE each carry one flag of their own, and canShow sees no other
   * flag for them.
   */
  PACKET_CAPTURE("menu.packet.capture", "/showPacketCapture.do", EnumSet.of(MenuAccessFlag.TCP_DUMP_AVAILABILITY_REQUIRED)),
  DIAGNOSTIC_FILE("menu.diagnostic.file", "/showDiagnosticFile.do", EnumSet.of(MenuAccessFlag.LINUX_DIAGNOSTIC_FILE_REQUIRED)),
  REMOTE_SYSLOGS("menu.remote.syslogs", "/showSyslogList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.logging.syslog.SyslogPolicy.class),
  SETTINGS("menu.settings", "/showLogConfig.do", EnumSet.noneOf(MenuAccessFlag.class)),
  NETWORK_POLICIES("menu.network.policies", "/showServerList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.listener.http.HttpListenerPolicy.class),
  PROXY_POLICIES("menu.proxy.policies", "/webadmin/gateway/proxyPolicies", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.listener.ProxyPolicy.class),
  CLOUD_POLICIES("menu.cloud.policies", "/showCloudPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.cloud.CloudPolicy.class),
  CACHE_POLICIES("menu.cache.policies", "/webadmin/cache/cachePolicies", EnumSet.noneOf(MenuAccessFlag.class)),
  REDIS_POLICIES("menu.redis.policies", "/webadmin/cache/redisPolicies", EnumSet.noneOf(MenuAccessFlag.class)),
  WSDL_LIBRARIES("menu.wsdl.libraries", "/showWsdlAggregateList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  WSDL_POLICIES("menu.wsdl.policies", "/showWsdlPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.process.node.FSWsdlProjectNode.class),
  TASK_LIST_GROUPS("menu.task.list.groups", "/showTaskListGroups.do", EnumSet.noneOf(MenuAccessFlag.class)),
  TASK_LISTS("menu.task.lists", "/showTaskLists.do", EnumSet.noneOf(MenuAccessFlag.class)),
  OPEN_API_POLICIES("menu.open.api.policies", "/webadmin/openapi/openApiPolicies", EnumSet.noneOf(MenuAccessFlag.class)),
  XML_POLICIES("menu.xml.policies", "/showXmlPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.process.node.FSProjectNode.class),
  REST_POLICIES("menu.rest.policies", "/showRestPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  JSON_POLICIES("menu.json.policies", "/showJsonPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  HTML_POLICIES("menu.html.policies", "/showHtmlPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  SCHEDULED_POLICIES("menu.scheduled.policies", "/showScheduledPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  TESTS_MENU("menu.tests.menu", "/showPerfUtility.do", EnumSet.noneOf(MenuAccessFlag.class)),
  STS_POLICIES("menu.sts.policies", "/showStsPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  /**
   * Shares its path with STS_POLICIES, so the two cannot be told apart by URL, and a search by
   * path over values() reaches STS_POLICIES first.
   */
  STS_XML_POLICIES("menu.sts.xml.policies", "/showStsPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  OAUTH_POLICIES("menu.oauth.policies", "/showOAuthPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  KEYS("menu.keys", "/showKeyList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  SIGNER_GROUPS("menu.signer.groups", "/showSignerGroupList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  CRLS("menu.crls", "/showCrlList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.security.crl.CRLPolicy.class),
  AUTHORIZED_SSH_KEYS("menu.authorized.ssh.keys", "/showAuthSshKeysList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  KNOWN_HOSTS("menu.known.hosts", "/showKnownHosts.do", EnumSet.noneOf(MenuAccessFlag.class)),
  BACKUP_POLICIES("menu.backup.policies", "/webadmin/backup/backupPolicies", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.repository.BackupPolicy.class),
  DOCUMENTS("menu.documents", "/showDocumentList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.process.task.Document.class),
  TEMPLATES("menu.templates", "/showErrorTemplateList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.listener.error.Template.class),
  GLOBAL_VARIABLES("menu.global.variables", "/webadmin/resources/globalVariables", EnumSet.noneOf(MenuAccessFlag.class)),
  PATTERN_MATCH("menu.pattern.match", "/showFilterPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  OPEN_PGP("menu.open.pgp", "/showPgpList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.security.PgpPolicy.class),
  /**
   * Two managed object classes; the LinkedHashSet built in the constructor keeps them in this
   * order, termination first, then initiation.
   */
  SSL("menu.ssl", "/showSslList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.security.SslTerminationPolicy.class, com.ralreza.server.security.SslInitiationPolicy.class),
  XML_ENCRYPTION("menu.xml.encryption", "/showXmlEncryptionList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.security.EncryptionPolicy.class),
  XML_DECRYPTION("menu.xml.decryption", "/showXmlDecryptionList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.security.DecryptionPolicy.class),
  XML_SIGNATURE("menu.xml.signature", "/showXmlSignatureList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.security.SignaturePolicy.class),
  XML_VERIFICATION("menu.xml.verification", "/showXmlVerificationList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.security.VerificationPolicy.class),
  REDIRECT_POLICIES("menu.redirect.policies", "/showRedirectPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  WAF_POLICIES("menu.waf.policies", "/showWafPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  WAF_VALUE_TYPES("menu.waf.value.types", "/showWafValueTypeList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.waf.WafValueType.class),
  IDP_BLOCKING("menu.idp.blocking", "/showIdpBlocking.do", EnumSet.noneOf(MenuAccessFlag.class)),
  IDP_RULES("menu.idp.rules", "/showIdpRuleList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  IDP_GROUPS("menu.idp.groups", "/showIdpGroupList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  IDP_ACTIONS("menu.idp.actions", "/showIdpActionList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.idp.IdpAction.class),
  IDP_SCHEDULES("menu.idp.schedules", "/showIdpScheduleList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.idp.IdpSchedule.class),
  IDP_CONFIG("menu.idp.config", "/showIdpConfig.do", EnumSet.noneOf(MenuAccessFlag.class)),
  ACLS("menu.acls", "/showAclList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.security.access.AclPolicy.class),
  HOST_ACL_POLICIES("menu.host.acl.policies", "/webadmin/acl/host/hostPolicies", EnumSet.noneOf(MenuAccessFlag.class)),
  IP_ACL_POLICIES("menu.ip.acl.policies", "/showIpAclList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  XACML_POLICIES("menu.xacml.policies", "/showXacmlPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  /**
   * The flag decides visibility through canShow, while the class set is returned separately by
   * getManagedObjectClassSet whether or not the menu is shown.
   */
  DOMAINS("menu.domains", "/showDomainList.do", EnumSet.of(MenuAccessFlag.PRIVILEGED_USER_ONLY), com.ralreza.server.security.access.DomainPolicy.class),
  ROLES("menu.roles", "/showRolePolicyList.do", EnumSet.of(MenuAccessFlag.PRIVILEGED_USER_ONLY)),
  USERS("menu.users", "/showUserList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  /**
   * "/webadmin/cache" is a prefix of the CACHE_POLICIES and REDIS_POLICIES paths, so matching by
   * path prefix instead of equality would attribute those pages to CACHE.
   */
  CACHE("menu.cache", "/webadmin/cache", EnumSet.noneOf(MenuAccessFlag.class)),
  GROUPS("menu.groups", "/showGroupList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.security.access.GroupPolicy.class),
  ACTIVE_USERS("menu.active.users", "/showLoggedUsers.do", EnumSet.of(MenuAccessFlag.PRIVILEGED_USER_ONLY)),
  LDAP("menu.ldap", "/showLdapList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.auth.ldap.LdapPolicy.class),
  RSA_SECURID("menu.rsa.securid", "/webadmin/rsa/rsaPolicies", EnumSet.noneOf(MenuAccessFlag.class)),
  KERBEROS("menu.kerberos", "/showKerberosPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.auth.kerberos.KerberosPolicy.class),
  SITEMINDER("menu.siteminder", "/showSiteMinderList.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.auth.siteminder.SiteMinderPolicy.class),
  TIVOLI("menu.tivoli", "/showTivoliList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  OAM("menu.oam", "/showOracleAM.do", EnumSet.noneOf(MenuAccessFlag.class)),
  SOAP_AUTH("menu.soap.auth", "/showSoapAuthList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  SUN_AUTH("menu.sun.auth", "/showSunAuth.do", EnumSet.noneOf(MenuAccessFlag.class)),
  REST_AUTH("menu.rest.auth", "/showRestAuthList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  SENTRY_AUTH("menu.sentry.auth", "/showSentryAuthList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  CUSTOM_AUTH("menu.custom.auth", "/showCustomAuthList.do", EnumSet.noneOf(MenuAccessFlag.class)),
  OKTA_AUTH("menu.okta.auth", "/webadmin/auth/okta/oktaPolicy", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.auth.okta.OktaPolicy.class),
  LICENSE("menu.license", "/webadmin/system/license/requestLicense", EnumSet.noneOf(MenuAccessFlag.class)),
  SYSTEM("menu.system", "/showSystem.do", EnumSet.of(MenuAccessFlag.PRIVILEGED_USER_ONLY)),
  CONTROL("menu.control", "/showControl.do", EnumSet.of(MenuAccessFlag.PRIVILEGED_USER_ONLY)),
  PREFERENCES("menu.preferences", "/showPreferences.do", EnumSet.noneOf(MenuAccessFlag.class)),
  /**
   * Three flags in one set; the menu shows only when canAccess accepts this whole set for NETWORK.
   */
  NETWORK("menu.network", "/showNetwork.do", EnumSet.of(MenuAccessFlag.PRIVILEGED_USER_ONLY, MenuAccessFlag.APPLIANCE_ONLY, MenuAccessFlag.NOT_CLOUD_IMAGE), com.ralreza.server.listener.NetworkInterfacePolicy.class),
  /**
   * Unlike its neighbours NETWORK and FIREWALL, it carries APPLIANCE_ONLY without
   * PRIVILEGED_USER_ONLY.
   */
  UTILITIES("menu.utilities", "/webadmin/system/settings/utilities", EnumSet.of(MenuAccessFlag.APPLIANCE_ONLY)),
  FIREWALL("menu.firewall", "/webadmin/fw/rules", EnumSet.of(MenuAccessFlag.PRIVILEGED_USER_ONLY, MenuAccessFlag.APPLIANCE_ONLY), com.ralreza.server.network.FilteringRule.class),
  EXPORT("menu.export", "/showExport.do", EnumSet.noneOf(MenuAccessFlag.class)),
  IMPORT("menu.import", "/showImport.do", EnumSet.noneOf(MenuAccessFlag.class)),
  COMPARE("menu.compare", "/showCompare.do", EnumSet.noneOf(MenuAccessFlag.class)),
  CONFIG_BACKUP("menu.config.backup", "/webadmin/system/configuration/backupConfig", EnumSet.noneOf(MenuAccessFlag.class)),
  /**
   * AGENTS and AGENT_GROUPS share one flag, but only AGENTS names a managed object class.
   */
  AGENTS("menu.agents", "/showManagedMachineList.do", EnumSet.of(MenuAccessFlag.COMMAND_CENTER_MODE_UNSUPPORTED), com.ralreza.server.gdm.ManagedMachinePolicy.class),
  AGENT_GROUPS("menu.agent.groups", "/showAgentGroupList.do", EnumSet.of(MenuAccessFlag.COMMAND_CENTER_MODE_UNSUPPORTED)),
  UPGRADE("menu.upgrade", "/showUpgrade.do", EnumSet.of(MenuAccessFlag.PRIVILEGED_USER_ONLY, MenuAccessFlag.APPLIANCE_ONLY)),
  REST_API("menu.rest.api", "/showRestApi.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.restapi.RestApiPolicy.class),
  PORTAL_API("menu.portal.api", "/showPortalApi.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.portalapi.PortalApiPolicy.class),
  CONFIG_OVERVIEW("menu.config.overview", "/webadmin/system/configuration/overview", EnumSet.noneOf(MenuAccessFlag.class)),
  DEFAULT_AV("menu.default.av", "/showClam.do", EnumSet.noneOf(MenuAccessFlag.class)),
  ICAP("menu.icap", "/webadmin/icap/icapPolicy", EnumSet.noneOf(MenuAccessFlag.class)),
  CORESV("menu.coresv", "/showCoreSv.do", EnumSet.noneOf(MenuAccessFlag.class), com.ralreza.server.partner.CoreSvPolicy.class),
  CNIPA("menu.cnipa", "/showCnipa.do", EnumSet.noneOf(MenuAccessFlag.class)),
  SPECTRUM_PROXY("menu.spectrum.proxy", "/showSpectrumProxy.do", EnumSet.noneOf(MenuAccessFlag.class)),
  /**
   * A new constant needs a MenuId constant of the same name, since getMenuId looks it up by
   * name().
   */
  REQUEST_FILTER_POLICIES("menu.request.filter.policies", "/showRequestFilterPolicyList.do", EnumSet.noneOf(MenuAccessFlag.class));

  /**
   * Built once per constant during enum initialisation and never replaced; it holds the key, path,
   * flags and class set passed to the constructor.
   */
  private final BaseMenu _data;

  @SafeVarargs
  MenuEnum(String nameResourceKey, String urlPath, EnumSet<MenuAccessFlag> accessFlags,
           Class<? extends ManagedObject>... classes) {
    // A fresh LinkedHashSet for each constant, so no two constants share a set instance, and
    // iteration follows the argument order.
    _data = new BaseMenu(nameResourceKey, urlPath, accessFlags, new LinkedHashSet<>(Arrays.asList(classes)));
  }

  @Override
  public MenuId getMenuId() {
    // Resolved on every call, not cached; name() is final in Enum, so INTERNAL_LOGS still yields
    // "INTERNAL_LOGS" despite its body.
    return MenuId.valueOf(name());
  }

  @Override
  public int getId() {
    // Taken from MenuId rather than ordinal(), so reordering or inserting constants here leaves
    // the numeric ids unchanged.
    return getMenuId().getId();
  }

  @Override
  public String getName() {
    // Returns whatever BaseMenu holds for the name resource key given to the constructor.
    return _data.getName();
  }

  @Override
  public String getUrlPath() {
    // INTERNAL_LOGS overrides this; all other constants return the BaseMenu path exactly as given
    // to the constructor.
    return _data.getUrlPath();
  }

  @Override
  public Set<Class<? extends ManagedObject>> getManagedObjectClassSet() {
    // Returns the set held by BaseMenu and adds no copy of its own.
    return _data.getManagedObjectClassSet();
  }

  @Override
  public boolean canShow() {
    // The && short-circuits, so canAccess is never called when internalCanShow() is false. Passing
    // this tells the check which menu it is judging: for ROLES it receives ROLES and the set
    // {PRIVILEGED_USER_ONLY}.
    return _data.internalCanShow() && MenuAccessFlag.canAccess(this, _data.getMenuAccessFlagSet());
  }
}
