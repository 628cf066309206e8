/*
 * Builds a JSON tree for one record while a walker calls begin, then openChild, addLeaf, onSkip
 * and close in step with the record's items, and end last. The input handed to begin is kept in a
 * field until end so that addLeaf can read each elementary value from it. addLeaf therefore needs
 * begin to have run first.
 */
package com.ralreza.cobol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a record as JSON: <code>{"RECORD": {"FIELD": "value", "GROUP": {...}, "TABLE": [{...}]}}</code>.
 * Repeated groups become arrays under their name. An instance serves one conversion at a time.
 */
public class JsonBuilder implements NodeWriter<JSONObject, JSONException>
{
    private ByteInput input;

    @Override
    public JSONObject begin(final CobolConverter converter, final ByteInput in)
    {
        this.input = in;
        return new JSONObject();
    }

    @Override
    public JSONObject openChild(final JSONObject parent, final CobolItem node, final int line) throws JSONException
    {
        final JSONObject child = new JSONObject();
        if (node.isRepeated())
        {
            // Each occurrence is a new object appended to the one array kept under the group's
            // name; that array is created on the first occurrence or earlier by onSkip.
            arrayOf(parent, node).put(child);
        }
        else
        {
            parent.put(node.getName(), child);
        }
        return child;
    }

    @Override
    public void addLeaf(final JSONObject parent, final CobolItem node, final int line) throws JSONException
    {
        parent.put(node.getName(), input.readValue(node));
    }

    @Override
    public void close(final JSONObject node, final int line)
    {
        // nothing to finish: the object is complete once its members are in
    }

    @Override
    public void onSkip(final JSONObject parent, final CobolItem node) throws JSONException
    {
        // Called only for its side effect: it puts an empty array under the name if none is there
        // yet, so a group with no occurrences shows as an empty array.
        arrayOf(parent, node);
    }

    @Override
    public void end()
    {
        input = null;
    }

    private static JSONArray arrayOf(final JSONObject parent, final CobolItem node) throws JSONException
    {
        JSONArray array = parent.optJSONArray(node.getName());
        if (array == null)
        {
            array = new JSONArray();
            parent.put(node.getName(), array);
        }
        return array;
    }
}
