/*
 * Holds the values of an admin log-configuration page and the option lists that page offers. The
 * values include per-log lifespans and levels, event and code filters, pattern matching, and
 * backup, compression and download settings. Three static lists are built once when the class
 * loads: the user-facing log levels, the same levels plus FINEST, and the download formats keyed
 * by enum ordinal. The key-pair, regexp and backup-policy lists are not built here; they are
 * supplied through their setters. The form declares no validation of its own and only stores what
 * it is given.
 */
package com.ralreza.web.forms;

import com.ralreza.server.logging.LoggingConfiguration;
import com.ralreza.util.Pair;
import com.ralreza.web.uiobjects.UiFSTrustedKeyPair;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Form for initial and edit input of log configuration parameters
 *
 */
public class LogConfigForm extends AdminForm {
  private static final long serialVersionUID = 1L;

  /**
   * No range checks are applied to these lifespans in this class; whatever int is bound is kept.
   */
  private int _auditLogLifespan;
  private int _systemLogLifespan;
  private int _accessLogLifespan;
  private int _aiLogLifespan;
  private String _keyPair;

  /**
   * The level fields are compared against java.util.logging level names; for example, the
   * is*Internal methods test for FINEST's name.
   */
  private String _auditLogLevel;
  private String _systemLogLevel;
  private String _accessLogLevel;

  private boolean _aiLogEnabled;

  private String _globalLogLevel;
  private String _patternMatch;
  private List<UiFSTrustedKeyPair> _keyPairs;
  private List<Pair<String, String>> _regexpsDropdown;
  private boolean _backup;
  private String _backupPolicy;
  private List<Pair<String, String>> _backupPolicyDropdown;

  private int _compressionMode;
  private int _downloadFormat;
  
  // standard log levels
  public static final List<Pair<String, String>> LOG_LEVELS;
  static {
    LOG_LEVELS = new ArrayList<Pair<String, String>>();
    // Each pair maps a java.util.logging level name to a message key used for its label.
    LOG_LEVELS.add(new Pair<String, String>(Level.SEVERE.getName(), "logConfig.severe"));
    LOG_LEVELS.add(new Pair<String, String>(Level.WARNING.getName(), "logConfig.warning"));
    LOG_LEVELS.add(new Pair<String, String>(Level.CONFIG.getName(), "logConfig.info"));  // only show to user as "info"
    LOG_LEVELS.add(new Pair<String, String>(Level.FINE.getName(), "logConfig.debug"));
    
  }
  
  // "internal" log levels: the standard ones plus FINEST
  public static final List<Pair<String, String>> LOG_LEVELS_INTERNAL;
  static {
    // Static initializers run in source order, so LOG_LEVELS is already filled when it is copied
    // here. Moving this block above that one would read a null LOG_LEVELS.
    LOG_LEVELS_INTERNAL = new ArrayList<Pair<String, String>>();
    LOG_LEVELS_INTERNAL.addAll(LOG_LEVELS);  // start with the standard levels
    // FINEST is appended last, so the internal list holds the four standard levels followed by it,
    // five entries in all.
    LOG_LEVELS_INTERNAL.add(new Pair<String, String>(Level.FINEST.getName(), "logConfig.internal"));
  }

  // File formats supported for download
  private static final List<Pair<Integer, String>> DOWNLOAD_FORMATS;
  static {
    // Keys are enum ordinals, so _downloadFormat holds an ordinal: the position of XML, TEXT or
    // HTML in DownloadFormat. Reordering that enum changes which format a stored int refers to.
    DOWNLOAD_FORMATS = new ArrayList<Pair<Integer, String>>();
    DOWNLOAD_FORMATS.add(new Pair<Integer, String>(LoggingConfiguration.DownloadFormat.XML.ordinal(), "logConfig.xml"));
    DOWNLOAD_FORMATS.add(new Pair<Integer, String>(LoggingConfiguration.DownloadFormat.TEXT.ordinal(), "logConfig.plain"));
    DOWNLOAD_FORMATS.add(new Pair<Integer, String>(LoggingConfiguration.DownloadFormat.HTML.ordinal(), "logConfig.html"));
  }

  /**
   * instruct the system on whether and/or how to compress files 
   */
  public int getCompressionMode() {
    return _compressionMode;
  }

