/*
 * Holds one server entry of a specification and substitutes its variable defaults into URL
 * templates. resolvePath then reduces the result to its path component using java.net.URI.
 */
package com.ralreza.server.openapi;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A server of an OpenAPI 3 specification: its URL, which may hold variables ("{name}"), and the
 * default values of those variables.
 */
public final class OpenApiServer {
	private final String url;
	private final Map<String, String> variables;

	/**
	 * @param url       the URL as the specification gives it
	 * @param variables the default value of each variable of the URL
	 */
	public OpenApiServer(String url, Map<String, String> variables) {
		this.url = url;
		// The map is copied into a LinkedHashMap and wrapped read-only, so later changes to the
		// caller's map don't show here and substitution follows the caller's order.
		this.variables = Collections.unmodifiableMap(new LinkedHashMap<>(variables));
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	/**
	 * @return the URL with each variable replaced by its default value
	 */
	public String resolveUrl(String template) {
		String result = template == null ? "" : template;
		for (Map.Entry<String, String> variable : variables.entrySet()) {
			result = result.replace("{" + variable.getKey() + "}", variable.getValue());
		}
		return result;
	}

	/**
	 * @return the path part of the resolved URL, for example "/v1" for "https://host/v1"; a URL
	 * that is only a path is returned as it is
	 */
	public String resolvePath(String template) {
		String resolved = resolveUrl(template);
		try {
			// URI.getPath can return null, for example for an opaque URI such as "mailto:a"; that
			// case yields an empty string.
			String path = new URI(resolved).getPath();
			return path == null ? "" : path;
		} catch (Exception e) {
			// A string that URI cannot parse, such as one with a space or a leftover brace, is
			// returned resolved but whole.
			return resolved;
		}
	}
}
