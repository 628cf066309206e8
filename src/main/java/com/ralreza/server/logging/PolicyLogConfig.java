package com.ralreza.server.logging;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.annotation.ValidatedBy;
import com.ralreza.server.ValidationException;
import com.ralreza.server.filter.RegexFilterPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.DeepObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Per-policy logging settings: log level, message code filtering,
 * event logging and log obfuscation.
 *
 */
@ManagedOperation
public class PolicyLogConfig implements Cloneable {
    /**
     * Enabled, with a cached value equal to Level.OFF's int value (Integer.MAX_VALUE). With
     * message-code logging false by default, no level passes TypedLogger.isLoggable. getLevel and
     * getPolicyLogLevel still report INFO, because only the cached int is overwritten.
     */
    public static final PolicyLogConfig OFF_LOGGING;
    static {
        OFF_LOGGING = new PolicyLogConfig();
        OFF_LOGGING.setEnabled(true);
        OFF_LOGGING._cachedLogLevel = Level.OFF.intValue();
    }

    private String _policyLogLevel;
    /**
     * The int value of _level, compared directly against record levels by TypedLogger.isLoggable.
     */
    private int _cachedLogLevel;
    private Level _level;
    private boolean _logMessageCodes;
    private boolean _filterCodes;
    private List<String> _errorCodes;
    private String _patternMatch;
    private String _policyDisplayName;
    private int _policyId;
    private int _policyType;

    /**
     * False for new instances. TypedLogger ignores a disabled config and falls back to its own
     * level.
     */
    private boolean _enabled;

    private boolean _eventLogEnabled;
    private boolean _filterEvents;
    private List<String> _httpCodes;

    private boolean _obfuscateLogs;
    private String _obfuscatePatternMatch;

    public PolicyLogConfig() {
        _patternMatch = "";
        _policyDisplayName = "";
        _errorCodes = new ArrayList<String>();
        _policyLogLevel = Level.INFO.getName();
        _cachedLogLevel = Level.INFO.intValue();
        _level = Level.INFO;
        _httpCodes = new ArrayList<String>();
    }

    /**
     * Retrieves the string version of the log level indicated by the setting.
     *
     * @return the logging level indicator
     */
    public final String getPolicyLogLevel() {
        return _policyLogLevel;
    }

    /**
     * Sets the string level from which the log is set.
     *
     * @param policyLogLevel the level indicator
     */
    public final void setPolicyLogLevel(final String policyLogLevel) {
        // Parsing happens before any field is written, so a bad name leaves all three level fields
        // unchanged. Level.parse accepts names like "FINE" or numbers like "500". It throws
        // IllegalArgumentException for unknown text and NullPointerException for null.
        _level = Level.parse(policyLogLevel);
        _cachedLogLevel = _level.intValue();
        _policyLogLevel = policyLogLevel;
    }

    /**
     * Retrieves the level value this instance represents.
     *
     * @return the cached level value
     */
    public final int getCachedLogLevel() {
        return _cachedLogLevel;
    }

    /**
     * Retrieves the level instance from which the level value is cached.
     *
     * @return the level from the cached value
     */
    public final Level getLevel() {
        return _level;
    }

    /**
     * Retrieves the status of message code logging.
     *
     * @return the message code logging status
     */
    public final boolean isLogMessageCodes() {
        return _logMessageCodes;
    }

    /**
     * Sets the status of the message code logging feature.
     *
     * @param logMessageCodes the message code logging status
     */
    public final void setLogMessageCodes(final boolean logMessageCodes) {
        this._logMessageCodes = logMessageCodes;
    }

    /**
     * The annotation names isLogMessageCodes as its condition for checking this pattern.
     */
    @ValidatedBy(validator = RegexFilterPolicy.class, condition = "isLogMessageCodes")
    public final String getPatternMatch() {
        return _patternMatch;
    }

    public final void setPatternMatch(final String patternMatch) {
        this._patternMatch = patternMatch;
    }

    public final String getPolicyDisplayName() {
        return _policyDisplayName;
    }

    public final void setPolicyDisplayName(final String policyDisplayName) {
        this._policyDisplayName = policyDisplayName;
    }

    public int getPolicyType() {
        return _policyType;
    }

    public void setPolicyType(int policyType) {
        this._policyType = policyType;
    }

    public int getPolicyId() {
        return _policyId;
    }

    public void setPolicyId(int policyId) {
        this._policyId = policyId;
    }


    /**
     * Splits on runs of whitespace and commas, then upper-cases each piece. For example, "e01, e02
     * e03" gives [E01, E02, E03]. A leading separator or empty input yields an empty first
     * element, so ",a" gives ["", "A"]. Null input throws NullPointerException.
     */
    public static final List<String> getErrorCodesList(final String errorCodes) {
        List<String> filterCodesStr = new ArrayList<String>();
        String[] filters = errorCodes.split("[\\s,]+");
        for (String filter : filters) {
            filterCodesStr.add(filter.toUpperCase().trim());
        }
        return filterCodesStr;
    }

