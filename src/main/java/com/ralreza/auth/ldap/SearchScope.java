/*
 * Names the three JNDI search depths and gives each its SearchControls integer, which getScope
 * returns to code that builds a SearchControls.
 */
package com.ralreza.auth.ldap;

import javax.naming.directory.SearchControls;

/**
 * How deep below the base DN an LDAP policy searches for users.
 */
public enum SearchScope {

  /**
   * The base entry only.
   */
  OBJECT_SCOPE(SearchControls.OBJECT_SCOPE),

  /**
   * The entries directly below the base entry.
   */
  ONELEVEL_SCOPE(SearchControls.ONELEVEL_SCOPE),

  /**
   * The whole subtree below the base entry.
   */
  SUBTREE_SCOPE(SearchControls.SUBTREE_SCOPE);

  /**
   * The SearchControls constant each enum constant is bound to when the class loads.
   */
  private final int scope;

  private SearchScope(int scope) {
    this.scope = scope;
  }

  /**
   * Returns the scope as JNDI's {@link SearchControls} spells it.
   *
   * @return the SearchControls scope constant
   */
  public int getScope() {
    return scope;
  }
}
