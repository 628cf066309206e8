package com.ralreza.web.forms;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.server.process.task.QueryDataSourceOutputType;
import com.ralreza.server.process.task.SqlParameterMode;
import com.ralreza.server.process.task.SqlType;
import com.ralreza.util.DatabaseUtils;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * The Class TaskQueryDbForm.
 */
public final class TaskQueryDbForm extends TaskForm {

	private static final long serialVersionUID = 1L;

	/**
	 * Gets supported filter types.
	 * 
	 * @return the map of headerId => FilterType.
	 */
	public static Map<String, ValueType> getFilterTypeMap() {
		// A copy, so adding the aggregate type does not change the map shared with
		// TaskIdentifyFilterForm.
		Map<String, ValueType> filterTypes = new HashMap<String, ValueType>(TaskIdentifyFilterForm.getFilterTypeMap());
		filterTypes.put(ValueType.AGGREGATE_ATTRIBUTE.toString(), ValueType.AGGREGATE_ATTRIBUTE);
		return filterTypes;
	}
 	
	/** The sql query. */
	private String _sql;
	
	/**
	 * The SQL with variables replaced by '?', as produced by the last validation that got past the
	 * required-SQL check.
	 */
	private String _sampleQuery;
	
	/** The database policy. */
	private String _databasePolicy;
	
	/** The single result set compatibility mode. */
	private boolean _singleResultSetCompatibilityMode;
	
	/** The output type. */
	private String _outputType;
	
	/**
	 * A comma-separated list, parsed by getPrefixList.
	 */
	private String _resultSetAttributeKeyPrefixes;
	
	/** The sql values. */
	private List<UiSqlValue> _sqlValues = new ArrayList<UiSqlValue>();
	
	/** The selected sql values. */
	private String[] _selectedSqlValues;

	/** The SQL variable names */
	private List<Pair<String, Integer>> _sqlVariables;
	
	/**
	 * Inner class providing a data model on the UI of SQL parameters and outputs. 
	 */
	public static final class UiSqlValue {
		
		/** The source name. */
		private String _sourceName;
		
		/** The source type. */
		private String _sourceType;
		
		/** The sql type. */
		private String _sqlType;
		
		/** The sql parameter mode. */
		private String _sqlParameterMode;
		
		/** The output attribute name. */
		private String _outputName;
		
		/** is the entry an output only? */
		private boolean _outOnly;
		
		/** is the entry an input only? */
		private boolean _inOnly;

		/** The sql type id. */
		private int _sqlTypeId;
		
		/**
		 * Instantiates a new UI sql value with defaults.
		 */
		public UiSqlValue() {
			//set defaults
			setSqlType(SqlType.VARCHAR.name());
			setSourceType(ValueType.ATTRIBUTE.toString());
		}

		/**
		 * Gets the source name.
		 * 
		 * @return the source name
		 */
		public final String getSourceName() {
			return _sourceName;
		}
		
		/**
		 * Sets the source name.
		 * 
		 * @param sourceName the new source name
		 */
		public final void setSourceName(String sourceName) {
			_sourceName = sourceName;
		}
		
		/**
		 * Gets the source type.
		 * 
		 * @return the source type
		 */
		public final String getSourceType() {
			return _sourceType;
		}
		
		/**
		 * Sets the source type.
		 * 
		 * @param sourceType the new source type
		 */
		public final void setSourceType(String sourceType) {
			_sourceType = sourceType;
		}
		
		/**
		 * Gets the sql type.
		 * 
		 * @return the sql type
		 */
		public final String getSqlType() {
			return _sqlType;
		}
		
		/**
		 * Sets the sql type.
		 * 
		 * @param sqlType the new sql type
		 */
		public final void setSqlType(String sqlType) {
			_sqlType = sqlType;
		}
		
		/**
		 * Gets the sql parameter mode.
		 * 
		 * @return the sql parameter mode
		 */
		public final String getSqlParameterMode() {
			return _sqlParameterMode;
		}
		
