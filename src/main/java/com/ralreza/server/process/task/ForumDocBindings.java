/*
 * Exposes a process's state attributes and its funnel's document to scripts as one bindings map.
 * Lookups check the state attributes first, then two document names backed by the funnel, then
 * ordinary entries in the map. The name forumDoc yields the document's bytes as a UTF-8 string.
 * The name forumDocAsJson yields a Nashorn script object built from the funnel's JSON or XML
 * content, and that object is stored in the map after it is first built. The XML conversion and
 * the JSON conversion each recurse down the tree, and both build their objects through the current
 * Nashorn global.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;

import javax.script.SimpleBindings;

import org.openjdk.nashorn.internal.objects.Global;
import org.openjdk.nashorn.internal.runtime.Context;
import org.openjdk.nashorn.internal.runtime.ScriptObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Script bindings that expose the process state attributes and the funnel's document.
 */
class ForumDocBindings extends SimpleBindings {

    public static final String FORUM_DOC_AS_JSON = "forumDocAsJson";
    public static final String FORUM_DOC = "forumDoc";

    /**
     * May be null; get then skips the document names and does a plain map lookup.
     */
    private final DataFunnel funnel;
    private final ProcessState state;

    public ForumDocBindings(DataFunnel funnel, ProcessState state) {
        this.funnel = funnel;
        this.state = state;
    }

    /**
     * A null key becomes "" and any other non-string key uses toString, so the state is never
     * asked about a null name.
     */
    private String toText(Object key) {
        if (key instanceof String)
            return (String) key;
        return key != null ? key.toString() : "";
    }

    @Override
    public Object get(Object key) {
        final String keyText = toText(key);
        // A state attribute shadows everything else under the same name, including forumDoc,
        // forumDocAsJson and values put into this map.
        if (state.hasAttribute(keyText)) {
            final Object v = state.getAttributeValue(keyText);
            // A RawValue is handed to scripts as the result of getDate().getTime(); any other
            // attribute value is returned unchanged.
            return v instanceof RawValue ? ((RawValue) v).getDate().getTime() : v;
        } else {
            if (funnel != null) {
                return resolveValue(keyText);
            }
            return super.get(key);
        }
    }

    private Object resolveValue(String keyText) {
        final Object property;
        try {
            if (FORUM_DOC.equals(keyText))
                property = StringUtils.newStringUtf8(funnel.getBytes());
            else if (FORUM_DOC_AS_JSON.equals(keyText)) {
                // Checked on the parent map directly, because this class's containsKey always
                // reports true for forumDoc names.
                if (super.containsKey(FORUM_DOC_AS_JSON)) {
                    property = super.get(FORUM_DOC_AS_JSON);
                } else {
                    final ScriptObject documentAsScriptObject = documentAsScriptObject();
                    // Content that is neither JSON nor XML falls back to whatever is stored under
                    // the key, which is null if nothing is.
                    if (documentAsScriptObject == null)
                        property = super.get(keyText);
                    else {
                        // Stored in the map, so later reads take the branch above and return this
                        // same object instead of converting again.
                        put(FORUM_DOC_AS_JSON, documentAsScriptObject);
                        property = documentAsScriptObject;
                    }
                }
            } else
                property = super.get(keyText);
        } catch (DataFunnelExportException ex) {
            // Wrapped unchecked because Bindings.get cannot throw a checked exception.
            throw new RuntimeException(ex);
        }
        return property;
    }

    private ScriptObject documentAsScriptObject() throws DataFunnelExportException {
        if (funnel.isJsonContent()) {
            return jsonObjectToScript(funnel.getJson());
        } else if (funnel.isXmlContent()) {
            return nodeToScriptObject(funnel.getDocument().getDocumentElement());
        } else {
            return null;
        }
    }

