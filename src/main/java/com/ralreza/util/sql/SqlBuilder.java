package com.ralreza.util.sql;

import com.ralreza.server.process.task.SqlParameterMode;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builder class for the SQL command, and its associated parameters.
 */
public class SqlBuilder {

	/**
	 * A simple regex for detecting SQL keywords.
	 */
	public static final String KEYWORD_PATTERN = "(SELECT|INSERT|UPDATE|DELETE|FROM|INNER|LEFT|RIGHT|WHERE|AND|GROUP|GROUPBY|HAVING)\\s";

	private final StringBuilder sql = new StringBuilder();
	/**
	 * render() pairs the i-th '?' in sql with params.get(i), so text and params must be appended
	 * in step.
	 */
	private final List<SqlParam> params = new ArrayList<>();

	/**
	 * Appends a fragment of sql, that does not contain any parameters.
	 * 
	 * @param part
	 *            Part of a sql query.
	 */
	public final void append(final String part) {
		appendWithParams(part, Collections.<SqlParam> emptyList());
	}

	/**
	 * Appends a {@code '?'} to the query string, and the param to the parameter list.
	 * 
	 * @param param
	 *            The parameter to append.
	 */
	public final void appendParam(final SqlParam param) {
		appendWithParams("?", Collections.<SqlParam> singletonList(param));
	}

	/**
	 * Appends all items to this sql builder.
	 * 
	 * @param sqlBuilder
	 *            The {@code SqlBuilder} instance to append.
	 */
	public final void appendAll(final SqlBuilder sqlBuilder) {
		appendWithParams(sqlBuilder.getSql(), sqlBuilder.getParams());
	}

	/**
	 * Appends a given fragment of sql and the associated parameter list. This method will fail if the number of
	 * {@code '?'} and the number of parameters is different.
	 * 
	 * @param part
	 *            Part of a sql query.
	 * @param paramList
	 *            Parameters associated with the given sql query part.
	 * @exception IllegalArgumentException
	 *                If the number of {@code '?'} and the number of parameters is different.
	 */
	public final void appendWithParams(final String part, final List<SqlParam> paramList) {
		Objects.requireNonNull(part);
		// Counts every '?' character, including one inside a quoted literal, so "a = '?'" needs
		// one param.
		final int count = StringUtils.countChar(part, '?');
		// A fragment with no '?' is checked too when a list is given. A null paramList counts as
		// zero params, so a fragment with '?' and a null list is rejected.
		if (count > 0 || paramList != null) {
			final int size = paramList == null ? 0 : paramList.size();
			if (count != size) {
				throw new IllegalArgumentException("placeholder count (" + count + ") must match param count (" + size
						+ ")");
			}
		}
		// The check runs before either append, so a rejected call leaves the builder unchanged.
		this.sql.append(part);
		this.params.addAll(paramList);
	}

	/**
	 * Retrieves the sql query string representation of this instance.
	 * 
	 * @return The sql query string.
	 */
	public final String getSql() {
		return this.sql.toString();
	}

	/**
	 * Gets the parameter list.
	 * 
	 * @return The parameter list.
	 */
	public final List<SqlParam> getParams() {
		// This is a read-only view, not a copy, so later appends show through it.
		return Collections.unmodifiableList(this.params);
	}

	/**
	 * Calculates a hash code for this instance. The hash code is computed using the hash codes of this instance's
	 * properties: sql and params.
	 */
	@Override
	public final int hashCode() {
		return DeepObjects.hashAll(this.sql, this.params);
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
		final SqlBuilder other = o instanceof SqlBuilder ? (SqlBuilder) o : null;
		return other == null ? false : DeepObjects.deepEquals(this.sql, other.sql)
				&& DeepObjects.deepEquals(this.params, other.params);
	}

	/**
	 * Returns a human-readable representation of this instance.
	 * 
	 *@return {@inheritDoc}
	 */
	@Override
	public final String toString() {
		return this.sql + " " + this.params;
	}

	/**
	 * Renders the sql with any parameters replaced by literal values. OUT parameters are prefixed with {@code '@'}.
	 * Any new lines rendered by the sql builder are removed.
	 * 
	 * @return The rendered SQL.
	 */
	public final String render() {
		// Quoted because '?' is a regex quantifier and the pattern must match the literal
		// character.
		final Matcher matcher = Pattern.compile(Pattern.quote("?")).matcher(this.sql);
		final StringBuffer sb = new StringBuffer();
		int i = 0;
		while (matcher.find()) {
			// If sql holds more '?' than params, this throws IndexOutOfBoundsException.
			final SqlParam sqlp = this.params.get(i);
			final boolean quotesNeeded = needsQuotes(sqlp);
			// OUT params render as a variable name, e.g. value "total" becomes @total, and
			// needsQuotes never quotes them.
			final String prefix = sqlp.getMode().isOutParameter() ? "@" : "";
			final String value = prefix + formatValue(sqlp.getValue());
			// quoteReplacement keeps '$' and '\' in values literal instead of reading them as
			// group references.
			matcher.appendReplacement(sb,
					Matcher.quoteReplacement((quotesNeeded ? "'" : "") + value + (quotesNeeded ? "'" : "")));
			++i;
		}
		matcher.appendTail(sb);
		return StringUtils.trimToNull(sb.toString().replaceAll("\\R", ""));
	}

	private String formatValue(final Object value) {
		final String formattedValue;
		if (value == null) {
			formattedValue = "NULL";
		} else {
			if (value instanceof Date) {
				final Date parsed = (Date) value;
				// A new formatter is made per call because SimpleDateFormat is not thread-safe. It
				// uses the JVM default time zone and drops precision below milliseconds, e.g. for
				// a java.sql.Timestamp.
				formattedValue = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(parsed);
			} else {
				formattedValue = value.toString();
			}
		}

		return formattedValue;
	}

	/*
	 * OUT parameters are never quoted. Of the java.sql.Types values, ROWID, BIT, TINYINT, BIGINT, NULL, DECIMAL,
	 * INTEGER, SMALLINT, FLOAT, REAL, DOUBLE and BOOLEAN are rendered without single quotes. All other types are
	 * surrounded by quotes.
	 */
	private boolean needsQuotes(final SqlParam sqlParam) {
		if (sqlParam.getMode().isOutParameter()) {
			return false;
		}
		boolean needsQuotes = true;
		// Types not listed, such as NUMERIC from SqlParam's Number constructor, VARCHAR or DATE,
		// keep needsQuotes true.
		switch (sqlParam.getSqlType()) {
		case Types.ROWID:
		case Types.BIT:
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.NULL:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.BOOLEAN:
			needsQuotes = false;
			break;
		}
		return needsQuotes;
	}
}
