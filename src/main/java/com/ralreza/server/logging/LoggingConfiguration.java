package com.ralreza.server.logging;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.filter.RegexFilterPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.repository.BackupManager;
import com.ralreza.server.repository.BackupPolicy;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.EnumUtils;
import com.ralreza.util.IdentifiableEnum;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.util.xml.bind.AiLogLevelAdapter;
import com.ralreza.util.xml.bind.ByteToMegaByteAdapter;
import com.ralreza.util.xml.bind.LogLevelAdapter;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * There are four types of logs: audit, system, access and AI log.
 * All the properties associated with managing these log files are defined and
 * managed by this class.
 */
@TaskLink(url = LoggingConfiguration.LINK_URL)
@ListLink(url = LoggingConfiguration.LINK_URL)
@ObjectType(displayKey = "LC_TYPE", isSingleton = true)
@XmlRootElement(name = "loggingConfiguration")
@XmlType(name = "")
@PolicyAccess(resourceName = "loggingConfigurations")
@XmlAccessorType(XmlAccessType.NONE)
public class LoggingConfiguration extends AbstractManagedObject {
	
	/**
	 * Page the task and list links of this object point to.
	 */
	public static final String LINK_URL = "/showLogConfig.do";
	/**
	 * Default retention in days for all four logs; it lies inside the 0..90 range checked by
	 * validateMaxTime.
	 */
	public static final int DEFAULT_MAX_TIME = 15;
	public static final int MIN_DISPLAY_LENGTH = 100;
	public static final int MAX_DISPLAY_LENGTH = 2048;
	public static final int MAX_ARCHIVE_RETENTION_DAYS = 90;
	public static final int MIN_ARCHIVE_RETENTION_DAYS = 0;
	/**
	 * Fixed reference name returned by getReferenceName, so only one logging configuration can be
	 * told apart by name.
	 */
	public static final String LOGGING_CONFIGURATION_NAME = "logging-config";
	/**
	 * Bounds in MB. validateLogFileSize converts them to bytes before comparing, because the
	 * stored size is in bytes.
	 */
	public static final long MIN_LOG_SIZE_MB = 10;
	public static final long MAX_LOG_SIZE_MB = 1024;
	
	/**
	 * Ids start at 1. getById resolves stored ids, and getDisplayParameterMap passes the id as a
	 * message choice index, so renumbering changes both.
	 */
	public enum CompressionType implements IdentifiableEnum<CompressionType> {
		GZIP(1),
		ZIP(2);
		
		private final int _id;
		
		/**
		 * @param id The id of the compression type
		 */
		private CompressionType(final int id) {
			_id = id;
		}

		/**
		 * @return Returns the id of the compression type.
		 */
		@Override
		public final int getId() {
			return _id;
		}
		
		/**
		 * @param id The id of the compression type we're looking for
		 * @return Returns the compression type whose id matches, or null if no compression type with that id exists.
		 */
		public static final CompressionType getById(final int id) {
			return EnumUtils.findById(CompressionType.class, id);
		}
	}
	
	/**
	 * Ids run 0..2 and are also used as the display choice index. The suffix has no leading dot.
	 */
	public enum DownloadFormat implements IdentifiableEnum<DownloadFormat> {
		XML(0, "xml"),
		TEXT(1, "txt"),
		HTML(2, "html");
		
		private final int _id;
		private String _logSuffix;
		
		/**
		 * @param id The id of the format type
		 * @param logSuffix The file suffix of the format type
		 */
		private DownloadFormat(final int id, final String logSuffix) {
			_id = id;
			_logSuffix = logSuffix;
		}

		/**
		 * @return Returns the id of the format type.
		 */
		@Override
		public final int getId() {
			return _id;
		}
		
		/**
		 * @param id The id of the format type we're looking for
		 * @return Returns the format type whose id matches, or null if no format type with that id exists.
		 */
		public static final DownloadFormat getById(final int id) {
			return EnumUtils.findById(DownloadFormat.class, id);
		}


		/**
		 * @return Returns the _logSuffix.
		 */
		public String getLogSuffix() {
			return _logSuffix;
		}
		
	}	
	
