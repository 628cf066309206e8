/*
 * At fine log level, logs the body of each JAX-RS request and the entity of each response, with
 * clientSecret values masked. The request filter reads the whole entity stream as UTF-8 text. It
 * then gives the request a new stream over the same bytes, so the resource can still read the
 * body. The response filter turns the entity into JSON text with ResourceUtils.toJson. Both pass
 * their text and the shared pattern to HttpUtil.replaceMaskedGroups before logging.
 */
package com.ralreza.server.portalapi.jaxrs;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.portalapi.jaxrs.resource.ResourceUtils;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;


/**
 * Portal API logging filter.
 */
public final class PortalApiLoggingFilter implements ContainerRequestFilter, ContainerResponseFilter {
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
	
	/**
	 * Group 1 spans an optional opening quote, the key, the colon and the value's opening quote.
	 * Group 2 is the key name. Group 3 is the value up to the next quote. For example,
	 * "clientSecret" : "abc" gives group 2 = clientSecret and group 3 = abc.
	 */
	private static final Pattern clientSecretPattern = Pattern.compile("(\"?(clientSecret)\"\\s*:\\s*\")([^\"]*)");
	private static final String maskReplacement = "$1*****";
		
	@Override
	public void filter(final ContainerRequestContext requestContext) throws IOException {
		// The level check comes first, so the body is not read or copied when fine logging is off.
		if (logger.isFineEnabled() && requestContext.hasEntity()) {
			logger.fine("PORTAL_API_ENG_REQUEST",
					HttpUtil.replaceMaskedGroups(readEntity(requestContext), clientSecretPattern, "", 2, 3));
		}
	}
	
	private static String readEntity(final ContainerRequestContext requestContext) {
		final InputStream entityStream = requestContext.getEntityStream();
		String entity = "";
		
		try {
			byte[] byteSource = StreamUtils.readAll(entityStream);

			// An empty body leaves the logged text as "", but the request still gets a fresh
			// (empty) stream.
			if (byteSource.length > 0) {
				entity = StringUtils.newStringUtf8(byteSource);	
			}
			
			// the stream was consumed -- hand a fresh copy back to the request
			requestContext.setEntityStream(new ByteArrayInputStream(byteSource));
		}
		catch (final IOException ex) {
			// ignore
		}
		
		return entity;
	}
	
	@Override
	public void filter(final ContainerRequestContext requestContext, 
			final ContainerResponseContext responseContext) throws IOException {
		if (logger.isFineEnabled() && responseContext.hasEntity()) {
			final String entity = HttpUtil.replaceMaskedGroups(
					ResourceUtils.toJson(responseContext.getEntity()), clientSecretPattern, "", 2, 3);
			logger.fine("PORTAL_API_ENG_RESPONSE", entity);
		}
	}
}
