package com.ralreza.web.forms;

import com.ralreza.server.database.DatabaseType;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;
import com.ralreza.web.uiobjects.UiSslInitiationPolicy;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form used to fill out the information for a data source.
 *
 */
public class DataSourceForm extends AdminForm
{
    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The maximum length of any of the textual entries in this class.
     */
    private static final int MAX_LENGTH = 255;

    /**
     * The maximum number of connections that can be made to a data source.
     */
    private static final int MAX_CONNECTIONS = 128;

    // The reference name of the data source.
    private String _referenceName;

    // The display name of the data source.
    private String _displayName;

    // The type of database.
    private int _type;

    // Enable SSL To Server
    private boolean _sslEnabled;

    // SSL Initiation Policy
    private String _sslInitiationPolicy;

    // The server on which the database resides.
    private String _server;

    // The port on which the database is located.
    private String _port;

    // The name of the database.
    private String _database;

    // The schema used for accessing DB2.
    private String _schema;

    // The user name.
    private String _user;

    // The password for the user.
    private String _password;

    // The Oracle connect descriptor.
    private String _connectDescriptor;

    // The maximum number of connections.
    private int _maxConnections;

    // Whether queries made to this data source are synchronous.
    private boolean _synchronous;

    // Whether this data source is new.
    private boolean _new;

    /**
     * Retrieve the reference name of the data source.
     *
     * @return  The reference name of the data source.
     */
    public String getReferenceName() {
        return _referenceName;
    }

    /**
     * Set the reference name of the data source.
     *
     * @param referenceName  The reference name of the data source.
     */
    public void setReferenceName(String referenceName) {
        _referenceName = referenceName;
    }

    /**
     * Retrieve the display name of the data source.
     *
     * @return  The display name.
     */
    public String getDisplayName() {
        return _displayName;
    }

    /**
     * Set the display name of the data source.
     *
     * @param name  The display name.
     */
    public void setDisplayName(String name) {
        _displayName = name;
    }

    /**
     * Retrieve the type of database.
     *
     * @return  The type of database.
     */
    public int getType() {
        return _type;
    }

    /**
     * Set the type of database.
     *
     * @param type  The type of database.
     */
    public void setType(int type) {
        _type = type;
    }

    /**
     * Retrieve the server of the database.
     *
     * @return  The server on which the database resides.
     */
    public String getServer() {
        return _server;
    }

    /**
     * Set the server of the database.
     *
     * @param server  The server on which the database resides.
     */
    public void setServer(String server) {
        _server = server;
    }

    /**
     * Retrieve the port of the database.
     *
     * @return  The port on which the database is located.
     */
    public String getPort() {
        return _port;
    }

    /**
     * Set the port of the database.
     *
     * @param port  The port on which the database is located.
     */
    public void setPort(String port) {
        _port = port;
    }

    /**
     * Retrieve the name of the database.
     *
     * @return  The name of the database.
     */
    public String getDatabase() {
        return _database;
    }

    /**
     * Set the name of the database.
     *
     * @param database  The name of the database.
     */
    public void setDatabase(String database) {
        _database = database;
    }

    /**
     * Retrieve the schema of the DB2.
     *
     * @return  The schema used for accessing DB2.
     */
    public String getSchema() {
        return _schema;
    }

    /**
     * Set the schema of the DB2.
     *
     * @param schema  The schema used for accessing DB2.
     */
    public void setSchema(String schema) {
        _schema = schema;
    }

    /**
     * Retrieve the user name.
     *
     * @return  The user name.
     */
    public String getUser() {
        return _user;
    }

    /**
     * Set the user name.
     *
     * @param user  The user name.
     */
    public void setUser(String user) {
        _user = user;
    }

    /**
     * Retrieve the password.
     *
     * @return The user's password.
     */
    public String getPassword() {
        return _password;
    }

    /**
     * Set the password.
     *
     * @param password The user's password.
     */
    public void setPassword(String password) {
        _password = password;
    }

    /**
     * @return The Oracle connect descriptor
     */
    public String getConnectDescriptor() {
        return _connectDescriptor;
    }

    /**
     * @param connectDescriptor The Oracle connect descriptor
     */
    public void setConnectDescriptor(String connectDescriptor) {
        _connectDescriptor = connectDescriptor;
    }

