/*
 * Validates the whole content of a data funnel against the first configured JSON schema and fails
 * the process with a ProcessException carrying the validator's messages. When useSchemaVersion is
 * false, a Jackson 1.x validator built from that schema is kept in a transient field, filled by
 * setSchemas or lazily on first use. When it is true, the schema is parsed with Vert.x, its
 * "$schema" value picks the draft, and a new validator is built on every call. Call
 * setUseSchemaVersion before setSchemas, because setSchemas builds the legacy validator only while
 * the flag is off. Static helpers map drafts to classpath meta-schema paths and cache each
 * meta-schema's text per draft.
 */
package com.ralreza.server.process.task;

import com.fasterxml.jackson.core.JsonParser;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.JsonUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import eu.vahlas.json.schema.JSONSchema;
import eu.vahlas.json.schema.JSONSchemaException;
import eu.vahlas.json.schema.JSONSchemaProvider;
import eu.vahlas.json.schema.impl.JacksonSchemaProvider;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.jackson.DatabindCodec;
import io.vertx.json.schema.Draft;
import io.vertx.json.schema.JsonSchemaOptions;
import io.vertx.json.schema.OutputFormat;
import io.vertx.json.schema.OutputUnit;
import io.vertx.json.schema.SchemaRepository;
import io.vertx.json.schema.Validator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.codehaus.jackson.map.ObjectMapper;

@ObjectType(displayKey = "TL_TYPE")
@TaskLink(url = ValidateJson.LINK_URL)
public final class ValidateJson extends AbstractTask
{
    /**
     * The two %s placeholders take the task list reference name and the task index, in that order.
     */
    public static final String LINK_URL =
        "/showTaskValidateJson.do?taskListReferenceName=%s&index=%s";

    /**
     * Shared zero-length default, so a task with no schemas configured reports a length of 0 and
     * not null.
     */
    private static final JsonSchema[] EMPTY_SCHEMA_ARRAY = new JsonSchema[0];

    /**
     * Only index 0 is used to validate, while the names of all entries are listed in the display
     * map.
     */
    private JsonSchema[] _schemas = EMPTY_SCHEMA_ARRAY;

    public final JsonSchema[] getSchemas()
    {
        return _schemas;
    }

    /**
     * The argument must be non-null because its length is read at once.
     */
    public final void setSchemas(JsonSchema[] schemas)
    {
        _schemas = schemas;

        // The legacy validator is built early only in legacy mode; with the flag already true
        // nothing is built here.
        if (schemas.length > 0 && !_useSchemaVersion) {
            try {
                // A build failure is swallowed and leaves the cache null, so validateJsonDraft2
                // tries the build again on its first run and reports the error then.
                _cachedJSONSchema = createJSONSchema(schemas[0]);
            } catch (Throwable t) {
                // ignore
                _cachedJSONSchema = null;
            }
        }
    }

    /**
     * True selects the Vert.x validator in execute; the default false selects the legacy
     * validator.
     */
    private boolean _useSchemaVersion;
    public boolean isUseSchemaVersion()
    {
        return _useSchemaVersion;
    }

    public void setUseSchemaVersion(boolean useSchemaVersion)
    {
        _useSchemaVersion = useSchemaVersion;
    }

    @Override
    public final Map<String, String> getDisplayParameterMap()
    {
        Map<String, String> map = super.getDisplayParameterMap();

        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"), ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));

        String[] names = new String[_schemas.length];

        for (int i = 0; i < names.length; i++) {
            names[i] = _schemas[i].getName();
        }

        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATE_JSON_SCHEMA"), StringUtils.join((Object[]) names));
        // The legacy entry is the inverse of the flag, so it shows yes when useSchemaVersion is
        // false.
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATE_JSON_LEGACY"), LogUtils.yesNo(!_useSchemaVersion));


        return map;
    }

    @Override
    public final boolean supportsStreaming()
    {
        // Not streamed, because execute reads the whole funnel into one byte array with getBytes.
        return false;
    }

    @Override
    public final String getTaskName()
    {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_VALIDATE_JSON");
    }

