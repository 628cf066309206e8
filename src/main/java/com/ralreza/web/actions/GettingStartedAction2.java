/*
 * Runs a Struts action for a getting-started page. It acts only when the license product is CLOUD
 * and FIPS mode is off. In that case the mapping parameter picks one of three AJAX operations:
 * changing an S3 remote policy by an integer action code, creating an NFS listener, or changing or
 * deleting an NFS listener. Any other parameter fills the form for rendering instead. The AJAX
 * handlers write their replies, or pass errors, to the response through GettingStartedAction
 * helpers and return no forward. Rendering returns the "success" forward. Data and metadata
 * encryption can be switched on only when encryptionMatches accepts the paired encryption and
 * decryption policies, and updateStorage writes settings that satisfy it.
 */
package com.ralreza.web.actions;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.license.Product;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.nfs.NfsListenerPolicy;
import com.ralreza.server.listener.s3.BucketOperations;
import com.ralreza.server.listener.s3.S3RemotePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.KeyGenerationUtil;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.GettingStartedForm2;
import com.ralreza.web.forms.GettingStartedForm2.Credential;
import com.ralreza.web.forms.GettingStartedForm2.NfsPolicy;
import com.ralreza.web.forms.GettingStartedForm2.Storage;
import com.ralreza.web.forms.GettingStartedForm2.Transport;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;
import com.ralreza.web.uiobjects.UiSslInitiationPolicy;
import com.solacesystems.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.xml.security.algorithms.JCEMapper;
import org.json.JSONArray;

public final class GettingStartedAction2 extends Action {

    /**
     * CONTENT and META are the two entries of the target dropdown and also the target values
     * matched in updateStorage and isEncryptBucket. A posted target must equal one of these
     * strings; anything else is handled as content.
     */
    private static final String CONTENT = ResourceBundleWrapper.WEBADMIN.getString("nfsGs.fileContent");
    private static final String META = ResourceBundleWrapper.WEBADMIN.getString("nfsGs.fileNames");

    /**
     * Thrown when enabling data or metadata encryption while encryptionMatches rejects the paired
     * policies.
     */
    private static final String ENCRYPTION_MISMATCH = ResourceBundleWrapper.WEBADMIN
        .getString("nfsGs.error.encryptionMismatch");

    /**
     * Shown as the bucket name when the policy's bucket equals
     * GettingStartedAction.S3_BUCKET_UNCONFIGURED.
     */
    private static final String CONFIGURE_BUCKET = ResourceBundleWrapper.WEBADMIN
        .getString("nfsGs.configureBucket");

    /**
     * Thrown by setBucket when the posted bucket name is null or empty, before any remote call.
     */
    private static final String BUCKET_REQUIRED = ResourceBundleWrapper.WEBADMIN
        .getString("nfsGs.error.bucketRequired");

    /**
     * Failed cloud and NFS operations are logged here with a message key and, for updates, the
     * parsed action code.
     */
    private static final TypedLogger AUDIT_LOG = LoggingManager.getInstance().getAuditLogger();

    //Cloud
    /** Temporary reference name used while validating credentials. */
    private static final String TEST_POLICY_NAME = "xxxTestPolicyxxx";

    //NFS & cloud
    /** Enable policy or node. */
    public static final int ENABLE = 1;
    /** Disable policy or node. */
    public static final int DISABLE = 2;

    //cloud
    /** Enable data encryption. */
    public static final int ENABLE_CONTENT_ENCRYPTION = 3;
    /** Disable data encryption. */
    public static final int DISABLE_CONTENT_ENCRYPTION = 4;
    /** Enable metadata encryption. */
    public static final int ENABLE_NAME_ENCRYPTION = 5;
    /** Disable metadata encryption. */
    public static final int DISABLE_NAME_ENCRYPTION = 6;
    /** Delete policy. */
    public static final int DELETE = 7;
    /** Create a bucket. */
    public static final int CREATE_BUCKET = 8;
    /** Select bucket. */
    public static final int SELECT_BUCKET = 9;
    /** List buckets. */
    public static final int LIST_BUCKETS = 10;
    /** Set credentials. */
    public static final int UPDATE_CREDENTIALS = 11;
    /** Set storage properties. */
    public static final int UPDATE_STORAGE = 12;
    /** Set step as being completed. */
    public static final int STEP_COMPLETE = 13;
    /** Set step as not being completed. */
    public static final int STEP_INCOMPLETE = 14;
    //NFS
    /** Modify policy or node. */
    public static final int MODIFY = 15;

