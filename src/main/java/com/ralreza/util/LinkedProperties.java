/*
 * Properties whose entries live in a CaseInsensitiveMap backed by a LinkedHashMap, so keys keep
 * the order in which they were first put; defaults and formatting are handled by the base class.
 */
package com.ralreza.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * An insertion-order preserving properties class.
 */
public class LinkedProperties
        extends BaseMapWithFormattingProperties<CaseInsensitiveMap<String>>
{
    private static final long serialVersionUID = 1L;

    public LinkedProperties()
    {
        this(null);
    }

    public LinkedProperties(Properties defaults)
    {
        super(new CaseInsensitiveMap<String>(Locale.ENGLISH, true, new LinkedHashMap<>()), defaults);
    }

    @Override
    public LinkedProperties clone()
    {
        return (LinkedProperties) super.clone();
    }
}
