/*
 * A managed object describing where configuration backups go: a target (database, FTP, SFTP or S3)
 * plus the fields each target uses, such as server, credentials, named remote or database policies
 * and an S3 bucket. It also carries deprecated schedule fields (time, config-file password,
 * enabled, always-backup), which populateBackupConfig copies into a BackupConfiguration and
 * isConfigured checks. getDisplayParameterMap builds a localized label-to-value summary whose
 * entries depend on the target. The isSftpServer, isDatabaseServer and isAmazonS3 predicates are
 * named by the DependsOn annotations on the getters for the referenced policies.
 */
package com.ralreza.server.repository;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.s3.S3RemotePolicy;
import com.ralreza.server.listener.sftp.SftpRemotePolicy;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;

import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

@ObjectType(displayKey = "BACKUP_POLICY_TYPE")
@ListLink(url = BackupPolicy.LIST_LINK_URL)
@TaskLink(url = BackupPolicy.LINK_URL)
public final class BackupPolicy extends AbstractManagedObject
{
    public static final String LINK_URL = "/webadmin/backup/BackupPolicy/";
    public static final String LIST_LINK_URL = "/webadmin/backup/BackupPolicies";

    /**
     * Each target carries a message key; getMessageValue resolves it through WebUtils for display.
     */
    public enum Target
    {
        DATABASE("system.configuration.backup.target.database"),
        FTP_SERVER("system.configuration.backup.target.ftpServer"),
        SFTP_SERVER("system.configuration.backup.target.sftpServer"),
        AMAZON_S3("system.configuration.backup.target.amazon.s3");

        private final String _messageKey;

        private Target(String messageKey)
        {
            _messageKey = messageKey;
        }

        public final String getMessageKey()
        {
            return _messageKey;
        }

        public final String getMessageValue()
        {
            return WebUtils.lookupMessage(_messageKey);
        }
    }

    private boolean _alwaysBackup;
	/**
	 * String fields start empty; _sftpRemotePolicy and _databasePolicy start null. A new policy is
	 * passive and targets FTP.
	 */
	private String _time = "";
    private String _server = "";
    private String _directory = "";
    private String _username = "";
    private String _password = "";
    private String _configFilePassword = "";
    private boolean _enabled;
    private String _sftpRemotePolicy;
    private String _databasePolicy;
    private boolean _passive = true;
    private Target _target = Target.FTP_SERVER;
    private String _amazonS3Policy = "";
    private String _amazonS3Bucket = "";

    public BackupPolicy()
    {
        // New policies back up always unless setAlwaysBackup changes it.
        _alwaysBackup = true;
    }

	@Deprecated
	public final String getTime()
    {
        return _time;
    }

	@Deprecated
	public final void setTime(String time)
    {
        this._time = time;
    }

    public final String getServer()
    {
        return _server;
    }

    public final void setServer(String server)
    {
        this._server = server;
    }

    public final String getDirectory()
    {
        return _directory;
    }

    public final void setDirectory(String directory)
    {
        this._directory = directory;
    }

    public final String getUsername()
    {
        return _username;
    }

    public final void setUsername(String username)
    {
        this._username = username;
    }

    public final String getPassword()
    {
        return _password;
    }

    public final void setPassword(String password)
    {
        this._password = password;
    }

	@Deprecated
	public final String getConfigFilePassword()
    {
        return _configFilePassword;
    }

	@Deprecated
	public final void setConfigFilePassword(String configFilePassword)
    {
        this._configFilePassword = configFilePassword;
    }

	@Deprecated
	public final boolean isEnabled()
    {
        return _enabled;
    }

	@Deprecated
	public final void setEnabled(boolean enabled)
    {
        this._enabled = enabled;
    }

	public final boolean isPassive()
    {
        return _passive;
    }

	public final void setPassive(boolean passive)
    {
        this._passive = passive;
    }

    public final Target getTarget()
    {
        return _target;
    }

    public final void setTarget(Target target)
    {
        _target = target;
    }

    /**
     * The annotation pairs this policy name with isSftpServer, which is true only for the SFTP
     * target; the S3 and database references below follow the same pattern.
     */
    @DependsOn(type = SftpRemotePolicy.class,
        methodName = "isSftpServer")
    public final String getSftpRemotePolicy()
    {
        return _sftpRemotePolicy;
    }

    public final void setSftpRemotePolicy(String policyName)
    {
        _sftpRemotePolicy = policyName;
    }

    @Deprecated
    public boolean isAlwaysBackup()
    {
        return _alwaysBackup;
    }

    @Deprecated
    public void setAlwaysBackup(boolean alwaysBackup)
    {
        _alwaysBackup = alwaysBackup;
    }

    public String getAmazonS3Bucket()
    {
        return _amazonS3Bucket;
    }

    public void setAmazonS3Bucket(String s3bucket)
    {
    	_amazonS3Bucket = s3bucket;
    }

    @DependsOn(type = S3RemotePolicy.class,
        methodName = "isAmazonS3")
    public String getAmazonS3Policy()
    {
        return _amazonS3Policy;
    }