    /** Enable SSL for cloud connection. */
    public static final int ENABLE_SSL = 16;
    /** Disable SSL for cloud connection. */
    public static final int DISABLE_SSL = 17;

    /**
     * Returns null after any of the three AJAX operations, so Struts does no forward and the
     * handler's own response stands. Every other request gets the "success" forward. Errors found
     * while filling the form are added to the request's ActionErrors and are not thrown.
     */
    public ActionForward execute(ActionMapping aActionMapping, ActionForm aForm,
                                 HttpServletRequest aRequest,
                                 HttpServletResponse aResponse) {

        // Fetched from the request so populateNfs adds to the same collection that the rendered
        // page shows.
        ActionErrors errors = WebUtils.getOrCreateErrors(aRequest);
        GettingStartedForm2 form = (GettingStartedForm2)aForm;

        boolean handled = false;
        ActionForward result = null;
        // The operation name comes from the mapping configuration's parameter, not from a request
        // parameter.
        String operation = aActionMapping.getParameter();

        //
        // This page services several AJAX requests and default rendering, the respective
        // code is broken into sections below, starting with cloud:
        //
        if (Product.CLOUD == LicenseManagerFactory.getLicenseManagerInstance().getProduct() ) {
            // In FIPS mode nothing here runs, so even an AJAX operation name falls through to the
            // success forward with an unfilled form.
            if (!FipsManager.getInstance().isFipsMode()) {
                //
                // Cloud Handling
                //
                handled = true;
                // handled starts as true and is reset in the final else, so only these three names
                // count as AJAX. For example, "updateCloudPolicy" returns null, while an unknown
                // or null parameter fills the form and forwards.
                if ("updateCloudPolicy".equals(operation)) {
                    updateCloudPolicy(form, aResponse);
                } else if("newNfsPolicy".equals(operation)) {
                    createNfsPolicy(form, aResponse);
                } else if("updateNfsPolicy".equals(operation)) {
                    updateNfsPolicy(form, aResponse);
                } else {
                    handled = false;
                }
                if (!handled) {
                    //no AJAX operation was handled, populate the form for rendering
                    populateNfs(form, errors);
                }
            }
        }

        // Reached without a handled operation for a non-cloud license, for FIPS mode, or for a
        // plain render.
        if (!handled) {
            result = aActionMapping.findForward("success");
        }

        return result;
    }

    /**
     * Fills the form from the S3 policy named by the form, its encryption and SSL initiation
     * policies, and the NFS listener. Any exception from these lookups is caught and added to
     * aErrors, and the setters that had not yet run leave their form fields unset.
     */
    private static void populateNfs(GettingStartedForm2 aForm, ActionErrors aErrors) {
        CommunicationManager communicationManager = CommunicationManager.getInstance();
        try {
            S3RemotePolicy s3Policy = communicationManager
                .requirePolicyOfType(aForm.getPolicyName(), S3RemotePolicy.class);
            NfsPolicy nfsPolicy = getNfsPolicy();

            UiAbstractNetworkPolicy uiObj = (UiAbstractNetworkPolicy)UiManagedObjectFactory
                .createUiManagedObject(s3Policy);
            String bucket = GettingStartedAction.getBucket(s3Policy);
            // Built from the raw bucket before the substitution below. An unconfigured policy
            // therefore shows S3_BUCKET_UNCONFIGURED in the URL but CONFIGURE_BUCKET in the bucket
            // field.
            String remoteUrl = uiObj.getUri() + "/" + bucket;
            List<Storage> storage = getStoragePolicies(s3Policy);
            // This is the default when no encryption policy resolves. getStoragePolicies adds
            // content before metadata, so the first entry below is the content policy whenever it
            // resolves.
            String storedAlgo = "AES-256";

            if (GettingStartedAction.S3_BUCKET_UNCONFIGURED.equals(bucket)) {
                bucket = CONFIGURE_BUCKET;
            }
            if (!storage.isEmpty()) {
                storedAlgo = storage.get(0).getAlgorithm();
            }

            aForm.setPolicyName(s3Policy.getDisplayName());
            aForm.setBucket(bucket);
            aForm.setRemoteUrl(remoteUrl);
            aForm.setLinkUrl(uiObj.getLinkUrl());
            aForm.setCredentials(getCredentials(s3Policy));
            aForm.setStoragePolicies(storage);
            aForm.setNewAlgorithm(storedAlgo);
            aForm.setTransportPolicies(getTransportPolicies(s3Policy));
            aForm.setNfsPolicy(nfsPolicy);
            aForm.setNewCloudPolicyName(s3Policy.getDisplayName());
            aForm.setNewCloudServer(s3Policy.getNormalizedRemoteServerIp());
            aForm.setNewCloudPort(s3Policy.getRemoteServerPortStr());
            // Cleared on every render so the new-bucket input always starts empty.
            aForm.setNewBucket("");
            aForm.setEncryptBucket(isEncryptBucket(storage));
            aForm.setNewNfsPolicyName(nfsPolicy.getName());
            aForm.setNewNfsIpAddress(nfsPolicy.getIpAddress());
            aForm.setNewNfsPort(nfsPolicy.getPort());
            // stepComplete adds to and removes from this same policy list.
            aForm.setStepsCompleted(s3Policy.getStepsCompleted());

            // Runs last, so the dropdowns stay unset if any earlier lookup threw.
            populateDropdowns(aForm);
        } catch (Exception e) {
            WebUtils.addError(aErrors, e);
        }
    }

