/*
 * Period statistics named by task; a null name is stored as empty, so getName never returns null.
 */
package com.ralreza.server.database;

/**
 * The statistics of one data source for one task of a project, named after the task.
 */
public class Task extends DBPeriodicStats
{
    private String name = "";

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name == null ? "" : name;
    }
}