    @Override
    public void execute(DataFunnel dataFunnel, ProcessState processState) throws ProcessException
    {
        JsonSchema[] schemas = getSchemas();

        // Fails before any data is read when no schema is configured.
        if (schemas.length == 0) {
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATE_JSON_NO_SCHEMAS"));
        }

        try {
            byte[] data = dataFunnel.getBytes();

            // Only the first schema is used, whatever the length of the array.
            JsonSchema js = schemas[0];
            if (isUseSchemaVersion()) {
                validateJson(data, js);
            } else {
                validateJsonDraft2(data, js);
            }
        } catch (DataFunnelExportException e) {
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATE_JSON_FAILED_TO_VALIDATE", e.getMessage()), e);
        }
    }

    /**
     * Transient, so a deserialized task starts with null here and rebuilds the validator at its
     * first legacy validation.
     */
    private transient JSONSchema _cachedJSONSchema;

    // Legacy json validator (based on jackson v1.x)
    private void validateJsonDraft2(byte[] data, final JsonSchema schema) throws ProcessException
    {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {

            // The passed schema is used only when nothing is cached yet; an existing cached
            // validator is reused as it is.
            if (_cachedJSONSchema == null) {
              _cachedJSONSchema = createJSONSchema(schema);
            }

            // The validator returns a list of error strings, and an empty list means the data is
            // valid.
            final List<String> errors = _cachedJSONSchema.validate(bais);

            if (!errors.isEmpty()) {
                throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATE_JSON_FAILED_TO_VALIDATE", errors.toString()));
            }
        } catch (JSONSchemaException | IOException jsonSchemaException) {
            String msg = jsonSchemaException.getMessage();
            // Drops everything up to and including the first ": ", so "Parse error: unexpected
            // token" becomes "unexpected token"; a message with no colon is kept whole.
            int x = msg.indexOf(": ");
            if (x >= 0) {
              msg = msg.substring(x + 2);
            }
          throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATE_JSON_FAILED_TO_VALIDATE", msg));
        }
    }

    // Validation based on vertx json-schema
    void validateJson(byte[] data, JsonSchema schema) throws ProcessException
    {
        try
        {
            // The name becomes the stream's toString only; the content decides whether a
            // JsonObject or a JsonArray comes back.
            Object scopeInstance = getJsonObject("input.json", data);//input.json is the virtual file name of data input
            final io.vertx.json.schema.JsonSchema schemaInstance = createJsonSchema(schema.getName(), schema.getContents());
            final JsonSchemaOptions options = createJsonSchemaOptions();
            // A schema without "$schema" falls back to draft 4 in setDraft.
            setDraft((String) schemaInstance.get("$schema"), options);
            // A new repository and validator are made for each call, so this path caches nothing
            // between runs.
            Validator validator = SchemaRepository.create(options).validator(schemaInstance);
            OutputUnit result = validator.validate(scopeInstance);
            // With the Basic output format, the failing units are joined one per line, so errors
            // "a" and "b" give the message "a\nb".
            if (!result.getValid()) {
                List<OutputUnit> details = result.getErrors();
                StringBuilder errorMessage = new StringBuilder();
                for (OutputUnit error : details) {
                    if (errorMessage.length() > 0){
                        errorMessage.append('\n');
                    }
                    errorMessage.append(error.getError());
                }
                throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATE_JSON_FAILED_TO_VALIDATE", errorMessage.toString()));
            }
        } catch (io.vertx.json.schema.SchemaException | io.vertx.core.json.DecodeException | IllegalArgumentException | IOException e) {
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATE_JSON_FAILED_TO_VALIDATE", e.getMessage()), e);
        }
    }

    /**
     * A null identifier, or one that Draft.fromIdentifier rejects with any exception, selects
     * DRAFT4; any other value selects the draft it names.
     */
    public static void setDraft(String $schema, JsonSchemaOptions jso){
        Draft draft;
        if ($schema == null) {
            draft = Draft.DRAFT4;
        } else {
            try {
                draft = Draft.fromIdentifier($schema);
            } catch (Exception e){
                // in this case we fall back to Draft 4
                draft = Draft.DRAFT4;
            }
        }
        jso.setDraft(draft);
    }

