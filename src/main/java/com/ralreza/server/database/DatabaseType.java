/*
 * Lists the supported database products, each with an explicit numeric id for lookup through
 * getById and a message key for display. The ids are not contiguous, so lookups must use getId and
 * not ordinal(). Static sets group the Oracle variants and the types that need a schema, and
 * predicate methods answer membership tests.
 */
package com.ralreza.server.database;

import com.ralreza.util.EnumUtils;
import com.ralreza.util.MessageKeyedEnum;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum DatabaseType implements MessageKeyedEnum<DatabaseType> {
    ORACLE(0, "DB_ORACLE"),
    MYSQL(1, "DB_MYSQL"),
    DB2(2, "DB_DB2"),
    SQLSERVER(3, "DB_SQLSERVER"),
    ORACLE_RAC(5, "DB_ORACLE_RAC"),
    POSTGRE_SQL(6, "DB_POSTGRE_SQL");

    private final int _id;
    private final String _messageKey;

    private DatabaseType(int id, String messageKey) {
        _id = id;
        _messageKey = messageKey;
    }

    @Override
    public final int getId() {
        return _id;
    }

    @Override
    public final String getMessageKey() {
        return _messageKey;
    }

    public static final DatabaseType getById(int id) {
        return EnumUtils.findById(DatabaseType.class, id);
    }

    // Static type caches
    private static final Set<DatabaseType> ORACLE_DATABASE_TYPES;
    /**
     * Holds ORACLE, ORACLE_RAC and DB2; isRequiresSchema checks this set.
     */
    private static final Set<DatabaseType> REQUIRE_SCHEMA_DATABASE_TYPES;

    static {
        // Both sets are filled after all constants exist and are wrapped unmodifiable, so callers
        // cannot change type membership.
        ORACLE_DATABASE_TYPES = Collections.unmodifiableSet(EnumSet.of(DatabaseType.ORACLE, DatabaseType.ORACLE_RAC));
        REQUIRE_SCHEMA_DATABASE_TYPES = Collections.unmodifiableSet(EnumSet.of(DatabaseType.ORACLE, DatabaseType.ORACLE_RAC, DatabaseType.DB2));
    }

    /**
     * True for both ORACLE and ORACLE_RAC, unlike the single-constant checks below.
     */
    public final boolean isOracle() {
        return ORACLE_DATABASE_TYPES.contains(this);
    }

    public boolean isMySQL(){
        return this == MYSQL;
    }

    public boolean isDb2() {
        return this == DB2;
    }

    public boolean isSQLServer() { return this == SQLSERVER;
    }
    public boolean isPostgreSQL() { return this == POSTGRE_SQL;
    }

    /**
     * True only for ORACLE, ORACLE_RAC and DB2; it is false for MySQL, SQL Server and PostgreSQL.
     */
    public final boolean isRequiresSchema() {
        return REQUIRE_SCHEMA_DATABASE_TYPES.contains(this);
    }
}
