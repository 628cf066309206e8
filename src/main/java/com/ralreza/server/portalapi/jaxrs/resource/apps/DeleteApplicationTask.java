/*
 * Deletes the clients row whose appId equals the given id. getCount gives 1 when such an
 * application existed and 0 when none was found.
 */
package com.ralreza.server.portalapi.jaxrs.resource.apps;

import com.ralreza.server.database.DatabasePolicy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Deletes an application by its id; see {@link #getCount()}.
 */
public final class DeleteApplicationTask extends ApplicationTask
{
    private final int id;

    public DeleteApplicationTask(DatabasePolicy policy, int id)
    {
        super(policy);
        this.id = id;
    }

    @Override
    public String getSql()
    {
        return "DELETE FROM " + clients() + " WHERE appId = ?";
    }

    @Override
    public void bindParameters(PreparedStatement statement) throws SQLException
    {
        statement.setInt(1, id);
    }
}
