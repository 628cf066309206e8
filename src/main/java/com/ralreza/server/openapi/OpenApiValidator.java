/*
 * Validates OpenAPI and Swagger documents with JSON Schema and reads a spec's metadata into an
 * OpenApiPolicy. The schemas are loaded once by the static initializer from config/schemas under
 * the server base directory. Input bytes are decoded as UTF-8, and YAML text can first be turned
 * into JSON bytes. The schema is chosen by top-level key: "swagger" selects the 2.0 schema, and
 * anything else the 3.0 schema. Unreadable schema files are ignored without error, leaving the
 * field null or the cache entry absent.
 */
package com.ralreza.server.openapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.ralreza.server.XmlServer;
import com.ralreza.server.portalapi.jaxrs.resource.api.Api;
import com.ralreza.server.process.openapi.OpenApiImporter;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides OpenApi specification validation logic using JSON Schema.
 */
public final class OpenApiValidator {

	private static final String JSON_DIR = "json";
	private static final String DRAFT_04_FILE = "draft-04";
	/**
	 * Key under which the draft-04 file's bytes are stored in SCHEMA_CACHE.
	 */
	public static final String DRAFT_04_URI = "http://json-schema.org/draft-04/schema";
	private static final String SWAGGER_20_FILE = "openapi20.json";
	private static final String OPENAPI_30_FILE = "openapi30.json";
	private static final String SCHEMAS_DIR = "schemas";
	private static final String OPENAPI_DIR = "openapi";
	/**
	 * Null when the file is missing or not a valid JSON object.
	 */
	public static final JSONObject SWAGGER_20_SCHEMA;
	public static final JSONObject OPENAPI_30_SCHEMA;
	/**
	 * A plain HashMap that only the static initializer writes.
	 */
	public static final Map<String, byte[]> SCHEMA_CACHE = new HashMap<>();

	static {
		File configDir = new File(XmlServer.getBaseDirectory(), "config");
		File schemasDir = new File(configDir, SCHEMAS_DIR);
		File openApiDir = new File(schemasDir, OPENAPI_DIR);
		File jsonDir = new File(schemasDir, JSON_DIR);
		SWAGGER_20_SCHEMA = readSchemaFile(new File(openApiDir, SWAGGER_20_FILE));
		OPENAPI_30_SCHEMA = readSchemaFile(new File(openApiDir, OPENAPI_30_FILE));
		loadDraft04Schema(jsonDir);
	}

	/**
	 * Returns null if readBytes returns null or throws IOException, or if the text is not a JSON
	 * object.
	 */
	private static JSONObject readSchemaFile(File file) {
		JSONObject object = null;
		try {
			byte[] bytes = FileUtils2.readBytes(file);
			if (bytes != null)
				object = new JSONObject(StringUtils.newStringUtf8(bytes));
		} catch (IOException | JSONException e) {
			/* no-op */
		}
		return object;
	}

	private OpenApiValidator() {
	}

	/**
	 * If the file cannot be read, the cache simply lacks the draft-04 entry.
	 */
	private static void loadDraft04Schema(File jsonDir) {
		try {
			byte[] bytes = FileUtils2.readBytes(new File(jsonDir, DRAFT_04_FILE));
			if (bytes != null)
				SCHEMA_CACHE.put(DRAFT_04_URI, bytes);
		} catch (IOException e) {
			/* no-op */
		}
	}

	public static void validateJson(byte[] bytes) throws JSONException {
		// The bytes must already be JSON; a non-object input throws JSONException before any
		// schema check.
		validateAgainstSchema(new JSONObject(StringUtils.newStringUtf8(bytes)));
	}

	public static void validateAgainstSchema(JSONObject jsonObject) {
		// A document with "swagger" uses the 2.0 schema even if it also has "openapi", and one
		// with neither falls to 3.0. Schema failures surface as the schema library's validation
		// exception.
		SchemaLoader.load(isSwagger2(jsonObject) ? SWAGGER_20_SCHEMA : OPENAPI_30_SCHEMA, new LocalSchemaClient())
				.validate(jsonObject);
	}

