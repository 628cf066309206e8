/*
 * Static helpers for runtime sessions and admin access checks. createSession builds a
 * RuntimeSession from a cloned user and the current project node's cookie settings, then stores it
 * in the SessionManager. validateCookie later loads that session by cookie value and drops it if
 * expired. For persistent sessions with an enabled database policy, it also checks the cookies
 * table and reloads the session when the stored row is newer than the session's update time, which
 * persistSession sets when it writes the row. The other methods resolve domain policies, falling
 * back to "Default", and combine user, domain and role policies into menu and admin permission
 * decisions.
 */
package com.ralreza.server.security.access;

import com.ralreza.auth.CookieCredential;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.SystemManager;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.util.HexCodec;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.menus.Menu;

import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;

/**
 * Holds only static members; the private constructor blocks instantiation.
 */
public final class AccessSessionUtil
{
	/**
	 * Shared system logger, used for digest failures and for fine-level traces during cookie
	 * validation.
	 */
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	public static final int DIGEST_PLAIN = 0;
	public static final int DIGEST_SHA1 = 1;

	private AccessSessionUtil()
	{
	}

	public static String sha1Digest( String in )
	{
		return digest( DIGEST_SHA1, in );
	}

	public static String plainDigest( String in )
	{
		return digest( DIGEST_PLAIN, in );
	}

	/**
	 * Hashes the UTF-8 bytes of the input with the selected algorithm and returns the result as
	 * hex text. Any exception, such as one from the digest lookup or the codec helpers, is logged
	 * and the empty string is returned instead, so callers get no exception on failure.
	 */
	public static String digest( int digest, String in )
	{
		String returnValue = "";

		try
		{
			MessageDigest digester = MessageDigest.getInstance( algorithmName( digest ) );
			returnValue = HexCodec.toHex( digester.digest( StringUtils.getUtf8Bytes( in ) ) );
		}
		catch ( Exception excp )
		{
			logger.warning( "ACCMGR_SHA1_DIGEST_FAIL", excp );
		}

		return returnValue;
	}

	private static String algorithmName( int digest )
	{
		// Only DIGEST_PLAIN selects MD5; every other code, DIGEST_SHA1 and unknown values alike,
		// selects SHA.
		return ( digest == DIGEST_PLAIN ) ? "MD5" : "SHA";
	}

	/**
	 * Creates and registers a runtime session. Expiry and idle delay arrive in minutes and become
	 * milliseconds for the session, while the store call gets the expiry in seconds; expiryMin 30
	 * gives 1,800,000 ms and 1,800 s. The session name is a fresh token, and the username is
	 * stored as the cookie name.
	 */
	public static SessionContext createSession( AccessUser user, String clientHost, int instanceNumber, int expiryMin, int idleDelay, String username, ProcessState state ) throws LowMemoryException
	{
		// get the session manager
		SessionManager sessions = AccessManager.getInstance().getSessions();

		// get next session ID
		String sessionName = SessionManager.generateToken();

		// calculate expiry/idle times
		long expiry = TimeUnit.MINUTES.toMillis( expiryMin );
		long idle = TimeUnit.MINUTES.toMillis( idleDelay );

		// create new session from a copy of the user
		AccessUser clonedUser = ( user == null ) ? null : user.clone();
		// The session holds a clone of the user rather than the caller's object; a null user stays
		// null.
		RuntimeSession session = new RuntimeSession( clonedUser, sessionName, clientHost, instanceNumber, expiry, idle );

		boolean shareSessions = SystemManager.getInstance().getSystemPolicy().isShareSessions();

		FSProjectNode currentNode = state.getProjectNode();
		String path = state.getParentPath();
		String domain = "";
		String displayName = "";
		// Defaults apply when the state has no project node or the node has session cookies off:
		// the state's parent path, empty domain and display name, XML policy type, the "dbpool"
		// database policy and a non-persistent session.
		RuntimeSession.PolicyType policyType = RuntimeSession.PolicyType.XML_POLICY;

		String databasePolicyName = "dbpool";
		boolean persistent = false;

		if ( currentNode != null )
		{
			displayName = currentNode.getDisplayName();

			// toPolicyType throws for node types it does not map, so such a node aborts session
			// creation before anything is stored.
			policyType = toPolicyType( currentNode.getType() );

			// Path, domain, database policy and persistence come from the node only when it
			// enables session cookies; an empty node path or domain keeps the default value.
			if ( currentNode.isSessionCookies() )
			{
				String nodePath = currentNode.getCookiePath();
				String nodeDomain = currentNode.getCookieDomain();
				databasePolicyName = currentNode.getDatabasePolicy();
				persistent = currentNode.isPersistentSessions();

				// use policy path and domain, if available
				if ( !StringUtils.isEmpty( ( CharSequence ) nodePath ) )
				{
					path = nodePath;
				}
				if ( !StringUtils.isEmpty( ( CharSequence ) nodeDomain ) )
				{
					domain = nodeDomain;
				}
			}
		}

		// apply the node settings to the session
		session.setDisplayName( displayName );
		session.setPolicyType( policyType );
		session.setShareSessions( shareSessions );

		session.setCookieName( username );
		session.setCookiePath( path );
		session.setCookieDomain( domain );
		session.setPersistent( persistent );
		// Every setting is applied before storeSession, so the stored session already carries the
		// node's values.
		session.setDatabasePolicyName( databasePolicyName );

		// store the session
		sessions.storeSession( session, ( int ) TimeUnit.MINUTES.toSeconds( expiryMin ), state );

		// return the session
		return session;
	}