    /**
     * The targets are always CONTENT followed by META. The algorithms are copied into a new list
     * before sorting, so the collection returned by getSymmetricAlgorithms keeps its order.
     */
    private static void populateDropdowns(GettingStartedForm2 aForm) {
        List<String> targets = new ArrayList<String>();
        List<String> algorithms = new ArrayList<String>(SecurityPolicyManager
                                                            .getSymmetricAlgorithms());

        targets.add(CONTENT);
        targets.add(META);
        aForm.setTargets(targets);

        algorithms.sort(NaturalOrderComparator.NATURAL);
        aForm.setAlgorithms(algorithms);
    }


    //
    // Cloud
    //

    private static void updateCloudPolicy(GettingStartedForm2 aForm,
                                          HttpServletResponse aResponse) {
        // Looks up the S3 policy by the form's name and changes it in place. Cases that only flip
        // policy fields call applyModification here. The bucket, credential, storage and step
        // helpers persist their own changes, and listing changes nothing. action starts at 0, so
        // the audit entry records 0 when the failure comes from the lookup or the parse.
        CommunicationManager communicationManager = CommunicationManager.getInstance();
        String referenceName = aForm.getPolicyName();
        int action = 0;
        try {
            S3RemotePolicy s3Policy = communicationManager
                .requirePolicyOfType(referenceName, S3RemotePolicy.class);
            // A null or non-numeric action makes parseInt throw, which the catch handles. A code
            // without a case here, DELETE and MODIFY included, falls to default and does nothing.
            action = Integer.parseInt(aForm.getAction());

            switch (action) {
            case ENABLE:
                s3Policy.setEnabled(true);
                communicationManager.applyModification(referenceName, s3Policy);
                break;
            case DISABLE:
                s3Policy.setEnabled(false);
                communicationManager.applyModification(referenceName, s3Policy);
                break;
            // Enabling throws ValidationException before applyModification when the policy pair
            // fails encryptionMatches. Disabling below has no such check.
            case ENABLE_CONTENT_ENCRYPTION:
                enableDataEncryption(s3Policy);
                communicationManager.applyModification(referenceName, s3Policy);
                break;
            case DISABLE_CONTENT_ENCRYPTION:
                s3Policy.setUseDataEncryption(false);
                communicationManager.applyModification(referenceName, s3Policy);
                break;
            case ENABLE_NAME_ENCRYPTION:
                enableMetadataEncryption(s3Policy);
                communicationManager.applyModification(referenceName, s3Policy);
                break;
            case DISABLE_NAME_ENCRYPTION:
                s3Policy.setUseMetadataEncryption(false);
                communicationManager.applyModification(referenceName, s3Policy);
                break;
            // CREATE_BUCKET first creates the bucket remotely and then repoints NFS directories at
            // it, while SELECT_BUCKET only repoints. Neither calls applyModification, because
            // setBucket persists the directory nodes itself.
            case CREATE_BUCKET:
                setBucket(s3Policy, aForm.getBucket(), true);
                break;
            case SELECT_BUCKET:
                setBucket(s3Policy, aForm.getBucket(), false);
                break;
            // Writes a JSON array of bucket names to the response and changes no state.
            case LIST_BUCKETS:
                listBuckets(s3Policy, aResponse);
                break;
            case UPDATE_CREDENTIALS:
                updateCredentials(s3Policy, aForm, aResponse);
                break;
            case UPDATE_STORAGE:
                updateStorage(s3Policy, aForm);
                break;
            case STEP_COMPLETE:
                stepComplete(s3Policy, aForm, true);
                break;
            case STEP_INCOMPLETE:
                stepComplete(s3Policy, aForm, false);
                break;
            // Enabling also assigns an SSL initiation policy. Disabling below clears only the flag
            // and keeps the assigned policy name.
            case ENABLE_SSL:
                enableSsl(s3Policy);
                communicationManager.applyModification(referenceName, s3Policy);
                break;
            case DISABLE_SSL:
                s3Policy.setRemoteServerSSLEnabled(false);
                communicationManager.applyModification(referenceName, s3Policy);
                break;
            default:
                break;
            }
        } catch (Exception e) {
            // Every failure, parse and validation errors included, is logged at fine level with
            // the action code. It is then passed with the response to
            // GettingStartedAction.handleError.
            AUDIT_LOG.fine("GS_UPDATE_S3_FAILED", action, e);
            GettingStartedAction.handleError(e, aResponse);
        }
    }

