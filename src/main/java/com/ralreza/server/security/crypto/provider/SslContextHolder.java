package com.ralreza.server.security.crypto.provider;

import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.crypto.CryptoManager;

import java.io.Closeable;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * This is a mechanism for binding SSL settings ({@link SslContext}) to a Thread's context. 
 */
public final class SslContextHolder implements Closeable {
	
	/**
	 * The contextHolder that retains the current {@link SslContext}
	 * for the current thread.
	 */
	private static final ThreadLocal<SslContext> contextHolder 
			= ThreadLocal.withInitial(SslContext::new);
	
	/**
	 * Binds the database's {@link SslContext} to the 
	 * current thread.
	 * @param	policy DatabasePolicy
	 */
	public SslContextHolder(final DatabasePolicy policy) {
		this(
				policy.getSslInitiationPolicyIfSslEnabled(),
				policy.getNormalizedHost());
	}

	/**
	 * Binds an {@link SslContext} built from the given policy to the
	 * current thread. Does nothing if the policy is null.
	 * @param policy {@link SslInitiationPolicy} policy.
	 * @param host the host the trust managers are created for.
	 */
	public SslContextHolder(
			final SslInitiationPolicy policy,
			final String host) {
		// With a null policy nothing is bound and the thread keeps its current context. close() on
		// this holder still installs a disabled one.
		if(policy != null) {
			
			final List<KeyManager> authentications = SslUtils.getKeyManagers(policy);
			final SSLParameters params = SslUtils.getClientSslParameters(policy);
			
			// The presized array is filled in place by toArray. An empty key manager list gives a
			// zero-length array, not null.
			final KeyManager[] authenticationsArray = new KeyManager[authentications.size()];
			final X509TrustManager[] trustManagers = SslUtils.createTrustManagers(policy, host);
			final SecureRandom random = CryptoManager.getSecureRandom();
			
			// Replaces whatever context the thread already held. Holders therefore do not nest:
			// closing any one of them leaves the thread disabled.
			install(
					authentications.toArray(authenticationsArray), 
					trustManagers, 
					random,
					params);
		}
	}

	/**
	 * Constructs the holder from the given SSL settings.
	 * @param keys	KeyManager[] authentications for client.
	 * @param trusts TrustManager[]
	 * @param random SecureRandom
	 * @param parameters SSLParameters
	 */
	public SslContextHolder(
			final KeyManager[] keys,
			final TrustManager[] trusts,
			final SecureRandom random,
			final SSLParameters parameters) {
		
		install(keys, trusts, random, parameters);
	}

	/**
	 * Installs an enabled {@link SslContext} with the provided
	 * values for the current thread.
	 * @param keyManagers	KeyManager[]
	 * @param trustManagers TrustManager[]
	 * @param random		SecureRandom
	 * @param parameters	SSLParameters
	 */
	private static void install(
			final KeyManager[] keyManagers,
			final TrustManager[] trustManagers,
			final SecureRandom random,
			final SSLParameters parameters) {
		
		// enabled is always true here, even when the arrays or parameters passed in are null.
		final SslContext context =
				new SslContext(keyManagers, trustManagers, random, parameters, true);
					
		// Set the context holder to this...
		contextHolder.set(context);
	}

	/**
	 * Resets the contextHolder for the current thread.
	 */
	@Override
	public final void close() {
		// This sets a fresh disabled context rather than calling remove(). After close, current()
		// returns an empty context with enabled false, and whatever context the thread held before
		// this holder is not restored.
		contextHolder.set(new SslContext());
	}
	
	/**
	 * Gets the current {@link SslContext}
	 * instance.
	 * @return SslContext
	 */
	public static final SslContext current() {
		// Never null, because withInitial gives each thread an empty, disabled context on first
		// access.
		return contextHolder.get();
	}
	
	/**
	 * The SSL settings bound to a thread, together with a flag
	 * telling whether they are enabled.
	 */
	public static final class SslContext {
		
		/** Flag that says that whether the SslContext is enabled. */
		private boolean enabled;
		
		/** Keys */
		private KeyManager[] keyManagers;
		
		/** Trusts */
		private TrustManager[] trustManagers;
		
		/** Random */
		private SecureRandom random;
		
		/**
		 * Parameters for SSL
		 */
		private SSLParameters parameters;
		
		/**
		 * Constructs a new SslContext.
		 * @param keys 			KeyManager[]
		 * @param trusts		TrustManager[]
		 * @param random 		SecureRandom
		 * @param parameters	SSLParameters
		 * @param enabled 		Boolean
		 */
		public SslContext(
				final KeyManager[] keys,
				final TrustManager[] trusts,
				final SecureRandom random,
				final SSLParameters parameters,
				final Boolean enabled) {

			setKeyManagers(keys);
			setTrustManagers(trusts);
			setRandom(random);
			setParameters(parameters);
			// The Boolean is unboxed here, so a null enabled argument throws NullPointerException.
			setEnabled(enabled);
		}
		
		/**
		 * Constructs an empty, disabled SslContext.
		 */
		public SslContext() {
			
		}

		/**
		 * @return the enabled
		 */
		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * @param enabled the enabled to set
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * @return the keyManagers
		 */
		public KeyManager[] getKeyManagers() {
			// Returns the stored array itself, so changes a caller makes to it reach the bound
			// context.
			return keyManagers;
		}

		/**
		 * @param keyManagers the keyManagers to set
		 */
		public void setKeyManagers(KeyManager[] keyManagers) {
			this.keyManagers = keyManagers;
		}

		/**
		 * @return the trustManagers
		 */
		public TrustManager[] getTrustManagers() {
			return trustManagers;
		}

		/**
		 * @param trustManagers the trustManagers to set
		 */
		public void setTrustManagers(TrustManager[] trustManagers) {
			this.trustManagers = trustManagers;
		}

		/**
		 * @return the random
		 */
		public SecureRandom getRandom() {
			return random;
		}

		/**
		 * @param random the random to set
		 */
		public void setRandom(SecureRandom random) {
			this.random = random;
		}

		/**
		 * @return the parameters
		 */
		public SSLParameters getParameters() {
			return parameters;
		}

		/**
		 * @param parameters the parameters to set
		 */
		public void setParameters(SSLParameters parameters) {
			this.parameters = parameters;
		}
	}
}
