package com.ralreza.auth.sun;

import com.sun.identity.shared.debug.IDebug;
import com.sun.identity.shared.debug.IDebugProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the Sun identity libraries one {@link SunAuthDebug} per debug name, so that their
 * diagnostic messages go to the appliance system logger.
 */
public final class SunAuthDebugProvider implements IDebugProvider {

  private final Map<String, IDebug> debugs = new HashMap<>();

  @Override
  public synchronized IDebug getInstance(String debugName) {
    IDebug debug = debugs.get(debugName);
    if (debug == null) {
      debug = new SunAuthDebug(debugName);
      debugs.put(debugName, debug);
    }
    return debug;
  }
}
