/*
 * Serves a servlet context at the path of its ApiVersion. It reports the server as the licensed
 * product name followed by "/" and the server version.
 */
package com.ralreza.server.restapi;

import com.ralreza.license.LicenseManagerFactory;

/**
 * The servlet context of an API servlet container: it is served under the path of its API version.
 */
public class ApiServiceContext extends RestApiServletContext {
	private final ApiVersion apiVersion;

	public ApiServiceContext(final ApiVersion apiVersion) {
		super(apiVersion);
		// Kept as well as passed to the superclass, because getContextPath reads it.
		this.apiVersion = apiVersion;
	}

	@Override
	public String getContextPath() {
		return apiVersion.getPath();
	}

	@Override
	public String getServerInfo() {
		return LicenseManagerFactory.getLicenseManagerInstance().getProductName() + "/" + getServerVersion();
	}
}
