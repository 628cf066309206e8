/*
 * Reads values for a COBOL item tree out of org.json objects, keyed by item name, for both
 * encoding and repeat-count lookups.
 */
package com.ralreza.cobol;

import com.ralreza.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonNodeReader implements NodeReader<JSONObject, JSONException> {

    private JSONObject rootObject;

    @Override
    public JSONObject getChildObject(final JSONObject element, final CobolItem child) throws JSONException {
        return element.getJSONObject(child.getName());
    }

    @Override
    public JSONObject selectObject(final JSONObject element, final CobolItem child) throws JSONException {
        // Returns the element unchanged, so a group's children are all looked up as keys of the
        // same object.
        return  element;
    }

    @Override
    public JSONObject getArrayItem(final JSONObject root, final JSONObject parent, final CobolItem node, final int index) throws JSONException {
        return root.getJSONArray(node.getName()).getJSONObject(index);
    }

    @Override
    public String getValue(final JSONObject source, final CobolItem node) throws JSONException {
        final String name = node.getName();
        // A missing key yields the item's default only when the item is optional; otherwise
        // getString throws JSONException.
        if (node.isOptional() && !source.has(name)) {
            return node.getDefaultValue();
        }
        return source.getString(name);
    }

    @Override
    public int getIntValue(final String name, final JSONObject element) throws JSONException {
        try {
            return element.getInt(name);
        } catch (JSONException e) {
            // When the key is not on this element, the whole root set by setRoot is searched for
            // an object holding it; if none does, the original exception is rethrown.
            final JSONObject nested = JsonUtil.findObjectWithKey(rootObject, name);
            if (nested == null) {
                throw e;
            }
            return nested.getInt(name);
        }
    }

    @Override
    public void setRoot(final JSONObject root) {
        rootObject = root;
    }
}
