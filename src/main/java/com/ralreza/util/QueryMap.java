package com.ralreza.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QueryMap {
    /**
     * One pair: the key and the value are runs of characters other than '=', '&' and whitespace,
     * and either may be empty. A pair ends at '&' or at the end of input, so a raw '=' inside a
     * value makes the whole query invalid.
     */
    private static final String QUERY_REGEX = "([^\\=\\&\\s]*?)=([^\\=\\&\\s]*?)(\\&|\\z)";

    private static final Pattern QUERY_PATTERN = Pattern
            .compile(QUERY_REGEX);

    /**
     * The whole string must be zero or more pairs, and the lookbehind forbids a trailing '&'.
     * "a=1&b=" and "" pass; "a=1&", "a" and "a=1=2" fail.
     */
    private static final String VALIDATION_REGEX = "^("
            + QUERY_REGEX + ")*(?<!\\&)$";

    private static final Pattern VALIDATION_PATTERN = Pattern
            .compile(VALIDATION_REGEX);

    private QueryMap() {
        super();
    }

    /**
     * <p>
     * finds differences between two maps
     * </p>
     * 
     * <p>
     * keys are visited in the order of left, followed by keys only present in
     * right. Since null is an acceptable value, a key present with a null value
     * is considered different than an absent key
     * </p>
     * 
     * @param left
     *            first map
     * @param right
     *            second map
     * @return differences per key
     */
    public static final <K, V> List<Difference<K, V>> diff(final Map<K, V> left, final Map<K, V> right) {
        final List<Difference<K, V>> result = new ArrayList<>();
        // Left keys come first in left's order, then keys found only in right. The set drops
        // duplicates.
        final Set<K> keys = new LinkedHashSet<>(left.keySet());
        keys.addAll(right.keySet());
        for (K key : keys) {
            boolean lPresent = left.containsKey(key);
            V lValue = lPresent ? left.get(key) : null;
            boolean rPresent = right.containsKey(key);
            V rValue = rPresent ? right.get(key) : null;
            // Presence is compared separately from the value, so {b=null} against {} still reports
            // b. Example: left {a=1, b=null} and right {a=1, c=2} give differences for b and c
            // only.
            if (!DeepObjects.areEqual(lPresent, rPresent) || !DeepObjects.deepEquals(lValue, rValue)) {
                result.add(new Difference<K, V>(key, lPresent, lValue, rPresent, rValue));
            }
        }
        return result;
    }

    /**
     * <p>
     * difference of a map keyed to a left value and a right value with the
     * ability to distinguish null from absent
     * </p>
     */
    public static final class Difference<K, V> {
        private final K key;
        private final boolean leftPresent;
        private final V leftValue;
        private final boolean rightPresent;
        private final V rightValue;

        public Difference(final K key, final boolean leftPresent, final V leftValue, final boolean rightPresent,
                final V rightValue) {
            this.key = key;
            this.leftPresent = leftPresent;
            this.leftValue = leftValue;
            this.rightPresent = rightPresent;
            this.rightValue = rightValue;
        }

        /**
         * @return the key
         */
        public final K getKey() {
            return this.key;
        }

        /**
         * @return left present
         */
        public final boolean isLeftPresent() {
            return this.leftPresent;
        }

        /**
         * @return Left value
         */
        public final V getLeftValue() {
            return this.leftValue;
        }

        /**
         * @return the right present
         */
        public final boolean isRightPresent() {
            return this.rightPresent;
        }

        /**
         * @return right value
         */
        public final V getRightValue() {
            return this.rightValue;
        }

        @Override
        public int hashCode() {
            return DeepObjects.hashAll(this.key, this.leftPresent, this.leftValue, this.rightPresent,
                    this.rightValue);
        }

        @SuppressWarnings("unchecked")
        @Override
        public final boolean equals(final Object obj) {
            boolean result = false;
            if (obj instanceof Difference) {
                final Difference<K, V> tuple = (Difference<K, V>) obj;
                result = DeepObjects.deepEquals(this.key, tuple.key) && DeepObjects.areEqual(this.leftPresent, tuple.leftPresent)
                        && DeepObjects.deepEquals(this.leftValue, tuple.leftValue)
                        && DeepObjects.areEqual(this.rightPresent, tuple.rightPresent)
                        && DeepObjects.deepEquals(this.rightValue, tuple.rightValue);
            }
            return result;
        }

        @Override
        public final String toString() {
            final StringBuilder sb = new StringBuilder();
            // Presence flags are not printed, so an absent side and a null value both show as
            // "null".
            sb.append(this.key).append(": \"").append(this.leftValue).append("\"").append(" != \"")
                    .append(this.rightValue).append("\"");
            return sb.toString();
        }
    }

    /**
     * <p>
     * creates a query from a map of parameters
     * </p>
     * 
     * @param params
     *            parameters to be added to query
     * @return query string
     */
    public static final String toQueryString(final Map<String, String> params) {
        final StringBuilder queryString = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (queryString.length() > 0) {
                queryString.append("&");
            }
            // Null keys and values become empty strings, so {a=1, b=null} gives "a=1&b=". '&' goes
            // only between pairs.
            String protoKey = entry.getKey() == null ? "" : entry.getKey();
            String protoValue = entry.getValue() == null ? "" : entry.getValue();
            String key = UrlEncoder.encodeUtf8(protoKey);
            String value = UrlEncoder.encodeUtf8(protoValue);
            queryString.append(key).append("=").append(value);
        }
        return queryString.toString();
    }

    /**
     * <p>
     * parses a query into a map
     * </p>
     * 
     * @param query
     *            Query String to parse.
     * @return Map of key value pairs
     */
    public static final Map<String, String> parseQuery(final String query) {
        final Map<String, String> claims = new LinkedHashMap<String, String>();
        // A null query throws NullPointerException from the matcher in isValidQuery. Text that
        // does not match throws IllegalArgumentException, and an empty string gives an empty map.
        if (!isValidQuery(query)) {
            throw new IllegalArgumentException("String does not match map pattern: " + query);
        }
        Matcher m = QUERY_PATTERN.matcher(query);
        // The query is split on raw '&' and '=' before decoding, so encoded separators stay inside
        // the key or value. A repeated key keeps its first position but takes the last value.
        while (m.find()) {
            final String protoKey = m.group(1);
            final String protoValue = m.group(2);
            claims.put(PathDecoder.decode(protoKey), PathDecoder.decode(protoValue));
        }
        return claims;
    }

    /**
     * <p>
     * tests to see if a query is in a valid format
     * </p>
     * 
     * @param query
     *            query to test
     * @return true for valid query false for invalid query
     */
    public static final boolean isValidQuery(final String query) {
        return VALIDATION_PATTERN.matcher(query).matches();
    }

    /**
     * <p>
     * create an xml document from a map of claims
     * </p>
     * 
     * @param claims
     *            claims to create document from
     * @return valid xml document
     * @throws UnsupportedEncodingException
     */
    public static final String toXml(final Map<String, String> claims) throws UnsupportedEncodingException {
        final LinkedProperties proto = new LinkedProperties();
        for (Map.Entry<String, String> claim : claims.entrySet()) {
            // Nulls become empty strings, as in toQueryString.
            proto.setProperty(claim.getKey() == null ? "" : claim.getKey(), claim.getValue() == null
                    ? "" : claim.getValue());
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            proto.storeToXML(baos, "", "UTF-8");
        } catch (IOException e) {
            // The output is an in-memory stream, so any IOException is rethrown unchecked rather
            // than declared.
            throw new IllegalStateException(e);
        }
        // Decoded with the same charset the XML was written in.
        return baos.toString("UTF-8");
    }

    /**
     * <p>
     * reads claims from an xml document
     * </p>
     * 
     * @param xml
     *            xml document to read
     * @return Claims in the document
     */
    public static final Map<String, String> fromXml(final String xml) throws IllegalArgumentException {
        // The bytes are UTF-8, the encoding toXml writes. Unreadable XML is reported as
        // IllegalArgumentException.
        byte[] bytes = StringUtils.getUtf8Bytes(xml);
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        final LinkedProperties proto = new LinkedProperties();
        try {
            proto.loadFromXML(bais);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return proto.getMap();
    }

}