	/**
	 * Retention fields start at the default without going through validation.
	 */
	private int _auditMaxTime = DEFAULT_MAX_TIME;
	private int _systemMaxTime = DEFAULT_MAX_TIME;
	private int _accessMaxTime = DEFAULT_MAX_TIME;
	private int _aiMaxTime = DEFAULT_MAX_TIME;
	private String _auditLogLevel;
	private String _systemLogLevel;
	private String _accessLogLevel;
	private String _aiLogLevel;
	private String _globalLogLevel;
	private String _keyPairAlias;
	private boolean _sslDebugEnabled;	
	private String _backupPolicy;
	private boolean _backupLogs;
	private boolean _eventLogEnabled;
	private LoggingConfiguration.CompressionType _compressionType;
	private LoggingConfiguration.DownloadFormat _downloadFormat;
	private boolean _logLevelOverrideEnabled;
    private boolean _filterErrorCodes;
	private List<String> _errorCodes;
	private long _logFileSize;
	private int _displayMessageLength;
	private String _patternMatch;
	/**
	 * The only flag that defaults to true; every other boolean starts false.
	 */
	private boolean _compressLogRecords = true;
	private boolean _obfuscateLogs;
	private String _obfuscatePatternMatch;
	private boolean _filterEvents;
	private List<String> _httpCodes;	
	
	/**
	 * Determines whether an event should be logged for a given state based on filter configurations
	 * @param state The state of the request
	 * @return Returns true if an event should be logged for the given state
	 **/
	public boolean isEventNeeded(final ProcessState state) { 
		 // Always false while the event log is disabled. With filtering on, only states unlisted
		 // in _httpCodes produce an event.
		 return _eventLogEnabled && ( !_filterEvents || LogUtils.isStateUnlisted(state, this._httpCodes));
	}	
		
	/**
	 * Creates a configuration with the default settings.
	 */
	public LoggingConfiguration() {
		// The same alias that setKeyPairAlias substitutes for "DEFAULT".
		_keyPairAlias = "Web Admin GUI";
		// Goes through the setters so the INFO-to-CONFIG mapping of getEffectiveLogLevel applies
		// to defaults as well.
		setAuditLogLevel(Level.CONFIG.getName());
		setSystemLogLevel(Level.CONFIG.getName());
		setAccessLogLevel(Level.CONFIG.getName());
		setAiLogLevel(Level.CONFIG.getName());
		setGlobalLogLevel(Level.CONFIG.getName());
		setCompressionType(CompressionType.GZIP);
		_downloadFormat = DownloadFormat.TEXT;
		// The default equals MAX_LOG_SIZE_MB, the inclusive upper bound, so it would pass
		// validateLogFileSize even though it is assigned directly.
		_logFileSize = BinaryDataUnit.MEGABYTES.toBytes(1024);
		// Starts at the lower bound accepted by setDisplayMessageLength.
		_displayMessageLength = MIN_DISPLAY_LENGTH;
		// Both lists start empty so getDisplayParameterMap can join them on a fresh object.
		_errorCodes = new ArrayList<>();
		_httpCodes = new ArrayList<>();
	}

	/**
	 * @return the auditMaxTime
	 */
	@ApiModelProperty
	@XmlElement(name = "auditLogRetentionDays")
	public int getAuditMaxTime() {
		return _auditMaxTime;
	}

	/**
	 * @param auditMaxTime the auditMaxTime to set
	 * @throws ValidationException
	 */
	public void setAuditMaxTime(final int auditMaxTime) throws ValidationException {
		// Validation runs before assignment, so a rejected value leaves the previous retention in
		// place.
		validateMaxTime(auditMaxTime);
		_auditMaxTime = auditMaxTime;
	}

	/**
	 * @return the systemMaxTime
	 */
	@ApiModelProperty
	@XmlElement(name = "systemLogRetentionDays")
	public int getSystemMaxTime() {
		return _systemMaxTime;
	}

	/**
	 * @param systemMaxTime the systemMaxTime to set
	 * @throws ValidationException
	 */
	public void setSystemMaxTime(final int systemMaxTime) throws ValidationException {
		validateMaxTime(systemMaxTime);
		_systemMaxTime = systemMaxTime;
	}
	
	/**
	 * @return the accessMaxTime
	 */
	@ApiModelProperty
	@XmlElement(name = "accessLogRetentionDays")
	public int getAccessMaxTime() {
		return _accessMaxTime;
	}

