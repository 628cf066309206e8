/*
 * Translates between stored AiLogLevelEnum names and their display labels during JAXB binding.
 * unmarshal trims its input and matches either form regardless of case, returning the constant's
 * name. Input text that matches neither is returned trimmed, and a value that marshal cannot match
 * is returned unchanged.
 */
package com.ralreza.util.xml.bind;

import com.ralreza.server.logging.AiLogLevelEnum;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Shows a stored AI log level name (an {@link AiLogLevelEnum} constant, e.g. <code>OFF</code>) by its
 * label and reads back either the label or the name.
 */
public class AiLogLevelAdapter extends XmlAdapter<String, String> {

    @Override
    public String unmarshal(String v) {
        if (v == null) {
            return null;
        }
        String text = v.trim();
        for (AiLogLevelEnum level : AiLogLevelEnum.values()) {
            // Example: " off " trims to "off" and matches the name OFF regardless of case, so
            // "OFF" is stored.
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
        for (AiLogLevelEnum level : AiLogLevelEnum.values()) {
            if (level.name().equalsIgnoreCase(v)) {
                return level.getLevel();
            }
        }
        return v;
    }
}
