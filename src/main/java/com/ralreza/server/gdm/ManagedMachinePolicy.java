package com.ralreza.server.gdm;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.idp.IdpGroup;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.AbstractTcpRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.ftp.FtpPolicy;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyOperation;
import com.ralreza.server.security.AbstractSslPolicy;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.MessageKeyedEnum;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the managed machine policy, which defines the server that will be operated upon by the GDM
 * machine.
 */
@TaskLink(url = "/showManagedMachine.do?referenceName=%s")
@ListLink(url = "/showManagedMachineList.do")
@ObjectType(displayKey = "MANAGED_MACHINE_POLICY_TYPE")
@XmlRootElement(name = "agent")
@XmlType(name = "")
@PolicyAccess(resourceName = "agents", privilegedOnly = true,
        operations = PolicyOperation.GET_POLICY_LIST)
public final class ManagedMachinePolicy extends AbstractManagedObject {


    // The webadmin classes that require special treatment
    private static final String CLASS_HTTP_LISTENER_POLICY = HttpListenerPolicy.class.getName();
    /**
     * Compared with EditableField.getClassName in isCommPolicy; only these classes have their comm
     * fields applied during validation.
     */
    private static final String CLASS_HTTP_REMOTE_POLICY = HttpRemotePolicy.class.getName();
    private static final String CLASS_FTP_POLICY = FtpPolicy.class.getName();
    // The webadmin communication fields that require special treatment
    private static final String FIELD_LISTENER_IP = "ListenerIp";
    /**
     * These names are compared exactly, with case counting, against EditableField.getFieldName in
     * isCommField.
     */
    private static final String FIELD_LISTENER_PORT = "ListenerPort";
    private static final String FIELD_REMOTE_IP = "RemoteServerIp";
    /**
     * Holds the same URL as the TaskLink annotation above; the two must be changed together.
     */
    public static final String LINK_URL = "/showManagedMachine.do?referenceName=%s";
    public static final String LIST_LINK_URL = "/showManagedMachineList.do";
    /**
     * Defaults used until setWebAdminPort or setGdmPort is called: 5050 for web admin and 5070 for
     * GDM.
     */
    private static final int DEFAULT_WEBADMIN_PORT = 5050;
    private static final int DEFAULT_GDM_PORT = 5070;
    /** Whether or not to create a new SslInitiationPolicy when exporting to GDM. */
    private boolean _createSslPolicy;
    /** The host name. */
    private String _hostName;
    /** The web admin port. */
    private int _webAdminPort;
    /** The GDM port. */
    private int _gdmPort;
    /** The GDM user. */
    private String _gdmUser;
    /** The GDM password. */
    private String _gdmPassword;
    /** The last time this managed machine was exported. 0 until the first export. */
    private long _timeLastExported;
    /** The signer group to use when exporting to GDM. */
    private String _signerGroup;
    /** Whether or not to ignore the hostname when authenticating when exporting to GDM. */
    private boolean _ignoreHostnameVerification;
    /**
     * Whether agents are excluded; defaults to true and is shown as yes/no in the display map.
     */
    private boolean _excludeAgents;
    /* The SslInitiationPolicy that this policy depends on (default empty) */
    private String _sslInitiationPolicy;
    /* Map of deps that should be skipped when being exported */
    private Map<String, Boolean> _depsToIgnore;
    /* A cache that maps a Class with a Boolean denoting whether or not to ignore that class */
    private Map<Class<?>, Boolean> _depsCache;
    /**
     * The list of selected editable fields.
     */
    private List<EditableField> _selectedEditables;


    /**
     * Defines allowed policy overrides, which correspond to deps.
     */
    public enum PolicyOverride implements MessageKeyedEnum<PolicyOverride> {
        /** The listener policy. */
        LISTENER(0, "POLICY_OVERRIDE_LISTENER", AbstractListenerPolicy.class),
        /** The remote policy. */
        REMOTE(1, "POLICY_OVERRIDE_REMOTE", AbstractRemotePolicy.class),
        /** The SSL policy. */
        SSL(2, "POLICY_OVERRIDE_SSL", AbstractSslPolicy.class),
        /** The ACL policy. */
        ACL(3, "POLICY_OVERRIDE_ACL", AclPolicy.class),
        /** The GROUP policy. */
        GROUP(4, "POLICY_OVERRIDE_GROUP", GroupPolicy.class),
        /** The USER policy. */
        USER(8, "POLICY_OVERRIDE_USER", UserPolicy.class),
        /** The IDP policy. */
        IDP(5, "POLICY_OVERRIDE_IDP", IdpGroup.class),
        /** The KEY policy. */
        KEY(6, "POLICY_OVERRIDE_KEY", FSTrusted.class),
        /** The database policy. */
        DATABASE(7, "POLICY_OVERRIDE_DATABASE", DatabasePolicy.class),
        /** The signer policy. */
        SIGNER_GROUP(8, "POLICY_OVERRIDE_SIGNER_GROUP", CAGroup.class),
        ;