    public void setAmazonS3Policy(String cloudPolicy)
    {
    	_amazonS3Policy = cloudPolicy;
    }

    /**
     * Copies only the four deprecated schedule fields; every other field of the configuration is
     * left as it was. BackupManager.refreshConfiguration calls it before checking
     * config.isEnabled().
     */
    public void populateBackupConfig(BackupConfiguration config)
    {
        config.setConfigFilePassword(_configFilePassword);
        config.setEnabled(_enabled);
        config.setTime(_time);
        config.setAlwaysBackup(_alwaysBackup);
    }

    /**
     * Requires both a time and a config-file password; BackupManager uses this to decide whether a
     * configuration must be linked to the policy.
     */
    public boolean isConfigured()
    {
        return !StringUtils.isEmpty(_time)
            && !StringUtils.isEmpty(_configFilePassword);
    }

    /**
     * XmlTransient keeps the reference and display names out of this class's JAXB mapping; the
     * values themselves come from the superclass.
     */
    @Override
    @XmlTransient
    public String getReferenceName()
    {
        return super.getReferenceName();
    }

    @Override
    @XmlTransient
    public String getDisplayName()
    {
        return super.getDisplayName();
    }

    @DependsOn(type = DatabasePolicy.class,
        methodName = "isDatabaseServer")
    public String getDatabasePolicy()
    {
        return _databasePolicy;
    }

    public void setDatabasePolicy(String policyName)
    {
        _databasePolicy = policyName;
    }

    /**
     * Labels come from the LOGGING bundle; the target value key is "BACKUP_DISPLAY_" plus the enum
     * name, for example "BACKUP_DISPLAY_SFTP_SERVER". The passive flag is passed to its message as
     * 1 or 0, and the password is always shown masked.
     */
    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        Map<String, String> result = super.getDisplayParameterMap();
        ResourceBundleWrapper bundle = ResourceBundleWrapper.LOGGING;
        result.put(bundle.getString("BACKUP_DISPLAY_NAME"), getDisplayName());
        Target target = getTarget();
        result.put(bundle.getString("BACKUP_DISPLAY_TARGET"), bundle.getString("BACKUP_DISPLAY_"
            + target.name()));
        switch (target)
        {
            case FTP_SERVER:
                result.put(bundle.getString("BACKUP_DISPLAY_SERVER"), getServer());
                result.put(bundle.getString("BACKUP_DISPLAY_DIRECTORY"), getDirectory());
                result.put(bundle.getString("BACKUP_DISPLAY_PASSIVE"), bundle.getString(
                    "BACKUP_DISPLAY_PASSIVE_VALUE", Integer.valueOf(isPassive() ? 1 : 0)));
                result.put(bundle.getString("BACKUP_DISPLAY_USERNAME"), getUsername());
                result.put(bundle.getString("BACKUP_DISPLAY_PASSWORD"), "********");
                break;

            case SFTP_SERVER:
                // SFTP and S3 show the referenced network policy's name through
                // getDisplayParameter instead of the raw stored value.
                String displayParameter = getDisplayParameter(getSftpRemotePolicy());
                result.put(bundle.getString("BACKUP_DISPLAY_SFTP_REMOTE_POLICY"), displayParameter);
                break;

            case AMAZON_S3:
            	displayParameter = getDisplayParameter(getAmazonS3Policy());
            	result.put(bundle.getString("BACKUP_DISPLAY_AMAZON_S3_POLICY"), displayParameter);
            	result.put(bundle.getString("BACKUP_DISPLAY_AMAZON_S3_BUCKET"), getAmazonS3Bucket());
            	break;
            case DATABASE:
                // For the database target the stored policy name is shown as is, and may be null.
                result.put(bundle.getString("BACKUP_DISPLAY_DATA_SOURCE"), getDatabasePolicy());
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Returns an empty string both when no policy is named and when CommunicationManager cannot
     * find it, so the display map never fails on a dangling reference.
     */
    private String getDisplayParameter(String networkPolicyName)
    {
        String displayParameter;
        boolean isEmpty = StringUtils.isEmpty(networkPolicyName);
        if (isEmpty)
        {
            displayParameter = "";
        }
        else
        {
            CommunicationManager communicationManager = CommunicationManager.getInstance();
            try
            {
                displayParameter = ManagedObjectUtil.getNameOrReference(
                    communicationManager.getNetworkPolicy(networkPolicyName));
            }
            catch (PolicyNotFoundException e)
            {
                displayParameter = "";
            }
        }
        return displayParameter;
    }

    @Override
    public BackupPolicy clone()
    {
    	// Narrows the superclass clone to this type; the copy is whatever the superclass clone
    	// produces.
    	return (BackupPolicy) super.clone();
    }

    public boolean isSftpServer()
    {
    	return Target.SFTP_SERVER == getTarget();
    }

    public boolean isDatabaseServer()
    {
        return Target.DATABASE == getTarget();
    }

    public boolean isAmazonS3()
    {
    	return Target.AMAZON_S3 == getTarget();
    }
}
