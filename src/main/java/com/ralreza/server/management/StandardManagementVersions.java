/*
 * Hands VersionList three fixed version strings, first to third, in declared order, so every
 * instance carries the same list.
 */
package com.ralreza.server.management;

public class StandardManagementVersions extends VersionList {

    private static final String FIRST_VERSION = "8.7.124";
    private static final String SECOND_VERSION = "8.9.13";
    private static final String THIRD_VERSION = "9.0.1613";

    public StandardManagementVersions() {
        super(FIRST_VERSION, SECOND_VERSION, THIRD_VERSION);
    }
}
