// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the server's local directories.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * Deletes the file or the directory with everything in it.
     *
     * @return true when nothing is left
     */
    public static boolean fullyDelete(final File file) {
        fullyDeleteContents(file);
        return !file.exists() || file.delete();
    }

    /**
     * Deletes everything in the directory, keeping the directory.
     *
     * @return true when the directory is empty afterwards
     */
    public static boolean fullyDeleteContents(final File directory) {
        boolean deleted = true;
        final File[] children = directory.listFiles();
        if (children != null) {
            for (final File child : children) {
                // A link to a directory is deleted itself, not followed.
                if (child.isDirectory() && !java.nio.file.Files.isSymbolicLink(child.toPath())) {
                    deleted &= fullyDelete(child);
                } else {
                    deleted &= child.delete();
                }
            }
        }
        return deleted;
    }

    /**
     * Creates the directory if needed.
     *
     * @throws IOException when it is not a directory or cannot be written
     */
    public static void ensureDirectoryIsWriteable(final File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Cannot create directory " + directory);
        }
        if (!directory.canWrite()) {
            throw new IOException("Directory " + directory + " is not writeable");
        }
    }
}
