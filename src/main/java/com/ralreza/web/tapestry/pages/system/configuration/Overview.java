/*
 * Builds the configuration overview page. On render it walks the application menu groups and keeps
 * the menus that declare policy types, plus a fixed set of namespace menus. It then writes two
 * JSON strings describing the top groups and their submenus for the overview script. A menu is
 * kept when the session search value is empty or matches a policy's display name or one of its
 * labels, ignoring case. Policies are returned by an ajax action that reads a SUBMENU parameter,
 * fetches that menu's policies from the namespace manager or the object registry, filters them the
 * same way and answers with JSON. setupRender fills menuNameMap, policyMenuMap and filteredMenus
 * in that order, since each step reads the previous step's results.
 */
package com.ralreza.web.tapestry.pages.system.configuration;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.webservice.WebServiceType;
import com.ralreza.server.security.access.AbstractExternalGroupPolicy;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.actions.MenuAction;
import com.ralreza.web.forms.MenuForm;
import com.ralreza.web.menus.MenuEnum;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.tapestry.data.ResourceMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.RequestGlobals;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;
import org.apache.tapestry5.util.TextStreamResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 ** This class represents the system's Overview page.
 */
public class Overview {
	/**
	 * Constant representing submenu identifier.
	 */
	public static final String SUBMENU = "SUBMENU";

	/**
	 * Shown for one render: messages are added on activation and cleared after rendering.
	 */
	@Property
	private final List<ResourceMessage> _messages = new ArrayList<ResourceMessage>();

	@Inject
	private RequestGlobals _globals;

	private static final TypedLogger overviewLogger = LoggingManager.getInstance().getSystemLogger();

	private static final String NAME = "NAME";

	private static final String ID = "ID";

	private static final String SUB_MENU_LIST = "SUBMENULIST";

	private static final String PROPERTY = "PROPERTY";

	private static final String LINK = "LINK";

	private MenuForm.MenuGroup[] menuGroups;

	/**
	 * Maps each namespace menu's name to its menu id; it is filled once when the class loads and
	 * only read after that.
	 */
	private static final Map<String, MenuId> NAMESPACE_MENU_MAP = new LinkedHashMap<String, MenuId>();

	static {
		loadNamespaceMenuMap();
	}

	/**
	 * Search text kept in the session, so later requests, including the policy ajax call, filter
	 * with it.
	 */
	@Persist
	@Property
	private String searchValue;

	/**
	 * JSON array of {NAME, ID} for each top menu group that has at least one matching menu.
	 */
	@Property
	private String topMenuList;

	/**
	 * JSON object keyed by menu group name; each value is a list of submenu objects with NAME, ID
	 * and a comma-joined SUBMENULIST of matching menu names.
	 */
	@Property
	private String menuList;

	@OnEvent(value = EventConstants.ACTIVATE)
	void onActivate(String uploadSuccessful) {
		// Only the text true, in any case, adds the success message; any other value, including
		// null, adds nothing.
		if (Boolean.parseBoolean(uploadSuccessful)) {
			this._messages.add(new ResourceMessage("overview.successful"));
		}
	}

	@AfterRender
	void afterRender() {
		this._messages.clear();
		// Loads the overview JavaScript module for the page.
		this.javascriptSupport.require("overview");
	}

	/**
	 * True when at most one menu matches, so a search that narrows the results to a single menu
	 * renders it expanded.
	 */
	@Property
	private boolean expandAll;

	@Environmental
	private JavaScriptSupport javascriptSupport;

	/**
	 * Maps each menu that declares at least one policy type from its name to the menu, in menu
	 * order.
	 */
	private final Map<String, MenuForm.Menu> menuNameMap = new LinkedHashMap<String, MenuForm.Menu>();

	/**
	 * Maps each policy menu to the MenuObject of its submenu group; all menus in one submenu group
	 * share one instance and therefore one name set.
	 */
	private final Map<MenuForm.Menu, MenuObject> policyMenuMap = new LinkedHashMap<MenuForm.Menu, MenuObject>();

