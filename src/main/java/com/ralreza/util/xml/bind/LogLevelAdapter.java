/*
 * Translates between stored LogLevelEnum names and their display labels during JAXB binding.
 * unmarshal trims its input and matches either form regardless of case, returning the constant's
 * name. Input text that matches neither is returned trimmed, and a value that marshal cannot match
 * is returned unchanged.
 */
package com.ralreza.util.xml.bind;

import com.ralreza.server.logging.LogLevelEnum;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Shows a stored log level name (a {@link LogLevelEnum} constant, e.g. <code>SEVERE</code>) by its
 * label and reads back either the label or the name.
 */
public class LogLevelAdapter extends XmlAdapter<String, String> {

    @Override
    public String unmarshal(String v) {
        if (v == null) {
            return null;
        }
        String text = v.trim();
        for (LogLevelEnum level : LogLevelEnum.values()) {
            // Example: " severe " trims to "severe" and matches the name SEVERE regardless of
            // case, so "SEVERE" is stored.
            if (level.name().equalsIgnoreCase(text) || level.getLevel().equalsIgnoreCase(text)) {
                return level.name();
            }
        }
        return text;
    }

    @Override
    public String marshal(String v) {
        // null matches no constant, because equalsIgnoreCase(null) is false, so marshal returns
        // null as null.
        for (LogLevelEnum level : LogLevelEnum.values()) {
            if (level.name().equalsIgnoreCase(v)) {
                return level.getLevel();
            }
        }
        return v;
    }
}
