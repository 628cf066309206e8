/*
 * Moves a database query task between its stored QueryDataSource and the edit form. populateTask
 * copies the SQL, policy, output type and result-set prefixes into the form. It then rebuilds one
 * row per parameter, padded up to the number of '?' markers, and renders a sample query from those
 * rows. saveTask goes the other way: it turns the rows the user kept back into SqlValue objects,
 * records required-name and too-many-values errors, and hands on to the parent save.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.IdentifyHeaderCondition;
import com.ralreza.server.process.task.QueryDataSource;
import com.ralreza.server.process.task.QueryDataSourceOutputType;
import com.ralreza.server.process.task.SqlParameterMode;
import com.ralreza.server.process.task.SqlType;
import com.ralreza.server.process.task.SqlValue;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.util.sql.SqlBuilder;
import com.ralreza.util.sql.SqlParam;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskQueryDbForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

public class TaskQueryDbAction extends AbstractTaskAction {
    /**
     * populateTask and saveTask never touch this flag, so it keeps the value set here or the one
     * the task was stored with.
     */
    @Override
    protected AbstractTask createTask(TaskForm taskForm, ActionErrors actionErrors) throws Exception {
        QueryDataSource task = new QueryDataSource();
        task.setBackwardCompatible(false);
        return task;
    }

    @Override
    public final void populateTask(TaskForm taskForm, ActionErrors actionErrors, HttpServletRequest httpServletRequest, AbstractTask abstractTask) {
        TaskQueryDbForm form = (TaskQueryDbForm) taskForm;
        QueryDataSource queryDataSource = (QueryDataSource) abstractTask;
        // A null task leaves the form untouched. The output type travels by enum name so that
        // saveTask can turn it back with valueOf.
        if (queryDataSource != null) {
            form.setSql(queryDataSource.getSql());
            form.setDatabasePolicy(queryDataSource.getDatabasePolicy());
            form.setSingleResultSetCompatibilityMode(queryDataSource.isSingleResultSetCompatibilityMode());
            form.setOutputType(queryDataSource.getOutputType().name());
            // The prefix list is joined into one form field, and saveTask splits it back with
            // TaskQueryDbForm.getPrefixList.
            form.setResultSetAttributeKeyPrefixes(
                    StringUtils.join((Collection) queryDataSource.getAttributeResultSetPrefixList()));
            populateValuesTable(queryDataSource, form);
            // Runs after populateValuesTable so the sample also reflects the padded rows.
            // A new task has no SQL yet, so it has no sample either.
            form.setSampleQuery(form.getSql() == null ? null : getSampleQuery(form.getSql(), form.getSqlValues()));
        }
    }
    
    /**
     * Builds one SqlParam per row, in row order, including padded empty rows. A row with no mode
     * counts as IN. Rows in an input mode are named by their source name and all other rows by
     * their output name.
     */
    public String getSampleQuery(String sql, List<TaskQueryDbForm.UiSqlValue> vals) {
        SqlBuilder sb = new SqlBuilder();
        List<SqlParam> sqlParams = new ArrayList<>();
        vals.forEach(val -> {
            String tipo = val.getSqlParameterMode();
            SqlParameterMode mode = tipo==null ? SqlParameterMode.IN : SqlParameterMode.valueOf(tipo);
            String name = mode.isInParameter() ? val.getSourceName() : val.getOutputName();
            sqlParams.add(new SqlParam(name, val.getSourceType(), val.getSqlTypeId(), mode));           
        });
        sb.appendWithParams(sql, sqlParams);
        return sb.render();
    }

    @Override
    public final void saveTask(TaskForm taskForm, ActionErrors actionErrors, HttpServletRequest httpServletRequest, TaskList taskList, AbstractTask abstractTask) throws Exception {
        TaskQueryDbForm form = (TaskQueryDbForm) taskForm;
        QueryDataSource queryDataSource = (QueryDataSource) abstractTask;
        if (queryDataSource != null) {
            queryDataSource.setSql(form.getSql());
            queryDataSource.setDatabasePolicy(form.getDatabasePolicy());
            queryDataSource.setSingleResultSetCompatibilityMode(form.isSingleResultSetCompatibilityMode());
            String typ = form.getOutputType();
            // A missing output type is saved as NONE. Any other value must match an enum name
            // exactly, or valueOf throws.
            queryDataSource.setOutputType(typ==null ? QueryDataSourceOutputType.NONE : QueryDataSourceOutputType.valueOf(typ));
            queryDataSource.setAttributeResultSetPrefixList(TaskQueryDbForm.getPrefixList(form.getResultSetAttributeKeyPrefixes()));
            // The task already holds the rebuilt values before any errors from this step are
            // added.
            modifySqlValues(form, queryDataSource, actionErrors);
        }
        super.saveTask(form, actionErrors, httpServletRequest, taskList, abstractTask);            
    }

    /**
     * During the populate operation, attempts to add the right number of dummy rows for the query.  If editing an
     * existing task, the row order in the db will be respected as much as we can, but we cannot delete dummy rows
     * that were not saved to the db.  However, if we run the modify/save operation afterwards, the extra input
     * fields will be persisted.
     */
    private void populateValuesTable(QueryDataSource queryDataSource, TaskQueryDbForm form) {
        // Stored values become form rows in their stored order. The SQL type is kept both by name
        // and by numeric id, and getSampleQuery needs the id.
        List<SqlValue> dbList = queryDataSource.getSqlValues();
        List<TaskQueryDbForm.UiSqlValue> list = new ArrayList<>();
        for (SqlValue sqlVal : dbList) {
            TaskQueryDbForm.UiSqlValue v = new TaskQueryDbForm.UiSqlValue();
            v.setSourceName(sqlVal.getSourceName());
            IdentifyHeaderCondition.ValueType typ = sqlVal.getSourceType();
            v.setSourceType(typ==null ? null : typ.toString());
            SqlType sqlType = sqlVal.getSqlType();
            v.setSqlType(sqlType.name());
            v.setSqlTypeId(sqlType.getSqlTypeId());
            v.setSqlParameterMode(sqlVal.getSqlParameterMode().name());
            v.setOutputName(sqlVal.getOutputName());
            list.add(v);
        }

        //
        // Add a row for each '?' in the query that has no stored value yet.  Known sql variables
        // are inserted at their bind position, padding with empty rows where needed.
        //
        String sql = form.getSql();
        if (!StringUtils.isEmpty((CharSequence) sql)) {
            String pattern = "\\?";      // escape question mark because this is regex
            // Every raw '?' counts, including one inside a string literal.
            int questionMarks = StringUtils.countRegexMatches(pattern, sql);
            // Only a shortfall is filled here; surplus stored rows stay, and modifySqlValues
            // reports them on save.
            int missing = questionMarks - list.size();
            if (missing>0) {
                List<Pair<String, Integer>> sqlVariables = form.getSqlVariables();
                int varIndex = 0;
                // Padding rows also advance i. Example: three '?' markers, no stored rows and one
                // variable a at bind position 2 give missing 3. Padding adds two empty rows and
                // sets i to 2, then a is inserted at index 2. i becomes 3 and the loop stops with
                // three rows.
                for (int i=0 ; i<missing ; ++i) {
                    TaskQueryDbForm.UiSqlValue v = new TaskQueryDbForm.UiSqlValue();
                    if (sqlVariables!=null && varIndex<sqlVariables.size()) {
                        Pair<String, Integer> sqlVar = sqlVariables.get(varIndex++);
                        v.setSourceName(sqlVar.getFirst());
                        v.setSourceType(IdentifyHeaderCondition.ValueType.ATTRIBUTE.toString());
                        Integer bindPosVar = sqlVar.getSecond();
                        if (bindPosVar>list.size()) {
                            while (list.size()<bindPosVar) {
                                list.add(new TaskQueryDbForm.UiSqlValue());
                                ++i;
                            }
                        }
                        // A bind position below the current row count inserts the variable
                        // mid-list and shifts later rows down.
                        list.add(bindPosVar, v);
                    } else {
                        list.add(v);
                    }
                }
            }
        }

        //
        // Check the prefix of the SQL Statement in order to determine which input types the user is
        // allowed to change or simply should consider.
        //
        if (!list.isEmpty()) {
            // In a procedure call the rows stay editable, except that a call with a return value
            // makes the first row out-only. Any other statement makes every row input-only.
            if (QueryDataSource.isProcedureCall(sql)) {
                if (QueryDataSource.isProcedureCallWithReturnValue(sql)) {
                    list.get(0).setOutOnly(true);
                }
            } else {
                for (TaskQueryDbForm.UiSqlValue v : list) {
                    v.setInOnly(true);
                }
            }
        }

        form.setSqlValues(list);
    }

    /**
     * Rows whose index, compared as a string such as "2", appears in the selected list are
     * dropped.
     */
    private void modifySqlValues(TaskQueryDbForm taskQueryDbForm, QueryDataSource queryDataSource, ActionErrors actionErrors) {
        String[] deleteList = taskQueryDbForm.getSelectedSqlValues();
        List<String> deleteCollection = deleteList==null ? Collections.emptyList() : Arrays.asList(deleteList);
        List<TaskQueryDbForm.UiSqlValue> formList = taskQueryDbForm.getSqlValues();
        List<SqlValue> list = new ArrayList<>();
        Map<String, IdentifyHeaderCondition.ValueType> filterTypeMap = TaskQueryDbForm.getFilterTypeMap();
        for (int i=0 ; i<formList.size() ; ++i) {
            TaskQueryDbForm.UiSqlValue v = formList.get(i);
            if (!deleteCollection.contains(String.valueOf(i))) {
                SqlValue sqlValue = new SqlValue();
                sqlValue.setSourceName(v.getSourceName());
                String strSource = v.getSourceType();
                // A source type string missing from the filter map becomes null, just as a null
                // string does.
                sqlValue.setSourceType(strSource==null ? null : filterTypeMap.get(strSource));
                sqlValue.setSqlType(SqlType.valueOf(v.getSqlType()));
                sqlValue.setSqlParameterMode(SqlParameterMode.valueOf(v.getSqlParameterMode()));
                sqlValue.setOutputName(v.getOutputName());
                list.add(sqlValue);

                // The error key uses the form index, not the kept index. So after row 0 is
                // deleted, an empty name in form row 1 is still reported as sourceName[1].
                if (sqlValue.getSqlParameterMode().isInParameter()) {
                    if (StringUtils.isEmpty((CharSequence) sqlValue.getSourceName())) {
                        actionErrors.add("sourceName[" + i + "]", new ActionMessage("common.error.required"));
                    }
                }
            }
        }
        queryDataSource.setSqlValues(list);
        // Having fewer values than '?' markers is allowed here; only a surplus is an error.
        String pattern = "\\?";      // escape question mark because this is regex
        int questionMarks = StringUtils.countRegexMatches(pattern, taskQueryDbForm.getSql());
        if (questionMarks<list.size()) {
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("taskQueryDb.error.tooManySqlValues"));
        }
    }
}
