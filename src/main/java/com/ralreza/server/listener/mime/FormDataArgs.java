/*
 * Converts between a form-data filter's handler argument string and its two settings. create reads
 * either a JSON object or a bare field name, and toJson writes the JSON form back. A null
 * parameter is written as an empty string, so after a round trip it comes back as "" rather than
 * null.
 */
package com.ralreza.server.listener.mime;

import com.ralreza.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of a form-data request filter, kept as its handler arguments: the form field that
 * holds the document, and whether the fields are copied to attributes of the message. The
 * arguments are a JSON object; a plain field name is read as such.
 */
public class FormDataArgs {

    /**
     * JSON keys read by create and written by toJson; the two must stay the same.
     */
    private static final String PARAMETER = "parameter";
    private static final String MAP_TO_ATTRIBUTES = "mapToAttributes";

    private final String parameter;
    private final boolean mapToAttributes;

    /**
     * @param parameter the form field that holds the document, or null
     * @param mapToAttributes whether the fields are copied to attributes
     */
    public FormDataArgs(String parameter, boolean mapToAttributes) {
        this.parameter = parameter;
        this.mapToAttributes = mapToAttributes;
    }

    /**
     * @param args the handler arguments, or null
     * @return the settings they hold
     */
    public static FormDataArgs create(String args) {
        FormDataArgs result;
        // A blank or null argument string becomes null here and yields no field and no attribute
        // mapping.
        String text = StringUtils.trimToNull(args);
        if (text == null) {
            result = new FormDataArgs(null, false);
        } else if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                // Missing keys fall back to null and false; for example,
                // {"parameter":"file","mapToAttributes":true} gives file and true.
                result = new FormDataArgs(json.optString(PARAMETER, null), json.optBoolean(MAP_TO_ATTRIBUTES, false));
            } catch (JSONException e) {
                // Text that starts like JSON but does not parse, such as {file, is taken whole as
                // the field name.
                result = new FormDataArgs(text, false);
            }
        } else {
            result = new FormDataArgs(text, false);
        }
        return result;
    }

    /**
     * @param args the settings
     * @return the handler arguments that hold them
     */
    public static String toJson(FormDataArgs args) {
        JSONObject json = new JSONObject();
        // Writes "" for a null field, so the JSON holds both keys.
        json.put(PARAMETER, args.getParameter() == null ? "" : args.getParameter());
        json.put(MAP_TO_ATTRIBUTES, args.isMapToAttributes());
        return json.toString();
    }

    /**
     * @return the form field that holds the document, or null
     */
    public String getParameter() {
        return parameter;
    }

    /**
     * @return whether the fields are copied to attributes of the message
     */
    public boolean isMapToAttributes() {
        return mapToAttributes;
    }
}
