/*
 * Carries one TokenIndexRow together with the name of the database policy it is written to;
 * TokenIndexDao.insert resolves that name and fails if no such policy exists.
 */
package com.ralreza.server.security.oauth;

/**
 * A token index row to be written to the database of a database policy.
 */
public class TokenIndexInsert {

    private TokenIndexRow row;

    private String databasePolicy;

    public TokenIndexRow getRow() {
        return row;
    }

    public void setRow(final TokenIndexRow row) {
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
