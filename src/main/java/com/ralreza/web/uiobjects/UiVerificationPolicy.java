/*
 * Wraps a VerificationPolicy in a view that carries only the common fields of the base view.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.security.VerificationPolicy;

/**
 * UI view of a verification policy.
 */
public class UiVerificationPolicy extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    public UiVerificationPolicy(VerificationPolicy policy) {
        super(policy);
    }
}
