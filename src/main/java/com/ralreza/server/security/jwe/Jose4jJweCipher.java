package com.ralreza.server.security.jwe;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.JweEncryptionTask;
import com.ralreza.util.StringUtils;

import java.security.Key;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.lang.JoseException;

/**
 * Jose4jJweCipher is a {@link JweCipher}
 * implementation based on jose4j.
 *
 */
public class Jose4jJweCipher implements JweCipher
{
	/**
	 * The logger instance.
	 */
	public static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	/* (non-Javadoc)
	 * @see com.ralreza.server.security.jwe.JweCipher#encrypt(com.ralreza.server.process.task.JweEncryptionTask, com.ralreza.server.process.DataFunnel, com.ralreza.server.listener.ProcessState)
	 */
	@Override
	public String encrypt(
			final JweEncryptionTask task,
			final DataFunnel dataFunnel,
			final ProcessState state) throws DataFunnelExportException, ProcessException {
		
		// A new instance per call, since JsonWebEncryption holds the key and headers. The funnel
		// bytes are read as UTF-8 text for the payload.
		final JsonWebEncryption jwe = new JsonWebEncryption();		

		//Resolve the key
		jwe.setKey(JweHelper.resolveKey(task, state));

		//Place in the payload...
		jwe.setPayload(StringUtils.newStringUtf8(dataFunnel.getBytes()));
		
		// set the key management algorithm
		jwe.setAlgorithmHeaderValue(task.getAlgorithm());
		jwe.setAlgorithmConstraints(AlgorithmConstraints.NO_CONSTRAINTS);
		
		//Set the content encryption method
		jwe.setEncryptionMethodHeaderParameter(task.getEncryptionAlgorithm());

		// Applying parameters...
		applyHeaders(task, jwe, state);
		
		// Encryption happens in getCompactSerialization, so failures from any setting above
		// surface here.
		try {
			
			//Get the compact serialization...
			return jwe.getCompactSerialization();
		} catch (final JoseException ex) {
			throw new ProcessException(ex);
		}
	}

	/**
	 * Applies headers to the {@link JsonWebEncryption}.
	 * 
	 * @param jwe	{@link JsonWebEncryption} that must have
	 * 				headers set per the {@link JweEncryptionTask}.
	 *
	 */
	private void applyHeaders(final JweEncryptionTask task, 
			final JsonWebEncryption jwe,
			final ProcessState state) {

		final String mediaType = task.getMediaType();
		// A null or empty value skips the header, so no empty typ, zip or kid is ever written.
		if(!StringUtils.isEmpty(mediaType) ) {
			//Set the type;
			jwe.setHeader("typ", mediaType);
		}
		
		//Check compression...
		final String compressionAlgorithm = task.getCompressionAlgorithm();
		if(!StringUtils.isEmpty(compressionAlgorithm)) {
			//Let's set the compression algorithm here....
			jwe.setCompressionAlgorithmHeaderParameter(compressionAlgorithm);
		}
		
		final String keyId = task.getKeyId();
		if(!StringUtils.isEmpty(keyId)) {
			//Place in the Key Id
			jwe.setKeyIdHeaderValue(keyId);
		}
		
		// Apply additional headers.
		JweHelper.addHeaders(task, state, jwe::setHeader);
	}
	
	/* (non-Javadoc)
	 * @see com.ralreza.server.security.jwe.JweCipher#decrypt(com.ralreza.server.process.task.JweEncryptionTask, java.security.Key, java.lang.String)
	 */
	@Override
	public String decrypt(
			final JweEncryptionTask task,
			final Key key,
			final String text) throws ProcessException {
		
		// The algorithm and encryption method are read from the token's header. The algorithm must
		// match the task's; DISALLOW_NONE on the encryption method only rejects "none".
		final JsonWebEncryption jwe = new JsonWebEncryption();
	
		//Guarantee no lying about the cipher details...
		jwe.setAlgorithmConstraints(new AlgorithmConstraints(
				AlgorithmConstraints.ConstraintType.PERMIT, task.getAlgorithm()));
		//Guarantee no lying about the encryption method.
		jwe.setContentEncryptionAlgorithmConstraints(AlgorithmConstraints.DISALLOW_NONE);
		
		//Set the key...
		jwe.setKey(key);

		// setCompactSerialization only parses. Key checks and decryption happen in getPayload, and
		// failures from both become ProcessException.
		try {
		
			//Set the compact serialization...
			jwe.setCompactSerialization(text);
			
			//Return the decrypted string....
			return jwe.getPayload();
		} catch (JoseException ex) {
			throw new ProcessException(ex);
		}
	}
}
