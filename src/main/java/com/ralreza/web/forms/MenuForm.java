/*
 * Holds a three-level menu tree for a page: a list of MenuGroup, each holding SubMenuGroup
 * entries, each holding Menu leaves with a name, a URL path and an array of ManagedObject classes.
 * Callers build the tree through the constructors and hand it to the form whole with
 * setMenuGroups; nothing here filters, orders or checks it.
 */
package com.ralreza.web.forms;

import com.ralreza.server.ManagedObject;

import java.util.List;

public class MenuForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private List<MenuGroup> _menuGroups;

	public List<MenuGroup> getMenuGroups() {
		return _menuGroups;
	}

	public void setMenuGroups(List<MenuGroup> menuGroups) {
		_menuGroups = menuGroups;
	}

	public static class Menu {
		private String _name;
		/**
		 * Stored as given without a copy, so later changes to the caller's array show through this
		 * menu.
		 */
		private Class<? extends ManagedObject>[] _policyTypes;
		private String _urlPath;

		/**
		 * The URL path can be set only here, since it has a getter but no setter.
		 */
		public Menu(String name, String urlPath, Class<? extends ManagedObject>[] policyTypes) {
			_name = name;
			_urlPath = urlPath;
			_policyTypes = policyTypes;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public Class<? extends ManagedObject>[] getPolicyTypes() {
			return _policyTypes;
		}

		public void setPolicyTypes(Class<? extends ManagedObject>[] policyTypes) {
			_policyTypes = policyTypes;
		}

		public String getUrlPath() {
			return _urlPath;
		}
	}

	public static class MenuGroup {
		private String _id;
		private String _name;
		private List<SubMenuGroup> _subMenuGroups;
		/**
		 * Kept apart from _subMenuGroups and never derived from it: it starts false and stays so
		 * until setEmpty is called, even when the list is empty or null.
		 */
		private boolean _empty;

		public MenuGroup(String id, String name, List<SubMenuGroup> subMenuGroups) {
			_id = id;
			_name = name;
			_subMenuGroups = subMenuGroups;
		}

		public String getId() {
			return _id;
		}

		public void setId(String id) {
			_id = id;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public List<SubMenuGroup> getSubMenuGroups() {
			return _subMenuGroups;
		}

		public void setSubMenuGroups(List<SubMenuGroup> subMenuGroups) {
			_subMenuGroups = subMenuGroups;
		}

		public boolean isEmpty() {
			return _empty;
		}

		public void setEmpty(boolean empty) {
			_empty = empty;
		}
	}

	public static class SubMenuGroup {
		private String _id;
		private List<Menu> _menus;
		private String _name;

		public SubMenuGroup(String id, String name, List<Menu> menus) {
			_id = id;
			_name = name;
			_menus = menus;
		}

		public String getId() {
			return _id;
		}

		public void setId(String id) {
			_id = id;
		}

		public List<Menu> getMenus() {
			return _menus;
		}

		public void setMenus(List<Menu> menus) {
			_menus = menus;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}
	}
}
