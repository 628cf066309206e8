package com.ralreza.server.security;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Managed PGP policy. It holds one mode (encrypt, decrypt, sign, verify or a combination), the key
 * aliases that mode uses, and output options: ASCII armor, RFC 1991 or RFC 2440 format, and an
 * output file extension.
 */
@ObjectType(displayKey = "PGP_POLICY_TYPE")
@TaskLink(url = "/showPgpPolicy.do?name=%s")
@ListLink(url = "/showPgpList.do")
public class PgpPolicy
        extends AbstractManagedObject
{
    public static final String LINK_URL = "/showPgpPolicy.do?name=%s";
    public static final String LIST_LINK_URL = "/showPgpList.do";
    
    /**
     * Policy modes stored in _policyType. The type-label switches cover exactly 0 to 5, and any
     * other value yields an empty label. A new policy starts at 0, which is encrypt.
     */
    public static final int TYPE_ENCRYPT        = 0;
    public static final int TYPE_DECRYPT_VERIFY = 1;
    public static final int TYPE_VERIFY         = 2;
    public static final int TYPE_SIGN           = 3;
    public static final int TYPE_SIGN_ENCRYPT   = 4;
    public static final int TYPE_DECRYPT        = 5;
    
    /**
     * Placeholder alias meaning no key has been chosen yet. Key and sign-key validation reject it,
     * and dependency lookups skip it.
     */
    public static final String DEFAULT_KEY_ALIAS =
            ResourceBundleWrapper.LOGGING.getString("PGPPOL_DEFAULT_KEY_ALIAS");
    
    public static final String YES = ResourceBundleWrapper.LOGGING.getString("PGPPOL_YES");
    public static final String NO  = ResourceBundleWrapper.LOGGING.getString("PGPPOL_NO");
    
    public static final int ARMOR_INT_TRUE  = 1;
    public static final int ARMOR_INT_FALSE = 0;
    
    private static final boolean DEFAULT_ASCII_ARMOR = false;
    
    /**
     * Zero to three ASCII letters or digits, so the empty string also matches.
     */
    public static final String FILE_EXT_REGEX = "[a-zA-Z0-9]{0,3}";
    
    private static final String ERR_COMMENT_OVERFLOW =
            ResourceBundleWrapper.LOGGING.getString("PGPPOL_COMMENT_OVERFLOW");
    
    /**
     * Shared zero-length array, so a new policy has no aliases without holding null.
     */
    private static final String[] DUMMY_STRING_ARRAY = new String[0];
    
    /**
     * String array holding all of the key aliases.
     */
    private String[] _keyAliasArray;
    
    /**
     * Specifies the alias used for digital signatures.
     */
    private String _signKeyAlias;
    
    /**
     * Specifies whether plaintext encryption results are Base64
     * Encoded and given PGP headers
     */
    private boolean _useAsciiArmor;
    
    /**
     * Specifies the PGP policy type whether encrypt,
     * decrypt, sign, or verify
     */
    private int _policyType;
    
    /**
     * Specifies the comment included by the user to describe the
     * policy.
     */
    private String _comment;
    
    /**
     * Date the policy was created
     */
    private long _dateCreated;
    
    /**
     * Date the policy was last modified
     */
    private long _dateModified;
    
    /**
     * Indicates if the RFC 1991 compatible format should be generated (RFC 2440 - false, RFC 1991 - true)
     */
    private boolean _generateCompatibleFormat;
    
    /**
     * Desired output file extension.
     */
    private String _fileExtension;
    
    /**
     * Indicates whether a signer key is specified for verification.
     */
    private boolean _specifySignerKey;
    
    public static final int RFC2440_ENCODE_INT = 0;
    public static final int RFC1991_ENCODE_INT = 1;
    
    public static final String RFC2440_ENCODE_STR =
            ResourceBundleWrapper.LOGGING.getString("PGPPOL_RFC2440_ENCODE");
    
    public static final String RFC1991_ENCODE_STR =
            ResourceBundleWrapper.LOGGING.getString("PGPPOL_RFC1991_ENCODE");
    
    /**
     * Parallel arrays. The int at each index must stay paired with the label at the same index,
     * because getEncodingTypeInt maps one to the other by position.
     */
    public static final int[] ENCODING_INT_ARRAY  = { RFC2440_ENCODE_INT, RFC1991_ENCODE_INT };
    public static final String[] ENCODING_STR_ARRAY = { RFC2440_ENCODE_STR, RFC1991_ENCODE_STR };
    
    public static final List<String> ENCODING_TYPE_LIST;
    
    static {
        // Read-only list of the encoding labels, in ENCODING_STR_ARRAY order. Adding a format
        // means extending both parallel arrays.
        int length = ENCODING_STR_ARRAY.length;
        List<String> tempList = new ArrayList<String>(length);
        
        tempList.addAll(Arrays.asList(ENCODING_STR_ARRAY).subList(0, length));
        
        ENCODING_TYPE_LIST = Collections.unmodifiableList(tempList);
    }
    
    /**
     * Constructs an instance of PgpPolicy
     */
    public PgpPolicy() {
        try {
            // A generated name serves as both reference and display name until either is changed.
            // If generation fails, the stack trace is printed and construction still completes.
            String referenceName = ManagedObjectSupport.generateName(getClass());
            
            setReferenceName(referenceName);
            setDisplayName(referenceName);
        } catch (ValidationException ex) {
            ex.printStackTrace();
        } catch (ManagerException ex) {
            ex.printStackTrace();
        }
        
        // Start with no key aliases and the placeholder sign alias. As a result,
        // validateSignKeyAlias fails for decrypt-verify and sign-encrypt policies until a real
        // sign key is set.
        this._keyAliasArray   = DUMMY_STRING_ARRAY;
        this._signKeyAlias    = DEFAULT_KEY_ALIAS;
        this._useAsciiArmor   = DEFAULT_ASCII_ARMOR;
        
        // One reading of the clock, so creation and modification times start identical.
        long curentTimeMillis = System.currentTimeMillis();
        
        setCreationDate(curentTimeMillis);
        setModificationDate(curentTimeMillis);
    }
    
    /**
     * Sets the key alias field
     * @param keyAlias The key alias
     * @throws ValidationException If the key alias is null, empty when trimmed, or the default key alias
     */
    public void setKeyAlias(String keyAlias) throws ValidationException {
        // Rejects null, blank and the placeholder alias. The message repeats the policy type label
        // in both of its placeholders.
        if ((keyAlias == null) || keyAlias.trim().equals("") || keyAlias.equals(DEFAULT_KEY_ALIAS)) {
            String policyType = getPolicyTypeString();
            
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("PGPPOL_SELECT_KEY",
                    new Object[] { policyType, policyType }));
        }
        
        // Replaces every existing alias with this single one.
        String[] keyAliasArray = { keyAlias };
        
        this.setKeyAliasArray(keyAliasArray);
        
        // Only this setter marks the policy for saving; calling setKeyAliasArray alone does not.
        this.setMarkedToBeSaved(true);
    }
    
    /**
     * Sets the key alias field
     * @param keyAliasArray The key alias array
     * @throws ValidationException If the key alias array is null or empty
     */
    public void setKeyAliasArray(String[] keyAliasArray) throws ValidationException {
        // Only the array itself is checked; null or placeholder entries inside it are accepted.
        // For sign-encrypt the first message placeholder names encryption, because the signature
        // key is checked separately in validateSignKeyAlias.
        if ((keyAliasArray == null) || (keyAliasArray.length == 0)) {
            String policyType = getPolicyTypeString();
            
            throw new ValidationException(
                    ResourceBundleWrapper.LOGGING.getString("PGPPOL_SELECT_KEY",
                            new Object[] {
                                    (_policyType == TYPE_SIGN_ENCRYPT) ?
                                            ResourceBundleWrapper.LOGGING.getString("PGPPOL_ENCRYPTION") :
                                            policyType,
                                    policyType
                            }));
        }
        
        // Copied so later changes to the caller's array do not alter the policy.
        this._keyAliasArray = keyAliasArray.clone();
    }
    
    /**
     * Returns a copy of the key aliases which identify the keys in the keystore
     * @return The key aliases
     */
    public String[] getKeyAliasArray() {
        // Returns a copy, so callers cannot change the stored aliases.
        return this._keyAliasArray.clone();
    }
    
    /**
     * Returns the non-default, non-empty key aliases this policy depends on
     * @return The key aliases
     */
    @DependsOn(type=PgpKeyPolicyMap.class)
    public List<String> getDependencyKeyAliases() {
        // Skips the placeholder, null and empty aliases, so only real key aliases become
        // dependencies. The placeholder test tolerates null, so the order of the two checks does
        // not matter.
        List<String> keyAliases = new ArrayList<String>();
        
        for (String keyAlias : _keyAliasArray) {
            if (isNonDefaultKeyPair(keyAlias) && !StringUtils.isEmpty(keyAlias)) {
                keyAliases.add(keyAlias);
            }
        }
        
        return keyAliases;
    }
    
    /**
     * Returns a formatted output of all of the key aliases
     * @return The key aliases
     */
    public String getKeyAliases() {
        // Example: {"a", "b"} gives "a, b"; no aliases give "".
        if ((_keyAliasArray == null) || (_keyAliasArray.length == 0)) {
            return "";
        }
        
        StringBuilder keyAliases = new StringBuilder();
        
        keyAliases.append(_keyAliasArray[0]);
        
        for (int i = 1; i < _keyAliasArray.length; i++) {
            keyAliases.append(", ");
            keyAliases.append(_keyAliasArray[i]);
        }
        
        return keyAliases.toString();
    }
    
    /**
     * Returns the first key alias
     * @return The first key alias
     */
    public String getFirstKeyAlias() {
        // Returns an empty string, not null, when no alias is set, which is the state of a new
        // policy.
        if ((_keyAliasArray == null) || (_keyAliasArray.length == 0)) {
            return "";
        }
        
        return _keyAliasArray[0];
    }
    
    /**
     * Sets the key alias field used in digital signatures
     * @param signKeyAlias The key alias used in digital signatures
     */
    public void setSignKeyAlias(String signKeyAlias) {
        // Not validated here; validateSignKeyAlias checks it when the mode needs a sign key.
        _signKeyAlias = signKeyAlias;
    }
    
    /**
     * Validates the sign key alias field
     * @throws ValidationException If the sign key alias is null, empty or the default key alias
     */
    public void validateSignKeyAlias() throws ValidationException {
        // If necessary, check the sign key alias
        if (((_policyType == TYPE_DECRYPT_VERIFY) || (_policyType == TYPE_SIGN_ENCRYPT)) &&
                (StringUtils.isEmpty(_signKeyAlias) || _signKeyAlias.equals(DEFAULT_KEY_ALIAS))) {
            // Only decrypt-verify and sign-encrypt need a sign key; other modes pass whatever it
            // holds. The first placeholder names signature for sign-encrypt and verification for
            // decrypt-verify.
            throw new ValidationException(
                    ResourceBundleWrapper.LOGGING.getString("PGPPOL_SELECT_KEY",
                            new Object[] {
                                    ((_policyType == TYPE_SIGN_ENCRYPT) ?
                                            ResourceBundleWrapper.LOGGING.getString("PGPPOL_SIGNATURE") :
                                            ResourceBundleWrapper.LOGGING.getString("PGPPOL_VERIFICATION")),
                                    getPolicyTypeString() }));
        }
    }
    
    /**
     * Returns the key alias used in digital signatures
     * @return The key alias used in digital signatures
     */
    @DependsOn(type=PgpKeyPolicyMap.class, methodName="isNonDefaultSignEncrypt")
    public String getSignKeyAlias() {
        return _signKeyAlias;
    }
    
    /**
     * Returns whether ASCII armor is used.
     * @return whether ASCII armor is used.
     */
    public boolean isUseAsciiArmor() {
        return _useAsciiArmor;
    }
    
    /**
     * Sets whether to enable or disable ASCII base64 encoding header information wrappers around all output.
     * @param useAsciiArmor indicates whether to enable or disable ASCII base64 encoding header information
     *                      wrappers around all output.
     */
    public void setUseAsciiArmor(boolean useAsciiArmor) {
        _useAsciiArmor = useAsciiArmor;
    }
    
    /**
     * Returns the policy type, whether encrypt, decrypt, sign, or verify.
     */
    public int getPolicyType() {
        return _policyType;
    }
    
    /**
     * Label used in validation messages, while getModeString supplies the Mode text for
     * toString and the display map. Both return "" for an unknown type.
     */
    public String getPolicyTypeString() {
        switch(_policyType) {
            case TYPE_ENCRYPT       : return ResourceBundleWrapper.LOGGING.getString("PGPPOL_ENCRYPTION");
            case TYPE_DECRYPT_VERIFY: return ResourceBundleWrapper.LOGGING.getString("PGPPOL_DECRYPTION_VERIFICATION");
            case TYPE_VERIFY        : return ResourceBundleWrapper.LOGGING.getString("PGPPOL_VERIFICATION");
            case TYPE_SIGN          : return ResourceBundleWrapper.LOGGING.getString("PGPPOL_SIGNATURE");
            case TYPE_SIGN_ENCRYPT  : return ResourceBundleWrapper.LOGGING.getString("PGPPOL_SIGN_ENCRYPT");
            case TYPE_DECRYPT       : return ResourceBundleWrapper.LOGGING.getString("PGPPOL_DECRYPTION");
            default                 : return "";
        }
    }
    
    public String getModeString() {
        switch(_policyType) {
            case TYPE_ENCRYPT       : return ResourceBundleWrapper.LOGGING.getString("PGPPOL_ENCRYPT");
            case TYPE_DECRYPT_VERIFY: return ResourceBundleWrapper.LOGGING.getString("PGPPOL_DECRYPT_VERIFY");
            case TYPE_VERIFY        : return ResourceBundleWrapper.LOGGING.getString("PGPPOL_VERIFY");
            case TYPE_SIGN          : return ResourceBundleWrapper.LOGGING.getString("PGPPOL_SIGN");
            case TYPE_SIGN_ENCRYPT  : return ResourceBundleWrapper.LOGGING.getString("PGPPOL_SIGN_ENCRYPT");
            case TYPE_DECRYPT       : return ResourceBundleWrapper.LOGGING.getString("PGPPOL_DECRYPT");
            default                 : return "";
        }
    }
    
    /**
     * Sets the policy type
     * @param policyType The policy type
     */
    public void setPolicyType(int policyType) {
        // No range check. Values outside 0 to 5 produce empty type labels and match none of the
        // mode-specific branches.
        _policyType = policyType;
    }
    
    /**
     * Returns the comment entered by the user when constructing the policy.
     * @return The comment entered by the user when constructing the policy.
     */
    public String getComment() {
        return _comment;
    }
    
    /**
     * Sets the user defined comment associated with the policy.
     * @param comment a user defined comment associated with the policy.
     * @throws ValidationException Throws if the comment is over the maximum length
     */
    public void setComment(String comment) throws ValidationException {
        // Up to 1024 characters is accepted and 1025 is rejected. The comment must not be null,
        // since its length is read before any check.
        if (comment.length() > 1024) {
            throw new ValidationException(ERR_COMMENT_OVERFLOW);
        }
        
        _comment = comment;
    }
    
    /**
     * Returns the date the object was created in milliseconds.
     * @return the date the object was created in milliseconds.
     */
    public long getCreationDate() {
        return _dateCreated;
    }
    
    /**
     * Sets the date the object was created in milliseconds.
     * @param dateCreated the date the object was created in milliseconds.
     */
    public void setCreationDate(long dateCreated) {
        _dateCreated = dateCreated;
    }
    
    /**
     * Returns the date the object was last modified in milliseconds.
     * @return the date the object was last modified in milliseconds.
     */
    public long getModificationDate() {
        return _dateModified;
    }
    
    /**
     * Sets the date the policy was last modified
     * @param dateModified The date the policy was last modified
     */
    public void setModificationDate(long dateModified) {
        _dateModified = dateModified;
    }
    
    /**
     * Set the flag signifying whether to use RFC 1991 compatible format or not.
     * Defaults to false (use newer standard)
     */
    public void setGenerateCompatibleFormat(boolean bCompatible) {
        _generateCompatibleFormat = bCompatible;
    }
    
    /**
     * Updates the flag signifying whether to use RFC 1991 compatible format or not.
     * Defaults to false (use newer standard)
     */
    public void setGenerateCompatibleFormat(String encodingType) {
        // Only the exact RFC 1991 label selects that format; any other string, including null,
        // selects RFC 2440.
        _generateCompatibleFormat = RFC1991_ENCODE_STR.equals(encodingType);
    }
    
    /**
     * @return if RFC 1991 flag is set or not.
     */
    public boolean getGenerateCompatibleFormat() {
        return _generateCompatibleFormat;
    }
    
    /**
     * Sets the appending file extension.
     * @param fileExtension the file extension
     */
    public void setFileExtension(String fileExtension) {
        _fileExtension = fileExtension;
    }
    
    /**
     * Returns the appending file extension.
     * @return the file extension
     */
    public String getFileExtension() {
        return _fileExtension;
    }
    
    /**
     * Indicates if any file extension is defined.
     * @return file extension is defined.
     */
    public boolean useFileExtension() {
        // A null, empty or whitespace-only extension counts as none.
        return ((_fileExtension != null) && !_fileExtension.trim().equals(""));
    }
    
    /**
     * Returns the display name of the policy.
     * @return the display name of the policy
     */
    @Override
    public @XmlTransient String getDisplayName() {
        // Overridden only to attach @XmlTransient, which keeps this property out of JAXB XML
        // binding.
        return super.getDisplayName();
    }
    
    /**
     * Returns the reference name of the policy.
     * @return the reference name of the policy
     */
    @Override
    public @XmlTransient String getReferenceName() {
        // As with getDisplayName, this property is excluded from JAXB XML binding.
        return super.getReferenceName();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PgpPolicy) {
            PgpPolicy policy = (PgpPolicy) obj;
            
            return(Objects.equals(policy.getReferenceName(), this.getReferenceName())
            && DeepObjects.areEqual(policy._keyAliasArray, this._keyAliasArray)
            && Objects.equals(policy._signKeyAlias, this._signKeyAlias)
            && DeepObjects.areEqual(policy._useAsciiArmor, this._useAsciiArmor)
            && DeepObjects.areEqual(policy._policyType, this._policyType)
            && Objects.equals(policy._comment, this._comment)
            && DeepObjects.areEqual(policy._dateCreated, this._dateCreated)
            && DeepObjects.areEqual(policy._dateModified, this._dateModified)
            && DeepObjects.areEqual(policy._generateCompatibleFormat, this._generateCompatibleFormat)
            && Objects.equals(policy._fileExtension, this._fileExtension)
            && DeepObjects.areEqual(policy._specifySignerKey, this._specifySignerKey));
        }
        
        return false;
    }
    
    /**
     * Returns a hash value representative of the policy data
     * @return the policy data hash value
     */
    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the aliases by content; passing the array into Objects.hash would
        // hash its identity instead.
        return 31 * Objects.hash(
                getReferenceName(),
                _signKeyAlias,
                _useAsciiArmor,
                _policyType,
                _comment,
                _dateCreated,
                _dateModified,
                _generateCompatibleFormat,
                _fileExtension,
                _specifySignerKey)
                + Arrays.hashCode(_keyAliasArray);
    }
    
    /**
     * Returns the policy's String representation
     * @return the policy's String representation
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        
        // Labels are padded so every "=" lines up in one column.
        out.append("\n");
        out.append("                   Name = ").append(getReferenceName()).append("\n");
        out.append("                   Mode = ").append(getModeString()).append("\n");
        // The extension and sign-key lines appear only for modes where they apply. The extension
        // shows for encrypt, sign and sign-encrypt; the sign key shows for sign-encrypt.
        if (useFileExtension()
                && ((getPolicyType() == TYPE_ENCRYPT) || (getPolicyType() == TYPE_SIGN) || (getPolicyType() == TYPE_SIGN_ENCRYPT))) {
            out.append("         File Extension = ").append(getFormattedFileExtension()).append("\n");
        }
        out.append("Certificate or Key Pair = ").append(getKeyAliases()).append("\n");
        if (getPolicyType() == TYPE_SIGN_ENCRYPT) {
            out.append("     Signature Key Pair = ").append(getSignKeyAlias()).append("\n");
        }
        out.append("        Use ASCII Armor = ").append(boolToString(isUseAsciiArmor())).append("\n");
        out.append("        Encoding Format = ").append(getEncodingType()).append("\n");
        
        out.append("               Comments = ").append(getComment()).append("\n");
        
        return out.toString();
    }
    
    /**
     * Returns the localized yes or no string for a boolean.
     *
     * @param bool a boolean
     */
    public static String boolToString(boolean bool) {
        return (bool) ? YES : NO;
    }
    
    
    /**
     * Get the encoding type based on an integer.
     *
     * @param encodingType value specifying the encoding type
     */
    public static String getEncodingTypeStr(int encodingType) {
        // Accepts only RFC2440_ENCODE_INT and RFC1991_ENCODE_INT; any other value throws
        // IllegalArgumentException.
        String encodingTypeStr;
        switch(encodingType) {
            case RFC2440_ENCODE_INT:
                encodingTypeStr = RFC2440_ENCODE_STR;
                break;
                
            case RFC1991_ENCODE_INT:
                encodingTypeStr = RFC1991_ENCODE_STR;
                break;
                
            default:
                throw new IllegalArgumentException();
        }
        
        return encodingTypeStr;
    }
    
    /**
     * Reverse of getEncodingTypeStr, matched by position in the parallel arrays. An unknown or
     * null label throws IllegalArgumentException.
     */
    public static int getEncodingTypeInt(String encodingTypeStr) {
        for (int i = 0, n = ENCODING_STR_ARRAY.length; i < n; i++) {
            if (ENCODING_STR_ARRAY[i].equals(encodingTypeStr)) {
                return ENCODING_INT_ARRAY[i];
            }
        }
        
        throw new IllegalArgumentException();
    }
    
    /**
     * retrieve local String to display encoding type.
     * @return encoding type String
     */
    public String getEncodingType() {
        // A true flag maps to the RFC 1991 label and false to RFC 2440, so this never throws.
        return getEncodingTypeStr((getGenerateCompatibleFormat()) ? RFC1991_ENCODE_INT : RFC2440_ENCODE_INT);
    }
    
    /**
     * @return the file name extension to append to the generated file
     *         or an empty string.
     */
    public String getFormattedFileExtension() {
        // Example: "pgp" on an encrypt policy gives ".pgp". Decrypt, verify and decrypt-verify
        // modes always get "". The stored value is appended untrimmed.
        return (useFileExtension() &&
                ((getPolicyType() != TYPE_DECRYPT_VERIFY) &&
                        (getPolicyType() != TYPE_VERIFY) &&
                        (getPolicyType() != TYPE_DECRYPT))) ? ("." + _fileExtension) : "";
    }
    
    /**
     * Returns all key aliases, including the signature key alias for sign &amp; encrypt policies.
     * @return all key aliases as a formatted string.
     */
    public String getAllKeyAliases() {
        // Sign-encrypt also lists the signature key through the PGPPOL_ALL_KEY_ALIASES message;
        // other modes list only the key aliases.
        if (getPolicyType() == TYPE_SIGN_ENCRYPT) {
            return ResourceBundleWrapper.LOGGING.getString("PGPPOL_ALL_KEY_ALIASES",
                    new Object[] { getKeyAliases(), getSignKeyAlias() });
        } else {
            return getKeyAliases();
        }
    }
    
    /**
     * Returns the policy display map to display on the UI.  The UI is to
     * display one display key name and value from the Map at a time.  The
     * policy properties returned are:
     * <ul>
     * <li> Name
     * <li> Mode
     * <li> Certificate or Key Pair
     * <li> Signature Key Pair (select to sign) - if Sign & Encrypt mode.
     * <li> Verify by Specified Key - if decrypt & verify mode.
     * <li> Verification Key Pair - if decrypt & verify mode and verify by specified key is true.
     * <li> File Extension (specify output file file extension) - if encrypt, sign, or sign & encrypt.
     * <li> Use ASCII Armor
     * <li> Encoding Format
     * <li> Comments
     * </ul>
     * @return the policy display map, each property may be null.
     */
    @Override
    public Map<String, String> getDisplayParameterMap() {
        // Adds entries to the superclass map. Values may be null, for example a comment that was
        // never set.
        Map<String, String> displayMap = super.getDisplayParameterMap();
        
        displayMap.put(ResourceBundleWrapper.LOGGING.getString("PGP_POLICY_MODE_PARAM"), getModeString());
        
        displayMap.put(ResourceBundleWrapper.LOGGING.getString("PGP_POLICY_CERT_OR_KEYPAIR_PARAM"), getKeyAliases());
        
        // The signature key pair entry is written for sign-encrypt here and for decrypt-verify
        // below. The two modes differ, so one entry never overwrites the other.
        if (getPolicyType() == TYPE_SIGN_ENCRYPT) {
            displayMap.put(ResourceBundleWrapper.LOGGING.getString("PGP_POLICY_SIGNATURE_KEYPAIR_PARAM"), getSignKeyAlias());
        }
        
        if(_policyType == TYPE_DECRYPT_VERIFY) {
            // Passes argument 0 when a signer key is specified and 1 when not, for the
            // PGP_POLICY_SIGNER_KEY_OPTION message.
            displayMap.put(ResourceBundleWrapper.LOGGING.getString("PGP_POLICY_SIGNER_KEY"),
                    ResourceBundleWrapper.LOGGING.getString("PGP_POLICY_SIGNER_KEY_OPTION",
                            Integer.valueOf(isSpecifySignerKey() ? 0 : 1)));
            
            if(isSpecifySignerKey()) {
                displayMap.put(ResourceBundleWrapper.LOGGING.getString("PGP_POLICY_SIGNATURE_KEYPAIR_PARAM"), getSignKeyAlias());
            }
        }
        
        displayMap.put(ResourceBundleWrapper.LOGGING.getString("PGP_POLICY_USE_ASCII_ARMOR_PARAM"),
                PgpPolicy.boolToString(this.isUseAsciiArmor()));
        
        // Same mode rule as toString: decrypt and verify modes get no extension entry.
        if (useFileExtension() &&
                ((getPolicyType() == TYPE_ENCRYPT) ||
                        (getPolicyType() == TYPE_SIGN) ||
                        (getPolicyType() == TYPE_SIGN_ENCRYPT))) {
            displayMap.put(ResourceBundleWrapper.LOGGING.getString("PGP_POLICY_APPEND_FILE_EXTENSION"),
                    getFormattedFileExtension());
        }
        
        displayMap.put(ResourceBundleWrapper.LOGGING.getString("PGP_POLICY_ENCODING_FORMAT_PARAM"),
                getEncodingType());
        
        displayMap.put(ResourceBundleWrapper.LOGGING.getString("PGP_POLICY_COMMENTS_PARAM"), getComment());
        
        return displayMap;
    }
    
    public boolean isNonDefaultSignEncrypt() {
        // True only for sign-encrypt with a sign alias other than the placeholder; a null sign
        // alias also counts as non-default. Named by the @DependsOn on getSignKeyAlias.
        return((TYPE_SIGN_ENCRYPT == _policyType) && isNonDefaultKeyPair(_signKeyAlias));
    }
    
    public boolean isNonDefaultKeyPair(String keyAlias) {
        // Only the placeholder returns false, so null counts as non-default.
        return !DEFAULT_KEY_ALIAS.equals(keyAlias);
    }
    
    /**
     * Returns the clone of this policy.
     * @return the clone of this policy
     */
    @Override
    public PgpPolicy clone() {
        // The alias array is the only mutable field, so copying it keeps the clone and the
        // original independent. The other fields are primitives or strings.
        PgpPolicy theClone = (PgpPolicy) super.clone();
        
        if (_keyAliasArray != null) {
            theClone._keyAliasArray = this._keyAliasArray.clone();
        }
        
        return theClone;
    }
    
    public boolean isSpecifySignerKey() {
        return _specifySignerKey;
    }
    
    public void setSpecifySignerKey(boolean specifySignerKey) {
        this._specifySignerKey = specifySignerKey;
    }
}