	/**
	 * @param accessMaxTime the accessMaxTime to set
	 * @throws ValidationException
	 */
	public void setAccessMaxTime(final int accessMaxTime) throws ValidationException {
		validateMaxTime(accessMaxTime);
		_accessMaxTime = accessMaxTime;
	}
	
	/**
	 * @return the aiMaxTime
	 */
	@ApiModelProperty
	@XmlElement(name = "aiLogRetentionDays")
	public int getAiMaxTime() {
		return _aiMaxTime;
	}

	/**
	 * @param aiMaxTime the aiMaxTime to set
	 * @throws ValidationException
	 */
	public void setAiMaxTime(final int aiMaxTime) throws ValidationException {
		validateMaxTime(aiMaxTime);
		_aiMaxTime = aiMaxTime;
	}
	
	/**
	 * @param maxTime The maxTime to be validated
	 * @throws ValidationException 
	 */
	public static void validateMaxTime(final int maxTime) throws ValidationException {
		// Both bounds are inclusive: 0 and 90 pass, while -1 and 91 are rejected.
		if (maxTime < MIN_ARCHIVE_RETENTION_DAYS || maxTime > MAX_ARCHIVE_RETENTION_DAYS) {
			final String errorMessage = ResourceBundleWrapper.LOGGING.getString("LC_TIME_FRAME", new Object[] { Integer.toString(MIN_ARCHIVE_RETENTION_DAYS),
					Integer.toString(MAX_ARCHIVE_RETENTION_DAYS) });
			// The warning is logged before the exception is thrown, so the system log records
			// every rejected value.
			LoggingConfiguration.SYSTEM_LOG.warning("LC_CONFIGURATION_ERROR", errorMessage);
			throw new ValidationException(errorMessage);
		}		
	}
	
	@DependsOn(type = FSTrustedKeyPair.class)
	@ApiModelProperty
	@XmlElement(name = "signingKeyPair")
	public String getKeyPairAlias() {
		return _keyPairAlias;
	}

	public void setKeyPairAlias(String alias) {		
		// The comparison ignores case, so "default" is also replaced. The object is marked to be
		// saved so the substituted alias replaces the stored one.
		if ("DEFAULT".equalsIgnoreCase(alias)) {
			alias = "Web Admin GUI";
			setMarkedToBeSaved(true);
		}
		_keyPairAlias = alias;
	}

	/**
	 * @return the auditLogLevel
	 */
	@EnumValue(value = LogLevelEnum.class, displayMethodName = "getLevel")
	@XmlJavaTypeAdapter(LogLevelAdapter.class)
	@ApiModelProperty
	@XmlElement
	public String getAuditLogLevel() {
		return this._auditLogLevel;
	}

	/**
	 * @param auditLogLevel the auditLogLevel to set
	 */
	public void setAuditLogLevel(final String auditLogLevel) {
		// Level.parse accepts a level name or its integer value and throws
		// IllegalArgumentException for anything else, so a bad name leaves the old level. For
		// example, "INFO" or "800" is stored as "CONFIG".
		this._auditLogLevel = getEffectiveLogLevel(Level.parse(auditLogLevel));
	}

	/**
	 * @param systemLogLevel the systemLogLevel to set
	 */
	public void setSystemLogLevel(final String systemLogLevel) {
		this._systemLogLevel = getEffectiveLogLevel(Level.parse(systemLogLevel));
	}

	/**
	 * @return the systemLogLevel
	 */
	@EnumValue(value = LogLevelEnum.class, displayMethodName = "getLevel")
	@XmlJavaTypeAdapter(LogLevelAdapter.class)
	@ApiModelProperty
	@XmlElement
	public String getSystemLogLevel() {
		return this._systemLogLevel;
	}

	/**
	 * @param accessLogLevel the accessLogLevel to set
	 */
	public void setAccessLogLevel(final String accessLogLevel) {
		this._accessLogLevel = getEffectiveLogLevel(Level.parse(accessLogLevel));
	}

	/**
	 * @return the accessLogLevel
	 */
	@EnumValue(value = LogLevelEnum.class, displayMethodName = "getLevel")
	@XmlJavaTypeAdapter(LogLevelAdapter.class)
	@ApiModelProperty
	@XmlElement
	public String getAccessLogLevel() {
		return this._accessLogLevel;
	}

	/**
	 * @param aiLogLevel the aiLogLevel to set
	 */
	public void setAiLogLevel(final String aiLogLevel) {
		this._aiLogLevel = getEffectiveLogLevel(Level.parse(aiLogLevel));
	}