    /**
     * Adds or removes the form's step in the policy's completed list and applies the change. This
     * happens only when the step is non-empty and its presence differs from aIsComplete. For
     * example, if step "bucket" is already listed and aIsComplete is true, then true != true is
     * false and nothing is persisted. Repeated requests are therefore no-ops.
     */
    private static void stepComplete(S3RemotePolicy aPolicy,
                                     GettingStartedForm2 aForm,
                                     boolean aIsComplete) throws Exception {
        CommunicationManager communicationManager = CommunicationManager.getInstance();
        // Taken from the form, which is the same name updateCloudPolicy used to look up aPolicy.
        String referenceName = aForm.getPolicyName();
        String step = aForm.getStep();
        List<String> stepsCompleted = aPolicy.getStepsCompleted();

        if (!StringUtils.isEmpty(step) && aIsComplete != stepsCompleted.contains(step)) {
            if (aIsComplete) {
                stepsCompleted.add(step);
            } else {
                stepsCompleted.remove(step);
            }
            communicationManager.applyModification(referenceName, aPolicy);
        }
    }

    /**
     * Keys parsed from an uploaded credential file replace the keys typed in the form. The chosen
     * keys are set on the policy and tested with a bucket listing. If the listing throws, the
     * exception propagates before applyModification, so untested keys are never applied through
     * the manager.
     */
    private static void updateCredentials(S3RemotePolicy aPolicy,
                                          GettingStartedForm2 aForm,
                                          HttpServletResponse aResponse) throws Exception {
        CommunicationManager communicationManager = CommunicationManager.getInstance();

        String referenceName = aPolicy.getReferenceName();
        String accessKey;

        Credential credentials = GettingStartedAction.getCredentialsFromFile(aForm.getCredentialFile());
        if (credentials != null) {
            aForm.setNewAccessKey(credentials.getAccessKey());
            aForm.setNewSecretKey(credentials.getSecretKey());
        }
        accessKey = aForm.getNewAccessKey();
        GettingStartedAction.setCredentials(aPolicy, accessKey, aForm.getNewSecretKey());

        //test s3 access key
        try {
            // The listing runs under a temporary reference name. The finally block restores the
            // real name whether the listing succeeds or throws, so the later applyModification and
            // the caller see the original name.
            aPolicy.setReferenceName(TEST_POLICY_NAME);
            BucketOperations.listBuckets(aPolicy);
        } finally {
            aPolicy.setReferenceName(referenceName);
        }

        communicationManager.applyModification(referenceName, aPolicy);

        // The reply is plain text holding only the access key; the secret key is never echoed.
        aResponse.setHeader("Content-Type", "text/plain");
        GettingStartedAction.writeResponse(aResponse, accessKey);
    }

