/*
 * Imports a configuration from a stream while keeping the managed machine policies that existed
 * beforehand. importConfiguration snapshots the policies from GdmManager, runs the import through
 * ConfigurationManager, then adds each snapshotted policy back. The class is a singleton, and
 * getSecretChars gives out copies of a shared char array.
 */
package com.ralreza.server.gdm;

import com.ralreza.server.ManagerException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ConfigurationManagerException;
import com.ralreza.server.management.ImportInfo;

import java.io.InputStream;

/**
 * This class prepares for importing configurations.
 *
 */

public final class ConfigImporter {
  private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

  /**
   * Shared by every caller, so it is only ever handed out through getSecretChars as a copy.
   */
  private static final char[] secretChars = "REPLACE_WITH_SECRET".toCharArray();

  public static final char[] getSecretChars() {
    // Cloning a char array copies every element, so a caller can clear or change its copy without
    // touching the shared array.
    return secretChars.clone();
  }

  private static final ConfigImporter instance = new ConfigImporter();

  public static final ConfigImporter getInstance() {
    return instance;
  }

  private ConfigImporter() {
  }

  /**
   * Save current managedMachinePolices in memory and import configurations from
   * a stream. Restore managedMachinePolices again after importing.
   *
   * @param fis
   *          stream to import from
   */
  public final long importConfiguration(final InputStream fis, final char[] pss)
      throws ConfigurationManagerException, ManagerException {

    GdmManager manager = GdmManager.getInstance();
    // The snapshot has to be taken before the import runs, so that it holds the policies as they
    // were before.
    ManagedMachinePolicy[] managedMachinePolices = manager.getManagedMachinePolicies();
    // If the import throws, the exception propagates and the snapshotted policies are not
    // re-added.
    final long xint = ConfigurationManager.getInstance().importConfiguration(fis, pss, new ImportInfo(true, true));

    for (ManagedMachinePolicy pol : managedMachinePolices) {
      try {
        // Each policy is added in its own try, so a policy that fails is logged as a warning and
        // the rest are still added.
        manager.addManagedMachinePolicy(pol);
      } catch (Exception ex) {
        logger.warning("GD_IMPORT_FAILED", ex);
      }
    }

    return xint;
  }
}
