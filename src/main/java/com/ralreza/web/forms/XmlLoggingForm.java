package com.ralreza.web.forms;

import com.ralreza.server.logging.LogType;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.Pair;
import com.ralreza.web.uiobjects.UiFSProjectNode;

import java.util.List;

import org.apache.struts.action.ActionForm;

public class XmlLoggingForm extends ActionForm
{
  private static final long serialVersionUID = 1L;

  /**
   * Integer rather than int, so an unset policy id reads as null instead of 0.
   */
  private Integer _policyID;
  private String _policyName;
  /**
   * Exposed as the regexpDropdown property, since the accessor names drop the s that the field
   * name has.
   */
  private List<Pair<String, String>> _regexpsDropdown;
  private String _codes;
  private String _logLevel;
  private String _patternMatch;

  private UiFSProjectNode _uiFSProjectNode;
  
  /**
   * Booleans are plain fields with no reset override here, so a value set earlier on the same
   * instance stays until a setter changes it.
   */
  private boolean _overrideLogSettings;
  private boolean _includeCodes;
  private boolean _filterCodes;

  private boolean _eventLogEnabled;
  
  private boolean _obfuscateLogs;
  private String _obfuscatePatternMatch;
  
  private boolean _filterEvents;
  private String _httpCodes;

  public List<Pair<String, String>> getLogLevels()
  {
    // Returns LogConfigForm's list object itself, shared by every caller; getLogLevelsInternal
    // does the same with the internal list.
    return LogConfigForm.LOG_LEVELS;
  }

  public List<Pair<String, String>> getLogLevelsInternal()
  {
    return LogConfigForm.LOG_LEVELS_INTERNAL;
  }
  
  public List<Pair<String, String>> getRegexpDropdown()
  {
    return _regexpsDropdown;
  }

  public void setRegexpDropdown(List<Pair<String, String>> regexpsDropdown_)
  {
    this._regexpsDropdown = regexpsDropdown_;
  }
  
  public final Integer getPolicyID()
  {
    return _policyID;
  }

  public final void setPolicyID(Integer policyID_)
  {
    this._policyID = policyID_;
  }
  
  public String getPolicyName()
  {
    return _policyName;
  }

  public void setPolicyName(String policyName_)
  {
    this._policyName = policyName_;
  }

  public final String getCodes()
  {
    return _codes;
  }

  public final void setCodes(String codes_)
  {
    this._codes = codes_;
  }

  public final String getLogLevel()
  {
    return _logLevel;
  }

  public final void setLogLevel(String logLevel_)
  {
    this._logLevel = logLevel_;
  }

  public final String getPatternMatch()
  {
    return _patternMatch;
  }

  public final void setPatternMatch(String patternMatch_)
  {
    this._patternMatch = patternMatch_;
  }
  
  public final UiFSProjectNode getUiFSProjectNode()
  {
    return _uiFSProjectNode;
  }
  
  public final void setUiFSProjectNode(UiFSProjectNode uiFSProjectNode_)
  {
    this._uiFSProjectNode = uiFSProjectNode_;
  }

  public final boolean isOverrideLogSettings()
  {
    return _overrideLogSettings;
  }

  public final void setOverrideLogSettings(boolean overrideLogSettings_)
  {
    this._overrideLogSettings = overrideLogSettings_;
  }

  public final boolean isIncludeCodes()
  {
    return _includeCodes;
  }

  public final void setIncludeCodes(boolean includeCodes_)
  {
    this._includeCodes = includeCodes_;
  }

  public final boolean isFilterCodes()
  {
    return _filterCodes;
  }

  public final void setFilterCodes(boolean filterCodes_)
  {
    this._filterCodes = filterCodes_;
  }

  public String getTodaySystemLogFileName()
  {
    // Not stored: LogUtils is asked on every call for the current file name of LogType.SYSTEM.
    return LogUtils.currentLogFileName(LogType.SYSTEM);
  }

  public void setEventLogEnabled(boolean eventLoggingEnabled_)
  {
    this._eventLogEnabled = eventLoggingEnabled_;
  }
  
  public boolean isEventLogEnabled()
  {
    return _eventLogEnabled;
  }

  public void setObfuscateLogs(boolean obfuscateLogs_)
  {
    this._obfuscateLogs = obfuscateLogs_;
  }

  public boolean isObfuscateLogs()
  {
    return _obfuscateLogs;
  }

  public void setObfuscatePatternMatch(String obfuscatePatternMatch_)
  {
    this._obfuscatePatternMatch = obfuscatePatternMatch_;
  }

  public String getObfuscatePatternMatch()
  {
    return _obfuscatePatternMatch;
  }

  public void setFilterEvents(boolean filterEvents_)
  {
    this._filterEvents = filterEvents_;
  }

  public boolean isFilterEvents()
  {
    return _filterEvents;
  }

  public void setHttpCodes(String httpCodes_)
  {
    // Kept as the submitted text; this form does not split or validate the codes.
    this._httpCodes = httpCodes_;
  }

  public String getHttpCodes()
  {
    return _httpCodes;
  }

}
