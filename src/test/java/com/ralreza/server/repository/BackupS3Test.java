/*
 * Runs one configuration backup into an S3 bucket served by a local s3rver process. start reserves
 * a free port, launches s3rver with a temporary store and the bucket configured, and blocks on its
 * output until it reports that it is listening. It then starts the gateway with a list of manager
 * classes that includes CommunicationManager, through which the test registers the S3 remote
 * policy. After the backup the object is downloaded by plain HTTP under the bucket and the backup
 * name, and BackupTaskTest.checkFsx validates its content. stop destroys the process.
 */
package com.ralreza.server.repository;

import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.s3.S3RemotePolicy;
import com.ralreza.server.management.ConfigurationExportTest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduled configuration backup to Amazon S3 through an S3 remote policy, against the S3rver
 * S3 store (npm package "s3rver" on the PATH) that this class starts.
 */
public class BackupS3Test {

  private static final String BUCKET = "config.backups";

  private static Process s3;
  private static int port;

  @BeforeClass
  public static void start() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // Error output is merged into standard output so that the single stream read below sees the
    // listening line.
    s3 = new ProcessBuilder("s3rver", "--directory", Files.createTempDirectory("s3-store").toString(), "--address", "127.0.0.1",
        "--port", Integer.toString(port), "--configure-bucket", BUCKET).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(s3.getInputStream(), StandardCharsets.UTF_8));
    // If the process exits without printing that line, readLine returns null and startup goes on
    // anyway.
    for (String line; (line = out.readLine()) != null && !line.contains("listening");) {
      // the store prints a line once it listens
    }
    ConfigurationExportTest.startServer("com.ralreza.server.process.NamespaceManager", "com.ralreza.server.process.task.TaskListManager",
        "com.ralreza.server.process.DocIdentificationManager", "com.ralreza.server.filter.FilterManager",
        "com.ralreza.server.listener.AclManager", "com.ralreza.server.listener.http.filter.RequestManager",
        "com.ralreza.server.idp.IdpManager", "com.ralreza.server.listener.CommunicationManager");
  }

  @AfterClass
  public static void stop() {
    s3.destroy();
  }

  @Test
  public void backupRunPutsTheFsxInTheBucket() throws Exception {
    S3RemotePolicy remote = new S3RemotePolicy();
    remote.setReferenceName("s3Store");
    remote.setDisplayName("s3Store");
    remote.setRemoteServerIp("127.0.0.1");
    remote.setRemoteServerPort(port);
    // s3rver's default access key pair.
    remote.setAwsAccessKeyId("S3RVER");
    remote.setAwsSecretKey("S3RVER");
    remote.setEnabled(true);
    CommunicationManager.getInstance().addNetworkPolicy(remote);
    BackupPolicy policy = new BackupPolicy();
    policy.setReferenceName("s3Backup");
    policy.setDisplayName("s3Backup");
    policy.setTarget(BackupPolicy.Target.AMAZON_S3);
    policy.setAmazonS3Policy("s3Store");
    policy.setAmazonS3Bucket(BUCKET);
    BackupManager backups = BackupManager.getInstance();
    backups.addBackupPolicy(policy);
    BackupConfiguration config = backups.getBackupConfiguration().clone();
    config.setEnabled(true);
    config.setBackupPolicyName("s3Backup");
    // The same password BackupTaskTest.checkFsx uses when it reads the file back.
    config.setConfigFilePassword(BackupTaskTest.FSX_PASSWORD);
    backups.modifyBackupConfiguration(config);

    String name = BackupTask.createConfigBackup();

    // Path-style URL: the object key is the backup name inside the bucket.
    try (InputStream in = new URL("http://127.0.0.1:" + port + "/" + BUCKET + "/" + name).openStream()) {
      byte[] fsx = in.readAllBytes();
      assertTrue(fsx.length > 0);
      BackupTaskTest.checkFsx(fsx);
    }
  }
}
