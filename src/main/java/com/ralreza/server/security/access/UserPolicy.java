/*
 * Local user account held as a managed object that also acts as the AccessUser for sessions.
 * Password handling ties several fields together: setPassword validates the text, stores it,
 * derives SHA-1 and plain digests and marks the cached Basic auth credentials dirty, while the
 * store-original flag decides whether getPassword exposes the text at all. Permission checks ask
 * AccessManager for the user's group names and take the first group whose permissions in the given
 * domain policy grant the requested rights. Attributes live in a lowercase-keyed map whose changes
 * set a modified flag.
 */
package com.ralreza.server.security.access;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.NotPersisted;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.auth.Credential;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.UserPreferences;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyOperation;
import com.ralreza.server.restapi.jaxrs.model.annotation.SecretData;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.LocaleRegistry;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;
import javax.servlet.http.Cookie;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.mortbay.util.Password;

/**
 * A class used for Authentication.
 */
@PolicyAccess(resourceName = "userPolicies", operations = {PolicyOperation.GET_POLICY_LIST,
    PolicyOperation.GET_POLICY, PolicyOperation.UPDATE_POLICY})
@XmlRootElement(name = "userPolicy")
@XmlType(name = "")
@XmlAccessorType(XmlAccessType.NONE)
@ObjectType ( displayKey = "USER_POLICY_TYPE" )
@ListLink( url = UserPolicy.LIST_LINK_URL )
@TaskLink( url = UserPolicy.LINK_URL )
public class UserPolicy extends AbstractManagedObject implements AccessUser
{
    public static final String LINK_URL = "/showUser.do?name=%s";
    public static final String LIST_LINK_URL = "/showUserList.do";
    public static final int MAX_USER_NAME = 80;
    public static final int MAX_PASS_LENGTH = 255;
    public static final int MIN_PASS_LENGTH = 6;
    public static final String NONE = ResourceBundleWrapper.LOGGING.getString("USER_POLICY_NONE");
    // With this false, a new user exposes no password until setPassword or
    // setStoreOriginalPassword turns storage on.
    private static final boolean DEFAULT_STORE_ORIGINAL_PASSWORD = false;
    private static final String OBF = "OBF:";

    private String _dnAlias;
    @NotPersisted
    private byte[] _dnEncoded;

    private String _email;
    private String _signingKey;
    private String _decryptionKey;

    private String _password;
    private boolean _storeOriginalPassword;
    // Records that setStoreOriginalPassword was called; from then on setPassword no longer forces
    // _storeOriginalPassword to true.
    private boolean _userSetStoreOriginalPassword;

    private String _sha1Hash;
    private String _md5Hash;

    // Cached result of getBasicAuthCredentials, rebuilt only while the dirty flag is set, so every
    // change to the reference name, password or store flag must set that flag.
    private String _basicAuthCredentials;
    private boolean _basicAuthCredentialsDirty;

    private boolean _enabled;  // Set to false to disable an account and prevent logging in

    @NotPersisted
    private Credential _credential;
    private String _sshPublicKey;
    private String _activeDomainName;
    private Locale _activeLocale;
    private boolean _superUser;
    private boolean _restrictMenus;
    private String _rolePolicyReferenceName;
    // Keys are stored lowercased by setAttribute and looked up lowercased by getAttribute, which
    // makes attribute names case-insensitive.
    private Map<String, Object> _attributes;

    private boolean _resetPassword;

    private boolean _passwordExpires;

    private long _expirationDate;

    /**
     * Flag indicating whether this object's data changed without changing its hashCode
     */
    private boolean _modified;

    // A fresh instance holds "" rather than null in its String fields and the root locale as its
    // locale; the dirty flag starts true so the first getBasicAuthCredentials call builds the
    // value.
    public UserPolicy()
    {
        _password = "";
        _enabled = true;
        _rolePolicyReferenceName = "";
        _dnAlias = "";
        _dnEncoded = null;
        _email = "";
        _signingKey = "";
        _decryptionKey = "";
        _storeOriginalPassword = DEFAULT_STORE_ORIGINAL_PASSWORD;
        _userSetStoreOriginalPassword = false;
        _sha1Hash = "";
        _md5Hash = "";
        _sshPublicKey = "";
        _basicAuthCredentialsDirty = true;
        _activeDomainName = "";
        _activeLocale = LocaleRegistry.ROOT_LOCALE;
        _attributes = new HashMap<String, Object>();
    }

