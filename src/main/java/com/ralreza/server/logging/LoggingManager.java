package com.ralreza.server.logging;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.TimerEventManager;
import com.ralreza.server.XmlServer;
import com.ralreza.server.events.TimeChangeEvent;
import com.ralreza.server.events.TimeChangeListener;
import com.ralreza.server.filter.FilterManager;
import com.ralreza.server.filter.RegexFilterPolicy;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.listener.EventLogs;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.logfilter.ConsoleLogFilter;
import com.ralreza.server.logging.logfilter.LoggingManagerFilter;
import com.ralreza.server.logging.logfilter.SystemLogFilter;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.repository.PreferencesWrapperException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.util.DateHelper;
import com.ralreza.util.DateUtils;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.ConsoleHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.BackingStoreException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Implements TimeChangeListener so a clock change reopens each log under the file name for the new
 * date and reschedules the timer; its managed configuration type is LoggingConfiguration.
 */
@ManagedBy(LoggingConfiguration.class)
public final class LoggingManager implements TimeChangeListener {
	
	/**
	 * Date part of every log file name, giving names like audit_MM_dd_yyyy.xml; parseLogFileDate
	 * reads it back from just after the first underscore.
	 */
	private static final String datePattern = "MM_dd_yyyy";
	public static final int retentionDays = 30;
	/**
	 * Works out to 23 hours plus 30 minutes: 82,800,000 ms + 1,800,000 ms = 84,600,000 ms.
	 */
	public static final long rotationPeriodMillis = TimeUnit.HOURS.toMillis(TimeUnit.DAYS
			.toHours(1) - 1)
			+ TimeUnit.MINUTES.toMillis(2 * 15);	
	public static final String xmlSuffix = "xml"; 
	public static final String gzSuffix = "gz";
	public static final String zipSuffix = "zip";
	public static final String configName = "config";	
	/**
	 * Passed to each LogFile as its file count when createFileHandler builds a handler.
	 */
	public static final int fileCount = 1; 
	public static final int maxBackups = 5;	
	/**
	 * Describes five characters, each a decimal digit or an uppercase letter A to F, so 0A1F3 fits
	 * and 0a1f3 does not.
	 */
	public static final String messageCodeRegex = "(\\d|[A-F]){5}";	
	public static final int messageCodeLength = 5;	
	/**
	 * True only when the JVM system property com.ralreza.server.logging.jdk is set to true;
	 * otherwise getInstance switches the JDK root logger off.
	 */
	private static final boolean useJdkLogging = Boolean.getBoolean("com.ralreza.server.logging.jdk");

	/**
	 * Shared and not thread-safe, so getLogFileName and parseLogFileDate both format and parse
	 * inside a synchronized block on this object.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
	/**
	 * Used only for formatMessage, which renders a record's message with its parameters before
	 * regex matching.
	 */
	private static final Formatter formatter = new SimpleFormatter();	
	public static final String backupSuffix = ".bak";
	
	/**
	 * Recreated by scheduleTasks; scheduleFileTask assumes it is already set, which the
	 * constructor's call to scheduleTasks ensures.
	 */
	private Timer timer;	
	private LogFile systemHandler;
	/**
	 * Outer wrapper around the system file handler, plain or compressed; flushSystemLog and
	 * PushThread flush through it rather than through systemHandler.
	 */
	private WrappedHandler systemWrapper;
	private LogFile auditHandler;
	private LogFile accessHandler;
	private LogFile aiHandler;
	/**
	 * Raw console handler, kept so updateLevels can set its level and flushAll can flush it; the
	 * loggers hold it wrapped in a CompressedHandler.
	 */
	private ConsoleHandler consoleHandler;

	
	private final TypedLogger auditLogger;
	private final TypedLogger systemLogger;
	private final TypedLogger accessLogger;
	private final TypedLogger aiLogger;
	
	/**
	 * Guarded by the synchronized getInstance; the reload listener and PushThread reach the
	 * manager's state through it.
	 */
	private static LoggingManager instance;

	/**
	 * Null until first read by getLoggingConfiguration or openLogHandler, and set back to null by
	 * the reload listener to force a fresh load.
	 */
	private LoggingConfiguration configuration;
	
	/**
	 * logLevel is the level requested through setLogLevel; effectiveLevel is the lowest level
	 * currently in force and is applied to the console handler.
	 */
	private Level logLevel = Level.INFO;
	private Level effectiveLevel = Level.INFO;
	
	/**
	 * Maps a policy-qualified message code to whether it starts with a configured error-code
	 * prefix; cleared on every updateLevels so new prefix lists take effect.
	 */
	private final Map<String, Boolean> messageCodeCache = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Builds the four loggers before starting the timer tasks and the flush thread, then registers
	 * LoggingConfigStore for LoggingConfiguration with the managed object registry. No file
	 * handlers exist yet; they appear only after reopenLogs or openLogHandler runs.
	 */
	private LoggingManager() {
		auditLogger = new TypedLogger(createLogger(LogType.AUDIT), LogType.AUDIT);
		
		systemLogger = new TypedLogger(createLogger(LogType.SYSTEM), LogType.SYSTEM);
		
		accessLogger = new TypedLogger(createLogger(LogType.ACCESS), LogType.ACCESS);
		
		aiLogger = new TypedLogger(createLogger(LogType.AI), LogType.AI);
		
		scheduleTasks();
		
		new PushThread().start();
		
		ManagedObjectRegistry.getInstance().register(LoggingConfiguration.class,
				new LoggingConfigStore());
	}
	
	/**
	 * Recognises a console handler only in the CompressedHandler wrapping that
	 * installConsoleHandler gives it; a bare ConsoleHandler returns false.
	 */
	public static boolean isConsoleHandler(Handler handler) {
		if (handler instanceof CompressedHandler)
			return ((CompressedHandler) handler).getHandler() instanceof ConsoleHandler;
		
		return false;
	}
	
	/**
	 * Unwraps WrappedHandler and CompressedHandler layers recursively, so
	 * WrappedHandler(CompressedHandler(LogFile)) counts as a file handler.
	 */
	public static boolean isFileHandler(Handler handler) {
		if (handler instanceof LogFile)
			return true;
		
		if (handler instanceof WrappedHandler)
			return isFileHandler(((WrappedHandler) handler).getHandler());
		
		if (handler instanceof CompressedHandler)
			return isFileHandler(((CompressedHandler) handler).getHandler());
		
		return false;
	}

