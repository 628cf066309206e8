/*
 * Opens one stored OpenAPI policy by the name in the URL and exposes it, with the operations
 * imported from its document, to the page template.
 */
package com.ralreza.web.tapestry.pages.openapi;

import com.ralreza.server.openapi.OpenApiManager;
import com.ralreza.server.openapi.Operation;

import org.apache.tapestry5.annotations.Property;

/**
 * Edit page of an OpenAPI policy, named by its activation context; the policy's overview
 * component does the editing.
 */
public class OpenApiPolicy {

    /**
     * The name from the URL, kept so onPassivate can put it back into the page's links.
     */
    private String referenceName;

    @Property
    private com.ralreza.server.openapi.OpenApiPolicy openApiPolicy;

    /**
     * A name of no policy sends the user back to the list.
     */
    Object onActivate(String referenceName) {
        this.referenceName = referenceName;
        // Looked up again on every activation, so the page always shows the stored policy.
        openApiPolicy = OpenApiManager.getInstance().getOpenApiPolicy(referenceName);
        // Returning the list page class redirects there; null lets this page render.
        return openApiPolicy == null ? OpenApiPolicies.class : null;
    }

    String onPassivate() {
        return referenceName;
    }

    /**
     * The operation the template's loop is on.
     */
    @Property
    private Operation operation;

    /**
     * The operations that importing the policy's document gave.
     */
    public Operation[] getOperations() {
        // Asked of the manager on every call; the policy must have been found in onActivate.
        return OpenApiManager.getInstance().getPolicyOperations(openApiPolicy);
    }
}
