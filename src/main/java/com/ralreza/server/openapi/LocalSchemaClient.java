/*
 * Serves schema bytes to the everit JSON schema loader from OpenApiValidator's in-memory cache. A
 * URL is first stripped of a trailing '#'; the result is tried as it stands, then without a
 * trailing '/'.
 */
package com.ralreza.server.openapi;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.FileNotFoundException;

import org.everit.json.schema.loader.SchemaClient;

/**
 * Resolves the schemas that the OpenAPI schemas refer to from the schemas kept on the server
 * ({@link OpenApiValidator#SCHEMA_CACHE}), so validation never reaches the network.
 */
public final class LocalSchemaClient implements SchemaClient {
	@Override
	public InputStream get(String url) {
		String key = url;
		// An empty fragment names the whole document, so "x#" and "x" must find the same cache
		// entry.
		if (key.endsWith("#")) {
			key = key.substring(0, key.length() - 1);
		}
		byte[] bytes = OpenApiValidator.SCHEMA_CACHE.get(key);
		if (bytes == null && key.endsWith("/")) {
			bytes = OpenApiValidator.SCHEMA_CACHE.get(key.substring(0, key.length() - 1));
		}
		if (bytes == null) {
			// SchemaClient.get declares no checked exception, so the missing schema is reported
			// wrapped in an unchecked one.
			throw new UncheckedIOException(new FileNotFoundException("Schema not available locally: " + url));
		}
		return new ByteArrayInputStream(bytes);
	}
}
