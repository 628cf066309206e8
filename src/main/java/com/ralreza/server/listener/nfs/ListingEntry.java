/*
 * Immutable value for one object of a remote store listing, as held among a ListingPage's entries.
 */
package com.ralreza.server.listener.nfs;

/**
 * One object of a remote store listing: its path, its size and when it was last changed.
 */
public final class ListingEntry {

    /**
     * Null for the entry of a missing object, so callers must check it before using it as a path.
     */
    private final String path;
    private final long length;
    private final long lastModified;

    /**
     * @param path the path of the object, or null for the entry of a missing object
     * @param length the size of the object, in bytes
     * @param lastModified when the object was last changed, in milliseconds since the epoch
     */
    public ListingEntry(String path, long length, long lastModified) {
        this.path = path;
        this.length = length;
        this.lastModified = lastModified;
    }

    public String getPath() {
        return path;
    }

    public long getLength() {
        return length;
    }

    public long getLastModified() {
        return lastModified;
    }
}
