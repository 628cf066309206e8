/*
 * Pairs one TokenRow with the name of the database policy it goes to; TokenDao.insert looks up
 * that name and throws DatabaseException if it is unknown.
 */
package com.ralreza.server.security.oauth;

/**
 * A token row to be written to the database of a database policy.
 */
public class TokenInsert {

    private TokenRow row;

    private String databasePolicy;

    public TokenRow getRow() {
        return row;
    }

    public void setRow(final TokenRow row) {
        this.row = row;
    }

    /**
     * @return the name of the database policy
     */
    public String getDatabasePolicy() {
        return databasePolicy;
    }

    public void setDatabasePolicy(final String databasePolicy) {
        this.databasePolicy = databasePolicy;
    }
}