		/**
		 * Sets the sql parameter mode.
		 * 
		 * @param sqlParameterMode the new sql parameter mode
		 */
		public final void setSqlParameterMode(String sqlParameterMode) {
			_sqlParameterMode = sqlParameterMode;
		}
		
		/**
		 * Gets the output attribute name.
		 * 
		 * @return the output name
		 */
		public final String getOutputName() {
			return _outputName;
		}
		
		/**
		 * Sets the output attribute name.
		 * 
		 * @param outputName the new output name
		 */
		public final void setOutputName(String outputName) {
			_outputName = outputName;
		}

		/**
		 * Is the entry an output only?
		 * 
		 * @return is it an output only?
		 */
		public final boolean isOutOnly() {
			return _outOnly;
		}
		
		/**
		 * Sets the entry to be an output only.
		 * 
		 * @param outOnly the new out only
		 */
		public final void setOutOnly(boolean outOnly) {
			_outOnly = outOnly;
		}

		/**
		 * Is the entry an input only?
		 * 
		 * @return is it an input only?
		 */
		public final boolean isInOnly() {
			return _inOnly;
		}
		
		/**
		 * Sets the entry to be an input only.
		 * 
		 * @param inOnly the new in only
		 */
		public final void setInOnly(boolean inOnly) {
			_inOnly = inOnly;
		}

		/**
		 * Sets the sql type id.
		 * 
		 * @param sqlTypeId the new sql type id
		 */
		public void setSqlTypeId(int sqlTypeId) {
			_sqlTypeId = sqlTypeId;
		}
		
		/**
		 * Gets the sql type id.
		 * 
		 * @return the sql type id
		 */
		public int getSqlTypeId() {
			return _sqlTypeId;
		}
	}

	/**
	 * Gets the sql statement.
	 * 
	 * @return the sql
	 */
	public final String getSql(){
		return _sql;
	}
	
	/**
	 * Sets the sql statement.
	 * 
	 * @param sql the new sql
	 */
	public final void setSql(String sql){
		_sql = sql;
		
	}

	public String getSampleQuery() {
		return _sampleQuery;
	}

	public void setSampleQuery(String sampleQuery) {
		this._sampleQuery = sampleQuery;
	}

	public List<Pair<String, Integer>> getSqlVariables() {
		return _sqlVariables;
	}

	/**
	 * Replaces each {name} variable in the sql with a "?" placeholder and records
	 * the variable names with their parameter positions.
	 * 
	 * @param sql the sql with variables
	 * @return the sql with placeholders
	 */
	String parseVariableNames(String sql) {
		// Reset on every call, even for null SQL, so the variable list always matches the SQL most
		// recently parsed.
		_sqlVariables = new ArrayList<Pair<String, Integer>>();

		if (sql == null) {
			return null;
		}

		int start = 1;
		int end = 0;
		//find the first variable
		start = sql.indexOf('{', start);

		//no vars, we are done
		if (start == -1) {
			return sql;
		}

		//the next get manipulated, so make sure the original
		//is unmolested
		StringBuilder format = new StringBuilder(sql);

		// Example: "select * from t where a={x} and b={y}" becomes "select * from t where a=? and
		// b=?", with variables (x,0) and (y,1).
		while (start > 0) {
			// The name ends at the first '}' after the '{', so "{a{b}" gives the name "a{b".
			end = format.indexOf("}", start + 1);

			// An unmatched '{' stops parsing. Earlier variables stay replaced and the rest of the
			// text is returned unchanged.
			if (end == -1) {
				//found a "{" with no corresponding "}", not good.
				break;
			}

			//grab the name
			String name = format.substring(start + 1, end);

			//number of placeholders before this variable
			int index = getInsertionPoint(format.toString(), start);

			_sqlVariables.add(new Pair<String, Integer>(name, index));

			//slice it up
			format.delete(start, end + 1);

			//insert the placeholder
			format.insert(start, "?");

			// The search restarts at the new '?', which cannot match '{', so the next variable is
			// found after it.
			start = format.indexOf("{", start);
		}

		return format.toString();
	}

	/**
	 * Counts every '?' before start, including any inside quoted literals.
	 */
	private int getInsertionPoint(String sql, int start) {
		String substring = sql.substring(0, start);
		return StringUtils.countRegexMatches("\\?", substring);
	}

