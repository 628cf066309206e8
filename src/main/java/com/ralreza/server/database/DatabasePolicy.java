/*
 * Describes one configured database connection and turns it into what a JDBC driver needs: a URL
 * and a Properties set. getConnectionParameters resolves host and port through GlobalVariables and
 * asks DatabaseManager for the JdbcDriver that fits the database type and SSL flag. getUrl then
 * builds the URL for that driver, and getConnectionProperties adds credentials, timeouts and SSL
 * options for the same driver. For SQLSERVER the host may carry a named instance and the user a
 * domain, each separated by a backslash, and helper methods split these apart. The rest of the
 * class stores the settings, compares them field by field and renders them for display with the
 * password masked.
 */
package com.ralreza.server.database;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.FastProperties;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Both annotations point at the UI pages for this policy; the task link is formatted with the
 * reference name.
 */
@TaskLink(url = DatabasePolicy.LINK_URL)
@ListLink(url = DatabasePolicy.LIST_LINK_URL)
@ObjectType(displayKey = "DB_TYPE")
public final class DatabasePolicy extends AbstractManagedObject {

    /**
     * The %s placeholder takes the policy's reference name.
     */
    public static final String LINK_URL = "/showDataSource.do?referenceName=%s";

    public static final String LIST_LINK_URL = "/showDataSourcesList.do";


    /**
     * Together with _sslEnabled this decides which JdbcDriver getJdbcDriver returns, and so the
     * URL format and connection properties; the constructor sets it to ORACLE.
     */
    private DatabaseType _databaseType;

    private boolean _sslEnabled;

    /**
     * Holds the name of an SslInitiationPolicy, looked up through SecurityPolicyManager; it must
     * be non-empty whenever _sslEnabled is true, or getSslInitiationPolicyIfSslEnabled throws.
     */
    private String _sslInitiationPolicy;

    /**
     * May contain GlobalVariables references that are resolved only when connecting; for SQLSERVER
     * it may take the form host\instance.
     */
    private String _host = "";

    /**
     * Kept as a string so it can hold variable references; getPortAsInt resolves it and then
     * parses it.
     */
    private String _port = "";

    private String _user = "";

    /**
     * Passed through GlobalVariables.resolvePassword only while the connection properties are
     * built.
     */
    private String _password = "";

    private int _maxConn = 5;

    private String _databaseName = "";

    private String _schema = "";

    private boolean _synchronous = true;

    private boolean _enabled;

    /**
     * Used only for ORACLE_RAC, after variable resolution, and it then replaces host, port and
     * database name in the URL.
     */
    private String _connectDescriptor = "";
    /**
     * Held in seconds, as the setter's parameter name says; the default is 15.
     */
    private int _loginTimeout = 15;

    public DatabasePolicy() {
        _databaseType = DatabaseType.ORACLE;
    }

    /**
     * The driver depends on both the type and the SSL flag, so changing either can change the URL
     * and properties built below.
     */
    private final JdbcDriver getJdbcDriver() {
        return DatabaseManager.getDriver(_databaseType, _sslEnabled);
    }

    /**
     * Example: host "db1", port "1521", sid "ORCL" and no SSL give
     * (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db1)(PORT=1521))(CONNECT_DATA=(SID=ORCL))); with
     * SSL the protocol becomes TCPS.
     */
    public static final String getOracleConnectDescriptor(String host, String port,
                                                          String sid, boolean sslEnabled) {
        StringBuilder builder = new StringBuilder();
        builder.append("(DESCRIPTION=(ADDRESS=(PROTOCOL=");
        builder.append(sslEnabled ? "TCPS" : "TCP");
        builder.append(")(HOST=");
        builder.append(host);
        builder.append(")(PORT=");
        builder.append(port);
        builder.append("))(CONNECT_DATA=(SID=");
        builder.append(sid);
        builder.append(")))");
        return builder.toString();
    }