	/**
	 * Delegates to SessionManager.removeCookie with the given session; validateCookie calls it
	 * when it finds an expired session.
	 */
	public static void storeSession( RuntimeSession session, ProcessState state )
	{
		AccessManager.getInstance().getSessions().removeCookie( session, state );
	}

	/**
	 * Builds a bare RuntimeSession holding only cookie and node settings, with the username as its
	 * session name, and passes it to SessionManager.removeCookie. Unlike createSession, the cookie
	 * name comes from the node's session cookie name and defaults to FSSESSION, and no database
	 * policy or persistence flag is read.
	 */
	public static void storeNewSession( String username, ProcessState state )
	{
		SessionManager sessions = AccessManager.getInstance().getSessions();
		boolean shareSessions = SystemManager.getInstance().getSystemPolicy().isShareSessions();

		FSProjectNode currentNode = state.getProjectNode();
		String path = state.getParentPath();

		String domain = "";
		String cookieName = "FSSESSION";
		String displayName = "";
		RuntimeSession.PolicyType policyType = RuntimeSession.PolicyType.XML_POLICY;

		if ( currentNode != null )
		{
			displayName = currentNode.getDisplayName();

			policyType = toPolicyType( currentNode.getType() );

			if ( currentNode.isSessionCookies() )
			{
				String nodePath = currentNode.getCookiePath();
				String nodeDomain = currentNode.getCookieDomain();
				cookieName = currentNode.getSessionCookieName();

				// use policy path and domain, if available
				if ( !StringUtils.isEmpty( ( CharSequence ) nodePath ) )
				{
					path = nodePath;
				}
				if ( !StringUtils.isEmpty( ( CharSequence ) nodeDomain ) )
				{
					domain = nodeDomain;
				}
			}
		}

		// apply the node settings to the session
		RuntimeSession session = new RuntimeSession();
		session.setShareSessions( shareSessions );

		session.setCookieName( cookieName );
		session.setCookiePath( path );
		session.setCookieDomain( domain );

		session.setDisplayName( displayName );
		session.setPolicyType( policyType );
		session.setSessionName( username );

		sessions.removeCookie( session, state );
	}

