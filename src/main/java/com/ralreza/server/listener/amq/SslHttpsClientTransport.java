/*
 * HTTPS client transport whose TLS setup comes from a named SSL initiation policy carried in the
 * broker URI query. The constructor gives the base transport the URI without its query and keeps
 * the policy name. createHttpClient and createSocketFactory each look that name up in
 * SecurityPolicyManager when they run and build a client socket factory from the resulting policy.
 */
package com.ralreza.server.listener.amq;

import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.protocol.FSSocketFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.apache.activemq.transport.https.HttpsClientTransport;
import org.apache.activemq.util.URISupport;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;

public class SslHttpsClientTransport extends HttpsClientTransport {
	private final String sslPolicyName;

	public SslHttpsClientTransport(final org.apache.activemq.transport.util.TextWireFormat wireFormat, final URI remoteUrl) throws IOException, URISyntaxException {
		super(wireFormat, URISupport.removeQuery(remoteUrl));
		// Read from the original URI, because the base was given the stripped one; null when there
		// is no query or the parameter is absent.
		sslPolicyName = ActiveMqUtils.getSslPolicyName(remoteUrl);
	}

	@Override
	protected HttpClient createHttpClient() {
		final SslInitiationPolicy policy = SecurityPolicyManager.getInstance().getSslInitiationPolicy(sslPolicyName);
		
		final FSSocketFactory sslContext = SslUtils.createClientSocketFactory(policy);
		
		// The policy decides whether the certificate's host name is checked: the no-op verifier
		// accepts any name, and the default verifier checks it.
		final HostnameVerifier hostnameVerifier = policy.isIgnoreHostnameVerification() ? new NoopHostnameVerifier()
				: new DefaultHostnameVerifier();
		
		final SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);
		
		return HttpClientBuilder.create().setSSLSocketFactory(sslsf).build();
	}

	protected FSSocketFactory createSslContext()  {
		final SslInitiationPolicy policy = SecurityPolicyManager.getInstance().getSslInitiationPolicy(sslPolicyName);
		return SslUtils.createClientSocketFactory(policy);
	}
	
	@Override
	protected SSLSocketFactory createSocketFactory() throws IOException {
		// Uses the same policy lookup as createSslContext, so both connection paths get their
		// sockets from one policy.
		return createSslContext();
	}
}
