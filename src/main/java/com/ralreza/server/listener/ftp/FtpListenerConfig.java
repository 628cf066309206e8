package com.ralreza.server.listener.ftp;

import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

/**
 * Configuration settings for the Ftp Listener and Handler.
 */
public class FtpListenerConfig {
	
	/**
	 * Null until setValue is called.
	 */
	private Integer value;
	
	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	private final static TypedLogger logger =
			LoggingManager.getInstance().getSystemLogger();

	/**
	 * Default listen port.
	 */
	public final static int DEFAULT_PORT = 21;

	/**
	 * Timeout for connections to remote server.
	 */
	public static final int CONNECT_TIMEOUT = (int)
			TimeUnit.SECONDS.toMillis(30);

	/**
	 * Timeout for data connections.
	 */
	public static final int DATA_TIMEOUT = (int)
			TimeUnit.SECONDS.toMillis(30);

	/**
	 * Default number of maximum connections allowed from this listener.
	 */
	public static final int DEFAULT_MAX_CONNECTIONS = 20;


	/**
	 * Default idle timeout in seconds.
	 */
	public static final int DEFAULT_IDLE_TIMEOUT = (int)
			TimeUnit.MINUTES.toSeconds(1);

	/**
	 * Service to assign FTP connections for this Listener Policy.
	 */
	private ConnectionService connectionService;

	/**
	 * Local ip to bind listener.
	 */
	private final InetAddress bindAddress;

	/**
	 * Local ip, the local host if no bind address is given.
	 */
	private InetAddress localAddress;

	/**
	 * Status statistics.
	 */
	private final TransferStats handler;

	/**
	 * Listener port number.
	 */
	private final int port;

	/**
	 * Max number of connections on the Listener Policy.
	 */
	private final int maxConnections;

	/**
	 * Seconds of idle time on a connection before being closed.
	 */
	private final int idleTimeout;

	/**
	 * Milliseconds of timeout length for connecting to remote server.
	 */
	private final int connectTimeout;

	/**
	 * Milliseconds of timeout length for data connections.
	 */
	private final int dataTimeout;
	
	/**
	 * Status.
	 */
	private final FtpStatus status;
	
	/**
	 * Ftp User Mode.
	 */
	private FtpPolicy.FtpUserMode userMode;
	
	/**
	 * If listener policy exists in configuration.
	 */
	private boolean configured;
	
	/**
	 * Get command PGP policy.
	 */
	private String getPgpPolicy;
	
	/**
	 * Put command PGP policy.
	 */
	private String putPgpPolicy;
	
	/**
	 * Get command compression mode.
	 */
	private CompressionUtils.CompressionMode getCompressionMode;

	/**
	 * Put command compression mode.
	 */
	private CompressionUtils.CompressionMode putCompressionMode;
	
	/**
	 * Listener read timeout.
	 */
	private int readTimeout;
	
	/**
	 * Prevent Ftp User Host Syntax.
	 */
	private boolean preventUserHostSyntax;
	
	/**
	 * Ftp User has policies.
	 */
	private boolean hasUserPolicies;
	
	/**
	 * FTP remote server IP.
	 */
	private String remoteServerIp;
	
	/**
	 * FTP remote server port.
	 */
	private int remoteServerPort;
	
	/**
	 * Use custom PASV IP.
	 */
	private final boolean usePasvIp;

	/**
	 * Display name.
	 */
	private String displayName;
	
	/**
	 * Secure listener.
	 */
	private boolean secureListener;
	
	/**
	 * Secure remote.
	 */
	private boolean secureRemote;
	
	/**
	 * Listener FTPS Mode.
	 */
	private FtpPolicy.FtpsMode listenerFtpsMode;
	
	/**
	 * Remote FTPS Mode.
	 */
	private FtpPolicy.FtpsMode remoteFtpsMode;
	
	/**
	 * Reference names for ftp user aliases.
	 */
	private String[] ftpUserReferenceNames;
	
	/**
	 * Start PASV Port.
	 */
	private int startPasvPort;
	
	/**
	 * End PASV Port.
	 */
	private int endPasvPort;
	
	/**
	 * Override PASV IP.
	 */
	private boolean overridePasvIp;
	
	/**
	 * PASV IP.
	 */
	private String pasvIp;
	
	/**
	 * Set only from a listener policy; false otherwise.
	 */
	private boolean processAsXml;
		
	/**
	 * Listener Termination Policy.
	 */
	private String listenerTerminationPolicy;
	
