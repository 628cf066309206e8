/*
 * Identifies a software key store of type JKS; all instances are equal and share one hash code,
 * and canImport is true only when the destination is another JksKeyStoreInfo.
 */
package com.ralreza.server.security.pki;

import com.ralreza.annotation.ManagedOperation;

/**
 * KeyStoreInfo of a software (JKS) key store. Its keys can go to any system that keeps its keys
 * in software too.
 */
@ManagedOperation
public final class JksKeyStoreInfo implements KeyStoreInfo {

	@Override
	public final boolean canImport(final KeyStoreInfo destination)
	{
		return destination instanceof JksKeyStoreInfo;
	}

	@Override
	public final String getType()
	{
		return "JKS";
	}

	@Override
	public final boolean equals(final Object other)
	{
		return other instanceof JksKeyStoreInfo;
	}

	@Override
	public final int hashCode()
	{
		return JksKeyStoreInfo.class.hashCode();
	}
}
