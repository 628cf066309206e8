/*
 * A single check, usable as a lambda, deciding access for one menu.
 */
package com.ralreza.web.menus;

/**
 * The check behind one menu access flag.
 */
@FunctionalInterface
interface AccessChecker {
  boolean canAccess(Menu menu);
}
