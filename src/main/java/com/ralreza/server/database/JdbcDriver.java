package com.ralreza.server.database;

import com.ralreza.util.EnumUtils;
import com.ralreza.util.IdentifiableEnum;

/**
 * JDBC driver definitions.
 */

public enum JdbcDriver
  implements IdentifiableEnum<JdbcDriver>
{
  
  /**
   * Oracle JDBC Thin driver.
   */
  
  ORACLE  (0, "ojdbc8.jar"),
  
  /**
   * MySQL Connector/J.
   */
  
  MYSQL   (1, "mysql_comp.jar"),
  
  /**
   * IBM DB2 JCC driver.
   */
  
  DB2     (2, "db2jcc4.jar"),
  
  /**
   * jTDS driver (Sybase, SQL Server).
   */
  
  JTDS    (3, "jtds-1.3.1.jar"),
  
  /**
   * Microsoft SQL Server Driver Version 4.0 for SQL Server.
   */
  
  MSJDBC  (4, "sqljdbc4.jar"),
  
  /**
   * MariaDB connector.
   */
  
  MARIADB       (5, "mariadb-java-client-2.3.0.jar"),
  
  /**
   * PostgreSQL connector.
   */
  
  POSTGRESQL    (6, "postgresql-42.2.19.jre7.jar")
  
  ;
  
  /**
   * getById resolves constants by this value through EnumUtils, so every constant needs a distinct
   * id; 0 to 6 are taken.
   */
  private final int _id;
  private final String _fileName;
  
  private JdbcDriver(final int id, final String fileName)
  {
    _id = id;
    _fileName = fileName;
  }
  
  @Override
  public final int getId() {
    return _id;
  }
  
  public final String getFileName() {
    return _fileName;
  }
  
  /**
   * Returns the identifiable object by id.
   * @param id id
   * @return object
   */
  
  public static final JdbcDriver getById(final int id) {
    // Matches on getId(), not ordinal, so reordering the constants leaves lookups unchanged as
    // long as the ids stay the same.
    return EnumUtils.findById(JdbcDriver.class, id);
  }
  
}