    /**
     * Builds the JDBC URL for the resolved driver from the given host and port, which are already
     * resolved, plus the resolved database name.
     */
    private final String getUrl(String host, String port) {
        JdbcDriver jdbcDriver = getJdbcDriver();

        String url;
        String databaseName = GlobalVariables.resolveVariables(_databaseName);

        switch (jdbcDriver) {
            case ORACLE: {
                StringBuilder builder = new StringBuilder();
                String connectString;
                // For RAC the stored descriptor is used, so the host and port arguments are
                // ignored, including the local proxy address.
                if (_databaseType == DatabaseType.ORACLE_RAC) {
                    connectString = GlobalVariables.resolveVariables(_connectDescriptor);
                } else {
                    connectString = getOracleConnectDescriptor(host, port, databaseName, _sslEnabled);
                }
                builder.append("jdbc:");
                builder.append("oracle:");
                builder.append("thin:@");
                builder.append(connectString);
                url = builder.toString();
                break;
            }

            case JTDS: {
                // The host goes through getConnectHost before formatting, so the URL does not
                // carry a SQL Server named instance; getConnectionProperties sends the instance as
                // a property instead.
                url = getUrl("jtds:sqlserver", getConnectHost(host), port, databaseName);
                break;
            }

            // This URL has no database part; getConnectionProperties supplies the database as a
            // property.
            case MSJDBC: {
                url = new StringBuilder()
                        .append("jdbc:")
                        .append("sqlserver")
                        .append("://")
                        .append(host)
                        .append(":")
                        .append(port)
                        .toString();
                break;
            }

            case DB2: {
                url = getUrl("db2", host, port, databaseName);
                break;
            }

            case MYSQL: {
                url = getUrl("mysql", host, port, databaseName);
                break;
            }

            case MARIADB: {
                url = getUrl("mariadb", host, port, databaseName);
                break;
            }

            case POSTGRESQL:
                url = getUrl("postgresql", host, port, databaseName);
                break;

            // Reached for any JdbcDriver constant not listed above.
            default: {
                throw new IllegalStateException("Unsupported JDBC driver: " + jdbcDriver);
            }
        }

        return url;
    }

    private String getUrl(String urlType, String host, String port, String databaseName) {
        return String.format("jdbc:%s://%s:%s/%s", urlType, host, port, databaseName);
    }

    /**
     * Builds a new Properties set on each call: credentials first, then options for the same
     * driver that getUrl used.
     */
    private final Properties getConnectionProperties() {
        Properties properties = new FastProperties();
        // Without a user the password is left out too; the user part has any SQL Server domain
        // removed by getUserPart.
        if (!StringUtils.isEmpty(_user)) {
            properties.setProperty("user", GlobalVariables.resolveVariables(getUserPart()));
            properties.setProperty("password", GlobalVariables.resolvePassword(_password));
        }

        JdbcDriver jdbcDriver = getJdbcDriver();
        // Ten seconds expressed in milliseconds, the string "10000", shared by the MySQL, MariaDB
        // and jTDS branches.
        String connectionTimeoutStr = Long.toString(TimeUnit.SECONDS.toMillis(10L));
        switch (jdbcDriver) {
            case ORACLE:
                break;

            case MYSQL:
                properties.setProperty("connectTimeout", connectionTimeoutStr);
                if (this._sslEnabled) {
                    properties.setProperty("useSSL", "true");
                    properties.setProperty("requireSSL", "true");
                    properties.setProperty("verifyServerCertificate", "true");
                }
                break;

            case MARIADB:
                properties.setProperty("connectTimeout", connectionTimeoutStr);
                properties.setProperty("useFractionalSeconds", "true");
                if (this._sslEnabled) {
                    properties.setProperty("useSSL", "true");
                    properties.setProperty("trustServerCertificate", "false");
                    properties.setProperty("trustStore", PKIManager.DEFAULT_CACERTS_PATH);
                }
                break;

            case DB2:
                properties.setProperty("emulateParameterMetaDataForZCalls", "true");
                // Two minutes converted to seconds, which is "120".
                properties.setProperty("blockingReadConnectionTimeout", String.valueOf(TimeUnit.MINUTES.toSeconds(2)));
                if (this._sslEnabled) {
                    properties.setProperty("sslConnection", "true");
                    properties.setProperty("sslTrustStoreLocation", PKIManager.DEFAULT_CACERTS_PATH);
                }
                break;

            case MSJDBC:
                // The database name goes here because the MSJDBC URL built in getUrl has no
                // database part.
                properties.setProperty("database", GlobalVariables.resolveVariables(_databaseName));
                if (hasUserDomain()) {
                    throw new IllegalStateException("User domains not supported with MS JDBC driver");
                }
                if (this._sslEnabled) {
                    properties.setProperty("encrypt", "true");
                    properties.setProperty("trustServerCertificate", "false");
                    properties.setProperty("trustStore", PKIManager.DEFAULT_CACERTS_PATH);
                }
                break;

            case JTDS:
                // This receives the same millisecond string that the other drivers use.
                properties.setProperty("loginTimeout", connectionTimeoutStr);

                // The SQL Server named instance and the user domain are sent as separate
                // properties for this driver.
                if (hasNamedInstance()) {
                    properties.setProperty("instance", getNamedInstance());
                }

                if (hasUserDomain()) {
                    properties.setProperty("domain", getUserDomain());
                }

                if (this._sslEnabled) {
                    properties.setProperty("ssl", "authenticate");
                }
                break;

            case POSTGRESQL:
                properties.setProperty("escapeSyntaxCallMode", "callIfNoReturn");
                if (this._sslEnabled) {
                    properties.setProperty("ssl", "true");
                    properties.setProperty("sslmode", "require");
                }
                break;

            // The message names the database type and not the driver, although the switch is on
            // the driver.
            default:
                throw new IllegalStateException("Unsupported database type: " + _databaseType);
        }

        return properties;
    }