	/**
	 * Gets the database policy.
	 * 
	 * @return the database policy
	 */
	public final String getDatabasePolicy(){
		return _databasePolicy;
	}
	
	/**
	 * Sets the database policy.
	 * 
	 * @param databasePolicy the new database policy
	 */
	public final void setDatabasePolicy(String databasePolicy){
		_databasePolicy = databasePolicy;
	}
	

	/**
	 * Is the single result set compatibility mode enabled?
	 * 
	 * @return is it enabled
	 */
	public final boolean isSingleResultSetCompatibilityMode() {
		return _singleResultSetCompatibilityMode;
	}

	/**
	 * Sets the single result set compatibility mode as enabled.
	 * 
	 * @param singleResultSetCompatibilityMode the new single result set compatibility mode
	 */
	public final void setSingleResultSetCompatibilityMode(boolean singleResultSetCompatibilityMode) {
		_singleResultSetCompatibilityMode = singleResultSetCompatibilityMode;
	}

	/**
	 * Gets the output type.
	 * 
	 * @return the output type
	 */
	public final String getOutputType() {
		return _outputType;
	}
	
	/**
	 * Sets the output type.
	 * 
	 * @param outputType the new output type
	 */
	public final void setOutputType(String outputType) {
		_outputType = outputType;
	}

	/**
	 * Gets the sql values.
	 * 
	 * @return the sql values
	 */
	public final List<UiSqlValue> getSqlValues() {
		return _sqlValues;
	}

	/**
	 * Sets the sql values.
	 * 
	 * @param sqlValues the new sql values
	 */
	public final void setSqlValues(List<UiSqlValue> sqlValues) {
		_sqlValues = sqlValues;
	}
	
	/**
	 * Gets the ui sql value.
	 * 
	 * @param index the index
	 * 
	 * @return the sql value
	 */
	public final UiSqlValue getSqlValue(int index) {
		// Indexed Struts properties can be populated in any order. The list grows with default
		// entries up to the index asked for. A negative index makes get throw.
		if (_sqlValues == null) {
			_sqlValues = new ArrayList<UiSqlValue>();
		}
		
		if (_sqlValues.size() <= index) {
			for (int i=_sqlValues.size(); i<=index; ++i) {
				_sqlValues.add(new UiSqlValue());
			}
		}

		return _sqlValues.get(index);
	}


	/**
	 * Gets the source name.
	 * 
	 * @param index the index
	 * 
	 * @return the source name
	 */
	public final Object getSourceName(int index) {
		return getSqlValue(index).getSourceName();
	}
	
	/**
	 * Sets the source name.
	 * 
	 * @param index the index
	 * @param sourceName the new source name
	 */
	public final void setSourceName(int index, Object sourceName) {
		getSqlValue(index).setSourceName((String)sourceName);
	}

	/**
	 * Gets the source type.
	 * 
	 * @param index the index
	 * 
	 * @return the source type
	 */
	public final Object getSourceType(int index) {
		return getSqlValue(index).getSourceType();
	}
	
	/**
	 * Sets the source type.
	 * 
	 * @param index the index
	 * @param sourceType the new source type
	 */
	public final void setSourceType(int index, Object sourceType) {
		getSqlValue(index).setSourceType((String)sourceType);
	}

	/**
	 * Gets the SQL type.
	 * 
	 * @param index the index
	 * 
	 * @return the sql type
	 */
	public final Object getSqlType(int index) {
		return getSqlValue(index).getSqlType();
	}
	
	/**
	 * Sets the SQL type.
	 * 
	 * @param index the index
	 * @param sqlType the new sql type
	 */
	public final void setSqlType(int index, Object sqlType) {
		getSqlValue(index).setSqlType((String)sqlType);
	}

	/**
	 * Gets the SQL parameter mode.
	 * 
	 * @param index the index
	 * 
	 * @return the sql parameter mode
	 */
	public final Object getSqlParameterMode(int index) {
		return getSqlValue(index).getSqlParameterMode();
	}
	