	public boolean isEventNeeded(ProcessState req) {
		return getLoggingConfiguration().isEventNeeded(req);
	}
	
	
	/**
	 * Parent handlers are turned off so records reach only the handlers this class attaches, not
	 * those of the root logger.
	 */
	private Logger createLogger(LogType logType) {
		Logger logger = Logger.getLogger(logType.getLogName());
		logger.setUseParentHandlers(false);
		return logger;
	}

	/**
	 * Synchronized lazy singleton: the first call builds the instance, silences the JDK root
	 * logger unless the jdk property is set, silences the log4j root logger, and registers a
	 * reload listener. That listener flushes pending output, drops the cached configuration,
	 * reloads it from preferences and reapplies levels, auditing before and after.
	 */
	@ManagedOperation
	public static synchronized LoggingManager getInstance() {
		if (instance == null) {
			instance = new LoggingManager();
			
			if (!useJdkLogging)
				Logger.getLogger("").setLevel(Level.OFF);
			
			org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.OFF);
			
			ConfigurationManager.getInstance().addReloadListener(event -> {
				instance.auditLogger.info("LM_RELOAD");
				
				instance.flushAll();
				
				// Clearing the field first makes getLoggingConfiguration read preferences again
				// instead of returning the old object.
				instance.configuration = null;
				
				LoggingConfiguration managedObject = instance.getLoggingConfiguration();
				
				instance.updateLevels(managedObject);
				
				instance.auditLogger.info("ABSMGR_ADD_OBJECT",
						new String[] { ManagedObjectUtil.describeWithName(managedObject),
								ManagedObjectUtil.getParameterSummary(managedObject) });
			});
		}
		