    /**
     * Picks the metadata or content policy pair from the form's target, treating any target other
     * than META as content. Uses the form's key or generates one for the algorithm and stores it
     * back in the form. The key length is checked before either policy changes. If either policy
     * name is empty or does not resolve, the method returns after validation without changing
     * anything.
     */
    private static void updateStorage(S3RemotePolicy aS3Policy,
                                      GettingStartedForm2 aForm) throws Exception {
        SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
        String target = aForm.getNewTarget();
        String algorithm = aForm.getNewAlgorithm();
        String encryptionPolicyName = null;
        String decryptionPolicyName = null;
        EncryptionPolicy encrypt = null;
        DecryptionPolicy decrypt = null;

        if (META.equals(target)) {
            encryptionPolicyName = aS3Policy.getMetadataEncryptionPolicy();
            decryptionPolicyName = aS3Policy.getMetadataDecryptionPolicy();
        } else {
            //default to content
            encryptionPolicyName = aS3Policy.getDataEncryptionPolicy();
            decryptionPolicyName = aS3Policy.getDataDecryptionPolicy();
        }
        if (!StringUtils.isEmpty(encryptionPolicyName)) {
            encrypt = spm.getEncryptionPolicy(encryptionPolicyName);
        }
        if (!StringUtils.isEmpty(decryptionPolicyName)) {
            decrypt = spm.getDecryptionPolicy(decryptionPolicyName);
        }

        String key = aForm.getNewSymmetricKey();
        if (StringUtils.isEmpty(key)) {
            key = KeyGenerationUtil.generateKeyForAlgorithm(algorithm);
            aForm.setNewSymmetricKey(key);
        }

        // The required length comes from the key-wrap URI that SecurityPolicyManager gives for the
        // algorithm. JCEMapper turns that URI into bits, which are then converted to bytes.
        int keyLengthBits = JCEMapper.getKeyLengthFromURI(SecurityPolicyManager
                                                              .getKeyWrapUri(algorithm));
        long keyLengthBytes = BinaryDataUnit.BITS.toBytes(keyLengthBits);
        // The Base64-decoded key must have exactly that many bytes. For example, a 256-bit wrap
        // needs 32 bytes, so a key that decodes to 16 bytes is rejected with a message carrying
        // "256".
        if (Base64Codec.decode(key).length != keyLengthBytes) {
            throw new ValidationException(ResourceBundleWrapper.WEBADMIN
                                              .getString("nfsGs.error.badKeyLength", Integer
                                                             .toString(keyLengthBits)));
        }

        // The same algorithm string is set as both the cipher and the key-wrapping algorithm on
        // both sides, with the same key. These are the equalities encryptionMatches later
        // requires.
        if (encrypt != null && decrypt != null) {
            encrypt.setAlgorithm(algorithm);
            decrypt.setAlgorithm(algorithm);
            encrypt.setKeyWrappingAlgorithm(algorithm);
            decrypt.setKeyWrappingAlgorithm(algorithm);
            encrypt.setSymmetricKey(key);
            decrypt.setSymmetricKey(key);
            spm.modifyEncryptionPolicy(encrypt);
            spm.modifyDecryptionPolicy(decrypt);
        }
    }

    /**
     * Sets the data-encryption flag only when the data policy pair passes encryptionMatches.
     * Otherwise it throws ENCRYPTION_MISMATCH and leaves the flag unchanged. The caller persists
     * the result.
     */
    private static void enableDataEncryption(S3RemotePolicy aS3Policy) throws ValidationException {
        String encPolicyName = aS3Policy.getDataEncryptionPolicy();
        String decPolicyName = aS3Policy.getDataDecryptionPolicy();

        if (encryptionMatches(encPolicyName, decPolicyName)) {
            aS3Policy.setUseDataEncryption(true);
        } else {
            throw new ValidationException(ENCRYPTION_MISMATCH);
        }
    }

    /**
     * Works like enableDataEncryption, but for the metadata policy pair and flag.
     */
    private static void enableMetadataEncryption(S3RemotePolicy aS3Policy) throws ValidationException {
        String encPolicyName = aS3Policy.getMetadataEncryptionPolicy();
        String decPolicyName = aS3Policy.getMetadataDecryptionPolicy();

        if (encryptionMatches(encPolicyName, decPolicyName)) {
            aS3Policy.setUseMetadataEncryption(true);
        } else {
            throw new ValidationException(ENCRYPTION_MISMATCH);
        }
    }