	/**
	 * Authenticates a request cookie whose value is the session key. A missing or expired session,
	 * or one without a user, gives false. For a persistent session with an enabled database
	 * policy, the cookies table must also hold a matching row. If that row was updated after the
	 * session, the session is rebuilt through findCookie and reloaded. On success the credential
	 * gets the user, the session's last access time is set, and the state records the cookie value
	 * as the session id.
	 */
	public static boolean validateCookie( CookieCredential credential, Cookie cookie, ProcessState state )
	{
		String cookieValue = cookie.getValue();
		String path = state.getParentPath();

		SessionManager manager = AccessManager.getInstance().getSessions();
		// Taken once, so the expiry check and the last access update use the same instant.
		long accessTime = System.currentTimeMillis();

		// verify currency
		RuntimeSession session = manager.loadSession( cookieValue, state );
		if ( session != null && session.isExpired( accessTime ) )
		{
			// error, session expired
			storeSession( session, state );
			session = null;
		}

		// A found session's own cookie path replaces the parent path, so the database lookup uses
		// the path createSession stored.
		if ( session != null )
		{
			// use policy path
			path = session.getCookiePath();
		}

		if ( logger.isFineEnabled() )
		{
			String sCookies = HttpUtil.formatCookies( new Cookie[] {}, null );
			String cookieName = credential.getCookieName();
			logger.fine( "ACCMGR_VALIDATING_COOKIE", new Object[] {
				sCookies, cookieName, path
			} );
		}

		if ( session == null )
		{
			// session not found
			return false;
		}

		// obtain the session's user
		AccessUser user = session.getUser();
		if ( user == null )
		{
			// no user
			return false;
		}

		// Non-persistent sessions, and those without an enabled database policy, are accepted from
		// memory alone.
		boolean authenticated = true;

		DatabasePolicy dbPolicy = DatabaseManager.getInstance().getDatabasePolicy( session.getDatabasePolicyName() );

		if ( session.isPersistent() && dbPolicy != null && dbPolicy.isEnabled() )
		{
			boolean persistent = session.isShareSessions();
			String username = session.getCookieName();
			String nodeName = session.getDisplayName();

			// The query keys match those persistSession inserts with: share flag, cookie value and
			// name, path, node display name, domain and policy type symbol.
			CookieQuery query = new CookieQuery().withDatabasePolicy( dbPolicy ).withShareSessions( persistent ).withCookie( cookieValue ).withCookieName( username ).withCookiePath( path ).withPolicyName( nodeName ).withCookieDomain( session.getCookieDomain() ).withPolicyType( session.getPolicyType().getSymbol() );

			SessionExistsQuery sessionCheck = query.existsQuery( System.currentTimeMillis() );

			// hasRows returns false on SQLException, so a database failure rejects the cookie.
			authenticated = hasRows( sessionCheck, state );
			if ( authenticated )
			{
				// check whether the stored cookie was updated
				SessionLongQuery queryUpdateTime = query.updateTimeQuery();
				// queryLongValue yields 0 on SQLException, and 0 is not greater than a
				// non-negative session update time, so a failed read keeps the in-memory session.
				long sessionUpdateTime = queryLongValue( queryUpdateTime, state );

				if ( sessionUpdateTime > session.getUpdateTime() )
				{
					// cookie updated, join with runtime session
					manager.findCookie( session, persistent, username, path, session.getCookieDomain(), nodeName, session.getPolicyType(), cookieValue );

					// After findCookie the session is loaded again by the same cookie value; if
					// none is found, authentication fails.
					session = manager.loadSession( cookieValue, state );
					if ( session == null )
					{
						authenticated = false;
					}
					else
					{
						user = session.getUser();
					}
				}
			}
		}

		if ( authenticated )
		{
			// set current credential to found session's user
			credential.setUser( user );

			// update last access time
			session.setLastAccessTime( accessTime );

			// set the current session
			state.setSessionId( cookieValue );
		}

		// return status
		return authenticated;
	}

	/**
	 * Runs the query through ArchiveAccess and returns its long result, or 0 when the query throws
	 * SQLException.
	 */
	private static long queryLongValue( SessionLongQuery task, ProcessState state )
	{
		long returnValue = 0;

		try
		{
			returnValue = ArchiveAccess.queryLong( task, state );
		}
		catch ( SQLException sqle )
		{
			// no value or type other than long
		}

		return returnValue;
	}

