/*
 * Pairs a header name with a second string held as attributeNameOrValue. Its only behaviour is to
 * render the pair as two labelled display rows under a caller-given prefix.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.util.LinkedHashMap;
import java.util.Map;

@ManagedOperation
public class MapHeaderElement
{
    public static final TypedLogger LW = LoggingManager.getInstance().getSystemLogger();

    private String _headerName;
    private String _attributeNameOrValue;

    public MapHeaderElement()
    {
        // Default constructor.
    }

    /**
     * Neither argument is checked, so either field may be null.
     */
    public MapHeaderElement(final String headerName, final String attributeNameOrValue)
    {
        _headerName = headerName;
        _attributeNameOrValue = attributeNameOrValue;
    }

    public final String getHeaderName()
    {
        return _headerName;
    }

    public final void setHeaderName(final String headerName)
    {
        _headerName = headerName;
    }

    public final String getAttributeNameOrValue()
    {
        return _attributeNameOrValue;
    }

    public final void setAttributeNameOrValue(final String attributeNameOrValue)
    {
        _attributeNameOrValue = attributeNameOrValue;
    }

    /**
     * Each key is the given prefix followed by a localized label, so callers must pass a distinct
     * prefix such as "1. " for each element to keep rows from overwriting each other when maps are
     * merged. LinkedHashMap keeps the header row before the attribute row.
     */
    public Map<String, String> getDisplayParameterMap(final String index)
    {
        final Map<String, String> map = new LinkedHashMap<String, String>();

        map.put(index + LOGGING.getString("TASK_PROTCL_HDR_MPR_MAP_HEADER_NAME"), getHeaderName());
        map.put(index + LOGGING.getString("TASK_PROTCL_HDR_MPR_MAP_ATTRIBUTE_NAME"), getAttributeNameOrValue());

        return map;
    }
}
