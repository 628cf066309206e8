package com.ralreza.server.security.jwe;

import com.ralreza.util.MessageKeyedEnum;

import org.apache.cxf.rs.security.jose.jwa.KeyAlgorithm;

/**
 * JweAlgorithm represents a specific {@link KeyAlgorithm} that can
 * be applied in the JWE.
 *
 */
public enum JweAlgorithm implements MessageKeyedEnum<JweAlgorithm>{

	/**
	 * RSA-OAEP algorithm
	 */
	RSA_OAEP(0, "JWE_ALGORITHM_RSA_OAEP", KeyAlgorithm.RSA_OAEP),
	
	/**
	 * "RSA-OAEP-256"
	 */
	RSA_OAEP_256(1, "JWE_ALGORITHM_RSA_OAEP_256", KeyAlgorithm.RSA_OAEP_256),
	
	/**
	 * "RSA1_5"
	 */
	RSA(2, "JWE_ALGORITHM_RSA1_5", KeyAlgorithm.RSA1_5),
	
	/**
	 * Keywrap "A128KW" 
	 */
	AES_KEY_WRAP_128(3, "JWE_ALGORITHM_AES_KEY_WRAP_128", KeyAlgorithm.A128KW),
	
	/**
	 * Keywrap "A192KW"
	 */
	AES_KEY_WRAP_192(4, "JWE_ALGORITHM_AES_KEY_WRAP_192", KeyAlgorithm.A192KW),
	
	/**
	 * Keywrap "A256KW"
	 */
	AES_KEY_WRAP_256(5, "JWE_ALGORITHM_AES_KEY_WRAP_256", KeyAlgorithm.A256KW),
	
	/**
	 *  "A128GCMKW"
	 */
	AES_GCM_KEY_WRAP_128(6,
			"JWE_ALGORITHM_AES_GCM_KEY_WRAP_128", 
			KeyAlgorithm.A128GCMKW),
	
	/**
	 * "A192GCMKW"
	 */
	AES_GCM_KEY_WRAP_192(7,
			"JWE_ALGORITHM_AES_GCM_KEY_WRAP_192",
			KeyAlgorithm.A192GCMKW),
	
	/**
	 * "A256GCMKW"
	 */
	AES_GCM_KEY_WRAP_256(8, 
			"JWE_ALGORITHM_AES_GCM_KEY_WRAP_256",
			KeyAlgorithm.A256GCMKW),
	
	/**
	 * "PBES2-HS256+A128KW"
	 */
	PBE_S2_HS256_A128KW(9, 
			"JWE_ALGORITHM_PBE_S2_HS256_A128KW",
			KeyAlgorithm.PBES2_HS256_A128KW),
	
	/**
	 * "PBES2-HS384+A192KW"
	 */
	PBE_S2_HS384_A192KW(10,
			"JWE_ALGORITHM_PBE_S2_HS384_A192KW",
			KeyAlgorithm.PBES2_HS384_A192KW),
	
	/**
	 * "PBES2-HS512+A256KW"
	 */
	PBE_S2_HS512_A256KW(11,
			"JWE_ALGORITHM_PBE_S2_HS512_A256KW",
			KeyAlgorithm.PBES2_HS512_A256KW),
	
	/**
	 * "ECDH-ES+A128KW"
	 */
	ECDH_ES_A128KW(12,
			"JWE_ALGORITHM_ECDH_ES_A128KW",
			KeyAlgorithm.ECDH_ES_A128KW),
	
	/**
	 * "ECDH-ES+A192KW"
	 */
	ECDH_ES_A192KW(13,
			"JWE_ALGORITHM_ECDH_ES_A192KW",
			KeyAlgorithm.ECDH_ES_A192KW),
	
	/**
	 * ECDH_ES_A256KW("ECDH-ES+A256KW")
	 */
	ECDH_ES_A256KW(14,
			"JWE_ALGORITHM_ECDH_ES_A256KW",
			KeyAlgorithm.ECDH_ES_A256KW),
	
	/**
	 * ECDH_ES_DIRECT("ECDH-ES")
	 */
	ECDH_ES_DIRECT(15,
			"JWE_ALGORITHM_ECDH_ES_DIRECT",
			KeyAlgorithm.ECDH_ES_DIRECT),
	
	/**
	 * DIRECT("dir");
	 */
	DIRECT(16,
			"JWE_ALGORITHM_DIRECT",
			KeyAlgorithm.DIRECT);

	
	/**
	 * The unique Id of the Algorithm.
	 */
	private final int _id;
	
	/**
	 * The message key of the Algorithm.
	 */
	private final String _messageKey;
	
	/**
	 * Maps to the Jose KeyAlgorithm...
	 */
	private final KeyAlgorithm _keyAlgorithm;

	/**
	 * Constructs a new JweAlgorithm given its unique id, message key and {@link KeyAlgorithm}.
	 */
	private JweAlgorithm(final int id, 
			final String messageKey,
			final KeyAlgorithm keyAlgorithm) {
		// Ids are separate from ordinals, so callers should use getId. Here they happen to match,
		// 0 to 16 in declaration order, so changing a number or reusing one breaks the match
		// between the two.
		_id = id;
		_messageKey = messageKey;
		_keyAlgorithm = keyAlgorithm;
	}

	/* (non-Javadoc)
	 * @see com.ralreza.util.MessageKeyedEnum#getMessageKey()
	 */
	@Override
	public String getMessageKey() {
		// The message key names the display text for this algorithm, not the JWA name.
		return _messageKey;
	}

	@Override
	public int getId() {
		return _id;
	}

	/**
	 * @return the jwaName
	 */
	public String getJwaName() {
		// Returns the JWA name held by the CXF constant, for example "RSA-OAEP-256" for
		// RSA_OAEP_256, or "dir" for DIRECT. This is the string form CxfJweCipher passes to
		// KeyAlgorithm.getAlgorithm.
		return _keyAlgorithm.getJwaName();
	}
}
