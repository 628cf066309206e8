/*
 * Identifies a security-world key store by its raw bytes. equals and canImport compare those bytes
 * by content, and canImport also accepts any JksKeyStoreInfo destination.
 */
package com.ralreza.server.security.pki;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.util.DeepObjects;

import java.util.Arrays;

/**
 * Leaf structure to provide KeyStoreInfo for nCipher keystores.
 */
@ManagedOperation
public final class NfastKeyStoreInfo implements KeyStoreInfo {

	private byte[] _securityWorldBytes;
	
	public final byte[] getSecurityWorldBytes()
	{
		return _securityWorldBytes;
	}
	
	public final void setSecurityWorldBytes(final byte[] bytes)
	{
		_securityWorldBytes = bytes;
	}
	
	@Override
	public final boolean canImport(final KeyStoreInfo destination)
	{
		// Arrays.equals compares contents and treats two null arrays as equal, so two instances
		// whose bytes were never set can import into each other.
		return ((destination instanceof JksKeyStoreInfo) ||
				((destination instanceof NfastKeyStoreInfo) &&
				 (Arrays.equals(_securityWorldBytes, ((NfastKeyStoreInfo) destination).getSecurityWorldBytes()))
				));
	}

	@Override
	public final String getType()
	{
		return "nCipher.sworld";
	}
	
	@Override
	public final boolean equals(final Object other)
	{
		boolean pass;
		if (other instanceof NfastKeyStoreInfo) {
			pass = Arrays.equals(_securityWorldBytes, ((NfastKeyStoreInfo) other).getSecurityWorldBytes());
		} else {
			pass = false;
		}
		return pass;
	}
	
	@Override
	public final int hashCode()
	{
		return DeepObjects.hash(_securityWorldBytes);
	}
}