	/**
	 * Counts matching rows through ArchiveAccess; any nonzero count gives true, and an
	 * SQLException gives false.
	 */
	public static boolean hasRows( SessionExistsQuery task, ProcessState state )
	{
		boolean hasRows = false;

		try
		{
			// execute the task
			int rows = ArchiveAccess.countRows( task, state );

			if ( rows != 0 )
			{
				// flag rows found
				hasRows = true;
			}
		}
		catch ( SQLException sqle )
		{
			// keep the default status on failure
		}

		// return task status
		return hasRows;
	}

	/**
	 * Maps a project node type to the policy type stored with session cookies. The web service and
	 * STS node types both map to STS. An unlisted type throws IllegalArgumentException, and a null
	 * nodeType throws NullPointerException from the switch.
	 */
	public static final RuntimeSession.PolicyType toPolicyType( NodeType nodeType )
	{
		RuntimeSession.PolicyType policy;
		switch ( nodeType )
		{
			case FS_PROJECT_NODE :
				policy = RuntimeSession.PolicyType.XML_POLICY;
				break;
			case JSON_PROJECT_NODE :
				policy = RuntimeSession.PolicyType.JSON_POLICY;
				break;
			case HTML_PROJECT_NODE :
				policy = RuntimeSession.PolicyType.HTML_POLICY;
				break;
			case REST_PROJECT_NODE :
				policy = RuntimeSession.PolicyType.REST_POLICY;
				break;
			case FS_WSDL_PROJECT_NODE :
				policy = RuntimeSession.PolicyType.WSDL_POLICY;
				break;
			case FS_WEB_SERVICE_PROJECT_NODE :
			case FS_STS_PROJECT_NODE :
				policy = RuntimeSession.PolicyType.STS_POLICY;
				break;
			case OAUTH_PROJECT_NODE :
				policy = RuntimeSession.PolicyType.OAUTH_POLICY;
				break;
			case OPENAPI_PROJECT_NODE :
				policy = RuntimeSession.PolicyType.OPENAPI_POLICY;
				break;
			default :
				throw new IllegalArgumentException( "Invalid nodeType: " + nodeType );
		}

		return policy;
	}

	/**
	 * Grants access unless the current user or its domain policy restricts menus. In that case the
	 * role policy comes from the user when the user restricts menus, otherwise from the domain
	 * policy. A current session, its user and its domain policy must all exist, since none is
	 * checked for null.
	 */
	public static boolean hasMenuAccess( Menu menu )
	{
		// obtain current session context from AccessManager
		AccessManager manager = AccessManager.getInstance();
		SessionContext sessionContext = manager.getCurrentSession();

		// obtain associated user
		AccessUser user = sessionContext.getUser();

		DomainPolicy domainPolicy = manager.getDomainPolicy( sessionContext.getDomainName() );

		boolean access = true;

		if ( user.isRestrictMenus() || domainPolicy.isRestrictMenus() )
		{
			// use the user's role policy when the user restricts menus,
			// otherwise the domain's role policy
			String policyName = user.isRestrictMenus() ? user.getRolePolicyReferenceName() : domainPolicy.getRolePolicyReferenceName();

			access = manager.getRolePolicy( policyName ).hasAccess( menu );
		}

		return access;
	}

	/**
	 * Shows every domain when domain log filtering is off in the "UserPreferences" preferences, or
	 * when the current user is a super user.
	 */
	public static final boolean shouldShowAllDomains()
	{
		return ! UserPreferencesManager.getInstance().getUserPreferences( "UserPreferences" ).isEnableDomainLogFiltering() || AccessManager.getInstance().isCurrentUserSuperUser();
	}