    /**
     * Returns a wrapper object keyed by the element's name. For example, <a
     * x="1"><b>t</b><b>u</b></a> gives {a:{attributes:{x:"1"}, b:["t","u"]}}. A node that is not
     * an element gives an empty wrapper.
     */
    private static ScriptObject nodeToScriptObject(org.w3c.dom.Node node) {
        final Global g = Context.getGlobal();
        final ScriptObject result = g.newObject();
        if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
            final ScriptObject sob = g.newObject();
            final NamedNodeMap attributes = node.getAttributes();
            if (attributes != null && attributes.getLength() > 0) {
                final ScriptObject attsSob = g.newObject();
                sob.put("attributes", attsSob, false);
                for (int ai = 0; ai < attributes.getLength(); ai++) {
                    final Node attr = attributes.item(ai);
                    final String anv = attr.getNodeName();
                    final String avv = attr.getNodeValue();
                    putUniqueKey(attsSob, anv, avv);
                }
            }
            final NodeList childNodes = node.getChildNodes();
            if (childNodes.getLength() > 0) {
                for (int i = 0; i < childNodes.getLength(); i++) {
                    final Node item = childNodes.item(i);
                    final short nodeType = item.getNodeType();
                    final String name = item.getNodeName();
                    if (nodeType == org.w3c.dom.Node.ELEMENT_NODE) {
                        // Each child is converted on its own and then unwrapped by its name, so
                        // the child's text or object lands directly under that name in the parent;
                        // a second sibling with the same name turns the entry into an array.
                        putAppending(sob, name, nodeToScriptObject(item).get(name));
                    }
                }
            }
            final String value = XmlUtils.getElementText((Element) node).trim();
            final String nodeName = node.getNodeName();
            // An element with attributes or child elements becomes an object, and its trimmed text
            // goes under "value", or "value0" if a child element is already named value; an
            // element with only text maps straight to that string.
            if (!sob.isEmpty()) {
                putAppending(result, nodeName, sob);
                if (!StringUtils.isEmpty((CharSequence) value)) {
                    putUniqueKey(sob, "value", value);
                }
            } else {
                // An element with no attributes, no child elements and empty text adds nothing, so
                // its parent sees nothing under that name.
                if (!StringUtils.isEmpty((CharSequence) value)) {
                    putUniqueKey(result, nodeName, value);
                }
            }
        }
        return result;
    }

    // Repeated names are collected into an array object.
    private static void putAppending(ScriptObject sob, final String name, Object value) {
        if (sob.containsKey(name)) {
            final Object existingValue = sob.get(name);
            ScriptObject asArrayObject = asArrayObject(existingValue);
            if (asArrayObject == null) {
                asArrayObject = Context.getGlobal().newObject();
                asArrayObject.setIsArray();
                asArrayObject.put(0, existingValue, false);
                sob.put(name, asArrayObject, false);
            }
            // The next index is taken from the length set by hand (or from size() before one is
            // set), and length is set to one past it, because the index is written directly.
            final Object lengthValue = asArrayObject.get("length");
            final int size = lengthValue instanceof Number ? ((Number) lengthValue).intValue() : asArrayObject.size();
            asArrayObject.put(size, value, false);
            asArrayObject.put("length", size + 1, false);
        } else {
            putUniqueKey(sob, name, value);
        }
    }

    private static ScriptObject asArrayObject(final Object existingValue) {
        ScriptObject asArrayObject = null;
        if (existingValue instanceof ScriptObject && ((ScriptObject) existingValue).isArray()) {
            asArrayObject = ((ScriptObject) existingValue);
        }
        return asArrayObject;
    }

    // Appends a counter to the key until it no longer collides with an existing one.
    private static void putUniqueKey(ScriptObject sob, String key, Object value) {
        // For example, putting "id" three times gives the keys "id", "id0" and "id1", because the
        // counter starts at 0 and the bare key is tried first.
        int i = 0;
        String uniqueKey = key;
        while (sob.containsKey(uniqueKey)) {
            uniqueKey = key + (i++);
        }
        sob.put(uniqueKey, value, false);
    }

    private ScriptObject jsonObjectToScript(final JSONObject jsonObj) {
        final ScriptObject sob = Context.getGlobal().newObject();
        jsonObj.keys().forEachRemaining((key) -> {
            final Object opt = jsonObj.opt((String) key);
            final Object value = convertJsonValue(opt);
            sob.put((String) key, value, false);
        });
        return sob;
    }

    private ScriptObject jsonArrayToScript(final JSONArray a) {
        final ScriptObject sob = Context.getGlobal().newObject();
        sob.setIsArray();
        final int l = a.length();
        // Marked as an array, with length and the string index keys written explicitly, so scripts
        // can index and iterate it as an array.
        sob.put("length", l, false);
        for (int i = 0; i < l; i++) {
            final Object opt = a.opt(i);
            final Object value = convertJsonValue(opt);
            sob.put(String.valueOf(i), value, false);
        }
        return sob;
    }

    private Object convertJsonValue(final Object opt) {
        final Object converted;
        if (opt instanceof JSONObject) {
            converted = jsonObjectToScript((JSONObject) opt);
        } else if (opt instanceof JSONArray) {
            converted = jsonArrayToScript((JSONArray) opt);
        } else {
            // Strings, numbers, booleans and JSONObject.NULL pass through unchanged; only objects
            // and arrays are converted, recursively.
            converted = opt;
        }
        return converted;
    }

    @Override
    public boolean containsKey(Object key) {
        // Every string starting with "forumDoc" reports as present even before it is resolved, so
        // a lookup guarded by containsKey still reaches get and builds the value there.
        return super.containsKey(key) || state.hasAttribute(toText(key)) || key instanceof String && ((String) key).startsWith("forumDoc");
    }

    @Override
    public Object put(final String name, final Object value) {
        // Writes only to the underlying map, never to the process state, which get still reads
        // first.
        return super.put(name, value);
    }
}
