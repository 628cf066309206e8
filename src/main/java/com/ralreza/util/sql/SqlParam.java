package com.ralreza.util.sql;

import java.sql.Types;

import com.ralreza.server.process.task.SqlParameterMode;
import com.ralreza.util.DeepObjects;

/**
 * Represents the value of a single parameter that will be used during a JDBC sql query.
 */
public final class SqlParam {

	/**
	 * Nothing is checked for null: value, name and mode are kept exactly as passed.
	 */
	private final Object value;
	private final String name;
	private final int sqlType;
	private final SqlParameterMode mode;

	/**
	 * Creates a param where {@code {sqlType} = {@link Types#DOUBLE}}.
	 * 
	 * @param value
	 *            The input value.
	 * @param name
	 *            The parameter name.
	 */
	public SqlParam(final double value, final String name) {
		// A float argument widens to this overload and becomes DOUBLE.
		this(Double.valueOf(value), name, Types.DOUBLE);
	}

	/**
	 * Creates a param where {@code {sqlType} = {@link Types#BIGINT}}.
	 * 
	 * @param value
	 *            The input value.
	 * @param name
	 *            The parameter name.
	 */
	public SqlParam(final long value, final String name) {
		// A primitive int or short widens to this overload, so new SqlParam(5, "n") is BIGINT,
		// while an Integer object goes to the Number overload.
		this(Long.valueOf(value), name, Types.BIGINT);
	}

	/**
	 * Creates a param where {@code {sqlType} = {@link Types#NUMERIC}}.
	 * 
	 * @param value
	 *            The input value.
	 * @param name
	 *            The parameter name.
	 */
	public SqlParam(final Number value, final String name) {
		// NUMERIC is not in SqlBuilder's unquoted list, so render() writes these values in quotes,
		// e.g. '5', where the long overload gives 5.
		this(value, name, Types.NUMERIC);
	}

	/**
	 * Creates a param where {@code {sqlType} = {@link Types#VARCHAR}}.
	 * 
	 * @param value
	 *            The input value.
	 * @param name
	 *            The parameter name.
	 */
	public SqlParam(final String value, final String name) {
		this(value, name, Types.VARCHAR);
	}

	/**
	 * Creates a param with an explicit {@code sqlType} value from {@link Types}.
	 * 
	 * @param value
	 *            The input value.
	 * @param name
	 *            The parameter name.
	 * @param sqlType
	 *            The JDBC SQL Type.
	 */
	public SqlParam(final Object value, final String name, final int sqlType) {
		// Params made without a mode are IN, so render() gives them no '@' prefix and quotes them
		// by type.
		this(value, name, sqlType, SqlParameterMode.IN);
	}

	/**
	 * Creates a param with an explicit {@code sqlType} value from {@link Types}, as well as a {@link SqlParameterMode}
	 * argument.
	 * 
	 * @param value
	 *            The input value.
	 * @param name
	 *            The parameter name.
	 * @param sqlType
	 *            The JDBC SQL Type.
	 * @param mode
	 *            The parameter mode.
	 */
	public SqlParam(final Object value, final String name, final int sqlType, final SqlParameterMode mode) {
		this.value = value;
		this.name = name;
		this.sqlType = sqlType;
		this.mode = mode;
	}

	/**
	 * Retrieves the param value.
	 * 
	 * @return an Object.
	 */
	public final Object getValue() {
		return value;
	}

	/**
	 * Retrieves the param name.
	 * 
	 * @return The param name.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * The JDBC SQL Type. The JDBC SQL Type is one of the integer values in the JDBC {@link Types} class.
	 * 
	 * @return The JDBC SQL Type.
	 */
	public final int getSqlType() {
		return this.sqlType;
	}

	/**
	 * Retrieves the SQL parameter mode.
	 * 
	 * @return The SQL parameter mode.
	 */
	public SqlParameterMode getMode() {
		return mode;
	}

	/**
	 * Calculates a hash code for this instance. The hash code is computed using the hash codes of this instance's
	 * properties: value, name, sqlType, and mode.
	 */
	@Override
	public final int hashCode() {
		// Uses the same four fields as equals, so equal params hash alike.
		return DeepObjects.hashAll(value, name, sqlType, mode);
	}

	/**
	 * Determines whether this instance is some semantic equivalent of the {@code Object} argument.
	 * 
	 * @param o
	 *            The {@code Object} with which to compare this instance, or {@code null}.
	 * @return {@code true} if the {@code Object} argument is a semantic equivalent of this instance; {@code false}
	 *         otherwise.
	 */
	@Override
	public final boolean equals(final Object o) {
		// The class is final, so this instanceof test keeps equals symmetric.
		final SqlParam other = o instanceof SqlParam ? (SqlParam) o : null;
		return other == null ? false : DeepObjects.deepEquals(this.value, other.value)
				&& DeepObjects.deepEquals(this.name, other.name)
				&& DeepObjects.areEqual(this.sqlType, other.sqlType)
				&& DeepObjects.deepEquals(this.mode, other.mode);
	}

	/**
	 * Returns a human-readable representation of this instance.
	 * 
	 * @return {@inheritDoc}
	 */
	@Override
	public final String toString() {
		// Leaves out sqlType and mode, so two unequal params can print alike.
		return value + " " + name;
	}
}
