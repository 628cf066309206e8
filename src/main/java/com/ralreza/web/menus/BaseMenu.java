/*
 * Holds the fixed data of one menu entry: a message key for its display name, a URL path, its
 * access flags and the managed object classes it covers. When no path is given, the constructor
 * derives one from the first managed class. The getters return the stored values, except the name,
 * which is looked up on every call.
 */
package com.ralreza.web.menus;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.repository.InstantiableTypes;
import com.ralreza.web.WebUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

class BaseMenu implements InternalMenuData {
  private final String _nameResourceKey;
  private final String _urlPath;
  private final EnumSet<MenuAccessFlag> _menuAccessFlagSet;
  private final Set<Class<? extends ManagedObject>> _managedObjectClassSet;

  protected BaseMenu(String nameResourceKey, String urlPath,
                     EnumSet<MenuAccessFlag> accessFlags,
                     Set<Class<? extends ManagedObject>> classes) {
    _nameResourceKey = nameResourceKey;
    _menuAccessFlagSet = accessFlags;
    _managedObjectClassSet = classes == null ? Collections.emptySet():classes;
    // Must run after the class set is assigned, because deriving the path reads that set.
    _urlPath = getUrlPath(urlPath);
  }

  /**
   * With a null path and at least one class, instantiates whichever class the set's iterator
   * yields first and uses its list link. A non-instantiable class throws, while instantiation or
   * access failures are printed and null is returned.
   */
  private String getUrlPath(String configuredPath) {
    if (configuredPath == null && _managedObjectClassSet.size() > 0){
      Class c = _managedObjectClassSet.iterator().next();
      try {
        if (InstantiableTypes.isInstantiable(c)){
          return ((ManagedObject)c.newInstance()).getListLink();
        }else{
          throw new RuntimeException("Cannot find URL for "+c.getSimpleName());
        }
      } catch (InstantiationException | IllegalAccessException e) {
        e.printStackTrace();
      }
    }
    return configuredPath;
  }

  @Override
  public final String getName() {
    return WebUtils.lookupMessage(_nameResourceKey);
  }

  @Override
  public final String getUrlPath() {
    return _urlPath;
  }

  @Override
  public boolean internalCanShow() {
    return true;
  }

  @Override
  public EnumSet<MenuAccessFlag> getMenuAccessFlagSet() {
    return _menuAccessFlagSet;
  }

  @Override
  public String toString(){
    return getName();
  }

  @Override
  public Set<Class<? extends ManagedObject>> getManagedObjectClassSet() {
    return _managedObjectClassSet;
  }
}
