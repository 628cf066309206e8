package com.ralreza.util;

import com.ralreza.server.process.JsonLimits;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.EvaluationListener;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JsonOrgJsonProvider;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonOrgMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers built on org.json and JsonPath.
 */
public final class JsonUtil
{
    /**
     * Loading this class replaces the JsonPath defaults for the whole JVM. Reads then return
     * JSONObject and JSONArray values. SUPPRESS_EXCEPTIONS makes a failed read return null instead
     * of throwing.
     */
    static
    {
        //The two providers must match!
        Configuration.setDefaults(new Configuration.Defaults()
        {
            private final JsonProvider jsonProvider = new JsonOrgJsonProvider();
            private final MappingProvider mappingProvider = new JsonOrgMappingProvider();

            @Override
            public JsonProvider jsonProvider()
            {
                return jsonProvider;
            }

            @Override
            public MappingProvider mappingProvider()
            {
                return mappingProvider;
            }

            @Override
            public Set<Option> options()
            {
                return EnumSet.of(Option.SUPPRESS_EXCEPTIONS);
            }
        });
    }

    private JsonUtil()
    {
    }

    /**
     * The JSON root.
     */
    public static final String ROOT = "$";

    /**
     * This method walks the JSON tree to ensure all limits are in bounds.
     *
     * @param json   A parsed JSON structure
     * @param limits Limits container
     */
    public static void checkLimits(Object json, JsonLimits limits) throws JSONException
    {
        // Every call enters one depth level and leaves it at the end, so the depth reflects how
        // deeply nested the current value is.
        limits.enterElement();
        if (limits.getDepth() > limits.getMaxElementDepth())
        {   // Traversed too deep...
            limits.depthExceeded(limits.getDepth());
        }
        if (json instanceof JSONObject)
        {   // JSON object...
            // The object counts as one element; each member value adds its own.
            limits.addElement();
            JSONObject obj = (JSONObject) json;
            int children = 0;
            for (Iterator<?> it = obj.keys(); it.hasNext();)
            {
                Object value = obj.opt(it.next().toString());
                children++;
                // A missing value is mapped to "" so the branch below counts it as one element.
                if (value == null) value = "";
                // This is checked key by key, so the count reported is the first one over the
                // maximum (max + 1). The array checks report the full length instead.
                if (children > limits.getMaxElementChildren())
                {   // Too many children for an object...
                    limits.childrenExceeded(children);
                }
                // An array member is walked here rather than through a recursive call, so the
                // array adds neither an element nor a depth level of its own. For {"a":[1,2]},
                // that is one element for the object plus two for the numbers.
                if (value instanceof JSONArray)
                {   // Child is an array...
                    JSONArray array = (JSONArray) value;
                    int length = array.length();
                    if (length > limits.getMaxElementChildren())
                    {   // Array has too many children...
                        limits.childrenExceeded(length);
                    }
                    for (int i = 0; i < length; i++)
                    {
                        Object childObj = array.get(i);
                        if (childObj instanceof JSONArray)
                        {   // Nested arrays count as an implied object.
                            // An array nested directly in an array has no key of its own, so it is
                            // counted as one extra element before it is walked.
                            limits.addElement();
                        }
                        checkLimits(childObj, limits);
                    }
                }
                else if (DeepObjects.deepEquals(value, ""))
                {   //  Handle special "" case
                    limits.addElement();
                }
                else
                {
                    checkLimits(value, limits);
                }
            }
        }
        else if (json instanceof JSONArray)
        {   // We have an array...
            JSONArray array = (JSONArray) json;
            int length = array.length();
            if (length > limits.getMaxElementChildren())
            {   // Too many children in the array...
                limits.childrenExceeded(length);
            }
            for (int i = 0; i < length; i++)
            {
                // An array reached here adds no element of its own; only its contents are counted.
                checkLimits(array.opt(i), limits);
            }
        }
        else
        {   // We have a primitive...
            limits.addElement();
        }
        limits.exitElement();
    }

    /**
     * Perform a fast test to determine if the given string looks like a JSON string.
     *
     * We can quickly eliminate most values that would cause a JSONException to be thrown <i>if</i> we know the
     * provided string starts with either '[' ('{' or the 1st non-whitespace char is '['
     * ('{').
     *
     * @param s - A String to examine.
     * @return True if the String appears to be a JSON.
     */
    public static final boolean looksLikeJsonString(String s)
    {
        // Skips spaces, tabs, CR and LF, and the first other character decides. "  [1]" gives true
        // and "x{" gives false; an empty or all-blank string gives false.
        boolean asserted = false;
        if (s == null) return false;
        loop:
        for (int i = 0, length = s.length(); i < length; ++i)
        {
            char ch = s.charAt(i);
            DelimiterState t = classifyDelimiter(ch);
            switch (t)
            {
                case CONTINUE:
                    continue;
                case YES:
                    asserted = true;
                    break loop;
                case NO:
                    asserted = false;
                    break loop;
            }
        }
        return asserted;
    }

