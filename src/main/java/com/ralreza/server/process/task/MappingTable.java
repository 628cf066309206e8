package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is used for map a particular input attribute to another attribute name with the given lookup table.
 * If required is set to false and the key or the mapped value is missing, it will silently succeed.
 * If required is set to true, a ProcessException is thrown instead.
 */
@TaskLink(url = MappingTable.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
public class MappingTable extends AbstractTask
{
  public static final String LINK_URL = "/showTaskMappingTable.do?taskListReferenceName=%s&index=%s";

  /** Constants for formatting output */
  private static final int TOTAL_PAD_SIZE = 3;

  /** The mapping table logger */
  private static final TypedLogger mappingTableLogger = LoggingManager.getInstance().getSystemLogger();

  private String _keyAttributeName;
  private String _valueAttributeName;
  /**
   * Insertion order is kept so the display lists mappings as entered.
   */
  private Map<String, String> _lookupTable = new LinkedHashMap<>();
  private boolean _required;

  public void setKeyAttributeName(String keyAttributeName) {
    _keyAttributeName = keyAttributeName;
  }

  public String getKeyAttributeName() {
    return _keyAttributeName;
  }

  public void setValueAttributeName(String valueAttributeName) {
    _valueAttributeName = valueAttributeName;
  }

  public String getValueAttributeName() {
    return _valueAttributeName;
  }

  public void setLookupTable(Map<String, String> lookupTable) {
    // Stores the given map itself. Only clone makes a copy.
    _lookupTable = lookupTable;
  }

  public Map<String, String> getLookupTable() {
    return _lookupTable;
  }

  /**
   * Performs mapping of attributes based upon lookup table.
   */
  @Override
  public void execute(DataFunnel funnel, ProcessState state) throws ProcessException, ConstraintException {
    // The lookup runs before the empty check. A key judged empty by isEmpty ends the task here
    // regardless of the lookup result.
    final String sourceValue = state.getAttributeAsString(_keyAttributeName);
    final String result = _lookupTable.get(sourceValue);
    if (StringUtils.isEmpty(sourceValue)) {
      if (_required) {
        throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_MAPPING_TABLE_REQUIRED_KEY_NULL", _keyAttributeName));
      }
      return;
    }
    // An unknown key fails only when required. Otherwise the value attribute is left untouched.
    if (result == null) {
      if (mappingTableLogger.isFineEnabled()) {
        mappingTableLogger.fine("TASK_MAPPING_TABLE_REQUIRED_VALUE_NULL", new Object[] { _required ? 0 : 1, sourceValue});
      }
      if (_required) {
        throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_MAPPING_TABLE_REQUIRED_KEY_NULL", sourceValue));
      }
      return;
    }
    state.setAttribute(_valueAttributeName, (Object) result);
    if (mappingTableLogger.isFineEnabled()) {
      mappingTableLogger.fine("TASK_MAPPING_TABLE_ACTION", new Object[] { _valueAttributeName, result});
    }
  }

  @Override
  public String getTaskName() {
    return ResourceBundleWrapper.LOGGING.getString("TL_TASK_MAPPING_TABLE");
  }

  @Override
  public boolean supportsStreaming() {
    // Execution reads and writes only state attributes and never the document, so streamed content
    // is fine.
    return true;
  }

  /**
   * Returns the parameters to display for this task.
   * @return Map of key value pairs to display
   */
  @Override
  public final Map<String, String> getDisplayParameterMap() {
    Map<String, String> params = super.getDisplayParameterMap();
    params.put(ResourceBundleWrapper.LOGGING.getString("TASK_MAPPING_TABLE_REQUIRED"), LogUtils.yesNo(getRequired()));
    params.put(ResourceBundleWrapper.LOGGING.getString("TASK_MAPPING_TABLE_ATTRIBUTE_NAME"), getKeyAttributeName());
    params.put(ResourceBundleWrapper.LOGGING.getString("TASK_MAPPING_TABLE_NEW_ATTRIBUTE_NAME"), getValueAttributeName());
    // The same map is passed as both arguments. TOTAL_PAD_SIZE sets the width the "=" separator is
    // centred in.
    params.put(ResourceBundleWrapper.LOGGING.getString("TASK_MAPPING_TABLE_MAP"), StringUtils.formatDifferences("\n", 5, StringUtils.center("=", ' ', TOTAL_PAD_SIZE), _lookupTable, _lookupTable));
    return params;
  }

  public void setRequired(boolean required) {
    _required = required;
  }

  public boolean getRequired() {
    return _required;
  }

  @Override
  public MappingTable clone() {
    MappingTable table = (MappingTable) super.clone();
    if (_lookupTable != null) {
      // The clone gets its own table, so changing one table's entries leaves the other unchanged.
      table._lookupTable = new LinkedHashMap<>(_lookupTable);
    }
    return table;
  }
}
