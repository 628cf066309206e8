/*
 * Builds the paths of ClamAV's configuration files, directories and updater program. Each path
 * joins the base directory with fixed names using the platform separator.
 */
package com.ralreza.server.partner.clam;

import java.io.File;

/**
 * The files of a ClamAV installation below its base directory.
 */
public final class ClamPaths {

    private final String baseDir;

    /**
     * Constructor.
     *
     * @param baseDir The directory ClamAV is installed in
     */
    public ClamPaths(String baseDir) {
        // Stored as given; a base ending in a separator produces a doubled separator in every
        // path.
        this.baseDir = baseDir;
    }

    public String getClamdConfPath() {
        // Example: with base "/opt/clam" on a Unix system this gives "/opt/clam/etc/clamd.conf".
        return baseDir + File.separator + "etc" + File.separator + "clamd.conf";
    }

    public String getFreshclamConfPath() {
        return baseDir + File.separator + "etc" + File.separator + "freshclam.conf";
    }

    /**
     * Returns the directory of the signature databases, ending with a separator.
     *
     * @return the database directory
     */
    public String getDatabaseDir() {
        // The trailing separator lets callers append a file name directly, with no separator of
        // their own.
        return baseDir + File.separator + "db" + File.separator;
    }

    /**
     * Returns the directory of the ClamAV logs, ending with a separator.
     *
     * @return the log directory
     */
    public String getLogDir() {
        return baseDir + File.separator + "log" + File.separator;
    }

    public String getUpdaterCommand() {
        // The full path of the freshclam program under bin; no arguments are included.
        return baseDir + File.separator + "bin" + File.separator + "freshclam";
    }
}
