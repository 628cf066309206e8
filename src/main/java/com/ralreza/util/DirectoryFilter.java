package com.ralreza.util;

import java.io.File;
import java.io.FileFilter;

/**
 * FileFilter implementation intended to either accept only directories or to reject only directories.
 */
public class DirectoryFilter implements FileFilter {
    /**
     * True accepts only directories; false accepts everything else, including paths that do not
     * exist, since isDirectory is false for them.
     */
    private final boolean directoriesOnly;

    /**
     * Create a new DirectoryFilter that will accept only the directories.
     */
    public DirectoryFilter() {
        this.directoriesOnly = true;
    }

    /**
     * Create a new DirectoryFilter that will either reject or accept only the directories.
     *
     * @param directoriesOnly if directoryOnly is true, only accept directories, otherwise reject them.
     */
    public DirectoryFilter(boolean directoriesOnly) {
        this.directoriesOnly = directoriesOnly;
    }

    /**
     * Return true to accept the file, false to reject it.
     */
    @Override
    public boolean accept(File file) {
        if (directoriesOnly) {
            return file.isDirectory();
        } else {
            return !file.isDirectory();
        }
    }
}
