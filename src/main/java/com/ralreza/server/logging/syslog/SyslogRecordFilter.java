/*
 * Decides on each record from the policy given at construction. The record's log type picks the
 * send flag and the four level flags that apply, and byLevel picks one of those flags by the
 * record's level. AI records are sent or held back as a whole, and any record that is not an
 * FSLogRecord is rejected.
 */
package com.ralreza.server.logging.syslog;

import com.ralreza.server.logging.FSLogRecord;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Lets through the records a syslog policy asks to send: by log type (audit, system, access,
 * AI) and, for audit, system and access, by level. Records that report a failure of a syslog
 * handler are never sent back to syslog.
 */
public class SyslogRecordFilter implements Filter
{
  private final SyslogPolicy policy;

  public SyslogRecordFilter(SyslogPolicy policy)
  {
    this.policy = policy;
  }

  @Override
  public boolean isLoggable(LogRecord record)
  {
    if (!(record instanceof FSLogRecord))
    {
      return false;
    }
    FSLogRecord r = (FSLogRecord) record;
    // Prevents a loop: a record about a syslog failure, sent through syslog, could fail again and
    // log another such record.
    if (r.getErrorManagerType() == FSLogRecord.ErrorManagerType.SYSLOG)
    {
      return false;
    }
    int level = r.getLevel().intValue();
    // Types are checked in the order audit, access, AI; a record that is none of these counts as
    // system.
    if (r.isAudit())
    {
      return policy.isSendAudit() && byLevel(level, policy.isAuditSevere(), policy.isAuditWarning(),
                                             policy.isAuditInfo(), policy.isAuditDebug());
    }
    if (r.isAccessLog())
    {
      return policy.isSendAccess() && byLevel(level, policy.isAccessSevere(), policy.isAccessWarning(),
                                              policy.isAccessInfo(), policy.isAccessDebug());
    }
    if (r.isAiLog())
    {
      return policy.isSendAI();
    }
    return policy.isSendSystem() && byLevel(level, policy.isSystemSevere(), policy.isSystemWarning(),
                                            policy.isSystemInfo(), policy.isSystemDebug());
  }

  private static boolean byLevel(int level, boolean severe, boolean warning, boolean info, boolean debug)
  {
    // Buckets run from the top: SEVERE and above uses the severe flag, WARNING the warning flag,
    // INFO and CONFIG the info flag, and FINE and below the debug flag. Example: INFO is 800,
    // which is below WARNING's 900 but not below CONFIG's 700, so it is sent only when the info
    // flag is set.
    if (level >= Level.SEVERE.intValue())
    {
      return severe;
    }
    if (level >= Level.WARNING.intValue())
    {
      return warning;
    }
    if (level >= Level.CONFIG.intValue())
    {
      return info;
    }
    return debug;
  }
}
