/*
 * Reads the applications of one organization, or all applications when the organization id is
 * null, and maps every row into the results list.
 */
package com.ralreza.server.portalapi.jaxrs.resource.apps;

import com.ralreza.server.database.DatabasePolicy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the applications of an organization, or of all organizations when none is given.
 */
public final class ListApplicationsTask extends ApplicationTask
{
    private final String orgId;
    private final List<Application> results = new ArrayList<>();

    public ListApplicationsTask(DatabasePolicy policy, String orgId)
    {
        super(policy);
        this.orgId = orgId;
    }

    @Override
    public String getSql()
    {
        // A null organization drops the WHERE clause and lists every application. bindParameters
        // skips its bind under the same condition.
        return "SELECT " + APP_SELECT + " FROM " + clients() + (orgId == null ? "" : " WHERE orgId = ?");
    }

    @Override
    public void bindParameters(PreparedStatement statement) throws SQLException
    {
        if (orgId != null)
        {
            statement.setString(1, orgId);
        }
    }

    @Override
    public int consumeRows(ResultSet rs) throws SQLException
    {
        int rows = 0;
        while (rs.next())
        {
            // Each row becomes its own Application, appended in result-set order. With no rows the
            // list stays empty rather than null.
            results.add(readApplication(rs));
            rows++;
        }
        return rows;
    }

    public List<Application> getResults()
    {
        // Returns the task's own list, not a copy.
        return results;
    }
}
