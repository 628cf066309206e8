package com.ralreza.web.forms;

import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Form of a filter of the identify task. The filter types it offers are every value type except
 * the aggregate attribute, which only the forms that aggregate add to their own copies.
 */
public class TaskIdentifyFilterForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private static final Map<String, ValueType> FILTER_TYPE_MAP;

	/**
	 * The names of the filter types, in declaration order.
	 */
	public static final List<String> FILTER_TYPE_DROPDOWN;

	static {
		Map<String, ValueType> map = new LinkedHashMap<String, ValueType>();
		for (ValueType type : ValueType.values()) {
			if (type != ValueType.AGGREGATE_ATTRIBUTE) {
				map.put(type.toString(), type);
			}
		}
		FILTER_TYPE_MAP = Collections.unmodifiableMap(map);
		FILTER_TYPE_DROPDOWN = Collections.unmodifiableList(new ArrayList<String>(map.keySet()));
	}

	/**
	 * @return the filter types by name
	 */
	public static Map<String, ValueType> getFilterTypeMap() {
		return FILTER_TYPE_MAP;
	}
}
