/*
 * Sets the enabled flag of one application to 0 and stamps updatedAt. getCount is 0 when no
 * application has that id.
 */
package com.ralreza.server.portalapi.jaxrs.resource.apps;

import com.ralreza.server.database.DatabasePolicy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Disables an application; see {@link #getCount()}.
 */
public final class DisableApplicationTask extends ApplicationTask
{
    private final int id;

    public DisableApplicationTask(DatabasePolicy policy, int id)
    {
        super(policy);
        this.id = id;
    }

    @Override
    public String getSql()
    {
        return "UPDATE " + clients() + " SET enabled = 0, updatedAt = ? WHERE appId = ?";
    }

    @Override
    public void bindParameters(PreparedStatement statement) throws SQLException
    {
        // updatedAt is written as the current time in milliseconds since the epoch, as a decimal
        // string.
        statement.setString(1, Long.toString(System.currentTimeMillis()));
        statement.setInt(2, id);
    }
}
