package com.ralreza.server.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.commands.BackupTestCommand;
import com.ralreza.server.cli.commands.ShowBackupSettingsCommand;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.sftp.SftpRemotePolicy;
import com.ralreza.server.management.ConfigurationExportTest;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.util.DrainingZipInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduled configuration backup: a run exports the configuration as an fsx with the configured
 * password and puts it on the target of the backup policy, here an FTP and an SFTP server started in
 * this JVM.
 */
public class BackupTaskTest {

  /**
   * configure() sets this password on the backup, and checkFsx() decrypts with it, so the upload
   * opens only while both use this one value.
   */
  static final String FSX_PASSWORD = "Backup#Pass42";

  /**
   * The servers and their home directories are shared by the whole class; start() sets them and
   * stop() shuts the servers down.
   */
  private static FtpServer ftp;
  private static int ftpPort;
  private static File ftpHome;
  private static SshServer sftp;
  private static File sftpHome;

  @BeforeClass
  public static void start() throws Exception {
    ConfigurationExportTest.startServer("com.ralreza.server.listener.CommunicationManager");

    // Each home is a new temporary directory, so any fsx file found in it comes from these tests.
    ftpHome = Files.createTempDirectory("ftp-home").toFile();
    // The FTP policy writes to /backups under this home, and onlyFsx looks there, so the directory
    // is created before any upload.
    new File(ftpHome, "backups").mkdir();
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    // Port 0 lets the system pick a free port, and ftpPort reads the real one back only after
    // start() has bound it.
    listener.setPort(0);
    factory.addListener("default", listener.createListener());
    BaseUser user = new BaseUser();
    user.setName("backup");
    user.setPassword("ftp-secret");
    user.setHomeDirectory(ftpHome.getPath());
    List<Authority> authorities = new ArrayList<>();
    // The backup user needs write permission to store the uploaded file.
    authorities.add(new WritePermission());
    user.setAuthorities(authorities);
    factory.getUserManager().save(user);
    ftp = factory.createServer();
    ftp.start();
    ftpPort = factory.getListener("default").getPort();

    sftpHome = Files.createTempDirectory("sftp-home").toFile();
    sftp = SshServer.setUpDefaultServer();
    sftp.setHost("127.0.0.1");
    sftp.setPort(0);
    // The host key file sits next to the SFTP home rather than inside it, so the home holds only
    // uploaded files.
    sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(sftpHome.getParentFile(), sftpHome.getName() + ".key").toPath()));
    // This accepts one user name and password, the same pair the SFTP remote policy in the test
    // sends.
    sftp.setPasswordAuthenticator((username, password, session) -> "backup".equals(username) && "sftp-secret".equals(password));
    sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    // Each session's file system is rooted at sftpHome, so the paths the backup writes resolve
    // inside the directory that onlyFsx reads.
    sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpHome.toPath()));
    sftp.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    ftp.stop();
    sftp.stop();
  }

  /** Points the default backup configuration at the policy, enabled, with the fsx password. */
  private static void configure(BackupPolicy policy) throws Exception {
    BackupManager backups = BackupManager.getInstance();
    // The policy is added only when its reference name is not known yet, so calling this twice
    // with the same name adds no duplicate.
    if (backups.getBackupPolicy(policy.getReferenceName()) == null) {
      backups.addBackupPolicy(policy);
    }
    // The code edits a clone and passes it to modifyBackupConfiguration instead of changing the
    // instance that the manager returned.
    BackupConfiguration config = backups.getBackupConfiguration().clone();
    config.setEnabled(true);
    config.setAlwaysBackup(true);
    config.setBackupPolicyName(policy.getReferenceName());
    config.setConfigFilePassword(FSX_PASSWORD);
    backups.modifyBackupConfiguration(config);
  }

  private static BackupPolicy policy(String name, BackupPolicy.Target target) throws Exception {
    BackupPolicy policy = new BackupPolicy();
    policy.setReferenceName(name);
    policy.setDisplayName(name);
    policy.setTarget(target);
    return policy;
  }

  /** The one fsx in the directory, checked to open with the backup password. */
  private static File onlyFsx(File dir) throws Exception {
    // Only names that start with config_ and end in .fsx count, so a second upload into the same
    // directory makes the count 2 and fails the check.
    File[] files = dir.listFiles((d, n) -> n.startsWith("config_") && n.endsWith(".fsx"));
    assertEquals(1, files.length);
    checkFsx(Files.readAllBytes(files[0].toPath()));
    return files[0];
  }

  /** Checks that the backup opens with its password and holds every part of the configuration. */
  static void checkFsx(byte[] fsx) throws Exception {
    List<String> entries = new ArrayList<>();
    try (InputStream in = ConfigurationManager.decryptStream(new java.io.BufferedInputStream(new ByteArrayInputStream(fsx)),
        FSX_PASSWORD.toCharArray(), null); DrainingZipInputStream zip = new DrainingZipInputStream(in)) {
      for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
        entries.add(e.getName());
      }
    }
    // The entry names and their order must match exactly; an extra part in the export, for
    // example, changes this string and fails the test.
    assertEquals("[configinfo, preferences, keystore, pgp]", entries.toString());
  }

  @Test
  public void scheduledRunPutsTheFsxOnTheFtpServer() throws Exception {
    BackupPolicy policy = policy("ftpBackup", BackupPolicy.Target.FTP_SERVER);
    policy.setServer("127.0.0.1:" + ftpPort);
    policy.setUsername("backup");
    policy.setPassword("ftp-secret");
    policy.setDirectory("/backups");
    configure(policy);

    // The task runs in the test thread instead of on its schedule, and the directory is checked as
    // soon as run() returns.
    new BackupTask().run();

    onlyFsx(new File(ftpHome, "backups"));
  }

  @Test
  public void cliBackupTestPutsTheFsxOnTheSftpServer() throws Exception {
    // The SFTP target is reached through a named remote policy registered with
    // CommunicationManager, and the backup policy refers to it only by that reference name.
    SftpRemotePolicy remote = new SftpRemotePolicy();
    remote.setReferenceName("sftpBackupRemote");
    remote.setDisplayName("sftpBackupRemote");
    remote.setRemoteServerIp("127.0.0.1");
    remote.setRemoteServerPort(sftp.getPort());
    remote.setUsername("backup");
    remote.setPassword("sftp-secret");
    remote.setEnabled(true);
    CommunicationManager.getInstance().addNetworkPolicy(remote);
    BackupPolicy policy = policy("sftpBackup", BackupPolicy.Target.SFTP_SERVER);
    policy.setSftpRemotePolicy("sftpBackupRemote");
    configure(policy);

    CommandOutput out = new CommandOutput();
    // The CLI test command starts the same upload; on success getError() is null and the text is
    // the fixed confirmation.
    new BackupTestCommand().runCommand(out, null);
    assertNull(out.getError(), out.getError());
    assertEquals("The configuration backup was sent to its target.", out.getText());
    onlyFsx(sftpHome);
    // Waits at most 50 times 100 ms, five seconds in all, for the server to drop the backup's
    // session, because the session can close after the command has returned.
    for (int i = 0; i < 50 && !sftp.getActiveSessions().isEmpty(); i++) {
      Thread.sleep(100);
    }
    assertTrue("the backup's SFTP session is still open", sftp.getActiveSessions().isEmpty());

    CommandOutput settings = new CommandOutput();
    // The settings listing must begin with its heading line and contain the default configuration
    // name.
    new ShowBackupSettingsCommand().runCommand(settings, null);
    String shown = settings.getResponse().getBody();
    assertTrue(shown, shown.startsWith("Configuration backup settings:\n") && shown.contains(BackupManager.DEFAULT_CONFIG_NAME));
  }
}
