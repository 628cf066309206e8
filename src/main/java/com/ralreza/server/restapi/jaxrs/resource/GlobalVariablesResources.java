/*
 * Imports and exports the server's global variables (plain variables, passwords and references)
 * through two POST endpoints that require privileged access. Import buffers the uploaded file and
 * parses it as properties or YAML into a fresh GlobalVariablesPolicy. It then merges each entry
 * into the policy held by SystemManager according to the duplicates mode and stores the merged
 * policy back. Export serialises the current policy as a properties or YAML attachment and demands
 * a password whenever stored passwords exist. Client input errors surface as FsRestException with
 * 400; other failures become a 500 response carrying the exception message.
 */
package com.ralreza.server.restapi.jaxrs.resource;

import com.fasterxml.jackson.core.JsonProcessingException;
import org.yaml.snakeyaml.parser.ParserException;
import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.GlobalVariablesPolicy;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.SystemManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.restapi.jaxrs.util.RestApiHelper;
import com.ralreza.server.restapi.jaxrs.SuccessMessage;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.server.security.ProtectedString;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.util.validation.constraints.Required;
import com.ralreza.web.WebUtils;
import com.ralreza.web.menus.MenuId;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Allows import/export of Global Variables from/to storage media
 */
@ManagedOperation
@Path("/globalVariables")
public class GlobalVariablesResources implements AdminResource {

	/**
	 * Form field names used by the parameter annotations; FILE_PARAM also names the field in the
	 * empty-upload error.
	 */
	private static final String FILE_PARAM = "file";
	private static final String TYPE_PARAM = "type";
	private static final String PASSWORD_PARAM = "password";
	private static final String DUPLICATES_PARAM = "duplicates";

	@Override
	public MenuId getMenuId() {
		return MenuId.GLOBAL_VARIABLES;
	}

	@Override
	public boolean isPrivilegedAccessOnly() {
		// true restricts both import and export to privileged callers.
		return true;
	}

	@Override
	public String getDescription() {
		return ResourceBundleWrapper.WEBADMIN.getString("REST_API_RESOURCE_GLOBAL_VARIABLES_OPERATION");
	}

	/**
	 * Constants are lower case so getDuplicateHandler can match them with valueOf after
	 * lower-casing the input.
	 */
	public enum DuplicateHandler {

		/**
		 * Ignore duplicate global variables (default)
		 */
		ignore,
		/**
		 * Override existing global variables
		 */
		overwrite,
		/**
		 * Abort the import operation
		 */
		fail

	}

	/**
	 * Supported file types
	 */
	private enum Type {

		/**
		 * Lower-case names let getType resolve "YAML" or "Properties" through valueOf on the
		 * lower-cased input.
		 */
		yaml,
		properties
	}

