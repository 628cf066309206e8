/*
 * Adds a name to the period statistics; a null name is stored as empty, so getName never returns
 * null.
 */
package com.ralreza.server.database;

/**
 * The statistics of one data source (database policy), named by the policy.
 */
public class DataSource extends DBPeriodicStats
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