    /**
     * Points the S3 policy at the SSL initiation policy returned by
     * GettingStartedAction.getOrCreateSslInitiationPolicy, storing its reference name.
     * updateCloudPolicy applies the change afterwards.
     */
    private static void enableSsl(S3RemotePolicy aS3Policy) {
        SslInitiationPolicy sip = GettingStartedAction.getOrCreateSslInitiationPolicy();
        aS3Policy.setRemoteServerSSLEnabled(true);
        aS3Policy.setSSLInitiationPolicy(sip.getReferenceName());
    }

    /**
     * When aCreate is true, the bucket is created under the policy's reference name before the
     * two-argument overload repoints the directories. If creation throws, no directory changes.
     */
    private static void setBucket(S3RemotePolicy aS3Policy, String aBucket,
                                  boolean aCreate) throws Exception {
        if (StringUtil.isEmpty(aBucket)) {
            throw new ValidationException(BUCKET_REQUIRED);
        } else {
            if (aCreate) {
                BucketOperations.createBucket(aS3Policy.getReferenceName(), aBucket);
            }
            setBucket(aS3Policy, aBucket);
        }
    }

    /**
     * Writes the bucket names as a JSON array, for example ["alpha","beta"] for two buckets, or []
     * for none. A ProcessException from the listing reaches updateCloudPolicy's catch.
     */
    private static void listBuckets(S3RemotePolicy aS3Policy,
                                    HttpServletResponse aResponse) throws ProcessException {
        List<String> buckets = BucketOperations.listBuckets(aS3Policy);
        JSONArray jResult = new JSONArray(buckets);
        String text = jResult.toString();

        aResponse.setHeader("Content-Type", "application/json");

        GettingStartedAction.writeResponse(aResponse, text);
    }

    //
    // NFS
    //

    private static NfsPolicy getNfsPolicy() {
        // Copies the listener's reference name, IP, port string, IP ACL policy name, enabled flag
        // and UI link into the form's NfsPolicy value. The listener comes from
        // GettingStartedAction.getOrCreateNfsListenerPolicy.
        NfsListenerPolicy listener = GettingStartedAction.getOrCreateNfsListenerPolicy();
        String name = listener.getReferenceName();
        String ipAddress = listener.getListenerIp();
        String port = listener.getListenerPortStr();
        String ipAcl = listener.getIpAclPolicy();
        boolean enabled = listener.isEnabled();
        UiAbstractNetworkPolicy uiObj = (UiAbstractNetworkPolicy)UiManagedObjectFactory
            .createUiManagedObject(listener);
        String linkUrl = uiObj.getLinkUrl();

        return new NfsPolicy(name, ipAddress, port, ipAcl, enabled, linkUrl);
    }

    /**
     * Builds a new listener whose reference and display names are both the form's name. It then
     * sets the port, enables the listener and adds it through CommunicationManager. Any failure is
     * logged at severe level and passed to handleError, and nothing here removes the policy
     * afterwards.
     */
    private static void createNfsPolicy(GettingStartedForm2 aForm,
                                        HttpServletResponse aResponse) {
        CommunicationManager communicationManager = CommunicationManager.getInstance();
        NfsListenerPolicy policy = new NfsListenerPolicy();
        String ipAddress = aForm.getNewNfsIpAddress();

        try {
            // Set before the comparison below, so getListenerIp is read while the listener is in
            // device-IP mode.
            policy.setUseDeviceIp(true);
            String policyName = aForm.getNewNfsPolicyName();
            policy.setReferenceName(policyName);
            policy.setDisplayName(policyName);

            // A form address that is null or different fails this equals check. The listener then
            // leaves device-IP mode and takes the form's address as it stands.
            if (!policy.getListenerIp().equals(ipAddress)) {
                //if the ip address is not the common device ip address
                // set and persist useDeviceIp to be false
                policy.setUseDeviceIp(false);
                policy.setListenerIp(ipAddress);
            }
            policy.setListenerPort(aForm.getNewNfsPort());
            policy.setEnabled(true);
            communicationManager.addNetworkPolicy(policy);
        } catch (Exception e) {
            AUDIT_LOG.severe("GS_CREATE_NFS_FAILED", e);
            GettingStartedAction.handleError(e, aResponse);
        }
    }

