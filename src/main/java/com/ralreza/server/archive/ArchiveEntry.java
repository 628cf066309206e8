/*
 * Value object for one archived piece of meta data, built only through the static create method
 * because the constructor is private. All four fields are final and set once. getSize adds up
 * their lengths as computed by BaseDatabaseTask.lengthOf, so a caller can total the entries of a
 * document.
 */
package com.ralreza.server.archive;

import com.ralreza.server.database.BaseDatabaseTask;

/**
 * One piece of meta data archived with a document: the name of the element it was taken from, its
 * value, its data type and the description of the archive task.
 */
public final class ArchiveEntry
{
    private final String name;

    private final String value;

    private final String dataType;

    private final String description;

    private ArchiveEntry(String name, String value, String dataType, String description)
    {
        this.name = name;
        this.value = value;
        this.dataType = dataType;
        this.description = description;
    }

    /**
     * @param name
     *            the name of the element the value was taken from.
     * @param value
     *            the value.
     * @param dataType
     *            the data type of the value.
     * @param description
     *            the description of the archive task.
     * @return the entry.
     */
    public static ArchiveEntry create(String name, String value, String dataType, String description)
    {
        return new ArchiveEntry(name, value, dataType, description);
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public String getDataType()
    {
        return dataType;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * @return the characters of all fields together, for estimating the size of a document.
     */
    public int getSize()
    {
        // Sums four lengthOf results, one per field. Counting characters, name "size", value
        // "12345", data type "string" and description "archive it" give 4 + 5 + 6 + 10 = 25.
        return BaseDatabaseTask.lengthOf(name) + BaseDatabaseTask.lengthOf(value) + BaseDatabaseTask.lengthOf(dataType) + BaseDatabaseTask.lengthOf(description);
    }
}
