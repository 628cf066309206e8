/*
 * Holds a fixed, read-only table from task type name to the integer code the task-list parser
 * switches on, filled once in the static block.
 */
package com.ralreza.server.process.task;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The task type names of the task-list XML format and the codes {@link TaskListParser} dispatches
 * on. A type name is the simple name of its task class, matched without regard to case.
 */
public final class TaskTypes {

    /**
     * Task type codes by type name.
     */
    public static final Map<String, Integer> BY_NAME;

    static {
        // The case-insensitive comparator makes lookups ignore case, so "saml", "SAML" and "Saml"
        // all find 8; putting a name that differs only in case would overwrite that entry's code.
        Map<String, Integer> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byName.put("Identify", -1);
        byName.put("Signature", 0);
        byName.put("Verification", 1);
        byName.put("Encryption", 2);
        byName.put("Decryption", 3);
        byName.put("Archive", 4);
        byName.put("Validation", 5);
        byName.put("Transformation", 6);
        byName.put("Identity", 7);
        byName.put("Saml", 8);
        byName.put("WSSecurity", 9);
        byName.put("Abort", 10);
        byName.put("RemoveWss", 11);
        byName.put("Route", 12);
        byName.put("Logout", 14);
        byName.put("MapXml", 15);
        byName.put("MapToDoc", 16);
        byName.put("RemoveXmlNode", 20);
        byName.put("Redirect", 38);
        byName.put("LogTransactionProperties", 39);
        BY_NAME = Collections.unmodifiableMap(byName);
    }

    private TaskTypes() {
    }
}
