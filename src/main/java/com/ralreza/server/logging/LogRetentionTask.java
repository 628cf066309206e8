/*
 * Deletes compressed log files once they are older than the retention set for their log type. Each
 * run reads the current logging configuration and purges the audit, system, access and AI
 * directories in turn. For each directory it removes files whose names end in "gz" or "zip" and
 * whose name date plus the retention days has passed, logging each removal and then a count. It
 * then deletes the files matched by LogArchiveTask.StaleLockFilter.
 */
package com.ralreza.server.logging;

import com.ralreza.server.XmlServer;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

public class LogRetentionTask extends TimerTask {

	public LogRetentionTask() {
	}
	
	@Override
	public void run() {
		LoggingConfiguration config = LoggingManager.getInstance().getLoggingConfiguration();
		purgeLogs(LogType.AUDIT, config.getAuditMaxTime());
		purgeLogs(LogType.SYSTEM, config.getSystemMaxTime());
		purgeLogs(LogType.ACCESS, config.getAccessMaxTime());
		purgeLogs(LogType.AI, config.getAiMaxTime());
	}

	private void purgeLogs(LogType logType, int maxTime) {
		TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
		Calendar cal = Calendar.getInstance();
		// Captured before the loop, because the loop reuses cal to compute each file's expiry.
		Date today = cal.getTime();
		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
		String dir = logType.getLoggingDir(XmlServer.getBaseDirectory());
		File file = new File(dir);
		File[] staleLogs = file.listFiles(new StaleLogFilter());
		// listFiles returns null when the directory is missing or cannot be read; returning here
		// also skips the lock-file cleanup.
		if (staleLogs == null) {
			return;
		}
		int purgedCount = 0;
		for (File log : staleLogs) {
			Date logDate = LoggingManager.parseLogFileDate(log.getName());
			cal.setTime(logDate);
			// The retention is counted in days from the date parsed out of the file name: with
			// maxTime 30, a file dated day D is deleted only once the current time is strictly
			// after D plus 30 days.
			cal.add(Calendar.DAY_OF_YEAR, maxTime);
			Date expiry = cal.getTime();
			if (today.after(expiry)) {
				log.delete();
				logger.warning("LM_REMOVE_STALE_LOG", new Object[]{logType, format.format(expiry)});
				purgedCount++;
			}
		}
		logger.warning("LM_SUCCEEDED_TO_REMOVE_STALE_LOGS", new Object[]{Integer.toString(purgedCount), logType});
		File[] archives = file.listFiles(new LogArchiveTask.StaleLockFilter());
		for (File archive : archives) {
			archive.delete();
		}
	}
	
	private class StaleLogFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			return pathname.getName().endsWith("gz") || pathname.getName().endsWith("zip");
		}
	}

}
