/*
 * Reads the id, Name and Created columns of every row in the archived-document table named by the
 * policy, with no filter or parameters. Each row becomes an ArchivedDocumentRecord. The database
 * framework runs the statement through the DatabaseQuery base class and hands the result set to
 * consumeRows.
 */
package com.ralreza.server.archive;

import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseQuery;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.util.DatabaseUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ArchivedDocumentQuery extends DatabaseQuery
{
    /**
     * Rows collect across calls to consumeRows. getResults returns this same list, not a copy.
     */
    private final List<ArchivedDocumentRecord> entries = new ArrayList<>();
    public ArchivedDocumentQuery(DatabasePolicy databasePolicy)
    {
        super(databasePolicy, buildSelectSql(databasePolicy));
    }

    private static String buildSelectSql(DatabasePolicy databasePolicy)
    {
        // The column order here must match the read order in consumeRows: id, Name, Created.
        return "SELECT " + ArchiveDatabaseWriter.documentIdColumn + ", Name, Created" +
                " FROM " + StatementRunner.qualifyName(databasePolicy, ArchiveDatabaseWriter.documentTableName);
    }

    @Override
    public void bindParameters(PreparedStatement ps) throws SQLException
    {
        // no params to bind
    }

    /**
     * The returned count covers only this result set. The entries list keeps growing, so running
     * the query twice on one instance yields duplicates in getResults.
     */
    @Override
    public int consumeRows(ResultSet rs) throws SQLException
    {
        int rows = 0;
        while(rs.next())
        {
            rows++;
            int idx = 0;
            entries.add(new ArchivedDocumentRecord(
                    rs.getLong(++idx),
                    rs.getString(++idx),
                    DatabaseUtils.toTimestamp(rs.getTimestamp(++idx).getTime())));
        }
        return rows;
    }

    public List<ArchivedDocumentRecord> getResults()
    {
        return entries;
    }
}