    private static enum DelimiterState
    {
        YES, NO, CONTINUE
    }

    /**
     * Only these four whitespace characters are skipped; any other character counts as NO.
     */
    private static DelimiterState classifyDelimiter(char ch)
    {
        switch (ch)
        {
            case '{':
            case '[':
                return DelimiterState.YES;
            case ' ':
            case '\t':
            case '\n':
            case '\r':
                return DelimiterState.CONTINUE;
            default:
                return DelimiterState.NO;
        }
    }

    /**
     * Perform a fast test to determine if the given String looks like a JSON string.
     *
     * We can quickly eliminate most values that would cause a JSONException to be thrown <i>if</i> we know the
     * provided string starts with either '[' ('{' or the 1st non-whitespace char is '['
     * (or 123 for '{').
     *
     * @param bytes - A raw byte[] to examine
     * @return True if the byte[] appears to be a JSON.
     */
    public static final boolean looksLikeJsonBytes(byte[] bytes)
    {
        boolean asserted = false;
        if (bytes == null) return false;
        loop:
        for (byte b : bytes)
        {
            // Bytes from 0x80 upward sign-extend to chars from 0xFF80, which match nothing here. A
            // leading UTF-8 byte order mark therefore gives false.
            char ch = (char) b;
            DelimiterState t = classifyDelimiter(ch);
            switch (t)
            {
                case CONTINUE:
                    continue;
                case YES:
                    asserted = true;
                    break loop;
                case NO:
                    asserted = false;
                    break loop;
            }
        }
        return asserted;
    }

    /**
     * Perform a fast test to determine if the given byte[] looks like a JSON array.
     *
     * @param bytes - A raw byte[] to examine
     * @return True if the byte[] appears to be a JSON array.
     */
    public static boolean looksLikeJsonArray(byte[] bytes)
    {
        if (bytes == null) return false;
        for (byte b : bytes)
        {
            // Character.isWhitespace skips more characters than classifyDelimiter, such as form
            // feed. A byte array can therefore pass this check and still fail looksLikeJsonBytes.
            if (!Character.isWhitespace(b))
            {
                return b == '[';
            }
        }
        return false;
    }