	@ApiOperation(value = "REST_API_RESOURCE_GLOBAL_VARIABLES_IMPORT_OPERATION",
		response = SuccessMessage.class)
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/import")
	public final Response importGlobalVariables(
		@ApiParam(value = "REST_API_RESOURCE_GLOBAL_VARIABLES_IMPORT_FILE_PARAM", required = true)
		@Required @FormDataParam(FILE_PARAM) InputStream stream,
		@ApiParam(value = "REST_API_RESOURCE_GLOBAL_VARIABLES_IMPORT_FILE_TYPE",
			defaultValue = "properties")
		@EnumValue(Type.class) @FormDataParam(TYPE_PARAM) String typeName,
		@ApiParam(value = "REST_API_RESOURCE_GLOBAL_VARIABLES_IMPORT_PASSWORD_PARAM")
		@FormDataParam(PASSWORD_PARAM) String password,
		@ApiParam(value = "REST_API_RESOURCE_GLOBAL_VARIABLES_IMPORT_DUPLICATES_PARAM",
			defaultValue = "ignore")
		@EnumValue(DuplicateHandler.class) @FormDataParam(DUPLICATES_PARAM) String duplicates) {
		// Empty values fall back to properties and ignore, matching the documented defaults. A
		// non-empty unknown value throws 400 before the stream is read.
		final Type type = StringUtils.isEmpty((CharSequence) typeName) ? Type.properties : getType(typeName);
		final DuplicateHandler duplicateHandler = StringUtils.isEmpty((CharSequence) duplicates)
			? DuplicateHandler.ignore
			: getDuplicateHandler(duplicates);
		// First, read data from input stream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			StreamUtils.copy(stream, baos);
			// The whole upload is buffered so emptiness can be checked before parsing; an upload
			// that reads as an empty string is rejected with 400. An empty password becomes null
			// rather than an empty array.
			if (StringUtils.isEmpty((CharSequence) baos.toString())) {
				throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_EMPTY_PARAM", FILE_PARAM), Response.Status.BAD_REQUEST);
			}
			// Convert password to char[]
			char[] passwordChars = StringUtils.isEmpty((CharSequence) password) ? null : password.toCharArray();
			// Do import
			importGlobalVariables(type, new ByteArrayInputStream(baos.toByteArray()), passwordChars, duplicateHandler);
		} catch (FsRestException ex) {
			// Simply rethrow it
			throw ex;
		} catch (JsonProcessingException | ParserException ex) {
			// Parse failures from Jackson or SnakeYAML are reported as invalid YAML with 400,
			// keeping the cause.
			throw new FsRestException(ex, ResourceBundleWrapper.LOGGING.getString("REST_API_INVALID_YAML"), Response.Status.BAD_REQUEST);
		} catch (Exception ex) {
			// Any other failure, including stream or storage errors, is returned as a 500 response
			// whose body wraps the message, rather than thrown.
			return Response.serverError().entity(RestApiHelper.successEntity(ex.getMessage())).build();
		}
		// A 200 with no body signals success.
		return Response.ok().build(); // Empty means Success
	}

	@ApiOperation(value = "REST_API_RESOURCE_GLOBAL_VARIABLES_EXPORT_OPERATION",
		response = OutputStream.class)
	@POST
	@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED})
	@Produces("application/octet-stream")
	@Path("/export")
	public final Response exportGlobalVariables(
		@ApiParam(value = "REST_API_RESOURCE_GLOBAL_VARIABLES_IMPORT_FILE_TYPE",
			defaultValue = "properties", required = true)
		@EnumValue(Type.class) @Required @FormParam(TYPE_PARAM) String typeName,
		@ApiParam(value = "REST_API_RESOURCE_GLOBAL_VARIABLES_EXPORT_PASSWORD_PARAM")
		@FormParam(PASSWORD_PARAM) String password)
		throws ValidationException {
		// Get Global Variables first
		GlobalVariablesPolicy policy = SystemManager.getInstance().getGlobalVariablesPolicy();
		// Get password if necessary
		char[] passwordChars = null;
		// A password is demanded only when the stored policy holds at least one password.
		// Otherwise passwordChars stays null and any supplied password is not used. The
		// ValidationException is thrown before the try, so it leaves the method instead of
		// becoming a 500.
		if (!policy.getPasswordMap().isEmpty()) {
			if (StringUtils.isEmpty((CharSequence) password)) {
				throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("REST_API_RESOURCE_GLOBAL_VARIABLES_PASSWORD_REQUIRED"));
			}
			passwordChars = password.toCharArray();
		}
		// Same fallback as import, applied if an empty type gets past the @Required check.
		final Type type = StringUtils.isEmpty((CharSequence) typeName) ? Type.properties : getType(typeName);
		try {
			switch (type) {
				case properties:
					final String propertiesFileName = "globalVariables.properties";
					// return HTTP response of type text/plain
					String contentDispositionValue = WebUtils.getContentDispositionValueForFilename(propertiesFileName);
					// properties sends the saveToProperties result as a text/plain attachment
					// named globalVariables.properties; yaml sends the exportToPod result as
					// application/x-yaml named globalVariables.yaml.
					return Response.ok(GlobalVariables.saveToProperties(policy, passwordChars))
						.header("Content-Disposition", contentDispositionValue)
						.header("Content-Type", "text/plain")
						.build();
				case yaml:
					final String yamlFileName = "globalVariables.yaml";
					// return HTTP response of type application/x-yaml
					contentDispositionValue = WebUtils.getContentDispositionValueForFilename(yamlFileName);
					return Response.ok(GlobalVariables.exportToPod(policy, passwordChars))
						.header("Content-Disposition", contentDispositionValue)
						.header("Content-Type", "application/x-yaml")
						.build();
				default:
					// Both Type constants are handled above; this exception would be caught below
					// and turned into a 500.
					throw new IllegalArgumentException(type.name());
			} // end switch
		} catch (FsRestException ex) {
			// Simply rethrow it
			throw ex;
		} catch (Exception ex) {
			return Response.serverError().entity(RestApiHelper.successEntity(ex.getMessage())).build();
		}
	}

	/**
	 * The file is parsed into a new policy first, so a malformed file throws before the stored
	 * policy is touched. modifyGlobalVariablesPolicy runs only if every entry passes the merge;
	 * any exception from the merge skips it.
	 */
	private void importGlobalVariables(Type type, InputStream is, char[] password, DuplicateHandler duplicateHandler) throws Exception {
		GlobalVariablesPolicy input = new GlobalVariablesPolicy();
		switch (type) {
			case properties:
				GlobalVariables.loadFromProperties(is, input, password);
				break;
			case yaml:
				GlobalVariables.loadFromPod(is, input, password);
				break;
			default:
				throw new IllegalStateException("Unexpected value: " + type);
		} // end switch
		SystemManager systemManager = SystemManager.getInstance();
		// Obtain existing GlobalVariablesPolicy
		GlobalVariablesPolicy storage = systemManager.getGlobalVariablesPolicy();
		// Import Global Variables
		importGlobalVariables(input, storage, duplicateHandler);
		// Put it into the storage
		systemManager.modifyGlobalVariablesPolicy(storage);
	}

	/**
	 * Obtain a type from value of {@link #TYPE_PARAM} parameter
	 * @param typeName a value of the param
	 * @return Type
	 * @throws FsRestException if typeName is invalid input type name
	 */
	private Type getType(String typeName) {
		try {
			// Lower-casing makes matching case-insensitive, e.g. "YAML" gives yaml; an unknown
			// name becomes a 400 naming the given value.
			return Type.valueOf(typeName.toLowerCase());
		} catch (IllegalArgumentException ex) {
			throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_INVALID_TYPE", typeName), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Obtain a duplicateHandler from value of {@link #DUPLICATES_PARAM} parameter
	 * @param duplicates a value of the param
	 * @return DuplicateHandler
	 * @throws FsRestException if duplicates is invalid value
	 */
	private DuplicateHandler getDuplicateHandler(String duplicates) {
		try {
			// An unknown mode reuses the invalid-type message key, filled with the given value.
			return DuplicateHandler.valueOf(duplicates.toLowerCase());
		} catch (IllegalArgumentException ex) {
			throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_INVALID_TYPE", duplicates), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Rejects an input with no variables, passwords and references at all. Groups are merged in
	 * order: variables, then passwords, then references. A failure in a later group leaves the
	 * earlier additions already applied to the storage object.
	 */
	private static void importGlobalVariables(GlobalVariablesPolicy input, GlobalVariablesPolicy storage, DuplicateHandler duplicateHandler) {
		Map<String, String> vars = input.getVariablesMap();
		Map<String, ProtectedString> passwords = input.getPasswordMap();
		Map<String, ManagedObjectDescriptor<? extends ManagedObject>> refs = input.getReferencesMap();
		if (vars.isEmpty() && passwords.isEmpty() && refs.isEmpty()) {
			throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_VARIABLES_EMPTY"), Response.Status.BAD_REQUEST);
		}
		// Add variables
		Map<String, String> storageVars = storage.getVariablesMap();
		vars.forEach((name, value) -> addVariable(storageVars, name, value, storage::addVariable, duplicateHandler));
		// Add passwords
		Map<String, ProtectedString> storagePasswords = storage.getPasswordMap();
		// Passwords are unwrapped with getValue before addPassword, which takes the plain value
		// rather than the ProtectedString.
		passwords.forEach((name, value) -> addVariable(storagePasswords, name, value, (pName, pValue) -> storage.addPassword(pName, pValue.getValue()),
			duplicateHandler));
		// Add references
		Map<String, ManagedObjectDescriptor<? extends ManagedObject>> storageRefs = storage.getReferencesMap();
		refs.forEach((name, value) -> addVariable(storageRefs, name, value, storage::addReference, duplicateHandler));

	}

	/**
	 * One generic routine serves all three maps. The storage map is used only to test whether the
	 * key is present; writing is delegated to addProperty.
	 */
	private static <T> void addVariable(Map<String, ?> storage, String name, T value, BiConsumer<String, T> addProperty, DuplicateHandler duplicateHandler) {
		// The value and name checks run before the duplicate test, so an invalid entry fails even
		// when its key would be ignored.
		if (StringUtils.isEmptyValue(value)) {
			throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_EMPTY_VARIABLE_VALUE", name), Response.Status.BAD_REQUEST);
		}
		// Names containing '%' are refused with 400.
		if (name.contains("%")) {
			throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_INVALID_VARIABLE", name), Response.Status.BAD_REQUEST);
		}
		if (!storage.containsKey(name)) {
			addProperty.accept(name, value);
			return;
		}
		// Storage contains key, see the duplicateHandler value
		switch (duplicateHandler) {
			// Example: if "host" already exists, ignore keeps the stored value, overwrite replaces
			// it through addProperty, and fail throws REST_API_VARIABLE_EXISTS naming "host".
			case ignore:
				// Just proceed to the next variable
				return;
			case overwrite:
				// Put new value to the storage, overwriting existing value if any
				addProperty.accept(name, value);
				break;
			case fail:
				throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_VARIABLE_EXISTS", name), Response.Status.BAD_REQUEST);
			default:
				throw new IllegalStateException("Unexpected value: " + duplicateHandler);
		} // end switch
	}
}
