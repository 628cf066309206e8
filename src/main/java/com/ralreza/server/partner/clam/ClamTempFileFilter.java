/*
 * Accepts any file or directory whose name starts with AbstractVirusScanner.CLAM_PREFIX; the match
 * is case-sensitive and never checks file type.
 */
package com.ralreza.server.partner.clam;

import com.ralreza.server.partner.AbstractVirusScanner;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the temporary files and directories the virus scanner leaves behind.
 */
public final class ClamTempFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.getName().startsWith(AbstractVirusScanner.CLAM_PREFIX);
    }
}
