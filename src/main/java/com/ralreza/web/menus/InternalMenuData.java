/*
 * Package-private, so it is visible only within this package, unlike the public Menu it backs;
 * every method returns fixed per-menu data.
 */
package com.ralreza.web.menus;

import com.ralreza.server.ManagedObject;

import java.util.EnumSet;
import java.util.Set;

/**
 * The fixed data behind a menu entry, kept apart from its identity.
 */
interface InternalMenuData {
  String getName();

  String getUrlPath();

  /**
   * The menu's own show condition, checked before its access flags.
   */
  boolean internalCanShow();

  EnumSet<MenuAccessFlag> getMenuAccessFlagSet();

  Set<Class<? extends ManagedObject>> getManagedObjectClassSet();
}
