/*
 * Reads one application by organization id and appId, both bound as parameters, and keeps the
 * first row as mapped by readApplication.
 */
package com.ralreza.server.portalapi.jaxrs.resource.apps;

import com.ralreza.server.database.DatabasePolicy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads one application of an organization by its id.
 */
public final class GetApplicationTask extends ApplicationTask
{
    private final String orgId;
    private final int id;
    private Application result;

    public GetApplicationTask(DatabasePolicy policy, String orgId, int id)
    {
        super(policy);
        this.orgId = orgId;
        this.id = id;
    }

    @Override
    public String getSql()
    {
        // Because the organization is required as well as the id, an appId that belongs to another
        // organization gives no row and a null result.
        return "SELECT " + APP_SELECT + " FROM " + clients() + " WHERE orgId = ? AND appId = ?";
    }

    @Override
    public void bindParameters(PreparedStatement statement) throws SQLException
    {
        statement.setString(1, orgId);
        statement.setInt(2, id);
    }

    @Override
    public int consumeRows(ResultSet rs) throws SQLException
    {
        int rows = 0;
        while (rs.next())
        {
            if (result == null)
            {
                result = readApplication(rs);
            }
            rows++;
        }
        return rows;
    }

    /** The application, or null when the organization has none with that id. */
    public Application getResult()
    {
        return result;
    }
}