	/**
	 * This is the ajax handler which loads the policies of the requested submenu.
	 * @return
	 *       The text stream response.
	 */
	TextStreamResponse onActionFromLoadPolicies() {
		final HttpServletRequest request = this._globals.getHTTPServletRequest();
		final String menuName = request.getParameter(SUBMENU);

		List<ManagedObject> policies;

		// Namespace menus are resolved by name; any other name is looked up in menuNameMap.
		if (isNamespaceMenu(menuName)) {
			policies = retrieveNamespacePolicies(menuName);
		} else {
			policies = retrievePolicies(this.menuNameMap.get(menuName));
		}
		// Filtering happens before the JSON conversion, and the result is keyed by the requested
		// menu name.
		return new TextStreamResponse("text/json", getPoliciesByMenu(menuName, filterManagedObjects(this.searchValue, policies)));
	}

	@Property
	private String _error;

	/**
	 * Names of the menus that pass the search filter; set in setupRender and read by updateMenus.
	 */
	private Set<String> filteredMenus;

	/**
	 * Collects the names of the menus which contain policies matching the search value.
	 * @return
	 *       The matching menu names.
	 */
	private Set<String> filterMenus() {
		final Set<String> filteredMenus = new LinkedHashSet<String>();
		// Namespace menus come first, then registry-backed menus, which fixes the set's iteration
		// order.
		for (final String key : NAMESPACE_MENU_MAP.keySet()) {
			final List<ManagedObject> policies = retrieveNamespacePolicies(key);
			if (addMenu(policies)) {
				filteredMenus.add(key);
			}
		}
		for (final String key : this.menuNameMap.keySet()) {
			final MenuForm.Menu menu = this.menuNameMap.get(key);
			final List<ManagedObject> policies = retrievePolicies(menu);
			if (addMenu(policies)) {
				filteredMenus.add(key);
			}
		}
		return filteredMenus;
	}

	private boolean addMenu(List<ManagedObject> policies) {
		// A search of only spaces is not empty here but counts as blank in filterManagedObjects,
		// so it keeps exactly the menus that hold at least one policy.
		return StringUtils.isEmpty((CharSequence) this.searchValue) || filterManagedObjects(this.searchValue, policies).size() > 0;
	}

	private List<ManagedObject> filterManagedObjects(String searchText, List<ManagedObject> objects) {
		// A blank search returns the given list unfiltered.
		if (StringUtils.isBlank(searchText)) {
			return objects;
		}
		final List<ManagedObject> filteredObjects = new ArrayList<ManagedObject>();
		for (final ManagedObject object : objects) {
			final String name = object.getDisplayName();
			final List<String> list = object.getLabels();
			// A name match is checked first, and continue stops the same object from being added
			// again through its labels. For example, the search "Pay" matches the name
			// "payments-api".
			if (!StringUtils.isEmpty((CharSequence) name)) {
				if (name.toLowerCase().contains(searchText.toLowerCase())) {
					filteredObjects.add(object);
					continue;
				}
			}
			if (list != null && list.size() > 0) {
				// break stops after the first matching label, so each object is added at most
				// once.
				for (final String val : list) {
					if (val.toLowerCase().contains(searchText.toLowerCase())) {
						filteredObjects.add(object);
						break;
					}
				}
			}

		}
		return filteredObjects;
	}

	/**
	 * Function to update the policyMenuMap.
	 */
	void updatePolicyMenuMap() {
		// Only menus with at least one policy type are registered, and their names go into the
		// submenu group's shared set.
		for (final MenuForm.MenuGroup menuGroup : this.menuGroups) {
			for (final MenuForm.SubMenuGroup subMenu : menuGroup.getSubMenuGroups()) {
				final List<MenuForm.Menu> menus = subMenu.getMenus();
				final MenuObject menuObject = new MenuObject(subMenu, menuGroup, new LinkedHashSet<String>());
				for (final MenuForm.Menu menu : menus) {
					final Class<? extends ManagedObject>[] types = menu.getPolicyTypes();
					if (types.length > 0) {
						final String menuName = menu.getName();
						menuObject.getMenus().add(menuName);
						this.menuNameMap.put(menuName, menu);
						this.policyMenuMap.put(menu, menuObject);
					}
				}
			}
		}
	}

