/*
 * Lists OpenAPI policies and shows, for each one, status flags and addresses taken from the first
 * port of the policy's project node. Activation stores the namespace manager and an empty port map
 * keyed by project node id. setupRender fills that map for every policy the base page returns, and
 * the public getters read it for whichever policy the base page holds during rendering. After
 * render, one script handles master selection and another submits the form's selected rows to an
 * export endpoint; a page reset discards persisted field changes.
 */
package com.ralreza.web.tapestry.pages.openapi;

import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.openapi.OpenApiPolicyAdapter;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.web.Action;
import com.ralreza.web.tapestry.base.AbstractPoliciesPage;
import com.ralreza.web.tapestry.base.AbstractPolicyPage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.InjectPage;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.PageReset;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

/**
 * Addition to {@link AbstractPoliciesPage} that lists OpenAPI policies together
 * with details of the first port of their project node.
 */
public class OpenApiPolicies extends AbstractPoliciesPage<com.ralreza.server.openapi.OpenApiPolicy> {

    @InjectPage
    private OpenApiPolicy openApiPolicyPage;

    @Inject
    private JavaScriptSupport javaScriptSupport;

    @Inject
    private ComponentResources _componentResources;

    @Persist
    private NamespaceManager _namespaceManager;

    @Component
    private Form openApiPoliciesForm;

    /**
     * Port arrays keyed by the project node id string. A policy with no node id is stored under
     * the null key with an empty array, which HashMap allows.
     */
    @Persist
    private Map<String, PortInfo[]> _portInfos;


    @OnEvent(EventConstants.ACTIVATE)
    public void onActivate() {
        _namespaceManager = NamespaceManager.getInstance();
        // A new map on every activation keeps port data from an earlier request out of the
        // persisted field.
        _portInfos = new HashMap<>();
    }

    @Override
    @SetupRender
    public void setupRender() {
        super.setupRender();

        for (com.ralreza.server.openapi.OpenApiPolicy policy : getPolicies()) {
            String nodeId = policy.getProjectNodeId();

            // Starts empty, so a missing node id or an unbound node still gets an entry, just one
            // with no ports.
            PortInfo[] portInfoArray = new PortInfo[0];
            if (nodeId != null) {
                try {
                    // The node id is kept as a string and is parsed to the int the namespace
                    // manager takes.
                    portInfoArray = _namespaceManager.getWsdlArray(Integer.parseInt(nodeId));
                } catch (UnboundNodeException e) {
                    // ignore, it's OK to continue if port info can't be retrieved
                }
            }

            _portInfos.put(nodeId, portInfoArray);
        }
    }

    @Override
    public void updateManagedObject(com.ralreza.server.openapi.OpenApiPolicy managedObject, Action action) {
    }

    @Override
    public ManagedObjectStore<com.ralreza.server.openapi.OpenApiPolicy> getAdapter() {
        return new OpenApiPolicyAdapter();
    }

    @Override
    public Class<com.ralreza.server.openapi.OpenApiPolicy> getClassType() {
        return com.ralreza.server.openapi.OpenApiPolicy.class;
    }

    @Override
    public AbstractPolicyPage<com.ralreza.server.openapi.OpenApiPolicy> getPolicyPage() {
        return null;
    }

    @Override
    @OnEvent(value = "selected", component = "new")
    protected Object onSelectedFromNew() {
        return OpenApiPolicyWizard.class;
    }

    @Override
    public void clear(String policyRef) {

    }

    @AfterRender
    void addJavaScript() {
        javaScriptSupport.require("fs/master").with("master", "selected");
    }

    @PageReset
    void onPageReset() {
        // Drops changes to the persisted port map and namespace manager, so the next activation
        // sets them up again.
        _componentResources.discardPersistentFieldChanges();

    }

    public boolean isGreen() {
        return getBooleanProperty(PortInfo::isGreen);
    }

    public boolean isYellow() {
        return getBooleanProperty(PortInfo::isYellow);
    }

    public String getBaseUri() {
        return getStringProperty(PortInfo::getVirtualUri);
    }

    public String getRemoteServer() {
        return getStringProperty(PortInfo::getRemoteUri);
    }

    /**
     * Reads a string from the first port of the current policy's node. When there is none, the
     * policy's virtual directory is used, so the base URI and remote server columns both show it.
     */
    private String getStringProperty(Function<PortInfo, Object> predicate) {
        String prop = (String) getProperty(predicate);
        if (prop == null) {
            // no port info available, fall back to the virtual directory
            prop = getPolicy().getVirtualDirectory();
        }

        return prop;
    }

    private boolean getBooleanProperty(Function<PortInfo, Object> predicate) {
        // The cast holds because only the isGreen and isYellow references are passed in. A policy
        // with no port info reads as false.
        Boolean prop = (Boolean) getProperty(predicate);
        if (prop == null) {
            // no port info available
            prop = false;
        }

        return prop;
    }

    /**
     * Only index 0 of the port array is consulted. The lookup relies on setupRender having stored
     * an entry for this node id earlier in the same render.
     */
    private Object getProperty(Function<PortInfo, Object> predicate) {
        Object prop = null;
        String projNodeId = getPolicy().getProjectNodeId();
        if (projNodeId != null) {
            PortInfo[] portInfoArray = _portInfos.get(projNodeId);
            // An empty array, from no bound node or a failed lookup, leaves the result null, and
            // the callers replace it with their fallback.
            if (portInfoArray.length > 0) {
                prop = predicate.apply(portInfoArray[0]);
            }
        }

        return prop;
    }

    @AfterRender
    void addJavascript() {
        // Binds the export button to a client-side submit of this form's selected rows to the
        // export URL; the last argument is passed as an empty string.
        javaScriptSupport.require("fs/submitSelected")
                .with("export", openApiPoliciesForm.getClientId(), "/gdmExportOpenApiPolicies.do", "");
    }

    @OnEvent(value = "selected", component = "export")
    void onSelectedFromExport() {
        setAction(Action.EXPORT);
    }
}
