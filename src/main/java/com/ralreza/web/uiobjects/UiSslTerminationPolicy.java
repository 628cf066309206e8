/*
 * Wraps an SslTerminationPolicy in a view holding only the common fields of the base view.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.security.SslTerminationPolicy;

/**
 * UI view of an SSL termination policy.
 */
public class UiSslTerminationPolicy extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    public UiSslTerminationPolicy(SslTerminationPolicy policy) {
        super(policy);
    }
}