	/**
	 * @return the aiLogLevel
	 */
	@EnumValue(value = AiLogLevelEnum.class, displayMethodName = "getLevel")
	@XmlJavaTypeAdapter(AiLogLevelAdapter.class)
	@ApiModelProperty
	@XmlElement
	public String getAiLogLevel() {
		return this._aiLogLevel;		
	}
	
	/**
	 * @param globalLogLevel the globalLogLevel to set
	 */
	public void setGlobalLogLevel(final String globalLogLevel) {
		this._globalLogLevel = getEffectiveLogLevel(Level.parse(globalLogLevel));
	}
	
	/**
	 * @return the globalLogLevel
	 */
	@EnumValue(value = LogLevelEnum.class, displayMethodName = "getLevel")
	@XmlJavaTypeAdapter(LogLevelAdapter.class)
	@ApiModelProperty
	@XmlElement
	public String getGlobalLogLevel() {
		return this._globalLogLevel;
	}

	/**
	 * @return the backup policy name
	 */
	@ApiModelProperty
	@XmlElement
	@DependsOn(type = BackupPolicy.class, methodName = "isBackupLogs")
	public String getBackupPolicy() {
		return this._backupPolicy;
	}

	/**
	 * @param policy the backup policy name
	 */
	public void setBackupPolicy(final String policy) {
		this._backupPolicy = policy;
	}

	/**
	 * @return true if backup is enabled for log files
	 */
	@ApiModelProperty
	@XmlElement
	public boolean isBackupLogs() {
		return this._backupLogs;
	}

	/**
	 * Set whether we should enable backup for log files
	 *
	 * @param backupLogs
	 */
	public void setBackupLogs(final boolean backupLogs) {
		this._backupLogs = backupLogs;
	}

	/**
	 * Enable or disable ssl debug for web admin UI traffic.
	 *
	 * @param sslDebugEnabled
	 */
	public void setSslDebugEnabled(final boolean sslDebugEnabled) {
		_sslDebugEnabled = sslDebugEnabled;
	}

	/**
	 * Determine whether ssl debug for web admin traffic is enabled.
	 *
	 * @return - boolean value
	 */
	@ApiModelProperty
	@XmlElement
	public boolean isSslDebugEnabled() {
		return _sslDebugEnabled;
	}
	
	/**
	 * Deprecated method for setting the compression mode
	 *
	 * @param id The id of the compression mode
	 */
	@Deprecated
	public void setCompressionMode(final int id) {
		// getById returns null for an unknown id, and that null is stored. Unlike
		// setCompressionType, this setter also marks the object to be saved.
		this.setCompressionType(CompressionType.getById(id));
		this.setMarkedToBeSaved(true);
	}
	
	/**
	 * Gets the compression type
	 *
	 * @return The compression type
	 */
	@ApiModelProperty
	@XmlElement
	public final CompressionType getCompressionType() {
		return _compressionType;
	}	
	
	/**
	 * @param type The type of compression
	 */
	public final void setCompressionType(final CompressionType type) {
		_compressionType = type;
	}

	/**
	 * Deprecated setter for the download format
	 * 
	 * @param downloadFormatId The id of the download format
	 */
	@Deprecated
	public final void setDownloadFormat(final int downloadFormatId) {
		// Same as setCompressionMode: an unknown id stores null, and the object is marked to be
		// saved.
		_downloadFormat = DownloadFormat.getById(downloadFormatId);
		setMarkedToBeSaved(true);
	}
	
	/**
	 * Getter for the download format
	 * 
	 * @return The download format type
	 */
	@ApiModelProperty
	@XmlElement(name = "downloadFormat")
	@EnumValue(DownloadFormat.class)
	public final DownloadFormat getDownloadFormatEnum() {
		return _downloadFormat;
	}
	
	/**
	 * Setter for the download format
	 * 
	 * @param format The download format type
	 */
	public final void setDownloadFormatEnum(final DownloadFormat format) {
		_downloadFormat = format;
	}

	/**
	 * @return the maximum log file size in bytes
	 */
	@XmlJavaTypeAdapter(type = long.class, value = ByteToMegaByteAdapter.class)
	@ApiModelProperty
	@XmlElement(name = "logFileSizeMB")
	public final long getLogFileSize() {
		// The value is held in bytes. ByteToMegaByteAdapter exposes it in MB as logFileSizeMB.
		return _logFileSize;
	}
	
