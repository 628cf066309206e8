/*
 * Period statistics named by project; a null name is stored as empty, which is how the use outside
 * any project is named.
 */
package com.ralreza.server.database;

/**
 * The statistics of one data source for one project, named by the project; the use outside any project has an empty name.
 */
public class Policy extends DBPeriodicStats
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
