/*
 * Builds and serves the web admin menus from the menu enum constants. A lazily created single
 * instance fills its lookup maps once, in the constructor: menus by id, action paths to menus
 * taken from the Struts config and from each menu's own path, and managed object classes to menu
 * ids. Fixed, ordered groups of menus back the section getters. Action and help lookups then
 * redirect the XML policies menu and its help pages to the JSON, REST or HTML variant, chosen by
 * the node type found in the given map.
 */
package com.ralreza.web.menus;

import com.ralreza.server.XmlServer;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.security.AbstractSslPolicy;
import com.ralreza.util.ClassKeyedMap;
import com.ralreza.util.FastCaseInsensitiveProperties;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.InputSource;

public final class MenuManager {
  /**
   * Both spellings are tried when deriving the JSON, REST and HTML variants of XML policy paths.
   */
  private static final String CAMEL_CASED_XML = "Xml";
  private static final String LOWERCASE_XML = "xml";
  private static final TypedLogger menuLogger = LoggingManager.getInstance().getSystemLogger();
  private static MenuManager _instance;
  /**
   * These are insertion-ordered sets, so each section getter returns its menus in the order listed
   * here.
   */
  private static final Set<MenuEnum> GENERAL_MENU = new LinkedHashSet<>(Arrays.asList(MenuEnum.GETTING_STARTED, MenuEnum.HELP));
  private static final Set<MenuEnum> MONITORING = new LinkedHashSet<>(Arrays.asList(MenuEnum.GENERAL_INFO, MenuEnum.PERFORMANCE_MONITOR, MenuEnum.DATA_SOURCES_MONITORING, MenuEnum.GOOGLE_ANALYTICS_POLICIES, MenuEnum.STATISTICS, MenuEnum.WSDL_MONITORING, MenuEnum.WSDL_REPORTS, MenuEnum.SNMP, MenuEnum.JMX_REMOTE, MenuEnum.CACHE_METER, MenuEnum.CLOUD_METER));
  private static final Set<MenuEnum> LOGGING = new LinkedHashSet<>(Arrays.asList(MenuEnum.DATA_SOURCES, MenuEnum.INTERNAL_LOGS, MenuEnum.EVENT_LOGS, MenuEnum.PACKET_CAPTURE, MenuEnum.DIAGNOSTIC_FILE, MenuEnum.REMOTE_SYSLOGS, MenuEnum.SETTINGS));
  private static final Set<MenuEnum> NETWORK_POLICIES_MENUS = new LinkedHashSet<>(Arrays.asList(MenuEnum.NETWORK_POLICIES, MenuEnum.PROXY_POLICIES, MenuEnum.CLOUD_POLICIES, MenuEnum.CACHE_POLICIES, MenuEnum.REDIS_POLICIES));
  private static final Set<MenuEnum> WSDL_POLICIES_MENUS = new LinkedHashSet<>(Arrays.asList(MenuEnum.WSDL_LIBRARIES, MenuEnum.WSDL_POLICIES));
  private static final Set<MenuEnum> TASK_POLICIES = new LinkedHashSet<>(Arrays.asList(MenuEnum.TASK_LIST_GROUPS, MenuEnum.TASK_LISTS));
  private static final Set<MenuEnum> CONTENT_POLICIES = new LinkedHashSet<>(Arrays.asList(MenuEnum.OPEN_API_POLICIES, MenuEnum.XML_POLICIES, MenuEnum.REST_POLICIES, MenuEnum.JSON_POLICIES, MenuEnum.HTML_POLICIES, MenuEnum.SCHEDULED_POLICIES, MenuEnum.TESTS_MENU));
  private static final Set<MenuEnum> IDENTITY_PROVIDERS = new LinkedHashSet<>(Arrays.asList(MenuEnum.STS_POLICIES, MenuEnum.STS_XML_POLICIES, MenuEnum.OAUTH_POLICIES));
  private static final Set<MenuEnum> PKI = new LinkedHashSet<>(Arrays.asList(MenuEnum.KEYS, MenuEnum.SIGNER_GROUPS, MenuEnum.CRLS, MenuEnum.AUTHORIZED_SSH_KEYS, MenuEnum.KNOWN_HOSTS));
  private static final Set<MenuEnum> RESOURCE_POLICIES = new LinkedHashSet<>(Arrays.asList(MenuEnum.BACKUP_POLICIES, MenuEnum.DOCUMENTS, MenuEnum.TEMPLATES, MenuEnum.GLOBAL_VARIABLES, MenuEnum.PATTERN_MATCH));
  private static final Set<MenuEnum> SECURITY_POLICIES = new LinkedHashSet<>(Arrays.asList(MenuEnum.OPEN_PGP, MenuEnum.SSL, MenuEnum.XML_ENCRYPTION, MenuEnum.XML_DECRYPTION, MenuEnum.XML_SIGNATURE, MenuEnum.XML_VERIFICATION));
  private static final Set<MenuEnum> REDIRECT = new LinkedHashSet<>(Collections.singletonList(MenuEnum.REDIRECT_POLICIES));
  private static final Set<MenuEnum> WAF = new LinkedHashSet<>(Arrays.asList(new MenuEnum[]{MenuEnum.WAF_POLICIES, MenuEnum.WAF_VALUE_TYPES}));
  private static final Set<MenuEnum> BLOCKING = new LinkedHashSet<>(Collections.singletonList(MenuEnum.IDP_BLOCKING));
  private static final Set<MenuEnum> IDP_POLICIES = new LinkedHashSet<>(Arrays.asList(MenuEnum.IDP_RULES, MenuEnum.IDP_GROUPS, MenuEnum.IDP_ACTIONS, MenuEnum.IDP_SCHEDULES, MenuEnum.IDP_CONFIG));
  private static final Set<MenuEnum> RUNTIME_ACCESS = new LinkedHashSet<>(Arrays.asList(MenuEnum.ACLS, MenuEnum.HOST_ACL_POLICIES, MenuEnum.IP_ACL_POLICIES, MenuEnum.XACML_POLICIES));
  private static final Set<MenuEnum> ADMIN_ACCESS = new LinkedHashSet<>(Arrays.asList(MenuEnum.DOMAINS, MenuEnum.ROLES));
  private static final Set<MenuEnum> USER_POLICIES = new LinkedHashSet<>(Arrays.asList(MenuEnum.USERS, MenuEnum.CACHE, MenuEnum.GROUPS, MenuEnum.ACTIVE_USERS, MenuEnum.LDAP, MenuEnum.RSA_SECURID, MenuEnum.KERBEROS, MenuEnum.SITEMINDER, MenuEnum.TIVOLI, MenuEnum.OAM, MenuEnum.SOAP_AUTH, MenuEnum.SUN_AUTH, MenuEnum.REST_AUTH, MenuEnum.SENTRY_AUTH, MenuEnum.CUSTOM_AUTH, MenuEnum.OKTA_AUTH));
  private static final Set<MenuEnum> SYSTEM_SETTINGS = new LinkedHashSet<>(Arrays.asList(MenuEnum.LICENSE, MenuEnum.SYSTEM, MenuEnum.CONTROL, MenuEnum.PREFERENCES, MenuEnum.NETWORK, MenuEnum.UTILITIES, MenuEnum.FIREWALL));
  private static final Set<MenuEnum> CONFIGURATION = new LinkedHashSet<>(Arrays.asList(MenuEnum.EXPORT, MenuEnum.IMPORT, MenuEnum.COMPARE, MenuEnum.CONFIG_BACKUP, MenuEnum.AGENTS, MenuEnum.AGENT_GROUPS, MenuEnum.UPGRADE, MenuEnum.REST_API, MenuEnum.PORTAL_API, MenuEnum.CONFIG_OVERVIEW));
  private static final Set<MenuEnum> PARTNER = new LinkedHashSet<>(Arrays.asList(MenuEnum.DEFAULT_AV, MenuEnum.ICAP, MenuEnum.CORESV, MenuEnum.CNIPA, MenuEnum.SPECTRUM_PROXY));
  private static final Set<MenuEnum> REQUEST_FILTER_POLICIES = new LinkedHashSet<>(Collections.singletonList(MenuEnum.REQUEST_FILTER_POLICIES));
  private final EnumMap<MenuId, Menu> _menuIdToMenuMap = new EnumMap<>(MenuId.class);
  /**
   * Keyed by each menu's numeric id, which is how menu ids written in the Struts config are
   * resolved.
   */
  private final Map<Integer, Menu> _idToMenuMap = new HashMap<>();
  /**
   * Maps a normalized action path to a menu; a Struts entry wins over a menu's own URL path.
   */
  private final Map<String, Menu> _actionToMenuMap = new HashMap<>();
  /**
   * Help paths loaded from the properties file, keyed by transformed action path.
   */
  private final FastCaseInsensitiveProperties _actionToHelpPath = new FastCaseInsensitiveProperties();
  /**
   * Filled from each menu's managed classes; a class may belong to only one menu.
   */
  private final ClassKeyedMap<ManagedObject, MenuId> _managedObjectToMenuIdMap = new ClassKeyedMap<>();
  /**
   * Filled during instance construction with XML policy paths, query string removed, mapped to
   * their JSON, REST and HTML variants; read by getHelpPath.
   */
  private static final Map<String, String> JSON_FAKE_PATHS = new HashMap<>();
  private static final Map<String, String> REST_FAKE_PATHS = new HashMap<>();
  private static final Map<String, String> HTML_FAKE_PATHS = new HashMap<>();

