/*
 * Renders the client side of a live cache chart and serves its data. setupRender allocates the
 * client id that getClientId returns. afterRender then passes the cacheChart module's setup
 * function that id, the polling period, the time window and an event URL for CHART_DATA_EVENT.
 * Each request to that URL runs onChartData, which reads the shared CacheStatistics instance and
 * returns one JSON snapshot; this class keeps no history of earlier snapshots.
 */
package com.ralreza.web.tapestry.components.cache;

import com.ralreza.server.gateway.CacheStatistics;
import com.ralreza.web.tapestry.TapestryUtil;

import org.apache.tapestry5.ClientElement;
import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.StreamResponse;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.json.JSONObject;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;
import org.apache.tapestry5.util.TextStreamResponse;

/**
 * Chart of the response cache's totals (hits, misses, hit rate, purges): the "cacheChart" script
 * asks for the current totals every frequencySecs seconds and plots the last
 * timeIntervalInMinutes minutes of them.
 */
public class CacheChart implements ClientElement {

    /**
     * Shared by the handler's annotation and the URL built in afterRender; the two must stay equal
     * for requests to reach onChartData.
     */
    static final String CHART_DATA_EVENT = "chartData";

    private static final int DEFAULT_TIME_INTERVAL_MINUTES = 5;

    @Parameter(value = "5")
    private int frequencySecs;

    /**
     * Persisted across requests, so a window set through setTimeIntervalInMinutes survives; it
     * stays null until it is set.
     */
    @Persist
    private Integer timeIntervalInMinutes;

    @Environmental
    private JavaScriptSupport javaScriptSupport;

    @Inject
    private ComponentResources componentResources;

    private String clientId;

    @SetupRender
    void setupRender() {
        // Runs before afterRender, which reads clientId; the allocated id is unique on the page,
        // so two charts do not clash.
        clientId = javaScriptSupport.allocateClientId(componentResources);
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    public Integer getTimeIntervalInMinutes() {
        // Null means the window was never set and reads as 5 minutes.
        return timeIntervalInMinutes == null ? DEFAULT_TIME_INTERVAL_MINUTES : timeIntervalInMinutes;
    }

    public void setTimeIntervalInMinutes(Integer timeIntervalInMinutes) {
        this.timeIntervalInMinutes = timeIntervalInMinutes;
    }

    /**
     * @return The current totals of the cache, with the time they were read.
     */
    @OnEvent(CHART_DATA_EVENT)
    StreamResponse onChartData() {
        CacheStatistics statistics = CacheStatistics.getInstance();
        JSONObject data = new JSONObject();
        // The time the totals were read, in milliseconds since the epoch by the server clock.
        data.put("time", System.currentTimeMillis());
        data.put("hits", statistics.getHits());
        data.put("misses", statistics.getMisses());
        data.put("hitRate", statistics.getHitRate());
        data.put("purges", statistics.getPurges());
        return new TextStreamResponse("application/json", data.toString());
    }

    @AfterRender
    void afterRender() {
        JSONObject config = new JSONObject();
        TapestryUtil.put(config, this, "clientId", getClientId());
        TapestryUtil.put(config, this, "frequencySecs", frequencySecs);
        TapestryUtil.put(config, this, "timeIntervalInMinutes", getTimeIntervalInMinutes());
        TapestryUtil.put(config, this, "dataUri", TapestryUtil.createEventURI(componentResources, CHART_DATA_EVENT));
        javaScriptSupport.require("cacheChart").invoke("setup").with(config);
    }
}
