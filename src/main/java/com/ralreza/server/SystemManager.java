/*
 * Keeps the single system policy and the global variables policy, checks each system policy
 * change, stores it through ManagerBase, and then applies its effects to the running process.
 * Those effects are proxy system properties, admin listener rebinds, SFTP and SSH server restarts,
 * NTP setup on appliances, session timeouts and the system name. Directories arrive through
 * onObjectsLoaded, which creates and stores defaults when a directory is empty. onObjectEvent
 * applies the policy again when a referenced SSL termination or initiation policy changes. During
 * a configuration import, startImport packs the current SSL termination policy and finishImport
 * restores it if the import replaced it. Admin listener restarts run on a daemon ResetThread after
 * a short delay, so callers never wait for them.
 */
package com.ralreza.server;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.gdm.GdmManager;
import com.ralreza.server.gdm.ManagedMachinePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.http.SecureSessionManager;
import com.ralreza.server.listener.sftp.SftpListenerPolicy;
import com.ralreza.server.listener.sftp.SftpPolicy;
import com.ralreza.server.listener.sftp.SshCipher;
import com.ralreza.server.listener.sftp.SshHmac;
import com.ralreza.server.listener.sftp.SshKeyExchanges;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.SessionManager;
import com.ralreza.server.security.protocol.DefaultSocketFactoryProvider;
import com.ralreza.server.ssh.SshAdminServer;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.ProcessExecutor;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@ManagedOperation(enabled = false)
@ManagedBy(value = { SystemPolicy.class, GlobalVariablesPolicy.class })
public final class SystemManager extends ManagerBase
{
	// Serves as both the directory name and the reference name of the one stored system policy
	// object.
	private static final String systemPolicyName = "SystemPolicy";
	// Resolved once, at class initialisation, from the logging resource bundle.
	private static final String displayName = ResourceBundleWrapper.LOGGING.getString( "SYSP_DISPLAY_NAME" );
	public static final String globalVariablesName = "GlobalVariables";
	
	// ///////////////////////////////////////////////////////////////////////////
	// System policy
	// ///////////////////////////////////////////////////////////////////////////

	private static final String systemPolicyRef = systemPolicyName;

	// ///////////////////////////////////////////////////////////////////////////
	// Global Variables policy
	// ///////////////////////////////////////////////////////////////////////////

	private static final String globalVariablesRef = globalVariablesName;

	// getDirectoryNames hands out copies of these names, and onObjectsLoaded sorts each loaded
	// directory by comparing against them.
	private static final String[] policyNames = new String[] { systemPolicyName
															 , globalVariablesName };


	// Created lazily by the synchronized getInstance, so only one instance exists across threads.
	private static SystemManager instance;

	// Packed bytes of the SSL termination policy taken when an import starts; finishImport acts
	// only when this is non-null and then clears it along with the policy field.
	private byte[] sslTerminationBackup;
	// The policy object that was packed; finishImport compares its reference name and key pair
	// with what the import left behind.
	private SslTerminationPolicy sslTerminationPolicyBackup;


	// Registers this manager with ConfigurationManager as both a start listener and a finish
	// listener.
	private SystemManager()
	{
		super( "PSC_SYSTEM_MANAGER_NAME", 4 );

		ConfigurationManager cm = ConfigurationManager.getInstance();
		cm.addStartListener( this );
		cm.addFinishListener( this );
	}


