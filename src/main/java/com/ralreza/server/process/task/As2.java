/*
 * Configures and runs one AS2 step whose direction is set by the sender flag: execute passes a
 * non-empty funnel to As2Processor.process when sending and to As2Processor.receive otherwise,
 * giving it this task so the processor can read the settings. Boolean feature flags pair with
 * names of key pairs or certificates. isEncryptSender and isDecryptReceiver combine a flag with
 * the mode, because encryption applies only when sending and decryption only when receiving.
 * getDisplayParameterMap shows only the settings relevant to the current mode and blanks any name
 * whose flag is off. FTP settings are displayed only in receiver mode, and setFtpPort rejects
 * ports outside 1 to 65535.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.as2.As2Processor;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

@TaskLink(url = As2.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/as2.png")
public final class As2
    extends AbstractTask
{
    /**
     * Format string with two %s placeholders, filled with the task list reference name and the
     * task's index.
     */
    public final static String LINK_URL =
        "/showTaskAs2.do?taskListReferenceName=%s&index=%s";

    /**
     * Highest TCP port number, used as the inclusive upper bound in setFtpPort.
     */
    private final static int MAX_PORT = 65535;

    /**
     * Operation mode
     */
    private boolean _sender;

    /**
     * Shown in the display map in both modes, with no validation in the setter.
     */
    private String _localId;

    private String _remoteId;

    /**
     * Used in both modes: in sender mode the display map lists it as signing, in receiver mode as
     * MDN signing.
     */
    private boolean _sign;

    /**
     * Empty by default, and shown in the display map only while signing is on.
     */
    private String _signKeyPair = "";

    private boolean _encrypt;

    /**
     * Shown in the display map only when isEncryptSender is true, i.e. sender mode with encryption
     * on.
     */
    private String _encryptCert = "";

    private boolean _decrypt;

    /**
     * Shown in the display map only when isDecryptReceiver is true, i.e. receiver mode with
     * decryption on.
     */
    private String _decryptKeyPair = "";

    /**
     * Used in both modes: displayed as MDN verification when sending and as verification when
     * receiving.
     */
    private boolean _verify;

    private String _verifyCert = "";

    /**
     * Appears in the display map only in receiver mode.
     */
    private boolean _allowAsynchronousMdn;

    /**
     * Controls whether the FTP address, port, path and user name show real values or blanks in the
     * display map.
     */
    private boolean _ftp;

    private String _ftpAddress;

    /**
     * The field default bypasses setFtpPort, though "21" lies within the accepted range.
     */
    private String _ftpPort = "21";

    private String _ftpPath = "/";

    private String _ftpUsername;

    /**
     * Not included in getDisplayParameterMap in either mode.
     */
    private String _ftpPassword;

    public boolean isSender()
    {
        return _sender;
    }

    public void setSender(final boolean sender)
    {
        _sender = sender;
    }

    public String getLocalId()
    {
        return _localId;
    }

    public void setLocalId(final String localId)
    {
        _localId = localId;
    }

    public String getRemoteId()
    {
        return _remoteId;
    }

    public void setRemoteId(final String remoteId)
    {
        this._remoteId = remoteId;
    }

    public boolean isSign()
    {
        return _sign;
    }

    public void setSign(final boolean sign)
    {
        _sign = sign;
    }

    /**
     * This annotation names isSign, whereas the encrypt and decrypt annotations below name the
     * mode-combined predicates rather than the plain flags.
     */
    @DependsOn(type = FSTrustedKeyPair.class,
               methodName = "isSign")
    public String getSignKeyPair()
    {
        return _signKeyPair;
    }

    public void setSignKeyPair(final String signCert)
    {
        this._signKeyPair = signCert;
    }

    public boolean isEncrypt()
    {
        return _encrypt;
    }

    public void setEncrypt(final boolean encrypt)
    {
        _encrypt = encrypt;
    }

    @DependsOn(type = FSTrustedX509Certificate.class,
               methodName = "isEncryptSender")
    public String getEncryptCert()
    {
        return _encryptCert;
    }

    public void setEncryptCert(final String encryptCert)
    {
        this._encryptCert = encryptCert;
    }

    public boolean isDecrypt()
    {
        return _decrypt;
    }

    public void setDecrypt(final boolean decrypt)
    {
        _decrypt = decrypt;
    }

    @DependsOn(type = FSTrustedKeyPair.class,
               methodName = "isDecryptReceiver")
    public String getDecryptKeyPair()
    {
        return _decryptKeyPair;
    }

    public void setDecryptKeyPair(final String decryptKeyPair)
    {
        this._decryptKeyPair = decryptKeyPair;
    }

    public boolean isVerify()
    {
        return _verify;
    }

    public void setVerify(final boolean verify)
    {
        _verify = verify;
    }

    @DependsOn(type = FSTrustedX509Certificate.class,
               methodName = "isVerify")
    public String getVerifyCert()
    {
        return _verifyCert;
    }

    public void setVerifyCert(final String verifyCert)
    {
        this._verifyCert = verifyCert;
    }

    public boolean isAllowAsynchronousMdn()
    {
        return _allowAsynchronousMdn;
    }

    public void setAllowAsynchronousMdn(final boolean allowAsyncMdn)
    {
        _allowAsynchronousMdn = allowAsyncMdn;
    }

    public boolean isFtp()
    {
        return _ftp;
    }

    public void setFtp(final boolean ftp)
    {
        _ftp = ftp;
    }

    public String getFtpAddress()
    {
        return _ftpAddress;
    }

    public void setFtpAddress(final String address)
    {
        _ftpAddress = address;
    }

    public String getFtpPort()
    {
        return _ftpPort;
    }

    /**
     * Sets the FTP port.
     * @param ftpPort the port, a number from 1 to 65535
     * @throws ValidationException if the port is not a valid number
     */
    public void setFtpPort(final String ftpPort)
        throws ValidationException
    {
        // Starts at 0 so that null or unparsable input fails the range check below.
        int fp = 0;

        if (ftpPort != null)
        {
            try
            {
                // "8080" gives 8080 and is accepted; "abc" leaves 0, "0" and "-5" fall below 1,
                // and "70000" exceeds MAX_PORT, so all of those are rejected.
                fp = Integer.parseInt(ftpPort);
            }
            catch (NumberFormatException nfe)
            {
                // Do nothing
            }
        }

        if ((fp > 0)
            && (fp <= MAX_PORT))
        {
            // Stores the caller's string, not the parsed number, so "+21" parses to 21 and is kept
            // as "+21".
            this._ftpPort = ftpPort;
        }
        else
        {
            // On rejection the previously stored port is kept.
            throw new ValidationException(
                ResourceBundleWrapper.LOGGING.getString("TASK_AS2_BAD_PORT"));
        }
    }

    public String getFtpPath()
    {
        return _ftpPath;
    }

    public void setFtpPath(final String path)
    {
        _ftpPath = path;
    }

    public String getFtpUsername()
    {
        return _ftpUsername;
    }

    public void setFtpUsername(final String ftpUsername)
    {
        this._ftpUsername = ftpUsername;
    }

    public String getFtpPassword()
    {
        return _ftpPassword;
    }

    public void setFtpPassword(final String ftpPassword)
    {
        this._ftpPassword = ftpPassword;
    }

    @Override
    public final Map<String, String> getDisplayParameterMap()
    {
        // Adds to the superclass's map, so the entries below come after whatever it already
        // contains.
        final Map<String, String> map =
            super.getDisplayParameterMap();

        // Mode
        final int mode = this.isSender() ? 0 : 1;

        // A-priori evaluation
        final String sign = this.isSign()
            ? getSignKeyPair() : "";
        // Precomputed so that a disabled feature shows an empty value: a sender with encryption
        // off but a certificate name set still displays "".
        final String encryptCert = this.isEncryptSender()
            ? getEncryptCert() : "";
        final String decryptKeyPair = this.isDecryptReceiver()
            ? getDecryptKeyPair() : "";
        final String verifyCert = this.isVerify()
            ? getVerifyCert() : "";
        final String ftpAddress = this.isFtp() ? getFtpAddress() : "";
        // All four FTP values are blank when FTP is off, whatever the fields hold.
        final String ftpPort = this.isFtp() ? getFtpPort() : "";
        final String ftpUsername = this.isFtp() ? getFtpUsername() : "";
        final String ftpPath = this.isFtp() ? getFtpPath() : "";

        // General
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"),
                ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE",
                                                        getOnError()));
        // The mode index selects the localized choice text: 0 for sender, 1 for receiver.
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_MODE"),
                ResourceBundleWrapper.LOGGING.getString("TASK_AS2_MODE_CHOICE",
                                                        mode));

        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_LOCAL_ID"),
                getLocalId());
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_REMOTE_ID"),
                getRemoteId());

        // Sending
        if (this.isSender())
        {
            // Sender branch: signing, encryption and MDN verification only; decryption,
            // asynchronous MDN and FTP entries are left out.
            map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_SIGN"),
                    LogUtils.yesNo(this.isSign()));
            map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_SIGN_KEY"),
                    sign);

            map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_ENCRYPT"),
                    LogUtils.yesNo(this.isEncrypt()));
            map.put(ResourceBundleWrapper.LOGGING.getString(
                    "TASK_AS2_ENCRYPT_CERT"),
                    encryptCert);

            map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_MDN_VERIFY"),
                    LogUtils.yesNo(this.isVerify()));
            map.put(ResourceBundleWrapper.LOGGING.getString(
                    "TASK_AS2_MDN_VERIFY_CERT"),
                    verifyCert);

        }
        else
        {
            // Receiver branch: decryption, verification, MDN signing, asynchronous MDN and FTP
            // entries.
            map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_DECRYPT"),
                    LogUtils.yesNo(this.isDecrypt()));
            map.put(ResourceBundleWrapper.LOGGING.getString(
                    "TASK_AS2_DECRYPT_KEY"),
                    decryptKeyPair);

            map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_VERIFY"),
                    LogUtils.yesNo(this.isVerify()));
            map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_VERIFY_CERT"),
                    verifyCert);

            map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_MDN_SIGN"),
                    LogUtils.yesNo(this.isSign()));
            map.put(ResourceBundleWrapper.LOGGING.getString(
                    "TASK_AS2_MDN_SIGN_KEY"),
                    sign);

            // Receiving
            map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_ALLOW_ASYNC"),
                    LogUtils.yesNo(this.isAllowAsynchronousMdn()));

            // FTP
            map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_FTP"),
                    LogUtils.yesNo(this.isFtp()));
            map.put(ResourceBundleWrapper.LOGGING.getString(
                    "TASK_AS2_FTP_ADDRESS"),
                    ftpAddress);
            map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_FTP_PORT"),
                    ftpPort);
            map.put(ResourceBundleWrapper.LOGGING.getString("TASK_AS2_FTP_PATH"),
                    ftpPath);
            map.put(ResourceBundleWrapper.LOGGING.getString(
                    "TASK_AS2_FTP_USERNAME"),
                    ftpUsername);
        }

        return map;
    }

    /**
     * Returns whether decryption applies, i.e. receiver mode with decryption on.
     * @return true if the receiver decrypts
     */
    public boolean isDecryptReceiver()
    {
        // Both conditions are needed; a decrypt flag left on while in sender mode yields false.
        return !this.isSender() && this.isDecrypt();
    }

    /**
     * Returns whether encryption applies, i.e. sender mode with encryption on.
     * @return true if the sender encrypts
     */
    public boolean isEncryptSender()
    {
        // Both conditions are needed; an encrypt flag left on while in receiver mode yields false.
        return this.isSender() && this.isEncrypt();
    }

    @Override
    public void execute(final DataFunnel funnel, final ProcessState state)
        throws ProcessException
    {
        // An empty funnel makes execute return without processing and without an exception.
        if (!funnel.isEmpty())
        {
            try
            {
                // The processor instance is obtained before the license check runs.
                final As2Processor as2 = As2Processor.getInstance();
                if (!LicenseManagerFactory.getLicenseManagerInstance().
                    supportsFeature(Feature.AS2))
                {
                    // This ProcessException is not caught by the SecurityProcessingException
                    // handler below, so it reaches the caller unchanged.
                    throw new ProcessException(ResourceBundleWrapper.LOGGING.
                        getString("FSP_AS2_NOT_LICENSED"));
                }

                // The mode alone decides between sending and receiving; both calls receive this
                // task as their configuration.
                if (this.isSender())
                {
                    as2.process(this, funnel, state);
                }
                else
                {
                    as2.receive(this, funnel, state);
                }
            }
            catch (final SecurityProcessingException spe)
            {
                // Only SecurityProcessingException is wrapped; other exception types are not
                // caught here.
                throw new ProcessException(spe);
            }
        }
    }

    @Override
    public String getTaskName()
    {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_AS2");
    }

    @Override
    public boolean supportsStreaming()
    {
        return false;
    }

    @Override
    public As2 clone()
    {
        // Every field is a primitive or a String, so unlike Archive no field needs a separate copy
        // after the superclass clone.
        return (As2)super.clone();
    }
}