	/**
	 * Sets the SQL parameter mode.
	 * 
	 * @param index the index
	 * @param sqlParameterMode the new sql parameter mode
	 */
	public final void setSqlParameterMode(int index, Object sqlParameterMode) {
		getSqlValue(index).setSqlParameterMode((String)sqlParameterMode);
	}


	/**
	 * Sets the in only flag
	 * 
	 * @param index the index
	 * @param inOnly the in only flag
	 */
	public final void setInOnly(int index, boolean inOnly) {
		getSqlValue(index).setInOnly(inOnly);
	}

	/**
	 * Sets the out only flag
	 * @param index the index
	 * @param outOnly the out only flag
	 */
	public final void setOutOnly(int index, boolean outOnly) {
		getSqlValue(index).setOutOnly(outOnly);
	}	
	
	/**
	 * Gets the output name.
	 * 
	 * @param index the index
	 * 
	 * @return the output name
	 */
	public final Object getOutputName(int index) {
		return getSqlValue(index).getOutputName();
	}
	
	/**
	 * Sets the output name.
	 * 
	 * @param index the index
	 * @param outputName the new output name
	 */
	public final void setOutputName(int index, Object outputName) {
		getSqlValue(index).setOutputName((String)outputName);
	}

	/**
	 * Sets the selected values.
	 * 
	 * @param values the new selected values
	 */
	public final void setSelectedSqlValues(String[] values) {
		_selectedSqlValues = values;
	}
	
	/**
	 * Gets the selected sql values.
	 * 
	 * @return the selected values
	 */
	public final String[] getSelectedSqlValues() {
		return _selectedSqlValues;
	}
	
	/**
	 * Gets the output type dropdown options. Values are of type {@link QueryDataSourceOutputType}
	 * 
	 * @return the output type dropdown
	 */
	public final List<Pair<String, String>> getOutputTypeDropdown() {
		return WebUtils.getDropdown(QueryDataSourceOutputType.values(), "taskQueryDb.output.");
	}
	
	/**
	 * Gets the source type dropdown. Values are of type {@link ValueType}.
	 * 
	 * @return the source type dropdown
	 */
	public final List<String> getSourceTypeDropdown() {
		
		// A copy of the shared list. Aggregate attributes are offered only when plain attributes
		// are.
		List<String> filterTypes = new ArrayList<String>(TaskIdentifyFilterForm.FILTER_TYPE_DROPDOWN);
		if (filterTypes.indexOf(ValueType.ATTRIBUTE.toString()) != -1) {
			filterTypes.add(ValueType.AGGREGATE_ATTRIBUTE.toString());
		}

		return filterTypes;
	}
	
	/**
	 * Gets the sql type dropdown. Values are of type {@link SqlType}.
	 * 
	 * @return the sql type dropdown
	 */
	public final List<String> getSqlTypeDropdown() {
		List<String> dd = new ArrayList<String>();
		for (SqlType type : SqlType.values()) {
			dd.add(type.name());
		}
		
		return dd;
	}
	
	/**
	 * Gets the sql parameter mode dropdown. Values are of type {@link SqlParameterMode}.
	 * 
	 * @return the sql parameter mode dropdown
	 */
	public final List<String> getSqlParameterModeDropdown() {
		List<String> dd = new ArrayList<String>();
		for (SqlParameterMode mode : SqlParameterMode.values()) {
			dd.add(mode.name());
		}
		
		return dd;
	}

	/**
	 * Gets the database policy dropdown.
	 * 
	 * @return the database policy dropdown
	 */
	public final List<Pair<String,String>> getDatabasePolicyDropdown() {
		return WebUtils.getDropdown(DatabaseManager.getInstance().getDatabasePolicies());
	}
	