  public void setCompressionMode(final int compressionMode) {
    _compressionMode = compressionMode;
  }

  public int getAuditLogLifespan() {
    return _auditLogLifespan;
  }

  public void setAuditLogLifespan(final int auditLogLifespan) {
    _auditLogLifespan = auditLogLifespan;
  }

  public int getSystemLogLifespan() {
    return _systemLogLifespan;
  }

  public void setSystemLogLifespan(final int systemLogLifespan) {
    _systemLogLifespan = systemLogLifespan;
  }

  public int getAccessLogLifespan() {
    return _accessLogLifespan;
  }

  public void setAccessLogLifespan(final int accessLogLifespan) {
    _accessLogLifespan = accessLogLifespan;
  }

  public int getAiLogLifespan() {
    return _aiLogLifespan;
  }

  public void setAiLogLifespan(final int _aiLogLifespan) {
    this._aiLogLifespan = _aiLogLifespan;
  }

  public String getKeyPair() {
    return _keyPair;
  }

  public void setKeyPair(final String certId) {
    this._keyPair = certId;
  }

  public String getAuditLogLevel() {
    return _auditLogLevel;
  }

  public void setAuditLogLevel(final String auditLogLevel) {
    _auditLogLevel = auditLogLevel;
  }

  public boolean isAuditLogLevelInternal() {
    // True only when the level equals FINEST's name. A null or any other level gives false,
    // because equals is called on the name rather than on the field.
    return Level.FINEST.getName().equals(_auditLogLevel);
  }
  
  public String getSystemLogLevel() {
    return _systemLogLevel;
  }

  public void setSystemLogLevel(final String systemLogLevel) {
    _systemLogLevel = systemLogLevel;
  }

  public boolean isSystemLogLevelInternal() {
    return Level.FINEST.getName().equals(_systemLogLevel);
  }

  public String getAccessLogLevel() {
    return _accessLogLevel;
  }

  public void setAccessLogLevel(final String accessLogLevel) {
    _accessLogLevel = accessLogLevel;
  }

  public boolean isAccessLogLevelInternal() {
    // Same FINEST test as the audit and system checks, reading the field through its getter, with
    // the same result.
    return Level.FINEST.getName().equals(getAccessLogLevel());
  }

  public boolean getAiLogEnabled() {
    return _aiLogEnabled;
  }

  public void setAiLogEnabled(final boolean aiLogEnabled) {
    _aiLogEnabled = aiLogEnabled;
  }

  /**
   * @return the globalLogLevel
   */
  public final String getGlobalLogLevel() {
    return _globalLogLevel;
  }

  /**
   * @param logLevel the globalLogLevel to set
   */
  public final void setGlobalLogLevel(final String logLevel) {
    this._globalLogLevel = logLevel;
  }
  
  /**
   * The backing fields for this and several later accessors are declared at the end of the class.
   * Java resolves field names anywhere in the class body, so their position has no effect.
   */
  public final boolean isIncludeCodes() {
    return _includeCodes;
  }
  
  public final void setIncludeCodes(boolean includeCodes) {
    this._includeCodes = includeCodes;
  }
  
  public final String getCodes() {
    return _codes;
  }
  
  public final void setCodes(String codes) {
    this._codes = codes;
  }
  
  /**
   * Returns the list of key pairs.
   * 
   * @return the key pairs
   */
  public List<UiFSTrustedKeyPair> getKeyPairs() {
    return _keyPairs;
  }

  /**
   * Sets the list of key pairs.
   * 
   * @param keyPairs the key pairs to set
   */
  public void setKeyPairs(final List<UiFSTrustedKeyPair> keyPairs) {
    this._keyPairs = keyPairs;
  }
  
  public List<Pair<Integer, String>> getDownloadFormats() {
    // Returns the shared static list itself, not a copy; getLogLevels and getLogLevelsInternal do
    // the same.
    return DOWNLOAD_FORMATS;
  }
  
  public List<Pair<String, String>> getLogLevels() {
    return LOG_LEVELS;
  }
  
  public List<Pair<String, String>> getLogLevelsInternal() {
    return LOG_LEVELS_INTERNAL;
  }
  
  /**
   * Sets the download format.
   * 
   * @param format the format to set
   */
  public void setDownloadFormat(final int format) {
    // Meant to be one of the ordinals listed in DOWNLOAD_FORMATS, but the value is stored without
    // any check.
    this._downloadFormat = format;
  }
  