	@ManagedOperation
	public static final synchronized SystemManager getInstance()
	{
		// The check and the creation happen inside a synchronized method, so two threads cannot
		// both see null and create two managers.
		if( instance == null )
			instance = new SystemManager();
		return instance;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// System policy public interface
	// ///////////////////////////////////////////////////////////////////////////

	protected final void applySystemPolicy( SystemPolicy sysPolicy ) throws ManagerException, ValidationException
	{
		// With no old policy, validation only checks the new policy's own fields and that its
		// ports don't clash with each other; no port is probed. Applying with a null old policy
		// does no listener rebinds.
		validatePolicyChange( null, sysPolicy );

		addObject( systemPolicyRef, sysPolicy );

		applyPolicyChanges( null, sysPolicy, false );
	}


	@ManagedOperation
	public final void modifySystemPolicy( SystemPolicy sysPolicy ) throws ManagerException, ValidationException
	{
		// Read before storing, so that applyPolicyChanges compares against the settings that are
		// currently active.
		SystemPolicy oldPolicy = getSystemPolicy();

		// With an old policy present, any new port that the old policy does not use is probed with
		// checkPortAvailable.
		validatePolicyChange( oldPolicy, sysPolicy );

		// The new policy is stored before its effects are applied, so it stays stored even if
		// applying throws.
		modifyObjectQuietly( systemPolicyRef, sysPolicy );
		try
		{

			applyPolicyChanges( oldPolicy, sysPolicy, false );

		}
		finally
		{
			//Notify dependency manager that a policy was modified
			//even if applying it failed.
			DependencyManager.getInstance().fireEvent(sysPolicy, ManagedObjectEventType.MODIFY);
		}
	}


	@ManagedOperation
	public final synchronized SystemPolicy getSystemPolicy()
	{
		// Until loading has finished, a fresh default is returned; passing 0 keeps SystemPolicy's
		// own session timeout default.
		if( !isFinished() )
			return createDefaultSystemPolicy( 0 );

		SystemPolicy sysPolicy = null;
		try
		{
			// The finally block puts a default in place when the lookup returns null.
			sysPolicy = (SystemPolicy) getObject( systemPolicyRef, systemPolicyRef );
		}
		finally
		{
			if( sysPolicy == null )
				sysPolicy = createDefaultSystemPolicy( 0 );
		}
		return sysPolicy;
	}

	@ManagedOperation
	public final SystemPolicy[] getSystemPolicies()
	{
		// The empty array only supplies the element type for the returned array.
		return listObjects( systemPolicyRef, false, new SystemPolicy[ 0 ] );
	}


	public final String[] getSystemPolicyNames()
	{
		return listNames( systemPolicyRef, false );
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Stateless helpers
	// ///////////////////////////////////////////////////////////////////////////

	private static final void validatePolicyChange( SystemPolicy oldPolicy, SystemPolicy newPolicy ) throws ValidationException
	{
		// Each new port is first checked against the old assignments. Example: old GDM 5070 and
		// web admin 5050, new GDM 5050 finds WEBADMIN in the map and fails as a conflict, even if
		// the same change also moves web admin elsewhere.
		if( oldPolicy != null )
        {
			validatePortAssignment( oldPolicy, newPolicy.getGdmPort(), SystemPolicy.GDM_STRING, true );
			validatePortAssignment( oldPolicy, newPolicy.getWebAdminPort(), SystemPolicy.WEBADMIN_STRING, true );
		}

		// Against the new policy itself, the check fails only when GDM and web admin share one
		// port; the later map put wins, so GDM sees WEBADMIN and throws.
		validatePortAssignment( newPolicy, newPolicy.getGdmPort(), SystemPolicy.GDM_STRING, false );
		validatePortAssignment( newPolicy, newPolicy.getWebAdminPort(), SystemPolicy.WEBADMIN_STRING, false );

		validateSmtpServer( newPolicy.getSmtpServer() );
		validateNtpServer( newPolicy.getNtpServer() );
		validateHttpProxy( newPolicy.isUseHttpProxy(), newPolicy.getHttpProxyHost(), newPolicy.getHttpProxyPort() );
		validateBackupServerIpAddr( newPolicy.getBackupServerIpAddr() );
		validateSessionTimeout( newPolicy.getSessionTimeout() );
	}


	public static final void validateSmtpServer( String smtpServer ) throws ValidationException
	{
		// A null or empty SMTP server means none is configured and is accepted.
		if( !StringUtils.isEmpty( smtpServer ) )
		{
			if( !AddressValidator.isHostOrAddress( smtpServer ) )
			{
				Object[] msg = { smtpServer };
				String errStr = ResourceBundleWrapper.LOGGING.getString( "SYSP_ERROR_SETTING_SMTP", msg );

				// The bad value is logged as a warning as well as reported in the thrown
				// exception.
				systemLog.warning( "SYSP_ERROR_SETTING_SMTP", smtpServer );
				throw new ValidationException( errStr );
			}
		}
	}


	public static final void validateNtpServer( String ntpServer ) throws ValidationException
	{
		if( !StringUtils.isEmpty( ntpServer ) )
		{
			// The value is a comma-separated list and is split without trimming, so "a, b" checks
			// " b" with its leading space.
			String[] servers = ntpServer.split( "," );
			// When no network interface policy exists, each server is only checked as a host or
			// address, with no IP conflict check.
			NetworkInterfacePolicy origNovItfPolicy = NetworkInterfacePolicy.getNetworkInterfacePolicy();

			for( String server : servers )
			{
				if( !AddressValidator.isHostOrAddress( server ) )
					throw new ValidationException( ResourceBundleWrapper.LOGGING.getString( "SYSP_NTP_ADDRESS" ) );

				if( origNovItfPolicy != null )
				{
					origNovItfPolicy.checkIpConflicts( server );
				}
			}
		}
	}


	public static final void validateHttpProxy( boolean useHttpProxy,
										  String httpProxyHost,
										  String httpProxyPort )
			throws ValidationException
	{
		// The host check also validates the port, so this one call covers both.
		validateHttpProxyHost( useHttpProxy, httpProxyHost, httpProxyPort );
	}

	private static void validateHttpProxyHost( boolean useHttpProxy, String httpProxyHost, String httpProxyPort ) throws ValidationException{

		// && binds tighter than ||, so this fails when the proxy is enabled with a blank host, or
		// when a non-blank host is not a valid host or address; a blank host with the proxy
		// disabled passes.
		if( ( useHttpProxy && StringUtils.isBlank( httpProxyHost ) ) || !StringUtils.isBlank( httpProxyHost )
				&& !AddressValidator.isHostOrAddress( httpProxyHost ) )
		{
			Object[] msg = { httpProxyHost };
			String errStr = ResourceBundleWrapper.LOGGING.getString( "SYSP_BAD_PROXY_HOST", msg );
			throw new ValidationException( errStr );
		}
		validateHttpProxyPort( useHttpProxy, httpProxyPort );
	}

	public static void validateHttpProxyPort( boolean useHttpProxy, String httpProxyPort ) throws ValidationException
	{
		String errStr;
		try
		{
			// Same shape as the host test. Throwing NumberFormatException routes every failure
			// through the single catch that builds the localised message.
			if( ( useHttpProxy && StringUtils.isBlank( httpProxyPort ) ) || !StringUtils.isBlank( httpProxyPort )
					&& !AddressValidator.isValidPortString( httpProxyPort ) )
				throw new NumberFormatException();

		}
		catch( NumberFormatException excp )
		{
			Object[] msg = { httpProxyPort };
			errStr = ResourceBundleWrapper.LOGGING.getString( "SYSP_BAD_PROXY_PORT", msg );
			throw new ValidationException( errStr );
		}
	}


	public static final void validateBackupServerIpAddr( String address ) throws ValidationException
	{
		// An empty address means no backup server is set.
		if( StringUtils.isEmpty( address ) )
			return;

		if( !AddressValidator.isValidHost( address ) )
		{
			throw new ValidationException( ResourceBundleWrapper.LOGGING.getString( "NIP_ILLEGAL_IP_FORMAT", address ) );
		}
	}


	public static final void validateSessionTimeout( int sessionTimeout ) throws ValidationException
	{
		// allowed range is 1 to 120 minutes
		if( sessionTimeout < 1
			|| sessionTimeout > 120 )
		{
			// Both bounds are inclusive: 1 and 120 pass, while 0 and 121 are rejected with a
			// message naming the range.
			String errStr = ResourceBundleWrapper.LOGGING.getString( "SYSP_SESSION_VALIDATION_ERROR"
												   , new Object[] { Integer.toString( 1 )
												   , Integer.toString( 120 ) } );
			throw new ValidationException( errStr );
		}
	}


	@Override
	protected final String[] getDirectoryNames()
	{
		// A clone, so callers cannot change the static array.
		return policyNames.clone();
	}


	@Override
	protected final void onDirectoryLoading( String directory )
	{
		/* do nothing */
	}


	@Override
	protected final void onObjectsLoaded( String directory, ManagedObject[] objects )
	{
		// Directory names other than the two policy names are ignored.
		if( systemPolicyRef.equals( directory ) )
		{
			initializeSystemPolicy( objects );
		}
		else if( globalVariablesRef.equals( directory ) )
		{
			initializeGlobalVariables( objects );
		}
	}
	
	
	private void initializeGlobalVariables( ManagedObject[] objects )
	{
		GlobalVariablesPolicy policy = null;
		// With no stored global variables, a default is created, stored and applied. A
		// ManagerException from storing is swallowed so startup continues, but then
		// GlobalVariables.applyPolicy is never reached. Otherwise the stored policy is read back
		// and applied.
		if( objects.length == 0 )
		{
			policy = createDefaultGlobalVariablesPolicy();
			try
			{
				applyGlobalVariablesPolicy( policy );
			}
			catch( ManagerException exception )
			{
				// ignored
			}
		}
		else
			GlobalVariables.applyPolicy( getGlobalVariablesPolicy() );
		
	}


	private GlobalVariablesPolicy createDefaultGlobalVariablesPolicy()
	{
		GlobalVariablesPolicy policy = new GlobalVariablesPolicy();
		try
		{
			// The setters declare ValidationException; with constant names it is ignored.
			policy.setReferenceName( globalVariablesRef );
			policy.setDisplayName( globalVariablesRef );
		}
		catch( ValidationException e )
		{
			// ignore - constant
		}
		// Marks the policy as the system default.
		policy.setSystemDefault( true );
		return policy;
	}


	private void initializeSystemPolicy( ManagedObject[] objects )
	{
		SystemPolicy policy = null;
		// An empty directory gets a default whose session timeout is taken from the stored timeout
		// of the AccessManager session manager.
		if( objects.length == 0 )
		{
			SessionManager sm = AccessManager.getInstance().getSessions();

			int timeoutMin;
			try
			{
				timeoutMin = sm.getStoredTimeout();
			}
			catch( Exception excp )
			{
				// Any failure reading the stored timeout falls back to 8 minutes.
				timeoutMin = 8;
			}

			policy = createDefaultSystemPolicy( timeoutMin );
			try
			{
				// Errors are swallowed, and the policy is applied again just below either way, so
				// on this path it is applied twice.
				applySystemPolicy( policy );
			}
			catch( ValidationException | ManagerException excp )
			{
				// ignored
			}
		}
		else
		{
			// Only the first loaded object is used, and it is flagged as the system default.
			policy = (SystemPolicy) objects[ 0 ];
			policy.setSystemDefault( true );
		}

		try
		{
			// A null old policy means no listener rebinds or SSH restarts happen during loading;
			// only the proxy, NTP, session and system name settings take effect.
			applyPolicyChanges( null, policy, false );
		}
		catch( Exception e )
		{
			// ignored
		}
		
		// This runs after applying; the filled-in empty alias is flagged so it is saved.
		if (policy.getViaHostAlias() == null) {
			// a missing alias is replaced by an empty string
			policy.setViaHostAlias("");
			policy.setMarkedToBeSaved(true);
		}
	}


	private SystemPolicy createDefaultSystemPolicy( int timeoutMin )
	{
		SystemPolicy policy = new SystemPolicy();

		try
		{
			policy.setReferenceName( systemPolicyRef );
			policy.setDisplayName( displayName );
		}
		catch( ValidationException e )
		{
			// ignore - constants
		}

		policy.setSystemDefault( true );

		// 0 or a negative value keeps the SystemPolicy default; getSystemPolicy relies on this by
		// passing 0.
		if( timeoutMin > 0 )
			policy.setSessionTimeout( timeoutMin );

		// Defaults: no FS header, and the SSH cipher, MAC and key exchange sets are limited to the
		// listed members.
		policy.setAddFsHeader( false );

		policy.setEnabledCiphers( EnumSet.of( SshCipher.AES_128_CTR, SshCipher.AES_192_CTR, SshCipher.AES_256_CTR ) );
		policy.setEnabledMacs( EnumSet.of( SshHmac.HMAC_SHA2_256, SshHmac.HMAC_SHA_256_SSH_COM ) );
		policy.setEnabledKeyExchanges( EnumSet.of( SshKeyExchanges.KEX_DIFFIE_HELLMAN_GROUP14_SHA1, SshKeyExchanges.KEX_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1, SshKeyExchanges.KEX_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA256 ) );

		return policy;
	}


	@Override
	protected final synchronized void onReset()
	{
		/* do nothing */
	}


	@Override
	public final Set<ConfigurationParameter<?>> getDependencies()
	{
		// A LinkedHashSet keeps insertion order, so the system policy adapter comes before the
		// global variables adapter.
		Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet<>();
		dependencies.add( new ConfigurationParameter<>( SystemPolicy.class
													  , new SystemPolicyGdmAdapter() ) );
		dependencies.add( new ConfigurationParameter<>( GlobalVariablesPolicy.class
						  							  , new GlobalVariablesGdmAdapter() ) );
		return dependencies;
	}


	@Override
	public void onObjectEvent( ManagedObjectEvent event )
	{
		// Events that arrive before loading has finished are dropped.
		if( !isFinished() )
			return;

		if( systemLog.isDebugEnabled() )
			systemLog.debug( "event: " + event.toString() );

		ManagedObjectDescriptor[] deps = event.getDependents();

		// Only dependents whose class is SystemPolicy or a subclass trigger a reapply; the event's
		// source chain is then scanned for SSL policies.
		for( ManagedObjectDescriptor md : deps )
		{
			Class<?> clazz = md.getManagedObjectClass();
			if( SystemPolicy.class.isAssignableFrom( clazz ) )
			{
				SystemPolicy system = getSystemPolicy();

				// The references come from the stored policy and are compared with each reference
				// name in the source chain.
				String sslTerminationReference = system.getSslTerminationPolicy();
				String sslInitiationReference = system.getSslInitiationPolicy();

				boolean sslTerminationPolicyUpdated = false;

				for( ManagedObjectDescriptor md2 : event.getSourceChain() )
				{
					Class<?> clazz2 = md2.getManagedObjectClass();
					String refName = md2.getManagedObjectReferenceName();

					// the referenced SSL termination policy changed
					if( DeepObjects.sameClass( SslTerminationPolicy.class, clazz2 ) && sslTerminationReference.equals( refName ) )
					{
						// The flag goes to rebindListeners, where it forces a restart of both the
						// web admin and GDM listeners.
						sslTerminationPolicyUpdated = true;
					}
					else if( DeepObjects.sameClass( SslInitiationPolicy.class, clazz2 ) && sslInitiationReference.equals( refName ) )
					{
						// refresh the default socket factory for the changed initiation policy
						( (DefaultSocketFactoryProvider) DefaultSocketFactoryProvider.getDefault() ).refresh();
					}
				}

				// Applied with a null old policy, so only the SSL flag can cause listener
				// restarts; cipher, port and SSH server changes are not re-examined. This runs
				// once for each matching dependent.
				applyPolicyChanges( null, getSystemPolicy(), sslTerminationPolicyUpdated );
			}
		}
	}


	public static final boolean isPortAssigned( SystemPolicy policy, int port )
	{
		// Only the GDM and web admin ports count; the SSH port is not considered.
		return ( port == policy.getGdmPort() || port == policy.getWebAdminPort() );
	}


	// interface 0 is the web admin listener, 2 the GDM listener
	public final static void loadPortFromSettings( SystemPolicy policy, int iface, Map<String, String> properties )
	{
		// A missing property is treated as -1. The port then falls back to the policy's current
		// port, or to 5050 for web admin (interface 0) and 5070 for GDM (interface 2) when there
		// is no current port. Example: no "port" property and a current web admin port of 8443
		// keeps 8443.
		String portString = null;
		int current;
		int defaultPort;

	
		switch( iface )
		{
			case 0:
				portString = properties.get("port");
				current = policy == null ? -1 : policy.getWebAdminPort();
				defaultPort = 5050;
				break;
			case 2:
				portString = properties.get("gdmPort");
				current = policy == null ? -1 : policy.getGdmPort();
				defaultPort = 5070;
				break;
			default:
				throw new IllegalArgumentException( "Illegal interface: " + iface );
		}

		// A property that is not a number makes parseInt throw NumberFormatException; an explicit
		// "-1" behaves like a missing property.
		int port = Integer.parseInt( portString == null ? "-1" : portString );
		if( port == -1 )
			port = current == -1 ? defaultPort : current;

		setPortByInterface( port, iface, policy );
	}

	// Uses the same interface codes as loadPortFromSettings: 0 for web admin, 2 for GDM.
	private static void setPortByInterface(int port, int iface, SystemPolicy policy ) {
		switch( iface )
		{
			case 0:
				policy.setWebAdminPort( port );
				break;
			case 2:
				policy.setGdmPort( port );
				break;
			default:
				throw new IllegalArgumentException( "Illegal interface: " + iface );
		}
	}


	// Logs the service name with the message and returns the exception rather than throwing it, so
	// callers write "throw createPortError(...)".
	private final static ValidationException createPortError( String portName, int port )
	{
		String errorMsg = ResourceBundleWrapper.LOGGING.getString( "SYSP_PORT_ERROR", Integer.toString( port ) );
		Object[] msg = { portName, errorMsg };
		systemLog.error( "SYSP_ERROR_SETTING_PORT", msg );
		return new ValidationException( errorMsg );
	}


	public static final void setHttpProxy( SystemPolicy policy
										 , boolean useHttpProxy
										 , String httpProxyHost
										 , String httpProxyPort
										 , String httpsProxyHost
										 , String httpsProxyPort
										 , boolean useHttpProxyAuth
										 , String httpProxyUser
										 , String httpProxyPass
										 , String nonProxyHosts ) throws ValidationException
	{
		// Only the HTTP host and port are validated; the HTTPS host and port, the user and the
		// non-proxy hosts are stored unchecked.
		validateHttpProxyHost( useHttpProxy, httpProxyHost, httpProxyPort );

		// When the proxy is disabled, the stored host, port and credential fields are left as they
		// were; only the flag is cleared.
		if( useHttpProxy )
		{
			policy.setHttpProxyHost( httpProxyHost );
			policy.setHttpProxyPort( httpProxyPort );
			policy.setHttpsProxyHost( httpsProxyHost );
			policy.setHttpsProxyPort( httpsProxyPort );
			policy.setHttpNonProxyHosts( nonProxyHosts );
			policy.setHttpProxyUser( httpProxyUser );
			policy.setHttpProxyPass( httpProxyPass );
			policy.setUseHttpProxyAuth( useHttpProxyAuth );
		}

		policy.setUseHttpProxy( useHttpProxy );
	}


	public static final String getWebAdminAddress()
	{
		// Built as the management listener IP, a colon, then the web admin port from the current
		// system policy.
		StringBuilder adminUriBuilder = new StringBuilder( );
		adminUriBuilder.append( NetworkInterfacePolicy.getNetworkInterfacePolicy().getIpForMgmtListeners() );
		adminUriBuilder.append( ":" );
		adminUriBuilder.append( getInstance().getSystemPolicy().getWebAdminPort() );
		return adminUriBuilder.toString();
	}


	public static final void validatePortAssignment( SystemPolicy policy, int port, String service, boolean replacing ) throws ValidationException
	{
		// The port range check comes first, so an out-of-range port reports a port error, not a
		// conflict.
		if( !AddressValidator.isValidPort( port ) )
			throw createPortError( service, port );

		// Maps the given policy's ports to service names; if both services share a port, the later
		// entry wins.
		Map<Integer, String> assignments = new HashMap<>();
		assignments.put( policy.getGdmPort(), SystemPolicy.GDM_STRING );
		assignments.put( policy.getWebAdminPort(), SystemPolicy.WEBADMIN_STRING );

		String conflicting = assignments.get( port );
		// A port the policy does not use is probed only when replacing. A port already held by the
		// same service is accepted without a probe, since it may be bound already. A port held by
		// the other service is a conflict.
		if( conflicting == null )
		{
			if( replacing )
				checkPortAvailable( port );
		}
		else if( !conflicting.equals( service ) )
		{
			throw createPortConflictError( service, conflicting );
		}
	}


	public static final ValidationException createPortConflictError( String portName, String conflictPortName )
	{
		// The message names the service that already holds the port, and the log entry adds the
		// service being set.
		String errorMsg = ResourceBundleWrapper.LOGGING.getString( "SYSP_PORT_CONFLICT", conflictPortName );
		Object[] msg = new Object[] { portName, errorMsg };
		systemLog.error( "SYSP_ERROR_SETTING_PORT", msg );
		return new ValidationException( errorMsg );
	}


	private final static void applyPolicyChanges( SystemPolicy oldPolicy, SystemPolicy policy, boolean sslTerminationPolicyUpdated )
	{
		if( systemLog.isDebugEnabled() )
			systemLog.debug( "sslTerminationPolicyUpdated=" + sslTerminationPolicyUpdated );

		// Order: proxy properties, admin listener rebinds, SFTP restarts on algorithm changes,
		// NTP, session and system name, SSH admin server restart, then the socket factory refresh.
		applyHttpProxy( policy );
		rebindListeners( oldPolicy, policy, sslTerminationPolicyUpdated );
		
		// Only for a modification; any change to the cipher, MAC or key exchange sets restarts
		// both SFTP listener types.
		if ( oldPolicy != null && ( hasCiphersChanged( oldPolicy, policy ) || 
				hasMacsChanged( oldPolicy, policy ) || 
				hasKeyExchangesChanged( oldPolicy, policy ) ) ) {
			
			CommunicationManager cm = CommunicationManager.getInstance();
			
	        cm.restartListenersOfType( SftpListenerPolicy.class );
	        cm.restartListenersOfType( SftpPolicy.class );
		}
		applyNtpServer( oldPolicy, policy );
		applySessionAndSystemName( policy );
		rebindSshServer( oldPolicy, policy );
		
		// The default socket factory is refreshed when the referenced SSL initiation policy name
		// changes; on first application this is skipped.
		if( oldPolicy != null && !policy.getSslInitiationPolicy().equals(oldPolicy.getSslInitiationPolicy()))
		{
			DefaultSocketFactoryProvider provider = (DefaultSocketFactoryProvider) DefaultSocketFactoryProvider.getDefault();
			provider.refresh();
		}
	}


	private static void rebindSshServer( SystemPolicy oldPolicy, SystemPolicy policy )
	{
		try
		{
			// Runs only for a modification. The port check comes first: a changed SSH port that
			// cannot be bound throws, is logged as severe, and no restart happens.
			if ( 
			( oldPolicy != null  ) && 
			( ( hasSshPortChanged( oldPolicy, policy ) ) 
				|| (hasSshAuthorizedKeysChanged( oldPolicy, policy )) 
				|| ( hasLoginBannerChanged( oldPolicy, policy ) ) 
				|| ( hasCiphersChanged( oldPolicy, policy ) )
				|| ( hasMacsChanged( oldPolicy, policy ) ) 
				|| ( hasKeyExchangesChanged( oldPolicy, policy ) ))
				) {
				SshAdminServer.getInstance().restartSshListener();
			}
		}
		catch( ValidationException e )
		{
			systemLog.severe( "SYSP_REBIND_FAILED", e );
		}
	}

	private static boolean hasMacsChanged(SystemPolicy oldPolicy, SystemPolicy policy ) {
		// EnumSet equality compares the members, not the identity of the sets.
		return !oldPolicy.getEnabledMacs().equals( policy.getEnabledMacs() );
	}

	private static boolean hasKeyExchangesChanged(SystemPolicy oldPolicy, SystemPolicy policy ) {
		return !oldPolicy.getEnabledKeyExchanges().equals( policy.getEnabledKeyExchanges() );
	}

	private static boolean hasCiphersChanged(SystemPolicy oldPolicy, SystemPolicy policy ) {
		return !oldPolicy.getEnabledCiphers().equals( policy.getEnabledCiphers() );
	}

	private static boolean hasLoginBannerChanged(SystemPolicy oldPolicy, SystemPolicy policy) {
		return !DeepObjects.deepEquals( oldPolicy.getLoginBanner(), policy.getLoginBanner() );
	}


	private static boolean hasSshAuthorizedKeysChanged(SystemPolicy oldPolicy, SystemPolicy policy) {
		return !StringUtils.equalsNullSafe( oldPolicy.getSshAuthorizedKeys(), policy.getSshAuthorizedKeys() );
	}


	private static boolean hasSshPortChanged(SystemPolicy oldPolicy,
			SystemPolicy policy) throws ValidationException {
		int oldPort = oldPolicy.getSshPort();
        int newPort = policy.getSshPort();
        
        // The unchanged port is not probed, since the running SSH listener may already hold it.
        boolean result =  oldPort != newPort;
        if( result )
        	checkPortAvailable( newPort );
        
		return result;
	}


	// SecureSessionManager takes seconds and AccessManager takes minutes. Example: 30 minutes
	// gives 1800 seconds to the first and 30 to the second.
	public static void applySessionAndSystemName( SystemPolicy policy )
	{
		//  SystemPolicy sessionTimeout is stored in minutes
		SecureSessionManager.getInstance().setMaxInactiveInterval( (int) TimeUnit.MINUTES.toSeconds( policy.getSessionTimeout() ) );
		//  AccessManager sessionTimeout is stored in minutes
		AccessManager.getInstance().getSessions().setTimeoutMinutes( policy.getSessionTimeout() );

		String systemName = policy.getSystemName();

		// The system name is pushed to the network interface policy only when not on an appliance.
		// An empty name falls back to the resolved local host name; if that resolves to null, the
		// interface policy is written back unchanged. Any exception is swallowed.
		if( ! SystemUtil.isAppliance() )
		{
			NetworkInterfacePolicy nip = NetworkInterfacePolicy.getNetworkInterfacePolicy();
			try
			{
				if( StringUtils.isEmpty( systemName ) )
				{
					InetAddress localHost = NetworkUtils.resolveLocalHost();
					if (localHost != null) {
						nip.setSystemName( localHost.getHostName() );
					}
				}
				else
				{
					nip.setSystemName( systemName );
				}

				NetworkInterfacePolicy.setNetworkInterfacePolicy( nip );
			}
			catch ( Exception ex )
			{
				//ignore
			}
		}
	}


	public static void applyNtpServer( SystemPolicy oldPolicy, SystemPolicy policy )
	{
		String server = policy.getNtpServer();

		// Acts only on an appliance, and only on first application or when the server string
		// differs. The server is configured even when it is empty; the sync steps run only for a
		// non-empty value.
		if( ( oldPolicy == null || !oldPolicy.getNtpServer().equals( server ) ) && SystemUtil.isAppliance() )
		{
			LinuxUtils.configureNtp( server );


			if( !StringUtils.isEmpty( server ) )
			{
				try
				{
					// The NTP service is stopped so the one-off ntpdate sync can run. The restart
					// sits in its own try, so it is attempted even when the sync throws.
					LinuxUtils.stopNtpService();
					ProcessExecutor.ProcessResult result = LinuxUtils.runNtpdate( server );
					// Only exit code 1 is logged as a failed sync, with the command output; other
					// exit codes are not reported.
					if( result.getExitCode() == 1 )
					{
						systemLog.warning( "SYSP_NTP_SYNC_FAILED", result.getOutput() );
					}
				}
				catch( Exception e )
				{
					systemLog.severe( "SYSP_NTP_SYNC_FAILED", e.getMessage(), e );
				}


				try
				{
					// Restart failures are printed to standard error rather than logged.
					LinuxUtils.startNtpService();
				}
				catch( IOException | InterruptedException e )
				{
					e.printStackTrace();
				}
			}
		}
	}


	public static void rebindListeners( SystemPolicy oldPolicy, SystemPolicy policy, boolean sslTerminationPolicyUpdated )
	{
		boolean rebindSsl = false;
		boolean rebindJetty = false;
		boolean rebindGql = false;

		// On first application ports are not compared; only an updated SSL termination policy
		// triggers rebinds.
		if( oldPolicy == null )
		{
			rebindSsl = sslTerminationPolicyUpdated;
		}
		else
		{
			// The termination policy is compared by reference name; a change of name, or a change
			// to the referenced policy itself, forces both admin listeners to rebind.
			rebindSsl =  !oldPolicy.getSslTerminationPolicy().equals( policy.getSslTerminationPolicy() ) || sslTerminationPolicyUpdated;
			rebindJetty = ( oldPolicy.getWebAdminPort() != policy.getWebAdminPort() );

			rebindGql = oldPolicy.getGdmPort() != policy.getGdmPort();
		}

		// Web admin (interface 0) restarts when its port or SSL changed. The new port is probed
		// only if it changed. A failure is logged and does not stop the GDM block below.
		if( rebindJetty || rebindSsl )
		{
			try
			{
				if( rebindJetty )
					checkPortAvailable( policy.getWebAdminPort() );

				// restartAdminListener only starts a thread, so errors during the actual restart
				// are logged by ResetThread, not caught here.
				restartAdminListener( 0 );
			}
			catch( Exception excp )
			{
				systemLog.severe( "SYSP_REBIND_FAILED", excp );
			}
		}

		// GDM (interface 2) follows the same rule, with its own port probe and independent error
		// handling.
		if ( rebindGql || rebindSsl )
		{
			try
			{
				if (rebindGql) {
					checkPortAvailable(policy.getGdmPort());
				}

				restartAdminListener(2);
			} catch (Exception excp) {
				systemLog.severe("SYSP_REBIND_FAILED", excp);
			}
		}
	}


	public static void applyHttpProxy( SystemPolicy policy )
	{
		// These are the standard JVM networking proxy properties; when disabled they are set to
		// empty strings rather than removed.
		if( policy.isUseHttpProxy() )
		{
			System.setProperty( "http.proxyHost", policy.getHttpProxyHost() );
			System.setProperty( "http.proxyPort", policy.getHttpProxyPort() );

			System.setProperty( "https.proxyHost", policy.getHttpsProxyHost() );
			System.setProperty( "https.proxyPort", policy.getHttpsProxyPort() );

			System.setProperty( "http.nonProxyHosts", policy.getHttpNonProxyHosts() );
		}
		else
		{
			System.setProperty( "http.proxyHost", "" );
			System.setProperty( "http.proxyPort", "" );

			System.setProperty( "https.proxyHost", "" );
			System.setProperty( "https.proxyPort", "" );

			System.setProperty( "http.nonProxyHosts", "" );
		}
	}


	private final static void checkPortAvailable( int port ) throws ValidationException
	{
		// The socket is bound on the port across all local addresses and closed at once. Any
		// failure, such as the port being in use or access being denied, becomes a
		// ValidationException naming the port.
		try(ServerSocket socket = new ServerSocket( port ))
		{
			// only checks that the port can be bound
		}
		catch( Exception exception )
		{
			Object[] msg = new String[] { Integer.toString( port ) };
			String message = ResourceBundleWrapper.LOGGING.getString( "SYSP_PORT_IN_USED", msg );
			throw new ValidationException( message, exception );
		}
	}


	// Restarts an admin listener in the background after a delay, pausing the XmlServer level
	// changer while it does so.
	private static final class ResetThread extends Thread
	{
		private final int port;
		/**
		 * Two seconds.
		 */
		private static final long RESET_DELAY_MILLIS = TimeUnit.SECONDS.toMillis( 2 );


		public ResetThread( int port )
		{
			super( "System Manager Reset Thread" );
			// A daemon thread, so a pending restart does not keep the JVM alive.
			setDaemon( true );
			this.port = port;
		}


		@Override
		public void run()
		{
			try
			{
				// An interrupt only cuts the delay short; the restart still goes ahead.
				try
				{
					// short delay before restarting
					Thread.sleep( RESET_DELAY_MILLIS );
				}
				catch( InterruptedException excp )
				{
					// ignore
				}

				XmlServer h = XmlServer.getInstance();

				// stop the level changer while the listener restarts
				h.stopLevelChanger();
				try
				{

				// Codes other than 0 and 2 restart nothing, but the level changer is still stopped
				// and started.
				switch( port )
				{
					case 0:
						WebAdminServer.getInstance().restart();
						break;
					case 2:
						GdmAdminServer.getInstance().restart();
						break;
					default:
						break;
				}

				}
				finally
				{
					// In a finally block, so the level changer resumes even when the restart
					// throws.
					h.startLevelChanger();
				}
			}
			catch( ServerNotInitializedException e )
			{
				// ignore
			}
			catch( ListenerException exc )
			{
				// Listener failures are logged; a ServerNotInitializedException is ignored
				// silently.
				ManagerBase.systemLog.error( "SYSP_REBIND_FAILED", exc );
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Global Variable policy public interface
	// ///////////////////////////////////////////////////////////////////////////

	protected final void applyGlobalVariablesPolicy( GlobalVariablesPolicy policy ) throws ManagerException
	{
		// Stores first, then applies; if storing throws, GlobalVariables is left unchanged.
		addObject( globalVariablesRef, policy );
		GlobalVariables.applyPolicy( policy );
	}


	@ManagedOperation
	public final void modifyGlobalVariablesPolicy( GlobalVariablesPolicy policy ) throws ManagerException
	{
		// Unlike modifySystemPolicy, there is no validation and no dependency event.
		modifyObjectQuietly( globalVariablesRef, policy );
		GlobalVariables.applyPolicy( policy );
	}


	@ManagedOperation
	public final synchronized GlobalVariablesPolicy getGlobalVariablesPolicy()
	{
		// Returns whatever getObject gives, without the loading check and default fallback that
		// getSystemPolicy has.
		return (GlobalVariablesPolicy) getObject( globalVariablesRef, globalVariablesRef );
	}
	
	
	@ManagedOperation
	public final GlobalVariablesPolicy[] getGlobalVariablesPolicies()
	{
		return listObjects( globalVariablesRef, false, new GlobalVariablesPolicy[ 0 ] );
	}
	
	
	@ManagedOperation
	public final String[] getGlobalVariablesPolicyNames()
	{
		return listNames( globalVariablesRef, false );
	}


	public static DatabasePolicy getConfigurationDatabasePolicy()
	{
		// Returns null when the configuration database is turned off, the named database policy is
		// not found, or it is disabled.
		SystemPolicy policy = SystemManager.getInstance().getSystemPolicy();
		DatabasePolicy settingsDatabasePolicy = null;

		if( policy.isUseConfigurationDatabase() )
		{
			String policyName = policy.getConfigurationDatabasePolicy();
			settingsDatabasePolicy = DatabaseManager.getInstance().getDatabasePolicy( policyName );
			if( settingsDatabasePolicy != null && !settingsDatabasePolicy.isEnabled() )
				settingsDatabasePolicy = null;
		}

		return settingsDatabasePolicy;
	}

	public static final void restartAdminListener( int service )
	{
		// The web admin restart flag is set before the thread starts, so it is already true while
		// the restart is still pending.
		if ( service == 0 ){
			WebUtils.setWebAdminListenerRestarted( true );
		}

		// Asynchronous: returns at once, and the restart happens after ResetThread's delay.
		ResetThread thread = new ResetThread( service );
		thread.start();
	}


	@Override
	public synchronized void configurationImported( ImportEvent event )
	{
		// START and FINISH handle the SSL termination backup. RELOAD is passed to ManagerBase, and
		// other stages are ignored. Being synchronized, this is serialised with getSystemPolicy
		// and the other synchronized methods.
		switch( event.getImportStage() )
		{
			case START:
				startImport();
				break;

			case RELOAD:
				super.configurationImported( event );
				break;

			case FINISH:
				finishImport();
				break;

			default:
				break;
		}
	}


	private void finishImport()
	{
		// Non-null only when startImport packed a backup; the fields are cleared afterwards
		// whether or not a restore happened.
		if( sslTerminationBackup != null )
		{
			SystemPolicy systemPolicy = getSystemPolicy();
			String sslTerminationPolicyRef = systemPolicy.getSslTerminationPolicy();

			// if the import replaced the backed-up policy, restore the backup.
			if( isSslTerminationPolicyChanged( sslTerminationPolicyRef ) )
			{
				try
				{
					// Unpacks the saved policy, points the system policy back at it, and goes
					// through modifySystemPolicy so the listeners rebind. A failure is logged as
					// severe.
					GdmManager.getInstance().unpackObjects( new ByteArrayInputStream( sslTerminationBackup ) );
					systemPolicy.setSslTerminationPolicy( sslTerminationPolicyBackup.getReferenceName() );
					modifySystemPolicy( systemPolicy );
				}
				catch( ManagerException | ValidationException excp )
				{
					systemLog.severe( "SYSP_FAILED_TO_IMPORT_TERMINATION_POLICY_BACKUP"
							   , ManagedObjectUtil.describeWithName( sslTerminationPolicyBackup )
							   , excp );
				}
			}

			sslTerminationBackup = null;
			sslTerminationPolicyBackup = null;
		}
	}

	private boolean isSslTerminationPolicyChanged(String sslTerminationPolicyRef)
	{
		// True when the import left the factory policy in place. When the reference name is
		// unchanged, true only if the key pair differs: backup "x" with key pair K1 and imported
		// "x" with K2 triggers a restore. Any other reference name returns false and keeps the
		// import's choice.
		if( "factory_ssl_termination_policy".equals( sslTerminationPolicyRef ) )
			return true;
		else if( sslTerminationPolicyBackup.getReferenceName().equals( sslTerminationPolicyRef ) )
		{
			SslTerminationPolicy newSslTerminationPolicy =
					SecurityPolicyManager.getInstance().getSslTerminationPolicy( sslTerminationPolicyRef );
			return !newSslTerminationPolicy.getKeyPair().equals( sslTerminationPolicyBackup.getKeyPair() );
		}

		return false;
	}

	private void startImport()
	{
		// The factory policy is not backed up; the backup bytes are set to null, so finishImport
		// does nothing.
		SystemPolicy systemPolicy = getSystemPolicy();
		String sslTerminationPolicyRef = systemPolicy.getSslTerminationPolicy();
		// out-of-the-box factory default
		if ("factory_ssl_termination_policy".equals(sslTerminationPolicyRef))
		{
			sslTerminationBackup = null;
		}
		else
		{
			sslTerminationPolicyBackup =
					SecurityPolicyManager.getInstance().getSslTerminationPolicy( sslTerminationPolicyRef );

			try
			{
				// Packs just this one policy, with a null machine policy. If packing fails, the
				// error is logged and the backup bytes are not assigned here.
				sslTerminationBackup =
						GdmManager.getInstance().packageObjects( new ManagedObject[] { sslTerminationPolicyBackup }, (ManagedMachinePolicy) null );
			}
			catch( ManagerException excp )
			{
				systemLog.severe( "SYSP_FAILED_TO_BACKUP_SSL_TERMINATION_POLICY"
						   , ManagedObjectUtil.describeWithName( sslTerminationPolicyBackup )
						   , excp );
			}
		}
	}

}
