/*
 * Hands VersionList two fixed version strings, primary then secondary, so every instance carries
 * the same pair.
 */
package com.ralreza.server.management;

public class LegacyManagementVersions extends VersionList {

    private static final String PRIMARY_VERSION = "8.7.72";
    private static final String SECONDARY_VERSION = "9.0.1346";

    public LegacyManagementVersions() {
        super(PRIMARY_VERSION, SECONDARY_VERSION);
    }
}
