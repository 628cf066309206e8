/*
 * Immutable pair of strings fixed at construction; neither path nor menuId is checked, so either
 * may be null.
 */
package com.ralreza.web.menus;

/**
 * One action mapping read from struts-config.xml: its path and the menuId property it carries.
 */
public final class Action {
  private final String _path;
  private final String _menuId;

  public Action(String path, String menuId) {
    _path = path;
    _menuId = menuId;
  }

  public String getPath() {
    return _path;
  }

  /**
   * The menuId as written in the configuration, or null when the mapping has none.
   */
  public String getMenuId() {
    return _menuId;
  }
}