	/**
	 * Sets the maximum log file size
	 * @param size the maximum log file size in bytes
	 * @throws ValidationException If the log file size is not within the valid range
	 */
	public final void setLogFileSize(final long size) throws ValidationException {
		validateLogFileSize(size);
		_logFileSize = size;
	}
	
	/**
	 * Validates the log file size
	 * @param logFileSize The maximum log file size in bytes
	 * @throws ValidationException if the log file size is not within the valid range
	 */
	public final static void validateLogFileSize(final long logFileSize) throws ValidationException {
		// The range is inclusive, from 10 MB to 1024 MB expressed in bytes. Values are compared in
		// bytes, so sizes that are not whole megabytes are accepted.
		if (logFileSize < BinaryDataUnit.MEGABYTES.toBytes(MIN_LOG_SIZE_MB) || logFileSize > BinaryDataUnit.MEGABYTES.toBytes(MAX_LOG_SIZE_MB)) {
			final String errorMessage = ResourceBundleWrapper.LOGGING.getString("LC_LOG_FILE_SIZE_RANGE", 
			    new Object[] {Long.toString(MIN_LOG_SIZE_MB),
					Long.toString(MAX_LOG_SIZE_MB) });
			LoggingConfiguration.SYSTEM_LOG.warning("LC_CONFIGURATION_ERROR", errorMessage);
			throw new ValidationException(errorMessage);
		}
	}

	@ApiModelProperty
	@XmlElement
	public final boolean isLogLevelOverrideEnabled() {
		return this._logLevelOverrideEnabled;
	}

	public final void setLogLevelOverrideEnabled(final boolean logLevelOverrideEnabled) {
		this._logLevelOverrideEnabled = logLevelOverrideEnabled;
	}

    @ApiModelProperty
    @XmlElement
    public final List<String> getErrorCodes() {
		return this._errorCodes;
	}
    
    /**
     * A null list fails inside validateErrorCodes before assignment. The list itself is kept
     * without copying.
     */
    public final void setErrorCodes(final List<String> errorCodes) throws ValidationException {
		validateErrorCodes(errorCodes);
		_errorCodes = errorCodes;
	}
    
    @ApiModelProperty
	@XmlElement
	public final int getDisplayMessageLength() {
		return _displayMessageLength;
	}	
	
