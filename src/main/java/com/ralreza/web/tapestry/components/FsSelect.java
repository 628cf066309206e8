/*
 * A MultiSelect that, after rendering, hands itself to the client-side fsSelect module. It gathers
 * the client id, the jqx and multi-select flags and the current selection into one JSON object,
 * then calls the module's setup with it. When an edit URL is given, it also calls editLink to add
 * an edit link.
 */
package com.ralreza.web.tapestry.components;

import com.ralreza.util.StringUtils;
import com.ralreza.web.tapestry.TapestryUtil;
import com.ralreza.web.tapestry.components.wizard.MultiSelect;

import java.util.Set;

import org.apache.tapestry5.BindingConstants;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;
import org.apache.tapestry5.services.javascript.Initialization;

public class FsSelect extends MultiSelect {

    @Parameter(defaultPrefix = BindingConstants.LITERAL)
    private String editUrl;

    @Parameter
    private boolean useJqx;

    @Parameter
    private boolean multiSelect;

    @Inject
    private org.apache.tapestry5.ioc.Messages messages;

    @Override
    protected void afterRender() {
        final JSONObject params = new JSONObject();

        final String clientId = getClientId();

        TapestryUtil.put(params, this, "clientId", clientId);
        TapestryUtil.put(params, this, "useJqx", useJqx);
        TapestryUtil.put(params, this, "multiSelect", multiSelect);
        // The current value goes through toJsonArray, so the script always receives an array
        // whether the value is a single string or a set.
        TapestryUtil.put(params, this, "selectedValues", toJsonArray(getValue()));
        // The client id is also stored under the key "getClientId", written directly with put
        // rather than through TapestryUtil.put.
        params.put("getClientId", clientId);

        final Initialization initialization = javaScriptSupport.require("fsSelect");
        initialization.invoke("setup").with(params);

        if (!StringUtils.isEmpty(editUrl)) {
            // The link's text is the "edit" entry from the injected message catalog.
            initialization.invoke("editLink").with(clientId, editUrl, messages.get("edit"));
        }
    }

    private JSONArray toJsonArray(Object value) {
        final JSONArray result = new JSONArray();
        // A single String becomes a one-element array ("a" gives ["a"]), a Set adds all its
        // elements, and null or any other type gives an empty array.
        if (value instanceof String) {
            result.put(value);
        } else if (value instanceof Set) {
            result.putAll((Set) value);
        }
        return result;
    }

}
