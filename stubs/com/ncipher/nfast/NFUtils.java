// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast;

import com.ncipher.nfast.marshall.M_Word;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Text forms of module status codes, flags and enumerations. Names come from the public static
 * final long constants of the class given; values without a name are shown as numbers.
 */
public final class NFUtils {

    private NFUtils() {
    }

    /**
     * @return the text of a reply status and its error information
     */
    public static String errorString(final long status, final Object errorinfo) {
        // Only the number and the error information are shown here; no status name is looked up.
        final StringBuilder text = new StringBuilder("status ").append(status);
        if (errorinfo != null) {
            text.append(" (").append(errorinfo).append(')');
        }
        return text.toString();
    }

    /**
     * @return the names of the flags set in the value, from the constants of the class whose
     *         names start with the prefix; bits without a name are added in hex
     */
    public static String flagsToString(final long flags, final Class<?> type, final String prefix) {
        final StringBuilder text = new StringBuilder();
        long rest = flags;
        for (final Field field : type.getFields()) {
            final Long value = constantValue(field);
            if (value != null && value.longValue() != 0 && field.getName().startsWith(prefix)
                    && (rest & value.longValue()) == value.longValue()) {
                if (text.length() > 0) {
                    text.append('|');
                }
                text.append(field.getName().substring(prefix.length()));
                rest &= ~value.longValue();
            }
        }
        if (rest != 0 || text.length() == 0) {
            if (text.length() > 0) {
                text.append('|');
            }
            text.append("0x").append(Long.toHexString(rest));
        }
        return text.toString();
    }

    /**
     * @return the name of the constant of the class with the value, or "#" and the number
     */
    public static String convertEnumValue(final long value, final Class<?> type) {
        for (final Field field : type.getFields()) {
            final Long constant = constantValue(field);
            if (constant != null && constant.longValue() == value) {
                return field.getName();
            }
        }
        return "#" + value;
    }

    /**
     * @return the names of the values, separated by spaces
     */
    public static String vectorEnumToString(final M_Word[] values, final Class<?> type) {
        final StringBuilder text = new StringBuilder();
        if (values != null) {
            for (final M_Word value : values) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(convertEnumValue(value.value, type));
            }
        }
        return text.toString();
    }

    /**
     * @return the text of a remote module's connection data, indented by the given spaces
     */
    public static String RemoteModuleToString(final Object remoteModule, final int indent) {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            text.append(' ');
        }
        return text.append(remoteModule).toString();
    }

    private static Long constantValue(final Field field) {
        final int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) && field.getType() == long.class) {
            try {
                return Long.valueOf(field.getLong(null));
            } catch (final IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}
