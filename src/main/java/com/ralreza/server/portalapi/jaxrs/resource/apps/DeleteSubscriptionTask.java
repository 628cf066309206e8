/*
 * Deletes subscriptions of one application, either a single subscription by id or all of them, and
 * getCount reports how many rows were removed.
 */
package com.ralreza.server.portalapi.jaxrs.resource.apps;

import com.ralreza.server.database.DatabasePolicy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Deletes a subscription of an application, or (for subscription id -1) all of its
 * subscriptions; see {@link #getCount()}.
 */
public final class DeleteSubscriptionTask extends ApplicationTask
{
    private final int subscriptionId;
    private final int applicationId;

    public DeleteSubscriptionTask(DatabasePolicy policy, int subscriptionId, int applicationId)
    {
        super(policy);
        this.subscriptionId = subscriptionId;
        this.applicationId = applicationId;
    }

    @Override
    public String getSql()
    {
        // Any negative subscription id drops the id condition. For subscription -1 and application
        // 7, the statement deletes every subscription with appId 7. The appId condition is always
        // present, so a subscription of another application is never deleted.
        return "DELETE FROM " + subscriptions() + " WHERE appId = ?" + (subscriptionId < 0 ? "" : " AND id = ?");
    }

    @Override
    public void bindParameters(PreparedStatement statement) throws SQLException
    {
        statement.setInt(1, applicationId);
        // This test must match the condition in getSql, or the bound parameters would not match
        // the placeholders.
        if (subscriptionId >= 0)
        {
            statement.setInt(2, subscriptionId);
        }
    }
}