		return instance;
	}	
	
	public TypedLogger getSystemLogger() {
		return systemLogger;
	}
	

	public TypedLogger getAuditLogger() {
		return auditLogger;
	}
	

	public TypedLogger getAccessLogger() {
		return accessLogger;
	}
	

	public TypedLogger getAiLogger() {
		return aiLogger;
	}
	

	/**
	 * Records the requested level and lowers loggers to it; applyLogLevel never raises a logger,
	 * so setting SEVERE leaves a logger at INFO untouched.
	 */
	public void setLogLevel(Level level) {
		logLevel = level;
		applyLogLevel(level);
	}
	

	private void applyLogLevel(Level level) {
		int levelInt = level.intValue();
		
		// Example: FINE (500) against a logger at INFO (800) sets that logger to FINE, while
		// WARNING (900) leaves it at INFO; effectiveLevel takes the argument in both cases.
		if (levelInt < auditLogger.getLevel().intValue())
			auditLogger.setLevel(level);
		
		if (levelInt < systemLogger.getLevel().intValue())
			systemLogger.setLevel(level);
		
		if (levelInt < accessLogger.getLevel().intValue())
			accessLogger.setLevel(level);
		
		if (levelInt < aiLogger.getLevel().intValue())
			aiLogger.setLevel(level);
		
		effectiveLevel = level;
	}
	

	/**
	 * Removes any console handler installed earlier from all four loggers, then attaches the new
	 * one wrapped in CompressedHandler so isConsoleHandler can find it on the next call. It starts
	 * at logLevel, and updateLevels later sets it to effectiveLevel.
	 */
	public void installConsoleHandler() {
		ConsoleHandler ch = new ConsoleHandler();
		ch.setLevel(logLevel);
		ch.setFormatter(new AnsiLogFormatter());
		ch.setFilter(new ConsoleLogFilter());
				
		forEachHandler(LoggingManager::isConsoleHandler);
		Handler handler = new CompressedHandler(ch);
		addHandler(handler);
		consoleHandler = ch;
	}
	

	private void copyConfigurationFile() {
		String configDirectory = XmlServer.getConfigDirectory();
		
		File configurationFile = new File(configDirectory, "config.properties");
		File defaultFile = new File(configDirectory, "config.default");
		
		try {
			// config.properties is replaced with a copy of config.default only when both files
			// exist; if either is missing nothing changes, and a copy failure is logged as a
			// warning.
			if (configurationFile.exists())
				if (defaultFile.exists()) {
					configurationFile.delete();					
					FileUtils2.copyFile(defaultFile, configurationFile);
				}
		} catch (IOException e) {
			String fileName = configurationFile.getName();
			systemLogger.warning("LM_FAILED_TO_COPY_CONFIGURATION_FILE", fileName);
		}
	}
	

	/**
	 * Opens fresh file handlers for all four logs under the given base directory, then reapplies
	 * the configured levels, compression wrappers and backup settings to them.
	 */
	public void reopenLogs(String baseDirectory) {
		openLogHandler(baseDirectory, LogType.AUDIT);
		openLogHandler(baseDirectory, LogType.SYSTEM);
		openLogHandler(baseDirectory, LogType.ACCESS);
		openLogHandler(baseDirectory, LogType.AI);
		
		updateLevels(configuration);
	}
	

	/**
	 * Loads the configuration if needed, removes every file handler from the type's logger and
	 * closes the old one, then opens a handler for today's file. If creation fails it returns
	 * early, leaving that logger with no file handler. Audit and system handlers are compressed
	 * when the configuration says so, the system one is also wrapped, and an unknown type throws
	 * IllegalArgumentException.
	 */
	void openLogHandler(String baseDirectory, LogType logType) {
		if (configuration == null) {
			configuration = getLoggingConfiguration();
		}
		if (LogType.AUDIT == logType) {
			detachAndClose(auditHandler, auditLogger);
			auditHandler = createFileHandler(logType, baseDirectory, new LoggingManagerFilter(this),
					Level.parse(configuration.getAuditLogLevel()), configuration.getLogFileSize());
			if (auditHandler == null)
				return;
			
			Handler handler = configuration.isCompressLogRecords() ? new CompressedHandler(auditHandler)
					: auditHandler;
			
			auditLogger.addHandler(handler);
		} else if (LogType.SYSTEM == logType) {
			detachAndClose(systemHandler, systemLogger);
			systemHandler = createFileHandler(logType, baseDirectory, new SystemLogFilter(),
					Level.parse(configuration.getSystemLogLevel()), configuration.getLogFileSize());
			if (systemHandler == null)
				return;
			
			Handler handler = configuration.isCompressLogRecords() ? new CompressedHandler(
					systemHandler) : systemHandler;

			// Stored separately so PushThread and flushSystemLog flush the same outer handler the
			// system logger uses.
			systemWrapper = new WrappedHandler(handler);
			systemLogger.addHandler(systemWrapper);
			
		} else if (LogType.ACCESS == logType) { 
			detachAndClose(accessHandler, accessLogger);
			accessHandler = createFileHandler(logType, baseDirectory, new LoggingManagerFilter(this),
					Level.parse(configuration.getAccessLogLevel()), configuration.getLogFileSize());
			if (accessHandler == null)
				return;
			
			accessLogger.addHandler(accessHandler);
		} else if (LogType.AI == logType) {
			detachAndClose(aiHandler, aiLogger);
			aiHandler = createFileHandler(logType, baseDirectory, 
					new LoggingManagerFilter(this),
					Level.parse(configuration.getAiLogLevel()), configuration
							.getLogFileSize());
			if (aiHandler == null)
				return;
			
			aiLogger.addHandler(aiHandler);
		} else {
			throw new IllegalArgumentException("Illegal log name: " + logType);
		}
	}
	

	/**
	 * A null handler means the log was never opened, so nothing is removed or closed; otherwise
	 * all file-backed handlers, wrapped or not, leave the logger before the old file is closed.
	 */
	private void detachAndClose(LogFile handler, TypedLogger logger) {
		if (handler != null) {
			filterHandlers(LoggingManager::isFileHandler, logger);
			handler.close();
		}
	}

	/**
	 * Returns null for a type whose handler was never opened or failed to open.
	 */
	public LogFile getLogHandler(LogType logType) {
		LogFile logHandler = null;
		
		if (logType == LogType.SYSTEM)
			logHandler = systemHandler;
		else if (logType == LogType.AUDIT)
			logHandler = auditHandler;
		else if (logType == LogType.ACCESS)
			logHandler = accessHandler;
		else if (logType == LogType.AI)
			logHandler = aiHandler;
		
		return logHandler;
	}
	

	public static String getCurrentLogFileName(LogType logType) {
		return getLogFileName(logType, new Date());
	}

	/**
	 * Builds logName_MM_dd_yyyy.xml from the given date, holding the lock because the shared
	 * SimpleDateFormat is not thread-safe.
	 */
	public static String getLogFileName(LogType logType, Date date) {
		String logFileName;
		synchronized (dateFormat) {
			logFileName = logType.getLogName().concat("_" + dateFormat.format(date) + "."
					+ xmlSuffix);
		}
		return logFileName;		
	}

	/**
	 * Parses from just after the first underscore, ignoring trailing text such as the .xml or .gz
	 * suffix, and returns null if no date parses there; with no underscore, indexOf gives -1 and
	 * parsing starts at position 0.
	 */
	public static Date parseLogFileDate(String filename) {
		Date parse;
		synchronized (dateFormat) {
			parse = dateFormat.parse(filename, new ParsePosition(filename.indexOf("_") + 1));
		}
		return parse;
	}

	/**
	 * Builds the type's logging directory, a separator and today's file name, creating missing
	 * parent directories. Returns null after a warning if the LogFile cannot be opened; otherwise
	 * sets the level, a LogFileFormatter, UTF-8 encoding and the filter when one is given.
	 */
	private LogFile createFileHandler(LogType logType, String baseDirectory, Filter filter,
			Level level, long logFileSize) {
		StringBuilder fileName = new StringBuilder();
		
		fileName.append(logType.getLoggingDir(baseDirectory));
		fileName.append(File.separator);
		fileName.append(getCurrentLogFileName(logType));
		
		LogFile handler = null;
		try {
			String logFileName = fileName.toString();
			
			File logFile = new File(logFileName);
			File dir = logFile.getParentFile();

			if (!dir.exists())
				dir.mkdirs();
			
			handler = new LogFile(logFileName, logFileSize, fileCount, true);
			
		} catch (IOException e) {
			systemLogger.warning("LM_FAILED_TO_CREATE_LOG_FILE_HANDLER", e);
		}

		if (handler != null) {
			handler.setLevel(level);
			handler.setFormatter(new LogFileFormatter());
			
			try {
				handler.setEncoding("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			if (filter != null)
				handler.setFilter(filter);
		}
		
		return handler;
	}
	

	/**
	 * Returns null when listFiles gives null, as for a missing directory, and otherwise one
	 * LogFileName per file that LogFileFilter accepts.
	 */
	public LogFileName[] listLogFiles(String baseDirectory, LogType logType) {
		LogFileName[] logNames = null;
		
		File dir = new File(logType.getLoggingDir(baseDirectory));
		File[] files = dir.listFiles(new LogFileFilter());
		if (files != null) {
			logNames = new LogFileName[files.length];
			for (int i = 0; i < files.length; i++) {
				logNames[i] = new LogFileName(files[i]);
			}			
		}
		return logNames;
	}
	
	@ManagedOperation
	public final void modifyLoggingConfiguration(LoggingConfiguration newConfig) {		
		applyConfiguration(newConfig);
	}

	/**
	 * Stores and persists the new configuration before updating levels, moves dependency
	 * registrations from the old object to the new one, and audits the change with a parameter
	 * diff. On the first call oldConfig can be null, and then no dependencies are unregistered.
	 */
	public void applyConfiguration(LoggingConfiguration newConfig) {
		LoggingConfiguration oldConfig = configuration;
		
		this.configuration = newConfig;
		
		saveConfiguration(configuration);
		updateLevels(configuration);
		
		DependencyManager manager = DependencyManager.getInstance();
		
		if (oldConfig != null) {
			manager.unregisterDependencies(oldConfig);
		}
		manager.registerDependencies(configuration);

		auditLogger.info("ABSMGR_MODIFY_OBJECT", new String[] {
				ManagedObjectUtil.describeWithName(newConfig),
				ManagedObjectUtil.compareParameterMaps(oldConfig, newConfig) });
	}
	
	/**
	 * Flushes first so records already accepted are written before settings change. Each logger
	 * gets the lower of its own configured level and the global one; for example audit WARNING
	 * (900) with global INFO (800) gives INFO.
	 */
	void updateLevels(LoggingConfiguration newConfig) {
		flushAll();
		
		Level global = Level.parse(newConfig.getGlobalLogLevel());
		
		Level audit = Level.parse(newConfig.getAuditLogLevel());
		Level adjAudit = minLevel(audit, global);
		auditLogger.setLevel(adjAudit);
		
		Level system = getSystemLevel(newConfig);
		Level adjSystem = minLevel(system, global);
		systemLogger.setLevel(adjSystem);
		
		Level access = Level.parse(newConfig.getAccessLogLevel());
		Level adjAccess = minLevel(access, global);
		accessLogger.setLevel(adjAccess);
		
		Level ai = Level.parse(newConfig.getAiLogLevel());
		Level adjAi = minLevel(ai, global);
		aiLogger.setLevel(adjAi);
		
		// Lowest of the audit, system, access, global and requested levels; the console handler is
		// set to it so it shows what any of those allows.
		effectiveLevel = minLevel(minLevel(minLevel(minLevel(audit, system), access), global),
				logLevel);
		
		boolean compress = newConfig.isCompressLogRecords();
		boolean doBackups = newConfig.isBackupLogs();
		
		// Only the audit and system handlers are switched between plain and compressed form here;
		// access and AI handlers keep the form openLogHandler gave them.
		if (auditHandler != null) {
			auditHandler.setLevel(adjAudit);
			auditHandler.setFileSizeLimit(newConfig.getLogFileSize());
			detachHandler(auditLogger, auditHandler, compress);
			auditHandler.setBackupEnabled(doBackups);
		}
		if (systemHandler != null) {
			// The system file handler is held at FINE whatever the configuration says, leaving the
			// system logger's level and SystemLogFilter to decide what is written.
			systemHandler.setLevel(Level.FINE);
			systemHandler.setFileSizeLimit(newConfig.getLogFileSize());
			systemHandler.setBackupEnabled(doBackups);
			detachHandler(systemLogger, systemHandler, compress);
		}
		if (accessHandler != null) {
			accessHandler.setLevel(adjAccess);
			accessHandler.setFileSizeLimit(newConfig.getLogFileSize());
			accessHandler.setBackupEnabled(doBackups);
		}
		if (aiHandler != null) {
			aiHandler.setLevel(adjAi);
			aiHandler.setFileSizeLimit(newConfig.getLogFileSize());
			aiHandler.setBackupEnabled(doBackups);
		}
		if (consoleHandler != null) {
			consoleHandler.setLevel(effectiveLevel);
		}
		
		// Error-code prefixes may have changed, so cached prefix decisions are discarded.
		clearMessageCodeCache();
	}
	

	// Swaps the logger's handler for the given file between its plain and compressed form,
	// keeping an outer WrappedHandler if there was one.
	private void detachHandler(TypedLogger logger, LogFile logFile, boolean compress) {
		Handler[] thisTypeHandlers = logger.getHandlers();
		
		for (Handler handler : thisTypeHandlers) {
			Handler wrapped = handler;
			boolean wrapper = false;
			
			if (handler instanceof WrappedHandler) {
				wrapper = true;
				wrapped = ((WrappedHandler) handler).getHandler();
			}
			
			// In compress mode, an existing compressed wrapper of this file means nothing to do,
			// and a plain one is replaced by a compressed one.
			if (compress) {
				if (wrapped instanceof CompressedHandler) {
					Handler f = ((CompressedHandler) wrapped).getHandler();
					
					if (f.equals(logFile))
						break;
				} else if (wrapped.equals(logFile)) {
					logger.removeHandler(handler);
					Handler compressedHandler = new CompressedHandler(logFile);
					// wrapHandler restores the outer WrappedHandler layer when the removed handler
					// had one.
					logger.addHandler(wrapHandler(wrapper, compressedHandler));
					break;
				}
			} else if (wrapped instanceof CompressedHandler) {
				Handler f = ((CompressedHandler) wrapped).getHandler();
				
				if (f.equals(logFile)) {
					logger.removeHandler(handler);
					logger.addHandler(wrapHandler(wrapper, logFile));
					break;
				}
			} else if (wrapped.equals(logFile)) {
				break;
			}
		}
	}

	private Handler wrapHandler(boolean wrap, Handler handler) {
		return wrap ? new WrappedHandler(handler) : handler;
	}

	public void clearMessageCodeCache() {
		messageCodeCache.clear();
	} 
	
	/**
	 * Returns the level with the smaller integer value, the more verbose one, and the left one on
	 * a tie; minLevel(FINE, INFO) gives FINE because 500 < 800.
	 */
	private Level minLevel(Level left, Level right) {
		return Math.min(left.intValue(), right.intValue()) == left.intValue() ? left : right;
	} 

	/**
	 * With override enabled and error-code filtering off, the system level is lowered to at most
	 * FINE, so a configured INFO becomes FINE; otherwise the configured level is used as is.
	 */
	private Level getSystemLevel(LoggingConfiguration newConfig) {
		Level level;
		
		if (newConfig.isLogLevelOverrideEnabled() && !newConfig.isFilterErrorCodes()) {
			level = Level.parse(newConfig.getSystemLogLevel());
			level = minLevel(level, Level.FINE);
		} else
			level = Level.parse(newConfig.getSystemLogLevel());

		return level;
	}
	

	/**
	 * Loads once and caches. Stored values are read only when the logging preferences node has
	 * exactly one child; otherwise, or if reading fails, a new LoggingConfiguration's defaults
	 * stand. A configuration flagged for saving is written back at once, SSL debug handling runs,
	 * and dependencies are registered.
	 */
	@ManagedOperation
	public LoggingConfiguration getLoggingConfiguration() {
		if (configuration == null) {
			PreferencesWrapper prefs = new PreferencesWrapper(this).childNode("logging");
			
			configuration = new LoggingConfiguration();
			
			try {
				if (prefs.getChildNames().length == 1)
					prefs.getManagedObject(configuration);
			} catch (PreferencesWrapperException | BackingStoreException e) {
				systemLogger.severe("LM_FAILED_TO_RETRIEVE_CONFIG", e);
			}
			
			if (configuration.isMarkedToBeSaved()) {
				configuration.setMarkedToBeSaved(false);
				saveConfiguration(configuration);
			}
			
			handleSslDebug(configuration);
			DependencyManager.getInstance().registerDependencies(configuration);
		}
		return configuration;
	}
	

	/**
	 * Cancels any previous timer so a reschedule after a clock change does not run tasks twice.
	 * The daemon timer runs retention and rotation once a day from DateHelper.tomorrow() and the
	 * startup task once, five minutes from now.
	 */
	synchronized void scheduleTasks() {
		if (timer != null)
			timer.cancel();
		
		timer = new Timer("Logging Manager", true);
		
		LogRetentionTask retentionTask = new LogRetentionTask();
		timer.schedule(retentionTask, DateHelper.tomorrow(), TimeUnit.DAYS.toMillis(1));
		
		LogRotationTask rotationTask = new LogRotationTask();
		timer.schedule(rotationTask, DateHelper.tomorrow(), TimeUnit.DAYS.toMillis(1));
		
		StartupTask startupTask = new StartupTask();
		timer.schedule(startupTask, TimeUnit.MINUTES.toMillis(5));
	}

	/**
	 * Runs a backup of the given file on the timer thread as soon as it is free; needs the timer
	 * created by scheduleTasks.
	 */
	synchronized void scheduleFileTask(File file) {
		LogFileBackupTask backupTask = new LogFileBackupTask(file);
		timer.schedule(backupTask, 0);
	}	
	
	/**
	 * True from 00:00 to 00:04 local time, that is hour 0 with minute below 5.
	 */
	public static boolean isMidnight() {
		Calendar cal = Calendar.getInstance();
		
		return cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) < 5;
	}
	

	public boolean publishIfEnabled(FSLogRecord record) {
		boolean enabled;
		PolicyLogConfig policyLogConfig = record.getPolicyLogConfig();
		
		if (policyLogConfig != null && policyLogConfig.isEnabled())
			enabled = record.getLevel().intValue() >= policyLogConfig.getCachedLogLevel();
		else {
			LoggingConfiguration loggingConfiguration = getLoggingConfiguration();
			enabled = record.getLevel().intValue() >= Level.parse(loggingConfiguration.getSystemLogLevel()).intValue();
		}
		
		enabled = applyPolicyFilters(enabled, record);
		
		if (enabled)
			obfuscateRecord(record);
		
		return enabled;
	}	
	
	/**
	 * Message-code filtering runs when codes are logged and either the record already passed or
	 * code filtering is off, so a code can still let a rejected record in. Otherwise an accepted
	 * record only gets regex replacement and the enabled flag comes back unchanged.
	 */
	public boolean applyPolicyFilters(boolean enabled, FSLogRecord rec) {
		boolean logCodes;
		boolean filterCodes;
		List<String> errorCodes;
		String match;
		boolean policyFilter = enabled;
		String policyName = null;
		int policyType = 0;
		LoggingConfiguration loggingConfiguration;
		
		PolicyLogConfig policyLogConfig = rec.getPolicyLogConfig();
		if (policyLogConfig != null && policyLogConfig.isEnabled()) {
			logCodes = policyLogConfig.isLogMessageCodes();
			filterCodes = policyLogConfig.isFilterCodes();
			errorCodes = policyLogConfig.getErrorCodes();
			match = policyLogConfig.getPatternMatch();
			policyName = policyLogConfig.getPolicyDisplayName();
			policyType = policyLogConfig.getPolicyType();
		} else {
			loggingConfiguration = getLoggingConfiguration();
			
			logCodes = loggingConfiguration.isLogLevelOverrideEnabled();
			filterCodes = loggingConfiguration.isFilterErrorCodes();
			errorCodes = loggingConfiguration.getErrorCodes();
			match = loggingConfiguration.getPatternMatch();
		}
		
		if (logCodes && (enabled || !filterCodes)) {
			// Policy name and type become part of the cache key so the same code is cached
			// separately per policy; with the global configuration the name is null and the key is
			// the bare code.
			final String thePolicyName = policyName;
			final int thePolicyType = policyType;

			Function<String, String> retriever = (String msgCode) -> formatPolicyMessage(
					thePolicyName, thePolicyType, msgCode);
			policyFilter = applyMessageCodeFilter(enabled, filterCodes, errorCodes, match,
					retriever, rec);
		} else if (enabled) {
			applyRegexFilter(match, rec, true, false);
		}
		
		return policyFilter;
	} 

	/**
	 * Acts only when enabled equals filterCodes: with filtering on, a passed record whose code has
	 * a listed prefix is dropped; with filtering off, a rejected one is let through. Example:
	 * enabled false, filterCodes false, prefixes [12], code 12A0F gives containedPrefix true and a
	 * result of false != true, which is true. The regex filter then has the last say.
	 */
	private boolean applyMessageCodeFilter(boolean enabled, boolean filterCodes,
			List<String> errorCodes, String match,
			Function<String, String> messageCodeRetriever, FSLogRecord rec) {
		String messageCode;
		String lookupKey;
		boolean containedPrefix;
		boolean policyFilter = enabled;
		messageCode = rec.getMessageCode();
		
		// A message code starting with one of the configured prefixes flips the decision;
		// the prefix check is cached per lookup key.
		if ((policyFilter == filterCodes) && !"FFFFF".equals(messageCode)) {
			containedPrefix = false;
			lookupKey = messageCodeRetriever.apply(messageCode);
			
			Boolean cached = messageCodeCache.get(lookupKey);
			
			if (cached == null) {
				// An empty prefix list leaves containedPrefix false, so the decision stays as it
				// was.
				for (String prefix : errorCodes) {
					containedPrefix = messageCode.startsWith(prefix);
					
					if (containedPrefix)
						break;
				}
				
				messageCodeCache.put(lookupKey, containedPrefix);
			} else {
				containedPrefix = cached;
			}
			
			policyFilter = policyFilter != containedPrefix;
		}
		
		policyFilter = applyRegexFilter(match, rec, policyFilter, filterCodes);
		
		return policyFilter;
	} 
	

	public void obfuscateRecord(FSLogRecord rec) {
		boolean obfuscate;
		String match;
		
		PolicyLogConfig policyLogConfig = rec.getPolicyLogConfig();
		if (policyLogConfig != null && policyLogConfig.isEnabled()) {
			obfuscate = policyLogConfig.isObfuscateLogs();
			match = policyLogConfig.getObfuscatePatternMatch();
		}
		else {
			LoggingConfiguration loggingConfiguration = getLoggingConfiguration();
			obfuscate = loggingConfiguration.isObfuscateLogs();
			match = loggingConfiguration.getObfuscatePatternMatch();
		}
		
		if (obfuscate)
			applyRegexFilter(match, rec, true, false);
	} 
	

	/**
	 * With enabled true and filterCodes false the result stays true and only replacements apply;
	 * with both true a match drops the record, and with enabled false a match admits it. An empty
	 * pattern name or unknown policy returns enabled unchanged, and a policy without replacements
	 * is evaluated only when enabled equals filterCodes.
	 */
	public boolean applyRegexFilter(String match, FSLogRecord rec, boolean enabled,
			boolean filterCodes) {
		boolean do_replacement = (enabled || !filterCodes);
		if (do_replacement && !StringUtils.isEmpty((CharSequence) match)) {
			
			FilterManager fm = FilterManager.getInstance();
			RegexFilterPolicy regexFilterPolicy = fm.getRegexFilterPolicy(match);
			
			if (regexFilterPolicy != null
					&& (regexFilterPolicy.hasReplacements()
							|| (enabled == filterCodes))) {
				boolean regexFilter = applyRegexPolicy(regexFilterPolicy, rec);
				
				if (enabled && filterCodes)
					enabled = !regexFilter;
				else if (!enabled)
					enabled = regexFilter;
			}
		}
		return enabled;
	} 
	

	/**
	 * Builds name:type:code, or the bare code when there is no policy name; used as the
	 * message-code cache key.
	 */
	private String formatPolicyMessage(String policyName, int policyType, String messageCode) {
		return StringUtils.isEmpty((CharSequence) policyName) ? messageCode : policyName + ":" + policyType + ":"
				+ messageCode;
	}	
		
	/**
	 * Matches against the fully formatted message. Access-log messages are split into unescaped
	 * arguments and matched piece by piece, other records as one string. When a replacing policy
	 * matched, the message is rebuilt by joining the pieces with spaces, re-escaping access-log
	 * arguments first.
	 */
	private boolean applyRegexPolicy(RegexFilterPolicy regexFilterPolicy, FSLogRecord rec) {
		String message = formatter.formatMessage(rec);
		
		String[] args = rec.isAccessLog() ? LogUtils.unescapeAllArgs(LogRecordBean.getParsedArray(message))
				: new String[] { message };
		
		boolean matched = matchAndReplace(regexFilterPolicy, args);
		
		if (matched && regexFilterPolicy.hasReplacements())
			rec.setMessage(StringUtils.join((Object[]) (rec.isAccessLog() ? LogUtils.escapeAllArgs(args) : args),
					" "));
		
		return matched;
	}

	/**
	 * Without replacements, the first match anywhere returns true. With replacements, each regex
	 * that has one is searched in each argument and substituted where found, while a regex without
	 * one is searched only until some match is seen, since it can only set matched. Arguments are
	 * edited in place in args.
	 */
	private boolean matchAndReplace(RegexFilterPolicy regexFilterPolicy, String[] args) {
		boolean matched = false;
		
		for (String regexp : regexFilterPolicy.getOptimizedRegexp()) {
			Pattern pattern = regexFilterPolicy.getPattern(regexp);
			
			if (pattern != null) {
				for (int i = 0; i < args.length; i++) {
					Matcher matcher = pattern.matcher(args[i]);
					if (regexFilterPolicy.hasReplacements()) {
						String rep = regexFilterPolicy.getRegexReplacement(regexp);
						boolean matchedCheck = false;
						
						if (!matched || rep != null) {
							matchedCheck = matcher.find();
							matched = matched || matchedCheck;
						}
						
						if (matchedCheck && rep != null) {
							matcher.reset();
							args[i] = matcher.replaceAll(rep);
						}
					} else if (matcher.find()) {
						return true;
					}
				}
			}
		}

		return matched;
	}

	/**
	 * Names ending in gz or zip are skipped without flushing; names starting with the system log
	 * name flush the system log, and any other name flushes the audit log.
	 */
	public void flushFor(File logFile) {
		if (logFile.getName().endsWith(gzSuffix) || logFile.getName().endsWith(zipSuffix))
			return;
		
		if (logFile.getName().startsWith(LogType.SYSTEM.getLogName()))
			flushSystemLog();
		else
			flushAuditLog();
	}

	
	public void flushAll() {
		flushAuditLog();
		flushSystemLog();
		flushConsole();
	}
	
	private void flushConsole() {
		if (consoleHandler != null)
			consoleHandler.flush();
	} 

	private void flushAuditLog() {
		if (auditHandler != null)
			auditHandler.flush();
	}

	/**
	 * Clears the current session id for the duration of the flush and restores it in finally, so
	 * the caller's id is back even if flushing throws.
	 */
	private void flushSystemLog() {
		AccessManager am = AccessManager.getInstance();
		
		String systemSessionId = am.getCurrentSessionId();
		am.setCurrentSessionId(null);
		
		try {
			if (systemWrapper != null)
				systemWrapper.flush();
		} finally {
			am.setCurrentSessionId(systemSessionId);
		}
	}
	

	/**
	 * Flushes the live file first so the reader sees buffered records. A missing file or I/O error
	 * is logged and rethrown as LogException carrying the localized message.
	 */
	public void downloadLog(LogFileName logName, LoggingConfiguration.DownloadFormat format, OutputStream out)
			throws LogException {
		try {
			flushFor(logName.getFile());
			LogFileReader.writeDownload(logName, format, out);
		} catch (FileNotFoundException e) {
			systemLogger.warning("LM_LOG_NOT_FOUND", e);
			throw new LogException(ResourceBundleWrapper.LOGGING.getString("LM_LOG_NOT_FOUND"), e);
		} catch (IOException e) {
			systemLogger.warning("LM_IO_EXCEPTION", e);
			throw new LogException(ResourceBundleWrapper.LOGGING.getString("LM_IO_EXCEPTION"), e);
		}
	}	
	
	/**
	 * Streams a zip with one text entry per message code, holding that log's records containing
	 * the code as formatted by formatRecords. A missing log gives a zip with no entries, and I/O
	 * errors are logged at info level and not rethrown, so the response may end early.
	 */
	public void downloadLogsAsZip(LogFileName logName,
			String[] messageCodes,
			HttpServletResponse response) {
		String outLogFileName = WebUtils.getSuggestedFileName("transaction", "zip", "");
		response.setHeader("Content-Disposition",
				"attachment; filename=\"" + outLogFileName + "\"");
		response.setContentType("application/zip");
		try (ZipOutputStream outZip = new ZipOutputStream(response.getOutputStream())) {
			outZip.setMethod(ZipOutputStream.DEFLATED);
			if (logName.exists()) {
				for (String code : messageCodes) {
					List<LogRecordBean> records = LogFileReader.readRecords(
							logName, LogUtils.containsPattern(code));
					StringBuilder formattedRecords = formatRecords(records);
					
					String entryName = WebUtils.getSuggestedFileName("transaction", "txt", code);
					ZipEntry entry = new ZipEntry(entryName);
					outZip.putNextEntry(entry);
					byte[] image = StringUtils.getUtf8Bytes(formattedRecords.toString());
					outZip.write(image, 0, image.length);
					outZip.closeEntry();
				}
			}
			
			outZip.flush();
			response.flushBuffer();
		} catch (IOException e) {
			systemLogger.info("Failed to retrieve log records", e);
		}
	}
	
	/**
	 * Keeps records whose policy name equals a project node's display name, or all records when
	 * the session may see all domains, writing each as date, space, message, newline.
	 */
	public static StringBuilder formatRecords(List<LogRecordBean> records) {
		StringBuilder stringBuilder = new StringBuilder();
		List<FSProjectNode> projectNodes = NamespaceManager.getInstance().getAllProjectNodes();
		Set<String> displayNames = new HashSet<String>();
		for (FSProjectNode pj : projectNodes) {
			displayNames.add(pj.getDisplayName());
		}
		boolean showAllDomains = AccessSessionUtil.shouldShowAllDomains();
		for (LogRecordBean rec : records) {
			if (showAllDomains || displayNames.contains(rec.getPolicyName())) {
				String stringDate = rec.getDate();
				String fullMessage = rec.getMessage();
				stringBuilder.append(stringDate).append(" ").append(fullMessage).append("\n");
			}
		}
		return stringBuilder;
	}
	
	/**
	 * Copies each file into its own entry named after the log file; closeEntry runs in finally so
	 * a failing file still closes its entry before the exception ends the zip. An I/O error is
	 * logged and rethrown as LogException.
	 */
	public void zipLogFiles(List<LogFileName> logNames, OutputStream out) throws LogException {
		auditLogger.info("LM_MULTIPLE_DOWNLOAD_REQUESTED");
		
		try (ZipOutputStream zipStream = new ZipOutputStream(out)) {
			for (LogFileName logFileName : logNames) {
				File file = logFileName.getFile();
				try (InputStream fileInputStream = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
					zipStream.putNextEntry(new ZipEntry(logFileName.getName()));
					StreamUtils.copy(fileInputStream, zipStream);
				} finally {
					zipStream.closeEntry();
				}
			}
		} catch (IOException e) {
			systemLogger.warning("LM_IO_EXCEPTION", e);
			throw new LogException(ResourceBundleWrapper.LOGGING.getString("LM_IO_EXCEPTION"), e);
		}
	}
	

	/**
	 * Uses the download format and compression type from the current configuration.
	 */
	public void download(String logName, LogFileName log, boolean transcoded,
			OutputStream outputStream) throws IOException, LogException {
		
		LoggingConfiguration loggingConfiguration = getLoggingConfiguration();
		downloadWithFormat(logName, log, transcoded, loggingConfiguration.getDownloadFormatEnum(),
				loggingConfiguration.getCompressionType(), outputStream);
	}	
	
	/**
	 * Audits the request, then for XML passes a plain file through wrapXmlDocumentWithFooter,
	 * compressing only when transcoded, and copies a .gz or .zip archive byte for byte. For other
	 * formats the output is wrapped to match the archive's compression, or the configured one when
	 * transcoded, and downloadLog writes the converted text. On success the caller's stream is
	 * closed in each path.
	 */
	public void downloadWithFormat(String logName, LogFileName log, boolean transcoded,
			LoggingConfiguration.DownloadFormat downloadFormat,
			LoggingConfiguration.CompressionType compressionType,
			OutputStream outputStream) throws IOException, LogException {
		final File logFile = log.getFile();
		DateFormat logFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		
		auditLogger.info("LM_DOWNLOAD_REQUESTED", new Object[] {
				LogUtils.logTypeCode(log), logFormat.format(log.getDate()) });

		String fileName = log.getName();		
		
		if (LoggingConfiguration.DownloadFormat.XML == downloadFormat) {
			if (!(fileName.endsWith(gzSuffix) || fileName.endsWith(zipSuffix))) {
				try (final InputStream input = LogFileReader.wrapXmlDocumentWithFooter(Files
						.newInputStream(logFile.toPath()))) {
					try (OutputStream wrapped = transcoded ? wrapCompression(compressionType,
							outputStream, logName) : outputStream) {
						StreamUtils.copy(input, wrapped);
					}
				}
			} else {
				try (InputStream input = Files.newInputStream(logFile.toPath())) {
					try (OutputStream output = outputStream) {
						StreamUtils.copy(input, output);
					}
				}
			}
		} else {
			OutputStream output;
			
			if (fileName.endsWith(gzSuffix))
				output = new GZIPOutputStream(outputStream);
			else if (fileName.endsWith(zipSuffix)) {
				output = new ZipOutputStream(outputStream);
				
				// replaceAll treats zipSuffix as a regex and removes every occurrence of zip from
				// the entry name, not only the trailing one.
				logName = logName.replaceAll(zipSuffix, "");
				
				((ZipOutputStream) output).putNextEntry(new ZipEntry(logName));
				((ZipOutputStream) output).setMethod(ZipOutputStream.DEFLATED);
			} else if (transcoded)
				output = wrapCompression(compressionType, outputStream, logName);
			else
				output = outputStream;
			
			downloadLog(log, downloadFormat, output);
			
			output.flush();
			output.close();
		}
	}
	
	/**
	 * ZIP output gets a single entry named entryName before anything is written; a type other than
	 * GZIP or ZIP throws IllegalArgumentException.
	 */
	private OutputStream wrapCompression(LoggingConfiguration.CompressionType type, OutputStream output,
			String entryName) throws IOException {
		DeflaterOutputStream wrapped;
		switch (type) {
		case GZIP:
			wrapped = new GZIPOutputStream(output);
			break;
		case ZIP:
			wrapped = new ZipOutputStream(output);
			((ZipOutputStream) wrapped).putNextEntry(new ZipEntry(entryName));
			((ZipOutputStream) wrapped).setMethod(ZipOutputStream.DEFLATED);
			break;
		default:
			throw new IllegalArgumentException("Unknown compression mode");
		}
		return wrapped;
	} 

	public String convertSuffix(String fileName) {
		return replaceSuffix(fileName, getLoggingConfiguration().getDownloadFormatEnum());
	}
	
	/**
	 * For TEXT and HTML the XML suffix is swapped with replaceAll, which treats it as a regex and
	 * replaces each occurrence in the name; other formats return the name unchanged.
	 */
	public static String replaceSuffix(String suffix, LoggingConfiguration.DownloadFormat downloadFormat) {
		switch (downloadFormat) {
		case TEXT:
			return suffix.replaceAll(LoggingConfiguration.DownloadFormat.XML.getLogSuffix(),
					downloadFormat.getLogSuffix());
		case HTML:
			return suffix.replaceAll(LoggingConfiguration.DownloadFormat.XML.getLogSuffix(),
					downloadFormat.getLogSuffix());
		default:
			return suffix;
		}
	}
	
	/**
	 * Accepts today's live .xml file and earlier days' .gz or .zip archives; names with no
	 * parsable date are rejected, as are an .xml file from another day and an archive dated today.
	 */
	static class LogFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			String fileName = file.getName();
			Date logDate = LoggingManager.parseLogFileDate(file.getName());
			return logDate != null
					&& ((fileName.endsWith(xmlSuffix) && DateUtils.isToday(logDate)) || !DateUtils
							.isToday(logDate)
							&& (fileName.endsWith(gzSuffix) || fileName.endsWith(zipSuffix)));
		}
	}

	public void resetSystemLog() {
		resetLog(systemHandler, LogType.SYSTEM);
	}
	
	public void resetAccessLog() {
		resetLog(accessHandler, LogType.ACCESS);
	}
	
	public void resetAiLog() {
		resetLog(aiHandler, LogType.AI);
	}
	
	/**
	 * No-op if the log was never opened. Otherwise closes and deletes the current file, opens a
	 * fresh handler for the same type, audits the reset and reapplies levels so the new handler
	 * gets the configured level, compression and backup settings.
	 */
	private void resetLog(LogFile logHandler, LogType logType) {
		if (logHandler != null) {
			File logFile = logHandler.getFile();
			logHandler.close();
			logFile.delete();
			
			String baseDirectory = XmlServer.getBaseDirectory();
			openLogHandler(baseDirectory, logType);
			
			auditLogger.info("LM_LOG_RESET", logType.getLogName());

			updateLevels(configuration);
		}
	}

	/**
	 * Daemon thread that flushes the system wrapper once a minute; an interrupt is only printed
	 * and the loop goes on. Holding its own monitor is what lets it call wait.
	 */
	private static class PushThread extends Thread {
		public PushThread() {
			super("PushThread");
			this.setDaemon(true);
		}

		@Override
		public final void run() {
			synchronized (this) {
				while (true) {
					try {
						wait(TimeUnit.MINUTES.toMillis(1));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					WrappedHandler wrappedHandler = LoggingManager.getInstance().systemWrapper;
					if (wrappedHandler != null)
						wrappedHandler.flush();
				}
			}
		}
		
	}

	/**
	 * Runs once per enabling: after the configuration file is copied the flag is cleared and
	 * saved, so later loads skip the copy.
	 */
	private void handleSslDebug(LoggingConfiguration configuration) {
		if (configuration.isSslDebugEnabled()) {
			copyConfigurationFile();
			configuration.setSslDebugEnabled(false);
			saveConfiguration(configuration);
		}
	}

	private void saveConfiguration(LoggingConfiguration configuration) {
		new PreferencesWrapper(this).childNode("logging").putManagedObject(configuration);
	}
	
	/**
	 * Closes the current handler and opens one for today's file; does nothing for a log that was
	 * never opened.
	 */
	private void reopenLog(LogType logType) {
		LogFile originalFile = getLogHandler(logType);
		if (originalFile != null) {
			originalFile.close();
			String baseDirectory = XmlServer.getBaseDirectory();
			openLogHandler(baseDirectory, logType);
		}
	}

	/**
	 * Deletes everything under the parent of the access log directory and under the event log
	 * directory, then audits the removal.
	 */
	public static void removeLogDirs() throws IOException {
		String baseDirectory = XmlServer.getBaseDirectory();
		FileUtils2.deleteChildren(new File(LogType.ACCESS.getLoggingDir(baseDirectory))
				.getParentFile());
		FileUtils2.deleteChildren(EventLogs.logDir);
		LoggingManager.getInstance().getAuditLogger().info("LM_REMOVE_LOG_DIRS");
	}

	/**
	 * Only a successful delete is audited; the result tells the caller whether the file was
	 * removed.
	 */
	public boolean deleteLogFile(LogFileName log) {
		DateFormat logFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		boolean deleted = log.getFile().delete();
		if (deleted) {
			auditLogger.info("LM_LOG_REMOVED", new Object[] { LogUtils.logTypeCode(log),
					logFormat.format(log.getDate()) });
		}
		return deleted;
	}

	/**
	 * Reopens each log so it writes to the file named for the new date, reschedules the daily
	 * tasks from the new date, resets the time format and reapplies levels to the new handlers.
	 */
	@Override
	public void onTimeChange(TimeChangeEvent event) {
		LoggingManager manager = LoggingManager.getInstance();
		manager.reopenLog(LogType.SYSTEM);
		manager.reopenLog(LogType.AUDIT);
		manager.reopenLog(LogType.ACCESS);
		manager.reopenLog(LogType.AI);
		
		manager.scheduleTasks();		
		LogUtils.resetTimeFormat();
		manager.updateLevels(configuration);
	}

	/**
	 * Outside the first five minutes after midnight, compares the date in today's system log name
	 * with the open system file's date; when they differ it notifies TimerEventManager of a time
	 * change, passing the handler's date.
	 */
	public void checkSystemLogRollover() {
		if (systemHandler != null && !LoggingManager.isMidnight()) {
			String systemLogName = getCurrentLogFileName(LogType.SYSTEM);
			Date logDate = parseLogFileDate(systemLogName);
			Date handlerDate = systemHandler.getDate();
			
			if (!handlerDate.equals(logDate))
				TimerEventManager.getInstance().notifyTimeChanged(handlerDate);
		}
	}

	/**
	 * Attaches the same handler instance to all four loggers.
	 */
	public void addHandler(Handler handler) {
		getLoggers().forEach(logger -> logger.addHandler(handler));
	}

	/**
	 * Removes from every logger each handler the predicate accepts.
	 */
	public void forEachHandler(Predicate<? super Handler> fileHandlerTest) {
		getLoggers().forEach(logger -> filterHandlers(fileHandlerTest, logger));
	}

	private static void filterHandlers(Predicate<? super Handler> fileHandlerTest,
			TypedLogger logger) {
		Arrays.stream(logger.getHandlers()).filter(fileHandlerTest).forEach(logger::removeHandler);
	}

	public void removeHandler(Handler handler) {
		getLoggers().forEach(logger -> logger.removeHandler(handler));
	}

	/**
	 * Fixed-size list in the order system, audit, access, AI; adding or removing elements throws.
	 */
	public List<TypedLogger> getLoggers() {
		return Arrays.asList(systemLogger, auditLogger, accessLogger, aiLogger);
	}

	/**
	 * Today's log uses the plain .xml name. For an earlier date the .gz name is used if that file
	 * exists, otherwise the .zip name, which is not checked for existence.
	 */
	public static LogFileName getLogFile(LogType logType, Date date) {
		String currentSystemLog = getLogFileName(logType, date);
		LogFileName fileName;
		
		if (DateUtils.isToday(date)) {
			fileName = new LogFileName(currentSystemLog);
		} else {
			fileName = new LogFileName(currentSystemLog + "." + LoggingManager.gzSuffix);
			
			if (!fileName.exists())
				fileName = new LogFileName(currentSystemLog + "." + LoggingManager.zipSuffix);
		}
		return fileName;
	}	
}
