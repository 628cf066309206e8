/*
 * Runs directory lookups, logins, and attribute reads and writes against an LDAP server through
 * JNDI, driven by the settings of an LdapPolicy. Most operations first borrow a service-account
 * connection from a per-policy LdapContextPool. They then reach the user's entry in one of three
 * ways chosen by the policy context type: a filtered search under that connection, a scan of a
 * group entry's member list, or a direct bind at a URL built from the username. Further contexts
 * come from createContext, which binds with the environment made by buildEnvironment; each must
 * end in closeContext, while pooled connections go back through releaseContext. The pools and a
 * per-policy cache of probed base DNs live in static maps shared by all threads and guarded by
 * locking those maps; releaseConnectionPool and shutdownAll empty them together with the caches
 * held by LdapLoginModule.
 */
package com.ralreza.auth.ldap;

import com.ralreza.auth.LoginCredentials;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.Identify;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.ProtectedString;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.server.security.protocol.DefaultSocketFactoryProvider;
import com.ralreza.server.security.protocol.SslContextSocketFactory;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.HexCodec;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.naming.AuthenticationException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Utility methods for LDAP requests
 */
public final class LdapUtils
{
    /**
     * Assigned in the static initializer from the system logger. Methods that take a logger
     * argument (resolveContext, findGroupMemberContext, searchUserContext) let
     * authenticateCredentials pass the sink chosen for admin or non-admin logins instead.
     */
    private static final TypedLogger LOGGER;

    /**
     * maximum number of matches that may be returned for a given search
     */
    public static final int MAX_RESULTS = 100;

    /**
     * SSL socket factory property for LDAP
     */
    public static final String SOCKET_FACTORY_PROPERTY = "java.naming.ldap.factory.socket";

    /**
     * key value meaning that the lookup value is a distinguished name
     */
    public static final String DN_KEYWORD = "DN";

    /**
     * This key is used to maintain error status in the process state 
     * after an LDAP lookup fails.  
     */
    public static final String ERROR_STATE_KEY = "ldap.error";

    /*
     * Maps policy reference names to connection pools.
     */
    private static final Map<String, LdapContextPool> CONNECTION_POOLS = new HashMap();

    /**
     * Creates a mapping of DNs to base DNs for each LDAP policy indexed by reference name.
     */
    private static final Map<String, Map<String, String>> DN_CACHE = new HashMap<String, Map<String, String>>(); 

