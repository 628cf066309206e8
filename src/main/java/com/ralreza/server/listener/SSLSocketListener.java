/*
 * Builds a TLS server listener from an SSL termination policy and refuses construction when the
 * policy is null, or when the SSL feature is unlicensed and the license is checked. The socket
 * factory is built from the policy, and a throwaway server socket is created from it only to log
 * the enabled protocols and cipher suites. Each accepted connection advances a document key and
 * may be logged, with a handshake listener attached. It also gets a per-thread proxy key pair when
 * a tunnel name is cached for the socket, and is then handed to the base listener. An HTTP
 * listener policy, when present, may override the idle timeout.
 */
package com.ralreza.server.listener;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.SystemManager;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.security.CertificateTrustManager;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.pki.CertificateGenerator;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.protocol.FSServerSocketFactory;
import com.ralreza.server.security.protocol.LoggingSSLSocket;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.mortbay.http.EOFException;
import org.mortbay.http.JsseListener;

/**
 * Provides a TLS listener and basic event handling.
 */
public class SSLSocketListener extends JsseListener
{
	private static final long serialVersionUID = 1L;

	private static final TypedLogger SYSTEM_LOG = LoggingManager.getInstance().getSystemLogger();
	private static final TypedLogger AUDIT_LOG = LoggingManager.getInstance().getAuditLogger();

	private final SslTerminationPolicy _sslTerminationPolicy;
	private HttpListenerPolicy _listenerPolicy;
	private boolean _disableDebugLog;
	
