// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The kinds of log entries and WSDL elements an assertion applies to: one instance per name.
 */
public final class EntryType {

    private static final Map<String, EntryType> TYPES = new ConcurrentHashMap<String, EntryType>();

    public static final EntryType ENTRY_TYPE_REQUEST = getEntryType("requestMessage");
    public static final EntryType ENTRY_TYPE_RESPONSE = getEntryType("responseMessage");

    private final String name;

    private EntryType(final String name) {
        this.name = name;
    }

    /**
     * @return the entry type of the name
     */
    public static EntryType getEntryType(final String name) {
        return TYPES.computeIfAbsent(name, EntryType::new);
    }

    @Override
    public String toString() {
        return name;
    }
}
