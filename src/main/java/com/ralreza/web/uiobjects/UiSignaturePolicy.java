/*
 * Wraps a SignaturePolicy in a view holding only the common fields of the base view.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.security.SignaturePolicy;

/**
 * UI view of a signature policy.
 */
public class UiSignaturePolicy extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    public UiSignaturePolicy(SignaturePolicy policy) {
        super(policy);
    }
}