	/* (non-Javadoc)
	 * @see org.apache.struts.action.ActionForm#validate(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public final ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		// Errors already attached to the request are included, so they also keep the SQL from
		// being rewritten below.
		ActionErrors errors = WebUtils.getOrCreateErrors(request);

		// Parsed first, so the syntax and statement-type checks see '?' placeholders, not {name}
		// variables.
		String query = parseVariableNames(getSql());
			
		QueryDataSourceOutputType type;
		
		try {
			type = _outputType == null ? QueryDataSourceOutputType.NONE : QueryDataSourceOutputType.valueOf(_outputType);
		}
		catch (IllegalArgumentException e) {
			// An output type name that matches no constant is treated as NONE.
			type = QueryDataSourceOutputType.NONE;
		}
			
		String databasePolicy = getDatabasePolicy();
		

		if (StringUtils.isEmpty(databasePolicy)) {
			errors.add("databasePolicy", new ActionMessage("common.error.required"));
		}

		if (StringUtils.isEmpty(query)) {
			errors.add("sql", new ActionMessage("common.error.required"));
		}
		else {
			try {
				DatabaseUtils.validateSql(query, DatabaseManager.getInstance().getDatabasePolicy(databasePolicy));
			} catch (SQLException e){
				errors.add("sql", new ActionMessage("taskQueryDb.error.syntax", e.getMessage()));
			}
			
			//if a query
			String normalized = query.toLowerCase().replaceAll("\\s", "");
			if (normalized.startsWith("select")) {
				if (QueryDataSourceOutputType.NONE == type) {
					errors.add("outputType", new ActionMessage("taskQueryDb.error.invalidOutputType"));
				}
			}
			else if (normalized.startsWith("delete") || 
				normalized.startsWith("insert") || 
				normalized.startsWith("update") 
				|| normalized.startsWith("create") 
				|| normalized.startsWith("alter")
				|| normalized.startsWith("drop")) {
				if (QueryDataSourceOutputType.NONE != type) {
					errors.add("outputType", new ActionMessage("taskQueryDb.error.invalidOutputType"));
				}
			}

			//look for user quoted '?'
			if (StringUtils.countRegexMatches("'\\?'", query) > 0) {
				errors.add("sql", new ActionMessage("taskQueryDb.error.quotedParameters"));
			}
				
			// Stored even when errors were found, so the placeholder form can be shown alongside
			// them.
			setSampleQuery(query);
		}

		// Key prefixes are checked only for attribute output outside single-result-set
		// compatibility mode.
		if (type == QueryDataSourceOutputType.ATTRIBUTES && !_singleResultSetCompatibilityMode)
		{
			List<String> prefixes = getPrefixList(_resultSetAttributeKeyPrefixes);
			if (prefixes.isEmpty()) {
				errors.add("resultSetAttributeKeyPrefixes", new ActionMessage("taskQueryDb.error.blankPrefix"));
			}
			else 
			{
				for (String rsakp : prefixes)
				{
					// blank prefixes are not allowed
					if (StringUtils.isBlank(rsakp)) {
						errors.add("resultSetAttributeKeyPrefixes", new ActionMessage("taskQueryDb.error.blankPrefix"));
						// One blank-prefix error is enough, however many blank entries there are.
						break;
					}
				}
			}
		}	
			
		// The stored SQL switches from {name} form to '?' form only after a clean validation. On
		// failure the user keeps the text they typed.
		if (errors.isEmpty()) {
			setSql(query);
		}
	
		return errors;
	}

	public final String getResultSetAttributeKeyPrefixes() {
		return _resultSetAttributeKeyPrefixes;
	}

	public final void setResultSetAttributeKeyPrefixes(String resultSetAttributeKeyPrefixes) {
		_resultSetAttributeKeyPrefixes = resultSetAttributeKeyPrefixes;
	}
	public static final List<String> getPrefixList(String resultSetAttributeKeyPrefixes)
	{
		// Empty input gives an empty list. Blank entries become null, so "a, ,b" gives [a, null,
		// b]. split drops trailing empty strings, so "a,b," gives [a, b].
		String[] prefixStringArray = StringUtils.isEmpty(resultSetAttributeKeyPrefixes) ?
				new String[0] : resultSetAttributeKeyPrefixes.split(",");
		List<String> prefixes = new ArrayList<String>();
		
		for (String prefix : prefixStringArray) {
			prefixes.add(StringUtils.trimToNull(prefix));
		}
		
		return prefixes;
	}
}
