/*
 * Holds the criteria for a report as a Struts form: report type, time period with optional custom
 * start and end, view, series, and a set of filters where each boolean flag pairs with a selected
 * value. Enum-valued settings are exposed twice, as the enum and as an int id. Pages can bind to
 * the id, and each setXxxId resolves it back through the enum's getById. The report-type,
 * time-period, view and series choices are built once in static state and shared by every
 * instance. The policy, service, port and operation choices are supplied by the caller through
 * setters, and reset clears every boolean before Struts copies request values in.
 */
package com.ralreza.web.forms;

import com.ralreza.server.reporting.ReportType;
import com.ralreza.server.reporting.TimePeriod;
import com.ralreza.util.Pair;
import com.ralreza.util.MessageKeyedEnum;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.EnumUtils;
import com.ralreza.web.uiobjects.UiBaseNode;
import com.ralreza.web.uiobjects.UiFSOperationNode;
import com.ralreza.web.uiobjects.UiFSProjectNode;
import com.ralreza.web.uiobjects.UiFSVirtualDirectoryNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public final class WsdlReportCriteriaForm extends AdminForm
{
  private static final long serialVersionUID = 1L;

  // Constants

  public enum ViewEnum implements MessageKeyedEnum<ViewEnum>
  {
    // @formatter:off
    
    CONTINUOUS(   0, "wsdlReportCriteria.view.continuous"),
    AVERAGE_HOURS(1, "wsdlReportCriteria.view.average.hoursInDay"),
    /**
     * Has an id and message key like the others, but the static initializer leaves it out of
     * VIEW_DROPDOWN, so the view dropdown never lists it; it can still be set through setView, or
     * through setViewId given its id.
     */
    AVERAGE_DAYS( 2, "wsdlReportCriteria.view.average.daysInWeek"),
    TOTALS(       3, "wsdlReportCriteria.view.totals");

    // @formatter:on

    // Constructor

    ViewEnum(int id_, String messageKey_)
    {
      // Ids run 0 to 3 in declaration order and are what pages submit. CONTINUOUS is 0, which is
      // also what getViewId returns when no view is set.
      _id = id_;
      _messageKey = messageKey_;
    }

    // Abstract methods

    @Override
    public final int getId()
    {
      return _id;
    }

    @Override
    public final String getMessageKey()
    {
      return _messageKey;
    }

    // Public Static API

    public static final ViewEnum getById(int id_)
    {
      // Lookup is delegated to EnumUtils by id, so the ids above are the values that setViewId
      // accepts from a request.
      return EnumUtils.findById(ViewEnum.class, id_);
    }

    // Private member data

    private final int _id;
    private final String _messageKey;
  }

  /**
   * Series choices with ids 0 to 4; unlike ViewEnum, every constant is listed in SERIES_DROPDOWN,
   * in declaration order.
   */
  public enum SeriesEnum implements MessageKeyedEnum<SeriesEnum>
  {
    // @formatter:off
    
    SINGLE(       0, "wsdlReportCriteria.series.single"),
    IP(           1, "wsdlReportCriteria.series.ip"),
    SERVICE(      2, "wsdlReportCriteria.series.service"),
    PORT(         3, "wsdlReportCriteria.series.port"),
    OPERATION(    4, "wsdlReportCriteria.series.operation");

    // @formatter:on

    // Constructor

    SeriesEnum(int id_, String messageKey_)
    {
      // SINGLE has id 0, the same value getSeriesId returns when no series is set.
      _id = id_;
      _messageKey = messageKey_;
    }

    // Abstract methods

    @Override
    public final int getId()
    {
      return _id;
    }

    @Override
    public final String getMessageKey()
    {
      return _messageKey;
    }

    // Public Static API

    public static final SeriesEnum getById(int id_)
    {
      return EnumUtils.findById(SeriesEnum.class, id_);
    }

    // Private member data

    private final int _id;
    private final String _messageKey;
  }

  // Member data

  private static final List<TimePeriod> TIMEPERIOD_DROPDOWN = new ArrayList<TimePeriod>(Arrays.asList(TimePeriod.values()));

  /**
   * View choices as (id, message key) pairs, filled once by the static initializer without
   * AVERAGE_DAYS, so it holds three entries with ids 0, 1 and 3.
   */
  private static final List<Pair<Integer, String>> VIEW_DROPDOWN;

  /**
   * All five series choices as (id, message key) pairs, in declaration order.
   */
  private static final List<Pair<Integer, String>> SERIES_DROPDOWN;

  // Form Members

  private String _policyID;
  private String _policyName;
  /**
   * Custom range bounds are kept exactly as submitted; nothing in this form parses or checks them.
   */
  private String _customTimeEnd; // custom defined end date
  private String _customTimeStart; // custom defined start date
  private String _systemName; // Drop down selector for the system name

  private String _policy; // Drop down selector for filter
  private String _service;
  private String _port;
  private String _operation;
  private String _sourceIP; // Source IP
  private String _user; // Source User

  /**
   * Each flag pairs with the value field of the same name above, for example _filterService with
   * _service. reset clears the flags, while the value fields keep whatever was last set.
   */
  private boolean _filterSystemName;
  private boolean _filterWsdlPolicy;
  private boolean _filterService;
  private boolean _filterPort;
  private boolean _filterOperation;
  private boolean _filterSourceIP;
  private boolean _filterUser;

  // Setting data members

  private ReportType _reportType;
  /**
   * Enum-valued settings. Each also has an int-id getter that returns 0 when unset, and an id
   * setter that resolves through the enum's getById.
   */
  private SeriesEnum _seriesEnum;
  private boolean _reportingEnabled;
  private TimePeriod _timePeriod;
  private ViewEnum _viewEnum;

  // Dropdown data members

  private List<UiFSProjectNode> _policyDropdown;
  /**
   * Choices for the dependent dropdowns, keyed by string and supplied whole by the caller; the
   * getters return null until the setters are called.
   */
  private Map<String, List<UiBaseNode>> _serviceDropdownMap;
  private Map<String, List<UiFSVirtualDirectoryNode>> _portDropdownMap;
  private Map<String, List<UiFSOperationNode>> _operationDropdownMap;

  // Static initializer

  static
  {
    // Runs once at class load and builds the shared dropdown data in enum declaration order. The
    // lists and the map are then returned as they are by every instance's getters.
    List<Pair<Integer, String>> list = new ArrayList<Pair<Integer, String>>();
    for (ViewEnum e : ViewEnum.values())
    {
      
      // Comparing by identity is enough because enum constants are singletons; the resulting list
      // is CONTINUOUS, AVERAGE_HOURS, TOTALS.
      if(e != ViewEnum.AVERAGE_DAYS) // days-in-week view is not offered
        list.add(pair(e.getId(), e.getMessageKey()));
    }
    VIEW_DROPDOWN = list;
    
    List<Pair<Integer, String>> list2 = new ArrayList<Pair<Integer, String>>();
    for (SeriesEnum e : SeriesEnum.values())
    {
      list2.add(pair(e.getId(), e.getMessageKey()));
    }
    SERIES_DROPDOWN = list2;
    
    // LinkedHashMap keeps ReportType.values() order, so getReportTypeDropdown lists types in
    // declaration order, where a HashMap would give no set order. Keyed by id, so two kept types
    // sharing an id would leave only the later one.
    Map<Integer, String> map = new LinkedHashMap<Integer, String>();
    for (ReportType r : ReportType.values())
    {
      if (r == ReportType.NUMBER_OF_HITS_BY_STATUS)
        continue; // status reports are not offered here
        
      map.put(r.getId(),r.getMessageKey());
    }
    REPORT_TYPE_MAP = map;
    
  }

  // Public interface

  public boolean isReportingEnabled()
  {
    return _reportingEnabled;
  }

  public void setReportingEnabled(boolean enabled_)
  {
    _reportingEnabled = enabled_;
  }

  public String getPolicyID()
  {
    return _policyID;
  }

  public void setPolicyID(String policyID_)
  {
    _policyID = policyID_;
  }

  public String getPolicyName()
  {
    return _policyName;
  }

  public void setPolicyName(String policyName_)
  {
    this._policyName = policyName_;
  }

  public ReportType getReportType()
  {
    return _reportType;
  }

  public void setReportType(ReportType reportType_)
  {
    this._reportType = reportType_;
  }

  public int getReportTypeId()
  {
    // Returns 0 rather than failing when no type is set, so a page can bind to the id before any
    // selection is made.
    return _reportType == null ? 0 : _reportType.getId();
  }

  public void setReportTypeId(int id_)
  {
    // The id is the submitted dropdown value, and whatever ReportType.getById returns for it is
    // stored without further checks.
    this._reportType = ReportType.getById(id_);
  }

  public TimePeriod getTimePeriod()
  {
    return _timePeriod;
  }

  public void setTimePeriod(TimePeriod timePeriod_)
  {
    _timePeriod = timePeriod_;
  }

  public int getTimePeriodId()
  {
    return _timePeriod == null ? 0 : _timePeriod.getId();
  }

  public void setTimePeriodId(int id_)
  {
    // Same id round trip as setReportTypeId, here for TimePeriod.
    _timePeriod = TimePeriod.getById(id_);
  }

  public String getCustomTimeStart()
  {
    return _customTimeStart;
  }

  public void setCustomTimeStart(String time_)
  {
    _customTimeStart = time_;
  }

  public String getCustomTimeEnd()
  {
    return _customTimeEnd;
  }

  public void setCustomTimeEnd(String time_)
  {
    _customTimeEnd = time_;
  }

  public ViewEnum getView()
  {
    return _viewEnum;
  }

  public void setView(ViewEnum enum_)
  {
    _viewEnum = enum_;
  }

  public int getViewId()
  {
    // A null view and CONTINUOUS both give 0 here, so the two can't be told apart through the id
    // alone.
    return _viewEnum == null ? 0 : _viewEnum.getId();
  }

  public void setViewId(int id_)
  {
    _viewEnum = ViewEnum.getById(id_);
  }

  public boolean isFilterSystemName()
  {
    return _filterSystemName;
  }

  public void setFilterSystemName(boolean filterSystemName_)
  {
    this._filterSystemName = filterSystemName_;
  }

  public boolean isFilterWsdlPolicy()
  {
    return _filterWsdlPolicy;
  }

  public void setFilterWsdlPolicy(boolean filterWsdlPolicy_)
  {
    this._filterWsdlPolicy = filterWsdlPolicy_;
  }

  public String getPolicy()
  {
    return _policy;
  }

  public void setPolicy(String policy_)
  {
    this._policy = policy_;
  }

  public boolean isFilterService()
  {
    return _filterService;
  }

  public void setFilterService(boolean filterService_)
  {
    this._filterService = filterService_;
  }

  public String getService()
  {
    return _service;
  }

  public void setService(String service_)
  {
    this._service = service_;
  }

  public boolean isFilterPort()
  {
    return _filterPort;
  }

  public void setFilterPort(boolean filterPort_)
  {
    this._filterPort = filterPort_;
  }

  public String getPort()
  {
    return _port;
  }

  public void setPort(String port_)
  {
    this._port = port_;
  }

  public boolean isFilterOperation()
  {
    return _filterOperation;
  }

  public void setFilterOperation(boolean filterOperation_)
  {
    this._filterOperation = filterOperation_;
  }

  public String getOperation()
  {
    return _operation;
  }

  public void setOperation(String operation_)
  {
    this._operation = operation_;
  }

  public boolean isFilterSourceIP()
  {
    return _filterSourceIP;
  }

  public void setFilterSourceIP(boolean filterSourceIP_)
  {
    this._filterSourceIP = filterSourceIP_;
  }

  public String getSourceIP()
  {
    return _sourceIP;
  }

  public void setSourceIP(String sourceIP_)
  {
    this._sourceIP = sourceIP_;
  }

  public boolean isFilterUser()
  {
    return _filterUser;
  }

  public void setFilterUser(boolean filterUser_)
  {
    this._filterUser = filterUser_;
  }

  public String getUser()
  {
    return _user;
  }

  public void setUser(String user_)
  {
    this._user = user_;
  }

  public SeriesEnum getSeries()
  {
    return _seriesEnum;
  }

  public void setSeries(SeriesEnum series_)
  {
    this._seriesEnum = series_;
  }

  public int getSeriesId()
  {
    // Likewise, a null series and SINGLE both read as 0.
    return _seriesEnum == null ? 0 : _seriesEnum.getId();
  }

  public void setSeriesId(int id_)
  {
    _seriesEnum = SeriesEnum.getById(id_);
  }

  public Map<Integer, String> getReportTypeMap()
  {
    // The same static map for every instance, holding every ReportType except
    // NUMBER_OF_HITS_BY_STATUS.
    return REPORT_TYPE_MAP;
  }

  public Collection<Map.Entry<Integer, String>> getReportTypeDropdown()
  {
    // Entry view of the shared map, for iterating (id, message key) pairs in insertion order.
    return REPORT_TYPE_MAP.entrySet();
  }

  public List<TimePeriod> getTimePeriodDropdown()
  {
    // Every TimePeriod constant in declaration order, in one list object shared by all instances.
    return TIMEPERIOD_DROPDOWN;
  }

  public List<Pair<Integer, String>> getViewDropdown()
  {
    return VIEW_DROPDOWN;
  }

  public List<Pair<Integer, String>> getSeriesDropdown()
  {
    return SERIES_DROPDOWN;
  }

  public List<UiFSProjectNode> getPolicyDropdown()
  {
    return _policyDropdown;
  }

  public void setPolicyDropdown(List<UiFSProjectNode> policyDropdown)
  {
    this._policyDropdown = policyDropdown;
  }

  public Map<String, List<UiBaseNode>> getServiceDropdownMap()
  {
    return _serviceDropdownMap;
  }

  public void setServiceDropdownMap(Map<String, List<UiBaseNode>> serviceDropdownMap_)
  {
    this._serviceDropdownMap = serviceDropdownMap_;
  }

  public Map<String, List<UiFSVirtualDirectoryNode>> getPortDropdownMap()
  {
    return _portDropdownMap;
  }

  public void setPortDropdownMap(Map<String, List<UiFSVirtualDirectoryNode>> portDropdownMap_)
  {
    this._portDropdownMap = portDropdownMap_;
  }

  public Map<String, List<UiFSOperationNode>> getOperationDropdownMap()
  {
    return _operationDropdownMap;
  }

  public void setOperationDropdownMap(Map<String, List<UiFSOperationNode>> operationDropdownMap_)
  {
    this._operationDropdownMap = operationDropdownMap_;
  }

  // Private methods

  private static final Map<Integer, String> REPORT_TYPE_MAP;
  
  private static Pair<Integer, String> pair(int id_, String message_)
  {
    // Builds one dropdown entry whose key is the boxed enum id and whose value is its message key.
    return new Pair<Integer, String>(new Integer(id_), message_);
  }

  // Abstract super class method implementations

  @Override
  public void reset(ActionMapping mapping_, HttpServletRequest request_)
  {
    // clear out the booleans
    _filterSystemName = false;
    // Struts calls reset before filling the form from a request, and an unchecked checkbox sends
    // no parameter at all. Without these assignments, a flag set true in an earlier request would
    // stay true on a reused instance.
    _filterWsdlPolicy = false;
    _filterService = false;
    _filterPort = false;
    _filterOperation = false;
    _filterSourceIP = false;
    _filterUser = false;
    // Reporting on/off is cleared the same way as the filter flags.
    _reportingEnabled = false;
  }

  public String getDefaultSystemName()
  {
    // Read from SystemUtil on every call rather than stored, so neither reset nor setSystemName
    // changes it.
    return SystemUtil.getSystemName();
  }

  public String getSystemName()
  {
    return _systemName;
  }

  public void setSystemName(String systemName_)
  {
    this._systemName = systemName_;
  }
}
