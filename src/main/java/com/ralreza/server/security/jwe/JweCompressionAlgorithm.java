package com.ralreza.server.security.jwe;

import com.ralreza.util.MessageKeyedEnum;

/**
 * The compression algorithms supported for JWE.
 *
 */
public enum JweCompressionAlgorithm implements MessageKeyedEnum<JweCompressionAlgorithm> {
	
	/**
	 * No compression.
	 */
	NONE(0, "JWE_COMPRESSION_NONE", ""),
	
	/**
	 * DEFLATE compression ("DEF").
	 */
	DEFLATE(1, "JWE_COMPRESSION_DEFLATE", "DEF");
	
	/**
	 * The unique Id of the JweCompression algorithms.
	 */
	private final int _id;
	
	/**
	 * The unique message key of the JweCompressionAlgorithm.
	 */
	private final String _messageKey;
	
	/**
	 * The JweAlgorithm.
	 */
	private final String _jweAlgorithm;
	
	/**
	 * Constructs a new JweCompressionAlgorithm given its unique identifier,
	 * message key and the string name of the applicable value for the
	 * JWE algorithm.
	 * 
	 * @param id The unique ID of the algorithm
	 * @param messageKey The unique message key of the algorithm
	 * @param jwsAlgorithm The applicable value for the JWE algorithm 
	 */
	private JweCompressionAlgorithm(final int id, 
			final String messageKey,
			final String jwsAlgorithm) {
		
		// NONE carries an empty name. Both ciphers write no zip header when the task's compression
		// value is empty.
		_id = id;
		_messageKey = messageKey;
		_jweAlgorithm = jwsAlgorithm;
	}

	@Override
	public int getId() {
		return _id;
	}

	/* (non-Javadoc)
	 * @see com.ralreza.util.MessageKeyedEnum#getMessageKey()
	 */
	@Override
	public String getMessageKey() {
		return _messageKey;
	}
	
	/**
	 * Gives access to the applicable name of the underlying 
	 * JWE algorithm utilized.
	 * 
	 * @return String containing the applicable name of the
	 * 			underlying JWE algorithm
	 */
	public String getJweAlgorithm() {
		// For DEFLATE this returns "DEF", the value written as the zip header. For NONE it returns
		// the empty string.
		return _jweAlgorithm;
	}

}
