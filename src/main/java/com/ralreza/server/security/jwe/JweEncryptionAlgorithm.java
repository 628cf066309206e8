package com.ralreza.server.security.jwe;

import com.ralreza.util.MessageKeyedEnum;

import org.apache.cxf.rs.security.jose.jwa.ContentAlgorithm;

/**
 * The different {@link ContentAlgorithm}s that can be adopted
 * in a JweEncryptionTask.
 */
public enum JweEncryptionAlgorithm implements MessageKeyedEnum<JweEncryptionAlgorithm> {
	
	/** 128 bit key; AES-128 GCM algorithm + Galois Counter Mode */
	AES_128_GCM(0, "JWE_ENCRYPTION_ALGORITHM_A128GCM", ContentAlgorithm.A128GCM),
	/** 192 bit key; AES-192 GCM algorithm. */
	AES_192_GCM(1, "JWE_ENCRYPTION_ALGORITHM_A192GCM", ContentAlgorithm.A192GCM),
    /** 256 bit key; AES-256 GCM algorithm */
	AES_256_GCM(2, "JWE_ENCRYPTION_ALGORITHM_A256GCM", ContentAlgorithm.A256GCM),
	/** 256 bit key; uses AES128-CBC-HMAC-SHA-256 */
	AES_128_CBC_HS256(3, "JWE_ENCRYPTION_ALGORITHM_A128CBC_HS256", ContentAlgorithm.A128CBC_HS256),
	/** 384 bit key; uses AES192-CBC-HMAC-SHA-384 */ 	
	AES_192_CBC_HS384(4, "JWE_ENCRYPTION_ALGORITHM_A192CBC_HS384", ContentAlgorithm.A192CBC_HS384),
	/** 512 bit key; uses AES256-CBC-HMAC-SHA-512	*/
	AES_256_CBC_HS512(5, "JWE_ENCRYPTION_ALGORITHM_A256CBC_HS512", ContentAlgorithm.A256CBC_HS512);
	
	/**
	 * The unique ID of the enumeration constant.
	 */
	private final int id;
	
	/**
	 * The message key of the enumeration constant.
	 */
	private final String _messageKey;

	/**
	 * The JWA value..
	 */
	private final ContentAlgorithm _contentAlgorithm;

	/**
	 * Private constructor
	 * 
	 * @param id
	 *            the unique ID of the constant
	 */
	private JweEncryptionAlgorithm(
			final int id, 
			final String messageKey,
			final ContentAlgorithm contentAlgorithm) {
		
		// The id is kept apart from the ordinal. Here the two coincide, 0 to 5 in declaration
		// order, so keep the numbers distinct when adding constants.
		this.id = id;
		_messageKey = messageKey;
		_contentAlgorithm = contentAlgorithm;
	}

	/**
	 * Gives access to the unique ID of the enumeration constant.
	 * 
	 * @return integer representing the unique ID of the constant
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * Gives access to the message key of the enumeration constant.
	 * 
	 * @return String representing the message key used when displaying
	 *         values in a user interface
	 */
	@Override
	public String getMessageKey() {
		return _messageKey;
	}

	/**
	 * Gives access to the jwa name.
	 * 
	 * @return String representing the jwa name
	 */
	public String getJwaName() {
		// Returns the CXF JWA name, for example "A128CBC-HS256". The CBC-HMAC names take the
		// AesCbcHmac path in CxfJweCipher. Their key sizes are doubled because an AES key and an
		// HMAC key are combined, for example 128 + 128 = 256 bits.
		return _contentAlgorithm.getJwaName();
	}
}
