/*
 * Immutable page of a remote store listing: the prefix listed, the entries found and the marker
 * where the next page begins, with a null marker on the last page.
 */
package com.ralreza.server.listener.nfs;

/**
 * One page of a remote store listing under a prefix; the next page starts at its marker.
 */
public final class ListingPage {

    private final String prefix;
    private final String nextMarker;
    private final ListingEntry[] entries;

    /**
     * @param prefix the prefix the objects were listed under
     * @param nextMarker where the next page starts, or null on the last page
     * @param entries the objects of the page
     */
    public ListingPage(String prefix, String nextMarker, ListingEntry[] entries) {
        this.prefix = prefix;
        this.nextMarker = nextMarker;
        // The array is copied here and again on every getEntries call. Neither the caller's array
        // nor a returned one can change the page, but the ListingEntry objects themselves are
        // shared.
        this.entries = entries.clone();
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * @return where the next page starts, or null on the last page
     */
    public String getNextMarker() {
        return nextMarker;
    }

    public ListingEntry[] getEntries() {
        return entries.clone();
    }
}