	/**
	 * Writes a persistent session to the cookies table. The session is loaded by cookie value and
	 * must exist. Its bytes come from SessionManager.buildSamlBytes, and the insert runs only when
	 * its database policy exists and is enabled. The insert time then becomes the session's update
	 * time, which validateCookie compares with the stored row. The user is marked unmodified even
	 * when nothing is written.
	 */
	public static void persistSession( AccessUser user, javax.servlet.http.Cookie cookie, ProcessState state ) throws ProcessException
	{
		String cookieValue = cookie.getValue();
		RuntimeSession session = AccessManager.getInstance().getSessions().loadSession( cookieValue, state );
		if ( session.isPersistent() )
		{
			byte[] manualCookie = SessionManager.buildSamlBytes( session, state );

			DatabasePolicy dbPolicy = DatabaseManager.getInstance().getDatabasePolicy( session.getDatabasePolicyName() );
			boolean persistent = session.isShareSessions();
			String username = session.getCookieName();
			String nodeName = session.getDisplayName();

			if ( dbPolicy != null && dbPolicy.isEnabled() )
			{
				long now = System.currentTimeMillis();
				ArchiveAccess.execute( new CookieQuery().withDatabasePolicy( dbPolicy ).withShareSessions( persistent ).withPolicyType( session.getPolicyType().getSymbol() ).withPolicyName( nodeName ).withCookiePath( session.getCookiePath() ).withCookie( cookieValue ).withCookieName( username ).withCookieDomain( session.getCookieDomain() ).insertQuery( manualCookie, now ), state );

				session.setUpdateTime( now );
			}
		}

		user.setModified( false );
	}

	/**
	 * Renames a group across every group policy the filter returns. Each policy gets the prefix
	 * plus the new name as its display name and is saved, and its old reference name is then
	 * replaced in all ACL and domain policies. Equal old and new names return at once. A
	 * ValidationException on one policy is printed, and the loop moves on to the next.
	 */
	public static void renameGroup( String oldName, String groupName, GroupFilter domainsPolicyFilter, String groupPolicyPrefix ) throws ManagerException
	{
		if ( groupName.equals( oldName ) == true )
		{
			return;
		}

		AccessManager am = AccessManager.getInstance();
		GroupPolicy[] groupPolicies = am.getGroupPolicies( domainsPolicyFilter );

		// With prefix "grp_" and group name "ops", the new name is "grp_ops".
		String newGroupPolicyName = groupPolicyPrefix + groupName;

		for ( GroupPolicy groupPolicy : groupPolicies )
		{
			try
			{
				// The reference name is captured before modifyGroupPolicy, so the old key is still
				// available for renameGroupInPolicies.
				String oldRefName = groupPolicy.getReferenceName();

				groupPolicy.setDisplayName( newGroupPolicyName );
				am.modifyGroupPolicy( groupPolicy );

				renameGroupInPolicies( oldRefName, newGroupPolicyName );
			}
			catch ( ValidationException e )
			{
				e.printStackTrace();
			}
		}
	}

	private static void renameGroupInPolicies( String oldName, String groupName )
	{
		AccessManager am = AccessManager.getInstance();

		// ACL policies are processed first, then domain policies; a policy is only saved if it
		// holds the old group name.
		AclPolicy[] aclAndDomainPolicies = am.getAclPolicies();
		for ( AclPolicy aclPolicy : aclAndDomainPolicies )
		{
			renameGroupInPolicy( oldName, groupName, am, aclPolicy );
		}

		DomainPolicy[] domainsPolicies = am.getDomainPolicies();
		for ( DomainPolicy domainPolicy : domainsPolicies )
		{
			renameGroupInPolicy( oldName, groupName, am, domainPolicy );
		}
	}

