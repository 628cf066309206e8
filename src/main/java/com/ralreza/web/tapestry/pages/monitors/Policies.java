/*
 * Shows request statistics per project node for a chosen display period and data source. The
 * display and dataSource values travel in the page URL through activate and passivate, while
 * display and policyMap are also persisted. Every render, and every change of the period selector,
 * rebuilds policyMap by querying DatabaseManager once per node and once for the total. A change
 * re-renders only the table zone. Clicking a max-latency cell hands that row's stats to the
 * SqlQueries page.
 */
package com.ralreza.web.tapestry.pages.monitors;

import com.ralreza.server.database.DBPeriodicStats;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.BaseNode;
import com.ralreza.server.restapi.jaxrs.Display;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.EventContext;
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

public class Policies {
    @Property
    @Persist
    private Display display;

    @Inject
    private Request request;

    @InjectComponent
    private Zone tableZone;

    @Inject
    private AjaxResponseRenderer ajaxResponseRenderer;

    @Property
    @Persist
    private Map<String, DBPeriodicStats> policyMap;
    @Property
    private Map.Entry<String, DBPeriodicStats> entry;
    @Inject
    private ComponentResources componentResources;

    @Property
    private int index;

    @OnEvent("activate")
    void onActivate(Display display, String dataSource) {
        this.display = display;
        this.dataSource = dataSource;
    }

    @OnEvent("passivate")
    Object[] onPassivate() {
        return new Object[] { display, dataSource };
    }

    @Inject
    private JavaScriptSupport javaScriptSupport;
    @Property
    private String dataSource;

    @SetupRender
    void setupRender() {
        if (display == null) {
            display = Display.LAST_HOUR;
        }
        updatePolicyMap();
    }

    private void updatePolicyMap() {
        final NamespaceManager manager = NamespaceManager.getInstance();
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        // Keys are node display names, and Collectors.toMap throws if two nodes share a name.
        policyMap = manager.getAllProjectNodes().stream().map(BaseNode::getDisplayName).collect(Collectors
                .toMap(s -> s, s -> databaseManager.getPolicyStats(dataSource, s, display)));
        // A null policy name asks for totals across all policies; that row is stored under the
        // null key and only when it counted requests.
        DBPeriodicStats totalPstats = databaseManager.getPolicyStats(dataSource, null, display);
        if (totalPstats != null && totalPstats.getRequests() > 0) {
            policyMap.put(null, totalPstats);
        }
    }

    @OnEvent(value = "refresh", component = "tableZone")
    void onRefreshFromTableZone() {
        // Only Ajax refreshes rebuild the table, using the current display.
        if (request.isXHR()) {
            onValueChanged(display);
        }
    }

    @InjectPage
    private SqlQueries _sqlQueries;

    public Date getServerTime() {
        return new Date();
    }

    public String getRowClass() {
        // Rows alternate, with index 0 as "even".
        return index % 2 == 0 ? "even" : "odd";
    }

    public boolean isNonZeroMaxLatency() {
        return entry.getValue().getMaxLatency() > 0;
    }

    @OnEvent(component = "maxLatency")
    Object onActionFromMaxLatency(EventContext context) {
        // An empty context selects the null key, i.e. the totals row.
        String policy = context.getCount() == 0 ? null : context.get(String.class, 0);
        _sqlQueries.setPolicyStats(policyMap.get(policy));
        return _sqlQueries;
    }

    @OnEvent("valueChanged")
    public Object onValueChanged(Display value) {
        this.display = value;
        updatePolicyMap();
        // Returning the zone body makes Tapestry re-render just the table with the new map.
        return tableZone.getBody();
    }

    @PageReset
    void resetPage() {
        // Clears persisted display and policyMap when the page is reset.
        componentResources.discardPersistentFieldChanges();
    }

    @AfterRender
    void afterRender() {
        // Loads the auto-submit script for the "display" field, which presumably drives the
        // valueChanged event.
        javaScriptSupport.require("fs/autoSubmit").with("display");
    }

}
