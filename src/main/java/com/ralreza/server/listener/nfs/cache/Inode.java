/*
 * Holds the path that a file handle maps to; NfsEngine stores one per handle in the inode cache
 * and reads the path back in getPath.
 */
package com.ralreza.server.listener.nfs.cache;

/**
 * The file a file handle stands for, named by its path.
 */
public final class Inode {

    private final String name;

    /**
     * @param name the path of the file
     */
    public Inode(String name) {
        this.name = name;
    }

    /**
     * @return the path of the file
     */
    public String getName() {
        return name;
    }
}
