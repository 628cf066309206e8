/*
 * Hands VersionList three fixed version strings in their declared order, so every instance carries
 * the same list.
 */
package com.ralreza.server.management;

public class CurrentManagementVersions extends VersionList {

    private static final String FIRST_VERSION = "8.1.672";
    private static final String SECOND_VERSION = "8.3.327";
    private static final String THIRD_VERSION = "9.0.867";

    public CurrentManagementVersions() {
        super(FIRST_VERSION, SECOND_VERSION, THIRD_VERSION);
    }
}
