package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.jwe.Jose4jJweCipher;
import com.ralreza.server.security.jwe.JweAlgorithm;
import com.ralreza.server.security.jwe.JweCipher;
import com.ralreza.server.security.jwe.JweCompressionAlgorithm;
import com.ralreza.server.security.jwe.JweEncryptionAlgorithm;
import com.ralreza.server.security.jwe.JweOutputFormat;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.apache.cxf.rs.security.jose.jwe.JweCompactConsumer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypts the funnel content through a JweCipher and writes the resulting compact JWE to a JSON
 * object, a process attribute or the funnel bytes, depending on _outputFormat.
 */
@TaskIcon(file = "tasks/encryption.png")
@TaskLink(url = JweEncryptionTask.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
public class JweEncryptionTask extends AbstractTask
{
    /** URL to manage a JWE encryption task */
    public static final String LINK_URL = "/showTaskJwe.do?taskListReferenceName=%s&index=%s";
    /** Server logger */
    public static final TypedLogger LW = LoggingManager.getInstance().getSystemLogger();
    /** JWE Service used by this Task. */
    public static final Jose4jJweCipher JWE_SERVICE = new Jose4jJweCipher();

    /** Key Encryption Algorithm ("alg" JOSE Header Parameter) */
    private String _algorithm;
    /** Content Encryption Algorithm ("enc" JOSE Header Parameter) */
    private String _encryptionAlgorithm;
    /** The "cty" (content type) Header Parameter value to go header with this task's output */
    private String _mediaType;
    /** The "kid" (key identifier) Header Parameter value to go header with this task's output */
    private String _keyId;
    /** Compression algorithm to apply before encrypting */
    private String _compressionAlgorithm;
    /** Additional, user defined "extension" headers to be included in the outgoing ciphertext. */
    private String _additionalHeaders;
    /** How to output the resulting ciphertext. */
    private JweOutputFormat _outputFormat;
    /** If outputting a JSON object, the key to store the ciphertext under. */
    private String _jsonKey;
    /** If outputting an attribute, the attribute name to store the ciphertext as. */
    private String _attributeName;
    /** Encryption Policy (by name) */
    private String _encryptionPolicy;

    /** The object that does the heavy lifting for us. */
    private final JweCipher _jweService;

    /** Creates a new JWE Encryption Task with the default {@link #_jweService} */
    public JweEncryptionTask()
    {
        // Every task made this way shares the one static JWE_SERVICE instance.
        this(JWE_SERVICE);
    }

    /**
     * Creates a new JWE Encryption Task with the given service.
     *
     * @param service the service to use to perform the JWE actions.
     */
    public JweEncryptionTask(final JweCipher service)
    {
        // The cipher is kept for the life of the task and used for every call to execute.
        _jweService = service;
    }

    /**
     * @return the algorithm
     */
    public String getAlgorithm()
    {
        return _algorithm;
    }

    /**
     * @param algorithm the algorithm to set
     */
    public void setAlgorithm(final String algorithm)
    {
        this._algorithm = algorithm;
    }

    /**
     * @return the encryption algorithm
     */
    public String getEncryptionAlgorithm()
    {
        return _encryptionAlgorithm;
    }

    /**
     * @param  encryptionAlgorithm - the encryption algorithm to set
     */
    public void setEncryptionAlgorithm(final String encryptionAlgorithm)
    {
        _encryptionAlgorithm = encryptionAlgorithm;
    }

    /**
     * @return the media type
     */
    public String getMediaType()
    {
        return _mediaType;
    }

    /**
     * @param mediaType - the media type to set
     */
    public void setMediaType(final String mediaType)
    {
        _mediaType = mediaType;
    }

    /**
     * @param keyId - key Id to set
     */
    public void setKeyId(final String keyId)
    {
        _keyId = keyId;
    }

    /**
     * @return key id
     */
    public String getKeyId()
    {
        return _keyId;
    }

    /**
     * Gets the compression algorithm.
     *
     * @return the compression algorithm
     */
    public String getCompressionAlgorithm()
    {
        return _compressionAlgorithm;
    }

    /**
     * Sets the compression algorithm.
     *
     * @param compressionAlgorithm the compression algorithm
     */
    public void setCompressionAlgorithm(final String compressionAlgorithm)
    {
        _compressionAlgorithm = compressionAlgorithm;
    }

    /**
     * Sets the additional headers.
     *
     * @param additionalHeaders the additional headers
     */
    public void setAdditionalHeaders(final String additionalHeaders)
    {
        _additionalHeaders = additionalHeaders;
    }

    /**
     * Gets the additional headers.
     *
     * @return the additional headers
     */
    public String getAdditionalHeaders()
    {
        return _additionalHeaders;
    }

    /**
     * Sets the output format.
     *
     * @param outputFormat the output format
     */
    public void setOutputFormat(final JweOutputFormat outputFormat)
    {
        _outputFormat = outputFormat;
    }

    /**
     * Gets the output format.
     *
     * @return the output format
     */
    public JweOutputFormat getOutputFormat()
    {
        return _outputFormat;
    }

    /**
     * Sets the JSON key.
     *
     * @param jsonKey the new JSON key
     */
    public void setJsonKey(final String jsonKey)
    {
        _jsonKey = jsonKey;
    }

    /**
     * Gets the JSON key.
     *
     * @return the JSON key
     */
    public String getJsonKey()
    {
        return _jsonKey;
    }

    /**
     * Sets the attribute name.
     *
     * @param attributeName the new attribute name
     */
    public void setAttributeName(final String attributeName)
    {
        _attributeName = attributeName;
    }

    /**
     * Gets the attribute name.
     *
     * @return the attribute name
     */
    public String getAttributeName()
    {
        return _attributeName;
    }

    /**
     * Sets the encryption policy.
     *
     * @param encryptionPolicy the encryption policy
     */
    public void setEncryptionPolicy(final String encryptionPolicy)
    {
        _encryptionPolicy = encryptionPolicy;
    }

    /**
     * Gets the encryption policy.
     *
     * @return the encryption policy
     */
    @DependsOn(type = EncryptionPolicy.class)
    public String getEncryptionPolicy()
    {
        return _encryptionPolicy;
    }

    @Override
    public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException, ConstraintException
    {
        try
        {
            // The cipher gets this task, so it reads the algorithms, headers, key id and policy
            // from the getters above. Encryption always completes before anything is written out.
            outputJwe(funnel, state, _jweService.encrypt(this, funnel, state));
        }
        catch (final DataFunnelExportException e)
        {
            // An export failure reaches the caller as a ProcessException.
            throw new ProcessException(e);
        }
        catch (final JSONException e)
        {
            // A JSON error raised while writing the output reaches the caller as a
            // ProcessException.
            throw new ProcessException(e);
        }
    }

    /**
     * Outputs the specified JWE into the funnel in the specified way.
     *
     * @param funnel the funnel
     * @param processState the process state
     * @param jwe the token
     * @throws JSONException if the output format is JSON and there is an issue writing the object.
     */
    private void outputJwe(final DataFunnel funnel, final ProcessState processState, final String jwe) throws JSONException
    {
        // Debugging
        if (LW.isFineEnabled())
        {
            // Parsed only to log the decoded headers
            final JweCompactConsumer consumer = new JweCompactConsumer(jwe);
            // The token is parsed only when fine logging is on, so the parse cost is not paid
            // otherwise. Parsing assumes compact serialization.
            LW.fine("TASK_JWE_ENCRYPTION_GENERATION", consumer.getDecodedJsonHeaders());
        }

        // _outputFormat must be set before execute runs; a switch on a null enum throws
        // NullPointerException.
        switch (_outputFormat)
        {
            case JSON:
                // The funnel content is replaced by a one-key object, e.g. {"<jsonKey>": "<compact
                // JWE>"}.
                final JSONObject json = new JSONObject();
                json.put(_jsonKey, jwe);
                funnel.setJson(json);
                if (LW.isFineEnabled())
                {
                    LW.fine("TASK_JWE_ENCRYPTION_OUTPUT_JSON", json.toString());
                }
                break;
            case ATTRIBUTE:
                // In this mode the funnel content is left as it was; only the attribute receives
                // the token.
                processState.setAttribute(_attributeName, (Object) jwe);
                if (LW.isFineEnabled())
                {
                    // This logs the full token together with the attribute name.
                    LW.fine("TASK_JWE_ENCRYPTION_OUTPUT_ATTRIBUTE", new String[] {_attributeName, jwe});
                }
                break;
            // Any format other than JSON or ATTRIBUTE replaces the funnel content with the UTF-8
            // bytes of the compact token.
            default:
                funnel.setBytes(StringUtils.getUtf8Bytes(jwe));
        }
    }

    @Override
    public String getTaskName()
    {
        return LOGGING.getString("TL_TASK_JWE_ENCRYPTION");
    }

    @Override
    public boolean supportsStreaming()
    {
        // Output replaces the funnel content in one piece, so this task does not stream.
        return false;
    }

    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        final Map<String, String> map = super.getDisplayParameterMap();
        // An unset policy is shown as an empty string rather than null.
        map.put(ManagedObjectUtil.getClassDisplayType(EncryptionPolicy.class), StringUtils.nullToEmpty(_encryptionPolicy));
        // The stored value is a JWA name, but the localized label is shown. A null or unknown name
        // matches no constant and shows as "".
        map.put(LOGGING.getString("TASK_JWE_ENCRYPTION_ALGORITHM"), Arrays.stream(JweAlgorithm.values())
                .filter(algorithm -> algorithm.getJwaName().equals(_algorithm)).map(algorithm -> LOGGING.getString(algorithm.getMessageKey())).findFirst().orElse(""));
        map.put(LOGGING.getString("TASK_JWE_ENCRYPTION_ENCRYPTION_ALGORITHM"), Arrays.stream(JweEncryptionAlgorithm.values())
                .filter(algorithm -> algorithm.getJwaName().equals(_encryptionAlgorithm)).map(algorithm -> LOGGING.getString(algorithm.getMessageKey())).findFirst().orElse(""));
        // Always shown as compact, since no other serialization setting exists on this task.
        map.put(LOGGING.getString("TASK_JWE_ENCRYPTION_SERIALIZATION"), LOGGING.getString("TASK_JWE_ENCRYPTION_COMPACT_SERIALIZATION"));
        map.put(LOGGING.getString("TASK_JWE_ENCRYPTION_MEDIA_TYPE"), _mediaType);
        map.put(LOGGING.getString("TASK_JWE_ENCRYPTION_KEY_ID"), _keyId);
        // Objects.equals lets a null setting match a constant whose getJweAlgorithm() is null. If
        // nothing matches, the NONE label is shown instead of "".
        map.put(LOGGING.getString("TASK_JWE_ENCRYPTION_COMPRESSION_ALGORITHM"), Arrays.stream(JweCompressionAlgorithm.values())
                .filter(algorithm -> Objects.equals(algorithm.getJweAlgorithm(), _compressionAlgorithm)).map(algorithm -> LOGGING.getString(algorithm.getMessageKey())).findFirst()
                .orElse(LOGGING.getString(JweCompressionAlgorithm.NONE.getMessageKey())));
        // A null format shows as "" so the display map can still be built before the task is
        // configured.
        final String outputForamtText = _outputFormat == null ? "" : LOGGING.getString(_outputFormat.getMessageKey());
        map.put(LOGGING.getString("TASK_JWE_ENCRYPTION_OUTPUT_FORMAT"), outputForamtText);
        // Only the target setting that belongs to the chosen format is listed.
        if (JweOutputFormat.JSON == _outputFormat)
        {
            map.put(LOGGING.getString("TASK_JWE_ENCRYPTION_OUTPUT_JSON_KEY"), _jsonKey);
        }
        else if (JweOutputFormat.ATTRIBUTE == _outputFormat)
        {
            map.put(LOGGING.getString("TASK_JWE_ENCRYPTION_OUTPUT_ATTRIBUTE_NAME"), _attributeName);
        }
        map.put(LOGGING.getString("TASK_JWE_ENCRYPTION_ADDITIONAL_HEADERS"), _additionalHeaders);
        return map;
    }

    @Override
    public JweEncryptionTask clone()
    {
        // Every field is a String, an enum or the final cipher, and changes only through
        // reassignment. No deep copy is done, so the clone keeps the same cipher.
        return (JweEncryptionTask) super.clone();
    }
}
