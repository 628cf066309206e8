/*
 * Holds the settings of a remote policy that stores objects in S3, read and written through bean
 * getters and setters that XML binding and the API model use. Several setters normalize or check
 * their input: the address is trimmed, retries and delay are held at 0 or more, and a part size
 * under 5 MiB is refused. getPeer hands the listener its own clone, and clone copies the step
 * list, so the two never share it.
 */
package com.ralreza.server.listener.s3;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.http.AbstractHttpRemotePolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Remote policy that stores objects in an S3 store: the HTTP settings of the store, the AWS
 * credentials requests are signed with, the sizes and retries of multipart uploads, and the
 * encryption of the data and metadata of the objects.
 */
@ObjectType(displayKey = "S3_REMOTE_TYPE")
@XmlRootElement(name = "s3RemotePolicy")
@XmlType(name = "")
public class S3RemotePolicy extends AbstractHttpRemotePolicy
{
    /**
     * Returned by getDefaultNamePrefix.
     */
    public static final String DEFAULT_NAME_PREFIX = "S3RemotePolicy";

    /**
     * The smallest part of a multipart upload that S3 accepts (5 MiB).
     */
    public static final long DEFAULT_MIN_PART_SIZE = 5L * 1024 * 1024;

    /**
     * Defaults: three more tries for a failed part, with a pause of 1000 milliseconds between
     * them.
     */
    private static final int DEFAULT_MAX_RETRIES = 3;
    private static final int DEFAULT_RETRY_DELAY = 1000;

    /**
     * The address clients use for the store (the virtual host of the buckets), e.g.
     * "s3.example.com"; a bucket is addressed as "bucket.s3.example.com" or by path.
     */
    private String _localAddress = "";

    /**
     * The credentials are stored exactly as given: unlike the local address, null is kept as null
     * and nothing is trimmed.
     */
    private String _awsAccessKeyId = "";
    private String _awsSecretKey = "";

    /**
     * The size below which a body is not split into parts, and the smallest part.
     */
    private long _minPartSize = DEFAULT_MIN_PART_SIZE;

    /**
     * How often a failed part is sent again, and the pause between tries in milliseconds.
     */
    private int _maxRetries = DEFAULT_MAX_RETRIES;
    private int _retryDelay = DEFAULT_RETRY_DELAY;

    /**
     * The encryption flags and policy names are plain values, each stored as given by its own
     * setter.
     */
    private boolean _useDataEncryption;
    private String _dataEncryptionPolicy = "";
    private String _dataDecryptionPolicy = "";
    private boolean _useMetadataEncryption;
    private String _metadataEncryptionPolicy = "";
    private String _metadataDecryptionPolicy = "";

    /**
     * The steps of the getting-started guide done for this policy.
     */
    private List<String> _stepsCompleted = new ArrayList<>();

    @ApiModelProperty
    @XmlElement
    public String getLocalAddress()
    {
        return _localAddress;
    }

    public void setLocalAddress(String localAddress)
    {
        // null becomes an empty string and spaces at the ends are cut, so " s3.example.com " is
        // stored as "s3.example.com".
        _localAddress = (localAddress == null) ? "" : localAddress.trim();
    }

    @ApiModelProperty
    @XmlElement
    public String getAwsAccessKeyId()
    {
        return _awsAccessKeyId;
    }

    public void setAwsAccessKeyId(String awsAccessKeyId)
    {
        _awsAccessKeyId = awsAccessKeyId;
    }

    @ApiModelProperty
    @XmlElement
    public String getAwsSecretKey()
    {
        return _awsSecretKey;
    }

    public void setAwsSecretKey(String awsSecretKey)
    {
        _awsSecretKey = awsSecretKey;
    }

    @ApiModelProperty
    @XmlElement
    public long getMinPartSize()
    {
        return _minPartSize;
    }

