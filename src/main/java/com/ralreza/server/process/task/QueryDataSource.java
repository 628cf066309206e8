package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Processing Task which allows the execution of a SQL statement using a
 * database policy. The results of the statement execution can either be
 * output to the funnel for later processing or set as attributes to
 * the process state which can be used for later processing.
 * <p>
 * The connection details are taken from the named {@link DatabasePolicy}.
 * A collection of {@link SqlValue} supplies one value for each parameter
 * marker in the SQL statement.
 * </p>
 */
@TaskLink(url = QueryDataSource.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/queryDataSource.png")
public class QueryDataSource extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskQueryDb.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	/** The SQL statement.
	 * 
	 * @serial */
	private String _sql;
	/** The name of the database policy to use to perform the query.
	 *
	 */
	private String _databasePolicy;
	/** The method by which to handle the output from the SQL call. */
	private QueryDataSourceOutputType _outputType = QueryDataSourceOutputType.XML;
	/** List of one {@link SqlValue} for each parameter marker ("?")
	 * contained in the SQL statement.
	 * 
	 * @serial */
	private List<SqlValue> _sqlValues;
	/** Identifies whether the single result set compatibility mode flag
	 * has been set.
	 * 
	 * @serial
	 */
	private boolean _singleResultSetCompatibilityModeFlagSet;
	/** Value of the flag which identifies whether or not legacy
	 * single result set processing is enabled. 
	 * 
	 * @serial
	 */
	private boolean _singleResultSetCompatibilityMode;
	/** List of prefixes which allows for isolation of attributes for each
	 * result set. 
	 * 
	 * @serial
	 */
	private List<String> _attributeResultSetPrefixList = new ArrayList<>();
	/** Indicates a database procedure call.  The incoming {@link #getSql() SQL statement} is parsed when
	 * the attribute is set in order to make this determination.
	 */
	private boolean _isProcedureCall;
	/** Indicates a database procedure call has a return value.  The incoming {@link #getSql() SQL statement} is parsed when
	 * the attribute is set in order to make this determination.
	 */
	private boolean _isProcedureCallWithReturnValue;
	/** Value of flag which causes column names to be normalized when output to XML. */
	private boolean _normalizeColumnNames;
	/** Flag to enable backward compatibility.
	 *  @serial
	 */
	private boolean _backwardCompatible;

	/** Constructor.
	 *
	 */
	public QueryDataSource() {
		// The list starts empty, so a new task has no parameter values until they are set. New
		// tasks also default to backward-compatible mode.
		setSqlValues(new ArrayList<SqlValue>());
		_backwardCompatible = true;
	}

	/** Returns the SQL statement to execute.
	 * 
	 * @return The SQL statement to execute.
	 */
	public String getSql() {
		return _sql;
	}

	/** Sets the SQL statement to execute.
	 * 
	 * @param sql The SQL statement to execute.
	 * @see #isProcedureCall(String)
	 * @see #isProcedureCallWithReturnValue(String)
	 */
	public void setSql(final String sql) {
		_sql = sql;
		// A null statement clears both flags, because the parsing helpers cannot take null.
		if (_sql == null) {
			_isProcedureCall = false;
			_isProcedureCallWithReturnValue = false;
		}
		else {
			// The procedure-call flags are worked out only here. Setting _sql any other way would
			// leave them stale.
			_isProcedureCall = isProcedureCall(_sql);
			_isProcedureCallWithReturnValue = isProcedureCallWithReturnValue(_sql);
		}
	}

	/** Returns the name of the database policy to use to execute the query.
	 *
	 * @return The name of the database policy establishing a connection.
	 */
	@DependsOn(type = DatabasePolicy.class)
	public String getDatabasePolicy() {
		return _databasePolicy;
	}

	/** Sets the database policy to use for for the Task to execute.
	 * 
	 * @param policy The name of the database policy which will host the connection needed for the Task to run.
	 */
	public void setDatabasePolicy(final String policy) {
		_databasePolicy = policy;
	}

	@Override
	public final boolean supportsStreaming() {
		return true;
	}

	@Override
	public final String getTaskName() {
		return ResourceBundleWrapper.LOGGING.getString("TL_TASK_QUERY_DATA_SOURCE");
	}

	/** Returns the value of the flag which determines if a single result set
	 * 	compatibility mode is supported. 
	 * 
	 * @return The value of the flag which determines if a single result set
	 *  compatibility mode is supported.
	 */
	public final boolean isSingleResultSetCompatibilityMode() {
		return _singleResultSetCompatibilityMode;
	}

	/** Sets the value of the flag which determines whether to support
	 * 	legacy compatibility single result set processing.
	 * 
	 * @param flag The flag which determines whether to support
	 * 	legacy compatibility single result set processing.
	 */
	public final void setSingleResultSetCompatibilityMode(
			final boolean flag) {
		_singleResultSetCompatibilityMode = flag;
		// A second flag records that the setter ran, so an explicit false can be told apart from
		// never set.
		_singleResultSetCompatibilityModeFlagSet = true;
	}

	/** Returns true if the single result set compatibility mode flag was set. 
	 * 
	 * @return True if the single result set compatibility mode flag was set.
	 */
	public final boolean isSingleResultSetCompatibilityModeFlagSet() {
		return _singleResultSetCompatibilityModeFlagSet;
	}

	/** Sets the flag to normalize column names when encoded in XML.
	 * 
	 * @param flag The flag.
	 */
	public void setNormalizeColumnNames(final boolean flag) {
		_normalizeColumnNames = flag;
	}

	/** Returns the flag to normalize column names when encoded in XML.
	 * 
	 * @return The flag to normalize column names when encoded in XML.
	 */
	public boolean isNormalizeColumnNames() {
		return _normalizeColumnNames;
	}

	/** Describes the operations which may be performed by this task.
	 *
	 * @deprecated this enumeration has been
	 * 	replaced by {@link QueryDataSourceOutputType}, although not a
	 * direct replacement.  Methods dependent on this enum have been
	 * deprecated as well.
	 */
	@Deprecated
	public enum Operation {
		XML, READ_ATTRIBUTES, UPDATE
	}

	/** Sets the operation which will result when the Task is executed.
	 *
	 * @param operation The name of the operation which will result
	 * 	when the Task is executed.
	 * @deprecated the operation which this method sets is now deprecated
	 * 	in favor of {@link #setOutputType(QueryDataSourceOutputType)}.
	 */
	@Deprecated
	public final void setOperation(final Operation operation) {
		final QueryDataSourceOutputType type;
		// A null operation makes the switch throw NullPointerException. UPDATE and any unlisted
		// constant map to NONE.
		switch(operation) {
			case READ_ATTRIBUTES: {
				type = QueryDataSourceOutputType.ATTRIBUTES;
				break;
			}
			case XML: {
				type = QueryDataSourceOutputType.XML;
				break;
			}
			case UPDATE:
			default: {
				type = QueryDataSourceOutputType.NONE;
				break;
			}
		}
		setOutputType(type);
		//mark the task to be saved so the new output type gets persisted.
		setMarkedToBeSaved(true);
	}

	/** Returns the type of output which will be used for the SQL statement execution.
	 * 
	 * @return The type of output for the statement.
	 */
	public final QueryDataSourceOutputType getOutputType() {
		return _outputType;
	}

	/** Sets the type of output which will be used out of the
	 * 	SQL statement execution.
	 * 
	 * @param type The type of output which will result
	 * 	from the SQL statement execution.
	 */
	public final void setOutputType(final QueryDataSourceOutputType type) {
		_outputType = type;
	}

	/** Sets the list of SQL parameter values.
	 * 
	 * @param values Parameter values.
	 */
	public final void setSqlValues(final List<SqlValue> values) {
		// The list is stored as given, not copied. The task is marked for saving if any value is,
		// and this never clears an earlier mark.
		_sqlValues = values;

		//if any value needs saving, the Task is marked to be saved as well.
		if (_sqlValues != null) {
			for(final SqlValue sqlValue : _sqlValues) {
				if (sqlValue.isMarkedToBeSaved()) {
					setMarkedToBeSaved(true);
				}
			}
		}
	}

	/** Returns the list of SQL parameter values.
	 * 
	 * @return SQL parameter values.
	 */
	public final List<SqlValue> getSqlValues() {
		return _sqlValues;
	}

	/** Return the list of prefixes which allows for isolation of attributes
	 * results set.
	 * @return an unmodifiable List containing the attribute result set prefix list
	 * or an empty list if none
	 */
	public final List<String> getAttributeResultSetPrefixList() {
		// A null field yields a new modifiable empty list. Otherwise callers get a read-only view
		// of the stored list.
		return _attributeResultSetPrefixList == null ? new ArrayList<String>() : Collections.unmodifiableList(_attributeResultSetPrefixList);
	}

	/** Sets the list of prefixes which allows for isolation of attributes
	 * results set.
	 * @param list the prefix list to set for this task.
	 */
	public final void setAttributeResultSetPrefixList(final List<String> list) {
		// Null is stored as an empty list, so the display code can join the list without a null
		// check.
		_attributeResultSetPrefixList = list == null ? new ArrayList<String>() : list;
	}

	/** {@inheritDoc} */
	@Override
	public final void execute(final DataFunnel df, final ProcessState state) throws ProcessException {
		// The licence check comes first, so an unlicensed server fails before the policy is looked
		// up or any SQL is built.
		if (!LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.ARCHIVING)) {
			throw new ProcessException(LOGGING.getString("FSP_ARCHIVING_FEATURE_NOT_LICENSED")); //$NON-NLS-1$
		}
		final DatabasePolicy dp = DatabaseManager.getInstance().getDatabasePolicy(getDatabasePolicy());
		//raise an exception if the database policy is disabled.
		if(dp.isEnabled()) {
			final QueryDataTask qdt = new QueryDataTask(dp, this, df, state);
			try {
				// Building the populated SQL reads every IN value, so it is done only when debug
				// logging is on.
				if (SYSTEM_LOG.isDebugEnabled()) {
					final String sql = getPopulatedSqlForLogging(qdt, df, state);
					SYSTEM_LOG.debug("TASK_QUERY_DATA_SOURCE_RUNNING", sql); //$NON-NLS-1$
				}
				StatementRunner.executeWithState(qdt, state);
			}
			catch(SQLException sqle) {
				// The logged SQL comes from getValueForLog, so password values are hidden in the
				// error log and the message as well.
				final String sql = getPopulatedSqlForLogging(qdt, df, state);
				SYSTEM_LOG.error("TASK_QUERY_DATA_SOURCE_EXECUTE_FAILED", sql, sqle); //$NON-NLS-1$
				final String error = LOGGING.getString("TASK_QUERY_DATA_SOURCE_EXECUTE_FAILED", sql); //$NON-NLS-1$
				final ErrorInfo fault = ErrorInfo.serverFault(error);
				fault.setReasonOverride(sqle.getMessage());
				// The driver's message becomes the reason override on the fault carried by the
				// AbortException.
				throw new ProcessException(error, new AbortException(fault, sqle));
			}
		}
		else{
			throw new ProcessException(LOGGING.getString("TASK_QUERY_DATA_SOURCE_DISABLED")); //$NON-NLS-1$
		}
	}

	/** Populates the parameterized values into the SQL string so that the
	 * 	statement can be logged for debugging.
	 *  <p>
	 *  No validation is applied.  If a value is an aggregate value, then its
	 *  comma-separated parts are injected one-by-one into consecutive
	 *  parameter markers.  This is useful for a statement
	 *  like {@code SELECT foo FROM bar WHERE color IN (?);}.
	 *
	 * @param qdt The query to get the SQL statement from.
	 * @param df The DataFunnel to get relevant data from.
	 * @param state The ProcessState which contains relevant process data.
	 * @return A string which populates the values mapped to their respective
	 * 	index's within the SQL statement.
	 */
	public final String getPopulatedSqlForLogging(final QueryDataTask qdt, final DataFunnel df, final ProcessState state) {
		final StringBuilder sb = new StringBuilder();
		//the expanded sql statement.
		final String sql = qdt.getSql();
		//do nothing if there is nothing to substitute.
		if (!sql.contains("?")) { //$NON-NLS-1$
			return sql;
		}
		final List<SqlValue> values = getSqlValues();
		//track the index location here so that the populated sql can be
		//built in pieces.
		int lastIndex = 0;
		// Values are matched to "?" markers in order. With "... c IN (?,?) AND d=?", an aggregate
		// text value "red,blue" and a plain numeric 5, the result is "... c IN ('red','blue') AND
		// d=5".
		for(final SqlValue value : values) {
			int currentIndex = sql.indexOf("?", lastIndex); //$NON-NLS-1$
			// With more values than markers, the extra values are ignored. With fewer, the
			// remaining markers stay as "?" in the appended tail.
			if (currentIndex == -1) {
				//no marker left; the rest of the statement is appended below.
				break;
			}
			sb.append(sql, lastIndex, currentIndex);
			final SqlType type = value.getSqlType();
			//values are taken as at run time, with passwords hidden.
			final String substitute = getValueForLog(df, state, value);
			if (value.getSourceType().isAggregateValue()) {
				// Each comma-separated part takes its own marker. Parts left over once the markers
				// run out are dropped.
				final String[] substitutes = substitute.split(",");
				for(final String s : substitutes) {
					addValue(type, sb, s);
					lastIndex = currentIndex + 1;
					currentIndex = sql.indexOf("?", lastIndex);
					if (currentIndex == -1) {
						break;
					}
					sb.append(sql, lastIndex, currentIndex);
				}
				// lastIndex is left on the next marker, not after it, so the following value finds
				// that same marker first.
				if (currentIndex != -1) {
					//the text up to the next marker has already been appended.
					lastIndex = currentIndex;
				}
			}
			else {
				addValue(type, sb, substitute);
				lastIndex = currentIndex +1;
			}
		}
		//now lastIndex contains the last location where stuff was at.
		if (lastIndex != sql.length()) {
			//be sure that the rest of the string gets factored in
			//(if none was processed, lastIndex is 0).
			sb.append(sql.substring(lastIndex));
		}
		return sb.toString();
	}

	/** Places the parameter value into the end string built by the previous
	 * method.  If the {@link SqlType} that exists at the location is
	 * {@link SqlType#isRepresentableAsStringLiteral() represented as a string literal}
	 * then it will have single quotes surrounding it.
	 *
	 * @param type The type of SQL value as a means to shape the output it was actually set to.
	 * @param sb The {@link StringBuilder} to append the data to.
	 * @param substitute The string to use, which should be the substituting value for the '?'.
	 */
	private void addValue(final SqlType type, final StringBuilder sb, final String substitute) {
		// Only types representable as string literals get quotes. Numbers and similar values go in
		// bare.
		final boolean putBoundaries = type.isRepresentableAsStringLiteral();
		if (putBoundaries) {
			sb.append("'"); //$NON-NLS-1$
		}
		// Embedded quotes are doubled, so O'Brien is logged as 'O''Brien'.
		sb.append(sqlEscape(substitute));
		if (putBoundaries) {
			sb.append("'"); //$NON-NLS-1$
		}
	}

	/** Grabs the relevant Attribute value associated with the SqlValue, with
	 * passwords hidden.
	 *
	 * @param df The DataFunnel from which to grab the attribute from if it is an
	 * 	IN parameter.
	 * @param state The ProcessState of which to grab the attribute from if it is an
	 * 	IN parameter.
	 * @param value The SqlValue to grab.
	 * @return The values based on the place holder or an empty string.
	 */
	private String getValueForLog(final DataFunnel df, final ProcessState state, final SqlValue value) {
		final String substitute;
		// Non-IN parameters have no input value, so they log as empty, or as '' for string-literal
		// types.
		if (value.getSqlParameterMode().isInParameter()) {
			final String sourceName = value.getSourceName();
			substitute = Identify.getValueNoPasswords(value.getSourceType(), sourceName, df, state);
		}
		else {
			substitute = ""; //$NON-NLS-1$
		}
		return substitute;
	}

	/** Gets the escaped string of the given value.
	 *
	 * @param org The value to escape.
	 * @return The given value in escaped form.
	 */
	private String sqlEscape(final String org) {
		String s = org;
		if (s.contains("'")) { //$NON-NLS-1$
			s = s.replaceAll("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return s;
	}

	/** {@inheritDoc} */
	@Override
	public final Map<String,String> getDisplayParameterMap() {
		final Map<String,String> map = super.getDisplayParameterMap();
		final String onErrorKey = LOGGING.getString("TASK_ON_ERROR"); //$NON-NLS-1$
		final String onError = LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()); //$NON-NLS-1$
		map.put(onErrorKey, onError);
		final String sqlKey = LOGGING.getString("TASK_QUERY_DATA_SOURCE_SQL"); //$NON-NLS-1$
		final String databaseNameKey = LOGGING.getString("TASK_QUERY_DATA_SOURCE_NAME"); //$NON-NLS-1$
		final String type = LOGGING.getString("TASK_QUERY_DATA_SOURCE_OUTPUT"); //$NON-NLS-1$
		final String prefixList = LOGGING.getString("TASK_QUERY_DATA_SOURCE_OUTPUT_ATTRIBUTE_RESULT_SET_PREFIX_LIST"); //$NON-NLS-1$
		final String singleResultSetMode = LOGGING.getString("TASK_QUERY_DATA_SOURCE_OUTPUT_LEGACY_MODE"); //$NON-NLS-1$
		final String sqlValuesKey = LOGGING.getString("TASK_QUERY_DATA_SOURCE_SQL_VALUES"); //$NON-NLS-1$
		map.put(sqlKey, getSql());
		String dbN = getDatabasePolicy();
		if (dbN == null) {
			dbN = ""; //$NON-NLS-1$
		}
		map.put(databaseNameKey, dbN);
		map.put(type, LOGGING.getString(_outputType.getMessageKey()));
		if (QueryDataSourceOutputType.ATTRIBUTES == _outputType
				&& !_singleResultSetCompatibilityMode) {
			// Prefixes are shown only for attribute output outside legacy single-result-set mode.
			map.put(prefixList, StringUtils.join(_attributeResultSetPrefixList));
		}
		map.put(singleResultSetMode, LogUtils.yesNo(_singleResultSetCompatibilityMode));

		//display the SqlValue data
		map.put(sqlValuesKey, ""); //$NON-NLS-1$
		for(int i=0; i<_sqlValues.size(); ++i) {
			final SqlValue sqlValue = _sqlValues.get(i);
			// Numbering from 1 ("1. ", "2. ") keeps the keys from each value distinct in the
			// shared map.
			final Map<String,String> sqlValueMap = sqlValue.getDisplayParameterMap((i+1) + ". "); //$NON-NLS-1$
			map.putAll(sqlValueMap);
		}
		return map;
	}

	/** {@inheritDoc} */
	@Override
	public final QueryDataSource clone() {
		final QueryDataSource clone = (QueryDataSource)super.clone();
		// Parameter values are deep-copied and the prefix list is copied, so changes to the clone
		// leave this task untouched.
		clone._sqlValues = _sqlValues == null ? null : DeepObjects.cloneList(_sqlValues);
		clone._attributeResultSetPrefixList = _attributeResultSetPrefixList == null ? new ArrayList<String>() : new ArrayList<>(_attributeResultSetPrefixList);
		return clone;
	}

	/** Returns whether the SQL statement is a database procedure call.
	 *
	 * @return whether the SQL statement is a database procedure call
	 */
	public final boolean isProcedureCall() {
		return _isProcedureCall;
	}

	/** Returns whether the SQL statement is a procedure call with a return value.
	 *
	 * @return whether the SQL statement is a procedure call with a return value.
	 */
	public final boolean isProcedureCallWithReturnValue() {
		return _isProcedureCallWithReturnValue;
	}

	/** Returns 'true' if the SQL statement starts with '{call' or '{?=call', ignoring whitespace and case.
	 *
	 * @param sql The SQL statement
	 * @return 'true' if the SQL statement starts with '{call' or '{?=call', ignoring whitespace and case.
	 */
	public static final boolean isProcedureCall(final String sql) {
		final String filtered = getStringNoWhitespaceLowerCase(sql);
		// Whitespace and case are gone before the match, so "{ ?= CALL p(?) }" becomes
		// "{?=callp(?)}" and matches. ".+" needs at least one character after "call".
		return Pattern.matches("^\\{(\\?=)?call.+$", filtered); //$NON-NLS-1$
	}

	/** Returns 'true' if the SQL statement starts with '{?=call', ignoring whitespace and case.
	 *
	 * @param sql The SQL statement
	 * @return 'true' if the SQL statement starts '{?=call', ignoring whitespace and case.
	 */
	public static final boolean isProcedureCallWithReturnValue(final String sql) {
		final boolean yes;
		if (isProcedureCall(sql)) {
			final String filtered = getStringNoWhitespaceLowerCase(sql);
			// Checking "{?" is enough once the pattern has matched, because only "?=" or "call"
			// can follow the brace.
			yes = filtered.startsWith("{?"); //$NON-NLS-1$
		}
		else {
			yes = false;
		}

		return yes;
	}

	/** Gets the lower case version of the given string, without whitespace.
	 * The SQL statement is filtered to remove all whitespace and then the rest
	 * is converted to lower case.
	 *
	 * @param value The string.
	 * @return All whitespace removed and in lower case.
	 */
	private static final String getStringNoWhitespaceLowerCase(final String value) {
		// Whitespace inside quoted text is stripped too. That is fine because the result is used
		// only to detect a call.
		return value.replaceAll("\\s", "").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Returns the flag value to support backward compatibility.
	 *
	 * @return  the flag value to support backward compatibility
	 */
	public boolean isBackwardCompatible() {
		return _backwardCompatible;
	}

	/** Sets the flag value to support backward compatibility.
	 *
	 * @param flag the flag value to support backward compatibility
	 */
	public void setBackwardCompatible(final boolean flag) {
		_backwardCompatible = flag;
	}
}