    /**
     * Retrieve the maximum number of connections.
     *
     * @return  The maximum number of connections.
     */
    public int getMaxConnections() {
        return _maxConnections;
    }

    /**
     * Set the maximum number of connections.
     *
     * @param connections  The maximum number of connections.
     */
    public void setMaxConnections(int connections) {
        _maxConnections = connections;
    }

    /**
     * Retrieve whether queries made to this data source are synchronous.
     *
     * @return  Whether queries made to this data source are synchronous.
     */
    public boolean isSynchronous() {
        return _synchronous;
    }

    /**
     * Set whether queries made to this data source are synchronous.
     *
     * @param synchronous  Whether queries made to this data source are synchronous.
     */
    public void setSynchronous(boolean synchronous) {
        _synchronous = synchronous;
    }

    /**
     * Retrieve whether the data source is new.
     *
     * @return  Whether the data source is new.
     */
    public boolean isNew() {
        return _new;
    }

    /**
     * Set whether the data source is new.
     *
     * @param isNew  Whether the data source is new.
     */
    public void setNew(boolean isNew) {
        _new = isNew;
    }


    /**
     * Perform additional form validation if necessary.
     *
     * @param unused  Unused.
     * @param request  The servlet request.
     * @param errors   The currently found errors.
     *
     * @return  Any updated errors.
     */
    @Override
    public ActionErrors validateHook(ActionMapping unused, HttpServletRequest request, ActionErrors errors) {
        // Errors are appended to the collection passed in, which is also the one returned, so
        // errors found before this hook are kept.
        if (StringUtils.isBlank(_displayName)) {
            errors.add("displayName", new ActionMessage("common.error.required"));
        }

        // An Oracle RAC source is checked only through its connect descriptor, so server, port,
        // database and schema are skipped for it. User, password and connection count below are
        // checked for every type.
        if (DatabaseType.ORACLE_RAC.getId() == _type) {
            if (StringUtils.isBlank(_connectDescriptor)) {
                errors.add("connectDescriptor", new ActionMessage("common.error.required"));
            } else if (_connectDescriptor.length() > 1000) {
                errors.add("connectDescriptor", new ActionMessage("dataSource.error.maxConnectDescLength"));
            } else {
                // Whitespace is removed and the text upper-cased so spacing and case can't defeat
                // the TCPS match. For example, "(PROTOCOL = tcps)" becomes "(PROTOCOL=TCPS)" and
                // matches.
                final String upperCaseConnectDescriptor = _connectDescriptor.replaceAll("\\s", "").toUpperCase();
                final boolean connectDescriptorHasTcps = upperCaseConnectDescriptor.contains("PROTOCOL=TCPS");
                // The SSL checkbox and the descriptor's protocol must agree in both directions.
                // Each mismatch is reported under both field keys so the message appears beside
                // each input.
                if (_sslEnabled && !connectDescriptorHasTcps) {
                    errors.add("connectDescriptor", new ActionMessage("dataSource.error.connectDescriptor.sslButNoTcps"));
                    errors.add("sslEnabled", new ActionMessage("dataSource.error.connectDescriptor.sslButNoTcps"));
                } else if (!_sslEnabled && connectDescriptorHasTcps) {
                    errors.add("connectDescriptor", new ActionMessage("dataSource.error.connectDescriptor.tcpsButNoSsl"));
                    errors.add("sslEnabled", new ActionMessage("dataSource.error.connectDescriptor.tcpsButNoSsl"));
                }
            }
        } else {

            if (StringUtils.isBlank(_server)) {
                errors.add("server", new ActionMessage("common.error.required"));
            } else if (!validateHost(_server.trim())) {
                errors.add("server", new ActionMessage("common.error.invalidHost"));
            }

            // Port is held as text and checked with isValidPortString after trimming, so a
            // non-numeric entry becomes a field error rather than a binding failure.
            if (StringUtils.isBlank(_port)) {
                errors.add("port", new ActionMessage("common.error.required"));
            } else if (!AddressValidator.isValidPortString(_port.trim())) {
                errors.add("port", new ActionMessage("common.error.port"));
            }

            if (StringUtils.isBlank(_database)) {
                errors.add("database", new ActionMessage("common.error.required"));
            } else if (_database.trim().length() > MAX_LENGTH) {
                errors.add("database", new ActionMessage("common.error.length",
                               new Object[]{"1", MAX_LENGTH}));
            }

            // Schema is required only for DB2. For other types it may be left blank, but a given
            // value is still limited to MAX_LENGTH.
            if (StringUtils.isBlank(_schema)) {
                if (DatabaseType.DB2.getId() == _type) {
                    errors.add("schema", new ActionMessage("common.error.required"));
                }
            } else if (_schema.trim().length() > MAX_LENGTH) {
                errors.add("schema", new ActionMessage("common.error.length",
                               new Object[]{"1", MAX_LENGTH}));
            }
        }

        if (StringUtils.isBlank(_user)) {
            errors.add("user", new ActionMessage("common.error.required"));
        } else if (_user.trim().length() > MAX_LENGTH) {
            errors.add("user", new ActionMessage("common.error.length",
                new Object[] { "1", MAX_LENGTH } ) );
        }

        // Length is counted after trimming, so surrounding spaces don't count toward the 255
        // limit, though the stored value keeps them.
        if (StringUtils.isBlank(_password)) {
            errors.add("password", new ActionMessage("common.error.required"));
        } else if (_password.trim().length() > MAX_LENGTH) {
            errors.add("password", new ActionMessage("common.error.length",
                new Object[] { "1", MAX_LENGTH } ) );
        }

        // Accepts 1 to MAX_CONNECTIONS (128) inclusive. Zero, the int default when nothing is
        // bound, is rejected.
        if (_maxConnections <= 0 || _maxConnections > MAX_CONNECTIONS) {
            errors.add("maxConnections", new ActionMessage("dataSource.error.numMaxConnections"));
        }

        return errors;
    }