    /**
     * The schema bytes must hold a JSON object, since the parsed value is cast to JsonObject.
     */
    public static io.vertx.json.schema.JsonSchema createJsonSchema(String name, byte[] data) throws IOException {
        Object ctxJSON = getJsonObject(name, data);
        return io.vertx.json.schema.JsonSchema.of((JsonObject) ctxJSON);
    }

    @Nonnull
    private static Object getJsonObject(String name, byte[] data) throws IOException
    {
        ByteArrayInputStream bais = createInputStream(name, data);
        // The parser reads the named stream, whose toString returns the supplied name.
        JsonParser parser = DatabindCodec.mapper().getFactory().createParser(bais);
        // The content decides whether a JsonArray or a JsonObject is returned
        return JsonUtil.looksLikeJsonArray(data) ? new JsonArray((List) DatabindCodec.fromParser(parser, List.class)) : new JsonObject((Map) DatabindCodec.fromParser(parser, Map.class));
    }

    @Nonnull
    private static ByteArrayInputStream createInputStream(String name, byte[] data)
    {
        // Anonymous subclass whose only change is toString, which returns the given name.
        return new ByteArrayInputStream(data) {

            @Override
            public String toString()
            {
                return name;
            }
        };
    }

    public static JsonSchemaOptions createJsonSchemaOptions()
    {
        // Sets the same base URI as BASE_URI and the Basic output format, which gives validateJson
        // its list of errors.
        return new JsonSchemaOptions().setBaseUri("ralreza://").setOutputFormat(OutputFormat.Basic);
    }

    public static final String SCHEMA = "$schema";
    public static final String BASE_URI = "ralreza://";
    /**
     * Meta-schema text per draft, filled on demand by getMetaSchema.
     */
    private static final Map<Draft, String> SCHEMAS = new HashMap<>();

    /**
     * Returns null when the draft has no mapped path; otherwise it reads that absolute classpath
     * resource through the Validator class.
     */
    static String getResource(Draft draft) throws IOException
    {
        String resource = getSchemaResource(draft);
        if (resource == null) {
        return null;
        } else {
        return FileUtils2.readString(Validator.class.getResourceAsStream(resource));
        }
    }

    static String getMetaSchema(Draft draft)
    {
        // computeIfAbsent stores nothing when the function returns null, so an unmapped draft or a
        // failed read is tried again on every call.
        return SCHEMAS.computeIfAbsent(draft, v -> {
        try {
            return getResource(v);
        } catch (IOException ignore) {
            return null;
        }
        });
    }

    /**
     * Uses a new Jackson 1.x provider and ObjectMapper on each call and parses the schema bytes
     * from their start.
     */
    private JSONSchema createJSONSchema(JsonSchema schema)
    {
        ByteArrayInputStream stream = new ByteArrayInputStream(schema.getContents());
        JSONSchemaProvider jsonParserModel//
            = new JacksonSchemaProvider(new ObjectMapper());
        return jsonParserModel.getSchema(stream);
    }

    @Override
    public ValidateJson clone()
    {
        // The schema array is copied, but the clone shares the JsonSchema objects themselves.
        ValidateJson result = (ValidateJson) super.clone();
        if (this._schemas != null) {
            result._schemas = this._schemas.clone();
        }
        return result;
    }
    /**
     * Only drafts 2020-12, 2019-09, 7 and 4 have paths; null or any other draft gives null.
     */
    private static String getSchemaResource(Draft draft)
    {
        if (draft == null) {
          return null;
        }
        switch (draft)
        {
          case DRAFT202012:
            return "/json-schema.org/draft/2020-12/schema";
          case DRAFT201909:
            return "/json-schema.org/draft/2019-09/schema";
          case DRAFT7:
            return "/json-schema.org/draft-07/schema";
          case DRAFT4:
            return "/json-schema.org/draft-04/schema";
          default:
            return null;
        }
    }
}