    public void setErrorCodes(List<String> errorCodes) throws ValidationException {
        // Validation runs first, so a ValidationException leaves the previous list in place. The
        // list is stored by reference.
        LoggingConfiguration.validateErrorCodes(errorCodes);
        this._errorCodes = errorCodes;
    }

    public List<String> getErrorCodes() {
        return _errorCodes;
    }

    public final boolean isEnabled() {
        return _enabled;
    }

    public final void setEnabled(boolean enabled) {
        this._enabled = enabled;
    }

    public final boolean isFilterCodes() {
        return _filterCodes;
    }

    public final void setFilterCodes(boolean filterCodes) {
        this._filterCodes = filterCodes;
    }

    public boolean isEventLogEnabled() {
        return _eventLogEnabled;
    }

    public void setEventLogEnabled(boolean eventLogEnabled) {
        this._eventLogEnabled = eventLogEnabled;
    }

    public boolean isObfuscateLogs() {
        return _obfuscateLogs;
    }

    public void setObfuscateLogs(boolean obfuscateLogs) {
        this._obfuscateLogs = obfuscateLogs;
    }

    public String getObfuscatePatternMatch() {
        return _obfuscatePatternMatch;
    }

    public void setObfuscatePatternMatch(String obfuscatePatternMatch) {
        this._obfuscatePatternMatch = obfuscatePatternMatch;
    }

    public boolean isFilterEvents() {
        return _filterEvents;
    }

    public void setFilterEvents(boolean filterEvents) {
        this._filterEvents = filterEvents;
    }

    public List<String> getHttpCodes() {
        return _httpCodes;
    }

    public void setHttpCodes(final List<String> httpStates) throws ValidationException {
        // The same validate-then-assign order applies here: a rejected list does not replace the
        // current one.
        LoggingConfiguration.validateHttpCodes(httpStates);
        this._httpCodes = httpStates;
    }

    @Override
    public PolicyLogConfig clone() {
        // Object.clone is shallow, so the clone shares the _errorCodes and _httpCodes lists with
        // the original.
        try {
            return (PolicyLogConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            // not expected, this class implements Cloneable
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    @Override
    public boolean equals(final Object o) {
        boolean equal = false;
        if (o == this) {
            equal = true;
        } else if (o instanceof PolicyLogConfig) {
            PolicyLogConfig that = (PolicyLogConfig) o;
            // _policyType, _filterEvents and _httpCodes are not compared. Two configs differing
            // only in those fields are equal.
            equal = DeepObjects.deepEquals(_policyLogLevel, that._policyLogLevel) &&
                    DeepObjects.areEqual(_cachedLogLevel, that._cachedLogLevel) &&
                    DeepObjects.deepEquals(_level, that._level) &&
                    DeepObjects.areEqual(_logMessageCodes, that._logMessageCodes) &&
                    DeepObjects.areEqual(_filterCodes, that._filterCodes) &&
                    DeepObjects.deepEquals(_errorCodes, that._errorCodes) &&
                    DeepObjects.deepEquals(_patternMatch, that._patternMatch) &&
                    DeepObjects.deepEquals(_policyDisplayName, that._policyDisplayName) &&
                    DeepObjects.areEqual(_policyId, that._policyId) &&
                    DeepObjects.areEqual(_enabled, that._enabled) &&
                    DeepObjects.areEqual(_eventLogEnabled, that._eventLogEnabled) &&
                    DeepObjects.areEqual(_obfuscateLogs, that._obfuscateLogs) &&
                    DeepObjects.deepEquals(_obfuscatePatternMatch, that._obfuscatePatternMatch);
        }
        return equal;
    }

    @Override
    public int hashCode() {

        // Hashes exactly the fields equals compares, so equal configs produce equal hashes.
        return DeepObjects.hash(new Object[]{_policyLogLevel, _cachedLogLevel, _level, _logMessageCodes, _filterCodes,
                _errorCodes, _patternMatch, _policyDisplayName, _policyId, _enabled, _eventLogEnabled, _obfuscateLogs,
                _obfuscatePatternMatch});
    }

    /**
     * Indicates whether an event should be logged for the provided state
     *
     * @param processState the current state of the process
     * @return the status of whether to log an event
     */
    public boolean isEventNeeded(final ProcessState processState) {
        // Returns false whenever event logging is off. With event logging on, it returns true if
        // filtering is off; otherwise the result is LogUtils.isStateUnlisted for the state and
        // _httpCodes.
        return _eventLogEnabled && (!_filterEvents || LogUtils.isStateUnlisted(processState, _httpCodes));
    }
}