    public void setMinPartSize(long minPartSize) throws ValidationException
    {
        // The check runs before the assignment, so a refused value leaves the old one in place: 4
        // MiB (4,194,304 bytes) is refused, while exactly 5 MiB (5,242,880 bytes) is accepted.
        if (minPartSize < DEFAULT_MIN_PART_SIZE)
        {
            // The message is looked up under a key, with the minimum passed along for its text.
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("S3_MIN_PART_SIZE", DEFAULT_MIN_PART_SIZE));
        }
        _minPartSize = minPartSize;
    }

    @ApiModelProperty
    @XmlElement
    public int getMaxRetries()
    {
        return _maxRetries;
    }

    public void setMaxRetries(int maxRetries)
    {
        // Negative counts are raised to 0, so -2 is stored as 0, which means a failed part is not
        // sent again.
        _maxRetries = Math.max(0, maxRetries);
    }

    @ApiModelProperty
    @XmlElement
    public int getRetryDelay()
    {
        return _retryDelay;
    }

    public void setRetryDelay(int retryDelay)
    {
        // Negative delays are raised to 0, which means there is no pause between tries.
        _retryDelay = Math.max(0, retryDelay);
    }

    @ApiModelProperty
    @XmlElement
    public boolean isUseDataEncryption()
    {
        return _useDataEncryption;
    }

    public void setUseDataEncryption(boolean useDataEncryption)
    {
        _useDataEncryption = useDataEncryption;
    }

    @ApiModelProperty
    @XmlElement
    public String getDataEncryptionPolicy()
    {
        return _dataEncryptionPolicy;
    }

    public void setDataEncryptionPolicy(String dataEncryptionPolicy)
    {
        _dataEncryptionPolicy = dataEncryptionPolicy;
    }

    @ApiModelProperty
    @XmlElement
    public String getDataDecryptionPolicy()
    {
        return _dataDecryptionPolicy;
    }

    public void setDataDecryptionPolicy(String dataDecryptionPolicy)
    {
        _dataDecryptionPolicy = dataDecryptionPolicy;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isUseMetadataEncryption()
    {
        return _useMetadataEncryption;
    }

    public void setUseMetadataEncryption(boolean useMetadataEncryption)
    {
        _useMetadataEncryption = useMetadataEncryption;
    }

    @ApiModelProperty
    @XmlElement
    public String getMetadataEncryptionPolicy()
    {
        return _metadataEncryptionPolicy;
    }

    public void setMetadataEncryptionPolicy(String metadataEncryptionPolicy)
    {
        _metadataEncryptionPolicy = metadataEncryptionPolicy;
    }

    @ApiModelProperty
    @XmlElement
    public String getMetadataDecryptionPolicy()
    {
        return _metadataDecryptionPolicy;
    }

    public void setMetadataDecryptionPolicy(String metadataDecryptionPolicy)
    {
        _metadataDecryptionPolicy = metadataDecryptionPolicy;
    }

    @XmlElement
    public List<String> getStepsCompleted()
    {
        // The live list is returned, so adding to it changes the policy; only the setter and clone
        // make copies.
        return _stepsCompleted;
    }

    public void setStepsCompleted(List<String> stepsCompleted)
    {
        // The list is copied, so later changes to the caller's list do not reach the policy, and
        // null gives an empty list, so the getter never returns null.
        _stepsCompleted = (stepsCompleted == null) ? new ArrayList<String>() : new ArrayList<>(stepsCompleted);
    }

    @Override
    public Protocol getNetworkProtocol()
    {
        // Always S3, whatever the settings.
        return Protocol.S3;
    }

    @Override
    public String getDefaultNamePrefix()
    {
        return DEFAULT_NAME_PREFIX;
    }

    @Override
    public ListenerPeer getPeer()
    {
        // The peer runs on a copy, so later edits of this policy do not reach it.
        return new S3MultipartListener(clone());
    }

    @Override
    public S3RemotePolicy clone()
    {
        // super.clone copies field references, so the step list is replaced with a copy to keep
        // the clone and this policy from sharing it; the other fields are strings, numbers and
        // flags.
        S3RemotePolicy copy = (S3RemotePolicy) super.clone();
        copy._stepsCompleted = new ArrayList<>(_stepsCompleted);
        return copy;
    }
}
