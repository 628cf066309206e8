/*
 * Gives subclasses a client id for the grid element and two small builders for the JSON that
 * configures a jqxGrid. The id is allocated from JavaScriptSupport in the setup render phase, so
 * getClientId returns null before rendering starts. Each builder wraps its own JSONObject: every
 * setter puts one key under the lowercase name the grid script reads, and toJSONObject hands out a
 * copy.
 */
package com.ralreza.web.tapestry.base;

import org.apache.tapestry5.ClientElement;
import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;
import org.apache.tapestry5.services.Request;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

/**
 * Base of the components that show a jqxGrid: gives the grid its client id and builds the grid's
 * data source and configuration as the jqxGrid script expects them.
 */
public abstract class JqxGrid implements ClientElement {

    /**
     * Request and JavaScriptSupport are protected for subclasses; JavaScriptSupport is
     * environmental, so it is only available while the component renders.
     */
    @Inject
    protected Request request;

    @Environmental
    protected JavaScriptSupport javaScriptSupport;

    @Inject
    private ComponentResources resources;

    private String clientId;

    @SetupRender
    void allocateClientId() {
        // Allocating through the component resources gives an id that is unique within the page
        // render, so several grids on one page do not share an element id.
        clientId = javaScriptSupport.allocateClientId(resources);
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    /**
     * @return A new, empty data source description.
     */
    protected JqxSource getJqxSource() {
        // Each call returns a new builder, so settings made in one call are not shared with
        // another.
        return new JqxSource();
    }

    /**
     * @return A new, empty grid configuration.
     */
    protected JqxConfiguration getJqxConfiguration() {
        return new JqxConfiguration();
    }

    /**
     * The data source of a grid: where and in what form the rows are fetched.
     */
    public static class JqxSource {

        private final JSONObject json = new JSONObject();

        /**
         * Each setter puts one key; calling it again replaces the earlier value.
         */
        public void setDataType(String dataType) {
            json.put("datatype", dataType);
        }

        public void setDataFields(JSONArray dataFields) {
            json.put("datafields", dataFields);
        }

        public void setRoot(String root) {
            json.put("root", root);
        }

        public void setUrl(String url) {
            json.put("url", url);
        }

        public JSONObject toJSONObject() {
            // Keys put into the builder after this call are not in the returned object.
            return json.copy();
        }
    }

    /**
     * The options of a grid.
     */
    public static class JqxConfiguration {

        /**
         * Options left unset are absent from the JSON, so the grid script falls back to its own
         * defaults for them.
         */
        private final JSONObject json = new JSONObject();

        public void setAltRows(boolean altRows) {
            json.put("altrows", altRows);
        }

        public void setEnableTooltips(boolean enableTooltips) {
            json.put("enabletooltips", enableTooltips);
        }

        public void setEnableBrowserSelection(boolean enableBrowserSelection) {
            json.put("enablebrowserselection", enableBrowserSelection);
        }

        public void setSelectionMode(String selectionMode) {
            json.put("selectionmode", selectionMode);
        }

        public void setWidth(String width) {
            json.put("width", width);
        }

        public void setAutoHeight(boolean autoHeight) {
            json.put("autoheight", autoHeight);
        }

        public void setPageable(boolean pageable) {
            json.put("pageable", pageable);
        }

        public void setSortable(boolean sortable) {
            json.put("sortable", sortable);
        }

        public void setVirtualMode(boolean virtualMode) {
            json.put("virtualmode", virtualMode);
        }

        public void setColumnsResize(boolean columnsResize) {
            json.put("columnsresize", columnsResize);
        }

        /**
         * Column definitions and page size options are passed in as prebuilt JSON arrays and
         * stored as given.
         */
        public void setColumns(JSONArray columns) {
            json.put("columns", columns);
        }

        public void setPageSizeOptions(JSONArray pageSizeOptions) {
            json.put("pagesizeoptions", pageSizeOptions);
        }

        public JSONObject toJSONObject() {
            return json.copy();
        }
    }
}