	/**
	 * Update menus.
	 */
	private void updateMenus() {
		final JSONArray topMenuArray = new JSONArray();
		final JSONObject menuList = new JSONObject();
		final Set<Object> subMenuIds = new LinkedHashSet<Object>();
		final Set<Object> menuIds = new LinkedHashSet<Object>();
		for (final MenuForm.Menu menu : this.policyMenuMap.keySet()) {
			final String menuName = menu.getName();
			// Menus removed by the search are skipped, so groups and submenus with no matching
			// menu never appear.
			if (!this.filteredMenus.contains(menuName)) {
				continue;
			}
			final MenuObject menuObject = this.policyMenuMap.get(menu);
			final MenuForm.SubMenuGroup subMenu = menuObject.getSubMenuGroup();
			final MenuForm.MenuGroup group = menuObject.getMenuGroup();
			// Each submenu group is written once, on its first matching menu; subMenuIds stops
			// repeats from its other menus.
			if (!subMenuIds.contains(subMenu.getId())) {
				try {
					final JSONObject subMenuObject = new JSONObject();
					subMenuObject.put(Overview.NAME, subMenu.getName());
					subMenuObject.put(Overview.ID, subMenu.getId());
					final Set<String> menuNames = menuObject.getMenus();
					// retainAll narrows the shared name set in place before joining: menus A, B
					// and C with only A and C matching give "A,C".
					menuNames.retainAll(this.filteredMenus);
					subMenuObject.put(Overview.SUB_MENU_LIST, StringUtils.join(menuNames, ","));
					menuList.append(group.getName(), subMenuObject);
				} catch (final JSONException e) {
					WebUtils.log(e);
				}
				subMenuIds.add(subMenu.getId());
			}
			// Each top group is added once, in first-seen order.
			if (!menuIds.contains(group.getId())) {
				final JSONObject menuGroupObject = new JSONObject();
				try {
					menuGroupObject.put(Overview.NAME, group.getName());
					menuGroupObject.put(Overview.ID, group.getId());
				} catch (final JSONException e) {
					WebUtils.log(e);
				}
				topMenuArray.put(menuGroupObject);
				menuIds.add(group.getId());
			}
		}
		this.topMenuList = topMenuArray.toString();
		this.menuList = menuList.toString();
	}

	private List<ManagedObject> retrievePolicies(MenuForm.Menu menu) {
		// Objects of every declared type are collected from their registry stores; a null type is
		// skipped, and a type with no store is logged and adds nothing.
		final Class<? extends ManagedObject>[] policyTypes = menu.getPolicyTypes();
		final List<ManagedObject> objects = new ArrayList<ManagedObject>();
		try {
			final ManagedObjectRegistry registry = ManagedObjectRegistry.getInstance();
			for (final Class<? extends ManagedObject> type : policyTypes) {
				final List<ManagedObject> managedObjects = new ArrayList<ManagedObject>();
				if (type != null) {
					final ManagedObjectStore<? extends ManagedObject> adapter = registry.getStore(type);
					if (adapter == null) {
						overviewLogger.severe("OVERVIEW_ERROR_NO_ADAPTER", type.getSimpleName());
					} else {
						managedObjects.addAll(Arrays.asList(adapter.getAll()));
					}
				}
				objects.addAll(managedObjects);
			}
		} catch (final Exception e) {
			WebUtils.log(e);
		}
		return objects;
	}

	@SetupRender
	void setupRender() {
		try {
			final HttpServletRequest request = this._globals.getHTTPServletRequest();
			// Optional error request parameter, exposed to the template.
			this._error = request.getParameter("error");
			loadMenuGroups();
			updatePolicyMenuMap();
			this.filteredMenus = filterMenus();
			updateMenus();
			this.expandAll = this.filteredMenus.size() <= 1;
		} catch (final Exception e) {
			WebUtils.log(e);
		}
	}

	/**
	 * Registers the namespace menus in a fixed order, which is the order filterMenus walks them.
	 */
	private static void loadNamespaceMenuMap() {
		addNamespaceMenu(MenuEnum.XML_POLICIES);
		addNamespaceMenu(MenuEnum.REST_POLICIES);
		addNamespaceMenu(MenuEnum.HTML_POLICIES);
		addNamespaceMenu(MenuEnum.JSON_POLICIES);
		addNamespaceMenu(MenuEnum.WSDL_POLICIES);
		addNamespaceMenu(MenuEnum.WSDL_LIBRARIES);
		addNamespaceMenu(MenuEnum.OAUTH_POLICIES);
		addNamespaceMenu(MenuEnum.STS_POLICIES);
		addNamespaceMenu(MenuEnum.STS_XML_POLICIES);
	}

	private static void addNamespaceMenu(MenuEnum menu) {
		NAMESPACE_MENU_MAP.put(menu.getName(), menu.getMenuId());
	}

