/*
 * Lists the SQL types a parameter can be bound as, each with its java.sql.Types code and a flag
 * for whether its values are written as quoted text. Numeric, bit, boolean, binary and object
 * types are not quoted; character, date, time, character LOB and SQLXML types are.
 */
package com.ralreza.server.process.task;

import java.sql.Types;

/**
 * The SQL types a parameter of a {@link QueryDataSource} task may be bound as, with their
 * {@link Types} codes.
 */
public enum SqlType {
    /**
     * For BIT and BOOLEAN the literal flag is false, so their values are written unquoted, the
     * same as numbers.
     */
    BIT(Types.BIT, false),
    BOOLEAN(Types.BOOLEAN, false),
    TINYINT(Types.TINYINT, false),
    SMALLINT(Types.SMALLINT, false),
    INTEGER(Types.INTEGER, false),
    BIGINT(Types.BIGINT, false),
    FLOAT(Types.FLOAT, false),
    REAL(Types.REAL, false),
    DOUBLE(Types.DOUBLE, false),
    NUMERIC(Types.NUMERIC, false),
    DECIMAL(Types.DECIMAL, false),
    CHAR(Types.CHAR, true),
    VARCHAR(Types.VARCHAR, true),
    LONGVARCHAR(Types.LONGVARCHAR, true),
    NCHAR(Types.NCHAR, true),
    NVARCHAR(Types.NVARCHAR, true),
    LONGNVARCHAR(Types.LONGNVARCHAR, true),
    /**
     * Dates and times are marked true, so their values are written as quoted strings.
     */
    DATE(Types.DATE, true),
    TIME(Types.TIME, true),
    TIMESTAMP(Types.TIMESTAMP, true),
    /**
     * Binary types cannot be given as a quoted string, so the flag is false.
     */
    BINARY(Types.BINARY, false),
    VARBINARY(Types.VARBINARY, false),
    LONGVARBINARY(Types.LONGVARBINARY, false),
    BLOB(Types.BLOB, false),
    CLOB(Types.CLOB, true),
    NCLOB(Types.NCLOB, true),
    SQLXML(Types.SQLXML, true),
    JAVA_OBJECT(Types.JAVA_OBJECT, false),
    OTHER(Types.OTHER, false),
    /**
     * REF_CURSOR is also marked false; it has no string form at all.
     */
    REF_CURSOR(Types.REF_CURSOR, false);

    private final int _sqlTypeId;
    private final boolean _stringLiteral;

    SqlType(int sqlTypeId, boolean stringLiteral) {
        _sqlTypeId = sqlTypeId;
        _stringLiteral = stringLiteral;
    }

    /**
     * @return the {@link Types} code of the type
     */
    public int getSqlTypeId() {
        return _sqlTypeId;
    }

    /**
     * @return true if a value of the type is written in SQL text as a quoted string literal
     */
    public boolean isRepresentableAsStringLiteral() {
        return _stringLiteral;
    }
}