	/**
	 * Remote Initiation Policy.
	 */
	private String remoteInitiationPolicy;
	
	/**
	 * Remote Termination Policy.
	 */
	private String remoteTerminationPolicy;
	
	/**
	 * Listener Policy holding this listener configuration.
	 */
	private AbstractListenerPolicy policy;

	/**
	 * Null until setExtra is called. FtpProtocolHandler passes it to buildPolicyLogConfig.
	 */
	private Integer extra;

	/**
	 * Constructor for defaults.
	 * @throws UnknownHostException if bind address can't be resolved.
	 */
	public FtpListenerConfig() throws UnknownHostException {
		// Defaults are no bind address (the local host is used), port 21, custom PASV IP on, 30000
		// ms connect and data timeouts and 20 connections. configured stays false and policy stays
		// null.
		this(null, DEFAULT_PORT, true);
	}
	
	/**
	 * Constructs listener configuration from listener policy.
	 * 
	 * @param policyData listener policy data.
	 * @throws UnknownHostException if bind address can't be resolved.
	 */
	public FtpListenerConfig(final FtpPolicy policyData) throws UnknownHostException {
		// Resolving the listener IP can throw UnknownHostException before any field is set. The
		// final fields are set in the chained constructor, and the remaining fields are copied
		// from the policy afterwards.
		this(InetAddress.getByName(policyData.getNormalizedListenerIp()), 
				policyData.getListenerPort(), 
				CONNECT_TIMEOUT, 
				DATA_TIMEOUT, 
				policyData.getFtpNumCons(),
				policyData.isUsePasvIp());
		
		this.userMode = policyData.getFtpUserModeEnum();
		// Only this constructor marks the config as configured.
		this.configured = true;
		this.getPgpPolicy = policyData.getGetPgpPolicy();
		this.putPgpPolicy = policyData.getPutPgpPolicy();
		this.getCompressionMode = policyData.getGetCompressionModeEnum();
		this.putCompressionMode = policyData.getPutCompressionModeEnum();
		this.readTimeout = policyData.getListenerReadTimeout();
		this.preventUserHostSyntax = policyData.getPreventUserHostSyntax();
		this.hasUserPolicies = policyData.hasFtpUserPolicies();
		this.remoteServerIp = policyData.getRemoteServerIp();
		this.remoteServerPort = policyData.getRemoteServerPort();
		this.displayName = policyData.getDisplayName();
		this.secureListener = policyData.isSecureListener();
		this.secureRemote = policyData.isSecureRemote();
		this.setListenerFtpsMode(policyData.getListenerFtpsMode());
		this.ftpUserReferenceNames = policyData.getFtpUserReferenceNames();
		this.startPasvPort = policyData.getStartPasvPort();
		this.endPasvPort = policyData.getEndPasvPort();
		this.overridePasvIp = policyData.isOverridePasvIp();
		this.pasvIp = policyData.getPasvIp();
		this.processAsXml = policyData.isProcessAsXml();
		this.listenerTerminationPolicy = policyData.getListenerTerminationPolicy();
		this.remoteInitiationPolicy = policyData.getRemoteInitiationPolicy();
		this.remoteTerminationPolicy = policyData.getRemoteTerminationPolicy();
		this.setRemoteFtpsMode(policyData.getRemoteFtpsMode());
		// Only this constructor stores a policy. Configs built any other way answer false in
		// containsLocalUser.
		this.policy = policyData;
	}
	
	/**
	 * Constructs listener configuration from remote policy.
	 * 
	 * @param policyData remote policy data.
	 * @throws UnknownHostException if bind address can't be resolved.
	 */
	public FtpListenerConfig(final FtpRemotePolicy policyData) throws UnknownHostException {
		// Remote-policy config: the unbound defaults, then remote-side fields only. Listener-side
		// fields keep their defaults (null, false or 0), and configured stays false.
		this(null, DEFAULT_PORT, true);
		
		this.remoteServerIp = policyData.getNormalizedRemoteServerIp();
		this.remoteServerPort = policyData.getRemoteServerPort();
		this.displayName = policyData.getDisplayName();
		// secureRemote comes from the remote policy's SSL flag, and the SSL policy becomes
		// remoteInitiationPolicy.
		this.secureRemote = policyData.isUseSsl();
		this.setRemoteFtpsMode(policyData.getFtpsMode());
		this.remoteInitiationPolicy = policyData.getSslPolicy();
	}

