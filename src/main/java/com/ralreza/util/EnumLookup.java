package com.ralreza.util;

import com.ralreza.util.resources.ResourceBundleWrapper;

public final class EnumLookup
{
    private EnumLookup()
    {
    }

    /**
     * Prefix for the resource key of an enum without its own message key: constant RED is looked
     * up as "REST_API_RED".
     */
    public static final String KEY_PREFIX = "REST_API_";

    /**
     * See {@link #findEnumMatching(Class, String, boolean) findEnumMatching}.
     *
     * @param clazz - the enum class.
     * @param text  - the desired enum name.
     * @return an enum for the given name, or null if not found.
     */
    public static final <T extends Enum<?>> T findEnum(Class<T> clazz, String text)
    {
        return findEnumMatching(clazz, text, true);
    }

    /**
     * See {@link #localizedName(Enum) localizedName}.
     *
     * Tries to match the provided name with either the enum name
     * or its localized equivalent. The localized resource is found
     * either through the enum's message key or through the enum name
     * with a common key prefix.
     *
     * Each constant is first checked for an exact match if
     * {@code matchCase} is set, then for a case insensitive match.
     *
     * @param clazz - the enum class.
     * @param text  - the desired enum name.
     * @param matchCase - try an exact match first.
     * @return an enum for the given name, or null if not found.
     */
    public static final <T extends Enum<?>> T findEnumMatching(Class<T> clazz, String text, boolean matchCase)
    {
        // Each constant is tried exactly and then loosely before the next one, so a loose match on
        // an earlier constant beats an exact match on a later one. text must not be null.
        for (T e : clazz.getEnumConstants())
        {
            String name = e.name();
            //  Extract enum name and resource string and match both ways.
            String value;
            if (e instanceof MessageKeyedEnum)
            {   //  Extract message key from MessageKeyedEnum instances.
                value = ResourceBundleWrapper.LOGGING.getString(((MessageKeyedEnum) e).getMessageKey());
            }
            else
            {
                // Unlike localizedName, prefixed keys are looked up in the WEBADMIN bundle here.
                value = ResourceBundleWrapper
                        .WEBADMIN
                        .getString(KEY_PREFIX + name);
            }
            if (matchCase)
            {   //  Case sensitive match.
                if (text.equals(name) || text.equals(value))
                {
                    return e;
                }
            }
            //  Case insensitive match.
            if (text.equalsIgnoreCase(name) || text.equalsIgnoreCase(value))
            {
                return e;
            }
        }
        return null;
    }

    /**
     * The localized name for the enum.
     *
     * It is possible that the key has not been defined in the
     * resource bundle. In this case the enum name itself will be returned.
     *
     * @param enm - an enum constant.
     * @return the localized name, or its literal name.
     */
    public static final String localizedName(Enum<?> enm)
    {
        if (enm instanceof MessageKeyedEnum)
        {   //  Extract message key from MessageKeyedEnum instances.
            return ResourceBundleWrapper.LOGGING.getString(((MessageKeyedEnum) enm).getMessageKey());
        }

        String name = enm.name();
        String value = ResourceBundleWrapper
                .LOGGING
                .getString(KEY_PREFIX + name);
        // A missing key is detected by the marker text in the returned string. Message-keyed enums
        // get no such fallback.
        return (value.contains("[MISSING RESOURCE]") ? name : value);
    }
}
