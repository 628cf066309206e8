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
     * Rows collect across calls to readResults. getResults returns this same list, not a copy.
     */
    private final List<log> entries = new ArrayList<>();
    public ArchivedDocumentQuery(DatabasePolicy databasePolicy)
    {
        super(buildSelectSql(databasePolicy));
    }

    private static String buildSelectSql(DatabasePolicy databasePolicy)
    {
        // The column order here must match the read order in readResults: id, Name, Created.
        return "SELECT " + ArchiveDatabaseWriter.documentIdColumn + ", Name, Created" +
                " FROM " + StatementRunner.qualifyName(databasePolicy, ArchiveDatabaseWriter.documentTableName);
    }

    @Override
    public void bindParameters(PreparedStatement ps) throws SQLException
    {
        // no params to bind
    }

    @Override
    public void readResults(ResultSet rs) throws SQLException
    {
        while(rs.next())
        {
            int idx = 0;
            entries.add(new log(
                    rs.getLong(++idx),
                    rs.getString(++idx),
                    DatabaseUtils.toTimestamp(rs.getTimestamp(++idx).getTime())));
        }
    }

    public List<log> getResults()
    {
        return entries;
    }
}
