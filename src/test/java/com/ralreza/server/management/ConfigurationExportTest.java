/*
 * The tests run against the live manager singletons, which startServer brings up once per class.
 * Each test changes a backup policy or PGP key, exports with the fixed password, undoes the
 * change, and imports to see it come back. Exported bytes stay in memory and are fed straight back
 * to ConfigurationManager. Each test uses its own policy name (nightly, weekly, lastgood) because
 * stored state carries over between tests in the same JVM.
 */
package com.ralreza.server.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.XmlServer;
import com.ralreza.server.repository.BackupManager;
import com.ralreza.server.repository.BackupPolicy;
import com.ralreza.server.security.pgp.KeyGenRequest;
import com.ralreza.server.security.pgp.PgpManager;
import com.ralreza.util.Stage;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The whole configuration exported as an fsx with a password and imported again, as the web admin's
 * export and import and the -loadFsx start option do; and the last good configuration in
 * repository/backup.fsx.
 */
public class ConfigurationExportTest {

  /**
   * Class names handed to SystemUtil.instantiateManager. startServer advances them in array order,
   * and other test classes can reuse the list through this package-visible field.
   */
  static final String[] PROVIDERS = {"com.ralreza.server.fips.FipsManager", "com.ralreza.server.DependencyManager",
      "com.ralreza.server.TimerEventManager", "com.ralreza.server.security.access.AccessManager",
      "com.ralreza.server.failover.FailoverManager", "com.ralreza.server.SystemManager",
      "com.ralreza.server.license.LicenseConfigManager", "com.ralreza.server.security.crypto.CryptoManager",
      "com.ralreza.server.security.pki.PKIManager", "com.ralreza.server.security.SecurityPolicyManager",
      "com.ralreza.server.security.pgp.PgpManager", "com.ralreza.server.database.DatabaseManager",
      "com.ralreza.server.repository.BackupManager"};

  /**
   * Every use passes a clone, so whatever the callee does with its array leaves this constant as
   * it is.
   */
  private static final char[] PASSWORD = "Export#Pass42".toCharArray();

  /**
   * Starts the providers the configuration store needs, in load order, on a fresh base directory
   * unless this JVM already has one.
   */
  public static synchronized void startServer(String... more) throws Exception {
    if (XmlServer.getBaseDirectory().isEmpty()) {
      // A temporary base directory with the subdirectories created below, made only when the JVM
      // has none yet.
      File base = Files.createTempDirectory("gw-config").toFile();
      XmlServer.setBaseDirectory(base.getPath());
      for (String dir : new String[] {"lib", "config", "security", "security/ssh", "archive", "logs", "repository"}) {
        new File(base, dir).mkdirs();
      }
    }
    LicenseManagerFactory.getLicenseManagerInstance();
    // PROVIDERS start first, then any extra names the caller passes. With no arguments, `more` is
    // an empty array and adds nothing.
    for (String[] names : new String[][] {PROVIDERS, more}) {
      for (String name : names) {
        Stage stage = SystemUtil.instantiateManager(name);
        // Stages that are already finished are skipped, so repeated calls from several classes are
        // harmless. A null from advance is treated as a failed start.
        if (!stage.isFinished() && stage.advance() == null) {
          throw new IllegalStateException(name + " did not start");
        }
      }
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    startServer();
  }

  private static BackupPolicy policy(String name, String server) throws Exception {
    BackupPolicy policy = new BackupPolicy();
    policy.setReferenceName(name);
    policy.setDisplayName(name);
    policy.setServer(server);
    policy.setUsername("backup");
    return policy;
  }

  private static byte[] export() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The export goes to memory, so the fsx never touches disk.
    ConfigurationManager.getInstance().exportConfiguration(out, PASSWORD.clone());
    return out.toByteArray();
  }

  private static void importFsx(byte[] fsx, char[] password) throws Exception {
    ConfigurationManager.getInstance().importConfiguration(new ByteArrayInputStream(fsx), password, new ImportInfo(true, true));
  }

  @Test
  public void exportedConfigurationComesBackWithItsPoliciesAndKeys() throws Exception {
    BackupManager backups = BackupManager.getInstance();
    backups.addBackupPolicy(policy("nightly", "ftp.example.test"));
    KeyGenRequest key = new KeyGenRequest("exportkey", 1024, "RSA");
    key.setPassphrase("key passphrase");
    PgpManager.getInstance().generateKey(key);
    File keys = new File(PgpManager.KEY_DIRECTORY);
    // A sorted set of file names, so the later comparison ignores the order that list returns.
    Set<String> keyFiles = new TreeSet<>(Arrays.asList(keys.list()));
    byte[] fsx = export();

    backups.removeBackupPolicy("nightly");
    assertNull(backups.getBackupPolicy("nightly"));
    // Restoring from an empty stream leaves no key files, as the next line checks, so any key
    // found afterwards came from the import.
    PgpManager.getInstance().restoreKeyDirectory(new ByteArrayInputStream(new byte[0]));
    assertEquals(0, keys.list().length);
    importFsx(fsx, PASSWORD.clone());

    assertEquals("ftp.example.test", BackupManager.getInstance().getBackupPolicy("nightly").getServer());
    assertEquals("backup", BackupManager.getInstance().getBackupPolicy("nightly").getUsername());
    // The same key file names are back and the manager knows the alias again, so both the files
    // and the key index were restored.
    assertEquals(keyFiles, new TreeSet<>(Arrays.asList(keys.list())));
    assertTrue(Arrays.asList(PgpManager.getInstance().getKeyAliases()).contains("exportkey"));
  }

  @Test
  public void wrongPasswordIsRefusedAndChangesNothing() throws Exception {
    BackupManager.getInstance().addBackupPolicy(policy("weekly", "one.example.test"));
    byte[] fsx = export();
    try {
      // A wrong password must throw ConfigurationManagerException with the localised
      // CFGMGR_WRONG_PASSWORD text, and fail() covers the case where nothing is thrown.
      importFsx(fsx, "Other#Pass42".toCharArray());
      fail("imported with a wrong password");
    } catch (ConfigurationManagerException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString("CFGMGR_WRONG_PASSWORD"), e.getMessage());
    }
    // The refused import left the policy added before the export untouched.
    assertEquals("one.example.test", BackupManager.getInstance().getBackupPolicy("weekly").getServer());
  }

  @Test
  public void lastGoodConfigurationIsWrittenAndRestored() throws Exception {
    BackupManager backups = BackupManager.getInstance();
    backups.addBackupPolicy(policy("lastgood", "good.example.test"));
    // exportConfiguration reports success with true and leaves backup.fsx in the repository
    // directory of the base directory.
    assertEquals(true, backups.exportConfiguration());
    assertEquals(true, new File(XmlServer.getBaseDirectory(), "repository/backup.fsx").isFile());

    // The stored policy is cloned before it is changed, so the modification goes through
    // modifyBackupPolicy.
    BackupPolicy changed = backups.getBackupPolicy("lastgood").clone();
    changed.setServer("bad.example.test");
    backups.modifyBackupPolicy(changed);
    // at an unclean start the server restores backup.fsx before its managers load the store
    assertEquals(true, backups.importConfiguration());
    // The policy is read back only after this RELOAD event is delivered, which is when the manager
    // shows the restored value again.
    backups.configurationImported(new ImportEvent(new ImportInfo(), ImportEvent.ImportStage.RELOAD));
    assertEquals("good.example.test", backups.getBackupPolicy("lastgood").getServer());
  }
}
