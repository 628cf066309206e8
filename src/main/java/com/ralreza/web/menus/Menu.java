/*
 * Public view of a menu entry; MenuEnum implements it, taking the numeric id from MenuId and the
 * rest from fixed data.
 */
package com.ralreza.web.menus;

import com.ralreza.server.ManagedObject;

import java.util.Set;

/**
 * One entry of the web admin menus: its identity, its display name, the page it opens and the
 * managed object types it administers.
 */
public interface Menu {
  MenuId getMenuId();

  /**
   * The numeric id, the same as getMenuId().getId().
   */
  int getId();

  String getName();

  String getUrlPath();

  /**
   * Empty for menus that name no managed object class.
   */
  Set<Class<? extends ManagedObject>> getManagedObjectClassSet();

  /**
   * True when the menu may be shown to the current user: its own condition holds and every access
   * flag of the menu passes.
   */
  boolean canShow();
}
