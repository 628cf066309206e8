/*
 * Edits an OpenAPI policy's display name and labels inside a form zone. Setup render copies the
 * name and the comma-joined labels into form properties. Validating the displayName field sets the
 * new name on the policy at once, recording an error if the name is invalid or another policy
 * already uses it. On form success, both SAVE and APPLY run save, which parses the labels and,
 * when no errors exist, persists the policy and renames its project node. The download event
 * returns the policy contents as a JSON attachment, and refreshZone reloads the properties and
 * re-renders the zone.
 */
package com.ralreza.web.tapestry.components.openapi;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.openapi.OpenApiManager;
import com.ralreza.server.openapi.OpenApiPolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.OpenApiProjectNode;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.Action;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.base.Page;
import com.ralreza.web.tapestry.components.FsTextField;
import com.ralreza.web.tapestry.internal.BinaryStreamResponse;
import com.ralreza.web.tapestry.pages.openapi.OpenApiPolicies;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.List;

import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.components.Zone;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.ajax.AjaxResponseRenderer;

/**
 * Overview component for an OpenAPI policy.
 */
public class Overview extends Page {

    /**
     * Resolved once, when the class loads.
     */
    private static final String NAME_EXISTS = ResourceBundleWrapper.WEBADMIN.getString("wizard.step.policyName.displayNameExists");

    @Parameter(required = true, allowNull = false)
    @Property
    private OpenApiPolicy openApiPolicy;

    @Property
    private String labels;

    /** The class to use for finding applied ACL policy */
    @Property
    private final Class<AclPolicy> aclPolicyClazz = AclPolicy.class;

    /** The class to use for finding applied listener policy */
    @Property
    private final Class<AbstractListenerPolicy> listenerPolicyClazz = AbstractListenerPolicy.class;

    @Property
    private final Class<AbstractRemotePolicy> remotePolicyClazz = AbstractRemotePolicy.class;

    @InjectComponent
    private Zone overviewFormZone;

    @Inject
    private AjaxResponseRenderer ajaxResponseRenderer;

    @InjectComponent
    private FsTextField _displayName;

    @Property
    private String displayNameValue;

    @Environmental
    private ValidationTracker _tracker;

    /**
     * Handles the validate event of the displayName field. setDisplayName both checks the input
     * and changes the policy in memory, and save later relies on that change.
     */
    void onValidateFromDisplayName(String name) {

        final OpenApiManager openApiManager = OpenApiManager.getInstance();
        String oldName = openApiPolicy.getReferenceName();
        try {
            openApiPolicy.setDisplayName(name); // verify valid input
            // check if another policy with same name already exists
            if (!oldName.equals(name) && (openApiManager.getOpenApiPolicy(name) != null)) {
                throw new ValidationException(NAME_EXISTS);
            }
        } catch (ValidationException ex) {
            _tracker.recordError(_displayName, ex.getMessage());
        }
    }

    @OnEvent("download")
    Object onDownload() {
        // The download name is the display name plus ".json", e.g. "Orders" gives "Orders.json".
        return new BinaryStreamResponse(new ByteArrayInputStream(openApiPolicy.getContents()), "application/json", openApiPolicy.getDisplayName() + ".json");
    }

    @SetupRender
    void setupRender() {
        displayNameValue = openApiPolicy.getDisplayName();

        final List<String> labels = openApiPolicy.getLabels();
        // With null labels the property is left as it was.
        if(labels != null) {
            this.labels = StringUtils.join((Collection) labels);
        }
    }

    @AfterRender
    void afterRender() {
        clear();
    }

    void save() {
        final String labels = this.labels;
        try {
            // A parse failure is recorded under "labels", which makes the error check below skip
            // persisting.
            openApiPolicy.setLabels(WebUtils.getLabelList(labels));
        } catch (ValidationException e) {
            addError("labels", "common.msg", e.getMessage());
        }

        if (getErrors().isEmpty()) {
            try {
                modifyOpenApiPolicy(openApiPolicy);
                addMessage("policy.saveSucceeded");
            } catch (Exception e) {
                addError("global", "common.msg", e.getMessage());
            }
        }
    }

    /*
     * tries to save the given openApiPolicy
     */
    private static void modifyOpenApiPolicy(OpenApiPolicy openApiPolicy) throws Exception {
        // The old name is the reference name and the new one is the display name the validator
        // already set. The project node must be found by the old name before the policy is
        // modified.
        final OpenApiManager openApiManager = OpenApiManager.getInstance();
        final NamespaceManager namespaceManager = NamespaceManager.getInstance();
        String oldPolicyName = openApiPolicy.getReferenceName();
        String newPolicyName = openApiPolicy.getDisplayName();

        // find the OpenApiProjectNode
        OpenApiProjectNode openApiProjectNode = (OpenApiProjectNode) namespaceManager.findProjectNode(oldPolicyName, NodeType.OPENAPI_PROJECT_NODE);

        // update OpenApiPolicy
        openApiManager.modifyOpenApiPolicy(openApiPolicy);

        // The node is renamed only when it exists and the name really changed, and a clone of it
        // is what gets persisted.
        if (openApiProjectNode != null && !oldPolicyName.equals(newPolicyName)) {
            // update project
            openApiProjectNode.setDisplayName(newPolicyName);
            namespaceManager.persistNode(NamespaceManager.cloneManagedNode(openApiProjectNode, false));
        }
    }

    @OnEvent(value = "success", component = "overViewForm")
    Object onSuccessFromOverViewForm() {
        Action action = getAction();
        Object result = null;
        // SAVE leaves for the policies page only when no errors were recorded; otherwise null
        // keeps the user on this page.
        if (Action.SAVE == action) {
            save();

            if (getErrors().isEmpty()) {
                result = OpenApiPolicies.class;
                clear();
            }
        }
        else if (Action.APPLY == action) {
            // APPLY saves but always returns null, so the page stays open after success or
            // failure.
            save();
        }
        return result;
    }

    @OnEvent("refreshZone")
    public void refreshZone() {
        // Re-reading from the policy replaces any unsaved form input before the zone is
        // re-rendered over Ajax.
        setupRender();
        clear();
        ajaxResponseRenderer.addRender(overviewFormZone);
    }

    @Override
    protected void onPageReset() {
    }
}
