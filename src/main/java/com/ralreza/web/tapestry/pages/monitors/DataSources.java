/*
 * Shows per-database-policy statistics for a chosen time window (Display). The window travels in
 * the page URL through activate and passivate and defaults to LAST_HOUR. setupRender and
 * valueChanged rebuild statsMap, which maps each policy name to its DataSource stats for that
 * window. An Ajax refresh of tableZone reruns valueChanged and re-renders only the table body. The
 * maxLatency action hands one policy's stats to the SqlQueries page.
 */
package com.ralreza.web.tapestry.pages.monitors;

import com.ralreza.server.database.DBPeriodicStats;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.restapi.jaxrs.Display;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.InjectPage;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.PageReset;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.components.Zone;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.Request;
import org.apache.tapestry5.services.ajax.AjaxResponseRenderer;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

public class DataSources
{
	@Property
    @Persist
    private Display display;
	
	@Property
	private int index;
	
	@InjectComponent
    private Zone tableZone;
	
	@Inject
    private AjaxResponseRenderer ajaxResponseRenderer;
	
	@Inject
    private ComponentResources componentResources;
    
    @Inject
    private Request request;

    @Property
    @Persist
    private Map<String, DBPeriodicStats> statsMap;
    
    @Property
    private Map.Entry<String, DBPeriodicStats> entry;

    @InjectPage
    private SqlQueries _sqlQueries;
    
    @Inject
    private JavaScriptSupport javaScriptSupport;
    
    @OnEvent(value = EventConstants.ACTIVATE)
    void onActivate(Display newDisplay)
    {
        // A missing activation context falls back to the last hour.
        display = newDisplay == null ? Display.LAST_HOUR : newDisplay;
    }

    @OnEvent(value = EventConstants.PASSIVATE)
    Object[] onPassivate()
    {
        // Putting display in the URL keeps the chosen window across requests and links.
        return new Object[] { display };
    }
    
    @SetupRender
    void setupRender()
    {
    	// Covers renders that happen without an activate event setting display.
    	if (display == null)
        {
            display = Display.LAST_HOUR;
        }
        setStatsMap();
    }
    
    @OnEvent(value = EventConstants.SELECTED, component = "reset")
    public void reset()
    {
        // The persisted statsMap is not changed here. The table shows the flushed figures only
        // after a later render or value change rebuilds it.
        DatabaseManager.getInstance().flushStatistics();
    }
    
    public String getRowClass()
    {
        // Row 0 gets "even", row 1 gets "odd", and so on, with index supplied by the template
        // loop.
        return index % 2 == 0 ? "even" : "odd";
    }

    @OnEvent(value = "refresh", component = "tableZone")
    void onRefreshFromTableZone()
    {
        // Non-Ajax refresh requests do nothing. Ajax ones reuse valueChanged with the current
        // window to rebuild the stats and return the zone body.
        if (request.isXHR())
        {
        	onValueChanged(display);
        }
    }

    public Date getServerTime()
    {
        return new Date();
    }

    public boolean isNonZeroMaxLatency()
    {
        // entry is the current row of the template loop over statsMap.
        final DBPeriodicStats stats = entry.getValue();
        return stats.getMaxLatency() > 0;
    }
    
    @OnEvent(component = "maxLatency")
    Object onActionFromMaxLatency(final String policyName)
    {
    	// The lookup uses the map from the last rebuild. An unknown name gives null, which is
    	// passed to SqlQueries as is.
    	final DBPeriodicStats stats = statsMap.get(policyName);
    	_sqlQueries.setPolicyStats(stats);
		return _sqlQueries;
    }

    @OnEvent(value = "valueChanged")
    public Object onValueChanged(Display value)
    {
        display = value;
        setStatsMap();
        // Returning the zone body makes Tapestry re-render only the table for the Ajax request.
        return tableZone.getBody();
    }
    
    private void setStatsMap()
    {
		final DatabaseManager manager = DatabaseManager.getInstance();
		// Collectors.toMap throws on a duplicate policy name or a null stats value. Each policy
		// name becomes a key that maps to its stats for the current display.
		statsMap = Arrays.stream(manager.getDatabasePolicyNames())
				  .collect(Collectors.toMap(p -> p, p -> manager.getDataSourceStats(p, display)));
    }
    
    @PageReset
    void resetPage()
    {
    	// Drops the persisted display and statsMap when the page is reset.
    	componentResources.discardPersistentFieldChanges();
    }
    
    @AfterRender
	void afterRender()
	{
    	javaScriptSupport.require("fs/autoSubmit").with(new Object[] { "display" });
	}
}
