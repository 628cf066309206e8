/*
 * Holds the ClassFilter that the script engines of ExecuteJavaScript receive. The one filter,
 * DEFAULT, refuses every class name it is asked about.
 */
package com.ralreza.server.process.task;

import org.openjdk.nashorn.api.scripting.ClassFilter;

/**
 * The class filters given to the script engines of {@link ExecuteJavaScript}. Scripts run with
 * Java access switched off ("nashorn.option.no.java"), and the filter keeps it that way: a script
 * can reach no Java class by name.
 */
public final class ScriptClassFilters
{
    /** Exposes no Java class to scripts. */
    public static final ClassFilter DEFAULT = className -> false;

    /**
     * Private, so the class only serves as a holder for its constant.
     */
    private ScriptClassFilters()
    {
    }
}
