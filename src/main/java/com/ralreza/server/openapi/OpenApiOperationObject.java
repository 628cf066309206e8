/*
 * Collects the media types of one operation. Repeated adds merge without duplicates and keep
 * first-insertion order, and callers only get a read-only view.
 */
package com.ralreza.server.openapi;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An operation of a generated OpenAPI document: the media types its request filters accept.
 */
public final class OpenApiOperationObject {
	private final Set<String> contentTypes = new LinkedHashSet<>();

	public void addContentTypes(Set<String> types) {
		contentTypes.addAll(types);
	}

	public Set<String> getContentTypes() {
		return Collections.unmodifiableSet(contentTypes);
	}
}