  /**
   * Order matters: the action map resolves menu ids through the id map, so the id maps must be
   * filled first.
   */
  private MenuManager() {
    initializeIdToMenuMaps();
    initializeActionKeyedMaps();
    initializeManagedObjectToMenuIdMap();
  }

  private void initializeIdToMenuMaps() {
    // Clearing first lets these maps be rebuilt; a later menu with a duplicate id replaces an
    // earlier one.
    _menuIdToMenuMap.clear();
    _idToMenuMap.clear();
    for (Menu menu: getAllMenus()) {
      _menuIdToMenuMap.put(menu.getMenuId(), menu);
      _idToMenuMap.put(menu.getId(), menu);
    }
  }

  private void initializeActionKeyedMaps() {
    _actionToMenuMap.clear();
    _actionToHelpPath.clear();
    // Any failure is only logged, leaving the maps with whatever was loaded before it. That
    // includes an unreadable config file, and a non-numeric menu id, which makes new Integer
    // throw.
    try {
      loadProperties(_actionToHelpPath);
      String s = XmlServer.getBaseDirectory() + File.separator
          + "webadmin" + File.separator
          + "WEB-INF" + File.separator
          + "struts-config.xml";
      FileInputStream stream = new FileInputStream(s);
      SAXParser parser = new SAXParser();
      XMLInputSource source = new XMLInputSource(null, null, null, stream, null);
      StrutsConfigHandler handler = new StrutsConfigHandler();
      parser.setContentHandler(handler);
      parser.setErrorHandler(handler);
      // Answers every external entity or DTD reference with an empty stream, so parsing reads
      // nothing beyond the config file itself.
      parser.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream(new byte[0])));
      parser.parse(source);
      for (Action action: handler.getActions()) {
        String menuId = action.getMenuId();
        // Struts paths and menu paths are normalized with different flags before they are used as
        // keys.
        String path = WebUtils.normalizeUrlPath(action.getPath(), true);
        // Actions without a menu id, or whose id matches no menu, are not mapped.
        if (menuId != null) {
          Menu menuById = getMenuById(new Integer(menuId));
          if (menuById != null) {
            _actionToMenuMap.put(path, menuById);
          }
        }
      }
      // A menu's own URL path is added only when no Struts action already claims it.
      for (Menu menu: getAllMenus()) {
        String path = WebUtils.normalizeUrlPath(menu.getUrlPath(), false);
        if (!_actionToMenuMap.containsKey(path)) {
          _actionToMenuMap.put(path, menu);
        }
      }
      // Every path that maps to the XML policies menu gets derived JSON, REST and HTML variants.
      for (String path: _actionToMenuMap.keySet()) {
        Menu menu = _actionToMenuMap.get(path);
        if (menu != null && menu.getId() == MenuId.XML_POLICIES.getId()) {
          String fakePath;
          // 63 is the '?' character, so any query string is dropped before the variant paths are
          // built.
          int indexOf = path.indexOf(63);
          if (indexOf > -1) {
            fakePath = path.substring(0, indexOf);
          } else {
            fakePath = path;
          }
          // Lowercase is tried first, and replace() changes every occurrence. For example,
          // /xmlPolicy.do?id=1 gives the key /xmlPolicy.do with the JSON variant /jsonPolicy.do,
          // and /editXmlPolicy.do gives /editJsonPolicy.do. Paths with neither spelling get no
          // variants.
          if (fakePath.contains(LOWERCASE_XML)) {
            JSON_FAKE_PATHS.put(fakePath, fakePath.replace(LOWERCASE_XML, "json"));
            REST_FAKE_PATHS.put(fakePath, fakePath.replace(LOWERCASE_XML, "rest"));
            HTML_FAKE_PATHS.put(fakePath, fakePath.replace(LOWERCASE_XML, "html"));
          } else if (fakePath.contains(CAMEL_CASED_XML)) {
            JSON_FAKE_PATHS.put(fakePath, fakePath.replace(CAMEL_CASED_XML, "Json"));
            REST_FAKE_PATHS.put(fakePath, fakePath.replace(CAMEL_CASED_XML, "Rest"));
            HTML_FAKE_PATHS.put(fakePath, fakePath.replace(CAMEL_CASED_XML, "Html"));
          }
        }
      }
    } catch (Exception e) {
      menuLogger.warning("MENU_FACTORY_ERROR_LOADING", e);
    }
  }

  private void initializeManagedObjectToMenuIdMap() {
    // A class listed by two menus throws IllegalStateException, which escapes the constructor, so
    // getInstance creates no instance.
    for (MenuEnum me: MenuEnum.values()) {
      for (Class c: me.getManagedObjectClassSet()) {
        if (_managedObjectToMenuIdMap.keys().contains(c)) {
          throw new IllegalStateException("Cannot map class " + c.getName()
              + " to menu ID " + me.getMenuId() + ".  " + "Class already mapped to menu ID "
              + _managedObjectToMenuIdMap.get(c) + ".");
        }
        _managedObjectToMenuIdMap.put(c, me.getMenuId());
      }
    }

    // exceptions
    _managedObjectToMenuIdMap.put(AbstractSslPolicy.class, MenuEnum.SSL.getMenuId());
  }

  /**
   * Resolves the menu id for a managed object class from the map built at construction.
   */
  public final MenuId getMenuId(Class<? extends ManagedObject> c) {
    return _managedObjectToMenuIdMap.lookup(c);
  }

  /**
   * Synchronized so that concurrent first calls build only one instance; building it reads the
   * Struts config and the help properties.
   */
  public static final synchronized MenuManager getInstance() {
    if (_instance == null) {
      _instance = new MenuManager();
    }
    return _instance;
  }

  /**
   * Each section getter returns a new array copied from its fixed group.
   */
  public final Menu[] getGeneralMenu() {
    return GENERAL_MENU.toArray(new Menu[0]);
  }

  public final Menu[] getMonitoringMenu() {
    return MONITORING.toArray(new Menu[0]);
  }

  public final Menu[] getLoggingMenu() {
    return LOGGING.toArray(new Menu[0]);
  }

  public final Menu[] getNetworkPolicyMenu() {
    return NETWORK_POLICIES_MENUS.toArray(new Menu[0]);
  }

  public final Menu[] getWsdlPoliciesMenu() {
    return WSDL_POLICIES_MENUS.toArray(new Menu[0]);
  }

  public final Menu[] getTaskPoliciesMenu() {
    return TASK_POLICIES.toArray(new Menu[0]);
  }

  public final Menu[] getContentPoliciesMenu() {
    return CONTENT_POLICIES.toArray(new Menu[0]);
  }

  public final Menu[] getIdentityProvidersMenu() {
    return IDENTITY_PROVIDERS.toArray(new Menu[0]);
  }

  public final Menu[] getPkiMenu() {
    return PKI.toArray(new Menu[0]);
  }

  public final Menu[] getResourcePoliciesMenu() {
    return RESOURCE_POLICIES.toArray(new MenuEnum[0]);
  }

  public final Menu[] getSecurityPoliciesMenu() {
    return SECURITY_POLICIES.toArray(new Menu[0]);
  }

  public final Menu[] getRedirectPoliciesMenu() {
    return REDIRECT.toArray(new Menu[0]);
  }

  public final Menu[] getWafPoliciesMenu() {
    return WAF.toArray(new Menu[0]);
  }

  public final Menu[] getIdpBlockingMenu() {
    return BLOCKING.toArray(new Menu[0]);
  }

  public final Menu[] getIdpPoliciesMenu() {
    return IDP_POLICIES.toArray(new Menu[0]);
  }

  public final Menu[] getAdminAccessMenu() {
    return ADMIN_ACCESS.toArray(new Menu[0]);
  }

  public final Menu[] getRuntimeAccessMenu() {
    return RUNTIME_ACCESS.toArray(new Menu[0]);
  }

  public final Menu[] getUserPoliciesMenu() {
    return USER_POLICIES.toArray(new Menu[0]);
  }

  public final Menu[] getSystemSettingsMenu() {
    return SYSTEM_SETTINGS.toArray(new Menu[0]);
  }

  public final Menu[] getConfigurationMenu() {
    return CONFIGURATION.toArray(new Menu[0]);
  }

  public final Menu[] getPartnerMenu() {
    return PARTNER.toArray(new Menu[0]);
  }

  public final Menu[] getRequestFilterPoliciesMenu() {
    return REQUEST_FILTER_POLICIES.toArray(new Menu[0]);
  }

  /**
   * Every enum constant is a menu, so this array drives all of the map building.
   */
  public final Menu[] getAllMenus() {
    return MenuEnum.values();
  }

  public final Menu getMenu(MenuId id) {
    return _menuIdToMenuMap.get(id);
  }

  public final Menu getMenuById(Integer id) {
    return _idToMenuMap.get(id);
  }

  /**
   * Uses an exact lookup on the given path and returns null when the path is unmapped. Only the
   * XML policies menu is swapped, for the JSON, REST or HTML menu according to node type; any
   * other node type keeps it.
   */
  public final Menu getMenuByAction(String path, Map<?, ?> map) {
    Menu menu = _actionToMenuMap.get(path);
    if (menu != null && menu.getMenuId() == MenuId.XML_POLICIES) {
      NodeType nodeType = WebUtils.getNodeType(map);
      if (nodeType != null) {
        switch (nodeType) {
          case JSON_PROJECT_NODE:
            menu = MenuEnum.JSON_POLICIES;
            break;

          case REST_PROJECT_NODE:
            menu = MenuEnum.REST_POLICIES;
            break;

          case HTML_PROJECT_NODE:
            menu = MenuEnum.HTML_POLICIES;
            break;

          default:
            break;
        }
      }
    }
    return menu;
  }

  /**
   * For the JSON, REST and HTML policy menus, first tries the variant path derived for the node
   * type. The variant maps are keyed by query-free XML policy paths, so the action must be in that
   * form for a variant to be found.
   */
  public final String getHelpPath(String action, Menu menu, Map<?, ?> map) {
    String fakePath = null;
    if (menu != null && (menu.getMenuId() == MenuId.REST_POLICIES
        || menu.getMenuId() == MenuId.HTML_POLICIES
        || menu.getMenuId() == MenuId.JSON_POLICIES)) {
      NodeType nodeType = WebUtils.getNodeType(map);
      if (nodeType != null) {
        switch (nodeType) {
          case JSON_PROJECT_NODE:
            fakePath = JSON_FAKE_PATHS.get(action);
            break;

          case REST_PROJECT_NODE:
            fakePath = REST_FAKE_PATHS.get(action);
            break;

          case HTML_PROJECT_NODE:
            fakePath = HTML_FAKE_PATHS.get(action);
            break;

          default:
            break;
        }
      }
    }
    // A null or empty variant falls back to the action. The chosen key is transformed before
    // lookup, and null comes back when no help entry exists.
    String helpKey = StringUtils.isEmpty((CharSequence) fakePath) ? action : fakePath;
    return _actionToHelpPath.getProperty(WebUtils.transformHelpPath(helpKey));
  }

  public static void loadProperties(FastCaseInsensitiveProperties properties) throws IOException {
    // Reads helpPaths.properties relative to this class's package, closing the stream even when
    // loading fails.
    try (InputStream resourceAsStream = MenuManager.class.getResourceAsStream("helpPaths.properties")) {
      properties.load(resourceAsStream);
    }
  }
}
