/*
 * Editor page for one backup policy whose target is an FTP server, an SFTP server, Amazon S3 or a
 * database. setupRender builds the drop-down models: SFTP and S3 remote policies sorted by display
 * name, database policy names in natural order, and one option per target. It also copies the
 * password, display name and target into page fields. When the target drop-down changes, the
 * persisted selection and the policy are updated, and on an XHR request the zone is re-rendered
 * with the block getSelectBlock picks. saveInternal checks the fields the chosen target needs,
 * adding field errors, and throws only when the target is missing.
 */
package com.ralreza.web.tapestry.pages.backup;

import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.s3.S3RemotePolicy;
import com.ralreza.server.listener.sftp.SftpRemotePolicy;
import com.ralreza.server.repository.BackupPolicy.Target;
import com.ralreza.server.repository.BackupPolicyRepository;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.validation.UrlPathValidator;
import com.ralreza.web.Action;
import com.ralreza.web.Localizable;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.base.AbstractPolicyPage;
import com.ralreza.web.tapestry.data.ResourceMessage;
import com.ralreza.web.tapestry.internal.LocalizableSelectModel;
import com.ralreza.web.tapestry.internal.ManagedObjectSelectModel;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry5.Block;
import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.corelib.components.Zone;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.Request;
import org.apache.tapestry5.services.ajax.AjaxResponseRenderer;

public final class BackupPolicy extends AbstractPolicyPage<com.ralreza.server.repository.BackupPolicy> {
    /**
     * Limit applied by validateLength to the FTP username, directory and password.
     */
    private static final int MAX_FIELD_VALUE_LENGTH = 255;

    @Property
    private SelectModel targets;
    @Persist
    @Property
    private SelectModel sftpRemotePolicies;
    @Persist
    @Property
    private SelectModel s3RemotePolicies;
    /**
     * Form copy of the display name; saveInternal writes it to the policy and setDisplayName uses
     * it as the page name.
     */
    @Property
    private String displayName;
    /**
     * Filled from the stored policy only when that password is non-blank; written back only when
     * it is not the HIDDEN_PASSWORD literal.
     */
    @Property
    private String password;
    @Inject
    private Block sftpBlock;
    @Inject
    private Block databaseBlock;
    @Inject
    private Block ftpBlock;
    @Inject
    private Block s3Block;
    @InjectComponent
    private Zone selectBlockZone;
    /**
     * Target whose block the zone shows, persisted across requests; setupRender sets it from the
     * policy and onValueChangedFromTarget sets it from the drop-down.
     */
    @Persist
    private com.ralreza.server.repository.BackupPolicy.Target selectTarget;
    @Inject
    private Request request;
    @Inject
    private AjaxResponseRenderer ajaxResponseRenderer;
    /**
     * Database policy names for the database drop-down, rebuilt and sorted on each render.
     */
    @Persist
    @Property
    private String[] databasePolicies;

    @Override
    public ManagedObjectStore<com.ralreza.server.repository.BackupPolicy> getAdapter() {
        return new BackupPolicyRepository();
    }

    @Override
    public com.ralreza.server.repository.BackupPolicy createNewManagedObject() {
        return new com.ralreza.server.repository.BackupPolicy();
    }

    @Override
    public Object getSaveForward() {
        return BackupPolicies.class;
    }

    @Override
    protected void setDisplayName() {
        // Uses the form's displayName, not the stored one, so the page name follows the edited
        // value.
        setName(displayName);
    }