        /**
         * Each entry's class name is the key looked up in the deps-to-ignore map when the display
         * is built.
         */
        private final int _id;
        private final String _messageKey;
        private final Class<?> _policyClass;


        /**
         * Instantiates a new policy override.
         *
         * @param id the id
         * @param key the key
         * @param policyClass the policy class
         */
        PolicyOverride(int id, String key, Class<?> policyClass) {
            _id = id;
            _messageKey = key;
            _policyClass = policyClass;
        }


        /**
         * Returns the associated Class of this enum.
         *
         * @return associated Class of this enum
         */
        public final Class<?> getPolicyClass() {
            return _policyClass;
        }


        @Override
        public int getId() {
            return _id;
        }


        @Override
        public String getMessageKey() {
            return _messageKey;
        }
    }


    /**
     * Instantiates a new managed machine policy.
     */
    public ManagedMachinePolicy() {
        // If name generation fails, the failure is logged and the object is still built, without a
        // generated name.
        try {
            String name = ManagedObjectSupport.generateName(this.getClass());
            this.setReferenceName(name);
            this.setDisplayName(name);
        }
        catch (Exception e) {
            SYSTEM_LOG.severe("GD_DEFAULT_POLICY_FAILED", e);
        }
        // Starts with an empty, non-null selection so getEditableFields and getSelectedEditables
        // can run before any edits are made.
        setSelectedEditables(new EditableField[0]);
        _hostName = "";
        _webAdminPort = DEFAULT_WEBADMIN_PORT;
        _gdmPort = DEFAULT_GDM_PORT;
        _gdmUser = "";
        _gdmPassword = "";
        _timeLastExported = 0;
        // A null signer group, together with _createSslPolicy staying false, means no
        // SslInitiationPolicy is created on export until a setter is called.
        _signerGroup = null;
        _ignoreHostnameVerification = false;
        // Agents are excluded by default.
        _excludeAgents = true;
        _sslInitiationPolicy = "";
        _depsToIgnore = new HashMap<String, Boolean>();
    }


    /**
     * Sets the policy name.
     *
     * @param policyName the new policy name
     * @throws ValidationException the validation exception
     */
    @Deprecated
    public final void setPolicyName(String policyName) throws ValidationException {
        this.setReferenceName(policyName);
        this.setDisplayName(policyName);
        setMarkedToBeSaved(true);
    }