    /**
     * Pairs a URL with its properties; the Properties object is returned as stored.
     */
    public final static class ConnectionParameters {
        private final String url;
        private final Properties properties;

        public ConnectionParameters(String url, Properties properties) {
            this.url = url;
            this.properties = properties;
        }

        public final String getUrl() {
            return this.url;
        }

        public final Properties getProperties() {
            return this.properties;
        }
    }

    /**
     * Resolves the stored host and port through GlobalVariables and then builds both parts against
     * the same driver.
     */
    public final ConnectionParameters getConnectionParameters() {
        return getConnectionParameters(getNormalizedHost(), GlobalVariables.resolveVariables(_port));
    }

    private final ConnectionParameters getConnectionParameters(String host, String port) {
        String url = getUrl(host, port);
        Properties connectionProperties = getConnectionProperties();
        return new ConnectionParameters(url, connectionProperties);
    }

    public final ConnectionParameters getLocalProxyTestConnectionParameters(int localPort) {
        return getConnectionParameters("127.0.0.1", String.valueOf(localPort));
    }

    public final String getConnectHost() {
        return getConnectHost(_host);
    }

    /**
     * For SQLSERVER this splits the stored _host, not the argument; when _host has exactly one
     * backslash, the trimmed part before it replaces the argument. Example: _host
     * "dbhost\SQLEXPRESS" gives "dbhost". Otherwise the argument is kept, and it is always
     * resolved through GlobalVariables.
     */
    public final String getConnectHost(String host) {
        String connectHost = host;
        if (DeepObjects.deepEquals(_databaseType, DatabaseType.SQLSERVER)) {
            String[] parts = _host.split("\\\\");
            if (parts.length == 2) {
                connectHost = parts[0].trim();
            }
        }

        return GlobalVariables.resolveVariables(connectHost);
    }

    /**
     * Checks only for a backslash, while getNamedInstance needs exactly two parts, so for "a\b\c"
     * this is true but getNamedInstance returns null.
     */
    public final boolean hasNamedInstance() {
        return _databaseType == DatabaseType.SQLSERVER && _host.contains("\\");
    }

    /**
     * Example: "dbhost\SQLEXPRESS" gives "SQLEXPRESS"; for other types, or hosts without exactly
     * one split, it returns null.
     */
    public final String getNamedInstance() {
        String instance = null;
        if (DeepObjects.deepEquals(_databaseType, DatabaseType.SQLSERVER)) {
            String[] parts = _host.split("\\\\");
            if (parts.length == 2) {
                instance = parts[1].trim();
            }
        }

        return instance;
    }

    /**
     * Example: for SQLSERVER, "CORP\alice" gives "alice"; for other types the user is returned
     * unchanged.
     */
    public final String getUserPart() {
        String userPart = _user;
        if (_databaseType == DatabaseType.SQLSERVER) {
            String[] parts = _user.split("\\\\");
            if (parts.length == 2) {
                userPart = parts[1].trim();
            }
        }
        return userPart;
    }

