/*
 * Command-line entry points that pass straight to SoftwareUpgrader: execute fetches from a URL
 * with the version rules applied, while executeRestore installs the given streams with only the
 * fingerprint checked.
 */
package com.ralreza.server.management;

import java.io.IOException;
import java.io.InputStream;

/**
 * The software upgrade and firmware restore of the command line.
 */
public final class Upgrade {

    private Upgrade() {
    }

    /**
     * Upgrades from the image at protocol://server/pkgName and its fingerprint beside it.
     */
    public static void execute(String protocol, String server, String pkgName, boolean cli,
            StringBuffer output) throws SoftwareUpgradeException, IOException {
        SoftwareUpgrader.upgradeFromUrl(protocol, server, pkgName, cli, output);
    }

    /**
     * Puts back the restoration firmware: its fingerprint is checked, the version rules are not.
     */
    public static void executeRestore(InputStream image, InputStream fingerprint, boolean cli,
            StringBuffer output) throws SoftwareUpgradeException, IOException {
        // The caller's streams are closed here once the install returns or throws.
        try (InputStream in = image; InputStream fp = fingerprint) {
            SoftwareUpgrader.install(in, fp, false, cli, output);
        }
    }
}
