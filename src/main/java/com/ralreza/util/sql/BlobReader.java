/*
 * Gives one place for database-independent binary column access: bindParameters maps Java values
 * to JDBC setters, insertBlob prepares, binds and runs a statement with it, and readBytes reads a
 * binary column, with Oracle handled through the Blob API.
 */
package com.ralreza.util.sql;

import com.ralreza.server.database.DatabaseType;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Reads and writes binary columns (BLOBs) the same way on every supported database, and binds
 * statement parameters by their Java type.
 */
public enum BlobReader
{
  /**
   * Single instance; bindParameters is reached through INSTANCE, and the other methods are static.
   */
  INSTANCE;

  /**
   * Binds the values to the statement's parameters in order: byte arrays as binary streams, dates
   * as timestamps, <code>null</code> as SQL NULL, everything else as its object.
   */
  public void bindParameters(final PreparedStatement statement, final Object... values) throws SQLException
  {
    for (int i = 0; i < values.length; i++)
    {
      // JDBC parameters are numbered from 1.
      final int index = i + 1;
      final Object value = values[i];
      if (value == null)
      {
        statement.setObject(index, null);
      }
      else if (value instanceof byte[])
      {
        final byte[] bytes = (byte[]) value;
        // The length tells the driver how many bytes the stream holds.
        statement.setBinaryStream(index, new ByteArrayInputStream(bytes), bytes.length);
      }
      else if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp))
      {
        // Only a plain java.util.Date gets here and becomes a Timestamp with the same
        // milliseconds, keeping its time of day; java.sql.Date and Timestamp already extend Date
        // and go to setObject unchanged.
        statement.setTimestamp(index, new Timestamp(((Date) value).getTime()));
      }
      else
      {
        statement.setObject(index, value);
      }
    }
  }

  /**
   * @return The bytes of the binary column, or <code>null</code> for SQL NULL. Oracle columns are
   * read as BLOBs, the others as plain bytes.
   */
  public static byte[] readBytes(final ResultSet rs, final int column, final DatabaseType type) throws SQLException
  {
    // A null database type takes the plain getBytes path.
    if (type != null && type.isOracle())
    {
      final Blob blob = rs.getBlob(column);
      if (blob == null)
      {
        return null;
      }
      try
      {
        // Blob positions start at 1.
        return blob.getBytes(1L, (int) blob.length());
      }
      finally
      {
        // Frees the blob's resources even when getBytes throws.
        blob.free();
      }
    }
    return rs.getBytes(column);
  }

  /**
   * Runs an insert whose parameters are the given values (see {@link #bindParameters}).
   */
  public static void insertBlob(final Connection connection, final String sql, final Object... values)
    throws SQLException
  {
    // The statement is closed on exit; the connection is left open for the caller.
    try (PreparedStatement statement = connection.prepareStatement(sql))
    {
      INSTANCE.bindParameters(statement, values);
      statement.executeUpdate();
    }
  }
}