	public static String toVirtualDirectory(byte[] bytes) throws IOException, JSONException {
		OpenApiPolicy policy = new OpenApiPolicy();
		// With null bytes nothing is parsed, and the path is built from a fresh policy's unset
		// virtual directory.
		if (bytes != null)
			parseOpenApi(StringUtils.newStringUtf8(bytes), policy);
		return Api.makePath(policy.getVirtualDirectory());
	}

	public static byte[] convertToJson(byte[] bytes) throws IOException {
		return yamlToJsonBytes(StringUtils.newStringUtf8(bytes));
	}

	public static byte[] yamlToJsonBytes(String text) throws IOException {
		byte[] bytes = null;
		// Only a leading "{" counts as JSON and is returned as its UTF-8 bytes. Anything else,
		// including JSON with leading whitespace, is parsed as YAML and re-serialized, so
		// "openapi: 3.0.0" becomes {"openapi":"3.0.0"}.
		if (!text.startsWith("{")) {
			Object value = new ObjectMapper(new YAMLFactory()).readValue(text, Object.class);
			bytes = new ObjectMapper().writeValueAsBytes(value);
		}
		if (bytes == null)
			bytes = StringUtils.getUtf8Bytes(text);
		return bytes;
	}

	public static OpenApiImporter.ParsedSpec parseOpenApi(String text, OpenApiPolicy policy)
			throws IOException, JSONException {
		String vdPath = null;
		OpenApiImporter.ParsedSpec spec = OpenApiImporter.ParsedSpec.parse(text);
		JSONObject specJson = spec.getJson();
		// Swagger 2's basePath wins over servers. With only servers, the first entry's URL is
		// resolved to a path, and an empty list leaves vdPath null for makePath.
		if (specJson.has("basePath")) {
			vdPath = specJson.getString("basePath");
		} else if (specJson.has("servers")) {
			List list = ServerListReader.fromJson(specJson).getServers();
			if (!list.isEmpty()) {
				OpenApiServer server = (OpenApiServer) list.get(0);
				vdPath = server.resolvePath(server.getUrl());
			}
		}
		policy.setVirtualDirectory(Api.makePath(vdPath));
		// Version and title are copied only when present in info; otherwise the policy keeps its
		// previous values.
		if (specJson.has("info")) {
			JSONObject info = specJson.getJSONObject("info");
			if (info.has("version"))
				policy.setVersion(info.getString("version"));
			if (info.has("title"))
				policy.setTitle(info.getString("title"));
		}
		// Stores null when the spec has neither the "swagger" nor the "openapi" key.
		policy.setOpenApiVersion(getSpecVersion(specJson));
		policy.setConsumes(toBooleanMap(spec.getConsumes()));
		policy.setProduces(toBooleanMap(spec.getProduces()));
		return spec;
	}

	/**
	 * The "swagger" key is checked first, matching the schema choice in validateAgainstSchema.
	 */
	public static String getSpecVersion(JSONObject jsonObject) throws JSONException {
		if (isSwagger2(jsonObject)) {
			return jsonObject.getString("swagger");
		} else if (isOpenApi3(jsonObject)) {
			return jsonObject.getString("openapi");
		}
		return null;
	}

	public static boolean isOpenApi3(JSONObject jsonObject) {
		return jsonObject.has("openapi");
	}

	public static boolean isSwagger2(JSONObject jsonObject) {
		return jsonObject.has("swagger");
	}

	/**
	 * Null input gives null, and an empty list gives an empty map. Duplicates collapse, so
	 * ["application/json", "application/json"] gives {application/json=true}.
	 */
	public static Map<String, Boolean> toBooleanMap(List<String> list) {
		Map<String, Boolean> result;
		if (list == null) {
			result = null;
		} else {
			result = new HashMap<String, Boolean>(list.size());
			list.forEach(e -> result.put(e, Boolean.TRUE));
		}
		return result;
	}

}