	public static List<ManagedObject> retrieveNamespacePolicies(String menuName) {
		final NamespaceManager namespaceManager = NamespaceManager.getInstance();
		final List<ManagedObject> policies = new ArrayList<ManagedObject>();
		final MenuId menu = NAMESPACE_MENU_MAP.get(menuName);
		// Each namespace menu maps to one NamespaceManager query; any id outside these cases
		// returns an empty list.
		switch (menu) {
		case XML_POLICIES:
			policies.addAll(namespaceManager.getFSProjectNodes(false, NodeType.FS_PROJECT_NODE));
			break;
		case REST_POLICIES:
			policies.addAll(namespaceManager.getFSProjectNodes(false, NodeType.REST_PROJECT_NODE));
			break;
		case HTML_POLICIES:
			policies.addAll(namespaceManager.getFSProjectNodes(false, NodeType.HTML_PROJECT_NODE));
			break;
		case JSON_POLICIES:
			policies.addAll(namespaceManager.getFSProjectNodes(false, NodeType.JSON_PROJECT_NODE));
			break;
		case WSDL_POLICIES:
			policies.addAll(namespaceManager.getWsdlProjectNodes(false));
			break;
		case WSDL_LIBRARIES:
			policies.addAll(namespaceManager.getAggregateWsdlNodes(false));
			break;
		case OAUTH_POLICIES:
			policies.addAll(namespaceManager.getOAuthProjectNodes(false));
			break;
		case STS_POLICIES:
			policies.addAll(namespaceManager.getWebServiceWsdlNodes(WebServiceType.STS));
			break;
		case STS_XML_POLICIES:
			policies.addAll(namespaceManager.getStsProjectNodes(false));
			break;
		default:
			break;
		}
		return policies;
	}

	private void loadMenuGroups() {
		this.menuGroups = MenuAction.getMenuGroups().toArray(new MenuForm.MenuGroup[0]);
	}

	private String getPolicyProperties(ManagedObject object) {
		// Each display parameter becomes a key of a JSON object, whose string form is embedded as
		// the policy's PROPERTY.
		final Map<String, String> properties = object.getDisplayParameterMap();
		final JSONObject jsonObject = new JSONObject();
		for (final String key : properties.keySet()) {
			try {
				jsonObject.put(key, properties.get(key));
			} catch (final JSONException e) {
				WebUtils.log(e);
			}
		}
		return jsonObject.toString();
	}

	private String getPoliciesByMenu(String menuName, List<ManagedObject> objects) {
		final JSONObject object = new JSONObject();
		final JSONArray array = new JSONArray();
		try {
			for (final ManagedObject obj : objects) {
				// Hidden objects and external group policies are left out of the response.
				if (!obj.isHidden() && !(obj instanceof AbstractExternalGroupPolicy)) {

					final JSONObject policyObject = new JSONObject();
					policyObject.put(Overview.NAME, obj.getDisplayName());
					// ID carries the object's serialized descriptor.
					policyObject.put(Overview.ID, obj.getSerializedDescriptor());
					policyObject.put(Overview.PROPERTY, getPolicyProperties(obj));
					policyObject.put(Overview.LINK, obj.getLink());
					array.put(policyObject);
				}
			}
			// The output shape is {menuName: [{NAME, ID, PROPERTY, LINK}, ...]}; after a JSON
			// error the key may be missing.
			object.put(menuName, array);
		} catch (final JSONException e) {
			WebUtils.log(e);
		}
		return object.toString();
	}

	public static boolean isNamespaceMenu(String menuName) {
		return NAMESPACE_MENU_MAP.containsKey(menuName);
	}

	/**
	 * Holds a submenu group, its parent group and the names of its policy menus; updateMenus
	 * narrows the name set in place.
	 */
	private static final class MenuObject {
		private final MenuForm.SubMenuGroup _subMenuGroup;
		private final MenuForm.MenuGroup _menuGroup;
		private final Set<String> _menus;

		public MenuObject(MenuForm.SubMenuGroup subMenuGroup, MenuForm.MenuGroup menuGroup, Set<String> menus) {
			this._subMenuGroup = subMenuGroup;
			this._menuGroup = menuGroup;
			this._menus = menus;
		}

		public MenuForm.SubMenuGroup getSubMenuGroup() {
			return this._subMenuGroup;
		}

		public MenuForm.MenuGroup getMenuGroup() {
			return this._menuGroup;
		}

		public Set<String> getMenus() {
			return this._menus;
		}
	}
}
