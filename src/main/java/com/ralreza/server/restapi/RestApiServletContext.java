/*
 * Base ServletContext for REST API servlets. Version numbers come from an ApiVersion, and log
 * output goes to the audit logger. Init parameters and attributes live in synchronized
 * LinkedHashMaps, so their names enumerate in insertion order.
 */
package com.ralreza.server.restapi;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * A simplified {@link ServletContext} that provides version information,
 * logging, init parameters and attributes, and returns null or empty results
 * for everything else.
 *
 * Please note this API implements attributes in a thread-safe manner.
 */
public abstract class RestApiServletContext implements ServletContext {
	/**
	 * Shared by every instance; all three log overloads write to it at FINER level.
	 */
	private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

	/**
	 * A synchronizedMap locks only single calls, so iterating over its keys needs the map's own
	 * lock, as getAttributeNames takes.
	 */
	private final Map<String, String> initParameters = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	private final ApiVersion config;

	public RestApiServletContext(final ApiVersion config) {
		this.config = config;
	}

	/**
	 * Returns the version string of the configuration.
	 *
	 * @return the String representation of the servlet version.
	 */
	protected String getServerVersion() {
		return config.getVersionString();
	}

	@Override
	public ServletContext getContext(String uripath) {
		return null;
	}

	@Override
	public int getMajorVersion() {
		// Major and minor numbers come straight from the ApiVersion passed to the constructor.
		return config.getVersionMajor();
	}

	@Override
	public int getMinorVersion() {
		return config.getVersionMinor();
	}

	@Override
	public String getMimeType(String file) {
		return null;
	}

	@Override
	public Set<?> getResourcePaths(String path) {
		return null;
	}

	@Override
	public URL getResource(final String path) {
		return null;
	}

	@Override
	public InputStream getResourceAsStream(final String path) {
		return null;
	}

	@Override
	public RequestDispatcher getRequestDispatcher(final String path) {
		return null;
	}

	@Override
	public RequestDispatcher getNamedDispatcher(final String name) {
		return null;
	}

	@Deprecated
	@Override
	public Servlet getServlet(final String name) {
		return null;
	}

	@Deprecated
	@Override
	public Enumeration<?> getServlets() {
		// Deprecated listings answer empty enumerations rather than null.
		return java.util.Collections.emptyEnumeration();
	}

	@Deprecated
	@Override
	public Enumeration<?> getServletNames() {
		return java.util.Collections.emptyEnumeration();
	}

	@Override
	public void log(final String msg) {
		logger.finer(msg);
	}

	@Deprecated
	@Override
	public void log(final Exception exception, final String msg) {
		// The deprecated overload takes its arguments in the reverse order and logs them the same
		// way as the Throwable variant.
		logger.finer(msg, exception);
	}

	@Override
	public void log(final String message, final Throwable throwable) {
		logger.finer(message, throwable);
	}

	@Override
	public String getRealPath(final String path) {
		return null;
	}

	@Override
	public String getInitParameter(final String name) {
		return initParameters.get(name);
	}

	@Override
	public Enumeration<?> getInitParameterNames() {
		return Collections.enumeration(initParameters.keySet());
	}

	@Override
	public Object getAttribute(final String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		// Copies the keys while holding the map's lock, so the returned enumeration is a snapshot
		// that later setAttribute or removeAttribute calls cannot disturb.
		synchronized (attributes) {
			return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
		}
	}

	@Override
	public void setAttribute(final String name, final Object object) {
		attributes.put(name, object);
	}

	@Override
	public void removeAttribute(final String name) {
		attributes.remove(name);
	}

	@Override
	public String getServletContextName() {
		return null;
	}
}
