/*
 * Writes one archived document as a row in the ArchivedDocument table, then one row per metadata
 * entry, then an optional XML blob, all on the connection that DatabaseManager supplies for the
 * document's policy. insert builds and prepares the parent statement and asks for the generated id
 * column. insertDocument runs it, reads the new id, and uses that id as the foreign key for the
 * metadata and XML inserts. Table names are qualified through the policy. String values are cut to
 * the 255-character limits before binding.
 */
package com.ralreza.server.archive;

import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabaseObject;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseSession;
import com.ralreza.server.database.DatabaseType;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.StringUtils;
import com.ralreza.util.sql.BlobReader;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *  Writes archived documents and their meta data to a database.
 */
public final class ArchiveDatabaseWriter extends StatementRunner implements DatabaseSession
{
    /**
     * The three table names and the id column are the base names for every statement built here;
     * qualifyName adds the policy's qualification at build time.
     */
    public static final String xmlTableName = "ArchivedDocumentXml";
    public static final String metaDataTableName = "ArchivedDocumentMetaData";
    public static final String documentTableName = "ArchivedDocument";
    /**
     * These limits are passed to StringUtils.abbreviate before each string is bound, so column
     * sizes and these values must agree.
     */
    public static final int maxNameLength = 255;
    public static final int maxValueLength = 255;
    public static final int maxTypeLength = 255;
    public static final int maxDataTypeLength = 255;
    public static final int maxDescriptionLength = 255;
    public static final String documentIdColumn = "ArchivedDocumentId";
    private final DatabaseType databaseType;

    public ArchiveDatabaseWriter(DatabaseType databaseType)
    {
        this.databaseType = databaseType;
    }

    /**
     * Archives a Document
     *
     * @param dbo   The ArchivedDocument to archive to the database
     * @param state The state of the current operation.
     * @throws DatabaseException if there are any issues with the database
     */
    @Override
    public void insert(DatabaseObject dbo, ProcessState state) throws DatabaseException
    {
        // Any other DatabaseObject type fails here with ClassCastException, which the catch below
        // turns into an ArchiveException.
        final ArchiveDocument document = (ArchiveDocument)dbo;
        final DatabasePolicy policy = document.getDatabasePolicy();
        DatabaseManager manager = DatabaseManager.getInstance();

        try
        {
            manager.execute(policy, connection ->
            {
                // The statement is prepared with the id column name normalized for this writer's
                // databaseType, so the driver can return the generated key from getGeneratedKeys.
                String insert = documentInsertSql(policy);
                if (LOG.isInfoEnabled())
                {
                    LOG.info("ARC_STATEMENT", insert);
                }

                //noinspection JDBCPrepareStatementWithNonConstantString
                PreparedStatement ps = connection.prepareStatement(insert, new String[] {normalizeName(databaseType, documentIdColumn)});

                // Name is the only parameter of the document insert and must be bound before
                // insertDocument runs the statement.
                ps.setString(1, StringUtils.abbreviate(maxNameLength, document.getName(), StringUtils.EMPTY));
                return insertDocument(document, policy, connection, ps);
            }, true, state);
        }
        catch(Exception e)
        {
            // Every failure inside the callback reaches callers as an ArchiveException with the
            // localized message and the original cause, including SQLException and wrapped
            // metadata errors.
            throw new ArchiveException(ResourceBundleWrapper.LOGGING.getString("ARC_EXCEPTION_MESSAGE"), e);
        }
    }

    /**
     * The caller passes a prepared statement with Name already bound. This method closes it in
     * every case and returns the id that the database generated for the new row.
     */
    public long insertDocument(ArchiveDocument document, DatabasePolicy policy, Connection connection, PreparedStatement ps)
            throws SQLException, ArchiveException
    {

        long id;
        try
        {
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys())
            {
                // Only the first generated-key row is read, and its first column becomes the id
                // shared by the metadata and XML rows.
                rs.next();
                id = rs.getLong(1);
            }

            ArchiveEntry[] metaData = document.getMetaData();
            if(metaData != null)
            {
                for(ArchiveEntry li : metaData)
                {
                    try
                    {
                        // The warning is only logged; bindMetaData shortens the value to
                        // maxValueLength when it binds it.
                        if(li.getValue() != null && li.getValue().length() > maxValueLength)
                        {
                            LOG.warning("ARC_TRUNCATE_LIMIT");
                        }
                        insertMetaData(policy, connection, id, li);
                    }
                    catch(Exception e)
                    {
                        // The first entry that fails stops the loop, so later entries and the XML
                        // are not inserted.
                        throw new ArchiveException(ResourceBundleWrapper.LOGGING.getString("ARC_EXCEPTION_MESSAGE"), e);
                    }

                }
            }

            // The XML row is written only after all metadata rows succeed, and only when the
            // document has bytes.
            if(document.getXml() != null)
            {
                insertXml(document.getXml(), policy, connection, id);
            }
        }
        finally
        {
            ps.close();
        }
        return id;
    }

    public void insertMetaData(DatabasePolicy policy, Connection connection, long id, ArchiveEntry li)
            throws SQLException
    {
        String insert = metaDataInsertSql(policy);
        if (LOG.isInfoEnabled())
        {
            LOG.info("ARC_STATEMENT", insert);
        }

        //noinspection JDBCPrepareStatementWithNonConstantString
        PreparedStatement ps = connection.prepareStatement(insert);

        bindMetaData(id, li, ps);
        try
        {
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }

    private void bindMetaData(long id, ArchiveEntry li, PreparedStatement ps) throws SQLException
    {
        // The pre-increment binds parameters 1 to 5 in the same order as the columns in
        // metaDataInsertSql: id, Name, Value, DataType, Description. Change both together.
        int idx = 0;
        ps.setLong(++idx, id);
        ps.setString(++idx, StringUtils.abbreviate(maxNameLength, li.getName(), StringUtils.EMPTY));
        ps.setString(++idx, StringUtils.abbreviate(maxValueLength, li.getValue(), StringUtils.EMPTY));
        ps.setString(++idx, StringUtils.abbreviate(maxDataTypeLength, li.getDataType(), StringUtils.EMPTY));
        ps.setString(++idx, StringUtils.abbreviate(maxDescriptionLength, li.getDescription(), StringUtils.EMPTY));
    }

    /**
     * Produces INSERT INTO <qualified ArchivedDocument> (Name) VALUES (?), with one parameter.
     */
    private final String documentInsertSql(DatabasePolicy policy)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ")
                .append(qualifyName(policy, documentTableName))
                .append(" (Name)")
                .append(" VALUES (?)");

        return sb.toString();
    }

    private final String metaDataInsertSql(DatabasePolicy policy)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ")
                .append(qualifyName(policy, metaDataTableName))
                .append(" ")
                .append(" (ArchivedDocumentId, Name, Value, DataType, Description) ")
                .append("VALUES (?, ?, ?, ?, ?)");

        return sb.toString();
    }

    /////////////////////////////////////////////////////////////////////////
    // inserts a blob
    /////////////////////////////////////////////////////////////////////////
    private final void insertXml(byte[] bytes, DatabasePolicy policy, Connection cursor, long logEventId)
            throws
            SQLException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ")
                .append(qualifyName(policy, xmlTableName))
                .append(" (")
                .append(documentIdColumn)
                .append(", Xml) values (?, ?)");

        // The document id, boxed as a Long, and the raw bytes are handed to BlobReader, which runs
        // the two-parameter statement.
        BlobReader.insertBlob(cursor, sb.toString(), Long.valueOf(logEventId), bytes);
    }

    public DatabaseType getDatabaseType()
    {
        return databaseType;
    }
}