    /**
     * Like hasNamedInstance, this checks only for a backslash; getUserDomain returns the trimmed
     * part before it, or null.
     */
    public final boolean hasUserDomain() {
        return _databaseType == DatabaseType.SQLSERVER && _user.contains("\\");
    }

    public final String getUserDomain() {
        String domain = null;
        if (DeepObjects.deepEquals(_databaseType, DatabaseType.SQLSERVER)) {
            String[] parts = _user.split("\\\\");
            if (parts.length == 2) {
                domain = parts[0].trim();
            }
        }
        return domain;
    }

    /**
     * Maps a numeric product id to a DatabaseType through getById and flags the object to be
     * saved.
     */
    @Deprecated
    public final void setProduct(int theProductId) {
        setDatabaseType(DatabaseType.getById(theProductId));
        setMarkedToBeSaved(true);
    }

    public final void setDatabaseType(DatabaseType databaseType) {
        _databaseType = databaseType;
    }

    public final DatabaseType getDatabaseType() {
        return _databaseType;
    }

    public final boolean isSslEnabled() {
        return _sslEnabled;
    }

    public final void setSslEnabled(boolean sslEnabled) {
        _sslEnabled = sslEnabled;
    }

    @DependsOn(type = SslInitiationPolicy.class, methodName = "isSslEnabled", dependencyType = DependencyType.STRONG)
    public final String getSslInitiationPolicy() {
        return _sslInitiationPolicy;
    }

    public final void setSslInitiationPolicy(String sslInitiationPolicy) {
        this._sslInitiationPolicy = sslInitiationPolicy;
    }

    /**
     * @return The SSL Initiation policy or {@code null}
     * @throws IllegalStateException If the SSL Initiation policy is missing
     */
    public final SslInitiationPolicy getSslInitiationPolicyIfSslEnabled() {
        SslInitiationPolicy sslInitiationPolicy = null;
        if (_sslEnabled) {
            if (StringUtils.isEmpty(_sslInitiationPolicy)) {
                throw new IllegalStateException("SSL Initiation policy not specified!");
            }
            // A name that does not match a known policy gives null here, which is turned into an
            // exception below.
            sslInitiationPolicy = SecurityPolicyManager.getInstance().getSslInitiationPolicy(_sslInitiationPolicy);
            if (sslInitiationPolicy == null) {
                throw new IllegalStateException("SSL Initiation policy is missing");
            }
        }
        return sslInitiationPolicy;
    }

    public final String getHost() {
        return _host;
    }

    /**
     * This is the host with variables resolved but any SQL Server instance suffix kept;
     * getConnectHost strips that suffix.
     */
    public final String getNormalizedHost() {
        return GlobalVariables.resolveVariables(_host);
    }

    public final void setHost(String host) {
        this._host = host;
    }

    public final String getPort() {
        return _port;
    }

    /**
     * Throws NumberFormatException when the resolved port is empty or not numeric.
     */
    public int getPortAsInt() {
        return Integer.parseInt(GlobalVariables.resolveVariables(_port));
    }

    public final void setPort(String port) {
        this._port = port;
    }

    public final String getUser() {
        return _user;
    }

    public final void setUser(String user) {
        this._user = user;
    }

    public final String getPassword() {
        return _password;
    }

    public final void setPassword(String password) {
        this._password = password;
    }

    public final String getDatabaseName() {
        return _databaseName;
    }

    public final void setDatabaseName(String databaseName) {
        this._databaseName = databaseName;
    }

    public final String getSchema() {
        return _schema;
    }

    public final void setSchema(String schema) {
        this._schema = schema;
    }

    public final int getMaxConn() {
        return _maxConn;
    }

    public final void setMaxConn(int maxConn) {
        _maxConn = maxConn;
    }

    public final void setConnectDescriptor(String connectDescriptor) {
        _connectDescriptor = connectDescriptor;
    }

    public final String getConnectDescriptor() {
        return _connectDescriptor;
    }

    public final boolean isSynchronous() {
        return _synchronous;
    }

    public final void setSynchronous(boolean synchronous) {
        _synchronous = synchronous;
    }

    public final boolean isEnabled() {
        return _enabled;
    }

    public final void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public int getLoginTimeout() {
        return _loginTimeout;
    }

