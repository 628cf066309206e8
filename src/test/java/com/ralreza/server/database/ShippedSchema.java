/*
 * Creates a fresh database for an integration test and loads one of the shipped schema files into
 * it over JDBC. The two public entry points only choose the URL prefix, the administrative
 * database and the credentials. fresh drops and re-creates the database through a connection to
 * the administrative database, then opens a second connection to the new database and hands it to
 * apply. apply strips comment lines, splits the file into statements and executes them one at a
 * time.
 */
package com.ralreza.server.database;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The schema files that ship in the base directory (src/main/base/sql), applied to a fresh database of the PostgreSQL
 * cluster (PGPORT, user and password postgres) or the MariaDB server (MARIADB_PORT, user and password gateway) that
 * .ci/run starts.
 */
public final class ShippedSchema {

    /**
     * Read once when the class loads; the usual port of each server is used when the environment
     * variable is unset.
     */
    public static final String PG_PORT = System.getenv().getOrDefault("PGPORT", "5432");
    public static final String MARIADB_PORT = System.getenv().getOrDefault("MARIADB_PORT", "3306");

    private ShippedSchema() {
    }

    /** Makes the database anew on PostgreSQL with the tables of postgresql.sql. */
    public static void postgreSql(String database) throws Exception {
        fresh("jdbc:postgresql://127.0.0.1:" + PG_PORT + "/", "postgres", "postgres", "postgres", database, "postgresql.sql");
    }

    /** Makes the database anew on MariaDB with the tables of mariadb.sql. */
    public static void mariaDb(String database) throws Exception {
        // The administrative database is the empty string, so the URL ends in a slash and the
        // connection opens with no default database.
        fresh("jdbc:mariadb://127.0.0.1:" + MARIADB_PORT + "/", "", "gateway", "gateway", database, "mariadb.sql");
    }

    private static void fresh(String url, String adminDatabase, String user, String password, String database, String file)
            throws Exception {
        // Drop and create run from the administrative database, because PostgreSQL refuses to drop
        // the database a session is connected to.
        try (Connection c = DriverManager.getConnection(url + adminDatabase, user, password); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + database);
            s.execute("CREATE DATABASE " + database);
        }
        // A second connection, opened only after the create, so the schema's tables land in the
        // new database.
        try (Connection c = DriverManager.getConnection(url + database, user, password)) {
            apply(file, c);
        }
    }

    /** Runs the statements of a schema file, as its psql or mariadb command does. */
    public static void apply(String file, Connection c) throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        String sql = new String(Files.readAllBytes(Paths.get("src/main/base/sql", file)), StandardCharsets.UTF_8);
        try (Statement s = c.createStatement()) {
            // Whole-line comments are removed first (multiline mode anchors ^ and $ at every
            // line), so a semicolon inside one cannot split a statement; after that every
            // semicolon ends a statement, so the file must hold none elsewhere.
            for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";")) {
                // Skips the blank pieces, such as the text after the final semicolon, so no empty
                // statement is sent.
                if (!statement.trim().isEmpty()) {
                    s.execute(statement);
                }
            }
        }
    }
}
