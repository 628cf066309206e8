package com.ralreza.server.portalapi.jaxrs.resource;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.portalapi.PortalApiVersion;
import com.ralreza.server.restapi.jaxrs.writer.JsonEntityWriter;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.StringUtils;
import com.wordnik.swagger.model.ApiListing;
import com.wordnik.swagger.model.ResourceListing;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.net.URI;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.UriInfo;

import org.json.JSONObject;

/**
 * Utility functions for resource methods.
 */
public final class ResourceUtils {
	private ResourceUtils() {
		// blank constructor
	}
	
	/**
	 * Converts an arbitrary object to a JSON string.
	 * 
	 * @param object an object
	 * @return an object's JSON string output
	 */
	@SuppressWarnings("unchecked")
	public static String toJson(final Object object) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final JsonEntityWriter writer = new JsonEntityWriter();
        final Class entityType = object.getClass();
        final Annotation[] annotations = new Annotation[0];
		boolean canWriteToStream = true;
	
		try {
			// Swagger listing models and types the writer cannot handle are skipped
	        if (ResourceListing.class == entityType || ApiListing.class == entityType
	        		|| !writer.isWriteable(entityType, entityType, annotations, MediaType.APPLICATION_JSON_TYPE)) {
	        	canWriteToStream = false;
	        }
	
	        if (canWriteToStream) {
	        	writer.writeTo((ManagedObject) object, entityType, entityType, annotations, MediaType.APPLICATION_JSON_TYPE, 
	        			new MultivaluedHashMap(), out);
	        }
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
		
		return out.toString();
	}
	
	/**
	 * Appends a value to a JSON string, optionally with a key.
	 * 
	 * @param sb a string builder
	 * @param key a value key
	 * @param value a value
	 */
	public static void appendJsonValue(final StringBuilder sb, final String key, final Object value) {
		if (value != null) {
			if (sb.length() > 1) {
				sb.append(",");
			}
			
			if (key != null) {
				sb.append(JSONObject.quote(key)).append(":");
			}
			
			if (value instanceof String) {
				sb.append(JSONObject.quote((String)value));
			}
			else if (value instanceof byte[]) {
				sb.append(StringUtils.newStringUtf8((byte[])value));
			}
			else if (value.getClass().isArray()) {
				// A primitive array, such as an int array, is boxed item by item
				final Object[] items = new Object[Array.getLength(value)];
				for (int i = 0; i < items.length; i++) {
					items[i] = Array.get(value, i);
				}
				appendJsonArray(sb, items);
			}
			else {
				sb.append(value.toString());
			}
		}
	}
	
	/**
	 * Appends an array of values to a JSON string.
	 * 
	 * @param sb a string builder
	 * @param items an array of values
	 */
	private static void appendJsonArray(final StringBuilder sb, final Object[] items) {
		final StringBuilder itemsSb = new StringBuilder("[");

		for (final Object item : items) {
			appendJsonValue(itemsSb, null, item);
		}
		
		sb.append(itemsSb.toString());
		sb.append("]");
	}

	/**
	 * Builds an API path relative from the version.
	 * 
	 * @param segment1 first path segment
	 * @param segment2 second path segment
	 * @return a path
	 */
	public static String buildPath(final String segment1, final String segment2) {
		final StringBuilder sb = new StringBuilder(PortalApiVersion.V_1_0.getPath());
		
		sb.append('/').append(segment1).append('/').append(segment2);
		
		return sb.toString();
	}
	
	/**
	 * Builds an API path relative from the version.
	 * 
	 * @param segment1 first path segment
	 * @param segment2 second path segment
	 * @param segment3 third path segment
	 * @param segment4 fourth path segment
	 * @return an API path
	 */
	public static String buildPath(final String segment1, final String segment2, 
			final String segment3, final String segment4) {
		final StringBuilder sb = new StringBuilder(PortalApiVersion.V_1_0.getPath());
		
		sb.append('/').append(segment1).append('/').append(segment2);
		sb.append('/').append(segment3).append('/').append(segment4);
		
		return sb.toString();
	}

	/**
	 * Returns the request's base URI based on context information.
	 * 
	 * @param uriInfo a context info
	 * @return a base URI
	 */
	public static URI getBaseUri(final UriInfo uriInfo) {
		final URI requestUri = uriInfo.getRequestUri();

		return uriInfo.getBaseUriBuilder().
				host(requestUri.getHost()).build();
	}

	/**
	 * Determine if a database is enabled.
	 * 
	 * @param name a database name
	 * @return flag to indicate whether the database exists and is enabled
	 */
	public static boolean isDatabaseEnabled(final String name) {
		final AccessManager accessManager = AccessManager.getInstance();
		final String sessionId = accessManager.getCurrentSessionId();
		DatabasePolicy dbPolicy = null;
		
		if (!StringUtils.isEmpty(name)) {
			try {
				// temporarily clear the session ID to look up the policy outside the current session
				accessManager.setCurrentSessionId(null);
				dbPolicy = DatabaseManager.getInstance().getDatabasePolicy(name);
			}
			finally {
				// restore session ID
				accessManager.setCurrentSessionId(sessionId);
			}
		}
		
		return dbPolicy != null && dbPolicy.isEnabled();
	}

	/**
	 * Returns a database policy for the given data repository identifier.
	 * 
	 * @param dataRepoId a data repository ID
	 * @return a database policy
	 */
	public static DatabasePolicy getDatabasePolicy(final String dataRepoId) {
		final AccessManager accessManager = AccessManager.getInstance();
		final String sessionId = accessManager.getCurrentSessionId();
		
		try {
			// temporarily clear the session ID to look up the policy outside the current session
			accessManager.setCurrentSessionId(null);
			return DatabaseManager.getInstance().getDatabasePolicy(dataRepoId);
		}
		finally {
			// restore session ID
			accessManager.setCurrentSessionId(sessionId);
		}
	}
}