    /**
     * Looks up the listener by the form's policy name. The lookup must succeed even for DELETE,
     * which removes the policy by name without using the object. Codes other than ENABLE, DISABLE,
     * DELETE and MODIFY do nothing. Failures are logged at fine level with the code and passed to
     * handleError.
     */
    private static void updateNfsPolicy(GettingStartedForm2 aForm,
                                        HttpServletResponse aResponse) {
        CommunicationManager communicationManager = CommunicationManager.getInstance();
        String referenceName = aForm.getPolicyName();
        int action = 0;

        try {
            NfsListenerPolicy policy = communicationManager
                .requirePolicyOfType(referenceName, NfsListenerPolicy.class);
            action = Integer.parseInt(aForm.getAction());
            if (action == ENABLE) {
                policy.setEnabled(true);
                communicationManager.applyModification(referenceName, policy);
            } else if (action == DISABLE) {
                policy.setEnabled(false);
                communicationManager.applyModification(referenceName, policy);
            } else if (action == DELETE) {
                communicationManager.removeNetworkPolicy(referenceName);
            } else if (action == MODIFY) {
                modifyNfsPolicy(policy, aForm);
                communicationManager.applyModification(referenceName, policy);
            }
        } catch (Exception e) {
            AUDIT_LOG.fine("GS_UPDATE_NFS_FAILED", action, e);
            GettingStartedAction.handleError(e, aResponse);
        }
    }

    /**
     * Applies the same address rule as createNfsPolicy to an existing listener, then sets the
     * port; the caller applies the change. Resetting useDeviceIp to true first means that a
     * listener on an explicit IP goes back to device-IP mode when the form sends the device
     * address.
     */
    private static void modifyNfsPolicy(NfsListenerPolicy aPolicy,
                                        GettingStartedForm2 aForm) throws ValidationException {
        String ipAddress = aForm.getNewNfsIpAddress();
        aPolicy.setUseDeviceIp(true);
        if (!aPolicy.getListenerIp().equals(ipAddress)) {
            //if the ip address is not the common device ip address
            // set and persist useDeviceIp to be false
            aPolicy.setUseDeviceIp(false);
            aPolicy.setListenerIp(ipAddress);
        }
        aPolicy.setListenerPort(aForm.getNewNfsPort());
    }


    //
    // Common policy stuff
    //

