/*
 * Inserts one subscription row that links an application to a product, with its plan, approval
 * flag and timestamps.
 */
package com.ralreza.server.portalapi.jaxrs.resource.apps;

import com.ralreza.server.database.DatabasePolicy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Inserts a subscription; the database generates its id.
 */
public final class InsertSubscriptionTask extends ApplicationTask
{
    private final Subscription subscription;

    public InsertSubscriptionTask(DatabasePolicy policy, Subscription subscription)
    {
        super(policy);
        this.subscription = subscription;
    }

    @Override
    public String getSql()
    {
        return "INSERT INTO " + subscriptions() + " (appId, productId, plan, approved, createdAt, updatedAt) VALUES (?, ?, ?, ?, ?, ?)";
    }

    @Override
    public void bindParameters(PreparedStatement statement) throws SQLException
    {
        final AppRef app = subscription.getApp();
        final ProductRef product = subscription.getProduct();
        // The application reference and its id are required, and the id must be the decimal appId,
        // such as "42". A non-numeric id throws NumberFormatException before the insert runs.
        statement.setInt(1, Integer.parseInt(app.getId()));
        // A missing product stores a null productId, which FindApplicationTask skips when it
        // collects product ids.
        statement.setString(2, product == null ? null : product.getId());
        statement.setString(3, subscription.getPlan());
        statement.setInt(4, flag(subscription.isApproved()));
        statement.setString(5, subscription.getCreatedAt());
        statement.setString(6, subscription.getUpdatedAt());
    }
}