	public void setDisplayMessageLength(final int displayMaxSize) throws ValidationException {
		// The range is inclusive, 100..2048. Unlike the retention and size checks, no warning is
		// logged here.
		if (displayMaxSize < MIN_DISPLAY_LENGTH || displayMaxSize > MAX_DISPLAY_LENGTH) {
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("LM_INVALID_DISPLAY_LENGTH", 
					new Object[] {MIN_DISPLAY_LENGTH, MAX_DISPLAY_LENGTH}));
		}
		_displayMessageLength = displayMaxSize;
	}
	
	@DependsOn(type = RegexFilterPolicy.class)
	@ApiModelProperty
	@XmlElement
	public String getPatternMatch() {
		return _patternMatch;
	}

	public void setPatternMatch(final String patternMatch) {		
		_patternMatch = patternMatch;
	}
	
	public void setFilterErrorCodes(final boolean filterErrorCodes) {
	    this._filterErrorCodes = filterErrorCodes;
	}
	
	@ApiModelProperty
    @XmlElement
	public boolean isFilterErrorCodes() {
		return this._filterErrorCodes;
	}

	@ApiModelProperty
	@XmlElement
	public boolean isCompressLogRecords() {
		return _compressLogRecords;
	}

	public void setCompressLogRecords(final boolean compressLogRecords) {
		_compressLogRecords = compressLogRecords;
	}
	
	public boolean isEventLogEnabled() {
		return _eventLogEnabled;
	}

	public void setEventLogEnabled(final boolean eventLogEnabled) {
		_eventLogEnabled = eventLogEnabled;
	}
	
	public boolean isObfuscateLogs() {
		return _obfuscateLogs;
	}

	public void setObfuscateLogs(boolean obfuscateLogs) {
		_obfuscateLogs = obfuscateLogs;
	}
	
	public String getObfuscatePatternMatch() {
		return _obfuscatePatternMatch;
	}

	public void setObfuscatePatternMatch(String obfuscatePatternMatch) {
		_obfuscatePatternMatch = obfuscatePatternMatch;
	}
	
	public boolean isFilterEvents() {
		return _filterEvents;
	}

	public void setFilterEvents(boolean filterEvents) {
		_filterEvents = filterEvents;
	}
	
	public List<String> getHttpCodes() { return _httpCodes; }
	
	public void setHttpCodes(List<String> httpCodes) throws ValidationException {		
		LoggingConfiguration.validateHttpCodes(httpCodes);
		_httpCodes = httpCodes;	 
	}
	
	
	/**
	 *This method will validate that httpCodes are made of digits only, and contain 1, 2, or 3 digit numbers
	 *
	 */	
	public static void validateHttpCodes(List<String> httpCodes) throws ValidationException {			
		final List<String> httpCodeList = httpCodes;			
		// Collects every invalid entry rather than stopping at the first, so the message lists all
		// offending codes. A null list throws NullPointerException.
		final List<String> errorCode = httpCodeList.stream().filter( httpCode -> isInvalidHttpCode(httpCode))
    		    .collect(Collectors.toList());
			if (!errorCode.isEmpty())
				throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("LM_INVALID_HTTP_CODES", errorCode));				
	}	
	
	/**
	 * Checks if the HTTP code entered is in the correct format. It must consist of digits only and be 1 to 3 characters long;
	 * a 3 digit code must lie between 100 and 599.
	 * @param httpCode The HTTP code to check
	 * @return true if the HTTP code is invalid
	 */	
	public static boolean isInvalidHttpCode(final String httpCode) {
		// One- and two-digit values pass without any range check, so "0" and "07" are accepted.
		if(!(StringUtils.isDigits(httpCode)) )
			return true;
		final int length = httpCode.length();
		if(length == 1 || length == 2) {
			return false;
		}				
		else if( length == 3) {
			// Only three-digit strings reach here, so parseInt cannot overflow. For example, "404"
			// passes, while "099" and "600" are rejected.
			final int code = Integer.parseInt(httpCode);
			if(code < 100 || code > 599)
				return true;
			return false;
		}		
		else
			return true;		
	}
	
	/**
	 * Left empty so that any name is accepted.
	 */
	@Override
	protected void validateName(final String name) {
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		final Map<String, String> paramMap = super.getDisplayParameterMap();
		final PKIManager pkiMgr = PKIManager.getInstance();
		String keyPairAlias = getKeyPairAlias();
		// Stays empty when the alias is blank or no key pair with that alias exists.
		String keyPairName = "";
		if (!StringUtils.isEmpty(keyPairAlias)) {			
			final FSTrustedKeyPair keyPair = pkiMgr.getFSTrustedKeyPair(keyPairAlias);
			if (keyPair != null) {
				keyPairName = keyPair.getDisplayName();
			}
		}
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_KEY_PAIR"), keyPairName);
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_DOWNLOAD_FORMAT"), 
				ResourceBundleWrapper.LOGGING.getString("LM_DOWNLOAD_FORMAT_CHOICE", _downloadFormat.getId()));
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_COMPRESSION_MODE"), 
				ResourceBundleWrapper.LOGGING.getString("LM_COMPRESSION_MODE_FORMAT",	this.getCompressionType().getId()));
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_LOG_FILE_SIZE"), 
				Long.toString(BinaryDataUnit.BYTES.toMegabytes(this.getLogFileSize())));
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_DISPLAY_MAX_SIZE"),
				Integer.toString(this.getDisplayMessageLength()));
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_GLOBAL_LOG_LEVEL"),
				LogUtils.levelLabel(Level.parse(this.getGlobalLogLevel())));
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_COMPRESS_LOG_RECORDS"),
				LogUtils.enabledText(this.isCompressLogRecords()));
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_LOG_BACKUP"),
				LogUtils.yesNo(this.isBackupLogs()));
		
		// The policy row appears only when backup is enabled. Otherwise the stored policy name is
		// not shown.
		if (this.isBackupLogs()) {
			final BackupManager backupMgr = BackupManager.getInstance();
			final BackupPolicy policy = backupMgr.getBackupPolicy(this.getBackupPolicy());
			paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_LOG_BACKUP_POLICY"),
					policy == null ? "" : ManagedObjectUtil.getNameOrReference(policy));
		}
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_EVENT_LOG_ENABLED"),
				LogUtils.yesNo(this.isEventLogEnabled()));	
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_EXCLUDE_HTTP_CODE"),
				LogUtils.yesNo(this.isFilterEvents()));		
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_HTTP_CODES"),
				StringUtils.join(_httpCodes));					
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_AUDIT_LOG_LEVEL"),
				LogUtils.levelLabel(Level.parse(this.getAuditLogLevel())));
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_AUDIT_LOG_LIFESPAN"), 
				Integer.toString(this.getAuditMaxTime()));
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_SYSTEM_LOG_LEVEL"),
				LogUtils.levelLabel(Level.parse(this.getSystemLogLevel())));
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_SYSTEM_LOG_LIFESPAN"),
				Integer.toString(this.getSystemMaxTime()));
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_ACCESS_LOG_LEVEL"), 
				LogUtils.levelLabel(Level.parse(this.getAccessLogLevel())));

		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_ACCESS_LOG_LIFESPAN"),
				Integer.toString(this.getAccessMaxTime()));
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_AI_LOG_LEVEL"),
				LogUtils.levelLabel(Level.parse(this.getAiLogLevel())));	
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_AI_LOG_LIFESPAN"),
				Integer.toString(this.getAiMaxTime()));		

		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_LOG_LEVEL_OVERRIDE"),
				LogUtils.yesNo(this.isLogLevelOverrideEnabled()));
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_CODES_ACTION"), ResourceBundleWrapper.LOGGING.getString("LM_CODES_OPTION",
				(this.isFilterErrorCodes() ?  1 : 0)));
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_ERROR_CODES"),
				StringUtils.join(this.getErrorCodes().toArray()));
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_PATTERN_MATCH"), 
				this.getPatternMatch());
		
		paramMap.put(ResourceBundleWrapper.LOGGING.getString("LM_OBFUSCATE_LOGS"), 
				LogUtils.enabledText(this.isObfuscateLogs()) + " (" 
		  +	StringUtils.nullToEmpty(this.getObfuscatePatternMatch()) + ")");

		
		return paramMap;
	}

	@Override
	public String getReferenceName() {
		return LOGGING_CONFIGURATION_NAME;
	}

	@Override
	public String getDisplayName() {
		return ResourceBundleWrapper.LOGGING.getString("LC_DISPLAY_NAME");
	}	
	
	@Override
	public LoggingConfiguration clone() {
		// super.clone copies fields shallowly. The two lists are copied so that edits to the
		// clone's lists do not reach the original. Strings and enums stay shared.
		LoggingConfiguration o = (LoggingConfiguration)super.clone();		
		if (_errorCodes != null)
			o._errorCodes = new ArrayList<>(_errorCodes);
		if (_httpCodes != null)
			o._httpCodes = new ArrayList<>(_httpCodes);
		return o;
	}


	@Override
	public boolean isSystemPolicy() {
		return true;
	}

	/**
	 * @param errorCodes A list of error codes
	 * @throws ValidationException If one of the error codes is invalid
	 */
	public static void validateErrorCodes(final List<String> errorCodes) throws ValidationException {
		final List<String> invalidCodes = new ArrayList<>();
		// Accepts 1 to 5 hex digits in either case. For example, "1a2F" passes, while "" and
		// "123456" fail.
		final Pattern hexPattern = Pattern.compile("\\p{XDigit}{1,5}");
		
		for (final String errorCode : errorCodes) {
			if (!hexPattern.matcher(errorCode).matches()) {
				invalidCodes.add(errorCode);
			}
		}
		
		if (!invalidCodes.isEmpty()) {
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("LM_INVALID_ERROR_CODES", invalidCodes));
		}
	}
	
	/**
	 * @param level A log level
	 * @return The corresponding effective log level; INFO is mapped to CONFIG
	 */
	public static final String getEffectiveLogLevel(final Level level) {
		// Compares integer values rather than identity, so any level with INFO's value 800 also
		// becomes CONFIG.
		if (Level.INFO.intValue() == level.intValue()) {
			return Level.CONFIG.getName();
		}
		return level.getName();
	}

	/**
	 * @see com.ralreza.server.AbstractManagedObject#getLinkParams()
	 */
	@Override
	public String[] getLinkParams() {
		// This object adds no parameters to its link.
		return null;
	}
}
