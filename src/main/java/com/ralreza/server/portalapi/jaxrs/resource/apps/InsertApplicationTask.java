/*
 * Inserts one application row from an Application, binding its fields in the order of APP_COLUMNS.
 * This class does not read back the generated appId.
 */
package com.ralreza.server.portalapi.jaxrs.resource.apps;

import com.ralreza.server.database.DatabasePolicy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Inserts an application; the database generates its appId.
 */
public final class InsertApplicationTask extends ApplicationTask
{
    private final Application app;

    public InsertApplicationTask(DatabasePolicy policy, Application app)
    {
        super(policy);
        this.app = app;
    }

    @Override
    public String getSql()
    {
        return "INSERT INTO " + clients() + " (" + APP_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    @Override
    public void bindParameters(PreparedStatement statement) throws SQLException
    {
        // When the application has no credentials, both clientId and clientSecret are stored as
        // null.
        final Credentials credentials = app.getCredentials();
        // The setters must follow the column order of APP_COLUMNS, whose 15 columns match the 15
        // placeholders. Adding a column means changing both lists and this sequence together.
        int i = 1;
        statement.setString(i++, app.getOrgId());
        statement.setString(i++, app.getName());
        statement.setString(i++, app.getDescription());
        // The enabled and public flags are stored as 1 or 0 through flag.
        statement.setInt(i++, flag(app.isEnabled()));
        statement.setString(i++, app.getImageUrl());
        statement.setString(i++, app.getOAuthRedirectUri());
        statement.setString(i++, credentials == null ? null : credentials.getClientId());
        statement.setString(i++, credentials == null ? null : credentials.getClientSecret());
        statement.setString(i++, app.getPromoteTo());
        statement.setInt(i++, flag(app.isPublic()));
        statement.setString(i++, app.getState());
        statement.setString(i++, app.getType());
        statement.setString(i++, app.getCreatedAt());
        statement.setString(i++, app.getUpdatedAt());
        statement.setString(i, app.getCertificate());
    }
}
