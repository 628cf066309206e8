/*
 * Turns a task's funnel bytes into a JWE string, and such strings back into text, using Apache CXF
 * JOSE providers. Both directions read the key-management and content algorithm names from the
 * task and then choose a provider. Direct modes, which are a shared key or ECDH-ES agreement,
 * build the whole encryption or decryption object from the key. Other modes wrap or unwrap a
 * content key through a provider chosen by the key's Java type. Encryption resolves its own key
 * through JweHelper, while decryption takes the key as a parameter; nothing is kept between calls.
 */
package com.ralreza.server.security.jwe;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.JweEncryptionTask;
import com.ralreza.util.StringUtils;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Objects;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.PBEKey;

import org.apache.cxf.rs.security.jose.common.JoseType;
import org.apache.cxf.rs.security.jose.jwa.AlgorithmUtils;
import org.apache.cxf.rs.security.jose.jwa.ContentAlgorithm;
import org.apache.cxf.rs.security.jose.jwa.KeyAlgorithm;
import org.apache.cxf.rs.security.jose.jwe.AesCbcContentEncryptionAlgorithm;
import org.apache.cxf.rs.security.jose.jwe.AesCbcHmacJweEncryption;
import org.apache.cxf.rs.security.jose.jwe.ContentEncryptionProvider;
import org.apache.cxf.rs.security.jose.jwe.EcdhDirectKeyEncryptionAlgorithm;
import org.apache.cxf.rs.security.jose.jwe.EcdhDirectKeyJweDecryption;
import org.apache.cxf.rs.security.jose.jwe.EcdhDirectKeyJweEncryption;
import org.apache.cxf.rs.security.jose.jwe.JweDecryptionProvider;
import org.apache.cxf.rs.security.jose.jwe.JweEncryption;
import org.apache.cxf.rs.security.jose.jwe.JweHeaders;
import org.apache.cxf.rs.security.jose.jwe.JweUtils;
import org.apache.cxf.rs.security.jose.jwe.KeyDecryptionProvider;
import org.apache.cxf.rs.security.jose.jwe.KeyEncryptionProvider;
import org.apache.cxf.rs.security.jose.jwe.PbesHmacAesWrapKeyDecryptionAlgorithm;
import org.apache.cxf.rs.security.jose.jwe.PbesHmacAesWrapKeyEncryptionAlgorithm;
import org.apache.cxf.rs.security.jose.jwk.JwkUtils;
import org.apache.cxf.rt.security.crypto.CryptoUtils;

/**
 * A {@link JweCipher} implementation based on Apache CXF JOSE.
 * 
 *
 */
public class CxfJweCipher implements JweCipher {
	
	/**
	 * The resolved key's type must fit the task's algorithm, because the direct branches cast it
	 * to ECPublicKey or SecretKey and any other type fails with a ClassCastException.
	 */
	@Override
	public String encrypt(
			final JweEncryptionTask task, 
			final DataFunnel funnel,
			final ProcessState state) throws DataFunnelExportException, ProcessException {
		
		final Key key = JweHelper.resolveKey(task, state);
		
		final String algorithmString = task.getAlgorithm();
		final KeyAlgorithm keyAlgo = KeyAlgorithm.getAlgorithm(algorithmString);		
		
		final String schemeType = task.getEncryptionAlgorithm();
		final ContentAlgorithm contentAlgo = ContentAlgorithm.getAlgorithm(schemeType);
		
		
		final JweEncryption encryption;
		// Direct modes wrap no content key: ECDH-ES derives it by key agreement, and any other
		// direct mode uses the resolved key itself as the content key.
		if(KeyAlgorithm.isDirect(keyAlgo)) {
			if(AlgorithmUtils.isEcdhEsDirect(algorithmString)) {
				final ECPublicKey pubKey = (ECPublicKey)key;
				// AES-CBC-HMAC content under ECDH-ES needs a content algorithm whose key comes
				// from the ECDH agreement, so getContentEncryptionKey is overridden below.
				if(AlgorithmUtils.isAesCbcHmac(schemeType)) {
					
					final EcdhDirectKeyEncryptionAlgorithm jwaEcdhDirect =
							new EcdhDirectKeyEncryptionAlgorithm();
					
					// The content key is agreed by ECDH-ES between a new ephemeral key, sent as
					// "epk", and the recipient's public key.
					encryption = new AesCbcHmacJweEncryption(jwaEcdhDirect,
							new AesCbcContentEncryptionAlgorithm(contentAlgo, false) {
						@Override
						public byte[] getContentEncryptionKey(final JweHeaders headers) {
							// A fresh P-256 pair is made on each call, so every token carries its
							// own ephemeral key, and the recipient's key must be on the same curve
							// for the agreement to work.
							final KeyPair ephemeral = CryptoUtils.generateECKeyPair("P-256");
							headers.setJsonWebKey("epk", JwkUtils.fromECPublicKey((ECPublicKey)ephemeral.getPublic(), "P-256"));
							// The length of the derived key follows getContentEncryptionKeySize
							// for the chosen content algorithm.
							return JweUtils.getECDHKey((ECPrivateKey)ephemeral.getPrivate(), pubKey, null, null,
									contentAlgo.getJwaName(), getContentEncryptionKeySize(headers));
						}
					});
					
				} else {
					
					// GCM content under ECDH-ES is handled whole by CXF's direct ECDH encryption,
					// with the curve fixed at P-256.
					encryption =
							new EcdhDirectKeyJweEncryption(
									pubKey, 
									"P-256", 
									contentAlgo);
					
				}
				
			} else {
				// For "dir" the resolved key must be a SecretKey whose size suits contentAlgo.
				encryption = JweUtils.getDirectKeyJweEncryption((SecretKey)key, contentAlgo);
			}
		} else {
			
			// In non-direct modes the key only wraps the per-message content key.
			final KeyEncryptionProvider keyEncryptionProvider = 
					createKeyEncryptionProvider(key, keyAlgo);
			
			// CBC-HMAC content gets its own encryption class, since its content key is split into
			// a MAC half and an encryption half.
			if(AlgorithmUtils.isAesCbcHmac(schemeType)) {
				
				encryption =
						new AesCbcHmacJweEncryption(
								contentAlgo,
								keyEncryptionProvider,
								false);
			} else {
				
				//Get the content encryption provider....
				final ContentEncryptionProvider contentEncryptionProvider = JweUtils.getContentEncryptionProvider(contentAlgo);
				encryption = new JweEncryption(keyEncryptionProvider, contentEncryptionProvider);
			}	
		}
		
		// The funnel bytes are encrypted as they are, and a new header set is built on every call.
		return encryption.encrypt(funnel.getBytes(), buildHeaders(task, state));
	}
	
