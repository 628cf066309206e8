/*
 * Implements ServletConfig over values fixed in the constructor: a servlet name derived from the
 * base path, the given context, and two init parameters holding the version string and the base
 * path.
 */
package com.ralreza.server.restapi;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The servlet configuration of the Jersey container of an API: its name, its context and the
 * init parameters that tell Swagger the API version and base path.
 */
public class ForumJerseyJaxrsConfig implements ServletConfig {
	/**
	 * Init parameter names read by the Swagger JAX-RS integration.
	 */
	public static final String API_VERSION_PARAM = "api.version";
	public static final String BASE_PATH_PARAM = "swagger.api.basepath";

	private final String servletName;
	private final ServletContext servletContext;
	/**
	 * Insertion order is kept, so the names come out as api.version, then swagger.api.basepath.
	 */
	private final Map<String, String> initParameters = new LinkedHashMap<String, String>();

	public ForumJerseyJaxrsConfig(final ApiVersion apiVersion, final String basePath, final ServletContext servletContext) {
		// Example: a base path of /restApi/v1.0 gives the servlet name "Jersey /restApi/v1.0".
		this.servletName = "Jersey " + basePath;
		this.servletContext = servletContext;
		// A null apiVersion throws NullPointerException here.
		initParameters.put(API_VERSION_PARAM, apiVersion.getVersionString());
		initParameters.put(BASE_PATH_PARAM, basePath);
	}

	@Override
	public String getServletName() {
		return servletName;
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public String getInitParameter(final String name) {
		// Names other than the two keys return null.
		return initParameters.get(name);
	}

	@Override
	public Enumeration<?> getInitParameterNames() {
		return Collections.enumeration(initParameters.keySet());
	}
}
