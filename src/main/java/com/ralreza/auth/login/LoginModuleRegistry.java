/*
 * Holds the modules in service, ordered by registration within a chain and by chain creation
 * across chains, all under the instance lock, and flattens them into the list that LoginManager
 * orders.
 */
package com.ralreza.auth.login;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the login modules that are in service, under the name of the login chain they belong
 * to, in the order they were registered.
 */
public final class LoginModuleRegistry {

  private static final LoginModuleRegistry INSTANCE = new LoginModuleRegistry();

  /**
   * A LinkedHashMap, so getLoginListeners sees the chains in the order they were created.
   */
  private final Map<String, List<LoginListener<?>>> chains = new LinkedHashMap<>();

  private LoginModuleRegistry() {
  }

  public static LoginModuleRegistry getInstance() {
    return INSTANCE;
  }

  /**
   * Puts a login module into service. Registering a module twice keeps one entry.
   *
   * @param chain    The name of the login chain
   * @param listener The login module
   */
  public synchronized void register(String chain, LoginListener<?> listener) {
    List<LoginListener<?>> listeners = chains.computeIfAbsent(chain, k -> new ArrayList<>());
    // Duplicates are found with equals, so a module equal to one already in the chain is not added
    // again.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  /**
   * Takes a login module out of service; a module that is not registered is ignored.
   *
   * @param chain    The name of the login chain
   * @param listener The login module
   */
  public synchronized void unregister(String chain, LoginListener<?> listener) {
    List<LoginListener<?>> listeners = chains.get(chain);
    if (listeners != null) {
      listeners.remove(listener);
      // An emptied chain is dropped, so registering into it later puts it after the remaining
      // chains; for example, chains X, Y with X emptied and refilled become Y, X.
      if (listeners.isEmpty()) {
        chains.remove(chain);
      }
    }
  }

  /**
   * Returns the modules in service, chain by chain in registration order.
   *
   * @return a copy of the list
   */
  public synchronized List<LoginListener<?>> getLoginListeners() {
    // A fresh list, so callers can iterate it without holding the lock.
    List<LoginListener<?>> result = new ArrayList<>();
    for (List<LoginListener<?>> listeners : chains.values()) {
      result.addAll(listeners);
    }
    return result;
  }
}