	/**
	 * Replaces the group key in one policy and saves it through the manager method that matches
	 * its runtime type, since domain policies arrive typed as AclPolicy. A ManagerException is
	 * printed and swallowed.
	 */
	private static void renameGroupInPolicy( String oldName, String groupName, AccessManager am, AclPolicy policy )
	{
		if ( policy.getGroupsPermissions().containsKey( oldName ) == true )
		{
			//Change permissions after group's name change...
			try
			{
				policy.updateGroupName( oldName, groupName );

				if ( policy instanceof DomainPolicy )
				{
					am.modifyDomainPolicy( ( DomainPolicy ) policy );
				}
				else
				{
					am.modifyAclPolicy( policy );
				}

			}
			catch ( ManagerException e )
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Allows everything when there is no current session or the session uses the serial CLI.
	 * Otherwise two checks must both pass: the session's permission in the current domain policy,
	 * and the user's admin permission in the object's own domain policy. Each lookup falls back to
	 * the Default policy.
	 */
	public static final boolean hasAdminPermission( ManagedObject object, int permission )
	{
		boolean ok = true;

		AccessManager am = AccessManager.getInstance();
		SessionContext context = am.getCurrentSession();
		if ( ( context != null ) && ( context.getConnectionInterface() != ConnectionInterface.CLI_SERIAL ) )
		{
			// restrict the domain
			DomainPolicy domPol = getDomainPolicyFor( object );

			AccessUser user = context.getUser();

			ok = context.hasPermissionInDomain( permission, getCurrentDomainPolicy() ) && user.checkAdminPermission( permission, domPol );
		}

		return ok;
	}

	/**
	 * Resolves the policy for the object's admin domain, falling back to the "Default" policy when
	 * the lookup returns null.
	 */
	public static DomainPolicy getDomainPolicyFor( ManagedObject object )
	{
		AccessManager am = AccessManager.getInstance();
		DomainPolicy domPol = am.getDomainPolicy( object.getAdminDomain() );

		// use default if domain policy not found
		if ( domPol == null )
		{
			domPol = am.getDomainPolicy( "Default" );
		}

		return domPol;
	}

	public static DomainPolicy getCurrentDomainPolicy()
	{
		AccessManager am = AccessManager.getInstance();
		DomainPolicy domPol = am.getDomainPolicy( getCurrentDomainName() );

		// use default if domain policy not found
		if ( domPol == null )
		{
			domPol = am.getDomainPolicy( "Default" );
		}

		return domPol;
	}

	/**
	 * Returns the current session's domain name, or "Default" when there is no session or the name
	 * is null or empty.
	 */
	public static String getCurrentDomainName()
	{
		AccessManager am = AccessManager.getInstance();
		SessionContext context = am.getCurrentSession();
		String temp = null;

		if ( context != null )
		{
			// restrict the domain
			temp = context.getDomainName();
		}

		// use default if domain name is null
		if ( StringUtils.isEmpty( ( CharSequence ) temp ) )
		{
			temp = "Default";
		}

		return temp;
	}

	/**
	 * Always throws. It builds a localized message from the given logging key with the current
	 * user's name and a description of the object, then throws a ManagerException that wraps an
	 * AccessException. A current session with a user is required.
	 */
	public static void throwAccessDenied( ManagedObject object, String loggingConstant ) throws ManagerException
	{
		AccessManager am = AccessManager.getInstance();
		SessionContext context = am.getCurrentSession();

		AccessUser user = context.getUser();
		String target = ManagedObjectUtil.describe( object );

		String msg = ResourceBundleWrapper.LOGGING.getString( loggingConstant, new Object[] {
			user.getUsername(), target
		} );

		AccessException aex = new AccessException( user, msg );
		throw new ManagerException( msg, aex );
	}

	/**
	 * Throws a ValidationException naming the user and object type when canManageCurrentSession is
	 * false; the user is only read on that path.
	 */
	public static void checkCanAdd( String objectType ) throws ValidationException
	{
		AccessManager am = AccessManager.getInstance();
		SessionContext context = am.getCurrentSession();

		if ( !am.canManageCurrentSession() )
		{
			AccessUser user = context.getUser();

			final String msgKey = "RBAC_ADD_FAILED_NO_PERMISSIONS";
			throw new ValidationException( ResourceBundleWrapper.LOGGING.getString( msgKey, new Object[] {
				user.getUsername(), objectType
			} ) );
		}
	}

	/**
	 * Passes the state's client host and status code as client host and instance number, and the
	 * node's session and idle timeouts, in minutes, as expiry and idle delay.
	 */
	public static SessionContext createSessionForNode( String username, ProcessState state, AccessUser user, FSProjectNode processNode ) throws LowMemoryException
	{
		return AccessSessionUtil.createSession( user, state.getClientHost(), state.getStatusCode(), processNode.getSessionTimeout(), processNode.getSessionIdleTimeout(), username, state );
	}
}
