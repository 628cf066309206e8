/*
 * Row with final fields for one archived document, filled by the constructor and read through
 * getters. The Timestamp is held as the same object the caller passed, and java.sql.Timestamp is
 * mutable.
 */
package com.ralreza.server.archive;

import java.sql.Timestamp;

/**
 * One archived document as listed by {@link ArchivedDocumentQuery}: its id, name and creation
 * time.
 */
public final class ArchivedDocumentRecord
{
    private final long id;

    private final String name;

    private final Timestamp created;

    public ArchivedDocumentRecord(long id, String name, Timestamp created)
    {
        this.id = id;
        this.name = name;
        this.created = created;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Timestamp getCreated()
    {
        return created;
    }
}