    @Override
    public void saveInternal(com.ralreza.server.repository.BackupPolicy bp) {
        // An empty name is a required error; a ValidationException from the setter becomes a field
        // error carrying the exception text.
        if (StringUtils.isEmpty(displayName)) {
            addError("displayName", "common.error.required");
        } else {
            try {
                bp.setDisplayName(displayName);
            } catch (ValidationException e) {
                addError("displayName", new ResourceMessage("common.msg", e.getMessage()));
            }
        }
        Target target = bp.getTarget();
        if (target == null) {
            // A missing target throws instead of adding a field error, so the switch below always
            // receives a value.
            throw new IllegalArgumentException("Target cannot be null");
        }

        CommunicationManager cm = CommunicationManager.getInstance();
        // Errors are added and checking continues, so one save can report several fields; SFTP and
        // DATABASE stop at their first missing value.
        switch (target) {
            case FTP_SERVER: {
            	// validate server address
                String s = bp.getServer();
                if (StringUtils.isBlank(s))
                    addError("server", "common.error.required");
                else if (!AddressValidator.isHostOrAddress(s))
                    addError("server", "common.error.invalidHost");
                // validate username
                String username = bp.getUsername();
                if (StringUtils.isBlank(username)) {
                    addError("username", "common.error.required");
                }
                validateLength("userName", username, MAX_FIELD_VALUE_LENGTH);

                // validate directory
                String directory = bp.getDirectory();
                // Length is checked on the raw value before any "/" is added, so a 255-character
                // directory passes even though the checked path then has 256.
                validateLength("directory", directory, MAX_FIELD_VALUE_LENGTH);
                if (!StringUtils.isEmpty(directory)) {
                	// Adds a leading slash, so "backups" becomes "/backups", the form URL needs
                	// for the path after the host.
                	if (!directory.startsWith("/"))
                		directory = "/" + directory;
                	
                	try {
                		URL url = new URL("ftp", s, directory);
                        UrlPathValidator.INSTANCE.checkUri(url.toString());
                    } catch (URISyntaxException e) {
                        addError("directory", new ResourceMessage("system.configuration.backup.invalidDirectory", bp.getDirectory()));
                     } catch (MalformedURLException e) {
	                    addError("directory", new ResourceMessage("system.configuration.backup.invalidDirectory", bp.getDirectory()));
	                } catch (IllegalArgumentException e) {
	                    addError("directory", new ResourceMessage("system.configuration.backup.invalidDirectory", bp.getDirectory()));
	                }
                }

                // set password if changed
                if (isUserEnteredPassword(password)) {
                    validateLength("password", password, MAX_FIELD_VALUE_LENGTH);
                    bp.setPassword(password);
                }
                break;
            }
            case SFTP_SERVER: {
                String sftpPolicy = bp.getSftpRemotePolicy();

                // An empty name stops at the required error without looking up the policy.
                if (StringUtils.isEmpty(sftpPolicy)) {
                    addError("sftpRemotePolicy", "common.error.required");
                    break;
                }

                SftpRemotePolicy rp;
                try {
                    rp = cm.requirePolicyOfType(sftpPolicy, SftpRemotePolicy.class);
                } catch (PolicyNotFoundException e) {
                    rp = null;
                }

                // A PolicyNotFoundException and a null result both produce the invalid-policy
                // error.
                if (rp == null)
                    addError("sftpRemotePolicy", "system.configuration.backup.error.sftpRemotePolicyInvalid");

                break;
            }
            case AMAZON_S3: {
            	String s3Policy = bp.getAmazonS3Policy();
                // Unlike the SFTP case, a missing or unknown S3 policy does not skip the bucket
                // check, so both errors can appear together.
                if (StringUtils.isEmpty(s3Policy)) {
                    addError("amazonS3Policy", "common.error.required");
                } else {
	                S3RemotePolicy rp;
	        		try {
	        			rp = cm.requirePolicyOfType(s3Policy, S3RemotePolicy.class);
	        		} catch(PolicyNotFoundException e) {
	        			rp = null;
	        		}
	        		
	        		if (rp ==null)
	                    addError("amazonS3Policy", "system.configuration.backup.error.s3RemotePolicyInvalid");
                }

                if (StringUtils.isBlank(bp.getAmazonS3Bucket())) {
                    addError("amazonS3Bucket", "common.error.required");
                }
                break;
            }
            case DATABASE: {
                String pName = bp.getDatabasePolicy();
                if (StringUtils.isEmpty(pName)) {
                    addError("databasePolicy", "common.error.required");
                    break;
                }

                DatabaseManager dm = DatabaseManager.getInstance();
                // pName is non-empty here, so only a name with no database policy behind it fails.
                if (StringUtils.isEmpty(pName) || dm.getDatabasePolicy(pName) == null) {
                    addError("databasePolicy", "system.configuration.backup.error.invalidDatabase");
                    break;
                }
                break;
            }
            // Any target not listed above gets no extra checks.
            default:
                break;
        }
    }