  /**
   * Returns the value of this form parameter.
   * 
   * @return the format
   */
  public int getDownloadFormat() {
    return _downloadFormat;
  }

  /**
   * @return the logFileSize
   */
  public final long getLogFileSize() {
    return _logFileSize;
  }

  /**
   * @param logFileSize the logFileSize to set
   */
  public final void setLogFileSize(final long logFileSize) {
    this._logFileSize = logFileSize;
  }

  /**
   * @return the displayMaxLength
   */
  public final int getDisplayMaxLength() {
    return _displayMaxLength;
  }

  /**
   * @param displayMaxLength the displayMaxLength to set
   */
  public final void setDisplayMaxLength(final int displayMaxLength) {
    this._displayMaxLength = displayMaxLength;
  }


  public boolean isBackup() {
    return _backup;
  }
  
  public void setBackup(boolean backup) {
    this._backup = backup;
  }

  public String getBackupPolicy() {
    return _backupPolicy;
  }
  
  public void setBackupPolicy(String backupPolicy) {
    this._backupPolicy = backupPolicy;
  }

  /**
   * Returns whatever was last set, which is null until setBackupPolicyDropdown is called; the
   * key-pair and regexp lists behave the same way.
   */
  public List<Pair<String, String>> getBackupPolicyDropdown() {
    return _backupPolicyDropdown;
  }

  public void setBackupPolicyDropdown(final List<Pair<String, String>> backupPolicyDropdown) {
    this._backupPolicyDropdown = backupPolicyDropdown;
  }
    
  public void setPatternMatch(String patternMatch) {
    this._patternMatch = patternMatch;
  }
  
  public String getPatternMatch() {
    return _patternMatch;
  }

  /**
   * List of regexp ids of regular dictionary dropdown.
   * 
   * @return the regexpsDropdown
   */
  public List<Pair<String, String>> getRegexpDropdown() {
    return _regexpsDropdown;
  }

  /**
   * Sets the regexp dropdown list.
   * 
   * @param regexpDropdown the regexp dropdown list to set
   */
  public void setRegexpDropdown(final List<Pair<String, String>> regexpDropdown) {
    this._regexpsDropdown = regexpDropdown;
  }
  
  public boolean isFilterCodes() {
    return _filterCodes;
  }
  public void setFilterCodes(boolean filterCodes) {
    this._filterCodes = filterCodes;
  }

  public boolean isCompressLogRecords() {
    return _compressLogRecords;
  }
  public void setCompressLogRecords(boolean compressLogRecords) {
    this._compressLogRecords = compressLogRecords;
  }

  public void setEventLogEnabled(boolean _eventLogEnabled) {
    this._eventLogEnabled = _eventLogEnabled;
  }

  public boolean isEventLogEnabled() {
    return _eventLogEnabled;
  }

  // obfuscation
  public void setObfuscateLogs(final boolean obfuscateLogs) {
    this._obfuscateLogs = obfuscateLogs;
  }
  public boolean isObfuscateLogs() {
    return _obfuscateLogs;
  }
  public void setObfuscatePatternMatch(final String obfuscatePatternMatch) {
    this._obfuscatePatternMatch = obfuscatePatternMatch;
  }
  public String getObfuscatePatternMatch() {
    return _obfuscatePatternMatch;
  }

  public void setFilterEvents(boolean _filterEvents) {
    this._filterEvents = _filterEvents;
  }

  public boolean isFilterEvents() {
    return _filterEvents;
  }

  public void setHttpCodes(String _httpCodes) {
    this._httpCodes = _httpCodes;
  }

  public String getHttpCodes() {
    return _httpCodes;
  }
  
  /**
   * Until a setter runs, these fields keep the Java defaults: false for booleans, 0 for numbers
   * and null for strings.
   */
  private long _logFileSize;
  private int _displayMaxLength;
  private boolean _includeCodes;
  private boolean _filterCodes;
  private String _codes;
  private boolean _compressLogRecords;
  private boolean _eventLogEnabled;

  // obfuscation
  private boolean _obfuscateLogs;
  private String _obfuscatePatternMatch;
  private boolean _filterEvents;
  private String _httpCodes;
}
