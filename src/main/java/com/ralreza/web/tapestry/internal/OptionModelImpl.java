/*
 * Option with a fixed label and value. It starts enabled and without attributes until setDisabled
 * or addAttribute is called; MultiSelect reads these through OptionModel when rendering.
 */
package com.ralreza.web.tapestry.internal;

import java.util.HashMap;
import java.util.Map;

import org.apache.tapestry5.OptionModel;

/**
 * An option of a select or radio group whose disabled state and HTML attributes can be set after
 * it is made.
 */
public class OptionModelImpl implements OptionModel {

    private final String _label;
    private final Object _value;
    private boolean _disabled;
    private Map<String, String> _attributes;

    public OptionModelImpl(String label, Object value) {
        _label = label;
        _value = value;
    }

    @Override
    public String getLabel() {
        return _label;
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public boolean isDisabled() {
        return _disabled;
    }

    public void setDisabled(boolean disabled) {
        _disabled = disabled;
    }

    /**
     * @return The attributes added so far, or null when there are none.
     */
    @Override
    public Map<String, String> getAttributes() {
        return _attributes;
    }

    public void addAttribute(String name, String value) {
        // The map is created on first use, so getAttributes stays null for options without
        // attributes, and MultiSelect checks for that.
        if (_attributes == null) {
            _attributes = new HashMap<String, String>();
        }
        // Adding the same name again replaces its value.
        _attributes.put(name, value);
    }
}
