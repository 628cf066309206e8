/*
 * Describes one test an Identify task applies to a request. A source value, picked by filter type
 * and header name, is compared by a Comparator with an expected value, picked by value type and
 * value, with enabled and case-insensitive switches. The enums fix the comparisons and the places
 * a value can come from. The class itself only stores these settings, renders them for display and
 * copies itself.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One header condition of an Identify task: a value read from the request (the filter type and
 * header name) is compared with an expected value (the value type and value).
 */
public class IdentifyHeaderCondition implements Cloneable {

    /**
     * How a value is compared with the expected one.
     */
    public enum Comparator {
        EQUAL,
        NOT_EQUAL,
        LESS_THAN,
        GREATER_THAN,
        LESS_THAN_OR_EQUAL,
        GREATER_THAN_OR_EQUAL,
        EXISTS,
        NOT_EXISTS,
        STARTS_WITH,
        CONTAINS,
        MAP_TO
    }

    /**
     * Where a value is read from. A type that needs a source name reads one named value, such as
     * one header or one attribute.
     */
    public enum ValueType {
        HEADER(true),
        REQUEST_HEADER(true),
        RESPONSE_HEADER(true),
        CONSTANT(false),
        COOKIE(true),
        USERNAME(false),
        ATTRIBUTE(true),
        AGGREGATE_ATTRIBUTE(true),
        IDENTITY_ATTRIBUTE(true),
        GUID(false),
        PASSWORD(false),
        HTTP_METHOD(false),
        QUERY_PARAMETER(true),
        X509(false),
        X509_ATTRIBUTE(true),
        TEMPLATE(true),
        NEW_SESSION_ID(false),
        JAVASCRIPT(false),
        DATE_TIME(false),
        DOCUMENT(false),
        ELEMENTS(false),
        QUERY(false),
        ATTACHMENTS(false),
        ATTACHMENT_ELEMENTS(false),
        REQUEST_URI_SEGMENTS(false),
        REQUEST_URI(false),
        REQUEST_URL(false),
        FULL_REQUEST_URL(false),
        SOURCE_IP(false),
        HTTP_STATUS_CODE(false),
        HTTP_STATUS_MESSAGE(false),
        ZIP_ENTRY_NAME(false),
        TRANSACTION_ID(false);

        /**
         * Fixed per constant, so whether a type needs a name can change only by editing the
         * constant list.
         */
        private final boolean _needSourceName;

        ValueType(boolean needSourceName) {
            _needSourceName = needSourceName;
        }

        /**
         * @return true if the type reads one named value, so a name must be given
         */
        public boolean isNeedSourceName() {
            return _needSourceName;
        }

        /**
         * @return true if the value is a password, which is never shown
         */
        public boolean isPassword() {
            // Only PASSWORD counts, and the display map masks the value when it is the value type.
            return this == PASSWORD;
        }

        /**
         * @return true if the value gathers several values into one
         */
        public boolean isAggregateValue() {
            return this == AGGREGATE_ATTRIBUTE;
        }
    }

    /**
     * Defaults: read a header and compare it for equality with a constant, enabled and
     * case-sensitive; the header name and the value start as null.
     */
    private ValueType _filterType = ValueType.HEADER;
    private String _headerName;
    private Comparator _comparator = Comparator.EQUAL;
    private ValueType _valueType = ValueType.CONSTANT;
    private String _value;
    private boolean _enabled = true;
    private boolean _caseInsensitive;

    public ValueType getFilterType() {
        return _filterType;
    }

    public void setFilterType(ValueType filterType) {
        _filterType = filterType;
    }

    public String getHeaderName() {
        return _headerName;
    }

    public void setHeaderName(String headerName) {
        _headerName = headerName;
    }

    public Comparator getComparator() {
        return _comparator;
    }

    public void setComparator(Comparator comparator) {
        _comparator = comparator;
    }

    public ValueType getValueType() {
        return _valueType;
    }

    public void setValueType(ValueType valueType) {
        _valueType = valueType;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public boolean isCaseInsensitive() {
        return _caseInsensitive;
    }

    public void setCaseInsensitive(boolean caseInsensitive) {
        _caseInsensitive = caseInsensitive;
    }

    /**
     * The prefix goes in front of every label. A password value is not shown.
     */
    public Map<String, String> getDisplayParameterMap(String prefix) {
        Map<String, String> map = new LinkedHashMap<>();
        // The line joins filter type, header name, comparator, value type and value with spaces,
        // for example "HEADER Host EQUAL CONSTANT example". A password value type shows "********"
        // in place of both the type and the value. Null fields print as "null", and a null value
        // type is shown rather than masked.
        map.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_IDENTIFY_CONDITION"),
                getFilterType() + " " + getHeaderName() + " " + getComparator() + " "
                + (getValueType() != null && getValueType().isPassword() ? "********" : getValueType() + " " + getValue()));
        // The enabled flag goes under its own label as yes or no, so a disabled condition stays
        // visible in the display.
        map.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_IDENTIFY_CONDITION_ENABLED"),
                LogUtils.yesNo(isEnabled()));
        return map;
    }

    @Override
    public IdentifyHeaderCondition clone() {
        try {
            // A shallow copy is enough, because every field is an enum, a String or a boolean, and
            // none of them can be changed through the copy.
            return (IdentifyHeaderCondition) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable; it turns the checked exception
            // into an unchecked one.
            throw new UnsupportedOperationException(e.getMessage());
        }
    }
}