	/**
	 * Constructs listener configuration.
	 *
	 * @param bindAddress local address to bind to.
	 * @param port number to listen to messages.
	 * @param usePasvIp true to handler packets with custom PASV IP.
	 * @throws UnknownHostException if bind address can't be resolved.
	 */
	public FtpListenerConfig(final InetAddress bindAddress, 
							final int port, 
							final boolean usePasvIp) throws UnknownHostException {
		this(bindAddress, 
				port, 
				CONNECT_TIMEOUT, 
				DATA_TIMEOUT, 
				DEFAULT_MAX_CONNECTIONS,
				usePasvIp);
	}

	/**
	 * Constructs listener configuration.
	 *
	 * @param bindAddress local address to bind to.
	 * @param port number to listen to messages.
	 * @param maxConnections number of maximum allowed connections.
	 * @param usePasvIp true to handler packets with custom PASV IP.
	 * @throws UnknownHostException if bind address can't be resolved.
	 */
	public FtpListenerConfig(final InetAddress bindAddress,
			final int port, 
			final int connectTimeout,
			final int dataTimeout,
			final int maxConnections,
			final boolean usePasvIp) throws UnknownHostException {
		// Every final field is assigned here. The idle timeout is not a parameter and is always
		// DEFAULT_IDLE_TIMEOUT, which is 60 seconds.
		this.bindAddress = bindAddress;
		this.port = port;
		this.maxConnections = maxConnections;
		this.idleTimeout = DEFAULT_IDLE_TIMEOUT;
		this.connectTimeout = connectTimeout;
		this.dataTimeout = dataTimeout;
		this.usePasvIp = usePasvIp;

		// If the bind address is null, change it to the localhost.
		this.localAddress = this.bindAddress;
		// getLocalHost can throw UnknownHostException. bindAddress itself stays null, so
		// getBindAddress returns null while getLocalAddress returns the local host.
		if (this.localAddress == null) {
			this.localAddress = InetAddress.getLocalHost();
		}
		
		// Initialize the handler.
		this.handler = new TransferStats();
		
		// Initialize the connection service.
		this.connectionService = new ConnectionService(this);
		
		// Each config gets its own TransferStats, ConnectionService and FtpStatus, so statistics
		// are never shared between configs.
		this.status = new FtpStatus();
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return this.port;
	}

	/**
	 * @return the bindAddress
	 */
	public InetAddress getBindAddress() {
		return this.bindAddress;
	}

	/**
	 * @return the localAddress
	 */
	public InetAddress getLocalAddress() {
		return localAddress;
	}
	
	/**
	 * @return the status
	 */
	public FtpStatus getStatus() {
		return this.status;
	}

	/**
	 * @return the connectionService
	 */
	public ConnectionService getConnectionService() {
		return this.connectionService;
	}
	
	/**
	 * @return the maxConnections
	 */
	public int getMaxConnections() {
		return maxConnections;
	}

	/**
	 * @return the idleTimeout
	 */
	public int getIdleTimeout() {
		return idleTimeout;
	}

	/**
	 * @return the connectTimeout
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * @return the dataTimeout
	 */
	public int getDataTimeout() {
		return dataTimeout;
	}



	/**
	 * @return true to handler packets with custom PASV IP.
	 */
	public boolean isUsePasvIp() {
		return usePasvIp;
	}

	/**
	 * @return the handler
	 */
	public TransferStats getHandler() {
		return this.handler;
	}

	/**
	 * Start the listener processing.
	 */
	public void start() {
		// Check if connection service is active.
		if (this.connectionService != null) {
			logger.finer("Starting connection service.");
			// start and stop act only while the connection service exists, so after dispose they
			// do nothing.
			this.connectionService.startIdleTimer();
		}
	}

	/**
	 * Stop the listener processing.
	 */
	public void stop() {
		// Check if connection service is active.
		if (this.connectionService != null) {
			logger.finer("Stopping connection service.");
			this.connectionService.stopIdleTimer();
		}
	}

	/**
	 * Dispose of the listener processing.
	 */
	public void dispose() {
		// Check if connection service is active.
		if (this.connectionService != null) {
			logger.finer("Disposing connection service.");
			this.connectionService.shutdown();
			// Nulling the service makes a repeated dispose do nothing. getConnectionService then
			// returns null.
			this.connectionService = null;
		}
	}

	/**
	 * @return the ftpUserModeEnum
	 */
	public FtpPolicy.FtpUserMode getUserMode() {
		return userMode;
	}

