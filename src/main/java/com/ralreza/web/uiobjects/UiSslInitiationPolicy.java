/*
 * Wraps an SslInitiationPolicy in a view holding only the common fields of the base view.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.security.SslInitiationPolicy;

/**
 * UI view of an SSL initiation policy.
 */
public class UiSslInitiationPolicy extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    public UiSslInitiationPolicy(SslInitiationPolicy policy) {
        super(policy);
    }
}