    /**
     * Safely convert a {@link JSONArray} of strings to a {@code List<String>}.
     *
     * @param array - A JSON array.
     *
     * @return The list of string elements; empty list if array was {@code null}.
     */
    public static final List<String> toStringList(JSONArray array)
    {
        List<String> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++)
        {
            // Elements that are not strings become their text form, and JSON null becomes "".
            result.add(array.optString(i));
        }
        return result;
    }

    /**
     * Given a {@link JSONObject}, find a nested JSON object that contains a key/value pair
     * with the given key name.
     *
     * @param obj
     * @param key
     * @return The 1st {@link JSONObject} non null {@link JSONObject} instance with a key/value pair
     *         having the given key name.
     */
    public static JSONObject findObjectWithKey(JSONObject obj, String key)
    {
        // The object itself is tested before its children. Among the children, the search follows
        // the order of obj.keys(), so with several matches that order decides which one is
        // returned. Objects inside arrays are not searched.
        if (obj.has(key))
        {
            return obj;
        }
        //  Search for the first occurrence.
        for (Iterator<String> it = obj.keys(); it.hasNext();)
        {
            String k = it.next();
            Object value = obj.opt(k);
            if (value instanceof JSONObject)
            {
                JSONObject child = (JSONObject) value;
                JSONObject result =  findObjectWithKey(child, key);
                if (result != null)
                {   //  Visit values of children (depth-first).
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Get an array of paths, in "['componentA']['componentB'...]" form,
     * to values for the given JsonPath expression.
     *
     * See {@link Option#AS_PATH_LIST}.
     *
     * @param obj - JSON object containing values of interest.
     * @param jsonPath - JsonPATH expression.
     * @return A {@link JSONArray} containing the paths to values.
     */
    public static JSONArray pathsOf(JSONObject obj, String jsonPath)
    {
        // Passing options here replaces the default option set, so SUPPRESS_EXCEPTIONS does not
        // apply. The providers still come from the defaults set above, and that is why the result
        // is a JSONArray.
        Configuration conf = Configuration.builder().options(Option.AS_PATH_LIST).build();
        return JsonPath.using(conf).parse(obj).read(jsonPath);
    }

    /**
     * Get the path, in "['componentA']['componentB'...]" form, to the given JSON value.
     *
     * @param obj The top-level JSON object.
     * @param target JSON value inside {@code obj}.
     * @return The path to {@code target} in {@code obj} or {@code null} if not found.
     */
    public static String pathOf(JSONObject obj, Object target)
    {
        return findPath(obj, target, ROOT);
    }

    /**
     * Builds paths such as $['a'][0]['b']. A target that is not an object matches the first equal
     * value in iteration order, not necessarily the one the caller holds. target must not be null.
     */
    private static String findPath(Object obj, Object target, String currentPath)
    {
        if (target.equals(obj))
        {
            return currentPath;
        }
        else if (obj instanceof JSONObject)
        {
            JSONObject jsonObj = (JSONObject) obj;
            for (Iterator<String> it = jsonObj.keys(); it.hasNext();)
            {
                String k = it.next();
                String path = currentPath + "['" + k + "']";
                String result = findPath(jsonObj.opt(k), target, path);
                if (result != null)
                {   //  Visit values of children (depth-first).
                    return result;
                }
            }
        }
        else if (obj instanceof JSONArray)
        {
            JSONArray jsonArray = (JSONArray) obj;
            for (int i = 0, length = jsonArray.length(); i < length; ++i)
            {
                String path = currentPath + "[" + i + "]";
                String result = findPath(jsonArray.opt(i), target, path);
                if (result != null)
                {   //  Visit values of children (depth-first).
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Reads the values selected by the given JsonPath expression.
     *
     * @param obj
     * @param expression
     * @return The elements of the result when it is a JSON array, a singleton
     *         list for any other non-null result, otherwise an empty list.
     */
    public static List<Object> readValues(JSONObject obj, String expression)
    {
        // This read uses the global defaults, so SUPPRESS_EXCEPTIONS applies and a path that
        // cannot be read gives null, which becomes an empty list.
        Object read = JsonPath.read(obj, expression);
        List<Object> result = new ArrayList<>();
        if (read instanceof JSONArray)
        {
            JSONArray invoicesNode = (JSONArray) read;
            for (int i = 0, length = invoicesNode.length(); i < length; ++i)
            {   //  Flatten the array result.
                Object element = invoicesNode.opt(i);
                result.add(element);
            }
        }
        else if (read != null)
        {   //  Single value.
            result.add(read);
        }
        return result;
    }

    /**
     * Returns the {@link DocumentContext} that has the given
     * {@link EvaluationListener} attached for the given {@link JSONObject}.
     *
     * @param listener
     * @param obj
     * @return A context with a listener attached.
     */
    public static DocumentContext parseWithListener(EvaluationListener listener, JSONObject obj)
    {
        // Only the listener is set, so the default options, including SUPPRESS_EXCEPTIONS, do not
        // apply to this context.
        return JsonPath
                .using(Configuration.builder().evaluationListener(listener).build())
                .parse(obj);
    }

    /**
     * Returns {@code true} iff both JSON objects are equivalent.
     *
     * @see com.ralreza.util.DeepObjects#deepEquals(Object, Object)
     * @see JSONObject#equals(Object) The {@code equals()} implementation
     *                                follows the same limitations described
     *                                in the JavaDoc for the {@link JSONObject}
     *                                {@code equals()} implementation.
     * @param left
     * @param right
     * @return {@code true} IFF both JSON objects are equivalent.
     */
    public static boolean jsonEquals(Object left, Object right)
    {
        // Two different instances that are not both JSONObjects never compare equal, even equal
        // strings or arrays. Member values are compared with equals, not recursively.
        if (left == right) return true;
        if ((left instanceof JSONObject) && (right instanceof JSONObject))
        {
            JSONObject leftObj = (JSONObject) left;
            JSONObject rightObj = (JSONObject) right;
            // Comparing sizes first stops an object whose keys are a subset of the other's from
            // passing the key loop.
            if (leftObj.length() != rightObj.length()) return false;
            for (String key : leftObj.keySet())
            {
                if (rightObj.has(key) && leftObj.opt(key).equals(rightObj.opt(key)))
                {   //  Everything is okay so far...
                }
                else
                {   //  Missing key from 'right' or non-equal value.
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
