// Stand-in for the eu.vahlas JSON schema library (not served): reads schemas and documents with Jackson 1.x and validates through the everit JSON schema library.
package eu.vahlas.json.schema.impl;

import eu.vahlas.json.schema.JSONSchema;
import eu.vahlas.json.schema.JSONSchemaException;
import eu.vahlas.json.schema.JSONSchemaProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.everit.json.schema.Schema;
import org.everit.json.schema.SchemaException;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads schemas read with a Jackson mapper. The schema rules are those of draft 4 (and later,
 * when the schema names its draft); a draft 3 "required": true on a property is taken as naming
 * that property in the "required" list of its object.
 */
public class JacksonSchemaProvider implements JSONSchemaProvider {

    private final ObjectMapper mapper;

    public JacksonSchemaProvider(final ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public JSONSchema getSchema(final InputStream schema) {
        final Object tree;
        try {
            tree = mapper.readValue(schema, Object.class);
        } catch (IOException e) {
            throw new JSONSchemaException("Unreadable schema: " + e.getMessage(), e);
        }
        if (!(tree instanceof Map)) {
            throw new JSONSchemaException("Invalid schema: not a JSON object", null);
        }
        final JSONObject json = new JSONObject(upgradeRequired(tree));
        final Schema loaded;
        try {
            loaded = SchemaLoader.load(json);
        } catch (SchemaException e) {
            throw new JSONSchemaException("Invalid schema: " + e.getMessage(), e);
        }
        return document -> validate(loaded, document);
    }

    private List<String> validate(final Schema schema, final InputStream document) {
        final Object value;
        try {
            value = mapper.readValue(document, Object.class);
        } catch (IOException e) {
            throw new JSONSchemaException("Unreadable document: " + e.getMessage(), e);
        }
        try {
            schema.validate(toJson(value));
            return Collections.emptyList();
        } catch (ValidationException e) {
            return new ArrayList<>(e.getAllMessages());
        }
    }

    /**
     * @return the org.json form of a value read by Jackson
     */
    private static Object toJson(final Object value) {
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return new JSONArray((List<?>) value);
        }
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Moves draft 3 boolean "required" flags of properties into the "required" list of their object.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> upgradeRequired(final Object node) {
        final Map<String, Object> map = (Map<String, Object>) node;
        for (Object child : map.values()) {
            if (child instanceof Map) {
                upgradeRequired(child);
            } else if (child instanceof List) {
                for (Object item : (List<Object>) child) {
                    if (item instanceof Map) {
                        upgradeRequired(item);
                    }
                }
            }
        }
        final Object properties = map.get("properties");
        if (properties instanceof Map) {
            final List<Object> required = new ArrayList<>();
            if (map.get("required") instanceof List) {
                required.addAll((List<Object>) map.get("required"));
            }
            for (Iterator<Map.Entry<String, Object>> it = ((Map<String, Object>) properties).entrySet().iterator(); it.hasNext();) {
                final Map.Entry<String, Object> property = it.next();
                if (property.getValue() instanceof Map) {
                    final Map<String, Object> schema = (Map<String, Object>) property.getValue();
                    if (schema.get("required") instanceof Boolean) {
                        if ((Boolean) schema.remove("required") && !required.contains(property.getKey())) {
                            required.add(property.getKey());
                        }
                    }
                }
            }
            if (!required.isEmpty()) {
                map.put("required", required);
            }
        }
        return map;
    }
}