    private static boolean encryptionMatches(String aEncPolicyName,
                                             String aDecPolicyName) {
        // Returns true only when both names are non-empty and both policies exist. The decryption
        // policy must allow neither any algorithm nor any key-wrapping algorithm. Algorithm,
        // key-wrapping algorithm and symmetric key must each be equal. Any empty name or missing
        // policy gives false, which the enable methods turn into ENCRYPTION_MISMATCH.
        SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
        boolean result = false;

        if (!StringUtils.isEmpty(aEncPolicyName) && !StringUtils.isEmpty(aDecPolicyName)) {
            EncryptionPolicy enc = spm.getEncryptionPolicy(aEncPolicyName);
            DecryptionPolicy dec = spm.getDecryptionPolicy(aDecPolicyName);

            // The && chain is evaluated left to right, so the getters on enc and dec run only
            // after both null checks pass.
            if (enc != null && dec != null && //both should exist
                !dec.isAllowAnyAlgorithm() && !dec.isAllowAnyKeyWrappingAlgorithm() &&//neither should allow any alg
                enc.getAlgorithm().equals(dec.getAlgorithm()) &&
                enc.getKeyWrappingAlgorithm().equals(dec.getKeyWrappingAlgorithm()) &&
                enc.getSymmetricKey().equals(dec.getSymmetricKey())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Builds the set of remote policy names that NFS directories may point to. The set holds the
     * S3 policy's name, plus the name of the first S3 group remote policy when that group lists
     * it. Each NFS directory that uses a remote policy in the set gets aBucket as its remote path
     * and is persisted. For example, with policy "s3a" in group "grp1", nodes naming either are
     * updated and nodes naming other policies are left alone.
     */
    private static void setBucket(S3RemotePolicy aS3Policy, String aBucket) throws Exception {
        final NamespaceManager nm = NamespaceManager.getInstance();

        String policyName = aS3Policy.getReferenceName();
        final Set<String> remotePolicies = new HashSet<String>();
        String groupName = null;

        GroupRemotePolicy grp = GettingStartedAction.getFirstS3GroupRemotePolicy(false);

        remotePolicies.add(policyName);

        if (grp != null && grp.getRemotePolicyNames().contains(policyName)) {
            groupName = grp.getReferenceName();
            remotePolicies.add(groupName);
        }

        // The callback returns false for every node it is given.
        GettingStartedAction.iterateDirectories((FSVirtualDirectoryNode aNode) -> {
            if (GettingStartedAction.isNfs(aNode) && aNode.isUseRemotePolicy() &&
                remotePolicies.contains(aNode.getRemotePolicy())) {
                aNode.setRemotePath(aBucket);
                nm.persistNode(aNode);
            }
            return false;
        });
    }

    //if only one record will these always be sorted?
    private static List<Credential> getCredentials(S3RemotePolicy aS3Policy) {
        // Always returns one entry: the stored access key, a null secret and true. Sorting a
        // one-element list cannot change its order.
        List<Credential> credentials = new ArrayList<Credential>();
        String s3AccessKey = aS3Policy.getAwsAccessKeyId();
        boolean saveToModel = true;

        Credential credential = new Credential(s3AccessKey, null, true);
        credentials.add(credential);
        WebUtils
            .sortByProperty(credentials, Credential.class, "accessKey", true);

        return credentials;
    }

    /**
     * Adds content before metadata, each only when its encryption policy name is non-empty and
     * resolves, so the list holds zero to two entries. For example, if only metadata is
     * configured, the single entry is META and populateNfs uses its algorithm as the default.
     */
    private static List<Storage> getStoragePolicies(S3RemotePolicy aS3Policy) {
        ArrayList<Storage> storage = new ArrayList<Storage>();
        String contentPolicyName = aS3Policy.getDataEncryptionPolicy();
        String metadataPolicyName = aS3Policy.getMetadataEncryptionPolicy();
        boolean contentActive = aS3Policy.isUseDataEncryption();
        boolean metadataActive = aS3Policy.isUseMetadataEncryption();

        addStorage(CONTENT, contentPolicyName, contentActive, storage);
        addStorage(META, metadataPolicyName, metadataActive, storage);

        return storage;
    }

    /**
     * True only when a META entry is present and active, meaning metadata encryption is on and its
     * policy resolves.
     */
    private static boolean isEncryptBucket(List<Storage> aStorage) {
        boolean encryptBucket = false;
        for (Storage storage : aStorage) {
            if (META.equals(storage.getTarget()) && storage.isActive()) {
                encryptBucket = true;
                break;
            }
        }
        return encryptBucket;
    }

    /**
     * Skips a policy name that is empty or does not resolve. A resolved policy is added with its
     * active flag even when that flag is false, so inactive policies still appear in the list.
     */
    private static void addStorage(String aTarget, String aEncryptionPolicyName,
                                   boolean aIsActive,
                                   List<Storage> aStorage) {
        SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
        EncryptionPolicy encrypt = null;

        if (!StringUtils.isEmpty(aEncryptionPolicyName)) {
            encrypt = spm.getEncryptionPolicy(aEncryptionPolicyName);
            if (encrypt != null) {
                aStorage.add(new Storage(aTarget, encrypt, aIsActive));
            }
        }
    }

    /**
     * Always returns exactly one Transport. When the S3 policy's SSL initiation name does not
     * resolve, it uses "DEFAULT" names and an empty link. The active flag comes only from the S3
     * policy's SSL setting, so an entry can be active and still show DEFAULT.
     */
    private static List<Transport> getTransportPolicies(S3RemotePolicy aS3Policy) {
        SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
        SslInitiationPolicy policy = spm.getSslInitiationPolicy(aS3Policy.getSSLInitiationPolicy());
        List<Transport> results = new ArrayList<>();
        boolean active = aS3Policy.isRemoteServerSSLEnabled();
        String policyName;
        String signerGroup;
        String linkUrl;

        if (policy == null) {
            policyName = "DEFAULT";
            signerGroup = "DEFAULT";
            linkUrl = "";
        } else {
            UiSslInitiationPolicy uiPolicy = (UiSslInitiationPolicy)UiManagedObjectFactory.createUiManagedObject(policy);
            policyName = uiPolicy.getDisplayName();
            signerGroup = policy.getSignerGroup();
            linkUrl = uiPolicy.getLinkUrl();
        }

        results.add(new Transport(policyName, signerGroup, active, linkUrl));

        return results;
    }

}
