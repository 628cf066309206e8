/*
 * Turns the servers array of a parsed specification into an unmodifiable list of OpenApiServer
 * objects. The list is built once by fromJson through the private constructor.
 */
package com.ralreza.server.openapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the "servers" list of an OpenAPI 3 specification.
 */
public final class ServerListReader {
	private final List<OpenApiServer> servers;

	private ServerListReader(List<OpenApiServer> servers) {
		this.servers = Collections.unmodifiableList(servers);
	}

	/**
	 * @param spec the specification; one without a "servers" list gives no servers
	 */
	public static ServerListReader fromJson(JSONObject spec) {
		List<OpenApiServer> servers = new ArrayList<>();
		// optJSONArray yields null both when the key is absent and when it is not an array; either
		// case gives an empty list.
		JSONArray list = spec.optJSONArray("servers");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject server = list.optJSONObject(i);
				// Entries that are not objects or have no url are skipped silently, so the list
				// can be shorter than the array.
				if (server == null || !server.has("url")) {
					continue;
				}
				Map<String, String> variables = new LinkedHashMap<>();
				JSONObject vars = server.optJSONObject("variables");
				if (vars != null) {
					for (String name : vars.keySet()) {
						JSONObject variable = vars.optJSONObject(name);
						if (variable != null) {
							// A variable without a default maps to the empty string, so resolving
							// removes its placeholder. A variable that is not an object is left
							// out, and its placeholder stays.
							variables.put(name, variable.optString("default", ""));
						}
					}
				}
				servers.add(new OpenApiServer(server.optString("url"), variables));
			}
		}
		return new ServerListReader(servers);
	}

	/**
	 * @return the servers in the order of the specification
	 */
	public List<OpenApiServer> getServers() {
		return servers;
	}
}
