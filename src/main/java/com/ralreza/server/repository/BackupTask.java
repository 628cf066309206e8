/*
 * Produces a password-protected export of the server configuration and stores it at the target
 * chosen by the backup policy: the configuration database, or an FTP, SFTP or Amazon S3 upload.
 * run is the timer entry point. It checks isBackupDue against the shared LAST_MARK_TIME, calls
 * createConfigBackup, and then asks BackupManager to schedule the next run. Database backups are
 * built in memory. Remote targets go through a temporary file, which transferBackup streams to
 * FtpUtils, uploadToSftp or uploadToS3 and which is deleted afterwards.
 */
package com.ralreza.server.repository;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.SystemManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ftp.FtpClient;
import com.ralreza.server.listener.sftp.SftpHandler;
import com.ralreza.server.listener.sftp.SftpRemotePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ConfigurationManagerException;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.FtpUtils;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.actions.GdmExportAction;
import com.maverick.ssh.SshException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class BackupTask extends TimerTask {

    protected static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
    /**
     * Holds the epoch-millisecond time of the last markBackupTime call and is shared by all task
     * instances. It starts at zero, so until a mark is made the elapsed time is huge and
     * isBackupDue returns false unless always-backup is set.
     */
    private static final AtomicLong LAST_MARK_TIME = new AtomicLong();

    @Override
    public void run() {
        // Catching Throwable stops any failure, including unchecked ones, from escaping onto the
        // timer thread.
        try {
            if ( isBackupDue() ) {
                String filename = createConfigBackup();
                LOGGER.info( "BACKUP_TASK_BACKUP_CONFIG_FILE_SUCCESSFUL", filename );
            }
        } catch ( Throwable ex ) {
            LOGGER.error( "BACKUP_TASK_ERROR_BACKUP_CONFIG_FILE", ex );
        } finally {
            // Runs on every path, whether the backup was made, skipped or failed, so each
            // execution arranges the next one.
            BackupManager.getInstance().scheduleTimer();
        }
    }

    // A backup is due when always-backup is configured or the last mark is at most one day old.
    private boolean isBackupDue() {
        if ( BackupManager.getInstance().getBackupConfiguration().isAlwaysBackup() )
            return true;
        // Example: a mark at 10:00 and a run at 09:00 the next day give 23 hours, which is within
        // the one-day window, so a backup is made. A run at 11:00 the next day gives 25 hours and
        // is skipped.
        return (System.currentTimeMillis() - LAST_MARK_TIME.get()) <= TimeUnit.DAYS.toMillis( 1 );
    }

    /**
     * Calling this keeps timed backups running for the next day; after that, isBackupDue stops
     * them unless always-backup is configured.
     */
    public static final void markBackupTime() {
        LAST_MARK_TIME.set( System.currentTimeMillis() );
    }

    /**
     * Public and static, so callers can produce a backup without going through the timer or
     * isBackupDue. It returns the generated file name after the export has been stored.
     */
    public static String createConfigBackup() 
                 throws IOException, ConfigurationManagerException, DatabaseException, ValidationException, ConstraintException, 
                        AbortException, PolicyNotFoundException, LowMemoryException {
        try {
            BackupManager backupManager = BackupManager.getInstance();
            BackupConfiguration configuration = backupManager.getBackupConfiguration();
            BackupPolicy policy = backupManager.getBackupPolicy( configuration.getBackupPolicyName() );
            SimpleDateFormat sdf = new SimpleDateFormat();
            // The pattern has no colons, so a time of 14:05:09 becomes 140509 after the T. Because
            // the stamp runs from year to second, names for one system sort in time order.
            sdf.applyPattern( "yyyy-MM-dd'T'HHmmss" );
            String dateString = sdf.format( new Date() );
            // The name is config_, the system name, an underscore, the stamp and .fsx. Two backups
            // within the same second get the same name.
            String filename = "config_" + SystemUtil.getSystemName() + "_" + dateString + ".fsx";
            ConfigurationManager configurationManager = ConfigurationManager.getInstance();
            BackupPolicy.Target target = policy.getTarget();
            final String password = configuration.getConfigFilePassword();
            // The target's display text is looked up only when fine logging is on, so the resource
            // lookup is skipped otherwise.
            if ( LOGGER.isFineEnabled() ) {
                String targetStr = ResourceBundleWrapper.LOGGING.getString( "BACKUP_DISPLAY_" + target.name() );
                LOGGER.fine( "REPOSITORY_BACKUP", new String[]{filename, targetStr, ManagedObjectUtil.describeWithName( policy ) } );
            }
            if ( target == BackupPolicy.Target.DATABASE ) {
                // The whole export is held in memory. The configuration database policy is only
                // checked afterwards, so a missing policy is reported after the export has been
                // built.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // When isEmpty reports the password empty, this export is protected with the
                // fixed word "password".
                configurationManager.exportConfiguration( baos, StringUtils.isEmpty( password ) ? "password".toCharArray() : password.toCharArray() );            
                DatabasePolicy databasePolicy = SystemManager.getConfigurationDatabasePolicy();
                if ( databasePolicy == null ) {
                    throw new DatabaseException( ResourceBundleWrapper.LOGGING.getString( "BACKUP_TASK_NO_DATA_SOURCE_CONFIGURE" ) );
                }
                GdmExportAction.saveToDatabase( "fsx", filename, null, null, null, baos.toByteArray(), databasePolicy );
            } else {
                // Other targets are staged as a file under FileUtils2.TEMP_DIR that carries the
                // backup's own name.
                File tmpBackupFile = new File( FileUtils2.TEMP_DIR, filename );
                try ( FileOutputStream fos = new FileOutputStream( tmpBackupFile );
                        BufferedOutputStream bos = new BufferedOutputStream( fos ) ) {
                    configurationManager.exportConfiguration( bos, StringUtils.isEmpty( password ) ? "password".toCharArray() : password.toCharArray() );
                    // Flushing puts the buffered bytes in the file before transferBackup opens it
                    // for reading while this stream is still open.
                    bos.flush();
                    transferBackup( target, policy, tmpBackupFile, filename );
                } finally {
                    // The streams are closed before this finally runs. The temporary file is
                    // removed whether the transfer succeeded or threw, and the result of delete is
                    // ignored.
                    tmpBackupFile.delete();
                }
            }
            return filename;
        } catch ( DatabaseException | IOException | AbortException | ConstraintException | LowMemoryException | PolicyNotFoundException 
                    | ConfigurationManagerException | ValidationException ex ) {
            LOGGER.error( "BACKUP_TASK_ERROR_BACKUP_CONFIG_FILE", ex );
            throw ex;
        }
    }

    /**
     * Opens the staged file and dispatches on the target. DATABASE never arrives here, because
     * createConfigBackup handles it without a file, so any unlisted value ends in
     * IllegalStateException, which run catches as a Throwable.
     */
    private static void transferBackup( BackupPolicy.Target target, BackupPolicy policy, File backupFile, String filename ) 
                            throws ConfigurationManagerException, ValidationException, IOException, PolicyNotFoundException,
                                   DatabaseException, LowMemoryException, ConstraintException, AbortException {
        // Both streams are closed by the try-with-resources once the chosen upload returns or
        // throws.
        try ( InputStream fileIn = new FileInputStream( backupFile );
              InputStream bufferedIn = new BufferedInputStream( fileIn ) ) {
            switch( target ) {
                case FTP_SERVER:
                    FtpUtils.uploadFile( "ftp", policy, bufferedIn, filename );
                    break;
                case SFTP_SERVER:
                    uploadToSftp( policy, bufferedIn, filename );
                    break;
                case AMAZON_S3:
                    uploadToS3( policy, fileIn, filename );
                    break;
                default:
                    throw new IllegalStateException( "Unexpected value: " + target );
            }
        }
    }
    
    /**
     * Sends the stream as an HTTP PUT through RequestProcessor, using the remote policy named by
     * the backup policy, with policy logging switched off for this request.
     */
    public static void uploadToS3( BackupPolicy policy, InputStream is, String filename ) 
                               throws LowMemoryException, AbortException, PolicyNotFoundException, ConstraintException, DatabaseException {
        MultiMap params = new MultiMap();
        params.add( "Content-Type", "application/octet-stream" );
        // Example: bucket backups and file config_a.fsx give the path /backups/config_a.fsx.
        String resourceName = "/" + policy.getAmazonS3Bucket() + "/" + filename;
        String remotePolicyName = policy.getAmazonS3Policy();
        ProcessState requestState = new ProcessState();
        requestState.setHttpMethod( "PUT" );
        // The funnel carries the upload stream into the request. After a failed request its bytes
        // are read back and decoded as UTF-8 into the error message.
        final DataFunnel funnel = new DataFunnel( null, null );
        funnel.setStream( is );
        if ( RequestProcessor.getInstance().processRequest(
                                                new ListenerSettings.Builder()
                                                           .setRemotePolicyName(remotePolicyName)
                                                           .setName(resourceName)
                                                           .setFunnel(funnel)
                                                           .setParameters(params)
                                                           .setRequestState(requestState)
                                                           .setLogConfig( PolicyLogConfig.OFF_LOGGING )
                                                           .build() ).hasError() ) {
            // A failed request surfaces as a DatabaseException. If the funnel contents cannot be
            // read, the read error's message is used instead and the read error is kept as the
            // cause.
            try {
                byte[] bytes = funnel.getBytes();
                throw new DatabaseException( ResourceBundleWrapper.LOGGING.getString( "BACKUP_TASK_TO_S3_FAILED", StringUtils.newStringUtf8( bytes ) ) );
            } catch ( DataFunnelExportException ex ) {
                throw new DatabaseException( ResourceBundleWrapper.LOGGING.getString( "BACKUP_TASK_TO_S3_FAILED", ex.getMessage()), ex );
            }
        }
    }

    /**
     * Uploads the stream into the directory of the named SFTP remote policy. Every failure reaches
     * the caller as a ConfigurationManagerException.
     */
    public static void uploadToSftp( BackupPolicy policy, InputStream is, String filename ) 
                                throws ConfigurationManagerException {
        final String sftpRemotePolicyName = policy.getSftpRemotePolicy();
        final CommunicationManager instance = CommunicationManager.getInstance();
        FtpClient ftpClient = null;
        try {
            // If the named network policy is not an SFTP remote policy, the cast fails and the
            // generic Exception catch below wraps the ClassCastException.
            final SftpRemotePolicy sftpRemotePolicy = (SftpRemotePolicy)instance.getNetworkPolicy( sftpRemotePolicyName );
            // A null lookup and a PolicyNotFoundException both produce the same not-exist message.
            if ( sftpRemotePolicy == null ) {
                throw new ConfigurationManagerException( ResourceBundleWrapper.LOGGING.getString( "BACKUP_TASK_SFTP_REMOTE_NOT_EXIST", sftpRemotePolicyName ) );
            }
            if ( !sftpRemotePolicy.isEnabled() ) {
                throw new ConfigurationManagerException( ResourceBundleWrapper.LOGGING.getString( "BACKUP_TASK_SFTP_REMOTE_DISABLED", sftpRemotePolicyName ) );
            }
            ftpClient = SftpHandler.createClient( sftpRemotePolicy, new ProcessState() );
            final String dir = sftpRemotePolicy.getDirectory();
            // An empty directory setting leaves the client in its starting directory. Otherwise
            // global variables are resolved first, and a failure reports the unresolved setting.
            if ( !StringUtils.isEmpty( dir ) ) {
                try {
                    String cd = GlobalVariables.resolveVariables( dir );
                    ftpClient.changeDirectory( cd );
                } catch ( Exception ex ) {
                    throw new ConfigurationManagerException( ResourceBundleWrapper.LOGGING.getString( "BACKUP_TASK_UNABLE_TO_CD", dir ), ex );
                }
            }
            // Asking for the working directory costs a server round trip, so it is done only when
            // info logging is on.
            if ( LOGGER.isInfoEnabled() ) {
                final String pwd = ftpClient.printWorkingDirectory();
                LOGGER.info( "BACKUP_TASK_SFTP_REMOTE_SAVING", new String[]{filename, pwd} );
            }
            ftpClient.put( is, filename, null );
        } catch ( ConfigurationManagerException ex ) {
            throw ex;
        } catch ( SshException ex ) {
            throw new ConfigurationManagerException( ex );
        } catch ( PolicyNotFoundException ex ) {
            throw new ConfigurationManagerException( ResourceBundleWrapper.LOGGING.getString( "BACKUP_TASK_SFTP_REMOTE_NOT_EXIST", sftpRemotePolicyName ) );
        } catch ( Exception ex ) {
            throw new ConfigurationManagerException( ex );
        } finally {
            // ftpClient stays null when the policy lookup or client creation fails, so quit is
            // attempted only after a client exists.
            if ( ftpClient != null ) {
                try {
                    ftpClient.quit();
                } catch ( Exception ex ) {
                    // the upload is over; a failed logout changes nothing
                }
            }
        }
    }    
}
