/*
 * Holds one immutable, serializable summary row built by one of two constructors. One sets a ready
 * value and leaves the key null. The other sets a message key with arguments and leaves the value
 * null. Callers therefore tell the forms apart by whether getTargetValueKey is null. The arguments
 * are copied both in the constructor and in getArguments, so no caller can change the row through
 * the array.
 */
package com.ralreza.web.tapestry.commons.wizard.model;

import com.ralreza.web.tapestry.commons.wizard.core.Step;

import java.io.Serializable;

/**
 * One row of a wizard's summary: the step it belongs to, the message key of its label, and its
 * value, given either as ready text or as a message key with arguments.
 */
public class Summary implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Step _step;
    private final String _labelKey;
    private final String _targetValueKey;
    private final Object _targetValue;
    private final Object[] _arguments;

    /**
     * A row whose value is shown as given.
     */
    public Summary(Step step, String labelKey, Object targetValue) {
        _step = step;
        _labelKey = labelKey;
        _targetValueKey = null;
        _targetValue = targetValue;
        _arguments = new Object[0];
    }

    /**
     * A row whose value is the message of the given key with the given arguments.
     */
    public Summary(Step step, String labelKey, String targetValueKey, Object... arguments) {
        _step = step;
        _labelKey = labelKey;
        _targetValueKey = targetValueKey;
        _targetValue = null;
        // A null varargs array, as from passing (Object[]) null, becomes empty, so getArguments
        // never returns null.
        _arguments = arguments == null ? new Object[0] : arguments.clone();
    }

    public Step getStep() {
        return _step;
    }

    public String getLabelKey() {
        return _labelKey;
    }

    /**
     * @return The message key of the value, or null when the value is ready text.
     */
    public String getTargetValueKey() {
        return _targetValueKey;
    }

    /**
     * @return The ready text of the value, or null when the value is a message.
     */
    public Object getTargetValue() {
        return _targetValue;
    }

    public Object[] getArguments() {
        return _arguments.clone();
    }
}