    /**
     * Runs once when the class loads, so the JNDI pool idle timeout property is already set before
     * this class creates its first pooled context; the value is in milliseconds.
     */
    static
    {
        // set the pooled connection timeout to 10 seconds
        System.setProperty("com.sun.jndi.ldap.connect.pool.timeout", "10000"); //$NON-NLS-1$ //$NON-NLS-2$
        LOGGER = LoggingManager.getInstance().getSystemLogger();
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private LdapUtils()
    {
        // Prevent instantiation
    }

    /**
     * Determines whether or not a user can be found
     * @param username user name 
     * @param policy LDAP policy
     * @return true if and only if the user is found using the username
     */
    public static boolean userExists(final String username, final LdapPolicy policy)
    {
        LdapContextPool pool = null;
        DirContext connection = null;
        try
        {
            // If getConnectionPool throws, pool stays null; if getContext throws, connection stays
            // null. The outer finally only releases a connection that was actually taken, so it
            // never calls releaseContext on a null pool.
            pool = getConnectionPool(policy);
            connection = pool.getContext();
            DirContext context = null;
            try
            {
                // Unlike resolveContext, this has just two branches: every context type other than
                // USER goes through the group member scan.
                if (policy.getContextTypeEnum() == ContextType.USER)
                {
                    context = searchUserContext(username, policy, connection, LOGGER);
                }
                else
                {
                    context = findGroupMemberContext(policy.getUserId(),
                                                     username,
                                                     connection, policy, LOGGER);
                }
                // The context is only tested for presence and then closed in the inner finally.
                // The user counts as existing exactly when the search or member scan produced an
                // entry.
                return context != null;
            }
            finally
            {
                closeContext(policy, context);
            }
        }
        catch (NamingException e)
        {
            // Any naming failure reports the user as absent instead of propagating, including an
            // unreachable server or a failed service-account bind.
            return false;
        }
        finally
        {
            if (connection != null)
            {
                // Runs after the inner finally has closed the per-user context, on success and on
                // failure alike, so the pooled connection always goes back.
                pool.releaseContext(connection);
            }
        }
    }

    /**
     * Retrieves an email address based on a username.
     *
     *
     * @param username value of a given credential
     * @param policy LDAP policy
     * @return email address for the user
     */
    public static String getEmail(final String username, final LdapPolicy policy)
    {
        // getAttribute yields null when the email attribute ID is empty, the user is not found or
        // the lookup fails; toStringValue then returns null as well.
        final Object value = getAttribute(username, policy.getEmailId(), policy);
        return toStringValue(value);
    }

    /**
     * Reduces an extracted attribute value to one string. A String is returned as is, a String[]
     * gives its first element, and binary or absent values give null. Arrays from
     * extractAttributeValue hold at least one element, so index 0 exists; for example {"a@x",
     * "b@x"} gives "a@x".
     */
    private static String toStringValue(final Object value)
    {
        final String result;
        if (value instanceof String)
        {
            result = (String) value;
        }
        else if (value instanceof String[])
        {
            result = ((String[]) value)[0];
        }
        else
        {
            result = null;
        }
        return result;
    }

    /**
     * Retrieves a password based on a username.
     *
     * @param username value of a given credential
     * @param policy LDAP policy
     * @return password value for the user, or null if none is stored
     */
    public static PasswordValue getPassword(final String username, final LdapPolicy policy)
    {
        byte[] password = null;
        final Object value = LdapUtils.getAttribute(username,
                                                    policy.getPasswordId(),
                                                    policy);
        // Only a byte[] counts as a stored password. A text-valued password attribute comes back
        // from extractAttributeValue as a String[], so this method returns null for it.
        if (value instanceof byte[])
        {
            password = (byte[]) value;
        }
        // The bytes are turned into characters with the platform default charset before being
        // wrapped in a PasswordValue.
        return password != null ? new PasswordValue(new String(password)) : null;
    }

    /**
     * Retrieves a distinguished name for a user.
     *
     * @param username value of a given credential
     * @param policy LDAP policy
     * @return DN for the user
     */
    public static String getDn(final String username, final LdapPolicy policy)
    {
        // Tries three sources in turn: the policy's DN attribute, then the subject of the user's
        // certificate in RFC 2253 form, then the full name of the user's own directory entry. Each
        // fallback costs its own directory round trip, through getAttribute inside getCertificate
        // or through lookupDn.
        String dn = toStringValue(LdapUtils.getAttribute(username,
                                                         policy.getDnId(),
                                                         policy));
        if (dn == null)
        {
            final X509Certificate certificate = getCertificate(username, policy);
            if (certificate == null)
            {
                dn = lookupDn(username, policy);
            }
            else
            {
                dn = CertificateUtils.getSubjectRfc2253(certificate);
            }
        }
        return dn;
    }

    /**
     * Finds the user's entry with resolveContext and returns its full name from
     * getNameInNamespace. Returns null when no entry is found; on a naming failure it logs a
     * warning and also returns null.
     */
    private static String lookupDn(final String username,
            final LdapPolicy policy)
    {
        LdapContextPool pool = null;
        DirContext connection = null;
        DirContext context = null;
        String dn = null;
        try
        {
            pool = getConnectionPool(policy);
            connection = pool.getContext();
            context = resolveContext(username, connection, policy, LOGGER);
            if (context != null)
            {
                dn = context.getNameInNamespace();
            }
        }
        catch (final NamingException e)
        {
            LOGGER.warning("LDAP_UTILS_FAILED_TO_GET_DN",
                           new String[] {username,
                                         ManagedObjectUtil
                                                 .describeWithName(policy)},
                           e);
        }
        finally
        {
            // The pooled connection is released and the per-user context closed even after an
            // exception; closeContext ignores a null context when nothing was resolved.
            if (connection != null)
            {
                pool.releaseContext(connection);
            }
            closeContext(policy, context);
        }
        return dn;
    }

    /**
     * Retrieves a certificate for a user.
     *
     * @param username value of a given credential
     * @param policy LDAP policy
     * @return certificate for the user
     */
    public static X509Certificate getCertificate(final String username,
            final LdapPolicy policy)
    {
        // The certificate attribute must hold binary data; a missing or text-valued attribute
        // yields null. A parse failure is logged only at fine level and also yields null, so
        // callers see an unparsable certificate the same way as no certificate.
        X509Certificate result = null;
        try
        {
            final Object value = getAttribute(username,
                                              policy.getCertificateId(),
                                              policy);
            result = toCertificate(value);
        }
        catch (final CertificateException e)
        {
            if (LOGGER.isFineEnabled())
            {
                LOGGER.fine("LDAP_UTILS_FAILED_TO_GET_USER_CERT",
                            username,
                            e);
            }
        }
        return result;
    }

    /**
     * Accepts only a byte[]; any other value, including null, returns null without parsing. A
     * CertificateException from CertificateUtils.parseCertificateBytes propagates to the caller.
     */
    private static X509Certificate toCertificate(final Object value)
            throws CertificateException
    {
        byte[] certificateBytes = null;
        if (value instanceof byte[])
        {
            certificateBytes = (byte[]) value;
        }
        X509Certificate result = null;
        if (certificateBytes != null)
        {
            result = CertificateUtils
                    .parseCertificateBytes(certificateBytes);
        }
        return result;
    }

    /**
     * Retrieves an attribute value for a user.
     *
     * @param username value of a given credential
     * @param attributeId LDAP attribute ID
     * @param policy LDAP policy
     * @return value of the attribute
     */
    public static Object getAttribute(final String username, final String attributeId, final LdapPolicy policy)
    {
        // Each call borrows a pooled connection, resolves the user's entry and reads only the
        // requested attribute. The result follows extractAttributeValue: a String[] for text
        // values, the first raw object for binary values, or null. Naming failures are logged at
        // fine level and give null.
        Object attributeValue = null;
        LdapContextPool pool = null;
        DirContext connection = null;
        DirContext context = null;
        try
        {
            pool = getConnectionPool(policy);
            connection = pool.getContext();
            context = resolveContext(username, connection, policy, LOGGER);
            if (context != null)
            {
                attributeValue = getAttributeValue(attributeId, context);
            }
        }
        catch (final NamingException e)
        {
            if (LOGGER.isFineEnabled())
            {
                LOGGER.fine("LDAP_UTILS_FAILED_TO_GET_ATTRIBUTE",
                            new Object[] {attributeId, username},
                            e);
            }
        }
        finally
        {
            if (connection != null)
            {
                pool.releaseContext(connection);
            }
            closeContext(policy, context);
        }
        return attributeValue;
    }

    /**
     * Returns the raw value enumeration of one attribute of the entry the context is bound to.
     * Returns null when the ID is empty or the entry lacks the attribute. The caller owns the
     * returned enumeration and must close it, as authenticateCredentials does in its finally
     * block.
     */
    private static NamingEnumeration<?> getAttributeValues(final String attributeId,
                                                           final DirContext context)
            throws NamingException
    {
        NamingEnumeration<?> values = null;
        if (StringUtils.isEmpty(attributeId))
        {
            return null;
        }
        // The empty name refers to the context's own entry, and only the single attribute is
        // requested from the server.
        final Attribute attribute = context.getAttributes("", //$NON-NLS-1$
                                                          new String[]{attributeId})
                .get(attributeId);
        if (attribute != null)
        {
            values = attribute.getAll();
        }
        return values;
    }

    /**
     * Same single-attribute read as getAttributeValues, but the values are collapsed through
     * extractAttributeValue, which also closes the enumeration.
     */
    private static Object getAttributeValue(final String attributeId,
            final DirContext context) throws NamingException
    {
        if (StringUtils.isEmpty(attributeId))
        {
            return null;
        }
        final Attributes attributes = context.getAttributes("", //$NON-NLS-1$
                                                            new String[]{attributeId});
        return extractAttributeValue(attributeId, attributes);
    }

    /**
     * Extracts an attribute value from attributes in a search result.
     *
     * @param attributeId LDAP attribute ID
     * @param attributes user attributes
     * @return value of the attribute
     * @throws NamingException unable to extract attribute
     */
    public static Object extractAttributeValue(final String attributeId,
                                               final Attributes attributes)
            throws NamingException
    {
        Object attributeValue = null;
        final Attribute attribute = attributes.get(attributeId);
        // The result's shape depends on the first non-null value. If that value is not a String
        // (binary data arriving as byte[], for instance), that one object is returned and the rest
        // are ignored. Otherwise every String is collected and returned as a String[], even when
        // there is only one, and non-String values after the first string are skipped. For
        // example, values ("a", "b") give {"a", "b"}, while (byte[], "a") gives the byte[]. A
        // missing attribute gives null.
        if (attribute != null)
        {
            final NamingEnumeration<?> en = attribute.getAll();
            boolean multiStringValue = false;
            final List<String> stringValues = new ArrayList<String>();
            try
            {
                while (en.hasMore())
                {
                    final Object value = en.next();
                    if (value == null)
                    {
                        continue;
                    }
                    if (!multiStringValue && !(value instanceof String))
                    {
                        attributeValue = value;
                        break;
                    }
                    if (value instanceof String)
                    {
                        multiStringValue = true;
                        stringValues.add((String) value);
                    }
                }
                if (multiStringValue)
                {
                    attributeValue = stringValues.toArray(new String[0]);
                }
            }
            finally
            {
                // Closed in finally so the server-side enumeration is released even if hasMore or
                // next throws part way through.
                en.close();
            }
        }
        return attributeValue;
    }

    /**
     * Extracts the strategy name from a {STRATEGY}VALUE string.
     *
     * @param encodedString encoded password.
     * @return the text between the braces, or an empty string if there are none.
     * @throws ValidationException bad format
     */
    public static String parseBracedValue(final String encodedString)
            throws ValidationException
    {
        // Returns the text between the first '{' and the first '}'. For example, "{X}abc" gives
        // "X" and "abc" gives "". "{abc" throws ValidationException. "abc}" gives "", because only
        // an opening brace with no closing brace is rejected.
        String base64 = ""; //$NON-NLS-1$
        final int begin = encodedString.indexOf('{');
        final int end = encodedString.indexOf('}');

        if (begin != -1 && end != -1)
        {
            base64 = encodedString.substring(begin + 1, end);
        }
        else if (begin != -1)
        {
            throw new ValidationException(
                    ResourceBundleWrapper.LOGGING.getString(
                            "LDAP_PASSWORD_FORMAT_ERROR")); //$NON-NLS-1$
        }

        return base64;
    }

    /**
     * Unwraps a password from a strategy description.
     *
     * @param encodedZipped password, optionally prefixed with a {STRATEGY} marker and Base64 encoded
     * @return decoded password, or an empty string if the braces are unbalanced
     */
    public static String unwrapPassword(final String encodedZipped)
    {
        // Three cases, chosen by where the braces are. If a '}' is present, the text after it is
        // Base64-decoded and returned as a hex string. If there are no braces at all, the input is
        // returned unchanged, so "plain" gives "plain". If there is a '{' but no '}', the result
        // stays empty, so "{X" gives "".
        String password = ""; //$NON-NLS-1$
        final int begin = encodedZipped.indexOf('{');
        final int end = encodedZipped.indexOf('}');
        // the text after the closing brace is the encoded password
        if (end != -1)
        {
            // Everything after the first "}" is decoded with Base64Codec and returned hex-encoded by
            // HexCodec. A "}" with no "{" is still treated this way.
            password = HexCodec
                    .encode(Base64Codec
                               .decode(encodedZipped.substring(end + 1)));
        }
        else if (begin == -1)
        {
            password = encodedZipped;
        }
        return password;
    }

    /**
     * Chooses how to reach the user's entry: a filtered search for USER, a member-list scan for
     * GROUP, and for any other type a direct service-account bind at the URL the policy derives
     * from the username. Every exception, not only naming ones, is caught and turned into null, so
     * callers read null as "user not found". A returned context is owned by the caller and must be
     * closed.
     */
    private static DirContext resolveContext(final String username,
                                             final DirContext connection,
                                             final LdapPolicy policy,
                                             final TypedLogger logger)
    {
        DirContext context = null;
        try
        {
            if (policy.getContextTypeEnum() == ContextType.USER)
            {
                context = searchUserContext(username,
                                            policy,
                                            connection,
                                            logger);
            }
            else if (policy.getContextTypeEnum() == ContextType.GROUP)
            {
                context = findGroupMemberContext(policy.getUserId(),
                                                 username,
                                                 connection, policy, logger);
            }
            else
            {
                final String authenticationType = policy
                        .getAuthMechanismType().getLowercaseName();
                final String urlWithContext = policy.getProviderUrl(username);
                context = createContext(policy.getPrincipal(),
                                        policy.getPassword(),
                                        urlWithContext,
                                        authenticationType,
                                        policy);
            }
        }
        catch (final Exception e)
        {
            if (logger.isFineEnabled())
            {
                // The connection's own DN is logged as the base that was searched. "N/A" remains
                // if even that name cannot be read, so the handler itself cannot throw.
                String baseDn = "N/A"; //$NON-NLS-1$
                try
                {
                    baseDn = connection.getNameInNamespace();
                }
                catch (final NamingException e1)
                {
                    // ignore
                }
                logger.fine("LDAP_UTILS_ERROR_LOOKING_FOR_USER",
                            new String[] {username, baseDn},
                            e);
            }
        }
        return context;
    }

    /**
     * Retrieves a user from LDAP based on an attribute/value pair.
     *
     * @param attributeId attribute ID to search for
     * @param username attribute value to search for
     * @param policy LDAP policy
     * @param agentState process state that receives the error status
     * @return retrieved user object
     */
    public static AccessUser findUser(final String attributeId,
                                      final String username,
                                      final LdapPolicy policy,
                                      final ProcessState agentState)
    {
        // Looks up one entry whose attributeId equals username, asking for every attribute the
        // policy uses, and builds an LdapUser with an empty password from it. Returns null when
        // the policy is disabled, no entry matches, the filter attribute rejects the entry, or a
        // naming error occurs; in the last case an authentication cause is recorded in agentState.
        // An empty attributeId makes searchAttributes throw IllegalArgumentException, which
        // propagates from here.
        LdapUser user = null;
        final Attributes attributes = searchAttributes(attributeId, username,
                                                       policy,
                                                       getUserAttributeIds(policy).toArray(new String[0]));
        if (attributes != null)
        {
            try
            {
                // The login ID comes from the entry's user ID attribute, not from the username
                // argument. A lookup by email or DN therefore still yields the stored login name.
                final String loginId = (String) attributes.get(
                                                               policy.getUserId())
                                                          .get();
                final Attribute filterAttribute = attributes.get(
                                                                 policy.getFilterId());
                NamingEnumeration<?> values = null;
                if (filterAttribute != null)
                {
                    values = filterAttribute.getAll();
                }
                try
                {
                    // passesFilter returns true when the entry is rejected, so the user is built
                    // only on a false result.
                    if (!passesFilter(loginId, policy, values))
                    {
                        user = new LdapUser(loginId, "", policy); //$NON-NLS-1$
                        // Policy-configured attributes are merged into the user first.
                        // populateUser then sets email, certificate and DN alias; because its
                        // context argument is null, a missing DN attribute falls back to the
                        // certificate subject or to lookupDn.
                        copyAttributes(policy, policy.getAttributeIds(), new UserAttributeAccessor(user), attributes);
                        populateUser(policy, user, attributes, null);
                    }
                }
                finally
                {
                    // The filter value enumeration is closed whether or not the filter check
                    // throws.
                    if (values != null)
                    {
                        values.close();
                    }
                }
            }
            catch (final NamingException e)
            {
                // Only an AuthenticationException cause is copied into agentState under
                // ERROR_STATE_KEY; other naming errors are just logged.
                reportAuthenticationError(agentState, e);
                LOGGER.config("LDAP_UTILS_NAMESPACE_ERROR", //$NON-NLS-1$
                              ManagedObjectUtil.describeWithName(policy),
                              e);
            }
        }

        if (LOGGER.isFineEnabled())
        {
            final String messageKey = user == null ? "LDAP_UTILS_FAILED_TO_FIND_USER" //$NON-NLS-1$
                    : "LDAP_UTILS_SUCCEEDED_TO_FIND_USER"; //$NON-NLS-1$
            LOGGER.fine(messageKey,
                        new String[] {attributeId,
                                      username,
                                      ManagedObjectUtil
                                              .describeWithName(policy)});
        }

        return user;
    }

    /**
     * Retrieves a user from LDAP based on the user's email address.
     *
     *
     * @param value email address to search for
     * @param policy LDAP policy
     * @param state process state
     * @return retrieved user object
     */
    public static AccessUser findUserByEmail(final String value,
                                             final LdapPolicy policy,
                                             final ProcessState state)
    {
        // searchAttributes throws IllegalArgumentException when the policy has no email attribute
        // ID. Here that becomes a warning and a null result.
        AccessUser user = null;
        try
        {
            user = findUser(policy.getEmailId(), value, policy, state);
        }
        catch (final IllegalArgumentException e)
        {
            LOGGER.warning("LDAP_UTILS_MISSING_EMAIL_ATTRIBUTE", //$NON-NLS-1$
                           ManagedObjectUtil.describeWithName(policy));
        }
        return user;
    }

    /**
     * Retrieves a user from LDAP based on the user's distinguished name.
     *
     *
     * @param value distinguished name to search for
     * @param policy LDAP policy
     * @param agentState process state
     * @return retrieved user object
     */
    public static AccessUser findUserByDn(final String value,
            final LdapPolicy policy, final ProcessState agentState)
    {
        // An empty DN attribute ID in the policy is reported as a warning and gives null instead
        // of an exception.
        AccessUser user = null;
        try
        {
            user = findUser(policy.getDnId(), value, policy, agentState);
        }
        catch (final IllegalArgumentException e)
        {
            LOGGER.warning("LDAP_UTILS_MISSING_DN_ATTRIBUTE", //$NON-NLS-1$
                           ManagedObjectUtil.describeWithName(policy));
        }
        return user;
    }

    /**
     * Retrieves a user from LDAP based on the login ID.
     *
     *
     * @param loginId login ID of the user
     * @param policy LDAP policy
     * @param agentState process state
     * @return retrieved user object
     */
    public static AccessUser findUserById(final String loginId,
            final LdapPolicy policy, final ProcessState agentState)
    {
        // An empty user ID attribute makes the IllegalArgumentException from searchAttributes
        // propagate, unlike in the email and DN variants.
        return findUser(policy.getUserId(), loginId, policy, agentState);
    }

    /**
     * Builds the JNDI environment and opens an InitialDirContext, which connects and binds with
     * the given principal and password. A rejected bind surfaces as AuthenticationException, which
     * authenticateCredentials relies on. The caller owns the returned context and must pass it to
     * closeContext.
     */
    static DirContext createContext(final String username,
                                    final String password,
                                    final String providerUrl,
                                    final String authenticationType,
                                    final LdapPolicy policy) throws NamingException
    {
        final Hashtable<String, String> env = buildEnvironment(username,
                                                               password,
                                                               providerUrl,
                                                               authenticationType,
                                                               policy);
        final String sslPolicyName = policy.getSslInitiationPolicy();
        // With SSL on and an SSL initiation policy named, buildEnvironment has already named
        // SslContextSocketFactory as the socket factory. An instance built from the named policy
        // is held open only while the context is constructed and is closed by the
        // try-with-resources afterwards.
        if (policy.isUseSsl() && !StringUtils.isEmpty(sslPolicyName))
        {
            final SslInitiationPolicy sslPolicy = SecurityPolicyManager
                    .getInstance().getSslInitiationPolicy(sslPolicyName);
            try (final SslContextSocketFactory sslSocketFactory = new SslContextSocketFactory(sslPolicy))
            {
                return new InitialDirContext(env);
            }
        }
        else
        {
            return new InitialDirContext(env);
        }
    }

    /**
     * Collects every JNDI property for one connection: provider factory, batching, pooling,
     * timeouts, URL, referral mode, principal and credentials, bind mechanism and SSL socket
     * factory. When FIPS mode is on and the policy does not use SSL, it throws NamingException
     * instead of returning an environment, so no plain connection is opened in that mode.
     */
    static Hashtable<String, String> buildEnvironment(final String username,
                                                      final String password,
                                                      final String providerUrl,
                                                      final String authenticationType, 
                                                      final LdapPolicy policy) throws NamingException
    {
        final Hashtable<String, String> env = new Hashtable<String, String>();
        env.put("java.naming.factory.initial", //$NON-NLS-1$
                "com.sun.jndi.ldap.LdapCtxFactory"); //$NON-NLS-1$

        // Return search results in batches of two
        env.put("java.naming.batchsize", "2"); //$NON-NLS-1$ //$NON-NLS-2$
        // Allow pooling of LDAP connections
        env.put("com.sun.jndi.ldap.connect.pool", "true"); //$NON-NLS-1$ //$NON-NLS-2$

        // The policy's read timeout is taken as minutes and converted to milliseconds; for
        // example, 2 becomes 120000. The int cast bounds it to about 24 days of milliseconds. The
        // same string feeds both timeout properties below.
        final int readTimeout = (int) TimeUnit.MINUTES.toMillis(policy.getReadTimeout());
        final String timeoutSeconds = Integer.toString(readTimeout);
        // Without SSL the connect timeout is set even when it is zero, whereas the read timeout is
        // set only for positive values.
        if (!policy.isUseSsl())
        {
            // Connection timeout is only set without SSL
            env.put("com.sun.jndi.ldap.connect.timeout", timeoutSeconds); //$NON-NLS-1$
        }
        if (readTimeout > 0)
        {
            env.put("com.sun.jndi.ldap.read.timeout", timeoutSeconds); //$NON-NLS-1$
        }

        env.put("java.naming.provider.url", providerUrl); //$NON-NLS-1$

        // A null referral setting means follow. The enum name is lowercased into the JNDI value,
        // so FOLLOW becomes "follow".
        Referral referralProcessing = policy.getReferralProcessing();
        if (referralProcessing == null)
        {
            referralProcessing = Referral.FOLLOW;
        }
        env.put("java.naming.referral", referralProcessing.name() //$NON-NLS-1$
                                                           .toLowerCase());

        // An empty principal or password leaves that property out of the environment. Non-empty
        // values pass through GlobalVariables first, so configured variable references are
        // resolved here.
        if (!StringUtils.isEmpty(username))
        {
            final String credential = username;
            env.put("java.naming.security.principal", //$NON-NLS-1$
                    GlobalVariables.resolveVariables(credential));
        }
        if (!StringUtils.isEmpty(password))
        {
            final String druidPassword = password;
            env.put("java.naming.security.credentials", //$NON-NLS-1$
                    GlobalVariables.resolvePassword(druidPassword));
        }

        // authenticationType is the lowercase name of an LdapPolicy.AuthenticationTypes value, as
        // passed by every caller in this class. Any value other than the SASL name goes into the
        // environment unchanged.
        if ((LdapPolicy.AuthenticationTypes.SASL.getLowercaseName())
                .equals(authenticationType))
        {
            // SASL binds use DIGEST-MD5
            env.put("java.naming.security.authentication", "DIGEST-MD5"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            env.put("java.naming.security.authentication", authenticationType); //$NON-NLS-1$
        }

        if (policy.isUseSsl())
        {
            env.put("java.naming.security.protocol", "ssl"); //$NON-NLS-1$ //$NON-NLS-2$
            // JNDI loads the socket factory class named here for its connections:
            // DefaultSocketFactoryProvider when no SSL initiation policy is named, otherwise
            // SslContextSocketFactory, which createContext pairs with the named policy.
            final Class<?> socketFactoryClass = StringUtils.isEmpty(policy.getSslInitiationPolicy())
                    ? DefaultSocketFactoryProvider.class
                    : SslContextSocketFactory.class;
            env.put(SOCKET_FACTORY_PROPERTY, socketFactoryClass.getName());
        }
        else if (FipsManager.getInstance().isFipsMode())
        {
            throw new NamingException(ResourceBundleWrapper.LOGGING
                                              .getString("LDAP_UTILS_FIPS_NO_SSL",
                                                         new String[] {
                                                                 ManagedObjectUtil
                                                                         .describeWithName(
                                                                                 policy)}));
        }

        return env;
    }

    /**
     * Treats the given context as a group entry and looks for the member whose loginId attribute
     * equals username. Returns a new service-account context bound at that member's DN, or null.
     * Members are read from the policy's group attribute, and the lookup strategy depends on
     * isEnhancedGroupSearch. A group with no member attribute yields null. The returned context
     * belongs to the caller, who must close it.
     */
    public static DirContext findGroupMemberContext(final String loginId, final String username, final DirContext context,
            final LdapPolicy policy, final TypedLogger logger)
            throws NamingException
    {
        DirContext memberContext = null;
        final Attribute members = context
                .getAttributes("", new String[]{policy.getGroupId()}).get( //$NON-NLS-1$
                                                                           policy.getGroupId());
        // The group's full DN serves both as the base for the name parser in the enhanced match
        // and as the value logged when the group has no members.
        final String groupName = context.getNameInNamespace();
        if (members == null)
        {
            if (logger.isFineEnabled())
            {
                logger.fine("LDAP_UTILS_NO_MEMBERS", new String[] {groupName,
                                                                   policy
                                                                           .getGroupId()});
            }
        }
        else
        {
            final String userId = policy.getUserId();
            final boolean enhancedSearch = policy.isEnhancedGroupSearch();
            if (enhancedSearch)
            {
                String matchingDn = null;
                final StringBuilder filterBuilder = new StringBuilder();
                // When the lookup attribute is the policy's user ID, membership is decided from
                // the member DNs alone, with no directory search. The string "loginId=username" is
                // parsed into a name, and the first member whose parsed DN ends with that name is
                // taken.
                if (loginId.equals(userId))
                {
                    filterBuilder.append(loginId).append("=").append(username); //$NON-NLS-1$
                    final NameParser parser = context
                            .getNameParser(groupName);
                    final Name filterName = parser
                            .parse(filterBuilder.toString());
                    final NamingEnumeration<?> membersEnum = members.getAll();
                    try
                    {
                        while (membersEnum.hasMoreElements())
                        {
                            final String memberDn = (String) membersEnum
                                    .next();
                            final Name memberName = parser.parse(memberDn);
                            if (memberName.endsWith(filterName))
                            {
                                matchingDn = memberName.toString();
                                break;
                            }
                        }
                    }
                    finally
                    {
                        membersEnum.close();
                    }
                }
                else
                {
                    // For any other lookup attribute, a subtree search for a person entry is run.
                    // The filter joins loginId with the escaped username; for example, loginId
                    // "mail" and username "a(b" give (&(mail=a\28b)(objectclass=person)). It runs
                    // from the base DN chosen by resolveBaseDn, through a fresh service-account
                    // context.
                    filterBuilder.append("(&"); //$NON-NLS-1$
                    filterBuilder.append("(").append(loginId).append("=") //$NON-NLS-1$ //$NON-NLS-2$
                            .append(escapeFilterValue(username)).append(")"); //$NON-NLS-1$
                    filterBuilder.append("(objectclass=person))"); //$NON-NLS-1$

                    final String filter = filterBuilder.toString();
                    final SearchControls searchControls = new SearchControls();
                    searchControls.setSearchScope(
                            SearchControls.SUBTREE_SCOPE);
                    // Only the user ID attribute is returned, at most MAX_RESULTS hits are read,
                    // and the loop stops at the first hit that findMatchingMember ties to a member
                    // DN.
                    searchControls
                            .setReturningAttributes(new String[] {userId});
                    searchControls.setCountLimit(MAX_RESULTS);
                    DirContext searchContext = null;
                    try
                    {
                        final String baseDn = resolveBaseDn(context, policy);
                        final String authenticationType = policy
                                .getAuthMechanismType().getLowercaseName();
                        final String providerUrl = policy
                                .getProviderUrl(baseDn);
                        searchContext = createContext(policy.getPrincipal(),
                                                      policy.getPassword(),
                                                      providerUrl,
                                                      authenticationType,
                                                      policy);
                        final NamingEnumeration<?> filterMatches = searchContext
                                .search("", filter, searchControls); //$NON-NLS-1$
                        try
                        {
                            // Go through all search results and match the
                            // distinguished name.
                            while (filterMatches.hasMore())
                            {
                                final SearchResult result = (SearchResult) filterMatches
                                        .next();
                                matchingDn = findMatchingMember(members,
                                                                result.getName());
                                if (matchingDn != null)
                                {
                                    break;
                                }
                            }
                        }
                        finally
                        {
                            filterMatches.close();
                        }
                    }
                    finally
                    {
                        // The search context is closed even if the search throws. The member's
                        // context is opened separately below.
                        closeContext(policy, searchContext);
                    }
                }
                // Both enhanced paths end here. A found member DN gets a new service-account
                // context at the URL the policy builds from that DN.
                if (matchingDn != null)
                {
                    final String authenticationType = policy
                            .getAuthMechanismType().getLowercaseName();
                    final String providerUrl = policy
                            .getProviderUrl(matchingDn);
                    memberContext = createContext(policy.getPrincipal(),
                                                  policy.getPassword(),
                                                  providerUrl,
                                                  authenticationType,
                                                  policy);
                }
            }
            else
            {
                // Without enhanced search, a service-account context is bound at each member DN in
                // turn and its loginId attribute is compared with username, ignoring case. The
                // first match's open context is returned; every other candidate is closed. Any
                // Throwable while reading one member closes that candidate and moves on to the
                // next, but a failing createContext ends the whole scan with its NamingException.
                // This costs one bind per member until a match.
                final NamingEnumeration<?> membersEnum = members.getAll();
                try
                {
                    while (membersEnum.hasMoreElements())
                    {
                        final String memberDn = (String) membersEnum
                                .next();
                        final String authenticationType = policy
                                .getAuthMechanismType().getLowercaseName();
                        final String providerUrl = policy
                                .getProviderUrl(memberDn);
                        final DirContext candidateContext = createContext(policy.getPrincipal(),
                                                                          policy.getPassword(),
                                                                          providerUrl,
                                                                          authenticationType, policy);
                        try
                        {
                            final Attribute loginAttribute = candidateContext
                                    .getAttributes("", //$NON-NLS-1$
                                                   new String[] {loginId})
                                    .get(loginId);
                            if (loginAttribute != null)
                            {
                                // Only the attribute's first value is compared, and only when that
                                // value is a String.
                                if (loginAttribute.get() instanceof String)
                                {
                                    final String login = (String) loginAttribute
                                            .get();
                                    if (username.equalsIgnoreCase(login))
                                    {
                                        // exit loop, and leave matching
                                        // context.
                                        memberContext = candidateContext;
                                        break;
                                    }
                                }
                            }
                            closeContext(policy, candidateContext);
                        }
                        catch (final Throwable e)
                        {
                            closeContext(policy, candidateContext);
                        }
                    }
                }
                finally
                {
                    membersEnum.close();
                }
            }
        }
        return memberContext;
    }

    /**
     * Performs name matching.
     */
    private static String findMatchingMember(final Attribute members,
            final String resultName) throws NamingException
    {
        // A member matches when it equals the search result name or begins with that name followed
        // by a comma. For example, result "uid=jo" matches "uid=jo,ou=people,dc=ex" but not
        // "uid=john,ou=people,dc=ex". The prefix test accepts a result name given relative to the
        // search base. The enumeration is closed even on the early return.
        final NamingEnumeration<?> membersEnum = members.getAll();
        try
        {
            while (membersEnum.hasMoreElements())
            {
                final String memberDn = (String) membersEnum
                        .next();
                if (memberDn.equals(resultName) || memberDn.startsWith(resultName + ","))
                {
                    // first member DN that starts with the result name
                    return memberDn;
                }
            }
        }
        finally
        {
            membersEnum.close();
        }
        return null;
    }

    /**
     * Authenticates a user against LDAP.
     *
     * @param username user name
     * @param password user password
     * @param policy LDAP policy
     * @return true if and only if the user was authenticated and the filter
     *         criteria passes
     * @throws LoginException login failure
     */
    public static boolean authenticate(final String username,
                                       final String password,
                                       final LdapPolicy policy)
            throws LoginException
    {
        // Wraps username and password in LoginCredentials, with the remaining three fields as
        // empty strings, and delegates to authenticateCredentials.
        return authenticateCredentials(new LoginCredentials("", //$NON-NLS-1$ 
                                                            username,
                                                            password,
                                                            "", //$NON-NLS-1$
                                                            ""),
                                       policy);
    }

    /**
     * Authenticates the user against LDAP.
     *
     * @param credentials credentials to use
     * @param policy LDAP policy
     * @return true if and only if the user was authenticated and the filter
     *         criteria passes
     * @throws LoginException login failure
     */
    public static boolean authenticateCredentials(
            final LoginCredentials credentials, final LdapPolicy policy)
            throws LoginException
    {
        // Login takes two binds. The pooled service-account connection first locates the user's
        // entry through resolveContext. A new context is then bound with that entry's DN and the
        // supplied password, using simple authentication. A rejected password becomes a
        // LoginException; a bind that succeeds can still fail the filter check. On success, an
        // LdapUser carrying the password and the policy attributes is stored into the credentials.
        boolean result = false;
        // The sink depends on whether the credentials are an admin login, and it is handed down to
        // resolveContext so lookup messages go to the same place.
        final TypedLogger logger = LogUtils.sinkFor(credentials.isAdmin());
        final String username = credentials.getUsername();
        // A disabled policy fails the login without touching the directory or the connection pool.
        if (!policy.isEnabled())
        {
            if (logger.isFineEnabled())
            {
                logger.fine("LDAP_UTILS_LOGIN_FAILED_DISABLED_POLICY", //$NON-NLS-1$
                            new String[] {username, policy
                                    .getReferenceName()});
            }
            result = false;
        }
        else
        {
            LdapContextPool pool = null;
            DirContext context = null;
            DirContext userContext = null;
            DirContext loginContext = null;
            try
            {
                pool = getConnectionPool(policy);
                context = pool.getContext();
                userContext = resolveContext(username,
                                             context,
                                             policy,
                                             logger);

                // buildEnvironment leaves out empty credentials, so without this check a bind with
                // a DN and no password would be attempted, which LDAP servers can accept as an
                // unauthenticated bind.
                if (!StringUtils.isEmpty(credentials.getPassword())
                    && userContext != null)
                {
                    final String userDn = userContext.getNameInNamespace();
                    final String password = credentials.getPassword();
                    // The bind uses the policy's base provider URL rather than a URL derived from
                    // the user's DN; the DN travels only as the principal.
                    final String providerUrl = policy.getProviderUrl();
                    final String authenticationType = LdapPolicy.AuthenticationTypes.SIMPLE
                            .getLowercaseName();
                    loginContext = createContext(userDn,
                                                 password,
                                                 providerUrl,
                                                 authenticationType,
                                                 policy);
                    // Reaching this line means the server accepted the user's bind; the filter
                    // check below can still clear the result.
                    result = true;

                    final NamingEnumeration<?> attributeValues = getAttributeValues(
                            policy.getFilterId(), userContext);
                    try
                    {
                        // A true result from passesFilter means the entry is rejected.
                        if (passesFilter(username, policy, attributeValues))
                        {
                            result = false;
                        }
                    }
                    finally
                    {
                        if (attributeValues != null)
                        {
                            attributeValues.close();
                        }
                    }

                    if (result)
                    {
                        final LdapUser user = new LdapUser(username,
                                                           credentials.getPassword(),
                                                           policy);
                        credentials.setUser(user);
                        // The attributes are re-read from the user's entry through the
                        // service-account userContext, not the login context. populateUser
                        // receives userContext, so a missing DN attribute falls back to the
                        // entry's own name.
                        final Attributes attributes = userContext.getAttributes("", //$NON-NLS-1$
                                                                                getUserAttributeIds(policy).toArray(new String[0]));
                        copyAttributes(policy, policy.getAttributeIds(), new UserAttributeAccessor(user), attributes);
                        populateUser(policy, user, attributes, userContext);
                    }
                }
                else
                {
                    // Only the missing-password case gets this fine message. A user who was not
                    // found simply yields false here.
                    if (logger.isFineEnabled()
                        && StringUtils.isEmpty(credentials.getPassword()))
                    {
                        logger.fine("LDAP_UTILS_NO_PASSWORD", //$NON-NLS-1$
                                    username);
                    }
                    result = false;
                }
            }
            catch (final AuthenticationException e)
            {
                // A rejected bind becomes a LoginException that carries the server's message and
                // is not logged here, unlike other naming failures below.
                throw new LoginException(
                        ResourceBundleWrapper.LOGGING.getString(
                                "LDAP_AUTHENTICATION_FAILURE", //$NON-NLS-1$
                                new String[] {username, e.getMessage()}),
                        e);
            }
            catch (final NamingException e)
            {
                final String policyInfo = ManagedObjectUtil
                        .describeWithName(policy);
                final Object[] values = {credentials.getUsername(), policyInfo};
                logger.warning("LDAP_UTILS_FAILED_TO_GET_VALID_USER", //$NON-NLS-1$
                               values,
                               e);
                throw new LoginException(
                        ResourceBundleWrapper.LOGGING.getString(
                                "LDAP_UTILS_FAILED_TO_GET_VALID_USER", values), //$NON-NLS-1$
                        e);
            }
            finally
            {
                // In every outcome, the pooled connection goes back to the pool and both per-login
                // contexts are closed; closeContext ignores nulls.
                if (context != null)
                {
                    pool.releaseContext(context);
                }
                closeContext(policy, userContext);
                closeContext(policy, loginContext);
            }
        }
        return result;
    }

    /**
     * Returns true to mean the entry is rejected: the policy names a filter attribute and none of
     * its values qualify. With no filter attribute configured it returns false, meaning accepted.
     * A value qualifies when it is non-null and is not a String, equals the filter value ignoring
     * case, or the filter value is empty. For example, with filter value "active" and values
     * ("inactive", "Active"), the first is logged as a mismatch, the second qualifies, and the
     * result is false.
     */
    private static boolean passesFilter(final String username,
            final LdapPolicy policy, final NamingEnumeration<?> values)
            throws NamingException
    {
        if (!StringUtils.isEmpty(policy.getFilterId()))
        {
            boolean valueFound = false;
            final boolean isFine = LOGGER.isFineEnabled();
            final String policyFilterValue = policy.getFilterValue();
            // values is null when the entry lacks the filter attribute; the loop is then skipped
            // and the entry is rejected.
            while (values != null && values.hasMore())
            {
                final Object currentValue = values.next();
                if (currentValue != null
                    && (!(currentValue instanceof String)
                        || policyFilterValue.equalsIgnoreCase((String) currentValue)
                        || StringUtils.isEmpty(policyFilterValue)))
                {
                    valueFound = true;
                    break;
                }
                if (isFine)
                {
                    final Object loggedValue = currentValue == null
                            ? "" //$NON-NLS-1$
                            : currentValue;
                    LOGGER.fine("LDAP_UTILS_FILTER_MISMATCH", //$NON-NLS-1$
                                                              new Object[] {
                            username,
                            ManagedObjectUtil.describeWithName(policy),
                            policy.getFilterValue(), loggedValue});
                }
            }
            if (!valueFound)
            {
                if (isFine)
                {
                    LOGGER.fine("LDAP_UTILS_VALID_USER_FAILED_FILTER", //$NON-NLS-1$
                                new Object[] {username,
                                              ManagedObjectUtil
                                                      .describeWithName(policy),
                                              policy.getFilterValue()});
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Searches below the pooled connection for the entry that matches the policy filter and user
     * ID, then looks that entry up to return its own context, or null when nothing matches.
     * searchDirectory caps the search at one result, so the loop sees at most one entry. The
     * enumeration is closed here; the returned context belongs to the caller.
     */
    private static DirContext searchUserContext(final String username, final LdapPolicy policy,
            final DirContext connection, final TypedLogger logger) throws NamingException
    {
        DirContext userContext = null;
        final String filter = buildFilter(policy, policy.getUserId(),
                                          username);
        // The empty attribute array asks the server for no attributes, only entry names.
        final NamingEnumeration<SearchResult> searchResult = searchDirectory(
                filter, new String[0], policy, connection);
        SearchResult result = null;
        try
        {
            while (searchResult.hasMore())
            {
                result = searchResult.next();
            }
            if (result == null)
            {
                if (logger.isFineEnabled())
                {
                    logger.fine("LDAP_UTILS_SEARCH_FAILED", new String[] //$NON-NLS-1$
                    {
                            filter, connection.getNameInNamespace()
                    });
                }
            }
            else
            {
                if (logger.isFineEnabled())
                {
                    logger.fine("LDAP_UTILS_USER_FOUND", new String[] //$NON-NLS-1$
                    {
                            filter, connection.getNameInNamespace()
                    });
                }
                // The result name is relative to the connection, so looking it up through the
                // connection gives a context bound at the user's entry.
                userContext = (DirContext) connection
                        .lookupLink(result.getName());
            }
        }
        finally
        {
            searchResult.close();
        }
        return userContext;
    }

    /**
     * Searches from the context's own entry with the policy's scope and a count limit of one. The
     * caller must close the returned enumeration.
     */
    private static NamingEnumeration<SearchResult> searchDirectory(final String filter,
            final String[] returningAttributes,
            final LdapPolicy policy, final DirContext context) throws NamingException
    {
        final SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(policy.getSearchScope().getScope());
        searchControls.setReturningAttributes(returningAttributes);
        searchControls.setCountLimit(1);

        return context.search("", filter, searchControls); //$NON-NLS-1$
    }

    /**
     * Keeps one pool per policy reference name, created lazily under the map lock so concurrent
     * callers share the same pool. A pool keeps the policy it was built from until
     * releaseConnectionPool removes it. If the constructor throws, no entry is stored.
     */
    static LdapContextPool getConnectionPool(final LdapPolicy policy)
            throws NamingException
    {
        synchronized (CONNECTION_POOLS)
        {
            LdapContextPool pool = CONNECTION_POOLS.get(policy.getReferenceName());
            if (pool == null)
            {
                pool = new LdapContextPool(policy);
                CONNECTION_POOLS.put(policy.getReferenceName(), pool);
            }
            return pool;
        }
    }

    /**
     * Closes any current pooled contexts and discards them.
     * @param policy policy to release
     */
    public static void releaseConnectionPool(final LdapPolicy policy)
    {
        // The pool is taken out of the map under the lock and closed after the lock is released,
        // so other policies' lookups are not held up while it closes. The login module caches and
        // the DN cache entry for the same reference name are dropped as well, so the next use
        // rebuilds them from the current policy.
        final String referenceName = policy.getReferenceName();
        final LdapContextPool pool;
        synchronized (CONNECTION_POOLS)
        {
            pool = CONNECTION_POOLS.remove(referenceName);
        }
        if (pool != null)
        {
            pool.close();
        }
        LdapLoginModule.removeCacheEntries(referenceName);
        synchronized (DN_CACHE)
        {
            DN_CACHE.remove(referenceName);
        }
    }

    /**
     *  Closes any open LDAP contexts and removes them from the pool.
     */
    public static void shutdownAll()
    {
        // Every pool is closed while the map lock is held, then the map is emptied. The login
        // module caches and the whole DN cache are cleared after that.
        synchronized (CONNECTION_POOLS)
        {
            for (final LdapContextPool pool : CONNECTION_POOLS.values())
            {
                pool.close();
            }
            CONNECTION_POOLS.clear();
        }
        LdapLoginModule.clearAllCaches();
        synchronized (DN_CACHE)
        {
            DN_CACHE.clear();
        }
    }

    /**
     * Returns the total number of cache entries held for an LDAP policy.
     * @param policy LDAP policy
     * @return count of the cache entries
     */
    public static int getConnectionCount(final LdapPolicy policy)
    {
        // The count is the sum of three LdapLoginModule cache sizes for the policy's reference
        // name; the connection pool is not consulted.
        int count = 0;
        final String referenceName = policy.getReferenceName();
        count += LdapLoginModule.getBasicAuthCacheSize(referenceName);
        count += LdapLoginModule.getEmailCacheSize(referenceName);
        count += LdapLoginModule.getDnCacheSize(referenceName);
        return count;
    }

    /**
     * Only the value is escaped; the policy filter is inserted as configured. For example,
     * attribute "uid" and username "a*b" give uid=a\2ab with no policy filter, and
     * (&(objectclass=person)(uid=a\2ab)) with policy filter "(objectclass=person)".
     */
    private static String buildFilter(final LdapPolicy policy, final String attribute, final String username)
    {
        final String filterToUse = policy.getFilter();
        final String escapedValue = escapeFilterValue(username);
        final String result;
        if (StringUtils.isEmpty(filterToUse))
        {
            result = attribute + "=" + escapedValue; //$NON-NLS-1$
        }
        else
        {
            result = "(&" + filterToUse + "(" + attribute + "=" + escapedValue + "))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return result;
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter value.
     */
    private static String escapeFilterValue(final String value)
    {
        // Null passes through as null. The five characters with special meaning in a filter value
        // become a backslash plus two hex digits, and everything else is copied. For example,
        // "a(b)*" becomes "a\28b\29\2a".
        if (value == null)
        {
            return null;
        }
        final StringBuilder escaped = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++)
        {
            final char character = value.charAt(index);
            switch (character)
            {
                case '\\':
                    escaped.append("\\5c"); //$NON-NLS-1$
                    break;
                case '*':
                    escaped.append("\\2a"); //$NON-NLS-1$
                    break;
                case '(':
                    escaped.append("\\28"); //$NON-NLS-1$
                    break;
                case ')':
                    escaped.append("\\29"); //$NON-NLS-1$
                    break;
                case '\0':
                    escaped.append("\\00"); //$NON-NLS-1$
                    break;
                default:
                    escaped.append(character);
            }
        }
        return escaped.toString();
    }

    /**
     * Picks the search base for the enhanced group search. The full policy context is parsed, its
     * highest-index name component is removed, and the shorter name is used only if the service
     * account can list it; otherwise the full context is returned. Only a successful probe is
     * cached, keyed by policy reference name and context string, so a failed probe repeats on
     * every call. Two threads may probe at once; each stores the same value.
     */
    private static String resolveBaseDn(final DirContext permanentContext, final LdapPolicy policy)
            throws NamingException
    {
        final String effectiveContext = policy.getContext();
        final String policyName = policy.getReferenceName();

        final Map<String, String> contextToLinkMap;
        synchronized (DN_CACHE)
        {
            // The outer lock only guards creating the per-policy map. Reads and writes of that
            // inner map lock the inner map itself.
            contextToLinkMap = DN_CACHE.computeIfAbsent(policyName, k -> new HashMap<>());
        }

        String linkBase;
        synchronized (contextToLinkMap)
        {
            linkBase = contextToLinkMap.get(effectiveContext);
        }

        if (linkBase == null)
        {
            final Name linkName = permanentContext.getNameParser(effectiveContext) //
                    .parse(effectiveContext);
            linkBase = linkName.toString();

            // Trim the last segment to try the parent as the base DN.
            linkName.remove(linkName.size() - 1);

            // Verify the parent base DN; keep the full DN if it cannot be listed.
            final String authenticationType = policy.getAuthMechanismType().getLowercaseName();
            DirContext context = null;
            try
            {
                final String tempPolicyUrl = policy.getProviderUrl(linkName.toString());
                context = createContext(policy.getPrincipal(),
                                        policy.getPassword(),
                                        tempPolicyUrl,
                                        authenticationType,
                                        policy);
                // If an exception is thrown here, the context does not exist,
                // so it is likely that the full context will be valid instead.
                context.list("");
                // A successful listing proves the shortened base is reachable; the probe context
                // is closed before the base is cached.
                closeContext(policy, context);

                linkBase = linkName.toString();

                if (linkBase != null)
                {
                    synchronized (contextToLinkMap)
                    {
                        contextToLinkMap.put(effectiveContext, linkBase);
                    }
                }
            }
            catch (final Exception e)
            {
                // the parent could not be listed; keep the full DN
                closeContext(policy, context);
            }

        }

        return linkBase;
    }

    /**
     * Closes an LDAP context.
     * @param policy LDAP policy to use
     * @param context context to close
     */
    public static void closeContext(final LdapPolicy policy, final DirContext context)
    {
        // Ignores a null context, and logs a failing close at config level without rethrowing, so
        // it can sit in finally blocks without hiding an earlier exception.
        if (context != null)
        {
            try
            {
                context.close();
            }
            catch (final NamingException e)
            {
                LOGGER.config("LDAP_UTILS_FAILED_TO_CLOSE_CONTEXT",
                              ManagedObjectUtil.describeWithName(policy),
                              e);
            }
        }
    }

    /**
     * Sets email and certificate from the given attributes. The DN alias comes from the DN
     * attribute, else the certificate subject, else the context's own name, else a fresh lookupDn
     * search by username. A certificate parse failure leaves the certificate unset and skips those
     * fallbacks, so the alias is then just the DN attribute value, possibly null.
     */
    private static void populateUser(final LdapPolicy policy,
                                     final LdapUser user,
                                     final Attributes attributes,
                                     final DirContext context)
            throws NamingException
    {
        final String email = toStringValue(extractAttributeValue(policy
                .getEmailId(), attributes));
        user.setEmail(email);
        String dn = toStringValue(extractAttributeValue(policy.getDnId(),
                                                        attributes));
        try
        {
            final X509Certificate certificate = toCertificate(extractAttributeValue(policy.getCertificateId(),
                                                                                    attributes));
            user.setCertificate(certificate);
            if (dn == null)
            {
                if (certificate != null)
                {
                    dn = CertificateUtils.getSubjectRfc2253(certificate);
                }
                else if (context != null)
                {
                    dn = context.getNameInNamespace();
                }
                else
                {
                    dn = lookupDn(user.getUsername(), policy);
                }
            }
        }
        catch (final CertificateException e)
        {
            // do nothing - no certificate can be assigned to the user.
        }
        user.setDnAlias(dn);
    }

    /**
     * A LinkedHashSet keeps request order and drops duplicates; for example, an email attribute ID
     * equal to the user ID is requested once. Empty policy IDs are left out, and the policy's
     * extra attribute IDs are appended last.
     */
    private static Set<String> getUserAttributeIds(final LdapPolicy policy)
    {
        final Set<String> attributeNames = new LinkedHashSet<String>();
        addIfPresent(attributeNames, policy.getUserId());
        addIfPresent(attributeNames, policy.getFilterId());
        addIfPresent(attributeNames, policy.getDnId());
        addIfPresent(attributeNames, policy.getEmailId());
        addIfPresent(attributeNames, policy.getCertificateId());
        attributeNames.addAll(policy.getAttributeIds());
        return attributeNames;
    }

    private static void addIfPresent(final Set<String> attributeIds, final String candidate)
    {
        if (!StringUtils.isEmpty(candidate))
        {
            attributeIds.add(candidate);
        }
    }

    /**
     * Finds one entry by key=value and returns the requested attributes. Returns null when the
     * policy is disabled, nothing matches, the context type is neither USER nor GROUP, or a naming
     * error occurs (logged as a warning). An empty key throws IllegalArgumentException instead,
     * which findUserByEmail and findUserByDn catch.
     */
    private static Attributes searchAttributes(final String key, final String value, final LdapPolicy policy,
            final String[] returningAttributes)
    {
        Attributes attributes = null;
        if (!policy.isEnabled())
        {
            if (LOGGER.isFineEnabled())
            {
                LOGGER.fine("LDAP_UTILS_FIND_FAILED_DISABLED_POLICY",
                            new String[] {key,
                                          value,
                                          ManagedObjectUtil
                                                  .describeWithName(policy)});
            }
        }
        else if (StringUtils.isEmpty(key))
        {
            throw new IllegalArgumentException();
        }
        else
        {
            LdapContextPool pool = null;
            DirContext connection = null;
            try
            {
                pool = getConnectionPool(policy);
                connection = pool.getContext();
                if (policy.getContextTypeEnum() == ContextType.USER)
                {
                    final String filter = buildFilter(policy, key, value);
                    final NamingEnumeration<SearchResult> searchResult = searchDirectory(filter,
                                                                                         returningAttributes,
                                                                                         policy,
                                                                                         connection);
                    SearchResult searchEntry = null;
                    try
                    {
                        // Only the first result is read, matching the count limit of one set by
                        // searchDirectory.
                        if (searchResult.hasMore())
                        {
                            searchEntry = searchResult.next();
                        }
                        if (searchEntry != null)
                        {
                            attributes = searchEntry.getAttributes();
                        }
                    }
                    finally
                    {
                        searchResult.close();
                    }
                }
                else if (policy.getContextTypeEnum() == ContextType.GROUP)
                {
                    // Here the key is the attribute compared on each group member, and the member
                    // context is closed once its attributes are read.
                    final DirContext memberContext = findGroupMemberContext(key,
                                                                            value,
                                                                            connection, policy, LOGGER);
                    if (memberContext != null)
                    {
                        try
                        {
                            attributes = memberContext.getAttributes(
                                    "", //$NON-NLS-1$
                                    returningAttributes);
                        }
                        finally
                        {
                            closeContext(policy, memberContext);
                        }
                    }
                }
            }
            catch (final NamingException e)
            {
                LOGGER.warning("LDAP_UTILS_ERROR_GETTING_ATTRIBUTES",
                               new String[] {
                                       StringUtils.join(returningAttributes),
                                       key,
                                       value,
                                       ManagedObjectUtil
                                               .describeWithName(policy)},
                               e);
            }
            finally
            {
                if (connection != null)
                {
                    pool.releaseContext(connection);
                }
            }
        }
        return attributes;
    }

    /**
     * Loads LDAP attributes for a user.
     *
     * @param key key to use: the user ID, loginId ID or "DN"
     * @param value value to find the user object
     * @param policy LDAP policy
     * @param attributes list of attributes to load
     * @param state state to receive the loaded attributes
     */
    public static void loadAttributes(final String key,
                                      final String value,
                                      final LdapPolicy policy,
                                      final List<String> attributes,
                                      final ProcessState state)
    {
        // A key of "DN", the same text as DN_KEYWORD, treats value as the entry's DN and reads it
        // through a direct service-account bind; any other key is searched through
        // searchAttributes. The values found are merged into the state. If anything fails,
        // ldapAttributes stays null and copyAttributes writes nothing.
        Attributes ldapAttributes = null;
        if ("DN".equals(key)) //$NON-NLS-1$
        {
            DirContext context = null;
            try
            {
                final String authenticationType = policy
                        .getAuthMechanismType().getLowercaseName();
                context = createContext(policy.getPrincipal(),
                                        policy.getPassword(),
                                        policy.getProviderUrl(value),
                                        authenticationType,
                                        policy);
                ldapAttributes = context.getAttributes("", //$NON-NLS-1$
                                                       attributes.toArray(new String[0]));
            }
            catch (final NamingException e)
            {
                LOGGER.warning("LDAP_UTILS_FAILED_TO_GET_CONTEXT", new String[] //$NON-NLS-1$
                {
                        value, ManagedObjectUtil.describeWithName(policy)
                },
                               e);
            }
            finally
            {
                closeContext(policy, context);
            }
        }
        else
        {
            ldapAttributes = searchAttributes(key,
                                              value,
                                              policy,
                                              attributes.toArray(new String[0]));
        }

        copyAttributes(policy, attributes, new StateAttributeAccessor(state), ldapAttributes);
    }

    /**
     * For each ID, the accessor's existing value is merged with the value read from LDAP. A single
     * resulting value is written as a String, any other count as a String[]. For example, existing
     * "a" with LDAP ("b", "c") writes {"a", "b", "c"}, and no existing value with LDAP "x" writes
     * "x". An attribute absent from LDAP appends null, so existing "a" becomes {"a", null}. A
     * binary value adds nothing, which with no existing value writes an empty array.
     */
    private static void copyAttributes(final LdapPolicy policy,
                                       final Collection<String> ids,
                                       final AttributeAccessor accessor,
                                       final Attributes ldapAttributes)
    {
        if (ldapAttributes != null)
        {
            for (final String attribute : ids)
            {
                try
                {
                    final Object attributeValue = extractAttributeValue(attribute, ldapAttributes);
                    final List<String> values = readValues(accessor, attribute);

                    if (attributeValue instanceof String
                        || attributeValue == null)
                    {
                        values.add((String) attributeValue);
                        if (LOGGER.isFineEnabled())
                        {
                            LOGGER.fine("LDAP_UTILS_STORING_ATTRIBUTES", //$NON-NLS-1$
                                        new String[] {(String) attributeValue,
                                                      attribute});
                        }
                    }
                    else if (attributeValue instanceof String[])
                    {
                        final String[] multipleValues = (String[]) attributeValue;
                        for (final String value : multipleValues)
                        {
                            values.add(value);
                            if (LOGGER.isFineEnabled())
                            {
                                LOGGER.fine("LDAP_UTILS_STORING_ATTRIBUTES", //$NON-NLS-1$
                                            new String[] {value, attribute});
                            }
                        }
                    }
                    if (values.size() == 1)
                    {
                        accessor.writeValue(attribute, values.get(0));
                    }
                    else
                    {
                        accessor.writeValue(attribute, values.toArray(new String[0]));
                    }
                }
                catch (final NamingException e)
                {
                    LOGGER.warning(
                            "LDAP_UTILS_FAILURE_READING_ATTRIBUTE",
                            new String[] {attribute,
                                          ManagedObjectUtil
                                                  .describeWithName(policy)},
                            e);
                }
            }
        }
    }

    /**
     * Normalises the existing value into a list: a String becomes one entry, a String[] all of its
     * entries, and a ProtectedString its unwrapped value. Any other object becomes its toString,
     * and null gives an empty list.
     */
    private static List<String> readValues(final AttributeAccessor accessor, final String attribute)
    {
        final Object existingValueObject = accessor.readValue(attribute);
        final List<String> values = new ArrayList<String>();

        if (existingValueObject instanceof String)
        {
            values.add((String) existingValueObject);
        }
        else if (existingValueObject instanceof String[])
        {
            final String[] stringValues = (String[]) existingValueObject;
            Collections.addAll(values, stringValues);
        }
        else if (existingValueObject instanceof ProtectedString)
        {
            values.add(((ProtectedString) existingValueObject).getValue());
        }
        else if (existingValueObject != null)
        {
            values.add(existingValueObject.toString());
        }
        return values;
    }

    /**
     * Modifies LDAP attributes for a user.
     *
     * @param key key to use: the user ID, loginId ID or "DN"
     * @param value value to find the user object
     * @param policy LDAP policy
     * @param attributes list of attributes to modify
     * @param state state with the data to modify
     * @param operation modification operation
     * @throws ProcessException LDAP exception
     */
    public static void modifyAttributes(final String key,
                                        final String value,
                                        final LdapPolicy policy,
                                        final List<String> attributes,
                                        final ProcessState state,
                                        final int operation)
            throws ProcessException
    {
        // Applies one batch of attribute changes to a single entry. The entry is located like
        // loadAttributes does: a "DN" key binds directly at value; otherwise USER searches through
        // the pooled connection and GROUP scans the members. The new values come from the state
        // through buildAttribute. Both a missing entry and a naming failure end in
        // ProcessException.
        DirContext connection = null;
        LdapContextPool pool = null;
        DirContext context = null;
        try
        {
            pool = getConnectionPool(policy);

            String attributeDn = null;

            if ("DN".equals(key)) //$NON-NLS-1$
            {

                final String authenticationType = policy
                        .getAuthMechanismType().getLowercaseName();
                context = createContext(policy.getPrincipal(),
                                        policy.getPassword(),
                                        policy.getProviderUrl(value),
                                        authenticationType,
                                        policy);

                // The empty name targets the entry the new context is bound at.
                attributeDn = ""; //$NON-NLS-1$
            }
            else
            {
                connection = pool.getContext();
                if (connection != null)
                {
                    final String[] emptyAttributeList = new String[0];
                    if (policy.getContextTypeEnum() == ContextType.USER)
                    {
                        final NamingEnumeration<SearchResult> entries = searchDirectory(buildFilter(policy,
                                                                                                    key,
                                                                                                    value),
                                                                                        emptyAttributeList,
                                                                                        policy,
                                                                                        connection);
                        try
                        {
                            if (entries.hasMore())
                            {
                                final SearchResult entry = entries.next();
                                // Here the pooled connection itself is the context to modify, and
                                // the entry is addressed by its search result name relative to
                                // that connection. If nothing matches, the context stays null.
                                context = connection;
                                attributeDn = entry.getName();
                            }
                        }
                        finally
                        {
                            entries.close();
                        }
                    }
                    else if (policy.getContextTypeEnum() == ContextType.GROUP)
                    {
                        context = findGroupMemberContext(key,
                                                         value,
                                                         connection, policy, LOGGER);
                        attributeDn = ""; //$NON-NLS-1$
                    }
                }
            }

            // Reached with a null context when the key matched no entry or the context type is
            // neither USER nor GROUP. The finally block still returns the pooled connection.
            if (context == null)
            {
                throw new ProcessException(ResourceBundleWrapper.LOGGING
                                                   .getString(
                                                           "LDAP_UTILS_NO_CONTEXT_TO_MOD",
                                                           new String[] {
                                                                   key,
                                                                   value}));
            }
            // One ModificationItem per listed attribute, all sharing the same operation code,
            // which must be one of the DirContext modification constants. They are sent together
            // in a single modifyAttributes call.
            final List<ModificationItem> modifications = new ArrayList<ModificationItem>();
            final Iterator<String> iterator = attributes.iterator();
            while (iterator.hasNext())
            {
                final String attributeName = iterator.next();

                final BasicAttribute basicAttribute = buildAttribute(
                        attributeName, state);
                modifications.add(
                        new ModificationItem(operation, basicAttribute));
            }

            context.modifyAttributes(attributeDn,
                                     modifications
                                             .toArray(new ModificationItem[0]));
        }
        catch (final NamingException e)
        {
            throw new ProcessException(
                    ResourceBundleWrapper.LOGGING.getString(
                            "LDAP_UTILS_LDAP_FAILED_TO_MOD", //$NON-NLS-1$
                            new String[] {
                                    StringUtils.join(attributes),
                                    (ManagedObjectUtil
                                            .describeWithName(policy))}),
                    e);
        }
        finally
        {
            if (connection != null)
            {
                pool.releaseContext(connection);
            }
            // When the context is the pooled connection, it has just been released and must not
            // also be closed; only a separately opened context is closed.
            if ((connection != context) && context != null)
            {
                closeContext(policy, context);
            }
        }
    }

    /**
     * Builds a JNDI attribute from the state value: a String or each element of a String[] becomes
     * a value, and a ProtectedString is unwrapped. Other objects are added as their toString. A
     * null state value gives an attribute with no values.
     */
    private static BasicAttribute buildAttribute(final String attributeName, final ProcessState agentState)
    {
        final BasicAttribute attribute = new BasicAttribute(attributeName);
        final Object value = Identify.getUserAttribute(attributeName,
                                                       agentState);
        if (value instanceof String)
        {
            attribute.add(value);
        }
        else if (value instanceof String[])
        {
            final String[] strings = (String[]) value;
            for (final String string : strings)
            {
                attribute.add(string);
            }
        }
        else if (value instanceof ProtectedString)
        {
            attribute.add(((ProtectedString) value).getValue());
        }
        else if (value != null)
        {
            attribute.add(value.toString());
        }
        return attribute;
    }

    /**
     * Only an AuthenticationException directly wrapped by the given exception is recorded, using
     * its explanation text; other causes leave the state untouched.
     */
    static void reportAuthenticationError(final ProcessState agentState,
                                          final Exception e)
    {
        final Throwable cause = e.getCause();
        if (cause instanceof AuthenticationException)
        {
            agentState.setAttribute(ERROR_STATE_KEY,
                                    (Object) ((AuthenticationException) cause)
                                            .getExplanation());
        }
    }

    /**
     * Lets copyAttributes read and merge values into either an LdapUser or a ProcessState with the
     * same code.
     */
    private interface AttributeAccessor
    {
        void writeValue(final String attribute, final Object value);
        Object readValue(final String attribute);
    }

    /**
     * Writes merged values as user attributes and reads existing ones back from the same user, so
     * repeated copies accumulate values.
     */
    private static final class UserAttributeAccessor implements AttributeAccessor
    {
        private final LdapUser user;

        private UserAttributeAccessor(LdapUser user)
        {
            this.user = user;
        }

        @Override
        public void writeValue(final String attribute, final Object value)
        {
            user.setAttribute(attribute, value);
        }

        @Override
        public Object readValue(final String attribute)
        {
            return user.getAttribute(attribute, false);
        }
    }

    /**
     * Reads existing values through Identify.getUserAttribute but writes with setAttribute on the
     * state, so loadAttributes appends to whatever that lookup returns.
     */
    private static final class StateAttributeAccessor implements AttributeAccessor
    {
        private final ProcessState state;

        private StateAttributeAccessor(ProcessState state)
        {
            this.state = state;
        }

        @Override
        public void writeValue(final String attribute, final Object value)
        {
            state.setAttribute(attribute, value);
        }

        @Override
        public Object readValue(final String attribute)
        {
            return Identify.getUserAttribute(attribute, state);
        }
    }
}
