/*
 * Pairs the objects read from a package with the optional reply bytes; neither is copied.
 */
package com.ralreza.server.gdm;

import com.ralreza.server.ManagedObject;

import java.util.Collections;
import java.util.List;

/**
 * What an import of a package gave: the objects read from it and, for an exchange with an agent,
 * the package to answer with (none when there is nothing to send back).
 */
public final class ImportResult
{
    private final List<ManagedObject> objects;

    private final byte[] responseBytes;

    public ImportResult(List<ManagedObject> objects, byte[] responseBytes)
    {
        // A read-only view over the caller's list, not a copy: later changes to that list still
        // show, and a null list throws NullPointerException.
        this.objects = Collections.unmodifiableList(objects);
        this.responseBytes = responseBytes;
    }

    /**
     * @return the objects of the package, in package order.
     */
    public List<ManagedObject> getObjects()
    {
        return objects;
    }

    /**
     * @return the package to answer with, or null.
     */
    public byte[] getResponseBytes()
    {
        return responseBytes;
    }
}
