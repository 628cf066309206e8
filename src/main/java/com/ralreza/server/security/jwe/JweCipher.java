package com.ralreza.server.security.jwe;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.JweEncryptionTask;

import java.security.Key;

/**
 * This interface describes the methods necessary to encrypt and
 * decrypt text  using the
 * JWE method.
 */
public interface JweCipher {
	
	
	/**
	 * Applies the JWE encryption method to the data of the given funnel.
	 * 
	 * @param task		{@link JweEncryptionTask}
	 * @param dataFunnel 	{@link DataFunnel} holding the data to encrypt
	 * @param state		{@link ProcessState}
	 * @return String (JWE serialization)
	 * 
	 * @throws DataFunnelExportException
	 * @throws ProcessException
	 */
	String encrypt(
			JweEncryptionTask task,
			DataFunnel dataFunnel,
			ProcessState state) throws DataFunnelExportException, ProcessException;

	/**
	 * Decrypts the provided text.
	 * @param task 	{@link JweEncryptionTask}
	 *  @param key  {@link Key}
	 * @param text String
	 * 
	 * @return String decrypted
	 * @throws ProcessException 
	 */
	String decrypt(
			JweEncryptionTask task, 
			Key key,
			String text) throws ProcessException;
}