	/**
	 * The license check runs before the null check, so an unlicensed install reports the license
	 * error even for a null policy. Client authentication is only ever switched on here.
	 */
	public SSLSocketListener(SslTerminationPolicy policy, boolean checkLicense) throws ListenerException
	{
		// Raise exception if SSL is not licensed
		if (checkLicense && !LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.SSL))
		{
			throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("SSL_FEATURE_NOT_LICENSED"));
		}

		if (policy == null)
		{
			throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("SSL_NULL_POLICY"));
		}
		_sslTerminationPolicy = policy;
		
		if (policy.isAuthenticateClient())
		{
			setNeedClientAuth(true);
		}
	}
	
	public SSLSocketListener(HttpListenerPolicy policy)
			throws ListenerException
	{
		// If the named policy cannot be found and the lookup yields null, the main constructor
		// throws the null policy error.
		this(SecurityPolicyManager.getInstance().getSslTerminationPolicy(
			policy.getListenerSSLPolicyName()), true);
		// Only this constructor sets the listener policy; with the other constructor it stays null
		// and getMaxIdleTimeMs uses the base value.
		_listenerPolicy = policy;
	}
	
	public void setDisableDebugLog(boolean disableDebugLog)
	{
		// Only read in createFactory, so a change affects only factories built after it.
		_disableDebugLog = disableDebugLog;
	}
	
	@Override
	protected SSLServerSocketFactory createFactory()
	{
		FSServerSocketFactory factory = SslUtils.buildServerSocketFactory(_sslTerminationPolicy, _disableDebugLog);
		logSSLServerSocket(factory);
		return factory;
	}

	/**
	 * Logs information about SSL server sockets produced and the SSL security policy of this socket listener.
	 * 
	 * @param factory the socket factory
	 */
	protected void logSSLServerSocket(SSLServerSocketFactory factory)
	{
		SSLServerSocket socket;
		try
		{
			socket = (SSLServerSocket) factory.createServerSocket();
		}
		catch (Exception e)
		{
			// Any failure to create the probe socket just skips logging, so factory creation never
			// fails because of it.
			return;
		}

		logSecurityInfo(socket.getEnabledProtocols(), socket.getEnabledCipherSuites());
	}

	protected void logSecurityInfo(String[] protocols, String[] cipherSuites)
	{
		// The Object[] casts make join receive each protocol or suite as a separate element rather
		// than the array as one argument.
		if (FipsManager.getInstance().isFipsMode())
		{
			// Always log at INFO level in FIPS mode.
			SYSTEM_LOG.info("SSL_SUPP_PROTOCOLS", StringUtils.join((Object[]) protocols));
			SYSTEM_LOG.info("SSL_SUPP_CIPHERS", StringUtils.join((Object[]) cipherSuites));
		}
		else if (SYSTEM_LOG.isFinestEnabled())
		{
			// Outside FIPS mode the lists are joined and logged only when FINEST is enabled.
			SYSTEM_LOG.finest("SSL_SUPP_PROTOCOLS", StringUtils.join((Object[]) protocols));
			SYSTEM_LOG.finest("SSL_SUPP_CIPHERS", StringUtils.join((Object[]) cipherSuites));
		}
	}

	@Override
	public final void handleConnection(Socket socket) throws IOException
	{
		final DocIdentificationManager docIdManager = DocIdentificationManager.getInstance();
		// Connections on a port assigned in the system policy log to the audit logger and skip
		// both the received and the failed messages.
		final boolean isAuditPort = SystemManager.isPortAssigned(SystemManager.getInstance().getSystemPolicy(),
			socket.getLocalPort());
		// Advanced before the handshake logger is built, since that logger captures the current
		// context through getContext.
		docIdManager.advanceKey();

		final TypedLogger log = isAuditPort ? AUDIT_LOG : SYSTEM_LOG;
		// Called for every connection before the logging check; its result also suppresses the
		// failure message below.
		final boolean portCached = SocketUtil.consumeCachedPort(socket);
		final SocketAddress localSocketAddress = socket.getLocalSocketAddress();
		if (log.isFineEnabled() && !isAuditPort && !portCached)
		{
			log.fine("SSL_CONNECTION_RECEIVED", new Object[] {socket.getRemoteSocketAddress(), localSocketAddress});
			if (socket instanceof SSLSocket)
			{
				final SSLSocket sslSocket = (SSLSocket) socket;
				// Attached only when the received message is logged, so handshake details appear
				// only for non-audit, uncached-port connections with FINE enabled.
				sslSocket.addHandshakeCompletedListener(new HandshakeLogger(DocIdentificationManager.getContext(), localSocketAddress));
			}
		}
		
		// Runs before the base handling so that the thread key pair it sets, possibly null, is in
		// place for this connection's processing on this thread.
		proxyCertificate(socket);
		
		try
		{
			super.handleConnection(socket);
		}
		catch (EOFException | SocketTimeoutException e)
		{
			// End-of-stream errors and timeouts are rethrown unlogged. Every other Throwable,
			// errors included, is swallowed after optional logging, so the method returns
			// normally.
			throw e;
		}
		catch (Throwable e)
		{
			if (!isAuditPort && !portCached)
			{
				log.fine("SSL_CONNECTION_FAILED", new Object[] { socket.getRemoteSocketAddress(), localSocketAddress }, e);
			}
		}
		finally
		{
			// Cleared in finally so that later work on this thread does not carry this
			// connection's document context.
			DocIdentificationManager.clearContext();
		}
	}

	private void proxyCertificate(Socket socket)
	{
		// Without a cached tunnel name, or when building the proxy pair fails, null is stored.
		// That also replaces any key pair an earlier connection left on the thread.
		final String proxyDnsName = SocketUtil.getCachedTunnel(socket);
		FSTrustedKeyPair keyPair = null;
		
		if (proxyDnsName != null)
		{
			if (SYSTEM_LOG.isFineEnabled())
			{
				SYSTEM_LOG.finer("SSL_TUNNEL", proxyDnsName);
			}
			try
			{
				final FSTrustedKeyPair baseKeyPair = SslUtils.resolveKeyPair(_sslTerminationPolicy);
				final SslInitiationPolicy initiationPolicy = CertificateGenerator.buildInitiationPolicy(socket);
				// The proxy pair is derived from the policy's own key pair, the tunnel DNS name
				// and an initiation policy built from the socket.
				keyPair = CertificateGenerator.getProxyKeyPair(proxyDnsName, baseKeyPair, _sslTerminationPolicy, initiationPolicy);
			}
			catch (Exception e)
			{
				// Ignored, no proxy key pair is used
			}
		}
		SslUtils.setThreadKeyPair(keyPair);
	}

	@Override
	public int getMaxIdleTimeMs() {
		// Only an HTTP listener policy with the override flag replaces the base idle timeout;
		// listeners built from a bare termination policy always use the base value.
		if (null != _listenerPolicy && _listenerPolicy.isOverrideIdleTimeout()) {
			return _listenerPolicy.getIdleTimeoutMillis();
		} else {
			return super.getMaxIdleTimeMs();
		}
	}

	/**
	 * The handshake callback can run on a thread other than the accepting one, so it keeps the
	 * document context and local address captured when the connection was accepted.
	 */
	private static class HandshakeLogger implements HandshakeCompletedListener
	{
		private final String docId;
		private final SocketAddress localAddress;
		
		public HandshakeLogger(String docId, SocketAddress localAddress)
		{
			this.docId = docId;
			this.localAddress = localAddress;
		}
		
		@Override
		public final void handshakeCompleted(HandshakeCompletedEvent event)
		{
			if (SYSTEM_LOG.isFineEnabled())
			{
				final SSLSocket socket = event.getSocket();
				final SSLSession session = socket.getSession();
				// Restores the captured context so the log lines below are tied to the accepted
				// connection.
				DocIdentificationManager.setContext(docId);
				SYSTEM_LOG.fine("SSL_HANDSHAKE_COMPLETED", new Object[] {
					socket.getRemoteSocketAddress(), localAddress, session.getProtocol(), session.getCipherSuite(),
					LoggingSSLSocket.abbreviateSessionId(session)});
				try
				{
					// Peer certificates exist only when the client presented them; otherwise the
					// unverified exception is ignored and only the handshake line is logged.
					CertificateTrustManager.logCertChain("SSL_PEER_CERTIFICATES",
							(X509Certificate[]) session.getPeerCertificates());
				}
				catch (SSLPeerUnverifiedException e)
				{
					// Ignored
				}
			}
		}
	}
}