	/**
	 * Blank or null task values leave their header unset, and additional headers from the state
	 * are added last, after typ, zip and kid.
	 */
	private JweHeaders buildHeaders(final JweEncryptionTask task, final ProcessState state) {

		final JweHeaders headers = new JweHeaders();

		final String mediaType = task.getMediaType();
		if (!StringUtils.isEmpty(mediaType)) {
			
			//Set the type...
			headers.setType(JoseType.getType(mediaType));
		}
		
		//Check compression...
		final String compressionAlgorithm = task.getCompressionAlgorithm();
		if (!StringUtils.isEmpty(compressionAlgorithm)) {
			
			//Let's set the compression algorithm here....
			headers.setZipAlgorithm(compressionAlgorithm);
		}
		
		final String keyId = task.getKeyId();
		if (!StringUtils.isEmpty(keyId)) {
			
			//Place in the Key Id
			headers.setKeyId(keyId);
		}
		
		// Apply additional headers.
		JweHelper.addHeaders(task, state, headers::setHeader);
		
		return headers;
	}

	/**
	 * The order of checks matters: PBEKey extends SecretKey, so it must be tested before the plain
	 * SecretKey case, or a password key would be treated as a raw wrapping key.
	 */
	private KeyEncryptionProvider createKeyEncryptionProvider(final Key key, 
			final KeyAlgorithm keyAlgo) {
		if(key instanceof PublicKey) {
			return JweUtils.getPublicKeyEncryptionProvider((PublicKey)key, keyAlgo);
		} else if(key instanceof PBEKey) {
			
			final PBEKey pbeKey = (PBEKey)key;
			return new PbesHmacAesWrapKeyEncryptionAlgorithm(
					pbeKey.getPassword(),
					pbeKey.getIterationCount(),
					keyAlgo,
					false);
			
		} else if(key instanceof SecretKey) {
			
			return JweUtils.getSecretKeyEncryptionAlgorithm((SecretKey)key, keyAlgo);
		}
		
		// Any other key type, for example a PrivateKey given for encryption, ends here.
		throw new UnsupportedOperationException("Invalid key");
	}

	/**
	 * Key and text are checked for null up front, but the task is not. A key of the wrong type for
	 * the chosen algorithm fails in a cast.
	 */
	@Override
	public String decrypt(
			final JweEncryptionTask task, 
			final Key key,
			final String text)  {
		
		Objects.requireNonNull(key);
		Objects.requireNonNull(text);
		
		final String algorithmString = task.getAlgorithm();
		final KeyAlgorithm keyAlgo = KeyAlgorithm.getAlgorithm(algorithmString);
		final String schemeType = task.getEncryptionAlgorithm();
		final ContentAlgorithm contentAlgo = ContentAlgorithm.getAlgorithm(schemeType);
		final JweDecryptionProvider decryption;
		if(KeyAlgorithm.isDirect(keyAlgo)) {
			if(AlgorithmUtils.isEcdhEsDirect(algorithmString)) {
				// ECDH-ES decryption needs the recipient's ECPrivateKey, and the same class
				// handles every content algorithm.
				decryption = 
						new EcdhDirectKeyJweDecryption((ECPrivateKey)key, contentAlgo);
			} else {
				decryption = JweUtils.getDirectKeyJweDecryption((SecretKey)key, contentAlgo);
			}
		} else {
			
			final KeyDecryptionProvider keyDecryptionProvider = 
					createKeyDecryptionProvider(key, keyAlgo);
			
			// The content decryption for contentAlgo is paired here with the unwrapping provider.
			decryption = JweUtils.createJweDecryptionProvider(keyDecryptionProvider, contentAlgo);
		}
		
		//Return the content...
		return decryption.decrypt(text).getContentText();
	}

	private KeyDecryptionProvider createKeyDecryptionProvider(final Key key, 
			final KeyAlgorithm keyAlgo) {
		
		// As in encryption, PrivateKey is checked first and PBEKey before SecretKey; unlike
		// encryption, no iteration count is passed to the PBES2 decryption.
		if(key instanceof PrivateKey) {
			return JweUtils.getPrivateKeyDecryptionProvider((PrivateKey)key, keyAlgo);
		} else if(key instanceof PBEKey) {
			
			final PBEKey pbeKey = (PBEKey)key;
			return new PbesHmacAesWrapKeyDecryptionAlgorithm(
					pbeKey.getPassword(),
					keyAlgo,
					false);
			
		} else if(key instanceof SecretKey) {
			
			return JweUtils.getSecretKeyDecryptionProvider((SecretKey)key, keyAlgo);
		}
		// Public keys and other unmatched key types are rejected here.
		throw new UnsupportedOperationException("Invalid key");
	}
}
