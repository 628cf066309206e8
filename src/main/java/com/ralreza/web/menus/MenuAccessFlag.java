/*
 * Enumerates conditions a menu may require, each paired with a check run against the menu at call
 * time, such as a permission test or a system, license or install state. Menus carry a set of
 * these flags, and the static helper grants access only when every flag's check passes.
 */
package com.ralreza.web.menus;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.TcpdumpCapture;

import java.util.EnumSet;

public enum MenuAccessFlag {
  PRIVILEGED_USER_ONLY(menu -> AccessManager.getInstance().hasMenuPermission(menu, 1)),
  APPLIANCE_ONLY(menu -> SystemUtil.isAppliance()),
  LINUX_DIAGNOSTIC_FILE_REQUIRED(menu -> LinuxUtils.hasDiagnosticsArchive()),
  TCP_DUMP_AVAILABILITY_REQUIRED(menu -> TcpdumpCapture.isTcpdumpInstalled()),
  CONFIGURED_WEBSERVICE_PROJECT_REQUIRED(menu -> NamespaceManager.getInstance().getWebServiceProjectNodes(false).size() > 0),
  COMMAND_CENTER_MODE_UNSUPPORTED(menu -> !LicenseManagerFactory.getLicenseManagerInstance().isCommandCenterMode()),
  FIPS_MODE_UNSUPPORTED(menu -> !FipsManager.getInstance().isFipsMode()),
  NOT_CLOUD_IMAGE(menu -> !LinuxUtils.isVirtualized());

  private AccessChecker _accessChecker;

  MenuAccessFlag(AccessChecker checker) {
    _accessChecker = checker;
  }

  public boolean canAccess(Menu menu) {
    return _accessChecker.canAccess(menu);
  }

  /**
   * Adds to the given set in place and returns that same set, so calls can be chained.
   */
  protected static final EnumSet<MenuAccessFlag> add(EnumSet<MenuAccessFlag> set, MenuAccessFlag flag) {
    set.add(flag);
    return set;
  }

  /**
   * An empty set grants access; otherwise checks run in set order and stop at the first one that
   * fails.
   */
  protected static boolean canAccess(Menu menu, EnumSet<MenuAccessFlag> set) {
    boolean z = true;
    for (MenuAccessFlag flag: set) {
      z = flag.canAccess(menu);
      if (!z) break;
    }
    return z;
  }
}
