/*
 * Configures and runs an ebMS messaging task in a process pipeline. It holds party identities,
 * CPA, service and action values, security policy names and reliability options. execute passes
 * the task, funnel and process state to the EbmsMessageHandler singleton: outbound processing when
 * the task is a sender, inbound otherwise. The sender flag also decides which security settings
 * apply, both in the display map and in the role-and-flag helper methods.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.ebms.EbmsMessageHandler;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@TaskLink(url = Ebms.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/ebMS.png")
public final class Ebms extends AbstractTask {

    /**
     * One minute, i.e. 60000 ms; the default time to live, shown in minutes only for an expiring
     * sender.
     */
    public static final long DEFAULT_TTL_MILLIS = TimeUnit.MINUTES.toMillis(1);
    public static final String LINK_URL = "/showTaskEbms.do?taskListReferenceName=%s&index=%s";
    private boolean _sender;
    /**
     * Ids, id types, CPA id, service and action start as null, unlike roles and service type,
     * which start empty; null values go straight into the display map.
     */
    private String _localId;
    private String _localIdType;
    private String _localRole = "";
    private String _remoteId;
    private String _remoteIdType;
    private String _remoteRole = "";
    private String _cpaId;
    private String _service;
    private String _serviceType = "";
    private String _action;
    private boolean _sign;
    /**
     * Policy names start empty and are shown only when their matching boolean flag is on and, for
     * encrypt and decrypt, the role fits.
     */
    private String _signPolicy = "";
    private boolean _encrypt;
    private String _encryptPolicy = "";
    private boolean _decrypt;
    private String _decryptPolicy = "";
    private boolean _verify;
    private String _verifyPolicy = "";
    private boolean _acknowledgment;
    private boolean _duplicateElimination;
    private boolean _syncReply;
    /**
     * Relevant only to an asynchronous receiver, meaning not a sender and no sync reply (see
     * isAsyncReceiver).
     */
    private String _asyncRemotePolicyName;
    private String _asyncRemotePath;
    private boolean _expires;
    /**
     * Stored in milliseconds; the display truncates this to whole minutes.
     */
    private long _timeToLiveMillis = DEFAULT_TTL_MILLIS;

    public boolean isSender() {
        return _sender;
    }

    public void setSender(boolean sender) {
        _sender = sender;
    }

    public String getLocalId() {
        return _localId;
    }

    public void setLocalId(String localId) {
        _localId = localId;
    }

    public String getLocalIdType() {
        return _localIdType;
    }

    public void setLocalIdType(String localIdType) {
        _localIdType = localIdType;
    }

    public String getLocalRole() {
        return _localRole;
    }

    public void setLocalRole(String localRole) {
        _localRole = localRole;
    }

    public String getRemoteId() {
        return _remoteId;
    }

    public void setRemoteId(String remoteId) {
        _remoteId = remoteId;
    }

    public String getRemoteIdType() {
        return _remoteIdType;
    }

    public void setRemoteIdType(String remoteIdType) {
        _remoteIdType = remoteIdType;
    }

    public String getRemoteRole() {
        return _remoteRole;
    }

    public void setRemoteRole(String remoteRole) {
        _remoteRole = remoteRole;
    }

    public String getCpaId() {
        return _cpaId;
    }

    public void setCpaId(String cpaId) {
        _cpaId = cpaId;
    }

    public String getService() {
        return _service;
    }

    public void setService(String service) {
        _service = service;
    }

    public String getServiceType() {
        return _serviceType;
    }

    public void setServiceType(String serviceType) {
        _serviceType = serviceType;
    }

    public String getAction() {
        return _action;
    }

    public void setAction(String action) {
        _action = action;
    }

    public boolean isSign() {
        return _sign;
    }

    public void setSign(boolean sign) {
        _sign = sign;
    }

    @DependsOn(type = SignaturePolicy.class, methodName = "isSign")
    public String getSignPolicy() {
        return _signPolicy;
    }

    public void setSignPolicy(String signPolicy) {
        _signPolicy = signPolicy;
    }

    public boolean isEncrypt() {
        return _encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        _encrypt = encrypt;
    }

    @DependsOn(type = EncryptionPolicy.class, methodName = "isEncryptSender")
    public String getEncryptPolicy() {
        return _encryptPolicy;
    }

    public void setEncryptPolicy(String encryptPolicy) {
        _encryptPolicy = encryptPolicy;
    }

    public boolean isDecrypt() {
        return _decrypt;
    }

    public void setDecrypt(boolean decrypt) {
        _decrypt = decrypt;
    }

    @DependsOn(type = DecryptionPolicy.class, methodName = "isDecryptReceiver")
    public String getDecryptPolicy() {
        return _decryptPolicy;
    }

    public void setDecryptPolicy(String decryptPolicy) {
        _decryptPolicy = decryptPolicy;
    }

    public boolean isVerify() {
        return _verify;
    }

    public void setVerify(boolean verify) {
        _verify = verify;
    }

    @DependsOn(type = VerificationPolicy.class, methodName = "isVerify")
    public String getVerifyPolicy() {
        return _verifyPolicy;
    }

    public void setVerifyPolicy(String verifyPolicy) {
        _verifyPolicy = verifyPolicy;
    }

    public boolean isSyncReply() {
        return _syncReply;
    }

    public void setSyncReply(boolean syncReply) {
        _syncReply = syncReply;
    }

    public boolean isDuplicateElimination() {
        return _duplicateElimination;
    }

    public void setDuplicateElimination(boolean duplicateElimination) {
        _duplicateElimination = duplicateElimination;
    }

    public boolean isAcknowledgment() {
        return _acknowledgment;
    }

    public void setAcknowledgment(boolean acknowledgment) {
        _acknowledgment = acknowledgment;
    }

    @DependsOn(type = AbstractNetworkPolicy.class, methodName = "isAsyncReceiver")
    public String getAsyncRemotePolicyName() {
        return _asyncRemotePolicyName;
    }

    public void setAsyncRemotePolicyName(String asyncRemote) {
        _asyncRemotePolicyName = asyncRemote;
    }

    public String getAsyncRemotePath() {
        return _asyncRemotePath;
    }

    public void setAsyncRemotePath(String asyncRemotePath) {
        _asyncRemotePath = asyncRemotePath;
    }

    public boolean isExpires() {
        return _expires;
    }

    public void setExpires(boolean expires) {
        _expires = expires;
    }

    public long getTimeToLiveMillis() {
        return _timeToLiveMillis;
    }

    public void setTimeToLiveMillis(long timeToLiveMillis) {
        _timeToLiveMillis = timeToLiveMillis;
    }

    @Override
    public final Map<String, String> getDisplayParameterMap() {
        // Starts from the superclass map and adds localized label/value pairs. Each value is first
        // reduced to empty when its flag or role makes it irrelevant, so unused settings show
        // blank rather than stale names.
        final Map<String, String> parameterMap = super.getDisplayParameterMap();
        boolean sender = isSender();
        // 0 for sender, 1 for receiver, used as the choice index into TASK_EBMS_MODE_CHOICE.
        final int mode;
        boolean syncReply = isSyncReply();
        if (sender) {
            mode = 0;
        } else {
            mode = 1;
        }
        final String signPolicy;
        if (isSign()) {
            signPolicy = getSignPolicy();
        } else {
            signPolicy = "";
        }
        final String encryptPolicy;
        // Encryption applies only to senders and decryption only to receivers, so a receiver with
        // encrypt on still shows an empty encrypt policy.
        if (sender && isEncrypt()) {
            encryptPolicy = getEncryptPolicy();
        } else {
            encryptPolicy = "";
        }
        final String decryptPolicy;
        if (!sender && isDecrypt()) {
            decryptPolicy = getDecryptPolicy();
        } else {
            decryptPolicy = "";
        }
        final String verifyPolicy;
        if (isVerify()) {
            verifyPolicy = getVerifyPolicy();
        } else {
            verifyPolicy = "";
        }
        final String remotePolicy;
        final String remotePath;
        // Mirrors isAsyncReceiver: the remote policy and path are shown only for a receiver that
        // does not reply synchronously.
        if (syncReply || sender) {
            remotePolicy = "";
            remotePath = "";
        } else {
            remotePolicy = getAsyncRemotePolicyName();
            remotePath = getAsyncRemotePath();
        }
        final String ttlMinutes;
        if (sender && _expires) {
            // toMinutes truncates, e.g. 150000 ms gives "2" and 59000 ms gives "0".
            ttlMinutes = Long.toString(TimeUnit.MILLISECONDS.toMinutes(_timeToLiveMillis));
        } else {
            ttlMinutes = "";
        }
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"), ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_MODE"), ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_MODE_CHOICE", mode));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_LOCAL_ID"), getLocalId());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_LOCAL_ID_TYPE"), getLocalIdType());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_LOCAL_ROLE"), getLocalRole());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_REMOTE_ID"), getRemoteId());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_REMOTE_ID_TYPE"), getRemoteIdType());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_REMOTE_ROLE"), getRemoteRole());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_CPA_ID"), getCpaId());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_SERVICE"), getService());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_SERVICE_TYPE"), getServiceType());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_ACTION"), getAction());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_ACKNOWLEDGMENT"), LogUtils.yesNo(isAcknowledgment()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_DUPLICATE_ELIMINATION"), LogUtils.yesNo(isDuplicateElimination()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_SYNC_REPLY"), LogUtils.yesNo(isSyncReply()));
        // The same sign and verify fields are labelled by role: a sender shows signing, encryption
        // and MDN verification, while a receiver shows decryption, verification and MDN signing.
        if (isSender()) {
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_SIGN"), LogUtils.yesNo(isSign()));
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_SIGN_POLICY"), signPolicy);
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_ENCRYPT"), LogUtils.yesNo(isEncrypt()));
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_ENCRYPT_POLICY"), encryptPolicy);
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_MDN_VERIFY"), LogUtils.yesNo(isVerify()));
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_MDN_VERIFY_POLICY"), verifyPolicy);
        } else {
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_DECRYPT"), LogUtils.yesNo(isDecrypt()));
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_DECRYPT_POLICY"), decryptPolicy);
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_VERIFY"), LogUtils.yesNo(isVerify()));
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_VERIFY_POLICY"), verifyPolicy);
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_MDN_SIGN"), LogUtils.yesNo(isSign()));
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_MDN_SIGN_POLICY"), signPolicy);
        }
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_ASYNC_REMOTE_POLICY"), remotePolicy);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_ASYNC_REMOTE_PATH"), remotePath);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_EBMS_TTL"), ttlMinutes);
        return parameterMap;
    }

    /**
     * Combines role and flag, so the decrypt setting counts only when the task receives.
     */
    public boolean isDecryptReceiver() {
        return !isSender() && isDecrypt();
    }

    /**
     * Combines role and flag, so the encrypt setting counts only when the task sends.
     */
    public boolean isEncryptSender() {
        return isSender() && isEncrypt();
    }

    /**
     * True only for a receiver without sync reply, the same case in which the display shows the
     * async remote policy and path.
     */
    public boolean isAsyncReceiver() {
        return !isSyncReply() && !isSender();
    }

    @Override
    public void execute(DataFunnel funnel, ProcessState processState) throws ProcessException {
        // When the funnel is in bypass mode the task does nothing. A SecurityProcessingException
        // from the handler is rethrown wrapped in a ProcessException; other runtime exceptions
        // pass through unchanged.
        if (!funnel.isBypass()) {
            try {
                final EbmsMessageHandler ebmsMessageHandler = EbmsMessageHandler.getInstance();
                if (isSender()) {
                    ebmsMessageHandler.processOutbound(this, funnel, processState);
                } else {
                    ebmsMessageHandler.processInbound(this, funnel, processState);
                }
            } catch (final SecurityProcessingException e) {
                throw new ProcessException(e);
            }
        }
    }

    @Override
    public String getTaskName() {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_EBMS");
    }

    @Override
    public boolean supportsStreaming() {
        // Always false for this task.
        return false;
    }

    @Override
    public Ebms clone() {
        // The superclass clone suffices here because every field is a primitive or an immutable
        // String.
        return (Ebms) super.clone();
    }
}