	/**
	 * @return the configured
	 */
	public boolean isConfigured() {
		return configured;
	}

	/**
	 * @return the getPgpPolicy
	 */
	public String getGetPgpPolicy() {
		return getPgpPolicy;
	}

	/**
	 * @return the putPgpPolicy
	 */
	public String getPutPgpPolicy() {
		return putPgpPolicy;
	}

	/**
	 * @return the getCompressionMode
	 */
	public CompressionUtils.CompressionMode getGetCompressionMode() {
		return getCompressionMode;
	}

	/**
	 * @return the putCompressionMode
	 */
	public CompressionUtils.CompressionMode getPutCompressionMode() {
		return putCompressionMode;
	}

	/**
	 * @return the readTimeout
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * @return the preventUserHostSyntax
	 */
	public boolean isPreventUserHostSyntax() {
		return preventUserHostSyntax;
	}

	/**
	 * @return the hasUserPolicies
	 */
	public boolean hasUserPolicies() {
		return hasUserPolicies;
	}

	/**
	 * @return the remoteServerIp
	 */
	public String getRemoteServerIp() {
		return remoteServerIp;
	}

	/**
	 * @return the remoteServerPort
	 */
	public int getRemoteServerPort() {
		return remoteServerPort;
	}
	
	/**
	 * @return the remoteServerPort in String format
	 */
	public String getRemoteServerPortText() {
		// Decimal text of the port, for example 2121 gives "2121".
		return Integer.toString(getRemoteServerPort());
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the secureListener
	 */
	public boolean isSecureListener() {
		return secureListener;
	}

	/**
	 * @return the secureRemote
	 */
	public boolean isSecureRemote() {
		return secureRemote;
	}

	/**
	 * @return the listenerFtpsMode
	 */
	public FtpPolicy.FtpsMode getListenerFtpsMode() {
		return listenerFtpsMode;
	}

	/**
	 * @param listenerFtpsMode the listenerFtpsMode to set
	 */
	public void setListenerFtpsMode(FtpPolicy.FtpsMode listenerFtpsMode) {
		this.listenerFtpsMode = listenerFtpsMode;
	}

	/**
	 * @return the remoteFtpsMode
	 */
	public FtpPolicy.FtpsMode getRemoteFtpsMode() {
		return remoteFtpsMode;
	}

	/**
	 * @param remoteFtpsMode the remoteFtpsMode to set
	 */
	public void setRemoteFtpsMode(FtpPolicy.FtpsMode remoteFtpsMode) {
		this.remoteFtpsMode = remoteFtpsMode;
	}

	/**
	 * @return the ftpUserReferenceNames
	 */
	public String[] getFtpUserReferenceNames() {
		return ftpUserReferenceNames;
	}

	/**
	 * @return the startPasvPort
	 */
	public int getStartPasvPort() {
		return startPasvPort;
	}

	/**
	 * @return the endPasvPort
	 */
	public int getEndPasvPort() {
		return endPasvPort;
	}

	/**
	 * @return the overridePasvIp
	 */
	public boolean isOverridePasvIp() {
		return overridePasvIp;
	}

	/**
	 * @return the pasvIp
	 */
	public String getPasvIp() {
		return pasvIp;
	}

	/**
	 * @return the processAsXml
	 */
	public boolean isProcessAsXml() {
		return processAsXml;
	}

	/**
	 * @return the listenerTerminationPolicy
	 */
	public String getListenerTerminationPolicy() {
		return listenerTerminationPolicy;
	}

	/**
	 * @return the remoteInitiationPolicy
	 */
	public String getRemoteInitiationPolicy() {
		return remoteInitiationPolicy;
	}

	/**
	 * @return the remoteTerminationPolicy
	 */
	public String getRemoteTerminationPolicy() {
		return remoteTerminationPolicy;
	}
	
	/**
	 * @return the policy
	 */
	public AbstractListenerPolicy getPolicy() {
		return policy;
	}

	/**
	 * @param userName - local user name.
	 * @return true if listener policy has local user with specified name, false otherwise.
	 */
	public boolean containsLocalUser (final String userName) {
		// False when no policy is stored or the policy is not an FtpPolicy, as with the default
		// and remote-policy constructors.
		return (policy instanceof FtpPolicy && ((FtpPolicy)policy).containsLocalUserName(userName));
	}

	public Integer getExtra() {
		return extra;
	}

	public void setExtra(Integer extra) {
		this.extra = extra;
	}
}
