/*
 * Holds one step's summary, produced by the step's createSelection and kept by the wizard. The
 * argument array itself is copied on the way in and on the way out, so callers cannot change the
 * array a Selection stores.
 */
package com.ralreza.web.wizard;

import java.io.Serializable;

/**
 * The summary of what was chosen on one step of a wizard: the message key of its label, the
 * message key of its value and the arguments of the value's message.
 */
public class Selection
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized Selection returns null from getStep but keeps its keys and
     * arguments.
     */
    private final transient AbstractStep _step;
    private final String _labelKey;
    private final String _valueKey;
    private final Object[] _arguments;

    public Selection(AbstractStep step, String labelKey, String valueKey, Object... arguments)
    {
        _step = step;
        _labelKey = labelKey;
        _valueKey = valueKey;
        // A null varargs array becomes empty, so getArguments never returns null.
        _arguments = arguments == null ? new Object[0] : arguments.clone();
    }

    public AbstractStep getStep()
    {
        return _step;
    }

    public String getLabelKey()
    {
        return _labelKey;
    }

    public String getValueKey()
    {
        return _valueKey;
    }

    public Object[] getArguments()
    {
        return _arguments.clone();
    }
}
