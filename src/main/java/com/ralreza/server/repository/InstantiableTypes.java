/*
 * Static helper that reports whether a class is non-null, not an interface and not abstract.
 */
package com.ralreza.server.repository;

import com.ralreza.util.ClassScanner;

public final class InstantiableTypes {
	private InstantiableTypes() {
	}

	public static boolean isInstantiable(Class<?> type) {
		return type != null && !type.isInterface() && !ClassScanner.isAbstractType(type);
	}
}