    private final boolean isUserEnteredPassword(String formEntered) {
        // Any form value other than the literal "HIDDEN_PASSWORD" counts as a newly entered
        // password.
        return !DeepObjects.deepEquals("HIDDEN_PASSWORD", formEntered);
    }

    private final void validateLength(String parameterName, String value, final int maxFieldValueLength) {
        // A null value counts as length 0; only values longer than the limit fail, so exactly 255
        // characters passes, and the message carries the limit, e.g. "255".
        int valueLength = value == null ? 0 : value.length();
        if (valueLength > maxFieldValueLength) {
            addError(parameterName, new ResourceMessage("system.configuration.backup.valueTooLong", Integer.toString(maxFieldValueLength)));
        }
    }

    @Override
    public void clear() {
    }

    @Override
    protected final void setupRender() {
        super.setupRender();

        com.ralreza.server.repository.BackupPolicy policy = getBackupPolicy();

        // build drop-down for remote policies
        CommunicationManager cm = CommunicationManager.getInstance();
        SftpRemotePolicy[] sftpRemotePolicyArray = cm.listPoliciesOfType(SftpRemotePolicy.class);
        // Sorted in place by displayName before being wrapped in the select model.
        WebUtils.sortByProperty(sftpRemotePolicyArray, SftpRemotePolicy.class, "displayName", true);
        sftpRemotePolicies = new ManagedObjectSelectModel(sftpRemotePolicyArray);
        
        S3RemotePolicy[] s3RemotePolicyArray = cm.listPoliciesOfType(S3RemotePolicy.class);
        WebUtils.sortByProperty(s3RemotePolicyArray, S3RemotePolicy.class, "displayName", true);
        s3RemotePolicies = new ManagedObjectSelectModel(s3RemotePolicyArray);

        DatabaseManager dm = DatabaseManager.getInstance();
        this.databasePolicies = dm.getDatabasePolicyNames();
        // Sorted in place, so the persisted array keeps this natural order.
        Arrays.sort(databasePolicies, NaturalOrderComparator.NATURAL);

        List<Localizable<Target>> tmpTargets = new ArrayList<>();
        // One option per Target constant, in declaration order, labelled by its message key, so a
        // new constant appears without changes here.
        for (Target t : Target.values()) {
            tmpTargets.add(new Localizable<>(t.getMessageKey(), t));
        }
        targets = new LocalizableSelectModel<>(tmpTargets);

        // A blank stored password leaves the field as it was.
        if (!StringUtils.isBlank(policy.getPassword()))
            password = policy.getPassword();

        displayName = policy.getDisplayName();
        // The shown block follows the policy's target on every render.
        selectTarget = policy.getTarget();
    }

    public final com.ralreza.server.repository.BackupPolicy getBackupPolicy() {
        return getManagedObject();
    }

    public void onSelectedFromTest() {
        this.setSelectedAction(Action.TEST);
    }

    public Object getSelectBlock() {
	        // selectTarget must be non-null here; a target that has no block falls through and
	        // returns null.
	        switch (selectTarget) {
	            case FTP_SERVER: {
	                return ftpBlock;
	            }
	            case SFTP_SERVER: {
	                return sftpBlock;
	            }
	            case AMAZON_S3: {
	                return s3Block;
	            }
	            case DATABASE: {
	                return databaseBlock;
	            }
	        }
        return null;
    }

    public void onValueChangedFromTarget(Target value) {
        selectTarget = value;
        // The policy's target is set too, and setupRender copies it back into selectTarget, so the
        // choice survives the next render.
        getBackupPolicy().setTarget(value);
        if (request.isXHR()) {
            // Only an Ajax request gets the partial zone render; a plain request shows the block
            // on its next full render.
            ajaxResponseRenderer.addRender(selectBlockZone);
        }
    }

	/**
	 * No connection test exists for backup targets; the TEST action set by onSelectedFromTest ends
	 * in this empty method.
	 */
	@Override
	public void test() {}
}