    /**
     * Sets the host name.
     *
     * @param hostName the new host name
     * @throws ValidationException the validation exception
     */
    public final void setHostName(String hostName) throws ValidationException {

        // A null host name throws NullPointerException from trim. The trimmed value is what gets
        // validated and stored.
        if (!AddressValidator.isHostOrAddress(hostName.trim())) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_INVALID_HOST"));
        }
        // A machine cannot manage itself: a host equal to this server's management address is
        // rejected.
        if (NetworkInterfacePolicy.getNetworkInterfacePolicy().getMgmtIpAddress().equals(hostName)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_CANT_MANAGE_SELF"));
        }
        _hostName = hostName.trim();
    }


    /**
     * Gets the host name.
     *
     * @return the host name
     */
    public final String getHostName() {
        return _hostName;
    }


    /**
     * Sets the web admin port.
     *
     * @param webAdminPort the new web admin port
     * @throws ValidationException the validation exception
     */
    public final void setWebAdminPort(int webAdminPort) throws ValidationException {
        if (!AddressValidator.isValidPort(webAdminPort)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_INVALID_WA_PORT"));
        }

        _webAdminPort = webAdminPort;
    }


    /**
     * Gets the web admin port.
     *
     * @return the web admin port
     */
    public final int getWebAdminPort() {
        return _webAdminPort;
    }


    /**
     * Sets the GDM port.
     *
     * @param gdmPort the new GDM port
     * @throws ValidationException the validation exception
     */
    public final void setGdmPort(int gdmPort) throws ValidationException {
        if (!AddressValidator.isValidPort(gdmPort)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_INVALID_GDM_PORT"));
        }

        _gdmPort = gdmPort;
    }


    /**
     * Gets the GDM port.
     *
     * @return the GDM port
     */
    public final int getGdmPort() {
        return _gdmPort;
    }


    /**
     * Sets the GDM user.
     *
     * @param gdmUser the new GDM user
     * @throws ValidationException the validation exception
     */
    public final void setGdmUser(String gdmUser) throws ValidationException {
        // The name is trimmed before the checks. It may hold only letters, digits, space, =, @, .,
        // _ and -, and at most 80 characters after trimming. The pattern is checked before the
        // length.
        String newUser = StringUtils.trimToNull(gdmUser);
        if (StringUtils.isEmpty(newUser))
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_USER_BLANK"));
        if (!newUser.matches("[a-zA-Z0-9 =@._-]+"))
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_USER_INVALID"));
        if (newUser.length() > 80) {
            Object[] args = new Object[] { 80 };
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_USER_MAX", args));
        }

        _gdmUser = newUser;
    }


    /**
     * Gets the GDM user.
     *
     * @return the GDM user
     */
    public final String getGdmUser() {
        return _gdmUser;
    }


    /**
     * Adds the GDM password.
     *
     * @param gdmPassword the GDM password
     * @throws ValidationException when the password is not of a valid format.
     */
    public final void addGdmPassword(String gdmPassword) throws ValidationException {
        // Length is checked on the trimmed value, but the untrimmed value is stored or digested.
        // Example: "abcdef  " passes with 6 characters and keeps its trailing spaces, while "  abc
        // " trims to 3 and is rejected.
        if (gdmPassword.trim().length() < 6) {
            final Object[] args = new Object[] { 6 };
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_PASS_MIN", args));
        }
        else if (gdmPassword.trim().length() > 255) {
            final Object[] args = new Object[] { 255 };
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_PASS_MAX", args));
        }
        // In FIPS mode only the SHA-1 digest is kept, so getGdmPassword returns the digest, not
        // the entered text.
        if (FipsManager.getInstance().isFipsMode()) {
            _gdmPassword = AccessSessionUtil.sha1Digest(gdmPassword);
        }
        else {
            _gdmPassword = gdmPassword;
        }
    }


    /**
     * Sets the GDM password.
     *
     * @param gdmPassword the new GDM password
     */
    public final void setGdmPassword(String gdmPassword) {
        // Stores the value as given, with no length check and no digest, unlike addGdmPassword.
        _gdmPassword = gdmPassword;
    }


    /**
     * Gets the GDM password.
     *
     * @return the GDM password
     */
    public final String getGdmPassword() {
        return _gdmPassword;
    }


    /**
     * Sets the SslInitiationPolicy signer group that will be used when creating an SslPolicy to be
     * exported.
     *
     * @param signerGroup the new signer group
     */
    @Deprecated
    public final void setSignerGroup(String signerGroup) {
        // In FIPS mode an empty signer group becomes "DEFAULT", so backend authentication stays on
        // in the created policy. The substitution is logged with this policy's display name.
        if (FipsManager.getInstance().isFipsMode() && StringUtils.isEmpty(signerGroup)) {
            _signerGroup = "DEFAULT";
            SYSTEM_LOG.info("GD_MM_FIPS_SIGNER", new Object[] { getDisplayName() });
        }
        else {
            _signerGroup = signerGroup;
        }
        _createSslPolicy = true;
    }


    /**
     * Sets whether or not to ignore hostname verification when creating an SslPolicy to be
     * exported.
     */
    @Deprecated
    public final void setIgnoreHostnameVerification(boolean shouldIgnoreHostnames) {
        _ignoreHostnameVerification = shouldIgnoreHostnames;
        _createSslPolicy = true;
    }


    /**
     * Creates the ssl initiation policy that will be included in the exported GDM settings file.
     * Returns null unless the signer group or the hostname verification setting has been set.
     *
     * @return SslInitiationPolicy or null if neither setting has been set
     */
    protected SslInitiationPolicy createSslInitiationPolicy() {
        // Returns a policy only after one of the two deprecated setters has run. Nothing here
        // resets the flag once it is set.
        if (!_createSslPolicy) {
            return null;
        }
        SslInitiationPolicy policy = new SslInitiationPolicy();
        try {
            String name =
                    ManagedObjectSupport.generateNameFrom(SslInitiationPolicy.class, getDisplayName());
            policy.setReferenceName(name);
            policy.setDisplayName(name);
        }
        catch (Exception e) {
            // A failed name generation is ignored
        }
        policy.setSignerGroup(_signerGroup);
        // An empty or null signer group turns off backend authentication.
        if (StringUtils.isEmpty(_signerGroup)) {
            policy.setAuthenticateBackend(false);
        }
        // A null signer group also forces hostname verification off, even when the flag is false.
        // An empty string does not.
        if (_ignoreHostnameVerification || _signerGroup == null) {
            policy.setIgnoreHostnameVerification(true);
        }
        return policy;
    }


    /**
     * Returns the value of ExcludeAgents.
     *
     * @return the value of ExcludeAgents
     */
    public boolean isExcludeAgents() {
        return _excludeAgents;
    }


    /**
     * Sets the ExcludeAgents to the specified value.
     *
     * @param excludeAgents The value of ExcludeAgents
     */
    public void setExcludeAgents(boolean excludeAgents) {
        this._excludeAgents = excludeAgents;
    }


    /**
     * Epoch milliseconds of the last export, or 0 if never exported.
     */
    public final long getTimeLastExported() {
        return _timeLastExported;
    }


    /**
     * Convert the deps to ignore to ClassNames.
     *
     * @param fromDeps the from deps
     * @param toCache the to cache
     */
    public static final void convert(Map<String, Boolean> fromDeps, Map<Class<?>, Boolean> toCache) {
        // The classes are loaded without initialization, so no static initializers run. Names that
        // cannot be loaded are dropped from the cache, and the Boolean value is carried over
        // unchanged.
        for (Map.Entry<String, Boolean> entry : fromDeps.entrySet()) {
            String strClass = entry.getKey();
            try {
                toCache.put(Class.forName(strClass, false,
                        ManagedMachinePolicy.class.getClassLoader()), entry.getValue());
            }
            catch (ClassNotFoundException e) {
                // Classes that cannot be loaded are not included in the map.
                e.printStackTrace();
            }
        }
    }


    /**
     * Gets the deps to ignore cache.
     *
     * @return the deps to ignore cache
     */
    public final Map<Class<?>, Boolean> getDepsToIgnoreCache() {
        // The cache is built lazily from _depsToIgnore. setDepsToIgnore clears it so the next call
        // rebuilds it. Changes made directly to the map returned by getDepsToIgnore do not reach a
        // cache that is already built.
        if (_depsCache == null) {
            _depsCache = new HashMap<Class<?>, Boolean>();
            convert(_depsToIgnore, _depsCache);
        }
        return _depsCache;
    }


    /**
     * Sets the deps to ignore.
     *
     * @param depsToIgnore the new deps to ignore
     */
    public final void setDepsToIgnore(Map<String, Boolean> depsToIgnore) {
        _depsToIgnore = depsToIgnore;
        _depsCache = null;
    }


    /**
     * Gets the deps to ignore.
     *
     * @return the deps to ignore
     */
    public final Map<String, Boolean> getDepsToIgnore() {
        return _depsToIgnore;
    }


    /**
     * Sets the time last exported.
     *
     * @param timeLastExported the new time last exported
     */
    public final void setTimeLastExported(long timeLastExported) {
        _timeLastExported = timeLastExported;
    }


    /**
     * Gets the editable fields from the current GdmManager, using the selected values as default.
     * Prints errors if it is unable to find a field.
     *
     * @return a list of editable fields from the GdmManager, representing the exported value
     */
    public final synchronized List<EditableField> getEditableFields() {
        return getEditableFields(true);
    }


    /**
     * Gets the editable fields from the current GdmManager, using the selected values as default.
     * Selected fields without a match are removed from the selection.
     *
     * @param shouldLogErrors whether to log error messages
     * @return a list of editable fields from the GdmManager, representing the exported value
     */
    public final synchronized List<EditableField> getEditableFields(boolean shouldLogErrors) {
        // This call changes the selection. Selected fields with no match among the available
        // editables are removed from _selectedEditables for good. Override values are copied onto
        // the matched available fields, and the returned list is the manager's list with those
        // values applied.
        List<EditableField> failed = new java.util.LinkedList<EditableField>();
        List<EditableField> availEditables = GdmManager.getInstance().getAvailableEditables();
        for (EditableField selectedField : _selectedEditables) {
            EditableField match = getMatchingEditableField(selectedField, availEditables);
            String _overrideValue = selectedField.getOverrideValue();
            if (match == null) {
                failed.add(
                        selectedField);/* could not find a match, ignore but print a message (below) */
                if (shouldLogErrors) {
                    SYSTEM_LOG.severe("GD_FIELD_MATCH_FAILED",
                            new String[] { selectedField.toFieldName(), _overrideValue });
                }
            }
            else {
                try {
                    match.setOverrideValue(_overrideValue);
                }
                catch (ValidationException e) {
                    if (shouldLogErrors) {
                        SYSTEM_LOG.severe("GD_OVERRIDE_FAILED", _overrideValue, e);
                    }
                }
            }
        }
        if (!failed.isEmpty()) {
            _selectedEditables.removeAll(failed);
        }
        return availEditables;
    }


    /**
     * Replaces the selected editables with the list provided by the user.
     *
     * @param editables list of edits that the user selected
     * @throws ValidationException on errors
     */
    public final synchronized void updateEditableFields(List<EditableField> editables)
            throws ValidationException {
        validateCommFields(editables); // check for communication fields
        List<EditableField> toGC = new java.util.LinkedList<EditableField>();
        // Remove all blank fields
        for (EditableField field : editables) {
            // Blank overrides are removed from the caller's list, which is changed in place.
            // Validation runs first but ignores blank values anyway. Every field must return a
            // non-null override value.
            if (field.getOverrideValue().isEmpty()) {
                toGC.add(field);
            }
        }
        editables.removeAll(toGC);

        setSelectedEditables(
                editables.toArray(new EditableField[0]));
    }


    /**
     * Gets the ssl initiation policy.
     *
     * @return the ssl initiation policy
     */
    @DependsOn(type = SslInitiationPolicy.class)
    public String getSslInitiationPolicy() {
        return _sslInitiationPolicy;
    }


    /**
     * Sets the ssl initiation policy.
     *
     * @param reference the new ssl initiation policy
     */
    public void setSslInitiationPolicy(String reference) {
        _sslInitiationPolicy = reference;
    }


    /**
     * Validates the communication fields. Throws a ValidationException if a policy would proxy to
     * itself or if enabled listeners share the same listener address and port.
     *
     * @param fieldList the field list
     */
    private final void validateCommFields(List<EditableField> fieldList) throws ValidationException {
        // The map is sized to the number of policies, since at most one entry is stored per
        // policy.
        AbstractNetworkPolicy[] rawListenerPolicies =
                CommunicationManager.getInstance().getAllPolicies();
        Map<String, CanonicalListener> commPolicies =
                new HashMap<String, CanonicalListener>(rawListenerPolicies.length);

        // Canonicals are keyed by reference name, and each one starts with an empty listener
        // address, port and remote address.
        for (AbstractNetworkPolicy policy : rawListenerPolicies) {
            CanonicalListener listener = new CanonicalListener(policy.getReferenceName());
            boolean added = false;
            // Only TCP listeners and TCP remotes are kept in the map. An FtpPolicy that is neither
            // is read but not added.
            if (policy instanceof AbstractTcpListenerPolicy) {
                added = true;
                final AbstractTcpListenerPolicy tcpPolicy = (AbstractTcpListenerPolicy) policy;
                listener.setListenerIp(tcpPolicy.getNormalizedListenerIp());
                listener.setListenerPort(tcpPolicy.getListenerPortStr());
                listener.setEnabled(tcpPolicy.isEnabled());
            }
            // If an FtpPolicy is also an AbstractTcpRemotePolicy, the normalized value set below
            // replaces this one.
            if (policy instanceof FtpPolicy) {
                listener.setRemoteServerIp(((FtpPolicy) policy).getRemoteServerIp());
            }
            if (policy instanceof AbstractTcpRemotePolicy) {
                added = true;
                listener.setRemoteServerIp(((AbstractTcpRemotePolicy) policy).getNormalizedRemoteServerIp());
            }
            if (added) {
                commPolicies.put(policy.getReferenceName(), listener);
            }
        }
        // Overrides are applied to the canonical copies before the checks below, so validation
        // sees the addresses and ports as they would be after export, not the live values. Only
        // the HTTP listener, HTTP remote and FTP classes, and only the three comm field names, are
        // applied.
        for (EditableField field : fieldList) {
            if (isCommPolicy(field.getClassName()) && isCommField(field.getFieldName())) {
                updateCanonicals(commPolicies, field);
            }
        }

        // Check for listeners/remotes that will proxy to themselves
        for (CanonicalListener listener : commPolicies.values()) {
            final String listenerIp = listener.getListenerIp();
            final String remoteServerIp = listener.getRemoteServerIp();

            if ((StringUtils.isEmpty(listenerIp) && StringUtils.isEmpty(remoteServerIp)) || !listenerIp.equalsIgnoreCase(remoteServerIp)) {
                continue;
            }

            Object[] args = new Object[] { listener.getPolicyName() };
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_VAL_LISTENER_REMOTE", args));
        }

        // Check for multiple enabled listeners using the same address and port
        for (CanonicalListener listener : commPolicies.values()) {
            for (CanonicalListener compare : commPolicies.values()) {
                String compListenerIp = compare.getListenerIp();
                String listenerIp = listener.getListenerIp();
                String compName = compare.getPolicyName();
                String listenerName = listener.getPolicyName();
                if (!compName.equalsIgnoreCase(listenerName) && listener.isEnabled() && compare.isEnabled()) {
                    if (!StringUtils.isEmpty(listenerIp) && !StringUtils.isEmpty(compListenerIp) && compListenerIp.equals(listenerIp)) {
                        if (compare.getListenerPort().equals(listener.getListenerPort())) {
                            Object[] args = new Object[] { listenerName, compName };
                            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GD_VAL_LISTENER_PORT_PROXY", args));
                        }
                    }
                }
            }
        }
    }


    /**
     * Determines whether is a communication policy.
     *
     * @param classname the classname
     * @return true, if is comm policy
     */
    private final boolean isCommPolicy(String classname) {
        return (classname.equals(CLASS_HTTP_LISTENER_POLICY)
                || classname.equals(CLASS_HTTP_REMOTE_POLICY) || classname.equals(CLASS_FTP_POLICY));
    }


    /**
     * Checks if is communication field.
     *
     * @param fieldName the field name
     * @return true, if is communication field
     */
    private final boolean isCommField(String fieldName) {
        return fieldName.equals(FIELD_LISTENER_IP) || fieldName.equals(FIELD_LISTENER_PORT)
                || fieldName.equals(FIELD_REMOTE_IP);
    }


    /**
     * Update canonicals.
     *
     * @param commPolicies the comm policies
     * @param field the field
     */
    private void updateCanonicals(Map<String, CanonicalListener> commPolicies, EditableField field) {
        // Overrides reach a canonical only when the field's policy name equals the policy's
        // reference name, the key used above. An unknown policy or a blank value leaves the live
        // values in place.
        CanonicalListener canon = commPolicies.get(field.getPolicyName());
        String value = field.getOverrideValue();
        if (canon == null || "".equals(value))
            return;
        String fieldName = field.getFieldName();
        if (fieldName.equals(FIELD_LISTENER_IP)) {
            canon.setListenerIp(value);
        }
        if (fieldName.equals(FIELD_LISTENER_PORT)) {
            canon.setListenerPort(value);
        }
        if (fieldName.equals(FIELD_REMOTE_IP)) {
            canon.setRemoteServerIp(value);
        }
    }


    /**
     * Sets the selected editables.
     *
     * @param fields the new selected editables
     */
    public final void setSelectedEditables(EditableField[] fields) {
        // The fields are copied into a new mutable list so getEditableFields can remove entries.
        // Later changes to the passed array do not affect the selection.
        _selectedEditables = new java.util.LinkedList<EditableField>();
        java.util.Collections.addAll(_selectedEditables,
                fields);
    }


    /**
     * Return selected editables as an array.
     *
     * @return the selected editables
     */
    public final EditableField[] getSelectedEditables() {
        // Returns a new array on each call, so callers cannot change the selection through it.
        return _selectedEditables.toArray(new EditableField[0]);
    }


    /**
     * A container used to hold the canonical representation of a policy and that policy's host/port.
     */
    private static final class CanonicalListener {

        private String policyName;
        private String listenerIp = "";
        private String listenerPort = "";
        private String remoteServerIp = "";
        private boolean enabled;


        /**
         * Instantiates a new canonical listener.
         *
         * @param inPolicyName the policy name
         */
        public CanonicalListener(String inPolicyName) {
            policyName = inPolicyName;
        }


        /**
         * Sets the policy name.
         *
         * @param inPolicyName the new policy name
         */
        public final void setPolicyName(String inPolicyName) {
            this.policyName = inPolicyName;
        }


        /**
         * Gets the policy name.
         *
         * @return the policy name
         */
        public final String getPolicyName() {
            return this.policyName;
        }


        /**
         * Sets the listener ip.
         *
         * @param inListenerIp the new listener ip
         */
        public final void setListenerIp(String inListenerIp) {
            this.listenerIp = inListenerIp;
        }


        /**
         * Gets the listener ip.
         *
         * @return the listener ip
         */
        public final String getListenerIp() {
            return this.listenerIp;
        }


        /**
         * Sets the listener port.
         *
         * @param inListenerPort the new listener port
         */
        public final void setListenerPort(String inListenerPort) {
            this.listenerPort = inListenerPort;
        }


        /**
         * Gets the listener port.
         *
         * @return the listener port
         */
        public final String getListenerPort() {
            return this.listenerPort;
        }


        /**
         * Sets the remote server ip.
         *
         * @param inRemoteServerIp the new remote server ip
         */
        public final void setRemoteServerIp(String inRemoteServerIp) {
            this.remoteServerIp = inRemoteServerIp;
        }


        /**
         * Gets the remote server ip.
         *
         * @return the remote server ip
         */
        public final String getRemoteServerIp() {
            return this.remoteServerIp;
        }


        /**
         * Checks if is enabled.
         *
         * @return true, if is enabled
         */
        public boolean isEnabled() {
            return enabled;
        }


        /**
         * Sets the enabled.
         *
         * @param enabled the new enabled
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }


        @Override
        public boolean equals(Object obj) {
            // Canonical listeners are equal when their policy names match exactly, with case
            // counting.
            return (obj instanceof CanonicalListener)
                    && ((CanonicalListener) obj).getPolicyName().equals(this.getPolicyName());
        }


        @Override
        public final int hashCode() {
            return DeepObjects.hashObject(this.getPolicyName());
        }
    }


    @Override
    public final boolean equals(Object obj) {
        // Equality covers the reference name, host, both ports, user, stored password and export
        // time. It does not cover the display name, selected overrides, ignored deps or SSL
        // settings.
        return obj instanceof ManagedMachinePolicy
                && ((ManagedMachinePolicy) obj).getReferenceName().equals(this.getReferenceName())
                && ((ManagedMachinePolicy) obj).getHostName().equals(this.getHostName())
                && ((ManagedMachinePolicy) obj).getWebAdminPort() == this.getWebAdminPort()
                && ((ManagedMachinePolicy) obj).getGdmPort() == this.getGdmPort()
                && ((ManagedMachinePolicy) obj).getGdmUser().equals(this.getGdmUser())
                && ((ManagedMachinePolicy) obj).getGdmPassword().equals(this.getGdmPassword())
                && ((ManagedMachinePolicy) obj).getTimeLastExported() == this.getTimeLastExported();
    }


    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), _hostName, _webAdminPort, _gdmPort, _gdmUser,
                _gdmPassword, _timeLastExported);
    }

    /**
     * The password is left out of this text.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("          Policy Name = \t").append(this.getDisplayName()).append("\n");
        sb.append("            Host Name = \t").append(this.getHostName()).append("\n");
        sb.append("       Web Admin Port = \t").append(this.getWebAdminPort()).append("\n");
        sb.append("             GDM Port = \t").append(this.getGdmPort()).append("\n");
        sb.append("             GDM User = \t").append(this.getGdmUser()).append("\n");
        sb.append("          Last Export = \t").append(this.getTimeLastExported()).append("\n");
        return sb.toString();
    }


    @Override
    public final Map<String, String> getDisplayParameterMap() {
        Map<String, String> map = super.getDisplayParameterMap();
        final long ts = getTimeLastExported();
        String exportTime = "";
        // A time of 0 means never exported and is shown as an empty string. Otherwise the value is
        // read as epoch milliseconds and formatted in the default time zone.
        if (ts > 0) {
            final SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm");
            exportTime = fmt.format(new Date(ts));
        }
        map.put(ResourceBundleWrapper.LOGGING.getString("MANAGED_MACHINE_LAST_TIME_EXPORTED"), exportTime);
        map.put(ResourceBundleWrapper.LOGGING.getString("MANAGED_MACHINE_HOST"), getHostName());
        map.put(ResourceBundleWrapper.LOGGING.getString("MANAGED_MACHINE_WEB_ADMIN_PORT"), new Integer(getWebAdminPort()).toString());
        map.put(ResourceBundleWrapper.LOGGING.getString("MANAGED_MACHINE_GDM_PORT"), new Integer(getGdmPort()).toString());
        map.put(ResourceBundleWrapper.LOGGING.getString("MANAGED_MACHINE_GDM_USER"), getGdmUser());
        // The password, or its digest, is never put in the display map; a fixed mask is shown
        // instead.
        map.put(ResourceBundleWrapper.LOGGING.getString("MANAGED_MACHINE_GDM_PASSWORD"), "********");
        map.put(ResourceBundleWrapper.LOGGING.getString("MANAGED_MACHINE_SSL_INITIATION_POLICY"), getSslInitiationPolicy());
        map.put(ResourceBundleWrapper.LOGGING.getString("MANAGED_MACHINE_EXCLUDE_AGENTS"), LogUtils.yesNo(isExcludeAgents()));
        map.put(ResourceBundleWrapper.LOGGING.getString("MANAGED_MACHINE_OVERRIDES"), "");
        for (PolicyOverride po : PolicyOverride.values()) {
            final String polc = po.getPolicyClass().getName();
            // A class counts as ignored only when its key is present and mapped to true. The
            // display shows "yes" for overrides that are included, i.e. not ignored.
            boolean included = _depsToIgnore.containsKey(polc) && _depsToIgnore.get(polc);
            map.put(ResourceBundleWrapper.LOGGING.getString(po.getMessageKey()), LogUtils.yesNo(!included));
        }
        int index = 1;
        // The selection is captured before the call below, which may prune it. Fields without a
        // match therefore still get a numbered entry, shown under their own name.
        final EditableField[] _selected = getSelectedEditables();
        // Errors are not logged here because this only builds a display, but unmatched fields are
        // still pruned from the selection as a side effect.
        List<EditableField> lazyApplicable = getEditableFields(false);
        for (EditableField each : _selected) {
            EditableField appliedTo = getEditableField(each, lazyApplicable);
            map.put(Integer.toString(index++), appliedTo.toFieldName() + ": " + each.getOverrideValue());
        }
        return map;
    }


    /**
     * Gets the editable field.
     *
     * @param each the each
     * @param detailedEditables the detailed editables
     * @return the editable field
     */
    private EditableField getEditableField(EditableField each,
            List<EditableField> detailedEditables) {
        EditableField appliedTo = each;
        // Only incomplete fields are resolved against the available list. Complete fields, and
        // fields with no match, are displayed as they are.
        if (each.isIncomplete()) {
            appliedTo = getMatchingEditableField(each, detailedEditables);
        }
        if (appliedTo == null)
            appliedTo = each;
        return appliedTo;
    }


    /**
     * Locates a matching field by looking at what values are available in detailedEditables.
     *
     * @param each the each
     * @param detailedEditables the detailed editables
     * @return the matching editable field
     */
    private EditableField getMatchingEditableField(EditableField each,
            List<EditableField> detailedEditables) {
        // Fields without an absolute path are matched with oldEquals in a linear scan. Fields with
        // one are matched through indexOf, which relies on EditableField.equals. Returns null when
        // nothing matches.
        EditableField matched = null;
        if (StringUtils.isEmpty(each.getAbsolutePath())) {
            for (EditableField lazyField : detailedEditables) {
                if (lazyField.oldEquals(each)) {
                    matched = lazyField;
                    break;
                }
            }
        }
        else {
            int index = detailedEditables.indexOf(each);
            if (index >= 0) {
                matched = detailedEditables.get(index);
            }
        }
        return matched;
    }


    @Override
    public final ManagedMachinePolicy clone() {
        // The selection and both maps are copied so pruning or edits on the clone do not reach the
        // original. The EditableField objects themselves are shared.
        ManagedMachinePolicy clone = (ManagedMachinePolicy) super.clone();
        clone.setSelectedEditables(getSelectedEditables().clone());
        // The maps are copied only when present; the cache may be null until it is first built.
        if (_depsToIgnore != null)
            clone._depsToIgnore = new HashMap<String, Boolean>(_depsToIgnore);
        if (_depsCache != null)
            clone._depsCache = new HashMap<Class<?>, Boolean>(_depsCache);
        return clone;
    }
}
