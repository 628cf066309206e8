package com.ralreza.server.database;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DocIdentificationManager;

/**
 * Base class for database tasks.
 *
 */

public abstract class BaseDatabaseTask
  implements DatabaseObject
{
  
  public static final int DEFAULT_SIZE = 32;
  
  private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
  
  private final String taskId;
  private final PolicyLogConfig logConfig;
  private String referenceName;
  private DatabaseSession processor;
  
  protected BaseDatabaseTask()
  {
    // Captured when the task is constructed, so the task keeps the context that was current at
    // creation even if it is executed later.
    taskId = DocIdentificationManager.getContext();
    logConfig = TypedLogger.getPolicyConfig();
  }
  
  @Override
  public final void execute()
  {
    try
    {
      getProcessor().insert(this, ProcessState.DEFAULT);
      // The success message is logged only after process() returns normally. The level check comes
      // first so the log arguments are not built when fine logging is off.
      if (logger.isFineEnabled() && isLoggable()) {
        logger.fine(getSuccessMessageKey(), getLogArguments());
      }
    } 
    catch (Exception exc) 
    {
      if(isLoggable()) {
        logger.warning("DATABASE_ERROR", exc);
      }
    }
  }
  
  @Override
  public final String getContext() {
    return taskId;
  }
  
  @Override
  public PolicyLogConfig getPolicyConfig() {
    return logConfig;
  }
  
  @Override
  public final void setReferenceName(final String s) {
    referenceName = s;
  }
  
  @Override
  public final String getReferenceName() {
    return referenceName;
  }
  
  @Override
  public final void setProcessor(final DatabaseSession dds) {
    processor = dds;
  }
  
  @Override
  public final DatabaseSession getProcessor() {
    return processor;
  }
  
  @Override
  public DatabasePolicy getDatabasePolicy() {
    return DatabaseManager.getInstance().getDatabasePolicy(getReferenceName());
  }
  
  /**
   * Returns the length of the string.
   * @param s the string for which the length is computed
   * @return the string length, or 0 if the string is null
   */
  
  public static final int lengthOf(final String s)
  {
    int sum = 0;
    if (s != null) {
      sum += s.length();
    }
    return sum;
  }
  
  /**
   * Checks whether this database object is loggable,
   * i.e. whether its execution and errors are written
   * to the log file.
   * @return true if loggable
   */
  
  public boolean isLoggable() {
    // Subclasses that return false silence both the success message and the error warning.
    return true;
  }
  
  @Override
  public Object[] getLogArguments() {
    // A fresh empty array; subclasses override when their log message has placeholders.
    return new Object[0];
  }
  
}