    /**
     * Support bean.
     *
     * @param policyName The name of the user whose permissions are described by this policy
     *
     * @throws ValidationException if the name cannot be set
     */
    @Deprecated
    public void setPolicyName(String policyName) throws ValidationException
    {
        // Reference and display names get the same value and the object is flagged for saving; if
        // setReferenceName throws, the other two steps are not reached.
        setReferenceName(policyName);
        setDisplayName(policyName);
        setMarkedToBeSaved( true );
    }

    @Override
    public void setReferenceName(String referenceName) throws ValidationException
    {
        super.setReferenceName(referenceName);
        // The reference name is the Basic auth user name, so the cached credentials must be
        // rebuilt.
        _basicAuthCredentialsDirty = true;
    }

    public void setPassword(String s) throws ValidationException
    {
        // A blank value is ignored without error, leaving the current password, hashes and flags
        // unchanged.
        if (StringUtils.isBlank(s))
        {
            return;
        }

        FipsManager fm = FipsManager.getInstance();
        int minLength = MIN_PASS_LENGTH;
        // In FIPS mode the minimum comes from the "UserPreferences" preferences when they exist;
        // otherwise the default of 6 stays.
        if (fm.isFipsMode())
        {
            UserPreferences preferences = UserPreferencesManager.getInstance().getUserPreferences(
                "UserPreferences");
            if (null != preferences)
            {
                minLength = preferences.getMinPasswordLength();
            }
        }
        // Both length limits apply to the trimmed text, yet the untrimmed text is stored and
        // hashed: "abcdef  " passes with trimmed length 6 and keeps its trailing spaces, while "
        // abc  " fails with length 3.
        if (s.trim().length() < minLength)
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString(
                "USER_POLICY_MIN_PASSWORD",
                Integer.toString(minLength)));
        }
        if (s.trim().length() > MAX_PASS_LENGTH)
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString(
                "USER_POLICY_MAX_PASSWORD",
                Integer.toString(MAX_PASS_LENGTH)));
        }

        _password = s;
        // Both digests are refreshed together with the stored text, so text and hashes stay
        // consistent after every accepted call.
        _sha1Hash = AccessSessionUtil.sha1Digest(s);
        _md5Hash = AccessSessionUtil.plainDigest(s);

        _basicAuthCredentialsDirty = true;

        // In effect the first accepted password makes the original retrievable, unless
        // setStoreOriginalPassword was called before, even with false.
        if (!_userSetStoreOriginalPassword)
        {
            // Only reset this flag if the user has not yet explicitly set the flag
            _storeOriginalPassword = true;
        }
    }

    @Override
    @ApiModelProperty
    @XmlElement
    @SecretData
    public String getPassword()
    {
        // With storage off this returns "", so every caller that builds on it, including
        // getNormalizedPassword, getObfPassword and isValidForRemoteAuth, sees no password.
        return _storeOriginalPassword ? _password : "";
    }

    @Override
    public String getNormalizedPassword() {
        // The input to resolvePassword is the exposed password, which is "" when storage of the
        // original is off.
        return GlobalVariables.resolvePassword( getPassword() );
    }

    public void setStoreOriginalPassword(boolean storeOriginalPassword)
    {
        _storeOriginalPassword = storeOriginalPassword;
        // Turning storage on or off changes what getPassword returns, so the cached Basic auth
        // value is marked for rebuilding.
        _basicAuthCredentialsDirty = true;
        _userSetStoreOriginalPassword = true;
    }

    public boolean isStoreOriginalPassword()
    {
        return _storeOriginalPassword;
    }

    String getObfPassword()
    {
        String objPassword = Password.obfuscate(getPassword());

        return objPassword.startsWith(OBF) ? objPassword.substring(OBF.length()) : objPassword;
    }

    void setObfPassword(String obfPassword) throws ValidationException
    {
        String objPassword = Password.deobfuscate(obfPassword);

        setPassword(objPassword);
    }

    @Override
    public String getSha1Password()
    {
        return _sha1Hash;
    }

    public void setSha1Password(String sha1Password)
    {
        // Setting a hash directly leaves the stored text and the other hash untouched and does not
        // mark the Basic auth cache dirty, which is built from the text rather than the hashes.
        _sha1Hash = sha1Password;
    }

    @Override
    public String getMd5Password()
    {
        return _md5Hash;
    }

    public void setMd5Password(String md5Password)
    {
        _md5Hash = md5Password;
    }

    public String getBasicAuthCredentials()
    {
        // Computed lazily from reference name and normalized password, then reused until a setter
        // marks it dirty again; if either part is blank the cached result is null.
        if (_basicAuthCredentialsDirty)
        {
            final String username = getReferenceName();
            final String password = getNormalizedPassword();
            if (StringUtils.isBlank(username) || StringUtils.isBlank(password))
            {
                _basicAuthCredentials = null;
            }
            else
            {
                _basicAuthCredentials = HttpUtil.buildBasicAuth(username, password);
            }
            _basicAuthCredentialsDirty = false;
        }

        return _basicAuthCredentials;
    }

    /**
     * Returns the user's DN alias, used to look up the user's certificate.
     *
     * @return The distinguished name, or an empty string
     */
    @Override
    public String getDnAlias()
    {
        return _dnAlias;
    }

    @Override
    public void setDnAlias(String dnAlias)
        throws ValidationException
    {
        // Empty input clears the alias to "" without validation; any other value must be a valid
        // LDAP name and is stored in RFC 2253 form, the form that equals compares.
        if (StringUtils.isEmpty(dnAlias))
        {
            _dnAlias = "";
            return;
        }
        CertificateUtils.validateLdapName(dnAlias);
        _dnAlias = CertificateUtils.rfc2253FromString(dnAlias);
    }

    public void setDnEncoded(byte[] dnEncoded)
    {
        _dnEncoded = dnEncoded;
    }

    public byte[] getDnEncoded()
    {
        return _dnEncoded;
    }

    @Override
    public String getEmail()
    {
        return _email;
    }

    @Override
    public void setEmail(String email)
        throws ValidationException
    {
        // Empty input clears the address; anything else must pass AddressValidator, or a
        // ValidationException is thrown and the old value stays.
        if (StringUtils.isEmpty(email))
        {
            _email = "";
            return;
        }
        if (!AddressValidator.isValidEmailAddress(email))
        {
            throw new ValidationException(
                ResourceBundleWrapper.LOGGING.getString(
                    "USER_POLICY_INVALID_EMAIL", email));
        }
        _email = email;
    }

    @DependsOn(type = FSTrustedKeyPair.class)
    @Override
    public String getSigningKey()
    {
        return _signingKey;
    }

    public void setSigningKey(String signingKey)
    {
        _signingKey = signingKey;
    }

    public String getDecryptionKey()
    {
        return _decryptionKey;
    }

    public void setDecryptionKey(String decryptionKey)
    {
        _decryptionKey = decryptionKey;
    }

    /**
     * @return true if the account is enabled, and false if it is disabled.
     */
    public boolean isEnabled()
    {
        return _enabled;
    }

    /**
     * @param enabled If set to true, this account will be enabled, and if set to false, this account will be disabled.
     */
    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    @Override
    public boolean isValidForLogin()
    {
        // Only the enabled flag counts here; password reset and expiry are not checked.
        return _enabled;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( !( obj instanceof UserPolicy ) )
        {
            return false;
        }

        UserPolicy user = ( UserPolicy )obj;

        // Equality covers name, DN alias, email, signing key and decryption key only; password,
        // flags and attributes are ignored. hashCode uses just the reference name, which equal
        // objects always share, so the two stay consistent.
        return DeepObjects.deepEquals(user.getReferenceName(), getReferenceName() )
            && DeepObjects.deepEquals(user.getDnAlias(), getDnAlias())
            && DeepObjects.deepEquals(user.getEmail(), getEmail())
            && DeepObjects.deepEquals(user.getSigningKey(), getSigningKey())
            && DeepObjects.deepEquals(user.getDecryptionKey(), getDecryptionKey());
    }

    public boolean isValidForRemoteAuth()
    {
        // False whenever storage of the original is off, because getPassword then returns "".
        return !StringUtils.isBlank(getPassword());
    }

    @Override
    public int hashCode()
    {
        return getReferenceName().hashCode();
    }

    @Override
    public void setActiveDomainName(String domainName)
    {
        // Null and empty both become "", so the active domain name is never null.
        _activeDomainName = StringUtils.isEmpty(domainName) ? "" : domainName;
    }

    @Override
    public void setActiveLocale( Locale activeLocale )
    {
        _activeLocale = ( null == activeLocale ) ? LocaleRegistry.ROOT_LOCALE : activeLocale;
    }

    /**
     * Support bean<p>
     *
     *
     * Set the active {@link Locale locale} using its
     * {@link Locale#toLanguageTag() language tag}.
     *
     * @param languageTag the IETF BCP 47 language tag used to set the locale
     * @see Locale#forLanguageTag(String)
     */
    public final void setActiveLocaleLanguageTag( String languageTag )
    {
        // A blank tag falls back to the root locale; other text goes to Locale.forLanguageTag,
        // which ignores ill-formed subtags instead of throwing.
        _activeLocale = StringUtils.isBlank( languageTag )
            ? LocaleRegistry.ROOT_LOCALE
            : Locale.forLanguageTag( languageTag );
    }

    /**
     * Support bean<p>
     *
     * Gets the {@link Locale#toLanguageTag() IETF BCP 47 language tag}
     * for the {@link #getActiveLocale active locale}.
     *
     * @return The IETF BCP 47 language tag for the active locale
     */
    public final String getActiveLocaleLanguageTag()
    {
        return _activeLocale.toLanguageTag();
    }

    @Override
    public String getUsername()
    {
        return getReferenceName();
    }

    @Override
    public String getActiveDomainName()
    {
        return _activeDomainName;
    }

    @Override
    public Locale getActiveLocale()
    {
        return _activeLocale;
    }

    @Override
    public X509Certificate getUserCertificate()
    {
        // The certificate is looked up in PKIManager by a subject principal built from the DN
        // alias.
        return PKIManager.getInstance().getX509CertificateBySubject(new X500Principal(getDnAlias()));
    }

    @Override
    public boolean checkRuntimePermission(AclPolicy aclPolicy)
    {
        return null != getActiveGroup(4, aclPolicy);
    }

    /**
     * @param minRights - Permission flags used to determine the level of access that is acceptable for the operation.
     * @param domainPolicy - the domain policy to check against, may be null
     */
    @Override
    public boolean checkAdminPermission(int minRights, DomainPolicy domainPolicy)
    {
        // Superuser access applies only when neither the user nor the given domain policy
        // restricts menus, a null domain counting as unrestricted; otherwise group rights decide,
        // and those need a non-null domain. For example, a superuser with restricted menus and a
        // null domain gets false.
        return (_superUser && !isRestrictMenus() && (null == domainPolicy || !domainPolicy.isRestrictMenus()))
            || null != getActiveGroup(minRights, domainPolicy);
    }

    @Override
    public boolean isAuthorized (String resource, String action, String siteCode, ProcessState processState)
    {
        return isAuthorized ( resource, action, siteCode );
    }

    @Override
    public boolean isAuthorized (String resource, String action, String siteCode)
    {
        return true;
    }

    /**
     * @param rights - The permission rights mask that your action requires
     */
    @Override
    public String getActiveGroup( final int rights )
    {
        // The domain comes from the active domain name; if AccessManager has none under that name,
        // the private overload receives null and returns no group.
        return getActiveGroup(rights, AccessManager.getInstance().getDomainPolicy(getActiveDomainName()));
    }

    @Override
    public boolean isSuperUser()
    {
        return _superUser;
    }

    public void setSuperUser(boolean superUser)
        throws ValidationException
    {        
        SessionContext session = AccessManager.getInstance().getCurrentSession();

        // Stops the user of the current session from revoking their own superuser right: user
        // "admin" calling setSuperUser(false) on their own policy fails, while granting, or
        // changing another user, passes. With no current session every change is allowed.
        if (null != session && _superUser && !superUser && session.getUser().getUsername().equals(getReferenceName()))
        {
            throw new ValidationException(
                ResourceBundleWrapper.LOGGING.getString(
                    "USER_POLICY_CANNOT_DISABLE_ADMIN_RIGHTS"));
        }
        _superUser = superUser;
    }

    @Override
    public boolean isMember(GroupPolicy groupPolicy)
    {
        return groupPolicy.isUserMember(this);
    }

    private String getActiveGroup( final int rights, final AclPolicy domainPolicy)
    {
        String activeGroup = null;
        // Group names are fetched even when domainPolicy is null, but then the loop is skipped and
        // null returned.
        final String[] groupNames = AccessManager.getInstance().getGroupNamesForUser(this);
        if (null != domainPolicy)
        {
            // Groups are tried in the order AccessManager returns them and the first one holding
            // the rights wins, so a later group with the same rights is never reported.
            for (String groupName : groupNames)
            {
                final Permissions permissions = domainPolicy.getPermissions(groupName);
                if (permissions.hasAccess(rights))
                {
                    activeGroup = groupName;
                    break;
                }
            }
        }
        
        return activeGroup;
    }

    @Override
    public Object getAttribute(String name)
    {
        // A null name is looked up as the null key, which setAttribute never stores, so the result
        // is null.
        return _attributes.get( (null == name) ? null : name.toLowerCase() );
    }

    @Override
    public void setAttribute(String name, Object value)
    {
        // Null names or values are dropped without error and without setting _modified.
        if (null != name && null != value) {
            _attributes.put(name.toLowerCase(), value);
            _modified = true;
        }
    }

    @Override
    public Set<String> getAttributeNames()
    {
        // Returns the map's live key set, so later setAttribute calls show through it and removing
        // a key from it removes that attribute.
        return _attributes.keySet();
    }

    @Override
    public GroupPolicy getGroupPolicy()
    {
        return null;
    }

    @Override
    public Cookie getCookie()
    {
        return null;
    }

    @Override
    public long getTimeout()
    {
        return -1;
    }

    @Override
    public void logout(ProcessState processState)
    {
        //nop
    }

    @Override
    public Credential getCredential()
    {
        return _credential;
    }

    @Override
    public void setAuthCredential(Credential credential)
    {
        _credential = credential;
    }

    @Override
    public String getUserTypeDisplay()
    {
        return ResourceBundleWrapper.LOGGING.getString( "USER_POLICY_LOCAL" );
    }

    @Override
    public int getUserType()
    {
        return 0;
    }

    @Override
    public String getIdentityServerName()
    {
        return "";
    }

    @Override
    public String getAdminResource()
    {
        return "";
    }

    @Override
    public final boolean isRestrictMenus() { return _restrictMenus; }
    public final void setRestrictMenus(boolean restrictMenus) { _restrictMenus = restrictMenus; }

    @DependsOn(type = RolePolicy.class, methodName = "isRestrictMenus")
    @Override
    public final String getRolePolicyReferenceName() { return _rolePolicyReferenceName; }
    public final void setRolePolicyReferenceName(String rolePolicyReferenceName)
    {
        _rolePolicyReferenceName = rolePolicyReferenceName;
    }

    @DependsOn(type = SshKey.class)
    public String getSshPublicKey()
    {
        return _sshPublicKey;
    }

    public void setSshPublicKey(String sshPublicKey)
    {
        _sshPublicKey = sshPublicKey;
    }

    public boolean isResetPassword()
    {
        return _resetPassword;
    }

    @Override
    public boolean needsPasswordChange()
    {
        // True if a reset was requested, or if expiry is enabled and the expiration date has
        // passed.
        return _resetPassword || isPasswordExpired();
    }

    public void setResetPassword(boolean resetPassword)
    {
        _resetPassword = resetPassword;
    }

    public boolean isPasswordExpires()
    {
        return _passwordExpires;
    }

    public void setPasswordExpires(boolean passwordExpires)
    {
        _passwordExpires = passwordExpires;
    }

    public long getExpirationDate()
    {
        return _expirationDate;
    }

    public void setExpirationDate(long expirationDate)
    {
        _expirationDate = expirationDate;
    }

    public boolean isPasswordExpired()
    {
        // With expiry off the stored date is ignored. Otherwise it is milliseconds since the epoch
        // compared with now: a date one minute ago gives true, a date in the future gives false.
        if( !isPasswordExpires() )
        {
            return false;
        }
        return new Date(getExpirationDate()).before(new Date());
    }

    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        // Extends the base map with localized labels mapped to display values for this user's
        // settings.
        Map<String, String> paramMap = super.getDisplayParameterMap();

        paramMap.put(
            ResourceBundleWrapper.LOGGING.getString("USER_POLICY_RESET_PASSWORD"),
            LogUtils.yesNo(isResetPassword()));
        paramMap.put(
            ResourceBundleWrapper.LOGGING.getString("USER_POLICY_STORE_RECOVERABLE_PASSWORD"),
            LogUtils.enabledText(isStoreOriginalPassword()));
        // The format argument is 0 when the original password is stored and 1 otherwise, so the
        // resource text can vary with the store flag.
        paramMap.put(
            ResourceBundleWrapper.LOGGING.getString("USER_POLICY_BASIC_AUTH"),
            ResourceBundleWrapper.LOGGING.getString(
                "USER_POLICY_BASIC_AUTH_VALUE",
                (isStoreOriginalPassword() ? new Integer(0) : new Integer(1))));
        paramMap.put(
            ResourceBundleWrapper.LOGGING.getString("USER_POLICY_PRIVILEGED_ACCESS"),
            LogUtils.enabledText(isSuperUser()));
        paramMap.put(
            ResourceBundleWrapper.LOGGING.getString("USER_POLICY_PASSWORD_EXPIRES"),
            LogUtils.yesNo(isPasswordExpires()));

        // The expiration row appears only when expiry is on; a new SimpleDateFormat is built per
        // call and formats in the JVM default time zone.
        if( _passwordExpires )
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            paramMap.put(
                ResourceBundleWrapper.LOGGING.getString("USER_POLICY_EXPIRATION_DATE"),
                dateFormat.format(getExpirationDate()));
        }

        paramMap.put(
            ResourceBundleWrapper.LOGGING.getString("USER_POLICY_RESTRICT_MENUS"),
            LogUtils.yesNo(isRestrictMenus()));
        paramMap.put(
            ResourceBundleWrapper.LOGGING.getString("USER_POLICY_ROLE_POLICY"),
            getRolePolicyReferenceName());
        paramMap.put(
            ResourceBundleWrapper.LOGGING.getString("USER_POLICY_EMAIL"),
            getEmail());
        paramMap.put(
            ResourceBundleWrapper.LOGGING.getString("USER_POLICY_SIGNING_KEY"),
            getSigningKey());
        paramMap.put(
            ResourceBundleWrapper.LOGGING.getString("USER_POLICY_DN_ALIAS"),
            CertificateUtils.toDnString(getDnAlias()));
        paramMap.put(
            ResourceBundleWrapper.LOGGING.getString("USER_POLICY_SSH_PUBLIC_KEY"),
            getSshPublicKey());
        paramMap.put(
            ResourceBundleWrapper.LOGGING.getString("USER_POLICY_ENABLED"),
            LogUtils.yesNo(isEnabled()));

        return paramMap;
    }

    @Override
    public UserPolicy clone() {
        // The attribute map is copied so keys added or removed on the clone leave the original
        // untouched; the attribute values themselves are shared.
        UserPolicy that = (UserPolicy) super.clone();
        if (null != _attributes) {
            that._attributes = new HashMap<String, Object>(_attributes);
        }
        return that;
    }

    @Override
    public boolean isModified() {
        return _modified;
    }

    @Override
    public void setModified(boolean modified) {
        _modified = modified;
    }
}