    public void setLoginTimeout(int timeoutInSeconds) {
        this._loginTimeout = timeoutInSeconds;
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        // Compares all fourteen configured fields, including the password; superclass state such
        // as the reference name is not compared.
        if (obj instanceof DatabasePolicy) {
            DatabasePolicy other = (DatabasePolicy) obj;

            // @formatter:off
			return DeepObjects.deepEquals(other._databaseType, _databaseType)
				&& DeepObjects.areEqual(other._sslEnabled, this._sslEnabled)
				&& DeepObjects.deepEquals(other._sslInitiationPolicy, this._sslInitiationPolicy)
				&& DeepObjects.deepEquals(other._host, _host)
				&& DeepObjects.deepEquals(other._port, _port)
				&& DeepObjects.deepEquals(other._user, _user)
				&& DeepObjects.deepEquals(other._password, _password)
				&& DeepObjects.areEqual(other._maxConn, this._maxConn)
				&& DeepObjects.deepEquals(other._databaseName, _databaseName)
				&& DeepObjects.deepEquals(other._schema, _schema)
				&& DeepObjects.deepEquals(other._connectDescriptor, _connectDescriptor)
				&& DeepObjects.areEqual(other._synchronous, this._synchronous)
				&& DeepObjects.areEqual(other._loginTimeout, this._loginTimeout)
				&& DeepObjects.areEqual(other._enabled, this._enabled);
			// @formatter:on
        }

        return false;
    }

    @Override
    @XmlTransient
    public final String getReferenceName() {
        return super.getReferenceName();
    }

    @Override
    @XmlTransient
    public String getDisplayName() {
        return super.getDisplayName();
    }

    @Override
    public final Map<String, String> getDisplayParameterMap() {
        Map<String, String> displayParams = super.getDisplayParameterMap();
        // The product label comes from the database type's message key.
        displayParams.put(ResourceBundleWrapper.LOGGING.getString("DB_POL_PRODUCT"), ResourceBundleWrapper.LOGGING.getString(_databaseType.getMessageKey()));
        displayParams.put(ResourceBundleWrapper.LOGGING.getString("DB_POL_SSL_ENABLED"), Boolean.toString(_sslEnabled));
        // The SSL policy row is added only when SSL is on, and the name is looked up again at
        // display time.
        if (_sslEnabled) {
            String sslPolicy =
                    ManagedObjectUtil.getNameOrReference(SecurityPolicyManager.getInstance().getSslInitiationPolicy(_sslInitiationPolicy));
            displayParams.put(ResourceBundleWrapper.LOGGING.getString("DB_POL_SSL_POLICY"), sslPolicy);
        }

        // For RAC the descriptor replaces host, port, database and schema, matching what getUrl
        // uses.
        if (DeepObjects.deepEquals(_databaseType, DatabaseType.ORACLE_RAC)) {
            displayParams.put(ResourceBundleWrapper.LOGGING.getString("DB_POL_CONNECT_DESC"), _connectDescriptor);
        } else {
            displayParams.put(ResourceBundleWrapper.LOGGING.getString("DB_POL_HOST"), _host);
            displayParams.put(ResourceBundleWrapper.LOGGING.getString("DB_POL_PORT"), _port);
            displayParams.put(ResourceBundleWrapper.LOGGING.getString("DB_POL_DATABASE"), _databaseName);
            displayParams.put(ResourceBundleWrapper.LOGGING.getString("DB_POL_SCHEMA"), _schema);
        }

        displayParams.put(ResourceBundleWrapper.LOGGING.getString("DB_POL_USER"), _user);
        // The password is always shown as a fixed mask, never its value.
        displayParams.put(ResourceBundleWrapper.LOGGING.getString("DB_POL_PASSWORD"), "********");
        displayParams.put(ResourceBundleWrapper.LOGGING.getString("DB_POL_MAX_CONN"), Integer.toString(_maxConn));
        displayParams.put(ResourceBundleWrapper.LOGGING.getString("DB_POL_SYNC"), String.valueOf(_synchronous));
        displayParams.put(ResourceBundleWrapper.LOGGING.getString("DB_POL_ENABLED"), String.valueOf(_enabled));

        return displayParams;
    }

    @Override
    public final boolean isSystemPolicy() {
        // Every instance of this class reports itself as a system policy.
        return true;
    }

    @Override
    public final DatabasePolicy clone() {
        return (DatabasePolicy) super.clone();
    }

}