    /**
     * Accepts a host name or address. For SQL Server it also accepts "host\instance", where only
     * the part before the backslash goes to the address check. The caller passes the already
     * trimmed server text.
     */
    private boolean validateHost(final String serverName)
    {
        // properly handle SQL Server's instance name syntax
        String serverToValidate = serverName;
        boolean instanceNameOK = true;
        if (DatabaseType.SQLSERVER.getId() == _type) {
            // The regex "\\\\" matches one literal backslash, so "dbhost\SQLEXPRESS" splits into
            // "dbhost" and "SQLEXPRESS". Any other part count leaves the whole string for the host
            // check. "a\b\c" gives three parts, and "dbhost\" gives one because split drops
            // trailing empty strings.
            String[] elements = serverToValidate.split("\\\\");
            if (2 == elements.length) {
                // handle instance names or aliases
                final int instanceLen = elements[1].trim().length();
                // After trimming, the instance part must be 1 to 254 characters, since the bound
                // is strictly below MAX_LENGTH.
                instanceNameOK = instanceLen != 0 && instanceLen < MAX_LENGTH;
                serverToValidate = elements[0].trim();
            }
        }
        return instanceNameOK && AddressValidator.isHostOrAddress(serverToValidate);
    }

    public boolean isSslEnabled()
    {
        return _sslEnabled;
    }

    public void setSslEnabled(final boolean sslEnabled)
    {
        // This flag is consulted during validation only for Oracle RAC, where it must agree with
        // the descriptor's protocol.
        this._sslEnabled = sslEnabled;
    }

    public List<UiSslInitiationPolicy> getSslInitiationPolicyDropdown()
    {
        final SecurityPolicyManager sPm = SecurityPolicyManager.getInstance();
        final SslInitiationPolicy[] initiationPolicies = sPm.getSslInitiationPolicies();
        // Arrays.asList gives a fixed-size list backed by the array, so callers can't add or
        // remove entries. The list is rebuilt from the policy manager on every call.
        return Arrays.<UiSslInitiationPolicy>asList(UiManagedObjectFactory.createUiManagedObjects(initiationPolicies, null, null, new UiSslInitiationPolicy[initiationPolicies.length]));
    }

    public String getSslInitiationPolicy()
    {
        return _sslInitiationPolicy;
    }

    public void setSslInitiationPolicy(String policy)
    {
        this._sslInitiationPolicy = policy;
    }
}
