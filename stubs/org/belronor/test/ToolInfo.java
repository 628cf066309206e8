// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test;

/**
 * Name of the tool that makes the reports.
 */
public class ToolInfo {

    private final String name;

    public ToolInfo(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
