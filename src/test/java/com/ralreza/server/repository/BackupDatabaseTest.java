/*
 * Runs one configuration backup into a PostgreSQL cluster that the class starts itself. start
 * picks the last-named version directory of the system PostgreSQL install, initialises a data
 * directory as the postgres user on a free port, applies the shipped schema over JDBC, and only
 * then starts the gateway through ConfigurationExportTest.startServer. The test registers a
 * database policy for that cluster, makes it the configuration database, points a backup policy at
 * it and runs one backup. It then reads the configuration table back with plain JDBC and through
 * GdmDatabaseAdapter. stop shuts the cluster down in fast mode.
 */
package com.ralreza.server.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseType;
import com.ralreza.server.database.ShippedSchema;
import com.ralreza.server.gdm.ConfigurationRecord;
import com.ralreza.server.gdm.GdmDatabaseAdapter;
import com.ralreza.server.gdm.GdmDatabaseAdapter.SortBy;
import com.ralreza.server.gdm.GdmDatabaseAdapter.SortOrder;
import com.ralreza.server.management.ConfigurationExportTest;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduled configuration backup to a database: the fsx lands as a configuration record in the
 * tables of the system's configuration database, here a PostgreSQL cluster this class starts, with the shipped schema.
 */
public class BackupDatabaseTest {

  private static File cluster;
  private static String bin;
  private static int port;

  private static void run(String... command) throws Exception {
    // All output goes to pg.log next to the data directory; a nonzero exit status fails the test
    // with the command in the message.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(cluster.getParentFile(), "pg.log")).start();
    assertEquals(Arrays.toString(command), 0, p.waitFor());
  }

  private static Connection connect() throws Exception {
    return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/postgres", "postgres", "pg-secret");
  }

  @BeforeClass
  public static void start() throws Exception {
    File[] versions = new File("/usr/lib/postgresql").listFiles();
    // listFiles gives no order, so the names are sorted and the last one is taken.
    Arrays.sort(versions);
    bin = versions[versions.length - 1] + "/bin/";
    File dir = Files.createTempDirectory("pg-backup").toFile();
    cluster = new File(dir, "data");
    // Binding port 0 yields a free port; the socket is closed again so PostgreSQL can bind that
    // port.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    run("chown", "postgres", dir.getPath());
    // With trust authentication the password that connect passes is not checked.
    run("runuser", "-u", "postgres", "--", bin + "initdb", "-D", cluster.getPath(), "-A", "trust", "-U", "postgres");
    run("runuser", "-u", "postgres", "--", bin + "pg_ctl", "-D", cluster.getPath(), "-w", "-o",
        "-p " + port + " -k " + dir + " -c listen_addresses=127.0.0.1", "start");
    try (Connection con = connect()) {
      // The tables exist before the gateway starts and before the backup writes into them.
      ShippedSchema.apply("postgresql.sql", con);
    }
    ConfigurationExportTest.startServer();
  }

  @AfterClass
  public static void stop() throws Exception {
    run("runuser", "-u", "postgres", "--", bin + "pg_ctl", "-D", cluster.getPath(), "-m", "fast", "stop");
  }

  @Test
  public void backupRunStoresTheFsxInTheConfigurationDatabase() throws Exception {
    DatabasePolicy db = new DatabasePolicy();
    db.setReferenceName("configDb");
    db.setDisplayName("configDb");
    db.setDatabaseType(DatabaseType.POSTGRE_SQL);
    db.setHost("127.0.0.1");
    db.setPort(Integer.toString(port));
    db.setUser("postgres");
    db.setPassword("pg-secret");
    db.setDatabaseName("postgres");
    db.setEnabled(true);
    DatabaseManager.getInstance().addDatabasePolicy(db);
    SystemPolicy system = SystemManager.getInstance().getSystemPolicy().clone();
    system.setUseConfigurationDatabase(true);
    system.setConfigurationDatabasePolicy("configDb");
    // The configuration database is named by the reference of the database policy just added.
    SystemManager.getInstance().modifySystemPolicy(system);
    BackupPolicy policy = new BackupPolicy();
    policy.setReferenceName("dbBackup");
    policy.setDisplayName("dbBackup");
    policy.setTarget(BackupPolicy.Target.DATABASE);
    policy.setDatabasePolicy("configDb");
    BackupManager backups = BackupManager.getInstance();
    backups.addBackupPolicy(policy);
    BackupConfiguration config = backups.getBackupConfiguration().clone();
    config.setEnabled(true);
    config.setBackupPolicyName("dbBackup");
    config.setConfigFilePassword("Backup#Pass42");
    backups.modifyBackupConfiguration(config);

    // The returned backup name is the key the assertions look up in the configuration table.
    String name = BackupTask.createConfigBackup();

    try (Connection con = connect(); ResultSet rs = con.createStatement().executeQuery("SELECT name, type, data FROM configuration")) {
      assertTrue(rs.next());
      assertEquals(name, rs.getString(1));
      assertEquals("fsx", rs.getString(2));
      byte[] fsx = rs.getBytes(3);
      // "PK" is the signature that opens a ZIP local file header.
      assertEquals("PK", new String(fsx, 0, 2, "ISO-8859-1"));
      // read back as the web admin's configuration list and import do
      ConfigurationRecord[] listed = GdmDatabaseAdapter.searchAnyType(null, null, null, SortBy.NAME, SortOrder.ASCENDING);
      assertEquals(name, listed[0].getName());
      assertArrayEquals(fsx, GdmDatabaseAdapter.getData(GdmDatabaseAdapter.getIdByName(name)));
    }
  }
}
